/*
 * Serves both as the object for one screen of the game client and as a static hub for the network
 * link, inbound packets and shared drawing helpers. A GameScreen's screenType picks its role: type
 * 2 is the loading screen, type 5 the reconnect screen and type 11 the chat log, and its update
 * and paintScreen are called once per frame. Inbound packets wait in messageQueue until
 * processQueue takes them in arrival order. Each goes to ResourceLoader first and reaches
 * handlePacket only if it comes back unmarked; handlePacket then updates GameWorld, the player
 * profile, the team and contact tables, or queues UiTask popups. Login and reconnect replies build
 * a loading screen whose worker thread sends the map request, and the reconnect screen keeps
 * retrying with the saved credentials until it gives up through returnToWorldMap. Chat input uses
 * an LCDUI Form whose commands come back through commandAction, which sends request 72 and then
 * puts the game canvas back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import pip.WuLin2MIDLet;

public final class GameScreen implements Runnable, CommandListener {
  /**
   * Text font for most drawing; the static block picks the first of small, medium and large whose
   * height is at least 12 pixels, keeping large if none reaches it.
   */
  public static Font smallFont;
  /**
   * Always the system SIZE_SMALL font, even after smallFont has been enlarged; rowHeight is
   * measured from it.
   */
  public static Font defaultFont;
  public static final int smallFontHeight;
  public static final int defaultFontHeight;
  /**
   * Vertical step between wrapped text lines, smallFont height plus 2; drawLoading uses it and
   * updateLines divides the screen height by it.
   */
  public static final int lineHeight;
  public static final int rowHeight;
  /**
   * Width of one wide CJK character in smallFont, for layouts that count such characters.
   */
  public static final int wideCharWidth;
  public static final int fontHeight;
  public static final int itemHeight;
  /**
   * Inbound packets, oldest first; processQueue removes from index 0, and returnToWorldMap adds a
   * local -2 packet carrying an error text.
   */
  public static Vector messageQueue;
  /**
   * Number of reconnect screens made since the last success: each type 5 construction adds one,
   * and reply 10 or returnToWorldMap sets it back to 0. checkReconnect gives up once it exceeds 3.
   */
  public static int reconnectCount;
  /**
   * Set true by a successful reconnect reply and false by returnToWorldMap and by the map request
   * in sendPosition; checkReconnect uses it to choose between another retry and going back to the
   * world map when an attempt throws.
   */
  public static boolean connectionAlive;
  /**
   * Time the reconnect screen was built; checkReconnect measures its 5 s and 65 s waits from it.
   */
  public long lastConnectTime;
  public static int closestTargetDistSq;
  /**
   * Chooses behaviour in the constructor, update, paintScreen, run and commandAction; the values
   * handled here are 2, 5, 11, 12 and 18.
   */
  public byte screenType;
  public String statusMessage;
  /**
   * Guest login name and password, saved by loadWorldMap when the user name starts with the guest
   * prefix, shown on the loading screen, and cleared by returnToWorldMap.
   */
  public static String guestName;
  public static String guestPassword;
  /**
   * loadWorldMap reads it: 49 marks a failed map load, and 50 or 52 switch the status text to the
   * battle message.
   */
  public int screenState;
  /**
   * Started at most once per screen by loadWorldMap; a non-null value stops it being started
   * again.
   */
  public Thread workerThread;
  /**
   * Form that is open for chat or text input; commandAction ignores commands while it is null.
   */
  public Form chatForm;
  /**
   * Label of the chat mode that openChatWith set, matched in commandAction to tell a new message
   * from a private reply.
   */
  public static String chatMode;
  public boolean reconnecting;
  /**
   * Extra text that sendPosition adds to the status message when it sends a map request.
   */
  public static String pendingText;
  /**
   * Result of the local socket probe that run performs in probe mode.
   */
  public static boolean socketProbeOk;
  /**
   * Makes sure connect starts the probe thread only once per process.
   */
  public static boolean connectStarted;
  public boolean probeMode;
  /**
   * Current server link; connect closes and replaces it, and sendPacket drops packets while it is
   * null.
   */
  public static Callback connection;
  /**
   * Begins as the local clock in milliseconds and is replaced by the int from packet 90.
   * getIntValue treats it as seconds, so its time values mean something only after that packet
   * arrives.
   */
  public static long serverTimeBase;
  /**
   * Local millisecond clock at the moment serverTimeBase was last set.
   */
  public static long serverTimeSync;
  /**
   * Set during logout and role change; packet 56 that arrives while it is set sends the client
   * back to the world map.
   */
  public static boolean closing;
  public static boolean loading;
  /**
   * Target map and tile copied from a login or reconnect reply; -1 means no target. targetMapId
   * packs the map index with a 4-bit value, which sendPosition unpacks.
   */
  public short sourceMapId;
  public short targetMapId;
  public short targetTileX;
  public short targetTileY;
  /**
   * Passed to GameWorld.enterMap; login and reconnect replies set it false.
   */
  public boolean keepPath;
  public static boolean repaintNeeded;
  /**
   * Chat mode that onResume restores for screen type 18.
   */
  public int savedChatMode;
  /**
   * Expected checksum for each entry of menuIds at the same index; packet 19 downloads a menu file
   * whose announced checksum differs from it.
   */
  public static final int[] menuChecksums;
  public static final String[] menuIds;
  public static final String[] mainMenuIds;
  public static final String appVersion;
  private static PipSprite defaultSprite;
  /**
   * Number of text lines that fit on screen, from updateLines; it stays 8 until updateLines runs.
   */
  public static int lineLimit;
  /**
   * Maps a chat channel choice (index 0 to 4) to the channel id sent in request 72, so index 1
   * sends -4. Private messages use -8 instead.
   */
  public static final int[] channelIds;
  /**
   * When set, drawFrame style 3 draws pageCurrent/pageTotal in its lower right corner.
   */
  public static boolean showCounter;
  public static int pageCurrent;
  public static int pageTotal;
  /**
   * Pending value request as {serial, value type, 60000}, set by requestValue and cleared by
   * several replies and by command 8.
   */
  public static int[] pendingPacket;
  public static final int[] colorTable;
  /**
   * "/" followed by the microedition.platform property, sent after the device model in the login
   * request; a missing property gives "/null" through StringBuffer.
   */
  public static final String platformPath;
  public MessagePanel chatView;
  /**
   * Loading animation counter, 0 to 14, halved to choose the sprite frame.
   */
  private int animFrame;
  public static PipSprite loadingSprite;
  public static PipSprite bodySprite;
  public static PipSprite titleSprite;
  /**
   * Starts at 5 and grows by 10 on each loading frame drawn.
   */
  public int frameTick;
  private static Image cachedBar;
  /**
   * One-row translucent images, one per ARGB colour, built and reused by fillTranslucent.
   */
  private static Hashtable imageCache;
  /**
   * Whether this reconnect screen has already made its connection attempt.
   */
  public boolean reconnectTried;
  /**
   * Header height of the chat log, set when a type 11 screen is built.
   */
  public static int headerHeight;

  static {
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    defaultFont = smallFont;
    // Each size is tried only while the previous one is under 12 pixels, so a 10-pixel small font
    // moves to medium, and to large as well if medium is 11.
    if (smallFont.getHeight() < 12) {
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      if (smallFont.getHeight() < 12) {
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      }

    }
    smallFontHeight = smallFont.getHeight();
    defaultFontHeight = defaultFont.getHeight();
    lineHeight = smallFontHeight + 2;
    rowHeight = defaultFontHeight + 4;
    wideCharWidth = smallFont.charWidth('\u767d');
    fontHeight = smallFont.getHeight();
    itemHeight = (smallFontHeight + 2) + 6;
    messageQueue = new Vector();
    reconnectCount = 0;
    connectionAlive = false;
    pendingText = "";
    socketProbeOk = false;
    connectStarted = false;
    connection = null;
    serverTimeBase = System.currentTimeMillis();
    serverTimeSync = System.currentTimeMillis();
    closing = false;
    loading = false;
    repaintNeeded = true;
    // Version from the application descriptor, with "2.0" when the property is missing; it goes
    // into the login request.
    String appVer = WuLin2MIDLet.instance.getAppProperty("MIDlet-Version");
    appVersion = appVer == null ? "2.0" : appVer;
    menuChecksums = new int[] { 71, 102, 97, 82, 71, 70 };
    menuIds = new String[] { "ui_gamemenu", "ui_mainmenu2", "ui_PetItemBag", "ui_PetEqu", "ui_showmessage", "GameEvent" };
    mainMenuIds = new String[] { "ui_mainmenu2" };
    platformPath = new StringBuffer().append("/").append(System.getProperty("microedition.platform")).toString();
    defaultSprite = null;
    lineLimit = 8;
    channelIds = new int[] { -2, -4, -3, -5, -1 };
    showCounter = false;
    pageCurrent = 1;
    pageTotal = 1;
    pendingPacket = null;
    colorTable = new int[] { 0, 12776958, 5531747, 6002903, 7573119, 12905907 };
    new Vector();
    cachedBar = null;
    imageCache = new Hashtable();
  }

  /**
   * Builds the screen for the given type; args is not read here.
   */
  public GameScreen(byte type, Object[] args) {
    this.frameTick = 5;
    this.reconnectTried = false;
    this.statusMessage = "";
    this.reconnecting = false;
    this.probeMode = false;
    this.sourceMapId = -1;
    this.targetMapId = -1;
    this.targetTileX = -1;
    this.targetTileY = -1;
    this.keepPath = true;
    this.screenType = type;
    // Each new screen resets the page counter that drawFrame shows.
    pageCurrent = 1;
    pageTotal = 1;

    switch (type) {
      case 2:
        this.statusMessage = "正在载入数据...";
        GameWorld.loadingSprites = new PipSprite[2];
        this.animFrame = -1;
        break;
      case 5:
        // The attempt number is counted and shown in the status text, and the clock starts for
        // checkReconnect's timers.
        reconnectCount++;
        this.statusMessage = new StringBuffer().append("与服务器失去联系，正在尝试重连......第").append(reconnectCount).append("次").toString();
        this.reconnectTried = false;
        this.lastConnectTime = System.currentTimeMillis();
        this.reconnecting = true;
        repaintNeeded = true;
        // Resources are released and every queued UiTask is given onDismiss before the queue is
        // emptied, so no popup survives the lost link.
        ResourceLoader.releaseResource(null, 0);
        for (int i = 0; i < UiTask.queue.size(); ++i) {
          UiTask.onDismiss((UiTask)UiTask.queue.elementAt(i));
        }
        UiTask.queue.removeAllElements();
        break;
      case 11:
        // The chat log's header is as tall as icon frame 2, which MessagePanel draws it with.
        headerHeight = GameWorld.iconSprite.getHeight(2);
        this.chatView = new MessagePanel(this);
        ChatMessage.resetUnread();
        break;
      default:
        // Any other type drops the three loading sprites and releases GameWorld's copies, only
        // when one of them is still held.
        if ((loadingSprite != null) || (titleSprite != null) || (bodySprite != null)) {
          loadingSprite = null;
          titleSprite = null;
          bodySprite = null;
          GameWorld.releaseLoadingSprites();
        }
    }
  }

  /**
   * Prefix match on menu ids, first match wins. The returned index also selects the checksum in
   * menuChecksums.
   */
  public static final int findMenu(String menuId) {
    for (int i = 0; i < menuIds.length; ++i) {
      if (menuId.startsWith(menuIds[i])) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Same prefix test as findMenu, but only against mainMenuIds, returning a flag rather than an
   * index.
   */
  public static final boolean isMainMenu(String menuId) {
    for (int i = 0; i < mainMenuIds.length; ++i) {
      if (menuId.startsWith(mainMenuIds[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs a script command. Only category 99 is handled, and args holds count fields each ended by
   * '#'; count 2 with "12#34#" gives fields "12" and "34", so command 15 moves the player to
   * 12,34. Command 90 starts a NetworkTask on a thread for the URL, with "p" put in front when the
   * httpproxy setting is 2. Any throwable, such as a missing field or a bad number, is swallowed,
   * and repaintNeeded is set in every case.
   */
  public static final void executeCommand(byte category, byte command, int count, String args) {
    try {
      String[] fields;
      switch (category) {
        case 99:
          switch (command) {
            case 90:
              fields = splitFields(count, args);
              String url = fields[0];
              if (Settings.getInt("httpproxy") == 2) {
                url = new StringBuffer().append("p").append(url).toString();
              }

              NetworkTask task = new NetworkTask(url, 0, null, false);
              new Thread(task).start();
              break;
            case 99:
              fields = splitFields(count, args);
              handleMenuAction(fields[0]);
              break;

            case 8:
              pendingPacket = null;
              break;
            case 15:
              fields = splitFields(count, args);
              short x = Short.parseShort(fields[0]);
              short y = Short.parseShort(fields[1]);
              GameWorld.player.moveTo(x, y);
              break;

            case 91:
              fields = splitFields(count, args);
              UiTask.showTimedNotice(fields[0], fields[1]);
          }

          break;
      }
    }
    catch (Throwable e) {
    }
    repaintNeeded = true;
  }

  /**
   * Returns a player or time value for a script condition, or -1 for any pair it does not know.
   * Command 2 returns 1 when levelUpExp is at least param and 0 otherwise. Command 13 is the hour
   * of day taken from serverTimeBase in seconds: 1000000 % 86400 = 49600, and 49600 / 3600 = 13.
   * Command 100 is the Calendar day of week in GMT+8 (1 for Sunday to 7 for Saturday).
   */
  public static final int getIntValue(byte category, byte command, int param) {
    int result = -1;

    switch (category) {
      case 99:
        switch (command) {
          case -56:
            result = GameWorld.player.profile.prestige;
            break;
          case 0:
            result = GameWorld.player.profile.level;
            break;
          case 1:
            result = GameWorld.player.profile.sectContribution;
            break;
          case 2:
            result = GameWorld.player.profile.levelUpExp >= param ? 1 : 0;
            break;
          case 3:
            result = GameWorld.player.profile.job;
            break;
          case 4:
            result = GameWorld.player.profile.values[23];
            break;
          case 5:
            result = GameWorld.player.profile.values[24];
            break;
          case 6:
            result = GameWorld.player.profile.getStat(13);
            break;
          case 7:
            result = GameWorld.player.profile.getStat(14);
            break;
          case 10:
            result = GameWorld.player.profile.guildRank;
            break;
          case 13:
            result = (int)(serverTimeBase % 86400L / 3600L);
            break;
          case 100:
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            cal.setTime(new Date(serverTimeBase * 1000L));
            result = cal.get(Calendar.DAY_OF_WEEK);
        }

        break;
    }
    return result;
  }

  /**
   * String counterpart of getIntValue: guild name, levelUpExp as text, or the guild role name for
   * param; null for any other pair.
   */
  public static final String getStringValue(byte category, byte command, int param) {
    String result = null;
    switch (category) {
      case 99:
        switch (command) {
          case -44:
            result = Long.toString(GameWorld.player.profile.levelUpExp);
            break;
          case 9:
            result = GameWorld.player.profile.guildName;
            break;
          case 11:
            result = PlayerCharacter.getGuildRole(param);
        }
    }

    return result;
  }

  /**
   * Takes count fields, each of which must end with '#'. For "a#b#c" and count 2 it returns "a"
   * and "b" and ignores "c". When fewer '#' are left than count, indexOf gives -1 and substring
   * throws.
   */
  public static final String[] splitFields(int count, String text) {
    String[] result = new String[count];
    for (int i = 0; i < count; ++i) {
      int delimPos = text.indexOf("#");
      result[i] = text.substring(0, delimPos);
      text = text.substring(delimPos + 1);
    }

    return result;
  }

  /**
   * Leaves the world and reloads the game menu stage. The world is marked inactive and closing is
   * set before the 500 ms pause, so that other paths see the shutdown before GameWorld is reset.
   * An error text travels as a local -2 packet through messageQueue; handlePacket has no case for
   * -2, so only ResourceLoader.offerPacket can act on it. The reconnect count and the guest
   * credentials are reset at the end.
   */
  public static final void returnToWorldMap(String errorMessage) {
    GameWorld.worldActive = false;
    closing = true;
    connectionAlive = false;
    TextUtil.closeDialogs();
    try {
      Thread.sleep(500L);
    }
    catch (InterruptedException e) {
    }
    GameWorld.resetWorld();
    GameWorld.setScreen(null);
    // The menu is released and loaded only when it is not already loading, so two quick calls do
    // not start two loads.
    if (!ResourceLoader.isLoading("ui_gamemenu")) {
      ResourceLoader.releaseResource(null, 0);
      ResourceLoader.load("ui_gamemenu", true);
    }
    if (errorMessage != null) {
      Packet resultPacket = new Packet((short) -2);
      try {
        resultPacket.writeString(errorMessage);
      } catch (Exception e) {
      }
      resultPacket.finish();
      messageQueue.addElement(resultPacket);
    }
    Settings.remove("worldMap");
    closing = false;
    reconnectCount = 0;
    GameWorld.worldActive = false;
    GameWorld.titleIds.removeAllElements();
    guestName = null;
    guestPassword = null;
  }

  /**
   * Runs on each update of a reconnect screen. A fresh screen with a count above 3 gives up. Five
   * seconds after the screen was built it makes a single attempt: reconnect, then send login
   * request 9. If that attempt has no answer within 65 seconds, a new reconnect screen takes over
   * and raises the count. Tracing the counts, screens 1 to 3 each try once and screen 4 gives up.
   */
  private void checkReconnect()
  {
    if ((!this.reconnectTried) && (reconnectCount > 3)) {
      this.reconnectTried = true;
      returnToWorldMap("重新连接失败");
    } else {
      if ((this.reconnectTried) && (System.currentTimeMillis() - this.lastConnectTime > 65000L)) {
        TextUtil.closeDialogs();
        GameWorld.setScreen(new GameScreen((byte)5, null));
      }

      if ((!this.reconnectTried) && (System.currentTimeMillis() - this.lastConnectTime > 5000L)) {
        this.reconnectTried = true;
        try {
            connect(Settings.getString("serverURL"));
            // Login request 9 sends the saved user name, password and role, the device model with
            // the platform path, the version string with the client serial, a zero byte and two
            // further account values; reply 10 settles the attempt.
            GameWorld.sendRequest((short)9, new Object[] { Settings.getString("userName"), Settings.getString("password"), Settings.getString("roleName"), new StringBuffer().append(getDeviceModel()).append(platformPath).toString(), new StringBuffer().append(appVersion).append("-").append("CCCCABNW").append("-").append(Settings.getString("varClientSerial")).toString(), new Byte((byte)0), Settings.getString("cmccUserID"), Settings.getString("cmccKey") }, false, false);
            TaskQueue.setListener(connection);
          }
          catch (Exception e) {
            // A throwing attempt retries with a new screen while the link was marked alive, and
            // otherwise ends the session with a lost-connection message.
            if (connectionAlive)
            {
              GameWorld.setScreen(new GameScreen((byte)5, null));
            }
            else returnToWorldMap("与服务器失去联系");
          }
        finally {
          try { Thread.sleep(50L); } catch (Exception e) { }
        }
      }
    }
  }
  /**
   * Runs on each update of a loading screen. In state 49 (failed) it waits for
   * GameWorld.canLeaveLoading and then goes back to the world map. Otherwise the first call starts
   * the worker thread, whose run sends the position or map request, and sets the status text.
   */
  private void loadWorldMap() {
	    if (this.screenState == 49) {
	      if (GameWorld.canLeaveLoading())
	      {
	        returnToWorldMap(null);
	      }
	    } else if (this.workerThread == null) {
	      this.workerThread = new Thread(this);

	      this.workerThread.start();

	      if ((this.screenState == 50) || (this.screenState == 52))
	      {
	        this.statusMessage = "正在载入战斗...";
	      } else {
	        this.statusMessage = "正在载入地图...";

	        String userName = Settings.getString("userName");
	        // Guest accounts are told their password on the loading screen, so the credentials are
	        // saved here.
	        if (userName.startsWith("游客")) {
	          guestName = userName;
	          guestPassword = Settings.getString("password");
	        }
	      }
	    }
	  }
  
  /**
   * Keeps up to five recent chat partners in order, oldest first. The player, the system sender
   * and a messageType of 0 or less are ignored. A name already present moves to the end;
   * otherwise, with five held, the oldest is dropped: [A,B,C,D,E] plus F gives [B,C,D,E,F], and
   * plus C gives [A,B,D,E,C].
   */
  public static final void addRecentContact(String name, int messageType) {
    if ((!name.equals(GameWorld.player.name)) && (!name.equals("系统")) && (messageType > 0)) {
      if (GameWorld.recentContacts.contains(name))
        GameWorld.recentContacts.removeElement(name);
      else if (GameWorld.recentContacts.size() == 5) {
        GameWorld.recentContacts.removeElementAt(0);
      }
      GameWorld.recentContacts.addElement(name);
    }
  }

  /**
   * Request 81 carries the text "property rest <mode> <stat 23> <stat 24>", the current HP and MP
   * stats as settleBattle uses them.
   */
  public static final void sendProperty(String mode) {
    GameWorld.sendRequest((short)81, new Object[] { new StringBuffer().append("property rest ").append(mode).append(" ").append(GameWorld.player.profile.getStat(23)).append(" ").append(GameWorld.player.profile.getStat(24)).toString() }, false, false);
  }

  /**
   * The command is saved as the hotkey command unless it is null or the open-menu label. The
   * hotkey table is saved either way, the main menu stage is loaded, and pending quest updates are
   * dropped.
   */
  public static final void sendHotkey(String command) {
    if ((command != null) && (!command.equals("打开菜单"))) {
      Settings.setObject("hotkeyCommand", command);
    }
    // The menu stage binds a digit key to an entry by writing this byte array (Hotkeys.data).
    Settings.setObject("hotkeys", GameWorld.hotkeys.serialize());
    ResourceLoader.load("ui_mainmenu2", true);
    GameWorld.questUpdates.removeAllElements();
  }

  /**
   * Runs a menu command by its label. The current screen is saved first as previousScreen, so that
   * the chat form can go back to the chat log afterwards.
   */
  public static final void handleMenuAction(String command) {
    GameWorld.previousScreen = GameWorld.currentScreen;

    if (command.equals("改变称号")) {
      // The second click sets the counter to -30, starting it over from that value.
      GameWorld.titleClicks++;
      if (GameWorld.titleClicks == 2) {
        GameWorld.titleClicks = -30;
      }
    }
    else if (command.equals("休息"))
      sendProperty("normal");
    else if (command.equals("地图开关")){
      GameWorld.mapVisible = (!GameWorld.mapVisible);

      Packet packet = new Packet((short) 141);
      // opts is GameWorld.options itself, so entry 1 changes in place as it steps 0, 1, 0, and the
      // whole array goes to the server as packet 141 with no reply expected.
      short[] opts = GameWorld.options;
      opts[1] = (short)(opts[1] + 1);
      if (opts[1] > 1) {
        opts[1] = 0;
      }

      try
      {
        packet.writeShortArray(opts);
      } catch (Exception e) {
      }

      packet.expectsReply = false;
      packet.finish();
      sendPacket(packet);
    }
    else if (command.equals("退出游戏")) {
      // Logout sends request 55 with the map, the tile position and the serialized hotkeys, then
      // waits a second before the world is torn down. closing is set first so that packet 56 also
      // leads back to the world map.
      byte[] roleData = GameWorld.hotkeys.serialize();
      ChatMessage.current = null;
      closing = true;
      GameWorld.sendRequest((short)55, new Object[] { new Short(GameWorld.mapId), new Short((short)GameWorld.player.x), new Short((short)GameWorld.player.y), roleData, new Boolean(true) }, false, false);
      try
      {
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
      }
      returnToWorldMap(null);
    }
    else if (command.equals("发起聊天")) {
      // chatOpen keeps a second chat form from opening while one is shown; commandAction clears
      // it. A throwaway type 2 screen owns the form and receives its commands.
      if (!GameWorld.chatOpen) {
        new GameScreen((byte)2, null).openChat(false);
        GameWorld.chatOpen = true;
      }
    }
    else if (command.equals("回复密聊")) {
      if (!GameWorld.chatOpen) {
        new GameScreen((byte)2, null).openChat(true);
        GameWorld.chatOpen = true;
      }
    }
    else if (command.equals("聊天记录")) {
      GameWorld.setScreen(new GameScreen((byte)11, null));
      return;
    }
    else if (command.equals("离队")) {
      // The message differs for a leader, whose leaving disbands the team. Request 44 with status
      // 2 reports the leaving, and the local team is cleared at once without waiting for a reply.
      String text = "您已经离开队伍";
      if (GameWorld.teamLeader)
        text = "您的队伍已解散";
      GameWorld.sendRequest((short)44, new Object[] { new Integer(GameWorld.teamId), new Integer(0), new Byte((byte)2) }, false, false);
      GameWorld.leaveTeam();
      UiTask.showToast(text, (byte)0);
      GameWorld.setScreen(null);
      return;
    }
    else if (command.equals("组队")) {
      // A new team led by the player (packet 39 answers); its members are then invited from the chat log.
      GameWorld.sendRequest((short)39, new Object[0], false, false);
      GameWorld.setScreen(null);
      return;
    }
    else if (command.equals("脱离卡死")) {
      GameWorld.setScreen(null);
      GameWorld.unstick();
      return;
    }
    else if (command.equals("更换角色")){
      // Same save and wait as logout, but enterRoleList is set and the role list is shown once the
      // world has been reset.
      byte[] roleData = GameWorld.hotkeys.serialize();
      closing = true;
      GameWorld.sendRequest((short)55, new Object[] { new Short(GameWorld.mapId), new Short((short)GameWorld.player.x), new Short((short)GameWorld.player.y), roleData, new Boolean(true) }, false, false);
      try
      {
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
      }
      Settings.setInt("enterRoleList", 1);
      returnToWorldMap(null);
      GameWorld.showRoleList();
    }
  }

  /**
   * Draws a style 3 framed box filled with its own fill colour (colorTable[4] is passed as the
   * colour), then the label inset 4 pixels at the top left; anchor 20 is TOP|LEFT.
   */
  public static final void drawLabel(Graphics g, int labelX, int labelY, int labelWidth, int labelHeight, String label) {
    drawFrame(g, 0, labelX, labelY, labelWidth, labelHeight, true, colorTable[4], (byte)3);

    g.setColor(0);
    g.drawString(label, labelX + 3 + 1, labelY + 3 + 1, 20);
  }

  private void drawStatus(Graphics g) {
    // Wrapping leaves 28 pixels of the screen width for the box margins.
    String[] lines = TextUtil.wrapText(this.statusMessage, GameWorld.screenWidth - 8 - 20, smallFont);

    TextUtil.drawBox(g, -1, -1, lines, null, null, 0);
  }

  /**
   * The worker body. In probe mode it only tries a socket to the local host and records in
   * socketProbeOk whether Connector allowed it; for a loading screen it clears quest updates and
   * calls sendPosition. Any exception ends the thread quietly.
   */
  public final void run() {
    try {
      // probes whether local socket connections are permitted
      if (this.probeMode) {
        try {
          Connection conn = Connector.open("socket://127.0.0.1:135");
          socketProbeOk = true;
          try {
            conn.close();
          } catch (Exception e) {
          }
          return;
        } catch (Exception e) {
          socketProbeOk = false;
          return;
        }
      }
      switch (this.screenType) {
        case 2:
          GameWorld.questUpdates.removeAllElements();
          sendPosition();
          break;
        default:
          break;
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Moves the player to the target from the login or reconnect reply. A target on the map index
   * already loaded is entered locally with no server request, and the team follows; any other
   * target, or none, sends map request 11 and keeps the loading screen up until the reply arrives.
   */
  public final void sendPosition() {
    try {
      // keeps the IOException handler reachable
      if (false) {
        throw (IOException) null;
      }
      short mapIndex = -1;
      if (this.targetMapId != -1) {
        // targetMapId packs the map index in bits 4 to 15 and a 4-bit value in bits 0 to 3, which goes
        // to enterMap. For example targetMapId 0x0123 gives map index 0x12 (18) and low nibble 3. A
        // targetMapId of -1 means no target, and mapIndex then stays -1.
        mapIndex = (short)(this.targetMapId >> 4 & 0xFFF);
      }

      if ((this.targetMapId != -1) && (mapIndex == GameWorld.mapIndex)) {
        GameWorld.mapIndex = mapIndex;
        GameWorld.mapId = this.targetMapId;
        GameWorld.enterMap(this.targetMapId & 0xF, this.targetTileX, this.targetTileY, this.keepPath, true);
        GameWorld.setScreen(null);
    

        // After a local map change the leader moves the whole team, and a member moves only
        // itself, only when its team entry still shows another map.
        if (GameWorld.teamLeader) {
          GameWorld.moveTeam(GameWorld.mapId, GameWorld.player.x, GameWorld.player.y, (byte)-1);
        }
        else if (GameWorld.inTeam) {
          TaskItem self = GameWorld.findTeamMember(GameWorld.player.roleId);
          if (self.mapId != GameWorld.mapId)
            GameWorld.moveTeamMember(self, GameWorld.mapId, GameWorld.player.x, GameWorld.player.y, (byte)-1);
        }
      }
      else {
        // The link counts as not alive until the server answers the map request.
        connectionAlive = false;
        

        byte version = GameWorld.getMapVersion(mapIndex);

        // Request 11 carries the device model, the fixed values -1 and 1, the map index (-1 with
        // no target), false, and the version of the map held locally, from
        // GameWorld.getMapVersion.
        GameWorld.sendRequest((short)11, new Object[] { getDeviceModel(), new Short((short)-1), new Short((short)1), new Short(mapIndex), new Boolean(false), new Byte(version) }, false, false);

        GameWorld.player.path = null;
        GameWorld.player.setMode((byte)0, true);
        this.statusMessage = new StringBuffer().append(this.statusMessage).append("\n").append(pendingText).toString();

        return;
      }
    } catch (IOException e) {
      // A failure shows its message and sets state 49, which loadWorldMap treats as a failed load.
      this.statusMessage = e.getMessage();
      this.screenState = 49;
    }
  }

  /**
   * Heals the player before a battle. With option 8 set, the missing HP and MP (max stat minus
   * current stat) are paid for with vital energy, HP first, at amount * 100 / (100 + level). At
   * level 20 with 240 HP missing, the cost is 240 * 100 / 120 = 200; with only 150 energy, HP is
   * cut to 150 * 120 / 100 = 180 and nothing is left for MP. Any throwable cancels the battle,
   * shows a toast and starts the 3000 error timer.
   */
  public static final void settleBattle() {
    try
    {
      int vitality = 0;
      int levelBonus = GameWorld.player.profile.level + 1;

      int hp = 0;
      int mp = 0;
      int vitalityLeft = 0;

      if (GameWorld.options[8] == 1)
      {
        vitality = GameWorld.player.profile.vitalEnergy;

        hp = GameWorld.player.profile.getStat(13) - GameWorld.player.profile.getStat(23);
        mp = GameWorld.player.profile.getStat(14) - GameWorld.player.profile.getStat(24);

        // The server is told of a battle rest before the local values change; with no energy and
        // no level bonus a chat notice is posted instead.
        if ((hp > 0) || (mp > 0) || (levelBonus > 0))
        {
          if ((vitality <= 0) && (levelBonus <= 0)) {
            ChatMessage.post("元气不够无法自动补血！");
          }
          else
          {
            sendProperty("battle");
          }
        }

        int spendable = vitality;

        if (spendable < 0) spendable = 0;

        int hpCost = hp * 100 / (100 + GameWorld.player.profile.level);

        if (hpCost <= spendable) spendable -= hpCost; else {
          hp = spendable * (100 + GameWorld.player.profile.level) / 100;
          spendable = 0;
        }

        int mpCost = mp * 100 / (100 + GameWorld.player.profile.level);

        if (mpCost <= spendable) spendable -= mpCost; else {
          mp = spendable * (100 + GameWorld.player.profile.level) / 100;
        }
        vitalityLeft = spendable;

        System.out.println(new StringBuffer().append("玩家身上的元气，进入战斗：").append(vitality).append(" 战前恢复 ：").append(vitalityLeft).append(" 战前消耗 ").append(vitality - vitalityLeft).toString());
      }
      else if (levelBonus > 0)
      {
        sendProperty("auto");
      }if ((hp != 0) || (mp != 0))
      {
        GameWorld.player.profile.adjustHp(hp);
        GameWorld.player.profile.adjustMp(mp);
      }

    }
    catch (Throwable t)
    {
      GameWorld.battleState = -1;
      GameWorld.setScreen(null);
      UiTask.showToast(new StringBuffer().append("载入战斗异常\n").append(t.toString()).toString(), (byte)10);

      GameWorld.player.profile.errorTimer = 3000;
    }
  }

  /**
   * Handles the Send and Back commands of the chat form and of the type 12 text input. Type 12
   * copies the text field, or empty text on Back, to GameWorld.inputText and sets inputDone. Chat
   * forms send request 72 or keep the text as a draft, then return to the chat log if that screen
   * was open before, or otherwise to the map.
   */
  public final void commandAction(Command cmd, Displayable d) {
    Form form = (Form)d;
    if (this.chatForm == null)
    {
      return;
    }
    String mode = chatMode;
    String commandLabel = cmd.getLabel();
    if (this.screenType == 12)
    {
      if (commandLabel.equals("返回")) {
        this.chatForm = null;
        GameWorld.inputDone = true;
        GameWorld.inputText = "";
        GameWorld.display.setCurrent(GameWorld.canvas);
      }
      else if (commandLabel.equals("完成"))
      {
        TextField field = (TextField)form.get(0);
        GameWorld.inputText = field.getString();
        GameWorld.inputDone = true;
        GameWorld.display.setCurrent(GameWorld.canvas);
      }
    }
    else
    {
      if (mode.equals("发起聊天"))
      {
    	  this.chatForm = null;
    	  String content = ((TextField)form.get(0)).getString();

          String message = "";
          if (content != null) {
            message = content.trim();
          }
          ChoiceGroup channelChoice = (ChoiceGroup)form.get(1);
          int selectedIndex = channelChoice.getSelectedIndex();

          if (commandLabel.equals("发送"))
          {
            if ((content != null) && (content.trim().length() > 0)) {
              GameWorld.chatDraft = null;
              int channel;
              // Index 5 exists only when openChatWith added a contact after the five channels;
              // that choice becomes a private message on channel -8 with "/name " in front of the
              // text.
              if (selectedIndex == 5)
              {
                String contactName = ((ChoiceGroup)form.get(1)).getString(selectedIndex);
                channel = -8;
                content = new StringBuffer().append("/").append(contactName).append(" ").append(content).toString();
              } else {
                GameWorld.chatChannel = selectedIndex;
                channel = channelIds[selectedIndex];
              }

              GameWorld.sendRequest((short)72, new Object[] { new Integer(0), "", new Integer(channel), content }, false, false);
            }
          }
          else
          {
            // Back keeps the trimmed text and chosen channel, so the next form opens with them.
            GameWorld.chatDraft = message;
            GameWorld.chatChannel = selectedIndex;
          }
          if ((GameWorld.previousScreen != null) && (GameWorld.previousScreen.screenType == 11))
          {
            GameWorld.setScreen(GameWorld.previousScreen);
            GameWorld.chatOpen = false;
            GameWorld.display.setCurrent(GameWorld.canvas);
            return;
          }

          GameWorld.chatOpen = false;
          this.chatForm = null;
          GameWorld.setScreen(null);
          GameWorld.display.setCurrent(GameWorld.canvas);
      }
      else if (mode.equals("回复密聊"))
      {
        this.chatForm = null;
        String text = null;
        if (((TextField)form.get(0)).getString() != null) {
            text = ((TextField)form.get(0)).getString().trim();
        }
        ChoiceGroup contactChoice = (ChoiceGroup)form.get(1);
        String peerName = contactChoice.getString(contactChoice.getSelectedIndex());
        
        // In reply mode the selected recent contact is the receiver; request 72 is sent on channel
        // -8, with "/name " added only to non-blank text.
        if (commandLabel.equals("发送"))
        {
          GameWorld.chatDraft = null;
          if ((text != null) && (text.trim().length() > 0))
          {
            text = new StringBuffer().append("/").append(peerName).append(" ").append(text).toString();
          }
          GameWorld.sendRequest((short)72, new Object[] { new Integer(0), "", new Integer(-8), text }, false, false);
        }
        else
        {
          GameWorld.chatDraft = text;
        }
        GameWorld.chatOpen = false;
        this.chatForm = null;
        if ((GameWorld.previousScreen != null) && (GameWorld.previousScreen.screenType == 11)) {
          GameWorld.setScreen(GameWorld.previousScreen);
        }
        else {
          GameWorld.setScreen(null);
        }
        GameWorld.display.setCurrent(GameWorld.canvas);
      }
    }
  }

  /**
   * Draws the current screen in smallFont: the loading view, the reconnect status box, or the chat
   * log.
   */
  public final void paintScreen(Graphics g) {
    g.setFont(smallFont);
    switch (this.screenType) {
      case 2:
        drawLoading(g);
        // During loading, the pets of the player and of every actor still advance so that they
        // stay in step.
        if (GameWorld.player.pet != null) {
          GameWorld.player.pet.update();
        }
        for (int i = 0; i < GameWorld.actors.size(); ++i) {
          TaskItem item = (TaskItem)GameWorld.actors.elementAt(i);
          if (item.child != null) {
            item.child.update();
          }
        }
        break;
      case 5:
        drawStatus(g);
        break;
      case 11:
        this.chatView.paint(g);
        break;
      default:
    	  break;
    }
  }

  /**
   * Draws a bar with segments - 1 divider lines, filled by cur/max. The inner area is 1 pixel in
   * from the left and 1 shorter, and the fill is (width - 2) * cur / max. When cur exceeds 100000,
   * cur and max are first divided by 1000 to keep that product within int: width 102 with 5000000
   * of 10000000 gives 100 * 5000 / 10000 = 50. Nothing is filled when cur or max is 0 or less.
   */
  public static final void drawProgressBar(Graphics g, int x, int y, int width, int segments, int cur, int max, int height) {
    g.setColor(6037760);
    g.fillRect(x, y, width, height);

    g.setColor(11029504);
    ++x;
    --height;
    g.fillRect(x, y, width - 2, height);

    int bottom = y - 1 + height;

    if ((max > 0) && (cur > 0)) {
      if (cur > 100000) {
        cur /= 1000;
        max /= 1000;
      }
      int w = (width - 2) * cur / max;

      g.setColor(16774400);
      g.fillRect(x, y, w, bottom - y);
      g.setColor(14590792);
      g.drawLine(x, bottom, x + w - 1, bottom);
    }

    g.setColor(6037760);
    // x was moved 1 to the right above, so with 4 segments and width 100 the dividers fall 25, 50
    // and 75 pixels after it.
    for (int i = 1; i < segments; ++i) {
      g.drawLine(x + width * i / segments, y, x + width * i / segments, bottom);
    }
  }

  /**
   * Per-frame logic: loading screens run loadWorldMap, reconnect screens run checkReconnect, and
   * the chat log asks for a repaint every frame.
   */
  public final void update() {
    switch (this.screenType) {
      case 2:
    	this.loadWorldMap();
        break;
      case 5:
    	checkReconnect();
        break;
      case 11:
        repaintNeeded = true;
        // the chat log under an open stage takes none of its keys
        if (ResourceLoader.allHidden()) {
          this.chatView.update();
        }
        break;
      case 18:
    	  break;
    default:
    	break;
 }
  }

  public static final void updateLines() {
    // With a 320-pixel screen and a 16-pixel lineHeight this gives 320 / 16 - 3 = 17 lines.
    lineLimit = GameWorld.screenHeight / lineHeight - 3;
  }

  /**
   * Draws with outline colour -1, so no recolouring happens.
   */
  public static final void drawText(String text, Graphics g, int x, int y, int style, int anchor) {
    drawTextStyled(text, g, x, y, style, anchor, -1);
  }

  /**
   * Draws a number string from sprite glyphs; style 2 hands over to TextUtil. Style 1 uses
   * digitSprite frames 14 to 23 for the digits and 24 for '/', placed left to right with one pixel
   * between glyphs, so "3/4" draws frames 17, 24 and 18. Styles 3 and 4 use numberSprite starting
   * at frame 33 or 21, with '+' and '-' as the next two frames, and centre each glyph on the pen
   * position. Spaces and other characters only move the pen; any other style draws nothing.
   */
  public static final void drawTextStyled(String text, Graphics g, int x, int y, int style, int anchor, int outlineColor) {
    int dx = 0;
    String ch;

    if (style == 1) {
      for (int i = 0; i < text.length(); ++i) {
        ch = text.substring(i, i + 1);
        int ci = -1;
        if (ch.equals(" ")) {
          ci = 0;
          dx += GameWorld.digitSprite.getWidth(14 + ci);
        } else {
          if (ch.equals("/"))
            ci = 10;
          else {
            try {
              ci = Integer.parseInt(ch);
            } catch (NumberFormatException e) {
              dx += GameWorld.digitSprite.getWidth(1);
              continue;
            }
          }
          GameWorld.digitSprite.drawFrame(g, 14 + ci, x + dx, y, anchor);
          dx += GameWorld.digitSprite.getWidth(14 + ci) + 1;
        }
      }
    } else if (style == 2) {
      TextUtil.drawStyledString(text, g, x, y, anchor);
    } else if (style == 3)
    {
      for (int i = 0; i < text.length(); ++i) {
        ch = text.substring(i, i + 1);
        int ci = -1;
        if (ch.equals(" ")) {
          ci = 0;
          dx += GameWorld.numberSprite.getWidth(33 + ci);
        } else {
          if (ch.equals("+"))
            ci = 10;
          else if (ch.equals("-"))
            ci = 11;
          else {
            try {
              ci = Integer.parseInt(ch);
            } catch (NumberFormatException e) {
              dx += GameWorld.numberSprite.getWidth(33);
              continue;
            }
          }
          // Before each glyph an outline colour other than -1 replaces white (0xFFFFFF) in the
          // sprite.
          if (outlineColor != -1)
            GameWorld.numberSprite.replaceColor(16777215, outlineColor);
          GameWorld.numberSprite.drawFrame(g, 33 + ci, x + dx - GameWorld.numberSprite.getWidth(33 + ci) / 2, y, anchor);

          dx += GameWorld.numberSprite.getWidth(33 + ci);
        }
      }
    } else if (style == 4)
    {
      for (int i = 0; i < text.length(); ++i) {
        ch = text.substring(i, i + 1);
        int ci = -1;
        if (ch.equals(" ")) {
          ci = 0;
          dx += GameWorld.numberSprite.getWidth(21 + ci);
        } else {
          if (ch.equals("+"))
            ci = 10;
          else if (ch.equals("-"))
            ci = 11;
          else {
            try {
              ci = Integer.parseInt(ch);
            } catch (NumberFormatException e) {
              dx += GameWorld.numberSprite.getWidth(21);
              continue;
            }
          }
          if (outlineColor != -1)
            GameWorld.numberSprite.replaceColor(16777215, outlineColor);
          GameWorld.numberSprite.drawFrame(g, 21 + ci, x + dx - GameWorld.numberSprite.getWidth(21 + ci) / 2, y, anchor);

          dx += GameWorld.numberSprite.getWidth(21 + ci);
        }
      }
    }
  }

  /**
   * Draws one loading frame: the loading animation at two thirds of the screen, then the status
   * text wrapped from 10,10, and for guests a note with their password.
   */
  private void drawLoading(Graphics g) {
    if (bodySprite == null) {
      bodySprite = GameWorld.defaultBodySprite;
    }

    if (titleSprite == null) {
      titleSprite = GameWorld.defaultTitleSprite;
    }
    int by = (GameWorld.screenHeight << 1) / 3;

    // The sprite loads on first use; if loading throws it stays null, no animation is drawn, and
    // the next frame tries again.
    if (loadingSprite == null) {
      try {
        loadingSprite = new PipSprite("loading");
      } catch (IOException e) {
      }
    }

    // The counter runs 0 to 14 and is halved, so each of frames 0 to 7 is shown for two paints.
    this.animFrame += 1;
    if (this.animFrame > 14) this.animFrame = 0;

    if (loadingSprite != null) {
      loadingSprite.drawFrame(g, this.animFrame >> 1, GameWorld.screenWidth / 3 * 2, by, 20);
    }

    

    String[] lines = TextUtil.wrapText(new StringBuffer().append("提示：").append(this.statusMessage).toString(), GameWorld.textWidth, smallFont);

    int x = 10;
    int y = 10;

    for (int i = 0; i < lines.length; ++i) {
      GameWorld.drawShadowText(g, lines[i], x, y, 20, 16777142);

      y += lineHeight;
    }

    if ((guestName != null) && (guestName.startsWith("游客"))) {
      lines = TextUtil.wrapText(new StringBuffer().append(guestName).append("您好，您的密码是").append(guestPassword).append("，建议您到临安府找账号管理员对您的账号或密码进行修改！").toString(), GameWorld.textWidth, smallFont);

      for (int i = 0; i < lines.length; ++i) {
        GameWorld.drawShadowText(g, lines[i], x, y, 20, 16777142);

        y += lineHeight;
      }

    }

    this.frameTick += 10;
  }

  /**
   * Opens a new server link, closing the one it replaces. The first call also starts the local
   * socket probe on its own thread. URLs starting with "socket" use ServerLink and all others
   * PacketSender, and the new link is started and registered with TaskQueue.
   */
  public static final void connect(String url) {
    if (!connectStarted) {
      GameScreen probe = new GameScreen((byte)2, null);
      probe.probeMode = true;
      new Thread(probe).start();
      connectStarted = true;
    }
    // The link being replaced is closed, so that its reader does not report the loss of it.
    if (connection != null) {
      connection.close();
    }
    
    if (url.startsWith("socket")) {
      connection = new ServerLink(url);
    } else {
      connection = new PacketSender(url);
    }
    connection.start();
    TaskQueue.setListener(connection);
  }

  /**
   * Adds a packet to the inbound queue; it is handled on the next processQueue.
   */
  public static final void queuePacket(Packet packet) {
    messageQueue.addElement(packet);
  }

  /**
   * Without a connection the packet is dropped, and its serial is still returned.
   */
  public static final int sendPacket(Packet packet) {
    if (connection != null) {
      connection.handle(packet);
    }
    return packet.serial;
  }

  /**
   * Sends the request and records {serial, value type, 60000} in pendingPacket; the replies that
   * clear pendingPacket end the wait.
   */
  public static final void requestValue(int valueType, short requestType) {
    pendingPacket = new int[3];
    pendingPacket[0] = GameWorld.sendRequest(requestType, new Object[] { new Integer(valueType) }, false, false);
    pendingPacket[1] = valueType;
    pendingPacket[2] = 60000;
  }

  /**
   * Handles queued packets in arrival order until the queue is empty. TaskQueue is told the packet
   * arrived, and ResourceLoader sees it first; handlePacket runs on a rewound copy only when no
   * stage marked it dirty. currentPacket is cleared even if handling throws, and the exception
   * then leaves the loop, so later packets stay queued.
   */
  public static final void processQueue()
  {
    while (messageQueue.size() > 0) {
      Packet packet = (Packet)messageQueue.elementAt(0);
      messageQueue.removeElementAt(0);

      GameWorld.currentPacket = packet;
      TaskQueue.cancel(packet);
      try
      {
        ResourceLoader.offerPacket(packet);
        if (!packet.dirty) {
          packet.rewind();
          handlePacket(packet);
        }
      } finally {
        GameWorld.currentPacket = null;
      }
      if (socketProbeOk) {
      }
    }
  }

  /**
   * Acts on one server message by its msgId, reading its fields in the order the server writes
   * them, so a read that is out of step corrupts every field after it.
   */
  public static final void handlePacket(Packet msg) {
    // The reply serial is matched here, and a match ends the pending quest request.
    if (msg.serial == UiTask.pendingSerial) {
      UiTask.pendingTaskId = -1;
      UiTask.pendingSerial = -1;
    }

    switch (msg.msgId) {
      // Error reply: the id of the failed request and an error text. A queued type 9 task whose
      // request serial matches gets the text and a failure flag. Failures of requests 87, 23, 38,
      // 40, 72, 132 and 2000 are posted to chat, 87 with an add-failed prefix, and 97 shows a
      // toast. Hotkeys are told of the failure and any pending value request is dropped.
      case -1: {
        short failedMsgId = msg.readShort();
        String errorText = msg.readString();
        for (int i = 0; i < UiTask.queue.size(); ++i) {
          UiTask task = (UiTask) UiTask.queue.elementAt(i);
          if (task.requestSerial == msg.serial) {
            switch (task.type) {
              case 9:
                task.texts[1] = errorText;
                task.params[1] = 1;
                break;
              default:
                break;
            }
          }
        }
        String shownText = errorText;
        switch (failedMsgId) {
          case 87:
            shownText = new StringBuffer().append("添加失败：").append(errorText).toString();
            // falls through
          case 23:
          case 38:
          case 40:
          case 72:
          case 132:
          case 2000:
            ChatMessage.post(shownText);
            break;
          case 97:
            UiTask.showToast(shownText, (byte) 0);
            break;
          default:
            break;
        }
        if (GameWorld.hotkeys != null) {
          GameWorld.hotkeys.onResult(-1, msg.serial, false);
        }
        pendingPacket = null;
        return;
      }
      // Login reply: role id and name, target map and tile, role data, pets, clan, flags and
      // credits, in that order. The player is rebuilt from it and a loading screen, which sends
      // the map request, is shown.
      case 8: {
        GameScreen loadingScreen = new GameScreen((byte) 2, null);
        int id = msg.readInt();
        String name = msg.readString();
        msg.readInt();
        loadingScreen.targetMapId = msg.readShort();
        loadingScreen.keepPath = false;
        loadingScreen.targetTileX = msg.readShort();
        loadingScreen.targetTileY = msg.readShort();
        GameWorld.setStartPosition(loadingScreen.targetTileX, loadingScreen.targetTileY);
        byte[] roleData = msg.readBytes();
        GameWorld.player.profile.loadFromBytes(name, roleData, false);
        msg.readInt();
        msg.readInt();
        msg.readString();
        byte[] petData = msg.readBytes();
        try {
          GameWorld.player.profile.loadPets(petData);
        } catch (IOException e) {
          e.printStackTrace();
        }
        // Clan word: bit 16 leader, bit 24 founder, low 24 bits id, which the short cast cuts to
        // 16; 0x01010005 gives leader 1, founder 1 and clanId 5. A value of 0 or less clears all
        // of them.
        int clanInfo = msg.readInt();
        if (clanInfo > 0) {
          GameWorld.player.clanLeader = (byte) (clanInfo >> 16 & 0x1);
          GameWorld.player.clanFounder = (byte) (clanInfo >> 24 & 0x1);
          GameWorld.player.clanId = (short) (clanInfo & 0xFFFFFF);
          GameWorld.player.clanIcon = null;
        } else {
          GameWorld.player.clanLeader = 0;
          GameWorld.player.clanFounder = 0;
          GameWorld.player.clanId = 0;
          GameWorld.player.clanIcon = null;
        }
        int clan = msg.readInt();
        GameWorld.player.setClan(clan);
        GameWorld.player.profile.flags = msg.readByte();
        GameWorld.player.profile.credits = msg.readInt();
        if (GameWorld.player.pet != null) {
          GameWorld.player.pet.loadFromData();
        }
        GameWorld.player.profile.buildItemNames();
        GameWorld.player.roleId = id;
        GameWorld.player.profile.roleId = id;
        loadingScreen.statusMessage = "登录角色成功";
        GameWorld.setScreen(loadingScreen);
        return;
      }
      // Reconnect reply: code 0 rebuilds the player as login does, resets the retry count, marks
      // the link alive, restores the session and leaves any team both on the server and locally;
      // any other code puts up a new reconnect screen.
      case 10: {
        byte returnCode = msg.readByte();
        if (returnCode == 0) {
          GameScreen loadingScreen = new GameScreen((byte) 2, null);
          int id = msg.readInt();
          String name = msg.readString();
          msg.readInt();
          loadingScreen.targetMapId = msg.readShort();
          loadingScreen.keepPath = false;
          loadingScreen.targetTileX = msg.readShort();
          loadingScreen.targetTileY = msg.readShort();
          byte[] roleData = msg.readBytes();
          GameWorld.player.profile.loadFromBytes(name, roleData, true);
          msg.readInt();
          msg.readInt();
          GameWorld.player.roleId = id;
          loadingScreen.statusMessage = "重连成功";
          reconnectCount = 0;
          connectionAlive = true;
          GameWorld.restoreSession();
          GameWorld.sendRequest((short) 44, new Object[] { new Integer(GameWorld.teamId), new Integer(0), new Byte((byte) 2) }, false, false);
          GameWorld.leaveTeam();
          GameWorld.setScreen(loadingScreen);
          GameWorld.pendingAction = -1;
        } else {
          TextUtil.closeDialogs();
          GameWorld.setScreen(new GameScreen((byte) 5, null));
        }
        return;
      }
      // These messages are handled by GameWorld.dispatchPacket.
      case 11:
      case 12:
      case 20:
      case 50:
      case 52:
      case 67:
      case 80:
      case 230:
      case 85:
      case 86:
      case 3000:
        GameWorld.dispatchPacket(msg);
        return;
      // File checksum list. Cached copies are dropped by TaskCache.invalidate under the announced
      // checksum, and names ending in .etf.gz gain the profile name, so "map.etf.gz" becomes
      // "map_Midp2Small.etf.gz".
      case 19: {
        byte fileCount = msg.readByte();
        for (int i = 0; i < fileCount; ++i) {
          msg.readByte();
          String filename = msg.readString();
          short crc = msg.readShort();
          if (filename.endsWith(".etf.gz")) {
            filename = new StringBuffer().append(filename.substring(0, filename.length() - 7)).append("_").append(getProfileName()).append(".etf.gz").toString();
          }
          TaskCache.invalidate(filename, crc);
          int index = findMenu(filename);
          // For menu files, the value at the same index in menuChecksums is compared with the
          // announced checksum. A download only starts when they differ and nothing is cached
          // under that name.
          if ((index >= 0) && (crc != menuChecksums[index]) && (TaskCache.getCached(filename) == null)) {
            GameWorld.downloadFile(filename);
          }
          // The battle stage is checked against its own fixed checksum, 95, in the same way as the
          // menu files.
          if ((filename.startsWith("ui_battle1")) && (crc != 95) && (TaskCache.getCached(filename) == null)) {
            GameWorld.downloadFile(filename);
          }
        }
        return;
      }
      case 29:
        if (msg.readBoolean()) {
          GameWorld.showNotice("新邮件");
          return;
        }
        GameWorld.hideNotice("新邮件");
        return;
      // Team created with the player as leader: follow mode 1 and a team entry for the player at
      // pixel position tile x << tileShiftX and (tile y + 1) << tileShiftY, the same conversion
      // used for other actors.
      case 39: {
        GameWorld.teamId = msg.readInt();
        GameWorld.inTeam = true;
        GameWorld.teamLeader = true;
        GameWorld.followMode = 1;
        GameWorld.leaderId = GameWorld.player.roleId;
        TaskItem mySelf = new TaskItem((byte) 1);
        mySelf.itemId = GameWorld.leaderId;
        mySelf.enabled = true;
        mySelf.teamRank = 2;
        mySelf.mapId = GameWorld.mapId;
        mySelf.x = GameWorld.player.x << GameWorld.tileShiftX;
        mySelf.y = GameWorld.player.y + 1 << GameWorld.tileShiftY;
        mySelf.name = GameWorld.player.name;
        mySelf.sprite = GameWorld.player.sprite;
        mySelf.formState = GameWorld.player.formState;
        mySelf.child = GameWorld.player.pet;
        mySelf.setAnimation((byte) 0, GameWorld.player.direction, true);
        GameWorld.addTeamMember(mySelf);
        return;
      }
      // Team invitation: a 60 s popup is queued, or the invitation is refused at once with request
      // 41 and answer 1 when battleState is 0 or more and UiTask.hasHigherPriority is true.
      case 40: {
        GameWorld.teamId = msg.readInt();
        GameWorld.leaderId = msg.readInt();
        String teamLeader = msg.readString();
        msg.readInt();
        UiTask teamInvite = new UiTask(11, 2, 1);
        teamInvite.texts[0] = new StringBuffer().append(teamLeader).append("邀请你加入队伍。").toString();
        teamInvite.params[0] = 60000;
        teamInvite.params[1] = 0;
        teamInvite.texts = TextUtil.wrapText(teamInvite.texts[0], GameWorld.screenWidth - 50, smallFont);
        if ((GameWorld.battleState >= 0) && (UiTask.hasHigherPriority(teamInvite))) {
          GameWorld.sendRequest((short) 41, new Object[] { new Integer(GameWorld.teamId), new Byte((byte) 1), "" }, false, false);
        } else {
          UiTask.enqueue(teamInvite);
        }
        return;
      }
      case 41: {
        msg.readInt();
        byte returnCode = msg.readByte();
        String name = msg.readString();
        if (returnCode != 0) {
          ChatMessage.post(new StringBuffer().append("组队邀请被拒绝。").append(name).toString());
        }
        return;
      }
      // Full team list with the leader first: entry 0 gets rank 2 and the rest rank 1, and status
      // 0 disables a member. The player's own entry is skipped when the player leads, since packet
      // 39 already added it. Entries copy known actors, use the player's own data, or start
      // off-map with the first appearance.
      case 42: {
        GameWorld.teamId = msg.readInt();
        byte size = msg.readByte();
        for (int i = 0; i < size; ++i) {
          int id = msg.readInt();
          byte status = msg.readByte();
          String name = msg.readString();
          TaskItem known = GameWorld.findActor(id);
          TaskItem member = new TaskItem((byte) 1);
          if ((id != GameWorld.player.roleId) || (!GameWorld.teamLeader)) {
            if (known != null) {
              try {
                member.copyFrom(known, true);
              } catch (Exception e) {
              }
            } else {
              member.itemId = id;
              if (id == GameWorld.player.roleId) {
                member.mapId = GameWorld.mapId;
                member.x = GameWorld.player.x << GameWorld.tileShiftX;
                member.y = GameWorld.player.y + 1 << GameWorld.tileShiftY;
                member.sprite = GameWorld.player.sprite;
                member.formState = GameWorld.player.formState;
                member.child = GameWorld.player.pet;
              } else {
                member.mapId = -1;
                member.x = 0;
                member.y = 0;
                member.sprite = GameWorld.appearances[0];
                member.formState = 0;
              }
            }
            if (i == 0) {
              GameWorld.leaderId = id;
              member.teamRank = 2;
            } else {
              member.teamRank = 1;
            }
            if (status == 0) {
              member.enabled = false;
            } else {
              member.enabled = true;
            }
            member.name = name;
            member.setAnimation((byte) 0, member.direction, true);
            GameWorld.addTeamMember(member);
            // Members not yet on screen are shown, except the player. Known actors only get their
            // team rank and enabled flag updated.
            if (known == null) {
              if (id != GameWorld.player.roleId) {
                GameWorld.showActor(member, true);
              }
            } else {
              known.teamRank = member.teamRank;
              known.enabled = member.enabled;
            }
          }
        }
        GameWorld.refreshTeam();
        // Receiving a list while not yet in a team means joining as a member, with follow mode
        // off.
        if (!GameWorld.inTeam) {
          GameWorld.inTeam = true;
          GameWorld.teamLeader = false;
          GameWorld.followMode = 0;
        }
        return;
      }
      case 43:
        UiTask.showToast("加入队伍失败", (byte) 0);
        return;
      // Member status change. Result 2 is a leaving: the leader leaving disbands the team, with a
      // following player first walked to the leader's last spot on this map, and the player's own
      // leaving clears the team. Result 1 turns following on and any other value turns it off;
      // when the player stops following a leader on the same map, the player walks to the leader
      // and auto-follow stops.
      case 44: {
        msg.readInt();
        int id = msg.readInt();
        byte res = msg.readByte();
        if (res == 2) {
          TaskItem member = GameWorld.findTeamMember(id);
          if (member != null) {
            String personStr = new StringBuffer().append("").append(member.itemId == GameWorld.player.roleId ? "你" : member.name).append("已经离开队伍").toString();
            if (member.itemId == GameWorld.leaderId) {
              personStr = new StringBuffer().append(personStr).append("，你的队伍已解散").toString();
              if ((member.mapId == GameWorld.mapId) && (GameWorld.followMode == 1)) {
                GameWorld.player.moveTo((short) member.x, (short) member.y);
              }
              GameWorld.leaveTeam();
            } else if (member.itemId == GameWorld.player.roleId) {
              GameWorld.leaveTeam();
            } else {
              GameWorld.removeTeamMember(member.itemId);
            }
            UiTask.showToast(personStr, (byte) 0);
          }
        } else {
          TaskItem member = GameWorld.findTeamMember(id);
          if (member != null) {
            if (res == 1) {
              member.enabled = true;
              member.path = null;
            } else {
              member.enabled = false;
              TaskItem leader = GameWorld.findTeamMember(GameWorld.leaderId);
              if ((leader != null) && (leader.mapId == GameWorld.mapId) && (id == GameWorld.player.roleId)) {
                GameWorld.player.path = null;
                GameWorld.player.moveTo((short) leader.x, (short) leader.y);
                GameWorld.autoFollow = false;
              }
            }
            if (id == GameWorld.player.roleId) {
              if (res == 1) {
                GameWorld.followMode = 1;
                GameWorld.player.setState((byte) 5);
              } else {
                GameWorld.followMode = 0;
              }
            }
          }
        }
        GameWorld.refreshTeam();
        return;
      }
      // Battle start: ignored while already in battle; otherwise the packet is stored for the
      // battle stage under "ui_battleinit", the screen is closed and the battle stage is loaded.
      case 46:
        if (!GameWorld.inBattle) {
          Settings.setObject("ui_battleinit", msg);
          Settings.setObject("ui_parameter", "0|");
          if (GameWorld.currentScreen != null) {
            GameWorld.setScreen(null);
          }
          ResourceLoader.releaseResource(null, 0);
          ResourceLoader.load("ui_battle1", true);
          GameWorld.inBattle = true;
          return;
        }
        break;
      case 56:
        if (closing) {
          returnToWorldMap(null);
          return;
        }
        break;
      // Duel or arena request. Its params are the challenger id, name, a value, level, stake and
      // the sender's request id, plus a 60 s timeout. The player counts as busy in battle, behind
      // a higher popup, while following as a non-leader, or with a stage open. A request marked as
      // a bet shows a popup unless busy, when a busy refusal (request 63) is sent. Otherwise the
      // request is accepted at once with request 64, or refused when busy.
      case 60: {
        UiTask pk = new UiTask(10, 6, 1);
        pk.params[0] = msg.readInt();
        pk.texts[0] = msg.readString();
        pk.params[1] = msg.readInt();
        pk.params[2] = msg.readShort();
        pk.params[3] = msg.readInt();
        pk.params[4] = msg.readInt();
        pk.params[5] = 60000;
        boolean isPking = msg.readBoolean();
        boolean beingBet = msg.readBoolean();
        if (beingBet) {
          if ((GameWorld.battleState < 0) && (!UiTask.hasHigherPriority(pk)) && ((GameWorld.followMode != 1) || (GameWorld.teamLeader)) && (!ResourceLoader.hasStages())) {
            if (isPking) {
              pk.texts[0] = new StringBuffer().append(pk.texts[0]).append(" ").append(pk.params[2]).append("级 挑战你的擂台!").toString();
            } else {
              pk.texts[0] = new StringBuffer().append(pk.texts[0]).append(" ").append(pk.params[2]).append("级 向你发出决斗请求").toString();
              if (pk.params[3] > 0) {
                pk.texts[0] = new StringBuffer().append(pk.texts[0]).append("，赌注 ").append(TextUtil.formatMoney(pk.params[3])).append("。").toString();
              }
            }
            pk.texts = TextUtil.wrapText(pk.texts[0], GameWorld.screenWidth - 50, smallFont);
            UiTask.enqueue(pk);
          } else {
            GameWorld.sendRequest((short) 63, new Object[] { new Byte((byte) 0), "我正忙,等会再打", new Integer(pk.params[4]) }, false, false);
          }
        } else if ((GameWorld.battleState < 0) && (!UiTask.hasHigherPriority(pk)) && ((GameWorld.followMode != 1) || (GameWorld.teamLeader)) && (!ResourceLoader.hasStages())) {
          ResourceLoader.releaseResource(null, 0);
          GameWorld.sendRequest((short) 64, new Object[] { new Integer(pk.params[4]), new Short(GameWorld.player.profile.level) }, false, false);
        } else {
          GameWorld.sendRequest((short) 63, new Object[] { new Byte((byte) 0), "我正忙,等会再打", new Integer(pk.params[4]) }, false, false);
        }
        return;
      }
      case 61:
        msg.readInt();
        return;
      case 63: {
        msg.readByte();
        String reason = msg.readString();
        msg.readInt();
        ChatMessage.post(new StringBuffer().append("请求失败：").append(reason).toString());
        return;
      }
      case 65:
        if (GameWorld.currentScreen != null) {
          GameWorld.setScreen(null);
        }
        Settings.setObject("ui_pkstart", msg);
        Settings.setObject("ui_parameter", "0|-1");
        ResourceLoader.releaseResource(null, 0);
        ResourceLoader.load("ui_battle1", true);
        GameWorld.inBattle = true;
        return;
      // Chat message: sender id and name, message id and text. Senders on the block list are
      // dropped before the rest is read; the target name may be missing. Private messages put the
      // sender on the recent-contact list.
      case 72: {
        UiTask chatTask = new UiTask(1000, 5, 4);
        chatTask.params[0] = msg.readInt();
        chatTask.texts[0] = msg.readString();
        chatTask.params[1] = msg.readInt();
        chatTask.texts[1] = msg.readString();
        if (GameWorld.isBlocked(chatTask.params[0])) {
          return;
        }
        try {
          chatTask.texts[2] = msg.readString();
        } catch (Exception e) {
        }
        byte chatType = msg.readByte();
        ChatMessage cm = new ChatMessage(chatTask.params[1], chatTask.texts[1]);
        cm.setSource(chatTask.params[0], chatTask.texts[0], chatType);
        cm.target = chatTask.texts[2];
        MessagePanel.parseMessageParts(chatTask.texts[1]);
        ChatMessage.addMessage(cm);
        if (cm.category == ChatMessage.complement(-8)) {
          addRecentContact(chatTask.texts[0], cm.serial);
          return;
        }
        break;
      }
      case 82:
        UiTask.showToast(msg.readString(), msg.readByte());
        pendingPacket = null;
        return;
      // Friend or blacklist change: result 1 is the friend table and 2 the blacklist, and change 1
      // is add or update, change 2 remove. A friend's level is sent only when the friend is online
      // and is otherwise -1.
      case 87: {
        Integer key = new Integer(msg.readInt());
        byte resultType = msg.readByte();
        String entryName = msg.readString();
        byte changeFlag = msg.readByte();
        if (resultType == 1) {
          if (changeFlag == 1) {
            boolean isOnline = msg.readBoolean();
            short kindVal = msg.readShort();
            short levelVal = -1;
            if (isOnline) {
              levelVal = msg.readShort();
            }
            String[] entry = { entryName, isOnline ? "在线" : "离线", String.valueOf(levelVal) };
            GameWorld.friends.put(key, entry);
            // The contact list the stages read (GameWorld.contacts) follows the friend list.
            Contact contact = Contact.find(key.intValue(), true);
            contact.name = entryName;
            contact.kind = (byte) kindVal;
            contact.level = levelVal;
            contact.status = (byte) (isOnline ? 1 : 0);
            return;
          }
          if (changeFlag == 2) {
            GameWorld.friends.remove(key);
            GameWorld.contacts.removeElement(Contact.find(key.intValue(), false));
            return;
          }
          break;
        }
        if (resultType == 2) {
          if (changeFlag == 1) {
            GameWorld.blacklist.put(key, entryName);
            return;
          }
          if (changeFlag == 2) {
            GameWorld.blacklist.remove(key);
            return;
          }
        }
        break;
      }
      // Name for a pending LoadableItem: it is taken from the cache by serial and updated only
      // when its key matches the request id.
      case 88: {
        short requestId = msg.readShort();
        String gotoName = msg.readString();
        LoadableItem li = LoadableItem.removeFromCache(msg.serial);
        if ((li != null) && (li.key == requestId)) {
          li.statusText = gotoName;
        }
        return;
      }
      // Server clock in seconds, with the local time it arrived.
      case 90:
        serverTimeBase = msg.readInt();
        serverTimeSync = System.currentTimeMillis();
        return;
      case 94:
        handleBatch(msg);
        pendingPacket = null;
        GameWorld.batchRequest = -1;
        return;
      case 95:
        // Request 95 is granted: the gathering progress (UiTask type 9) runs.
        GameWorld.gathering = true;
        return;
      case 96:
        GameWorld.noticePending = true;
        return;
      // Text reply by subtype: 4 and 5 name a pending TaskItem2, 6 fills a leveled record's text
      // once, 7 is ignored, and any other subtype is an item description, shown as a placeholder
      // when empty.
      case 102: {
        byte type = msg.readByte();
        switch (type) {
          case 4:
          case 5: {
            String titleText = msg.readString();
            TaskItem2 entryItem = TaskItem2.takeById(msg.serial);
            if (entryItem != null) {
              entryItem.title = titleText;
            }
            break;
          }
          case 6:
            if (!GameWorld.levelTextLoaded) {
              String cacheText = msg.readString();
              // The pending id packs the level index in bits 0 to 7 and the record id above it:
              // 0x00012305 gives level 5 and record 0x123.
              int rawId = LeveledRecord.takePending(msg.serial);
              int levelIdx = rawId & 0xFF;
              int recordId = rawId >> 8 & 0xFFFFFF;
              LeveledRecord.cacheText(recordId, levelIdx, cacheText);
              LeveledRecord.requestPending = false;
              GameWorld.levelTextLoaded = true;
            }
            break;
          case 7:
            break;
          default: {
            String descText = msg.readString();
            Item2 itemWithDesc = Item2.takePending(msg.serial);
            if (itemWithDesc != null) {
              itemWithDesc.description = descText;
              if (descText.equals("")) {
                itemWithDesc.description = "暂无说明信息";
              }
            }
            msg.rewind();
            break;
          }
        }
        return;
      }
      case 108: {
        short requestId = msg.readShort();
        msg.readShort();
        boolean succeeded = msg.readBoolean();
        GameWorld.hotkeys.onResult(requestId, msg.serial, succeeded);
        return;
      }
      // Guild created: name and rank are stored and the fee is taken off levelUpExp before the
      // toast shows it.
      case 130: {
        String text = msg.readString();
        byte rank = msg.readByte();
        int fee = msg.readInt();
        GameWorld.player.profile.guildName = text;
        GameWorld.player.profile.guildRank = rank;
        GameWorld.player.profile.levelUpExp -= fee;
        String createText = new StringBuffer().append("建立帮派成功：").append(text).append(" , ").append("费用").append(TextUtil.formatMoney(fee)).toString();
        UiTask.showToast(createText, (byte) 0);
        return;
      }
      case 132: {
        int id = msg.readInt();
        String guild = msg.readString();
        byte rank = msg.readByte();
        if (id == GameWorld.player.roleId) {
          GameWorld.player.profile.guildName = guild;
          GameWorld.player.profile.guildRank = rank;
        }
        return;
      }
      // Friend status list: the friend table and the contact list both get online state and level,
      // even for friends only one of them holds.
      case 134: {
        byte count = msg.readByte();
        for (int i = 0; i < count; ++i) {
          Integer key = new Integer(msg.readInt());
          boolean isOnline = msg.readBoolean();
          short levelVal = msg.readShort();
          String[] entry = (String[]) GameWorld.friends.get(key);
          if (entry != null) {
            entry[1] = (isOnline ? "在线" : "离线");
            entry[2] = String.valueOf(levelVal);
          }
          Contact contact = Contact.find(key.intValue(), false);
          if (contact != null) {
            contact.status = (byte) (isOnline ? 1 : 0);
            contact.level = levelVal;
          }
          // Online/offline toasts are suppressed for the first list, which only fills the table.
          // Later lists announce each change of a friend in the table.
          if (GameWorld.friendsLoaded && entry != null) {
            String personText;
            if (isOnline) {
              personText = new StringBuffer().append(entry[0]).append("上线了").toString();
            } else {
              personText = new StringBuffer().append(entry[0]).append("下线了").toString();
            }
            UiTask.showToast(personText, (byte) 3);
          }
        }
        GameWorld.friendsLoaded = true;
        return;
      }
      // Whole options array from the server, one short for each entry in GameWorld.options. Option
      // 0 set to 1 leaves any team and clears every visible actor.
      case 141:
        for (int i = 0; i < GameWorld.options.length; ++i) {
          GameWorld.options[i] = msg.readShort();
        }
        if (GameWorld.options[0] == 1) {
          if (GameWorld.inTeam) {
            GameWorld.leaveTeam();
          }
          GameWorld.actorTable.clear();
          GameWorld.actors.removeAllElements();
          return;
        }
        break;
      // Either new role data that is read and recalculated, with errors ignored, or six fields
      // that are read and not used.
      case 144: {
        boolean hasRoleData = msg.readBoolean();
        if (hasRoleData) {
          byte[] roleData = msg.readBytes();
          try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(roleData));
            GameWorld.player.profile.read(in);
            GameWorld.player.profile.recalculate(false);
          } catch (Exception e) {
          }
          return;
        }
        msg.readByte();
        msg.readInt();
        msg.readInt();
        msg.readByte();
        msg.readInt();
        msg.readInt();
        return;
      }
      case 153: {
        short eventId = msg.readShort();
        GameWorld.triggerEvent(eventId, (byte) 1);
        return;
      }
      case 222: {
        byte[] roleData = msg.readBytes();
        try {
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(roleData));
          GameWorld.player.profile.read(in);
          GameWorld.player.profile.recalculate(false);
          return;
        } catch (Exception e) {
          return;
        }
      }
      case 226:
        UiTask.showTimedNotice(msg.readString(), msg.readString());
        pendingPacket = null;
        return;
      // Countdown of the given seconds from now, with its caption.
      case 260:
        GameWorld.countdownEnd = System.currentTimeMillis() + msg.readInt() * 1000L;
        GameWorld.countdownText = msg.readString();
        return;
      case 265:
        msg.readByte();
        msg.readShort();
        return;
      case 333:
        Actor.currentStage = msg.readInt();
        break;
      // Pet update: the data is read only when a pet matches the two ids; otherwise the rest of
      // the message stays unread.
      case 343: {
        msg.readBoolean();
        int levelId = msg.readInt();
        int levelCount = msg.readInt();
        ExtendedRecord info = GameWorld.player.profile.findPet(levelId, levelCount);
        if (info != null) {
          byte[] infoData = msg.readBytes();
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(infoData));
          try {
            info.read(in);
            info.recalculate(true);
          } catch (Exception e) {
            e.printStackTrace();
          }
          return;
        }
        break;
      }
      // System notice posted to chat as a source-type 0 message; fields that fail to read stay at
      // their defaults. Its text also becomes the player's pending text.
      case 347: {
        UiTask notice = new UiTask(1001, 2, 3);
        try {
          notice.params[0] = msg.readInt();
          notice.params[1] = msg.readInt();
          notice.texts[0] = msg.readString();
          notice.texts[1] = msg.readString();
          notice.texts[2] = msg.readString();
        } catch (Exception e) {
        }
        ChatMessage cm = new ChatMessage(notice.params[1], notice.texts[1]);
        cm.setSource(notice.params[0], notice.texts[0], (byte) 0);
        cm.target = notice.texts[2];
        ChatMessage.addMessage(cm);
        GameWorld.player.pendingText = notice.texts[1];
        GameWorld.player.lastUpdateTime = System.currentTimeMillis();
        return;
      }
      // NPC list. Positions come either as tile bytes or as pixel shorts turned into tiles; with
      // shifts of 4, pixels 64,80 give tile 5,4, which is stored back as pixels 80,80. The
      // duration is in seconds and becomes a millisecond cooldown.
      case 1000: {
        byte count = msg.readByte();
        for (int i = 0; i < count; ++i) {
          int monsterId = msg.readInt();
          boolean tileCoords = msg.readBoolean();
          byte x;
          byte y;
          if (tileCoords) {
            x = msg.readByte();
            y = msg.readByte();
          } else {
            short px = msg.readShort();
            short py = msg.readShort();
            x = (byte) ((px >> GameWorld.tileShiftX) + 1);
            y = (byte) ((py >> GameWorld.tileShiftY) - 1);
          }
          byte type = msg.readByte();
          short duration = msg.readShort();
          String name = msg.readString();
          Monster2 m = new Monster2((byte) 2);
          m.x = x << GameWorld.tileShiftX;
          m.y = y + 1 << GameWorld.tileShiftY;
          m.state = type;
          m.name = name;
          m.id = (short) monsterId;
          m.cooldown = duration * 1000;
          m.active = msg.readBoolean();
          m.slot = msg.readShort();
          // Only type 80 carries pixel frames. Its trailing map target is optional and stays -1
          // when absent.
          if (type == 80) {
            m.flags = -1;
            byte frameCount = msg.readByte();
            m.pixelFrames = new short[frameCount][];
            for (int q = 0; q < frameCount; ++q) {
              m.pixelFrames[q] = msg.readShortArray();
            }
            try {
              m.flags = msg.readInt();
            } catch (Exception e) {
            }
          } else {
            // A map NPC may carry its key, state bits, kind, words and quest list (all or none).
            try {
              m.flags = msg.readInt();
              m.packedFlags = msg.readByte();
              m.unpackState();
              m.npcType = msg.readByte();
              m.dialogue = msg.readString();
              byte questCount = msg.readByte();
              for (int q = 0; q < questCount; ++q) {
                m.createQuest(msg.readShort(), msg.readByte(), msg.readString());
              }
            } catch (Exception e) {
            }
          }
          GameWorld.addNpc(m);
        }
        return;
      }
      // HP and MP changes, and the pet's when present, applied only outside battle (battleState
      // below 0).
      case 3001:
        if (GameWorld.battleState < 0) {
          int[] hpmp = msg.readIntArray();
          GameWorld.player.profile.adjustHp(hpmp[0]);
          GameWorld.player.profile.adjustMp(hpmp[1]);
          boolean hasPet = msg.readBoolean();
          if (hasPet) {
            int[] petHpmp = msg.readIntArray();
            if (GameWorld.player.pet != null) {
              GameWorld.player.pet.data.adjustHp(petHpmp[0]);
              GameWorld.player.pet.data.adjustMp(petHpmp[1]);
            }
          }
          return;
        }
        break;
      case 4000:
        return;
      default:
        break;
    }
  }

  public static final String getDeviceModel() {
    return "SEK700";
  }

  public static final String getProfileName() {
    return "Midp2Small";
  }

  public static final void drawSprite(Graphics g, byte frame, int x, int y) {
    defaultSprite = getDefaultSprite();

    defaultSprite.drawFrame(g, frame, x, y, 20);
  }

  /**
   * Defaults to GameWorld.iconSprite on first use, and drawSprite draws its frames.
   */
  public static final PipSprite getDefaultSprite() {
    if (defaultSprite == null) {
      defaultSprite = GameWorld.iconSprite;
    }
    return defaultSprite;
  }

  /**
   * Draws a box in frame type 1 or 2 (background art) or 3 (optional fill with a double border and
   * the page counter). Types 1 and 2 put back the caller's clip afterwards, but type 3 leaves the
   * clip set to the whole screen less its bottom row.
   */
  public static final void drawFrame(Graphics g, int style, int x, int y, int width, int height, boolean filled, int color, byte frameType) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    if (frameType == 2 || frameType == 1) {
      g.setClip(x, y, width, height);
      TextUtil.drawBackground(g, x, y, width, height);
    }
    if (frameType == 3) {
      g.setClip(x, y, width, height);
      if (filled) {
        g.setColor(16770204);
        g.fillRect(x, y, width, height);
      }
      g.setColor(0);
      g.drawRect(x, y, width - 1, height - 1);
      g.setColor(15253329);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
      if (showCounter) {
        drawPageCounter(g, x + width - 2, y + height - 11, new StringBuffer().append(String.valueOf(pageCurrent)).append("/").append(String.valueOf(pageTotal)).toString());
      }
      g.setClip(0, 0, GameWorld.screenWidth, GameWorld.screenHeight - 1);
      return;
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public static final void drawPageCounter(Graphics g, int x, int y, String text) {
    // The arrow changes frame every two frames (frameCount % 4 below 2 draws frame 0); anchor 24
    // is TOP|RIGHT, so the arrow sits to the left of x by the text length in arrow widths.
    GameWorld.arrowSprite.drawFrame(g, GameWorld.frameCount % 4L < 2L ? 0 : 1, x - text.length() * GameWorld.arrowSprite.getWidth(0), y, 24);
    drawText(text, g, x - text.length() * GameWorld.arrowSprite.getWidth(1), y, 2, 20);
  }

  // fills the area with one-pixel rows of a cached translucent colour strip
  public static final void fillTranslucent(Graphics g, int argb, int x, int y, int width, int height) {
    // The strip is one screen-wide row with alpha kept, built once per colour and drawn height
    // times inside the clip, which is set to the full screen afterwards.
    cachedBar = (Image) imageCache.get(new Integer(argb));
    if (cachedBar == null) {
      int[] pixels = new int[GameWorld.screenWidth];
      for (int i = 0; i < GameWorld.screenWidth; i++) {
        pixels[i] = argb;
      }
      cachedBar = Image.createRGBImage(pixels, GameWorld.screenWidth, 1, true);
      imageCache.put(new Integer(argb), cachedBar);
    }
    g.setClip(x, y, width, height);
    for (int i = 0; i < height; i++) {
      g.drawImage(cachedBar, x, y + i, 20);
    }
    g.setClip(0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
  }

  /**
   * White-bordered panel; the divider sits above the bottom by the height of icon frame 0 plus 3.
   */
  public static final void drawPanel(Graphics g, int x, int y, int width, int height, boolean divider) {
    g.setColor(0);
    g.drawRect(x, y, width, height);
    g.setColor(16777185);
    g.setColor(16777142);
    g.fillRect(x + 1, y + 1, width - 1, height - 1);
    if (divider) {
      g.setColor(8947848);
      g.drawLine(x + 1, y + height - getDefaultSprite().getHeight(0) - 3, x + width - 1, y + height - getDefaultSprite().getHeight(0) - 3);
    }
  }

  public final void onResume() {
    // This screen type restores the chat mode stored in savedChatMode.
    if (this.screenType == 18)
      ChatMessage.setChat(this.savedChatMode);
  }

  /**
   * 10 while any stage is open, 11 for the chat log, and -2 otherwise.
   */
  public final byte getScreenState() {
    if (ResourceLoader.hasStages()) {
      return 10;
    }
    switch (this.screenType) {
      case 11:
        return 11;
    }
    return -2;
  }

  /**
   * Menu ids for a screen type, or null for types without a list.
   */
  public static final int[] getMenuIds(byte screenType) {
    switch (screenType) {
      case 18:
        return new int[] { 0, 1 };
      case 20:
        return new int[] { 8, 7, 6 };
      case 11:
        return new int[] { 2, 3 };
      case 10:
        return new int[] { 4, 5 };
    }
    return null;
  }

  /**
   * Opens the chat form with no contact chosen in advance.
   */
  public final void openChat(boolean reply) {
    openChatWith(reply, null);
  }

  /**
   * Builds and shows the chat form: a text field holding the saved draft (200 characters at most)
   * and a choice. Reply mode is used only when there are recent contacts, listed newest first;
   * otherwise the five channels are listed with the saved channel chosen, reset to 0 when out of
   * range. A given contactName is left out of the recent list and added last, already chosen,
   * which makes it index 5 in channel mode.
   */
  public final void openChatWith(boolean reply, String contactName) {
    chatMode = "发起聊天";
    this.chatForm = new Form(chatMode);
    String content = GameWorld.chatDraft;
    ChoiceGroup channelChoice = null;
    if ((reply) && (GameWorld.recentContacts.size() != 0)) {
      chatMode = "回复密聊";
    }
    this.chatForm.append(new TextField("内容:(少于30字)", content, 200, TextField.ANY));

    if ((reply) && (GameWorld.recentContacts.size() != 0)) {
      channelChoice = new ChoiceGroup("最近联系人", Choice.EXCLUSIVE);
      for (int i = GameWorld.recentContacts.size() - 1; i >= 0; --i) {
        String itemName = (String)GameWorld.recentContacts.elementAt(i);
        if (!itemName.equals(contactName))
          channelChoice.append((String)GameWorld.recentContacts.elementAt(i), null);
      }
    } else {
      channelChoice = new ChoiceGroup("频道", Choice.EXCLUSIVE);

      channelChoice.append("地区", null);
      channelChoice.append("门派", null);
      channelChoice.append("帮派", null);
      channelChoice.append("小队", null);
      channelChoice.append("世界", null);
      if (GameWorld.chatChannel >= channelChoice.size()) {
        GameWorld.chatChannel = 0;
      }
      channelChoice.setSelectedIndex(GameWorld.chatChannel, true);
    }

    if ((contactName != null) && (!contactName.equals(""))) {
      channelChoice.append(contactName, null);
      channelChoice.setSelectedIndex(channelChoice.size() - 1, true);
    }
    this.chatForm.append(channelChoice);
    this.chatForm.addCommand(new Command("发送", Command.ITEM, 0));
    this.chatForm.addCommand(new Command("返回", Command.BACK, 0));
    this.chatForm.setCommandListener(this);
    GameWorld.display.setCurrent(this.chatForm);
  }

  /**
   * Applies a batch of profile changes: a skipped byte, a count, then that many records, each a
   * byte array starting with its own type. Summary entries the readers return are collected, put
   * in order and shown through mergeItems. An IOException stops the batch, and the dirty flag and
   * popup are then skipped too.
   */
  public static final void handleBatch(Packet msg) {
    msg.readByte();
    byte count = msg.readByte();
    Vector messagesToShow = new Vector();
    try {
      for (int i = 0; i < count; i++)
      {
        // Every record is read from its own buffer, so an unknown type or a record left partly
        // read does not shift the records after it.
        byte[] record = msg.readBytes();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        int type;
        switch (type = in.readByte()) {
          case 1:
            messagesToShow = TextUtil.appendAll(messagesToShow, GameWorld.player.profile.readEvents(in));

            break;
          case 2:
            messagesToShow = TextUtil.appendAll(messagesToShow, GameWorld.player.profile.readBagItems(in, true, 2));

            break;
          case 3:
            messagesToShow = TextUtil.appendAll(messagesToShow, GameWorld.player.profile.readPropItems(in, true, 2));

            break;
          case 4:
            messagesToShow = TextUtil.appendAll(messagesToShow, GameWorld.player.profile.readNamedItems(in, true, 2));

            break;
          case 5:
            messagesToShow = TextUtil.appendAll(messagesToShow, GameWorld.player.profile.readBagEquipment(in, true, 2));
            break;
          // Removes bag equipment listed by item and sub id, also from the changed-items list.
          case 7:
            byte removeCount = in.readByte();
            Item2 toRemove = null;
            for (int j = 0; j < removeCount; ++j) {
              int itemId = in.readInt();
              int subId = in.readInt();
              for (int k = 0; k < GameWorld.player.profile.bagEquipment.size(); ++k) {
                Item2 item = (Item2)GameWorld.player.profile.bagEquipment.elementAt(k);
                if ((item.itemId == itemId) && (item.subId == subId)) {
                  toRemove = item;
                  break;
                }
              }
              if (toRemove != null) {
                GameWorld.player.profile.bagEquipment.removeElement(toRemove);
                GameWorld.player.profile.changedItems.removeElement(toRemove);
              }
            }
            break;

          // Durability updates: an item whose durability drops to 0 or below recalculates the
          // profile and, unless option 10 is set, posts a broken-item notice.
          case 8:
            byte modifyCount = in.readByte();
            for (int j = 0; j < modifyCount; ++j) {
              Item2 update = new Item2((byte)3);
              update.itemId = in.readInt();
              update.subId = in.readInt();
              update.durability = in.readShort();
              Item2 realItem = GameWorld.player.profile.findItemMatching(update, false, false);
              if (realItem != null) {
                if ((realItem.durability > 0) && (update.durability <= 0))
                {
                  realItem.durability = update.durability;
                  GameWorld.player.profile.recalculate(false);
                  if (GameWorld.options[10] == 0)
                  {
                    ChatMessage.post(new StringBuffer().append(realItem.name).append("已损坏失效，快去找修理师修理").toString());
                  }
                } else {
                  realItem.durability = update.durability;
                }
              }
            }
            break;
          // Marks matching items as bound in the bag, in the player's equipment slots and in each
          // pet's equipment.
          case 9:
            byte bindCount = in.readByte();
            for (int j = 0; j < bindCount; ++j) {
              int itemId = in.readInt();
              int subId = in.readInt();
              for (int k = 0; k < GameWorld.player.profile.bagEquipment.size(); ++k) {
                Item2 item = (Item2)GameWorld.player.profile.bagEquipment.elementAt(k);
                if ((item != null) && (item.itemId == itemId) && (item.subId == subId)) {
                  item.bound = true;
                }
              }
              for (int k = 0; k < GameWorld.player.profile.equipment.length; ++k) {
                if ((GameWorld.player.profile.equipment[k] != null) && (GameWorld.player.profile.equipment[k].type != -1) && (GameWorld.player.profile.equipment[k].itemId == itemId) && (GameWorld.player.profile.equipment[k].subId == subId))
                {
                  GameWorld.player.profile.equipment[k].bound = true;
                }
              }
              int size = GameWorld.player.profile.pets.size();
              if ((GameWorld.player.profile.pets != null) && (size > 0)) {
                for (int k = 0; k < size; ++k) {
                  ExtendedRecord pet = (ExtendedRecord)GameWorld.player.profile.pets.elementAt(k);
                  for (int l = 0; l < pet.equipment.length; ++l) {
                    if ((pet.equipment[l] != null) && (pet.equipment[l].type != -1) && (pet.equipment[l].itemId == itemId) && (pet.equipment[l].subId == subId))
                    {
                      pet.equipment[l].bound = true;
                    }
                  }
                }
              }
            }
            break;
          case 10:
            byte pairCount = in.readByte();
            for (int j = 0; j < pairCount; ++j) {
              int itemId = in.readInt();
              short posA = in.readByte();
              GameWorld.player.profile.addAttributePair((short)itemId, posA);
            }
            break;
          // Applies equipment changes, then adjusts HP by the profile's hpValue.
          case 11:
            short equipCount = in.readShort();
            for (int j = 0; j < equipCount; ++j) {
              Item2 equip = PlayerCharacter.readItem(in, in.readByte());
              GameWorld.player.profile.applyItemChange(equip, 1, true);
            }
            GameWorld.player.profile.adjustHp(GameWorld.player.profile.hpValue);

            break;
          // Only the first optionCount options are replaced; the rest keep their values.
          case 12:
            byte optionCount = in.readByte();
            for (int j = 0; j < optionCount; ++j) {
              GameWorld.options[j] = in.readShort();
            }
            break;
          case 13:
              short form;

              // continue moves on to the next record when the form is unchanged or outside 0 to 2;
              // a valid new form changes the sprite to the job's appearance and the palette.
              if ((form = in.readShort()) == GameWorld.player.formState) continue;
              GameWorld.player.formState = form;

              if ((form < 0) || (form > 2)) continue;
              GameWorld.player.sprite = GameWorld.appearances[(GameWorld.player.profile.job)];

              GameWorld.player.palette = form;
              break;
          case 14:
              GameWorld.player.profile.readCounters(in, 0);
              break;
          case 15:
              GameWorld.player.profile.readCounters(in, 1);
              break;
          case 16:
              GameWorld.player.profile.readCounters(in, 2);
              break;
          case 17:
              GameWorld.player.profile.readCounters(in, 3);
              break;
          case 18:
              GameWorld.player.profile.readCounters(in, 4);
              break;
          case 19:
              GameWorld.titleIds.removeAllElements();
              int numTitles = in.readInt();
              for (int j = 0; j < numTitles; ++j) {
                  GameWorld.addTitle(in.readInt());
              }
              break;
          // Title 1 uses title icon 7; any other change clears the icon.
          case 20:
              short titleId = in.readShort();
              int coin = in.readInt();
              if (titleId == 1) {
                  GameWorld.player.titleIcon = GameWorld.titleIcons[7];
              } else if (titleId != GameWorld.player.profile.titleId) {
                  GameWorld.player.titleIcon = null;
              }
              GameWorld.player.profile.titleId = titleId;
              break;
          case 21:
              int petCount = in.readInt();
              for (int j = 0; j < petCount; ++j) {
                  ExtendedRecord pet = new ExtendedRecord();
                  try {
                      pet.load(in);
                      GameWorld.player.profile.setPet(pet);
                  }
                  catch (Exception e) {
                      e.printStackTrace(); 
                  }
              }
              break;

          // Removes the first pet whose experience and levelCount match each pair read.
          case 23:
              int removedPetCount = in.readInt();
              for (int j = 0; j < removedPetCount; j++) {

                  int petId = in.readInt();
                  int levelCount = in.readInt();
                  for (int k = 0; k < GameWorld.player.profile.pets.size(); k++) {
                      ExtendedRecord pet = (ExtendedRecord)GameWorld.player.profile.pets.elementAt(k);
                      if ((pet.experience == petId) && (pet.levelCount == levelCount)) {
                          GameWorld.player.profile.pets.removeElementAt(k);
                          break;
                      }
                  }
              }
              break;

          case 24:
              short petTitleId = in.readShort();
              if (GameWorld.player.pet == null) break;
              if (petTitleId == 1) {
                  GameWorld.player.pet.titleIcon = GameWorld.titleIcons[7];
              } else if (petTitleId != GameWorld.player.pet.data.titleId) {
                  GameWorld.player.pet.titleIcon = null;
              }
              GameWorld.player.pet.data.titleId = petTitleId;

              break;
          case 25:
        	  // Code 25 is reported as a summary entry with value 42, and the text read after it
        	  // is kept in PlayerCharacter.lastText.
        	  messagesToShow.addElement(new int[] { 25 , 42 });
        	  PlayerCharacter.lastText = in.readUTF();
        	break;
          // Clan word as in login reply 8, plus rank in the high 16 bits and contribution in the
          // low 16: 0x00030064 gives rank 3 and contribution 100.
          case 26:
        	int packed = in.readInt();
            int rankInfo = in.readInt();
            if (packed > 0)
            {
              GameWorld.player.clanLeader = ((byte)(packed >> 16 & 0x1));
              GameWorld.player.clanFounder = ((byte)(packed >> 24 & 0x1));

              GameWorld.player.clanId = ((short)(packed & 0xFFFFFF));
              GameWorld.player.clanIcon = null;
              GameWorld.player.clanRank = (rankInfo >> 16);
              GameWorld.player.clanContribution = (rankInfo & 0xFFFF);
            }
            else
            {
              GameWorld.player.clanLeader = 0;
              GameWorld.player.clanFounder = 0;
              GameWorld.player.clanId = 0;
            }
          	break;
          default:
              break;
        }

      }

      GameWorld.profileDirty = true;
      if (messagesToShow.size() != 0) {
    	  Object[] entries = new Object[messagesToShow.size()];
          messagesToShow.copyInto(entries);
          // Exchange sort: int[] summaries go before everything else, and Item2 entries go in
          // ascending type order.
          for (int a = 0; a < entries.length; a++) {
          for (int b = (a + 1); b < entries.length; b++) {
          if (((entries[b] instanceof int[])) && (!(entries[a] instanceof int[]))) {
          Object tempitem = entries[a];
          entries[a] = entries[b];
          entries[b] = tempitem;
          }
          else if (((entries[b] instanceof Item2)) && ((entries[a] instanceof Item2))) {
          Item2 first = (Item2)entries[a];
          Item2 second = (Item2)entries[b];
          if (second.type < first.type) {
          Object tempitem = entries[a];
          entries[a] = entries[b];
          entries[b] = tempitem;
          }
          }
          }
          }
          mergeItems(entries);
         }
      }
    catch (IOException e)
    {
    }
  }

  /**
   * Shows batch results in the type 4 popup for 10 s, merging them into a popup that is already
   * queued. Items with the same itemId add their counts, and String[] entries with the same key
   * take the new text. Summaries with the same code replace their value for codes 15, 20, 26, 27
   * and 31, add for 16, 19, 21 to 25 and 30, and otherwise stay as they were: {21,5} plus {21,3}
   * gives {21,8}.
   */
  public static final void mergeItems(Object[] items) {
    UiTask task = new UiTask(4, 1, 0);
    task.params[0] = 10000;
    task.items = items;

    UiTask popup = UiTask.findByType(4);
    if (popup == null) {
      UiTask.enqueue(task);
    } else {
      popup.params[0] = 10000;
      for (int i = 0; i < items.length; ++i) {
        boolean isProcessed = false;
        for (int j = 0; j < popup.items.length; ++j) {
          if ((items[i] instanceof Item2))
          {
            Item2 item = (Item2)items[i];
            if ((popup.items[j] instanceof Item2))
            {
              Item2 queued = (Item2)popup.items[j];
              if (item.itemId == queued.itemId) {
                isProcessed = true;
                queued.count += item.count;
                break;
              }
            }
          } else if ((items[i] instanceof String[]))
          {
            String[] entry = (String[])items[i];
            if (((popup.items[j] instanceof String[])) && (((String[])popup.items[j])[1].equals(entry[1])))
            {
              isProcessed = true;
              ((String[])popup.items[j])[0] = entry[0];
              break;
            }
          } else { if (!(items[i] instanceof int[]))
              continue;
            int[] summary = (int[])items[i];
            if ((popup.items[j] instanceof int[]))
            {
              int[] queuedSummary = (int[])popup.items[j];
              if (summary[0] == queuedSummary[0]) {
                isProcessed = true;
                switch (summary[0]) {
                case 15:
                case 20:
                case 26:
                case 27:
                case 31:
                  queuedSummary[1] = summary[1];
                  break;
                case 16:
                case 19:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 30:
                  queuedSummary[1] += summary[1];
                }
                break;
              }
            }
          }
        }
        if (isProcessed) {
          continue;
        }
        Object[] oldItems = popup.items;
        popup.items = new Object[popup.items.length + 1];
        // Unmatched summaries go to the front of the popup and everything else to the end.
        if ((items[i] instanceof int[])) {
          System.arraycopy(oldItems, 0, popup.items, 1, oldItems.length);
          popup.items[0] = items[i];
        } else {
          System.arraycopy(oldItems, 0, popup.items, 0, oldItems.length);
          popup.items[(popup.items.length - 1)] = items[i];
        }
      }
      // Quest progress is merged only into a popup that already exists: the entry keyed by name
      // and id shows "name(done/total)" and is updated or appended, and the update list is then
      // emptied.
      if (GameWorld.questUpdates.size() > 0) {
        Vector newEntries = new Vector();
        String[] update;
        for (int i = 0; i < GameWorld.questUpdates.size(); ++i) {
          update = (String[])GameWorld.questUpdates.elementAt(i);
          boolean found = false;
          for (int k = 0; k < popup.items.length; ++k) {
            if (((popup.items[k] instanceof String[])) && (((String[])popup.items[k])[1].equals(update[0] + update[1])))
            {
              found = true;
              ((String[])popup.items[k])[0] = new StringBuffer().append(update[2]).append("(").append(update[3]).append("/").append(update[4]).append(")").toString();
              break;
            }
          }
          if (found) {
            continue;
          }
          newEntries.addElement(new String[] { new StringBuffer().append(update[2]).append("(").append(update[3]).append("/").append(update[4]).append(")").toString(), new StringBuffer().append(update[0]).append(update[1]).toString() });
        }

        Object[] oldItems = popup.items;
        popup.items = new Object[popup.items.length + newEntries.size()];
        System.arraycopy(oldItems, 0, popup.items, 0, oldItems.length);
        for (int i = 0; i < newEntries.size(); ++i) {
          popup.items[(oldItems.length + i)] = newEntries.elementAt(i);
        }
        GameWorld.questUpdates.removeAllElements();
      }
    }
    // A level change adds a separate type 18 popup and clears the flag, so it shows once.
    if (GameWorld.player.profile.levelChanged) {
      GameWorld.player.profile.levelChanged = false;
      UiTask taskUp = new UiTask(18, 1, 0);
      taskUp.params[0] = 0;
      UiTask.enqueue(taskUp);
    }
  }

}
