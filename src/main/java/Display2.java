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
        case 27: updateFreeSlot(); break;
        case 29: ObjectPool.updateBattle(); break;
        case 31: updateRowFill(); break;
        case 38: updateWordBoard(); break;
        case 39: updateMaze(); break;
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
        case 17: ObjectPool.renderSettings(); break;
        case 24: ObjectPool.renderFrame(); break;
        case 27: drawSlots(); break;
        case 30: ObjectPool.renderItemGrid(); break;
        case 31: drawRows(); break;
        case 38: drawWordBoard(); break;
        case 39: drawMaze(); break;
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

    static void initLevelData() {
    }

    static void generateLayout() {
    }

    static void loadLevel(int level) {
    }

    /**
     * Screen 27: a row of slots, four below level 66 and six from there up; every slot but one
     * holds an item, and the round asks for the free one.
     */
    static void loadLayout() {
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
            loadLayout();
            GameEngine.restartLevel();
        }
        ObjectPool.decayTimers();
        if (GameCanvas.levelState == 1) {
            addElapsed();
            if (GameCanvas.menuState != 0) {
                GameEngine.setNextScreen2(9);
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
                    GameCanvas.menuState = GameCanvas.slotUsed[GameCanvas.hoverSlot] ? -1 : 1;
                }
            }
        }
        if (ObjectPool.checkTimeout()) GameEngine.setNextScreen2(10);
    }

    /** Screen 27: the slots (actor 56) with their items (actor 57) and a frame round hoverSlot. */
    static void drawSlots() {
        Graphics g = GameCanvas.graphics;
        if (GameCanvas.clipLevel <= 0) {
            GameEngine.drawHeader();
            g.setClip(0, 15, 128, 160);
        }
        GameEngine.nextStage();
        flush();
        int count = GameCanvas.slotUsed.length;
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
     * Screen 31 (set up by ObjectPool.loadLevel): digit key k puts spare cell k in the next empty
     * target of the last row. Once every target is filled, the round is won when each holds the
     * value of its target.
     */
    static void updateRowFill() {
        if (GameCanvas.findFirstPressed() != -1) GameCanvas.clipLevel = 2;
        if (GameCanvas.needsReset) {
            resetState();
            ObjectPool.loadLevel(GameCanvas.level);
        }
        ObjectPool.decayTimers();
        if (GameCanvas.levelState == 1) {
            addElapsed();
            if (GameCanvas.menuState != 0) {
                GameEngine.setNextScreen2(9);
            } else {
                int spare = mapKeyCode() - 1;
                if (spare >= 0 && spare < GameCanvas.spareCells.length && GameCanvas.spareState[spare] == -1) {
                    playFeedbackSound();
                    int t = 0;
                    while (GameCanvas.targetSlots[t] == -1 || GameCanvas.filledSlots[t] != -1) t++;
                    GameCanvas.filledSlots[t] = spare;
                    GameCanvas.spareState[spare] = t;
                    if (++GameCanvas.filledCount == GameCanvas.targetCount) {
                        GameCanvas.menuState = 1;
                        for (int i = 0; i < 3; i++) {
                            if (GameCanvas.targetSlots[i] != -1
                                    && GameCanvas.spareCells[GameCanvas.filledSlots[i]] != GameCanvas.targetSlots[i]) {
                                GameCanvas.menuState = -1;
                            }
                        }
                    }
                }
            }
        }
        if (ObjectPool.checkTimeout()) GameEngine.setNextScreen2(10);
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
        GameEngine.nextStage();
        flush();
        for (int i = 0; i < GameCanvas.rowCount; i++) {
            for (int j = 0; j < 7; j++) {
                int x = 1 + 18 * j;
                int y = GameCanvas.rowOffsetY + 20 * i;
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
        if (v < 5) g.fillRect(x + 1 + 3 * v, y + 3, 3, 13);
        else g.fillRect(x + 3, y + 3, 11, 13);
    }

    /**
     * Screen 38: the words are the first words of the mini-game names (GameListener.itemNameIds),
     * at most 8 letters. One is picked (answerIndex) and its letters are laid out in a shuffled
     * order (wordOrder) to be picked back into wordBuffer.
     */
    static void setupBoard() {
        if (GameCanvas.wordList == null) {
            GameCanvas.wordList = new String[GameListener.itemNameIds.length];
            for (int i = 0; i < GameCanvas.wordList.length; i++) {
                String text = GameCanvas.getString2(GameListener.itemNameIds[i]);
                if (text == null) text = "null";
                if (text.indexOf(' ') > 0) text = text.substring(0, text.indexOf(' '));
                GameCanvas.wordList[i] = text.length() > 8 ? text.substring(0, 8) : text;
            }
        }
        GameCanvas.answerIndex = GameCanvas.randomRange(0, GameCanvas.wordList.length);
        int length = GameCanvas.wordList[GameCanvas.answerIndex].length();
        GameCanvas.wordOrder = new int[length];
        for (int i = 0; i < length; i++) GameCanvas.wordOrder[i] = i;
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
            setupBoard();
            GameEngine.restartLevel();
        }
        ObjectPool.decayTimers();
        if (GameCanvas.levelState == 1) {
            addElapsed();
            if (GameCanvas.menuState != 0) {
                GameEngine.setNextScreen2(9);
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
                        GameCanvas.menuState = GameCanvas.wordBuffer.toString().equals(word) ? 1 : -1;
                    }
                }
            }
        }
        if (ObjectPool.checkTimeout()) GameEngine.setNextScreen2(10);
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
        GameEngine.nextStage();
        flush();
        String word = GameCanvas.wordList[GameCanvas.answerIndex];
        StringBuffer line = new StringBuffer(GameCanvas.wordBuffer.toString());
        while (line.length() < word.length()) line.append('-');
        GameEngine.drawAlignedText(line.toString(), 64, 50, 0x10);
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
    static void initLevel(int level) {
        int n = level < 66 ? 5 : 7;
        int cell = 90 / n;
        GameCanvas.mazeGrid = new int[] {n, n, cell, (128 - n * cell) >> 1, 32};
        GameCanvas.mazeWalls = new int[n * n];
        GameCanvas.mazeVisited = new boolean[n * n];
        for (int i = 0; i < n * n; i++) GameCanvas.mazeWalls[i] = 15;
        int[] stack = new int[n * n];
        int top = 0;
        stack[0] = 0;
        GameCanvas.mazeVisited[0] = true;
        int[] sides = new int[4];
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
            GameCanvas.mazeWalls[next] &= ~(1 << ((side + 2) & 3));
            GameCanvas.mazeVisited[next] = true;
            stack[++top] = next;
        }
        GameCanvas.mazeExits = new int[4][];
        for (int side = 0; side < 4; side++) {
            int k = GameCanvas.randomRange(0, n);
            int c = side == 0 ? k : side == 1 ? k * n + n - 1 : side == 2 ? (n - 1) * n + k : k * n;
            GameCanvas.mazeWalls[c] &= ~(1 << side);
            GameCanvas.mazeExits[side] = new int[] {c, side};
        }
        int goal = GameCanvas.randomRange(0, 4);
        int[] first = GameCanvas.mazeExits[0];
        GameCanvas.mazeExits[0] = GameCanvas.mazeExits[goal];
        GameCanvas.mazeExits[goal] = first;
        GameCanvas.mazePath = new java.util.Vector();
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
            initLevel(GameCanvas.level);
        }
        ObjectPool.decayTimers();
        if (GameCanvas.levelState == 1) {
            addElapsed();
            if (GameCanvas.menuState != 0) {
                GameEngine.setNextScreen2(9);
            } else {
                int side = GameCanvas.isKeyJustPressed(1) ? 0 : GameCanvas.isKeyJustPressed(4) ? 1
                        : GameCanvas.isKeyJustPressed(2) ? 2 : GameCanvas.isKeyJustPressed(3) ? 3 : -1;
                int c = ((Integer) GameCanvas.mazePath.lastElement()).intValue();
                if (side != -1 && (GameCanvas.mazeWalls[c] & (1 << side)) == 0) {
                    playFeedbackSound();
                    int next = mazeNeighbour(c, side);
                    if (next != -1) {
                        GameCanvas.mazePath.addElement(new Integer(next));
                    } else {
                        GameCanvas.menuState = -1;
                        if (GameCanvas.mazeExits[0][0] == c && GameCanvas.mazeExits[0][1] == side) GameCanvas.menuState = 1;
                    }
                }
            }
        }
        if (ObjectPool.checkTimeout()) GameEngine.setNextScreen2(10);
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
        GameEngine.nextStage();
        flush();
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

    static void generateLayout2() {
    }

    static void resetGrid() {
    }

    static void layoutGrid() {
    }
}
