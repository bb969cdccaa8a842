import javax.microedition.lcdui.Graphics;

/**
 * Screen helpers: the per-frame update and paint of each screen, menus and message boxes, the
 * shared round flow of the mini-games and their set-ups.
 */
final class Display2 {
    /** The screen of the sliding message box that showMessage(int, boolean) opens. */
    static final int MESSAGE_SCREEN = 71;

    /** Runs the update of the current screen. */
    static void updateScreen() {
        switch (GameCanvas.screenId) {
        case 0:
            if (GameCanvas.rowCursor < GameCanvas.totalRows || GameCanvas.rowCursor < 0) GameEngine.loadStep();
            else ObjectPool.updateScreen();
            break;
        case 3:
            if (GameCanvas.findFirstReleased() != -1) {
                GameCanvas.gameStarted = 2;
                GameEngine.queueAction(0);
            }
            break;
        case 2: ObjectPool.updateStage(); break;
        case 4: updateStageList(); break;
        case 5: updateGroupGrid(); break;
        case 6: updateStageConfirm(); break;
        case 9: updateAnswer(); break;
        case 10: updateTimeUp(); break;
        case 67: updateStageIntro(); break;
        case 70: if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18)) GameEngine.queueAction(64); break;
        case 65: if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18)) GameEngine.queueAction(73); break;
        case 87: updateDifficulty87(); break;
        case 17: GameEngine.updateSelection(); break;
        case 23: ObjectPool.updateGame(); break;
        case 24: ObjectPool.updateGameplay(); break;
        case 25: ObjectPool.updateRace(); break;
        case 29: ObjectPool.updateBattle(); break;
        case 40: GameEngine.updatePairing(); break;
        case 45: GameEngine.updateGameplay(); break;
        case 48: GameEngine.updateState(); break;
        case 49: GameEngine.updateTransition2(); break;
        case 52: GameEngine.updateGame(); break;
        case 58: GameEngine.navigateMenu(); break;
        case 63: GameEngine.handleMenuInput(); break;
        case 64: GameEngine.handleEventInput(); break;
        case 66: GameEngine.handleConfirm(); break;
        case 68: GameEngine.processInput(); break;
        case 73: GameEngine.startRound(); break;
        case 85: GameEngine.handleInput(); break;
        case 92: ObjectPool.updateSelectMenu(); break;
        case 93: ObjectPool.updateMenuInput(); break;
        case MESSAGE_SCREEN: GameEngine.updateTransition(); break;
        }
    }

    /** Paints the current screen. */
    static void paintScreen() {
        Graphics g = GameCanvas.graphics;
        if (g == null) return;
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        switch (GameCanvas.screenId) {
        case 0: if (GameCanvas.gameMode == 1) GameEngine.drawCompassScreen(); break;
        case 67: GameEngine.drawCompassScreen(); break;
        case 4: drawStageNames(80); break;
        case 5: drawGroupGrid(); break;
        case 9: drawAnswer(); break;
        case 10: drawTimeUp(); break;
        case 17: ObjectPool.renderSettings(); break;
        case 24: ObjectPool.renderFrame(); break;
        case 30: ObjectPool.renderItemGrid(); break;
        case 40: ObjectPool.drawLinkBoard(); break;
        case 46: GameEngine.drawBoard(GameCanvas.currentPhase); break;
        case 47: ObjectPool.renderTally(); break;
        case 48: GameEngine.drawItemRow(0); GameEngine.drawItemGrid(GameCanvas.levelState != 1, 0); break;
        case 49: GameEngine.paintScreen(); break;
        case 60: GameEngine.drawNameEntry(); break;
        case 66: GameEngine.drawHeader(); break;
        case 70: ObjectPool.renderResults(); break;
        case 85: GameEngine.drawOptionsMenu(); break;
        case 87: GameEngine.drawLoadingScreen(); if (GameCanvas.gameMode == 0) drawStageNames(20); break;
        case 90: case 91: GameEngine.drawTeamSelect(); break;
        case 92: GameEngine.drawStatsPanel(); break;
        case 93: GameEngine.drawListScreen(); break;
        case MESSAGE_SCREEN: GameEngine.popScreen(); break;
        default:
            if (GameCanvas.events != null && GameCanvas.events[GameCanvas.lastState] != null) GameEngine.redrawEntries(GameCanvas.lastState);
            if (GameCanvas.mapA != null && GameCanvas.slotCount > 0) GameEngine.drawScrollLayer();
            break;
        }
        updateDialogText();
    }

    /** Draws the open text panel and the soft-key labels over the screen. */
    static void updateDialogText() {
        Graphics g = GameCanvas.graphics;
        if (GameCanvas.panelText != null && GameCanvas.panelText.length() > 0) {
            int[] b = GameCanvas.panelBox;
            int[] lines = GameCanvas.actors[0] == null ? new int[1] : GameCanvas.actors[0].wrapText(GameCanvas.panelText, Math.max(20, b[2] - 4), false);
            for (int i = 0; i < lines[0]; i++) {
                GameEngine.drawAlignedText(GameCanvas.panelText.substring(lines[1 + 2 * i], lines[2 + 2 * i]), b[0] + 2, b[1] + 2 + i * 12, 0);
            }
        }
        GameCanvas.drawHudIcon(false, 0, 20);
    }

    // ---- round flow shared by the mini-games ----

    /** Clears the per-round result before a mini-game builds its next round. */
    static void resetState() {
        GameCanvas.lastMenuId = 0;
        GameCanvas.startTime = 0;
    }

    /** Counts the time of the round that is being played. */
    static void addElapsed() {
        GameCanvas.startTime += GameCanvas.animStep2;
    }

    static void refreshMenu() {
        ObjectPool.returnToMenu();
    }

    static void updateLimits() {
        GameCanvas.roundTime = 0;
    }

    static boolean isAnimating() {
        return false;
    }

    // ---- menus, lists and messages ----

    /** Makes items the current menu: a copy, since markMenuItem edits it; listId keys the saved cursor. */
    static void setItemList(int listId, int[] items, int n) {
        GameCanvas.itemFlags = new int[items == null ? 0 : items.length];
        if (items != null) System.arraycopy(items, 0, GameCanvas.itemFlags, 0, items.length);
        GameCanvas.slotCount = GameCanvas.itemFlags.length;
        GameCanvas.tokenIds = GameCanvas.itemFlags;
        GameCanvas.listId = listId;
        GameCanvas.currentSlot = 0;
        GameCanvas.itemOffset = 0;
    }

    static void setupList(int listId, int[] items, int n) {
        setItemList(listId, items, n);
    }

    /** The list of a layout whose record is not a list box: its rows are drawn as plain labels. */
    static void loadLevel(int sourceIndex, int[] items, int layoutId) {
        GameCanvas.lastState = layoutId;
    }

    /** The description text of the awards and statistics panels. */
    static void showMessage(String text) {
        GameCanvas.showMessage(text, 10, 100, 108, 40, 0, 5);
    }

    /** Opens the sliding message box for text id; on closing, updateTransition routes on the id. */
    static void showMessage(int textId, boolean tip) {
        GameCanvas.nextScreenId = textId;
        GameCanvas.lastTitleKey = GameCanvas.getString2(textId);
        GameCanvas.freezeFrames = 1;
        GameCanvas.idleLimit = 50;
        GameCanvas.titleTick = 0;
        GameCanvas.showHint = tip;
        GameCanvas.startScreen(GameCanvas.lastTitleKey, 0, 0, 10, 40, 108, 60, 0, 5);
        GameEngine.setNextScreen2(MESSAGE_SCREEN);
    }

    static void setScrollable(boolean on) {
        GameCanvas.scrollable = on;
    }

    static int measureText(String text, int style) {
        GameCanvas.actors[0].setText(text, null);
        return Actor.width;
    }

    static void playFeedbackSound() {
        GameEngine.scheduleFrame(15);
    }

    /** The digit of the number key pressed this frame, 0 to 9, or -1. */
    static int mapKeyCode() {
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
        int total = ObjectPool.sumCounts(a, anim);
        if (total <= 0) return;
        long t = time % total;
        int f = 0;
        while (f < a.getFrameCount(anim) - 1 && t >= a.getFrameDuration(anim, f)) t -= a.getFrameDuration(anim, f++);
        a.paintFrame(GameCanvas.graphics, anim, f, x, y, 0, 0);
    }

    static void flush() {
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
        if (a != null) GameCanvas.drawSprite(actor, 0, (128 - a.frameWidth(0)) >> 1, dy);
    }

    static void drawOverlay() {
        GameEngine.drawAlignedText(ObjectPool.formatTime(GameCanvas.roundTime), 124, 2, 0x20);
    }

    // ---- statistics ----

    /** A value with 8 fraction bits as a decimal with one digit, such as 12.5. */
    static String formatTime(int fixed) {
        int tenths = (fixed * 10 + 128) >> 8;
        return (tenths / 10) + "." + (tenths % 10);
    }

    /** The history of category cat, one value per saved row, at least one. */
    static int[] loadSlotValues(int cat) {
        int rows = GameCanvas.buffer[99];
        int[] r = new int[Math.max(1, rows)];
        for (int i = 0; i < rows; i++) r[i] = GameCanvas.readShort(GameCanvas.buffer, 3 + i * 12 + cat * 2);
        return r;
    }

    static int getBestSlot() {
        return GameCanvas.buffer[1445] - 10;
    }

    static void drawInventoryGrid() {
        for (int i = 0; i < 8; i++) {
            int v = GameCanvas.buffer[1408 + i];
            GameEngine.drawAlignedText(v == 0 ? "-" : String.valueOf(v), 16 + (i % 4) * 32, 60 + (i / 4) * 30, 0x10);
        }
    }

    static void drawScrollList(int page) {
        for (int i = 0; i < 3; i++) {
            String s = GameCanvas.getString2(834 + page * 3 + i);
            if (s != null) GameEngine.drawAlignedText(s, 64, 50 + i * 24, 0x10);
        }
    }

    static void incrementCounter() {
        GameCanvas.buffer[419]++;
    }

    static void resetGame() {
        GameCanvas.unlockList = new int[6];
        GameCanvas.playerName = "";
    }

    /** Results of a round: resultCode 1 to 3 from the share of hits. */
    static void computeRatio() {
        int total = GameCanvas.winCount + GameCanvas.loseCount;
        GameCanvas.winPercent = total == 0 ? 0 : GameCanvas.winCount * 100 / total;
    }

    static void computeRatings() {
        GameCanvas.resultCode = GameCanvas.winPercent >= 80 ? 3 : GameCanvas.winPercent >= 50 ? 2 : GameCanvas.winPercent > 0 ? 1 : 0;
    }

    static void updateDifficulty() {
        if (GameCanvas.resultCode == 3 && GameCanvas.expectedLevel < 100) GameCanvas.expectedLevel++;
    }

    // ---- mini-game helpers ----

    static void addSegment(int value, int weight) {
        int n = GameCanvas.weightCount++;
        GameCanvas.weightValues[n] = value;
        GameCanvas.weightTotals[n] = (n > 0 ? GameCanvas.weightTotals[n - 1] : 0) + weight;
    }

    /** 0 adds, 1 subtracts, 2 multiplies, 3 divides. */
    static int applyOperator(int a, int op, int b) {
        switch (op) {
        case 0: return a + b;
        case 1: return a - b;
        case 2: return a * b;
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

    static int findIndexFor(int id) {
        for (int i = 0; i < GameCanvas.entries.length; i++) if (GameCanvas.entries[i][4] == id) return i;
        return -1;
    }

    static boolean hasMatchingItem(int node) {
        int cur = GameCanvas.currentSound;
        for (int k = 0; k < 5; k++) {
            if (ObjectPool.loadStageIndex(GameCanvas.linkItems[cur][k + 4]) == node && GameCanvas.linkItems[cur][k + 9] != 1) return true;
            if (ObjectPool.loadStageIndex(GameCanvas.linkItems[node][k + 4]) == cur && GameCanvas.linkItems[node][k + 9] != 1) return true;
        }
        return false;
    }

    static int getTrailDir(int trail, int cell) {
        return 9 + GameCanvas.trailCells[trail][(cell << 2) + 2] % 3;
    }

    /** One 3x3 pattern: a cell is set when its row or column is one of the pair's codes. */
    static int[] generateCellMask(int[] codes, int pair) {
        int[] m = new int[9];
        if (codes == null || pair >= 2) return m;
        for (int i = 0; i < 9; i++) m[i] = (i / 3 == codes[0] || i % 3 == codes[1]) ? 1 : 0;
        return m;
    }

    static void shuffleArrays() {
        shuffle(GameCanvas.offsetsY);
        shuffle(GameCanvas.jumpTable);
    }

    private static void shuffle(int[] a) {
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
        GameCanvas.hintTimer2 = 0;
    }

    static void updateHint() {
        GameCanvas.hintTimer2 += GameCanvas.animStep2;
    }

    // ---- screen and mini-game set-ups ----

    /** The main menu: its items as a list in layout 10. */
    static void applyItems() {
        setItemList(1, GameCanvas.mainMenu, 7);
        ObjectPool.resetLevelState();
        GameEngine.loadLevelData(10);
        GameEngine.prepareAnimation(1, 10, 1, 7, 0, 4);
        GameEngine.setViewMode(4, -1);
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
            GameCanvas.currentPhase = GameCanvas.levelStages[7][GameCanvas.currentSlot];
            ObjectPool.updateScreen();
        } else if (GameCanvas.isKeyReleased(19)) {
            GameEngine.queueAction(2);
        }
    }

    /** Challenge, screen 6: fire starts the stage, back returns to the list. */
    static void updateStageConfirm() {
        if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18)) ObjectPool.updateScreen();
        else if (GameCanvas.isKeyReleased(19)) GameEngine.setPendingState();
    }

    /** The stage names of the current list, the cursor's in the highlight colour. */
    static void drawStageNames(int y) {
        for (int i = 0; i < GameCanvas.slotCount; i++) {
            GameEngine.drawAlignedText(GameCanvas.getString2(264 + GameCanvas.itemFlags[i]), 64, y + i * 12, i == GameCanvas.currentSlot ? 0x11 : 0x10);
        }
    }

    static void initMarkers() {
        GameCanvas.markerSlot = Math.max(0, GameCanvas.markerSlot);
        GameCanvas.menuSelection = GameCanvas.markerSlot;
    }

    /** Practice, screen 5: the arrows walk the seven groups of the 3x3 grid, fire opens the group on 87. */
    static void updateGroupGrid() {
        int s = GameCanvas.menuSelection;
        if (GameCanvas.isKeyJustPressed(3) && s % 3 > 0) s--;
        if (GameCanvas.isKeyJustPressed(4) && s % 3 < 2 && s < 6) s++;
        if (GameCanvas.isKeyJustPressed(1) && s > 2) s -= 3;
        if (GameCanvas.isKeyJustPressed(2) && s < 4) s += 3;
        GameCanvas.menuSelection = s;
        if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18)) {
            GameCanvas.levelGroup = GameCanvas.markerSlot = s;
            GameCanvas.winCount = GameCanvas.loseCount = GameCanvas.selectedSlot = 0;
            setupStages();
            GameEngine.queueAction(87);
        } else if (GameCanvas.isKeyReleased(19)) {
            GameEngine.queueAction(2);
        }
    }

    static void drawGroupGrid() {
        Graphics g = GameCanvas.graphics;
        for (int i = 0; i < 7; i++) {
            int x = 2 + 42 * (i % 3), y = 9 + 39 * (i / 3);
            GameCanvas.drawSprite(GameCanvas.spriteFrames[i], 0, x + 17, y + 6);
            GameEngine.drawAlignedText(GameCanvas.getString2(60 + i), x + 20, y + 20, 0x10);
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
    static void updateDifficulty87() {
        if (GameCanvas.gameMode == 0) {
            if (GameCanvas.listId != 6) {
                setupStages();
                GameCanvas.currentSlot = Math.max(0, GameCanvas.selectedSlot);
            }
            GameCanvas.update(true, 3);
            GameEngine.confirmSlot();
        }
        if (GameCanvas.isKeyJustPressed(3) && GameCanvas.menuChoice > 0) GameCanvas.menuChoice--;
        if (GameCanvas.isKeyJustPressed(4) && GameCanvas.menuChoice < 2) GameCanvas.menuChoice++;
        GameCanvas.selectedIndex = GameCanvas.menuChoice;
        if ((GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18)) && (GameCanvas.gameMode != 0 || GameCanvas.pendingLevel == 4)) {
            if (GameCanvas.gameMode == 0) {
                GameCanvas.selectedSlot = GameCanvas.currentSlot;
                GameCanvas.currentPhase = GameCanvas.keyMap[GameCanvas.levelGroup][(GameCanvas.selectedSlot << 1) + 1];
            }
            GameCanvas.winCount = GameCanvas.loseCount = 0;
            GameCanvas.gameStarted = 3;
            GameEngine.queueAction(0);
        } else if (GameCanvas.isKeyReleased(19)) {
            GameEngine.queueAction(GameCanvas.gameMode == 2 ? 4 : 5);
        }
    }

    // ---- the result of an answer (9) and the end of a game (10) ----

    /** Screen 9: after a second, or a key, the game takes back over and builds its next round. */
    static void updateAnswer() {
        if (GameCanvas.historyDepth[GameCanvas.historyIndex] >= 20 || GameCanvas.findFirstReleased() != -1) {
            GameCanvas.resetFlag = true;
            GameEngine.setPendingState();
        }
    }

    /** The game under it, and the score with a green (hit) or red (miss) frame. */
    static void drawAnswer() {
        GameEngine.popScreen();
        Graphics g = GameCanvas.graphics;
        g.setColor(GameCanvas.lastHitResult == 1 ? 0x00C000 : 0xC00000);
        g.fillRect(34, 66, 60, 20);
        GameEngine.drawAlignedText(String.valueOf(GameCanvas.displayScore), 64, 70, 0x10);
    }

    /**
     * Screen 10, time up: fire goes on to the next daily stage, back to 87 in practice and challenge,
     * or to the menus after a random game.
     */
    static void updateTimeUp() {
        if (GameCanvas.historyDepth[GameCanvas.historyIndex] < 10 || !(GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18))) return;
        if (GameCanvas.gameMode == 1) {
            GameEngine.advanceStage();
            GameEngine.setNextScreen(0);
        } else if (GameCanvas.gameMode == 4) {
            GameCanvas.gameStarted = 2;
            GameEngine.setNextScreen(0);
        } else {
            GameEngine.setNextScreen(87);
        }
    }

    /** The game under it, then the score, the share of hits and the best streak. */
    static void drawTimeUp() {
        GameEngine.popScreen();
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(14, 50, 100, 50);
        GameEngine.drawAlignedText(String.valueOf(GameCanvas.score2), 64, 54, 0x11);
        GameEngine.drawAlignedText(GameCanvas.winPercent + "%", 64, 68, 0x10);
        GameEngine.drawAlignedText(String.valueOf(GameCanvas.bestStreak), 64, 82, 0x10);
    }

    /** Daily test, screen 67: the ring of categories; fire loads the stage's game. */
    static void updateStageIntro() {
        if (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(18)) {
            GameCanvas.gameStarted = 3;
            GameEngine.queueAction(0);
        }
    }

    static void startStage() {
    }

    static void resetRound() {
    }

    /**
     * The one-stroke game (screen 40). stepTable2 (pack /5 entry 2) holds figures back to back,
     * each: its band (0 below level 33, 1 up to 65, 2 from 66), the node count n, n x (x, y),
     * the line count m and m x (a, b). One figure of the level's band is chosen at random. Row i
     * of linkItems is node i (id i, keyed by digit i): [1], [2] its place, [3] visited, [4..8] the
     * ids of its neighbours (-1 unused), [9..13] 1 once that line is drawn. Each line is listed in
     * the rows of both its ends, since updatePairing looks for moves in the current node's row.
     */
    static void setupRound() {
        int[] t = GameCanvas.stepTable2;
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
            for (int k = 4; k < 9; k++) row[k] = -1;
        }
        int e = p + 2 + 2 * n;
        for (int j = 0; j < t[e]; j++) {
            addLink(t[e + 1 + 2 * j], t[e + 2 + 2 * j]);
            addLink(t[e + 2 + 2 * j], t[e + 1 + 2 * j]);
        }
        GameCanvas.currentSound = -1;
        GameCanvas.pulse = 80;
        GameCanvas.hasFocus = true;
        GameCanvas.isDragging = false;
        GameCanvas.levelState = 1;
        GameCanvas.lastMenuId = 0;
    }

    /** The start of the figure after the one starting at p in stepTable2. */
    private static int nextFigure(int[] t, int p) {
        int e = p + 2 + 2 * t[p + 1];
        return e + 1 + 2 * t[e];
    }

    /** Lists node b in the first free neighbour column of node a. */
    private static void addLink(int a, int b) {
        int[] row = GameCanvas.linkItems[a];
        int k = 4;
        while (row[k] != -1) k++;
        row[k] = b;
    }

    static void setupLevel() {
    }

    /**
     * The cups game (screen 49): 2 cups below level 33, 3 up to 65, then 4; cup i first holds
     * value i, one value is the item. The item shows for 20 frames (shuffle state 4), then the cups
     * drop in from 54 pixels up. A round swaps swapsLeft + 1 pairs, 3 at level 0 and one more every
     * 20 levels.
     */
    static void setupDifficulty() {
        int n = GameCanvas.maxWeapons = Math.min(4, 2 + GameCanvas.level / 33);
        GameCanvas.slotOrder = new int[n];
        GameCanvas.slotX = new int[n];
        GameCanvas.slotY = new int[n];
        for (int i = 0; i < n; i++) {
            GameCanvas.slotOrder[i] = i;
            GameCanvas.slotY[i] = -7 - 3 * 18;
        }
        GameCanvas.slotSpacing = 128 / (n + 1);
        GameCanvas.gridLeft = (128 - (n - 1) * GameCanvas.slotSpacing) >> 1;
        GameCanvas.targetValue = GameCanvas.randomRange(0, n);
        GameCanvas.targetSlot = -1;
        GameCanvas.swapIndices = new int[2];
        GameCanvas.highlightRects = new int[2][6];
        GameCanvas.swapsLeft = 2 + GameCanvas.level / 20;
        GameCanvas.slideOffset = 20;
        GameCanvas.shuffleState = 4;
        GameCanvas.lastMenuId = 0;
        GameCanvas.startTime = 0;
        // paintScreen shows the round only while fadeIn2 is set.
        GameCanvas.fadeIn2 = true;
    }

    static void loadSpawnLayout(int level) {
    }

    static void initEnemies(int level) {
    }

    static void initLevelData() {
    }

    static void generateLayout() {
    }

    static void loadLevel(int level) {
    }

    static void loadLayout() {
    }

    static void setupBoard() {
    }

    static void initLevel(int level) {
    }

    static void generateLayout2() {
    }

    static void resetGrid() {
    }

    static void layoutGrid() {
    }
}
