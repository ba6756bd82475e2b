/*
 * Shows chat messages sorted into five tabs and lets the player act on one of them. paint draws
 * the header, the tab row, the active tab's wrapped messages with the selected one boxed, scroll
 * arrows, soft keys and any popup menu. Along the way it clears the tab's unread flags, clamps
 * selectedIndex, moves scrollOffset and stores the selected message. update routes keys to the
 * tab, selection and menu methods. buildMenu makes a popup from the selected message and tab, and
 * runMenuAction turns the chosen entry into a server request or a screen switch. activeTab is
 * static, so the tab is shared across panels.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Chat message viewer panel.
public final class MessagePanel
{
	/**
	 * Index into the active tab's message list. It may run past the end after a key press, and
	 * paint pulls it back to the last message.
	 */
	public int selectedIndex;

    /**
     * Filled in by paint when it draws the selected row and cleared on a tab change, so buildMenu
     * and runMenuAction act on the message last drawn as selected.
     */
    public ChatMessage selectedMessage = null;
    /**
     * Popup title, also used by runMenuAction as the other player's name in whisper, friend, block
     * and guild requests.
     */
    public String title = "\u83dc\u5355";
    /**
     * Chat channel chosen by buildMenu for the channel-speak entry and handed to
     * GameWorld.chatChannel.
     */
    public int channel = 0;
    public static final String[] tabNames = new String[]{"\u7efc", "\u79c1", "\u961f", "\u5e2e", "\u7cfb"};
    /**
     * Parallel to tabNames: entry i is the channel value for tab i, used for unread flags and for
     * picking messages.
     */
    public static final int[] tabChannels = new int[]{0, -8, -5, -3, -7};
    public static int activeTab = 0;
    /**
     * Index of the first message drawn in the list.
     */
    public int scrollOffset;

    private GameScreen owner;

    private MenuItem popupMenu;

    /**
     * Clears unread flags for the shown tab; channel 0 clears channels -1 and -2 rather than 0.
     * paint calls this every frame, so a tab's flags stay cleared while it is viewed.
     */
    private static void applyTabState(int tabChannel)
    {
        switch (tabChannel)
        {
            case 0:
                ChatMessage.setUnread(-1, false);
                ChatMessage.setUnread(-2, false);
                break;

            default:
                ChatMessage.setUnread(tabChannel, false);
        }
    }

    public MessagePanel(GameScreen owner)
    {
        this.owner = owner;
    }

    public final void paint(Graphics g)
    {
        TextUtil.drawBar(g, 0, 0, GameWorld.screenWidth, 11, false, "");
        g.setColor(0x000000);
        g.drawString("\u67e5\u770b\u6d88\u606f", (GameWorld.screenWidth - GameScreen.smallFont.stringWidth("\u67e5\u770b\u6d88\u606f")) / 2, (GameWorld.iconSprite.getHeight(2) - GameScreen.smallFontHeight) / 2, 20);
        g.fillRect(0, GameWorld.iconSprite.getHeight(2), GameWorld.screenWidth, GameWorld.screenHeight - GameWorld.iconSprite.getHeight(2));

        // The caller's clip is saved here and set back at the end of paint.
        int defaultX = g.getClipX();
        int defaultY = g.getClipY();
        int defaultWidth = g.getClipWidth();
        int defaultHeight = g.getClipHeight();

        g.setClip(0, 0, GameWorld.screenWidth, GameWorld.screenHeight);

        int tabY = GameScreen.headerHeight - 3;
        // Tabs share the width less 2 pixels, with a 2-pixel gap after each. For a 176-pixel
        // screen, (174 / 5) - 2 = 32, so tab i starts at x = 1 + 34 * i.
        int tabWidth = ((GameWorld.screenWidth - 2) / tabNames.length) - 2;
        int firstTabX = 1;

        int overflow;
        if ((overflow = GameWorld.screenWidth - ((activeTab + 1) * tabWidth) - (7)) < 0)
        {
            firstTabX += overflow;
        }

        applyTabState(tabChannels[activeTab]);

        int tabHeight = GameWorld.iconSprite.getHeight(72);
        for (int i = 0; i < tabNames.length; i++)
        {
            // Unread tabs other than the active one blink, switching between a white box and the
            // normal frame every 5 frameCount ticks.
            if (i != activeTab && ChatMessage.getUnread(i) > 0)
            {
                if (GameWorld.frameCount / 5 % 2 == 0)
                {
                    TextUtil.drawTabBox(g, firstTabX + ((tabWidth + 2) * i), tabY, tabWidth, false, 0xffffff);
                }
                else
                {
                    TextUtil.drawTabFrame(g, firstTabX + ((tabWidth + 2) * i), tabY, tabWidth, i == activeTab);
                }
            }
            else
            {
                TextUtil.drawTabFrame(g, firstTabX + ((tabWidth + 2) * i), tabY, tabWidth, i == activeTab);
            }

            g.setColor(0x000000);
            if (i == activeTab)
            {
                // Labels are centred as if one wide character. The active tab's label is drawn
                // with drawText in 0xFDEA7E, the others in plain black.
                GameWorld.drawText(g, tabNames[i], firstTabX + ((tabWidth + 2) * i) + (tabWidth / 2) - (GameScreen.wideCharWidth / 2), tabY + ((tabHeight - GameScreen.smallFontHeight) / 2), 20, 0xFDEA7E);
            }
            else
            {
                g.drawString(tabNames[i], firstTabX + ((tabWidth + 2) * i) + (tabWidth / 2) - (GameScreen.wideCharWidth / 2), tabY + ((tabHeight - GameScreen.smallFontHeight) / 2), 20);
            }
        }

        int listTop = tabY + (GameWorld.iconSprite.getHeight(2) + 5);
        int msgY = listTop;
        int msgLimitY = GameWorld.screenHeight;

        // Messages come from the complement of the tab's channel value, not from the value itself.
        Vector messages = ChatMessage.getChannel(ChatMessage.complement(tabChannels[activeTab]), true);
        int msgCount = messages.size();
        // An empty list leaves selectedIndex unchanged.
        if (this.selectedIndex >= msgCount && msgCount > 0)
        {
            this.selectedIndex = msgCount - 1;
        }

        boolean canScrollDown = false;
        // The list area runs from listTop down to the top of the soft-key bar, whose height is
        // that of icon frame 36; anything below is clipped.
        g.setClip(0, msgY, GameWorld.screenWidth, GameWorld.screenHeight - GameWorld.iconSprite.getHeight(36) - msgY);
        msgLimitY = GameWorld.screenHeight - GameWorld.iconSprite.getHeight(36);

        for (int i = this.scrollOffset; i < msgCount; i++)
        {
            ChatMessage msg = (ChatMessage) messages.elementAt(i);

            // Each message is rewrapped every frame to the screen width less 20 pixels.
            final String[] lines = TextUtil.wrapText(msg.toString(),
                    GameWorld.screenWidth - 10 - 10, GameScreen.smallFont);

            if (this.selectedIndex == i)
            {
                this.selectedMessage = msg;
                g.setColor(0x888888);
                // The box covers all wrapped lines of the message, even lines that fall below the
                // list.
                g.drawRect(5, msgY, GameWorld.screenWidth - 10, GameScreen.lineHeight * lines.length);
            }

            g.setColor(msg.getColors()[1]);

            // A line starting at the bottom limit is still counted (the clip hides it), so a message
            // just past an exactly filled list also runs past the bottom below.
            for (int k = 0; msgY <= msgLimitY && k < lines.length; k++)
            {
                g.drawString(lines[k], 9, msgY + (GameScreen.lineHeight - GameScreen.smallFontHeight) / 2, 20);
                msgY += GameScreen.lineHeight;
            }

            // The first message that runs past the bottom stops the list and turns on the down
            // arrow. If the selection is that message or a later one, scrollOffset grows by one
            // per frame. Example: messages 0 to 4 fit, 5 overflows and selectedIndex is 6, so the
            // offset becomes 1 on this frame.
            if (msgY > msgLimitY)
            {
                canScrollDown = true;
                if (this.selectedIndex >= i)
                {
                    this.scrollOffset += 1;
                }

                break;
            }
        }

        g.setClip(0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
        final int arrowWidth = GameWorld.iconSprite.getWidth(65), arrowHeight = GameWorld.iconSprite.getHeight(65);
        // The up arrow (frame 65) shows whenever the list does not start at the first message.
        // Both arrows are placed using frame 65's size.
        if (this.scrollOffset != 0)
        {
            int iconX = 5 + (GameWorld.screenWidth / 2) - arrowWidth / 2;
            int iconY = listTop - arrowHeight - 1;
            GameWorld.iconSprite.drawFrame(g, 65, iconX, iconY, 20);
        }

        if (canScrollDown)
        {
            int iconX = 5 + (GameWorld.screenWidth / 2) - arrowWidth / 2;
            int iconY = GameWorld.screenHeight - arrowHeight - 6;
            GameWorld.iconSprite.drawFrame(g, 64, iconX, iconY, 20);
        }

        TextUtil.drawSoftKeys(g, true, true);

        // The popup is painted last so it covers the list.
        if (this.popupMenu != null)
        {
            this.popupMenu.paint(g);
        }

        g.setClip(defaultX, defaultY, defaultWidth, defaultHeight);
    }

    /**
     * Returns null unless the first '|' is past index 0 and the first '%' comes right after it.
     * Otherwise, the text after that '%' is cut at each '&', each piece is cut at each '*', and
     * the resulting string arrays are returned in order. For "ab|%..." first is 2 and second is 3,
     * so parsing starts at index 4.
     */
    public static final Vector parseMessageParts(String str)
    {
        int first = str.indexOf('|');
        int second = str.indexOf('%');

        Vector parts = new Vector();

        if (first > 0 && second > 0 && second - 1 == first)
        {
            String sub = str.substring(second + 1, str.length());
            String[] subParts = TextUtil.splitString(sub, '&');
            for (int i = 0; i < subParts.length; i++)
            {
                parts.addElement(TextUtil.splitString(subParts[i], '*'));
            }
            return parts;
        }
        return null;
    }

    /**
     * A popup that reports a change is dropped, and its entry runs only if it was confirmed. Keys
     * are then checked in the same call, and only the first matching key in the chain below acts.
     */
    public final void update()
    {
        if (this.popupMenu != null)
        {
            this.popupMenu.update();
            if (this.popupMenu.changed)
            {
                String selectedItem = null;
                if (this.popupMenu.confirmed)
                {
                    selectedItem = (String)this.popupMenu.items[this.popupMenu.selected];
                }

                this.popupMenu = null;
                if (selectedItem != null)
                {
                    this.runMenuAction(selectedItem);
                }
            }

        }
        
        if (GameWorld.isKeyPressed(1, true))
        {
            // There is no upper bound here; paint clamps the index and scrolls to it.
            this.selectedIndex++;
        }
        else if (GameWorld.isKeyPressed(2, true))
        {
            this.previousTab();
        }
        else if (GameWorld.isKeyPressed(3, true))
        {
            this.nextTab();
        }
        else if (GameWorld.isKeyPressed(0, true))
        {
            this.scrollUp();
        }
        else
        {
            if (GameWorld.isKeyPressed(4, true) ||
                GameWorld.isKeyPressed(9, true))
            {
                this.buildMenu();
            }
            else
            {
                if (GameWorld.isKeyPressed(10, true))
                {
                    this.closeMessages();
                }
                else if (GameWorld.isKeyPressed(11, true))
                {
                    this.openChat();
                }
                else if (GameWorld.isKeyPressed(22, true))
                {
                    this.exitMessages();
                }

            }
        }

    }

    /**
     * Moves one tab left, wrapping from the first tab to the last, and starts the new tab at its
     * first message with no stored selection.
     */
    public final boolean previousTab()
    {
        activeTab--;
        selectedIndex = 0;
        scrollOffset = 0;
        selectedMessage = null;
        if (activeTab<0)
        {
            activeTab = tabNames.length - 1;
        }
        return true;
    }

    /**
     * Does nothing while GameWorld.screenSwitchPending is set, so repeated presses record the
     * owner and open chat only once per pending switch.
     */
    public final boolean openChat()
    {
        if (!GameWorld.screenSwitchPending)
        {
            GameWorld.pendingScreen = owner;
            owner.openChat(false);
            GameWorld.screenSwitchPending = true;
        }

        return true;
    }

    public final boolean nextTab()
    {
        activeTab++;
        selectedIndex = 0;
        scrollOffset = 0;
        selectedMessage = null;
        if (activeTab >= tabNames.length)
        {
            activeTab = 0;
        }
        return true;
    }

    /**
     * Clears the session, resets the chat state with 0 and leaves this screen; exitMessages does
     * exactly the same.
     */
    public final boolean closeMessages()
    {
        GameWorld.clearSession();
        ChatMessage.setChat(0);
        GameWorld.setScreen(null);
        return true;
    }

    public final boolean exitMessages()
    {
        GameWorld.clearSession();
        ChatMessage.setChat(0);
        GameWorld.setScreen(null);
        return true;
    }

    /**
     * Moves the selection up one, stopping at 0, and pulls scrollOffset back so the list never
     * starts below the selection.
     */
    public final boolean scrollUp()
    {
        if (selectedIndex > 0)
        {
            selectedIndex--;
        }

        if (selectedIndex < scrollOffset && selectedIndex >= 0)
        {
            scrollOffset = selectedIndex;
        }

        return true;
    }

    /**
     * action must be one of the strings buildMenu adds; any other string does nothing.
     */
    public final void runMenuAction(String action)
    {
        if (action.equals("\u6084\u6084\u8bdd")) //悄悄话
        {
            GameWorld.pendingScreen = owner;
            owner.openChatWith(true, this.title);
            GameWorld.screenSwitchPending = true;
        }
        else if (action.equals("\u9891\u9053\u53d1\u8a00")) //频道发言
        {
            GameWorld.pendingScreen = owner;
            GameWorld.chatChannel = this.channel;
            owner.openChat(false);
            GameWorld.screenSwitchPending = true;
        }
        else if (action.equals("\u52a0\u4e3a\u597d\u53cb")) //加为好友
        {
            // Request 0x57 carries 1 for adding a friend and 2 for blocking, with the name taken
            // from title.
            GameWorld.sendRequest((short) 0x57, new Object[]{new Byte((byte) 0x1), title, new Byte((byte) 0x1)}, false, false);
            ChatMessage.post("\u6dfb\u52a0\u597d\u53cb\u8bf7\u6c42\u5df2\u53d1\u51fa");
        }
        else if (action.equals("\u5c4f\u853d\u6b64\u4eba")) //屏蔽此人
        {
            GameWorld.sendRequest((short) 0x57, new Object[]{new Byte((byte) 0x2), title, new Byte((byte) 0x1)}, false, false);
            ChatMessage.post("\u5c4f\u853d\u73a9\u5bb6\u8bf7\u6c42\u5df2\u53d1\u51fa");
        }
        else if (action.equals("\u9080\u8bf7\u5165\u5e2e")) //邀请入帮
        {
            GameWorld.sendRequest((short) 132, new Object[]{title, new Byte((byte) 0x4)}, false, false);
            ChatMessage.post("\u9080\u8bf7\u73a9\u5bb6\u5165\u5e2e\u8bf7\u6c42\u5df2\u53d1\u51fa");
        }
        else if (action.equals("\u89c2\u5bdf")) //观察玩家
        {
            // Picks the other player's id the same way buildMenu does: channel when serial is the
            // own role id or negative, serial otherwise. The id is stored as a string before the
            // equipment view is loaded.
            Settings.setObject("ui_parameter", (selectedMessage.serial == GameWorld.player.roleId ||
                selectedMessage.serial < 0) ? 
            String.valueOf(selectedMessage.channel) : String.valueOf(selectedMessage.serial));

            ResourceLoader.load("ui_viewequip", true);

        }
        else if (action.equals("\u9080\u8bf7\u5165\u961f")) { //邀请入队
            int playerId = (selectedMessage.serial == GameWorld.player.roleId ||
                    selectedMessage.serial < 0) ?
                    selectedMessage.channel : selectedMessage.serial;

            GameWorld.sendRequest((short)40, new Object[]{new Integer(GameWorld.teamId), new Integer(0),"",new Integer(playerId)}, false, false);

            ChatMessage.post("\u9080\u8bf7\u8bf7\u6c42\u5df2\u53d1\u51fa");
        }
    }

    /**
     * Builds the popup from the selected message and the active tab, and resets title so it is
     * recomputed each time.
     */
    public final void buildMenu()
    {
        Vector items = new Vector();
        this.title = null;

        if (this.selectedMessage != null)
        {
            // The other player is the sender unless serial is the own role id or negative; then
            // channel and target are used instead. Player entries appear only for a positive id
            // that is not the own one. For example, serial -1 with channel 57 offers actions on
            // the target with id 57.
            int playerId = this.selectedMessage.serial;

            this.title = this.selectedMessage.sender;
            if (playerId == GameWorld.player.roleId || playerId < 0)
            {
                playerId = this.selectedMessage.channel;
                this.title = this.selectedMessage.target;
            }

            if (playerId != GameWorld.player.roleId && playerId > 0)
            {
                items.addElement("\u6084\u6084\u8bdd"); //悄悄话
                if (GameWorld.friends.get(new Integer(playerId)) == null)
                {
                    items.addElement("\u52a0\u4e3a\u597d\u53cb"); //加为好友
                }

                if (GameWorld.blacklist.get(new Integer(playerId)) == null)
                {
                    items.addElement("\u5c4f\u853d\u6b64\u4eba"); //屏蔽此人
                }

                items.addElement("\u89c2\u5bdf");

                if (GameWorld.player.profile.guildRank >= 2)
                {
                    items.addElement("\u9080\u8bf7\u5165\u5e2e"); //邀请入帮
                }

                if (GameWorld.inTeam && GameWorld.canInviteTeam)
                {
                    items.addElement("\u9080\u8bf7\u5165\u961f");
                }
            }
        }

        // Channel-speak entry: always on tab 0, with the channel taken from the selected message's
        // priority or 0. On the team tab it appears only while in a team (channel 3), and on the
        // guild tab only with a guild name (channel 2). Other tabs add none.
        switch (tabChannels[activeTab])
        {
            case 0:
                items.addElement("\u9891\u9053\u53d1\u8a00"); //频道发言
                if (this.selectedMessage != null)
                    this.channel = this.selectedMessage.getPriority();
                else
                    this.channel = 0;
                break;

            case -5:    //team
                if (GameWorld.inTeam)
                {
                    items.addElement("\u9891\u9053\u53d1\u8a00"); //频道发言
                    this.channel = 3;
                }
                break;

            case -3:    //guild
                if (!GameWorld.player.profile.guildName.equals(""))
                {
                    items.addElement("\u9891\u9053\u53d1\u8a00"); //频道发言
                    this.channel = 2;
                }
                break;
        }

        if (this.title == null)
        {
            this.title = "\u83dc\u5355"; //菜单
        }

        String[] menuItems = new String[items.size()];
        items.copyInto(menuItems);
        // With no entries, no popup is opened and the screen is not refreshed.
        if (menuItems.length > 0)
        {
            this.popupMenu = new MenuItem(this.title, menuItems, null, -1, -1, 0, (byte) 1, (byte) 1, 1, true, 0, 0);
            GameWorld.refresh();
            return;
        }
    }
}
