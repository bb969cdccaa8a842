import java.util.Calendar;
import java.util.TimeZone;

public final class GameEngine {

    public static String buildLabel(String text) {
        text = GameEngine.replaceFirst(text, GameCanvas.names[0], GameCanvas.subtitle);
        // This finds the index of the smallest unlockList value, and ties keep the first. With an
        // empty list minIdx stays -1 and string 59 is used below.
        int minVal = Integer.MAX_VALUE;
        int minIdx = -1;
        for (int i = 0; i < GameCanvas.unlockList.length; i++) {
            if (minVal > GameCanvas.unlockList[i]) {
                minVal = GameCanvas.unlockList[i];
                minIdx = i;
            }
        }
        byte myScore = GameCanvas.buffer[808];
        byte oppScore = GameCanvas.buffer[809];
        String s;
        // Each placeholder is replaced only at its first occurrence. A missing string is inserted
        // as the literal "null".
        text = GameEngine.replaceFirst(text, GameCanvas.names[1], (s = GameCanvas.getString2(minIdx + 60)) == null ? "null" : s);
        // The score bytes are signed and index indexMap directly, so they must be non-negative and
        // within its length.
        text = GameEngine.replaceFirst(text, GameCanvas.names[2], (s = GameCanvas.getString2(GameListener.indexMap[myScore])) == null ? "null" : s);
        text = GameEngine.replaceFirst(text, GameCanvas.names[3], (s = GameCanvas.getString2(GameListener.indexMap[oppScore])) == null ? "null" : s);
        return text;
    }

    public static void drawTeamSelect() {
        GameEngine.redrawEntries(3);
        for (int i = 0; i < 3; i++) {
            // The three cells are 42 px apart and all shifted left by gameState2.
            GameCanvas.drawSprite(15, 2, 2 + 42 * (i % 3) - GameCanvas.gameState2, 30);
            if (GameCanvas.screenId == 91) {
                // Subtraction binds tighter than >>, so this is (37 - width) / 2 rounded down. A
                // 21 px frame gets offset 8.
                int offsetX = 37 - GameCanvas.actors[30].frameWidth(i + 42) >> 1;
                int offsetY = 30 - GameCanvas.actors[30].frameHeight(i + 42) >> 1;
                GameCanvas.drawSprite(30, i + 42, 3 + 42 * (i % 3) + offsetX - GameCanvas.gameState2, offsetY + 30);
                String text = i == 0 ? ObjectPool.getProgressText()
                        : i == 1 ? GameEngine.versionBanner() : GameEngine.getCollectionProgress();
                GameEngine.drawAlignedText(text, 2 + 42 * (i % 3) + 20 - GameCanvas.gameState2, 56, 16);
            }
            if (GameCanvas.screenId == 90) {
                int offsetX = 37 - GameCanvas.actors[30].frameWidth(i + 45) >> 1;
                int offsetY = 30 - GameCanvas.actors[30].frameHeight(i + 45) >> 1;
                GameCanvas.drawSprite(30, i + 45, 2 + 42 * (i % 3) + offsetX - GameCanvas.gameState2, offsetY + 30);
                String label;
                String s;
                if (i == 0) label = (s = GameCanvas.getString2(830)) == null ? "null" : s;
                else if (i == 1) label = (s = GameCanvas.getString2(831)) == null ? "null" : s;
                else label = (s = GameCanvas.getString2(832)) == null ? "null" : s;
                GameEngine.drawAlignedText(label, 2 + 42 * (i % 3) + 20 - GameCanvas.gameState2, 56, 16);
            }
            if (i == GameCanvas.currentSlot) {
                // 16777215 is 0xFFFFFF (white). The two nested rectangles give a 2 px outline
                // around the selected cell.
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawRect(2 + 42 * (i % 3) - GameCanvas.gameState2 - 1, 30, 40, 36);
                GameCanvas.graphics.drawRect(2 + 42 * (i % 3) - GameCanvas.gameState2 - 1 + 1, 31, 38, 34);
            }
        }
        if (GameCanvas.screenId == 90) GameEngine.drawLabelById(true, 663);
        if (GameCanvas.screenId == 91) GameEngine.drawLabelById(true, 662);
        GameCanvas.drawHudIcon(false, 0, 20);
        GameEngine.refreshScreen();
        GameCanvas.moved = false;
    }

