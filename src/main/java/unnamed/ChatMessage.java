/*
 * Models one chat line and keeps the static chat state: five channel lists, their unread counters,
 * and three queues. addMessage routes each new message. Category 8 goes only to the system queue,
 * which pollSystemMessage drains. Any other category goes to the pending FIFO and to the front of
 * its channel list, and marks that channel unread. takeNext later wraps the oldest pending message
 * and moves it to the sent queue, and the wrapped text comes from toString, which joins the
 * category prefix, sender, target and text.
 */
package unnamed;

import java.util.Vector;

public final class ChatMessage {
    
    public static final byte[] priorities = { 4, 0, 2, 1, 3 };
    
    /**
     * Sender id. In toString a negative value marks a system-generated line, and a value equal to
     * the player's role id selects the form where the player is the speaker of a private message.
     */
    public int serial;

    /**
     * Set only when the constructor gets a non-negative channel, which also forces category 7.
     */
    public int channel;

    public String sender;

    public String target;

    public byte sourceType;

    public int extra;

    /**
     * Index into prefixes and colorTable, which have 10 entries each, and, through typeToIndex,
     * into channels. toString may overwrite it with 6.
     */
    public int category;

    public String text;

    /**
     * Filled by wrapLines, so it stays null until the message passes through takeNext.
     */
    public String[] lines;

    /**
     * Any non-zero value makes toString return an empty string.
     */
    public byte rendered;

    /**
     * Categories 5 and above, which include private (7) and system (6, 8), all fall back to 0. For
     * example, category 0 gives 4.
     */
    public int getPriority()
    {
        if (category >= priorities.length)
        {
            return 0;
        }
        return priorities[category];
    }

    public void setSource(int serial, String sender, byte sourceType)
    {
        this.serial = serial;
        this.sender = sender;
        this.sourceType = sourceType;
    }

    /**
     * Wraps the output of toString, so this call can also change category the way toString does.
     */
    public void wrapLines(int width)
    {
        lines = TextUtil.wrapText(toString(), width, GameScreen.smallFont);
    }

    /**
     * Returns the colour pair for the current category. If serial is negative, read it after
     * toString, because that call switches the category to 6.
     */
    public int[] getColors()
    {
        return colorTable[category];
    }

    public String toString()
    {
        // Builds the prefix, then the speaker part, then a full-width colon and the text. The
        // prefix is taken before a negative serial rewrites category to 6, so it belongs to the
        // original category even though later lookups use 6.
        if (rendered == 0)
        {
            String pref = prefixes[category];
            if (serial < 0)
            {
                // complement(-7) is 6. The sender is appended unless it is the system name.
                category = complement(-7);
                if (!sender.equals("\u7cfb\u7edf")) // system
                {
                    pref = pref + sender;
                }
            }
            else if (category == complement(-8))
            {
                if (serial == GameWorld.player.roleId)
                {
                    pref = pref
                            + "\u4f60\u5bf9" // you - to - 
                            + target + "\u8bf4"; // said
                }
                else
                {
                    pref = pref + sender;
                    if (!sender.equals("\u7cfb\u7edf")) // system
                    {
                        pref = pref + "\u5bf9\u4f60\u8bf4";
                    }
                }
            }
            else
            {
                // Other categories append the sender and then the target directly, with nothing
                // between them.
                pref = pref + sender +
                        (target == null ? "" : target);
            }
            pref = pref + "\uff1a" + text;
            return pref;
        }
        return "";
    }

    /*** static members */

    public static final int[][] colorTable = {
        {  8669952, 16187136 },
        {  5187601, 13999484 },
        {   214784,    65298 },
        {  4013645, 16777215 },
        {  8654592, 16749568 },
        {        0,        0 },
        {  4849696, 16713984 },
        {  5570637, 16711794 },
        { 13440021, 16710036 },
        {  8669952, 16187136 }
    };
    
    public static final String[] prefixes = {
        "[\u4e16] ", // . world
        "[\u533a] ", // . area
        "[\u5e2e] ", // . party/clan
        "[\u95e8] ", // . sect/faction
        "[\u961f] ", // . team
        "[]",
        "[\u7cfb] ", // . system
        "[\u5bc6] ", // . private
        "",
        "[\u60c5] " // . feelings/emotions
    };

    /**
     * Five lists, one per index that typeToIndex produces. Each list keeps the newest message
     * first and holds at most 30 entries.
     */
    public static Vector[] channels = {
        new Vector(), new Vector(), new Vector(), new Vector(), new Vector(),
    };

    /**
     * Sized from channels so that each channel index has a counter. setUnread stores 16 here.
     */
    public static int[] unreadCounts = new int[channels.length];

    /**
     * Receives wrapped messages from takeNext. Nothing in this class removes from it, and clearAll
     * leaves it as it is.
     */
    public static Vector sentQueue = new Vector();

