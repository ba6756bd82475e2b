/*
 * Runs one queue of modal on-screen tasks: dialogs, toasts, prompts, warps, gather and battle
 * flows, an NPC quest menu and a short effect animation. Only the head task is updated or drawn.
 * Factory methods build a task of a given type, fill its params, texts and items slots and hand it
 * to enqueue, which first drops queued tasks of lower priority. update reads element 0, dispatches
 * on type, reads keys and frame time from GameWorld, sends requests and calls remove when the task
 * ends. drawTop paints that same head task through draw. remove always runs onDismiss, and the
 * static pendingTaskId and pendingSerial link an accepted quest offer to the NPC quest menu.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * One queued task. What params, texts and items hold depends on the type: the factory method that
 * builds the task fixes it, and the matching cases in update and draw read it.
 */
public final class UiTask
{
    /**
     * Indexes typeFlags when below 1000. The table has 20 entries, so a type must be 0 to 19 or at
     * least 1000, or loadFlags reads past its end.
     */
    public int type;
    public byte reserved;
    /**
     * High byte of the type's typeFlags entry. enqueue removes queued tasks whose priority is
     * strictly lower than a new task's.
     */
    public byte priority;
    /**
     * Low four bits of the typeFlags entry, or the style that showTaskInfo passes in. update
     * returns it to its caller. A value of 0 makes the task subject to the off-screen check, and 3
     * makes draw show only a waiting box.
     */
    public byte flags;
    public int requestSerial;
    /**
     * Integer slots whose meaning depends on the type: countdowns in milliseconds, a page start
     * and page length, target coordinates and so on. The array stays null when the constructor's
     * paramCount is 0.
     */
    public int[] params;
    public String[] texts;
    /**
     * Objects used for drawing. Types 2 and 3 hold wrapped String lines; types 1 and 16 hold a
     * PipSprite at index 0; type 4 holds mixed notice entries; type 19 holds a MenuItem.
     */
    public Object[] items;
    /**
     * World area as x, y, width and height. When it is set, update discards some tasks once this
     * area no longer intersects the player's bounds.
     */
    public int[] bounds;

    /**
     * Set when a quest offer of type 13 is accepted. While pendingSerial is not -1 and
     * pendingTaskId matches the NPC, the type 16 menu draws only a waiting box and reacts to
     * nothing but key 10.
     */
    public static int pendingTaskId = -1;
    public static int pendingSerial = -1;

    /**
     * RGB colours for the gather prompt text of type 7. draw picks one with the skill margin in
     * params[3], so margin 0 uses the first entry and margin 4 the last.
     */
    private static int[] highlightColors = {0xFF0000, 0xFF7200, 0xFFFF00, 0x00FF00, 0x808080};

    // One entry per task type: priority in the high byte, flags in the low four bits
    private static final int[] typeFlags = {
            2561, 2, 2, 512, 0, 1537, 512, 512, 2561, 1281,
            1281, 1281, 1281, 513, 1793, 1793, 512, 2, 0, 0
    };

    /**
     * Effect-sprite frame numbers played by type 18. params[0] steps through this array, and the
     * task ends once it reaches the length, 9.
     */
    public static int[] animFrames = {0, 1, 2, 1, 2, 3, 4, 5, 6};
    /**
     * Pixel offsets from the player's position, indexed by frame number rather than by step. They
     * therefore need one entry for each value in animFrames, 0 to 6.
     */
    public static int[] animOffsetX = {0, -1, -1, -12, -21, -22, -22};
    public static int[] animOffsetY = {0, -11, -23, -31, -28, -28, -29};
    /**
     * Position of frame 7, which draw overlays once the frame being played is 4 or higher.
     */
    public static int extraOffsetX = -6;
    public static int extraOffsetY = -48;
    /**
     * Shared task queue. Element 0 is the only task updated and drawn; the others wait in order.
     */
    public static Vector queue = new Vector();

    /**
     * showTaskStep sets this to 1 for a type 6 task whose NPC has npcType 0 and is not paused. The
     * first update then confirms the task without input, and draw paints nothing while the value
     * is 1.
     */
    public int pendingCount;
    /**
     * True for dialogs built without bounds. Such dialogs skip the off-screen check in update, and
     * pollSelection always clears keys for them.
     */
    public boolean manual;
    public boolean active;

    /**
     * flags is reset before loadFlags, so types at or above 1000 keep 0. The arrays are only
     * allocated for positive counts; a task built with a zero count has a null params or texts.
     */
    public UiTask(int type, int paramCount, int textCount) {
        this.flags = 0;
        this.bounds = null;
        this.type = type;
        // Must come after type is assigned, since loadFlags reads it.
        loadFlags();
        if (paramCount > 0) {
            params = new int[paramCount];
        }
        if (textCount > 0) {
            texts = new String[textCount];
        }
    }

    /**
     * Unpacks the table entry. For type 0 the value 2561 gives priority 2561 >> 8 = 10 and flags
     * 2561 & 0xF = 1; for type 3 the value 512 gives priority 2 and flags 0. Bits 4 to 7 are
     * dropped.
     */
    private void loadFlags() {
        if (type < 1000) {
            int packed = typeFlags[type];
            priority = (byte) (packed >> 8);
            flags = (byte) (packed & 0xF);
        }
    }

    /**
     * Cleanup that remove runs for every removed task. A type 6 task clears the flagged mark
     * showTaskStep put on the NPC found by params[1], and a type 3 dialog resets dialogTarget.
     */
    public static final void onDismiss(UiTask task) {
        if (6 == task.type) {
            Monster2 m = GameWorld.findNpc(task.params[1]);
            if (m != null) {
                m.flagged = false;
            }
        } else if (3 == task.type) {
            GameWorld.dialogTarget = -1;
        }
    }

    /**
     * Keeps the order x, y, w, h, which update passes unchanged to GameWorld.intersects.
     */
    public final void setBounds(int x, int y, int w, int h) {
        bounds = new int[]{x, y, w, h};
    }

    /**
     * Returns 0 when the queue is empty or loadingState is above -1. Otherwise it refreshes the
     * preloaded resources and returns the stored "block" setting narrowed to a byte.
     */
    public static final byte getBlockCode() {
        byte result = 0;
        if (queue.size() == 0) {
            return result;
        }
        if (GameWorld.loadingState > -1) {
            return 0;
        } else {
            queue.elementAt(0);
            ResourceLoader.updatePreloaded();
            result = (byte) Settings.getInt("block");
        }
        return result;
    }

