package unnamed;

/**
 * One entry of GameWorld.contacts, the friend and guild contact list. The script builtins read it
 * field by field (8311 to 8313, 12302, 24730); status 1 means online.
 */
public final class Contact {
    public int id;
    public String name;
    public String title;
    /**
     * Remark text; null when there is none.
     */
    public String note;
    public short level;
    public byte kind;
    public short rank;
    public int score;
    public int location;
    public byte status;
    public int flags;

    /** The entry of GameWorld.contacts with that id, made and added when there is none. */
    public static Contact find(int id, boolean create) {
        // Linear search. With duplicate ids, the earliest entry wins.
        for (int i = 0; i < GameWorld.contacts.size(); i++) {
            Contact contact = (Contact) GameWorld.contacts.elementAt(i);
            if (contact.id == id) {
                return contact;
            }
        }
        if (!create) {
            return null;
        }
        // A new entry holds only its id, and the other fields stay 0 or null until filled. It is
        // appended at the end.
        Contact contact = new Contact();
        contact.id = id;
        GameWorld.contacts.addElement(contact);
        return contact;
    }
}
