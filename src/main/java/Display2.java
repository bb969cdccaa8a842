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
        case 90: case 91: GameEngine.updateTeamSelect(); break;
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
        case 17: ObjectPool.renderSettings(); break;
        case 24: ObjectPool.renderFrame(); break;
        case 30: ObjectPool.renderItemGrid(); break;
        case 40: ObjectPool.drawLinks(); break;
        case 46: GameEngine.drawBoard(GameCanvas.currentPhase); break;
        case 47: ObjectPool.renderTally(); break;
        case 48: GameEngine.drawItemRow(0); GameEngine.drawItemGrid(true, 0); break;
        case 49: GameEngine.paintScreen(); break;
        case 60: GameEngine.drawNameEntry(); break;
        case 66: GameEngine.drawHeader(); break;
        case 70: ObjectPool.renderResults(); break;
        case 85: GameEngine.drawOptionsMenu(); break;
        case 87: GameEngine.drawLoadingScreen(); break;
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
        GameCanvas.menuState = 0;
        GameCanvas.roundResult = 0;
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

    static int mapKeyCode() {
        for (int d = 1; d <= 9; d++) if (GameCanvas.isKeyJustPressed(6 + d)) return d;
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

    /**
     * Tab 1 of the statistics: the eight saved results (two rows of four, the short at 1392 + 2 *
     * slot, "-" for an empty slot) and the best slot below them; the slot under slotCursor is framed.
     */
    static void drawInventoryGrid() {
        Graphics g = GameCanvas.graphics;
        for (int i = 0; i < 9; i++) {
            int x = i < 8 ? 4 + (i % 4) * 30 : 4;
            int y = i < 8 ? 30 + (i / 4) * 26 : 82;
            int w = i < 8 ? 28 : 118;
            String text;
            if (i == 8) {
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
        for (int i = page * 5; i < page * 5 + 5 && i < GameCanvas.statLabelIds.length; i++) {
            String label = GameCanvas.getString2(GameCanvas.statLabelIds[i]);
            GameEngine.drawAlignedText(label == null ? "null" : label, 4, 18 + (i % 5) * 16, 0);
            GameEngine.drawAlignedText(GameCanvas.stringList[i] == null ? "-" : GameCanvas.stringList[i], 124, 18 + (i % 5) * 16, 0x20);
        }
        if (page * 5 + 5 < GameCanvas.statLabelIds.length) GameEngine.drawAlignedText(">", 124, 4, 0x20);
        if (page > 0) GameEngine.drawAlignedText("<", 4, 4, 0);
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
            if (ObjectPool.loadStageIndex(GameCanvas.tileTable[cur][k + 4]) == node && GameCanvas.tileTable[cur][k + 9] != 1) return true;
            if (ObjectPool.loadStageIndex(GameCanvas.tileTable[node][k + 4]) == cur && GameCanvas.tileTable[node][k + 9] != 1) return true;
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
    }

    static void initMarkers() {
        GameCanvas.markerSlot = Math.max(0, GameCanvas.markerSlot);
    }

    static void startStage() {
    }

    static void resetRound() {
    }

    static void setupRound() {
    }

    static void setupLevel() {
    }

    static void setupDifficulty() {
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