    /**
     * Advances the head task by one frame and returns its flags. It returns 0 instead when the
     * off-screen check removed the task or a type 9 task is still waiting. The queue must be
     * non-empty, because elementAt(0) is read first.
     */
    public static final byte update(boolean blocked) {
        UiTask task = (UiTask) queue.elementAt(0);
        int[] bounds;
        int[] cameraRect;
        // Applies to tasks with flags 0 (types 3, 4, 6, 7, 16, 18 and 19 by typeFlags, or a type 1
        // built with style 0) and to non-manual type 3 dialogs, but only when they carry bounds.
        // Such a task is removed as soon as its area and the player's bounds stop intersecting.
        if ((task.flags == 0 || task.type == 3 && !task.manual) && (bounds = task.bounds) != null) {
            cameraRect = GameWorld.player.getBounds(0);
            boolean overlapping = GameWorld.intersects(bounds[0], bounds[1], bounds[2], bounds[3],
                    cameraRect[0], cameraRect[1], cameraRect[2], cameraRect[3]);
            if (!overlapping) {
                remove(task);
                return 0;
            }
        }

        switch (task.type) {
            case 0:
                // Warp. A kind 2 GameScreen is prepared with the current and target map ids before
                // the code decides whether a map change is needed at all.
                GameScreen screen = new GameScreen((byte) 2, null);
                screen.sourceMapId = GameWorld.mapId;
                screen.targetMapId = (short) task.params[0];

                // Same map: no loading happens. Instead a type 8 task moves the player after a
                // countdown of 10 stored in its params[2].
                if (screen.sourceMapId == screen.targetMapId) {
                    UiTask warpTask = new UiTask(8, 3, 0);
                    warpTask.params[0] = task.params[1];
                    warpTask.params[1] = task.params[2];
                    warpTask.params[2] = 10;
                    enqueue(warpTask);
                    GameWorld.moveTarget = -1;
                } else {
                    // When both coordinates are negative there is no target tile, so both are
                    // stored as -1. keepPath is read from params[3] only when a tile is given.
                    if (task.params[1] < 0 && task.params[2] < 0) {
                        screen.targetTileX = -1;
                        screen.targetTileY = -1;
                    } else {
                        screen.targetTileX = (short) task.params[1];
                        screen.targetTileY = (short) task.params[2];
                        screen.keepPath = task.params[3] == 1;
                    }

                    // Request 55 carries the current map id, the player position and the
                    // serialized hotkeys. A 50 ms sleep separates sending it from switching
                    // screens, and an interrupt during the sleep is ignored.
                    byte[] loadData = GameWorld.hotkeys.serialize();
                    GameScreen.closing = false;
                    GameWorld.sendRequest((short) 55, new Object[]{
                            new Short(GameWorld.mapId),
                            new Short((short) GameWorld.player.x),
                            new Short((short) GameWorld.player.y),
                            loadData,
                            new Boolean(false)
                    }, false, false);

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        ;
                    }

                    GameWorld.clearKeys();
                    GameScreen.loading = false;
                    GameWorld.setScreen(screen);
                    GameWorld.display.setCurrent(GameWorld.canvas);
                }

                // When stat 23 is 0 after the warp, adjustHp(1) runs; case 5 does the same before
                // either battle load.
                if (GameWorld.player.profile.getStat(23) == 0) {
                    GameWorld.player.profile.adjustHp(1);
                }

                remove(task);
                break;

            case 1:
                // Info box paging. Each confirm key press moves the first shown line on by 4,
                // matching the 4 lines that draw shows. With 10 lines the start goes 0, 4, 8, and
                // the next press removes the task.
                if (GameWorld.isKeyPressed(4, true) || GameWorld.isKeyPressed(9, true)) {
                    int idx = task.params[0] + 4;
                    if (idx >= ((String[]) task.items[1]).length) {
                        remove(task);
                        GameWorld.clearKeys();
                    } else {
                        task.params[0] = idx;
                    }
                }
                break;

            case 2:
                // Toast. While no confirm key is pressed and params[0] is not negative, the
                // countdown drops by the frame time, but by at least 75 ms per update. With
                // showToast's default of 3000 ms and short frames, 41 updates bring it below zero;
                // from then on each update turns a page of params[2] lines.
                if (!GameWorld.isKeyPressed(9, true) && !GameWorld.isKeyPressed(4, true) && task.params[0] >= 0) {
                    task.params[0] -= GameWorld.frameTime > 75L ? GameWorld.frameTime : 75L;
                } else {
                    task.params[1] += task.params[2];
                    // Past the last line the toast closes; otherwise the page length is recomputed
                    // for the new start line.
                    if (task.params[1] >= task.items.length) {
                        remove(task);
                        GameWorld.clearKeys();
                    } else {
                        task.params[2] = getVisibleLineCount(task);
                    }
                }
                break;

            case 3:
                // Option i is reported as dialogResult i + 1, so choosing the first option yields
                // 1.
                int sel = task.pollSelection();
                if (sel != -1) {
                    GameWorld.dialogResult = sel + 1;
                    GameWorld.dialogTarget = -1;
                    remove(task);
                }
                break;

            case 4:
                // Pending items are merged and cleared before the notice itself is handled.
                if (GameWorld.pendingItems.size() > 0) {
                    GameScreen.mergeItems(new Object[0]);
                    GameWorld.pendingItems.removeAllElements();
                    GameWorld.itemsDirty = false;
                }

                // A negative params[0] closes the notice without clearing keys, so a key pressed
                // in that frame survives. A confirm key closes it and clears the keys.
                if (GameWorld.isKeyPressed(4, true) || GameWorld.isKeyPressed(9, true) || task.params[0] < 0) {
                    remove(task);
                    if (task.params[0] >= 0) {
                        GameWorld.clearKeys();
                    }

                    PlayerCharacter.lastText = null;
                } else {
                    task.params[0] -= GameWorld.frameTime > 75L ? GameWorld.frameTime : 75L;
                }
                break;

            case 5:
                // Battle choice. The first branch runs when the battle is not in progress, the
                // player is not the leader of a team whose teamState is non-zero, and sceneMode is
                // not 1. It enters with ui_parameter "1|id" and copies the package cache from
                // resourceCache; spawn 7, for example, stores "1|7". Otherwise a joinable battle
                // is entered with "0|id", and a battle that is not joinable just closes the task.
                int spawnId = task.params[0];
                if (!GameWorld.battleEntries[task.params[0]].inProgress
                        && (!GameWorld.inTeam || GameWorld.teamState == 0 || !GameWorld.teamLeader)
                        && GameWorld.sceneMode != 1) {
                    GameScreen.settleBattle();

                    if (GameWorld.player.profile.getStat(23) == 0) {
                        GameWorld.player.profile.adjustHp(1);
                    }

                    Settings.setObject("ui_parameter", new StringBuffer().append("1|").
                            append(spawnId).toString());
                    Settings.setObject("_packageCache", (byte[]) GameWorld.resourceCache.get("m.d"));
                    ResourceLoader.releaseResource(null, 0);
                    ResourceLoader.load("ui_battle1", true);
                    GameWorld.sceneChanging = true;
                } else if (!GameWorld.battleEntries[task.params[0]].joinable) {
                    remove(task);
                    break;
                } else {
                    if (GameWorld.player.profile.getStat(23) == 0) {
                        GameWorld.player.profile.adjustHp(1);
                    }

                    Settings.setObject("ui_parameter",
                            new StringBuffer().append("0|").append(spawnId).toString());
                    ResourceLoader.releaseResource(null, 0);
                    ResourceLoader.load("ui_battle1", true);
                    GameWorld.sceneChanging = true;
                }

                remove(task);
                break;

            case 6:
                int action = -1;
                // NPC talk step. A pending auto-confirm or confirm key 4 or 9 counts as action 0;
                // key 10 counts as action 1, which only closes the task.
                if (task.pendingCount > 0) {
                    action = 0;
                    task.pendingCount = 0;
                } else if (GameWorld.isKeyPressed(4, true) || GameWorld.isKeyPressed(9, true)) {
                    action = 0;
                } else if (GameWorld.isKeyPressed(10, true)) {
                    action = 1;
                }

                if (action == 0) {
                    remove(task);
                    // On confirmation, a non-zero pendingTime replaces lastTime.
                    if (GameWorld.pendingTime != 0L) {
                        GameWorld.lastTime = GameWorld.pendingTime;
                    }

                    GameWorld.clearKeys();
                    GameWorld.talkNpcId = task.params[1];
                    Monster2 m = GameWorld.findNpc(GameWorld.talkNpcId);
                    // For a paused NPC, a value with code 23 is requested for the same id.
                    if (m != null && m.paused) {
                        GameScreen.requestValue(task.params[1], (short) 23);
                    }
                } else if (action == 1) {
                    remove(task);
                    GameWorld.clearKeys();
                }
                break;

            case 7:
                // Gather prompt. Confirming with a margin of 0 in params[3] only closes the
                // prompt. Otherwise a type 9 progress task is queued over the same area, then
                // request 95 goes out with the node id. gathering is set to false here, and case 9
                // waits until it turns true.
                if (GameWorld.isKeyPressed(4, true) || GameWorld.isKeyPressed(9, true)) {
                    remove(task);
                    GameWorld.clearKeys();
                    if (task.params[3] != 0) {
                        UiTask progressTask = new UiTask(9, 2, 0);
                        progressTask.params[0] = 0;
                        progressTask.params[1] = 0;
                        progressTask.texts = new String[]{"正在采集......", ""};
                        progressTask.setBounds(task.bounds[0], task.bounds[1],
                                task.bounds[2], task.bounds[3]);
                        enqueue(progressTask);

                        GameWorld.gatherId = task.params[0];
                        GameWorld.gatherWithGame = task.params[1] == 1;
                        // requestSerial keeps whatever sendRequest returned for this request.
                        progressTask.requestSerial = GameWorld.sendRequest((short) 95,
                                new Object[]{new Integer(task.params[0])}, false, false);
                        GameWorld.gathering = false;
                    }
                } else if (GameWorld.isKeyPressed(10, true)) {
                    remove(task);
                    GameWorld.clearKeys();
                }
                break;

            case 8:
                // Same-map warp. On the sixth update, when params[2] is 5, the path is cleared and
                // the player is placed at the tile coordinates shifted by the tile bits; tile 3
                // with tileShiftX 4 gives x 48. The task closes on the eleventh update, when the
                // count drops below 0.
                if (task.params[2] == 5) {
                    GameWorld.pathX = -1;
                    GameWorld.pathY = -1;
                    GameWorld.path = null;
                    GameWorld.player.x = (short) (task.params[0] << GameWorld.tileShiftX);
                    GameWorld.player.y = (short) (task.params[1] << GameWorld.tileShiftY);
                    GameWorld.centerCamera();
                }

                task.params[2]--;
                if (task.params[2] < 0) {
                    remove(task);
                }
                break;

            case 9:
                // Progress. Time adds up by at least 75 ms per update and is shown as a percentage
                // of 5000 ms, capped at 100, so 2500 ms shows 50%. Past 5000 ms request 97 is sent
                // and column 6 of each matching gather node is set to 0.
                if (GameWorld.gathering) {
                    task.params[0] += GameWorld.frameTime > 75L ? GameWorld.frameTime : 75L;
                    int pct = task.params[0] * 100 / 5000;
                    if (pct > 100) {
                        pct = 100;
                    }
                    task.texts[1] = new StringBuffer().append("").append(pct).append("%").toString();

                    if (task.params[0] > 5000) {
                        GameWorld.sendRequest((short) 97, new Object[]{
                                new Integer(GameWorld.gatherId), new Integer(500)
                        }, false, false);

                        for (int i = 0; i < GameWorld.gatherNodes.length; i++) {
                            if (GameWorld.gatherNodes[i][0] == GameWorld.gatherId) {
                                GameWorld.gatherNodes[i][6] = 0;
                            }
                        }

                        remove(task);
                        GameWorld.clearKeys();
                    }
                } else if (task.params[1] == 1) {
                    if (GameWorld.anyKeyPressed()) {
                        remove(task);
                        GameWorld.clearKeys();
                    }
                } else {
                    return 0;
                }
                break;

            case 10:
                // Timed choice. params[5] counts down by at least 75 per update. Key 18 or expiry
                // selects choice 1, which sends request 63 with a fixed text and the id in
                // params[4]. Key 20 selects choice 0, which sends request 64 with that id and the
                // player's level.
                if (GameWorld.frameTime < 75L) {
                    task.params[5] -= 75;
                } else {
                    task.params[5] -= GameWorld.frameTime;
                }

                int choice = -1;
                if (GameWorld.isKeyPressed(18, true) || task.params[5] < 0) {
                    choice = 1;
                } else if (GameWorld.isKeyPressed(20, true)) {
                    choice = 0;
                }

                if (choice == 0) {
                    GameWorld.sendRequest((short) 64, new Object[]{
                            new Integer(task.params[4]),
                            new Short(GameWorld.player.profile.level)
                    }, false, false);
                    remove(task);
                    GameWorld.clearKeys();
                } else if (choice == 1) {
                    remove(task);
                    GameWorld.clearKeys();
                    GameWorld.sendRequest((short) 63, new Object[]{
                            new Byte((byte) 0),
                            "\u62d2\u7edd\u51b3\u6597",
                            new Integer(task.params[4])
                    }, false, false);
                }
                break;

            case 11:
                // Team prompt. On timeout, request 41 goes out with byte 1 and a fixed text. Keys
                // 12 and 13 answer 0 and 1 directly, keys 2 and 3 toggle the highlighted answer in
                // params[1] between 0 and 1, and key 4 submits it. Answer 0 sends byte 0 and also
                // resets the selection and the player's busy flag.
                if (GameWorld.frameTime < 75L) {
                    task.params[0] -= 75;
                } else {
                    task.params[0] -= GameWorld.frameTime;
                }

                if (task.params[0] < 0) {
                    GameWorld.sendRequest((short) 41, new Object[]{
                            new Integer(GameWorld.teamId), new Byte((byte) 1), "\u65e0\u54cd\u5e94"
                    }, false, false);
                    remove(task);
                    GameWorld.clearKeys();
                } else {
                    int answer = -1;
                    if (GameWorld.isKeyPressed(12, true)) {
                        answer = 0;
                    } else if (GameWorld.isKeyPressed(13, true)) {
                        answer = 1;
                    } else if (GameWorld.isKeyPressed(2, true) || GameWorld.isKeyPressed(3, true)) {
                        task.params[1] = 1 - task.params[1];
                    } else if (GameWorld.isKeyPressed(4, true)) {
                        answer = task.params[1];
                    }

                    if (answer == 0) {
                        GameWorld.sendRequest((short) 41, new Object[]{
                                new Integer(GameWorld.teamId), new Byte((byte) 0), ""
                        }, false, false);
                        GameWorld.resetSelection();
                        GameWorld.player.busy = false;
                        remove(task);
                        GameWorld.clearKeys();
                    } else if (answer == 1) {
                        GameWorld.sendRequest((short) 41, new Object[]{
                                new Integer(GameWorld.teamId), new Byte((byte) 1), ""
                        }, false, false);
                        remove(task);
                        GameWorld.clearKeys();
                    }
                }
                break;

            case 12:
                // Phase 0 builds the input form once and sets params[0] to 1. The task then waits
                // until GameWorld.inputDone turns true.
                if (task.params[0] == 0) {
                    task.params[0] = 1;
                    GameWorld.inputDone = false;
                    GameScreen inputScreen = new GameScreen((byte) 12, null);
                    GameScreen.chatMode = task.texts[0];
                    inputScreen.chatForm = new Form(GameScreen.chatMode);
                    inputScreen.chatForm.append(new TextField("\u8bf7\u8f93\u5165:", null, 200, TextField.ANY));
                    inputScreen.chatForm.addCommand(new Command("\u5b8c\u6210", Command.ITEM, 0));
                    inputScreen.chatForm.addCommand(new Command("\u8fd4\u56de", Command.BACK, 0));
                    inputScreen.chatForm.setCommandListener(inputScreen);
                    GameWorld.inputText = "";
                    GameWorld.display.setCurrent(inputScreen.chatForm);
                } else if (GameWorld.inputDone) {
                    remove(task);
                }
                break;

            case 13:
                // Quest offer. A missing quest closes the task. A status text that is null or the
                // literal "null" triggers a load first.
                LoadableItem questItem = GameWorld.getQuest((short) task.params[0], false);
                if (questItem == null) {
                    remove(task);
                    break;
                }

                if (questItem.statusText == null || questItem.statusText.equals("null")) {
                    questItem.load();
                }

                // params[1] holds the creation time in whole seconds, so the offer becomes
                // acceptable once the clock passes the start of the next second, within one second
                // of creation.
                boolean isReady = System.currentTimeMillis() >
                        1000L + task.params[1] * 1000L;
                String displayText = new StringBuffer().append("<cff0000>").append(questItem.title)
                        .append("</c>\n").append(questItem.statusText).toString();

                // maxLines is the number of small-font lines that fit in the screen height minus
                // 20, less one, and each page shows maxLines - 1 lines. A height of 320 with font
                // height 15 gives maxLines 19 and 18 lines per page.
                int maxLines = (GameWorld.screenHeight - 20) / GameScreen.smallFontHeight - 1;
                String[] lines = TextUtil.wrapText(displayText,
                        GameWorld.screenWidth - 8 - 10, GameScreen.smallFont);
                int totalLines = lines.length;

                if (GameWorld.isKeyPressed(0, true)) {
                    if (task.params[2] > 0) {
                        task.params[2] -= maxLines;
                        if (task.params[2] < 0) {
                            task.params[2] = 0;
                        }
                    }
                } else if (GameWorld.isKeyPressed(1, true)) {
                    // Paging down moves the top line by one page but clamps it to totalLines -
                    // maxLines + 1. With 40 lines and maxLines 19, the top goes 0, 18, then 22
                    // rather than 36. Paging up subtracts a full maxLines and stops at 0.
                    if (task.params[2] + maxLines - 1 < totalLines) {
                        task.params[2] += maxLines - 1;
                        if (task.params[2] + maxLines - 1 > totalLines) {
                            task.params[2] = totalLines - maxLines + 1;
                        }
                    }
                }

                // Largest top-line value. draw compares it with params[2] to decide which scroll
                // arrows to show.
                task.params[3] = totalLines - maxLines + 1;
                task.texts[0] = "";

                // texts[0] is rebuilt each update from the current page, so the text draw shows
                // always follows the cursor.
                for (int i = task.params[2]; i < task.params[2] + maxLines - 1 && i < totalLines; i++) {
                    if (task.texts[0].length() > 0) {
                        task.texts[0] = new StringBuffer().append(task.texts[0]).append("\n").toString();
                    }
                    task.texts[0] = new StringBuffer().append(task.texts[0]).append(lines[i]).toString();
                }

                if (isReady) {
                    task.texts[0] = new StringBuffer().append(task.texts[0]).append("\n是否接受任务？").toString();
                }

                if (System.currentTimeMillis() > 1000L + task.params[1] * 1000L &&
                        GameWorld.isKeyPressed(9, true)) {
                    // Accepting records the request serial and quest index in pendingSerial and
                    // pendingTaskId, which keeps the NPC menu (type 16) in its waiting state.
                    if (GameWorld.addQuest(task.params[0], null, true)) {
                        GameWorld.addQuest(task.params[0], null, true);
                        pendingSerial = GameWorld.getQuestSerial((short) task.params[0]);
                        pendingTaskId = questItem.index;
                        GameWorld.clearKeys();
                        remove(task);
                    } else {
                        // When addQuest refuses, the offer closes and a 5-second toast is queued.
                        remove(task);
                        showToast("\u5f53\u524d\u6700\u591a\u53ef\u4ee5\u63a520\u4e2a\u4efb\u52a1\u3002",
                                (byte) 5);
                    }
                }

                if (GameWorld.isKeyPressed(10, true)) {
                    GameWorld.clearKeys();
                    remove(task);
                }
                break;

            case 14:
                // Any key closes this prompt. Keys are not cleared here, so the same press can
                // still reach later code in this frame.
                if (GameWorld.anyKeyPressed()) {
                    remove(task);
                }
                break;

            case 15:
                // Pending warp. The count drops by at least 75 ms per update. Once it is below 0
                // the player warps, unless they are a non-leading team member with teamState 1.
                // While the warp waits, each time the count falls below -4000 request 44 is resent
                // and the count resets to -1. After two resends params[4] reaches 2, and the
                // canvas timeout handler runs on each later update.
                task.params[0] -= GameWorld.frameTime > 75L ? GameWorld.frameTime : 75L;

                if (task.params[0] < 0 && (GameWorld.teamLeader || !GameWorld.inTeam || GameWorld.teamState != 1)) {
                    remove(task);
                    GameWorld.clearKeys();
                    GameWorld.player.setState((byte) 0);
                    showWarp((short) task.params[1], (short) task.params[2],
                            (short) task.params[3], true);
                } else if (task.params[4] >= 2) {
                    GameWorld.canvas.handleTimeout();
                } else {
                    if (task.params[0] < -4000) {
                        GameWorld.sendRequest((short) 44, new Object[]{
                                new Integer(GameWorld.teamId), new Integer(0), new Byte((byte) 0)
                        }, false, false);
                        task.params[0] = -1;
                        task.params[4]++;
                    }
                }
                break;

            case 16:
                // NPC quest menu. The NPC with id params[0] must still exist, because the result
                // is read without a check.
                Monster2 questGiver = GameWorld.findNpc(task.params[0]);

                if (pendingTaskId == questGiver.flags && pendingSerial != -1) {
                    if (GameWorld.isKeyPressed(10, true)) {
                        remove(task);
                        GameWorld.npcMenuOpen = false;
                    }
                    GameWorld.clearKeys();
                    break;
                }

                // Key 10 closes the menu and clears npcMenuOpen. Keys 0 and 1 move the cursor only
                // when the NPC has more than one quest.
                if (GameWorld.isKeyPressed(10, true)) {
                    remove(task);
                    GameWorld.npcMenuOpen = false;
                    GameWorld.clearKeys();
                    break;
                }

                if (questGiver.quests != null && questGiver.quests.size() > 1 &&
                        GameWorld.isKeyPressed(0, true)) {
                    if (task.params[1] > 0) {
                        task.params[1]--;
                    }
                    GameWorld.clearKeys();
                    break;
                }

                if (questGiver.quests != null && questGiver.quests.size() > 1 &&
                        GameWorld.isKeyPressed(1, true)) {
                    // params[1] is the menu cursor, kept within 0 to quests.length - 1.
                    if (task.params[1] < questGiver.getSortedQuests().length - 1) {
                        task.params[1]++;
                    }
                    GameWorld.clearKeys();
                    break;
                }

                // Without a confirm key the menu just waits for the next update.
                if (!GameWorld.isKeyPressed(4, true) && !GameWorld.isKeyPressed(9, true)) {
                    break;
                }

                GameWorld.clearKeys();
                LoadableItem[] quests = questGiver.getSortedQuests();
                // An empty sorted quest list closes the menu.
                if (quests.length == 0) {
                    remove(task);
                    break;
                }

                // States 1 and 3 select the quest, and 3 also marks this NPC as pending.
                // State 2 opens the offer. Any other state leaves the menu open.
                switch (quests[task.params[1]].state) {
                    case 1:
                    case 3:
                        remove(task);
                        // selectedQuestId takes the chosen quest's key. Returning task.flags here
                        // skips the shared return at the end but yields the same value.
                        GameWorld.selectedQuestId = quests[task.params[1]].key;
                        if (quests[task.params[1]].state == 3) {
                            pendingTaskId = questGiver.flags;
                        }
                        return task.flags;

                    case 2:
                        showTaskOffer(quests[task.params[1]].key);
                        remove(task);
                        return task.flags;

                    default:
                        return task.flags;
                }

            case 17:
                // Both times are cast to int, so the subtraction stays correct across int
                // wraparound. A notice older than 120000 ms (two minutes) is dropped without
                // loading its resource.
                int now = (int) System.currentTimeMillis();
                if (now - task.params[0] > 120000) {
                    remove(task);
                } else {
                    if (task.texts[1] != null) {
                        Settings.setObject("ui_parameter", task.texts[1]);
                    }
                    ResourceLoader.load(task.texts[0], true);
                    remove(task);
                }
                break;

            case 18:
                // The effect advances one step every second frame, so its 9 steps last about 18
                // frames.
                if (GameWorld.frameCount % 2L == 0L) {
                    task.params[0]++;
                }
                if (task.params[0] >= animFrames.length) {
                    remove(task);
                    GameWorld.clearKeys();
                }
                break;

            case 19:
                // Menu. A confirm key sends packet 258 with -1, the text at texts[selected * 2 +
                // 1] and the player's position; selection 2 sends texts[5]. The task is removed
                // even when building or sending the packet throws, and the menu still gets its
                // update call afterwards.
                if (task.items[0] != null) {
                    MenuItem menuItem = (MenuItem) task.items[0];
                    int selIdx = -1;

                    if (GameWorld.isKeyPressed(4, true) || GameWorld.isKeyPressed(9, true)) {
                        selIdx = menuItem.selected;
                        try {
                            Packet packet = new Packet((short) 258);
                            packet.writeInt(-1);
                            packet.writeString(task.texts[selIdx * 2 + 1]);
                            packet.writeShort((short) GameWorld.player.x);
                            packet.writeShort((short) GameWorld.player.y);
                            packet.finish();
                            GameScreen.sendPacket(packet);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        remove(task);
                    } else if (GameWorld.isKeyPressed(10, true)) {
                        remove(task);
                    }

                    menuItem.update();
                }
                break;
        }

        return task.flags;
    }

