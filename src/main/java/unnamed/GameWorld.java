package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import pip.WuLin2MIDLet;

/**
 * The game canvas and its main loop, and the shared state of the world: the screen, the keys,
 * the map and camera, the actors, the team, the social lists, the stored records and the requests
 * to the server.
 */
public class GameWorld extends RecorderCanvas implements Runnable {

    // ---- display, screens and the loop ----
    public static Display display;
    /**
     * The constructor sets both canvas and status to this canvas.
     */
    public static GameWorld canvas;
    /** Negative while the player is in the world (pauseApp then queues the pause box). */
    public static int gameState;
    public static GameScreen currentScreen;
    public static GameScreen previousScreen;
    public static GameScreen pendingScreen;
    public static boolean screenSwitchPending;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewTop;
    public static int textWidth;
    public static int dialogWidth;
    /** Frames run since start; the blinking and the cycling animations count it. */
    public static long frameCount;
    /** Milliseconds the last frame took. */
    public static long frameTime;
    public static long lastTime;
    public static long pendingTime;
    public static long startTime;
    public static long idleTime;
    public static long serverTime;
    public static boolean exitRequested;
    public static boolean worldActive;
    public static int worldState;
    /** The position last reported to the server (reportPosition) and when. */
    private static int reportedX = -1;
    private static int reportedY = -1;
    private static long reportTime;
    public static int loadingState;
    public static boolean loadingFlag;
    public static boolean sceneChanging;
    public static int sceneMode;
    public static int viewMode;
    public static int gameMode;
    public static boolean modeOverride;
    public static int movementMode;
    public static boolean showStatus;
    public static boolean showTips;
    public static boolean soundOn;
    public static boolean autoMode;
    public static int menuIndex;
    public static int menuScroll;
    public static int menuScrollStep;
    public static boolean mapVisible;
    public static int titleClicks;
    public static boolean levelTextLoaded;
    public static boolean profileDirty;
    public static boolean inventoryChanged;
    public static boolean itemsDirty;
    public static boolean waitingForData;
    public static boolean noticePending;
    public static int titleNotice;

    // ---- script-visible registers (StateAccess) ----
    public static boolean primaryFlag;
    public static boolean secondaryFlag;
    public static byte byteValue;
    public static short areaId;
    public static short sceneId;
    public static short posX;
    public static short posY;
    public static short facing;
    public static int money;
    public static int experience;
    public static int level;
    public static int health;
    public static int energy;
    public static boolean questFlag;
    public static int questStep;
    public static int questTarget;
    public static boolean battleEnabled;
    public static int playerAttribute;
    public static int framePressedKeys;
    public static int frameHeldKeys;
    public static Object lastResult;
    /** The register block read through StateAccess slots 3, 10 and 11 (this canvas). */
    public static GameWorld status;
    public boolean flag;
    public int value;
    public int limit;

    // ---- keys ----
    public static boolean inputLocked;
    public static boolean inputDone;
    public static String inputText;
    /**
     * Bit per game key. newPresses gathers the presses arriving between two frames; a frame sees
     * them as pressedKeys. A key released before its frame saw it stays held for that frame.
     */
    private static int newPresses;
    private static int earlyReleases;
    private static int pressedKeys;
    private static int heldKeys;
    private static int releasedKeys;

    // ---- network ----
    public static boolean connected;
    public static boolean authenticated;
    public static boolean requestsDisabled;
    /** The packet GameScreen.processQueue is handling (the stages read it). */
    public static Packet currentPacket;
    public static int batchRequest;
    public static int pendingAction;
    public static Hashtable resourceCache = new Hashtable();

    // ---- resources ----
    public static ImageCacheThread resources;
    /** Placeholder sprite of each sprite group, shown until the real one is loaded. */
    public static PipSprite[] sprites;
    public static PipSprite[] levelSprites;
    public static PipSprite[] appearances;
    public static PipSprite[] titleIcons;
    public static PipSprite[] loadingSprites;
    public static PipSprite defaultBodySprite;
    public static PipSprite defaultTitleSprite;
    public static PipSprite iconSprite;
    public static PipSprite effectSprite;
    public static PipSprite numberSprite;
    public static PipSprite digitSprite;
    public static PipSprite arrowSprite;
    public static PipSprite cursorSprite;
    public static PipSprite badgeSprite;
    public static PipSprite labelSprite;
    public static PipSprite pipSprite;
    public static Object panelSkin;
    public static Object buttonSkin;
    /** The Graphics the stages are painted with (script op 25). */
    public static Graphics stageGraphics;
    public static Object itemTemplates;
    public static Object dialogData;
    public static Object pendingDialog;
    public static Object popup;
    public static byte[] byteData;
    public static short[] shortData;

    // ---- world, map and camera ----
    public static Walker player;
    /** Height of the walking box above an actor's feet. */
    public static int spriteHeight;
    /** Packed map id: map index << 4 | zone. */
    public static short mapId;
    public static short mapIndex;
    /** Map size in tiles. */
    public static int mapWidth;
    public static int mapHeight;
    public static short tileSize;
    public static int tileShiftX;
    public static int tileShiftY;
    public static int cameraX;
    public static int cameraY;
    public static short zoneId;
    public static short reviveX;
    public static short reviveY;
    public static int nameMode;
    public static boolean autoWalk;
    public static boolean autoFollow;
    public static int targetId;
    public static int targetValue;
    public static int moveTarget;
    public static Vector path;
    public static int pathX;
    public static int pathY;
    /** Other players on the map (TaskItem), and the same by id. */
    public static Vector actors = new Vector();
    public static Hashtable actorTable = new Hashtable();
    public static Hashtable spawnCooldowns = new Hashtable();
    public static int triggeredEvent;
    public static int talkNpcId;
    public static boolean npcMenuOpen;
    public static int dialogResult;
    public static int dialogTarget;
    public static short selectedQuestId;
    public static Vector questUpdates = new Vector();
    public static Vector pendingItems = new Vector();
    public static Vector pendingIds = new Vector();
    public static Vector notices = new Vector();
    public static Vector titleIds = new Vector();
    public static short[] options;
    public static byte[] flags;
    public static int flagCount;
    public static short[] slotValues;
    public static byte[] pairKeys;
    public static byte[] pairValues;
    public static long flagBits;
    public static long savedFlags;
    public static long syncedFlags;
    public static int globalStat;
    public static int sharedStat;
    public static boolean spawnAllowed;
    public static long countdownEnd;
    public static String countdownText;
    public static Hotkeys hotkeys;
    public static Timer[] timers;
    public static Hashtable timerTable = new Hashtable();
    public static BattleEntry[] battleEntries;
    public static int battleState;
    public static boolean inBattle;

    // ---- gathering ----
    public static boolean gathering;
    public static int gatherId;
    public static boolean gatherWithGame;
    /** One row per gathering point: id, tile x, tile y, level, kind, needs a game, state, item. */
    public static int[][] gatherNodes;
    public static String[] gatherNames;

    // ---- team ----
    public static boolean inTeam;
    public static boolean teamLeader;
    public static int teamId;
    public static int leaderId;
    public static int teamState;
    public static int followMode;
    public static boolean canInviteTeam = true;

    // ---- chat and social ----
    public static Vector recentContacts = new Vector();
    public static Vector contacts = new Vector();
    /** Friends by Integer id: String[] {name, online text, level}. */
    public static Hashtable friends = new Hashtable();
    public static boolean friendsLoaded;
    /** Blocked players by Integer id: their name. */
    public static Hashtable blacklist = new Hashtable();
    public static boolean chatOpen;
    public static String chatDraft;
    public static int chatChannel;
    /** The frame in which the chat line shown over the map was taken (drawChat). */
    private static long chatFrame;

    // ---- private world state ----
    private static byte[] tiles;
    private static byte[] blocked;
    private static byte mapVersion;
    private static Hashtable mapVersions = new Hashtable();
    private static Vector npcs = new Vector();
    private static Vector monsters = new Vector();
    private static Vector team = new Vector();
    /** The player's quests (LoadableItem), for the stages too (script op 8306). */
    public static Vector quests = new Vector();
    /** Quest id (Short) -> serial (Integer) of its take request, until the answer comes. */
    private static Hashtable questSerials = new Hashtable();
    private static int menuNpcId = -1;
    private static int markerX = -1;
    private static int markerY = -1;
    private static boolean running;
    /**
     * drawWorld takes tile ids modulo this table's length, so any id gets a colour.
     */
    private static final int[] TILE_COLORS = { 0xB89860, 0x58A040, 0x606060, 0x3070C0, 0xD8C890, 0x304828, 0x8C6030, 0xE0E0E0 };
    /** The mark of a gathering point, by its kind. */
    private static final int[] GATHER_COLORS = { 0x20D020, 0xA0A0C0, 0xE0A020 };
    /**
     * The target frame length: 12.5 frames a second, so 50 frames are about 4 s.
     */
    private static final int FRAME_MILLIS = 80;
    /** When the spawn cooldowns last counted down a second. */
    private static long cooldownTime;

    /** A script timer: its id, its period in seconds and its state. */
    public static final class Timer {
        public int id;
        public int seconds;
        public boolean enabled;
        public boolean expired;
        /**
         * Milliseconds counted from frameTime while the timer is enabled.
         */
        private long elapsed;
    }

    /** One entry of the battle list. */
    public static final class BattleEntry {
        public boolean inProgress;
        public boolean joinable;
    }

    /**
     * The hotkey bar kept with the role: one byte per key, saved with request 55. A key whose
     * request is refused (packet 108 with the failure flag) is emptied.
     */
    public static final class Hotkeys {
        /**
         * Entry d is bound to game key 11 + d, the digit keys 0 to 9. A 0 byte is an empty key.
         */
        public byte[] data = new byte[10];

