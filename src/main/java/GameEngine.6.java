import java.util.Calendar;
import java.util.TimeZone;

// Part of the GameEngine class: stage and level flow, screen changes, menu input, and the
// drawing of several screens. The members below are declared elsewhere in the class and are
// used here:
//   public static void returnToMainMenu()
//   public static void scheduleFrame(int)
//   public static void setViewMode(int, int)
//   public static void setNextScreen(int)
//   public static void queueAction(int)
//   static void syncRecordStore(boolean)
//   public static int popInt()
//   public static void nextStage()
//   public static void releaseSprite(int, int)
//   private static void writeClockData(int)
//   private static void returnToMenu()
//   private static void returnToMain()
//   private static void resetGameData()
//   private static void initSessionState()
//   public static void setPendingState()
//   static boolean isFirstRun()
//   public static boolean isTimerExpired(int)
//   drawAlignedText(String, int, int, int)
//   replaceFirst(String, String, String)
//   fillColorRect(Graphics, int, int, int, int, int)
//   drawOffsetIcon(int, int, int, boolean)
public final class GameEngine {
    /**
     * Advances goalX up to 5. Once it is 5, no stage is loaded and gameStarted becomes 8.
     */
    public static void advanceStage() {
        if (GameCanvas.goalX < 5) {
            // switch stages
            if (++GameCanvas.goalX > 0) GameCanvas.stageStarted = true;
            // stageIds is read with the incremented goalX. pairTable holds two values per phase,
            // and the first is looked up among the even entries of keyMap groups 0 to 6.
            GameCanvas.currentPhase = GameCanvas.stageIds[GameCanvas.goalX];
            int num = GameCanvas.pairTable[GameCanvas.currentPhase * 2];
            // find the group that holds the stage
            levelSearch: for (int k = 0; k < 7; k++) {
                // If no group matches, levelGroup keeps its previous value.
                for (int i = 0; i < GameCanvas.keyMap[k].length / 2; i++)
                    if (num == GameCanvas.keyMap[k][i * 2]) {
                        GameCanvas.levelGroup = k;
                        break levelSearch;
                    }
            }
            GameCanvas.inputReady = false;
            GameCanvas.gameMode = 1;
            GameCanvas.gameStarted = 7;
            queueAction(0);
        } else {
            GameCanvas.gameStarted = 8;
            queueAction(0);
        }
    }