    /**
     * Maps number keys to options: key i from 12 to 20 picks option i - 12, and key 11 picks
     * option 9. Each works only when the option count in params[0] is large enough; with 3
     * options, key 14 returns 2 and key 15 is ignored. Confirm keys 9 or 4 turn to the next page
     * while lines remain. Returns -1 when no option was picked.
     */
    public final int pollSelection() {
        for (int i = 11; i < 21; i++) {
            if (GameWorld.isKeyPressed(i, true)) {
                if (i > 11) {
                    if (params[0] >= i - 11) {
                        GameWorld.clearKeys();
                        return i - 12;
                    }
                } else if (params[0] >= 10) {
                    GameWorld.clearKeys();
                    return 9;
                }
            }
        }

        if ((GameWorld.isKeyPressed(9, true) || GameWorld.isKeyPressed(4, true)) && params[1] + params[2] < items.length) {
            params[1] += params[2];
            params[2] = getVisibleLineCount(this);
        }

        // Manual dialogs always clear keys. Placed dialogs keep the keys while any direction key 0
        // to 3 is held and clear them otherwise.
        if (manual) {
            GameWorld.clearKeys();
        } else if (GameWorld.isKeyPressed(0, false) || GameWorld.isKeyPressed(1, false)
                || GameWorld.isKeyPressed(2, false) || GameWorld.isKeyPressed(3, false)) {
            ;
        } else {
            GameWorld.clearKeys();
        }

        return -1;
    }