        public final byte[] serialize() {
            return this.data;
        }

        public final void onResult(int key, int serial, boolean ok) {
            // Keys out of range are ignored, and a success leaves the entry as it is.
            if (!ok && key >= 0 && key < this.data.length) {
                this.data[key] = 0;
            }
        }
    }

    public GameWorld() {
        super(false);
        canvas = this;
        status = this;
        startTime = System.currentTimeMillis();
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        viewTop = 0;
        // Text keeps a 10 px margin on each side and dialogs 8 px.
        textWidth = screenWidth - 20;
        dialogWidth = screenWidth - 16;
        // updateLines runs only after the widths are set.
        GameScreen.updateLines();
        // The flag words that save() kept.
        byte[] flags = loadRecord("flags");
        for (int i = 0; flags != null && i < flags.length; i++) {
            // Bytes are read big-endian, so 00 00 00 00 00 00 01 02 gives 0x0102. A record longer
            // than 8 bytes keeps only its last 8.
            flagBits = flagBits << 8 | flags[i] & 0xFF;
        }

        // The shifts and tileSize must agree: 16 = 1 << 4.
        tileShiftX = 4;
        tileShiftY = 4;
        tileSize = 16;
        spriteHeight = 8;
        gameState = 0;
        loadingState = -1;
        battleState = -1;
        dialogTarget = -1;
        talkNpcId = -1;
        targetId = -1;
        moveTarget = -1;
        batchRequest = -1;
        pendingAction = -1;
        mapIndex = -1;
        mapId = -1;
        triggeredEvent = -1;
        inputText = "";
        options = new short[11];
        slotValues = new short[8];
        pairKeys = new byte[8];
        pairValues = new byte[8];
        // flags is sized before anything reads it.
        prepareFlags();
        hotkeys = new Hotkeys();
        timers = new Timer[8];
        for (int i = 0; i < timers.length; i++) {
            timers[i] = new Timer();
            timers[i].id = i;
        }
        battleEntries = new BattleEntry[0];
        gatherNodes = new int[0][];
        gatherNames = new String[0];

        // Sprites load before the player is made, because the player takes appearances[0].
        loadSprites();
        resources = new ImageCacheThread();
        resources.start();

        player = new Walker((byte) 0);
        player.profile = new PlayerCharacter();
        player.profile.owner = player;
        player.sprite = appearances[0];
        player.name = "";
    }

