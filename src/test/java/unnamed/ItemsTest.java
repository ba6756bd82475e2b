package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Items and equipment: equipping through the bag stage's builtins, and batch packet 94. */
public class ItemsTest {
    /**
     * The real player, put back in tearDown, since each test swaps in a bare one of its own.
     */
    private Walker kept;

    @Before
    public void setUp() throws Exception {
        Host.startGame();
        kept = GameWorld.player;
        GameWorld.player = new Walker((byte) 0);
        PlayerCharacter pc = new PlayerCharacter();
        GameWorld.player.profile = pc;
        pc.owner = GameWorld.player;
        pc.classIndex = 1;
        pc.level = 1;
        for (int i = 1; i <= 5; i++) {
            pc.values[i] = 5;
        }
        // Every slot holds an empty piece of its own slot, so equipment[i] is never null when the
        // stage code reads it.
        for (int i = 0; i < pc.equipment.length; i++) {
            pc.equipment[i] = Item2.createWithSlot((byte) i);
        }
        pc.items = new Vector();
        pc.namedItems = new Vector();
        pc.bagEquipment = new Vector();
        pc.changedItems = new Vector();
        pc.shopItems = new Vector();
        // Without this, getStat would not yet reflect the values above.
        pc.recalculate(false);
        // Setup may queue popups; they are cleared so a test finds only its own.
        UiTask.queue.removeAllElements();
    }

    @After
    public void tearDown() {
        GameWorld.player = kept;
        UiTask.queue.removeAllElements();
    }

    /** A piece of equipment (type 3) with attribute pairs {id, value}. */
    private static Item2 gear(int itemId, int slot, int reqLevel, int[][] attributes) {
        Item2 it = new Item2((byte) 3);
        it.itemId = itemId;
        it.subId = 1;
        it.slot = (byte) slot;
        it.reqLevel = (short) reqLevel;
        short[][] a = new short[attributes.length][2];
        for (int i = 0; i < a.length; i++) {
            a[i][0] = (short) attributes[i][0];
            a[i][1] = (short) attributes[i][1];
        }
        it.setAttributes(a);
        return it;
    }

    /** Equips it from the bag as the bag stage does: builtin 8245 (wear it), then 8246 (recalculate). */
    private static void equip(ScriptVm vm, Item2 it) {
        // The VM reaches the item through the handle storeObject returns. Wearing must come before
        // 8246, or the stats stay as they were.
        vm.dispatchBuiltin((short) 8245, new int[] { vm.storeObject(it), it.slot });
        vm.dispatchBuiltin((short) 8246, new int[0]);
    }

    @Test
    public void equippingAWeaponChangesTheComputedStats() throws Exception {
        PlayerCharacter pc = GameWorld.player.profile;
        Stage stage = new Stage("ui_itembag", StageTest.builtStage("ui_itembag"), null);
        ScriptVm vm = StageTest.scriptOf(stage);
        // Before: class 1's base attack 30 spread by 5% each way, stamina 5.
        assertEquals(29, pc.getStat(6));
        // 30 less 5% is 28.5 and 30 plus 5% is 31.5; here they come out as 29 and 31.
        assertEquals(31, pc.getStat(27));
        int hpBefore = pc.getStat(13);
        // A blade (weapon type 1, class 1's) with attack 14-20 and stamina +3, in the bag.
        Item2 blade = gear(1002, 7, 1, new int[][] { { 127, 1 }, { 122, 14 }, { 121, 20 }, { 2, 3 } });
        pc.applyItemChange(blade, 1, false);
        equip(vm, blade);
        assertSame(blade, pc.equipment[7]);
        assertEquals("worn, no longer in the bag", 0, pc.bagEquipment.size());
        // The main hand adds 122/121 to the raw attack values (no spread once they differ) and
        // the stat attributes to the flat bonuses; max HP follows the new stamina.
        assertEquals(30 + 14, pc.getStat(6));
        assertEquals(30 + 20, pc.getStat(27));
        assertEquals(5 + 3, pc.getStat(2));
        assertEquals(TextUtil.calcMaxHp((byte) 1, 8, 5, 5, 5, 5, (short) 1), pc.getStat(13));
        assertTrue(pc.getStat(13) > hpBefore);
        // Armour adds its attribute 120 to armour (stat 10).
        int armour = pc.getStat(10);
        equip(vm, gear(2001, 1, 1, new int[][] { { 124, 0 }, { 120, 8 } }));
        assertEquals(armour + 8, pc.getStat(10));
        stage.dispose();
    }

