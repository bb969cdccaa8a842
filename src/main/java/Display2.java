import javax.microedition.lcdui.Graphics;

/**
 * Screen helpers: the per-frame update and paint of each screen, menus and message boxes, the
 * shared round flow of the mini-games and their set-ups.
 */
final class Display2 {
    /** The screen of the sliding message box that showMessage(int, boolean) opens. */
    static final int MESSAGE_SCREEN = 71;

    /** True for the screens of the mini-games, 12 to 57, and the 6-hour test round 69. */
    static boolean isGameScreen(int id) {
        // Screen 58 and the screens from 59 up, apart from 69, are not games.
        return id >= 12 && id < 58 || id == 69;
    }

    /**
     * Runs the update of the current screen. A game shows the pause soft key (view mode 25): the
     * left soft key, or a system pause, opens the pause menu over it instead.
     */
    static void updateScreen() {
        // Back on a game from a screen over it (the pause menu, an answer): its pause soft key again.
        if (isGameScreen(GameCanvas.screenId) && GameCanvas.needsReset) GameEngine.setSoftKeys(25, -1);
        // Key 18 released, or a system pause, opens the pause menu. The return skips the game's
        // own update on the frame it pauses.
        if (isGameScreen(GameCanvas.screenId) && GameCanvas.leftSoftKey == 25
                && (GameCanvas.isKeyReleased(18) || GameCanvas.redrawRequested)) {
            GameEngine.queuePushScreen(11);
            return;
        }
        // The main menu and the options, back from a dialog or a screen above them: their list is built again.
        if (GameCanvas.needsReset && (GameCanvas.screenId == 2 || GameCanvas.screenId == 85)) {
            GameEngine.enterState();
            GameCanvas.needsReset = false;
        }
        switch (GameCanvas.screenId) {
        case 0:
            // Loading goes on step by step while rowCursor is below totalRows, and also while it
            // is negative.
            if (GameCanvas.rowCursor < GameCanvas.totalRows || GameCanvas.rowCursor < 0) GameEngine.loadStep();
            else ObjectPool.leaveScreen();
            break;
        case 3:
            // Leaving the title asks for the sound first, while it is off and was not asked yet; the
            // answer comes back here through state 0.
            if (GameCanvas.findFirstReleased() == -1) break;
            if (!GameCanvas.musicOn && !GameCanvas.effectsOn && GameCanvas.dialogId != 52) {
                ObjectPool.startDialog(52, GameCanvas.yesNoOptions);
            } else {
                GameCanvas.gameStarted = 2;
                GameEngine.queueSetScreen(0);
            }
            break;
        case 2:
            ObjectPool.updateMainMenu();
            break;
        case 11: GameEngine.updatePauseMenu(); break;
        case 4: updateStageList(); break;
        case 5: updateGroupGrid(); break;
        case 6: updateStageConfirm(); break;
        case 9: updateAnswer(); break;
        case 10: updateTimeUp(); break;
        case 67: updateStageIntro(); break;
        case 69: updateSixHourTest(); break;
        // Screen 70 waits for fire or key 18 and then goes on to screen 64.
        case 70: if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18)) GameEngine.queueSetScreen(64); break;
        case 65: GameEngine.startRound(); break;
        case 87: updateDifficultySelect(); break;
        case 12: updateWalkers(); break;
        case 13: updateDigitBoard(); break;
        case 15: updatePath(); break;
        case 17: GameEngine.updateSelection(); break;
        case 22: updateRing(); break;
        case 23: ObjectPool.updateStopWatch(); break;
        case 24: ObjectPool.updateChain(); break;
        case 25: ObjectPool.updateLaneRunner(); break;
        case 27: updateFreeSlot(); break;
        case 29: ObjectPool.updateTrails(); break;
        case 30: ObjectPool.updatePatternRecall(); break;
        case 31: updateRowFill(); break;
        case 38: updateWordBoard(); break;
        case 39: updateMaze(); break;
        case 40: GameEngine.updatePairing(); break;
        case 45: GameEngine.updateOperatorPath(); break;
        case 46: GameEngine.updatePegJumps(); break;
        case 47: ObjectPool.updateEquationAnswer(); break;
        case 48: GameEngine.updateHiddenShape(); break;
        case 49: GameEngine.updateCupShuffle(); break;
        case 51: GameEngine.updateTwinPick(); break;
        case 52: GameEngine.updateBallDrop(); break;
        case 58: GameEngine.navigateMenu(); break;
        case 60: GameEngine.updateNameEntry(); break;
        case 61: GameEngine.updateProfileChoice(); break;
        case 62: GameEngine.updateDateEntry(); break;
        case 63: GameEngine.handleMenuInput(); break;
        case 64: GameEngine.handleEventInput(); break;
        case 66: GameEngine.handleConfirm(); break;
        case 68: GameEngine.updateDialog(); break;
        case 73: if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18)) { GameCanvas.gameStarted = 2; GameEngine.queueSetScreen(0); } break;
        case 75: case 86: GameEngine.updatePagedText(); break;
        case 76: GameEngine.checkTriggerAndRestart(); break;
        case 85: GameEngine.updateOptionsMenu(); break;
        case 88: GameEngine.updateRanking(); break;
        case 89: GameEngine.updateListMenu(); break;
        case 90: case 91: GameEngine.updateHub(); break;
        case 92: ObjectPool.updateSelectMenu(); break;
        case 93: ObjectPool.updateMenuInput(); break;
        case MESSAGE_SCREEN: GameEngine.updateMessageBox(); break;
        }
    }

    /** Paints the current screen. */
    static void paintScreen() {
        Graphics g = GameCanvas.graphics;
        if (g == null) return;
        // The full 128x160 screen. drawSlots, drawRows and drawWordBoard narrow the clip, so it is
        // reset every frame.
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        switch (GameCanvas.screenId) {
        case 0: if (GameCanvas.gameMode == 1 && GameCanvas.actors[42] != null) GameEngine.drawCompassScreen(); break;
        case 3: drawTitle(); break;
        case 63: drawQuestion(); break;
        case 6: case 64: case 65: case 73: case 74: break;
        case 2: ObjectPool.drawMainMenu(); break;
        case 11: GameEngine.drawPauseMenu(); break;
        case 67: GameEngine.drawCompassScreen(); break;
        case 69: drawSixHourTest(); break;
        case 4: drawStageNames(80); break;
        case 5: drawGroupGrid(); break;
        case 9: drawAnswer(); break;
        case 10: drawTimeUp(); break;
        case 17: ObjectPool.drawCards(); break;
        case 23: drawStopWatch(); break;
        case 12: drawWalkers(); break;
        case 13: drawDigitBoard(); break;
        case 15: drawPath(); break;
        case 22: drawRing(); break;
        case 24: ObjectPool.drawChain(); break;
        case 25: drawLaneRunner(); break;
        case 27: drawSlots(); break;
        case 29: drawTrails(); break;
        case 30: ObjectPool.renderItemGrid(); break;
        case 31: drawRows(); break;
        case 38: drawWordBoard(); break;
        case 39: drawMaze(); break;
        case 40: ObjectPool.drawLinkBoard(); break;
        case 45: drawOperatorPath(); break;
        case 46: GameEngine.drawGroupIcon(); drawGameBackground(); GameEngine.drawBoard(GameCanvas.currentPhase); GameEngine.drawHeader(); break;
        case 47: ObjectPool.drawEquation(); break;
        case 48: GameEngine.drawGroupIcon(); drawGameBackground(); GameEngine.drawItemRow(0); GameEngine.drawItemGrid(GameCanvas.levelState != 1, 0); GameEngine.drawHeader(); break;
        case 49: GameEngine.drawCupShuffle(); break;
        case 51: GameEngine.drawGroupIcon(); drawGameBackground(); GameEngine.drawTwinCards(); GameEngine.drawHeader(); break;
        case 52: drawBallDrop(); break;
        case 58: GameEngine.drawHelpScreen(); break;
        case 60: GameEngine.drawNameEntry(); break;
        case 61: GameEngine.drawProfileChoice(); break;
        case 62: GameEngine.drawDateEntry(); break;
        case 66: GameEngine.drawHeader(); break;
        case 68: GameEngine.drawDialog(); break;
        case 70: ObjectPool.renderResults(); break;
        case 75: case 86: GameEngine.drawPagedText(); break;
        case 85: GameEngine.drawOptionsMenu(); break;
        case 88: GameEngine.drawRanking(); break;
        case 87: GameEngine.drawDifficultySelect(); if (GameCanvas.gameMode == 0) drawStageNames(20); break;
        case 90: case 91: GameEngine.drawHub(); break;
        case 92: GameEngine.drawStatsPanel(); break;
        case 93: GameEngine.drawListScreen(); break;
        case MESSAGE_SCREEN: GameEngine.drawMessageBox(); break;
        default:
            // Nothing is drawn when the layout record of listLayoutId is absent.
            if (GameCanvas.layoutRecords != null && GameCanvas.layoutRecords[GameCanvas.listLayoutId] != null) GameEngine.drawLayout(GameCanvas.listLayoutId);
            if (GameCanvas.listRowCommands != null && GameCanvas.slotCount > 0) GameEngine.drawScrollLayer();
            break;
        }
        // Not while an overlay paints the screen below it.
        if (GameCanvas.awardShowing && GameCanvas.overlayScreen <= 0) drawAward();
        drawPanelAndSoftKeys();
    }

    /** The title: the logo (actor 10, its first track) and, the art being blank, the MIDlet's name. */
    static void drawTitle() {
        Animation logo = GameCanvas.logoAnimation;
        if (logo != null) {
            logo.playTrack(0, 0);
            logo.update(GameCanvas.frameMs);
            logo.paint();
        }
        String name = GameCanvas.midlet == null ? null : GameCanvas.midlet.getAppProperty("MIDlet-Name");
        // No name is drawn when there is no MIDlet or the property is missing.
        if (name != null) GameEngine.drawAlignedText(name, 64, 70, 0x10);
    }

    /** The day's question (63): its text is the panel; while it is answered, the two answers, the choice lit. */
    static void drawQuestion() {
        if (GameCanvas.currentMenuState != GameCanvas.stateGame) return;
        for (int i = 0; i < 2; i++) {
            // The two answers sit at x 40 and 88; 0x11 marks the one dialogChoice points at.
            GameEngine.drawAlignedText(GameCanvas.getText(26 + i), 40 + 48 * i, 120, i == GameCanvas.dialogChoice ? 0x11 : 0x10);
        }
    }

    /**
     * The award GameEngine.grantAward gave, over the screen that gave it: its reveal (a star rank
     * with id 0, any other award with 17), then, the art being blank, a framed box with what was
     * earned: the reward's text 654 + code, the stars of a rank 2001-2005, or the name of the game
     * a code from 3000 opens (the first game screen 64 opened, a stage of the seventh group, or a
     * challenge stage).
     */
    static void drawAward() {
        int id = GameCanvas.awardCode;
        // A code in the 2000s is a star rank. The box is drawn only on the frames
        // updateAwardReveal returns true.
        if (!ObjectPool.updateAwardReveal(id / 1000 == 2 ? 0 : 17)) return;
        Graphics g = GameCanvas.graphics;
        g.setColor(0x203070);
        g.fillRect(14, 8, 100, 34);
        g.setColor(0xFFE000);
        g.drawRect(14, 8, 100, 34);
        if (id / 1000 == 2) {
            // One square per star, 18 pixels apart from x 22: code 2003 draws three.
            for (int star = 0; star < id - 2000; star++) g.fillRect(22 + star * 18, 19, 12, 12);
            return;
        }
        int text = 654 + id;
        // From 3031 a stage of levelStages[7] (3033 reads entry 2), from 3025 an odd entry of
        // keyMap[6] (3027 reads [5]), from 3000 counterA[0].
        if (id >= 3031) text = 264 + GameCanvas.levelStages[7][id - 3031];
        else if (id >= 3025) text = 264 + GameCanvas.keyMap[6][((id - 3025) << 1) + 1];
        else if (id >= 3000) text = 264 + GameCanvas.counterA[0];
        String s = GameCanvas.getText(text);
        GameEngine.drawAlignedText(s == null ? "" : s, 64, 19, 0x10);
    }

    /** Draws the open text panel and the soft-key labels over the screen. */
    static void drawPanelAndSoftKeys() {
        if (GameCanvas.dialogText instanceof String) drawPanelText((String) GameCanvas.dialogText);
        GameCanvas.drawSoftKeys(false, 0, 20);
    }

    /** Text wrapped inside panelBox, 12 pixels a line. */
    static void drawPanelText(String text) {
        if (text.length() > 0) {
            int[] b = GameCanvas.panelBox;
            // The wrap width leaves 2 pixels a side and is at least 20. Without actor 0 the line
            // count is 0 and nothing is drawn.
            int[] lines = GameCanvas.actors[0] == null ? new int[1] : GameCanvas.actors[0].wrapText(text, Math.max(20, b[2] - 4), false);
            for (int i = 0; i < lines[0]; i++) {
                GameEngine.drawAlignedText(text.substring(lines[1 + 2 * i], lines[2 + 2 * i]), b[0] + 2, b[1] + 2 + i * 12, 0);
            }
        }
    }

    // ---- round flow shared by the mini-games ----

    /** Clears the per-round result before a mini-game builds its next round. */
    static void resetState() {
        GameCanvas.answerResult = 0;
        GameCanvas.startTime = 0;
    }

    /** Counts the time of the round that is being played. */
    static void addElapsed() {
        GameCanvas.startTime += GameCanvas.frameMs;
    }

    /** The main menu after a system pause: a full repaint; its own soft keys stay. */
    static void refreshMenu() {
        GameCanvas.clipLevel = 2;
        GameCanvas.redrawRequested = false;
    }

    static void resetRoundTime() {
        GameCanvas.roundTime = 0;
    }

    static boolean isAnimating() {
        return false;
    }

    // ---- menus, lists and messages ----

    /** Makes items the current menu: a copy, since markMenuItem edits it; listId keys the saved cursor. */
    static void setItemList(int listId, int[] items, int n) {
        // A copy, so marking items never edits the caller's array; a null list gives an empty
        // menu.
        GameCanvas.itemFlags = new int[items == null ? 0 : items.length];
        if (items != null) System.arraycopy(items, 0, GameCanvas.itemFlags, 0, items.length);
        GameCanvas.slotCount = GameCanvas.itemFlags.length;
        // tokenIds and itemFlags are the same array, so a change through one shows through the
        // other.
        GameCanvas.tokenIds = GameCanvas.itemFlags;
        GameCanvas.listId = listId;
        GameCanvas.currentSlot = 0;
        GameCanvas.itemOffset = 0;
    }

    static void setupList(int listId, int[] items, int n) {
        setItemList(listId, items, n);
    }

    /** The list of a layout whose record is not a list box: its rows are drawn as plain labels. */
    static void setListLayout(int sourceIndex, int[] items, int layoutId) {
        GameCanvas.listLayoutId = layoutId;
    }

    /** The description text of the awards and statistics panels. */
    static void showMessage(String text) {
        GameCanvas.showMessage(text, 10, 100, 108, 40, 0, 5);
    }

    /** Opens the sliding message box for text id; on closing, updateMessageBox routes on the id. */
    static void showMessage(int textId, boolean tip) {
        GameCanvas.messageTextId = textId;
        GameCanvas.messageText = GameCanvas.getText(textId);
        GameCanvas.messageBoxPhase = 1;
        GameCanvas.messageSlide = 50;
        GameCanvas.titleTick = 0;
        GameCanvas.showHint = tip;
        GameCanvas.openTextPanel(GameCanvas.messageText, 0, 0, 10, 40, 108, 60, 0, 5);
        GameEngine.queuePushScreen(MESSAGE_SCREEN);
    }

    static void setScrollable(boolean on) {
        GameCanvas.scrollable = on;
    }

    static int measureText(String text, int style) {
        GameCanvas.actors[0].setText(text, null);
        return Actor.width;
    }

    static void playFeedbackSound() {
        GameEngine.playSound(15);
    }

    /** The digit of the number key pressed this frame, 0 to 9, or -1. */
    static int getPressedDigit() {
        // Keys 6 to 15 are the digits 0 to 9; the lowest digit pressed wins.
        for (int d = 0; d <= 9; d++) if (GameCanvas.isKeyJustPressed(6 + d)) return d;
        return -1;
    }

    static void openArchive(String path) {
        GameCanvas.openResource(path);
    }

    // ---- drawing ----

    /** Draws the frame of actor's animation anim current at time, wrapping over its whole length. */
    static void drawFrame(int actor, int anim, long time, int x, int y) {
        Actor a = GameCanvas.actors[actor];
        if (a == null) return;
        int total = ObjectPool.animationLength(a, anim);
        if (total <= 0) return;
        // Time wraps over the whole animation. With durations 100 and 200, time 450 gives t 150,
        // which is past frame 0, so frame 1 is drawn.
        long t = time % total;
        int f = 0;
        while (f < a.getFrameCount(anim) - 1 && t >= a.getFrameDuration(anim, f)) t -= a.getFrameDuration(anim, f++);
        a.paintFrame(GameCanvas.graphics, anim, f, x, y, 0, 0);
    }

    static void drawGameBackground() {
        GameCanvas.drawSprite(9, 22, 0, 15);
    }

    static void drawStatus(boolean caption, int label) {
        GameEngine.drawCaption(caption, label);
    }

    static void drawPanel(int actor, int frame) {
        GameCanvas.drawSprite(actor, frame, 0, 0);
    }

    static void drawBytes(byte[] text, int x, int y, int anchor) {
        GameEngine.drawAlignedText(new String(text), x, y, 0x10);
    }

    static void drawCentered(int dy, int actor) {
        Actor a = GameCanvas.actors[actor];
        // Centred across the 128-pixel width, using the width of frame 0.
        if (a != null) GameCanvas.drawSprite(actor, 0, (128 - a.frameWidth(0)) >> 1, dy);
    }

    static void drawRoundClock() {
        GameEngine.drawAlignedText(ObjectPool.formatTime(GameCanvas.roundClockMs), 124, 2, 0x20);
    }

    // ---- statistics ----

    /** A value with 8 fraction bits as a decimal with one digit, such as 12.5. */
    static String formatTenths(int fixed) {
        // Rounds to the nearest tenth, halves up: 3200 (12.5) gives (32000 + 128) >> 8 = 125, so
        // "12.5".
        int tenths = (fixed * 10 + 128) >> 8;
        return (tenths / 10) + "." + (tenths % 10);
    }

    /** The history of category cat, one value per saved row, at least one. */
    static int[] loadSlotValues(int cat) {
        // Rows start at byte 3, 12 bytes each, with a short per category: category 2 of row 1 is
        // at 3 + 12 + 4 = 19.
        int rows = GameCanvas.buffer[99];
        // With no saved rows the result still holds one entry, 0.
        int[] r = new int[Math.max(1, rows)];
        for (int i = 0; i < rows; i++) r[i] = GameCanvas.readShort(GameCanvas.buffer, 3 + i * 12 + cat * 2);
        return r;
    }

    static int getBestSlot() {
        // The slot is stored plus 10; a stored value below 10 gives a negative slot, which is
        // shown as "-".
        return GameCanvas.buffer[1445] - 10;
    }

    /**
     * Tab 1 of the statistics: the eight saved results (two rows of four, the short at 1392 + 2 *
     * slot, "-" for an empty slot) and the best slot below them; the slot under slotCursor is framed.
     */
    static void drawInventoryGrid() {
        Graphics g = GameCanvas.graphics;
        for (int i = 0; i < 9; i++) {
            // Slots 0-7 form two rows of four, 30 pixels apart; entry 8 is the wide best-slot row
            // below them.
            int x = i < 8 ? 4 + (i % 4) * 30 : 4;
            int y = i < 8 ? 30 + (i / 4) * 26 : 82;
            int w = i < 8 ? 28 : 118;
            String text;
            if (i == 8) {
                // The best slot is shown counting from 1.
                text = getBestSlot() < 0 ? "-" : String.valueOf(getBestSlot() + 1);
            } else if (GameCanvas.readShort(GameCanvas.buffer, 1392 + (i << 1)) == 0 && GameCanvas.buffer[1408 + i] == 0
                    && GameCanvas.buffer[1416 + i] == 0 && GameCanvas.buffer[1424 + i] == 0) {
                text = "-";
            } else {
                text = String.valueOf(GameCanvas.readShort(GameCanvas.buffer, 1392 + (i << 1)));
            }
            GameEngine.drawAlignedText(text, x + w / 2, y + 4, 0x10);
            if (i == GameCanvas.slotCursor) {
                g.setColor(0xFFFFFF);
                g.drawRect(x, y, w, 22);
            }
        }
    }

    /** Tab 2 of the statistics: five of the ten figures of stringList (page 0 or 1), a label and its value a row. */
    static void drawScrollList(int page) {
        // Five labels a page, 16 pixels apart; the arrows show only where there is a page that
        // way.
        for (int i = page * 5; i < page * 5 + 5 && i < GameCanvas.statLabelIds.length; i++) {
            String label = GameCanvas.getText(GameCanvas.statLabelIds[i]);
            GameEngine.drawAlignedText(label == null ? "null" : label, 4, 18 + (i % 5) * 16, 0);
            GameEngine.drawAlignedText(GameCanvas.stringList[i] == null ? "-" : GameCanvas.stringList[i], 124, 18 + (i % 5) * 16, 0x20);
        }
        if (page * 5 + 5 < GameCanvas.statLabelIds.length) GameEngine.drawAlignedText(">", 124, 4, 0x20);
        if (page > 0) GameEngine.drawAlignedText("<", 4, 4, 0);
    }

    /** One more day test done: the progress that unlocks games and ends the first-run rules. */
    static void incrementCounter() {
        GameCanvas.buffer[418]++;
    }

    static void resetGame() {
        GameCanvas.categoryScores = new int[6];
        GameCanvas.playerName = "";
    }

    /** Results of a round: resultCode 1 to 3 from the share of hits. */
    static void computeWinPercent() {
        int total = GameCanvas.winCount + GameCanvas.loseCount;
        // A whole percentage, rounded down: 7 hits of 9 give 77. No hits and no misses give 0.
        GameCanvas.winPercent = total == 0 ? 0 : GameCanvas.winCount * 100 / total;
    }

    static void computeResultCode() {
        // 80% and up gives 3, 50% up to 79% gives 2, any hit below that gives 1, none gives 0.
        GameCanvas.resultCode = GameCanvas.winPercent >= 80 ? 3 : GameCanvas.winPercent >= 50 ? 2 : GameCanvas.winPercent > 0 ? 1 : 0;
    }

    /**
     * The records of a game played to its end (screen 10), which the statistics and the reward
     * conditions read; the reading chosen for each: a game is a (group, stage) pair of keyMap,
     * counted in order over its rows (the index that getTableValue turns back into the phase).
     * The ints at 949 + 4 * pair count the games played; the card row at 421 + 3 * pair keeps, in
     * the column of the difficulty played (levelBase / 33), the best resultCode reached there
     * (1 to 3, the medal; non-zero is a card); 1442 is the most played pair, 1443 the group of the
     * seven whose pairs were played most; 419 counts the games played to their end.
     */
    static void recordGamePlayed() {
        byte[] b = GameCanvas.buffer;
        int pair = 0;
        // The pair index counts every pair of the earlier groups, then the steps of this group up
        // to currentPhase, read at the odd entries of its row.
        for (int g = 0; g < GameCanvas.levelGroup; g++) pair += GameCanvas.keyMap[g].length >> 1;
        int[] row = GameCanvas.keyMap[GameCanvas.levelGroup];
        // With groups of 3 and 2 pairs, the phase at row[3] of group 1 is pair 3 + 1 = 4.
        for (int s = 1; s < row.length && row[s] != GameCanvas.currentPhase; s += 2) pair++;
        // Each pair has a 4-byte little-endian play count from byte 949.
        GameCanvas.writeIntLE(b, 949 + (pair << 2), GameCanvas.readIntLE(b, 949 + (pair << 2)) + 1);
        // The difficulty column is levelBase / 33, at most 2: levelBase 70 writes column 2.
        int card = 421 + pair * 3 + Math.min(2, GameCanvas.levelBase / 33);
        // The card keeps only the best result; a worse game leaves it alone.
        if (GameCanvas.resultCode > b[card]) b[card] = (byte) GameCanvas.resultCode;
        b[419]++;
        int p = 0, mostGroup = 0;
        for (int g = 0; g < 7; g++) {
            int total = 0;
            for (int s = 0; s < GameCanvas.keyMap[g].length >> 1; s++, p++) {
                int n = GameCanvas.readIntLE(b, 949 + (p << 2));
                // A negative byte at 1442 means no pair yet. Only strictly more plays replace it,
                // so a tie keeps the earlier pair.
                if (b[1442] < 0 || n > GameCanvas.readIntLE(b, 949 + (b[1442] << 2))) b[1442] = (byte) p;
                total += n;
            }
            // Only a group with more plays than every earlier one takes 1443; with no plays at
            // all, 1443 keeps its old value.
            if (total > mostGroup) {
                mostGroup = total;
                b[1443] = (byte) g;
            }
        }
        ObjectPool.loadCardTable();
        GameEngine.syncSaveRecord(true);
    }

    static void updateDifficulty() {
        // A top result raises expectedLevel by one, to at most 100.
        if (GameCanvas.resultCode == 3 && GameCanvas.expectedLevel < 100) GameCanvas.expectedLevel++;
    }

    // ---- mini-game helpers ----

    static void addSegment(int value, int weight) {
        int n = GameCanvas.weightCount++;
        GameCanvas.weightValues[n] = value;
        // weightTotals is a running sum: weights 3 and 5 give totals 3 and 8.
        GameCanvas.weightTotals[n] = (n > 0 ? GameCanvas.weightTotals[n - 1] : 0) + weight;
    }

    /** 0 adds, 1 subtracts, 2 multiplies, 3 divides. */
    static int applyOperator(int a, int op, int b) {
        switch (op) {
        case 0: return a + b;
        case 1: return a - b;
        case 2: return a * b;
        // Division truncates toward zero, and a zero divisor gives 0.
        default: return b == 0 ? 0 : a / b;
        }
    }

    static String getOperatorText(int op) {
        switch (op) {
        case 0: return " + ";
        case 1: return " - ";
        case 2: return " x ";
        case 3: return " / ";
        default: return "";
        }
    }

    static int findEntryIndex(int id) {
        for (int i = 0; i < GameCanvas.entries.length; i++) if (GameCanvas.entries[i][4] == id) return i;
        return -1;
    }

    static boolean hasUndrawnLine(int node) {
        int cur = GameCanvas.currentNode;
        for (int k = 0; k < 5; k++) {
            // Each line is listed at both ends, so both rows are checked; column k + 9 is 1 once
            // the line in column k + 4 is drawn.
            if (ObjectPool.findNodeIndex(GameCanvas.linkItems[cur][k + 4]) == node && GameCanvas.linkItems[cur][k + 9] != 1) return true;
            if (ObjectPool.findNodeIndex(GameCanvas.linkItems[node][k + 4]) == cur && GameCanvas.linkItems[node][k + 9] != 1) return true;
        }
        return false;
    }

    /**
     * The straight piece of a trail cell: 9 to 11 run up or down, 12 to 14 left or right; each
     * trail keeps one of the three patterns.
     */
    static int getTrailDir(int trail, int cell) {
        // Each cell is four ints, [2] its direction. Directions 0 and 1 give the vertical pieces;
        // trail 4 uses 10 or 13.
        return (GameCanvas.trailCells[trail][(cell << 2) + 2] < 2 ? 9 : 12) + trail % 3;
    }

    /**
     * One 3x3 pattern of 0/1 cells, its two twin cards showing the 0 and the 1 cells: the cells the
     * codes name as (row, column) pairs are 1, the centre is 0, the other cells are drawn at random.
     */
    static int[] generateCellMask(int[] codes, int pair) {
        int[] m = new int[9];
        for (int i = 0; i < 9; i++) m[i] = GameCanvas.randomRange(0, 2);
        // The two named cells are set after the centre is cleared, so they are 1 even when a code
        // names the centre.
        m[4] = 0;
        m[codes[0] * 3 + codes[1]] = 1;
        m[codes[2] * 3 + codes[3]] = 1;
        return m;
    }

    static void shuffleArrays() {
        shuffle(GameCanvas.spawnX);
        shuffle(GameCanvas.spawnY);
    }

    private static void shuffle(int[] a) {
        // Each step swaps a[i] with a random index from 0 to i. A null array, or one of length 0
        // or 1, is left as it is.
        for (int i = a == null ? 0 : a.length - 1; i > 0; i--) {
            int j = GameCanvas.randomRange(0, i + 1), t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    static void resetWave() {
        shuffle(GameCanvas.spawnX);
    }

    static void prepareHints() {
        GameCanvas.hintTimer = 0;
    }

    static void updateHint() {
        GameCanvas.hintTimer += GameCanvas.frameMs;
    }

    // ---- screen and mini-game set-ups ----

    /** The main menu: its items as a list in layout 10. */
    static void setupMainMenu() {
        GameCanvas.menuVisible = true;
        GameCanvas.menuEnabled = true;
        GameCanvas.menuSection = 0;
        // The daily test opens once its window allows; the 6-hour test needs a daily test played.
        GameEngine.ensureSaveRecord();
        GameCanvas.dayTestOpen = GameEngine.checkDailyWindow(0);
        GameCanvas.hasSave = !GameEngine.isFirstRun();
        setItemList(1, GameCanvas.mainMenu, 7);
        ObjectPool.resetLevelState();
        GameEngine.openLayout(10);
        GameEngine.buildListLayout(1, 10, 1, 7, 0, 4);
        GameEngine.setSoftKeys(4, -1);
    }

    static void setupStages() {
        GameCanvas.stageCount = GameCanvas.levelStages[GameCanvas.levelGroup].length;
        setItemList(6, GameCanvas.levelStages[GameCanvas.levelGroup], GameCanvas.stageCount);
    }

    /** Challenge, screen 4: 1/2 walk the stages, fire takes the stage to the confirm screen 6, back leaves. */
    static void updateStageList() {
        GameCanvas.update(true, 3);
        if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18)) {
            GameCanvas.selectedSlot = GameCanvas.currentSlot;
            // The challenge takes its stages from levelStages[7].
            GameCanvas.currentPhase = GameCanvas.levelStages[7][GameCanvas.currentSlot];
            ObjectPool.leaveScreen();
        } else if (GameCanvas.isKeyReleased(19)) {
            GameEngine.queueSetScreen(2);
        }
    }

    /** Challenge, screen 6: fire starts the stage, back returns to the list. */
    static void updateStageConfirm() {
        if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18)) ObjectPool.leaveScreen();
        else if (GameCanvas.isKeyReleased(19)) GameEngine.queueRestoreScreen();
    }

    /** The stage names of the current list, the cursor's in the highlight colour. */
    static void drawStageNames(int y) {
        for (int i = 0; i < GameCanvas.slotCount; i++) {
            GameEngine.drawAlignedText(GameCanvas.getText(264 + GameCanvas.itemFlags[i]), 64, y + i * 12, i == GameCanvas.currentSlot ? 0x11 : 0x10);
        }
    }

    static void initMarkers() {
        GameCanvas.markerSlot = Math.max(0, GameCanvas.markerSlot);
        GameCanvas.menuSelection = GameCanvas.markerSlot;
    }

    /** Practice, screen 5: the arrows walk the seven groups of the 3x3 grid, fire opens the group on 87. */
    static void updateGroupGrid() {
        int s = GameCanvas.menuSelection;
        // The seven groups fill 0-6 of the 3x3 grid. Right stops at 6, and down is allowed only
        // from 0-3, so the cursor never lands on an empty cell.
        if (GameCanvas.isKeyJustPressed(3) && s % 3 > 0) s--;
        if (GameCanvas.isKeyJustPressed(4) && s % 3 < 2 && s < 6) s++;
        if (GameCanvas.isKeyJustPressed(1) && s > 2) s -= 3;
        if (GameCanvas.isKeyJustPressed(2) && s < 4) s += 3;
        GameCanvas.menuSelection = s;
        if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18)) {
            GameCanvas.levelGroup = GameCanvas.markerSlot = s;
            GameCanvas.selectedSlot = 0;
            GameCanvas.resetScores();
            setupStages();
            GameEngine.queueSetScreen(87);
        } else if (GameCanvas.isKeyReleased(19)) {
            GameEngine.queueSetScreen(2);
        }
    }

    static void drawGroupGrid() {
        Graphics g = GameCanvas.graphics;
        for (int i = 0; i < 7; i++) {
            // Each group cell is 42 pixels wide and 39 high.
            int x = 2 + 42 * (i % 3), y = 9 + 39 * (i / 3);
            GameCanvas.drawSprite(GameCanvas.groupActorIds[i], 0, x + 17, y + 6);
            GameEngine.drawAlignedText(GameCanvas.getText(60 + i), x + 20, y + 20, 0x10);
            if (i == GameCanvas.menuSelection) {
                g.setColor(0xFFFF00);
                g.drawRect(x, y, 40, 37);
            }
        }
    }

    /**
     * Practice and challenge, screen 87, before and after a game: 1/2 pick the group's stage (practice
     * only, unlocked ones), 3/4 the difficulty, fire plays it, back returns to the choice of group or stage.
     */
    static void updateDifficultySelect() {
        if (GameCanvas.gameMode == 0) {
            // Another list was current, so the stage list is built again and its cursor restored
            // from selectedSlot.
            if (GameCanvas.listId != 6) {
                setupStages();
                GameCanvas.currentSlot = Math.max(0, GameCanvas.selectedSlot);
            }
            GameCanvas.update(true, 3);
            GameEngine.updateStageSoftKeys();
        }
        if (GameCanvas.isKeyJustPressed(3) && GameCanvas.menuChoice > 0) GameCanvas.menuChoice--;
        if (GameCanvas.isKeyJustPressed(4) && GameCanvas.menuChoice < 2) GameCanvas.menuChoice++;
        GameCanvas.selectedIndex = GameCanvas.menuChoice;
        // In practice fire starts the game only while the left soft key is 4.
        if ((GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18)) && (GameCanvas.gameMode != 0 || GameCanvas.leftSoftKey == 4)) {
            if (GameCanvas.gameMode == 0) {
                GameCanvas.selectedSlot = GameCanvas.currentSlot;
                // The stage's phase is the odd entry 2 * slot + 1 of the group's keyMap row.
                GameCanvas.currentPhase = GameCanvas.keyMap[GameCanvas.levelGroup][(GameCanvas.selectedSlot << 1) + 1];
            }
            GameCanvas.resetScores();
            ObjectPool.loadResource(0, 42);
            GameCanvas.gameStarted = 3;
            GameEngine.queueSetScreen(0);
        } else if (GameCanvas.isKeyReleased(19)) {
            // Back goes to the stage list 4 in the challenge (gameMode 2), else to the group grid
            // 5.
            GameEngine.queueSetScreen(GameCanvas.gameMode == 2 ? 4 : 5);
        }
    }

    // ---- the result of an answer (9) and the end of a game (10) ----

    /** Screen 9: after a second, or a key, the game takes back over and builds its next round. */
    static void updateAnswer() {
        // After 20 frames on this screen, or any released key, the game underneath takes over
        // again.
        if (GameCanvas.screenFrameCounts[GameCanvas.historyIndex] >= 20 || GameCanvas.findFirstReleased() != -1) {
            GameCanvas.resetFlag = true;
            GameEngine.queueRestoreScreen();
        }
    }

    /** The game under it, and the score with a green (hit) or red (miss) frame. */
    static void drawAnswer() {
        GameEngine.paintScreenBelow();
        Graphics g = GameCanvas.graphics;
        g.setColor(GameCanvas.lastHitResult == 1 ? 0x00C000 : 0xC00000);
        g.fillRect(34, 66, 60, 20);
        GameEngine.drawAlignedText(String.valueOf(GameCanvas.displayScore), 64, 70, 0x10);
    }

    /**
     * Screen 10, time up: fire first gives the rewards the game earned, one a press, each revealed
     * here (tryPhaseAward, then in practice checkAchievement for the stage played); then it goes on to
     * the next daily stage, back to 87 in practice and challenge, or to the menus after a random game.
     */
    static void updateTimeUp() {
        // The first 10 frames ignore fire, so the key that ended the game cannot skip the results.
        if (GameCanvas.screenFrameCounts[GameCanvas.historyIndex] < 10 || !(GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18))) return;
        // Each award shown takes its own press; the screen is left only once no award is given.
        if (ObjectPool.tryPhaseAward() || ObjectPool.checkAchievement(GameCanvas.selectedSlot)) return;
        if (GameCanvas.gameMode == 1) {
            GameEngine.advanceStage();
            GameEngine.queueFinishScreen(0);
        } else if (GameCanvas.gameMode == 4) {
            GameCanvas.gameStarted = 2;
            GameEngine.queueFinishScreen(0);
        } else {
            GameEngine.queueFinishScreen(87);
        }
    }

    /** The game under it, then the score, the share of hits and the best streak. */
    static void drawTimeUp() {
        GameEngine.paintScreenBelow();
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(14, 50, 100, 50);
        GameEngine.drawAlignedText(String.valueOf(GameCanvas.roundScore), 64, 54, 0x11);
        GameEngine.drawAlignedText(GameCanvas.winPercent + "%", 64, 68, 0x10);
        GameEngine.drawAlignedText(String.valueOf(GameCanvas.bestStreak), 64, 82, 0x10);
    }

    /** Daily test, screen 67: the ring of categories; fire loads the stage's game. */
    static void updateStageIntro() {
        if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18)) {
            ObjectPool.loadResource(0, 42);
            GameCanvas.gameStarted = 3;
            GameEngine.queueSetScreen(0);
        }
    }

    static void startStage() {
    }

    /** The 6-hour test, screen 69: five empty boxes and the first value at the top. */
    static void resetSixHourTest() {
        GameCanvas.boxTotals = new int[5];
        GameCanvas.scrollOffset = 0;
        GameCanvas.levelState = 0;
    }

    /** How far a value of the 6-hour test falls before it lands on the boxes. */
    static final int DROP_HEIGHT = 80;

    /**
     * The 6-hour test, screen 69. The nine step values fall one at a time, speedLevel pixels every
     * 100 ms; 3/4 move the cursor over the five boxes, laid out in the order orderValues, digits
     * 1-5 take a box at once and fire drops the value. A value that lands on a box adds to its
     * total; with no box taken it is lost. After the ninth, the fullest box is the result:
     * recordSixHourResult writes it once the 6-hour wait since the last one is over (a tie writes
     * nothing). After it has shown for 10 frames, fire goes back to the main menu.
     */
    static void updateSixHourTest() {
        if (GameCanvas.levelState == 1) {
            // The result stays at least 10 frames before a key leaves it.
            if (GameCanvas.jumpTimer < 10) GameCanvas.jumpTimer++;
            else if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18)) {
                GameCanvas.gameStarted = 2;
                GameEngine.queueFinishScreen(0);
            }
            return;
        }
        if (GameCanvas.levelState != 0) return;
        int d = getPressedDigit();
        if (d >= 1 && d <= 5) GameCanvas.hoverIndex = d - 1;
        else if (GameCanvas.isKeyJustPressed(3)) GameCanvas.hoverIndex = Math.max(0, GameCanvas.hoverIndex - 1);
        else if (GameCanvas.isKeyJustPressed(4)) GameCanvas.hoverIndex = Math.min(4, GameCanvas.hoverIndex + 1);
        // Fire drops the value at once.
        if (GameCanvas.isKeyJustPressed(5)) GameCanvas.scrollOffset = DROP_HEIGHT;
        else GameCanvas.scrollOffset += GameCanvas.speedLevel * GameCanvas.frameMs / 100;
        if (GameCanvas.scrollOffset < DROP_HEIGHT) return;
        if (GameCanvas.hoverIndex >= 0) {
            // The cursor position picks a box through orderValues; the totals are kept by box
            // type.
            GameCanvas.boxTotals[GameCanvas.orderValues[GameCanvas.hoverIndex]] += GameCanvas.currentValue;
            GameCanvas.comboCount++;
        }
        // The choice is cleared after every drop, so each value needs a box taken anew.
        GameCanvas.hoverIndex = -1;
        GameCanvas.scrollOffset = 0;
        if (++GameCanvas.stepIndex < GameCanvas.stepValues.length) {
            // stepIndex and valueIndex move together; currentValue is the next step value.
            GameCanvas.currentValue = GameCanvas.stepValues[++GameCanvas.valueIndex];
            return;
        }
        GameCanvas.valueVisible = false;
        GameCanvas.stepActive = false;
        GameCanvas.levelState = 1;
        // The result is no round: the left soft key leaves it, as fire does.
        GameEngine.setSoftKeys(-1, -1);
        // recordSixHourResult runs only when the window check passes first.
        GameCanvas.configPending = GameEngine.checkDailyWindow(1) && GameEngine.recordSixHourResult();
    }

    /**
     * The step count, the falling value over the box taken (or the middle), the five boxes with
     * their type and total, the cursor's framed; at the end the fullest box is filled and the
     * result text shown, or the time still to wait, or "-" for a tie.
     */
    static void drawSixHourTest() {
        Graphics g = GameCanvas.graphics;
        // The step count stops at the total, so the end reads 9/9, not 10/9.
        GameEngine.drawAlignedText(Math.min(GameCanvas.stepIndex + 1, GameCanvas.stepValues.length) + "/" + GameCanvas.stepValues.length, 64, 4, 0x10);
        int best = GameCanvas.levelState == 1 ? GameCanvas.findFullestBox()[1] : -1;
        for (int i = 0; i < 5; i++) {
            int type = GameCanvas.orderValues[i], x = 5 + i * 24;
            g.setColor(type == best ? 0x008000 : 0x404040);
            g.fillRect(x, 112, 22, 36);
            g.setColor(i == GameCanvas.hoverIndex ? 0xFFFF00 : 0xFFFFFF);
            g.drawRect(x, 112, 21, 35);
            GameEngine.drawAlignedText(String.valueOf(type + 1), x + 11, 114, 0x10);
            GameEngine.drawAlignedText(String.valueOf(GameCanvas.boxTotals[type]), x + 11, 132, 0x10);
        }
        if (GameCanvas.valueVisible) {
            // 16 + 24 * i is near the middle of box i (5 + 24 * i + 11).
            int x = GameCanvas.hoverIndex >= 0 ? 16 + GameCanvas.hoverIndex * 24 : 64;
            GameEngine.drawAlignedText(String.valueOf(GameCanvas.currentValue), x, 20 + GameCanvas.scrollOffset, 0x11);
        } else if (GameCanvas.levelState == 1) {
            // One result text per lastKey, two ids apart from 849.
            String text = GameCanvas.configPending ? GameCanvas.getText(849 + (GameCanvas.lastKey << 1))
                    : GameCanvas.sixHourWaiting ? ObjectPool.formatTime(GameCanvas.sixHourWaitMs) : "-";
            GameEngine.drawAlignedText(text == null ? "null" : text, 64, 24, 0x10);
        }
    }

    /**
     * The one-stroke game (screen 40). strokeFigures (pack /5 entry 2) holds figures back to back,
     * each: its band (0 below level 33, 1 up to 65, 2 from 66), the node count n, n x (x, y),
     * the line count m and m x (a, b). One figure of the level's band is chosen at random. Row i
     * of linkItems is node i (id i, keyed by digit i): [1], [2] its place, [3] visited, [4..8] the
     * ids of its neighbours (-1 unused), [9..13] 1 once that line is drawn. Each line is listed in
     * the rows of both its ends, since updatePairing looks for moves in the current node's row.
     */
    static void setupOneStroke() {
        int[] t = GameCanvas.strokeFigures;
        // Band 0 below level 33, 1 up to 65, 2 from 66.
        int band = Math.min(2, GameCanvas.level / 33);
        int count = 0;
        for (int p = 0; p < t.length; p = nextFigure(t, p)) if (t[p] == band) count++;
        int pick = GameCanvas.randomRange(0, count);
        int p = 0;
        while (t[p] != band || pick-- > 0) p = nextFigure(t, p);
        int n = t[p + 1];
        GameCanvas.linkItems = new int[n][14];
        for (int i = 0; i < n; i++) {
            int[] row = GameCanvas.linkItems[i];
            row[0] = i;
            row[1] = t[p + 2 + 2 * i];
            row[2] = t[p + 3 + 2 * i];
            // -1 marks a free neighbour column; addLink fills the first one.
            for (int k = 4; k < 9; k++) row[k] = -1;
        }
        int e = p + 2 + 2 * n;
        for (int j = 0; j < t[e]; j++) {
            addLink(t[e + 1 + 2 * j], t[e + 2 + 2 * j]);
            addLink(t[e + 2 + 2 * j], t[e + 1 + 2 * j]);
        }
        GameCanvas.currentNode = -1;
        GameCanvas.pulse = 80;
        GameCanvas.pulseGrowing = true;
        GameCanvas.pulseShrinking = false;
        GameCanvas.levelState = 1;
        GameCanvas.answerResult = 0;
    }

    /** The start of the figure after the one starting at p in strokeFigures. */
    private static int nextFigure(int[] t, int p) {
        int e = p + 2 + 2 * t[p + 1];
        // A figure takes 2 + 2n + 1 + 2m ints: n = 3 and m = 2 put the next figure 13 ints on.
        return e + 1 + 2 * t[e];
    }

    /** Lists node b in the first free neighbour column of node a. */
    private static void addLink(int a, int b) {
        int[] row = GameCanvas.linkItems[a];
        int k = 4;
        while (row[k] != -1) k++;
        row[k] = b;
    }

    /**
     * The operator path of screen 45: three columns of tiles, each an operator and a value from 1
     * to 9, walked from the top-left tile to the target in the bottom-right one. Levels below 33
     * use + and -, 33-65 add x, and from 66 the board has four rows and all four operators. The
     * target is the total of a random path, so every board can be won.
     */
    static void setupOperatorPath() {
        int level = GameCanvas.level;
        // The band also sets the operators: randomRange(0, 2 + band) gives + and - in band 0, adds
        // x in band 1 and / in band 2.
        GameCanvas.menuIndex = level < 33 ? 0 : level < 66 ? 1 : 2;
        GameCanvas.columns = 3;
        // 9 tiles, or 12 with the fourth row.
        int n = GameCanvas.columns * (GameCanvas.menuIndex >= 2 ? 4 : 3);
        GameCanvas.tileValues = new int[n];
        GameCanvas.tileOps = new int[n];
        int total;
        do {
            for (int i = 0; i < n; i++) {
                GameCanvas.tileValues[i] = GameCanvas.randomRange(1, 10);
                GameCanvas.tileOps[i] = GameCanvas.randomRange(0, 2 + GameCanvas.menuIndex);
            }
            // The path crosses each row from the column it enters to a random one, then steps
            // down; the last row is crossed to the target.
            total = GameCanvas.tileValues[0];
            int slot = 0;
            for (int row = 0; row < n / 3; row++) {
                // The last row always ends in column 2, the bottom-right target.
                int end = row == n / 3 - 1 ? 2 : GameCanvas.randomRange(0, 3);
                while (slot % 3 != end) {
                    slot += slot % 3 < end ? 1 : -1;
                    // The target tile is never applied; its value is replaced by the total.
                    if (slot != n - 1) total = stepOnto(total, slot);
                }
                if (row < n / 3 - 1) {
                    slot += 3;
                    if (slot != n - 1) total = stepOnto(total, slot);
                }
            }
        } while (total < 1 || total > 99);
        GameCanvas.tileValues[n - 1] = total;
        GameCanvas.accumulator = GameCanvas.tileValues[0];
        // The start tile becomes -1, the mark of a used tile, and its value starts the
        // accumulator.
        GameCanvas.tileValues[0] = -1;
        GameCanvas.cursor = 0;
        GameCanvas.lastSlot = 0;
        GameCanvas.chosenSlot = 0;
        GameCanvas.sequenceIndex = 0;
        GameCanvas.moveDirection = 2;
        GameCanvas.walkerIdle.playTrack(0, -1);
        GameCanvas.goalMarker = new Animation(GameCanvas.actors[63], 0, 0);
        GameCanvas.goalMarker.playTrack(1, -1);
        GameCanvas.answerResult = 0;
        // The board shows for a second before the keys move the walker.
        GameCanvas.levelState = 0;
        GameCanvas.times[1] = 1000L;
        GameCanvas.isHeld[1] = true;
        GameCanvas.startTime = 0L;
    }

    /** Applies the tile at slot to total; a division on the path is made to leave no rest. */
    private static int stepOnto(int total, int slot) {
        // The board itself changes, so a division the walker later meets on this path divides
        // exactly.
        if (GameCanvas.tileOps[slot] == 3 && total % GameCanvas.tileValues[slot] != 0) GameCanvas.tileOps[slot] = 0;
        return applyOperator(total, GameCanvas.tileOps[slot], GameCanvas.tileValues[slot]);
    }

    /**
     * Draws screen 45: the running total, the tiles with their operator and value (used tiles
     * dark, the target as "= n"), the cursor, and the walker on the tile it has reached.
     */
    static void drawOperatorPath() {
        Graphics g = GameCanvas.graphics;
        GameEngine.drawGroupIcon();
        drawGameBackground();
        // The walker reaches the tile it stepped to once its step animation has ended; the
        // update ends the round when that is the target.
        if (GameCanvas.walkerStep.isFinished()) GameCanvas.sequenceIndex = GameCanvas.lastSlot;
        int n = GameCanvas.tileValues.length;
        // Four-row boards use 24-pixel rows so they fit the screen.
        int h = n > 9 ? 24 : 30;
        GameEngine.drawAlignedText(String.valueOf(GameCanvas.accumulator), 64, 22, 0x11);
        for (int i = 0; i < n; i++) {
            int x = 10 + (i % GameCanvas.columns) * 36;
            int y = 40 + (i / GameCanvas.columns) * h;
            g.setColor(GameCanvas.tileValues[i] < 0 ? 0x202020 : i == n - 1 ? 0x604000 : 0x203860);
            g.fillRect(x + 1, y + 1, 34, h - 2);
            if (i == n - 1) {
                GameEngine.drawAlignedText("= " + GameCanvas.tileValues[i], x + 18, y + h / 2 - 6, 0x11);
                GameCanvas.goalMarker.originX = x;
                GameCanvas.goalMarker.originY = y;
                GameCanvas.goalMarker.paint();
            } else if (GameCanvas.tileValues[i] > 0) {
                GameEngine.drawAlignedText(getOperatorText(GameCanvas.tileOps[i]).trim() + GameCanvas.tileValues[i], x + 18, y + h / 2 - 6, 0x10);
            }
            if (i == GameCanvas.cursor) {
                g.setColor(0xFFFFFF);
                g.drawRect(x, y, 35, h - 1);
            }
        }
        Animation walker = GameCanvas.walkerStep.isFinished() ? GameCanvas.walkerIdle : GameCanvas.walkerStep;
        int wx = 10 + (GameCanvas.sequenceIndex % GameCanvas.columns) * 36 + 14;
        int wy = 40 + (GameCanvas.sequenceIndex / GameCanvas.columns) * h + h - 10;
        walker.originX = wx;
        walker.originY = wy;
        walker.paint();
        g.setColor(0xFFE000);
        g.fillArc(wx, wy, 8, 8, 0, 360);
        GameEngine.drawHeader();
    }

    /**
     * The cups game (screen 49): 2 cups below level 33, 3 up to 65, then 4; cup i first holds
     * value i, one value is the item. The item shows for 20 frames (shuffle state 4), then the cups
     * drop in from 54 pixels up. A round swaps swapsLeft + 1 pairs, 3 at level 0 and one more every
     * 20 levels.
     */
    static void setupCups() {
        int n = GameCanvas.cupCount = Math.min(4, 2 + GameCanvas.level / 33);
        GameCanvas.slotOrder = new int[n];
        GameCanvas.slotX = new int[n];
        GameCanvas.slotY = new int[n];
        for (int i = 0; i < n; i++) {
            GameCanvas.slotOrder[i] = i;
            // The cups start 61 pixels above the top (-7 - 54).
            GameCanvas.slotY[i] = -7 - 3 * 18;
        }
        // Three cups give spacing 32 and gridLeft (128 - 64) / 2 = 32, so they sit at 32, 64 and
        // 96.
        GameCanvas.slotSpacing = 128 / (n + 1);
        GameCanvas.gridLeft = (128 - (n - 1) * GameCanvas.slotSpacing) >> 1;
        GameCanvas.targetValue = GameCanvas.randomRange(0, n);
        GameCanvas.targetSlot = -1;
        GameCanvas.swapIndices = new int[2];
        GameCanvas.highlightRects = new int[2][6];
        // Level 0 gives 2, so three swaps; level 40 gives 4.
        GameCanvas.swapsLeft = 2 + GameCanvas.level / 20;
        GameCanvas.slideOffset = 20;
        GameCanvas.shuffleState = 4;
        GameCanvas.answerResult = 0;
        GameCanvas.startTime = 0;
    }

    /**
     * The moving trails of screen 29: each trail is a head walking the 7-pixel grid (a type-21
     * sprite) followed by its cells. The answer is the longest trail. Levels below 33 show 3
     * trails at least 4 cells shorter than the answer, 33-65 show 4 at least 3 shorter, and from
     * 66 5 at least 2 shorter.
     */
    static void setupTrails(int level) {
        int gap = level < 33 ? 4 : level < 66 ? 3 : 2;
        GameCanvas.trailCount = level < 33 ? 3 : level < 66 ? 4 : 5;
        GameCanvas.particlePool = new ObjectPool(21, GameCanvas.trailCount);
        GameCanvas.trailHeads = new Sprite[GameCanvas.trailCount];
        GameCanvas.trailLengths = new int[GameCanvas.trailCount];
        GameCanvas.trailCells = new int[GameCanvas.trailCount][];
        GameCanvas.answerIndex = GameCanvas.randomRange(0, GameCanvas.trailCount);
        int longest = GameCanvas.randomRange(9, 14);
        for (int i = 0; i < GameCanvas.trailCount; i++) {
            // The others are shorter by at least the gap: longest 9 with gap 4 gives lengths 3 to
            // 5.
            int len = i == GameCanvas.answerIndex ? longest : GameCanvas.randomRange(3, longest - gap + 1);
            Sprite head = GameCanvas.particlePool.acquire(0, 0, 0, 0);
            // Heads start on the 7-pixel grid, x 14 to 98 and y 49 to 98.
            head.x = head.lastX = 14 + 7 * GameCanvas.randomRange(0, 13);
            head.y = head.lastY = 49 + 7 * GameCanvas.randomRange(0, 8);
            head.step = GameCanvas.randomRange(0, 4);
            GameCanvas.trailHeads[i] = head;
            GameCanvas.trailLengths[i] = len;
            // Every cell starts under the head, so the trail unrolls behind it as it walks.
            int[] cells = GameCanvas.trailCells[i] = new int[len << 2];
            for (int j = 0; j < len; j++) {
                cells[j << 2] = head.x;
                cells[(j << 2) + 1] = head.y;
                cells[(j << 2) + 2] = head.step;
            }
        }
        GameCanvas.trailCursor = 0;
        GameCanvas.frameTicks = 0;
        GameCanvas.levelState = 1;
        GameCanvas.startTime = 0L;
    }

    private static final int[] TRAIL_COLORS = {0xFF8080, 0x80C0FF, 0x80FF80, 0xFFA040, 0xFF80FF};

    /**
     * Draws screen 29: the board, every trail as its pieces joined by a line in the trail's own
     * colour, the chosen trail in white, and once answered the longest trail in green.
     */
    static void drawTrails() {
        Graphics g = GameCanvas.graphics;
        GameEngine.drawGroupIcon();
        drawGameBackground();
        g.setColor(0x404040);
        g.drawRect(4, 39, 118, 76);
        for (int i = 0; i < GameCanvas.trailCount; i++) {
            int color = GameCanvas.answerResult != 0 && i == GameCanvas.answerIndex ? 0x00FF00
                    : i == GameCanvas.trailCursor ? 0xFFFFFF : TRAIL_COLORS[i % TRAIL_COLORS.length];
            int[] c = GameCanvas.trailCells[i];
            // Drawn from the tail toward the head, so cells nearer the head are drawn on top.
            for (int j = GameCanvas.trailLengths[i] - 1; j >= 0; j--) {
                int d = c[(j << 2) + 2];
                // A direction below 4 takes the straight piece; any other uses the frame kept in
                // [3].
                GameCanvas.drawSprite(58, d < 4 ? getTrailDir(i, j) : c[(j << 2) + 3], c[j << 2], c[(j << 2) + 1]);
                g.setColor(color);
                if (j > 0) g.drawLine(c[j << 2] + 3, c[(j << 2) + 1] + 3, c[(j - 1) << 2] + 3, c[((j - 1) << 2) + 1] + 3);
                g.fillRect(c[j << 2] + 2, c[(j << 2) + 1] + 2, 3, 3);
            }
            Sprite head = GameCanvas.trailHeads[i];
            g.fillRect(head.x, head.y, 7, 7);
            if (i == GameCanvas.trailCursor) g.drawRect(head.x - 2, head.y - 2, 10, 10);
        }
        GameEngine.drawHeader();
    }

    /**
     * The ball drop of screen 52: bars across the screen, each with a hole (a type-25 sprite)
     * patrolling it; the ball waits at the top until key 5 is released. Levels below 33 have 1
     * bar with holes moving 2 pixels a frame, 33-65 2 bars at 3, and from 66 3 bars at 4. The
     * ball falls 10 pixels further every frame, so bar k lies where the ball is after its
     * (5 - bars + k)th frame of falling, and hole k runs behind the first by the frames the ball
     * needs between their bars: a drop well timed for the first hole passes every hole.
     */
    static void setupBallDrop(int level) {
        int bars = level < 33 ? 1 : level < 66 ? 2 : 3;
        int speed = level < 33 ? 2 : level < 66 ? 3 : 4;
        GameCanvas.particlePool = new ObjectPool(25, bars);
        GameCanvas.barHoles = new Sprite[bars];
        GameCanvas.barCount = bars;
        GameCanvas.ballX = 64;
        GameCanvas.ballY = 28;
        GameCanvas.ballSpeed = 0;
        GameCanvas.subPhase = 0;
        GameCanvas.landingAnimation = null;
        GameCanvas.answerResult = 0;
        // The lowest start keeps the last hole, start - speed * (bars - 1), at 17 or more.
        int start = GameCanvas.randomRange(17 + speed * (bars - 1), 112);
        for (int k = 0; k < bars; k++) {
            int frames = 5 - bars + k;
            Sprite hole = GameCanvas.particlePool.acquire(0, 0, 0, 0);
            hole.offset = 17;
            hole.maxX = 111;
            hole.speed = speed;
            hole.step = 1;
            // One frame of falling lies between two bars, so each hole is one frame's travel,
            // speed pixels, behind the one before.
            hole.x = start - speed * k;
            // After f frames the ball has fallen 10 + 20 + ... + 10f = 5f(f + 1). With 3 bars they
            // lie at y 58, 88 and 128.
            hole.y = GameCanvas.ballY + 5 * frames * (frames + 1);
            GameCanvas.barHoles[k] = hole;
        }
        GameCanvas.levelState = 1;
        GameCanvas.startTime = 0L;
    }

    /**
     * Draws screen 52: each bar with its hole, the floor, and the ball (red once it has landed on
     * a bar); the animation of a ball reaching the floor.
     */
    static void drawBallDrop() {
        Graphics g = GameCanvas.graphics;
        GameEngine.drawGroupIcon();
        drawGameBackground();
        // The bar frame follows the level band: 10, 11, 12 and more.
        int bar = 10 + GameCanvas.level / 33;
        for (int k = 0; k < GameCanvas.barCount; k++) {
            Sprite hole = GameCanvas.barHoles[k];
            GameCanvas.drawSprite(67, bar, 0, hole.y);
            g.setColor(0x80C0FF);
            // The bar leaves a 34-pixel gap centred on hole.x.
            g.fillRect(0, hole.y, hole.x - 17, 4);
            g.fillRect(hole.x + 17, hole.y, 111 - hole.x, 4);
        }
        g.setColor(0x404040);
        g.drawLine(0, 145, 127, 145);
        GameCanvas.drawSprite(67, 4, GameCanvas.ballX - (GameCanvas.actors[67].frameWidth(4) >> 1), GameCanvas.ballY);
        // The ball's bottom is at ballY plus the height of its frame.
        g.setColor(GameCanvas.subPhase == 2 ? 0xFF4040 : 0xFFE000);
        g.fillArc(GameCanvas.ballX - 4, GameCanvas.ballY + GameCanvas.actors[67].frameHeight(4) - 8, 8, 8, 0, 360);
        if (GameCanvas.landingAnimation != null) {
            GameCanvas.landingAnimation.paint();
            g.setColor(0x80FF80);
            g.fillRect(44, 146, 40, 4);
        }
        GameEngine.drawHeader();
    }

    /**
     * Draws screen 23: the watch face with the running time while its hint shows, dashes once
     * it is hidden, and the stopped time after key 5 (green for a win, red for a loss); the best
     * stop of the session below.
     */
    static void drawStopWatch() {
        Graphics g = GameCanvas.graphics;
        GameEngine.drawGroupIcon();
        drawGameBackground();
        g.setColor(0x404040);
        g.drawRoundRect(22, 66, 84, 46, 8, 8);
        int time = GameCanvas.hasStopped ? GameCanvas.stopTime : GameCanvas.roundTime;
        if (GameCanvas.hasStopped || GameCanvas.showHint) {
            GameEngine.drawClockDigits(time);
            // drawClockDigits changes to its second set of digits below 4 seconds.
            GameEngine.drawAlignedText(clockText(time), 64, 82,
                    0x10 | (GameCanvas.answerResult == 1 ? 4 : GameCanvas.answerResult == -1 ? 3 : time < 4000 ? 1 : 0));
        } else {
            GameEngine.drawAlignedText("--.--", 64, 82, 0x15);
        }
        if (GameCanvas.bestTime > 0) GameEngine.drawAlignedText(clockText(GameCanvas.bestTime), 64, 120, 0x15);
        GameEngine.drawHeader();
    }

    /** Milliseconds as drawClockDigits shows them: two digits of seconds, then hundredths. */
    private static String clockText(int ms) {
        if (ms < 0) ms = 0;
        int s = ms / 1000;
        // 4570 ms reads "04.57"; a negative time shows as zero.
        return (s < 10 ? "0" : "") + s + "." + (ms / 100) % 10 + (ms / 10) % 10;
    }

    /**
     * Draws screen 25: the lanes, the falling obstacles and the runner at the boxes the update
     * measured (the runner red once hit), and the wave out of the waves to pass.
     */
    static void drawLaneRunner() {
        Graphics g = GameCanvas.graphics;
        GameEngine.drawGroupIcon();
        drawGameBackground();
        g.setColor(0x404040);
        for (int i = 1; i < GameCanvas.lanePositions.length; i++) {
            // A divider goes midway between two lane positions, shifted by 4.
            int x = (GameCanvas.lanePositions[i - 1] + GameCanvas.lanePositions[i] + 8) >> 1;
            g.drawLine(x, 15, x, 159);
        }
        GameCanvas.particlePool.paintAll();
        g.setColor(0xFF8080);
        for (int i = 0; i < GameCanvas.enemyRects.length; i++) {
            int[] r = GameCanvas.enemyRects[i];
            g.fillRect(r[0], r[1], r[2], r[3]);
        }
        GameCanvas.playerRunner.updateSprite();
        int[] p = GameCanvas.playerRect;
        g.setColor(GameCanvas.answerResult == -1 ? 0xFF0000 : 0x80FF80);
        g.fillRect(p[0], p[1], p[2], p[3]);
        GameEngine.drawAlignedText(Math.min(GameCanvas.waveIndex + 1, GameCanvas.waveCount) + "/" + GameCanvas.waveCount, 124, 18, 0x20);
        GameEngine.drawHeader();
    }

    /**
     * Three walkers (screen 12, set up by ObjectPool.setupWalkers): the outer two walk the way
     * of Sprite's mode and turn at the edges, the middle one walks its own way, drawn at random
     * when the round starts. All walk one pixel a frame for pollPeriod frames, then stand. Left
     * (3) or right (4) tells the way of the middle one.
     */
    static void updateWalkers() {
        // Any key asks for a full repaint.
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        if (GameCanvas.redrawRequested) refreshMenu();
        if (GameCanvas.needsReset) {
            resetState();
            GameCanvas.touchFrames = 0;
            ObjectPool.setupWalkers();
            GameCanvas.needsReset = false;
        }
        ObjectPool.decayTimers();
        if (GameCanvas.levelState == 1) {
            addElapsed();
            Sprite middle = GameCanvas.middleWalker;
            if (GameCanvas.answerResult != 0) {
                GameEngine.queuePushScreen(9);
            } else {
                // lastPlanDirection set: the middle walker goes left, else right.
                if (GameCanvas.touchFrames == 0) GameCanvas.lastPlanDirection = GameCanvas.randomRange(0, 2) == 1;
                if (GameCanvas.touchFrames < GameCanvas.pollPeriod) {
                    GameCanvas.leftWalker.advance();
                    GameCanvas.rightWalker.advance();
                    if (!GameCanvas.lastPlanDirection) middle.stepForward();
                    else middle.stepBack();
                }
                GameCanvas.touchFrames++;
                if (GameCanvas.isKeyJustPressed(3) || GameCanvas.isKeyJustPressed(4)) {
                    // Left matches a walk to the left and right one to the right; with both keys
                    // pressed, left decides.
                    GameCanvas.answerResult = GameCanvas.isKeyJustPressed(3) == GameCanvas.lastPlanDirection ? 1 : -1;
                }
            }
        }
        // The timeout is checked every frame, even while an answer is pending.
        if (ObjectPool.checkTimeout()) GameEngine.queuePushScreen(10);
    }

    /** Draws the three walkers of screen 12; the blank art gets a body and an arrow the way each faces. */
    static void drawWalkers() {
        Graphics g = GameCanvas.graphics;
        GameEngine.drawGroupIcon();
        drawGameBackground();
        Sprite[] walkers = {GameCanvas.leftWalker, GameCanvas.middleWalker, GameCanvas.rightWalker};
        for (int i = 0; i < 3; i++) {
            Sprite s = walkers[i];
            s.updateSprite();
            // Animations 0 and 5 walk right, 1 and 6 walk left.
            int dx = s.animation == 0 || s.animation == 5 ? 1 : -1;
            g.setColor(i == 1 ? 0xFFE040 : 0xA0A0A0);
            g.fillRect(s.x - 3, s.y - 16, 6, 16);
            g.fillTriangle(s.x + 8 * dx, s.y - 22, s.x, s.y - 27, s.x, s.y - 17);
        }
        GameEngine.drawHeader();
    }

    /**
     * The digit board (screen 13, set up by ObjectPool.generateBoard): the digit keys enter the
     * number drawn on the board, one digit a press; once digitCount digits are in, the number is
     * right or wrong.
     */
    static void updateDigitBoard() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        if (GameCanvas.redrawRequested) refreshMenu();
        if (GameCanvas.needsReset) {
            resetState();
            ObjectPool.generateBoard();
            GameCanvas.needsReset = false;
        }
        ObjectPool.decayTimers();
        if (GameCanvas.gameMode == 2) updateHint();
        if (GameCanvas.levelState == 1) {
            addElapsed();
            if (GameCanvas.answerResult != 0) {
                GameEngine.queuePushScreen(9);
            } else {
                // Keys 6 to 15 are the digits 0 to 9.
                int key = GameCanvas.findFirstPressed();
                if (key >= 6 && key <= 15) {
                    // Digits add up in decimal: 4 then 7 gives 47.
                    GameCanvas.enteredValue = GameCanvas.enteredValue * 10 + key - 6;
                    GameCanvas.enteredDigits++;
                    if (GameCanvas.enteredDigits >= GameCanvas.digitCount) {
                        GameCanvas.answerResult = GameCanvas.enteredValue == GameCanvas.targetNumber ? 1 : -1;
                    }
                }
            }
        }
        if (ObjectPool.checkTimeout()) GameEngine.queuePushScreen(10);
    }

    /**
     * Draws the 5x3 board of screen 13: cell (i, j) is frame boardCells[i][j] of actor 55, three
     * cells a row, 2 pixels apart and centred on (64, 80). For the blank art: 2 and 3 are lit in
     * themeColor, 4 is lit at half strength, 6 and 7 are lit and crossed out, 8 is a grey blot,
     * 0 and 1 are an empty frame.
     */
    static void drawDigitBoard() {
        Graphics g = GameCanvas.graphics;
        GameEngine.drawGroupIcon();
        drawGameBackground();
        int w = GameCanvas.logoWidth;
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 3; j++) {
                int v = GameCanvas.boardCells[i][j];
                // Cells are w + 2 pixels apart, so the 3x5 block is centred on (64, 80) before the
                // logoY and logoX shifts.
                int x = 64 + GameCanvas.logoY - (w >> 1) + j * (w + 2);
                int y = 80 + GameCanvas.logoX - (w >> 1) + i * (w + 2);
                GameCanvas.drawSprite(55, v, x, y);
                if (v <= 1) {
                    g.setColor(0x303030);
                    g.drawRect(x, y, w - 1, w - 1);
                    continue;
                }
                // Half strength halves each channel: 0xFF8040 gives 0x7F4020.
                g.setColor(v == 4 ? (GameCanvas.themeColor >> 1) & 0x7F7F7F : v == 8 ? 0x808080 : GameCanvas.themeColor);
                g.fillRect(x, y, w, w);
                if (v == 6 || v == 7) {
                    g.setColor(0);
                    g.drawLine(x, y, x + w - 1, y + w - 1);
                    g.drawLine(x + w - 1, y, x, y + w - 1);
                }
            }
        }
        GameEngine.drawHeader();
    }

    /**
     * The path of screen 15 by level band (below 33, 33 to 65, 66 up): 3 to 5, 5 to 7 or 7 to 10
     * steps. pathNodes holds the grid points (column, row) and pathSegments the key of each step.
     */
    static void sizePath() {
        int steps;
        if (GameCanvas.level < 33) {
            // Each band adds a step every 11 levels: levels 0, 22, 33, 55, 66 and 99 give 3, 5, 5,
            // 7, 7 and 10 steps.
            steps = 3 + GameCanvas.level / 11;
        } else if (GameCanvas.level < 66) {
            steps = 5 + (GameCanvas.level - 33) / 11;
        } else {
            steps = 7 + (GameCanvas.level - 66) / 11;
        }
        // One node more than steps, for the start point.
        GameCanvas.pathNodes = new int[steps + 1][2];
        GameCanvas.pathSegments = new int[steps];
    }

    /**
     * Lays the path of screen 15 on a 5x5 grid: a random start, then steps up (1), down (2), left
     * (3) or right (4) to points not yet on the path; a walk that gets stuck starts again.
     */
    static void generatePath() {
        int[][] nodes = GameCanvas.pathNodes;
        int[] keys = GameCanvas.pathSegments;
        int n = 0;
        while (n < keys.length) {
            if (n == 0) {
                nodes[0][0] = GameCanvas.randomRange(0, 5);
                nodes[0][1] = GameCanvas.randomRange(0, 5);
            }
            int[] free = new int[4];
            int count = 0;
            for (int key = 1; key <= 4; key++) {
                int c = nodes[n][0] + (key == 3 ? -1 : key == 4 ? 1 : 0);
                int r = nodes[n][1] + (key == 1 ? -1 : key == 2 ? 1 : 0);
                boolean used = c < 0 || c > 4 || r < 0 || r > 4;
                // Every point so far counts as used, the current one too.
                for (int k = 0; k <= n && !used; k++) used = nodes[k][0] == c && nodes[k][1] == r;
                if (!used) free[count++] = key;
            }
            if (count == 0) {
                // A stuck walk starts over, with a new random start.
                n = 0;
                continue;
            }
            int key = free[GameCanvas.randomRange(0, count)];
            keys[n] = key;
            nodes[n + 1][0] = nodes[n][0] + (key == 3 ? -1 : key == 4 ? 1 : 0);
            nodes[n + 1][1] = nodes[n][1] + (key == 1 ? -1 : key == 2 ? 1 : 0);
            n++;
        }
        GameCanvas.pathCursor = 0;
        GameCanvas.pathReady = false;
        GameCanvas.levelState = 1;
    }

    /**
     * The path (screen 15): it is shown one step every 250 ms of round time; once whole
     * (pathReady) the player walks it from the start with the arrow keys. A wrong key loses, the
     * last step wins.
     */
    static void updatePath() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        if (GameCanvas.redrawRequested) refreshMenu();
        if (GameCanvas.needsReset) {
            resetState();
            sizePath();
            generatePath();
            GameCanvas.needsReset = false;
        }
        ObjectPool.decayTimers();
        if (GameCanvas.levelState == 1) {
            addElapsed();
            if (GameCanvas.answerResult != 0) {
                GameEngine.queuePushScreen(9);
            } else if (!GameCanvas.pathReady) {
                // One step appears every 250 ms, so 5 steps are whole at 1250 ms.
                GameCanvas.pathReady = GameCanvas.startTime / 250 >= GameCanvas.pathSegments.length;
            } else {
                int key = GameCanvas.findFirstPressed();
                if (key >= 1 && key <= 4) {
                    // Only the arrow keys 1-4 count. The first wrong one loses at once.
                    if (key != GameCanvas.pathSegments[GameCanvas.pathCursor]) {
                        GameCanvas.answerResult = -1;
                    } else if (++GameCanvas.pathCursor == GameCanvas.pathSegments.length) {
                        GameCanvas.answerResult = 1;
                    }
                }
            }
        }
        if (ObjectPool.checkTimeout()) GameEngine.queuePushScreen(10);
    }

    /**
     * Draws the path of screen 15: grid points 20 pixels apart from (24, 45), the steps shown so
     * far in grey, the steps walked in yellow, the start as a ring and the walker as a dot.
     */
    static void drawPath() {
        Graphics g = GameCanvas.graphics;
        GameEngine.drawGroupIcon();
        drawGameBackground();
        int[][] nodes = GameCanvas.pathNodes;
        g.setColor(0x404040);
        for (int i = 0; i < 25; i++) g.fillRect(23 + (i % 5) * 20, 44 + (i / 5) * 20, 3, 3);
        // Until the path is whole, only the steps timed so far are drawn.
        int shown = GameCanvas.pathReady ? nodes.length - 1 : (int) (GameCanvas.startTime / 250);
        for (int k = 0; k < shown && k < nodes.length - 1; k++) {
            g.setColor(k < GameCanvas.pathCursor ? 0xFFE040 : 0xA0A0A0);
            g.drawLine(24 + nodes[k][0] * 20, 45 + nodes[k][1] * 20, 24 + nodes[k + 1][0] * 20, 45 + nodes[k + 1][1] * 20);
        }
        GameCanvas.drawSprite(48, 0, 24 + nodes[0][0] * 20, 45 + nodes[0][1] * 20);
        g.setColor(0xFFFFFF);
        g.drawArc(24 + nodes[0][0] * 20 - 5, 45 + nodes[0][1] * 20 - 5, 10, 10, 0, 360);
        int[] at = nodes[GameCanvas.pathCursor];
        g.setColor(0xFFE040);
        g.fillArc(24 + at[0] * 20 - 3, 45 + at[1] * 20 - 3, 7, 7, 0, 360);
        GameEngine.drawHeader();
    }

    /**
     * A round of screen 22: the six items go around the ring in a new order (ringItems, the
     * item of each place) and one of them is the target shown in the centre. ringState holds
     * the target place, the cursor place and how long the target stays shown: always below level
     * 33, 2000 ms below 66, then 1000 ms.
     */
    static void setupRing(int level) {
        // The ring's sprites come from the pool enterState made; the teardown releases it under
        // this name.
        GameCanvas.particlePool = GameCanvas.ringPool;
        int[] items = {0, 1, 2, 3, 4, 5};
        shuffle(items);
        GameCanvas.ringItems = items;
        for (int i = 0; i < 6; i++) GameCanvas.ringSprites[i].setAnimationSequence(46, 13 + items[i]);
        // Target place, cursor at place 0, and the show time, where -1 means always shown.
        GameCanvas.ringState = new int[] {GameCanvas.randomRange(0, 6), 0, level < 33 ? -1 : level < 66 ? 2000 : 1000};
        GameCanvas.levelState = 1;
    }

    /**
     * The ring (screen 22): left (3) and right (4) move the cursor from place to place around the
     * ring; 5 or 11 picks the place under it, right when it holds the target item.
     */
    static void updateRing() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        if (GameCanvas.redrawRequested) refreshMenu();
        if (GameCanvas.needsReset) {
            resetState();
            setupRing(GameCanvas.level);
            GameCanvas.needsReset = false;
        }
        ObjectPool.decayTimers();
        if (GameCanvas.levelState == 1) {
            addElapsed();
            int[] data = GameCanvas.ringState;
            if (GameCanvas.answerResult != 0) {
                GameEngine.queuePushScreen(9);
            } else {
                // Adding 5 mod 6 steps back one place: from 0 to 5.
                if (GameCanvas.isKeyJustPressed(3)) data[1] = (data[1] + 5) % 6;
                if (GameCanvas.isKeyJustPressed(4)) data[1] = (data[1] + 1) % 6;
                if (GameCanvas.isKeyJustPressed(5) || GameCanvas.isKeyJustPressed(11)) {
                    GameCanvas.answerResult = data[1] == data[0] ? 1 : -1;
                }
            }
        }
        if (ObjectPool.checkTimeout()) GameEngine.queuePushScreen(10);
    }

    /** Six colours that stand for the six items of actor 46 while its art is blank. */
    private static final int[] ITEM_COLOURS = {0xFF4040, 0x40FF40, 0x4080FF, 0xFFFF40, 0xFF40FF, 0x40FFFF};

    /**
     * Draws the ring of screen 22: the six items, the cursor around its place, and the target
     * item in the centre while it is shown.
     */
    static void drawRing() {
        Graphics g = GameCanvas.graphics;
        GameEngine.drawGroupIcon();
        drawGameBackground();
        GameCanvas.ringPool.paintAll();
        int[] data = GameCanvas.ringState;
        for (int i = 0; i < 6; i++) {
            Sprite s = GameCanvas.ringSprites[i];
            g.setColor(ITEM_COLOURS[GameCanvas.ringItems[i]]);
            g.fillArc(s.x - 6, s.y - 6, 13, 13, 0, 360);
            if (i == data[1]) {
                g.setColor(0xFFFFFF);
                g.drawRect(s.x - 9, s.y - 9, 18, 18);
            }
        }
        // The target shows while the show time is -1 or the round time is still below it.
        if (data[2] < 0 || GameCanvas.startTime < data[2]) {
            int item = GameCanvas.ringItems[data[0]];
            drawFrame(46, 13 + item, GameCanvas.frameCounter, 64, 100);
            g.setColor(ITEM_COLOURS[item]);
            g.fillArc(58, 94, 13, 13, 0, 360);
        }
        GameEngine.drawHeader();
    }

    /**
     * Screen 27: a row of slots, four below level 66 and six from there up; every slot but one
     * holds an item, and the round asks for the free one.
     */
    static void setupFreeSlots() {
        int count = GameCanvas.level < 66 ? 4 : 6;
        int free = GameCanvas.randomRange(0, count);
        GameCanvas.slotUsed = new boolean[count];
        for (int i = 0; i < count; i++) GameCanvas.slotUsed[i] = i != free;
        GameCanvas.levelState = 1;
    }

    /** Screen 27: 3 and 4 move hoverSlot, 5 or 11 picks it; a free slot wins, a used one loses. */
    static void updateFreeSlot() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        if (GameCanvas.needsReset) {
            resetState();
            GameCanvas.hoverSlot = 0;
            setupFreeSlots();
            GameEngine.restartLevel();
        }
        ObjectPool.decayTimers();
        if (GameCanvas.levelState == 1) {
            addElapsed();
            if (GameCanvas.answerResult != 0) {
                GameEngine.queuePushScreen(9);
            } else {
                if (GameCanvas.isKeyJustPressed(3) && GameCanvas.hoverSlot > 0) {
                    playFeedbackSound();
                    GameCanvas.hoverSlot--;
                }
                if (GameCanvas.isKeyJustPressed(4) && GameCanvas.hoverSlot < GameCanvas.slotUsed.length - 1) {
                    playFeedbackSound();
                    GameCanvas.hoverSlot++;
                }
                if (GameCanvas.isKeyJustPressed(5) || GameCanvas.isKeyJustPressed(11)) {
                    GameCanvas.answerResult = GameCanvas.slotUsed[GameCanvas.hoverSlot] ? -1 : 1;
                }
            }
        }
        if (ObjectPool.checkTimeout()) GameEngine.queuePushScreen(10);
    }

    /** Screen 27: the slots (actor 56) with their items (actor 57) and a frame round hoverSlot. */
    static void drawSlots() {
        Graphics g = GameCanvas.graphics;
        // At clip level 0 or below, the header is drawn first and then clipped off, so only y 15
        // down is painted again.
        if (GameCanvas.clipLevel <= 0) {
            GameEngine.drawHeader();
            g.setClip(0, 15, 128, 160);
        }
        GameEngine.drawGroupIcon();
        drawGameBackground();
        int count = GameCanvas.slotUsed.length;
        // Four slots 30 pixels apart, six 20 apart.
        int step = 120 / count;
        for (int i = 0; i < count; i++) {
            int x = 6 + i * step;
            GameCanvas.drawSprite(56, 0, x, 70);
            g.setColor(0xFFFFFF);
            g.drawRect(x, 70, step - 5, 24);
            if (GameCanvas.slotUsed[i]) {
                GameCanvas.drawSprite(57, 0, x + 3, 73);
                g.fillRect(x + 4, 74, step - 12, 17);
            }
            if (i == GameCanvas.hoverSlot) {
                g.setColor(0xFFCC00);
                g.drawRect(x - 2, 68, step - 1, 28);
            }
        }
        GameEngine.drawHeader();
    }

    /**
     * Screen 31 (set up by ObjectPool.setupRowFill): digit key k puts spare cell k in the next empty
     * target of the last row. Once every target is filled, the round is won when each holds the
     * value of its target.
     */
    static void updateRowFill() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        if (GameCanvas.needsReset) {
            resetState();
            ObjectPool.setupRowFill(GameCanvas.level);
        }
        ObjectPool.decayTimers();
        if (GameCanvas.levelState == 1) {
            addElapsed();
            if (GameCanvas.answerResult != 0) {
                GameEngine.queuePushScreen(9);
            } else {
                int spare = getPressedDigit() - 1;
                // Only a spare not yet placed (state -1) can be put in.
                if (spare >= 0 && spare < GameCanvas.spareCells.length && GameCanvas.spareState[spare] == -1) {
                    playFeedbackSound();
                    int t = 0;
                    while (GameCanvas.targetSlots[t] == -1 || GameCanvas.filledSlots[t] != -1) t++;
                    GameCanvas.filledSlots[t] = spare;
                    GameCanvas.spareState[spare] = t;
                    if (++GameCanvas.filledCount == GameCanvas.targetCount) {
                        GameCanvas.answerResult = 1;
                        // Starts as a win and drops to a loss if any target holds a value other
                        // than its own.
                        for (int i = 0; i < 3; i++) {
                            if (GameCanvas.targetSlots[i] != -1
                                    && GameCanvas.spareCells[GameCanvas.filledSlots[i]] != GameCanvas.targetSlots[i]) {
                                GameCanvas.answerResult = -1;
                            }
                        }
                    }
                }
            }
        }
        if (ObjectPool.checkTimeout()) GameEngine.queuePushScreen(10);
    }

    /**
     * Screen 31: the rows, 20 pixels apart from rowOffsetY, the targets of the last row as open
     * frames, and the unused spare cells below with their digit keys.
     */
    static void drawRows() {
        Graphics g = GameCanvas.graphics;
        if (GameCanvas.clipLevel <= 0) {
            GameEngine.drawHeader();
            g.setClip(0, 15, 128, 160);
        }
        GameEngine.drawGroupIcon();
        drawGameBackground();
        for (int i = 0; i < GameCanvas.rowCount; i++) {
            for (int j = 0; j < 7; j++) {
                int x = 1 + 18 * j;
                int y = GameCanvas.rowOffsetY + 20 * i;
                // In the last row, columns 4-6 are the targets 0-2.
                if (i == GameCanvas.rowCount - 1 && j >= 4) {
                    if (GameCanvas.targetSlots[j - 4] == -1) continue;
                    g.setColor(0xFFCC00);
                    g.drawRect(x - 1, y - 1, 18, 20);
                    if (GameCanvas.filledSlots[j - 4] != -1) drawRowCell(x, y, GameCanvas.spareCells[GameCanvas.filledSlots[j - 4]]);
                } else {
                    drawRowCell(x, y, GameCanvas.levelRows[i][j]);
                }
            }
        }
        int n = GameCanvas.spareCells.length;
        // The spares are centred: 4 of them start at (128 - 72 + 2) / 2 = 29.
        int left = (128 - 18 * n + 2) >> 1;
        int y = GameCanvas.rowOffsetY + 20 * GameCanvas.rowCount + 8;
        for (int s = 0; s < n; s++) {
            if (GameCanvas.spareState[s] != -1) continue;
            drawRowCell(left + 18 * s, y, GameCanvas.spareCells[s]);
            GameEngine.drawAlignedText(String.valueOf(s + 1), left + 18 * s + 8, y + 20, 0x10);
        }
        GameEngine.drawHeader();
    }

    /**
     * One cell of screen 31 (actor 59): a value 0 to 4 is a bar at that fifth of the cell, so the
     * mirrored value 4 - v shows as its mirror image; larger values fill the cell; -1 is no cell.
     */
    private static void drawRowCell(int x, int y, int v) {
        if (v == -1) return;
        Graphics g = GameCanvas.graphics;
        GameCanvas.drawSprite(59, v, x, y);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, 16, 18);
        // Value 0 puts the bar at x + 1 and value 4 at x + 13, so v and 4 - v mirror each other.
        if (v < 5) g.fillRect(x + 1 + 3 * v, y + 3, 3, 13);
        else g.fillRect(x + 3, y + 3, 11, 13);
    }

    /**
     * Screen 38: the words are the first words of the mini-game names (GameListener.itemNameIds),
     * at most 8 letters. One is picked (answerIndex) and its letters are laid out in a shuffled
     * order (wordOrder) to be picked back into wordBuffer.
     */
    static void setupWordBoard() {
        if (GameCanvas.wordList == null) {
            GameCanvas.wordList = new String[GameListener.itemNameIds.length];
            for (int i = 0; i < GameCanvas.wordList.length; i++) {
                String text = GameCanvas.getText(GameListener.itemNameIds[i]);
                if (text == null) text = "null";
                // Only a space after the first character cuts the name; the word is then cut to 8
                // letters.
                if (text.indexOf(' ') > 0) text = text.substring(0, text.indexOf(' '));
                GameCanvas.wordList[i] = text.length() > 8 ? text.substring(0, 8) : text;
            }
        }
        GameCanvas.answerIndex = GameCanvas.randomRange(0, GameCanvas.wordList.length);
        int length = GameCanvas.wordList[GameCanvas.answerIndex].length();
        GameCanvas.wordOrder = new int[length];
        for (int i = 0; i < length; i++) GameCanvas.wordOrder[i] = i;
        // wordOrder[i] is the index in the word of the letter shown at place i.
        shuffle(GameCanvas.wordOrder);
        GameCanvas.wordState = new boolean[length];
        GameCanvas.wordBuffer = new StringBuffer();
        GameCanvas.cursor = 0;
        GameCanvas.levelState = 1;
    }

    /**
     * Screen 38: 3 and 4 move the cursor over the letters, 5 or 11 adds the letter to wordBuffer.
     * When every letter is used the round is won if wordBuffer spells the word.
     */
    static void updateWordBoard() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        if (GameCanvas.needsReset) {
            resetState();
            setupWordBoard();
            GameEngine.restartLevel();
        }
        ObjectPool.decayTimers();
        if (GameCanvas.levelState == 1) {
            addElapsed();
            if (GameCanvas.answerResult != 0) {
                GameEngine.queuePushScreen(9);
            } else {
                String word = GameCanvas.wordList[GameCanvas.answerIndex];
                if (GameCanvas.isKeyJustPressed(3) && GameCanvas.cursor > 0) {
                    playFeedbackSound();
                    GameCanvas.cursor--;
                }
                if (GameCanvas.isKeyJustPressed(4) && GameCanvas.cursor < word.length() - 1) {
                    playFeedbackSound();
                    GameCanvas.cursor++;
                }
                if ((GameCanvas.isKeyJustPressed(5) || GameCanvas.isKeyJustPressed(11))
                        && !GameCanvas.wordState[GameCanvas.cursor]) {
                    GameCanvas.wordState[GameCanvas.cursor] = true;
                    GameCanvas.wordBuffer.append(word.charAt(GameCanvas.wordOrder[GameCanvas.cursor]));
                    if (GameCanvas.wordBuffer.length() == word.length()) {
                        // The test compares text, so repeated letters may be taken in either
                        // order.
                        GameCanvas.answerResult = GameCanvas.wordBuffer.toString().equals(word) ? 1 : -1;
                    }
                }
            }
        }
        if (ObjectPool.checkTimeout()) GameEngine.queuePushScreen(10);
    }

    /**
     * Screen 38: the letters picked so far with a dash for each one left, and below them the
     * shuffled letters (actor 61), the used ones empty, the cursor framed.
     */
    static void drawWordBoard() {
        Graphics g = GameCanvas.graphics;
        if (GameCanvas.clipLevel <= 0) {
            GameEngine.drawHeader();
            g.setClip(0, 15, 128, 160);
        }
        GameEngine.drawGroupIcon();
        drawGameBackground();
        String word = GameCanvas.wordList[GameCanvas.answerIndex];
        StringBuffer line = new StringBuffer(GameCanvas.wordBuffer.toString());
        while (line.length() < word.length()) line.append('-');
        GameEngine.drawAlignedText(line.toString(), 64, 50, 0x10);
        // Letters are 15 pixels apart, centred on the screen.
        int left = (128 - 15 * word.length() + 2) >> 1;
        for (int i = 0; i < word.length(); i++) {
            int x = left + 15 * i;
            GameCanvas.drawSprite(61, 0, x, 80);
            g.setColor(0xFFFFFF);
            g.drawRect(x, 80, 13, 16);
            if (!GameCanvas.wordState[i]) {
                GameEngine.drawAlignedText(String.valueOf(word.charAt(GameCanvas.wordOrder[i])), x + 7, 81, 0x10);
            }
            if (i == GameCanvas.cursor) {
                g.setColor(0xFFCC00);
                g.drawRect(x - 1, 79, 15, 18);
            }
        }
        GameEngine.drawHeader();
    }

    /**
     * Screen 39: a square maze, 5 cells a side below level 66 and 7 from there up. mazeGrid holds
     * columns, rows, cell size, left and top; mazeWalls the walls of each cell (1 up, 2 right, 4
     * down, 8 left), carved by a depth-first walk that marks mazeVisited. Each side has one exit
     * (mazeExits: cell, side); exit 0 is the goal. mazePath is the walk from the centre cell.
     */
    static void generateMaze(int level) {
        int n = level < 66 ? 5 : 7;
        // Cells of 18 pixels for 5 a side and 12 for 7, with the maze centred across the width.
        int cell = 90 / n;
        GameCanvas.mazeGrid = new int[] {n, n, cell, (128 - n * cell) >> 1, 32};
        GameCanvas.mazeWalls = new int[n * n];
        GameCanvas.mazeVisited = new boolean[n * n];
        // 15 is all four walls; the walk below opens them.
        for (int i = 0; i < n * n; i++) GameCanvas.mazeWalls[i] = 15;
        int[] stack = new int[n * n];
        int top = 0;
        stack[0] = 0;
        GameCanvas.mazeVisited[0] = true;
        int[] sides = new int[4];
        // Each cell is pushed once, when first reached, so the stack never needs more than n * n
        // places. The walk reaches every cell and gives one route between any two.
        while (top >= 0) {
            int c = stack[top];
            int count = 0;
            for (int side = 0; side < 4; side++) {
                int next = mazeNeighbour(c, side);
                if (next != -1 && !GameCanvas.mazeVisited[next]) sides[count++] = side;
            }
            if (count == 0) {
                top--;
                continue;
            }
            int side = sides[GameCanvas.randomRange(0, count)];
            int next = mazeNeighbour(c, side);
            GameCanvas.mazeWalls[c] &= ~(1 << side);
            // (side + 2) & 3 is the opposite side, so the shared wall opens from both cells: right
            // (2) and left (8).
            GameCanvas.mazeWalls[next] &= ~(1 << ((side + 2) & 3));
            GameCanvas.mazeVisited[next] = true;
            stack[++top] = next;
        }
        GameCanvas.mazeExits = new int[4][];
        for (int side = 0; side < 4; side++) {
            int k = GameCanvas.randomRange(0, n);
            // The cell at k along the side: the top row, the right column, the bottom row or the
            // left column.
            int c = side == 0 ? k : side == 1 ? k * n + n - 1 : side == 2 ? (n - 1) * n + k : k * n;
            GameCanvas.mazeWalls[c] &= ~(1 << side);
            GameCanvas.mazeExits[side] = new int[] {c, side};
        }
        int goal = GameCanvas.randomRange(0, 4);
        int[] first = GameCanvas.mazeExits[0];
        // Swaps a random exit into place 0, so the goal can be on any side.
        GameCanvas.mazeExits[0] = GameCanvas.mazeExits[goal];
        GameCanvas.mazeExits[goal] = first;
        GameCanvas.mazePath = new java.util.Vector();
        // The walk starts in the centre cell, 12 for a 5x5 maze.
        GameCanvas.mazePath.addElement(new Integer((n >> 1) * n + (n >> 1)));
        GameCanvas.levelState = 1;
        GameEngine.restartLevel();
    }

    /** The cell beside c on side (0 up, 1 right, 2 down, 3 left), or -1 past the edge. */
    private static int mazeNeighbour(int c, int side) {
        int n = GameCanvas.mazeGrid[0];
        int col = c % n + (side == 1 ? 1 : side == 3 ? -1 : 0);
        int row = c / n + (side == 2 ? 1 : side == 0 ? -1 : 0);
        if (col < 0 || row < 0 || col >= n || row >= GameCanvas.mazeGrid[1]) return -1;
        return row * n + col;
    }

    /**
     * Screen 39: 1 to 4 walk through open walls; leaving the maze by the goal exit wins, by any
     * other exit loses.
     */
    static void updateMaze() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        if (GameCanvas.needsReset) {
            resetState();
            generateMaze(GameCanvas.level);
        }
        ObjectPool.decayTimers();
        if (GameCanvas.levelState == 1) {
            addElapsed();
            if (GameCanvas.answerResult != 0) {
                GameEngine.queuePushScreen(9);
            } else {
                int side = GameCanvas.isKeyJustPressed(1) ? 0 : GameCanvas.isKeyJustPressed(4) ? 1
                        : GameCanvas.isKeyJustPressed(2) ? 2 : GameCanvas.isKeyJustPressed(3) ? 3 : -1;
                int c = ((Integer) GameCanvas.mazePath.lastElement()).intValue();
                if (side != -1 && (GameCanvas.mazeWalls[c] & (1 << side)) == 0) {
                    playFeedbackSound();
                    int next = mazeNeighbour(c, side);
                    // Only exits open the border, so stepping past the edge means leaving by an
                    // exit.
                    if (next != -1) {
                        GameCanvas.mazePath.addElement(new Integer(next));
                    } else {
                        GameCanvas.answerResult = -1;
                        // A corner cell can hold two exits, so the side must match as well as the
                        // cell.
                        if (GameCanvas.mazeExits[0][0] == c && GameCanvas.mazeExits[0][1] == side) GameCanvas.answerResult = 1;
                    }
                }
            }
        }
        if (ObjectPool.checkTimeout()) GameEngine.queuePushScreen(10);
    }

    /**
     * Screen 39: the walls, the goal exit as a filled square outside its opening, the walk as a
     * line from the centre and the walker (actor 68) as a square on its last cell.
     */
    static void drawMaze() {
        Graphics g = GameCanvas.graphics;
        if (GameCanvas.clipLevel <= 0) {
            GameEngine.drawHeader();
            g.setClip(0, 15, 128, 160);
        }
        GameEngine.drawGroupIcon();
        drawGameBackground();
        int n = GameCanvas.mazeGrid[0];
        int size = GameCanvas.mazeGrid[2];
        int left = GameCanvas.mazeGrid[3];
        int top = GameCanvas.mazeGrid[4];
        g.setColor(0xFFFFFF);
        for (int c = 0; c < GameCanvas.mazeWalls.length; c++) {
            int x = left + (c % n) * size;
            int y = top + (c / n) * size;
            int walls = GameCanvas.mazeWalls[c];
            if ((walls & 1) != 0) g.drawLine(x, y, x + size, y);
            if ((walls & 2) != 0) g.drawLine(x + size, y, x + size, y + size);
            if ((walls & 4) != 0) g.drawLine(x, y + size, x + size, y + size);
            if ((walls & 8) != 0) g.drawLine(x, y, x, y + size);
        }
        int goal = GameCanvas.mazeExits[0][0];
        int side = GameCanvas.mazeExits[0][1];
        // The goal square is drawn one cell outside the opening.
        int gx = left + (goal % n) * size + (side == 1 ? size : side == 3 ? -size : 0);
        int gy = top + (goal / n) * size + (side == 2 ? size : side == 0 ? -size : 0);
        g.setColor(0x00CC00);
        g.fillRect(gx + 3, gy + 3, size - 5, size - 5);
        g.setColor(0xFFCC00);
        int half = size >> 1;
        for (int i = 1; i < GameCanvas.mazePath.size(); i++) {
            int a = ((Integer) GameCanvas.mazePath.elementAt(i - 1)).intValue();
            int b = ((Integer) GameCanvas.mazePath.elementAt(i)).intValue();
            g.drawLine(left + (a % n) * size + half, top + (a / n) * size + half,
                    left + (b % n) * size + half, top + (b / n) * size + half);
        }
        int c = ((Integer) GameCanvas.mazePath.lastElement()).intValue();
        GameCanvas.drawSprite(68, 0, left + (c % n) * size + 2, top + (c / n) * size + 2);
        g.fillRect(left + (c % n) * size + 3, top + (c / n) * size + 3, size - 5, size - 5);
        GameEngine.drawHeader();
    }

    /** Peg jumps by keypad digit: {digit, end cell - start cell}, rows of 6, odd rows shifted right. */
    static final int[][] PEG_JUMPS = {{1, -13}, {3, -11}, {4, -2}, {6, 2}, {7, 11}, {9, 13}};

    /**
     * The peg board: 7 rows of 6 cells, odd rows one cell shorter (-1 marks the missing cell), 0 a
     * hole, 1 a peg. One peg is placed, then jumps are undone from it until 3, 4 or 5 pegs stand
     * (by level band), so the board can always be cleared down to one peg.
     */
    static void generatePegBoard() {
        GameCanvas.pegBoard = new int[7][6];
        // Cell 5 of the odd rows does not exist.
        for (int row = 1; row < 7; row += 2) GameCanvas.pegBoard[row][5] = -1;
        int pegs = 1;
        int cell = GameCanvas.randomRange(0, 42);
        while (GameCanvas.pegBoard[cell / 6][cell % 6] != 0) cell = GameCanvas.randomRange(0, 42);
        GameCanvas.pegBoard[cell / 6][cell % 6] = 1;
        // 3 + level / 33 pegs: level 40 gives 4.
        while (pegs < 3 + GameCanvas.level / 33) {
            int end = GameCanvas.randomRange(0, 42);
            // start is chosen so that a jump from start lands on end.
            int start = end - PEG_JUMPS[GameCanvas.randomRange(0, PEG_JUMPS.length)][1];
            if (GameCanvas.pegBoard[end / 6][end % 6] != 1 || start < 0 || start >= 42
                    || GameCanvas.pegBoard[start / 6][start % 6] != 0) continue;
            // Undoing the jump start -> end: the peg goes back to start and the jumped peg returns.
            GameCanvas.pegBoard[start / 6][start % 6] = 1;
            GameCanvas.pegBoard[end / 6][end % 6] = 0;
            // Cleared first, so a pair with no cell between them leaves it at -1 and the undo is
            // rolled back.
            GameCanvas.jumpRow = -1;
            ObjectPool.canJumpBetween(start, end);
            if (GameCanvas.jumpRow >= 0 && GameCanvas.pegBoard[GameCanvas.jumpRow][GameCanvas.jumpCol] == 0) {
                GameCanvas.pegBoard[GameCanvas.jumpRow][GameCanvas.jumpCol] = 1;
                pegs++;
                // The last peg put back becomes the selected cell.
                cell = start;
            } else {
                GameCanvas.pegBoard[start / 6][start % 6] = 0;
                GameCanvas.pegBoard[end / 6][end % 6] = 1;
            }
        }
        GameCanvas.board = GameCanvas.pegBoard;
        GameCanvas.boardX = GameCanvas.barX;
        GameCanvas.cellWidth = GameCanvas.barWidth;
        GameCanvas.cellHeight = GameCanvas.actors[60].frameHeight(38);
        GameCanvas.markerRows = PEG_JUMPS;
        GameCanvas.showMarkers = true;
        GameCanvas.selectedCell = cell;
    }

    /** Grid memory: a third of the cells (3, 5 or 8) are lit at random; the player's copy starts dark. */
    static void lightRandomCells() {
        GameCanvas.firstPattern = GameCanvas.cellTargets;
        GameCanvas.secondPattern = GameCanvas.cellStates;
        // A third of the cells, rounded down: 9, 16 and 25 cells light 3, 5 and 8. An already lit
        // cell is drawn again.
        for (int lit = 0; lit < GameCanvas.cellCount / 3;) {
            int cell = GameCanvas.randomRange(0, GameCanvas.cellCount);
            if (GameCanvas.firstPattern[cell] == 0) {
                GameCanvas.firstPattern[cell] = 1;
                lit++;
            }
        }
        GameCanvas.patternTicks = 0;
        GameCanvas.patternCursor = 0;
        GameCanvas.blinkFrame = 0;
        GameCanvas.markedCell = 0;
    }

    /** The board frame goes at the corner initGrid found, the cells 18 pixels apart from the first cell's. */
    static void layoutGrid() {
        // The frame takes the old grid corner before the grid moves to the marker.
        GameCanvas.bannerX = GameCanvas.gridX;
        GameCanvas.bannerY = GameCanvas.gridY;
        GameCanvas.gridX = GameCanvas.markerX;
        GameCanvas.gridY = GameCanvas.markerY;
        GameCanvas.columnStep = 18;
        GameCanvas.rowStep = 18;
    }
}