    /**
     * FIFO of messages not yet wrapped, capped at 30 by dropping the oldest. It holds the same
     * message objects as the channel lists.
     */
    public static Vector pending = new Vector();

    public static Vector systemQueue = new Vector();

    public static ChatMessage current;

    private static int currentMode = 0;

    public static int getMode()
    {
        return currentMode;
    }

    /**
     * Sets the current chat mode; mode 1 clears the unread counts
     */
    public static void setChat(int mode)
    {
        currentMode = mode;
        if (mode == 1)
        {
            resetUnread();
        }
    }

    /**
     * Maps -n to n-1, so complement(-8) is 7 and complement(-9) is 8. Applying it twice gives back
     * the input.
     */
    public static int complement(int typeVal)
    {
        return (typeVal * -1) - 1;
    }

    /**
     * Creates a message from the text and adds it
     */
    public static void post(String text)
    {
        // The constructor turns channel -9 into category 8, so every posted text ends up in the
        // system queue only.
        addMessage(new ChatMessage(-9, text));
    }

    /**
     * Adds a message to the pending queue and its channel, or to the system queue
     */
    public static void addMessage(ChatMessage msg)
    {
        // Category 8 skips pending, the channel lists and the unread counters.
        if (msg.category == complement(-9))
        {
            systemQueue.addElement(msg);
            return;
        }

        pending.addElement(msg);
        if (pending.size() > 30)
        {
            pending.removeElementAt(0);
        }

        // Inserting at the front keeps the list newest first, so trimming the last element drops
        // the oldest once the list exceeds 30.
        Vector dest = getChannel(msg.category, false);
        (dest).insertElementAt(msg, 0);
        if (dest.size() > 30)
        {
            dest.removeElementAt(dest.size() - 1);
        }
        ChatMessage.setUnread(msg.category, true); 
    }

    /**
     * Clear all channels and queues
     */
    public static void clearAll()
    {
        // Empties the lists and queues but leaves unreadCounts and sentQueue unchanged.
        for (int i = channels.length; i-- > 0; )
        {
            channels[i].setSize(0);
        }
        pending.setSize(0);
        systemQueue.setSize(0);
    }

    public static void resetUnread()
    {
        for (int i = unreadCounts.length; i-- > 0; )
        {
            unreadCounts[i] = 0;
        }
    }

    /**
     * Counts above 1 drop by one per call. A freshly marked 16 reaches 1 after 15 calls and stays
     * there until reset.
     */
    public static void decayUnread()
    {
        for (int i = unreadCounts.length; i-- > 0; )
        {
            if (unreadCounts[i] > 1)
            {
                --unreadCounts[i];
            }
        }
    }

    /**
     * Negative types are complemented first, so -8 and 7 both reach index 1.
     */
    public static void setUnread(int typeVal, boolean marked)
    {
        unreadCounts
            [typeToIndex(typeVal < 0 ? complement(typeVal) : typeVal)] =
        marked ? 16 : 0;
    }

    public static int getUnread(int index)
    {
        return index < 0 || index >= unreadCounts.length
            ? 0 : unreadCounts[index];
    }

    /**
     * Maps categories onto the five channel slots: 2 to 3, 4 to 2, 6 to 4, 7 to 1. Everything
     * else, including 0, 1, 3, 5 and 8, goes to slot 0.
     */
    public static int typeToIndex(int typeVal)
    {
        switch (typeVal)
        {
            case 2:
                return 3;
            case 4:
                return 2;
            case 6:
                return 4;
            case 7:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * With reset true, fetching a channel also clears its unread counter.
     */
    public static Vector getChannel(int typeVal, boolean reset)
    {
        int index = typeToIndex(typeVal);
        if (reset)
        {
            unreadCounts[index] = 0;
        }
        return channels[index];
    }

    /**
     * Moves at most one message per call and returns whether one was moved. The width is passed on
     * to wrapLines.
     */
    public static boolean takeNext(int width)
    {
        if (pending.size() > 0)
        {
            ChatMessage msg = (ChatMessage)pending.elementAt(0);
            pending.removeElementAt(0);
            msg.wrapLines(width);
            sentQueue.addElement(msg);
            return true;
        }
        return false;
    }

    /**
     * Returns the oldest system message, or null when none is queued.
     */
    public static ChatMessage pollSystemMessage()
    {
        if (systemQueue.size() == 0)
        {
            return null;
        }
        ChatMessage msg = (ChatMessage)systemQueue.elementAt(0);
        systemQueue.removeElementAt(0);
        return msg;
    }

    public ChatMessage(int channel, String text)
    {
        rendered = 0;
        // A non-negative value is a channel number and makes the message private (category 7). A
        // negative value encodes the category directly, so -1 gives 0 and -5 gives 4.
        if (channel >= 0)
        {
            this.channel = channel;
            category = complement(-8);
        }
        else
        {
            category = complement(channel);
        }

        this.text = text;
    }

}
