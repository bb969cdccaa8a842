/*
 * Static game logic that works on state held in GameCanvas: screen flow, the enter, update and
 * draw handlers of each screen for the menus and the mini-games, the save record, and layout
 * scripts. Screen changes are only queued: queueSetScreen, queuePushScreen, queueRestoreScreen and
 * queueFinishScreen store screenCommand and commandScreen, and most of them also raise needsReset.
 * runPendingCommand later applies the command, and pushScreen calls enterState to set the new
 * screen up. Update handlers read needsReset and resetFlag to rebuild their round, poll keys, and
 * set answerResult to 1 or -1; screen 9 then scores the round and screen 10 ends it. Persistent
 * progress is kept at fixed offsets of the byte array GameCanvas.buffer, which syncSaveRecord
 * writes to or reads from the record store "BC4".
 */
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameEngine {
    /**
     * Zeroes every countdown in times and clears the matching isHeld flag, so afterwards
     * isTimerExpired reports every slot as expired. isHeld must be at least as long as times,
     * because the loop indexes both arrays by the length of times.
     */
    public static void resetTimers() {
        for (int i = 0; i < GameCanvas.times.length; i++) {
            GameCanvas.times[i] = 0;
            GameCanvas.isHeld[i] = false;
        }
    }

    /**
     * Input for the help list of screen 58. The cursor runs over keyMap.length + 6 rows. There is
     * one row per keyMap group, and in it cursorOffset picks one (key, value) pair. Six extra
     * entries follow, at keyMap.length to keyMap.length + 5, and they have no pairs. Up and down
     * walk pair by pair and wrap between the last extra entry and row 0. The scroll keys move
     * scrollOffset through the wrapped body text that drawHelpScreen shows.
     */
    public static void navigateMenu() {
        // Any released key sets clipLevel to 2, the same step the other update handlers take on
        // input.
        if (GameCanvas.findFirstReleased() != -1) {
            GameCanvas.clipLevel = 2;
        }
        // Releasing key 19 leaves the list through queueRestoreScreen, and cellShiftX is cleared
        // so that the screen below draws its cells unshifted.
        if (GameCanvas.isKeyReleased(19)) {
            queueRestoreScreen();
            GameCanvas.cellShiftX = 0;
            return;
        }
        // While cursorFrozen is 1 the cursor stays, but the scroll keys below still work.
        if (GameCanvas.cursorFrozen != 1) {
            // Keys 10 and 3 move up and keys 12 and 4 move down. A press in either direction also
            // resets currentSlot to 0.
            if (GameCanvas.isKeyJustPressed(10)
                    || GameCanvas.isKeyJustPressed(3) || GameCanvas.isKeyJustPressed(12)
                        || GameCanvas.isKeyJustPressed(4)) {
                GameCanvas.currentSlot = 0;
            }
            if (GameCanvas.isKeyJustPressed(10)
                || GameCanvas.isKeyJustPressed(3) || GameCanvas.isKeyJustPressed(12)
                    || GameCanvas.isKeyJustPressed(4)) {
                if (GameCanvas.isKeyJustPressed(10)
                        || GameCanvas.isKeyJustPressed(3)) {
                    // move up, wrapping to the extra entries past the key map
                    if (GameCanvas.cursorOffset > 0) {
                        GameCanvas.cursorOffset--;
                    } else {
                        // On the first pair of a row the cursor goes to the previous row. From row
                        // 0 it wraps to the last extra entry, keyMap.length + 5.
                        int i = GameCanvas.keyMap.length;
                        if (GameCanvas.cursorIndex == 0) {
                            GameCanvas.cursorIndex = i + 5;
                        } else {
                            GameCanvas.cursorIndex--;
                        }
                        // Entering a keyMap row from below lands on its last pair. cursorOffset is
                        // 0 at this point, so (0 + j - 1) % j gives j - 1. Example: a row of 8
                        // ints holds j = 4 pairs, and the cursor lands on pair 3. When the step
                        // lands on an extra entry, cursorOffset is left at 0.
                        if (GameCanvas.cursorIndex < GameCanvas.keyMap.length) {
                            int j = GameCanvas.keyMap[GameCanvas.cursorIndex].length / 2;
                            GameCanvas.cursorOffset += j - 1;
                            GameCanvas.cursorOffset %= j;
                        }
                    }
                    // Every cursor move plays clip 15 and scrolls the body back to its first line,
                    // because a new entry brings a new text.
                    playSound(15);
                    GameCanvas.scrollOffset = 0;
                } else if (GameCanvas.isKeyJustPressed(12)
                        || GameCanvas.isKeyJustPressed(4)) {
                    // Down from the last extra entry wraps to row 0, and cursorOffset is left as
                    // it is.
                    if (GameCanvas.cursorIndex == GameCanvas.keyMap.length + 5) {
                        GameCanvas.cursorIndex = 0;
                    } else if (GameCanvas.cursorIndex >= GameCanvas.keyMap.length) {
                        // Within the extra entries, each step down moves one entry and keeps
                        // cursorOffset at 0.
                        GameCanvas.cursorOffset = 0;
                        GameCanvas.cursorIndex++;
                    } else {
                        // Inside a keyMap row the cursor steps through the pairs. Past the last
                        // pair it goes to the first pair of the next row. From the last row, where
                        // (cursorIndex + 1) % keyMap.length is 0, it goes to the first extra
                        // entry, keyMap.length. Example with 7 rows: from row 6 the cursor goes to
                        // entry 7.
                        if (GameCanvas.cursorOffset < GameCanvas.keyMap[GameCanvas.cursorIndex].length / 2 - 1) {
                            GameCanvas.cursorOffset++;
                        } else {
                            int i = GameCanvas.keyMap.length;
                            GameCanvas.cursorOffset = 0;
                            if ((GameCanvas.cursorIndex + 1) % i == 0) {
                                GameCanvas.cursorIndex = i;
                            } else {
                                GameCanvas.cursorIndex = (GameCanvas.cursorIndex + 1) % i;
                            }
                        }
                    }
                    playSound(15);
                    GameCanvas.scrollOffset = 0;
                }
            }
        }
        if (GameCanvas.isKeyJustPressed(14) || GameCanvas.isKeyJustPressed(2)) {
            // Scrolling down is allowed while lines remain below the seven shown. scrollLimit
            // holds the line count that drawHelpScreen got from wrapText. Example: a body of 10
            // lines allows scrollOffset 0 to 3.
            if (GameCanvas.scrollLimit - 7 - GameCanvas.scrollOffset > 0) {
                playSound(15);
                GameCanvas.scrollOffset++;
            }
        }
        if (GameCanvas.isKeyJustPressed(8) || GameCanvas.isKeyJustPressed(1)) {
            // Scrolling up stops at the first line.
            if (GameCanvas.scrollOffset > 0) {
                playSound(15);
                GameCanvas.scrollOffset--;
            }
        }
        // On a keyMap row the selected value is the second int of the chosen pair. Extra entries
        // leave selectedValue as it was, and the text getters then choose their fixed strings by
        // the row alone.
        if (GameCanvas.cursorIndex < GameCanvas.keyMap.length) {
            GameCanvas.selectedValue = GameCanvas.keyMap[GameCanvas.cursorIndex][(GameCanvas.cursorOffset << 1) + 1];
        }
        // Layout 21 gets its per-frame update, and the animations of its type 205 records advance
        // by the frame time.
        GameCanvas.update(true, 21);
        advanceLayout(21, GameCanvas.frameMs);
    }

    /**
     * The game list and how to play (screen 58): the entry's name (getCurrentItemText), its
     * heading (getHelpHeading), its text (getHelpBody) in lines scrolled by scrollOffset, seven
     * at a time (scrollLimit counts them for navigateMenu), and "n/31". The text getters read the
     * entry by their own names of the cursor: the row, and for a game its phase, or in the last
     * row its place in the row.
     */
    public static void drawHelpScreen() {
        drawLayout(21);
        // The cursor is copied into the fields the text getters read: itemIndex for getHelpHeading
        // and menuItemIndex for getHelpBody. selectedValue goes into statusBase and offsetA, and
        // cursorOffset into statusVariant and offsetB.
        GameCanvas.itemIndex = GameCanvas.menuItemIndex = GameCanvas.cursorIndex;
        GameCanvas.offsetA = GameCanvas.statusBase = GameCanvas.selectedValue;
        GameCanvas.offsetB = GameCanvas.statusVariant = GameCanvas.cursorOffset;
        drawAlignedText(getCurrentItemText(), 64, 4, 0x11);
        drawAlignedText(getHelpHeading(), 64, 18, 0x12);
        String text = getHelpBody();
        // wrapText returns the line count at index 0, then a start offset and an end offset into
        // text for each line. The body is wrapped to a width of 116 pixels.
        int[] lines = GameCanvas.actors[0].wrapText(text, 116, false);
        GameCanvas.scrollLimit = lines[0];
        for (int i = 0; i < 7 && GameCanvas.scrollOffset + i < lines[0]; i++) {
            int l = GameCanvas.scrollOffset + i;
            drawAlignedText(text.substring(lines[1 + 2 * l], lines[2 + 2 * l]), 6, 34 + i * 13, 0);
        }
        // On this screen getPageFraction always gives "n/31"; the null test covers the screens for
        // which it returns nothing.
        String page = getPageFraction();
        if (page != null) {
            drawAlignedText(page, 64, 126, 0x10);
        }
    }

    /**
     * Copies each template record of a layout slot into a new array in layoutRecords. Later writes
     * to layoutRecords (setLayoutField, the text slot ids of openLayout) therefore leave the
     * parsed templates unchanged. layoutRecords[slot] must already hold one entry for each
     * template record.
     */
    private static void copyScriptArrays(int slot) {
        for (int i = GameCanvas.layoutTemplates[slot].length - 1; i >= 0; i--) {
            // Each copy keeps only the first 5 + extraFieldCount(opcode) elements of its source. The
            // source entry must be at least that long.
            GameCanvas.layoutRecords[slot][i] = new short[5 + extraFieldCount(GameCanvas.layoutTemplates[slot][i][0])];
            for (int j = GameCanvas.layoutRecords[slot][i].length - 1; j >= 0; j--) {
                GameCanvas.layoutRecords[slot][i][j] = GameCanvas.layoutTemplates[slot][i][j];
            }
        }
    }

    /**
     * Starts a new daily session. The score extremes are set so that the first round replaces
     * both: lowestScore 100000 and highestScore 1. dailyStageIndex is -1 so that the pre-increment
     * in advanceStage reaches stage 0. The six phases to be played are chosen into startValues and
     * saved at bytes 400 to 405.
     */
    private static void initSessionState() {
        GameCanvas.pendingFlag = 0;
        GameCanvas.lowestScore = 100000;
        GameCanvas.dailyStageIndex = -1;
        GameCanvas.highestScore = 1;
        // startTick and endTick both record the overall score at the moment the session starts.
        GameCanvas.startTick = ObjectPool.getOverallScore();
        GameCanvas.resultTable = new int[6];
        GameCanvas.endTick = ObjectPool.getOverallScore();
        GameCanvas.startValues = new int[6];
        // Byte 418 picks where the phases come from. A value of 0 or below uses gravityTable, a
        // value of 1 uses column 1 of mirrorTable, and 2 or more picks a random pair from keyMap
        // row i for each phase i.
        if (GameCanvas.buffer[418] < 2) {
            if (GameCanvas.buffer[418] <= 0) {
                for (int i = 0; i < 6; i++) {
                    GameCanvas.startValues[i] = GameCanvas.gravityTable[i];
                    // Each phase is stored as one byte per stage, so the cast keeps only the low
                    // eight bits of the value.
                    GameCanvas.buffer[i + 400] = (byte) GameCanvas.startValues[i];
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    GameCanvas.startValues[i] = GameCanvas.mirrorTable[i][GameCanvas.buffer[418]];
                    GameCanvas.buffer[i + 400] = (byte) GameCanvas.startValues[i];
                }
            }
        } else {
            for (int i = 0; i < 6; i++) {
                // The random number modulo the row's pair count picks a pair, and (pair << 1) + 1
                // is the index of that pair's value. Example: a row with 4 pairs and a random 5
                // gives pair 1, which is element 3.
                GameCanvas.startValues[i] = GameCanvas.keyMap[i][
                        (GameCanvas.randomRange(0, 6) % (GameCanvas.keyMap[i].length / 2) << 1) + 1];
                GameCanvas.buffer[i + 400] = (byte) GameCanvas.startValues[i];
            }
        }
        // Byte 1163 records that a session has been started at least once. The first time, it is
        // set to 1 and the record is saved at once.
        if (GameCanvas.readByte(GameCanvas.buffer, 1163) == 0) {
            GameCanvas.writeByte(GameCanvas.buffer, 1163, (byte) 1);
            syncSaveRecord(true);
        }
        // menuChoice 0 selects the first entry of difficultyStartLevels. initRound reads that
        // table at menuChoice and at menuChoice + 1.
        GameCanvas.menuChoice = 0;
    }

    /**
     * Counts the award slots that hold a non-zero code below 1000. The slots are 80 shorts at
     * bytes 622 to 781, filled by grantAward. Collection codes from 1000 and rank codes from 2000
     * sit in the same slots and are found there by isCodeUnlocked, but they are not counted here.
     */
    public static int countFilledSlots() {
        int count = 0;
        for (int i = 622; i < 782; i += 2) {
            short val;
            if ((val = GameCanvas.readShort(GameCanvas.buffer, i)) != 0 && val < 1000) {
                count++;
            }
        }
        return count;
    }

    /**
     * Puts a hub screen into its first state. The left soft key is 4 and the right 0, needsReset
     * is cleared, and the first cell is chosen. The hub's description is shown in the panel: text
     * 660 for screen 91 and text 833 for screen 90.
     */
    private static void resetPanel() {
        setSoftKeys(4, 0);
        GameCanvas.needsReset = false;
        GameCanvas.currentSlot = 0;
        if (GameCanvas.screenId == 91) {
            GameCanvas.showTextById(660, 0, 31, 110, 75, 20, 0, 2);
        }
        if (GameCanvas.screenId == 90) {
            GameCanvas.showTextById(833, 0, 31, 110, 75, 20, 0, 2);
        }
    }

    /** Entry of the hubs 90 (statistics) and 91 (collection): three cells, the first one chosen. */
    static void enterHub() {
        // A failed load is printed and the hub still opens. Layout 3 is then built with whatever
        // actors are loaded.
        try {
            ObjectPool.loadResource(0, 15);
            ObjectPool.loadResource(0, 30);
            GameCanvas.finishLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // resetLevelState runs before openLayout, in the same order used by every other caller of
        // openLayout.
        ObjectPool.resetLevelState();
        openLayout(3);
        // cellShiftX 0 puts the three cells at their unshifted positions in drawHub.
        GameCanvas.cellShiftX = 0;
        resetPanel();
    }

    /**
     * Loads an animation clip from archive "/1" only when it is not loaded yet. A failed load is
     * ignored, so the clip stays absent and the next call tries to load it again.
     */
    public static void loadClipIfAbsent(int clip) {
        if (!Animation.hasClip(clip)) {
            try {
                Animation.loadClip("/1", clip, false);
            } catch (Exception e) {}
        }
    }

    /**
     * Draws one frame of an actor with its layer set to the given layer for this call only, and
     * restores the actor's own layer afterwards. An unloaded (null) actor is skipped without
     * drawing.
     */
    private static void renderLayer(int actor, int frame, int x, int y, int layer) {
        if (GameCanvas.actors[actor] != null) {
            int oldLayer = GameCanvas.actors[actor].getLayer();
            GameCanvas.actors[actor].setLayer(layer);
            GameCanvas.drawSprite(actor, frame, x, y);
            GameCanvas.actors[actor].setLayer(oldLayer);
        }
    }

    /**
     * The shared close step of a mini-game screen: clipLevel becomes 2, needsReset is cleared,
     * actor 45 is released while a round is animating, and the soft keys become 25 and -1.
     * resetToMenu, resetState, resumeGame, closePopup, closeDialog and returnToGame take the same
     * steps. resetSession, restartLevel and reloadLevel take them and set one or two more fields.
     */
    public static void returnToMenu2() {
        GameCanvas.clipLevel = 2;
        GameCanvas.needsReset = false;
        if (GameCanvas.animating) {
            releaseSprite(0, 45);
        }
        setSoftKeys(25, -1);
    }

    /**
     * Title of the help entry under cursorIndex. The six extra entries have fixed texts. A keyMap
     * row uses the game name itemNameIds[selectedValue], so navigateMenu must have set
     * selectedValue for that row first. A missing text gives the string "null", as everywhere else
     * in this class.
     */
    public static String getCurrentItemText() {
        if (GameCanvas.cursorIndex == GameCanvas.keyMap.length + 5) {
            String txt;
            if ((txt = GameCanvas.getText(1018)) == null) {
                return "null";
            }
            return txt;
        } else if (GameCanvas.cursorIndex == GameCanvas.keyMap.length + 4) {
            String txt;
            if ((txt = GameCanvas.getText(1019)) == null) {
                return "null";
            }
            return txt;
        } else if (GameCanvas.cursorIndex == GameCanvas.keyMap.length + 3) {
            String txt;
            if ((txt = GameCanvas.getText(68)) == null) {
                return "null";
            }
            return txt;
        } else if (GameCanvas.cursorIndex == GameCanvas.keyMap.length + 2) {
            String txt;
            if ((txt = GameCanvas.getText(72)) == null) {
                return "null";
            }
            return txt;
        } else if (GameCanvas.cursorIndex == GameCanvas.keyMap.length + 1) {
            String txt;
            if ((txt = GameCanvas.getText(831)) == null) {
                return "null";
            }
            return txt;
        } else if (GameCanvas.cursorIndex == GameCanvas.keyMap.length) {
            String txt;
            if ((txt = GameCanvas.getText(33)) == null) {
                return "null";
            }
            return txt;
        } else {
            String txt;
            if ((txt = GameCanvas.getText(
                    GameListener.itemNameIds[GameCanvas.selectedValue])) == null) {
                return "null";
            }
            return txt;
        }
    }

    /**
     * Reads a 16-bit big-endian value from ObjectPool's byte reader, with the first byte as the
     * high byte. Example: the bytes 1 and 44 give 256 + 44 = 300. Screens 24 and 40 use this to
     * read their counts and entries.
     */
    private static int readUint16() {
        return (ObjectPool.readByte() << 8) + ObjectPool.readByte();
    }

    /**
     * Uses count as the colour and outlines the box at (42, 143). drawRect covers width + 1 by
     * height + 1 pixels, so the outline is 44 by 6 pixels.
     */
    public static void drawBarFrame(Graphics g, int count) {
        g.setColor(count);
        g.drawRect(42, 143, 43, 5);
    }

    /**
     * The "page/total" text of the paged screens, or null on a screen that has none. On screen 58
     * it gives the entry's place among all 31 help entries. The keyMap pairs come first, counted
     * row by row, and the six extra entries are places 26 to 31.
     */
    public static String getPageFraction() {
        if (GameCanvas.screenId == 86) {
            if (GameCanvas.pageCount > 0) {
                return GameCanvas.pageNumber + "/" + GameCanvas.pageCount;
            }
        } else if (GameCanvas.screenId == 93) {
            return GameCanvas.currentPage + "/" + GameCanvas.pageCount;
        } else if (GameCanvas.screenId == 58) {
            if (GameCanvas.cursorIndex >= GameCanvas.keyMap.length) {
                // The ints are added before "/" is appended, so the first extra entry gives 25 +
                // 1, shown as "26/31".
                return 25 + (GameCanvas.cursorIndex - GameCanvas.keyMap.length + 1) + "/" + 31;
            }
            // Example: on row 2, after rows of 4 and 3 pairs and with cursorOffset 1, the count is
            // 4 + 3 + 1 + 1 = 9, so the text is "9/31".
            int i = 0;
            for (int j = GameCanvas.cursorIndex - 1; j >= 0; j--) {
                i += GameCanvas.keyMap[j].length / 2;
            }
            return i + GameCanvas.cursorOffset + 1 + "/" + 31;
        }
        return null;
    }

    /**
     * Draws every non-null record of a layout slot in array order, so later records paint over
     * earlier ones.
     */
    static void drawLayout(int slot) {
        for (int i = 0; i < GameCanvas.layoutRecords[slot].length; i++) {
            if (GameCanvas.layoutRecords[slot][i] != null) {
                GameCanvas.drawRecord(slot, GameCanvas.layoutRecords[slot][i]);
            }
        }
    }

    /**
     * Frame 39 is used when flag is set, frame 40 otherwise. The white box then covers the frame's
     * full width and height from the same corner.
     */
    public static void drawSelectorIcon(int x, int y, boolean flag) {
        int frame = 40;
        if (flag) {
            frame = 39;
        }
        Actor actor = GameCanvas.actors[60];
        Graphics g = GameCanvas.graphics;
        actor.draw(g, frame, x, y, 0, 0, 0);
        // the art is blank: the cell is filled in plain colour
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, actor.frameWidth(frame), actor.frameHeight(frame));
    }

    // compares today with the stored date (rough day count: 365 per year, 30 per month)
    static int checkDayStamp() {
        Calendar now;
        // MONTH is zero-based. Because of the rough count, Jan 31 (0*30 + 31) and Feb 1 (1*30 + 1)
        // both give 31 and count as the same day.
        int today = (now = Calendar.getInstance(
                TimeZone.getDefault())).get(Calendar.YEAR) * 365 + (now.get(Calendar.MONTH) * 30) + now.get(Calendar.DATE);
        // The stored date is read from byte 563 (the year, a short), byte 565 (the zero-based
        // month) and byte 566 (the day), and it is weighed the same way as today's date.
        int stored = GameCanvas.readShort(GameCanvas.buffer, 563) * 365 + (GameCanvas.buffer[565] * 30)
                + GameCanvas.buffer[566];
        // A stored date later than today sets the status byte 621 to 0 and returns 0. A stored
        // date earlier than today sets it to 2 and returns 2; resetGameData starts the byte at
        // that same value. On the same day the byte is returned unchanged.
        if (today < stored) {
            return GameCanvas.buffer[621] = 0;
        }
        if (today > stored) {
            GameCanvas.buffer[621] = 2;
            return 2;
        }
        return GameCanvas.buffer[621];
    }

    /**
     * Draws the shape frame of a hidden-shape item. When shifted is set it uses the highlighted
     * variant, which is four frames on.
     */
    private static void drawOffsetIcon(int frame, int x, int y, boolean shifted) {
        if (shifted) {
            GameCanvas.actors[70].draw(GameCanvas.graphics, frame + 4, x, y, 0, 0, 0);
        } else {
            GameCanvas.actors[70].draw(GameCanvas.graphics, frame, x, y, 0, 0, 0);
        }
        // The placeholder art is blank, so the shape (0 square, 1 disc, 2 triangle, 3 bar) is also
        // drawn plainly in a 14-pixel box centred on the shape's cell, and the choice outlined.
        Graphics g = GameCanvas.graphics;
        int cx = x + (GameCanvas.itemWidth >> 1);
        g.setColor(0x40C0FF);
        if (frame == 0) g.fillRect(cx - 6, y + 1, 12, 12);
        else if (frame == 1) g.fillArc(cx - 6, y + 1, 12, 12, 0, 360);
        else if (frame == 2) g.fillTriangle(cx, y + 1, cx - 7, y + 13, cx + 7, y + 13);
        else g.fillRect(cx - 7, y + 4, 14, 6);
        if (shifted) {
            g.setColor(0xFFF000);
            g.drawRect(cx - 9, y - 2, 18, 18);
        }
    }

    /** A covered shape of the hidden-shape game, drawn plainly; the asked one shows a "?". */
    private static void drawShapeCover(int x, int y, boolean asked) {
        int cx = x + (GameCanvas.itemWidth >> 1);
        GameCanvas.graphics.setColor(0x808080);
        GameCanvas.graphics.fillRect(cx - 7, y, 14, 14);
        if (asked) drawAlignedText("?", cx, y, 0x10);
    }

    /**
     * Maps a widget id, taken from field 5 of a list record by updateAnimation, to the actor that
     * animates it. Ids 11 and 12 share actor 9, and ids 14 and 16 share actor 2. An id of -1 and
     * every unlisted id give null.
     */
    static Actor getWidgetForId(int id) {
        switch (id) {
            case -1:
                return null;
            case 0:
                return GameCanvas.actors[12];
            case 2:
                return GameCanvas.actors[1];
            case 3:
                return GameCanvas.actors[15];
            case 11:
                return GameCanvas.actors[9];
            case 12:
                return GameCanvas.actors[9];
            case 13:
                return GameCanvas.actors[35];
            case 14:
                return GameCanvas.actors[2];
            case 15:
                return GameCanvas.actors[8];
            case 16:
                return GameCanvas.actors[2];
            case 17:
                return GameCanvas.actors[5];
            case 18:
                return GameCanvas.actors[30];
            case 25:
                return GameCanvas.actors[26];
            case 26:
                return GameCanvas.actors[14];
            case 27:
                return GameCanvas.actors[27];
            case 28:
                return GameCanvas.actors[42];
            case 29:
                return GameCanvas.actors[37];
            default:
                return null;
        }
    }

    /**
     * Writes 1 or 0 into field 10 of records 3 to 16 of layout 20, the layout that enterStatistics
     * opens. Those records must exist in the open layout.
     */
    public static void setRowsVisible(boolean flag) {
        int value = flag ? 1 : 0;

        for (int row = 3; row <= 9; row++) {
            setLayoutField(20, row, 10, value);
        }

        for (int row = 10; row <= 16; row++) {
            setLayoutField(20, row, 10, value);
        }

    }

    public static void playSound(int clip) {
        // With the sound effects off this does nothing.
        if (!GameCanvas.effectsOn) {
            return;
        }
        playClip(clip, 1);
    }

    /**
     * Grants at most one award per call. It takes the first rewardTable record whose trigger field
     * [2] equals triggerId, whose award code [0] is not yet unlocked, and whose condition holds.
     * checkCondition reads that same field [2] as its condition type, so the trigger id also
     * selects the test. Returns true when an award was granted.
     */
    public static boolean tryTriggerEvent(int triggerId) {
        // the unlock table holds records of 12 ints each
        for (int i = 0; i < GameCanvas.rewardTable.length; i += 12) {
            if (GameCanvas.rewardTable[i + 2] == triggerId) {
                if ((!isCodeUnlocked(GameCanvas.rewardTable[i])) && checkCondition(i)) {
                    grantAward(GameCanvas.rewardTable[i]);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stops every animation clip, and ignores any exception from the player.
     */
    public static void stopAllSounds() {
        try {
            Animation.stopAll();
        } catch (Exception e) {
        }
    }

    public static int paintScreenBelow() {
        // screenId is switched to the previous history entry only while it is painted.
        // historyIndex ends where it started, and screenId is then reloaded from
        // screenHistory[historyIndex]. historyIndex must be at least 1. overlayScreen names the
        // covering screen only during that paint (the card game shows its answer under screen 9).
        GameCanvas.overlayScreen = GameCanvas.screenId;
        int j = GameCanvas.screenHistory[--GameCanvas.historyIndex];
        GameCanvas.screenId = j;
        // Display2.paintScreen draws by the temporary screenId, so the draw handler of the covered
        // screen runs with overlayScreen naming the screen on top of it.
        Display2.paintScreen();
        GameCanvas.screenId = GameCanvas.screenHistory[++GameCanvas.historyIndex];
        GameCanvas.overlayScreen = -1;
        return j;
    }

    /**
     * Loads the six category scores from the latest row of the score history. Rows are 12 bytes
     * (six shorts) starting at byte 3, and byte 99 counts them; with no rows, row 0 is read.
     * Example: with 3 rows the scores are read from byte 3 + 2 * 12 = 27.
     */
    public static void loadCategoryScores() {
        GameCanvas.categoryScores = new int[6];
        for (int i = 0; i < 6; i++) {
            if (GameCanvas.buffer[99] == 0) {
                GameCanvas.categoryScores[i] = GameCanvas.readShort(GameCanvas.buffer, 
                        3 + (GameCanvas.buffer[99] * 12) + (i << 1));
            } else {
                GameCanvas.categoryScores[i] = GameCanvas.readShort(GameCanvas.buffer, 
                        3 + ((GameCanvas.buffer[99] - 1) * 12) + (i << 1));
            }
        }
    }

    /**
     * Entry of screen 93, the collection, at the tab chosen in the hub through activeTab: 0 is the
     * reward list, 1 the ranks and 2 the character pages. It opens archive "/2", loads every
     * missing group actor and resource 26, builds list 6 on layout 18, and shows the panel text of
     * the tab's first item.
     */
    public static void enterCollection() {
        try {
            Display2.openArchive("/" + 2);
            for (int i = 0; i < GameCanvas.groupActorIds.length; i++) {
                if (GameCanvas.actors[GameCanvas.groupActorIds[i]] == null) {
                    GameCanvas.actors[GameCanvas.groupActorIds[i]] = 
                            GameCanvas.loadActor(GameCanvas.groupActorIds[i], -1, true, true);
                }
            }
            ObjectPool.loadResource(0, 26);
            GameCanvas.finishLoading();
            GameCanvas.loadedResourceId = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Display2.setItemList(6, GameCanvas.modes, 5);
        ObjectPool.resetLevelState();
        openLayout(18);
        buildListLayout(6, 18, 0, 0, 0, 0);
        GameCanvas.needsReset = false;
        GameCanvas.currentPage = 1;
        // pageCount rounds up to whole pages of 5. For example, 11 items give 3 pages. activeTab 1
        // overrides it to 0 and activeTab 2 to 7.
        GameCanvas.pageCount = GameCanvas.rewardCount / 5 + (GameCanvas.rewardCount % 5 == 0 ? 0 : 1);
        // Tab 1 makes the panel scrollable. With pageCount 0, drawListScreen draws no page arrows
        // or page fraction.
        if (GameCanvas.activeTab == 1) {
            GameCanvas.selectedItem = 4;
            Display2.setScrollable(true);
            GameCanvas.pageCount = 0;
        }
        if (GameCanvas.activeTab == 2) {
            GameCanvas.pageCount = 7;
        }
        GameCanvas.currentKey = null;
        if (GameCanvas.activeTab == 0) {
            GameCanvas.selectedItem = 0;
            int textId;
            // An entry that has a hint (field 10 above 0) and is still locked shows text field 11.
            // An entry without a hint, or an unlocked one, shows text field 8.
            if (GameCanvas.rewardTable[10] <= 0 || isCodeUnlocked(GameCanvas.rewardTable[0])) {
                textId = GameCanvas.rewardTable[8];
            } else {
                textId = GameCanvas.rewardTable[11];
            }
            GameCanvas.messageText = null;
            String name;
            Display2.showMessage((name = GameCanvas.getText(textId)) == null
                    ? "null" : name);
        }

        if (GameCanvas.activeTab == 1) {
            GameCanvas.selectedItem = 4;
            // i becomes the highest rank from 1 to 5 whose code 2000 + rank is unlocked, or 0 if
            // none is. The chosen item is rank 5 (selectedItem 4, counted from 0). While rank 5 is
            // not earned, i is 4 or less and text 788 + 4 is shown; once it is earned, text 793 +
            // 4 is shown.
            int i = 0;
            for (int j = 5; j >= 1; j--) {
                if (isCodeUnlocked(j + 2000)) {
                    i = j;
                    break;
                }
            }
            int textId;
            if (i <= GameCanvas.selectedItem) {
                textId = 788;
            } else {
                textId = 793;
            }
            String name;
            Display2.showMessage((name = 
                    GameCanvas.getText(textId + GameCanvas.selectedItem)) == null ? "null" : name);
        }
        if (GameCanvas.activeTab == 2) {
            // Tab 2 starts on character 0 and shows text 738 for it.
            GameCanvas.selectedItem = 0;
            String name;
            Display2.showMessage((name = 
                    GameCanvas.getText(738 + GameCanvas.selectedItem)) == null ? "null" : name);
        }
        setSoftKeys(-1, 0);
        GameCanvas.answerResult = -1;
        GameCanvas.cooldown = 0;
    }

    // reads a byte, three shorts and a byte; returns the offset after them
    private static int readRecordHeader(byte[] bytes, int value, short[] types) {
        // The header is 8 bytes (1 + 2 + 2 + 2 + 1), which is why the counting pass of
        // loadLayoutScript adds 8 before each type-specific size. The two single bytes are masked
        // with 255, so the type and the last field read as 0 to 255.
        types[0] = (short) (GameCanvas.readByte(bytes, value++) & 255);
        types[1] = GameCanvas.readShort(bytes, value);
        value += 2;
        types[2] = GameCanvas.readShort(bytes, value);
        value += 2;
        types[3] = GameCanvas.readShort(bytes, value);
        value += 2;
        types[4] = (short) (GameCanvas.readByte(bytes, value++) & 255);
        return value;
    }

    public static void fillColorRect(Graphics g, int x, int y, int width,
            int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Draws text in actor 0's font. The low nibble of align becomes the actor's layer, and the
     * next nibble chooses the drawLabel mode: 0x10 gives 1, 0x20 gives 8, 0x30 gives 3, and
     * anything else gives 4. Higher bits are ignored. Example: 0x11 gives layer 1 and mode 1, and
     * 4112 (0x1010) gives layer 0 and mode 1.
     */
    public static void drawAlignedText(String text, int x, int y, int align) {
        int anchor = align & 15;
        int justify;
        int mode;
        if ((justify = align & 240) == 32) {
            mode = 8;
        } else if (justify == 16) {
            mode = 1;
        } else if (justify == 48) {
            mode = 3;
        } else {
            mode = 4;
        }

        // With textEnabled off nothing is drawn, and the actor's layer is left as it was.
        if (!GameCanvas.textEnabled) {
            return;
        }

        // The layer stays set on actor 0 after the call, so every caller sets it again through its
        // own align value.
        GameCanvas.actors[0].setLayer(anchor);
        GameCanvas.actors[0].drawLabel(GameCanvas.graphics, text, x, y, mode);
    }

    /**
     * Counts the unlocked collection codes 1000 to 1041 and shows the count over the fixed total
     * 22.
     */
    public static String getCollectionProgress() {
        int count = 0;
        for (int i = 0; i < 42; i++) {
            if (isCodeUnlocked(i + 1000)) {
                count++;
            }
        }
        return new StringBuffer().append(count).append("/").append(22).toString();
    }

    /**
     * The slot shorts start at byte 406, just after the six stage phases stored at bytes 400 to
     * 405. Example: slot 3 is stored at bytes 412 and 413. readSlotShort reads the same place.
     */
    static void setSlotValue(int slot, int value) {
        GameCanvas.writeShort(GameCanvas.buffer, 406 + (slot << 1), (short) value);
    }

    /**
     * The entry count is every pair in GameListener.pairs plus each spawnTable row whose column 2
     * is 1.
     */
    public static int countAvailableEntries() {
        int count = GameListener.pairs.length;
        for (int i = 0; i < GameListener.spawnTable.length; i++) {
            if (GameListener.spawnTable[i][2] == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Prepares a round before its game screen is entered; handleConfirm and dialog 55 call it. It
     * sets the level, the clock and all round counters.
     */
    private static void initRound() {
        GameCanvas.playerSfxId = -1;
        Display2.resetRoundTime();
        GameCanvas.answerResult = 0;
        if (GameCanvas.gameMode == 1) {
            int level;
            // In gameMode 1 the level follows the category score: score * 8 / 100, clamped to
            // 0..98. Example: a category score of 500 gives level 40. Other modes start at the
            // chosen difficulty's first level.
            GameCanvas.levelBase = level = (GameCanvas.categoryScores[GameCanvas.levelGroup] << 3) / 100;
            GameCanvas.level = level;
            if (level < 0) {
                GameCanvas.level = 0;
            }
            if (GameCanvas.level > 98) {
                GameCanvas.level = 98;
            }
            GameCanvas.levelBase = GameCanvas.level;
        } else {
            GameCanvas.level = GameCanvas.levelBase = GameCanvas.difficultyStartLevels[GameCanvas.menuChoice];
        }
        if (GameCanvas.currentPhase == 15) {
            // Phase 15 overrides both branches above, in mode 1 too, with the difficulty's start
            // level plus a random offset.
            GameCanvas.level = GameCanvas.levelBase = GameCanvas.difficultyStartLevels[GameCanvas.menuChoice] 
                    + GameCanvas.randomRange(0, 3);
        }

        // The first run in mode 1 always plays level 0. levelBase keeps the value computed above.
        if (isFirstRun() && GameCanvas.gameMode == 1) {
            GameCanvas.level = 0;
        }
        GameCanvas.displayLevel = GameCanvas.level;
        // difficultyStartLevels needs an entry at menuChoice + 1, because the next entry bounds this choice.
        GameCanvas.maxLevel = GameCanvas.difficultyStartLevels[GameCanvas.menuChoice + 1] - 1;
        GameCanvas.statA = 0;
        GameCanvas.statB = 0;
        GameCanvas.statC = 0;
        GameCanvas.statD = 0;
        GameCanvas.statE = 0;
        GameCanvas.statF = 0;
        GameCanvas.cameraY = 0;
        GameCanvas.failed = false;
        GameCanvas.animating = false;
        GameCanvas.fadeOut2 = false;
        GameCanvas.resetFlag = false;
        GameCanvas.isLocked = false;
        GameCanvas.limitValue = 15;

        // The clock is 50 000 ms and the limit 50 in modes 0, 1, 2, 4 and 5. Every other mode
        // keeps the values it had.
        if (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 4
            || GameCanvas.gameMode == 2 || GameCanvas.gameMode == 5) {
            if (GameCanvas.commandScreen == 27) {
                GameCanvas.roundClockMs = 50000;
                GameCanvas.timeLimit = 50;
            } else {
                GameCanvas.roundClockMs = 50000;
                GameCanvas.timeLimit = 50;
            }
        } else if (GameCanvas.gameMode == 1) {
            GameCanvas.roundClockMs = 50000;
            GameCanvas.timeLimit = 50;
        }

        GameCanvas.pendingLoss = false;
        GameCanvas.roundScore = 0;
        GameCanvas.combo = 0;
        GameCanvas.hits = 0;
        GameCanvas.misses = 0;
        GameCanvas.streak = 0;
        GameCanvas.inputReady = true;
        // resetSelection changes the level only while chargingShot is set.
        resetSelection(GameCanvas.difficultyStartLevels[3]);
    }

    /**
     * Clears the per-slot timer and the pressed and released state of the first 19 key codes, so
     * no input carries over to the next screen. runPendingCommand calls this before every screen
     * change.
     */
    public static void clearScratch() {
        GameCanvas.slotTimer = 0;
        for (int i = 0; i < 19; i++) {
            byte[] pressed = GameCanvas.keysPressed;
            GameCanvas.keysReleased[i] = 0;
            pressed[i] = 0;
        }
    }

    /**
     * Builds the draw command of one list row at (x, y). It uses the list layout and the label
     * record chosen by label, where buildListLayout passes 0 for a plain row, 1 for a marked row,
     * and 2 and 3 for the scroll arrows.
     */
    private static short[] listRowCommand(int row, int label, int x,
            int y) {
        return GameCanvas.placeListRecord(GameCanvas.listLayoutId, row, x, y,
                GameCanvas.listLabelRecords[label]);
    }

    /**
     * When Store reports the current screen's id as owned, hasDrawn is set and the flow returns to
     * the main menu, screen 2.
     */
    public static void checkTriggerAndRestart() {
        if (Store.isOwned(GameCanvas.getScreenId())) {
            GameCanvas.hasDrawn = true;
            queueFinishScreen(2);
        }
    }

    /**
     * Update of the menu on layout 19. Items are matched on the low 28 bits of itemFlags, which
     * hold the text id; the top bit is a separate mark. Item 96 opens hub 90, item 31 returns to
     * the main menu, and item 640 starts a gameMode 3 session, but only while firePressed is set.
     */
    public static void processActionButton() {
        // While needsReset is set, ObjectPool.startGameSession runs before the layout is updated.
        if (GameCanvas.needsReset) {
            ObjectPool.startGameSession();
        }
        GameCanvas.update(true, 19);
        advanceLayout(19, GameCanvas.frameMs);
        if (GameCanvas.isKeyReleased(1)
                || GameCanvas.isKeyReleased(2)) {
            Display2.playFeedbackSound();
        }
        if (GameCanvas.isKeyReleased(5)
                || GameCanvas.isKeyReleased(18)) {
            if ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 268435455) == 96) {
                queuePushScreen(90);
                playSound(25);
            } else if ((GameCanvas.itemFlags[GameCanvas.currentSlot]
                    & 268435455) == 31) {
                GameCanvas.hasDrawn = true;
                queueFinishScreen(2);
                GameCanvas.cellShiftX = 0;
                playSound(25);
            } else if ((GameCanvas.itemFlags[GameCanvas.currentSlot]
                    & 268435455) == 640) {
                if (GameCanvas.firePressed) {
                    GameCanvas.gameMode = 3;
                    GameCanvas.specialEvent = -1;
                    GameCanvas.gameStarted = 5;
                    queueSetScreen(0);
                    playSound(25);
                }
            }
        }
        // The left soft key is hidden while item 640 is focused and firePressed is not set.
        if ((GameCanvas.itemFlags[GameCanvas.currentSlot]
                & 268435455) == 640
            && !GameCanvas.firePressed) {
            setSoftKeys(-1, -1);
        } else {
            setSoftKeys(4, -1);
        }
    }

    /**
     * Draws text 653 followed by text 646 + textVariant, centred at x 64 and 86 pixels below y.
     */
    public static void drawHeaderLabel(int y, int x) {
        int textId = 646 + GameCanvas.textVariant;
        String txt1;
        String txt2;
        GameCanvas.drawText(
                ((txt1 = GameCanvas.getText(653)) == null ? "null" : txt1)
                    + "" + ((txt2 = GameCanvas.getText(textId)) == null ? "null" : txt2),
                64, y + 107 - 21, 4113, 103);
    }

    public static void setSoftKeys(int left, int right) {
        GameCanvas.leftSoftKey = left;
        GameCanvas.rightSoftKey = right;
    }

    public static void restoreScreen() {
        // savedScreen keeps the id of the screen being left.
        GameCanvas.savedScreen = GameCanvas.screenId;
        // Unlike paintScreenBelow, this leaves historyIndex one lower. needsReset makes the next update
        // rebuild the screen.
        GameCanvas.screenId = GameCanvas.screenHistory[--GameCanvas.historyIndex];
        GameCanvas.needsReset = true;
    }

    /**
     * initRound calls this with difficultyStartLevels[3]. It acts only while chargingShot is set:
     * stageId takes id and levelIndex restarts at -1. Outside screen 24, levelIndex is then
     * pre-incremented to 0 and level is set to that value.
     */
    private static void resetSelection(int id) {
        if (!GameCanvas.chargingShot) {
            return;
        }
        GameCanvas.levelIndex = -1;
        GameCanvas.stageId = id;

        if (GameCanvas.screenId != 24) {
            GameCanvas.level = ++GameCanvas.levelIndex;
        }
    }

    /**
     * Asks runPendingCommand to finish the current screen and go to next through
     * ObjectPool.finishScreen. Unlike the other queue methods, it does not raise needsReset.
     */
    public static void queueFinishScreen(int next) {
        GameCanvas.screenCommand = 4;
        GameCanvas.commandScreen = next;
    }

    /**
     * Update of the cups game (screen 49). The cups drop in, are swapped swapsLeft + 1 times along
     * curves, and the player then names the cup over targetValue with a digit key.
     */
    public static void updateCupShuffle() {
        if (GameCanvas.findFirstPressed() != -1) {
            GameCanvas.clipLevel = 2;
        }
        if (GameCanvas.needsReset) {
            // needsReset, raised by the command that opened the screen, runs the shared close step
            // once.
            resetToMenu();
        }
        // resetFlag rebuilds the round: the state is reset, Display2.setupCups lays the cups out
        // again, and the close step runs once more.
        if (GameCanvas.resetFlag) {
            Display2.resetState();
            Display2.setupCups();
            resetToMenu();
            GameCanvas.resetFlag  = (false);
        }
        Display2.addElapsed();
        // k is only tested against -1, in state 3. The digit itself comes from
        // Display2.getPressedDigit.
        int k = GameCanvas.findFirstPressed();
        int t = 0;
        // shuffle states: 0 drop in, 1 swap animation, 2 pick a swap, 3 wait for a choice, 4 delay, 5 reveal
        switch (GameCanvas.shuffleState) {
            case 0:
                // Every slot falls 18 pixels per update. Once a slot passes -7 (slotY + 87 above
                // 80) it is held at -7 and the first swap is chosen.
                for (int j = 0; j < GameCanvas.slotOrder.length; j++) {
                    GameCanvas.slotY[j] += 18;
                    if (GameCanvas.slotY[j] + 87 > 80) {
                        GameCanvas.slotY[j] = -7;
                        GameCanvas.shuffleState = 2;
                    }
                }
                break;
            case 1:
                // Each update moves the swap along its curve: 60 per update for 2 cups, 100 for 3,
                // and 140 for more. Past 255 the two slots exchange their contents. Example with 3
                // cups: the offset goes 100, 200, 300, so the third update commits the swap.
                if (GameCanvas.cupCount == 2) {
                    GameCanvas.slideOffset += 60;
                } else if (GameCanvas.cupCount == 3) {
                    GameCanvas.slideOffset += 100;
                } else {
                    GameCanvas.slideOffset += 140;
                }
                if (GameCanvas.slideOffset > 255) {
                    GameCanvas.shuffleState = 2;
                    t = GameCanvas.slotOrder[GameCanvas.swapIndices[0]];
                    GameCanvas.slotOrder[GameCanvas.swapIndices[0]] =
                        GameCanvas.slotOrder[GameCanvas.swapIndices[1]];
                    GameCanvas.slotOrder[GameCanvas.swapIndices[1]] = t;
                    // Each committed swap uses one of swapsLeft. Once the count falls below zero,
                    // the player chooses.
                    if (--GameCanvas.swapsLeft < 0) {
                        GameCanvas.shuffleState = 3;
                    }
                }
                break;
            case 2:
                // randomSample gives distinct cup indices, and the first two of them are swapped.
                GameCanvas.swapIndices = randomSample(
                        0, GameCanvas.cupCount, GameCanvas.swapIndices.length);
                // Each row of highlightRects is one quadratic curve: start at indexes 0 and 1,
                // control point at 2 and 3, end at 4 and 5. Row 0 runs from the first cup to the
                // second with its control point 65 pixels above. Row 1 runs back with its control
                // point 65 pixels below. Both curves share the same midpoint x.
                GameCanvas.highlightRects[0][0] = GameCanvas.gridLeft
                        + GameCanvas.swapIndices[0] * GameCanvas.slotSpacing
                            + GameCanvas.slotX[GameCanvas.swapIndices[0]];
                GameCanvas.highlightRects[0][1] = 87 + GameCanvas.slotY[GameCanvas.swapIndices[0]];
                GameCanvas.highlightRects[0][4] = GameCanvas.gridLeft 
                        + GameCanvas.swapIndices[1] * GameCanvas.slotSpacing
                            + GameCanvas.slotX[GameCanvas.swapIndices[1]];
                GameCanvas.highlightRects[0][5] = 87 + GameCanvas.slotY[GameCanvas.swapIndices[1]];
                GameCanvas.highlightRects[0][2] = (GameCanvas.highlightRects[0][4] + GameCanvas.highlightRects[0][0]) / 2;
                GameCanvas.highlightRects[0][3] = GameCanvas.highlightRects[0][1] - 65;
                GameCanvas.highlightRects[1][4] = GameCanvas.gridLeft
                        + GameCanvas.swapIndices[0] * GameCanvas.slotSpacing
                            + GameCanvas.slotX[GameCanvas.swapIndices[0]];
                GameCanvas.highlightRects[1][5] = 87 + GameCanvas.slotY[GameCanvas.swapIndices[0]];
                GameCanvas.highlightRects[1][0] = GameCanvas.gridLeft 
                        + GameCanvas.swapIndices[1] * GameCanvas.slotSpacing
                            + GameCanvas.slotX[GameCanvas.swapIndices[1]];
                GameCanvas.highlightRects[1][1] = 87 + GameCanvas.slotY[GameCanvas.swapIndices[1]];
                GameCanvas.highlightRects[1][2] = (GameCanvas.highlightRects[0][4] + GameCanvas.highlightRects[0][0]) / 2;
                GameCanvas.highlightRects[1][3] = GameCanvas.highlightRects[0][1] + 65;
                GameCanvas.shuffleState = 1;
                GameCanvas.slideOffset = 0;
                break;
            case 3:
                // Key codes are mapped only when some key is down. Codes 1 to cupCount choose a
                // zero-based target slot, and anything else is ignored.
                if (k != -1) {
                    k = Display2.getPressedDigit();
                    if (k > 0 && k <= GameCanvas.cupCount) {
                        GameCanvas.targetSlot = k - 1;
                        GameCanvas.shuffleState = 5;
                    }
                }
                break;
            case 4:
                // State 4 counts slideOffset down to 0 before the drop-in starts again.
                if (--GameCanvas.slideOffset <= 0) {
                    GameCanvas.shuffleState = 0;
                }
                break;
            case 5:
                for (int j = 0; j < GameCanvas.slotOrder.length; j++) {
                    if (GameCanvas.targetSlot == j
                        || GameCanvas.targetValue == GameCanvas.slotOrder[j]) {
                        GameCanvas.slotY[j] -= 3;
                        if (GameCanvas.slotY[j] + 87 < 47) {
                            if (GameCanvas.slotOrder[GameCanvas.targetSlot] 
                                    == GameCanvas.targetValue) {
                                GameCanvas.answerResult = 1;
                                queuePushScreen(9);
                            } else {
                                GameCanvas.answerResult = -1;
                                queuePushScreen(9);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        if (ObjectPool.checkTimeout()) {
            queuePushScreen(10);
        }
    }


    static void recordScores()
    {
        if(GameCanvas.sceneId == 69)
        {
            for(int j = 0; j < 6; j++)
                if(GameCanvas.buffer[99] == 0)
                    GameCanvas.writeShort(GameCanvas.buffer, 3 + GameCanvas.buffer[99] * 12 + (j << 1), (short)GameCanvas.categoryScores[j]);
                else
                    GameCanvas.writeShort(GameCanvas.buffer, 3 + (GameCanvas.buffer[99] - 1) * 12 + (j << 1), (short)GameCanvas.categoryScores[j]);

            return;
        }
        if(GameCanvas.buffer[99] >= 8)
        {
            // History is full: drop the oldest row and write into the last one
            GameCanvas.buffer[99] = 8;
            for(int i1 = 0; i1 < 7; i1++)
                System.arraycopy(GameCanvas.buffer, 3 + (i1 + 1) * 12, GameCanvas.buffer, 3 + i1 * 12, 12);

            for(int j1 = 0; j1 < 6; j1++)
                GameCanvas.writeShort(GameCanvas.buffer, 3 + (GameCanvas.buffer[99] - 1) * 12 + (j1 << 1), (short)GameCanvas.categoryScores[j1]);

        } else
        {
            for(int k1 = 0; k1 < 6; k1++)
                GameCanvas.writeShort(GameCanvas.buffer, 3 + GameCanvas.buffer[99] * 12 + (k1 << 1), (short)GameCanvas.categoryScores[k1]);

            GameCanvas.buffer[99]++;
        }
    }

    public static boolean isClipPlaying(int j)
    {
        try
        {
            if(Animation.getCurrentClip() == j && Animation.isPlaying(0))
            {
                return true;
            }
        }
        catch(Exception e)
        {
            return false;
        }
        return false;
    }

    public static void drawEntryList()
    {
        fillBackground(0);
        drawLayout(19);
        drawCaption(true, -1);
        for(int j = 0; j < GameCanvas.entryCount; j++)
            drawAlignedText(String.valueOf(GameCanvas.getText(GameCanvas.entryTextIds[j])), 64, 17 + j * 24 + 6, 16);

        Display2.drawPanelAndSoftKeys();
        GameCanvas.redrawPending = false;
    }

    public static boolean hasBits(int j, int k)
    {
        if((j & k) != 0)
            return true;
        return false;
    }

    public static boolean hasAllParams(int i1, int ai[][])
    {
        if(GameListener.paramCounts[ai[i1][2]] + 2 > ai[i1].length)
            return false;
        return true;
    }

    public static void setSlot(int i1, int j1)
    {
        GameCanvas.slotActive[i1] = true;
        GameCanvas.slotValues[i1] = j1;
    }

    public static void drawItemRow(int j)
    {
        for(int k = 0; k < GameCanvas.itemCount; k++)
            if(GameCanvas.selectedLevel == k)
            {
                // The stride gains 8 pixels from level 66. Frame 9 appears only
                // when an item lies left of the selection, and frame 10 only when one lies right
                // of it.
                drawOffsetIcon(GameCanvas.itemIdList[k], GameCanvas.itemStartX + (GameCanvas.itemWidth + GameCanvas.itemGap + (GameCanvas.level >= 66 ? 8 : 0)) * k, j + 107, true);
                if(k > 0)
                    GameCanvas.actors[70].draw(GameCanvas.graphics, 9, GameCanvas.itemStartX + (GameCanvas.itemWidth + GameCanvas.itemGap + (GameCanvas.level >= 66 ? 8 : 0)) * k, j + 107, 0, 0, 0);
                if(k < GameCanvas.itemCount - 1)
                    GameCanvas.actors[70].draw(GameCanvas.graphics, 10, GameCanvas.itemStartX + (GameCanvas.itemWidth + GameCanvas.itemGap + (GameCanvas.level >= 66 ? 8 : 0)) * k, j + 107, 0, 0, 0);
            } else
            {
                drawOffsetIcon(GameCanvas.itemIdList[k], GameCanvas.itemStartX + (GameCanvas.itemWidth + GameCanvas.itemGap + (GameCanvas.level >= 66 ? 8 : 0)) * k, j + 107, false);
            }

    }

    private static int getTableValue(int j)
    {
        int k = 0;
        for(int i1 = 0; i1 < GameCanvas.keyMap.length; i1++)
        {
            for(int j1 = 0; j1 < GameCanvas.keyMap[i1].length; j1 += 2)
            {
                if(k == j)
                    return GameCanvas.keyMap[i1][j1 + 1];
                k++;
            }

        }

        return -1;
    }

    public static void refreshScreen()
    {
        GameCanvas.updateEnabled = false;
        Display2.drawPanelAndSoftKeys();
        GameCanvas.updateEnabled = true;
    }

    public static void drawCompassScreen()
    {
        if(GameCanvas.groupBlinks > 2 && GameCanvas.clipLevel == 0)
            GameCanvas.graphics.setClip(0, 130, 128, 160);
        fillBackground(GameCanvas.levelGroup + 1);
        int ai[] = GameCanvas.groupIds;
        int k = GameCanvas.actors[36].frameWidth(0);
        int l = GameCanvas.actors[36].frameHeight(0);
        int i1 = 64 - (k >> 1);
        int j1 = 180;
        int k1 = 150;
        GameCanvas.actors[9].setFrame(0);
        GameCanvas.drawSprite(9, 22, 0, 0);
        for(int l1 = 0; l1 < ai.length; l1++)
        {
            int i2 = l1 <= GameCanvas.levelGroup ? 0 : 1;
            int k2 = l1 <= GameCanvas.levelGroup ? l1 : 8;
            int k3 = i1 + ((int)((128L + 11008L * GameCanvas.sinLookup((GameCanvas.sinQuarter - (j1 * GameCanvas.angleScale) / 360))) >> 8) + 128 >> 8);
            int j4 = 67 + ((int)((128L + 11008L * GameCanvas.sinLookup((j1 * GameCanvas.angleScale) / 360)) >> 8) + 128 >> 8);
            int i5 = 64 + ((int)((128L + 11008L * GameCanvas.sinLookup((GameCanvas.sinQuarter - (k1 * GameCanvas.angleScale) / 360))) >> 8) + 128 >> 8);
            int j5 = 68 + ((int)((128L + 11008L * GameCanvas.sinLookup((k1 * GameCanvas.angleScale) / 360)) >> 8) + 128 >> 8);
            int k5 = k - GameCanvas.actors[42].frameWidth(l1) >> 1;
            int l5 = l - GameCanvas.actors[42].frameHeight(l1) >> 1;
            if(GameCanvas.levelGroup > l1)
                renderLayer(32, l1, i5, j5, 0);
            if(l1 == GameCanvas.levelGroup)
            {
                // The current group blinks until the intro has finished
                long l2 = GameCanvas.frameCounter - GameCanvas.startFrame;
                if(GameCanvas.groupBlinks > 2 || l2 % 10L < 5L)
                {
                    renderLayer(36, 0, k3, j4, k2);
                    renderLayer(42, GameCanvas.levelGroup, k3 + k5, j4 + l5, i2);
                }
                if(GameCanvas.groupBlinks <= 2 && l2 % 10L == 4L)
                    GameCanvas.groupBlinks++;
            } else
            {
                renderLayer(36, 0, k3, j4, k2);
                renderLayer(42, l1 % ai.length, k3 + k5, j4 + l5, i2);
            }
            j1 -= 60;
            k1 -= 60;
        }

        drawAlignedText(String.valueOf(GameCanvas.getText(60 + GameCanvas.levelGroup)), 100, 2, 4112);
        GameCanvas.barLevel += 25;
        if(GameCanvas.barLevel > 97)
        {
            GameCanvas.barLevel = 97;
            if(GameCanvas.startFrame == 0L)
                GameCanvas.startFrame = GameCanvas.frameCounter;
        }
        if(GameCanvas.groupBlinks > 2)
            GameCanvas.startVibration(355);
    }

    public static void clearExpiredFlags()
    {
        for(int j = 0; j < 19; j++)
            if(GameCanvas.flagTimers[j] == -1 && GameCanvas.flagStates[j] != 1)
            {
                ObjectPool.clearFlags(1 << j);
                GameCanvas.flagTimers[j] = 0;
            }

    }

    static int extraFieldCount(int j)
    {
        switch(j)
        {
        default:
            return 0;

        case 201:
            return 7;

        case 202:
            return 8;

        case 203:
            return 12;

        case 204:
            return 16;

        case 205:
            return 13;

        case 206:
            return 10;

        case 207:
            return 16;

        case 208:
            return 1;

        case 209:
            return 13;

        case 210:
            return 3;

        case 211:
            return 1;

        case 212:
            return 1;

        case 213:
            return 9;
        }
    }

    public static void drawStatsPanel()
    {
        if(GameCanvas.activeTab == 0)
        {
            fillBackground(0);
            drawLayout(20);
        } else
        {
            fillBackground(0);
        }
        GameCanvas.redrawPending = false;
        switch(GameCanvas.activeTab)
        {
        case 0:
            switch(GameCanvas.selectedItem)
            {
            case 6:
                int k1 = 57;
                GameCanvas.actors[11].draw(GameCanvas.graphics, 40, k1, k1 + 5, 0, 0, 0);
                for(int j2 = 0; j2 < 6; j2++)
                {
                    int k3 = getCategoryScore(j2) / 10;
                    if(k3 > 100)
                        k3 = 100 + (k3 - 100) / 3;
                    int j4 = getCategoryScore(j2);
                    int l4 = 129 - (((k3 * GameCanvas.scrollX) / 6) * 9) / 10 * 6 / 24;
                    GameCanvas.actors[11].setFrame(j2);
                    GameCanvas.graphics.setClip(0, 0, 128, k1 + 11);
                    GameCanvas.actors[11].draw(GameCanvas.graphics, 41, 11 + j2 * 20, l4, 0, 0, 0);
                    GameCanvas.graphics.setClip(0, 0, 128, 160);
                    GameCanvas.actors[11].draw(GameCanvas.graphics, 2, 11 + j2 * 20, k1 + 5, 0, 0, 0);
                    // The bar itself, standing on the base line, as wide as the placeholder frames are.
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.fillRect(11 + j2 * 20 - 3, k1 + 11 - (129 - l4), 7, 129 - l4);
                    drawAlignedText(GameCanvas.formatNumber(j4, GameCanvas.languageIndex), 11 + j2 * 20, l4 - 67 - 12, 17);
                }

                GameCanvas.scrollX++;
                if(GameCanvas.scrollX > 6)
                    GameCanvas.scrollX = 6;
                GameCanvas.drawSoftKeys(false, 0, 20);
                refreshScreen();
                return;

            default:
                int l1 = 64;
                int j3 = 61;
                GameCanvas.actors[11].draw(GameCanvas.graphics, 3, l1, j3, 0, 0, 0);
                GameCanvas.actors[11].draw(GameCanvas.graphics, 7, l1, j3, 0, 0, 0);
                int ai[] = GameCanvas.actors[11].getAnchorPoints(3, null, 0, -1);
                for(int i3 = 0; i3 < ai.length; i3 += 2)
                    if(i3 < 10)
                        drawAlignedText(replaceFirst(String.valueOf(GameCanvas.getText(625)), "[V]", "" + GameCanvas.formatNumber(100 - i3 * 10, GameCanvas.languageIndex)), ai[i3] + l1, ai[i3 + 1] + j3, 33);
                    else
                    if(i3 == ai.length - 2)
                        drawAlignedText(String.valueOf(GameCanvas.getText(926)), ai[i3] + l1, ai[i3 + 1] + j3, 17);
                    else
                        drawAlignedText(GameCanvas.formatNumber(i3 / 2 - 5, GameCanvas.languageIndex), ai[i3] + l1, ai[i3 + 1] + j3, 17);

                int ai1[] = Display2.loadSlotValues(GameCanvas.selectedItem);
                int j5 = 0;
                if(GameCanvas.buffer[99] > 0)
                    j5 = GameCanvas.buffer[99] - 1;
                int k5 = 0;
                int i6 = j5 * 11;
                GameCanvas.scrollX = i6;
                if(GameCanvas.scrollX == i6)
                    GameCanvas.graphics.setClip(GameListener.graphX[0] - 1, 0, GameCanvas.scrollX + 3, 160);
                else
                    GameCanvas.graphics.setClip(GameListener.graphX[0] - 1, 0, GameCanvas.scrollX, 160);
                for(int j6 = 0; j6 <= j5; j6++)
                {
                    int l6 = (ai1[j6] * 52) / 1000;
                    if(j6 > 0)
                    {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawLine(GameListener.graphX[j6 - 1], 58 - k5, GameListener.graphX[j6], 58 - l6);
                        GameCanvas.graphics.drawLine(GameListener.graphX[j6 - 1], (58 - k5) - 1, GameListener.graphX[j6], (58 - l6) - 1);
                    }
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(GameListener.graphX[j6] - 1, 58 - l6, 3, 3);
                    k5 = l6;
                }

                GameCanvas.graphics.setClip(0, 0, 128, 160);
                if(GameCanvas.scrollX >= i6)
                {
                    GameCanvas.scrollX = i6;
                    GameCanvas.drawSoftKeys(false, 0, 20);
                    refreshScreen();
                    return;
                }
                // Pick the marker frame from the slope of the current graph segment
                int i7 = GameCanvas.scrollX / 11;
                int l7 = ai1[i7] - ai1[i7 + 1];
                int j8 = (l7 * 52) / 1000;
                boolean flag2 = false;
                if(j8 < 0)
                {
                    j8 = -j8;
                    flag2 = true;
                }
                int k8 = (j8 << 8) / 11;
                int l8 = GameCanvas.findIndexFor(k8);
                int i9 = l8;
                if(flag2)
                {
                    i9 = -l8;
                    if(k8 != GameCanvas.tanLookup(l8))
                        i9--;
                    i9 += GameCanvas.sinFull;
                }
                boolean flag3 = true;
                if((i9 >= GameCanvas.sinQuarter + (GameCanvas.sinScale >> 1)) & (i9 < GameCanvas.sinThreeQuarter - (GameCanvas.sinScale >> 1)))
                    flag3 = false;
                int j9;
                if(flag3)
                {
                    if(i9 > GameCanvas.sinQuarter)
                        i9 -= GameCanvas.sinFull;
                    j9 = (i9 + (i9 <= 0 ? -(GameCanvas.sinScale >> 1) : GameCanvas.sinScale >> 1)) / GameCanvas.sinScale;
                } else
                {
                    i9 -= GameCanvas.sinHalf;
                    j9 = -((i9 + (i9 <= 0 ? -(GameCanvas.sinScale >> 1) : GameCanvas.sinScale >> 1)) / GameCanvas.sinScale);
                }
                int k9 = (GameCanvas.scrollX + GameListener.graphX[0] - GameListener.graphX[i7]) * (-l7 * 52 / 1000) / 11;
                GameCanvas.actors[11].draw(GameCanvas.graphics, 17 + j9, GameListener.graphX[0] + GameCanvas.scrollX, 58 - (ai1[i7] * 52) / 1000 - k9, 0, 0, 0);
                GameCanvas.scrollX += i6 / 10;
                GameCanvas.drawSoftKeys(false, 0, 20);
                refreshScreen();
                return;
            }

        case 1:
            Display2.drawInventoryGrid();
            break;

        case 2:
            Display2.drawScrollList(GameCanvas.currentPage);
            break;
        }
        GameCanvas.drawSoftKeys(false, 0, 20);
        refreshScreen();
    }

    public static void updateHiddenShape()
    {
        if(GameCanvas.findFirstPressed() != -1)
            GameCanvas.clipLevel = 2;
        if(GameCanvas.currentLevel != GameCanvas.levelState)
        {
            GameCanvas.currentLevel = GameCanvas.levelState;
            GameCanvas.clipLevel = 2;
        }
        if(GameCanvas.needsReset)
            reloadLevel();
        if(GameCanvas.resetFlag)
        {
            Display2.resetState();
            setupHiddenShapes();
            GameCanvas.resetFlag = false;
        }
        switch(GameCanvas.levelState)
        {
        default:
            break;

        case 1:
            if(++GameCanvas.waitCounter >= GameCanvas.waitLimit)
            {
                GameCanvas.levelState = 3;
                GameCanvas.waitCounter = 0;
                GameCanvas.selectedLevel = 0;
            }
            GameCanvas.startTime = 0L;
            break;

        case 2:
            if(ObjectPool.checkTimeout())
                queuePushScreen(10);
            if(GameCanvas.answerResult == 0)
                Display2.addElapsed();
            if(GameCanvas.isKeyReleased(3) && GameCanvas.selectedLevel > 0)
            {
                playSound(15);
                GameCanvas.selectedLevel--;
            }
            if(GameCanvas.isKeyReleased(4) && GameCanvas.selectedLevel < GameCanvas.itemCount - 1)
            {
                playSound(15);
                GameCanvas.selectedLevel++;
            }
            if(GameCanvas.isKeyReleased(5))
                if(GameCanvas.targetId == GameCanvas.itemIdList[GameCanvas.selectedLevel])
                    GameCanvas.answerResult = 1;
                else
                {
                    GameCanvas.answerResult = -1;
                    GameCanvas.wasLoaded = true;
                }
            break;

        case 3:
            if(ObjectPool.checkTimeout())
                queuePushScreen(10);
            if(++GameCanvas.waitCounter >= 10)
                GameCanvas.levelState = 2;
            break;
        }
        if(GameCanvas.answerResult == 1 || GameCanvas.answerResult == -1)
        {
            queuePushScreen(9);
            GameCanvas.animStep = GameCanvas.answerResult != 1 ? 3 : 2;
            GameCanvas.waitCounter = 0;
        }
    }

    public static String getHelpBody()
    {
        if(GameCanvas.menuItemIndex == GameCanvas.keyMap.length + 5)
        {
            return String.valueOf(GameCanvas.getText(1016));
        }
        if(GameCanvas.menuItemIndex == GameCanvas.keyMap.length + 4)
        {
            return String.valueOf(GameCanvas.getText(1017));
        }
        if(GameCanvas.menuItemIndex == GameCanvas.keyMap.length + 3)
        {
            return String.valueOf(GameCanvas.getText(998));
        }
        if(GameCanvas.menuItemIndex == GameCanvas.keyMap.length + 2)
        {
            return String.valueOf(GameCanvas.getText(1003));
        }
        if(GameCanvas.menuItemIndex == GameCanvas.keyMap.length + 1)
        {
            return String.valueOf(GameCanvas.getText(347));
        }
        if(GameCanvas.menuItemIndex == GameCanvas.keyMap.length)
        {
            return String.valueOf(GameCanvas.getText(997));
        }
        if(GameCanvas.menuItemIndex == GameCanvas.keyMap.length - 1)
        {
            return String.valueOf(GameCanvas.getText(342 + GameCanvas.offsetB));
        } else
        {
            return String.valueOf(GameCanvas.getText(306 + GameCanvas.offsetA));
        }
    }

    // Writes the save record when save is true, otherwise reads it back into the game state
    static void syncSaveRecord(boolean save)
    {
        try
        {
            GameCanvas.recordStore = RecordStore.openRecordStore("BC4", true);
            GameCanvas.recordEnumerator = GameCanvas.recordStore.enumerateRecords(null, null, false);
            if(!GameCanvas.recordEnumerator.hasNextElement())
            {
                resetGameData();
                GameCanvas.recordStore.addRecord(GameCanvas.buffer, 0, GameCanvas.buffer.length);
            }
            if(save)
            {
                ObjectPool.storeCurrentTime();
                GameCanvas.writePlayTime(GameCanvas.buffer, GameCanvas.playTimeBase + System.currentTimeMillis() - GameCanvas.sessionStart);
                if(GameCanvas.recordEnumerator.hasNextElement())
                {
                    GameCanvas.recordStore.setRecord(GameCanvas.recordEnumerator.nextRecordId(), GameCanvas.buffer, 0, GameCanvas.buffer.length);
                }
            } else
            if(GameCanvas.recordEnumerator.hasNextElement())
            {
                GameCanvas.recordStore.getRecord(GameCanvas.recordEnumerator.nextRecordId(), GameCanvas.buffer, 0);
                GameCanvas.baseYear = GameCanvas.readShort(GameCanvas.buffer, 563);
                GameCanvas.baseMonth = GameCanvas.buffer[565];
                GameCanvas.baseDay = GameCanvas.buffer[566];
                GameCanvas.savedYear = GameCanvas.readShort(GameCanvas.buffer, 555);
                GameCanvas.streakCount = GameCanvas.readShort(GameCanvas.buffer, 576);
                if(GameCanvas.baseYear == 0)
                {
                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                    GameCanvas.baseYear = calendar.get(Calendar.YEAR);
                    GameCanvas.baseMonth = calendar.get(Calendar.MONTH);
                    GameCanvas.baseDay = calendar.get(Calendar.DATE);
                }
                if(GameCanvas.savedYear == 0)
                {
                    GameCanvas.savedYear = GameCanvas.baseYear;
                    GameCanvas.writeShort(GameCanvas.buffer, 555, (short)GameCanvas.baseYear);
                    GameCanvas.buffer[557] = (byte)GameCanvas.baseMonth;
                    GameCanvas.buffer[558] = (byte)GameCanvas.baseDay;
                }
                ObjectPool.storeCurrentTime();
                loadCategoryScores();
                ObjectPool.loadCardTable();
                ObjectPool.readPlayerName();
                // The music (805) and sound effects (806) as last chosen.
                GameCanvas.musicOn = GameCanvas.buffer[805] != 0;
                GameCanvas.effectsOn = GameCanvas.buffer[806] != 0;
                // The play-time clock goes on from the stored total.
                GameCanvas.playTimeBase = GameCanvas.readPlayTime(GameCanvas.buffer);
                GameCanvas.sessionStart = System.currentTimeMillis();
            }
            GameCanvas.recordStore.closeRecordStore();
            GameCanvas.recordEnumerator.destroy();
            GameCanvas.recordEnumerator = null;
            GameCanvas.recordStore = null;
        }
        catch(Exception e) { }
    }

    static boolean isFirstRun()
    {
        return GameCanvas.buffer[418] == 0;
    }

    static void advanceLayout(int layoutId, int ms)
    {
        for(int i = 0; i < GameCanvas.layoutRecords[layoutId].length; i++)
        {
            short rec[] = GameCanvas.layoutRecords[layoutId][i];
            if(rec[0] == 205 && rec[17] >= 0)
                GameCanvas.extraFrames[rec[17]].update(ms);
        }

    }

    public static void enterStatistics()
    {
        try
        {
            ObjectPool.loadResource(0, 11);
            ObjectPool.loadResource(0, 10);
            ObjectPool.loadResource(0, 28);
            ObjectPool.loadResource(0, 26);
            GameCanvas.releaseResources();
            GameCanvas.cacheKey = -1;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        Display2.setItemList(7, GameCanvas.itemListIds, 5);
        ObjectPool.resetLevelState();
        openLayout(20);
        buildListLayout(7, 20, 0, 0, 0, 0);
        GameCanvas.needsReset = false;
        GameCanvas.pageIndex = 1;
        GameCanvas.modeIndex = 0;
        GameCanvas.selectedItem = 6;
        setRowsVisible(true);
        GameCanvas.updateSliderRow(6);
        GameCanvas.pageA = 0;
        GameCanvas.pageB = 1;
        GameCanvas.currentKey = null;
        GameCanvas.selectedItem = 6;
        GameCanvas.scrollX = 0;
        GameCanvas.showTextById(833, 0, 31, 110, 75, 20, 0, 2);
        setSoftKeys(-1, 0);
        GameCanvas.markerSlots = new int[8];
        for(int j = 0; j < GameCanvas.markerSlots.length; j++)
            GameCanvas.markerSlots[j] = -1;

        GameCanvas.stringList = new String[GameCanvas.statLabelIds.length];
        int k = 0;
        int k2 = 0;
        for(int l = 0; l < 7; l++)
        {
            for(int l2 = 0; l2 < GameCanvas.unlockGrid[l].length; l2++)
            {
                if(GameCanvas.unlockGrid[l][l2] && (GameCanvas.buffer[k2 + 578] == 2 ? true : false))
                    k++;
                k2++;
            }

        }

        GameCanvas.stringList[0] = "" + k;
        GameCanvas.stringList[5] = GameCanvas.buffer[1443] >= 0 ? String.valueOf(GameCanvas.getText(60 + GameCanvas.buffer[1443])) : null;
        GameCanvas.stringList[6] = GameCanvas.buffer[1442] >= 0 ? String.valueOf(GameCanvas.getText(GameListener.itemNameIds[getTableValue(GameCanvas.buffer[1442])])) : null;
        GameCanvas.stringList[1] = ObjectPool.formatTime(GameCanvas.playTimeBase + System.currentTimeMillis() - GameCanvas.sessionStart);
        int i1 = GameCanvas.readIntLE(GameCanvas.buffer, 941);
        int i3 = GameCanvas.readIntLE(GameCanvas.buffer, 945);
        int j3 = GameCanvas.readIntLE(GameCanvas.buffer, 937);
        GameCanvas.stringList[2] = GameCanvas.formatNumber(i1, GameCanvas.languageIndex);
        // Rounded averages in fixed point
        int k3 = 0;
        if(i1 != 0)
            k3 = (int)(((long)(i3 * 100) << 8 << 1) / i1 + 1L) >> 1;
        GameCanvas.stringList[3] = replaceFirst(String.valueOf(GameCanvas.getText(625)), "[V]", "" + Display2.formatTenths(k3));
        int j4 = 0;
        if(i1 != 0)
            j4 = (int)(((long)j3 << 8 << 1) / i1 + 1L) >> 1;
        GameCanvas.stringList[4] = Display2.formatTenths(j4 / 1000) + " " + GameCanvas.getText(195);
        int i4 = 0;
        for(int k4 = 421; k4 < 547; k4 += 3)
            i4 += (GameCanvas.readByte(GameCanvas.buffer, k4) + GameCanvas.readByte(GameCanvas.buffer, k4 + 1) + GameCanvas.readByte(GameCanvas.buffer, k4 + 2));

        GameCanvas.stringList[7] = GameCanvas.formatNumber(i4, GameCanvas.languageIndex);
        GameCanvas.stringList[8] = GameCanvas.formatNumber(GameCanvas.buffer[1164] & 0xff, GameCanvas.languageIndex);
        GameCanvas.stringList[9] = GameCanvas.formatNumber(GameCanvas.buffer[419] & 0xff, GameCanvas.languageIndex);
        GameCanvas.prevLevel = -1;
        GameCanvas.cooldown = 0;
        GameCanvas.lastCommand = -1;
    }

    public static void grantAward(int code)
    {
        GameCanvas.awardShowing = true;
        GameCanvas.awardCode = code;
        GameCanvas.fadeAlpha = 200;
        GameCanvas.awardRevealStage = 0;
        // The reveal draws the award with actor 30 and the groups' art, or actor 26 for a rank:
        // what the screen giving it has not loaded is loaded here.
        Display2.openArchive("/2");
        loadActorIfAbsent(30);
        loadActorIfAbsent(26);
        for(int g = 0; g < GameCanvas.groupActorIds.length; g++)
            loadActorIfAbsent(GameCanvas.groupActorIds[g]);
        if(GameCanvas.awardAnimation == null)
            GameCanvas.awardAnimation = new Animation(GameCanvas.actors[30], 0, 0);
        GameCanvas.awardAnimation.reset();
        GameCanvas.awardAnimation.setSource(GameCanvas.actors[30]);
        GameCanvas.awardAnimation.originX = 64;
        GameCanvas.awardAnimation.originY = 57;
        GameCanvas.awardAnimation.playTrack(12, 1);
        // Store the id in the first free slot
        for(int k = 622; k < 782; k += 2)
            if(GameCanvas.readShort(GameCanvas.buffer, k) == 0)
            {
                GameCanvas.writeShort(GameCanvas.buffer, k, (short)code);
                break;
            }

        syncSaveRecord(true);
        try
        {
            Animation.stopAll();
        }
        catch(Exception e) { }
        playSound(10);
    }

    /** Loads actor id of the open archive unless it is loaded. */
    private static void loadActorIfAbsent(int id)
    {
        if(GameCanvas.actors[id] == null)
            GameCanvas.actors[id] = GameCanvas.loadActor(id, -1, true, true);
    }

    private static int[] pickFourCodes()
    {
        int j = GameCanvas.randomRange(0, 3);
        int k = GameCanvas.randomRange(0, 3);
        while(j == 1 && k == 1)
        {
            j = GameCanvas.randomRange(0, 3);
            k = GameCanvas.randomRange(0, 3);
        }
        int l = GameCanvas.randomRange(0, 3);
        int i1 = GameCanvas.randomRange(0, 3);
        while(j == l && k == i1 || l == 1 && i1 == 1 || j == l && j == 1 || k == i1 && k == 1)
        {
            l = GameCanvas.randomRange(0, 3);
            i1 = GameCanvas.randomRange(0, 3);
        }
        return new int[] {
            j, k, l, i1
        };
    }


    public static String buildLabel(String text) {
        text = GameEngine.replaceFirst(text, GameCanvas.labelTokens[0], GameCanvas.playerName);
        // This finds the index of the smallest categoryScores value, and ties keep the first. With an
        // empty list minIdx stays -1 and string 59 is used below.
        int minVal = Integer.MAX_VALUE;
        int minIdx = -1;
        for (int i = 0; i < GameCanvas.categoryScores.length; i++) {
            if (minVal > GameCanvas.categoryScores[i]) {
                minVal = GameCanvas.categoryScores[i];
                minIdx = i;
            }
        }
        byte myScore = GameCanvas.buffer[808];
        byte oppScore = GameCanvas.buffer[809];
        String s;
        text = GameEngine.replaceFirst(text, GameCanvas.labelTokens[1], (s = GameCanvas.getText(minIdx + 60)) == null ? "null" : s);
        text = GameEngine.replaceFirst(text, GameCanvas.labelTokens[2], (s = GameCanvas.getText(GameListener.indexMap[myScore])) == null ? "null" : s);
        text = GameEngine.replaceFirst(text, GameCanvas.labelTokens[3], (s = GameCanvas.getText(GameListener.indexMap[oppScore])) == null ? "null" : s);
        return text;
    }

    public static void drawHub() {
        GameEngine.drawLayout(3);
        for (int i = 0; i < 3; i++) {
            // The three cells are 42 px apart and all shifted left by cellShiftX.
            GameCanvas.drawSprite(15, 2, 2 + 42 * (i % 3) - GameCanvas.cellShiftX, 30);
            if (GameCanvas.screenId == 91) {
                int offsetX = 37 - GameCanvas.actors[30].frameWidth(i + 42) >> 1;
                int offsetY = 30 - GameCanvas.actors[30].frameHeight(i + 42) >> 1;
                GameCanvas.drawSprite(30, i + 42, 3 + 42 * (i % 3) + offsetX - GameCanvas.cellShiftX, offsetY + 30);
                String text = i == 0 ? ObjectPool.getProgressText()
                        : i == 1 ? GameEngine.getOverallScoreText() : GameEngine.getCollectionProgress();
                GameEngine.drawAlignedText(text, 2 + 42 * (i % 3) + 20 - GameCanvas.cellShiftX, 56, 16);
            }
            if (GameCanvas.screenId == 90) {
                int offsetX = 37 - GameCanvas.actors[30].frameWidth(i + 45) >> 1;
                int offsetY = 30 - GameCanvas.actors[30].frameHeight(i + 45) >> 1;
                GameCanvas.drawSprite(30, i + 45, 2 + 42 * (i % 3) + offsetX - GameCanvas.cellShiftX, offsetY + 30);
                String label;
                String s;
                if (i == 0) label = (s = GameCanvas.getText(830)) == null ? "null" : s;
                else if (i == 1) label = (s = GameCanvas.getText(831)) == null ? "null" : s;
                else label = (s = GameCanvas.getText(832)) == null ? "null" : s;
                GameEngine.drawAlignedText(label, 2 + 42 * (i % 3) + 20 - GameCanvas.cellShiftX, 56, 16);
            }
            if (i == GameCanvas.currentSlot) {
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawRect(2 + 42 * (i % 3) - GameCanvas.cellShiftX - 1, 30, 40, 36);
                GameCanvas.graphics.drawRect(2 + 42 * (i % 3) - GameCanvas.cellShiftX - 1 + 1, 31, 38, 34);
            }
        }
        if (GameCanvas.screenId == 90) GameEngine.drawCaption(true, 663);
        if (GameCanvas.screenId == 91) GameEngine.drawCaption(true, 662);
        GameCanvas.drawSoftKeys(false, 0, 20);
        GameEngine.refreshScreen();
        GameCanvas.moved = false;
    }

    /**
     * Update of the hubs 90 and 91: left and right choose one of the three cells, fire opens the
     * statistics (92) or the collection (93) at the tab of that cell, back returns to the main menu.
     */
    public static void updateHub() {
        if (GameCanvas.isKeyJustPressed(3) || GameCanvas.isKeyJustPressed(10)) {
            GameCanvas.currentSlot = (GameCanvas.currentSlot + 2) % 3;
            playSound(15);
        } else if (GameCanvas.isKeyJustPressed(4) || GameCanvas.isKeyJustPressed(12)) {
            GameCanvas.currentSlot = (GameCanvas.currentSlot + 1) % 3;
            playSound(15);
        }
        if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(11) || GameCanvas.isKeyReleased(18)) {
            GameCanvas.activeTab = GameCanvas.currentSlot;
            GameCanvas.currentPage = 0;
            playSound(25);
            queueSetScreen(GameCanvas.screenId == 90 ? 92 : 93);
        } else if (GameCanvas.isKeyReleased(19)) {
            // The hubs are only reached from the main menu; it is entered again so its list is rebuilt,
            // without the hub's description, and the next visit opens at the first tab.
            GameCanvas.dialogText = null;
            GameCanvas.activeTab = 0;
            queueFinishScreen(2);
        }
    }

    private static void resetToMenu() {
        GameCanvas.clipLevel = 2;
        if (GameCanvas.animating) GameEngine.releaseSprite(0, 45);
        GameEngine.setSoftKeys(25, -1);
        GameCanvas.needsReset = false;
    }

    public static void handleMenuInput() {
        GameCanvas.updateScroll(GameCanvas.frameMs);
        if (GameCanvas.findFirstReleased() == 5) {
            if (GameCanvas.currentMenuState == 0 && GameCanvas.menuAnimDone >= 2 && GameCanvas.animFrames > 2) {
                GameCanvas.showTextById(GameCanvas.menuItemId, 0, 40, 57, 72, 45, 0, 5);
                GameCanvas.currentMenuState = GameCanvas.stateGame;
                GameEngine.playSound(25);
            } else if (GameCanvas.currentMenuState == GameCanvas.stateTitle && GameCanvas.menuAnimDone >= 2 && GameCanvas.animFrames > 2) {
                GameCanvas.sessionMinutes = ObjectPool.getOverallScore();
                GameEngine.initSessionState();
                GameEngine.advanceStage();
                GameEngine.playSound(25);
            } else if (GameCanvas.currentMenuState == GameCanvas.stateGame && GameCanvas.menuAnimDone >= 2 && GameCanvas.animFrames > 2) {
                GameCanvas.currentMenuState = GameCanvas.stateTitle;
                GameCanvas.needsReset = true;
                GameCanvas.showTextById(115, 0, 40, 57, 72, 45, 0, 5);
                GameEngine.playSound(25);
            }
        }
        if (GameCanvas.currentMenuState == GameCanvas.stateGame) {
            GameCanvas.frameTicks++;
            GameCanvas.selectedOption = GameCanvas.stepPattern[GameCanvas.menuItemId - 117 + 1] == 0 ? GameCanvas.softKeyIcons : GameCanvas.itemIds;
            GameEngine.moveSelection();
            GameCanvas.prevIndex = GameCanvas.dialogChoice;
        }
    }

    private static int countMatches(int value, int[] arr) {
        int teamSize = 9;
        int count = 0;
        for (int k = 0; k < teamSize; k++) {
            if (arr[k] == value) count++;
        }
        return count;
    }

    private static void reloadLevel() {
        GameCanvas.clipLevel = 2;
        GameCanvas.needsReset = false;
        GameCanvas.wasLoaded = false;
        GameCanvas.homeX = GameCanvas.actors[70].frameWidth(0);
        GameCanvas.homeY = GameCanvas.actors[70].frameHeight(0);
        if (GameCanvas.animating) GameEngine.releaseSprite(0, 45);
        GameEngine.setSoftKeys(25, -1);
    }

    public static String replaceFirst(String text, String target, String replacement) {
        int index = text.indexOf(target);
        if (index < 0) return text;
        String before = text.substring(0, index);
        int afterIndex = index + target.length();
        String after = "";
        if (afterIndex < text.length()) after = text.substring(index + target.length(), text.length());
        return new StringBuffer().append(before).append(replacement).append(after).toString();
    }

    public static void drawListScreen() {
        if (GameCanvas.activeTab == 1) {
            GameEngine.fillBackground(0);
            GameEngine.drawLayout(18);
        } else {
            GameEngine.fillBackground(0);
        }
        GameCanvas.moved = false;
        switch (GameCanvas.activeTab) {
            case 0:
                int clipOriginX = GameCanvas.getClipX(GameCanvas.graphics);
                int clipOriginY = GameCanvas.getClipY(GameCanvas.graphics);
                int clipW = GameCanvas.getClipWidth(GameCanvas.graphics);
                int clipH = GameCanvas.getClipHeight(GameCanvas.graphics);
                // Pages hold five entries and currentPage is 1-based. The second test stops a short
                // last page at rewardCount.
                for (int row = 0; row < 5 && (GameCanvas.currentPage - 1) * 5 + row < GameCanvas.rewardCount; row++) {
                    // Each entry takes 12 ints in rewardTable: [0] is its unlock code, [7] its
                    // name string and [10] a hint string shown while it is locked.
                    int idx = ((GameCanvas.currentPage - 1) * 5 + row) * 12;
                    boolean unlocked = GameEngine.isCodeUnlocked(GameCanvas.rewardTable[idx]);
                    int lockedHintId = GameCanvas.rewardTable[idx + 10];
                    if (row == GameCanvas.selectedItem) {
                        GameEngine.renderLayer(30, 6, 3, -20 + (row << 4), 0);
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.drawRect(17, 19 + (row << 4), 98, 14);
                    }
                    if (!unlocked && lockedHintId > 0) {
                        GameEngine.renderLayer(30, 14, 3, -20 + (row << 4), 1);
                        String hint;
                        GameEngine.drawAlignedText((hint = GameCanvas.getText(lockedHintId)) == null ? "null" : hint, 19, 20 + (row << 4), 1);
                    } else {
                        GameEngine.renderLayer(30, unlocked ? 12 : 13, 3, -20 + (row << 4), unlocked ? 0 : 1);
                        String text;
                        String s;
                        text = unlocked
                                ? ((s = GameCanvas.getText(GameCanvas.rewardTable[idx + 7])) == null ? "null" : s)
                                : ((s = GameCanvas.getText(105)) == null ? "null" : s);
                        int textW = Display2.measureText(text, 0);
                        int scrollOffX = 0;
                        // Text wider than the row scrolls horizontally inside a clip
                        if (textW > 94) {
                            GameCanvas.setClipRect(GameCanvas.graphics, 19, 20 + (row << 4) - 50, 94, 116);
                            scrollOffX = (int) (94L - GameCanvas.frameCounter % (textW + 94));
                        }
                        GameEngine.drawAlignedText(text, scrollOffX + 19, 20 + (row << 4), 1);
                        GameCanvas.setClipRect(GameCanvas.graphics, clipOriginX, clipOriginY, clipW, clipH);
                    }
                }
                if (GameCanvas.pageCount > 0) {
                    Display2.drawFrame(12, 6, GameCanvas.screenFrameCounts[GameCanvas.historyIndex], 37, 89);
                    Display2.drawFrame(12, 7, GameCanvas.screenFrameCounts[GameCanvas.historyIndex], 64, 89);
                    GameEngine.drawAlignedText(GameEngine.getPageFraction(), 64, 97, 17);
                }
                break;
            case 1:
                String attr;
                attr = (attr = GameCanvas.getText(783 + GameCanvas.selectedItem)) == null ? "null" : attr;
                GameEngine.drawAlignedText(attr, 64, 90, 16);
                // The five ranks: filled up to the highest star code 2001-2005 held, the chosen one framed.
                int earned = 0;
                for (int star = 5; star >= 1; star--) {
                    if (GameEngine.isCodeUnlocked(2000 + star)) {
                        earned = star;
                        break;
                    }
                }
                GameCanvas.graphics.setColor(16777215);
                for (int star = 0; star < 5; star++) {
                    if (star < earned) GameCanvas.graphics.fillRect(9 + star * 23, 40, 18, 18);
                    else GameCanvas.graphics.drawRect(9 + star * 23, 40, 18, 18);
                    if (star == GameCanvas.selectedItem) GameCanvas.graphics.drawRect(7 + star * 23, 38, 22, 22);
                }
                break;
            case 2:
                int itemWidth = GameCanvas.actors[15].frameWidth(0);
                int rows = GameCanvas.pageItems[GameCanvas.currentPage - 1].length;
                for (int slot = 0; slot < rows; slot++) {
                    int charIndex = (GameCanvas.currentPage - 1) * 3 + slot;
                    int frameIdx = 15 + 39 * (slot / 3) + (rows <= 3 ? 19 : 0);
                    boolean unlocked = GameEngine.isCodeUnlocked(charIndex + 1000);
                    GameEngine.renderLayer(15, unlocked ? 0 : 24, 2 + 42 * (slot % 3) - GameCanvas.cellShiftX, frameIdx, unlocked ? 0 : 7);
                    if (charIndex == GameCanvas.selectedItem) {
                        GameEngine.renderLayer(30, 15, 2 + 42 * (slot % 3) - GameCanvas.cellShiftX, frameIdx, 0);
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.drawRect(2 + 42 * (slot % 3) - GameCanvas.cellShiftX - 1, frameIdx, 40, 36);
                    } else
                        GameEngine.renderLayer(30, 4, 2 + 42 * (slot % 3) - GameCanvas.cellShiftX, frameIdx, 0);
                    int frmDX = itemWidth - GameCanvas.actors[GameCanvas.groupActorIds[GameCanvas.currentPage - 1]].frameWidth(slot) >> 1;
                    int frmDY = 42 - GameCanvas.actors[GameCanvas.groupActorIds[GameCanvas.currentPage - 1]].frameHeight(slot) >> 1;
                    GameEngine.renderLayer(GameCanvas.groupActorIds[GameCanvas.currentPage - 1], slot, 2 + 42 * (slot % 3) + frmDX - GameCanvas.cellShiftX - 1, frameIdx + frmDY - 3, unlocked ? 0 : 1);
                    if (unlocked) {
                        int year = GameCanvas.readShort(GameCanvas.buffer, 1216 + (charIndex << 1)) % 100;
                        int month = GameCanvas.readByte(GameCanvas.buffer, charIndex + 1300) + 1;
                        byte day = GameCanvas.readByte(GameCanvas.buffer, charIndex + 1342);
                        if (GameCanvas.currentPage == 7)
                            GameEngine.drawAlignedText(new StringBuffer().append(month).append("/").append(day).append("/").append(year).toString(), 2 + 42 * (slot % 3) + 19 - GameCanvas.cellShiftX, 15 + 39 * (slot / 3) + 20 - 18, 16);
                        else
                            GameEngine.drawAlignedText(new StringBuffer().append(month).append("/").append(day).append("/").append(year).toString(), 2 + 42 * (slot % 3) + 19 - GameCanvas.cellShiftX, 15 + 39 * (slot / 3) + 20, 16);
                    }
                }
                if (GameCanvas.pageCount > 0) {
                    Display2.drawFrame(12, 0, GameCanvas.screenFrameCounts[GameCanvas.historyIndex], 53, 2);
                    Display2.drawFrame(12, 1, GameCanvas.screenFrameCounts[GameCanvas.historyIndex], 53, 91);
                    GameEngine.drawAlignedText(GameEngine.getPageFraction(), 64, 99, 17);
                }
                break;
            default:
                break;
        }
        GameCanvas.drawSoftKeys(false, 0, 20);
        GameEngine.refreshScreen();
    }

    public static void initLevelSpawn() {
        // Levels below 33, 33-65 and 66 upward run 1, 2 and 3 waves. The obstacles fall 5 pixels a
        // frame in the first band; the two higher bands share speed 13.
        if (GameCanvas.level < 33) {
            GameCanvas.waveSize = 3; GameCanvas.waveCount = 1; GameCanvas.enemySpeed = 5;
        } else if (GameCanvas.level < 66) {
            GameCanvas.waveSize = 3; GameCanvas.waveCount = 2; GameCanvas.enemySpeed = 13;
        } else {
            GameCanvas.waveSize = 3; GameCanvas.waveCount = 3; GameCanvas.enemySpeed = 13;
        }
        // Three lanes; the obstacles start in them above the screen, one lane and one height each.
        GameCanvas.lanePositions = new int[] {24, 60, 96};
        GameCanvas.spawnX = new int[] {24, 60, 96};
        GameCanvas.spawnY = new int[] {-8, -56, -104};
        GameCanvas.playerRect = new int[4];
        GameCanvas.enemyRects = new int[GameCanvas.waveSize][4];
        GameCanvas.playerRunner = new Sprite();
        GameCanvas.laneIndex = 1;
        GameCanvas.waveIndex = 0;
        GameCanvas.answerResult = 0;
        int i = 0;
        // lanePositions must hold at least two entries because laneIndex is 1 here.
        GameCanvas.playerRunner.configure(24, GameCanvas.lanePositions[GameCanvas.laneIndex], 136, 4, -1);
        Display2.shuffleArrays();
        GameCanvas.particlePool.releaseAll();
        int arr1Len = GameCanvas.spawnX.length;
        int arr2Len = GameCanvas.spawnY.length;
        while (i < GameCanvas.waveSize) {
            // The modulo wraps short tables. An empty spawnX or spawnY throws
            // ArithmeticException.
            GameCanvas.particlePool.acquire(GameCanvas.spawnX[i % arr1Len], GameCanvas.spawnY[i % arr2Len], 5, -1);
            i++;
        }
        GameCanvas.startTime = 0L;
    }

    private static void pushScreen(int id) {
        GameCanvas.previousScreen = GameCanvas.screenId;
        GameCanvas.screenId = id;
        GameCanvas.historyIndex++;
        GameCanvas.screenHistory[GameCanvas.historyIndex] = GameCanvas.screenId;
        GameCanvas.screenFrameCounts[GameCanvas.historyIndex] = 0;
        GameEngine.enterState();
        GameCanvas.lastTime = System.currentTimeMillis();
    }

    public static void resetSession() {
        GameCanvas.clipLevel = 2;
        GameCanvas.needsReset = false;
        GameCanvas.sessionFlag = 0;
        if (GameCanvas.animating) GameEngine.releaseSprite(0, 45);
        GameEngine.setSoftKeys(25, -1);
    }

    static void buildLayoutTexts(int listIndex) {
        for (int entry = 0; entry < GameCanvas.layoutRecords[listIndex].length; entry++) {
            // Only entries tagged 204 carry text. Field 5 is the style, 7 the actor, 8 the string
            // id, 10 the priority (-2 means 0), 11 and 12 the offsets, 17 the text source and 18
            // the textWidthSlots slot.
            if (GameCanvas.layoutRecords[listIndex][entry][0] == 204) {
                try {
                    short[] sArr = GameCanvas.layoutRecords[listIndex][entry];
                    if (Actor.pendingTextWidths != null)
                        GameCanvas.copyArray(Actor.pendingTextWidths, GameCanvas.scratchBuffer, 700);
                    short priority = sArr[10];
                    short textStyle = sArr[5];
                    short actorIdx = sArr[7];
                    short offsetX = sArr[11];
                    short offsetY = sArr[12];
                    short textSource = sArr[17];
                    short stringId = sArr[8];
                    short slot = sArr[18];
                    String text = null;
                    if (textSource == 0 || textSource == 1) {
                        String s;
                        text = (s = GameCanvas.getText(stringId)) == null ? "null" : s;
                    } else if (textSource == 2) {
                        text = null;
                    } else if (textSource == 3) {
                        text = null;
                    } else if (textSource == 4) {
                        text = null;
                    } else if (textSource == 5) {
                        text = null;
                    } else if (textSource == 6) {
                        text = null;
                    } else if (textSource == 7) {
                        text = null;
                    } else if (textSource == 8) {
                        text = null;
                    } else if (textSource == 9) {
                        text = ObjectPool.getProgressText();
                    } else if (textSource == 10) {
                        text = GameEngine.getOverallScoreText();
                    } else if (textSource == 11) {
                        text = GameEngine.getCollectionProgress();
                    } else if (textSource == 12) {
                        text = GameEngine.getPageFraction();
                        // A null page fraction skips this entry, leaving its textWidthSlots slot as it was.
                        if (text == null) continue;
                    } else if (textSource == 13) {
                        text = GameEngine.getHelpHeading();
                    } else if (textSource == 14) {
                        text = GameEngine.getHelpBody();
                    } else if (textSource == 15) {
                        text = GameEngine.getLevelName();
                    } else if (textSource == 16) {
                        text = GameEngine.getCurrentItemText();
                    }
                    int savedX = GameCanvas.actors[actorIdx].getX();
                    int savedY = GameCanvas.actors[actorIdx].getY();
                    GameCanvas.actors[actorIdx].resetFrame();
                    GameCanvas.actors[actorIdx].updateFrame();
                    GameCanvas.actors[actorIdx].setX(GameCanvas.actors[actorIdx].getX() + offsetX);
                    GameCanvas.actors[actorIdx].y = GameCanvas.actors[actorIdx].getY() + offsetY;
                    if (priority == -2) GameCanvas.actors[actorIdx].setPriority(0);
                    else GameCanvas.actors[actorIdx].setPriority(priority);
                    if (GameCanvas.textWidthSlots[slot] == null) GameCanvas.textWidthSlots[slot] = new short[700];
                    GameCanvas.textWidths = GameCanvas.actors[actorIdx].buildWidths(text, textStyle, false);
                    GameCanvas.copyArray(GameCanvas.textWidths, GameCanvas.textWidthSlots[slot], GameCanvas.textWidths.length);
                    GameCanvas.actors[actorIdx].setX(savedX);
                    GameCanvas.actors[actorIdx].y = savedY;
                } catch (Exception e) { e.printStackTrace(); }
            }
        }
    }

    public static void releaseSprite(int type, int idx) {
        if ((type == 0 && GameCanvas.actors[idx] != null) || (type == 14 && GameCanvas.actors[idx + 46] != null)) {
            int tileIdx;
            if ((tileIdx = ObjectPool.findTileIndex(type == 0 ? 0 : 1, idx)) != -1 && tileIdx >= GameListener.pairs.length)
                Actor.clearEntry(tileIdx);
            if (GameCanvas.inputReady && GameCanvas.screenId != 87 && type == 0 && idx == 45) return;
            if (type == 0) { GameCanvas.actors[idx].release(); GameCanvas.actors[idx] = null; }
            else if (type == 14) { GameCanvas.actors[idx + 46].release(); GameCanvas.actors[idx + 46] = null; }
        }
    }

    public static void handleEventInput() {
        if (GameCanvas.isKeyJustPressed(11) || GameCanvas.isKeyJustPressed(5)) {
            if (GameCanvas.currentMenuState == 0 && GameCanvas.menuAnimDone >= 2 && GameCanvas.animFrames > 2) {
                GameCanvas.currentMenuState = GameCanvas.stateOver;
                GameCanvas.showTextById(GameCanvas.menuItemId, 0, 40, 57, 72, 45, 0, 7);
            } else if (GameCanvas.currentMenuState == GameCanvas.stateOver && GameCanvas.menuAnimDone == 2 && GameCanvas.animFrames > 2) {
                GameCanvas.currentMenuState = GameCanvas.stateTitle;
                String o; GameCanvas.showMessage((o = GameCanvas.getText(GameCanvas.menuItemId + 1)) == null ? "null" : o, 40, 57, 72, 45, 0, 7);
                if (GameCanvas.stepPattern[GameCanvas.menuItemId - 117] == GameCanvas.prevIndex) GameEngine.playSound(12);
                else GameEngine.playSound(16);
            } else if (GameCanvas.currentMenuState == GameCanvas.stateTitle && GameCanvas.menuAnimDone >= 2 && GameCanvas.animFrames > 2) {
                if (!GameCanvas.dayTestDone) {
                    GameCanvas.dayTestDone = true;
                    if (GameCanvas.buffer[418] < 25) {
                        for (int row = 0; row < 5; row++) {
                            for (int col = 0; col < 6; col++) {
                                if (GameCanvas.rowIndices[col][row] == GameCanvas.buffer[418] && (GameCanvas.buffer[col * 5 + row + 1 + 578] >= 1 ? 1 : 0) == 0)
                                    GameCanvas.buffer[578 + col * 5 + row + 1] = 1;
                            }
                        }
                    }
                    Display2.incrementCounter();
                    GameEngine.writeClockData(0);
                    GameEngine.recordScores();
                    GameEngine.syncSaveRecord(true);
                }
                if (!GameEngine.tryTriggerEvent(12) && !ObjectPool.tryRankAward()) {
                    GameEngine.checkDayStamp();
                    GameCanvas.matchCount = 0;
                    for (int i = 0; i < 42; i++) {
                        if (GameCanvas.buffer[i + 578] == 1) {
                            GameCanvas.buffer[i + 578] = 2;
                            if (i < 42) {
                                GameCanvas.counterA[GameCanvas.matchCount] = GameCanvas.mirrorTable[i / 5][i % 5];
                                GameCanvas.counterB[GameCanvas.matchCount] = i / 5;
                            } else {
                                GameCanvas.counterA[GameCanvas.matchCount] = GameCanvas.mirrorTable[5 + (i - 42) / 5][(i - 42) % 5];
                                GameCanvas.counterB[GameCanvas.matchCount] = 5 + (i - 42) / 5;
                            }
                            GameCanvas.matchCount++;
                        }
                    }
                    GameEngine.syncSaveRecord(true);
                    if (GameCanvas.matchCount > 0) { GameEngine.queueSetScreen(65); return; }
                    GameEngine.playSound(25);
                    GameCanvas.aboutExitsToMenu = true;
                    if (GameCanvas.hasError) { Display2.showMessage(988, false); return; }
                    GameEngine.queueSetScreen(73);
                } else {
                    GameCanvas.showTextById(654 + GameCanvas.awardCode, 0, 40, 97, 72, 45, 0, 7);
                }
            }
        }
    }

    public static boolean isCodeUnlocked(int code) {
        if (GameCanvas.cheatOn) return true;
        for (int i = 622; i < 782; i += 2) {
            if (GameCanvas.readShort(GameCanvas.buffer, i) == code) return true;
        }
        return false;
    }

    // Returns true once the 6-hour (21600 s) wait since the stored time stamp has passed
    static boolean checkDailyWindow(int slot) {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        int nowYear  = now.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH);
        int nowDay   = now.get(Calendar.DATE);
        // HOUR is the 12-hour value, not HOUR_OF_DAY. AM_PM is passed with it to
        // ObjectPool.to24Hour.
        int nowHour  = ObjectPool.to24Hour(now.get(Calendar.HOUR), now.get(Calendar.AM_PM));
        int nowMin   = now.get(Calendar.MINUTE);
        int nowSec   = now.get(Calendar.SECOND);
        int nowEpochDay = nowYear * 365 + nowMonth * 30 + nowDay;
        int nowSecOfDay = (nowHour * 60 + nowMin) * 60 + nowSec;
        short lastYear  = GameCanvas.readShort(GameCanvas.buffer, 569);
        byte  lastMonth = GameCanvas.buffer[571];
        byte  lastDay   = GameCanvas.buffer[572];
        byte  lastHour  = GameCanvas.buffer[573];
        byte  lastMin   = GameCanvas.buffer[574];
        byte  lastSec   = GameCanvas.buffer[575];
        // Slot 0 reads its stamp from bytes 569-575 and reports through dailyWaiting and
        // dailyWaitMs. Slot 1 uses bytes 1432-1438, sixHourWaiting and sixHourWaitMs. The year is a
        // two-byte short; the other fields are one byte each.
        if (slot == 1) {
            lastYear  = GameCanvas.readShort(GameCanvas.buffer, 1432);
            lastMonth = GameCanvas.buffer[1434];
            lastDay   = GameCanvas.buffer[1435];
            lastHour  = GameCanvas.buffer[1436];
            lastMin   = GameCanvas.buffer[1437];
            lastSec   = GameCanvas.buffer[1438];
        }
        int lastSecOfDay = (lastHour * 60 + lastMin) * 60 + lastSec;
        int lastEpochDay = lastYear * 365 + lastMonth * 30 + lastDay;
        if (lastYear == 0 || GameCanvas.cheatOn) {
            if (slot == 1) GameCanvas.sixHourWaiting = false;
            else GameCanvas.dailyWaiting = false;
            return true;
        }
        // On the same date, more than six hours between the hour fields ends the wait before
        // seconds are compared: 10:59 against 17:00 is 6 h 01 min.
        if (nowYear == lastYear && nowMonth == lastMonth && nowDay == lastDay && nowHour - lastHour > 6) {
            return true;
        } else if (nowEpochDay < lastEpochDay) {
            return true;
        } else if (nowEpochDay == lastEpochDay) {
            if (nowSecOfDay < lastSecOfDay) {
                return true;
            } else if (nowSecOfDay - lastSecOfDay >= 21600) {
                return true;
            } else if (nowSecOfDay - lastSecOfDay >= 0 && nowSecOfDay - lastSecOfDay < 21600) {
                if (slot == 1) { GameCanvas.sixHourWaitMs = (21600 - (nowSecOfDay - lastSecOfDay)) * 1000; GameCanvas.sixHourWaiting = true; }
                else { GameCanvas.dailyWaitMs = (21600 - (nowSecOfDay - lastSecOfDay)) * 1000; GameCanvas.dailyWaiting = true; }
            }
        } else if (nowEpochDay > lastEpochDay) {
            if (nowDay - lastDay != 1) {
                return true;
            } else if (nowSecOfDay + 86400 >= lastSecOfDay) {
                if (nowSecOfDay + 86400 - lastSecOfDay >= 21600) return true;
                if (slot == 1) { GameCanvas.sixHourWaitMs = (21600 - (nowSecOfDay + 86400 - lastSecOfDay)) * 1000; GameCanvas.sixHourWaiting = true; }
                else { GameCanvas.dailyWaitMs = (21600 - (nowSecOfDay + 86400 - lastSecOfDay)) * 1000; GameCanvas.dailyWaiting = true; }
                return false;
            }
        }
        return false;
    }

    public static void queueRestoreScreen() {
        GameCanvas.screenCommand = 3;
        GameCanvas.needsReset = true;
    }

    public static boolean isTimerExpired(int slot) {
        return GameCanvas.times[slot] <= 0L;
    }

    private static void resetGameData() {
        byte   prefByte805 = 0;
        byte   prefByte806 = 0;
        byte   wasBusy     = (byte)(GameCanvas.isBusy() ? 1 : 0);
        GameCanvas.playTimeBase = 0L;
        GameCanvas.sessionStart = System.currentTimeMillis();
        GameCanvas.streakCount   = 0;
        if (GameCanvas.buffer != null) {
            prefByte805 = GameCanvas.buffer[805];
            prefByte806 = GameCanvas.buffer[806];
        }
        byte prefByte1439 = 0;
        if (GameCanvas.buffer != null) prefByte1439 = GameCanvas.buffer[1439];
        GameCanvas.playerName = "";
        GameCanvas.dailyWaiting = GameCanvas.sixHourWaiting = false;
        GameCanvas.buffer = new byte[1800];
        if (wasBusy == 1) GameCanvas.setBusy();
        GameCanvas.buffer[578] = 2;
        GameCanvas.buffer[583] = 2;
        GameCanvas.buffer[588] = 2;
        GameCanvas.buffer[593] = 2;
        GameCanvas.buffer[598] = 2;
        GameCanvas.buffer[603] = 2;
        GameCanvas.buffer[621] = 2;
        GameCanvas.buffer[102] = 70;
        GameCanvas.buffer[110] = 100;
        GameCanvas.buffer[802] = 0;
        GameCanvas.buffer[805] = prefByte805;
        GameCanvas.buffer[806] = prefByte806;
        GameCanvas.buffer[1439] = prefByte1439;
        GameCanvas.buffer[1442] = -1;
        GameCanvas.buffer[1443] = -1;
        for (int i = 0; i < 105; i++) GameCanvas.buffer[i + 811] = 7;
        ObjectPool.storeCurrentTime();
        GameEngine.loadCategoryScores();
        ObjectPool.loadCardTable();
    }


	
	public static void setupGrid() {
		if(GameCanvas.level < 33) {
			GameCanvas.rows = 2;
			GameCanvas.cols = 2;
			GameCanvas.gapV = 10;
			GameCanvas.gapH = 10;
		} else if(GameCanvas.level < 66) {
			GameCanvas.rows = 2;
			GameCanvas.cols = 3;
			GameCanvas.gapV = 7;
			GameCanvas.gapH = 7;
		} else {
			GameCanvas.rows = 3;
			GameCanvas.cols = 3;
			GameCanvas.gapV = 3;
			GameCanvas.gapH = 3;
		}
			
		int cellCount = GameCanvas.rows * GameCanvas.cols;
		GameCanvas.cellFlags = new boolean[cellCount];
		
		int pairIndex;
		for(pairIndex = 0; pairIndex < GameCanvas.cellFlags.length; ++pairIndex) {
			GameCanvas.cellFlags[pairIndex] = false;
		}
		
		GameCanvas.pairCount = (cellCount + 1) / 2;
		GameCanvas.offsetX = (128 - GameCanvas.cellSize * GameCanvas.cols - GameCanvas.gapH * (GameCanvas.cols - 1)) >> 1;
		GameCanvas.offsetY = ((160 - GameCanvas.headerH - GameCanvas.gapV - GameCanvas.rows * GameCanvas.cellSize - (GameCanvas.rows - 1) * GameCanvas.gapV) >> 1) + 5;
		if(GameCanvas.level >= 66) {
			GameCanvas.offsetY += 9;
		}

		GameCanvas.pairMasks = new int[GameCanvas.pairCount][9];
		GameCanvas.pairCodes = new int[GameCanvas.pairCount][4];

		for(pairIndex = 0; pairIndex < GameCanvas.pairCount; ++pairIndex) {
			// Only the first two pairs get codes picked here. From index 2 on, generateCellMask
			// receives the array allocated for pairCodes above, unchanged.
			if(pairIndex < 2) {
				GameCanvas.pairCodes[pairIndex] = pickFourCodes();
			}

			GameCanvas.pairMasks[pairIndex] = Display2.generateCellMask(GameCanvas.pairCodes[pairIndex], pairIndex);
			GameCanvas.retries = 0;

			// regenerate the new pattern while it clashes with an earlier one
			while(pairIndex > 0) {
				boolean duplicate = false;

				for(int other = pairIndex - 1; other >= 0; --other) {
					int earlierZeros = countMatches(0, GameCanvas.pairMasks[other]);
					int earlierOnes = countMatches(1, GameCanvas.pairMasks[other]);
					int currentZeros = countMatches(0, GameCanvas.pairMasks[pairIndex]);
					int currentOnes = countMatches(1, GameCanvas.pairMasks[pairIndex]);
					if(earlierZeros == currentZeros || earlierOnes == currentOnes || earlierZeros == currentOnes || earlierOnes == currentZeros) {
						int cell;
						if(earlierZeros == currentZeros) {
							for(cell = 0; cell < 9; ++cell) {
								if(GameCanvas.pairMasks[other][cell] == 0 && GameCanvas.pairMasks[pairIndex][cell] != 0) {
									break;
								}

								if(cell == 8) {
									duplicate = true;
									break;
								}
							}
						}
						if(earlierOnes == currentOnes) {
							for(cell = 0; cell < 9; ++cell) {
								if(GameCanvas.pairMasks[other][cell] == 1 && GameCanvas.pairMasks[pairIndex][cell] != 1) {
									break;
								}

								if(cell == 8) {
									duplicate = true;
									break;
								}
							}
						}
						if(earlierZeros == currentOnes) {
							for(cell = 0; cell < 9; ++cell) {
								if(GameCanvas.pairMasks[other][cell] == 0 && GameCanvas.pairMasks[pairIndex][cell] != 1) {
									break;
								}

								if(cell == 8) {
									duplicate = true;
									break;
								}
							}
						}
						if(earlierOnes == currentZeros) {
							for(cell = 0; cell < 9; ++cell) {
								if(GameCanvas.pairMasks[other][cell] == 1 && GameCanvas.pairMasks[pairIndex][cell] != 0) {
									break;
								}

								if(cell == 8) {
									duplicate = true;
									break;
								}
							}
						}

						if(duplicate) {
							break;
						}
					}
				}

				if(!duplicate) {
					int lineFound = 0;
					int upper = pairIndex;

					int first;
					for(first = 0; first < upper && lineFound == 0; ++first) {
						for(int second = first + 1; second <= upper; ++second) {
							if(GameCanvas.isTwinPair(first, second, 0, 0) || GameCanvas.isTwinPair(first, second, 1, 1) || GameCanvas.isTwinPair(first, second, 0, 1) || GameCanvas.isTwinPair(first, second, 1, 0)) {
								lineFound = 1;
								break;
							}
						}
					}

					if(lineFound == 0) {
						break;
					}
				}

				++GameCanvas.retries;
				if(GameCanvas.retries > 10) {
					// too many attempts: start over from the second pattern
					pairIndex = 0;
					break;
				}

				if(pairIndex < 2) {
					GameCanvas.pairCodes[pairIndex] = pickFourCodes();
				}

				GameCanvas.pairMasks[pairIndex] = Display2.generateCellMask(GameCanvas.pairCodes[pairIndex], pairIndex);
			}
		}

		GameCanvas.spriteSlots = new int[cellCount][2];

		int slot;
		for(slot = 0; slot < cellCount; ++slot) {
			GameCanvas.spriteSlots[slot][0] = slot % 2;
			GameCanvas.spriteSlots[slot][1] = slot / 2;
		}

		for(slot = 0; slot < cellCount; ++slot) {
			int swapWith = GameCanvas.randomRange(0, cellCount);
			int savedCol = GameCanvas.spriteSlots[slot][0];
			int savedRow = GameCanvas.spriteSlots[slot][1];
			GameCanvas.spriteSlots[slot][0] = GameCanvas.spriteSlots[swapWith][0];
			GameCanvas.spriteSlots[slot][1] = GameCanvas.spriteSlots[swapWith][1];
			GameCanvas.spriteSlots[swapWith][0] = savedCol;
			GameCanvas.spriteSlots[swapWith][1] = savedRow;
		}

		GameCanvas.startTime = 0L;
		GameCanvas.lastIndex = -1;
	}

	/**
	 * Twin patterns. The arrows (or 2/4/6/8) move the cursor over the cards and 5 picks one. The
	 * second pick must be the first card's twin, the other half of the same pattern; the pair is
	 * then removed. Removing every twin wins; any other second pick loses.
	 */
	public static void updateTwinPick() {
		if(GameCanvas.findFirstPressed() != -1)
			GameCanvas.clipLevel = 2;
		if(GameCanvas.currentLevel != GameCanvas.levelState) {
			GameCanvas.currentLevel = GameCanvas.levelState;
			GameCanvas.clipLevel = 2;
		}
		if(GameCanvas.needsReset)
			resetToMenu();
		if(GameCanvas.resetFlag) {
			Display2.resetState();
			setupGrid();
			GameCanvas.resetFlag = false;
		}
		ObjectPool.decayTimers();
		if(ObjectPool.checkTimeout())
			queuePushScreen(10);
		if(GameCanvas.answerResult != 0) {
			queuePushScreen(9);
			return;
		}
		Display2.addElapsed();
		int cards = GameCanvas.cellFlags.length;
		int cursor = GameCanvas.cursor;
		if((GameCanvas.isKeyJustPressed(3) || GameCanvas.isKeyJustPressed(10)) && cursor % GameCanvas.cols > 0)
			cursor--;
		else if((GameCanvas.isKeyJustPressed(4) || GameCanvas.isKeyJustPressed(12)) && cursor % GameCanvas.cols < GameCanvas.cols - 1)
			cursor++;
		else if((GameCanvas.isKeyJustPressed(1) || GameCanvas.isKeyJustPressed(8)) && cursor >= GameCanvas.cols)
			cursor -= GameCanvas.cols;
		else if((GameCanvas.isKeyJustPressed(2) || GameCanvas.isKeyJustPressed(14)) && cursor + GameCanvas.cols < cards)
			cursor += GameCanvas.cols;
		if(cursor != GameCanvas.cursor) {
			playSound(15);
			GameCanvas.cursor = cursor;
		}
		if((GameCanvas.isKeyJustPressed(5) || GameCanvas.isKeyJustPressed(11)) && !GameCanvas.cellFlags[cursor] && cursor != GameCanvas.lastIndex) {
			if(GameCanvas.lastIndex == -1) {
				GameCanvas.lastIndex = cursor;
			} else if(GameCanvas.spriteSlots[cursor][1] == GameCanvas.spriteSlots[GameCanvas.lastIndex][1]) {
				GameCanvas.cellFlags[cursor] = true;
				GameCanvas.cellFlags[GameCanvas.lastIndex] = true;
				GameCanvas.lastIndex = -1;
				int left = 0;
				for(int slot = 0; slot < cards; slot++)
					if(!GameCanvas.cellFlags[slot])
						left++;
				// With an odd card count one card has no twin.
				if(left < 2)
					GameCanvas.answerResult = 1;
			} else {
				GameCanvas.answerResult = -1;
			}
		}
	}
	
	static void loadLayoutScript(int scriptId, boolean flag) {
		// When the script is already parsed, the cached records are reused and the bytes are not
		// loaded again. Both paths end in copyScriptArrays.
		if(GameCanvas.layoutRecords[scriptId] != null) {
			copyScriptArrays(scriptId);
		} else {
			byte[] data = GameCanvas.loadEntry(scriptId);
			int recordCount = 0;

			int offset;
			for(offset = 0; offset < data.length; ++recordCount) {
				int recordType = GameCanvas.readByte(data, offset) & 255;
				offset += 8;
				switch(recordType) {
					case 201:
						offset += 9;
						break;
					case 202:
						offset += 10;
						break;
					case 203:
						offset += 14;
						break;
					case 204:
						offset += 20;
						break;
					case 205:
						offset += 20;
						break;
					case 206:
						offset += 12;
						break;
					case 207:
						offset += 16;
						break;
					case 208:
						++offset;
						break;
					case 209:
						offset += 17;
						break;
					case 210:
						offset += 5;
						break;
					case 211:
						++offset;
						break;
					case 212:
						++offset;
						break;
					case 213:
						offset += 18;
				}
			}

			offset = 0;
			GameCanvas.layoutTemplates[scriptId] = new short[recordCount][];
			GameCanvas.layoutRecords[scriptId] = new short[recordCount][];

			for(int record = 0; record < recordCount; ++record) {
				int type = GameCanvas.readByte(data, offset) & 255;
				// Every record gets five leading slots plus extraFieldCount(type) slots, so a
				// type-specific index written below must be under that length.
				short[] fields = GameCanvas.layoutTemplates[scriptId][record] = new short[5 + extraFieldCount(type)];
				int value;
				switch(type) {
					case 204:
						offset = readRecordHeader(data, offset, fields);
						fields[5] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[6] = GameCanvas.readShort(data, offset);
						offset += 2;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[7] = (short)value;
						fields[8] = GameCanvas.readShort(data, offset);
						offset += 2;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[9] = (short)value;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[10] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[11] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[12] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[13] = (short)value;
						fields[14] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[15] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[16] = GameCanvas.readShort(data, offset);
						offset += 2;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[17] = (short)value;
						fields[19] = 1;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[20] = (short)value;
						fields[9] = (short)ValueTable.anchors[fields[9]];
						break;
					case 205:
						offset = readRecordHeader(data, offset, fields);
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[5] = (short)value;
						fields[6] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[7] = GameCanvas.readShort(data, offset);
						offset += 2;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[8] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[9] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[10] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[11] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[12] = (short)value;
						fields[13] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[14] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[15] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[16] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[17] = -1;
						offset += 2;
						GameCanvas.spriteUsed[GameCanvas.layoutTemplates[scriptId][record][5]] = true;
						break;
					case 206:
						offset = readRecordHeader(data, offset, fields);
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[5] = (short)value;
						fields[6] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[7] = GameCanvas.readShort(data, offset);
						offset += 2;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[8] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[9] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[10] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[11] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[12] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[13] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[14] = (short)value;
						break;
					case 207:
						offset = readRecordHeader(data, offset, fields);
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[5] = (short)value;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[6] = (short)value;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[7] = (short)value;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[8] = (short)value;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[9] = (short)value;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[10] = (short)value;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[11] = (short)value;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[12] = (short)value;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[13] = (short)value;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[14] = (short)value;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[15] = (short)value;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[16] = (short)value;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[17] = (short)value;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[18] = (short)value;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[19] = (short)value;
						value = GameCanvas.readByte(data, offset);
						++offset;
						fields[20] = (short)value;
						GameCanvas.spriteUsed[GameCanvas.layoutTemplates[scriptId][record][5]] = true;
						break;
					case 208:
						offset = readRecordHeader(data, offset, fields);
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[5] = (short)value;
						break;
					case 209:
						offset = readRecordHeader(data, offset, fields);
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[5] = (short)value;
						fields[6] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[7] = GameCanvas.readShort(data, offset);
						offset += 2;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[8] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[9] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[10] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[11] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[12] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[13] = (short)value;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[14] = (short)value;
						fields[15] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[16] = GameCanvas.readShort(data, offset);
						offset += 2;
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[17] = (short)value;
						break;
					case 210:
						offset = readRecordHeader(data, offset, fields);
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[5] = (short)value;
						fields[6] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[7] = GameCanvas.readShort(data, offset);
						offset += 2;
						break;
					case 211:
						offset = readRecordHeader(data, offset, fields);
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[5] = (short)value;
						break;
					case 212:
						offset = readRecordHeader(data, offset, fields);
						value = GameCanvas.readByte(data, offset) & 255;
						++offset;
						fields[5] = (short)value;
						break;
					case 213:
						offset = readRecordHeader(data, offset, fields);
						fields[5] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[6] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[7] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[8] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[9] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[10] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[11] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[12] = GameCanvas.readShort(data, offset);
						offset += 2;
						fields[13] = GameCanvas.readShort(data, offset);
						offset += 2;
				}
			}

			copyScriptArrays(scriptId);
		}
	}

	public static void startRound() {
        if (GameCanvas.isKeyJustPressed(11) || GameCanvas.isKeyJustPressed(5)) {
            playSound(25);
            if (GameCanvas.levelState != 0) {
                queueSetScreen(64);
            } else {
                GameCanvas.levelState = GameCanvas.randomRange(0, 100) > 50 ? 1 : 2;
                int textId = GameCanvas.stateOneText;
                if (GameCanvas.levelState == 2) {
                    textId = GameCanvas.stateTwoText;
                }

                GameCanvas.showTextById(textId, 0, 40, 57, 72, 45, 0, 5);
            }
        }

    }

    public static String getOverallScoreText() {
        String template = GameCanvas.getText(625);
        if (template == null) {
            template = "null";
        }

        // A missing template becomes the literal text "null". The first "[V]" is replaced by the
        // overall score.
        return replaceFirst(template, "[V]", "" + ObjectPool.getOverallScore());
    }

    public static void stopMusic() {
        try {
			if (Animation.getCurrentClip() <= 9) {
				Animation.stopAll();
			}
        } catch (Exception e) {
        }
    }

	public static void drawGroupIcon() {
        if (GameCanvas.screenId == 5) {
            GameCanvas.drawCornerIcon(1);
        } else {
            GameCanvas.drawCornerIcon(GameCanvas.levelGroup + 1);
        }

    }

    public static void resetScene() {
        if (GameCanvas.animating) {
            releaseSprite(0, 45);
        }

		setSoftKeys(25, -1);
		GameCanvas.needsReset = false;
    }

    public static void drawCupShuffle() {
        if (GameCanvas.clipLevel <= 0) {
            GameEngine.drawHeader();
            GameCanvas.graphics.setClip(0, 40, 128, 160);
        }

        drawGroupIcon();
        Display2.drawGameBackground();
        String text;
        if (GameCanvas.animating) {
            text = GameCanvas.getText(524);
            if (text == null) {
                text = "null";
            }

            drawAlignedText(text, 64, 137, 4112);
        }

        if (GameCanvas.animating) {
            text = GameCanvas.getText(461);
            if (text == null) {
                text = "null";
            }

            GameCanvas.drawText(text, 22, false);
            int index;
            if (GameCanvas.shuffleState == 0 || GameCanvas.shuffleState == 4 || GameCanvas.shuffleState == 5) {
                for(index = 0; index < GameCanvas.cupCount; ++index) {
                    if (GameCanvas.shuffleState == 5 && GameCanvas.targetSlot != index && GameCanvas.targetValue != GameCanvas.slotOrder[index]) {
                        continue;
                    }

                    drawCupPart(5, GameCanvas.gridLeft + index * GameCanvas.slotSpacing, 80);
                }
            }

            if (GameCanvas.shuffleState != 1) {
                for(index = 0; index < GameCanvas.cupCount; ++index) {
                    if (GameCanvas.targetValue == GameCanvas.slotOrder[index]) {
                        drawCupPart(1, GameCanvas.gridLeft + index * GameCanvas.slotSpacing, 80);
                    } else {
                        drawCupPart(0, GameCanvas.gridLeft + index * GameCanvas.slotSpacing, 80);
                    }
                }
            }

            if (GameCanvas.shuffleState == 1) {
                GameCanvas.quadraticBezier(GameCanvas.highlightRects[0][0], GameCanvas.highlightRects[0][1], GameCanvas.highlightRects[0][2], GameCanvas.highlightRects[0][3], GameCanvas.highlightRects[0][4], GameCanvas.highlightRects[0][5], GameCanvas.slideOffset);
                int pointX = GameCanvas.bezierX;
                int pointY = GameCanvas.bezierY;
                drawCupPart(2, pointX, pointY);
                GameCanvas.quadraticBezier(GameCanvas.highlightRects[1][0], GameCanvas.highlightRects[1][1], GameCanvas.highlightRects[1][2], GameCanvas.highlightRects[1][3], GameCanvas.highlightRects[1][4], GameCanvas.highlightRects[1][5], GameCanvas.slideOffset);
                pointX = GameCanvas.bezierX;
                pointY = GameCanvas.bezierY;
                drawCupPart(2, pointX, pointY);
            }

            if (GameCanvas.shuffleState == 3 || GameCanvas.shuffleState == 5) {
                for(index = 0; index < GameCanvas.cupCount; ++index) {
                    GameCanvas.drawSprite(50, 22, GameCanvas.gridLeft + index * GameCanvas.slotSpacing - 16, 112);
                    GameCanvas.drawSprite(50, index + 12, GameCanvas.gridLeft + index * GameCanvas.slotSpacing - 65, 112);
                    drawAlignedText(String.valueOf(index + 1), GameCanvas.gridLeft + index * GameCanvas.slotSpacing, 104, 0x10);
                }
            }

            for(index = 0; index < GameCanvas.cupCount; ++index) {
                if (GameCanvas.shuffleState != 1 || GameCanvas.swapIndices[0] != index && GameCanvas.swapIndices[1] != index) {
                    int frame = 0;
                    if ((GameCanvas.shuffleState == 3 || GameCanvas.shuffleState == 5) && GameCanvas.targetSlot == index) {
                        frame = 1;
                    }

                    drawCupPart(frame + 2, GameCanvas.gridLeft + index * GameCanvas.slotSpacing + GameCanvas.slotX[index], 87 + GameCanvas.slotY[index]);
                }
            }
        }

        GameEngine.drawHeader();
    }

    /**
     * One sprite of actor 69 in the cups game: frame 0 an empty place, 1 the place of the item, 2 a
     * cup, 3 the chosen cup, 5 a lit place. The placeholder art is blank, so the item and the cups
     * are also drawn plainly, centred on x with their bottom at y.
     */
    static void drawCupPart(int frame, int x, int y) {
        GameCanvas.drawSprite(69, frame, x, y);
        Graphics g = GameCanvas.graphics;
        if (frame == 1) {
            g.setColor(0xFFF000);
            g.fillArc(x - 5, y - 12, 10, 10, 0, 360);
        } else if (frame == 2 || frame == 3) {
            g.setColor(frame == 2 ? 0xA05020 : 0xE08040);
            g.fillRect(x - 10, y - 20, 20, 20);
        }
    }

	static void buildListLayout(int sourceIndex, int listId, int entryId, int targetList, int ignored, int count) {
		// Only a type 206 record builds a selectable list. Any other record goes to setListLayout.
		if(GameCanvas.layoutTemplates[listId][entryId][0] == 206) {
			GameCanvas.isFlipped = false;
			GameCanvas.listLayoutId = listId;
			GameCanvas.listEntryId = entryId;
			GameCanvas.labelLayoutId = targetList;
			GameCanvas.labelFirstEntry = 0;
			GameCanvas.labelCount = count;
			short[] layout = GameCanvas.layoutRecords[GameCanvas.listLayoutId][GameCanvas.listEntryId];
			GameCanvas.listLabelRecords = new short[GameCanvas.labelCount][];

			for(int k = 0; k < GameCanvas.labelCount; ++k) {
				GameCanvas.listLabelRecords[k] = GameCanvas.layoutRecords[GameCanvas.labelLayoutId][GameCanvas.labelFirstEntry + k];
			}

			GameCanvas.visibleCount = layout[8];
			int frameCount = GameCanvas.tokenIds.length;
			int tokenCount = GameCanvas.tokenIds.length;
			if(GameCanvas.visibleCount < frameCount) {
				frameCount += 2;
			}

			// listRowCommands holds row commands at 0..slotCount-1. When scrolling, the arrows follow at
			// slotCount and slotCount+1, then labels start at mapOffset. Example: slotCount 5,
			// visibleCount 3 puts arrows at 5 and 6 and labels at 7..11. This needs
			// tokenIds.length of at least slotCount.
			int tableSize = frameCount + tokenCount;
			GameCanvas.listRowAnimations = new Animation[frameCount];
			GameCanvas.listRowCommands = new short[tableSize][];
			GameCanvas.itemOffset = 0;
			GameCanvas.currentSlot = sourceIndex < 0?0:GameCanvas.scoreBuffer[sourceIndex];
			if(GameCanvas.currentSlot > GameCanvas.slotCount) {
				GameCanvas.currentSlot = 0;
			}

			// Scrolls so that the current slot sits on the last visible row. Example: visibleCount
			// 4, currentSlot 6 gives itemOffset 3, showing rows 3..6.
			if(GameCanvas.currentSlot > GameCanvas.visibleCount - 1) {
				GameCanvas.itemOffset = GameCanvas.currentSlot - (GameCanvas.visibleCount - 1);
			}

			int rowX = 0;
			int rowY = 0;
			short boxX = layout[2];
			short boxY = layout[3];
			short boxW = layout[6];
			short boxH = layout[7];
			short rowH = layout[9];
			short rowGap = layout[10];
			int rowTotal = 0;
			int listHeight = 0;

			int row;
			for(row = 0; row < GameCanvas.slotCount; ++row) {
				++rowTotal;
				listHeight += rowH + rowGap;
			}

			listHeight -= rowGap;
			switch(layout[11]) {
				case 0:
					rowX = boxX;
					break;
				case 1:
					rowX = boxX + boxW / 2;
					break;
				case 2:
					rowX = boxX + boxW;
			}

			switch(layout[12]) {
				case 0:
					rowY = boxY;
					break;
				case 1:
					rowY = boxY + boxH / 2 - listHeight / 2;
					break;
				case 2:
					rowY = boxY + boxH - listHeight;
			}

			GameCanvas.mapOffset = GameCanvas.visibleCount < rowTotal?GameCanvas.slotCount + 2:GameCanvas.slotCount;

			for(row = 0; row < GameCanvas.slotCount; ++row) {
				short rowKind = 0;
				if(GameCanvas.itemFlags[row] == 36 || GameCanvas.itemFlags[row] == 621) {
					rowKind = 1;
				}

				short[] rowCommand = listRowCommand(row, rowKind, rowX, rowY + (rowH + rowGap) * row);
				GameCanvas.listRowCommands[row] = rowCommand;
				GameCanvas.setListRowCommand(row, rowCommand);
				// Every label uses listLabelRecords[0], so count must be at least 1.
				GameCanvas.listRowCommands[GameCanvas.mapOffset + row] = GameCanvas.makeDrawCommand(GameCanvas.listLayoutId, boxX, rowY + (rowH + rowGap) * row, GameCanvas.layoutRecords[GameCanvas.listLayoutId][GameCanvas.listEntryId], GameCanvas.listLabelRecords[0]);
			}

			// scroll arrows above and below the list when not every row fits
			if(GameCanvas.visibleCount < rowTotal) {
				short[] arrowCommand = listRowCommand(GameCanvas.slotCount, 2, rowX, rowY - (rowH + rowGap) + rowH / 2);
				GameCanvas.listRowCommands[GameCanvas.slotCount] = arrowCommand;
				GameCanvas.setListRowCommand(GameCanvas.slotCount, arrowCommand);
				arrowCommand = listRowCommand(GameCanvas.slotCount + 1, 3, rowX, rowY + (rowH + rowGap) * GameCanvas.visibleCount + rowH / 2);
				GameCanvas.listRowCommands[GameCanvas.slotCount + 1] = arrowCommand;
				GameCanvas.setListRowCommand(GameCanvas.slotCount + 1, arrowCommand);
			}

		} else {
			Display2.setListLayout(sourceIndex, GameCanvas.itemFlags, listId);
		}
	}

    // picks the number of tracks for the current level and shuffles the form types that are shown
    private static void setupHiddenShapes()
    {
        if (GameCanvas.level < 33)
        {
            GameCanvas.iconCount = 3;
            GameCanvas.WIN_FORM_HEIGHT = 30;
            GameCanvas.itemGap = 30;
        } else
        if (GameCanvas.level < 66)
        {
            GameCanvas.iconCount = 4;
            GameCanvas.WIN_FORM_HEIGHT = 30;
            GameCanvas.itemGap = 15;
        } else
        {
            GameCanvas.iconCount = 5;
            GameCanvas.WIN_FORM_HEIGHT = 30;
            GameCanvas.itemGap = 7;
        }
        GameCanvas.itemCount = GameCanvas.iconCount > 4 ? 4 : GameCanvas.iconCount;

        GameCanvas.iconIds = new int[GameCanvas.iconCount];
        GameCanvas.itemIdList = new int[GameCanvas.iconCount];

        for(int track = 0; track < GameCanvas.iconCount; track++)
        {
            // random form type per track, never the same as the previous track
            GameCanvas.iconIds[track] = GameCanvas.randomRange(0, GameCanvas.iconCount) % 4;
            if (track - 1 >= 0)
            {
                // This loop only ends if randomRange(0, iconCount) % 4 can produce a value other
                // than the previous track's type.
                while (GameCanvas.iconIds[track] == GameCanvas.iconIds[track - 1])
                {
                    GameCanvas.iconIds[track] = GameCanvas.randomRange(0, GameCanvas.iconCount) % 4;
                }
            }
        }
        // randomly generate current form and form ID
        GameCanvas.hiddenIndex = GameCanvas.randomRange(0, GameCanvas.iconCount);
        GameCanvas.targetId = GameCanvas.iconIds[GameCanvas.hiddenIndex];
        for(int idx = 0; idx < GameCanvas.itemCount; idx++){

            // Only the first itemCount slots are filled. With five tracks the last slot
            // keeps the 0 it got from array creation.
            GameCanvas.itemIdList[idx] = idx;}
        // make sure the current form is among the shown ones
        int[] shownForms = GameCanvas.itemIdList;
        int target = GameCanvas.targetId;
        int index = 0;
        int found;
        while (true)
        {
            // The search covers all iconCount slots, including any slot that is not shown.
            if (index >= shownForms.length)
            {
                found = 0;
                break;
            }
            if (shownForms[index] == target)
            {
                found = 1;
                break;
            }
            index++;
        }

        if(found == 0)
        {
            GameCanvas.itemIdList[GameCanvas.randomRange(0, GameCanvas.itemCount)] = GameCanvas.targetId;
        }
        for(int idx = 0; idx < GameCanvas.itemCount; idx++)
        {
            int other = GameCanvas.randomRange(0, GameCanvas.itemCount);
            int temp = GameCanvas.itemIdList[idx];
            GameCanvas.itemIdList[idx] = GameCanvas.itemIdList[other];
            GameCanvas.itemIdList[other] = temp;
        }

        GameCanvas.originX = 0x80 - GameCanvas.itemWidth * GameCanvas.iconCount - GameCanvas.itemGap * (GameCanvas.iconCount - 1) >> 1;
        GameCanvas.itemStartX = 0x80 - GameCanvas.itemWidth * GameCanvas.itemCount - (GameCanvas.itemGap + (GameCanvas.level >= 66 ? 8 : 0)) * (GameCanvas.itemCount - 1) >> 1;
        GameCanvas.levelState = 1;
        GameCanvas.randomLevelIndex = -1;
        GameCanvas.random.nextInt();
        GameCanvas.gameStartTime_0 = 0L;
        GameCanvas.GAME_BOSS_COUNT = 0;

    }

    static void openLayout(int gameLevelId)
    {
        // each level gets its own copy of the entity templates
        for(int eid = GameCanvas.layoutTemplates[gameLevelId].length - 1; eid >= 0; eid--)
        {
            // Each copy holds 5 + extraFieldCount(type) entries. The template row must be at least
            // that long, and the copy is a separate array, so later level edits leave layoutRecords
            // untouched.
            int size = 5 + extraFieldCount(GameCanvas.layoutTemplates[gameLevelId][eid][0]);
            GameCanvas.layoutRecords[gameLevelId][eid] = new short[size];
            size--;
            for(; size >= 0; size--)
            {
                GameCanvas.layoutRecords[gameLevelId][eid][size] = GameCanvas.layoutTemplates[gameLevelId][eid][size];
            }

        }

        ObjectPool.initAnimations(gameLevelId);
        for(int eid = 0; eid < GameCanvas.layoutRecords[gameLevelId].length; eid++)
        {
            // Type 204 entries need at least 20 slots. nextTextSlot is not reset here, so the ids
            // go on rising across the layouts loaded until resetLevelState sets it back to 0.
            if (GameCanvas.layoutRecords[gameLevelId][eid][0] == 204) {
                GameCanvas.layoutRecords[gameLevelId][eid][18] = (short) GameCanvas.nextTextSlot;
                GameCanvas.layoutRecords[gameLevelId][eid][19] = 1;
                GameCanvas.nextTextSlot++;
            }
        }
        buildLayoutTexts(gameLevelId);
    }

    private static void moveSelection()
    {
        int dir;
        int length = GameCanvas.itemFlags.length;

        if(((dir = GameCanvas.findFirstReleased()) == 1) && GameCanvas.dialogChoice > 0){
            GameCanvas.dialogChoice = (GameCanvas.dialogChoice - 1 + length) % length;

            ObjectPool.resetStateTimer();}
        if((dir == 2) && GameCanvas.dialogChoice < length - 1){
            GameCanvas.dialogChoice = (GameCanvas.dialogChoice + 1) % length;

            ObjectPool.resetStateTimer();}
    }

    public static void updateOptionsMenu()
    {
        GameCanvas.update(true, 11);
        advanceLayout(11, GameCanvas.frameMs);
        if(GameCanvas.isKeyReleased(11) || GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18)){

            if((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xfffffff) == 201)
            {
                if(GameCanvas.musicOn)
                {
                    GameCanvas.musicOn = false;
                    stopMusic();
                } else
                {
                    GameCanvas.musicOn = true;
                    ObjectPool.playMusicIfOn(4, 1);
                }
                GameCanvas.saveSoundChoices();
            } else
            if((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xfffffff) == 917)
            {
                if(GameCanvas.effectsOn)
                {
                    GameCanvas.effectsOn = false;
                } else
                {
                    GameCanvas.effectsOn = true;
                    stopMusic();
                    playSound(25);
                }
                GameCanvas.saveSoundChoices();
            } else if((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xfffffff) == 415 || (GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xfffffff) == 56)
            {
                // The profile and the deletion of the save each ask first, in the dialog of their id.
                ObjectPool.startDialog(GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xfffffff, GameCanvas.yesNoOptions);
            }

            GameCanvas.moved = true;
        }
        if(GameCanvas.isKeyReleased(19))
            queueRestoreScreen();
    }

    public static void handleConfirm()
    {

        if(GameCanvas.findFirstPressed() != -1)
            GameCanvas.clipLevel = 2;
        if(GameCanvas.isKeyJustPressed(11) || GameCanvas.isKeyJustPressed(5))
        {
            stopMusic();
            if (GameCanvas.gameMode == 3) {

                queueSetScreen(69);
            }else{

                queueSetScreen(GameCanvas.phaseScreenIds[GameCanvas.currentPhase]);
                ObjectPool.resetScroll();}
            initRound();
            GameCanvas.animating = true;

        }
    }

    //update game timer
    public static void updateTimer()
    {
        if(GameCanvas.frameMs < GameCanvas.frameLimit)
            GameCanvas.roundClockMs -= GameCanvas.frameMs;
        if(GameCanvas.chargingShot)
            GameCanvas.roundClockMs = 50000L;
    }

    public static void drawClockDigits(int score)
    {
        if (score < 0)
        {
            score = 0;
        }
        int thousands = score / 1000;
        int hundreds = (score / 100) % 10;
        int tens = (score / 10) % 10;
        if (thousands == 10)
        {
            GameCanvas.drawSprite(51, (score < 4000 ? 11 : 0) + 1, 30, 77);
            GameCanvas.drawSprite(51, (score < 4000 ? 11 : 0), 30 + 16, 77);
        }
        else
        {
            GameCanvas.drawSprite(51, (score < 4000 ? 11 : 0), 30, 77);
            GameCanvas.drawSprite(51, (score < 4000 ? 11 : 0) + thousands, 30 + 16, 77);
        }
        GameCanvas.drawSprite(51, (score < 4000 ? 21 : 10), 30 + (score < 4000 ? 31 : 30), 97);
        GameCanvas.drawSprite(51, (score < 4000 ? 11 : 0) + hundreds, 30 + (score < 4000 ? 32 : 30) + 6, 77);
        GameCanvas.drawSprite(51, (score < 4000 ? 11 : 0) + tens, 30 + (score < 4000 ? 33 : 30) + 6 + 16, 77);
        return;
    }
    static void setLayoutField(int gameLevelId, int item, int baseCustomItem, int status)
    {
        GameCanvas.layoutRecords[gameLevelId][item][baseCustomItem] = (short)status;
    }

    private static void writeClockData(int slot)
    {
        switch(slot)
        {
        case 0:
            if(GameCanvas.buffer[418] >= 1)
            {
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

                short year = (short)calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DATE);
                int hour = ObjectPool.to24Hour(calendar.get(Calendar.HOUR), calendar.get(Calendar.AM_PM));
                int minutes = calendar.get(Calendar.MINUTE);
                int seconds = calendar.get(Calendar.SECOND);
                GameCanvas.writeShort(GameCanvas.buffer, 569, year);
                GameCanvas.buffer[571] = (byte)month;
                GameCanvas.buffer[572] = (byte)day;
                GameCanvas.buffer[573] = (byte)hour;
                GameCanvas.buffer[574] = (byte)minutes;
                GameCanvas.buffer[575] = (byte)seconds;
            }
            break;

            case 1:
            if(GameCanvas.buffer[1164] >= 1)
            {
                Calendar calendar1 = Calendar.getInstance(TimeZone.getDefault());
                short year1 = (short)calendar1.get(Calendar.YEAR);
                int month1 = calendar1.get(Calendar.MONTH);
                int day1 = calendar1.get(Calendar.DATE);
                int hour1 = ObjectPool.to24Hour(calendar1.get(Calendar.HOUR), calendar1.get(Calendar.AM_PM));
                int minutes1 = calendar1.get(Calendar.MINUTE);
                int seconds1 = calendar1.get(Calendar.SECOND);
                GameCanvas.writeShort(GameCanvas.buffer, 1432, year1);
                GameCanvas.buffer[1434] = (byte)month1;
                GameCanvas.buffer[1435] = (byte)day1;
                GameCanvas.buffer[1436] = (byte)hour1;
                GameCanvas.buffer[1437] = (byte)minutes1;
                GameCanvas.buffer[1438] = (byte)seconds1;
            }
            break;
        }
    }

    public static void restartLevel()
    {
        GameCanvas.clipLevel = 2;

        GameCanvas.needsReset = false;
        if(GameCanvas.animating)
            releaseSprite(0, 45);
        GameCanvas.highlightIndex = -1;
        setSoftKeys(25, -1);
    }

    public static void updateBallDrop()
    {
        if(GameCanvas.findFirstPressed() != -1)
            GameCanvas.clipLevel = 2;
        if(GameCanvas.currentLevel != GameCanvas.levelState)
        {
            GameCanvas.currentLevel = GameCanvas.levelState;
            GameCanvas.clipLevel = 2;
        }

        if (GameCanvas.needsReset)
        {
            resetState();
        }

        if(GameCanvas.resetFlag)
        {
            Display2.resetState();
            GameCanvas.particlePool.releaseAll();
            GameCanvas.particlePool = null;

            Display2.setupBallDrop(GameCanvas.level);


            GameCanvas.resetFlag = false;
        }
        ObjectPool.decayTimers();
        if (GameCanvas.levelState == 1) {

            // Any non-zero answerResult, meaning -1 after a landing or 1 after the fall animation,
            // leaves for screen 9 on the next update.
            if (GameCanvas.answerResult != 0) {
                queuePushScreen(9);
            } else {
                switch (GameCanvas.subPhase) {
                    case 1:
                        GameCanvas.ballSpeed += 10;
                        GameCanvas.ballY += GameCanvas.ballSpeed;

                        int spread = GameCanvas.actors[67].frameHeight(10 + GameCanvas.level / 33);
                        int thickness = GameCanvas.actors[67].frameWidth(4);
                        int minY = GameCanvas.actors[67].frameHeight(4);
                        boolean flag = false;
                        for (int xx = 0; xx < GameCanvas.barCount; xx++) {
                            if (GameCanvas.ballY < GameCanvas.barHoles[xx].y - minY - (GameCanvas.level < 66 ? 0 : spread) || GameCanvas.ballY > GameCanvas.barHoles[xx].y + (GameCanvas.level < 66 ? spread : 0) ||
                                    GameCanvas.ballX >= GameCanvas.barHoles[xx].x - 17 && GameCanvas.ballX <= GameCanvas.barHoles[xx].x + 17 - thickness / 2) {
                                continue;
                            }
                            flag = true;
                            GameCanvas.ballY = GameCanvas.barHoles[xx].y - minY - (spread / 2);
                            break;
                        }

                        if (flag && GameCanvas.subPhase == 1) {
                            GameCanvas.subPhase = 2;
                            GameCanvas.answerResult = -1;
                        } else if (GameCanvas.ballY + GameCanvas.actors[67].frameHeight(4) > 145 && GameCanvas.subPhase == 1) {
                            GameCanvas.subPhase = 3;

                            GameCanvas.landingAnimation = new Animation(GameCanvas.actors[67], 0, 0);
                            GameCanvas.landingAnimation.playTrack(0, 1);
                            GameCanvas.landingAnimation.originX = (0x80 - GameCanvas.actors[67].frameWidth(0)) >> 1;
                            GameCanvas.landingAnimation.originY = 115;
                            playSound(23);

                        }
                        break;

                    case 3:
                        if (GameCanvas.landingAnimation != null) {
                            GameCanvas.landingAnimation.update(GameCanvas.frameMs);
                        }
                        if (GameCanvas.landingAnimation != null && GameCanvas.landingAnimation.isFinished()) {

                            GameCanvas.answerResult = 1;
                        }
                        break;
                }
                GameCanvas.particlePool.updateAll();
                Display2.addElapsed();
                if (GameCanvas.isKeyReleased(5) && GameCanvas.subPhase == 0)
                    GameCanvas.subPhase = 1;
            }
        }

        if (ObjectPool.checkTimeout())
            queuePushScreen(10);
    }

    public static void triggerDefault()
    {
        GameCanvas.startVibration(355);
    }

    public static void allocatePending(int size)
    {
        GameCanvas.weightValues = new int[size];
        GameCanvas.weightTotals = new int[size];
        GameCanvas.weightCount = 0;
    }

    private static void setReadBuffer(byte[] bytes)
    {
        GameCanvas.scriptBytes = bytes;
        GameCanvas.scriptPos = 0;
    }

    public static void drawBoard(int phase)
    {
        for (int row = 0; row < 7; row++)
        {
            for (int col = 0; col < 6; col++)
            {
                // odd rows are shifted by half a cell and hold one cell less
                if (row % 2 == 0 || col != 5)
                {
                    int y = 33 + row * (GameCanvas.cellHeight + 1);
                    int x;
                    ObjectPool.drawTile(x = GameCanvas.boardX + GameCanvas.cellWidth * col + (row % 2 == 0 ? 0 : GameCanvas.cellWidth >> 1), y, GameCanvas.board[row][col], row * 6 + col == GameCanvas.selectedCell);
                    if (GameCanvas.showMarkers)
                    {
                        int selected = GameCanvas.selectedCell;
                        int cell = row * 6 + col;
                        int index = 0;
                        int marker;
                        while (true)
                        {
                            if (index >= GameCanvas.markerRows.length)
                            {
                                marker = 0;
                                break;
                            }
                            if (GameCanvas.markerRows[index][1] + selected == cell)
                            {
                                marker = GameCanvas.markerRows[index][0];
                                break;
                            }
                            index++;
                        }
                        int label = marker;
                        if (marker != 0 && GameCanvas.selectedCell != -1 && ObjectPool.canJumpBetween(GameCanvas.selectedCell, row * 6 + col))
                        {
                            drawAlignedText(GameCanvas.formatNumber(label, GameCanvas.numberStyle), x + 8, y + 4, 16);
                        }
                    }
                }
            }
        }
    }

    /**
     * Peg jumping. The arrows move selectedCell over the board; the digit drawn beside a hole
     * jumps the peg under the cursor there and removes the peg jumped over. One peg left wins;
     * more than one with no jump left loses.
     */
    public static void updatePegJumps()
    {
        if(GameCanvas.findFirstPressed() != -1)
            GameCanvas.clipLevel = 2;
        if(GameCanvas.currentLevel != GameCanvas.levelState)
        {
            GameCanvas.currentLevel = GameCanvas.levelState;
            GameCanvas.clipLevel = 2;
        }
        if(GameCanvas.needsReset)
            resetState();
        if(GameCanvas.resetFlag)
        {
            Display2.resetState();
            Display2.generatePegBoard();
            GameCanvas.resetFlag = false;
        }
        ObjectPool.decayTimers();
        if(ObjectPool.checkTimeout())
            queuePushScreen(10);
        if(GameCanvas.answerResult != 0)
        {
            queuePushScreen(9);
            return;
        }
        Display2.addElapsed();
        int row = GameCanvas.selectedCell / 6;
        int col = GameCanvas.selectedCell % 6;
        if(GameCanvas.isKeyJustPressed(3) && col > 0)
            col--;
        if(GameCanvas.isKeyJustPressed(4) && col < 5)
            col++;
        if(GameCanvas.isKeyJustPressed(1) && row > 0)
            row--;
        if(GameCanvas.isKeyJustPressed(2) && row < 6)
            row++;
        // odd rows have no sixth cell
        if(row % 2 == 1 && col == 5)
            col = 4;
        if(row * 6 + col != GameCanvas.selectedCell)
        {
            playSound(15);
            GameCanvas.selectedCell = row * 6 + col;
        }
        for(int k = 0; k < GameCanvas.markerRows.length; k++)
        {
            int end = GameCanvas.selectedCell + GameCanvas.markerRows[k][1];
            if(GameCanvas.isKeyJustPressed(6 + GameCanvas.markerRows[k][0]) && ObjectPool.canJumpBetween(GameCanvas.selectedCell, end))
            {
                GameCanvas.pegBoard[row][col] = 0;
                GameCanvas.pegBoard[GameCanvas.jumpRow][GameCanvas.jumpCol] = 0;
                GameCanvas.pegBoard[end / 6][end % 6] = 1;
                GameCanvas.selectedCell = end;
                int pegs = 0;
                boolean canMove = false;
                for(int cell = 0; cell < 42; cell++)
                {
                    if(GameCanvas.pegBoard[cell / 6][cell % 6] != 1)
                        continue;
                    pegs++;
                    for(int j = 0; j < GameCanvas.markerRows.length; j++)
                        if(ObjectPool.canJumpBetween(cell, cell + GameCanvas.markerRows[j][1]))
                            canMove = true;
                }
                if(pegs == 1)
                    GameCanvas.answerResult = 1;
                else if(!canMove)
                    GameCanvas.answerResult = -1;
                break;
            }
        }
    }

    public static void setGameType(int type)
    {
        GameCanvas.gameStarted = type;
    }

    // returns the entry just below the top of the value stack; the top entry stays current
    public static int previousStackValue()
    {
        GameCanvas.stackTop--;
        int value = GameCanvas.stackValue = GameCanvas.valueStack[GameCanvas.stackTop];
        GameCanvas.stackTop++;
        GameCanvas.stackValue = GameCanvas.valueStack[GameCanvas.stackTop];
        return value;
    }

    private static void closeDialog()
    {
        GameCanvas.clipLevel = 2;
        if (GameCanvas.animating)
            releaseSprite(0, 45);
        setSoftKeys(25, -1);
        GameCanvas.needsReset = false;
    }

    static int readSlotShort(int slot)
    {
        return GameCanvas.readShort(GameCanvas.buffer, 406 + (slot << 1));
    }

    public static void addMessage(String message)
    {
        if (GameCanvas.messageCount == 0)
            GameCanvas.firstMessage = message;
        else
            GameCanvas.secondMessage = message;
        GameCanvas.messageCount++;
    }

    // loads one resource per call; the first calls release sprites that are no longer needed
    public static void loadStep()
    {
        if (GameCanvas.rowCursor == -2)
        {
            GameCanvas.rowCursor = -1;
            return;
        }
        if (GameCanvas.rowCursor == -1)
        {
            GameCanvas.rowCursor = 0;
            if (GameCanvas.activeTable != null)
            {
                for (int idx = 0; idx < GameCanvas.activeTable.length; idx++)
                {
                    // Only entries of kind 0 with a live actor are released. In gameStarted 3 the
                    // current character's sprite is kept.
                    if (GameCanvas.activeTable[idx][0] == 0 && GameCanvas.actors[GameCanvas.activeTable[idx][1]] != null && (GameCanvas.gameStarted != 3 || GameCanvas.activeTable[idx][1] != GameCanvas.groupActorIds[GameCanvas.levelGroup]))
                    {
                        int resource;
                        // Resource indexes below GameListener.pairs.length are never released from the
                        // cache; only the actor is dropped.
                        if ((resource = ObjectPool.findTileIndex(GameCanvas.activeTable[idx][0] == 0 ? 0 : 1, GameCanvas.activeTable[idx][1])) != -1 && resource >= GameListener.pairs.length)
                            Actor.clearEntry(resource);
                        GameCanvas.actors[GameCanvas.activeTable[idx][1]].release();
                        GameCanvas.actors[GameCanvas.activeTable[idx][1]] = null;
                    }
                }
            }
            if (GameCanvas.unloadListExtra != null)
            {
                for (int idx = 0; idx < GameCanvas.unloadListExtra.length; idx++)
                {
                    if (GameCanvas.unloadListExtra[idx][0] == 0 && GameCanvas.actors[GameCanvas.unloadListExtra[idx][1]] != null)
                    {
                        int resource;
                        if ((resource = ObjectPool.findTileIndex(GameCanvas.unloadListExtra[idx][0] == 0 ? 0 : 1, GameCanvas.unloadListExtra[idx][1])) != -1 && resource >= GameListener.pairs.length)
                            Actor.clearEntry(resource);
                        GameCanvas.actors[GameCanvas.unloadListExtra[idx][1]].release();
                        GameCanvas.actors[GameCanvas.unloadListExtra[idx][1]] = null;
                    }
                }
            }
            return;
        }
        // rowCursor is only advanced after loadResource returns, so an exception leaves it
        // unchanged and the same entry is tried again on the next call; the comment below does not
        // match this.
        try
        {
            if (GameCanvas.loadPaused == 0)
            {
                if (GameCanvas.activeRows != null && GameCanvas.rowCursor < GameCanvas.activeRows.length)
                    ObjectPool.loadResource(GameCanvas.activeRows[GameCanvas.rowCursor][0], GameCanvas.activeRows[GameCanvas.rowCursor][1]);
                else if (GameCanvas.secondaryRows != null && GameCanvas.rowCursor >= GameCanvas.activeRows.length && GameCanvas.rowCursor < GameCanvas.totalRows)
                    ObjectPool.loadResource(GameCanvas.secondaryRows[GameCanvas.rowCursor - GameCanvas.activeRows.length][0], GameCanvas.secondaryRows[GameCanvas.rowCursor - GameCanvas.activeRows.length][1]);
                if (++GameCanvas.rowCursor >= GameCanvas.totalRows)
                {
                    GameCanvas.finishLoading();
                    GameCanvas.loadStep = -1;
                    GameCanvas.loadComplete = true;
                }
            }
        }
        catch (Exception ignored)
        {
            // a failed step is skipped
        }
    }

    public static void resumeGame()
    {
        GameCanvas.clipLevel = 2;
        GameCanvas.needsReset = false;
        if (GameCanvas.animating)
            releaseSprite(0, 45);
        setSoftKeys(25, -1);
    }

    public static void openPauseMenu()
    {
        if (GameCanvas.previousScreen != 68 && GameCanvas.previousScreen != 85 && GameCanvas.previousScreen != 58)
            playSound(25);
        Display2.setItemList(2, GameCanvas.menuEntries, 7);
        if (GameCanvas.gameMode == 1 || GameCanvas.gameMode == 3 || GameCanvas.gameMode == 4)
            ObjectPool.markMenuItem(30, true);
        ObjectPool.resetLevelState();
        openLayout(9);
        buildListLayout(2, 9, 1, 7, 0, 2);
        GameCanvas.menuTop = 160 - GameCanvas.slotCount * 17 >> 1;
        GameCanvas.needsReset = false;
        setSoftKeys(4, -1);
        GameCanvas.currentSlot = GameCanvas.scoreBuffer[2] > -1 ? GameCanvas.scoreBuffer[2] : 0;
        GameCanvas.moved = true;
    }

    /**
     * The pause menu over a game. Coming back to it (from help, options or a dialog) sets
     * needsReset, which rebuilds it. Resume and back return to the game, which restarts its round
     * through needsReset.
     */
    public static void updatePauseMenu()
    {
        if (GameCanvas.needsReset)
            openPauseMenu();
        GameCanvas.redrawRequested = false;
        GameCanvas.update(true, 9);
        advanceLayout(9, GameCanvas.frameMs);
        if (GameCanvas.isKeyReleased(1) || GameCanvas.isKeyReleased(2))
            Display2.playFeedbackSound();
        if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18))
        {
            // The cursor is kept for the next time the menu opens.
            GameCanvas.scoreBuffer[2] = GameCanvas.currentSlot;
            switch (GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF)
            {
            case 29:
                queueRestoreScreen();
                break;
            case 32:
                ObjectPool.startDialog(55, GameCanvas.dialogOptions);
                break;
            case 30:
                ObjectPool.startDialog(51, GameCanvas.dialogOptions);
                break;
            case 34:
                queuePushScreen(58);
                break;
            case 202:
                queuePushScreen(85);
                break;
            case 39:
                ObjectPool.startDialog(49, GameCanvas.dialogOptions);
                break;
            }
        }
        else if (GameCanvas.isKeyReleased(19))
            queueRestoreScreen();
    }

    /** The pause menu: its rows centred from menuTop, 17 pixels apart, over a dark panel. */
    public static void drawPauseMenu()
    {
        Graphics g = GameCanvas.graphics;
        g.setColor(0x202040);
        g.fillRect(8, GameCanvas.menuTop - 4, 112, GameCanvas.slotCount * 17 + 8);
        g.setColor(0x8080C0);
        g.drawRect(8, GameCanvas.menuTop - 4, 111, GameCanvas.slotCount * 17 + 7);
        // Under a dialog the list fields hold the dialog's list: the rows are drawn only while they
        // are this menu's (list 2).
        for (int i = 0; GameCanvas.listId == 2 && i < GameCanvas.slotCount; i++)
        {
            String label = GameCanvas.getText(GameCanvas.itemFlags[i] & 0xFFFFFFF);
            if (i == GameCanvas.currentSlot)
            {
                g.setColor(0xFFE000);
                g.drawRect(12, GameCanvas.menuTop + i * 17 - 1, 103, 15);
            }
            drawAlignedText(label == null ? "null" : label, 64, GameCanvas.menuTop + i * 17, i == GameCanvas.currentSlot ? 0x11 : 0x10);
        }
    }

    public static void updateStageSoftKeys()
    {
        int base = GameCanvas.gameMode == 2 ? 36 : GameCanvas.levelGroup * 5;
        if (GameCanvas.buffer[base + 578 + GameCanvas.currentSlot] == 2)
        {
            setSoftKeys(4, 0);
            return;
        }
        setSoftKeys(-1, 0);
    }

    public static void drawOptionsMenu()
    {
        fillBackground(0);
        drawLayout(22);
        drawCaption(true, 202);
        for (int item = 0; item < GameCanvas.slotCount; item++)
        {
            String line = GameCanvas.getText(GameCanvas.itemFlags[item]) + ": ";
            if (GameCanvas.itemFlags[item] == 917)
                line = line + GameCanvas.getText(GameCanvas.effectsOn ? 206 : 207);
            if (GameCanvas.itemFlags[item] == 201)
                line = line + GameCanvas.getText(GameCanvas.musicOn ? 206 : 207);
            drawAlignedText(line, 95, 37 + item * 22 + 6, 16);
        }
        // The focused row is framed: its art is a placeholder.
        GameCanvas.graphics.setColor(0xFFE000);
        GameCanvas.graphics.drawRect(30, 37 + GameCanvas.currentSlot * 22 + 3, 94, 17);
        GameCanvas.moved = false;
    }

    public static void setupLevel()
    {
        GameCanvas.clipLevel = 2;
        GameCanvas.startIndex = 0;
        int low;
        int high;
        if ((high = (low = GameCanvas.level / 10 * 9 * 90 / 150) + 8) > 78)
            high = 78;
        int layoutId;
        // never repeat the previous layout
        while ((layoutId = GameCanvas.randomRange(low, high + 1)) == GameCanvas.lastLayoutId) {}
        if (GameCanvas.chargingShot)
        {
            if (GameCanvas.testMode != -1)
                GameCanvas.layoutCounter++;
            layoutId = GameCanvas.layoutCounter;
        }
        GameCanvas.lastLayoutId = layoutId;
        GameCanvas.tiles = new int[(GameCanvas.levelBytes = extractChunk(GameCanvas.levelOffsets, GameCanvas.levelArchive, layoutId)).length / 14][10];
        int offset = 0;
        Vector vector = new Vector();
        GameCanvas.targetCount = 0;
        GameCanvas.hitCount = 0;
        GameCanvas.tier = 0;
        GameCanvas.bonusCount = 0;
        GameCanvas.topLimit = 160;
        int variant = GameCanvas.randomRange(0, 100);
        for (int tile = 0; tile < GameCanvas.tiles.length; tile++)
        {
            GameCanvas.tiles[tile][9] = GameCanvas.readShort(GameCanvas.levelBytes, offset);
            offset += 2;
            GameCanvas.tiles[tile][2] = GameCanvas.readShort(GameCanvas.levelBytes, offset) * 5 / 2 * 170 / 500 - 10;
            offset += 2;
            GameCanvas.tiles[tile][3] = GameCanvas.readShort(GameCanvas.levelBytes, offset) * 85 / 100 - 6;
            if (tile == 0)
                GameCanvas.minY = GameCanvas.maxY = GameCanvas.tiles[tile][3];
            if (GameCanvas.minY > GameCanvas.tiles[tile][3])
                GameCanvas.minY = GameCanvas.tiles[tile][3];
            if (GameCanvas.tiles[tile][3] > GameCanvas.maxY)
                GameCanvas.maxY = GameCanvas.tiles[tile][3];
            offset += 2;
            GameCanvas.tiles[tile][4] = GameCanvas.readShort(GameCanvas.levelBytes, offset);
            if (GameCanvas.tiles[tile][4] == 1)
                GameCanvas.startIndex = tile;
            offset += 2;
            GameCanvas.tiles[tile][0] = 1;
            GameCanvas.tiles[tile][5] = GameCanvas.readShort(GameCanvas.levelBytes, offset);
            if (GameCanvas.tiles[tile][5] == 2)
            {
                GameCanvas.tiles[tile][1] = 4;
                GameCanvas.goalY = GameCanvas.tiles[tile][3] - 17;
            } else
            {
                if (variant < 50)
                    GameCanvas.tiles[tile][1] = GameCanvas.randomRange(0, 4 - GameCanvas.level / 33);
                else
                    GameCanvas.tiles[tile][1] = GameCanvas.randomRange(GameCanvas.level / 33, 4);
                if (GameCanvas.tiles[tile][5] == 1 && GameCanvas.tiles[tile][3] < GameCanvas.topLimit)
                    GameCanvas.topLimit = GameCanvas.tiles[tile][3] - 25;
            }
            offset += 2;
            if (GameCanvas.tiles[tile][5] == 2)
            {
                // goals are kept sorted by their x position
                int pos;
                for (pos = 0; pos < vector.size(); pos++)
                {
                    int[] entry = (int[]) vector.elementAt(pos);
                    if (GameCanvas.tiles[tile][2] < entry[1])
                        break;
                }
                vector.insertElementAt(new int[]{tile, GameCanvas.tiles[tile][2]}, pos);
            }
            if (GameCanvas.tiles[tile][5] == 1)
                GameCanvas.targetCount++;
            GameCanvas.tiles[tile][6] = GameCanvas.readShort(GameCanvas.levelBytes, offset);
            offset += 2;
            GameCanvas.tiles[tile][7] = GameCanvas.readShort(GameCanvas.levelBytes, offset);
            offset += 2;
            GameCanvas.tiles[tile][8] = 0;
        }
        int shift = 160 - GameCanvas.maxY - 10 - (GameCanvas.minY - 26 - 35) >> 1;
        for (int tile = 0; tile < GameCanvas.tiles.length; tile++)
            GameCanvas.tiles[tile][3] += shift;
        GameCanvas.goalOrder = new int[vector.size()];
        for (int pos = 0; pos < GameCanvas.goalOrder.length; pos++)
            GameCanvas.goalOrder[pos] = ((int[]) vector.elementAt(pos))[0];
        GameCanvas.levelState = 0;
        GameCanvas.topLimit -= 25;
        GameCanvas.swingSpeed = GameCanvas.randomRange(20, 41);
        GameCanvas.swingRange = (GameCanvas.goalY - GameCanvas.topLimit) / 2 + 10;
        GameCanvas.cursorX = 15;
        GameCanvas.cursorY = GameCanvas.topLimit;
        GameCanvas.gameStartTime_0 = 0L;
        int length;
        int tier;
        if ((length = GameCanvas.goalOrder.length) != 2)
        {
            if (length == 3 || length == 4)
                tier = 1;
            else if (length == 5 || length == 6)
                tier = 2;
            else if (length == 7 || length == 8)
                tier = 3;
            else if (length == 9)
                tier = 4;
            else if (length == 10)
                tier = 2;
            else
                tier = 0;
        } else
        {
            tier = 0;
        }
        GameCanvas.tier = tier;
    }

    public static void drawHeader()
    {
        int stars;
        if ((stars = GameCanvas.starCount) > 6)
            stars = 6;
        String text;
        int x;
        int y;
        int anchor;
        if (GameCanvas.gameStarted != 5)
        {
            renderLayer(36, 0, 11, 1, stars);
            int offsetX = GameCanvas.actors[36].frameWidth(0) - GameCanvas.actors[42].frameWidth(GameCanvas.levelGroup) >> 1;
            int offsetY = GameCanvas.actors[36].frameHeight(0) - GameCanvas.actors[42].frameHeight(GameCanvas.levelGroup) >> 1;
            GameCanvas.drawSprite(42, GameCanvas.levelGroup, offsetX + 11, offsetY + 1);
            text = String.valueOf(GameCanvas.getText(GameListener.itemNameIds[GameCanvas.currentPhase]));
            x = 50;
            y = 12;
            anchor = 8192;
        } else
        {
            Display2.drawCentered(-3, 36);
            text = String.valueOf(GameCanvas.getText(GameCanvas.gameStarted != 5 ? GameListener.itemNameIds[GameCanvas.currentPhase] : 798));
            x = GameCanvas.gameStarted != 5 ? 50 : 64;
            y = 11;
            anchor = GameCanvas.gameStarted != 5 ? 4097 : 4112;
        }
        drawAlignedText(text, x, y, anchor);
        Display2.drawRoundClock();
        if (GameCanvas.gameStarted == 5)
            return;
    }

    private static void closePopup()
    {
        GameCanvas.clipLevel = 2;
        GameCanvas.needsReset = false;
        if (GameCanvas.animating)
            releaseSprite(0, 45);
        setSoftKeys(25, -1);
    }

    public static void returnToGame()
    {
        GameCanvas.clipLevel = 2;
        if (GameCanvas.animating)
            releaseSprite(0, 45);
        setSoftKeys(25, -1);
        GameCanvas.needsReset = false;
    }

    // lays out the grid for the given level: 3x3, 4x4 or 5x5 cells
    public static void initGrid(int level)
    {
        GameCanvas.gridX = 128 - GameCanvas.actors[60].frameWidth(level / 33) >> 1;
        GameCanvas.gridY = 18 + (162 - GameCanvas.actors[60].frameHeight(level / 33) >> 1);
        GameCanvas.markerX = GameCanvas.gridX + (18 - GameCanvas.actors[60].frameWidth(3 + level / 33 * 11) >> 1);
        if (level >= 33 && level < 66)
            GameCanvas.markerY = GameCanvas.gridY + 3 - GameCanvas.actors[60].frameHeight(3 + level / 33 * 11);
        else
            GameCanvas.markerY = GameCanvas.gridY + 6 - GameCanvas.actors[60].frameHeight(3 + level / 33 * 11);
        GameCanvas.moveCount = 0;
        if (level < 33)
            GameCanvas.cellCount = 9;
        else if (level < 66)
            GameCanvas.cellCount = 16;
        else
            GameCanvas.cellCount = 25;
        GameCanvas.filledCount = 0;
        GameCanvas.cellStates = new int[GameCanvas.cellCount];
        GameCanvas.cellTargets = new int[GameCanvas.cellCount];
        if (level >= 66)
        {
            GameCanvas.timeLimit = 3000;
            for (int cell = 0; cell < GameCanvas.cellCount; cell++)
            {
                GameCanvas.cellTargets[cell] = 0;
                GameCanvas.cellStates[cell] = 0;
            }
            Display2.lightRandomCells();
        } else
        {
            GameCanvas.timeLimit = 1000 + 500 * (level / 33);
            for (int cell = 0; cell < GameCanvas.cellCount; cell++)
            {
                GameCanvas.cellTargets[cell] = 0;
                GameCanvas.cellStates[cell] = 0;
            }
            Display2.lightRandomCells();
        }
        GameCanvas.levelState = 0;
        GameCanvas.elapsedSteps = 0;
        Display2.layoutGrid();
    }

    /**
     * Advances dailyStageIndex up to 5. Once it is 5, no stage is loaded and gameStarted becomes 8.
     */
    public static void advanceStage() {
        if (GameCanvas.dailyStageIndex < 5) {
            // switch stages
            if (++GameCanvas.dailyStageIndex > 0) GameCanvas.stageStarted = true;
            // startValues is read with the incremented dailyStageIndex. pairTable holds two values
            // per phase, and the first is looked up among the even entries of keyMap groups 0 to 6.
            GameCanvas.currentPhase = GameCanvas.startValues[GameCanvas.dailyStageIndex];
            int num = GameCanvas.pairTable[GameCanvas.currentPhase * 2];
            // find the group that holds the stage
            levelSearch: for (int k = 0; k < 7; k++) {
                for (int i = 0; i < GameCanvas.keyMap[k].length / 2; i++)
                    if (num == GameCanvas.keyMap[k][i * 2]) {
                        GameCanvas.levelGroup = k;
                        break levelSearch;
                    }
            }
            GameCanvas.inputReady = false;
            GameCanvas.gameMode = 1;
            GameCanvas.gameStarted = 7;
            queueSetScreen(0);
        } else {
            GameCanvas.gameStarted = 8;
            queueSetScreen(0);
        }
    }

    public static void updateSelection() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        // entering a new state
        if (GameCanvas.currentLevel != GameCanvas.levelState) {
            GameCanvas.currentLevel = GameCanvas.levelState;
            GameCanvas.clipLevel = 2;
        }
        // queuePushScreen only records the screen and raises needsReset. The change itself is made
        // here on the following update.
        if (GameCanvas.needsReset) resetState();
        // redraw content
        if (GameCanvas.resetFlag) {
            Display2.resetState();
            ObjectPool.setupCards();
            GameCanvas.resetFlag = false;
        }
        // update timer events
        ObjectPool.decayTimers();
        // show the menu
        if (GameCanvas.levelState == 1) {
            Display2.addElapsed();
            // While answerResult stays nonzero, screen 9 is requested again on every update.
            if (GameCanvas.answerResult != 0) {
                queuePushScreen(9);
            } else {
                // move the cursor
                if (GameCanvas.isKeyJustPressed(3)
                        && (GameCanvas.selection % 2 != 0 && GameCanvas.cardCount < 7
                                || (GameCanvas.selection % 3 != 0 && GameCanvas.cardCount == 7)
                                        && GameCanvas.selection != 6)) {
                    playSound(15);
                    GameCanvas.selection--;
                }
                if (GameCanvas.isKeyJustPressed(4)
                        && (GameCanvas.selection % 2 == 0 && GameCanvas.cardCount < 7
                                || (GameCanvas.selection % 3 != 2 && GameCanvas.cardCount == 7)
                                        && GameCanvas.selection != 6)) {
                    playSound(15);
                    GameCanvas.selection++;
                }
                if (GameCanvas.isKeyJustPressed(1)) {
                    if (GameCanvas.selection != 0 && GameCanvas.selection != 1
                            && GameCanvas.cardCount < 7) {
                        playSound(15);
                        GameCanvas.selection -= 2;
                    }
                    if (GameCanvas.selection != 0 && GameCanvas.selection != 1
                            && GameCanvas.selection != 2 && GameCanvas.cardCount == 7) {
                        playSound(15);
                        if (GameCanvas.selection != 6)
                            GameCanvas.selection -= 3;
                        else
                            GameCanvas.selection -= 2;
                    }
                }
                // With cardCount 4 every slot except 2 and 3 moves 2 down, and with 6 every slot
                // except 4 and 5. With 7, slots other than 3, 5 and 6 move 3 down, except slot 4,
                // which moves 2 to slot 6. Any other cardCount never moves down.
                if (GameCanvas.isKeyJustPressed(2)) {
                    if (GameCanvas.selection != 2 && GameCanvas.selection != 3
                            && GameCanvas.cardCount == 4) {
                        playSound(15);
                        GameCanvas.selection += 2;
                    }
                    if (GameCanvas.selection != 4 && GameCanvas.selection != 5
                            && GameCanvas.cardCount == 6) {
                        playSound(15);
                        GameCanvas.selection += 2;
                    }
                    if (GameCanvas.selection != 3 && GameCanvas.selection != 5
                            && GameCanvas.selection != 6 && GameCanvas.cardCount == 7) {
                        playSound(15);
                        if (GameCanvas.selection != 4)
                            GameCanvas.selection += 3;
                        else
                            GameCanvas.selection += 2;
                    }
                }
                // Confirming scores right only when the cursor is on answerIndex. Any other slot
                // counts as a wrong answer.
                if (GameCanvas.isKeyJustPressed(5)
                        || GameCanvas.isKeyJustPressed(11)) {
                    if (GameCanvas.selection == GameCanvas.answerIndex)
                        GameCanvas.answerResult = 1;
                    else
                        GameCanvas.answerResult = -1;
                }
            }
        }
        // on timeout switch to screen 10
        if (ObjectPool.checkTimeout()) queuePushScreen(10);
    }

    public static void updateMessageBox() {
        // messageBoxPhase selects the phase: 0 slides the title out, 2 slides it in, and any other
        // value shows it and waits for key 5.
        if (GameCanvas.messageBoxPhase == 0) {
            // slide the title out
            if ((GameCanvas.messageSlide -= 32) <= 0) {
                GameCanvas.openTextPanel(GameCanvas.messageText, 0, 0, GameCanvas.titleX,
                        GameCanvas.titleY - 10, GameCanvas.titleSize, GameCanvas.titleHeight,
                        0, 5);
                GameCanvas.messageSlide = 0;
                GameCanvas.messageBoxPhase = 1;
            }
        } else if (GameCanvas.messageBoxPhase == 2) {
            // slide the title in
            if ((GameCanvas.messageSlide += 32) >= 50) {
                GameCanvas.messageSlide = 50;
                GameCanvas.messageText = null;
                if (98 == GameCanvas.messageTextId && isFirstRun()) {
                    GameCanvas.elapsedMinutes = ObjectPool.getOverallScore();
                    initSessionState();
                    advanceStage();
                } else if (967 == GameCanvas.messageTextId) {
                    queueFinishScreen(60);
                } else if (361 == GameCanvas.messageTextId
                        || (GameCanvas.messageTextId >= 700 && GameCanvas.messageTextId <= 797)) {
                    queueRestoreScreen();
                } else if (994 == GameCanvas.messageTextId) {
                    resetGameData();
                    Display2.resetGame();
                    GameCanvas.progressLevel = 0;
                    Display2.showMessage(97, false);
                    syncSaveRecord(true);
                } else if (-1 == GameCanvas.messageTextId) {
                    if (GameCanvas.messagesLeft > 0) {
                        GameCanvas.setTitle(GameCanvas.messageB, false);
                        GameCanvas.messagesLeft--;
                    } else {
                        queueFinishScreen(2);
                    }
                } else if (GameCanvas.messageTextId == 988) {
                    GameCanvas.aboutExitsToMenu = true;
                    queuePushScreen(75);
                } else {
                    queueFinishScreen(2);
                }
            }
        } else {
            if (GameCanvas.showHint) paintScreenBelow();
            // reveal the title incrementally
            if (System.currentTimeMillis() - GameCanvas.stepTimeMillis > GameCanvas.frameDelay / 2L
                    && GameCanvas.titleTick < GameCanvas.titleSteps - 1) {
                if (++GameCanvas.titleTick >= GameCanvas.titleSteps)
                    GameCanvas.titleTick = GameCanvas.titleSteps - 1;
                GameCanvas.stepTimeMillis = System.currentTimeMillis();
            }
            // step the title back while the first input flag is set
            if (((GameCanvas.inputFlags & 1) != 0) && --GameCanvas.titleTick <= 0)
                GameCanvas.titleTick = 0;
            // hide the title on key press
            if (GameCanvas.isKeyJustPressed(5)) {
                playSound(25);
                GameCanvas.messageBoxPhase = 2;
                GameCanvas.stepTimeMillis = System.currentTimeMillis();
            }
        }
    }

    /**
     * The message box over the screen below it: a framed panel holding the message, messageText
     * (entering this screen cleared the panel text that showMessage opened).
     */
    public static void drawMessageBox() {
        if (GameCanvas.historyIndex > 0) {
            paintScreenBelow();
        }
        Graphics g = GameCanvas.graphics;
        int[] b = GameCanvas.panelBox;
        g.setColor(0x202040);
        g.fillRect(b[0] - 2, b[1] - 2, b[2] + 4, b[3] + 4);
        g.setColor(0x8080C0);
        g.drawRect(b[0] - 2, b[1] - 2, b[2] + 3, b[3] + 3);
        if (GameCanvas.messageText != null) {
            Display2.drawPanelText(GameCanvas.messageText);
        }
    }

    public static int countSlotsBefore(int targetId) {
        int count = 0;
        boolean found = false;
        boolean markCondition = GameCanvas.gameMode == 2;
        for (int k = 0; k < GameCanvas.keyMap.length; k++) {
            for (int i = 0; i < GameCanvas.keyMap[k].length; i += 2) {
                count++;
                if (GameCanvas.keyMap[k][i + 1] == targetId
                        && (!markCondition || k == GameCanvas.keyMap.length - 1)) {
                    found = true;
                    break;
                }
            }
            if (found) break;
        }
        return count - 1;
    }

    public static boolean recordSixHourResult() {
        GameCanvas.lastKey = 0;
        int[] result = GameCanvas.findFullestBox();
        if (result[0] > 1) return false;
        GameCanvas.lastKey = result[1];

        byte existingEntries = GameCanvas.readByte(GameCanvas.buffer, 1164);
        GameCanvas.writeByte(GameCanvas.buffer, 1164,
                (byte) (existingEntries + 1));
        writeClockData(1);

        Calendar calendar;
        short year = (short) (calendar =
                Calendar.getInstance(TimeZone.getDefault())).get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        // shift the stored history by one entry
        for (int k = 7; k > 0; k--) {
            GameCanvas.writeShort(GameCanvas.buffer, 1392 + (k << 1),
                    GameCanvas.readShort(GameCanvas.buffer, 1392 + (k - 1 << 1)));
            GameCanvas.buffer[1408 + k] =
                    GameCanvas.buffer[(1408 + k) - 1];
            GameCanvas.buffer[1416 + k] =
                    GameCanvas.buffer[(1416 + k) - 1];
            GameCanvas.buffer[1424 + k] =
                    GameCanvas.buffer[(1424 + k) - 1];
        }
        GameCanvas.writeShort(GameCanvas.buffer, 1392, year);
        GameCanvas.buffer[1408] = (byte) month;
        GameCanvas.buffer[1416] = (byte) day;
        GameCanvas.buffer[1424] = (byte) GameCanvas.lastKey;

        if (GameCanvas.buffer[1444] >= 8)
            GameCanvas.buffer[1444] = 0;
        if (++GameCanvas.buffer[1444] >= 8) {
            int[][] items = new int[5][2];
            for (int k = 0; k < 5; k++) items[k][0] = 0;
            for (int k = 0; k < 8; k++)
                for (int v = 0; v < 5; v++)
                    if (GameCanvas.buffer[1424 + k] == v) {
                        items[v][0]++;
                        items[v][1] = v;
                    }
            for (int k = 4; k >= 0; k--)
                for (int v = 0; v < k; v++)
                    if (items[v][0] < items[v + 1][0]) {
                        int tmp = items[v][0];
                        items[v][0] = items[v + 1][0];
                        items[v + 1][0] = tmp;
                        int tmpIdx = items[v][1];
                        items[v][1] = items[v + 1][1];
                        items[v + 1][1] = tmpIdx;
                    }
            int bestResult;
            int[] bestMatch = items[0];
            if (items[1][0] != 0) {
                int first = bestMatch[1];
                int second = items[1][1];
                int found = -1;
                for (int k = 0; k < GameCanvas.edgePairs.length; k++)
                    if ((GameCanvas.edgePairs[k][0] == first
                            && GameCanvas.edgePairs[k][1] == second)
                            || (GameCanvas.edgePairs[k][0] == second
                                    && GameCanvas.edgePairs[k][1] == first)) {
                        found = k;
                        break;
                    }
                bestResult = found + 5;
            } else
                bestResult = bestMatch[1];
            short sYear =
                    (short) (calendar =
                            Calendar.getInstance(TimeZone.getDefault()))
                            .get(Calendar.YEAR);
            int sMonth = calendar.get(Calendar.MONTH) + 1;
            int sDay = calendar.get(Calendar.DATE);
            GameCanvas.writeShort(GameCanvas.buffer, 1446, sYear);
            GameCanvas.buffer[1448] = (byte) sMonth;
            GameCanvas.buffer[1449] = (byte) sDay;
            GameCanvas.buffer[1445] = (byte) (bestResult + 10);
        }

        syncSaveRecord(true);
        return true;
    }

    public static void drawCaption(boolean caption, int labelNumber) {
        if (GameCanvas.screenId == 85 || GameCanvas.screenId == 11
                || (GameCanvas.screenId == 58
                        && GameCanvas.screenHistory[GameCanvas.historyIndex - 1] == 11)) {
            GameCanvas.actors[9].setFrame(0);
            if (labelNumber != -1) {
                GameCanvas.drawSprite(9, 21, 0, 0);
                GameCanvas.drawSprite(9, 22, 0, 0);
            }
        } else if (GameCanvas.screenId != 5 && GameCanvas.screenId != 2
                && GameCanvas.screenId != 4 && GameCanvas.screenId != 6
                && GameCanvas.screenId != 84)
        {
            if (GameCanvas.screenId != 84) {
                if (labelNumber != -1)
                    GameCanvas.drawSprite(12, 0, 0, 0);
                GameCanvas.drawSprite(12, 1, 0, 0);
            }
        }
        if (caption) {
            drawAlignedText(GameCanvas.playerName, 100, 2, 4112);
        }
        if (labelNumber != -1) {
            String str;
            String string = (str = GameCanvas.getText(labelNumber)) == null ? "null" : str;
            if (labelNumber == 31) {
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                String string2 = String.valueOf(calendar.get(Calendar.YEAR));
                String string3 = String.valueOf(calendar.get(Calendar.MONTH) + 1);
                String string4 = String.valueOf(calendar.get(Calendar.DATE));
                if (string3.length() < 2)
                    string3 = new StringBuffer().append("0")
                            .append(string3).toString();
                if (string4.length() < 2)
                    string4 = new StringBuffer().append("0")
                            .append(string4).toString();
                String str2;
                string = replaceFirst(replaceFirst(replaceFirst(
                        (str2 = GameCanvas.getText(602)) == null ? "null" : str2, "[D]",
                        string4), "[M]", string3), "[Y]", string2);
            }
            drawAlignedText(string, 12, 2, 4096);
        }
    }

    static void drawScrollLayer() {
        if (GameCanvas.isFlipped) {
            if (GameCanvas.scrollRow < 0) {
                int[] items = GameCanvas.itemFlags;
                int layoutId = GameCanvas.listLayoutId;
                int current = GameCanvas.currentSlot;
                int size = GameCanvas.slotCount;
                for (int k = 0; k < size; k++) {
                    // Items sit at even listRowCommands entries. The layoutRecords row of the odd entry after each
                    // one gives the frame override: column 10 for the current slot, column 11 for
                    // an item whose top flag bit is set.
                    if (GameCanvas.listRowCommands[k * 2] != null) {
                        short frame = -1;
                        if (current == k)
                            frame =
                                    GameCanvas.layoutRecords[layoutId][(k * 2) + 1][10];
                        else if ((items[k] & Integer.MIN_VALUE) == Integer.MIN_VALUE)
                            frame = GameCanvas.layoutRecords[layoutId][(k * 2) + 1][11];
                        // A copy is drawn so the override at index 8 leaves listRowCommands unchanged. Each
                        // entry needs at least 9 values.
                        short[] copy = new short[GameCanvas.listRowCommands[k * 2].length];
                        for (int i = 0; i < copy.length; i++)
                            copy[i] = GameCanvas.listRowCommands[k * 2][i];
                        if (frame > -1) copy[8] = frame;
                        GameCanvas.drawObject(layoutId, copy, 0, 0, true);
                    }
                }
            }
        } else {
            int layoutId = GameCanvas.listLayoutId;
            int current = GameCanvas.listEntryId;
            int validLength = GameCanvas.slotCount;
            int offset = GameCanvas.itemOffset;
            int limitLength = GameCanvas.visibleCount;
            short step1 =
                    GameCanvas.layoutRecords[layoutId][current][9];
            short step2 =
                    GameCanvas.layoutRecords[layoutId][current][10];
            for (int k = 0; k < Math.min(validLength, limitLength); k++)
                GameCanvas.drawListRecord(layoutId, GameCanvas.listRowCommands[(offset + k) % validLength],
                        0, -(offset * (step1 + step2)));
            if (validLength > limitLength) {
                if (GameCanvas.itemOffset != 0)
                    GameCanvas.drawListRecord(layoutId, GameCanvas.listRowCommands[validLength], 0, 0);
                if (GameCanvas.itemOffset != (GameCanvas.slotCount - GameCanvas.visibleCount))
                    GameCanvas.drawListRecord(layoutId, GameCanvas.listRowCommands[validLength + 1], 0, 0);
            }
        }
    }

    public static int drawTextWidth(String text, int x, int y) {
        GameCanvas.hasDrawn = false;
        GameCanvas.drawText(text, 0, 0, x, y);
        GameCanvas.hasDrawn = true;
        return GameCanvas.textWidth;
    }

    public static void fillBackground(int id) {
        GameCanvas.fillGradient(GameCanvas.graphics, 0, 0, 128, 160,
                15, GameCanvas.paletteColors[id << 1],
                GameCanvas.paletteColors[(id << 1) + 1], 0);
    }

    public static void drawNameEntry() {
        drawGroupIcon();
        GameEngine.drawCaption(true, 106);
        GameCanvas.actors[9].setFrame(0);
        GameCanvas.actors[9].draw(GameCanvas.graphics, 6, 64, 15, 0, 0, 0);
        for (int k = 0; k < GameCanvas.playerName.length(); k++)
            drawAlignedText(new StringBuffer().append("")
                    .append(GameCanvas.playerName.charAt(k)).toString(),
                    34 + (k * 10) + 5, 17, 4112);
        Display2.drawFrame(4, 4,
                GameCanvas.screenFrameCounts[GameCanvas.historyIndex],
                34 + ((GameCanvas.playerName.length() >= 6) ? (GameCanvas.playerName
                        .length() - 1) : GameCanvas.playerName.length()) * 10 + 5 + 2,
                25);
        for (int i = 0; i < GameCanvas.keyGridRows; i++) {
            int length = GameCanvas.keyGrid[i].length;
            for (int v = 0; v < length; v++) {
                char c = GameCanvas.keyGrid[i][v];
                // Cells are spaced one pixel more than keyWidth and keyHeight, with rows
                // starting at y 32.
                int xx = GameCanvas.keyGridX + v * (GameCanvas.keyWidth + 1);
                int yy = 32 + i * (GameCanvas.keyHeight + 1);
                if (i == GameCanvas.cursorRow && v == GameCanvas.cursorColumn)
                    GameCanvas.actors[31].draw(GameCanvas.graphics, 1, xx, yy, 0, 0,
                            0);
                else
                    GameCanvas.actors[31].draw(GameCanvas.graphics, 4, xx, yy, 0, 0,
                            0);
                drawAlignedText(new StringBuffer()
                        .append("").append(c).toString(),
                        xx + (GameCanvas.keyWidth >> 1), yy + 2, 4113);
                // After the last letter of the last row, an extra two-part element is drawn at
                // buttonX. It counts as selected when cursorColumn equals the row length, one past
                // the last letter.
                if (i == GameCanvas.keyGridRows - 1 && v == length - 1) {
                    if (i == GameCanvas.cursorRow && GameCanvas.cursorColumn == length) {
                        GameCanvas.actors[31].draw(GameCanvas.graphics, 3,
                                GameCanvas.buttonX, yy, 0, 0, 0);
                        GameCanvas.actors[31].draw(GameCanvas.graphics, 9,
                                GameCanvas.buttonX + GameCanvas.buttonOffsetX,
                                yy + GameCanvas.buttonOffsetY, 0, 0, 0);
                    } else {
                        GameCanvas.actors[31].draw(GameCanvas.graphics, 6,
                                GameCanvas.buttonX, yy, 0, 0, 0);
                        GameCanvas.actors[31].draw(GameCanvas.graphics, 8,
                                GameCanvas.buttonX + GameCanvas.buttonOffsetX,
                                yy + GameCanvas.buttonOffsetY, 0, 0, 0);
                    }
                }
            }
        }
        // The placeholder key art is blank, so outlines show the button and the selected key.
        int lastRow = GameCanvas.keyGridRows - 1;
        int buttonY = 32 + lastRow * (GameCanvas.keyHeight + 1);
        GameCanvas.graphics.setColor(0x808080);
        GameCanvas.graphics.drawRect(GameCanvas.buttonX, buttonY, GameCanvas.buttonWidth - 1, GameCanvas.keyHeight - 1);
        if (GameCanvas.cursorRow >= 0) {
            boolean onButton = GameCanvas.cursorRow == lastRow && GameCanvas.cursorColumn == GameCanvas.keyGrid[lastRow].length;
            int x = onButton ? GameCanvas.buttonX : GameCanvas.keyGridX + GameCanvas.cursorColumn * (GameCanvas.keyWidth + 1);
            GameCanvas.graphics.setColor(0xFFFFFF);
            GameCanvas.graphics.drawRect(x - 1, 32 + GameCanvas.cursorRow * (GameCanvas.keyHeight + 1) - 1,
                    (onButton ? GameCanvas.buttonWidth : GameCanvas.keyWidth) + 1, GameCanvas.keyHeight + 1);
        }
        Display2.drawPanelAndSoftKeys();
    }

    /**
     * Screen 60. The arrows move over the keys, the end button being one place past the last
     * key of the last row; fire or the left soft key types the letter under the cursor (up to 6)
     * or, on the end button, stores a name that is not empty and goes on to screen 61. The right
     * soft key erases the last letter; with none left it leaves for the main menu, keeping the
     * stored name, once a profile is complete (byte 1166).
     */
    public static void updateNameEntry() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        int last = GameCanvas.keyGridRows - 1;
        int dy = GameCanvas.isKeyJustPressed(1) ? -1 : GameCanvas.isKeyJustPressed(2) ? 1 : 0;
        if (dy != 0) {
            playSound(15);
            GameCanvas.cursorRow = (GameCanvas.cursorRow + dy + GameCanvas.keyGridRows) % GameCanvas.keyGridRows;
            int width = GameCanvas.keyGrid[GameCanvas.cursorRow].length + (GameCanvas.cursorRow == last ? 1 : 0);
            if (GameCanvas.cursorColumn >= width) GameCanvas.cursorColumn = width - 1;
        }
        int dx = GameCanvas.isKeyJustPressed(3) ? -1 : GameCanvas.isKeyJustPressed(4) ? 1 : 0;
        if (dx != 0) {
            playSound(15);
            int width = GameCanvas.keyGrid[GameCanvas.cursorRow].length + (GameCanvas.cursorRow == last ? 1 : 0);
            GameCanvas.cursorColumn = (GameCanvas.cursorColumn + dx + width) % width;
        }
        if (GameCanvas.isKeyJustPressed(5) || GameCanvas.isKeyJustPressed(18)) {
            playSound(25);
            if (GameCanvas.cursorRow == last && GameCanvas.cursorColumn == GameCanvas.keyGrid[last].length) {
                if (GameCanvas.playerName.length() > 0) {
                    // Shorter names end with -1, as readPlayerName expects.
                    for (int i = 0; i < 6; i++)
                        GameCanvas.buffer[782 + i] = i < GameCanvas.playerName.length()
                                ? (byte) GameCanvas.playerName.charAt(i) : -1;
                    GameCanvas.buffer[801] |= 1;
                    queueSetScreen(61);
                }
            } else if (GameCanvas.playerName.length() < 6) {
                GameCanvas.playerName = GameCanvas.playerName + GameCanvas.keyGrid[GameCanvas.cursorRow][GameCanvas.cursorColumn];
            }
        }
        if (GameCanvas.isKeyJustPressed(19)) {
            if (GameCanvas.playerName.length() > 0) {
                GameCanvas.playerName = GameCanvas.playerName.substring(0, GameCanvas.playerName.length() - 1);
            } else if (GameCanvas.readByte(GameCanvas.buffer, 1166) == 1) {
                ObjectPool.readPlayerName();
                queueFinishScreen(2);
            }
        }
    }

    /** Screen 61: the two answers of question 112 (texts 110 and 111); timeFormat is the one chosen. */
    public static void drawProfileChoice() {
        drawGroupIcon();
        drawCaption(true, 106);
        for (int i = 0; i < 2; i++) {
            String s = GameCanvas.getText(110 + i);
            drawAlignedText(s == null ? "" : s, 64, 72 + i * 22, 4112);
            if (i == GameCanvas.timeFormat) {
                GameCanvas.graphics.setColor(0xFFFF00);
                GameCanvas.graphics.drawRect(14, 70 + i * 22, 99, 17);
            }
        }
    }

    /**
     * Screen 61. The arrows switch between the answers 0 and 1; fire or the left soft key stores
     * the answer at byte 789, with bit 1 of byte 801, and goes on to the date, screen 62. The
     * right soft key goes back to the name.
     */
    public static void updateProfileChoice() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        if (GameCanvas.isKeyJustPressed(1) || GameCanvas.isKeyJustPressed(2)
                || GameCanvas.isKeyJustPressed(3) || GameCanvas.isKeyJustPressed(4)) {
            playSound(15);
            GameCanvas.timeFormat = 1 - GameCanvas.timeFormat;
        }
        if (GameCanvas.isKeyJustPressed(5) || GameCanvas.isKeyJustPressed(18)) {
            playSound(25);
            GameCanvas.buffer[789] = (byte) GameCanvas.timeFormat;
            GameCanvas.buffer[801] |= 2;
            queueSetScreen(62);
        } else if (GameCanvas.isKeyJustPressed(19)) {
            queueSetScreen(60);
        }
    }

    /** Screen 62: the date as DD.MM.YYYY, the field being changed framed. */
    public static void drawDateEntry() {
        drawGroupIcon();
        drawCaption(true, 106);
        int day = GameCanvas.dateValues[1];
        int month = GameCanvas.dateValues[0];
        String[] parts = {(day < 10 ? "0" : "") + day, ".", (month < 10 ? "0" : "") + month, ".", "" + GameCanvas.dateValues[2]};
        int[] xs = {34, 47, 60, 73, 92};
        for (int i = 0; i < 5; i++) drawAlignedText(parts[i], xs[i], 80, 4112);
        int x = xs[GameCanvas.dateField * 2];
        int w = GameCanvas.dateField == 2 ? 34 : 20;
        GameCanvas.graphics.setColor(0xFFFF00);
        GameCanvas.graphics.drawRect(x - w / 2, 78, w, 17);
    }

    /**
     * Screen 62. Left and right pick the day, the month or the year (dateField 0 to 2), up and
     * down change it: the day within its month, the month within 1 to 12, the year from 1900 to
     * this year, each wrapping. Fire or the left soft key stores the date as ten characters at
     * bytes 790 to 799, with bit 2 of byte 801, marks the profile complete at byte 1166, saves and
     * goes to the main menu. The right soft key goes back to screen 61.
     */
    public static void updateDateEntry() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        if (GameCanvas.isKeyJustPressed(3) || GameCanvas.isKeyJustPressed(4)) {
            playSound(15);
            GameCanvas.dateField = (GameCanvas.dateField + (GameCanvas.isKeyJustPressed(3) ? 2 : 1)) % 3;
        }
        int step = GameCanvas.isKeyJustPressed(1) ? 1 : GameCanvas.isKeyJustPressed(2) ? -1 : 0;
        if (step != 0) {
            playSound(15);
            // dateValues holds the month, the day and the year.
            int index = GameCanvas.dateField == 0 ? 1 : GameCanvas.dateField == 1 ? 0 : 2;
            int low = index == 2 ? 1900 : 1;
            int high = index == 0 ? 12 : index == 2 ? Calendar.getInstance().get(Calendar.YEAR)
                    : daysInMonth(GameCanvas.dateValues[2], GameCanvas.dateValues[0]);
            int v = GameCanvas.dateValues[index] + step;
            GameCanvas.dateValues[index] = v > high ? low : v < low ? high : v;
            int days = daysInMonth(GameCanvas.dateValues[2], GameCanvas.dateValues[0]);
            if (GameCanvas.dateValues[1] > days) GameCanvas.dateValues[1] = days;
        }
        if (GameCanvas.isKeyJustPressed(5) || GameCanvas.isKeyJustPressed(18)) {
            playSound(25);
            int[] v = GameCanvas.dateValues;
            int[] d = {v[1] / 10, v[1] % 10, 46, v[0] / 10, v[0] % 10, 46,
                    v[2] / 1000, v[2] / 100 % 10, v[2] / 10 % 10, v[2] % 10};
            GameCanvas.dateDigits = d;
            for (int i = 0; i < 10; i++) GameCanvas.buffer[790 + i] = (byte) d[i];
            GameCanvas.buffer[801] |= 4;
            GameCanvas.buffer[1166] = 1;
            syncSaveRecord(true);
            queueFinishScreen(2);
        } else if (GameCanvas.isKeyJustPressed(19)) {
            queueSetScreen(61);
        }
    }

    public static void resetState() {
        GameCanvas.clipLevel = 2;
        if (GameCanvas.animating) releaseSprite(0, 45);
        setSoftKeys(25, -1);
        GameCanvas.needsReset = false;
    }

    public static int[] randomSample(int startIdx, int endIdx, int len) {
        int[] result = new int[len];
        int n = endIdx;
        int[] all = new int[endIdx];
        for (int i = 0; i < n; i++)
            all[i] = i;
        for (int i = 0; i < len; i++) {
            int random;
            do {
                random = GameCanvas.randomRange(0, n);
            } while (all[random] == -1);
            result[i] = all[random];
            all[random] = -1;
        }
        return result;
    }

    public static void updateOperatorPath() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        if (GameCanvas.currentLevel != GameCanvas.levelState) {
            GameCanvas.currentLevel = GameCanvas.levelState;
            GameCanvas.clipLevel = 2;
        }
        if (GameCanvas.needsReset) resetToMenu();
        if (GameCanvas.resetFlag) {
            Display2.resetState();
            Display2.setupOperatorPath();
            resetToMenu();
            GameCanvas.resetFlag = false;
        }
        ObjectPool.decayTimers();
        if (GameCanvas.levelState == 0 && isTimerExpired(1)) {
            GameCanvas.levelState = 1;
            GameCanvas.startTime = 0L;
        }
        if (GameCanvas.levelState == 1) {
            if (GameCanvas.isKeyJustPressed(3)
                    && GameCanvas.cursor % 3 != 0
                    && GameCanvas.tileValues[GameCanvas.cursor - 1] != -1) {
                GameCanvas.cursor--;
                GameCanvas.isDemo = true;
            } else if (GameCanvas.isKeyJustPressed(4)
                       && GameCanvas.cursor % 3 != 2
                       && GameCanvas.tileValues[GameCanvas.cursor + 1] != -1) {
                GameCanvas.cursor++;
                GameCanvas.isDemo = true;
            } else if (GameCanvas.isKeyJustPressed(2)
                       && ((GameCanvas.cursor != 6 && GameCanvas.cursor != 7 && GameCanvas.menuIndex < 2) || (GameCanvas.cursor != 9
                       && GameCanvas.cursor != 10 && GameCanvas.menuIndex >= 2))) {
                GameCanvas.cursor += 3;
                GameCanvas.isDemo = true;
            }
            Display2.addElapsed();
            if (GameCanvas.isDemo) {
                GameCanvas.isDemo = false;
                GameCanvas.chosenSlot = GameCanvas.cursor;
                // only a neighbouring slot on the same row, or the slot below, can be taken
                if (((GameCanvas.chosenSlot / GameCanvas.columns == GameCanvas.lastSlot
                        / GameCanvas.columns && Math
                        .abs(GameCanvas.chosenSlot - GameCanvas.lastSlot) == 1) || (GameCanvas.chosenSlot
                        - GameCanvas.lastSlot) == GameCanvas.columns)
                        && GameCanvas.tileValues[GameCanvas.chosenSlot] > 0) {
                    if (GameCanvas.lastSlot - GameCanvas.chosenSlot == 1)
                        GameCanvas.moveDirection = 3;
                    else if ((GameCanvas.lastSlot - GameCanvas.chosenSlot) == -1)
                        GameCanvas.moveDirection = 1;
                    else if ((GameCanvas.lastSlot - GameCanvas.chosenSlot) == GameCanvas.columns)
                        GameCanvas.moveDirection = 0;
                    else
                        GameCanvas.moveDirection = 2;
                    GameCanvas.lastSlot = GameCanvas.chosenSlot;
                    if (GameCanvas.chosenSlot != GameCanvas.tileValues.length - 1) {
                        GameCanvas.accumulator = Display2.applyOperator(GameCanvas.accumulator,
                            GameCanvas.tileOps[GameCanvas.chosenSlot],
                            GameCanvas.tileValues[GameCanvas.chosenSlot]);
                        GameCanvas.tileValues[GameCanvas.chosenSlot] = -1;
                    }
                    GameCanvas.walkerStep.playTrack(5 + GameCanvas.moveDirection, 1);
                }
            }
            if (GameCanvas.sequenceIndex == GameCanvas.tileOps.length - 1) {
                if (GameCanvas.accumulator == GameCanvas.tileValues[GameCanvas.tileOps.length - 1]) {
                    GameCanvas.answerResult = 1;
                    queuePushScreen(9);
                } else {
                    GameCanvas.answerResult = -1;
                    queuePushScreen(9);
                }
            }
            if ((GameCanvas.menuIndex <= 1
                    && GameCanvas.sequenceIndex == 6 && GameCanvas.tileValues[7] < 0 && GameCanvas.cursor != 7)
                    || (GameCanvas.menuIndex == 2
                            && GameCanvas.sequenceIndex == 9 && GameCanvas.tileValues[10] < 0 && GameCanvas.cursor != 10)) {
                GameCanvas.answerResult = -1;
                queuePushScreen(9);
            }
            if (ObjectPool.checkTimeout()) queuePushScreen(10);
        }
        GameCanvas.goalMarker.update(GameCanvas.frameMs);
        GameCanvas.walkerStep.update(GameCanvas.frameMs);
    }

    public static void drawFrame(int fillColor) {
        fillColorRect(GameCanvas.graphics, 0, 0, 128, 160,
                fillColor);
    }

    public static int findIndexOf(int kind, int sym) {
        int length = GameCanvas.keyMap[kind].length / 2;
        for (int k = 0; k < length; k++)
            if (GameCanvas.keyMap[kind][(k * 2) + 1] == sym) return k;
        return -1;
    }

    public static void updatePairing() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        // entering a new state
        if (GameCanvas.currentLevel != GameCanvas.levelState) {
            GameCanvas.currentLevel = GameCanvas.levelState;
            GameCanvas.clipLevel = 2;
        }
        if (GameCanvas.needsReset) resetToMenu();
        // on timeout switch to screen 10
        if (ObjectPool.checkTimeout()) queuePushScreen(10);
        Display2.addElapsed();
        // redraw content
        if (GameCanvas.resetFlag) {
            Display2.resetState();
            Display2.setupOneStroke();
            GameCanvas.resetFlag = false;
        }
        // check if key pressed
        if (GameCanvas.findFirstPressed() != -1
                && Display2.getPressedDigit() >= 0
                && Display2.getPressedDigit() < GameCanvas.linkItems.length) {
            int keyIndex = Display2.getPressedDigit();
            // The first item can be any valid key. After that, only an item for which
            // hasUndrawnLine holds is accepted.
            if (GameCanvas.currentNode == -1
                    || Display2.hasUndrawnLine(keyIndex)) {
                int current = GameCanvas.currentNode;
                int target = keyIndex;
                int source = current;
                // mark the pressed item, and the links between it and the current one
                if (current == -1) {
                    GameCanvas.linkItems[target][3] = 1;
                } else {
                    GameCanvas.linkItems[target][3] = 1;
                    // Each linkItems row holds a marked flag at 3, five link ids at 4 to 8, and
                    // their marked flags at 9 to 13. A link is marked from whichever end points at
                    // the other item.
                    for (int k = 0; k < 5; k++) {
                        if (ObjectPool.findNodeIndex(GameCanvas.linkItems[source][k + 4]) == target)
                            GameCanvas.linkItems[source][k + 9] = 1;
                        if (ObjectPool.findNodeIndex(GameCanvas.linkItems[target][k + 4]) == source)
                            GameCanvas.linkItems[target][k + 9] = 1;
                    }
                }
                GameCanvas.currentNode = target;
                GameCanvas.pulse = 80;
                GameCanvas.pulseGrowing = true;
                GameCanvas.pulseShrinking = false;
            }
        }
        // pulse between 80 and 120
        if (GameCanvas.pulse >= 120) {
            GameCanvas.pulseGrowing = false;
            GameCanvas.pulseShrinking = true;
        } else if (GameCanvas.pulse <= 80) {
            GameCanvas.pulseGrowing = true;
            GameCanvas.pulseShrinking = false;
        }
        if (GameCanvas.pulseGrowing)
            GameCanvas.pulse += 5;
        else if (GameCanvas.pulseShrinking) GameCanvas.pulse -= 5;
        // check if there are no more moves possible
        boolean win = false;
        if (GameCanvas.currentNode != -1) {
            win = true;
            for (int k = 0; k < 5; k++) {
                int idx = ObjectPool.findNodeIndex(GameCanvas.linkItems[GameCanvas.currentNode][k + 4]);
                if (idx != -1
                        && Display2.hasUndrawnLine(idx)) {
                    win = false;
                    break;
                }
            }
        }
        // won only if every link has been marked
        if (win) {
            boolean isWin = true;
            search: for (int i = 0; i < GameCanvas.linkItems.length; i++) {
                for (int v = 0; v < 5; v++)
                    if (GameCanvas.linkItems[i][v + 4] != -1
                            && GameCanvas.linkItems[i][v + 9] != 1) {
                        isWin = false;
                        break search;
                    }
            }
            if (isWin)
                GameCanvas.answerResult = 1;
            else
                GameCanvas.answerResult = -1;
        }
        if (GameCanvas.answerResult == 1 || GameCanvas.answerResult == -1) {
            queuePushScreen(9);
            GameCanvas.animStep = GameCanvas.answerResult == 1 ? 2 : 3;
            GameCanvas.levelState = 3;
            GameCanvas.waitCounter = 0;
        }
    }

    public static void queuePushScreen(int screenNumber) {
        GameCanvas.screenCommand = 2;
        GameCanvas.commandScreen = screenNumber;
        if (10 == GameCanvas.commandScreen) {
            if (GameCanvas.prevScreenId != 10) GameCanvas.fadeIn = false;
            if (GameCanvas.prevScreenId != 10)
                GameCanvas.fadeIn = GameCanvas.prevScreenId == 12
                        || GameCanvas.prevScreenId == 25
                        || GameCanvas.prevScreenId == 33;
        }
        GameCanvas.needsReset = true;
    }

    /**
     * Icons are spaced itemWidth + itemGap apart. With c set, every slot is drawn as actor 70 part 8,
     * except hiddenIndex when wasLoaded holds; with c clear, every icon is shown.
     */
    public static void drawItemGrid(boolean c, int y) {
        for (int k = 0; k < GameCanvas.iconCount; k++) {
            int x = GameCanvas.originX + (GameCanvas.itemWidth + GameCanvas.itemGap) * k;
            int yy = y + 50;
            if (!c
                    || (GameCanvas.wasLoaded && k == GameCanvas.hiddenIndex))
                drawOffsetIcon(GameCanvas.iconIds[k], x, yy, false);
            else {
                GameCanvas.actors[70].draw(GameCanvas.graphics, 8, x, yy, 0, 0, 0);
                drawShapeCover(x, yy, k == GameCanvas.hiddenIndex);
            }
        }
    }


  /**
   * Sets up the state held in {@code GameCanvas.screenId} when that state is
   * entered: loads its resources, resets its counters and starts its fade.
   */
  public static void enterState() {
    // Every state starts its tick count from zero on entry. An award shows on the screen that
    // gave it.
    GameCanvas.stateTicks = 0;
    GameCanvas.awardShowing = false;
    if (GameCanvas.overlay != null) {
      GameCanvas.overlay.playTrack(-1, 1);
    }
    // The dialog is kept only when entering state 11 while screenHistory[historyIndex - 1] is 69.
    // That entry is read only when the state is 11, so historyIndex must be at least 1 then.
    if ((GameCanvas.screenId == 11 && GameCanvas.screenHistory[GameCanvas.historyIndex - 1] != 69)
        || GameCanvas.screenId != 11) {
      GameCanvas.dialogText = null;
      GameCanvas.dialogData = null;
    }
    switch (GameCanvas.screenId) {
      case 0:
        stopMusic();
        GameCanvas.altMenu = false;
        setSoftKeys(-1, -1);
        GameCanvas.lastFlashType = 0;
        if (GameCanvas.gameStarted == 1) {
          GameCanvas.activeRows = GameCanvas.itemRules;
          GameCanvas.secondaryRows = null;
        } else if (GameCanvas.gameStarted == 6) {
          GameCanvas.clipLevel = 2;
          Animation.stopAll();
          ObjectPool.resetLevelState();
          openLayout(1);
          GameCanvas.activeRows = GameCanvas.enemyRules;
          GameCanvas.secondaryRows = null;
        } else if (GameCanvas.gameStarted == 3) {
          Display2.resetRoundTime();
          if (GameCanvas.gameMode == 1) {
            releaseSprite(0, 39);
            releaseSprite(0, 40);
            try {
              if (GameCanvas.actors[GameCanvas.groupActorIds[GameCanvas.levelGroup]] == null) {
                ObjectPool.loadResource(0, GameCanvas.groupActorIds[GameCanvas.levelGroup]);
              }
              if (GameCanvas.actors[36] == null) {
                ObjectPool.loadResource(0, 36);
              }
            } catch (Exception ex) {
            }
          } else {
            try {
              if (GameCanvas.actors[GameCanvas.groupActorIds[GameCanvas.levelGroup]] == null) {
                ObjectPool.loadResource(0, GameCanvas.groupActorIds[GameCanvas.levelGroup]);
              }
              if (GameCanvas.actors[36] == null) {
                ObjectPool.loadResource(0, 36);
              }
            } catch (Exception ex) {
            }
          }
          GameCanvas.activeTable = GameCanvas.trapRules;
          GameCanvas.activeRows = GameCanvas.scriptTable[GameCanvas.currentPhase];
          GameCanvas.secondaryRows = GameCanvas.powerupRules;
          GameCanvas.tableScrolled = false;
          GameCanvas.messageSlide = 0;
          GameCanvas.loopMusic(ObjectPool.groupMusic());
        } else if (GameCanvas.gameStarted == 2) {
          GameCanvas.clipLevel = 2;
          if (GameCanvas.gameMode == 3) {
            GameCanvas.releaseSlot(1);
            if (GameCanvas.configPending) {
              GameCanvas.ackTimer = 27;
            }
            GameCanvas.activeTable = GameCanvas.menuRules;
          } else {
            if (GameCanvas.gameMode != 1 && GameCanvas.gameMode == 0 && GameCanvas.bonusFlag) {
              GameCanvas.specialEvent = GameCanvas.levelGroup;
            }
            releaseSprite(0, 40);
            releaseSprite(0, 39);
            releaseSprite(0, 11);
            GameCanvas.activeTable = GameCanvas.powerupRules;
            if (GameCanvas.hasExtra) {
              GameCanvas.extraRows = GameCanvas.scriptTable[GameCanvas.currentPhase];
            } else {
              GameCanvas.extraRows = null;
            }
          }
          GameCanvas.activeRows = GameCanvas.bossRules;
          GameCanvas.secondaryRows = null;
          GameCanvas.selectedSlot = -1;
          GameCanvas.showCursor = false;
        } else if (GameCanvas.gameStarted == 5) {
          GameCanvas.activeTable = GameCanvas.trapRules;
          GameCanvas.activeRows = GameCanvas.menuRules;
          GameCanvas.secondaryRows = null;
          GameCanvas.messageSlide = 0;
          GameCanvas.currentPhase = 0;
        } else if (GameCanvas.gameStarted == 7) {
          GameCanvas.activeTable = GameCanvas.doorRules;
          GameCanvas.activeRows = GameCanvas.keyRules;
          GameCanvas.messageSlide = 0;
          GameCanvas.scrollLimit = -60;
          if (GameCanvas.levelGroup != 0) {
            GameCanvas.scrollLimit = 0;
          }
          GameCanvas.groupBlinks = 0;
          GameCanvas.elapsedTicks = 0L;
        } else if (GameCanvas.gameStarted == 8) {
          int[][] table = new int[GameCanvas.scriptTable[GameCanvas.currentPhase].length
              + GameCanvas.portalRules.length][];
          System.arraycopy(GameCanvas.portalRules, 0, table, 0, GameCanvas.portalRules.length);
          System.arraycopy(GameCanvas.scriptTable[GameCanvas.currentPhase], 0, table,
              GameCanvas.portalRules.length,
              GameCanvas.scriptTable[GameCanvas.currentPhase].length);
          GameCanvas.activeTable = table;
          GameCanvas.activeRows = GameCanvas.chestRules;
          GameCanvas.messageSlide = 0;
        }

        GameCanvas.totalRows = 0;
        if (GameCanvas.activeRows != null && GameCanvas.secondaryRows == null) {
          GameCanvas.totalRows = GameCanvas.activeRows.length;
        } else if (GameCanvas.activeRows != null && GameCanvas.secondaryRows != null) {
          GameCanvas.totalRows = GameCanvas.activeRows.length + GameCanvas.secondaryRows.length;
        }
        GameCanvas.rowCursor = -2;
        Display2.resetRoundTime();
        if (GameCanvas.gameStarted != 1) {
          ObjectPool.resetLevelState();
          openLayout(8);
        }
        return;

      case 1:
        return;

      case 2:
        Display2.setupMainMenu();
        return;

      case 3:
        GameCanvas.sessionStart = System.currentTimeMillis();
        Animation.stopAll();
        setSoftKeys(-1, -1);
        ObjectPool.resetLevelState();
        openLayout(1);
        ObjectPool.setMusic(9, 1);
        return;

      case 4:
        try {
          if (GameCanvas.actors[GameCanvas.groupActorIds[GameCanvas.levelGroup]] == null) {
            ObjectPool.loadResource(0, GameCanvas.groupActorIds[GameCanvas.levelGroup]);
          }
          GameCanvas.releaseResources();
          GameCanvas.cacheKey = -1;
        } catch (Exception ex) {
        }
        resetTimers();
        GameCanvas.currentPhase = 0;
        GameCanvas.stageCount = GameCanvas.levelStages[GameCanvas.levelGroup].length;
        GameCanvas.showTextById(416 + GameCanvas.keyMap[GameCanvas.levelGroup][1], 18, 46, 100,
            75, 30, 0, 7);
        ObjectPool.resetLevelState();
        openLayout(3);
        GameCanvas.menuSelection = 0;
        Display2.setupStages();
        return;

      case 5:
        releaseSprite(0, 40);
        releaseSprite(0, 39);
        GameCanvas.gameMode = 0;
        ObjectPool.resetLevelState();
        openLayout(3);
        if (GameCanvas.markerVisible && GameCanvas.markerSlot == 7) {
          GameCanvas.markerVisible = false;
        }
        if (GameCanvas.markerVisible) {
          if (GameCanvas.markerAnimation == null) {
            (GameCanvas.markerAnimation = new Animation(GameCanvas.actors[23], 0, 0))
                .playTrack(1, 1);
            Animation marker = GameCanvas.markerAnimation;
            int column = GameCanvas.markerSlot > 5
                ? 2 - GameCanvas.markerSlot % 3 : GameCanvas.markerSlot % 3;
            marker.originX = 17 + 42 * column;
            marker.originY = 9 + 39 * (GameCanvas.markerSlot / 3) + 39;
          } else if (GameCanvas.markerAnimation != null) {
            GameCanvas.markerAnimation.playTrack(1, 1);
            Animation marker = GameCanvas.markerAnimation;
            int column = GameCanvas.markerSlot > 5
                ? 2 - GameCanvas.markerSlot % 3 : GameCanvas.markerSlot % 3;
            marker.originX = 17 + 42 * column;
            marker.originY = 9 + 39 * (GameCanvas.markerSlot / 3) + 39;
          }
        }
        GameCanvas.menuSelection = 0;
        Display2.initMarkers();
        GameCanvas.hoverIndex = -1;
        GameCanvas.selectedColumn = -1;
        GameCanvas.hoverTime = 0;
        return;

      case 6:
        GameCanvas.selectedIndex = 0;
        clearScratch();
        ObjectPool.resetLevelState();
        openLayout(3);
        GameCanvas.showTextById(162, 0, 46, 100, 75, 30, 0, 7);
        GameCanvas.clipLevel = 2;
        setSoftKeys(4, 0);
        GameCanvas.optionsChanged = false;
        GameCanvas.menuSelection = 0;
        return;

      case 8:
        releaseSprite(0, 36);
        Display2.resetRoundTime();
        GameCanvas.actionScale = -1;
        GameCanvas.playerShowName = true;
        GameCanvas.actionScale = 0;
        ObjectPool.startPlayback();
        GameCanvas.playerMoved = false;
        return;

      case 9: {
        GameCanvas.hitPending = false;
        GameCanvas.lastHitResult = GameCanvas.answerResult;
        int[][] ranges = GameCanvas.zoneRanges;
        int phase = GameCanvas.currentPhase;
        int earlyLimit = ranges[phase][0]
            + (ranges[phase][2] - ranges[phase][0]) * GameCanvas.level / 100;
        int lateLimit = ranges[phase][1]
            + (ranges[phase][3] - ranges[phase][1]) * GameCanvas.level / 100;
        if (GameCanvas.gameMode == 2) {
          earlyLimit = ranges[phase][4]
              + (ranges[phase][6] - ranges[phase][4]) * GameCanvas.level / 100;
          lateLimit = ranges[phase][5]
              + (ranges[phase][7] - ranges[phase][5]) * GameCanvas.level / 100;
        }
        int attempts = GameCanvas.readIntLE(GameCanvas.buffer, 941);
        int hits = GameCanvas.readIntLE(GameCanvas.buffer, 945);
        int totalTime = GameCanvas.readIntLE(GameCanvas.buffer, 937);
        GameCanvas.writeIntLE(GameCanvas.buffer, 937, (int) (totalTime + GameCanvas.startTime));
        if (GameCanvas.answerResult == 1) {
          GameCanvas.writeIntLE(GameCanvas.buffer, 945, hits + 1);
        }
        GameCanvas.writeIntLE(GameCanvas.buffer, 941, attempts + 1);
        GameCanvas.hitRating = 0;
        if (GameCanvas.startTime < earlyLimit) {
          GameCanvas.hitRating = 1;
        }
        if (GameCanvas.startTime > lateLimit) {
          GameCanvas.hitRating = -1;
        }
        if (GameCanvas.currentPhase == 8) {
          if (GameCanvas.swingPosition <= 1000 && GameCanvas.swingPosition > 700) {
            GameCanvas.hitRating = -1;
          } else if (GameCanvas.swingPosition <= 400 && GameCanvas.swingPosition > 0) {
            GameCanvas.hitRating = 1;
          }
        } else if (GameCanvas.currentPhase == 10) {
          if (GameCanvas.gaugeValue >= 45 && GameCanvas.gaugeValue <= 55) {
            GameCanvas.hitRating = 1;
          } else if (GameCanvas.gaugeValue >= 30 && GameCanvas.gaugeValue <= 70) {
            GameCanvas.hitRating = 0;
          } else {
            GameCanvas.hitRating = -1;
          }
        }
        if (GameCanvas.answerResult == 1) {
          if (GameCanvas.rawScore < 0 && GameCanvas.level == 0) {
            GameCanvas.rawScore = 0;
          }
          GameCanvas.streak++;
          int ratingPercent;
          if (GameCanvas.hitRating == 1) {
            GameCanvas.earlyHits++;
            ratingPercent = 120;
          } else if (GameCanvas.hitRating == -1) {
            GameCanvas.lateHits++;
            ratingPercent = 80;
          } else {
            GameCanvas.onTimeHits++;
            ratingPercent = 100;
          }
          // Longer streaks earn a larger bonus.
          int streakPercent = 100;
          if (GameCanvas.streak >= 15) {
            streakPercent = 130;
          } else if (GameCanvas.streak >= 10) {
            streakPercent = 115;
          } else if (GameCanvas.streak >= 5) {
            streakPercent = 105;
          }
          // Both multipliers are percentages, so the product is divided by 100 twice. Example:
          // getHitPoints() 50, early rating 120 and a 10-hit streak at 115 give 50 * 120 * 115 / 100
          // / 100 = 69 added to rawScore. The assignment updates rawScore first; displayScore is
          // then that total / 10, truncated.
          GameCanvas.displayScore =
              (GameCanvas.rawScore += getHitPoints() * ratingPercent * streakPercent / 100 / 100) / 10;
          if (GameCanvas.currentPhase == 15 && GameCanvas.displayScore > 1) {
            GameCanvas.displayScore += GameCanvas.randomRange(-1, 3);
          }
          GameCanvas.winCount++;
          int points;
          if (GameCanvas.gameMode == 2) {
            points = GameCanvas.pointTable[phase][2]
                + (GameCanvas.pointTable[phase][3] - GameCanvas.pointTable[phase][2])
                    * GameCanvas.level / 100;
          } else {
            points = GameCanvas.pointTable[phase][0]
                + (GameCanvas.pointTable[phase][1] - GameCanvas.pointTable[phase][0])
                    * GameCanvas.level / 100;
          }
          if (GameCanvas.hitRating == 1) {
            if (GameCanvas.currentPhase != 18 && GameCanvas.currentPhase != 10
                && GameCanvas.currentPhase != 34) {
              points = points * 115 / 100;
            } else {
              points = points * 100 / 100;
            }
          }
          if (GameCanvas.hitRating == -1) {
            if (GameCanvas.currentPhase != 18 && GameCanvas.currentPhase != 10
                && GameCanvas.currentPhase != 34) {
              points = points * 85 / 100;
            } else {
              points = points * 100 / 100;
            }
          }
          GameCanvas.roundScore += points;
        } else if (GameCanvas.answerResult == -1) {
          if (GameCanvas.streak > GameCanvas.bestStreak) {
            GameCanvas.bestStreak = GameCanvas.streak;
          }
          GameCanvas.streak = 0;
          // A miss takes off the bare getHitPoints() with no rating or streak factor. rawScore can go
          // negative, and Java division truncates toward zero, so a rawScore of -15 shows as -1.
          GameCanvas.displayScore = (GameCanvas.rawScore -= getHitPoints()) / 10;
          GameCanvas.loseCount++;
          GameCanvas.hitRating = 0;
        }
        setSoftKeys(25, -1);
        return;
      }

      case 10: {
        setSoftKeys(-1, -1);
        GameCanvas.keyItemLoaded = false;
        GameCanvas.levelLoaded = false;
        try {
          releaseSprite(0, 45);
          ObjectPool.loadResource(0, 30);
          ObjectPool.loadResource(0, 15);
          ObjectPool.loadResource(0, GameCanvas.groupActorIds[GameCanvas.levelGroup]);
          if (GameCanvas.gameMode == 1 && !isFirstRun()) {
            ObjectPool.loadResource(0, 39);
            ObjectPool.loadResource(0, 40);
          }
          GameCanvas.releaseResources();
          GameCanvas.cacheKey = -1;
        } catch (Exception e) {
          e.printStackTrace();
        }

        if (GameCanvas.winCount == 0) {
          GameCanvas.winPercent = 0;
        } else {
          GameCanvas.winPercent = GameCanvas.winCount * 100
              / (GameCanvas.winCount + GameCanvas.loseCount);
        }
        if (GameCanvas.streak > GameCanvas.bestStreak) {
          GameCanvas.bestStreak = GameCanvas.streak;
        }

        Display2.computeWinPercent();
        Display2.computeResultCode();
        Display2.recordGamePlayed();
        if (GameCanvas.gameMode == 1) {
          Display2.updateDifficulty();
        }
        if (GameCanvas.resultHistory == null) {
          GameCanvas.resultHistory = new byte[6];
        }
        // resultHistory is created with six entries on first use, so dailyStageIndex must be 0..5.
        GameCanvas.resultHistory[GameCanvas.dailyStageIndex] = (byte) GameCanvas.resultCode;

        int score = GameCanvas.roundScore;
        GameCanvas.rankIndex = 13;
        if (score <= 100) {
          GameCanvas.rankIndex = 3;
        } else if (score <= 200) {
          GameCanvas.rankIndex = 5;
        } else if (score <= 400) {
          GameCanvas.rankIndex = 7;
        } else if (score <= 600) {
          GameCanvas.rankIndex = 9;
        } else if (score <= 800) {
          GameCanvas.rankIndex = 11;
        } else if (score <= 1000) {
          GameCanvas.rankIndex = 13;
        }

        if (GameCanvas.gameMode == 1) {
          if (isFirstRun()) {
            GameCanvas.categoryScores[GameCanvas.levelGroup] += GameCanvas.level * 10 / 3;
          } else {
            if (score > 1000) {
              GameCanvas.categoryScores[GameCanvas.levelGroup] += 60;
            } else {
              // Neutral score runs from 200 to 500 as the category score goes from 0 to 1000. For
              // example, a category score of 500 gives 350. A score below neutral loses up to 30, reached at
              // score 0. A score above neutral gains up to 60, reached at score 1000. With neutral
              // 350, a score of 675 adds 325 * 60 / 650 = 30, and a score of 175 adds -175 * 30 /
              // 350 = -15.
              int neutral = 200 + GameCanvas.categoryScores[GameCanvas.levelGroup] * 300 / 1000;
              if (score != neutral) {
                int delta = 0;
                if (score < neutral) {
                  delta = (score - neutral) * 30 / neutral;
                }
                if (score > neutral) {
                  delta = (score - neutral) * 60 / (1000 - neutral);
                }
                GameCanvas.categoryScores[GameCanvas.levelGroup] += delta;
              }
            }

            // Only this branch clamps the category score to 0..1000. The first-screen branch above
            // adds level * 10 / 3 without a clamp; for example, level 30 adds 100.
            if (GameCanvas.categoryScores[GameCanvas.levelGroup] > 1000) {
              GameCanvas.categoryScores[GameCanvas.levelGroup] = 1000;
            }
            if (GameCanvas.categoryScores[GameCanvas.levelGroup] < 0) {
              GameCanvas.categoryScores[GameCanvas.levelGroup] = 0;
            }
          }
        }

        GameCanvas.loopMusic(ObjectPool.groupMusic());

        if (GameCanvas.gameMode == 1) {
          GameCanvas.resultTable[GameCanvas.dailyStageIndex] = GameCanvas.resultCode;
          // Keeps the lowest and the highest round score seen, each with its group.
          if (GameCanvas.roundScore < GameCanvas.lowestScore) {
            GameCanvas.lowestScore = GameCanvas.roundScore;
            GameCanvas.lowestScoreGroup = GameCanvas.levelGroup;
          }
          if (GameCanvas.roundScore > GameCanvas.highestScore) {
            GameCanvas.highestScore = GameCanvas.roundScore;
            GameCanvas.highestScoreGroup = GameCanvas.levelGroup;
          }
        }

        GameCanvas.jumpTimer = 0L;
        return;
      }

      case 11:
        if (GameCanvas.previousScreen != 85 && !hasFlag(25)) {
          stopMusic();
        }
        openPauseMenu();
        return;

      case 12:
        GameCanvas.lastPlanDirection = false;
        GameCanvas.touchFrames = 0;
        ObjectPool.setupWalkers();
        GameCanvas.levelState = 1;
        clearScreen();
        return;

      case 13:
        if (GameCanvas.gameMode == 2) {
          loadChallengeArt();
        }
        GameCanvas.logoWidth = GameCanvas.actors[55].frameWidth(0);
        GameCanvas.logoY = (GameCanvas.logoWidth >> 1) - ((3 * GameCanvas.logoWidth + 4) >> 1);
        GameCanvas.logoX = (GameCanvas.logoWidth >> 1) - ((5 * GameCanvas.logoWidth + 8) >> 1);
        GameCanvas.lastPlanDirection = false;
        ObjectPool.generateBoard();
        GameCanvas.levelState = 1;
        GameCanvas.startTime = 0L;
        ObjectPool.returnToMenu();
        return;

      case 15:
        if (GameCanvas.gameMode == 2) {
          loadChallengeArt();
        }
        GameCanvas.lastPlanDirection = false;
        Display2.sizePath();
        Display2.generatePath();
        GameCanvas.startTime = 0L;
        setSoftKeys(25, -1);
        return;

      case 17:
        GameCanvas.lastPlanDirection = false;
        // A result left by an earlier round would ask for screen 9 at once.
        Display2.resetState();
        ObjectPool.setupCards();
        return;

      case 22:
        GameCanvas.clipLevel = 2;
        GameCanvas.lastPlanDirection = false;
        GameCanvas.ringPool = new ObjectPool(1, 8);
        GameCanvas.ringSprites = new Sprite[6];
        for (int i = 0; i < 6; i++) {
          Sprite sprite = GameCanvas.ringPool.acquire(1, 0, 0, 0);
          sprite.x = 64 + ((GameCanvas.sinLookup(i * GameCanvas.sliceWidth) * 38
              - GameCanvas.bezierScale + 1 + 128) >> 8);
          sprite.y = 100 + ((GameCanvas.sinLookup(GameCanvas.sinQuarter - i * GameCanvas.sliceWidth) * 38
              - GameCanvas.bezierScale + 1 + 128) >> 8);
          sprite.setAnimationSequence(46, i + 13);
          GameCanvas.ringSprites[i] = sprite;
        }
        resetRoundClock(GameListener.spawnTable.length);
        Display2.setupRing(GameCanvas.level);
        setSoftKeys(25, -1);
        try {
          Animation.stopAll();
        } catch (Exception ex) {
        }
        return;

      case 23:
        GameCanvas.lastPlanDirection = false;
        resetRoundClock(GameListener.spawnTable.length);
        ObjectPool.setupStopWatch(GameCanvas.level);
        return;

      case 24:
        GameCanvas.clipLevel = 2;
        Display2.openArchive("/5");
        GameCanvas.chainBoardBytes = GameCanvas.loadEntry(1);
        GameCanvas.releaseResources();
        GameCanvas.cacheKey = -1;
        GameCanvas.lastPlanDirection = false;
        setReadBuffer(GameCanvas.chainBoardBytes);
        // setReadBuffer must run first so that these reads come from the loaded bytes. The first
        // uint16 is the count, followed by that many uint16 entries.
        GameCanvas.stepCount = readUint16();
        GameCanvas.stepTable = new int[GameCanvas.stepCount];
        for (int i = 0; i < GameCanvas.stepTable.length; i++) {
          GameCanvas.stepTable[i] = readUint16();
        }
        GameCanvas.cursorIndex = -1;
        resetRoundClock(GameCanvas.stepCount);
        prepareStage();
        return;

      case 25:
        GameCanvas.lastPlanDirection = false;
        GameCanvas.particlePool = new ObjectPool(24, 3);
        returnToMenu2();
        initLevelSpawn();
        return;

      case 27:
        GameCanvas.lastPlanDirection = false;
        GameCanvas.hoverSlot = 0;
        Display2.setupFreeSlots();
        GameCanvas.startTime = 0L;
        GameEngine.restartLevel();
        return;

      case 29:
        GameCanvas.lastPlanDirection = false;
        resetRoundClock(GameListener.spawnTable.length);
        GameCanvas.spawnCount = 0;
        Display2.setupTrails(GameCanvas.level);
        if (GameCanvas.gameMode == 2) {
          loadChallengeArt();
        }
        setSoftKeys(25, -1);
        return;

      case 30:
        GameCanvas.clipLevel = 2;
        GameCanvas.lastPlanDirection = false;
        resetRoundClock(GameListener.spawnTable.length);
        initGrid(GameCanvas.level);
        setSoftKeys(25, -1);
        return;

      case 31:
        GameCanvas.lastPlanDirection = false;
        resetRoundClock(GameListener.spawnTable.length);
        ObjectPool.setupRowFill(GameCanvas.level);
        return;

      case 38:
        GameCanvas.lastPlanDirection = false;
        Display2.setupWordBoard();
        GameEngine.restartLevel();
        return;

      case 39:
        GameCanvas.lastPlanDirection = false;
        Display2.generateMaze(GameCanvas.level);
        return;

      case 40:
        Display2.openArchive("/5");
        GameCanvas.strokeFigureBytes = GameCanvas.loadEntry(2);
        GameCanvas.releaseResources();
        GameCanvas.cacheKey = -1;
        GameCanvas.lastPlanDirection = false;
        setReadBuffer(GameCanvas.strokeFigureBytes);
        GameCanvas.strokeFigures = new int[readUint16()];
        for (int i = 0; i < GameCanvas.strokeFigures.length; i++) {
          GameCanvas.strokeFigures[i] = readUint16();
        }
        resetSession();
        Display2.setupOneStroke();
        GameCanvas.startTime = 0L;
        return;

      case 45:
        GameCanvas.lastPlanDirection = false;
        GameCanvas.walkerIdle = new Animation(GameCanvas.actors[63], 0, 0);
        GameCanvas.walkerStep = new Animation(GameCanvas.actors[63], 0, 0);
        Display2.setupOperatorPath();
        resetToMenu();
        return;

      case 46:
        GameCanvas.lastPlanDirection = false;
        GameCanvas.barWidth = GameCanvas.actors[60].frameWidth(38);
        GameCanvas.barWidthBase = GameCanvas.barWidth;
        GameCanvas.barX = (128 - 6 * GameCanvas.barWidth + 1) >> 1;
        resetState();
        Display2.generatePegBoard();
        return;

      case 47:
        GameCanvas.lastPlanDirection = false;
        ObjectPool.setupEquation();
        GameEngine.restartLevel();
        return;

      case 48:
        GameCanvas.lastPlanDirection = false;
        initBoard();
        setupHiddenShapes();
        GameCanvas.waitLimit = 30;
        return;

      case 49:
        GameCanvas.lastPlanDirection = false;
        Display2.setupCups();
        resetToMenu();
        return;

      case 51:
        GameCanvas.lastPlanDirection = false;
        GameCanvas.cellWidth = GameCanvas.actors[60].frameWidth(40);
        GameCanvas.gridWidth = GameCanvas.cellWidth * 3 + 2;
        GameCanvas.gridX = (GameCanvas.actors[60].frameWidth(41) - GameCanvas.gridWidth) >> 1;
        GameCanvas.cellHeight = GameCanvas.actors[60].frameWidth(39);
        GameCanvas.gridHeight = GameCanvas.cellHeight * 3 + 2;
        // setupGrid lays the cards out by the card frame's width.
        GameCanvas.cellSize = GameCanvas.actors[60].frameWidth(41);
        GameCanvas.cursor = 0;
        setupGrid();
        resetToMenu();
        return;

      case 52:
        GameCanvas.lastPlanDirection = false;
        Display2.setupBallDrop(GameCanvas.level);
        return;

      case 58:
        GameCanvas.clipLevel = 2;
        if (GameCanvas.screenHistory[GameCanvas.historyIndex - 1] != 92) {
          GameCanvas.returnPhase = GameCanvas.currentPhase;
          GameCanvas.returnGroup = -1;
          for (int i = 0; i < GameCanvas.keyMap[GameCanvas.levelGroup].length; i += 2) {
            if (GameCanvas.keyMap[GameCanvas.levelGroup][i + 1] == GameCanvas.currentPhase) {
              GameCanvas.returnGroup = GameCanvas.levelGroup;
              GameCanvas.returnSlot = i >> 1;
              break;
            }
          }
          if (GameCanvas.returnGroup == -1) {
            GameCanvas.returnGroup = 0;
          }
          GameCanvas.cursorFrozen = 1;
          if (GameCanvas.gameMode == 3) {
            GameCanvas.returnGroup = GameCanvas.keyMap.length + 1;
          }
        } else {
          GameCanvas.returnGroup = 0;
          GameCanvas.returnSlot = 0;
          GameCanvas.cursorFrozen = 0;
        }
        GameCanvas.returnStep = 0;
        // The list opens on the entry found above: the current game's, or the first.
        GameCanvas.cursorIndex = GameCanvas.returnGroup;
        GameCanvas.cursorOffset = GameCanvas.returnSlot;
        GameCanvas.scrollOffset = 0;
        Display2.setItemList(8, GameCanvas.emptyList, 5);
        ObjectPool.resetLevelState();
        openLayout(21);
        buildListLayout(8, 21, 0, 0, 0, 0);
        setSoftKeys(-1, 0);
        return;

      case 59:
        GameCanvas.sessionStart = System.currentTimeMillis();
        if (GameCanvas.pendingKey == 988) {
          writeClockData(0);
        }
        setSoftKeys(-1, -1);
        return;

      case 60: {
        GameCanvas.playerName = "";
        GameCanvas.cursorRow = -1;
        GameCanvas.cursorColumn = -1;
        GameCanvas.clearKeyStates();
        GameCanvas.showMessage(107);
        try {
          int loadPriority = GameCanvas.loadPriority;
          GameCanvas.loadPriority = -1;
          ObjectPool.loadResource(0, 9);
          GameCanvas.loadPriority = loadPriority;
          ObjectPool.loadResource(0, 31);
          GameCanvas.releaseResources();
          GameCanvas.cacheKey = -1;
        } catch (Exception e) {
          e.printStackTrace();
        }
        GameCanvas.keyGridRows = GameCanvas.keyGrid.length;
        GameCanvas.keyGridColumns = GameCanvas.keyGrid[0].length;
        GameCanvas.keyWidth = GameCanvas.actors[31].frameWidth(4);
        GameCanvas.keyHeight = GameCanvas.actors[31].frameHeight(4);
        GameCanvas.keyGridX = (128 - (GameCanvas.keyGridColumns * GameCanvas.keyWidth
            + (GameCanvas.keyGridColumns - 1))) >> 1;
        GameCanvas.buttonWidth = GameCanvas.actors[31].frameWidth(6);
        GameCanvas.buttonX = GameCanvas.keyGridX
            + GameCanvas.keyGrid[GameCanvas.keyGridRows - 1].length * (GameCanvas.keyWidth + 1) + 1;
        int iconWidth = GameCanvas.actors[31].frameWidth(8);
        int iconHeight = GameCanvas.actors[31].frameHeight(8);
        GameCanvas.buttonOffsetX = (GameCanvas.buttonWidth - iconWidth) >> 1;
        GameCanvas.buttonOffsetY = (GameCanvas.keyHeight - iconHeight) >> 1;
        if (GameCanvas.readByte(GameCanvas.buffer, 1166) == 1) {
          setSoftKeys(4, 0);
        } else {
          setSoftKeys(4, -1);
        }
        GameCanvas.cursorRow = 0;
        GameCanvas.cursorColumn = 0;
        GameCanvas.inputConfirmed = false;
        return;
      }

      case 61:
        releaseSprite(0, 31);
        // The value derived from save data is in place only while showMessage and setSoftKeys run;
        // it is reset to 0 right after.
        GameCanvas.timeFormat = -1;
        if ((GameCanvas.buffer[801] & 2) == 2) {
          GameCanvas.timeFormat = GameCanvas.buffer[789] == 0 ? 0 : 1;
        }
        GameCanvas.showMessage(112);
        setSoftKeys(4, 0);
        GameCanvas.timeFormat = 0;
        return;

      case 62:
        setSoftKeys(4, 0);
        GameCanvas.showMessage(113);
        if (GameCanvas.readByte(GameCanvas.buffer, 1166) == 0) {
          GameCanvas.dateDigits = null;
        }
        if (GameCanvas.dateDigits == null) {
          GameCanvas.dateDigits = new int[] {0, 1, 46, 0, 1, 46, 1, 9, 8, 0};
        }
        if ((GameCanvas.buffer[801] & 4) == 4) {
          for (int i = 0; i < 10; i++) {
            GameCanvas.dateDigits[i] = (char) GameCanvas.buffer[i + 790];
          }
        }
        GameCanvas.dateValues[0] = GameCanvas.dateDigits[3] * 10 + GameCanvas.dateDigits[4];
        GameCanvas.dateValues[1] = GameCanvas.dateDigits[0] * 10 + GameCanvas.dateDigits[1];
        GameCanvas.dateValues[2] = GameCanvas.dateDigits[6] * 1000 + GameCanvas.dateDigits[7] * 100
            + GameCanvas.dateDigits[8] * 10 + GameCanvas.dateDigits[9];
        GameCanvas.dateField = 0;
        return;

      case 63:
        try {
          int loadPriority = GameCanvas.loadPriority;
          GameCanvas.loadPriority = -1;
          if (GameCanvas.actors[9] == null) {
            ObjectPool.loadResource(0, 9);
            GameCanvas.releaseResources();
            GameCanvas.cacheKey = -1;
          }
          GameCanvas.loadPriority = loadPriority;
        } catch (Exception e) {
          e.printStackTrace();
        }
        GameCanvas.menuAnimDone = 0;
        GameCanvas.currentMenuState = 0;
        GameCanvas.animFrames = 0;
        GameCanvas.menuItemId = 117 + (GameCanvas.randomRange(0, 20) << 1);
        while (GameCanvas.lastQuestionId == GameCanvas.menuItemId) {
          GameCanvas.menuItemId = 117 + (GameCanvas.randomRange(0, 20) << 1);
        }
        GameCanvas.lastQuestionId = GameCanvas.menuItemId;
        GameCanvas.defaultChoice = 0;
        GameCanvas.showTextById(114, 0, 40, 57, 72, 45, 0, 7);
        setSoftKeys(-1, -1);
        return;

      case 64:
        GameCanvas.currentMenuState = 0;
        GameCanvas.showTextById(116, 0, 40, 57, 72, 45, 0, 7);
        setSoftKeys(-1, -1);
        return;

      case 65:
        GameCanvas.jumpTimer = 0L;
        try {
          ObjectPool.loadResource(0, GameCanvas.groupActorIds[GameCanvas.counterB[0]]);
          GameCanvas.releaseResources();
          GameCanvas.cacheKey = -1;
        } catch (Exception ex) {
        }
        GameCanvas.showTextById(103, 0, 46, 94, 75, 30, 0, 7);
        // startRound shows its second text from state 0; the last game left its own state.
        GameCanvas.levelState = 0;
        GameCanvas.tutorialStep = 1;
        setSoftKeys(-1, -1);
        ObjectPool.checkAchievement(0);
        return;

      case 66: {
        GameCanvas.clipLevel = 6;
        Display2.resetRoundTime();
        GameCanvas.phaseStartTime = System.currentTimeMillis();
        clearScratch();
        setSoftKeys(-1, -1);
        int bonusMode;
        if (GameCanvas.gameMode == 2) {
          bonusMode = 1;
        } else {
          bonusMode = 0;
        }
        if (bonusMode != 0) {
          GameCanvas.showTextById(GameCanvas.gameStarted != 5 ? GameCanvas.currentPhase + 264 : 639,
              0, 40, 50, 76, 50, 1, 5);
        } else {
          GameCanvas.showTextById(GameCanvas.gameStarted != 5 ? GameCanvas.currentPhase + 264 : 639,
              0, 40, 50, 76, 50, 1, 5);
        }
        int current = ObjectPool.groupMusic();
        int loop;
        if (current == 1) {
          loop = 0;
        } else {
          loop = 1;
        }
        ObjectPool.setMusic(current, loop);
        return;
      }

      case 67:
        GameCanvas.resetScores();
        setSoftKeys(-1, -1);
        return;

      case 68: {
        GameCanvas.defaultChoice = GameCanvas.dialogId == 52 ? 0 : 1;
        Display2.resetRoundTime();
        try {
          int loadPriority = GameCanvas.loadPriority;
          GameCanvas.loadPriority = -1;
          if (GameCanvas.actors[9] == null) {
            ObjectPool.loadResource(0, 9);
          }
          GameCanvas.loadPriority = loadPriority;
          GameCanvas.releaseResources();
          GameCanvas.cacheKey = -1;
        } catch (Exception e) {
          e.printStackTrace();
        }
        Display2.setItemList(4, GameCanvas.dialogOptions, 2);
        ObjectPool.resetLevelState();
        int layout;
        if (!GameCanvas.altMenu) {
          layout = 12;
        } else {
          layout = 13;
        }
        openLayout(layout);
        buildListLayout(4, layout, 1, 17, 0, 2);
        setSoftKeys(GameCanvas.dialogId != 989 && GameCanvas.dialogId != 992
            ? (GameCanvas.currentMenuState != GameCanvas.questionTotal ? 4 : -1) : -1, -1);
        GameCanvas.dialogChoice = GameCanvas.defaultChoice;
        GameCanvas.menuReady = true;
        return;
      }

      case 69:
        GameCanvas.clipLevel = 2;
        GameCanvas.gameActive = true;
        GameCanvas.lastPlanDirection = false;
        GameCanvas.configPending = false;
        GameCanvas.comboCount = 0;
        GameCanvas.jumpTimer = 0L;
        GameCanvas.roundMode = 10;
        Display2.resetSixHourTest();
        GameCanvas.speedLevel = 5;
        GameCanvas.targetScore = ObjectPool.getOverallScore() * 10;
        GameCanvas.stepValues = new int[9];
        GameCanvas.stepValues = randomSample(0, 50, 9);
        GameCanvas.stepIndex = 0;
        GameCanvas.valueIndex = 0;
        GameCanvas.stepActive = true;
        if (GameCanvas.zeroStart) {
          GameCanvas.currentValue = 0;
        } else {
          GameCanvas.currentValue = GameCanvas.stepValues[GameCanvas.valueIndex];
        }
        GameCanvas.valueVisible = true;
        GameCanvas.orderValues = randomSample(0, 5, 5);
        GameCanvas.hoverIndex = -1;
        setSoftKeys(25, -1);
        return;

      case 70: {
        try {
          if (GameCanvas.currentPhase == 34) {
            releaseSprite(14, 12);
            releaseSprite(14, 8);
          }
          if (GameCanvas.currentPhase == 10) {
            releaseSprite(14, 8);
          }
          if (GameCanvas.currentPhase == 35) {
            releaseSprite(14, 21);
          }
        } catch (Exception ex) {
        }
        GameCanvas.scrollOffset = -240;
        GameCanvas.comboCount = 0;
        GameCanvas.jumpTimer = 0L;
        GameCanvas.roundMode = 1;
        GameCanvas.targetScore = GameCanvas.expectedLevel * 10;
        GameCanvas.phaseStartTime = System.currentTimeMillis();
        GameCanvas.levelGroup = 0;
        GameCanvas.bonusShown = false;
        GameCanvas.penaltyShown = false;
        GameCanvas.showHint(223 + ObjectPool.getOverallScore() / 20, 78);
        int current = ObjectPool.getOverallScore();
        if (current - GameCanvas.expectedLevel <= -3) {
          GameCanvas.rankIndex = 3;
        } else if (current - GameCanvas.expectedLevel <= -1) {
          GameCanvas.rankIndex = 5;
        } else if (current - GameCanvas.expectedLevel <= 1) {
          GameCanvas.rankIndex = 7;
        } else if (current - GameCanvas.expectedLevel <= 3) {
          GameCanvas.rankIndex = 9;
        } else if (current - GameCanvas.expectedLevel <= 5) {
          GameCanvas.rankIndex = 11;
        } else {
          GameCanvas.rankIndex = 13;
        }
        Animation.stopAll();
        GameCanvas.buffer[807] = (byte) GameCanvas.lowestScoreGroup;
        recordScores();
        if (GameCanvas.buffer[810] < ObjectPool.getOverallScore() / 6) {
          GameCanvas.buffer[810] = (byte) (ObjectPool.getOverallScore() / 6);
        }
        GameCanvas.buffer[802] = (byte) GameCanvas.lastGroup;
        if (!isFirstRun()) {
          syncSaveRecord(true);
        }
        GameCanvas.rewardIndex = 0;
        return;
      }

      case 73: {
        int loadPriority = GameCanvas.loadPriority;
        GameCanvas.loadPriority = -1;
        try {
          ObjectPool.loadResource(0, 9);
          GameCanvas.releaseResources();
          GameCanvas.cacheKey = -1;
        } catch (Exception e) {
          e.printStackTrace();
        }
        GameCanvas.loadPriority = loadPriority;
        GameCanvas.showTextById(1007, 0, 46, 100, 75, 30, 0, 7);
        GameCanvas.loadPriority = 0;
        ObjectPool.resetStats();
        setSoftKeys(4, -1);
        GameCanvas.helpShown = false;
        GameCanvas.fromCredits = false;
        return;
      }

      case 74:
        GameCanvas.roundMode = 0;
        recordScores();
        GameCanvas.showTextById(GameCanvas.messageId, 0, 40, 57, 72, 45, 0, 7);
        GameCanvas.resetScores();
        setSoftKeys(-1, -1);
        return;

      case 75: {
        GameCanvas.dialogText = null;
        String template = GameCanvas.getText(842);
        String text = template == null ? "null" : template;
        String appProperty = GameCanvas.midlet.getAppProperty("MIDlet-Version");
        GameCanvas.aboutText = GameCanvas.format(text, new String[] {appProperty});
        GameCanvas.aboutLines = GameCanvas.actors[0].wrapText(GameCanvas.aboutText, 113, false);
        GameCanvas.scrollLine = 0;
        GameCanvas.pageCount = GameCanvas.aboutLines[0] / 6
            + (GameCanvas.aboutLines[0] % 6 == 0 ? 0 : 1);
        if (GameCanvas.fromHelp) {
          setSoftKeys(4, -1);
        } else if (GameCanvas.fromCredits) {
          setSoftKeys(4, -1);
        } else {
          setSoftKeys(-1, 0);
        }
        ObjectPool.setMusic(9, 1);
        return;
      }

      case 76:
        ObjectPool.resetLevelState();
        setSoftKeys(-1, -1);
        return;

      case 78:
        GameCanvas.prepareExit();
        Renderer.reset();
        clearScratch();
        return;

      case 84:
        Display2.startStage();
        return;

      case 85:
        Display2.setItemList(3, GameCanvas.exitCodes, 7);
        ObjectPool.markMenuItem(927, true);
        ObjectPool.resetLevelState();
        openLayout(11);
        buildListLayout(3, 11, 1, 7, 0, 2);
        setSoftKeys(4, 0);
        GameCanvas.menuReady = true;
        return;

      case 86:
        enterPagedText();
        return;

      case 87:
        GameCanvas.keyItemLoaded = false;
        GameCanvas.levelLoaded = false;
        try {
          releaseSprite(0, 45);
          releaseSprite(0, 44);
          releaseSprite(14, 3);
          ObjectPool.loadResource(0, 30);
          ObjectPool.loadResource(0, 15);
          ObjectPool.loadResource(0, GameCanvas.groupActorIds[GameCanvas.levelGroup]);
          ObjectPool.loadResource(0, 23);
          ObjectPool.loadResource(0, 40);
          ObjectPool.loadResource(0, 39);
          GameCanvas.releaseResources();
          GameCanvas.cacheKey = -1;
        } catch (Exception e) {
          e.printStackTrace();
        }
        Display2.computeWinPercent();
        Display2.computeResultCode();
        Display2.updateDifficulty();
        if (GameCanvas.showCursor) {
          if (GameCanvas.markerAnimation == null) {
            (GameCanvas.markerAnimation = new Animation(GameCanvas.actors[23], 0, 0))
                .playTrack(0, 1);
            Animation marker = GameCanvas.markerAnimation;
            marker.originX = 46 + 16 * GameCanvas.selectedIndex;
            marker.originY = 75;
          } else if (GameCanvas.markerAnimation != null) {
            GameCanvas.markerAnimation.playTrack(0, 1);
            Animation marker = GameCanvas.markerAnimation;
            marker.originX = 46 + 16 * GameCanvas.selectedIndex;
            marker.originY = 75;
          }
        }
        if (GameCanvas.resultCode == 0) {
          GameCanvas.showTextById(229, 0, 46, 100, 75, 30, 0, 7);
        } else {
          GameCanvas.showTextById(230 + (GameCanvas.resultCode - 1) * 3
              + GameCanvas.randomRange(0, 3), 0, 46, 100, 75, 30, 0, 7);
        }
        if (GameCanvas.gameMode == 0) {
          GameCanvas.bonusFlag = true;
          if (GameCanvas.specialEvent == GameCanvas.levelGroup) {
            GameCanvas.repeatCount++;
          } else {
            GameCanvas.repeatCount = 1;
          }
        }
        Display2.resetRoundTime();
        GameCanvas.jumpTimer = 0L;
        return;

      case 88:
        openRanking();
        return;

      case 89:
        Display2.setItemList(9, GameCanvas.moreMenu, 7);
        ObjectPool.markMenuItem(927, true);
        ObjectPool.resetLevelState();
        openLayout(22);
        buildListLayout(9, 22, 1, 16, 0, 2);
        setSoftKeys(4, 0);
        return;

      case 90:
        enterHub();
        return;

      case 91:
        enterHub();
        return;

      case 92:
        enterStatistics();
        return;

      case 93:
        enterCollection();
        break;

      default:
        break;
    }
  }

  
  
  public static void updateDialog()
  {
    if (GameCanvas.isKeyReleased(5))
    {
      if (GameCanvas.dialogId == 989)
      {
        playSound(25);
        queueSetScreen(76);
        return;
      }
      if (GameCanvas.dialogId == 992)
      {
        playSound(25);
        queueSetScreen(2);
        return;
      }
    }
    if ((GameCanvas.dialogId == 989) || (GameCanvas.dialogId == 992)) {
      return;
    }
    moveSelection();
    if (!GameCanvas.inputReady)
    {
      GameCanvas.update(true, 12);
      advanceLayout(12, GameCanvas.frameMs);
    }
    else
    {
      GameCanvas.update(true, 13);
      advanceLayout(13, GameCanvas.frameMs);
    }
    if ((GameCanvas.isKeyReleased(5)) || (GameCanvas.isKeyReleased(18)))
    {
      // The frame is scheduled only for the first choice, and never for dialogId 49.
      if ((GameCanvas.dialogChoice == 0) && (GameCanvas.dialogId != 49)) {
        playSound(25);
      }
      GameCanvas.clipLevel = 2;
      if (GameCanvas.dialogId == 49)
      {
        if (GameCanvas.dialogChoice == 0)
        {
          loadCategoryScores();
          if (GameCanvas.gameMode == 1)
          {
            if (GameCanvas.soundOn) {
              GameCanvas.ackTimer = 18;
            } else {
              GameCanvas.ackTimer = 19;
            }
          }
          else if (GameCanvas.gameMode == 3)
          {
            if (GameCanvas.needsSetup) {
              GameCanvas.ackTimer = 16;
            } else {
              GameCanvas.ackTimer = 17;
            }
          }
          else if (GameCanvas.gameMode == 0) {
            GameCanvas.isPaused = false;
          }
          GameCanvas.waitingInput = false;
          GameCanvas.gameStarted = 2;
          queueFinishScreen(0);
        }
        if (GameCanvas.dialogChoice == 1) {
          queueRestoreScreen();
        }
      }
      else if (GameCanvas.dialogId == 52)
      {
        if (GameCanvas.dialogChoice == 0)
        {
          GameCanvas.musicOn = true;
          GameCanvas.effectsOn = true;
        }
        if (GameCanvas.dialogChoice == 1)
        {
          GameCanvas.musicOn = false;
          GameCanvas.effectsOn = false;
        }
        GameCanvas.saveSoundChoices();
        GameCanvas.gameStarted = 6;
        queueSetScreen(0);
        clearScratch();
      }
      else if (GameCanvas.dialogId == 55)
      {
        if (GameCanvas.dialogChoice == 0)
        {
          if (GameCanvas.gameMode == 3) {
            queueFinishScreen(69);
          } else {
            queueFinishScreen(GameCanvas.phaseScreenIds[GameCanvas.currentPhase]);
          }
          GameCanvas.leftPressed = true;
          GameCanvas.clipLevel = 2;
          initRound();
          GameCanvas.isLocked = true;
          GameCanvas.needsReset = true;
          // The sound plays only when musicOn is set and effectsOn is not.
          if ((GameCanvas.musicOn) && (!GameCanvas.effectsOn)) {
            GameCanvas.playSoundIfEnabled(-1);
          }
        }
        if (GameCanvas.dialogChoice == 1)
        {
          queueRestoreScreen();
          GameCanvas.leftPressed = false;
        }
      }
      else if (GameCanvas.dialogId == 51)
      {
        if (GameCanvas.dialogChoice == 0)
        {
          GameCanvas.waitingInput = true;
          GameCanvas.savedItem = GameCanvas.lastSlot;
          if (GameCanvas.gameMode == 0) {
            GameCanvas.isPaused = false;
          }
          GameCanvas.gameStarted = 2;
          queueFinishScreen(0);
        }
        if (GameCanvas.dialogChoice == 1) {
          queueRestoreScreen();
        }
      }
      else if (GameCanvas.dialogId == 50)
      {
        if (GameCanvas.dialogChoice == 0)
        {
          GameCanvas.initialized = false;
          syncSaveRecord(true);
          GameCanvas.pendingAction = -1;
        }
        if (GameCanvas.dialogChoice == 1) {
          queueRestoreScreen();
        }
      }
      else if (GameCanvas.dialogId == 56)
      {
        if (GameCanvas.dialogChoice == 0) {
          Display2.showMessage(994, false);
        } else {
          queueRestoreScreen();
        }
      }
      else if (GameCanvas.dialogId == 415) {
        if (GameCanvas.dialogChoice == 0) {
          queuePushScreen(60);
        } else {
          queueRestoreScreen();
        }
      }
    }
  }

  /**
   * The dialog of screen 68 over the screen below it: the question (the text of the dialog id)
   * in a box, then the choices, the one in dialogChoice marked.
   */
  public static void drawDialog()
  {
    if (GameCanvas.historyIndex > 0) {
      paintScreenBelow();
    }
    Graphics g = GameCanvas.graphics;
    g.setColor(0x202040);
    g.fillRect(6, 36, 116, 88);
    g.setColor(0x8080C0);
    g.drawRect(6, 36, 115, 87);
    String question = GameCanvas.getText(GameCanvas.dialogId);
    question = question == null ? "null" : question;
    int[] lines = GameCanvas.actors[0].wrapText(question, 108, false);
    for (int i = 0; i < lines[0] && i < 4; i++) {
      drawAlignedText(question.substring(lines[1 + 2 * i], lines[2 + 2 * i]), 64, 40 + i * 12, 0x10);
    }
    if (GameCanvas.dialogId == 989 || GameCanvas.dialogId == 992) {
      return;
    }
    for (int i = 0; i < GameCanvas.itemFlags.length; i++) {
      String label = GameCanvas.getText(GameCanvas.itemFlags[i] & 0xFFFFFFF);
      int x = 36 + i * 56;
      if (i == GameCanvas.dialogChoice) {
        g.setColor(0xFFE000);
        g.drawRect(x - 24, 101, 48, 16);
      }
      drawAlignedText(label == null ? "null" : label, x, 103, i == GameCanvas.dialogChoice ? 0x11 : 0x10);
    }
  }
  
  
  public static void drawIconGrid(int[] entry, int x, int y, boolean highlighted)
  {
    // gridX is the inset of the 3x3 cells inside the card frame (enterState case 51).
    int frameX = x - GameCanvas.gridX;
    int frameY = y - GameCanvas.gridX;
    if (highlighted) {
      GameCanvas.actors[60].draw(GameCanvas.graphics, 42, frameX, frameY, 0, 0, 0);
    } else {
      GameCanvas.actors[60].draw(GameCanvas.graphics, 41, frameX, frameY, 0, 0, 0);
    }
    // the card frame is blank art: its outline is drawn, yellow when highlighted
    GameCanvas.graphics.setColor(highlighted ? 0xFFE000 : 0x808080);
    GameCanvas.graphics.drawRect(frameX, frameY, GameCanvas.cellSize - 1, GameCanvas.cellSize - 1);
    int[] cells = GameCanvas.pairMasks[entry[1]];
    // cells are laid out in rows of three
    for (int cell = 0; cell < cells.length; cell++)
    {
      int cellX = x + cell % 3 * (GameCanvas.cellWidth + 1);
      int cellY = y + cell / 3 * (GameCanvas.cellHeight + 1);
      if (cells[cell] == entry[0]) {
        drawSelectorIcon(cellX, cellY, false);
      }
    }
  }
  
  
  /**
   * The twin-pattern cards, cols to a row, cellSize apart plus the gaps: cards already paired are
   * gone, the first pick is highlighted and the cursor is outlined in white.
   */
  public static void drawTwinCards()
  {
    for (int slot = 0; slot < GameCanvas.spriteSlots.length; slot++)
    {
      int x = GameCanvas.offsetX + slot % GameCanvas.cols * (GameCanvas.cellSize + GameCanvas.gapH);
      int y = GameCanvas.offsetY + slot / GameCanvas.cols * (GameCanvas.cellSize + GameCanvas.gapV);
      if (!GameCanvas.cellFlags[slot]) {
        drawIconGrid(GameCanvas.spriteSlots[slot], x + GameCanvas.gridX, y + GameCanvas.gridX, slot == GameCanvas.lastIndex);
      }
      if (slot == GameCanvas.cursor)
      {
        GameCanvas.graphics.setColor(0xFFFFFF);
        GameCanvas.graphics.drawRect(x - 2, y - 2, GameCanvas.cellSize + 3, GameCanvas.cellSize + 3);
      }
    }
  }
  
  
  public static void drawItemList()
  {
    for (int slot = 0; slot < GameCanvas.slotCount; slot++)
    {
      if ((GameCanvas.itemFlags[slot] & 0x80000000) == Integer.MIN_VALUE)
      {
        if (GameCanvas.currentSlot == slot) {
          GameCanvas.drawSprite(12, 33, 127, 40 + slot * 22);
        } else {
          GameCanvas.drawSprite(12, 32, 127, 40 + slot * 22);
        }
      }
      String label;
      drawAlignedText((label = GameCanvas.getText(GameCanvas.itemFlags[slot] & 0xFFFFFFF)) == null ? "null" : label, 93, 40 + slot * 22 + 3, 16);
    }
  }
  
  public static void resetSelection()
  {
    GameCanvas.selectedTextA = null;
    GameCanvas.selectedTextB = null;
    GameCanvas.playerY = 0;
  }
  
  private static void loadChallengeArt()
  {
    try
    {
      ObjectPool.loadResource(14, 20);
      GameCanvas.releaseResources();
      GameCanvas.cacheKey = -1;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public static void runPendingCommand()
  {
    if (GameCanvas.screenCommand != 0) {
      clearScratch();
    }
    if (GameCanvas.screenCommand == 1) {
      ObjectPool.setScreen(GameCanvas.commandScreen);
    }
    if (GameCanvas.screenCommand == 2) {
      pushScreen(GameCanvas.commandScreen);
    }
    if (GameCanvas.screenCommand == 3) {
      restoreScreen();
    }
    if (GameCanvas.screenCommand == 4) {
      ObjectPool.finishScreen(GameCanvas.commandScreen);
    }
    if (GameCanvas.screenCommand == 5)
    {
      ObjectPool.finishScreen(((int[])null)[0]);
      if (((Object[])null).length > 0) {
        for (int i = 1; i < ((Object[])null).length; i++) {
          pushScreen(((int[])null)[i]);
        }
      }
    }
    GameCanvas.screenCommand = 0;
  }
  
  
  // The data starts with a header of two bytes per entry; offsets hold cumulative chunk ends.
  public static byte[] extractChunk(int[] offsets, byte[] data, int index)
  {
    int start = 2 + (offsets.length << 1);
    int length = offsets[index];
    if (index > 0)
    {
      start = 2 + (offsets.length << 1) + offsets[(index - 1)];
      length = offsets[index] - offsets[(index - 1)];
    }
    byte[] chunk = new byte[length];
    System.arraycopy(data, start, chunk, 0, length);
    return chunk;
  }
  
  
  public static void drawSpriteAt(int actorIndex, int frame, int x, int y)
  {
    if (GameCanvas.actors[actorIndex] != null) {
      GameCanvas.actors[actorIndex].draw(GameCanvas.graphics, frame, x, y, 0, 0, 0);
    }
  }
  
  
  static void updateAnimation(int slot, short[] data, int mode)
  {
    if ((GameCanvas.listRowAnimations[slot] == null) || (GameCanvas.listRowAnimations[slot].source != getWidgetForId(data[5]))) {
      GameCanvas.listRowAnimations[slot] = new Animation(getWidgetForId(data[5]), 0, 0);
    }
    GameCanvas.listRowAnimations[slot].playTrack(data[6], mode);
  }
  
  
  private static int getHitPoints()
  {
    int tier = GameCanvas.level / 33;
    
    if (tier >= 3) {
      tier = 2;
    }
    if (GameCanvas.gameMode == 2) {
      tier += 3;
    }
    return GameCanvas.tileCosts[GameCanvas.currentPhase][tier];
  }
  

  // Evaluates the script condition stored at offset: type, then threshold and option.
  public static boolean checkCondition(int offset)
  {
    int type = GameCanvas.rewardTable[(offset + 2)];
    int threshold = GameCanvas.rewardTable[(offset + 3)];
    int option = GameCanvas.rewardTable[(offset + 4)];
    switch (type)
    {
    case 0: 
      return GameCanvas.counterA[GameCanvas.rewardTable[(offset + 1)]] > 0;
    
    case 1: 
      return GameCanvas.counterB[GameCanvas.rewardTable[(offset + 1)]] > 0;
    
    case 2: 
      int count = 0;
      for (int addr = 949; addr < 1117; addr += 4)
      {
        if (GameCanvas.readIntLE(GameCanvas.buffer, addr) > 0) {
          count++;
        }
      }
      return count >= threshold;
    
    case 3: 
      for (int addr = 949; addr < 1117; addr += 4) {
        if (GameCanvas.readIntLE(GameCanvas.buffer, addr) >= threshold) {
          return true;
        }
      }
      return false;
    
    case 4: 
      return ObjectPool.getOverallScore() > threshold;
    
    case 5: 
      return GameCanvas.readPlayTime(GameCanvas.buffer) / 1000L / 3600L >= threshold;
    
    case 6: 
      // A negative threshold turns this into an at-most test: -3 passes a streak of 3 or less.
      if (threshold < 0) {
        return GameCanvas.streakCount <= -threshold;
      }
      return GameCanvas.streakCount >= threshold;
    
    case 8: 
      return countFilledSlots() >= threshold;
    
    case 9: 
      return GameCanvas.buffer[419] >= threshold;
    
    case 10: 
      boolean countFirst = (option == 0) || (option == 1);
      
      boolean countSecond = (option == 0) || (option == 2);
      
      boolean countThird = (option == 0) || (option == 3);
      
      int total = 0;
      for (int addr = 421; addr < 547; addr += 3)
      {
        if (countFirst) {
          total += GameCanvas.readByte(GameCanvas.buffer, addr);
        }
        if (countSecond) {
          total += GameCanvas.readByte(GameCanvas.buffer, addr + 1);
        }
        if (countThird) {
          total += GameCanvas.readByte(GameCanvas.buffer, addr + 2);
        }
      }
      return total >= threshold;
    
    case 11: 
      return GameCanvas.readByte(GameCanvas.buffer, 1164) >= threshold;
    
    case 12: 
      return ((GameCanvas.screenId == 74) || (GameCanvas.screenId == 64)) && (GameCanvas.buffer[418] >= threshold);
    
    case 13: 
      return GameCanvas.readByte(GameCanvas.buffer, 1166) > 0;
    
    case 14: 
      int complete = 0;
      for (int addr = 421; addr < 547; addr += 3)
      {
        if ((GameCanvas.readByte(GameCanvas.buffer, addr) > 0) && (GameCanvas.readByte(GameCanvas.buffer, addr + 1) > 0) && (GameCanvas.readByte(GameCanvas.buffer, addr + 2) > 0)) {
          complete++;
        }
      }
      return complete >= threshold;
    
    case 15: 
      // The range is inclusive and does not wrap, so a threshold
      // above the option never passes.
      int hour = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.HOUR_OF_DAY);
      return (hour >= threshold) && (hour <= option);
    
    case 16: 
      return GameCanvas.readByte(GameCanvas.buffer, 547 + threshold) > 0;
    
    case 17: 
      return GameCanvas.buffer[1442] == GameCanvas.rewardTable[(offset + 1)];
    
    case 18: 
      return GameCanvas.buffer[1443] == threshold;
    
    case 21: 
      int base = 421 + GameCanvas.rewardTable[(offset + 1)] * 3;
      return (GameCanvas.readByte(GameCanvas.buffer, base) > 0) && (GameCanvas.readByte(GameCanvas.buffer, base + 1) > 0) && (GameCanvas.readByte(GameCanvas.buffer, base + 2) > 0);
    }
    
    return false;
  }
  

  // Builds a random arithmetic puzzle; each weight array holds (value, weight) pairs.
  public static void generateCombination(int[] operatorWeights, int[] offsetWeights, int[] answerWeights)
  {
    int left = 0;
    int right = 0;
    int answer = 0;
    int operand = 0;
    
    int pairs = operatorWeights.length / 2;
    allocatePending(pairs);
    for (int p = 0; p < pairs; p++) {
      Display2.addSegment(operatorWeights[(p << 1)], operatorWeights[((p << 1) + 1)]);
    }
    int operator = ObjectPool.pickWeightedIndex();
    resetSelection();
    
    pairs = offsetWeights.length / 2;
    allocatePending(pairs);
    for (int p = 0; p < pairs; p++) {
      Display2.addSegment(offsetWeights[(p << 1)], offsetWeights[((p << 1) + 1)]);
    }
    int offsetMode = ObjectPool.pickWeightedIndex();
    resetSelection();
    
    pairs = answerWeights.length / 2;
    allocatePending(pairs);
    for (int p = 0; p < pairs; p++) {
      Display2.addSegment(answerWeights[(p << 1)], answerWeights[((p << 1) + 1)]);
    }
    int answerMode = ObjectPool.pickWeightedIndex();
    resetSelection();
    
    int found = 0;
    
    while (found == 0)
    {
      operand = 0;
      answer = 0;
      left = GameCanvas.randomRange(1, 10);
      right = GameCanvas.randomRange(1, 10);
      
      if (operator == 3) {
        left *= right;
      }
      int partial = Display2.applyOperator(left, operator, right);
      
      allocatePending(3);
      int bound;
      if (offsetMode == 0)
      {
        bound = GameCanvas.randomRange(-10, 0);
        Display2.addSegment(bound, 25);
        Display2.addSegment(0, 50);
        bound = GameCanvas.randomRange(1, 11);
        Display2.addSegment(bound, 25);
      }
      else if (offsetMode == 1)
      {
        bound = GameCanvas.randomRange(-10, 0);
        Display2.addSegment(bound, 50);
        Display2.addSegment(0, 25);
        bound = GameCanvas.randomRange(1, 11);
        Display2.addSegment(bound, 25);
      }
      else if (offsetMode == 2)
      {
        bound = GameCanvas.randomRange(-10, 0);
        Display2.addSegment(bound, 25);
        Display2.addSegment(0, 25);
        bound = GameCanvas.randomRange(1, 11);
        Display2.addSegment(bound, 50);
      }
      else if (offsetMode == 3)
      {
        bound = GameCanvas.randomRange(-10, 0);
        Display2.addSegment(bound, 25);
        Display2.addSegment(0, 50);
        bound = GameCanvas.randomRange(1, 11);
        Display2.addSegment(bound, 25);
      }
      int total = ObjectPool.pickWeightedIndex() + partial;
      resetSelection();
      switch (answerMode)
      {
      case 0: 
        operand = GameCanvas.randomRange(1, 11);
        answer = total - operand;
        break;
      
      case 2: 
        int sign = total > 0 ? 1 : -1;
        int magnitude = Math.abs(total);
        int[] candidates = new int[magnitude / 2];
        int divisorCount = 0;
        for (int d = 2; d < magnitude / 2; d++) {
          if (magnitude % d == 0) {
            candidates[(divisorCount++)] = d;
          }
        }
        int[] trimmed;
        if ((divisorCount != 0) && (divisorCount != 1))
        {
          trimmed = new int[divisorCount];
          for (int d = 0; d < divisorCount; d++) {
            trimmed[d] = candidates[d];
          }
        }
        else
        {
          trimmed = null;
        }int[] divisors = trimmed;
        if (divisors != null)
        {
          int divisor = divisors[GameCanvas.randomRange(0, divisors.length)];
          operand = total / divisor;
          answer = sign * divisor;
          break;
        }
        // no usable divisor: try again with new numbers
        continue;
      
      case 3: 
        operand = GameCanvas.randomRange(1, 11);
        answer = total * operand;
        break;
      
      case 1: 
        operand = GameCanvas.randomRange(1, 11);
      
      case 4: 
        answer = total;
      }
      if ((operand >= 0) && (left != right) && (answer != operand) && (answer > 0) && (answer <= 99)) {
        found = 1;
      }
    }
    
    GameCanvas.equation[0] = left;
    GameCanvas.equation[1] = operator;
    GameCanvas.equation[2] = right;
    GameCanvas.equation[3] = offsetMode;
    GameCanvas.equation[4] = answer;
    GameCanvas.equation[5] = answerMode;
    GameCanvas.equation[6] = operand;
  }
  
  
  public static void clearScreen()
  {
    GameCanvas.needsReset = false;
    if (GameCanvas.animating) {
      releaseSprite(0, 45);
    }
    setSoftKeys(25, -1);
  }
  
  
  private static void updateTargetFrame()
  {
    int roll = GameCanvas.randomRange(0, 100);
    // Frame 394 is used when the overall score is unchanged, 395 or 396 when it has grown,
    // and from 397 otherwise.
    if (GameCanvas.lastOverallScore == ObjectPool.getOverallScore()) {
       GameCanvas.statusFrame = 394;
    } else if (GameCanvas.lastOverallScore < ObjectPool.getOverallScore()) {
       GameCanvas.statusFrame = (395 + roll / 50);
    } else {
       GameCanvas.statusFrame = (397 + roll / 33);
    }
    if ((isFirstRun()) && ( GameCanvas.statusFrame == 395)) {
       GameCanvas.statusFrame = 396;
    }
     GameCanvas.hudFrameA = (400 +  GameCanvas.bonusA);
     GameCanvas.hudFrameB = (406 +  GameCanvas.bonusB);
  }
  
  
  public static void drawDifficultySelect()
  {
    boolean justFaded = false;
    drawGroupIcon();
    Display2.drawStatus(false, 0);
    if ((System.currentTimeMillis() - GameCanvas.lastTime >= 3200L) && (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 2))
    {
      int iconStep = GameCanvas.actors[23].frameWidth(0) << 1;
      int row = GameCanvas.gameMode == 2 ? 36 + GameCanvas.selectedSlot : GameCanvas.keyMap[GameCanvas.levelGroup][(GameCanvas.selectedSlot << 1) + 1];
      for (int icon = 0; icon < 3; icon++) {
        if ((icon != GameCanvas.menuChoice) || (!GameCanvas.skipAllowed)) {
          GameCanvas.drawSprite(23, GameCanvas.chunkData[row][icon] == 0 ? 0 : 1, 46 + iconStep * icon, 75);
        }
      }
      if ((GameCanvas.skipAllowed) && (GameCanvas.thirdSprite != null) && (!GameCanvas.thirdSprite.isDone())) {
        GameCanvas.thirdSprite.updateSprite();
      }
    }
    if (System.currentTimeMillis() - GameCanvas.lastTime >= 2800L)
    {
      if (!GameCanvas.fadeOut)
      {
        GameCanvas.fadeOut = true;
        justFaded = true;
      }
      GameCanvas.actors[40].draw(GameCanvas.graphics, GameCanvas.introFrame, 44, 104, 0, 0, 0);
    }
    int lastFrame = GameCanvas.bannerFrames - 1;
    if (System.currentTimeMillis() - GameCanvas.lastTime >= 3800L)
    {
      Display2.drawFrame(1, lastFrame, Math.min(GameCanvas.jumpTimer, ObjectPool.animationLength(GameCanvas.actors[1], GameCanvas.bannerFrames) - 1), GameCanvas.pageIndex, 160);
      GameCanvas.jumpTimer += 1L;
    }
    else
    {
      Display2.drawFrame(1, lastFrame, 0L, GameCanvas.pageIndex, 160);
    }
    if (System.currentTimeMillis() - GameCanvas.lastTime >= 4200L)
    {
      refreshScreen();
      GameCanvas.startVibration(355);
    }
    if ((GameCanvas.fadeOut) && (!GameCanvas.isTransitioning) && (!justFaded))
    {
      GameCanvas.isTransitioning = true;
      playSound(24);
      GameCanvas.jumpTimer = 3L;
      GameCanvas.pendingLoss = true;
    }
  }
  
  
  public static String getHelpHeading()
  {
    String text;
    if (GameCanvas.itemIndex == GameCanvas.keyMap.length + 5) {
      return (text = GameCanvas.getText(1014)) == null ? "null" : text;
    }
    if (GameCanvas.itemIndex == GameCanvas.keyMap.length + 4) {
      return (text = GameCanvas.getText(1015)) == null ? "null" : text;
    }
    if (GameCanvas.itemIndex == GameCanvas.keyMap.length + 3) {
      return (text = GameCanvas.getText(996)) == null ? "null" : text;
    }
    if (GameCanvas.itemIndex == GameCanvas.keyMap.length + 2) {
      return (text = GameCanvas.getText(1002)) == null ? "null" : text;
    }
    if (GameCanvas.itemIndex == GameCanvas.keyMap.length + 1) {
      return (text = GameCanvas.getText(305)) == null ? "null" : text;
    }
    if (GameCanvas.itemIndex == GameCanvas.keyMap.length) {
      return (text = GameCanvas.getText(995)) == null ? "null" : text;
    }
    if (GameCanvas.itemIndex == GameCanvas.keyMap.length - 1) {
      return (text = GameCanvas.getText(300 + GameCanvas.statusVariant)) == null ? "null" : text;
    }
    return (text = GameCanvas.getText(264 + GameCanvas.statusBase)) == null ? "null" : text;
  }
  
  
  public static void queueSetScreen(int screen)
  {
    GameCanvas.clearKeyStates();
    GameCanvas.screenCommand = 1;
    GameCanvas.commandScreen = screen;
    GameCanvas.needsReset = true;
  }
  
 
  // Draws text, scrolling it inside a clip area when it is wider than the given width.
  public static void drawText(String text, int x, int y, int width, int height, int anchor)
  {
    GameCanvas.actors[0].setText(text, null);
    int textWidth = Actor.width;
    int align = anchor & 0xF0;
    GameCanvas.hasDrawn = false;
    drawAlignedText(text, x, y, anchor);
    GameCanvas.hasDrawn = true;
    int minX = x - textWidth;
    int maxX = x + width;
    if (textWidth <= width)
    {
      drawAlignedText(text, x, y, anchor);
      return;
    }
    int scrollX = maxX - (int)(GameCanvas.frameCounter % (maxX - minX));
    GameCanvas.savedClipX = GameCanvas.getClipX(GameCanvas.graphics);
    GameCanvas.savedClipY = GameCanvas.getClipY(GameCanvas.graphics);
    GameCanvas.savedClipW = GameCanvas.getClipWidth(GameCanvas.graphics);
    GameCanvas.savedClipH = GameCanvas.getClipHeight(GameCanvas.graphics);
    int clipX;
    if (GameCanvas.screenId == 88)
    {
      clipX = align == 16 ? x - width / 2 : x;
      GameCanvas.setClipRect(GameCanvas.graphics, clipX, y, width, height);
    }
    else
    {
      clipX = align == 16 ? x - width / 2 : x;
      GameCanvas.setClipRect(GameCanvas.graphics, clipX, y, width, height + 18);
    }
    if (GameCanvas.screenId == 4)
    {
      clipX = align == 16 ? x - width / 2 : x;
      GameCanvas.setClipRect(GameCanvas.graphics, clipX, y, width, height - 2);
      GameCanvas.drawSprite(15, GameCanvas.iconFrame, x - width / 2 - 2, y - 1);
    }
    drawAlignedText(text, scrollX, y, anchor);
    GameCanvas.setClipRect(GameCanvas.graphics, GameCanvas.savedClipX, GameCanvas.savedClipY, GameCanvas.savedClipW, GameCanvas.savedClipH);
  }
  
 
  public static boolean isBonusState(int state)
  {
    return (state == 9) && (GameCanvas.screenId == 3);
  }
  

  public static void playClip(int clip, int loop)
  {
    // A negative clip is ignored.
    if (clip < 0) {
      return;
    }
    // clipTable holds pairs; the second entry of each pair is the channel priority.
    int priority = GameCanvas.clipTable[(clip << 1) + 1];
    try
    {
      GameCanvas.playWithPriority(priority, clip, loop);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
   public static int daysInMonth(int year, int month)
  {
    int days = month % 2 == 1 ? 31 : 30;
    if (month >= 8) {
      days = month % 2 == 0 ? 31 : 30;
    }
    if (month == 2) {
      if (ObjectPool.isLeapYear(year)) {
        days = 29;
      } else {
        days = 28;
      }
    }
    return days;
  }
  
  public static String getLevelName()
  {
    String name;
    if (GameCanvas.itemIndex >= GameCanvas.keyMap.length) {
      return "";
    }
    return (name = GameCanvas.getText(60 +  GameCanvas.itemIndex)) == null ? "null" : name;
   }

    /** Music starts only while it is switched on. */
    static boolean isMusicOn(int clip) {
        return GameCanvas.musicOn;
    }

    static void startMusic(int clip, int loop) {
        playClip(clip, loop);
    }

    /** Score of category i in the latest history row. */
    static int getCategoryScore(int i) {
        int rows = GameCanvas.buffer[99];
        return rows <= 0 ? 0 : GameCanvas.readShort(GameCanvas.buffer, 3 + (rows - 1) * 12 + i * 2);
    }

    static boolean hasFlag(int n) {
        return (GameCanvas.flags & (1 << n)) != 0;
    }

    static void ensureSaveRecord() {
        if (GameCanvas.buffer == null) resetGameData();
    }

    /** Zeroes the round clock before a mini-game screen builds its round from count spawn or step rows. */
    static void resetRoundClock(int count) {
        GameCanvas.startTime = 0;
        GameCanvas.answerResult = 0;
    }

    /** Screen 24, after its boards are read: the close-screen handler, then the first board. */
    static void prepareStage() {
        resetSession();
        initPuzzle();
    }

    /** The hidden-shape game (screen 48): rows spaced by the shape's width; no result yet. */
    static void initBoard() {
        GameCanvas.itemWidth = GameCanvas.actors[70].frameWidth(0);
        GameCanvas.wasLoaded = false;
        GameCanvas.selectedLevel = 0;
        GameCanvas.waitCounter = 0;
        GameCanvas.answerResult = 0;
    }

    /**
     * The chain-reaction game (screen 24). stepTable (pack /5 entry 1) holds boards back to back,
     * each: its band (0 below level 33, 1 up to 65, 2 from 66), the entry count n and n x
     * (type, x, y, mode, next, next). Mode 2 is a fuse the player may light, 1 a lamp (lamps lit by
     * the spread are counted), 0 a relay; next are 1-based entry ids, 0 for none. One board of the
     * band is chosen at random, and the target is the lamp count of a random fuse, which
     * selectedRow keeps (it is marked after a miss).
     */
    static void initPuzzle() {
        int[] t = GameCanvas.stepTable;
        int band = Math.min(2, GameCanvas.level / 33);
        int count = 0;
        for (int p = 0; p < t.length; p += 2 + 6 * t[p + 1]) if (t[p] == band) count++;
        int pick = GameCanvas.randomRange(0, count);
        int p = 0;
        while (t[p] != band || pick-- > 0) p += 2 + 6 * t[p + 1];
        int n = t[p + 1];
        GameCanvas.entries = new int[n][9];
        int fuses = 0;
        for (int i = 0; i < n; i++) {
            int[] e = GameCanvas.entries[i];
            int q = p + 2 + 6 * i;
            e[0] = 1;
            e[1] = t[q];
            e[2] = t[q + 1];
            e[3] = t[q + 2];
            e[4] = i + 1;
            e[5] = t[q + 3];
            e[6] = t[q + 4];
            e[7] = t[q + 5];
            if (e[5] == 2) fuses++;
        }
        GameCanvas.slotOrder = new int[fuses];
        for (int i = 0, k = 0; i < n; i++) if (GameCanvas.entries[i][5] == 2) GameCanvas.slotOrder[k++] = i;
        GameCanvas.selectedRow = GameCanvas.slotOrder[GameCanvas.randomRange(0, fuses)];
        GameCanvas.targetLit = countLamps(GameCanvas.selectedRow);
        GameCanvas.cursorIndex = 0;
        GameCanvas.litCount = 0;
        GameCanvas.spreadTicks = 0;
        GameCanvas.timeoutTicks = 0L;
        GameCanvas.levelState = 0;
        GameCanvas.answerResult = 0;
        // The clip window of mode 2 runs clockwise round the board, x 15 to 105, y windowTop to windowBottom.
        GameCanvas.windowTop = 36;
        GameCanvas.windowBottom = 150;
        GameCanvas.cursorX = 15;
        GameCanvas.cursorY = GameCanvas.windowTop;
        GameCanvas.cursorW = 50;
        GameCanvas.cursorH = 50;
    }

    /** The lamps, other than entry start itself, that the spread from start lights. */
    private static int countLamps(int start) {
        boolean[] lit = new boolean[GameCanvas.entries.length];
        int[] queue = new int[lit.length];
        int head = 0, tail = 0, lamps = 0;
        lit[start] = true;
        queue[tail++] = start;
        while (head < tail) {
            int[] e = GameCanvas.entries[queue[head++]];
            for (int c = 6; c < 8; c++) {
                if (e[c] <= 0 || lit[e[c] - 1]) continue;
                lit[e[c] - 1] = true;
                queue[tail++] = e[c] - 1;
                if (GameCanvas.entries[e[c] - 1][5] == 1) lamps++;
            }
        }
        return lamps;
    }

    /** The lane runner's restart builds its round as the entry does. */
    static void setupRace() {
        initLevelSpawn();
    }

    /** The paged text of screen 86: text 844 in pages of six lines, "p/n" at the foot. */
    static void enterPagedText() {
        String text = GameCanvas.getText(844);
        GameCanvas.aboutText = text == null ? "null" : text;
        GameCanvas.aboutLines = GameCanvas.actors[0].wrapText(GameCanvas.aboutText, 113, false);
        GameCanvas.pageNumber = 1;
        GameCanvas.pageCount = GameCanvas.aboutLines[0] / 6
            + (GameCanvas.aboutLines[0] % 6 == 0 ? 0 : 1);
        setSoftKeys(-1, 0);
    }

    /**
     * Pages through about (75, page scrollLine from 0) or the text of 86 (pageNumber from 1): up or
     * left goes back a page, down or right on; fire and the soft keys leave. About opened by
     * message 988 (aboutExitsToMenu) leaves to the main menu.
     */
    static void updatePagedText() {
        boolean about = GameCanvas.screenId == 75;
        int page = about ? GameCanvas.scrollLine : GameCanvas.pageNumber - 1;
        if ((GameCanvas.isKeyJustPressed(1) || GameCanvas.isKeyJustPressed(3)) && page > 0) {
            page--;
            playSound(15);
        } else if ((GameCanvas.isKeyJustPressed(2) || GameCanvas.isKeyJustPressed(4))
            && page < GameCanvas.pageCount - 1) {
            page++;
            playSound(15);
        }
        if (about) {
            GameCanvas.scrollLine = page;
        } else {
            GameCanvas.pageNumber = page + 1;
        }
        if (GameCanvas.findFirstPressed() != -1) {
            GameCanvas.clipLevel = 2;
        }
        if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18) || GameCanvas.isKeyReleased(19)) {
            if (about && GameCanvas.aboutExitsToMenu) {
                GameCanvas.aboutExitsToMenu = false;
                queueFinishScreen(2);
            } else {
                queueRestoreScreen();
            }
        }
    }

    /** Six lines of aboutLines from the current page, and "p/n" at the foot. */
    static void drawPagedText() {
        int page = GameCanvas.screenId == 75 ? GameCanvas.scrollLine : GameCanvas.pageNumber - 1;
        for (int i = 0; i < 6 && page * 6 + i < GameCanvas.aboutLines[0]; i++) {
            int l = page * 6 + i;
            drawAlignedText(GameCanvas.aboutText.substring(GameCanvas.aboutLines[1 + 2 * l],
                GameCanvas.aboutLines[2 + 2 * l]), 7, 20 + i * 16, 0);
        }
        if (GameCanvas.pageCount > 1) {
            drawAlignedText((page + 1) + "/" + GameCanvas.pageCount, 64, 124, 0x10);
        }
    }

    /** The ranking of screen 88: the six categories, the best value first. */
    static void openRanking() {
        int[] values = GameCanvas.categoryScores == null ? new int[6] : GameCanvas.categoryScores;
        GameCanvas.rankOrder = new int[6];
        for (int i = 0; i < 6; i++) {
            int j = i;
            // Equal values keep the category order.
            while (j > 0 && values[GameCanvas.rankOrder[j - 1]] < values[i]) {
                GameCanvas.rankOrder[j] = GameCanvas.rankOrder[j - 1];
                j--;
            }
            GameCanvas.rankOrder[j] = i;
        }
        GameCanvas.pageIndex = 0;
        setSoftKeys(-1, 0);
    }

    /** Any of fire and the soft keys leaves the ranking. */
    static void updateRanking() {
        if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18) || GameCanvas.isKeyReleased(19)) {
            queueRestoreScreen();
        }
    }

    /** Place, category name (60 + category) and value, one row each. */
    static void drawRanking() {
        int[] values = GameCanvas.categoryScores == null ? new int[6] : GameCanvas.categoryScores;
        for (int i = 0; i < 6; i++) {
            int c = GameCanvas.rankOrder[i];
            String name = GameCanvas.getText(60 + c);
            drawAlignedText((i + 1) + ". " + (name == null ? "null" : name), 8, 24 + i * 18, 0);
            drawAlignedText(String.valueOf(values[c]), 120, 24 + i * 18, 0x20);
        }
    }

    /**
     * The list of screen 89: options, ranking, the paged text and about. Coming back to it
     * sets needsReset, and the list is built again.
     */
    static void updateListMenu() {
        if (GameCanvas.needsReset) {
            enterState();
            GameCanvas.needsReset = false;
        }
        GameCanvas.update(true, 22);
        advanceLayout(22, GameCanvas.frameMs);
        if (GameCanvas.isKeyReleased(1) || GameCanvas.isKeyReleased(2)) {
            Display2.playFeedbackSound();
        }
        if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18)) {
            switch (GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) {
            case 202:
                queuePushScreen(85);
                break;
            case 841:
                queuePushScreen(88);
                break;
            case 843:
                queuePushScreen(86);
                break;
            case 988:
                queuePushScreen(75);
                break;
            }
            playSound(25);
        } else if (GameCanvas.isKeyReleased(19)) {
            queueRestoreScreen();
        }
    }
}
