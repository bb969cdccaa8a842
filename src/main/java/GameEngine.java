import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {
    public static void resetFlags() {
        for (int i = 0; i < GameCanvas.times.length; i++) {
            GameCanvas.times[i] = 0;
            GameCanvas.isHeld[i] = false;
        }
    }

    public static void navigateMenu() {
        if (GameCanvas.findFirstReleased() != -1) {
            GameCanvas.clipLevel = 2;
        }
        // Key 19 leaves the menu at once, so no cursor movement or redraw happens in that frame.
        if (GameCanvas.isKeyReleased(19)) {
            setPendingState();
            GameCanvas.gameState2 = 0;
            return;
        }
        // In gameMode2 1 the cursor is frozen, but the scroll keys below still work.
        if (GameCanvas.gameMode2 != 1) {
            if (GameCanvas.isKeyJustPressed(10)
                    || GameCanvas.isKeyJustPressed(3) || GameCanvas.isKeyJustPressed(12)
                        || GameCanvas.isKeyJustPressed(4)) {
                // Any direction key resets currentSlot before the cursor moves.
                GameCanvas.currentSlot = 0;
            }
            if (GameCanvas.isKeyJustPressed(10)
                || GameCanvas.isKeyJustPressed(3) || GameCanvas.isKeyJustPressed(12)
                    || GameCanvas.isKeyJustPressed(4)) {
                // Up moves one entry back. Past the first entry of a row it moves to the previous
                // row, and from row 0 it wraps to the last extra entry, keyMap.length + 5.
                if (GameCanvas.isKeyJustPressed(10)
                        || GameCanvas.isKeyJustPressed(3)) {
                    // move up, wrapping to the extra entries past the key map
                    if (GameCanvas.cursorOffset > 0) {
                        GameCanvas.cursorOffset--;
                    } else {
                        int i = GameCanvas.keyMap.length;
                        if (GameCanvas.cursorIndex == 0) {
                            GameCanvas.cursorIndex = i + 5;
                        } else {
                            GameCanvas.cursorIndex--;
                        }
                        if (GameCanvas.cursorIndex < GameCanvas.keyMap.length) {
                            int j = GameCanvas.keyMap[GameCanvas.cursorIndex].length / 2;
                            // The offset is 0 here, so adding j - 1 and taking mod j lands on the
                            // row's last entry. For example, j = 3 gives (0 + 2) % 3 = 2. Every
                            // keyMap row needs at least 2 elements, or j is 0 and the modulo
                            // throws.
                            GameCanvas.cursorOffset += j - 1;
                            GameCanvas.cursorOffset %= j;
                        }
                    }
                    scheduleFrame(15);
                    GameCanvas.scrollOffset = 0;
                } else if (GameCanvas.isKeyJustPressed(12)
                        || GameCanvas.isKeyJustPressed(4)) {
                    // Down wraps from the last extra entry back to row 0. Among the extras it
                    // steps forward with the offset reset. Inside a keyMap row it walks the row's
                    // entries before moving on.
                    if (GameCanvas.cursorIndex == GameCanvas.keyMap.length + 5) {
                        GameCanvas.cursorIndex = 0;
                    } else if (GameCanvas.cursorIndex >= GameCanvas.keyMap.length) {
                        GameCanvas.cursorOffset = 0;
                        GameCanvas.cursorIndex++;
                    } else {
                        int j = GameCanvas.keyMap[GameCanvas.cursorIndex].length / 2;
                        if (GameCanvas.cursorOffset < j - 1) {
                            GameCanvas.cursorOffset++;
                        } else {
                            int i = GameCanvas.keyMap.length;
                            GameCanvas.cursorOffset = 0;
                            // Leaving the last keyMap row goes to the first extra entry, index
                            // keyMap.length, rather than wrapping to row 0.
                            if ((GameCanvas.cursorIndex + 1) % i == 0) {
                                GameCanvas.cursorIndex = i;
                            } else {
                                GameCanvas.cursorIndex = (GameCanvas.cursorIndex + 1) % i;
                            }
                        }
                    }
                    scheduleFrame(15);
                    GameCanvas.scrollOffset = 0;
                }
            }
        }
        if (GameCanvas.isKeyJustPressed(14) || GameCanvas.isKeyJustPressed(2)) {
            // The offset can grow only up to scrollLimit - 7. For example, a scrollLimit of 10
            // allows offsets 0 to 3.
            if (GameCanvas.scrollLimit - 7 - GameCanvas.scrollOffset > 0) {
                scheduleFrame(15);
                GameCanvas.scrollOffset++;
            }
        }
        if (GameCanvas.isKeyJustPressed(8) || GameCanvas.isKeyJustPressed(1)) {
            if (GameCanvas.scrollOffset > 0) {
                scheduleFrame(15);
                GameCanvas.scrollOffset--;
            }
        }
        // Only keyMap rows have a value. On the extra entries selectedValue keeps whatever was
        // last selected.
        if (GameCanvas.cursorIndex < GameCanvas.keyMap.length) {
            // Rows store pairs, and the selected value sits at the odd index. Offset 2 reads
            // element 5.
            GameCanvas.selectedValue = GameCanvas.keyMap[GameCanvas.cursorIndex][(GameCanvas.cursorOffset << 1) + 1];
        }
        GameCanvas.update(true, 21);
        notifyItems(21, GameCanvas.animStep2);
    }

    private static void copyScriptArrays(int slot) {
        for (int i = GameCanvas.frameTableAlt[slot].length - 1; i >= 0; i--) {
            // Each copy keeps only the first 5 + getItemSlots(opcode) elements of its source. The
            // source entry must be at least that long.
            GameCanvas.events[slot][i] = new short[5 + getItemSlots(GameCanvas.frameTableAlt[slot][i][0])];
            for (int j = GameCanvas.events[slot][i].length - 1; j >= 0; j--) {
                GameCanvas.events[slot][i][j] = GameCanvas.frameTableAlt[slot][i][j];
            }
        }
    }

    private static void initSessionState() {
        GameCanvas.pendingFlag = 0;
        GameCanvas.maxTicks = 100000;
        GameCanvas.goalX = -1;
        GameCanvas.tickCounter = 1;
        GameCanvas.startTick = ObjectPool.getElapsedMinutes();
        GameCanvas.patternCodes = new int[6];
        GameCanvas.endTick = ObjectPool.getElapsedMinutes();
        GameCanvas.startValues = new int[6];
        // buffer[418] picks the start values. At 0 or below they come from gravityTable, at 1 from
        // mirrorTable column 1, and at 2 or more from a random pair in each of the first six
        // keyMap rows. Each value is also saved as a byte at 400..405, so only its low 8 bits
        // survive there.
        if (GameCanvas.buffer[418] < 2) {
            if (GameCanvas.buffer[418] <= 0) {
                for (int i = 0; i < 6; i++) {
                    GameCanvas.startValues[i] = GameCanvas.gravityTable[i];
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
                GameCanvas.startValues[i] = GameCanvas.keyMap[i][
                        (GameCanvas.randomRange(0, 6) % (GameCanvas.keyMap[i].length / 2) << 1) + 1];
                GameCanvas.buffer[i + 400] = (byte) GameCanvas.startValues[i];
            }
        }
        // Byte 1163 is set once and then written to the record store. Later sessions skip the
        // write.
        if (GameCanvas.readByte(GameCanvas.buffer, 1163) == 0) {
            GameCanvas.writeByte(GameCanvas.buffer, 1163, (byte) 1);
            syncRecordStore(true);
        }
        GameCanvas.menuChoice = 0;
    }

    public static int countFilledSlots() {
        int count = 0;
        for (int i = 622; i < 782; i += 2) {
            short val;
            // This scans 80 shorts at offsets 622..780. It counts every nonzero value below 1000,
            // negatives included.
            if ((val = GameCanvas.readShort(GameCanvas.buffer, i)) != 0 && val < 1000) {
                count++;
            }
        }
        return count;
    }

    private static void resetPanel() {
        setViewMode(4, 0);
        GameCanvas.needsReset = false;
        GameCanvas.currentSlot = 0;
        if (GameCanvas.screenId == 91) {
            GameCanvas.showTextById(660, 0, 31, 110, 75, 20, 0, 2);
        }
        if (GameCanvas.screenId == 90) {
            GameCanvas.showTextById(833, 0, 31, 110, 75, 20, 0, 2);
        }
    }

    public static void loadResourceIfAbsent(int clip) {
        if (!Animation.hasClip(clip)) {
            try {
                // Load errors are ignored. The clip stays absent, so a later call tries again.
                Animation.loadClip("/1", clip, false);
            } catch (Exception e) {}
        }
    }

    private static void renderLayer(int count, int soundId, int x, int y, int layer) {
        if (GameCanvas.actors[count] != null) {
            int oldLayer = GameCanvas.actors[count].getLayer();
            // The layer is changed only for this draw, so the actor keeps its own layer
            // afterwards.
            GameCanvas.actors[count].setLayer(layer);
            GameCanvas.setSpriteRect(count, soundId, x, y);
            GameCanvas.actors[count].setLayer(oldLayer);
        }
    }

    public static void returnToMenu2() {
        GameCanvas.clipLevel = 2;
        GameCanvas.needsReset = false;
        if (GameCanvas.fadeIn2) {
            releaseSprite(0, 45);
        }
        setViewMode(25, -1);
    }

    public static String getCurrentItemText() {
        // The six extra entries after keyMap show fixed texts. Real rows show the label for
        // selectedValue.
        if (GameCanvas.cursorIndex == GameCanvas.keyMap.length + 5) {
            String txt;
            if ((txt = GameCanvas.getString2(1018)) == null) {
                return "null";
            }
            return txt;
        } else if (GameCanvas.cursorIndex == GameCanvas.keyMap.length + 4) {
            String txt;
            if ((txt = GameCanvas.getString2(1019)) == null) {
                return "null";
            }
            return txt;
        } else if (GameCanvas.cursorIndex == GameCanvas.keyMap.length + 3) {
            String txt;
            if ((txt = GameCanvas.getString2(68)) == null) {
                return "null";
            }
            return txt;
        } else if (GameCanvas.cursorIndex == GameCanvas.keyMap.length + 2) {
            String txt;
            if ((txt = GameCanvas.getString2(72)) == null) {
                return "null";
            }
            return txt;
        } else if (GameCanvas.cursorIndex == GameCanvas.keyMap.length + 1) {
            String txt;
            if ((txt = GameCanvas.getString2(831)) == null) {
                return "null";
            }
            return txt;
        } else if (GameCanvas.cursorIndex == GameCanvas.keyMap.length) {
            String txt;
            if ((txt = GameCanvas.getString2(33)) == null) {
                return "null";
            }
            return txt;
        } else {
            String txt;
            if ((txt = GameCanvas.getString2(
                    GameListener.labelIds[GameCanvas.selectedValue])) == null) {
                return "null";
            }
            return txt;
        }
    }

    private static int readUint16() {
        // Java evaluates left to right, so the first byte read becomes the high byte.
        return (ObjectPool.readByte() << 8) + ObjectPool.readByte();
    }

    public static void drawBarFrame(Graphics g, int count) {
        g.setColor(count);
        g.drawRect(42, 143, 43, 5);
    }

    public static String getPageFraction() {
        if (GameCanvas.screenId == 86) {
            if (GameCanvas.pageCount > 0) {
                return GameCanvas.pageNumber + "/" + GameCanvas.pageCount;
            }
        } else if (GameCanvas.screenId == 58) {
            if (GameCanvas.cursorIndex >= GameCanvas.keyMap.length) {
                // Extra entries are numbered 26 to 31. keyMap entries count the pairs in earlier
                // rows plus the offset. For example, rows of 2 and 3 pairs with cursorIndex 2 and
                // offset 1 give "7/31".
                return 25 + (GameCanvas.cursorIndex - GameCanvas.keyMap.length + 1) + "/" + 31;
            }
            int i = 0;
            for (int j = GameCanvas.cursorIndex - 1; j >= 0; j--) {
                i += GameCanvas.keyMap[j].length / 2;
            }
            return i + GameCanvas.cursorOffset + 1 + "/" + 31;
        }
        // Other screens, and screen 86 with no pages, get null.
        return null;
    }

    static void redrawEntries(int slot) {
        for (int i = 0; i < GameCanvas.events[slot].length; i++) {
            if (GameCanvas.events[slot][i] != null) {
                GameCanvas.runOpcode(slot, GameCanvas.events[slot][i]);
            }
        }
    }

    public static void drawSelectorIcon(int x, int y, boolean flag) {
        int frame = 40;
        if (flag) {
            frame = 39;
        }
        Actor actor = GameCanvas.actors[60];
        Graphics g = GameCanvas.graphics;
        actor.draw(g, frame, x, y, 0, 0, 0);
    }

    // compares today with the stored date (rough day count: 365 per year, 30 per month)
    static int checkDayStamp() {
        Calendar now;
        // Fields 1, 2 and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH. Because of the rough
        // count, Jan 31 (0*30 + 31) and Feb 1 (1*30 + 1) both give 31 and count as the same day.
        int today = (now = Calendar.getInstance(
                TimeZone.getDefault())).get(1) * 365 + (now.get(2) * 30) + now.get(5);
        // The stored date is a year short at 563, a month byte at 565 and a day byte at 566. The
        // month must be zero-based like Calendar.MONTH for the counts to compare.
        int stored = GameCanvas.readShort(GameCanvas.buffer, 563) * 365 + (GameCanvas.buffer[565] * 30)
                + GameCanvas.buffer[566];
        // A clock set before the stored date resets the state to 0. Any later day gives 2. The
        // same day returns the stored state unchanged.
        if (today < stored) {
            return GameCanvas.buffer[621] = 0;
        }
        if (today > stored) {
            GameCanvas.buffer[621] = 2;
            return 2;
        }
        return GameCanvas.buffer[621];
    }

    private static void drawOffsetIcon(int frame, int x, int y, boolean shifted) {
        if (shifted) {
            GameCanvas.actors[70].draw(GameCanvas.graphics, frame + 4, x, y, 0, 0, 0);
        } else {
            GameCanvas.actors[70].draw(GameCanvas.graphics, frame, x, y, 0, 0, 0);
        }
    }

    static Actor getWidgetForId(int id) {
        // Ids 11 and 12 share actor 9, and ids 14 and 16 share actor 2. Unlisted ids give null.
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

    public static void setRowsVisible(boolean flag) {
        int value = flag ? 1 : 0;

        for (int row = 3; row <= 9; row++) {
            setLevelCell(20, row, 10, value);
        }

        for (int row = 10; row <= 16; row++) {
            setLevelCell(20, row, 10, value);
        }

    }

    public static void scheduleFrame(int value) {
        // Without records this does nothing.
        if (!GameCanvas.hasRecords) {
            return;
        }
        invokeHandler(value, 1);
    }

    public static boolean tryTriggerEvent(int triggerId) {
        // the unlock table holds records of 12 ints each
        for (int i = 0; i < GameCanvas.unlockTable.length; i += 12) {
            if (GameCanvas.unlockTable[i + 2] == triggerId) {
                if ((!isCodeUnlocked(GameCanvas.unlockTable[i])) && checkCondition(i)) {
                    queueAction(GameCanvas.unlockTable[i]);
                    return true;
                }
            }
        }
        return false;
    }

    public static void unloadResources() {
        try {
            Animation.stopAll();
        } catch (Exception e) {
        }
    }

    public static int popScreen() {
        // screenId is switched to the previous history entry only while it is painted.
        // historyIndex ends where it started, and screenId is then reloaded from
        // frameBuffer[historyIndex]. historyIndex must be at least 1.
        int j = GameCanvas.frameBuffer[--GameCanvas.historyIndex];
        GameCanvas.screenId = j;
        Display2.paintScreen();
        GameCanvas.screenId = GameCanvas.frameBuffer[++GameCanvas.historyIndex];
        return j;
    }

    public static void loadSlotTable() {
        GameCanvas.unlockList = new int[6];
        for (int i = 0; i < 6; i++) {
            // Values 0 and 1 both read group 0. Each group holds six shorts, 12 bytes, from offset
            // 3. For example, 3 reads from 3 + 24 = 27.
            if (GameCanvas.buffer[99] == 0) {
                GameCanvas.unlockList[i] = GameCanvas.readShort(GameCanvas.buffer, 
                        3 + (GameCanvas.buffer[99] * 12) + (i << 1));
            } else {
                GameCanvas.unlockList[i] = GameCanvas.readShort(GameCanvas.buffer, 
                        3 + ((GameCanvas.buffer[99] - 1) * 12) + (i << 1));
            }
        }
    }

    public static void loadStage() {
        try {
            // A loading failure is only printed, and the stage setup below still runs.
            Display2.applyOption("/" + 2);
            for (int i = 0; i < GameCanvas.spriteFrames.length; i++) {
                if (GameCanvas.actors[GameCanvas.spriteFrames[i]] == null) {
                    GameCanvas.actors[GameCanvas.spriteFrames[i]] = 
                            GameCanvas.createSprite(GameCanvas.spriteFrames[i], -1, true, true);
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
        loadLevelData(18);
        prepareAnimation(6, 18, 0, 0, 0, 0);
        GameCanvas.needsReset = false;
        GameCanvas.pageNumber = 1;
        // pageCount rounds up to whole pages of 5. For example, 11 items give 3 pages. focusSlot 1
        // overrides it to 0 and focusSlot 2 to 7.
        GameCanvas.pageCount = GameCanvas.totalItems / 5 + (GameCanvas.totalItems % 5 == 0 ? 0 : 1);
        if (GameCanvas.focusSlot == 1) {
            GameCanvas.selectedOption = 4;
            Display2.applyLevelSettings(true);
            GameCanvas.pageCount = 0;
        }
        if (GameCanvas.focusSlot == 2) {
            GameCanvas.pageCount = 7;
        }
        GameCanvas.currentKey = null;
        if (GameCanvas.focusSlot == 0) {
            GameCanvas.selectedOption = 0;
            int textId;
            // The unlock table's first record picks the greeting. Text [11] is used while [10] is
            // positive and code [0] is still locked; otherwise text [8] is used.
            if (GameCanvas.unlockTable[10] <= 0 || isCodeUnlocked(GameCanvas.unlockTable[0])) {
                textId = GameCanvas.unlockTable[8];
            } else {
                textId = GameCanvas.unlockTable[11];
            }
            GameCanvas.lastTitleKey = null;
            String name;
            Display2.showMessage((name = GameCanvas.getString2(textId)) == null
                    ? "null" : name);
        }

        if (GameCanvas.focusSlot == 1) {
            GameCanvas.selectedOption = 4;
            int i = 0;
            // This finds the highest of codes 2001..2005 that is unlocked. Since selectedOption is
            // 4, text 797 shows only when 2005 is unlocked, and 792 shows otherwise.
            for (int j = 5; j >= 1; j--) {
                if (isCodeUnlocked(j + 2000)) {
                    i = j;
                    break;
                }
            }
            int textId;
            if (i <= GameCanvas.selectedOption) {
                textId = 788;
            } else {
                textId = 793;
            }
            String name;
            Display2.showMessage((name = 
                    GameCanvas.getString2(textId + GameCanvas.selectedOption)) == null ? "null" : name);
        }
        if (GameCanvas.focusSlot == 2) {
            GameCanvas.selectedOption = 0;
            String name;
            Display2.showMessage((name = 
                    GameCanvas.getString2(738 + GameCanvas.selectedOption)) == null ? "null" : name);
        }
        setViewMode(-1, 0);
        GameCanvas.lastMenuId = -1;
        GameCanvas.cooldown = 0;
    }

    // reads a byte, three shorts and a byte; returns the offset after them
    private static int readRecordHeader(byte[] bytes, int value, short[] types) {
        // This consumes 7 bytes: 1 + 2 + 2 + 2 + 1. Both single bytes are masked to 0..255, and
        // types needs at least 5 slots.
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

    public static void drawAlignedText(String text, int x, int y, int align) {
        int anchor = align & 15;
        int justify;
        int mode;
        // The high nibble chooses the label mode and the low nibble the actor layer. The values
        // 0x20, 0x10 and 0x30 map to 8, 1 and 3, and any other value maps to 4.
        if ((justify = align & 240) == 32) {
            mode = 8;
        } else if (justify == 16) {
            mode = 1;
        } else if (justify == 48) {
            mode = 3;
        } else {
            mode = 4;
        }

        if (!GameCanvas.textEnabled) {
            return;
        }

        GameCanvas.actors[0].setLayer(anchor);
        GameCanvas.actors[0].drawLabel(GameCanvas.graphics, text, x, y, mode);
    }

    public static String getCollectionProgress() {
        int count = 0;
        for (int i = 0; i < 42; i++) {
            // Codes 1000..1041 are counted.
            if (isCodeUnlocked(i + 1000)) {
                count++;
            }
        }
        return new StringBuffer().append(count).append("/").append(22).toString();
    }

    static void setSlotValue(int slot, int value) {
        // Slot shorts start at 406, just past the six start-value bytes at 400..405.
        GameCanvas.writeShort(GameCanvas.buffer, 406 + (slot << 1), (short) value);
    }

    public static int countAvailableEntries() {
        int count = GameListener.pairs.length + 0;
        for (int i = 0; i < GameListener.spawnTable.length; i++) {
            // Every pair counts, plus the spawn rows whose flag [2] is 1.
            if (GameListener.spawnTable[i][2] == 1) {
                count++;
            }
        }
        return count;
    }

    private static void initRound() {
        GameCanvas.playerSfxId = -1;
        Display2.updateLimits();
        GameCanvas.roundResult = 0;
        if (GameCanvas.gameMode == 1) {
            int level;
            // The stored value is scaled by 8/100 and clamped to 0..98. For example, 250 gives
            // 2000 / 100 = 20.
            GameCanvas.levelBase = level = (GameCanvas.unlockList[GameCanvas.levelGroup] << 3) / 100;
            GameCanvas.level = level;
            if (level < 0) {
                GameCanvas.level = 0;
            }
            if (GameCanvas.level > 98) {
                GameCanvas.level = 98;
            }
            GameCanvas.levelBase = GameCanvas.level;
        } else {
            GameCanvas.level = GameCanvas.levelBase = GameCanvas.fadeLevels[GameCanvas.menuChoice];
        }
        if (GameCanvas.currentPhase == 15) {
            GameCanvas.level = GameCanvas.levelBase = GameCanvas.fadeLevels[GameCanvas.menuChoice] 
                    + GameCanvas.randomRange(0, 3);
        }

        // A first run in mode 1 starts at level 0, but levelBase keeps the computed value.
        if (isFirstRun() && GameCanvas.gameMode == 1) {
            GameCanvas.level = 0;
        }
        GameCanvas.displayLevel = GameCanvas.level;
        // fadeLevels needs an entry at menuChoice + 1, because the next entry bounds this choice.
        GameCanvas.maxLevel = GameCanvas.fadeLevels[GameCanvas.menuChoice + 1] - 1;
        GameCanvas.statA = 0;
        GameCanvas.statB = 0;
        GameCanvas.statC = 0;
        GameCanvas.statD = 0;
        GameCanvas.statE = 0;
        GameCanvas.statF = 0;
        GameCanvas.cameraY = 0;
        GameCanvas.failed = false;
        GameCanvas.fadeIn2 = false;
        GameCanvas.fadeOut2 = false;
        GameCanvas.resetFlag = false;
        GameCanvas.isLocked = false;
        GameCanvas.limitValue = 15;

        if (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 4
            || GameCanvas.gameMode == 2 || GameCanvas.gameMode == 5) {
            if (GameCanvas.lastScreen == 27) {
                GameCanvas.lastTickTime = 50000;
                GameCanvas.timeLimit = 50;
            } else {
                GameCanvas.lastTickTime = 50000;
                GameCanvas.timeLimit = 50;
            }
        } else if (GameCanvas.gameMode == 1) {
            GameCanvas.lastTickTime = 50000;
            GameCanvas.timeLimit = 50;
        }

        GameCanvas.pendingLoss = false;
        GameCanvas.score2 = 0;
        GameCanvas.combo = 0;
        GameCanvas.hits = 0;
        GameCanvas.misses = 0;
        GameCanvas.streak = 0;
        GameCanvas.inputReady = true;
        resetSelection(GameCanvas.fadeLevels[3]);
    }

    public static void clearScratch() {
        GameCanvas.slotTimer = 0;
        // keysPressed and keysReleased must both hold at least 19 entries.
        for (int i = 0; i < 19; i++) {
            byte[] pressed = GameCanvas.keysPressed;
            GameCanvas.keysReleased[i] = 0;
            pressed[i] = 0;
        }
    }

    private static short[] loadFrameData(int count, int cmd, int count2,
            int value) {
        return GameCanvas.getFrame(GameCanvas.lastState, count, count2, value,
                GameCanvas.mapB[cmd]);
    }

    public static void checkTriggerAndRestart() {
        if (Store.isOwned(GameCanvas.getStateIcon())) {
            GameCanvas.hasDrawn = true;
            setNextScreen(2);
        }
    }

    public static void processActionButton() {
        if (GameCanvas.needsReset) {
            ObjectPool.startGameSession();
        }
        GameCanvas.update(true, 19);
        notifyItems(19, GameCanvas.animStep2);
        if (GameCanvas.isKeyReleased(1)
                || GameCanvas.isKeyReleased(2)) {
            Display2.playFeedbackSound();
        }
        if (GameCanvas.isKeyReleased(5)
                || GameCanvas.isKeyReleased(18)) {
            // Only the low 28 bits (0x0FFFFFFF) of the item flags are compared, and the top 4 bits
            // are ignored.
            if ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 268435455) == 96) {
                setNextScreen2(90);
                scheduleFrame(25);
            } else if ((GameCanvas.itemFlags[GameCanvas.currentSlot]
                    & 268435455) == 31) {
                GameCanvas.hasDrawn = true;
                setNextScreen(2);
                GameCanvas.gameState2 = 0;
                scheduleFrame(25);
            } else if ((GameCanvas.itemFlags[GameCanvas.currentSlot]
                    & 268435455) == 640) {
                // Item 640 acts only while fire is held. Without it the view mode below is -1.
                if (GameCanvas.firePressed) {
                    GameCanvas.gameMode = 3;
                    GameCanvas.specialEvent = -1;
                    GameCanvas.gameStarted = 5;
                    switchScreen(0);
                    scheduleFrame(25);
                }
            }
        }
        if ((GameCanvas.itemFlags[GameCanvas.currentSlot]
                & 268435455) == 640
            && !GameCanvas.firePressed) {
            setViewMode(-1, -1);
        } else {
            setViewMode(4, -1);
        }
    }

    public static void drawHeaderLabel(int y, int x) {
        int textId = 646 + GameCanvas.textVariant;
        String txt1;
        String txt2;
        GameCanvas.drawText(
                ((txt1 = GameCanvas.getString2(653)) == null ? "null" : txt1)
                    + "" + ((txt2 = GameCanvas.getString2(textId)) == null ? "null" : txt2),
                64, y + 107 - 21, 4113, 103);
    }

    public static void setViewMode(int mode, int id) {
        GameCanvas.pendingLevel = mode;
        GameCanvas.pendingStage = id;
    }

    public static void restoreScreen() {
        GameCanvas.savedScreen = GameCanvas.screenId;
        // Unlike popScreen, this leaves historyIndex one lower. needsReset makes the next update
        // rebuild the screen.
        int i = GameCanvas.frameBuffer[--GameCanvas.historyIndex];
        GameCanvas.screenId = i;
        GameCanvas.needsReset = true;
    }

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

    public static void setNextScreen(int next) {
        GameCanvas.hintTimer = 4;
        GameCanvas.lastScreen = next;
    }

    public static void updateTransition2() {
        if (GameCanvas.findFirstPressed() != -1) {
            GameCanvas.clipLevel = 2;
        }
        if (GameCanvas.needsReset) {
            resetToMenu();
        }
        if (GameCanvas.resetFlag) {
            Display2.clearScreen();
            Display2.resetHud();
            resetToMenu();
            GameCanvas.resetFlag  = (false);
        }
        Display2.tickDisplay();
        int k = GameCanvas.findFirstPressed();
        int t = 0;
        // shuffle states: 0 drop in, 1 swap animation, 2 pick a swap, 3 wait for a choice, 4 delay, 5 reveal
        switch (GameCanvas.shuffleState) {
            case 0:
                // Slots fall 18 per frame. Once slotY + 87 exceeds 80, that is slotY above -7, the
                // slot snaps to -7. For example, -40 becomes -22, then -4, which is clamped to -7.
                for (int j = 0; j < GameCanvas.slotOrder.length; j++) {
                    GameCanvas.slotY[j] += 18;
                    if (GameCanvas.slotY[j] + 87 > 80) {
                        GameCanvas.slotY[j] = -7;
                        GameCanvas.shuffleState = 2;
                    }
                }
                break;
            case 1:
                if (GameCanvas.maxWeapons == 2) {
                    GameCanvas.slideOffset += 60;
                } else if (GameCanvas.maxWeapons == 3) {
                    GameCanvas.slideOffset += 100;
                } else {
                    GameCanvas.slideOffset += 140;
                }
                // With 2 weapons a swap takes 5 frames (300). With 3 it takes 3 frames (300).
                // Otherwise it takes 2 frames (280).
                if (GameCanvas.slideOffset > 255) {
                    GameCanvas.shuffleState = 2;
                    t = GameCanvas.slotOrder[GameCanvas.swapIndices[0]];
                    GameCanvas.slotOrder[GameCanvas.swapIndices[0]] =
                        GameCanvas.slotOrder[GameCanvas.swapIndices[1]];
                    GameCanvas.slotOrder[GameCanvas.swapIndices[1]] = t;
                    // The decrement happens after each swap, so a swapsLeft of n performs n + 1
                    // swaps before the player chooses.
                    if (--GameCanvas.swapsLeft < 0) {
                        GameCanvas.shuffleState = 3;
                    }
                }
                break;
            case 2:
                GameCanvas.swapIndices = randomSample(
                        0, GameCanvas.maxWeapons, GameCanvas.swapIndices.length);
                // Row 0 runs from the first picked slot to the second, with its middle point 65
                // above. Row 1 runs back the other way, with its middle point 65 below.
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
                // Key codes are mapped only when some key is down. Codes 1 to maxWeapons choose a
                // zero-based target slot, and anything else is ignored.
                if (k != -1) {
                    k = Display2.mapKeyCode();
                    if (k > 0 && k <= GameCanvas.maxWeapons) {
                        GameCanvas.targetSlot = k - 1;
                        GameCanvas.shuffleState = 5;
                    }
                }
                break;
            case 4:
                // State 4 counts slideOffset down to 0 and then restarts the drop-in.
                if (--GameCanvas.slideOffset <= 0) {
                    GameCanvas.shuffleState = 0;
                }
                break;
            case 5:
                // The chosen slot and every slot holding targetValue rise 3 per frame. From slotY
                // -7 the test slotY + 87 < 47 first passes on the 12th frame, at -43. The round is
                // won only if the chosen slot holds targetValue.
                for (int j = 0; j < GameCanvas.slotOrder.length; j++) {
                    if (GameCanvas.targetSlot == j
                        || GameCanvas.targetValue == GameCanvas.slotOrder[j]) {
                        GameCanvas.slotY[j] -= 3;
                        if (GameCanvas.slotY[j] + 87 < 47) {
                            if (GameCanvas.slotOrder[GameCanvas.targetSlot] 
                                    == GameCanvas.targetValue) {
                                GameCanvas.roundResult = 1;
                                setNextScreen2(9);
                            } else {
                                GameCanvas.roundResult = -1;
                                setNextScreen2(9);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        // The timeout is checked every frame, whatever the shuffle state.
        if (ObjectPool.checkTimeout()) {
            setNextScreen2(10);
        }
    }

}
