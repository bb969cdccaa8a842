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
        case 12: updateWalkers(); break;
        case 13: updateDigitBoard(); break;
        case 15: updatePath(); break;
        case 17: GameEngine.updateSelection(); break;
        case 22: updateRing(); break;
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
        case 12: drawWalkers(); break;
        case 13: drawDigitBoard(); break;
        case 15: drawPath(); break;
        case 17: ObjectPool.renderSettings(); break;
        case 22: drawRing(); break;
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

    /**
     * Three walkers (screen 12, set up by ObjectPool.setupLevelStart): the outer two walk the way
     * of Sprite's mode and turn at the edges, the middle one walks its own way, drawn at random
     * when the round starts. All walk one pixel a frame for pollPeriod frames, then stand. Left
     * (3) or right (4) tells the way of the middle one.
     */
    static void updateWalkers() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        if (GameCanvas.redrawRequested) refreshMenu();
        if (GameCanvas.needsReset) {
            resetState();
            GameCanvas.touchFrames = 0;
            ObjectPool.setupLevelStart();
            GameCanvas.needsReset = false;
        }
        ObjectPool.decayTimers();
        if (GameCanvas.levelState == 1) {
            addElapsed();
            Sprite middle = GameCanvas.currentSheet;
            if (GameCanvas.lastMenuId != 0) {
                GameEngine.setNextScreen2(9);
            } else {
                // direction 0 is right, 1 left, as Sprite's mode.
                if (GameCanvas.touchFrames == 0) middle.direction = GameCanvas.randomRange(0, 2);
                if (GameCanvas.touchFrames < GameCanvas.pollPeriod) {
                    GameCanvas.playerCarB.advance();
                    GameCanvas.playerCarC.advance();
                    if (middle.direction == 0) middle.stepForward();
                    else middle.stepBack();
                }
                GameCanvas.touchFrames++;
                if (GameCanvas.isKeyJustPressed(3) || GameCanvas.isKeyJustPressed(4)) {
                    int answer = GameCanvas.isKeyJustPressed(3) ? 1 : 0;
                    GameCanvas.lastMenuId = answer == middle.direction ? 1 : -1;
                }
            }
        }
        if (ObjectPool.checkTimeout()) GameEngine.setNextScreen2(10);
    }

    /** Draws the three walkers of screen 12; the blank art gets a body and an arrow the way each faces. */
    static void drawWalkers() {
        Graphics g = GameCanvas.graphics;
        GameEngine.nextStage();
        flush();
        Sprite[] walkers = {GameCanvas.playerCarB, GameCanvas.currentSheet, GameCanvas.playerCarC};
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
            if (GameCanvas.lastMenuId != 0) {
                GameEngine.setNextScreen2(9);
            } else {
                // Keys 6 to 15 are the digits 0 to 9.
                int key = GameCanvas.findFirstPressed();
                if (key >= 6 && key <= 15) {
                    GameCanvas.enteredValue = GameCanvas.enteredValue * 10 + key - 6;
                    GameCanvas.enteredDigits++;
                    if (GameCanvas.enteredDigits >= GameCanvas.digitCount) {
                        GameCanvas.lastMenuId = GameCanvas.enteredValue == GameCanvas.targetNumber ? 1 : -1;
                    }
                }
            }
        }
        if (ObjectPool.checkTimeout()) GameEngine.setNextScreen2(10);
    }

    /**
     * Draws the 5x3 board of screen 13: cell (i, j) is frame boardCells[i][j] of actor 55, three
     * cells a row, 2 pixels apart and centred on (64, 80). For the blank art: 2 and 3 are lit in
     * themeColor, 4 is lit at half strength, 6 and 7 are lit and crossed out, 8 is a grey blot,
     * 0 and 1 are an empty frame.
     */
    static void drawDigitBoard() {
        Graphics g = GameCanvas.graphics;
        GameEngine.nextStage();
        flush();
        int w = GameCanvas.logoWidth;
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 3; j++) {
                int v = GameCanvas.boardCells[i][j];
                int x = 64 + GameCanvas.logoY - (w >> 1) + j * (w + 2);
                int y = 80 + GameCanvas.logoX - (w >> 1) + i * (w + 2);
                GameCanvas.drawSprite(55, v, x, y);
                if (v <= 1) {
                    g.setColor(0x303030);
                    g.drawRect(x, y, w - 1, w - 1);
                    continue;
                }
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
    static void initLevelData() {
        int steps;
        if (GameCanvas.level < 33) {
            steps = 3 + GameCanvas.level / 11;
        } else if (GameCanvas.level < 66) {
            steps = 5 + (GameCanvas.level - 33) / 11;
        } else {
            steps = 7 + (GameCanvas.level - 66) / 11;
        }
        GameCanvas.pathNodes = new int[steps + 1][2];
        GameCanvas.pathSegments = new int[steps];
    }

    /**
     * Lays the path of screen 15 on a 5x5 grid: a random start, then steps up (1), down (2), left
     * (3) or right (4) to points not yet on the path; a walk that gets stuck starts again.
     */
    static void generateLayout() {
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
                for (int k = 0; k <= n && !used; k++) used = nodes[k][0] == c && nodes[k][1] == r;
                if (!used) free[count++] = key;
            }
            if (count == 0) {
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
            initLevelData();
            generateLayout();
            GameCanvas.needsReset = false;
        }
        ObjectPool.decayTimers();
        if (GameCanvas.levelState == 1) {
            addElapsed();
            if (GameCanvas.lastMenuId != 0) {
                GameEngine.setNextScreen2(9);
            } else if (!GameCanvas.pathReady) {
                GameCanvas.pathReady = GameCanvas.startTime / 250 >= GameCanvas.pathSegments.length;
            } else {
                int key = GameCanvas.findFirstPressed();
                if (key >= 1 && key <= 4) {
                    if (key != GameCanvas.pathSegments[GameCanvas.pathCursor]) {
                        GameCanvas.lastMenuId = -1;
                    } else if (++GameCanvas.pathCursor == GameCanvas.pathSegments.length) {
                        GameCanvas.lastMenuId = 1;
                    }
                }
            }
        }
        if (ObjectPool.checkTimeout()) GameEngine.setNextScreen2(10);
    }

    /**
     * Draws the path of screen 15: grid points 20 pixels apart from (24, 45), the steps shown so
     * far in grey, the steps walked in yellow, the start as a ring and the walker as a dot.
     */
    static void drawPath() {
        Graphics g = GameCanvas.graphics;
        GameEngine.nextStage();
        flush();
        int[][] nodes = GameCanvas.pathNodes;
        g.setColor(0x404040);
        for (int i = 0; i < 25; i++) g.fillRect(23 + (i % 5) * 20, 44 + (i / 5) * 20, 3, 3);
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
     * A round of screen 22: the six items go around the ring in a new order (particleFrames, the
     * item of each place) and one of them is the target shown in the centre. particleData holds
     * the target place, the cursor place and how long the target stays shown: always below level
     * 33, 2000 ms below 66, then 1000 ms.
     */
    static void loadLevel(int level) {
        // The ring's sprites come from the pool enterState made; the teardown releases it under
        // this name.
        GameCanvas.particlePool = GameCanvas.gameState;
        int[] items = {0, 1, 2, 3, 4, 5};
        shuffle(items);
        GameCanvas.particleFrames = items;
        for (int i = 0; i < 6; i++) GameCanvas.spriteArray3[i].setAnimationSequence(46, 13 + items[i]);
        GameCanvas.particleData = new int[] {GameCanvas.randomRange(0, 6), 0, level < 33 ? -1 : level < 66 ? 2000 : 1000};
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
            loadLevel(GameCanvas.level);
            GameCanvas.needsReset = false;
        }
        ObjectPool.decayTimers();
        if (GameCanvas.levelState == 1) {
            addElapsed();
            int[] data = GameCanvas.particleData;
            if (GameCanvas.lastMenuId != 0) {
                GameEngine.setNextScreen2(9);
            } else {
                if (GameCanvas.isKeyJustPressed(3)) data[1] = (data[1] + 5) % 6;
                if (GameCanvas.isKeyJustPressed(4)) data[1] = (data[1] + 1) % 6;
                if (GameCanvas.isKeyJustPressed(5) || GameCanvas.isKeyJustPressed(11)) {
                    GameCanvas.lastMenuId = data[1] == data[0] ? 1 : -1;
                }
            }
        }
        if (ObjectPool.checkTimeout()) GameEngine.setNextScreen2(10);
    }

    /** Six colours that stand for the six items of actor 46 while its art is blank. */
    private static final int[] ITEM_COLOURS = {0xFF4040, 0x40FF40, 0x4080FF, 0xFFFF40, 0xFF40FF, 0x40FFFF};

    /**
     * Draws the ring of screen 22: the six items, the cursor around its place, and the target
     * item in the centre while it is shown.
     */
    static void drawRing() {
        Graphics g = GameCanvas.graphics;
        GameEngine.nextStage();
        flush();
        GameCanvas.gameState.paintAll();
        int[] data = GameCanvas.particleData;
        for (int i = 0; i < 6; i++) {
            Sprite s = GameCanvas.spriteArray3[i];
            g.setColor(ITEM_COLOURS[GameCanvas.particleFrames[i]]);
            g.fillArc(s.x - 6, s.y - 6, 13, 13, 0, 360);
            if (i == data[1]) {
                g.setColor(0xFFFFFF);
                g.drawRect(s.x - 9, s.y - 9, 18, 18);
            }
        }
        if (data[2] < 0 || GameCanvas.startTime < data[2]) {
            int item = GameCanvas.particleFrames[data[0]];
            drawFrame(46, 13 + item, GameCanvas.frameCounter, 64, 100);
            g.setColor(ITEM_COLOURS[item]);
            g.fillArc(58, 94, 13, 13, 0, 360);
        }
        GameEngine.drawHeader();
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