    public static void updateSelection() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        // entering a new state
        if (GameCanvas.currentLevel != GameCanvas.levelState) {
            GameCanvas.currentLevel = GameCanvas.levelState;
            GameCanvas.clipLevel = 2;
        }
        // setNextScreen2 only records the screen and raises needsReset. The change itself is made
        // here on the following update.
        if (GameCanvas.needsReset) returnToMainMenu();
        // redraw content
        if (GameCanvas.resetFlag) {
            Display2.resetState();
            ObjectPool.setupBoardLayout();
            GameCanvas.resetFlag = false;
        }
        // update timer events
        ObjectPool.decayTimers();
        // show the menu
        if (GameCanvas.levelState == 1) {
            Display2.addElapsed();
            // While lastMenuId stays nonzero, screen 9 is requested again on every update.
            if (GameCanvas.lastMenuId != 0) {
                setNextScreen2(9);
            } else {
                // move the cursor
                if (GameCanvas.isKeyJustPressed(3)
                        && (GameCanvas.cursor % 2 != 0 && GameCanvas.playerSpeed < 7
                                || (GameCanvas.cursor % 3 != 0 && GameCanvas.playerSpeed == 7)
                                        && GameCanvas.cursor != 6)) {
                    scheduleFrame(15);
                    GameCanvas.cursor--;
                }
                // Right moves from an even slot, or from a three-column slot not in the last
                // column.
                if (GameCanvas.isKeyJustPressed(4)
                        && (GameCanvas.cursor % 2 == 0 && GameCanvas.playerSpeed < 7
                                || (GameCanvas.cursor % 3 != 2 && GameCanvas.playerSpeed == 7)
                                        && GameCanvas.cursor != 6)) {
                    scheduleFrame(15);
                    GameCanvas.cursor++;
                }
                // Up moves a whole row: 2 slots in the two-column layout, 3 in the three-column
                // one. From slot 6 it moves back 2, to slot 4.
                if (GameCanvas.isKeyJustPressed(1)) {
                    if (GameCanvas.cursor != 0 && GameCanvas.cursor != 1
                            && GameCanvas.playerSpeed < 7) {
                        scheduleFrame(15);
                        GameCanvas.cursor -= 2;
                    }
                    if (GameCanvas.cursor != 0 && GameCanvas.cursor != 1
                            && GameCanvas.cursor != 2 && GameCanvas.playerSpeed == 7) {
                        scheduleFrame(15);
                        if (GameCanvas.cursor != 6)
                            GameCanvas.cursor -= 3;
                        else
                            GameCanvas.cursor -= 2;
                    }
                }
                // With playerSpeed 4 every slot except 2 and 3 moves 2 down, and with 6 every slot
                // except 4 and 5. With 7, slots other than 3, 5 and 6 move 3 down, except slot 4,
                // which moves 2 to slot 6. Any other playerSpeed never moves down.
                if (GameCanvas.isKeyJustPressed(2)) {
                    if (GameCanvas.cursor != 2 && GameCanvas.cursor != 3
                            && GameCanvas.playerSpeed == 4) {
                        scheduleFrame(15);
                        GameCanvas.cursor += 2;
                    }
                    if (GameCanvas.cursor != 4 && GameCanvas.cursor != 5
                            && GameCanvas.playerSpeed == 6) {
                        scheduleFrame(15);
                        GameCanvas.cursor += 2;
                    }
                    if (GameCanvas.cursor != 3 && GameCanvas.cursor != 5
                            && GameCanvas.cursor != 6 && GameCanvas.playerSpeed == 7) {
                        scheduleFrame(15);
                        if (GameCanvas.cursor != 4)
                            GameCanvas.cursor += 3;
                        else
                            GameCanvas.cursor += 2;
                    }
                }
                // Confirming scores right only when the cursor is on targetIndex. Any other slot
                // counts as a wrong answer.
                if (GameCanvas.isKeyJustPressed(5)
                        || GameCanvas.isKeyJustPressed(11)) {
                    if (GameCanvas.cursor == GameCanvas.targetIndex)
                        GameCanvas.lastMenuId = 1;
                    else
                        GameCanvas.lastMenuId = -1;
                }
            }
        }
        // on timeout switch to screen 10
        if (ObjectPool.checkTimeout()) setNextScreen2(10);
    }

    public static void updateTransition() {
        // freezeFrames selects the phase: 0 slides the title out, 2 slides it in, and any other
        // value shows it and waits for key 5.
        if (GameCanvas.freezeFrames == 0) {
            // slide the title out
            if ((GameCanvas.idleLimit -= 32) <= 0) {
                GameCanvas.startScreen(GameCanvas.lastTitleKey, 0, 0, GameCanvas.titleX,
                        GameCanvas.titleY - 10, GameCanvas.titleSize, GameCanvas.titleHeight,
                        0, 5);
                GameCanvas.idleLimit = 0;
                GameCanvas.freezeFrames = 1;
            }
        } else if (GameCanvas.freezeFrames == 2) {
            // slide the title in
            if ((GameCanvas.idleLimit += 32) >= 50) {
                GameCanvas.idleLimit = 50;
                GameCanvas.lastTitleKey = null;
                // isFirstRun is checked only for 98. Otherwise 98 falls to the last branch and
                // goes to screen 2.
                if (98 == GameCanvas.nextScreenId && isFirstRun()) {
                    GameCanvas.elapsedMinutes = ObjectPool.getElapsedMinutes();
                    initSessionState();
                    advanceStage();
                } else if (967 == GameCanvas.nextScreenId) {
                    setNextScreen(60);
                } else if (361 == GameCanvas.nextScreenId
                        || (GameCanvas.nextScreenId >= 700 && GameCanvas.nextScreenId <= 797)) {
                    setPendingState();
                } else if (994 == GameCanvas.nextScreenId) {
                    resetGameData();
                    Display2.resetGame();
                    GameCanvas.progressLevel = 0;
                    Display2.showMessage(97, false);
                    syncRecordStore(true);
                } else if (-1 == GameCanvas.nextScreenId) {
                    // Each pass with -1 shows messageB and uses up one of messagesLeft. At 0 it
                    // goes to screen 2.
                    if (GameCanvas.messagesLeft > 0) {
                        GameCanvas.setTitle(GameCanvas.messageB, false);
                        GameCanvas.messagesLeft--;
                    } else {
                        setNextScreen(2);
                    }
                } else if (GameCanvas.nextScreenId == 988) {
                    GameCanvas.isConnected = true;
                    setNextScreen2(75);
                } else {
                    setNextScreen(2);
                }
            }
        } else {
            if (GameCanvas.showHint) popInt();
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
                scheduleFrame(25);
                GameCanvas.freezeFrames = 2;
                GameCanvas.stepTimeMillis = System.currentTimeMillis();
            }
        }
    }

    /**
     * Returns the zero-based position, counted over all keyMap groups in order, of the first pair
     * whose second value is targetId. For example, groups of 3 and 2 pairs with the match in the
     * second pair of group 1 give 4. In gameMode 2 only the last group can match. With no match it
     * returns the total pair count minus 1, and it returns -1 for an empty map.
     */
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

    public static boolean recordDailyStats() {
        GameCanvas.lastKey = 0;
        int[] result = GameCanvas.findMaxDigits();
        // lastKey is cleared first, so it stays 0 when the result is rejected and nothing is
        // written.
        if (result[0] > 1) return false;
        GameCanvas.lastKey = result[1];

        byte existingEntries = GameCanvas.readByte(GameCanvas.buffer, 1164);
        // Byte arithmetic wraps, so 127 plus one is stored as -128.
        GameCanvas.writeByte(GameCanvas.buffer, 1164,
                (byte) (existingEntries + 1));
        writeClockData(1);

        Calendar calendar;
        short year = (short) (calendar =
                Calendar.getInstance(TimeZone.getDefault())).get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to store months 1 to 12.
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
        // The counter runs from 1 to 8. Only the call that brings it to 8 builds the summary. The
        // next call finds 8, resets it to 0 and counts 1 again, so a summary comes on every eighth
        // call that gets this far.
        if (++GameCanvas.buffer[1444] >= 8) {
            int[][] items = new int[5][2];
            for (int k = 0; k < 5; k++) items[k][0] = 0;
            // Counts how often each value 0 to 4 occurs among the 8 stored keys. Other values are
            // not counted, and a value never seen keeps 0 in items[v][1].
            for (int k = 0; k < 8; k++)
                for (int v = 0; v < 5; v++)
                    if (GameCanvas.buffer[1424 + k] == v) {
                        items[v][0]++;
                        items[v][1] = v;
                    }
            // Bubble sort by count, highest first. Each count is swapped together with its value,
            // so the pairs stay matched. The strict comparison keeps the lower value first on a
            // tie.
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
            // When a second value also occurs, the result is the index of the edgePairs row
            // holding both values in either order, plus 5. Otherwise it is the most frequent value
            // alone. If no key is in 0 to 4, every count is 0 and the result is 0.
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
            int bestIdx = bestResult;
            short sYear =
                    (short) (calendar =
                            Calendar.getInstance(TimeZone.getDefault()))
                            .get(Calendar.YEAR);
            int sMonth = calendar.get(Calendar.MONTH) + 1;
            int sDay = calendar.get(Calendar.DATE);
            GameCanvas.writeShort(GameCanvas.buffer, 1446, sYear);
            GameCanvas.buffer[1448] = (byte) sMonth;
            GameCanvas.buffer[1449] = (byte) sDay;
            // Stored with 10 added. For example, a single most frequent value 2 is written as 12,
            // and edgePairs row 1 as 16.
            GameCanvas.buffer[1445] = (byte) (bestIdx + 10);
        }

        syncRecordStore(true);
        return true;
    }

    public static void drawCaption(boolean caption, int labelNumber) {
        // Screen 58 takes the screen-11 caption when the history entry before the current one is
        // 11, which needs historyIndex of at least 1.
        if (GameCanvas.screenId == 85 || GameCanvas.screenId == 11
                || (GameCanvas.screenId == 58
                        && GameCanvas.frameBuffer[GameCanvas.historyIndex - 1] == 11)) {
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
            drawAlignedText(GameCanvas.subtitle, 100, 2, 4112);
        }
        if (labelNumber != -1) {
            String str;
            // A missing string is shown as the text "null".
            String string = (str = GameCanvas.getString2(labelNumber)) == null ? "null" : str;
            // Label 31 shows string 602 with [D], [M] and [Y] replaced by today's date. Day and
            // month are padded to two digits, so 5 March gives "05" and "03"; the year is used as
            // is.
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
                        (str2 = GameCanvas.getString2(602)) == null ? "null" : str2, "[D]",
                        string4), "[M]", string3), "[Y]", string2);
            }
            drawAlignedText(string, 12, 2, 4096);
        }
    }

    static void drawScrollLayer() {
        if (GameCanvas.isFlipped) {
            if (GameCanvas.scrollRow < 0) {
                int[] items = GameCanvas.itemFlags;
                int foo = GameCanvas.lastState;
                int bar = GameCanvas.currentSlot;
                int size = GameCanvas.slotCount;
                for (int k = 0; k < size; k++) {
                    // Items sit at even mapA entries. The events row of the odd entry after each
                    // one gives the frame override: column 10 for the current slot, column 11 for
                    // an item whose top flag bit is set.
                    if (GameCanvas.mapA[k * 2] != null) {
                        short foobar = -1;
                        if (bar == k)
                            foobar =
                                    GameCanvas.events[foo][(k * 2) + 1][10];
                        else if ((items[k] & Integer.MIN_VALUE) == Integer.MIN_VALUE)
                            foobar = GameCanvas.events[foo][(k * 2) + 1][11];
                        // A copy is drawn so the override at index 8 leaves mapA unchanged. Each
                        // entry needs at least 9 values.
                        short[] aa = new short[GameCanvas.mapA[k * 2].length];
                        for (int i = 0; i < aa.length; i++)
                            aa[i] = GameCanvas.mapA[k * 2][i];
                        if (foobar > -1) aa[8] = foobar;
                        GameCanvas.drawObject(foo, aa, 0, 0, true);
                    }
                }
            }
        } else {
            int foo = GameCanvas.lastState;
            int bar = GameCanvas.scrollRow;
            int validLength = GameCanvas.slotCount;
            int offset = GameCanvas.itemOffset;
            int limitLength = GameCanvas.visibleCount;
            short step1 =
                    GameCanvas.events[foo][bar][9];
            short step2 =
                    GameCanvas.events[foo][bar][10];
            // Shows up to visibleCount items, starting at itemOffset and wrapping by slotCount.
            // All are shifted up by offset times (step1 + step2); offset 2 with steps 10 and 4
            // moves them up 28.
            for (int k = 0; k < Math.min(validLength, limitLength); k++)
                GameCanvas.moveObject(foo, GameCanvas.mapA[(offset + k) % validLength],
                        0, -(offset * (step1 + step2)));
            // The two entries after the items are drawn only when the list is longer than the
            // view. The first is skipped when itemOffset is 0, the second when itemOffset is at
            // its largest, slotCount - visibleCount.
            if (validLength > limitLength) {
                if (GameCanvas.itemOffset != 0)
                    GameCanvas.moveObject(foo, GameCanvas.mapA[validLength], 0, 0);
                if (GameCanvas.itemOffset != (GameCanvas.slotCount - GameCanvas.visibleCount))
                    GameCanvas.moveObject(foo, GameCanvas.mapA[validLength + 1], 0, 0);
            }
        }
    }

    /**
     * hasDrawn is cleared for the drawText call and set again after it. The returned width is
     * textWidth as it stands afterwards.
     */
    public static int drawTextWidth(String text, int x, int y) {
        GameCanvas.hasDrawn = false;
        GameCanvas.drawText(text, 0, 0, x, y);
        GameCanvas.hasDrawn = true;
        return GameCanvas.textWidth;
    }

    /**
     * Two palette colours per id, so id 3 uses entries 6 and 7, filled over the full 128 by 160
     * area.
     */
    public static void drawIcon(int id) {
        GameCanvas.fillGradient(GameCanvas.graphics, 0, 0, 128, 160,
                15, GameCanvas.paletteColors[id << 1],
                GameCanvas.paletteColors[(id << 1) + 1], 0);
    }

    public static void drawNameEntry() {
        nextStage();
        Display2.showVersion(106);
        GameCanvas.actors[9].setFrame(0);
        GameCanvas.actors[9].drawPart(GameCanvas.graphics, 6, 64, 15, 0, 0, 0);
        // Each name letter gets its own 10-pixel cell, the first centred at x 39.
        for (int k = 0; k < GameCanvas.subtitle.length(); k++)
            drawAlignedText(new StringBuffer().append("")
                    .append(GameCanvas.subtitle.charAt(k)).toString(),
                    34 + (k * 10) + 5, 17, 4112);
        // The caret follows the last letter: with 3 letters it sits at 34 + 30 + 7 = 71. From 6
        // letters on it is placed one cell back, at 91 for 6 letters.
        Display2.scheduleEvent(4, 4,
                GameCanvas.historyDepth[GameCanvas.historyIndex],
                34 + ((GameCanvas.subtitle.length() >= 6) ? (GameCanvas.subtitle
                        .length() - 1) : GameCanvas.subtitle.length()) * 10 + 5 + 2,
                25);
        for (int i = 0; i < GameCanvas.rowCount; i++) {
            int length = GameCanvas.letterRows[i].length;
            for (int v = 0; v < length; v++) {
                char c = GameCanvas.letterRows[i][v];
                // Cells are spaced one pixel more than cellWidth and cellHeight, with rows
                // starting at y 32.
                int xx = GameCanvas.gridX + v * (GameCanvas.cellWidth + 1);
                int yy = 32 + i * (GameCanvas.cellHeight + 1);
                if (i == GameCanvas.selectedRow && v == GameCanvas.selectedCol)
                    GameCanvas.actors[31].drawPart(GameCanvas.graphics, 1, xx, yy, 0, 0,
                            0);
                else
                    GameCanvas.actors[31].drawPart(GameCanvas.graphics, 4, xx, yy, 0, 0,
                            0);
                drawAlignedText(new StringBuffer()
                        .append("").append(c).toString(),
                        xx + (GameCanvas.cellWidth >> 1), yy + 2, 4113);
                // After the last letter of the last row, an extra two-part element is drawn at
                // cursorX. It counts as selected when selectedCol equals the row length, one past
                // the last letter.
                if (i == GameCanvas.rowCount - 1 && v == length - 1) {
                    if (i == GameCanvas.selectedRow && GameCanvas.selectedCol == length) {
                        GameCanvas.actors[31].drawPart(GameCanvas.graphics, 3,
                                GameCanvas.cursorX, yy, 0, 0, 0);
                        GameCanvas.actors[31].drawPart(GameCanvas.graphics, 9,
                                GameCanvas.cursorX + GameCanvas.cursorW,
                                yy + GameCanvas.cursorH, 0, 0, 0);
                    } else {
                        GameCanvas.actors[31].drawPart(GameCanvas.graphics, 6,
                                GameCanvas.cursorX, yy, 0, 0, 0);
                        GameCanvas.actors[31].drawPart(GameCanvas.graphics, 8,
                                GameCanvas.cursorX + GameCanvas.cursorW,
                                yy + GameCanvas.cursorH, 0, 0, 0);
                    }
                }
            }
        }
        Display2.updateDialogText();
    }

    public static void resetState() {
        GameCanvas.clipLevel = 2;
        if (GameCanvas.fadeIn2) releaseSprite(0, 45);
        setViewMode(25, -1);
        GameCanvas.needsReset = false;
    }

    /**
     * Picks len distinct values from 0 to endIdx - 1, retrying until an unused one is drawn; taken
     * values are marked -1. len must not exceed endIdx, or the retry loop never ends.
     */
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

    public static void updateGameplay() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        if (GameCanvas.currentLevel != GameCanvas.levelState) {
            GameCanvas.currentLevel = GameCanvas.levelState;
            GameCanvas.clipLevel = 2;
        }
        if (GameCanvas.needsReset) returnToMenu();
        if (GameCanvas.resetFlag) {
            Display2.resetState();
            Display2.setupLevel();
            returnToMenu();
            GameCanvas.resetFlag = false;
        }
        ObjectPool.decayTimers();
        // Input is ignored until timer 1 expires, and startTime is then cleared.
        if (GameCanvas.levelState == 0 && isTimerExpired(1)) {
            GameCanvas.levelState = 1;
            GameCanvas.startTime = 0L;
        }
        if (GameCanvas.levelState == 1) {
            // The board has three columns, and the cursor moves only left, right or down. Sideways
            // it never enters a tile already used (value -1). Down is blocked from slots 6 and 7,
            // or from 9 and 10 when menuIndex is 2 or more. isDemo marks that the cursor moved
            // this frame.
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
                    // Direction of the step: 3 for a step left, 1 for right, 2 for a step down.
                    if (GameCanvas.lastSlot - GameCanvas.chosenSlot == 1)
                        GameCanvas.moveDirection = 3;
                    else if ((GameCanvas.lastSlot - GameCanvas.chosenSlot) == -1)
                        GameCanvas.moveDirection = 1;
                    else if ((GameCanvas.lastSlot - GameCanvas.chosenSlot) == GameCanvas.columns)
                        GameCanvas.moveDirection = 0;
                    else
                        GameCanvas.moveDirection = 2;
                    GameCanvas.lastSlot = GameCanvas.chosenSlot;
                    // The last tile is never applied or cleared. Its value is the target the
                    // accumulator must equal at the end.
                    if (GameCanvas.chosenSlot != GameCanvas.tileValues.length - 1) {
                        GameCanvas.accumulator = Display2.applyOperator(GameCanvas.accumulator,
                            GameCanvas.tileOps[GameCanvas.chosenSlot],
                            GameCanvas.tileValues[GameCanvas.chosenSlot]);
                        // A used tile becomes -1, which blocks sideways moves back onto it and
                        // fails the greater-than-0 test.
                        GameCanvas.tileValues[GameCanvas.chosenSlot] = -1;
                    }
                    GameCanvas.sceneB.play(5 + GameCanvas.moveDirection, 1);
                }
            }
            // The round ends when sequenceIndex reaches the last tile index. It is won only if the
            // accumulator equals that tile's value.
            if (GameCanvas.sequenceIndex == GameCanvas.tileOps.length - 1) {
                if (GameCanvas.accumulator == GameCanvas.tileValues[GameCanvas.tileOps.length - 1]) {
                    GameCanvas.lastMenuId = 1;
                    setNextScreen2(9);
                } else {
                    GameCanvas.lastMenuId = -1;
                    setNextScreen2(9);
                }
            }
            // Lost early in two cases. With menuIndex up to 1: sequenceIndex is 6, tile 7 is
            // already used, and the cursor is not on 7. With menuIndex 2: the same test with 9 and
            // 10.
            if ((GameCanvas.menuIndex <= 1
                    && GameCanvas.sequenceIndex == 6 && GameCanvas.tileValues[7] < 0 && GameCanvas.cursor != 7)
                    || (GameCanvas.menuIndex == 2
                            && GameCanvas.sequenceIndex == 9 && GameCanvas.tileValues[10] < 0 && GameCanvas.cursor != 10)) {
                GameCanvas.lastMenuId = -1;
                setNextScreen2(9);
            }
            if (ObjectPool.checkTimeout()) setNextScreen2(10);
        }
        GameCanvas.saveStore.update(GameCanvas.animStep2);
        GameCanvas.sceneB.update(GameCanvas.animStep2);
    }

    public static void drawFrame(int fillColor) {
        fillColorRect(GameCanvas.graphics, 0, 0, 128, 160,
                fillColor);
    }

    /**
     * Returns the pair index, not the array index, of the first pair in group kind whose second
     * value is sym, or -1.
     */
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
        if (GameCanvas.needsReset) returnToMain();
        // on timeout switch to screen 10
        if (ObjectPool.checkTimeout()) setNextScreen2(10);
        Display2.addElapsed();
        // redraw content
        if (GameCanvas.resetFlag) {
            Display2.resetState();
            Display2.setupRound();
            GameCanvas.resetFlag = false;
        }
        // check if key pressed
        if (GameCanvas.findFirstPressed() != -1
                && Display2.mapKeyCode() >= 0
                && Display2.mapKeyCode() < GameCanvas.tileTable.length) {
            int keyIndex = Display2.mapKeyCode();
            // The first item can be any valid key. After that, only an item for which
            // hasMatchingItem holds is accepted.
            if (GameCanvas.currentSound == -1
                    || Display2.hasMatchingItem(keyIndex)) {
                int current = GameCanvas.currentSound;
                int target = keyIndex;
                int source = current;
                // mark the pressed item, and the links between it and the current one
                if (current == -1) {
                    GameCanvas.tileTable[target][3] = 1;
                } else {
                    GameCanvas.tileTable[target][3] = 1;
                    // Each tileTable row holds a marked flag at 3, five link ids at 4 to 8, and
                    // their marked flags at 9 to 13. A link is marked from whichever end points at
                    // the other item.
                    for (int k = 0; k < 5; k++) {
                        if (ObjectPool.findItemIndex(GameCanvas.tileTable[source][k + 4]) == target)
                            GameCanvas.tileTable[source][k + 9] = 1;
                        if (ObjectPool.findItemIndex(GameCanvas.tileTable[target][k + 4]) == source)
                            GameCanvas.tileTable[target][k + 9] = 1;
                    }
                }
                GameCanvas.currentSound = target;
                GameCanvas.pulse = 80;
                GameCanvas.hasFocus = true;
                GameCanvas.isDragging = false;
            }
        }
        // pulse between 80 and 120
        if (GameCanvas.pulse >= 120) {
            GameCanvas.hasFocus = false;
            GameCanvas.isDragging = true;
        } else if (GameCanvas.pulse <= 80) {
            GameCanvas.hasFocus = true;
            GameCanvas.isDragging = false;
        }
        // At 5 per frame, one sweep between 80 and 120 takes 8 frames.
        if (GameCanvas.hasFocus)
            GameCanvas.pulse += 5;
        else if (GameCanvas.isDragging) GameCanvas.pulse -= 5;
        // check if there are no more moves possible
        boolean win = false;
        if (GameCanvas.currentSound != -1) {
            win = true;
            for (int k = 0; k < 5; k++) {
                int idx = ObjectPool.findItemIndex(GameCanvas.tileTable[GameCanvas.currentSound][k + 4]);
                if (idx != -1
                        && Display2.hasMatchingItem(idx)) {
                    win = false;
                    break;
                }
            }
        }
        // won only if every link has been marked
        if (win) {
            boolean isWin = true;
            // Unused links are -1 and need no mark.
            search: for (int i = 0; i < GameCanvas.tileTable.length; i++) {
                for (int v = 0; v < 5; v++)
                    if (GameCanvas.tileTable[i][v + 4] != -1
                            && GameCanvas.tileTable[i][v + 9] != 1) {
                        isWin = false;
                        break search;
                    }
            }
            if (isWin)
                GameCanvas.lastMenuId = 1;
            else
                GameCanvas.lastMenuId = -1;
        }
        // Any result of 1 or -1, including one set before this update, leads to screen 9, with
        // animStep 2 for a win and 3 for a loss.
        if (GameCanvas.lastMenuId == 1 || GameCanvas.lastMenuId == -1) {
            setNextScreen2(9);
            GameCanvas.animStep = GameCanvas.lastMenuId == 1 ? 2 : 3;
            GameCanvas.levelState = 3;
            GameCanvas.waitCounter = 0;
        }
    }

    public static void setNextScreen2(int screenNumber) {
        GameCanvas.hintTimer = 2;
        GameCanvas.lastScreen = screenNumber;
        // fadeIn is decided only when entering screen 10 from a different screen, and is true
        // after screens 12, 25 or 33. Going from 10 to 10 leaves it unchanged.
        if (10 == GameCanvas.lastScreen) {
            if (GameCanvas.prevScreenId != 10) GameCanvas.fadeIn = false;
            if (GameCanvas.prevScreenId != 10)
                GameCanvas.fadeIn = GameCanvas.prevScreenId == 12
                        || GameCanvas.prevScreenId == 25
                        || GameCanvas.prevScreenId == 33;
        }
        GameCanvas.needsReset = true;
    }

    /**
     * Icons are spaced baseOffset + gap apart. With c set, every slot is drawn as actor 70 part 8,
     * except hiddenIndex when wasLoaded holds; with c clear, every icon is shown.
     */
    public static void drawItemGrid(boolean c, int y) {
        for (int k = 0; k < GameCanvas.iconCount; k++) {
            int x = GameCanvas.originX + (GameCanvas.baseOffset + GameCanvas.gap) * k;
            int yy = y + 50;
            if (!c
                    || (GameCanvas.wasLoaded && k == GameCanvas.hiddenIndex))
                drawOffsetIcon(GameCanvas.iconIds[k], x, yy, false);
            else
                GameCanvas.actors[70].drawPart(GameCanvas.graphics, 8, x, yy, 0, 0, 0);
        }
    }
}