    private static void resetToMenu() {
        GameCanvas.clipLevel = 2;
        if (GameCanvas.fadeIn2) GameEngine.releaseSprite(0, 45);
        GameEngine.setViewMode(25, -1);
        GameCanvas.needsReset = false;
    }

    public static void handleMenuInput() {
        GameCanvas.updateScroll(GameCanvas.animStep2);
        if (GameCanvas.findFirstReleased() == 5) {
            // Presses are ignored until menuAnimDone reaches 2 and more than two animation frames
            // have passed.
            if (GameCanvas.currentMenuState == 0 && GameCanvas.menuAnimDone >= 2 && GameCanvas.animFrames > 2) {
                GameCanvas.showTextById(GameCanvas.menuItemId, 0, 40, 57, 72, 45, 0, 5);
                GameCanvas.currentMenuState = GameCanvas.stateGame;
                GameEngine.scheduleFrame(25);
            } else if (GameCanvas.currentMenuState == GameCanvas.stateTitle && GameCanvas.menuAnimDone >= 2 && GameCanvas.animFrames > 2) {
                GameCanvas.sessionMinutes = ObjectPool.getElapsedMinutes();
                GameEngine.initSessionState();
                GameEngine.advanceStage();
                GameEngine.scheduleFrame(25);
            } else if (GameCanvas.currentMenuState == GameCanvas.stateGame && GameCanvas.menuAnimDone >= 2 && GameCanvas.animFrames > 2) {
                GameCanvas.currentMenuState = GameCanvas.stateTitle;
                GameCanvas.needsReset = true;
                GameCanvas.showTextById(115, 0, 40, 57, 72, 45, 0, 5);
                GameEngine.scheduleFrame(25);
            }
        }
        if (GameCanvas.currentMenuState == GameCanvas.stateGame) {
            GameCanvas.frameTicks++;
            // stepPattern is indexed relative to menuItemId 117 plus one, so menuItemId must be at
            // least 116.
            GameCanvas.selectedOption = GameCanvas.stepPattern[GameCanvas.menuItemId - 117 + 1] == 0 ? GameCanvas.softKeyIcons : GameCanvas.itemIds;
            GameEngine.moveSelection();
            GameCanvas.prevIndex = GameCanvas.savedOrientation;
        }
    }

    private static int countMatches(int value, int[] arr) {
        int teamSize = 9;
        int count = 0;
        // Only the first nine entries are counted, so arr must hold at least nine.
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
        if (GameCanvas.fadeIn2) GameEngine.releaseSprite(0, 45);
        GameEngine.setViewMode(25, -1);
    }