    @Test
    public void equipmentTheRoleMayNotWearAddsNothing() throws Exception {
        PlayerCharacter pc = GameWorld.player.profile;
        Stage stage = new Stage("ui_itembag", StageTest.builtStage("ui_itembag"), null);
        ScriptVm vm = StageTest.scriptOf(stage);
        int[] before = { pc.getStat(6), pc.getStat(27), pc.getStat(1), pc.getStat(10) };
        // A staff (weapon type 3) is class 2's: class 1 gets nothing from it.
        equip(vm, gear(1003, 7, 1, new int[][] { { 127, 3 }, { 122, 12 }, { 121, 18 }, { 1, 3 } }));
        // Bracers of level 30 at level 1: the level requirement is not met.
        equip(vm, gear(3001, 4, 30, new int[][] { { 124, 0 }, { 120, 20 }, { 1, 5 } }));
        assertEquals(before[0], pc.getStat(6));
        assertEquals(before[1], pc.getStat(27));
        assertEquals(before[2], pc.getStat(1));
        assertEquals(before[3], pc.getStat(10));
        // The details mark the unmet requirement in red (16711680 = ff0000).
        StringBuffer text = new StringBuffer();
        // The bracers are worn all the same; only their effect on the stats is withheld.
        pc.equipment[4].appendDetails(text, false);
        assertTrue(text.toString(), text.toString().indexOf("<cff0000>需要等级:30</c>") >= 0);
        stage.dispose();
    }

    /** A basic item (type 0) entry as PlayerCharacter.readItem reads it: kind and count change. */
    private static void basic(DataOutputStream o, int kind, int count) throws IOException {
        // The count is a signed short: a negative count takes from the bag's entry, a positive one
        // adds.
        o.writeByte(0);
        o.writeByte(1);
        o.writeByte(kind);
        o.writeByte(0);
        o.writeShort(count);
    }

    private static Packet batch(byte[][] records) throws IOException {
        Packet p = new Packet((short) 94);
        p.writeByte((byte) 0);
        // The record count is a single byte, so one batch holds at most 127 records.
        p.writeByte((byte) records.length);
        for (int i = 0; i < records.length; i++) {
            p.writeBytes(records[i]);
        }
        // finish() then rewind(), so the handler reads the body from its start.
        p.finish();
        p.rewind();
        return p;
    }

    private static ActionTable template(int kind, String label, int hp) {
        ActionTable t = new ActionTable();
        t.kind = (byte) kind;
        t.label = label;
        t.hp = hp;
        // Registered in a static table keyed by kind. Nothing here removes it, so it outlasts the
        // test.
        Item2.templates.put(new Byte(t.kind), t);
        return t;
    }

    @Test
    public void aPieceThatBreaksIsPostedForRepair() throws Exception {
        Item2 blade = gear(1002, 7, 1, new int[][] { { 127, 1 } });
        blade.name = "钢刀";
        blade.durability = 5;
        GameWorld.player.profile.equipment[7] = blade;
        ByteArrayOutputStream worn = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(worn);
        // Layout: record type, entry count, then per entry the item id, the sub id and the new
        // durability as a short.
        o.writeByte(8); // record 8: durability, here worn down to 0
        o.writeByte(1);
        o.writeInt(1002);
        o.writeInt(1);
        o.writeShort(0);
        // Cleared so that lastElement() is the message this packet posts.
        ChatMessage.systemQueue.removeAllElements();
        GameScreen.handlePacket(batch(new byte[][] { worn.toByteArray() }));
        assertEquals(0, blade.durability);
        assertEquals("钢刀已损坏失效，快去找修理师修理", ((ChatMessage) ChatMessage.systemQueue.lastElement()).text);
    }

