package unnamed;

/**
 * Filter for the quest lists of the NPCs (Monster2.getSortedQuests). The stage scripts put quest
 * ids into GameWorld.pendingIds (builtin 24688); a quest whose id is there is left out of every
 * NPC's quest menu, while the NPC's status icon (Monster2.highestStatus) still counts it.
 */
public final class ItemTable {
    public static final boolean isExcluded(short questId) {
        // The id is boxed as a Short because contains compares by equals, and a Short never equals
        // an Integer.
        return GameWorld.pendingIds.contains(new Short(questId));
    }
}