    /**
     * Only the first occurrence of target is replaced, and text comes back unchanged when target
     * is absent. An empty target puts the replacement at the start.
     */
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
        if (GameCanvas.focusSlot == 1) {
            GameEngine.drawIcon(0);
            GameEngine.redrawEntries(18);
        } else {
            GameEngine.drawIcon(0);
        }
        GameCanvas.moved = false;
        switch (GameCanvas.focusSlot) {
            case 0:
                int clipOriginX = GameCanvas.getClipX(GameCanvas.graphics);
                int clipOriginY = GameCanvas.getClipY(GameCanvas.graphics);
                int clipW = GameCanvas.getClipWidth(GameCanvas.graphics);
                int clipH = GameCanvas.getClipHeight(GameCanvas.graphics);
                // Pages hold five entries and entryIndex is 1-based. The second test stops a short
                // last page at entryCount.
                for (int row = 0; row < 5 && (GameCanvas.entryIndex - 1) * 5 + row < GameCanvas.entryCount; row++) {
                    // Each entry takes 12 shorts in entryData: [0] is its unlock code, [7] its
                    // name string and [10] a hint string shown while it is locked.
                    int idx = ((GameCanvas.entryIndex - 1) * 5 + row) * 12;
                    boolean unlocked = GameEngine.isCodeUnlocked(GameCanvas.entryData[idx]);
                    int lockedHintId = GameCanvas.entryData[idx + 10];
                    if (row == GameCanvas.selectedIndex) GameEngine.renderLayer(30, 6, 3, -20 + (row << 4), 0);
                    if (!unlocked && lockedHintId > 0) {
                        GameEngine.renderLayer(30, 14, 3, -20 + (row << 4), 1);
                        String hint;
                        GameEngine.drawAlignedText((hint = GameCanvas.getString2(lockedHintId)) == null ? "null" : hint, 19, 20 + (row << 4), 1);
                    } else {
                        GameEngine.renderLayer(30, unlocked ? 12 : 13, 3, -20 + (row << 4), unlocked ? 0 : 1);
                        String text;
                        String s;
                        text = unlocked
                                ? ((s = GameCanvas.getString2(GameCanvas.entryData[idx + 7])) == null ? "null" : s)
                                : ((s = GameCanvas.getString2(105)) == null ? "null" : s);
                        int textW = Display2.measureText(text, 0);
                        int scrollOffX = 0;
                        // Text wider than the row scrolls horizontally inside a clip
                        if (textW > 94) {
                            GameCanvas.setClipRect(GameCanvas.graphics, 19, 20 + (row << 4) - 50, 94, 116);
                            // The offset runs from 94 down to -textW + 1 and then wraps, so the
                            // text enters at the right edge and leaves at the left. With textW =
                            // 106 the cycle is 200 frames.
                            scrollOffX = (int) (94L - GameCanvas.frameCounter % ((long)(textW + 94)));
                        }
                        GameEngine.drawAlignedText(text, scrollOffX + 19, 20 + (row << 4), 1);
                        // The clip is restored after every row, scrolled or not, so later rows and
                        // the page arrows draw unclipped.
                        GameCanvas.setClipRect(GameCanvas.graphics, clipOriginX, clipOriginY, clipW, clipH);
                    }
                }
                if (GameCanvas.arrowCount > 0) {
                    Display2.drawCellIcon(12, 6, GameCanvas.historyDepth[GameCanvas.historyIndex], 37, 89);
                    Display2.drawCellIcon(12, 7, GameCanvas.historyDepth[GameCanvas.historyIndex], 64, 89);
                    GameEngine.drawAlignedText(GameEngine.getPageFraction(), 64, 97, 17);
                }
                break;
            case 1:
                String attr;
                attr = (attr = GameCanvas.getString2(783 + GameCanvas.selectedIndex)) == null ? "null" : attr;
                GameEngine.drawAlignedText(attr, 64, 90, 16);
                break;
            case 2:
                int itemWidth = GameCanvas.actors[15].frameWidth(0);
                int rows = GameCanvas.spriteOffsets[GameCanvas.entryIndex - 1].length;
                for (int slot = 0; slot < rows; slot++) {
                    // charIndex also indexes the date tables below, which sit back to back: years
                    // at 1216-1299, months at 1300-1341 and days from 1342. It must therefore stay
                    // below 42.
                    int charIndex = (GameCanvas.entryIndex - 1) * 3 + slot;
                    // A page with at most three items is a single row and is pushed 19 px down.
                    // Otherwise rows are 39 px apart.
                    int frameIdx = 15 + 39 * (slot / 3) + (rows <= 3 ? 19 : 0);
                    // Item unlock codes are the item index plus 1000, checked against the same
                    // list as list entries.
                    boolean unlocked = GameEngine.isCodeUnlocked(charIndex + 1000);
                    GameEngine.renderLayer(15, unlocked ? 0 : 24, 2 + 42 * (slot % 3) - GameCanvas.gameState2, frameIdx, unlocked ? 0 : 7);
                    if (charIndex == GameCanvas.selectedIndex)
                        GameEngine.renderLayer(30, 15, 2 + 42 * (slot % 3) - GameCanvas.gameState2, frameIdx, 0);
                    else
                        GameEngine.renderLayer(30, 4, 2 + 42 * (slot % 3) - GameCanvas.gameState2, frameIdx, 0);
                    int frmDX = itemWidth - GameCanvas.actors[GameCanvas.spriteFrames[GameCanvas.entryIndex - 1]].frameWidth(slot) >> 1;
                    int frmDY = 42 - GameCanvas.actors[GameCanvas.spriteFrames[GameCanvas.entryIndex - 1]].frameHeight(slot) >> 1;
                    GameEngine.renderLayer(GameCanvas.spriteFrames[GameCanvas.entryIndex - 1], slot, 2 + 42 * (slot % 3) + frmDX - GameCanvas.gameState2 - 1, frameIdx + frmDY - 3, unlocked ? 0 : 1);
                    if (unlocked) {
                        // The date shows as M/D/YY. The year is stored as a full short and cut to
                        // two digits here, and the month is stored 0-based.
                        int year = GameCanvas.readShort(GameCanvas.buffer, 1216 + (charIndex << 1)) % 100;
                        int month = GameCanvas.readByte(GameCanvas.buffer, charIndex + 1300) + 1;
                        byte day = GameCanvas.readByte(GameCanvas.buffer, charIndex + 1342);
                        if (GameCanvas.entryIndex == 7)
                            GameEngine.drawAlignedText(new StringBuffer().append(month).append("/").append(day).append("/").append(year).toString(), 2 + 42 * (slot % 3) + 19 - GameCanvas.gameState2, 15 + 39 * (slot / 3) + 20 - 18, 16);
                        else
                            GameEngine.drawAlignedText(new StringBuffer().append(month).append("/").append(day).append("/").append(year).toString(), 2 + 42 * (slot % 3) + 19 - GameCanvas.gameState2, 15 + 39 * (slot / 3) + 20, 16);
                    }
                }
                if (GameCanvas.arrowCount > 0) {
                    Display2.drawCellIcon(12, 0, GameCanvas.historyDepth[GameCanvas.historyIndex], 53, 2);
                    Display2.drawCellIcon(12, 1, GameCanvas.historyDepth[GameCanvas.historyIndex], 53, 91);
                    GameEngine.drawAlignedText(GameEngine.getPageFraction(), 64, 99, 17);
                }
                break;
            default:
                break;
        }
        GameCanvas.drawHudIcon(false, 0, 20);
        GameEngine.refreshScreen();
    }

    public static void initLevelSpawn() {
        // Difficulty below 33, 33-65 and 66 upward select speed 1, 2 and 3. The two higher bands
        // share range 13.
        if (GameCanvas.difficultyLevel < 33) {
            GameCanvas.patternCount = 3; GameCanvas.spriteSpeed = 1; GameCanvas.spriteRange = 5;
        } else if (GameCanvas.difficultyLevel < 66) {
            GameCanvas.patternCount = 3; GameCanvas.spriteSpeed = 2; GameCanvas.spriteRange = 13;
        } else {
            GameCanvas.patternCount = 3; GameCanvas.spriteSpeed = 3; GameCanvas.spriteRange = 13;
        }
        GameCanvas.spriteE = new Sprite();
        GameCanvas.spriteIndex = 1;
        GameCanvas.spriteStep = 0;
        int i = 0;
        // offsetsX must hold at least two entries because spriteIndex is 1 here.
        GameCanvas.spriteE.configure(24, GameCanvas.offsetsX[GameCanvas.spriteIndex], 136, 4, -1);
        Display2.shuffleArrays();
        // Old pool entries are released before the new pattern is acquired.
        GameCanvas.gameState.releaseAll();
        int arr1Len = GameCanvas.offsetsY.length;
        int arr2Len = GameCanvas.jumpTable.length;
        while (i < GameCanvas.patternCount) {
            // The modulo wraps short tables. An empty offsetsY or jumpTable throws
            // ArithmeticException.
            GameCanvas.gameState.acquire(GameCanvas.offsetsY[i % arr1Len], GameCanvas.jumpTable[i % arr2Len], 5, -1);
            i++;
        }
        GameCanvas.startTime = 0L;
    }

    private static void pushScreen(int id) {
        GameCanvas.previousScreen = GameCanvas.screenId;
        GameCanvas.screenId = id;
        // The index moves before the write, so slot 0 keeps the first screen. Neither array is
        // bounds-checked and both must have room for the push.
        GameCanvas.historyIndex++;
        GameCanvas.screenHistory[GameCanvas.historyIndex] = GameCanvas.screenId;
        GameCanvas.historyDepth[GameCanvas.historyIndex] = 0;
        GameEngine.switchScreen();
        GameCanvas.lastTime = System.currentTimeMillis();
    }

    public static void resetSession() {
        GameCanvas.clipLevel = 2;
        GameCanvas.needsReset = false;
        GameCanvas.sessionFlag = 0;
        if (GameCanvas.fadeIn2) GameEngine.releaseSprite(0, 45);
        GameEngine.setViewMode(25, -1);
    }

    static void drawSpriteLayer(int listIndex) {
        for (int entry = 0; entry < GameCanvas.events[listIndex].length; entry++) {
            // Only entries tagged 204 carry text. Field 5 is the style, 7 the actor, 8 the string
            // id, 10 the priority (-2 means 0), 11 and 12 the offsets, 17 the text source and 18
            // the mapC slot.
            if (GameCanvas.events[listIndex][entry][0] == 204) {
                // Exceptions are caught per entry, so one bad entry does not stop the rest.
                try {
                    short[] sArr = GameCanvas.events[listIndex][entry];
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
                        text = (s = GameCanvas.getString2(stringId)) == null ? "null" : s;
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
                        text = GameEngine.versionBanner();
                    } else if (textSource == 11) {
                        text = GameEngine.getCollectionProgress();
                    } else if (textSource == 12) {
                        text = GameEngine.getPageFraction();
                        // A null page fraction skips this entry, leaving its mapC slot as it was.
                        if (text == null) continue;
                    } else if (textSource == 13) {
                        text = GameEngine.getStatusText2();
                    } else if (textSource == 14) {
                        text = GameEngine.getStatusText();
                    } else if (textSource == 15) {
                        text = GameEngine.getLevelName();
                    } else if (textSource == 16) {
                        text = GameEngine.getCurrentItemText();
                    }
                    // The actor is moved by the offset only while the widths are built and is then
                    // put back. The frame reset is not undone.
                    int savedX = GameCanvas.actors[actorIdx].getX();
                    int savedY = GameCanvas.actors[actorIdx].getY();
                    GameCanvas.actors[actorIdx].resetFrame();
                    GameCanvas.actors[actorIdx].updateFrame();
                    GameCanvas.actors[actorIdx].setX(GameCanvas.actors[actorIdx].getX() + offsetX);
                    GameCanvas.actors[actorIdx].y = GameCanvas.actors[actorIdx].getY() + offsetY;
                    if (priority == -2) GameCanvas.actors[actorIdx].setPriority(0);
                    else GameCanvas.actors[actorIdx].setPriority(priority);
                    // Slots are allocated lazily at 700 shorts, so textWidths must not exceed 700
                    // entries.
                    if (GameCanvas.mapC[slot] == null) GameCanvas.mapC[slot] = new short[700];
                    GameCanvas.textWidths = GameCanvas.actors[actorIdx].buildWidths(text, textStyle, false);
                    GameCanvas.copyArray(GameCanvas.textWidths, GameCanvas.mapC[slot], GameCanvas.textWidths.length);
                    GameCanvas.actors[actorIdx].setX(savedX);
                    GameCanvas.actors[actorIdx].y = savedY;
                } catch (Exception e) { e.printStackTrace(); }
            }
        }
    }

    public static void releaseSprite(int type, int idx) {
        // Type 0 addresses actors[idx] and type 14 addresses actors[idx + 46]. Other types do
        // nothing.
        if ((type == 0 && GameCanvas.actors[idx] != null) || (type == 14 && GameCanvas.actors[idx + 46] != null)) {
            int tileIdx;
            // Only tile entries at or beyond pairs.length are cleared.
            if ((tileIdx = ObjectPool.findTileIndex(type == 0 ? 0 : 1, idx)) != -1 && tileIdx >= GameListener.pairs.length)
                Actor.clearEntry(tileIdx);
            // Actor 45 stays alive while input is ready outside screen 87, although its tile entry
            // has already been cleared.
            if (GameCanvas.inputReady && GameCanvas.screenId != 87 && type == 0 && idx == 45) return;
            if (type == 0) { GameCanvas.actors[idx].stopAll(); GameCanvas.actors[idx] = null; }
            else if (type == 14) { GameCanvas.actors[idx + 46].stopAll(); GameCanvas.actors[idx + 46] = null; }
        }
    }

    public static void handleEventInput() {
        if (GameCanvas.isKeyJustPressed(11) || GameCanvas.isKeyJustPressed(5)) {
            if (GameCanvas.currentMenuState == 0 && GameCanvas.menuAnimDone >= 2 && GameCanvas.animFrames > 2) {
                GameCanvas.currentMenuState = GameCanvas.stateOver;
                GameCanvas.showTextById(GameCanvas.menuItemId, 0, 40, 57, 72, 45, 0, 7);
            } else if (GameCanvas.currentMenuState == GameCanvas.stateOver && GameCanvas.menuAnimDone == 2 && GameCanvas.animFrames > 2) {
                GameCanvas.currentMenuState = GameCanvas.stateTitle;
                String o; GameCanvas.showMessage((o = GameCanvas.getString2(GameCanvas.menuItemId + 1)) == null ? "null" : o, 40, 57, 72, 45, 0, 7);
                if (GameCanvas.stepPattern[GameCanvas.menuItemId - 117] == GameCanvas.prevIndex) GameEngine.scheduleFrame(12);
                else GameEngine.scheduleFrame(16);
            } else if (GameCanvas.currentMenuState == GameCanvas.stateTitle && GameCanvas.menuAnimDone >= 2 && GameCanvas.animFrames > 2) {
                if (!GameCanvas.hasPlayer) {
                    GameCanvas.hasPlayer = true;
                    // Cells are 6 columns of 5 at bytes 579-608. Cells whose rowIndices value
                    // equals buffer[418] are marked new (1) unless they are already 1 or 2.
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
                    GameEngine.shiftRecords();
                    GameEngine.syncRecordStore(true);
                }
                if (!GameEngine.tryTriggerEvent(12)) {
                    GameEngine.checkDayStamp();
                    GameCanvas.matchCount = 0;
                    // Cells flagged 1 become 2 and are listed in counterA/counterB, so each is
                    // reported once. The store is synced right after so the change persists.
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
                    GameEngine.syncRecordStore(true);
                    // When there are new cells, action 65 is queued and the rest of this path is
                    // skipped for now.
                    if (GameCanvas.matchCount > 0) { GameEngine.queueAction(65); return; }
                    GameEngine.scheduleFrame(25);
                    GameCanvas.isConnected = true;
                    if (GameCanvas.hasError) { Display2.showMessage(988, false); return; }
                    GameEngine.queueAction(73);
                } else {
                    GameCanvas.showTextById(654 + GameCanvas.selectedId, 0, 40, 97, 72, 45, 0, 7);
                }
            }
        }
    }

    public static boolean isCodeUnlocked(int level) {
        if (GameCanvas.cheatOn) return true;
        // Unlocked codes are 80 shorts at bytes 622-781, and cheatOn unlocks everything.
        for (int i = 622; i < 782; i += 2) {
            if (GameCanvas.readShort(GameCanvas.buffer, i) == level) return true;
        }
        return false;
    }

    // Returns true once the 6-hour (21600 s) wait since the stored time stamp has passed
    static boolean checkDailyWindow(int slot) {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        int nowYear  = now.get(1);
        int nowMonth = now.get(2);
        int nowDay   = now.get(5);
        // Field 10 is the 12-hour HOUR, not HOUR_OF_DAY. AM_PM (field 9) is passed with it to
        // ObjectPool.fixedCeil.
        int nowHour  = ObjectPool.fixedCeil(now.get(10), now.get(9));
        int nowMin   = now.get(12);
        int nowSec   = now.get(13);
        // Months count as 30 days and years as 365, so this only orders dates roughly. For 10
        // March 2024 (month 2) it gives 2024*365 + 60 + 10 = 738830.
        int nowEpochDay = nowYear * 365 + nowMonth * 30 + nowDay;
        int nowSecOfDay = (nowHour * 60 + nowMin) * 60 + nowSec;
        short lastYear  = GameCanvas.readShort(GameCanvas.buffer, 569);
        byte  lastMonth = GameCanvas.buffer[571];
        byte  lastDay   = GameCanvas.buffer[572];
        byte  lastHour  = GameCanvas.buffer[573];
        byte  lastMin   = GameCanvas.buffer[574];
        byte  lastSec   = GameCanvas.buffer[575];
        // Slot 0 reads its stamp from bytes 569-575 and reports through downPressed and
        // elapsedTime. Slot 1 uses bytes 1432-1438, pausePressed and bestScore. The year is a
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
        // A zero year means no stamp was ever written, and with cheatOn the wait is skipped too.
        // Both cases clear the slot's waiting flag.
        if (lastYear == 0 || GameCanvas.cheatOn) {
            if (slot == 1) GameCanvas.pausePressed = false;
            else GameCanvas.downPressed = false;
            return true;
        }
        // On the same date, more than five hours between the hour fields ends the wait before
        // seconds are compared. For example, 10:59 against 16:00 counts as over although only 5 h
        // 01 min have passed.
        if (nowYear == lastYear && nowMonth == lastMonth && nowDay == lastDay && nowHour - lastHour > 5) {
            return true;
        } else if (nowEpochDay < lastEpochDay) {
            return true;
        } else if (nowEpochDay == lastEpochDay) {
            // The same holds for an earlier time on the same day.
            if (nowSecOfDay < lastSecOfDay) {
                return true;
            } else if (nowSecOfDay - lastSecOfDay >= 21600) {
                return true;
            } else if (nowSecOfDay - lastSecOfDay >= 0 && nowSecOfDay - lastSecOfDay < 21600) {
                // The remaining wait is kept in milliseconds. After 14400 s it is (21600 - 14400)
                // * 1000 = 7200000, and the method then falls through to return false.
                if (slot == 1) { GameCanvas.bestScore = (21600 - (nowSecOfDay - lastSecOfDay)) * 1000; GameCanvas.pausePressed = true; }
                else { GameCanvas.elapsedTime = (21600 - (nowSecOfDay - lastSecOfDay)) * 1000; GameCanvas.downPressed = true; }
            }
        } else if (nowEpochDay > lastEpochDay) {
            // Only exactly the next calendar day is measured across midnight. Any other gap ends
            // the wait, including a month rollover where nowDay - lastDay is negative.
            if (nowDay - lastDay != 1) {
                return true;
            } else if (nowSecOfDay + 86400 >= lastSecOfDay) {
                // Example: a stamp at 23:00 (82800 s) and now 01:00 (3600 s) give 3600 + 86400 -
                // 82800 = 7200 s waited, with 14400 s (14400000 ms) still to go.
                if (nowSecOfDay + 86400 - lastSecOfDay >= 21600) return true;
                if (slot == 1) { GameCanvas.bestScore = (21600 - (nowSecOfDay + 86400 - lastSecOfDay)) * 1000; GameCanvas.pausePressed = true; }
                else { GameCanvas.elapsedTime = (21600 - (nowSecOfDay + 86400 - lastSecOfDay)) * 1000; GameCanvas.downPressed = true; }
                return false;
            }
        }
        return false;
    }

    public static void setPendingState() {
        GameCanvas.hintTimer = 3;
        GameCanvas.needsReset = true;
    }

    public static boolean isTimerExpired(int slot) {
        // Zero and negative remaining times both count as expired.
        return GameCanvas.times[slot] <= 0L;
    }

    private static void resetGameData() {
        byte   prefByte805 = 0;
        byte   prefByte806 = 0;
        // The busy state and bytes 805, 806 and 1439 are read before the buffer is replaced so
        // they survive the reset. On first run the buffer is null and they stay 0.
        byte   wasBusy     = (byte)(GameCanvas.isBusy() ? 1 : 0);
        GameCanvas.checksum = 0L;
        GameCanvas.startTime2 = System.currentTimeMillis();
        GameCanvas.streakCount   = 0;
        if (GameCanvas.buffer != null) {
            prefByte805 = GameCanvas.buffer[805];
            prefByte806 = GameCanvas.buffer[806];
        }
        byte prefByte1439 = 0;
        if (GameCanvas.buffer != null) prefByte1439 = GameCanvas.buffer[1439];
        GameCanvas.subtitle = "";
        GameCanvas.downPressed = GameCanvas.pausePressed = false;
        // The fresh array is all zero, which also empties the unlock list and both time stamps,
        // since year 0 means none stored.
        GameCanvas.buffer = new byte[1800];
        if (wasBusy == 1) GameCanvas.setBusy();
        // The first cell of each six-by-five column block (578, 583 ... 603) and byte 621 start at
        // 2, so handleEventInput never reports them as new.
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
        GameEngine.loadSlotTable();
    }

}