    @Test
    public void batch94AddsChangesAndRemovesItems() throws Exception {
        PlayerCharacter pc = GameWorld.player.profile;
        template(1, "金创药", 50);
        template(2, "回气丹", 0);
        Item2 potion = new Item2((byte) 0);
        potion.itemId = 1;
        potion.count = 5;
        potion.template = (ActionTable) Item2.templates.get(new Byte((byte) 1));
        pc.applyItemChange(potion, 1, false);
        Item2 bracers = gear(3001, 4, 30, new int[][] { { 120, 20 } });
        pc.applyItemChange(bracers, 1, false);
        Item2 blade = gear(1002, 7, 1, new int[][] { { 127, 1 } });
        blade.maxDurability = 100;
        blade.durability = 100;
        pc.equipment[7] = blade;
        // Event 17 below adds 50 to this: 10 + 50 = 60.
        pc.values[23] = 10;

        ByteArrayOutputStream bag = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bag);
        o.writeByte(2); // record 2: bag entries, a byte count
        o.writeByte(2);
        // 5 - 1 leaves 4 in the entry.
        basic(o, 1, -1); // one potion used up
        basic(o, 2, 3); // three new pills
        ByteArrayOutputStream gone = new ByteArrayOutputStream();
        o = new DataOutputStream(gone);
        o.writeByte(7); // record 7: equipment taken from the bag, by item id and sub id
        o.writeByte(1);
        o.writeInt(3001);
        o.writeInt(1);
        ByteArrayOutputStream worn = new ByteArrayOutputStream();
        o = new DataOutputStream(worn);
        o.writeByte(8); // record 8: durability of a piece, here the one worn
        o.writeByte(1);
        o.writeInt(1002);
        o.writeInt(1);
        o.writeShort(40);
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        o = new DataOutputStream(events);
        o.writeByte(1); // record 1: events; 17 = HP change
        o.writeByte(1);
        o.writeByte(17);
        o.writeInt(50);
        // Four records in one packet, handled in the order written.
        GameScreen.handlePacket(batch(new byte[][] { bag.toByteArray(), gone.toByteArray(), worn.toByteArray(),
                events.toByteArray() }));

        assertEquals(2, pc.items.size());
        Item2 left = pc.findItemMatching(potion, false, false);
        assertEquals(4, left.count);
        // New entries go after existing ones. The pills take their name from template 2's label.
        Item2 pills = (Item2) pc.items.elementAt(1);
        assertEquals(2, pills.itemId);
        assertEquals(3, pills.count);
        assertEquals("回气丹", pills.name);
        assertEquals(0, pc.bagEquipment.size());
        assertEquals(40, blade.durability);
        assertEquals(60, pc.getStat(23));
        // The changes are summed up in one popup (UiTask type 4, mergeItems).
        UiTask popup = UiTask.findByType(4);
        assertNotNull(popup);
        assertEquals(2, popup.items.length);

        // The last four potions: the entry leaves the bag.
        bag = new ByteArrayOutputStream();
        o = new DataOutputStream(bag);
        o.writeByte(2);
        o.writeByte(1);
        // 4 - 4 is zero, so the entry is removed rather than left with a count of 0.
        basic(o, 1, -4);
        GameScreen.handlePacket(batch(new byte[][] { bag.toByteArray() }));
        assertNull(pc.findItemMatching(potion, false, false));
        assertEquals(1, pc.items.size());
    }
}