    /**
     * Paints only the head task, after resetting the clip to the whole screen so a clip left by
     * earlier drawing cannot cut it off.
     */
    public static final void drawTop(Graphics g) {
        if (queue.size() > 0) {
            UiTask task = (UiTask) queue.elementAt(0);
            g.setClip(0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
            task.draw(g);
        }
    }

    /**
     * Picks a look by type, but flags 3 overrides everything with a waiting box. Types 0, 5, 12
     * and 17 draw nothing here.
     */
    public final void draw(Graphics g) {
        int type = this.type;
        g.setFont(GameScreen.smallFont);

        if (flags == 3) {
            TextUtil.drawBox(g, -1, -1, new String[]{"请稍候..."}, null, null, 0);
        } else if (type == 19) {
            MenuItem menuItem = (MenuItem) items[0];
            if (menuItem != null) {
                menuItem.paint(g);
                TextUtil.drawSoftKeys(g, false, true);
            }
        } else if (type == 1) {
            PipSprite npcSprite = (PipSprite) items[0];
            String[] allLines = (String[]) items[1];
            int visibleCount = allLines.length - params[0];
            if (visibleCount > 4) {
                visibleCount = 4;
            }

            String[] visibleLines = new String[visibleCount];
            System.arraycopy(allLines, params[0], visibleLines, 0, visibleCount);
            TextUtil.drawBox(g, -2, -1, visibleLines, null, npcSprite, 4);
        } else if (type == 16) {
            // While an accepted quest from this NPC awaits its reply, only a waiting box is drawn.
            if (params[0] == pendingTaskId && pendingSerial != -1) {
                TextUtil.drawBox(g, -1, -1, new String[]{"请稍候..."}, null, null, 0);
            } else {
                Monster2 m = GameWorld.findNpc(params[0]);
                LoadableItem[] quests = m.getSortedQuests();
                String newSection = "新任务：\n";
                String currentSection = "现有任务：\n";
                boolean hasNew = false;
                boolean hasCurrent = false;

                // State 2 quests go into the first section; states 3 and 1 go into the second,
                // with a suffix added for 3. Other states are not listed, though the cursor index
                // params[1] still counts them. The row under the cursor gets a prefix starting
                // with & instead of the |-prefixed colour.
                for (int i = 0; i < quests.length; i++) {
                    String cursor = null;
                    if (i == params[1]) {
                        cursor = "&  <cdf0025>";
                    }

                    String tag = quests[i].repeatable ? "(循环)" : "";
                    if (quests[i].state == 2) {
                        if (cursor == null) {
                            cursor = "|  <c009600>";
                        }
                        newSection = new StringBuffer().append(newSection).append(cursor)
                                .append("! ").append(quests[i].title).append(tag).
                                append("</c>\n").toString();
                        hasNew = true;
                    }

                    if (quests[i].state == 3) {
                        if (cursor == null) {
                            cursor = "|  <c4C80CE>";
                        }
                        currentSection = new StringBuffer().append(currentSection).append(cursor)
                                .append("? ").append(quests[i].title).append(tag)
                                .append("(完成)</c>\n").toString();
                        hasCurrent = true;
                    }

                    if (quests[i].state == 1) {
                        if (cursor == null) {
                            cursor = "|  <c888888>";
                        }
                        currentSection = new StringBuffer().append(currentSection).append(cursor)
                                .append("? ").append(quests[i].title).append(tag)
                                .append("</c>\n").toString();
                        hasCurrent = true;
                    }
                }

                String fullText = new StringBuffer().append(texts[0]).append("\n").toString();
                if (hasNew) {
                    fullText = new StringBuffer().append(fullText).append(newSection).toString();
                }
                if (hasCurrent) {
                    fullText = new StringBuffer().append(fullText).append(currentSection).toString();
                }

                PipSprite npcSprite = (PipSprite) items[0];
                // The wrap width leaves room for the width of the NPC sprite's frame 0, and
                // another 10 pixels are taken off before wrapping.
                int wrapWidth = GameWorld.screenWidth - 8 - npcSprite.getWidth(0) - 4;
                String[] lines = TextUtil.wrapText(fullText, wrapWidth - 10, GameScreen.smallFont);
                TextUtil.drawBox(g, -1, -1, lines, null, npcSprite, 3);
            }
        } else if (type == 2 || type == 3) {
            Object[] source = items;
            // Copies the params[2] lines starting at params[1]. The last page of a type 3 dialog
            // uses style 0; every other page uses style 4.
            Object[] visible = new Object[params[2]];
            System.arraycopy(source, params[1], visible, 0, params[2]);
            int style = 4;

            if (type == 3 && params[1] + params[2] >= source.length) {
                style = 0;
            }
            TextUtil.drawBox(g, -1, -1, visible, null, null, style);
        } else if (type == 4) {
            g.setFont(GameScreen.smallFont);
            Vector lines = new Vector();
            boolean hasNotification = false;
            boolean hasSpecial = false;

            // Only int[] codes 15 to 30 and 41 upward are listed. Codes 15, 26 and 41 blink red
            // every 5 frames. Code 16 adds a $ marker with the digit count, so value 250 gives
            // ":$3 250". Code 21 only adds the energy line at the end, and every other code shows
            // name:value.
            for (int i = 0; i < items.length; i++) {
                if (items[i] instanceof int[]) {
                    int[] entry = (int[]) items[i];
                    if (entry[0] >= 15 && entry[0] <= 30 || entry[0] >= 41) {
                        switch (entry[0]) {
                            case 15:
                                String levelUp = new StringBuffer().append("恭喜你升到").
                                        append(GameWorld.player.profile.level).append("级!").toString();
                                if (GameWorld.frameCount / 5L % 2L != 0L) {
                                    lines.addElement(new StringBuffer().append("<cff0000>").
                                            append(levelUp).append("</c>").toString());
                                } else {
                                    lines.addElement(levelUp);
                                }
                                break;

                            case 16:
                                String expText = new StringBuffer().append(PlayerCharacter.attributeNames[entry[0]]).
                                        append(":$").append(String.valueOf(entry[1]).length()).append(" ").
                                        append(entry[1]).toString();
                                lines.addElement(expText);
                                hasNotification = true;
                                break;

                            case 21:
                                hasSpecial = true;
                                break;

                            case 26:
                                String itemText;
                                if (PlayerCharacter.lastText != null && PlayerCharacter.lastText.length() > 0) {
                                    itemText = new StringBuffer().append("达到物品上限：").
                                            append(PlayerCharacter.lastText).toString();
                                } else {
                                    itemText = PlayerCharacter.attributeNames[entry[0]];
                                }

                                if (GameWorld.frameCount / 5L % 2L != 0L) {
                                    lines.addElement(new StringBuffer().append("<cff0000>").
                                            append(itemText).append("</c>").toString());
                                } else {
                                    lines.addElement(itemText);
                                }
                                break;

                            case 41:
                                String petLevelUp = new StringBuffer().append("恭喜你，宠物升到").
                                        append(GameWorld.player.pet.data.level).append("级!").toString();
                                if (GameWorld.frameCount / 5L % 2L != 0L) {
                                    lines.addElement(new StringBuffer().append("<cff0000>").
                                            append(petLevelUp).append("</c>").toString());
                                } else {
                                    lines.addElement(petLevelUp);
                                }
                                break;

                            default:
                                hasNotification = true;
                                String defaultText = new StringBuffer().append(PlayerCharacter.attributeNames[entry[0]]).
                                        append(":").append(entry[1]).toString();
                                lines.addElement(defaultText);
                        }
                    }
                } else if (items[i] instanceof String[]) {
                    hasNotification = true;
                    lines.addElement(((String[]) items[i])[0]);
                } else {
                    hasNotification = true;
                    lines.addElement(items[i]);
                }
            }

            // The header goes in front only when a gained value, a String[] or some other object
            // was listed.
            if (hasNotification) {
                lines.insertElementAt("获得:", 0);
            }

            if (hasSpecial) {
                lines.addElement(new StringBuffer().append("剩余元气:").
                        append(GameWorld.player.profile.vitalEnergy).toString());
            }

            if (lines.size() > 0) {
                Object[] lineArray = new Object[lines.size()];
                lines.copyInto(lineArray);
                TextUtil.drawBox(g, -1, 10, lineArray, null, null, 4);
            }
        } else if (type == 18) {
            // The frame drawn is animFrames[params[0]], offset from the player's world position
            // and moved into screen space by subtracting the camera.
            int baseX = GameWorld.player.x + animOffsetX[animFrames[params[0]]] - GameWorld.cameraX;
            int baseY = GameWorld.player.y + animOffsetY[animFrames[params[0]]] - GameWorld.cameraY;
            GameWorld.effectSprite.drawFrame(g, animFrames[params[0]], baseX, baseY, 36);

            if (animFrames[params[0]] >= 4) {
                GameWorld.effectSprite.drawFrame(g, 7, GameWorld.player.x + extraOffsetX - GameWorld.cameraX,
                        GameWorld.player.y + extraOffsetY - GameWorld.cameraY, 36);
            }
        } else if (type == 15) {
            String[] lines = TextUtil.wrapText(texts[0], GameWorld.screenWidth - 8 - 10, GameScreen.smallFont);
            TextUtil.drawBox(g, -1, -1, lines, null, null, 0);
        } else if (type == 6) {
            if (pendingCount == 1) {
                // no-op
            } else {
                TextUtil.drawBox(g, -1, -1, texts, null, null, 3);
            }
        } else if (type == 13) {
            // Style 3 once the offer can be accepted and 2 before, using the same one-second rule
            // as update.
            boolean canAccept = System.currentTimeMillis() > 1000L + params[1] * 1000L;
            int style = 2;
            if (canAccept) {
                style = 3;
            }

            String[] lines = TextUtil.wrapText(texts[0], GameWorld.screenWidth - 8 - 10, GameScreen.smallFont);
            int boxHeight = TextUtil.drawBox(g, -1, -1, lines, null, null, style);
            // boxBottom is the bottom of a vertically centred box of the returned height, less 3.
            // Frame 65 is drawn two arrow heights above it when lines come before the page; frame
            // 64 is drawn one height above it when lines follow.
            int boxBottom = GameWorld.screenHeight - (GameWorld.screenHeight - boxHeight) / 2 - 3;
            int arrowX = GameWorld.screenWidth / 2 - GameWorld.iconSprite.getWidth(65);
            int arrowH = GameWorld.iconSprite.getHeight(65);

            if (params[2] > 0) {
                GameWorld.iconSprite.drawFrame(g, 65, arrowX, boxBottom - arrowH * 2 - 1, 20);
            }
            if (params[2] < params[3]) {
                GameWorld.iconSprite.drawFrame(g, 64, arrowX, boxBottom - arrowH, 20);
            }
        } else if (type == 7) {
            Hashtable colorTable = new Hashtable();
            for (int i = 0; i < texts.length; i++) {
                // params[3] must lie in 0 to 4, the range showGatherPrompt produces.
                colorTable.put(new Integer(i), new Integer(highlightColors[params[3]]));
            }

            int style = 2;
            // Style 3 when gathering is possible, 2 when the skill margin is 0.
            if (params[3] != 0) {
                style = 3;
            }

            TextUtil.drawBox(g, -1, -1, texts, colorTable, null, style);
        } else if (type == 9) {
            int style = 0;
            // A params[1] of 1 switches the progress box to style 4.
            if (params[1] == 1) {
                style = 4;
            }
            TextUtil.drawBox(g, -1, -1, texts, null, null, style);
        } else if (type == 8) {
            String text = "传送中";
            // Appends 0 to 4 dots, changing every 5 frames.
            for (int i = 0; i < GameWorld.frameCount / 5L % 5L; i++) {
                text = new StringBuffer().append(text).append(".").toString();
            }
            TextUtil.drawBox(g, -1, -1, new String[]{text}, null, null, 0);
        } else if (type == 10) {
            TextUtil.drawChoice(g, texts, null, GameWorld.screenWidth - 50, -1, "7.否", "9.是");
        } else if (type == 11) {
            // params[1] is passed as the highlighted answer that keys 2 and 3 toggle.
            TextUtil.drawChoice(g, texts, null, GameWorld.screenWidth - 50, params[1], "1.是", "2.否");
        } else if (type == 14) {
            String text = "按任意键继续";
            // Appends 0 to 3 dots, changing every 6 frames.
            for (int i = 0; i < GameWorld.frameCount / 6L % 4L; i++) {
                text = new StringBuffer().append(text).append(".").toString();
            }
            TextUtil.drawBox(g, -1, -1, new String[]{text}, null, null, 4);
        }
    }

    /**
     * Removes the first queue element equal to the task, then runs onDismiss even if the task was
     * not queued.
     */
    public static final void remove(UiTask task) {
        queue.removeElement(task);
        onDismiss(task);
    }

    /**
     * Drops the head without running onDismiss; the queue must be non-empty.
     */
    public static final void removeTop() {
        queue.removeElement(queue.elementAt(0));
    }

    /**
     * Scans from the front, so it returns the task nearest to being shown, or null.
     */
    public static final UiTask findByType(int type) {
        for (int i = 0; i < queue.size(); i++) {
            UiTask task = (UiTask) queue.elementAt(i);
            if (task.type == type) {
                return task;
            }
        }
        return null;
    }

    /**
     * dialogResult is set to -2 and stays there until case 3 of update stores the chosen option
     * plus one.
     */
    public static final void showDialog(String text, int optionCount, int[] bounds) {
        GameWorld.player.setState((byte) 0);
        GameWorld.dialogResult = -2;
        UiTask dialog = createDialog(text, optionCount, bounds);
        enqueue(dialog);
    }

    /**
     * Builds a type 3 dialog: params[0] is the option count, params[1] the first shown line and
     * params[2] the page length.
     */
    public static final UiTask createDialog(String text, int optionCount, int[] bounds) {
        UiTask dialog = new UiTask(3, 3, 0);
        dialog.params[0] = optionCount;
        dialog.params[1] = 0;

        String[] lines = TextUtil.wrapText(text, GameWorld.dialogWidth - 8, GameScreen.smallFont);
        int optionNum = 1;

        for (int i = 0; i < lines.length; i++) {
            // A line of 3 or more characters that starts with the next expected number and a dot
            // gets a | marker and green colour, and every later line is coloured as well. The
            // lines "Pick", "1.Yes", "more", "2.No" become "Pick", "|<c009600>1.Yes</c>",
            // "<c009600>more</c>", "|<c009600>2.No</c>".
            if (lines[i].length() >= 3 && lines[i].startsWith(new StringBuffer().append(optionNum).append(".").toString())) {
                lines[i] = new StringBuffer().append("|<c009600>").append(lines[i]).append("</c>").toString();
                optionNum++;
            } else if (optionNum > 1) {
                lines[i] = new StringBuffer().append("<c009600>").append(lines[i]).append("</c>").toString();
            }
        }

        dialog.items = lines;
        dialog.params[2] = getVisibleLineCount(dialog);

        // Without bounds the dialog is manual and is never dismissed by distance.
        if (bounds != null) {
            dialog.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
        } else {
            dialog.manual = true;
        }

        return dialog;
    }

    /**
     * Decides how many lines from params[1] form a page so that option lines start on a fresh
     * page, and items must be a String[]. If the rest fits in lineLimit, it is all shown. If a
     * |-prefixed option line lies at or before the start, a full page is shown. Otherwise lines
     * are counted up to the first option line. With lineLimit 4, 10 lines and the first option at
     * index 6, start 0 gives 4, start 4 gives 2 and start 6 gives 4.
     */
    public static final int getVisibleLineCount(UiTask task) {
        int startIdx = task.params[1];
        String[] lines = (String[]) task.items;
        int maxLines = GameScreen.lineLimit;

        if (startIdx + maxLines >= lines.length) {
            return lines.length - startIdx;
        }

        boolean hasSelector = false;
        for (int i = 0; i <= startIdx; i++) {
            if (lines[i].startsWith("|")) {
                hasSelector = true;
                break;
            }
        }

        if (hasSelector) {
            return maxLines;
        }

        int visibleCount;
        for (visibleCount = 0; visibleCount < maxLines && visibleCount + startIdx < lines.length &&
                !lines[visibleCount + startIdx].startsWith("|"); visibleCount++) {
            ;
        }

        return visibleCount;
    }

    /**
     * A seconds value of 0 falls back to 3. params[0] holds the display time in milliseconds and
     * params[1] the first shown line.
     */
    public static final void showToast(String text, byte seconds) {
        UiTask toast = new UiTask(2, 3, 0);
        if (seconds == 0) {
            seconds = 3;
        }
        toast.params[0] = seconds * 1000;
        toast.params[1] = 0;
        toast.items = TextUtil.wrapText(text, GameWorld.dialogWidth - 8, GameScreen.smallFont);
        toast.params[2] = getVisibleLineCount(toast);
        enqueue(toast);
    }

    /**
     * Before adding, drops every queued task of strictly lower priority except type 17, stepping i
     * back after each removal so no element is skipped. A warp (priority 10) thus removes a queued
     * dialog (priority 2) but keeps a timed notice and any other priority-10 task. A second type 5
     * task is refused only when the scan reaches the first one, so lower-priority tasks ahead of
     * it are already gone.
     */
    public static final void enqueue(UiTask task) {
        if (queue.size() > 0) {
            byte priority = task.priority;

            for (int i = 0; i < queue.size(); i++) {
                UiTask queued = (UiTask) queue.elementAt(i);
                if (queued.type == 5 && task.type == 5) {
                    return;
                }
                if (queued.priority < priority && queued.type != 17) {
                    remove(queued);
                    i--;
                }
            }
        }

        // Types 18 and 4 jump to the front and become the next task updated; every other type
        // waits at the back.
        if (task.type == 18 || task.type == 4) {
            queue.insertElementAt(task, 0);
        } else {
            queue.addElement(task);
        }
    }

    /**
     * True when any queued task's priority is at least the given one, equal included. False for an
     * empty queue.
     */
    public static final boolean hasHigherPriority(UiTask task) {
        boolean hasHigher = false;

        if (queue.size() > 0) {
            byte priority = task.priority;
            for (int i = 0; i < queue.size(); i++) {
                UiTask queued = (UiTask) queue.elementAt(i);
                if (queued.priority >= priority) {
                    hasHigher = true;
                    break;
                }
            }
        }

        return hasHigher;
    }

    /**
     * params[3] carries animate as 1 or 0, which the warp case turns into keepPath when a target
     * tile is given.
     */
    public static final void showWarp(short mapId, short x, short y, boolean animate) {
        UiTask warp = new UiTask(0, 4, 0);
        warp.params[0] = mapId;
        warp.params[1] = x;
        warp.params[2] = y;
        warp.params[3] = animate ? 1 : 0;
        enqueue(warp);
    }

    public static final void showInputForm(String prompt, byte maxLength, boolean confirm) {
        UiTask input = new UiTask(12, 1, 1);
        input.params[0] = 0;
        input.texts[0] = prompt;
        enqueue(input);
    }

    /**
     * npcId 0 uses the player's sprite with params[1] set to 9. A found NPC adds its name header
     * and bounds. An unknown NPC leaves no sprite, so the text is wrapped wider. style replaces
     * flags: 0 makes the box subject to the off-screen check, and 3 shows only a waiting box.
     */
    public static final void showTaskInfo(int npcId, String message, int style) {
        GameWorld.player.setState((byte) 0);
        UiTask task = new UiTask(1, 2, 0);
        task.flags = (byte) style;
        task.params[0] = 0;
        task.items = new Object[2];

        if (npcId == 0) {
            task.items[0] = GameWorld.player.sprite;
            task.params[1] = 9;
        } else {
            Monster2 npc = GameWorld.findNpc(npcId);
            if (npc != null) {
                task.items[0] = npc.sprite;
                task.params[1] = npc.spriteId;
                message = new StringBuffer().append(npc.name).append(" : \n").append(message).toString();
                int[] rect = GameWorld.getNpcBounds(npc);
                task.setBounds(rect[0], rect[1], rect[2], rect[3]);
            } else {
                task.items[0] = null;
            }
        }

        if (task.items[0] == null) {
            task.items[1] = TextUtil.wrapText(message, GameWorld.dialogWidth - 8 - 4, GameScreen.smallFont);
        } else {
            task.items[1] = TextUtil.wrapText(message, GameWorld.dialogWidth - 8 -
                    ((PipSprite) task.items[0]).getWidth(0) - 4, GameScreen.smallFont);
        }

        enqueue(task);
    }

    /**
     * params[1] is the creation time in whole seconds for the acceptance delay. texts[0] is filled
     * in on each update.
     */
    public static final void showTaskOffer(short taskId) {
        GameWorld.player.setState((byte) 0);
        UiTask offer = new UiTask(13, 4, 1);
        offer.params[0] = taskId;
        offer.params[1] = (int) (System.currentTimeMillis() / 1000L);
        offer.texts[0] = "";
        enqueue(offer);
    }

    /**
     * A node whose column 4 is 2 is a pickup and gets margin 2. Otherwise the margin is the
     * levelForExp result minus the node's column 3, plus one, clamped to 0 to 4. Level 5 against 3
     * gives 3; level 2 against 3 gives 0, which adds a second line and blocks gathering.
     */
    public static final void showGatherPrompt(int nodeIndex) {
        GameWorld.player.setState((byte) 0);
        UiTask prompt = new UiTask(7, 4, 0);
        prompt.params[0] = GameWorld.gatherNodes[nodeIndex][0];
        prompt.params[1] = GameWorld.gatherNodes[nodeIndex][5];
        prompt.params[2] = GameWorld.gatherNodes[nodeIndex][7];

        if (GameWorld.gatherNodes[nodeIndex][4] == 2) {
            prompt.params[3] = 2;
        } else {
            int margin = PlayerCharacter.levelForExp(GameWorld.player.profile.lifeSkillPoints[0]) -
                    GameWorld.gatherNodes[nodeIndex][3] + 1;
            if (margin < 0) {
                margin = 0;
            }
            if (margin > 4) {
                margin = 4;
            }
            prompt.params[3] = margin;
        }

        int[] rect = GameWorld.getNodeBounds(nodeIndex);
        prompt.setBounds(rect[0], rect[1], rect[2], rect[3]);

        String itemName = "";
        String question = "";

        if (GameWorld.gatherNodes[nodeIndex][4] == 2) {
            question = new StringBuffer().append("拾取").append(GameWorld.gatherNames[nodeIndex]).append("？").toString();
        } else {
            // The item label is looked up by the byte in params[2]; a missing entry leaves the
            // name empty.
            ActionTable action = (ActionTable) Item2.templates.get(new Byte((byte) prompt.params[2]));
            itemName = "";
            if (action != null) {
                itemName = action.label;
            }
            question = new StringBuffer().append(prompt.params[3] == 0 ? "资源 " : "采集资源 ").
                    append(itemName).append(prompt.params[3] == 0 ? "" : "？").
                    append(prompt.params[1] == 0 ? "" : "(需要玩游戏)").
                    append(prompt.params[3] == 0 ? "\n技能等级不够" : "").toString();
        }

        prompt.texts = TextUtil.wrapText(question, GameWorld.dialogWidth - 8, GameScreen.smallFont);
        enqueue(prompt);
    }

    /**
     * Queues a battle choice only for an existing, joinable entry; enqueue refuses a second one.
     */
    public static final void queueBattle(int spawnId) {
        if (GameWorld.battleEntries[spawnId] != null && GameWorld.battleEntries[spawnId].joinable) {
            UiTask choice = new UiTask(5, 1, 0);
            choice.params[0] = spawnId;
            enqueue(choice);
        }
    }

    /**
     * params[0] keeps the creation time as an int for the two-minute check in update.
     */
    public static final void showTimedNotice(String resource, String parameter) {
        UiTask notice = new UiTask(17, 1, 2);
        notice.texts[0] = resource;
        notice.texts[1] = parameter;
        notice.params[0] = (int) System.currentTimeMillis();
        enqueue(notice);
    }

    /**
     * questState 1 to 3 map to the same state, and anything else maps to 2. Returns false if
     * the NPC already has a quest in that state, and true when the NPC is not found.
     */
    public static final boolean canAct(int npcId, int questState) {
        int state = 2;
        switch (questState) {
            case 1:
                state = 1;
                break;
            case 2:
                state = 2;
                break;
            case 3:
                state = 3;
        }

        Monster2 npc = GameWorld.findNpc(npcId);
        if (npc != null) {
            LoadableItem[] quests = npc.getSortedQuests();
            for (int i = 0; i < quests.length; i++) {
                if (quests[i].state == state) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Nothing is queued while a packet is pending. params[1] holds npc.flags, which onDismiss and
     * update pass to findNpc. The NPC's own dialogue, when present, replaces text and clears
     * targeting. npcType 2 and 3 add one label built from the first two characters of the name,
     * which must be at least that long.
     */
    public static final void showTaskStep(Monster2 npc, String text) {
        if (GameScreen.pendingPacket != null) {
            return;
        }

        GameWorld.player.setState((byte) 0);
        UiTask step = new UiTask(6, 2, 0);
        step.params[0] = npc.npcType;
        step.params[1] = npc.flags;
        npc.flagged = true;

        int[] rect = GameWorld.getNpcBounds(npc);
        step.setBounds(rect[0], rect[1], rect[2], rect[3]);

        String message = text;
        if (npc.dialogue != null) {
            message = npc.dialogue;
            npc.targeting = false;
        }

        step.texts = TextUtil.wrapText(message, GameWorld.dialogWidth - 8, GameScreen.smallFont);

        switch (npc.npcType) {
            case 0:
                // No extra items
                break;

            case 2:
            case 3:
                step.items = new String[1];
                step.items[0] = new StringBuffer().append(npc.name.substring(0, 2)).
                        append("技能学习").toString();
        }

        enqueue(step);
        // Set after enqueue on the same task object, so the first update still sees it.
        if (npc.npcType == 0 && !npc.paused) {
            step.pendingCount = 1;
        }
    }

    /**
     * Type 15 pending warp. params[0] is the countdown in milliseconds, params[1] to params[3] the
     * map and position handed to showWarp, and params[4] the resend count, starting at 0.
     */
    public static final void showAlert(int countdown, int mapId, int x, int y, String text) {
        GameWorld.player.setMode((byte) 0, true);
        GameWorld.player.pendingText = null;
        UiTask alert = new UiTask(15, 5, 1);
        alert.params[0] = countdown;
        alert.params[1] = mapId;
        alert.params[2] = x;
        alert.params[3] = y;
        alert.params[4] = 0;
        alert.texts[0] = text;
        enqueue(alert);
    }

    /**
     * Drops every queued task of the given type through remove(), so onDismiss runs for each.
     */
    public static final void cancel(short type) {
        // Walks from the back, so removing an element does not shift the ones still to be visited.
        for (int i = queue.size() - 1; i >= 0; i--) {
            UiTask task = (UiTask) queue.elementAt(i);
            if (task.type == type) {
                remove(task);
            }
        }
    }
}