    /** Loads the bundled sprites; a missing one is replaced by the placeholder. */
    private static void loadSprites() {
        sprites = new PipSprite[10];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = openSprite("p" + i);
        }
        levelSprites = new PipSprite[] { openSprite("level0"), openSprite("level1") };
        appearances = new PipSprite[4];
        for (int i = 0; i < appearances.length; i++) {
            appearances[i] = openSprite("job" + i);
        }
        titleIcons = new PipSprite[8];
        for (int i = 0; i < titleIcons.length; i++) {
            titleIcons[i] = openSprite("title" + i);
        }
        defaultBodySprite = openSprite("body");
        defaultTitleSprite = openSprite("title");
        iconSprite = openSprite("icons");
        effectSprite = openSprite("effect");
        numberSprite = openSprite("numbers");
        digitSprite = openSprite("digits");
        arrowSprite = openSprite("arrow");
        cursorSprite = openSprite("cursor");
        badgeSprite = openSprite("badge");
        labelSprite = openSprite("label");
        pipSprite = openSprite("pip");
    }

    private static PipSprite openSprite(String name) {
        try {
            return new PipSprite(name);
        } catch (Throwable e) {
        }
        try {
            return new PipSprite("placeholder");
        } catch (Throwable e) {
        }
        try {
            return new PipSprite("loading");
        } catch (Throwable e) {
        }
        return null;
    }

    // ---- the loop ----

    public final void run() {
        // running is set inside the thread, and restart checks it.
        running = true;
        ResourceLoader.load("ui_gamemenu", true);
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // frameTime runs from frame start to frame start, so it includes the sleep.
            frameTime = now - last;
            last = now;
            // beginFrame runs before tick, so this frame sees the presses since the last one.
            beginFrame();
            // A failure in one frame is printed and the loop goes on; frameCount and endFrame
            // still run.
            try {
                tick();
                Graphics g = getGraphics();
                draw(g);
                flushGraphics();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            frameCount++;
            endFrame();
            // Exit is checked only after the frame has been drawn.
            if (exitRequested) {
                running = false;
                WuLin2MIDLet.instance.quit();
                return;
            }
            // A frame under 70 ms sleeps to fill 80 ms, and a slower one still sleeps 10 ms. 30 ms
            // spent sleeps 50; 75 ms spent sleeps 10.
            long spent = System.currentTimeMillis() - now;
            try {
                Thread.sleep(spent < FRAME_MILLIS - 10 ? FRAME_MILLIS - spent : 10L);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame of game logic. */
    private void tick() {
        idleTime += frameTime;
        // Server time in seconds: the base plus the whole seconds since the sync.
        serverTime = GameScreen.serverTimeBase + (System.currentTimeMillis() - GameScreen.serverTimeSync) / 1000L;
        if (screenSwitchPending) {
            previousScreen = pendingScreen;
            pendingScreen = null;
            screenSwitchPending = false;
        }
        if (GameScreen.connection != null) {
            GameScreen.connection.reportTimeouts();
        }
        GameScreen.processQueue();
        if (currentScreen != null) {
            currentScreen.update();
        }
        ResourceLoader.updateLoaded();
        ResourceLoader.updatePreloaded();
        updateTimers();

        // An open stage runs the dialogs itself (script op 28677); otherwise the head dialog runs
        // here, and one with flags 0 leaves the direction keys to the player.
        boolean stagesOpen = !ResourceLoader.allHidden();
        byte block = 0;
        if (UiTask.queue.size() > 0 && !stagesOpen) {
            // Dialogs run here only when no stage is open. A non-zero block keeps the player's
            // input off this tick.
            block = UiTask.update(currentScreen != null);
        }
        // System lines (ChatMessage.post) are shown one at a time as a short notice.
        ChatMessage systemLine;
        // The poll sits behind the queue test, so a system line is taken only when no dialog is
        // showing, and none is lost while one is.
        if (UiTask.queue.size() == 0 && (systemLine = ChatMessage.pollSystemMessage()) != null) {
            UiTask.showToast(systemLine.text, (byte) 0);
        }
        // Until a map is entered, nothing below runs: no player input, no monsters, no camera.
        if (!worldActive) {
            return;
        }
        // Player input runs only when no screen, stage, text input or blocking dialog holds the
        // keys.
        if (currentScreen == null && !stagesOpen && !inputLocked && block == 0) {
            if (UiTask.queue.size() == 0) {
                talkToNpc();
            }
            // The left soft key opens the menu; a digit key bound to a menu entry runs that entry.
            if (isKeyPressed(9, true)) {
                openMenu();
            }
            // Hotkey d is game key 11 + d: key 0 for d 0, key 1 for d 1, and so on.
            for (int d = 0; d < hotkeys.data.length; d++) {
                if (hotkeys.data[d] != 0 && isKeyPressed(11 + d, true)) {
                    GameScreen.sendHotkey(String.valueOf(hotkeys.data[d]));
                }
            }
            player.handleInput();
        }
        long t = System.currentTimeMillis();
        // The player updates before its position is reported.
        player.update(t, this);
        reportPosition(t);
        // This runs once a second, not once a frame.
        if (t - cooldownTime >= 1000L) {
            cooldownTime = t;
            // The monsters' rests count down outside battles.
            for (Enumeration e = spawnCooldowns.keys(); !inBattle && e.hasMoreElements();) {
                Object key = e.nextElement();
                spawnCooldowns.put(key, new Integer(((Integer) spawnCooldowns.get(key)).intValue() - 1));
            }
        }
        // Monster i has spawnId i (set by readResourceReply), and the fight check below relies on
        // that.
        for (int i = monsters.size() - 1; i >= 0; i--) {
            Monster m = (Monster) monsters.elementAt(i);
            // A hostile monster that reaches the player starts the fight of its entry (UiTask type
            // 5), unless it rests (Monster.load reads the same table).
            Integer rest = (Integer) spawnCooldowns.get(new Integer(m.spawnKey));
            battleEntries[m.spawnId].joinable = m.hostile && (rest == null || rest.intValue() <= 0);
            m.update(t, this);
        }
        // A monster whose fight begins rests for its respawn time in seconds.
        UiTask fight = UiTask.findByType(5);
        // params[0] serves as both the entry index and the monster index. Clearing joinable keeps
        // the rest from being set again each tick while the fight task stays queued.
        if (fight != null && battleEntries[fight.params[0]].joinable) {
            Monster m = (Monster) monsters.elementAt(fight.params[0]);
            spawnCooldowns.put(new Integer(m.spawnKey), new Integer(m.respawnTime));
            battleEntries[m.spawnId].joinable = false;
        }
        // Runs backwards so that removing a dead NPC does not skip the next one.
        for (int i = npcs.size() - 1; i >= 0; i--) {
            Monster2 npc = (Monster2) npcs.elementAt(i);
            npc.update();
            if (!npc.alive) {
                npcs.removeElementAt(i);
            }
        }
        for (int i = actors.size() - 1; i >= 0; i--) {
            ((TaskItem) actors.elementAt(i)).update(t, this);
        }
        // The camera moves last, so the frame draws everyone's new positions.
        centerCamera();
    }

    /**
     * Fire next to an NPC starts a talk (its step dialog). Once the step is confirmed (UiTask sets
     * talkNpcId) the NPC's quest menu opens, if it has quests. Fire next to a gathering point asks
     * to gather it (UiTask.showGatherPrompt).
     */
    private static void talkToNpc() {
        // The quest menu may also close by choosing a quest (UiTask type 16): a done one, its NPC
        // marked in pendingTaskId, is handed in with request 86; a taken one shows its goals.
        if (npcMenuOpen && UiTask.findByType(16) == null) {
            npcMenuOpen = false;
            // Without create, getQuest also finds an offer of the NPC being talked to.
            LoadableItem quest = getQuest(selectedQuestId, false);
            selectedQuestId = 0;
            // addQuest refuses a taken quest and a full list; in those cases the goals are shown
            // instead.
            if (quest != null && UiTask.pendingTaskId == quest.index && addQuest(quest.key, null, true)) {
                UiTask.pendingSerial = getQuestSerial(quest.key);
            } else if (quest != null) {
                String text = quest.title;
                for (int i = 0; i < quest.goals.size(); i++) {
                    text = text + "\n" + quest.goals.elementAt(i);
                }
                UiTask.showTaskInfo(quest.index, text, 2);
            }
        }
        // menuNpcId keeps the menu from opening again for the same talk once it has closed.
        if (talkNpcId != -1 && talkNpcId != menuNpcId && !npcMenuOpen) {
            menuNpcId = talkNpcId;
            Monster2 npc = findNpc(talkNpcId);
            if (npc != null && npc.quests != null && npc.quests.size() > 0) {
                UiTask menu = new UiTask(16, 2, 1);
                menu.params[0] = talkNpcId;
                menu.params[1] = 0;
                // UiTask draws the menu beside the NPC's portrait, under its name.
                menu.texts[0] = npc.name;
                menu.items = new Object[] { npc.sprite };
                UiTask.enqueue(menu);
                npcMenuOpen = true;
                // Fire is left alone this tick while the menu opens.
                return;
            }
        }
        // Fire is only peeked at here. It is taken only when a talk or a gather prompt starts, so
        // otherwise it stays for player.handleInput.
        if (!isKeyPressed(4, false)) {
            return;
        }
        Monster2 nearest = null;
        int best = Integer.MAX_VALUE;
        int px = player.x + (player.getWidth() >> 1);
        for (int i = 0; i < npcs.size(); i++) {
            Monster2 npc = (Monster2) npcs.elementAt(i);
            int dx = npc.x + (npc.getWidth() >> 1) - px;
            // Distance from the player's centre and feet to the NPC's centre and a point one tile
            // below its y.
            int dy = npc.y + tileSize - player.y;
            // Only NPCs marked hovered count, and the nearest by squared distance wins.
            if (npc.hovered && dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                nearest = npc;
            }
        }
        if (nearest != null) {
            isKeyPressed(4, true);
            // Cleared so that the quest menu can open once this new step is confirmed.
            talkNpcId = -1;
            menuNpcId = -1;
            UiTask.showTaskStep(nearest, nearest.name);
        }
        // With no NPC near, fire next to a gathering point that can be gathered asks to gather it.
        for (int i = 0; nearest == null && i < gatherNodes.length; i++) {
            int dx = (gatherNodes[i][1] << tileShiftX) + (tileSize >> 1) - px;
            // + binds before <<, so this is (row + 1) << shift, the bottom of the node's row,
            // matching the feet convention.
            int dy = (gatherNodes[i][2] + 1 << tileShiftY) - player.y;
            // 1000 is a squared distance, about 31 px or two 16 px tiles. A node in state 0 cannot
            // be gathered. The first node in range wins, not the nearest.
            if (gatherNodes[i][6] != 0 && dx * dx + dy * dy < 1000) {
                isKeyPressed(4, true);
                UiTask.showGatherPrompt(i);
                return;
            }
        }
    }

    /**
     * The player's position goes to the server when it has changed, at most every 300 ms, in the
     * report Walker sends at a marked path point (258 {0x40000000, x, y}); the server shows the
     * player walking to the others on the map.
     */
    private static void reportPosition(long now) {
        // && binds first, so the report is skipped when the position is unchanged or when less
        // than 300 ms have passed since the last one.
        if (player.x == reportedX && player.y == reportedY || now - reportTime < 300L) {
            return;
        }
        reportedX = player.x;
        reportedY = player.y;
        reportTime = now;
        // Positions are sent as shorts, so pixel values past 32767 wrap.
        sendRequest((short) 258, new Object[] { new Integer(0x40000000), new Short((short) player.x), new Short((short) player.y) }, false, false);
    }

    /** Counts the enabled script timers; a timer expires when its period has run. */
    private static void updateTimers() {
        for (int i = 0; i < timers.length; i++) {
            Timer timer = timers[i];
            if (timer.enabled && !timer.expired) {
                // Counted from frameTime, so timers stop while the loop does.
                timer.elapsed += frameTime;
                // seconds * 1000L is computed as a long. A timer stays expired until it is
                // disabled.
                if (timer.elapsed >= timer.seconds * 1000L) {
                    timer.expired = true;
                }
            } else if (!timer.enabled) {
                // Disabling resets the count, so enabling again starts a full period.
                timer.elapsed = 0L;
                timer.expired = false;
            }
        }
    }

    /** Back to front: the map and its actors, the screen, the stages, the top dialog. */
    private void draw(Graphics g) {
        // The clip is reset because the stages may leave their own.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(GameScreen.smallFont);
        if (worldActive) {
            // A sprite that fails to draw spoils only the map layer, not the screens above it.
            try {
                drawWorld(g);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            drawChat(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (currentScreen != null) {
            // Types 2 and 5 blank the map underneath the screen.
            if (currentScreen.screenType == 2 || currentScreen.screenType == 5) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            currentScreen.paintScreen(g);
        }
        // The stages paint with this frame's Graphics.
        stageGraphics = g;
        // The clip is reset again before each stage layer.
        g.setClip(0, 0, screenWidth, screenHeight);
        ResourceLoader.paintLoaded(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        ResourceLoader.paintPreloaded(g);
        UiTask.drawTop(g);
        if (countdownText != null && countdownEnd > System.currentTimeMillis()) {
            // Whole seconds, truncated, so 2.9 s left shows 2. Anchor 17 is TOP | HCENTER.
            String text = countdownText + (countdownEnd - System.currentTimeMillis()) / 1000L;
            drawShadowText(g, text, screenWidth / 2, 2, 17, 0xFFFFFF);
        }
        GameScreen.repaintNeeded = false;
    }

    /**
     * Arriving chat over the map, one line after the other: a line is drawn at the bottom in its
     * channel's colours for 50 frames (4 s) and then dropped, and only then is the next waiting
     * line taken (ChatMessage.takeNext wraps it).
     */
    private static void drawChat(Graphics g) {
        // A line is dropped 50 frames after chatFrame, which is set only when a line is taken.
        if (ChatMessage.sentQueue.size() > 0 && frameCount - chatFrame >= 50L) {
            ChatMessage.sentQueue.removeElementAt(0);
        }
        if (ChatMessage.sentQueue.size() == 0 && ChatMessage.takeNext(textWidth)) {
            chatFrame = frameCount;
        }
        if (ChatMessage.sentQueue.size() > 0) {
            ChatMessage line = (ChatMessage) ChatMessage.sentQueue.firstElement();
            int[] colors = line.getColors();
            // The block ends 2 px above the bottom: three 14 px lines on a 320 px screen start at
            // y 276. Anchor 20 is TOP | LEFT; colors[1] is the text and colors[0] its outline.
            int y = screenHeight - 2 - GameScreen.lineHeight * line.lines.length;
            for (int i = 0; i < line.lines.length; i++) {
                drawText(g, line.lines[i], 3, y + GameScreen.lineHeight * i, 20, colors[1], colors[0]);
            }
        }
    }

    private void drawWorld(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (tiles != null) {
            // The end tiles are included, so tiles only partly visible at the right and bottom
            // edges are drawn too. Tiles outside the map are skipped below.
            int tx0 = tileXAt(cameraX);
            int ty0 = tileYAt(cameraY);
            int tx1 = tileXAt(cameraX + viewWidth);
            int ty1 = tileYAt(cameraY + viewHeight);
            for (int ty = ty0; ty <= ty1; ty++) {
                if (ty < 0 || ty >= mapHeight) {
                    continue;
                }
                for (int tx = tx0; tx <= tx1; tx++) {
                    if (tx < 0 || tx >= mapWidth) {
                        continue;
                    }
                    // Tiles are row-major, and & 0xFF reads the id unsigned.
                    int id = tiles[ty * mapWidth + tx] & 0xFF;
                    g.setColor(TILE_COLORS[id % TILE_COLORS.length]);
                    g.fillRect((tx << tileShiftX) - cameraX, (ty << tileShiftY) - cameraY, tileSize, tileSize);
                }
            }
        }
        if (markerX >= 0 && cursorSprite != null) {
            // The cursor alternates frames 0 and 1 every three frames. Anchor 33 is BOTTOM |
            // HCENTER, so the marked point is the cursor's bottom middle.
            cursorSprite.drawFrame(g, (int) (frameCount / 3L % 2L), markerX - cameraX, markerY - cameraY, 33);
        }
        for (int i = 0; i < gatherNodes.length; i++) {
            if (gatherNodes[i][6] != 0) {
                int gx = (gatherNodes[i][1] << tileShiftX) - cameraX;
                int gy = (gatherNodes[i][2] << tileShiftY) - cameraY;
                g.setColor(GATHER_COLORS[gatherNodes[i][4] % GATHER_COLORS.length]);
                // A square inset 3 px in the tile, coloured by node kind. The name is centred on
                // the tile's top edge.
                g.fillRect(gx + 3, gy + 3, tileSize - 6, tileSize - 6);
                drawShadowText(g, gatherNames[i], gx + (tileSize >> 1), gy, 33, 0xFFFF80);
            }
        }
        // Everything standing on the map is drawn from the top row down.
        Vector order = new Vector();
        for (int i = 0; i < monsters.size(); i++) {
            addByY(order, (Actor) monsters.elementAt(i));
        }
        for (int i = 0; i < npcs.size(); i++) {
            addByY(order, (Actor) npcs.elementAt(i));
        }
        for (int i = 0; i < actors.size(); i++) {
            addByY(order, (Actor) actors.elementAt(i));
        }
        // The player goes in last, so at equal y it is drawn over everyone.
        addByY(order, player);
        for (int i = 0; i < order.size(); i++) {
            Actor a = (Actor) order.elementAt(i);
            if (a == player) {
                // The player is drawn through drawAt at screen coordinates, not through paint.
                player.drawAt(g, (short) (player.x - cameraX), (short) (player.y - cameraY));
            } else {
                if (a instanceof TaskItem) {
                    // The whole map is painted anew every frame, so another player's name is too.
                    ((TaskItem) a).needsRedraw = true;
                }
                a.paint(g);
                if (a instanceof Monster2) {
                    // The NPC's name over it while the player is near (update sets highlighted).
                    ((Monster2) a).paintLabel(g);
                }
            }
        }
    }

    private static void addByY(Vector order, Actor a) {
        // Inserts after every actor with the same or smaller y, so at equal y the one added first
        // is drawn first. With ys 10, 20, 20, 30, a new 20 goes between the second 20 and the 30.
        int i = order.size();
        while (i > 0 && ((Actor) order.elementAt(i - 1)).y > a.y) {
            i--;
        }
        order.insertElementAt(a, i);
    }

    // ---- loop control ----

    /** Stops the loop and closes the connection (destroyApp). */
    public static final void shutdown() {
        running = false;
        worldActive = false;
        if (GameScreen.connection != null) {
            GameScreen.connection.close();
            GameScreen.connection = null;
        }
    }

    /** Drops the key state and redraws everything (after a pause or a screen change). */
    public static final void refresh() {
        clearKeys();
        GameScreen.repaintNeeded = true;
    }

    /** The screen drawn over the world; null goes back to the world (or the stages). */
    public static final void setScreen(GameScreen screen) {
        currentScreen = screen;
        // Keys are cleared so that the press which opened a screen does not act on it too.
        clearKeys();
        GameScreen.repaintNeeded = true;
    }

    public static final void invalidateView() {
        GameScreen.repaintNeeded = true;
    }

    /** The team warp got no answer: the wait is dropped and the team left. */
    public final void handleTimeout() {
        // Only a type 15 task at the head of the queue is the wait that gets removed.
        if (UiTask.queue.size() > 0 && ((UiTask) UiTask.queue.elementAt(0)).type == 15) {
            UiTask.removeTop();
        }
        leaveTeam();
        player.setState((byte) 0);
        clearKeys();
    }

    /** Takes the screen size again. */
    public final void reload() {
        // Full-screen mode is set before the size is read, so the size is the full screen's.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        textWidth = screenWidth - 20;
        dialogWidth = screenWidth - 16;
        GameScreen.updateLines();
        refresh();
    }

    /** Starts the loop again if it has stopped. */
    public final void restart() {
        // exitRequested is cleared first, otherwise a newly started loop would quit after one
        // frame.
        exitRequested = false;
        if (!running) {
            new Thread(this).start();
        }
    }

    /** A filled panel with a border and a title strip: colours fill, border, strip and text. */
    public final void drawPanel(Graphics g, int x, int y, int w, int h, int fill, int border, int stripHeight, int stripColor, int textColor) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        if (stripHeight > 0) {
            g.setColor(stripColor);
            g.fillRect(x, y, w, stripHeight);
            g.setColor(textColor);
            // The strip's separator line is drawn in textColor.
            g.drawLine(x, y + stripHeight, x + w - 1, y + stripHeight);
        }
        // The border is drawn last, over the fill and the strip. drawRect with w - 1 and h - 1
        // keeps it inside w x h.
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A bundled picture "/<id>.png", or null. */
    public final Image getImage(int id) {
        try {
            // Any failure, including a missing file, gives null.
            return Image.createImage("/" + id + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public final void setOption(byte index, boolean on) {
        // index must lie within options (11 entries).
        options[index] = (short) (on ? 1 : 0);
    }

    public static final void openMenu() {
        // Nothing happens while ui_mainmenu2 is still loading, so a repeated press asks only once.
        if (!ResourceLoader.isLoading("ui_mainmenu2")) {
            GameScreen.sendHotkey(null);
        }
    }

    public static final void closeMenu() {
        ResourceLoader.releaseResource(null, 0);
        clearKeys();
    }

    public static final void setMode(int mode) {
        gameMode = mode;
    }

    /** True while a screen, a dialog or a stage holds the keys. */
    public static final boolean isBusy() {
        return currentScreen != null || UiTask.queue.size() > 0 || !ResourceLoader.allHidden();
    }

    public static final boolean canLeaveLoading() {
        return !ResourceLoader.hasStages() || ResourceLoader.allHidden();
    }

    public static final void finishLoad() {
        loadingState = -1;
    }

    public static final void releaseLoadingSprites() {
        if (loadingSprites != null) {
            for (int i = 0; i < loadingSprites.length; i++) {
                loadingSprites[i] = null;
            }
        }
        loadingSprites = null;
    }

    public static final void resetView() {
        centerCamera();
        GameScreen.repaintNeeded = true;
    }

    /** Stops the player and drops the input and the selection. */
    public static final void reset() {
        player.path = null;
        player.setMode((byte) 0, true);
        resetSelection();
        clearKeys();
    }

    /** Keeps the flag words in record store "flags". */
    public static final void save() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Eight bytes, highest first, as the constructor reads them back. write keeps the low 8
        // bits of each shifted value, so 0x0102 gives 00 00 00 00 00 00 01 02.
        for (int i = 56; i >= 0; i -= 8) {
            out.write((int) (flagBits >> i));
        }
        saveRecord("flags", out.toByteArray());
    }

    // ---- keys ----

    /**
     * Game keys: 0 up, 1 down, 2 left, 3 right, 4 fire, 9 left soft key, 10 right soft key,
     * 11 key 0, 12 to 20 keys 1 to 9, 21 star, 22 pound.
     */
    private int keyIndex(int keyCode) {
        // Digits 1 to 9 have consecutive codes, so KEY_NUM5 gives 16.
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            return 12 + keyCode - Canvas.KEY_NUM1;
        }
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                return 11;
            case Canvas.KEY_STAR:
                return 21;
            case Canvas.KEY_POUND:
                return 22;
            // -6 and -7 are taken as the left and right soft keys.
            case -6:
                return 9;
            case -7:
                return 10;
            default:
                break;
        }
        int action = 0;
        try {
            // getGameAction throws for codes that are not keys, and those map to no game key.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.UP:
                return 0;
            case Canvas.DOWN:
                return 1;
            case Canvas.LEFT:
                return 2;
            case Canvas.RIGHT:
                return 3;
            case Canvas.FIRE:
                return 4;
            default:
                // -1 makes handleKeyDown and handleKeyUp ignore the key.
                return -1;
        }
    }

    protected void handleKeyDown(int keyCode) {
        int key = keyIndex(keyCode);
        if (key < 0) {
            return;
        }
        // Indices go up to 22, so every key fits in one int.
        int bit = 1 << key;
        newPresses |= bit;
        heldKeys |= bit;
        // A key pressed again after an early release in the same frame stays held.
        earlyReleases &= ~bit;
        idleTime = 0L;
    }

    protected void handleKeyUp(int keyCode) {
        int key = keyIndex(keyCode);
        if (key < 0) {
            return;
        }
        int bit = 1 << key;
        // A key pressed and released between two frames stays down until a frame has seen it.
        if ((newPresses & bit) != 0) {
            earlyReleases |= bit;
        } else {
            heldKeys &= ~bit;
        }
    }

    /** Start of a frame: it sees the presses since the last one. */
    static void beginFrame() {
        pressedKeys = newPresses;
        // The stages read the keys through script ops 22 and 23: pressed this frame, and held.
        framePressedKeys = pressedKeys;
        frameHeldKeys = heldKeys;
        newPresses = 0;
        // Early releases wait until endFrame, so this frame still sees the key held.
        releasedKeys = earlyReleases;
        earlyReleases = 0;
    }

    /** End of a frame: presses not taken are dropped, early releases are applied. */
    static void endFrame() {
        pressedKeys = 0;
        heldKeys &= ~releasedKeys;
        releasedKeys = 0;
    }

    /** True when the key went down since the last frame; consume takes it. */
    public static final boolean isKeyPressed(int key, boolean consume) {
        int bit = 1 << key;
        boolean down = (pressedKeys & bit) != 0;
        if (down && consume) {
            // Once consumed, later callers in the same frame see the key as not pressed.
            pressedKeys &= ~bit;
        }
        return down;
    }

    public static final boolean isKeyHeld(int key, boolean consume) {
        int bit = 1 << key;
        boolean down = (heldKeys & bit) != 0;
        if (down && consume) {
            // Consuming drops both the held and the pressed bit, so neither test reports the key
            // again this frame.
            heldKeys &= ~bit;
            pressedKeys &= ~bit;
        }
        return down;
    }

    /** A direction held on the joystick or on the keypad (2 up, 8 down, 4 left, 6 right). */
    public static final boolean isDirectionHeld(int dir, boolean consume) {
        int pad;
        // Keypad indices are 12 + digit - 1: key 2 is 13, 8 is 19, 4 is 15, 6 is 17. Any dir other
        // than 0 to 2 means right.
        switch (dir) {
            case 0:
                pad = 13;
                break;
            case 1:
                pad = 19;
                break;
            case 2:
                pad = 15;
                break;
            default:
                pad = 17;
                break;
        }
        // || skips the keypad test when the joystick direction is held, so with consume only that
        // one is taken.
        return isKeyHeld(dir, consume) || isKeyHeld(pad, consume);
    }

    public static final boolean anyKeyPressed() {
        return pressedKeys != 0;
    }

    public static final void clearKeys() {
        // Presses no frame has seen yet (newPresses, earlyReleases) are kept for the next frame:
        // a key that comes while a menu runs its update would otherwise be lost.
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
    }

    public static final void resetSelection() {
        targetId = -1;
        moveTarget = -1;
    }

    // ---- network ----

    public static final int sendRequest(short msgId, Object[] fields, boolean queued, boolean noReply) {
        return sendRequest(msgId, fields, queued, 0L, noReply);
    }

    /**
     * Builds request msgId from the fields, one Packet field per element by its type, and sends
     * it. Returns the serial the reply will carry. A queued request goes through TaskQueue, which
     * drops a request equal to one (same key) still waiting or sent in the last minute.
     */
    public static final int sendRequest(short msgId, Object[] fields, boolean queued, long key, boolean noReply) {
        // The request counts as activity before anything else is done.
        beginRequest();
        Packet packet = new Packet(msgId);
        try {
            // Fields of other types, and null elements, are skipped silently. The array's order is
            // the order on the wire.
            for (int i = 0; i < fields.length; i++) {
                Object f = fields[i];
                if (f instanceof Byte) {
                    packet.writeByte(((Byte) f).byteValue());
                } else if (f instanceof Short) {
                    packet.writeShort(((Short) f).shortValue());
                } else if (f instanceof Integer) {
                    packet.writeInt(((Integer) f).intValue());
                } else if (f instanceof Long) {
                    packet.writeLong(((Long) f).longValue());
                } else if (f instanceof Boolean) {
                    packet.writeBoolean(((Boolean) f).booleanValue());
                } else if (f instanceof String) {
                    packet.writeString((String) f);
                } else if (f instanceof byte[]) {
                    packet.writeBytes((byte[]) f);
                } else if (f instanceof short[]) {
                    packet.writeShortArray((short[]) f);
                } else if (f instanceof int[]) {
                    packet.writeIntArray((int[]) f);
                } else if (f instanceof String[]) {
                    packet.writeStringArray((String[]) f);
                } else if (f instanceof boolean[]) {
                    packet.writeBooleanArray((boolean[]) f);
                }
            }
        } catch (IOException e) {
        }
        packet.expectsReply = !noReply;
        packet.finish();
        // A queued request returns its serial before it is sent.
        if (queued) {
            packet.key = key;
            TaskQueue.enqueue(packet);
            return packet.serial;
        }
        return GameScreen.sendPacket(packet);
    }

    /** Any request counts as activity. */
    public static final void beginRequest() {
        idleTime = 0L;
    }

    /** The replies GameScreen.handlePacket leaves to the world. */
    public static final void dispatchPacket(Packet msg) {
        switch (msg.msgId) {
            case 11:
                readResourceReply(msg);
                return;
            case 12:
                readPlayerUpdate(msg);
                return;
            case 20: {
                String name = msg.readString();
                short version = msg.readShort();
                byte[] data = msg.readBytes();
                TaskCache.store(name, version, data);
                return;
            }
            case 50:
            case 52: {
                // The battle is being prepared: the loading screen says so until the battle stage
                // comes (packets 46 and 65).
                GameScreen loadingScreen = new GameScreen((byte) 2, null);
                // The screen keeps which of 50 or 52 started it, with the current map as its
                // target.
                loadingScreen.screenState = msg.msgId;
                loadingScreen.targetMapId = mapId;
                battleState = msg.msgId;
                setScreen(loadingScreen);
                return;
            }
            case 67: {
                // The battle is over: the settlement, then back to the map.
                ResourceLoader.releaseResource(null, 0);
                GameScreen.settleBattle();
                battleState = -1;
                inBattle = false;
                // Only a loading screen (type 2) is closed; any other screen stays.
                if (currentScreen != null && currentScreen.screenType == 2) {
                    setScreen(null);
                }
                return;
            }
            case 80: {
                // Another player leaves the map.
                int id = msg.readInt();
                removeActor(id);
                return;
            }
            case 230: {
                // Revive point of the current area.
                areaId = msg.readShort();
                zoneId = msg.readShort();
                reviveX = msg.readShort();
                reviveY = msg.readShort();
                return;
            }
            case 85:
                readNpcQuests(msg);
                return;
            case 86:
                readQuestState(msg);
                return;
            case 3000: {
                // The player is placed on a tile of the current map.
                short tx = msg.readShort();
                short ty = msg.readShort();
                // The path is dropped so the player does not walk on from the old place.
                player.path = null;
                // Left edge of the tile, with the feet at the bottom of its row.
                player.x = tx << tileShiftX;
                player.y = ty + 1 << tileShiftY;
                centerCamera();
                return;
            }
            default:
                return;
        }
    }

    /** Packet 11: a map (kind 1) or a resource file. */
    private static void readResourceReply(Packet msg) {
        // A map reply holds, in order: version, width, height, tiles, blocked, monster data,
        // gathering data.
        short kind = msg.readShort();
        short id = msg.readShort();
        if (kind == 1) {
            mapVersion = msg.readByte();
            mapWidth = msg.readShort();
            mapHeight = msg.readShort();
            tiles = msg.readBytes();
            blocked = msg.readBytes();
            mapVersions.put(new Integer(id), new Byte(mapVersion));
            // Monsters are cleared before parsing, so a parse that fails keeps the ones read
            // before the failure.
            monsters.removeAllElements();
            try {
                byte[] monsterData = msg.readBytes();
                if (monsterData != null && monsterData.length > 0) {
                    // The map's monster data, which UiTask hands to the battle stage (_packageCache).
                    resourceCache.put("m.d", monsterData);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(monsterData));
                    int count = in.readByte();
                    battleEntries = new BattleEntry[count];
                    for (int i = 0; i < count; i++) {
                        battleEntries[i] = new BattleEntry();
                        Monster m = new Monster((byte) 3);
                        m.load(in);
                        // spawnId equals the index in both monsters and battleEntries, which tick
                        // relies on.
                        m.spawnId = i;
                        // The group 3 placeholder shows until the monster's own sprite arrives.
                        m.setAnimation(sprites[3]);
                        monsters.addElement(m);
                    }
                }
            } catch (Exception e) {
            }
            // The map's gathering points: the eight columns of gatherNodes as shorts, then the name.
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(msg.readBytes()));
                gatherNodes = new int[in.readByte()][8];
                gatherNames = new String[gatherNodes.length];
                for (int i = 0; i < gatherNodes.length; i++) {
                    for (int c = 0; c < 8; c++) {
                        gatherNodes[i][c] = in.readShort();
                    }
                    gatherNames[i] = in.readUTF();
                }
            } catch (Exception e) {
                // Any failure leaves no gathering points rather than part of the list.
                gatherNodes = new int[0][];
                gatherNames = new String[0];
            }
            mapIndex = id;
            GameScreen screen = currentScreen;
            short tx = -1;
            short ty = -1;
            boolean keep = true;
            // A loading screen carries the target map, the tile and whether to keep the path.
            // Without one the player lands at the map centre and keeps the path.
            if (screen != null && screen.screenType == 2) {
                if (screen.targetMapId != -1) {
                    mapId = screen.targetMapId;
                }
                tx = screen.targetTileX;
                ty = screen.targetTileY;
                keep = screen.keepPath;
            }
            // The zone is the low 4 bits of mapId.
            enterMap(mapId & 0xF, tx, ty, keep, true);
            GameScreen.connectionAlive = true;
            setScreen(null);
            if (teamLeader) {
                // The leader takes the team along to his new position without changing their
                // facing.
                moveTeam(mapId, player.x, player.y, (byte) -1);
            }
            return;
        }
        byte[] data = msg.readBytes();
        try {
            // Data that does not make a sprite is dropped silently.
            PipSprite sprite = new PipSprite(new ByteArrayInputStream(data));
            resources.submitImage(kind, id, data, sprite);
            // Monsters (kind 3) and NPCs (kind 4) ask for their sprite while they show their
            // group's placeholder: the one asked for takes its place.
            for (int i = 0; kind == 3 && i < monsters.size(); i++) {
                Monster m = (Monster) monsters.elementAt(i);
                // Only monsters still showing the placeholder change, so a sprite already loaded
                // is kept.
                if (m.id == id && m.sprite == sprites[3]) {
                    m.setAnimation(sprite);
                }
            }
            for (int i = 0; kind == 4 && i < npcs.size(); i++) {
                Monster2 npc = (Monster2) npcs.elementAt(i);
                // NPC placeholders are those of groups 0 and 4.
                if (npc.slot == id && (npc.sprite == sprites[0] || npc.sprite == sprites[4])) {
                    npc.sprite = sprite;
                }
            }
        } catch (Exception e) {
        }
    }

    /** Packet 12: another player appears or changes (1), leaves (2) or walks (3). */
    private static void readPlayerUpdate(Packet msg) {
        byte op = msg.readByte();
        if (op == 1) {
            TaskItem item = new TaskItem((byte) 1);
            item.load(msg);
            TaskItem known = findActor(item.itemId);
            if (known != null) {
                known.copyFrom(item, true);
            } else {
                // A new player is shown through copyFrom as well: it marks the name for drawing
                // (needsRedraw) and makes the pet Tag from the record's extra fields.
                known = new TaskItem((byte) 1);
                known.copyFrom(item, true);
                showActor(known, true);
            }
            // load and copyFrom each move x right by half the width: the record's x is the left
            // edge, as the walk points of op 3 are.
            known.x = item.x - (item.getWidth() >> 1);
        } else if (op == 2) {
            removeActor(msg.readInt());
        } else if (op == 3) {
            int id = msg.readInt();
            TaskItem item = findActor(id);
            short x = msg.readShort();
            short y = msg.readShort();
            if (item != null) {
                // The point goes to TaskItem's moveTo.
                item.moveTo(x, y);
            }
            // A team member's entry keeps up with him (the player following walks after the leader).
            TaskItem member = findTeamMember(id);
            // The team entry is updated even for a player who is not on this map.
            if (member != null) {
                moveTeamMember(member, mapId, x, y, (byte) -1);
            }
        }
    }

    private static void removeActor(int id) {
        TaskItem item = findActor(id);
        if (item != null) {
            showActor(item, false);
        }
    }

    public static final byte[] readFully(InputStream in) throws IOException {
        // A missing stream becomes an IOException, which readResource turns into null.
        if (in == null) {
            throw new IOException();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Stops at the end of the stream, or at a read that returns 0 bytes.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Asks the server for a file (reply: packet 20, kept in TaskCache). */
    public static final void downloadFile(String name) {
        sendRequest((short) 20, new Object[] { name }, false, false);
    }

    /** After a reconnect: the map is asked for again and the input starts clean. */
    public static final void restoreSession() {
        // -1 means no map is held, so the map is asked for again.
        mapIndex = -1;
        clearKeys();
        worldActive = false;
    }

    /** Leaves the chat log screen state. */
    public static final void clearSession() {
        chatOpen = false;
        chatDraft = null;
        previousScreen = null;
        pendingScreen = null;
        screenSwitchPending = false;
    }

    // ---- resources and records ----

    public static final byte[] readResource(String name) {
        return readResource(name, false);
    }

    /** A file downloaded this session, else the one in the jar; null if neither. */
    public static final byte[] readResource(String name, boolean keep) {
        // Downloaded and kept files, including the map's "m.d", are looked up first.
        byte[] data = (byte[]) resourceCache.get(name);
        if (data != null) {
            return data;
        }
        try {
            // A leading slash is added for the jar lookup.
            data = readFully(GameWorld.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name));
        } catch (IOException e) {
            return null;
        }
        if (keep) {
            resourceCache.put(name, data);
        }
        return data;
    }

    public static final byte[] loadRecord(String name) {
        return loadRecord(name, false);
    }

    /** Record 1 of record store name, or null; remove deletes the store after reading. */
    public static final byte[] loadRecord(String name, boolean remove) {
        byte[] data = TaskCache.readRecord(name, 1);
        // The store is deleted even when reading found nothing.
        if (remove) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
        }
        return data;
    }

    /** Keeps data as record 1 of record store name (the first record added to a store is 1). */
    public static final boolean saveRecord(String name, byte[] data) {
        return TaskCache.writeRecord(name, 0, 1, data) == 1 || TaskCache.writeRecord(name, 0, -1, data) == 1;
    }

    public static final PipSprite findSprite(short group, short id) {
        return findSprite(group, id, false);
    }

    /** The loaded sprite of a group, else the group's placeholder (or null with orNull). */
    public static final PipSprite findSprite(short group, short id, boolean orNull) {
        PipSprite sprite = resources.getImage(group, id);
        if (sprite != null) {
            return sprite;
        }
        // A group out of range gives null even without orNull.
        if (orNull || group < 0 || group >= sprites.length) {
            return null;
        }
        return sprites[group];
    }

    public static final SpriteSheet loadSheet(String name, boolean quiet) {
        return SpriteSheet.load(name);
    }

    /** The frame table of an appearance, kept with its images (kind 23). */
    public static final byte[][][] getFrameTable(short id) {
        byte[] data = resources.getFrameBytes(23, id);
        if (data == null || data.length < 1) {
            return null;
        }
        // One byte of direction count, then per direction a frame count and rows of 3 bytes.
        int pos = 0;
        // The counts are signed bytes. {1, 2, 0, 0, 0, 1, 0, 1} gives one direction with two rows,
        // {0, 0, 0} and {1, 0, 1}.
        byte[][][] table = new byte[data[pos++]][][];
        for (int d = 0; d < table.length; d++) {
            table[d] = new byte[data[pos++]][3];
            for (int f = 0; f < table[d].length; f++) {
                table[d][f][0] = data[pos++];
                table[d][f][1] = data[pos++];
                table[d][f][2] = data[pos++];
            }
        }
        return table;
    }

    /** Every actor showing appearance id takes its loaded sprite and frames. */
    public static final void applyFrames(short id, PipSprite sprite, byte[][][] frames) {
        for (int i = 0; i < actors.size(); i++) {
            TaskItem item = (TaskItem) actors.elementAt(i);
            if (item.imageId == id) {
                item.sprite = sprite;
                // setAction reads frames[direction], so the table needs rows for each matching
                // actor's facing.
                item.setAction(frames);
            }
        }
    }

    /** A trail of frames of the sprite; data holds its offsets, length, mode and style. */
    public static final Trail createTrail(PipSprite sprite, byte[] data) {
        // data needs at least five bytes.
        return new Trail(sprite, data[0], data[1], data[2], data[3], data[4]);
    }

    /**
     * Values from the role data: group 0 the shorts, 1 the flag bytes, 2 the value paired with a
     * key, anything else the options.
     */
    public static final int getSetting(int group, int index) {
        switch (group) {
            case 0:
                // The valid index ranges are 8 shorts, 32 flag bytes and 11 options.
                return slotValues[index];
            case 1:
                return flags[index];
            case 2:
                return lookupValue((short) index);
            default:
                return options[index];
        }
    }

    /** Whether game flag index is set (value true) or clear (value false). */
    public static final boolean checkFlag(int index, boolean value) {
        return (flags[index] != 0) == value;
    }

    /** The state of a quest: 3 done, 2 new, 1 taken, 0 unknown. */
    public static final int queryState(int id) {
        LoadableItem quest = getQuest((short) id, false);
        return quest == null ? 0 : quest.state;
    }

    /** The value paired with key in the role data, or -1. */
    public static final int lookupValue(short key) {
        for (int i = 0; i < pairKeys.length; i++) {
            // pairKeys are bytes, so a key outside -128..127 never matches. The first match wins.
            if (pairKeys[i] == key) {
                return pairValues[i];
            }
        }
        return -1;
    }

    /** The name of the NPC or player with that id, or null. */
    public static final Object lookupName(int id) {
        Monster2 npc = findNpc(id);
        if (npc != null) {
            return npc.name;
        }
        TaskItem item = findActor(id);
        if (item != null) {
            return item.name;
        }
        return null;
    }

    /** Runs a client command of category 99 ("#"-terminated fields). */
    public static final boolean execute(int kind, String command, boolean repaint) {
        int count = 0;
        // Each '#' ends a field, so "a#b#" counts 2. The method returns true whatever the command
        // does.
        for (int i = command.indexOf('#'); i >= 0; i = command.indexOf('#', i + 1)) {
            count++;
        }
        GameScreen.executeCommand((byte) 99, (byte) kind, count, command);
        if (repaint) {
            GameScreen.repaintNeeded = true;
        }
        return true;
    }

    /** How many of item itemId the bag holds among the types in categoryMask. */
    public static final int countBagItems(int categoryMask, int itemId) {
        int total = 0;
        Vector items = player.profile.items;
        if (items == null) {
            return 0;
        }
        for (int i = 0; i < items.size(); i++) {
            Item2 item = (Item2) items.elementAt(i);
            // categoryMask holds one bit per item type, and -1 admits every type.
            if (item.itemId == itemId && ((1 << item.type) & categoryMask) != 0) {
                total += item.amount;
            }
        }
        return total;
    }

    public static final void prepareFlags() {
        flagCount = 32;
        // An array of the right size is kept, so the flags survive another call.
        if (flags == null || flags.length != flagCount) {
            flags = new byte[flagCount];
        }
    }

    /** A notice from the role data (type, text id, sender) joins the notices. */
    public static final void registerEntry(String type, short msg, String id) {
        // notices mixes these arrays with the plain Strings of showNotice.
        notices.addElement(new String[] { type, String.valueOf(msg), id });
    }

    /** A message from the role data (sender id, text) joins the notices. */
    public static final void registerMessage(String senderId, String text) {
        notices.addElement(new String[] { senderId, text });
    }

    // ---- drawing ----

    public static final void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Text with a one-pixel outline. */
    public static final void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
        // The outline goes first, at four 1 px offsets, and the text is drawn over it.
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static final void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color) {
        // The shadow is drawn first, 1 px down and to the right.
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Text on a dark box (the name box over a player). */
    public static final void drawTextBox(Graphics g, String text, int x, int y, int anchor, int color) {
        Font f = g.getFont();
        // 2 px of padding on each side.
        int w = f.stringWidth(text) + 4;
        int h = f.getHeight();
        int left = x - 2;
        // 30 px of text centred on x 100 gives a 34 px box starting at 83.
        if ((anchor & Graphics.HCENTER) != 0) {
            left = x - w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left = x - w + 2;
        }
        // BOTTOM raises the box by the font height; any other vertical anchor puts its top at y.
        int top = (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
        g.setColor(0x202020);
        g.fillRect(left, top, w, h);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * A framed list: title text, then one numbered line per item, the selected one highlighted.
     * x or y -1 centres it; menuScroll keeps the selection on screen.
     */
    public static final void drawMenu(Graphics g, Object[] items, int[] itemIds, int x, int y, int selected, int step, byte kind, byte style, int type, String text, boolean wrap, int width, int height) {
        Font f = GameScreen.smallFont;
        g.setFont(f);
        int lh = GameScreen.lineHeight;
        int w = width;
        // The width is the widest of the title and the numbered items, plus 12, capped at the
        // screen width minus 8.
        if (w <= 0) {
            w = text == null ? 0 : f.stringWidth(text);
            for (int i = 0; i < items.length; i++) {
                int iw = f.stringWidth((i + 1) + "." + items[i]);
                if (iw > w) {
                    w = iw;
                }
            }
            w += 12;
        }
        if (w > screenWidth - 8) {
            w = screenWidth - 8;
        }
        int title = text == null || text.length() == 0 ? 0 : 1;
        int rows = items.length;
        // The rows that fit: on a 320 px screen with 16 px lines and a title, 304 / 16 - 1 = 18.
        int maxRows = (height > 0 ? height : screenHeight - 16) / lh - title;
        if (rows > maxRows) {
            rows = maxRows;
        }
        // menuScroll is shared by all menus and is moved only as far as needed to keep the
        // selection visible.
        if (selected < menuScroll) {
            menuScroll = selected;
        } else if (selected >= menuScroll + rows) {
            menuScroll = selected - rows + 1;
        }
        if (menuScroll < 0) {
            menuScroll = 0;
        }
        // This leaves a 4 px margin above and below.
        int h = (rows + title) * lh + 8;
        if (x < 0) {
            x = (screenWidth - w) / 2;
        }
        if (y < 0) {
            y = (screenHeight - h) / 2;
        }
        TextUtil.drawBox(g, x, y, w, h);
        int ty = y + 4;
        if (title != 0) {
            drawText(g, text, x + 6, ty, 20, 0xFFCC00);
            ty += lh;
        }
        for (int i = menuScroll; i < menuScroll + rows && i < items.length; i++) {
            if (i == selected) {
                g.setColor(0x806020);
                g.fillRect(x + 3, ty, w - 6, lh);
            }
            // Numbers count from the start of the list, not from the first row shown.
            drawText(g, (i + 1) + "." + items[i], x + 6, ty + 1, 20, 0xFFFFFF);
            // step spaces the rows that many lines apart.
            ty += lh * step;
        }
    }

    /** Marks a point of the map (drawn with the cursor sprite). */
    public static final void showMarker(int x, int y) {
        // A negative markerX hides the marker.
        markerX = x;
        markerY = y;
    }

    public static final void showMessage(int kind, String text) {
        UiTask.showToast(text, (byte) kind);
    }

    public static final void showInfo(String title, String text) {
        UiTask.showToast(title + "\n" + text, (byte) 0);
    }

    public static final void showItemInfo(String title, short id, String text) {
        showInfo(title, text);
    }

    /** A lasting notice such as "新邮件" (mail waiting). */
    public static final void showNotice(String text) {
        // Equal text is not added twice.
        if (!notices.contains(text)) {
            notices.addElement(text);
        }
        noticePending = true;
    }

    public static final void hideNotice(String text) {
        notices.removeElement(text);
        // The pending flag stays set while any notice is left.
        noticePending = notices.size() > 0;
    }

    public static final void showRoleList() {
        if (!ResourceLoader.isLoading("ui_gamemenu")) {
            ResourceLoader.load("ui_gamemenu", true);
        }
    }

    // ---- world ----

    /**
     * The collision probe: how far (at most dist pixels) a box of w x h may go in direction dir
     * (0 up, 1 down, 2 left, 3 right) from (fromX, fromY) along dir, keeping the box's (x, y)
     * across it; 0 when blocked or off the map. Walker.findOpenSide tests the columns beside the
     * player this way: a box moved sideways is probed for the way ahead of it.
     */
    public final int probe(int x, int y, int w, int h, int dir, int dist, int fromX, int fromY) {
        int dx = dir == 2 ? -1 : dir == 3 ? 1 : 0;
        int dy = dir == 0 ? -1 : dir == 1 ? 1 : 0;
        // Tests from the full distance down, and the first free one wins: dir 3, dist 4 and fromX
        // 100 test x 104, 103, 102, 101.
        for (int d = dist; d > 0; d--) {
            if (isFree(dx == 0 ? x : fromX + dx * d, dy == 0 ? y : fromY + dy * d, w, h)) {
                return d;
            }
        }
        return 0;
    }

    private static boolean isFree(int x, int y, int w, int h) {
        // A box leaving the map is never free. With no blocked layer, every box inside the map is.
        if (x < 0 || y < 0 || x + w > mapWidth << tileShiftX || y + h > mapHeight << tileShiftY) {
            return false;
        }
        if (blocked == null) {
            return true;
        }
        // With 16 px tiles, a box at x 30 with w 8 covers columns 1 to 2.
        int tx1 = (x + w - 1) >> tileShiftX;
        int ty1 = (y + h - 1) >> tileShiftY;
        for (int ty = y >> tileShiftY; ty <= ty1; ty++) {
            for (int tx = x >> tileShiftX; tx <= tx1; tx++) {
                if (blocked[ty * mapWidth + tx] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public static final int tileXAt(int x) {
        // The shift floors, so pixels -1 to -16 give tile -1, which drawWorld skips.
        return x >> tileShiftX;
    }

    public static final int tileYAt(int y) {
        return y >> tileShiftY;
    }

    public static final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Boxes that only touch at an edge do not intersect.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Puts the player in the middle of the view, kept inside the map. */
    public static final void centerCamera() {
        // Aims at the player's centre and at a point spriteHeight above the feet.
        cameraX = player.x + (player.getWidth() >> 1) - viewWidth / 2;
        cameraY = player.y - spriteHeight - viewHeight / 2;
        int maxX = (mapWidth << tileShiftX) - viewWidth;
        int maxY = (mapHeight << tileShiftY) - viewHeight;
        // Clamped to the far edge first, then the near one. A map smaller than the view gets maxX
        // / 2, a negative value that centres it: a 160 px map in a 240 px view gives camera -40.
        if (cameraX > maxX) {
            cameraX = maxX;
        }
        if (cameraY > maxY) {
            cameraY = maxY;
        }
        if (cameraX < 0) {
            cameraX = maxX < 0 ? maxX / 2 : 0;
        }
        if (cameraY < 0) {
            cameraY = maxY < 0 ? maxY / 2 : 0;
        }
    }

    /**
     * The player arrives on the loaded map at tile (tx, ty), or the map centre for -1. keepPath
     * false drops the player's path; reset also clears the other players and the NPCs.
     */
    public static final void enterMap(int zone, short tx, short ty, boolean keepPath, boolean reset) {
        zoneId = (short) zone;
        if (reset) {
            actors.removeAllElements();
            actorTable.clear();
            npcs.removeAllElements();
            markerX = -1;
            markerY = -1;
        }
        // If either coordinate is negative, both are replaced by the centre.
        if (tx < 0 || ty < 0) {
            tx = (short) (mapWidth / 2);
            ty = (short) (mapHeight / 2);
        }
        player.x = tx << tileShiftX;
        player.y = ty + 1 << tileShiftY;
        if (!keepPath) {
            player.path = null;
        }
        player.setMode((byte) 0, true);
        worldActive = true;
        worldState = 1;
        // -1 marks the player as in the world, and worldActive lets tick run the world.
        gameState = -1;
        centerCamera();
    }

    /** The version of the map index held (0 = none), sent with request 11. */
    public static final byte getMapVersion(short index) {
        Byte version = (Byte) mapVersions.get(new Integer(index));
        return version == null ? 0 : version.byteValue();
    }

    /** The start tile of the login reply. */
    public static final void setStartPosition(short tx, short ty) {
        reviveX = tx;
        reviveY = ty;
    }

    /** Leaves the world (logout, lost connection). */
    public static final void resetWorld() {
        worldActive = false;
        worldState = 0;
        gameState = 0;
        mapIndex = -1;
        tiles = null;
        blocked = null;
        actors.removeAllElements();
        actorTable.clear();
        npcs.removeAllElements();
        monsters.removeAllElements();
        team.removeAllElements();
        quests.removeAllElements();
        inTeam = false;
        teamLeader = false;
        battleState = -1;
        inBattle = false;
        player.path = null;
        clearKeys();
    }

    /** Moves the player to the nearest free tile. */
    public static final void unstick() {
        int w = player.getWidth();
        // Rings out to 7 tiles, and ring 0 tests the spot itself. The player moves only by whole
        // tiles. The top row is scanned first, left to right, so upper-left spots win ties. With
        // no free spot in range the player stays put.
        for (int r = 0; r < 8; r++) {
            for (int oy = -r; oy <= r; oy++) {
                for (int ox = -r; ox <= r; ox++) {
                    int x = player.x + (ox << tileShiftX);
                    int y = player.y + (oy << tileShiftY);
                    if (isFree(x, y - spriteHeight, w, spriteHeight)) {
                        player.path = null;
                        player.x = x;
                        player.y = y;
                        centerCamera();
                        return;
                    }
                }
            }
        }
    }

    /** An NPC joins the map, replacing one with the same id. */
    public static final void addNpc(Monster2 m) {
        Monster2 old = findNpc(m.id);
        if (old != null) {
            npcs.removeElement(old);
        }
        if (m.sprite == null) {
            // Falls back to the group 0 placeholder, which readResourceReply replaces once the
            // sprite arrives.
            m.sprite = sprites[0];
        }
        m.alive = true;
        m.active = true;
        if (m.state == 80) {
            // paintDeath plays the removal from the frame the actor arrives on.
            m.startTime = frameCount;
        }
        npcs.addElement(m);
    }

    /** The NPC with that id, or else with that server key (flags, which the dialogs carry). */
    public static final Monster2 findNpc(int id) {
        // Ids are searched first, so an id match always wins over a flags match.
        for (int i = 0; i < npcs.size(); i++) {
            Monster2 m = (Monster2) npcs.elementAt(i);
            if (m.id == id) {
                return m;
            }
        }
        for (int i = 0; i < npcs.size(); i++) {
            Monster2 m = (Monster2) npcs.elementAt(i);
            if (m.flags == id) {
                return m;
            }
        }
        return null;
    }

    public static final TaskItem findActor(int id) {
        return (TaskItem) actorTable.get(new Integer(id));
    }

    /** Adds a player to the map (show) or takes him off. */
    public static final void showActor(TaskItem actor, boolean show) {
        Integer key = new Integer(actor.itemId);
        TaskItem old = (TaskItem) actorTable.get(key);
        // The Vector and the table stay in step. An actor shown again goes to the end of actors.
        if (old != null) {
            actors.removeElement(old);
            actorTable.remove(key);
        }
        if (show) {
            actors.addElement(actor);
            actorTable.put(key, actor);
        }
    }

    /** The area around an NPC in which its dialog stays open. */
    public static final int[] getNpcBounds(Monster2 npc) {
        int[] box = npc.getHitBox();
        int m = tileSize * 2;
        // Two tiles on every side, 32 px with 16 px tiles, so width and height grow by 64. The hit
        // box entries are read as x, y, width, height.
        return new int[] { box[0] - m, box[1] - m, box[2] + m * 2, box[3] + m * 2 };
    }

    /** The area around a gathering point in which its dialog stays open. */
    public static final int[] getNodeBounds(int index) {
        int[] node = gatherNodes[index];
        int m = tileSize * 2;
        // With 16 px tiles this is an 80 x 80 square around the node's tile.
        return new int[] { (node[1] << tileShiftX) - m, (node[2] << tileShiftY) - m, tileSize + m * 2, tileSize + m * 2 };
    }

    /**
     * Takes quest id into the player's list (priority 1 = taken), copying the NPC's offer, and
     * sends request 86; its answer (packet 86) brings the goals. False when the quest is taken
     * already or the list holds its 20 quests (UiTask's toast).
     */
    public static final boolean addQuest(int id, Object data, boolean notify) {
        LoadableItem quest = getQuest((short) id, false);
        if (quest != null && quest.state == 1 || quests.size() >= 20) {
            return false;
        }
        // With create, the list entry is returned if there is one; otherwise a new one is made and
        // the NPC's offer is copied into it.
        LoadableItem taken = getQuest((short) id, true);
        if (quest != null && quest != taken) {
            taken.title = quest.title;
            taken.index = quest.index;
            taken.level = quest.level;
            taken.repeatable = quest.repeatable;
            taken.statusText = quest.statusText;
        }
        taken.state = 1;
        if (notify) {
            // One serial is kept per quest id, and a new request replaces the old one.
            questSerials.put(new Short((short) id), new Integer(sendRequest((short) 86, new Object[] { new Short((short) id) }, false, false)));
        }
        return true;
    }

    public static final LoadableItem getQuest(short id, boolean create) {
        for (int i = 0; i < quests.size(); i++) {
            LoadableItem quest = (LoadableItem) quests.elementAt(i);
            if (quest.key == id) {
                return quest;
            }
        }
        if (!create) {
            // Without create, an id not on the list falls back to the offer of the NPC being
            // talked to, which is not in quests.
            Monster2 npc = findNpc(talkNpcId);
            return npc == null ? null : npc.findQuest(id);
        }
        // A new entry belongs to the NPC being talked to, in state 2.
        LoadableItem quest = new LoadableItem(talkNpcId, id, (byte) 2, "");
        quests.addElement(quest);
        return quest;
    }

    /**
     * The serial of the take request (86) sent for quest id, or -1. UiTask keeps it in pendingSerial:
     * the NPC's menu waits until the answer with that serial comes.
     */
    public static final int getQuestSerial(short id) {
        Integer serial = (Integer) questSerials.get(new Short(id));
        return serial == null ? -1 : serial.intValue();
    }

    /**
     * Packet 85: the quests an NPC offers or has given (int npc, byte count, per quest: short id,
     * byte state 2 new / 1 taken / 3 done, short level, boolean repeatable, String title).
     */
    private static void readNpcQuests(Packet msg) {
        Monster2 npc = findNpc(msg.readInt());
        byte count = msg.readByte();
        // The NPC's list is replaced, not merged.
        if (npc != null) {
            npc.quests = new Vector();
        }
        // The fields are read even for an unknown NPC, so the packet is consumed in step.
        for (int i = 0; i < count; i++) {
            short id = msg.readShort();
            byte state = msg.readByte();
            short level = msg.readShort();
            boolean repeatable = msg.readBoolean();
            String title = msg.readString();
            if (npc != null) {
                LoadableItem quest = npc.createQuest(id, state, title);
                quest.level = level;
                quest.repeatable = repeatable;
            }
        }
    }

    /**
     * Packet 86: a quest of the player's list (short id, int npc, String title, byte state 1 taken /
     * 3 done / 0 handed in, which takes it off the list, byte goal count, per goal: byte kind, int
     * id, String title, int progress, int total, boolean finished). Each goal is shown as TaskItem2
     * prints it and queued in questUpdates.
     */
    private static void readQuestState(Packet msg) {
        short id = msg.readShort();
        int npcId = msg.readInt();
        String title = msg.readString();
        byte state = msg.readByte();
        // The size taken before getQuest tells whether the entry was just made.
        int known = quests.size();
        LoadableItem quest = getQuest(id, true);
        Monster2 npc = findNpc(npcId);
        LoadableItem offer = npc == null ? null : npc.findQuest(id);
        if (quests.size() > known && offer != null) {
            // first met here: level and repeatable from the NPC's offer, as addQuest copies them
            quest.level = offer.level;
            quest.repeatable = offer.repeatable;
        }
        quest.index = npcId;
        quest.title = title;
        quest.state = state;
        quest.goals.removeAllElements();
        byte count = msg.readByte();
        for (int i = 0; i < count; i++) {
            TaskItem2 goal = new TaskItem2(msg.readByte(), msg.readInt());
            goal.title = msg.readString();
            goal.progress = msg.readInt();
            goal.total = msg.readInt();
            goal.finished = msg.readBoolean();
            quest.goals.addElement(goal);
            questUpdates.addElement(new String[] { String.valueOf(id), String.valueOf(i), goal.title, String.valueOf(goal.progress), String.valueOf(goal.total) });
            UiTask.showToast(goal.toString(), (byte) 0);
        }
        // The serial is dropped on any answer for the quest, releasing a menu that is waiting for
        // it.
        questSerials.remove(new Short(id));
        // The quest is removed only after its fields were updated and its goals shown.
        if (state == 0) {
            quests.removeElement(quest);
        }
    }

    public static final int pendingCount() {
        return pendingIds.size();
    }

    /** How many of item id the bag holds. */
    public static final int countItems(int id) {
        return countBagItems(-1, id);
    }

    /** An action on an item of the bag: request 33 (Item2.toPacket) with the count and the target. */
    public static final void useItem(Item2 item, byte action, int count, int target) {
        // The item in use: CharacterStats.getEffectInfo (source 4) and builtins 24696 / 24697 read it.
        player.profile.equippedItem = item;
        // equippedItem is already set, even if building the packet fails.
        try {
            Packet packet = item.toPacket(action, count);
            packet.writeInt(target);
            packet.finish();
            GameScreen.sendPacket(packet);
        } catch (IOException e) {
        }
    }

    public static final void addTitle(int title) {
        titleIds.addElement(new Integer(title));
    }

    /** A map event: the first NPC or monster waiting for it reacts (source 1: from the server). */
    public static final void triggerEvent(short eventId, byte source) {
        triggeredEvent = eventId;
        // Only local events (source 0) go to the server, as request 153; events from the server
        // are not echoed back.
        if (source == 0) {
            sendRequest((short) 153, new Object[] { new Short(eventId) }, false, false);
        }
    }

    // ---- team ----

    public static final void addTeamMember(TaskItem member) {
        TaskItem old = findTeamMember(member.itemId);
        // An entry with the same id is replaced, and the new one goes to the end.
        if (old != null) {
            team.removeElement(old);
        }
        team.addElement(member);
    }

    public static final TaskItem findTeamMember(int id) {
        for (int i = 0; i < team.size(); i++) {
            TaskItem member = (TaskItem) team.elementAt(i);
            if (member.itemId == id) {
                return member;
            }
        }
        return null;
    }

    public static final void removeTeamMember(int id) {
        TaskItem member = findTeamMember(id);
        if (member != null) {
            team.removeElement(member);
        }
        refreshTeam();
    }

    public static final void leaveTeam() {
        team.removeAllElements();
        inTeam = false;
        teamLeader = false;
        teamId = 0;
        leaderId = 0;
        followMode = 0;
        teamState = 0;
        canInviteTeam = true;
    }

    /** The player's own entry follows the player; canInviteTeam while the team is not full. */
    public static final void refreshTeam() {
        TaskItem self = findTeamMember(player.roleId);
        if (self != null) {
            self.mapId = mapId;
        }
        // At most 5 members. Invites are allowed only outside a team or as its leader.
        canInviteTeam = team.size() < 5 && (!inTeam || teamLeader);
    }

    /** The whole team goes with the leader to a map position. */
    public static final void moveTeam(short map, int x, int y, byte dir) {
        for (int i = 0; i < team.size(); i++) {
            moveTeamMember((TaskItem) team.elementAt(i), map, x, y, dir);
        }
    }

    public static final void moveTeamMember(TaskItem member, short map, int x, int y, byte dir) {
        member.mapId = map;
        member.x = x;
        member.y = y;
        // A dir of -1 keeps the current facing.
        if (dir >= 0) {
            member.direction = dir;
        }
        // A member in follow mode walks where the leader walks on his map (Walker state 5).
        if (member.itemId == leaderId && !teamLeader && followMode == 1 && map == mapId) {
            player.moveTo((short) x, (short) y);
        }
    }

    // ---- social ----

    public static final boolean isBlocked(int id) {
        return blacklist.get(new Integer(id)) != null;
    }
}
