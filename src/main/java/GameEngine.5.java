import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public final class GameEngine
{
    // picks the number of tracks for the current level and shuffles the form types that are shown
    private static void initRandomLayout()
    {
        if (Game.GAME_LEVEL < 33)
        {
            Game.NUM_TRACKS = 3;
            Game.WIN_FORM_HEIGHT = 30;
            Game.WIN_FORM_SPACE = 30;
        } else
        if (Game.GAME_LEVEL < 66)
        {
            Game.NUM_TRACKS = 4;
            Game.WIN_FORM_HEIGHT = 30;
            Game.WIN_FORM_SPACE = 15;
        } else
        {
            Game.NUM_TRACKS = 5;
            Game.WIN_FORM_HEIGHT = 30;
            Game.WIN_FORM_SPACE = 7;
        }
        // At most four tracks are shown, so at level 66 and above one of the five tracks has no
        // shown slot.
        Game.NUM_SHOW_TRACKS = Game.NUM_TRACKS > 4 ? 4 : Game.NUM_TRACKS;

        Game.win_formtypeT = new int[Game.NUM_TRACKS];
        Game.win_formT = new int[Game.NUM_TRACKS];

        for(int track = 0; track < Game.NUM_TRACKS; track++)
        {
            // random form type per track, never the same as the previous track
            Game.win_formtypeT[track] = Game.randomInt(0, Game.NUM_TRACKS) % 4;
            if (track - 1 >= 0)
            {
                // This loop only ends if randomInt(0, NUM_TRACKS) % 4 can produce a value other
                // than the previous track's type.
                while (Game.win_formtypeT[track] == Game.win_formtypeT[track - 1])
                {
                    Game.win_formtypeT[track] = Game.randomInt(0, Game.NUM_TRACKS) % 4;
                }
            }
        }
        // randomly generate current form and form ID
        Game.win_formID = Game.randomInt(0, Game.NUM_TRACKS);
        Game.win_formType = Game.win_formtypeT[Game.win_formID];
        for(int idx = 0; idx < Game.NUM_SHOW_TRACKS; idx++){

            // Only the first NUM_SHOW_TRACKS slots are filled. With five tracks the last slot
            // keeps the 0 it got from array creation.
            Game.win_formT[idx] = idx;}
        // make sure the current form is among the shown ones
        int formType = Game.win_formType;
        int[] shownForms = Game.win_formT;
        int target = formType;
        int index = 0;
        int found;
        while (true)
        {
            // The search covers all NUM_TRACKS slots, including any slot that is not shown.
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
            int swap = Game.randomInt(0, Game.NUM_SHOW_TRACKS);
            Game.win_formT[swap] = Game.win_formType;
        }
        // Only shown slots take part in the shuffle; each one is swapped with a random shown slot.
        for(int idx = 0; idx < Game.NUM_SHOW_TRACKS; idx++)
        {
            int other = Game.randomInt(0, Game.NUM_SHOW_TRACKS);
            int temp = Game.win_formT[idx];
            Game.win_formT[idx] = Game.win_formT[other];
            Game.win_formT[other] = temp;
        }

        // The shift binds looser than the subtractions, so the whole remainder of the 128-pixel
        // width is halved to centre the row of tracks.
        Game.GAME_WIN_FORM_X = 0x80 - Game.WIN_FORM_WIDTH * Game.NUM_TRACKS - Game.WIN_FORM_SPACE * (Game.NUM_TRACKS - 1) >> 1;
        // Only shown tracks count here, and from level 66 the gap grows by 8 pixels.
        Game.GAME_WIN_FORM_Y = 0x80 - Game.WIN_FORM_WIDTH * Game.NUM_SHOW_TRACKS - (Game.WIN_FORM_SPACE + (Game.GAME_LEVEL >= 66 ? 8 : 0)) * (Game.NUM_SHOW_TRACKS - 1) >> 1;
        Game.levelState = 1;
        Game.randomLevelIndex = -1;
        Game.random.nextInt();
        Game.gameStartTime_0 = 0L;
        Game.GAME_BOSS_COUNT = 0;

    }

    static void loadLevelData(int gameLevelId)
    {
        // each level gets its own copy of the entity templates
        for(int eid = Game.events[gameLevelId].length - 1; eid >= 0; eid--)
        {
            // Each copy holds 5 + getItemSlots(type) entries. The template row must be at least
            // that long, and the copy is a separate array, so later level edits leave events
            // untouched.
            int size = 5 + getItemSlots(Game.events[gameLevelId][eid][0]);
            Game.flags[gameLevelId][eid] = new short[size];
            size--;
            for(; size >= 0; size--)
            {
                Game.flags[gameLevelId][eid][size] = Game.events[gameLevelId][eid][size];
            }

        }

        GameHelper.initAnimations(gameLevelId);
        for(int eid = 0; eid < Game.flags[gameLevelId].length; eid++)
        {
            // Type 204 entries need at least 20 slots. GAME_RELICS_ID is never reset here, so ids
            // keep rising across every level loaded.
            if (Game.flags[gameLevelId][eid][0] == 204) {
                Game.flags[gameLevelId][eid][18] = (short) Game.GAME_RELICS_ID;
                Game.flags[gameLevelId][eid][19] = 1;
                Game.GAME_RELICS_ID++;
            }
        }
        drawSpriteLayer(gameLevelId);
    }

    private static void moveSelection()
    {
        int dir;
        int length = Game.menuItems.length;

        // dir is assigned in the left operand, so it is always set before the second test uses it.
        // The bound checks keep the modulo from ever wrapping.
        if(((dir = Game.findFirstReleased()) == 1) && Game.prevOrientation > 0){
            Game.prevOrientation = (Game.prevOrientation - 1 + length) % length;

            GameHelper.resetStateTimer();}
        if((dir == 2) && Game.prevOrientation < length - 1){
            Game.prevOrientation = (Game.prevOrientation + 1) % length;

            GameHelper.resetStateTimer();}
    }

    public static void handleInput()
    {
        Game.update(true, 11);
        notifyItems(11, Game.animStep2);
        if(Game.isKeyReleased(11) || Game.isKeyReleased(5) || Game.isKeyReleased(18)){

            // The top four bits are masked off before comparing the item id.
            if((Game.itemFlags[Game.currentSlot] & 0xfffffff) == 201)
            {
                if(Game.hasVibration)
                {
                    Game.hasVibration = false;
                    trimStore();
                } else
                {
                    Game.hasVibration = true;
                    GameHelper.tryUnlock(4, 1);
                }
            } else
            if((Game.itemFlags[Game.currentSlot] & 0xfffffff) == 917)
            {
                if(Game.hasRecords)
                {
                    Game.hasRecords = false;
                } else
                {
                    Game.hasRecords = true;
                    trimStore();
                    scheduleFrame(25);
                }
            }

            // Marks the options screen for redraw; drawOptionsMenu clears this.
            Game.moved = true;
        }
        if(Game.isKeyReleased(19))
            setPendingState();
    }

    public static void handleConfirm()
    {

        if(Game.findFirstPressed() != -1)
            Game.clipLevel = 2;
        if(Game.isKeyJustPressed(11) || Game.isKeyJustPressed(5))
        {
            trimStore();
            if (Game.GAME_MODE == 3) {

                // Mode 3 always queues 69 and skips the scroll reset.
                queueAction(69);
            }else{

                queueAction(Game.tileIds[Game.currentPhase]);
                GameHelper.resetScroll();}
            initRound();
            Game.assetsLoaded = true;

        }
    }

    //update game timer
    public static void updateTimer()
    {
        // Steps of frameLimit or more are not counted, and chargingShot pins the timer at 50000.
        if(Game.animStep2 < Game.frameLimit)
            Game.lastTickTime -= (long) Game.animStep2;
        if(Game.chargingShot)
            Game.lastTickTime = 50000L;
    }

    public static void drawScore(int score)
    {
        if (score < 0)
        {
            score = 0;
        }
        // Shows thousands, hundreds and tens; units are not drawn. For example, 2350 draws frames
        // 11, 13, 14 and 16. Scores below 4000 use frames from 11 up and shifted x positions.
        int score0 = score / 1000;
        int score1 = (score / 100) % 10;
        int score2 = (score / 10) % 10;
        // 10000 to 10999 is drawn as a 1 followed by a 0 in the two leading slots.
        if (score0 == 10)
        {
            Game.drawSprite(51, (score < 4000 ? 11 : 0) + 1, 30, 77);
            Game.drawSprite(51, (score < 4000 ? 11 : 0), 30 + 16, 77);
        }
        else
        {
            Game.drawSprite(51, (score < 4000 ? 11 : 0), 30, 77);
            Game.drawSprite(51, (score < 4000 ? 11 : 0) + score0, 30 + 16, 77);
        }
        Game.drawSprite(51, (score < 4000 ? 21 : 10), 30 + (score < 4000 ? 31 : 30), 97);
        Game.drawSprite(51, (score < 4000 ? 11 : 0) + score1, 30 + (score < 4000 ? 32 : 30) + 6, 77);
        Game.drawSprite(51, (score < 4000 ? 11 : 0) + score2, 30 + (score < 4000 ? 33 : 30) + 6 + 16, 77);
        return;
    }
    static void setLevelCell(int gameLevelId, int item, int baseCustomItem, int status)
    {
        // The status is truncated to a short.
        Game.flags[gameLevelId][item][baseCustomItem] = (short)status;
    }

    private static void writeClockData(int slot)
    {
        switch(slot)
        {
        case 0:
            // Only written when the slot's flag byte is 1 to 127. The year is a short at 569, and
            // the month is stored zero-based as Calendar returns it.
            if(Game.buffer[418] >= 1)
            {
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

                short year = (short)calendar.get(1);
                int month = calendar.get(2);
                int day = calendar.get(5);
                // The hour is read as a 12-hour value together with the AM/PM field.
                int hour = GameHelper.adjustVariant(calendar.get(10), calendar.get(9));
                int minutes = calendar.get(12);
                int seconds = calendar.get(13);
                Game.writeShort(Game.buffer, 569, year);
                Game.buffer[571] = (byte)month;
                Game.buffer[572] = (byte)day;
                Game.buffer[573] = (byte)hour;
                Game.buffer[574] = (byte)minutes;
                Game.buffer[575] = (byte)seconds;
            }
            break;

            case 1:
            // Same layout as slot 0, starting at 1432.
            if(Game.buffer[1164] >= 1)
            {
                Calendar calendar1 = Calendar.getInstance(TimeZone.getDefault());
                short year1 = (short)calendar1.get(1);
                int month1 = calendar1.get(2);
                int day1 = calendar1.get(5);
                int hour1 = GameHelper.adjustVariant(calendar1.get(10), calendar1.get(9));
                int minutes1 = calendar1.get(12);
                int seconds1 = calendar1.get(13);
                Game.writeShort(Game.buffer, 1432, year1);
                Game.buffer[1434] = (byte)month1;
                Game.buffer[1435] = (byte)day1;
                Game.buffer[1436] = (byte)hour1;
                Game.buffer[1437] = (byte)minutes1;
                Game.buffer[1438] = (byte)seconds1;
            }
            break;
        }
    }

    public static void restartLevel()
    {
        Game.clipLevel = 2;

        Game.needsReset = false;
        if(Game.fadeIn2)
            releaseSprite(0, 45);
        Game.highlightIndex = -1;
        setViewMode(25, -1);
    }

    public static void updateGame()
    {
        if(Game.findFirstPressed() != -1)
            Game.clipLevel = 2;
        if(Game.currentLevel != Game.levelState)
        {
            Game.currentLevel = Game.levelState;
            Game.clipLevel = 2;
        }

        if (Game.needsReset)
        {
            resetState();
        }

        if(Game.resetFlag)
        {
            GameView.updateOffset();
            // The old state is released before the reference is cleared and rebuilt for the
            // current level.
            Game.gameState.releaseAll();
            Game.gameState = null;

            GameView.initEnemies(Game.GAME_LEVEL);


            Game.resetFlag = false;
        }
        GameHelper.decayTimers();
        if (Game.levelState == 1) {

            // Any non-zero lastMenuId, meaning -1 after a landing or 1 after the fall animation,
            // leaves for screen 9 on the next update.
            if (Game.lastMenuId != 0) {
                setNextScreen(9);
            } else {
                switch (Game.subPhase) {
                    case 1:
                        // The fall speeds up by 10 every frame.
                        Game.ballSpeed += 10;
                        Game.ballY += Game.ballSpeed;

                        int spread = Game.actors[67].readBounded(10 + Game.GAME_LEVEL / 33);
                        int thickness = Game.actors[67].readFixed(4);
                        int minY = Game.actors[67].readBounded(4);
                        boolean flag = false;
                        for (int xx = 0; xx < Game.win_indexT; xx++) {
                            // Below level 66 the landing window reaches spread below the form;
                            // from 66 it reaches spread above it.
                            if (Game.ballY < Game.winFormT[xx].y - minY - (Game.GAME_LEVEL < 66 ? 0 : spread) || Game.ballY > Game.winFormT[xx].y + (Game.GAME_LEVEL < 66 ? spread : 0) ||
                                    Game.touchX >= Game.winFormT[xx].x - 17 && Game.touchX <= Game.winFormT[xx].x + 17 - thickness / 2) {
                                continue;
                            }
                            flag = true;
                            // Snaps the ball onto the form it landed on.
                            Game.ballY = Game.winFormT[xx].y - minY - (spread / 2);
                            break;
                        }

                        if (flag && Game.subPhase == 1) {
                            Game.subPhase = 2;
                            Game.lastMenuId = -1;
                        } else if (Game.ballY + Game.actors[67].readBounded(4) > 145 && Game.subPhase == 1) {
                            Game.subPhase = 3;

                            Game.sceneD = new Animation(Game.actors[67], 0, 0);
                            Game.sceneD.playTrack(0, 1);
                            Game.sceneD.originX = (0x80 - Game.actors[67].readFixed(0)) >> 1;
                            Game.sceneD.originY = 115;
                            scheduleFrame(23);

                        }
                        break;

                    case 3:
                        if (Game.sceneD != null) {
                            Game.sceneD.advance(Game.animStep2);
                        }
                        if (Game.sceneD != null && Game.sceneD.isDone()) {

                            Game.lastMenuId = 1;
                        }
                        break;
                }
                Game.gameState.updateAll();
                GameView.addElapsed();
                // The drop starts only after key 5 is released while waiting in subPhase 0.
                if (Game.isKeyReleased(5) && Game.subPhase == 0)
                    Game.subPhase = 1;
            }
        }

        if (GameHelper.checkTimeout())
            setNextScreen(10);
    }

    public static void triggerDefault()
    {
        Game.trigger(355);
    }

    public static void allocatePending(int size)
    {
        // Replaces both parallel arrays, dropping any pending entries.
        Game.pendingKeys = new int[size];
        Game.pendingValues = new int[size];
        Game.pendingCount = 0;
    }

    private static void setSaveBuffer(byte[] saveBuffer)
    {
        Game.saveBuffer = saveBuffer;
        // Each new buffer is read from its start.
        Game.saveOffset = 0;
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
                    int y = 33 + row * (Game.cellHeight + 1);
                    int x;
                    GameHelper.drawTile(x = Game.boardX + Game.cellWidth * col + (row % 2 == 0 ? 0 : Game.cellWidth >> 1), y, Game.board[row][col], false);
                    if (Game.showMarkers)
                    {
                        int selected = Game.selectedCell;
                        int cell = row * 6 + col;
                        int index = 0;
                        int marker;
                        while (true)
                        {
                            if (index >= Game.markers.length)
                            {
                                marker = 0;
                                break;
                            }
                            // markers[i][1] is an offset from selectedCell. The first match wins,
                            // and 0 means no marker.
                            if (Game.markers[index][1] + selected == cell)
                            {
                                marker = Game.markers[index][0];
                                break;
                            }
                            index++;
                        }
                        int label = marker;
                        // A label appears only beside a selected cell, on neighbours with a
                        // non-zero marker.
                        if (marker != 0 && Game.selectedCell != -1 && GameHelper.isAdjacent(Game.selectedCell, row * 6 + col))
                        {
                            drawText(Game.toLabel(label, Game.numberStyle), x + 8, y + 4, 16);
                        }
                    }
                }
            }
        }
    }

    public static void setGameType(int type)
    {
        Game.gameType = type;
    }

    // returns the entry just below the top of the value stack; the top entry stays current
    public static int previousStackValue()
    {
        // Needs stackTop of at least 1. stackTop ends unchanged and stackValue again holds the top
        // entry.
        Game.stackTop--;
        int value = Game.stackValue = Game.valueStack[Game.stackTop];
        Game.stackTop++;
        Game.stackValue = Game.valueStack[Game.stackTop];
        return value;
    }

    private static void closeDialog()
    {
        Game.clipLevel = 2;
        if (Game.fadeIn2)
            releaseSprite(0, 45);
        setViewMode(25, -1);
        Game.needsReset = false;
    }

    static int readSlotShort(int slot)
    {
        // Two bytes per slot. For example, slot 3 reads 412 and 413.
        return Game.readShort(Game.buffer, 406 + (slot << 1));
    }

    public static void addMessage(String message)
    {
        // Only two messages are kept; the third and later ones overwrite secondMessage while the
        // count keeps rising.
        if (Game.messageCount == 0)
            Game.firstMessage = message;
        else
            Game.secondMessage = message;
        Game.messageCount++;
    }

    // loads one resource per call; the first calls release sprites that are no longer needed
    public static void loadStep()
    {
        // Call sequence: -2 becomes -1 and does nothing, -1 releases sprites and moves to 0, and 0
        // up to loadTotal - 1 loads one entry per call. loadList entries come first, then
        // loadListExtra, offset by loadList.length.
        if (Game.loadIndex == -2)
        {
            Game.loadIndex = -1;
            return;
        }
        if (Game.loadIndex == -1)
        {
            Game.loadIndex = 0;
            if (Game.unloadList != null)
            {
                for (int idx = 0; idx < Game.unloadList.length; idx++)
                {
                    // Only entries of kind 0 with a live actor are released. In gameType 3 the
                    // current character's sprite is kept.
                    if (Game.unloadList[idx][0] == 0 && Game.actors[Game.unloadList[idx][1]] != null && (Game.gameType != 3 || Game.unloadList[idx][1] != Game.characterSprites[Game.characterIndex]))
                    {
                        int resource;
                        // Resource indexes below builtInImages.length are never released from the
                        // cache; only the actor is dropped.
                        if ((resource = GameHelper.findResource(Game.unloadList[idx][0] == 0 ? 0 : 1, Game.unloadList[idx][1])) != -1 && resource >= GameTables.builtInImages.length)
                            ResourceCache.release(resource);
                        Game.actors[Game.unloadList[idx][1]].release();
                        Game.actors[Game.unloadList[idx][1]] = null;
                    }
                }
            }
            if (Game.unloadListExtra != null)
            {
                for (int idx = 0; idx < Game.unloadListExtra.length; idx++)
                {
                    if (Game.unloadListExtra[idx][0] == 0 && Game.actors[Game.unloadListExtra[idx][1]] != null)
                    {
                        int resource;
                        if ((resource = GameHelper.findResource(Game.unloadListExtra[idx][0] == 0 ? 0 : 1, Game.unloadListExtra[idx][1])) != -1 && resource >= GameTables.builtInImages.length)
                            ResourceCache.release(resource);
                        Game.actors[Game.unloadListExtra[idx][1]].release();
                        Game.actors[Game.unloadListExtra[idx][1]] = null;
                    }
                }
            }
            return;
        }
        // loadIndex is only advanced after loadResource returns, so an exception leaves it
        // unchanged and the same entry is tried again on the next call; the comment below does not
        // match this.
        try
        {
            if (Game.loadPaused == 0)
            {
                if (Game.loadList != null && Game.loadIndex < Game.loadList.length)
                    GameHelper.loadResource(Game.loadList[Game.loadIndex][0], Game.loadList[Game.loadIndex][1]);
                else if (Game.loadListExtra != null && Game.loadIndex >= Game.loadList.length && Game.loadIndex < Game.loadTotal)
                    GameHelper.loadResource(Game.loadListExtra[Game.loadIndex - Game.loadList.length][0], Game.loadListExtra[Game.loadIndex - Game.loadList.length][1]);
                if (++Game.loadIndex >= Game.loadTotal)
                {
                    Game.finishLoading();
                    Game.loadState = -1;
                    Game.loadComplete = true;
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
        Game.clipLevel = 2;
        Game.needsReset = false;
        if (Game.fadeIn2)
            releaseSprite(0, 45);
        setViewMode(25, -1);
    }

    public static void openMenu()
    {
        if (Game.previousScreen != 68 && Game.previousScreen != 85 && Game.previousScreen != 58)
            scheduleFrame(25);
        GameView.openList(2, Game.menuEntries, 7);
        if (Game.GAME_MODE == 1 || Game.GAME_MODE == 3 || Game.GAME_MODE == 4)
            GameHelper.loadGroup(30, true);
        GameHelper.resetMenu();
        loadLevelData(9);
        prepareAnimation(2, 9, 1, 7, 0, 2);
        // Centres rows 17 pixels high in 160. For example, 4 items give (160 - 68) >> 1 = 46.
        Game.menuTop = 160 - Game.menuItemCount * 17 >> 1;
        Game.needsReset = false;
        setViewMode(4, -1);
        // Restores the saved cursor for this menu, or falls back to the first item.
        Game.currentSlot = Game.savedSelections[2] > -1 ? Game.savedSelections[2] : 0;
        Game.moved = true;
    }

    public static void confirmSlot()
    {
        // Mode 2 uses a fixed base of 36. For example, character 3, slot 1 reads buffer[594].
        int base = Game.GAME_MODE == 2 ? 36 : Game.characterIndex * 5;
        if (Game.buffer[base + 578 + Game.currentSlot] == 2)
        {
            setViewMode(4, 0);
            return;
        }
        setViewMode(-1, 0);
    }

    public static void drawOptionsMenu()
    {
        clearScreen(0);
        drawBackground(22);
        drawTitle(true, 202);
        for (int item = 0; item < Game.menuItemCount; item++)
        {
            String line = Game.getString(Game.itemFlags[item]) + ": ";
            if (Game.itemFlags[item] == 917)
                line = line + Game.getString(Game.hasRecords ? 206 : 207);
            if (Game.itemFlags[item] == 201)
                line = line + Game.getString(Game.hasVibration ? 206 : 207);
            drawText(line, 95, 37 + item * 22 + 6, 16);
        }
        Game.moved = false;
    }

    public static void setupLevel()
    {
        Game.clipLevel = 2;
        Game.startIndex = 0;
        int low;
        int high;
        // The layout pool is nine ids wide and starts at level / 10 * 9 * 90 / 150, capped at 78.
        // For example, level 45 gives 4 * 9 * 90 / 150 = 21, so the pool is 21 to 29.
        if ((high = (low = Game.GAME_LEVEL / 10 * 9 * 90 / 150) + 8) > 78)
            high = 78;
        int layoutId;
        // never repeat the previous layout
        while ((layoutId = Game.randomInt(low, high + 1)) == Game.lastLayoutId) {}
        // While chargingShot is set, the random pick is replaced by layoutCounter, which only
        // advances when testMode is not -1.
        if (Game.chargingShot)
        {
            if (Game.testMode != -1)
                Game.layoutCounter++;
            layoutId = Game.layoutCounter;
        }
        Game.lastLayoutId = layoutId;
        // Each tile record is 14 bytes, seven 2-byte values, read in the order 9, 2, 3, 4, 5, 6,
        // 7.
        Game.tiles = new int[(Game.levelData = readRecord(Game.levelArchive, Game.levelOffsets, layoutId)).length / 14][10];
        int offset = 0;
        Vector vector = new Vector();
        Game.targetCount = 0;
        Game.hitCount = 0;
        Game.tier = 0;
        Game.bonusCount = 0;
        Game.topLimit = 160;
        int variant = Game.randomInt(0, 100);
        for (int tile = 0; tile < Game.tiles.length; tile++)
        {
            Game.tiles[tile][9] = GameView.readValue(Game.levelData, offset);
            offset += 2;
            // Scales the stored x. For example, 100 gives 250 * 170 / 500 - 10 = 75.
            Game.tiles[tile][2] = GameView.readValue(Game.levelData, offset) * 5 / 2 * 170 / 500 - 10;
            offset += 2;
            // Scales the stored y. For example, 100 gives 85 - 6 = 79.
            Game.tiles[tile][3] = GameView.readValue(Game.levelData, offset) * 85 / 100 - 6;
            if (tile == 0)
                Game.minY = Game.maxY = Game.tiles[tile][3];
            if (Game.minY > Game.tiles[tile][3])
                Game.minY = Game.tiles[tile][3];
            if (Game.tiles[tile][3] > Game.maxY)
                Game.maxY = Game.tiles[tile][3];
            offset += 2;
            Game.tiles[tile][4] = GameView.readValue(Game.levelData, offset);
            // If several tiles are marked 1, the last one becomes the start tile.
            if (Game.tiles[tile][4] == 1)
                Game.startIndex = tile;
            offset += 2;
            Game.tiles[tile][0] = 1;
            Game.tiles[tile][5] = GameView.readValue(Game.levelData, offset);
            // Type 2 tiles are goals. If there are several, goalY comes from the last one.
            if (Game.tiles[tile][5] == 2)
            {
                Game.tiles[tile][1] = 4;
                Game.goalY = Game.tiles[tile][3] - 17;
            } else
            {
                if (variant < 50)
                    Game.tiles[tile][1] = Game.randomInt(0, 4 - Game.GAME_LEVEL / 33);
                else
                    Game.tiles[tile][1] = Game.randomInt(Game.GAME_LEVEL / 33, 4);
                // The test is against the current topLimit, but the stored value is 25 above the
                // tile, so later targets are compared with the lowered limit.
                if (Game.tiles[tile][5] == 1 && Game.tiles[tile][3] < Game.topLimit)
                    Game.topLimit = Game.tiles[tile][3] - 25;
            }
            offset += 2;
            if (Game.tiles[tile][5] == 2)
            {
                // goals are kept sorted by their x position
                int pos;
                // The insertion breaks only on a strictly smaller x, so goals with equal x keep
                // their file order.
                for (pos = 0; pos < vector.size(); pos++)
                {
                    int[] entry = (int[]) vector.elementAt(pos);
                    if (Game.tiles[tile][2] < entry[1])
                        break;
                }
                vector.insertElementAt(new int[]{tile, Game.tiles[tile][2]}, pos);
            }
            if (Game.tiles[tile][5] == 1)
                Game.targetCount++;
            Game.tiles[tile][6] = GameView.readValue(Game.levelData, offset);
            offset += 2;
            Game.tiles[tile][7] = GameView.readValue(Game.levelData, offset);
            offset += 2;
            Game.tiles[tile][8] = 0;
        }
        // This is computed and applied after goalY and topLimit were set, so those two stay in
        // unshifted coordinates. It centres the tile span between 61 and 150; for example, minY 20
        // and maxY 100 give (50 + 41) >> 1 = 45.
        int shift = 160 - Game.maxY - 10 - (Game.minY - 26 - 35) >> 1;
        for (int tile = 0; tile < Game.tiles.length; tile++)
            Game.tiles[tile][3] += shift;
        Game.goalOrder = new int[vector.size()];
        for (int pos = 0; pos < Game.goalOrder.length; pos++)
            Game.goalOrder[pos] = ((int[]) vector.elementAt(pos))[0];
        Game.levelState = 0;
        Game.topLimit -= 25;
        Game.swingSpeed = Game.randomInt(20, 41);
        Game.swingRange = (Game.goalY - Game.topLimit) / 2 + 10;
        Game.cursorX = 15;
        Game.cursorY = Game.topLimit;
        Game.gameStartTime_0 = 0L;
        int length;
        int tier;
        // Maps the goal count to a tier: 3 or 4 give 1, 5 or 6 give 2, 7 or 8 give 3, 9 gives 4,
        // 10 gives 2, and anything else gives 0.
        if ((length = Game.goalOrder.length) != 2)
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
        Game.tier = tier;
    }

    public static void drawHeader()
    {
        int stars;
        // At most six stars are drawn.
        if ((stars = Game.starCount) > 6)
            stars = 6;
        String text;
        int x;
        int y;
        int anchor;
        if (Game.gameType != 5)
        {
            drawSpriteClipped(36, 0, 11, 1, stars);
            // Centres sprite 42 inside frame 0 of sprite 36.
            int offsetX = Game.actors[36].readFixed(0) - Game.actors[42].readFixed(Game.characterIndex) >> 1;
            int offsetY = Game.actors[36].readBounded(0) - Game.actors[42].readBounded(Game.characterIndex) >> 1;
            Game.drawSprite(42, Game.characterIndex, offsetX + 11, offsetY + 1);
            text = String.valueOf(Game.getString(GameTables.titleIds[Game.currentPhase]));
            x = 50;
            y = 12;
            anchor = 8192;
        } else
        {
            GameView.drawCentered(-3, 36);
            text = String.valueOf(Game.getString(Game.gameType != 5 ? GameTables.titleIds[Game.currentPhase] : 798));
            x = Game.gameType != 5 ? 50 : 64;
            y = 11;
            anchor = Game.gameType != 5 ? 4097 : 4112;
        }
        drawText(text, x, y, anchor);
        GameView.drawOverlay();
        if (Game.gameType == 5)
            return;
    }

    private static void closePopup()
    {
        Game.clipLevel = 2;
        Game.needsReset = false;
        if (Game.fadeIn2)
            releaseSprite(0, 45);
        setViewMode(25, -1);
    }

    public static void returnToGame()
    {
        Game.clipLevel = 2;
        if (Game.fadeIn2)
            releaseSprite(0, 45);
        setViewMode(25, -1);
        Game.needsReset = false;
    }

    // lays out the grid for the given level: 3x3, 4x4 or 5x5 cells
    public static void initGrid(int level)
    {
        // level / 33 picks grid frame 0, 1 or 2, and the marker frame is 3 + 11 per tier. For
        // example, level 40 gives a 4x4 grid, marker frame 14 and a time limit of 1500.
        Game.gridX = 128 - Game.actors[60].readFixed(0 + level / 33) >> 1;
        Game.gridY = 18 + (162 - Game.actors[60].readBounded(0 + level / 33) >> 1);
        Game.markerX = Game.gridX + (18 - Game.actors[60].readFixed(3 + level / 33 * 11) >> 1);
        if (level >= 33 && level < 66)
            Game.markerY = Game.gridY + 3 - Game.actors[60].readBounded(3 + level / 33 * 11);
        else
            Game.markerY = (Game.gridY = Game.gridY) + 6 - Game.actors[60].readBounded(3 + level / 33 * 11);
        Game.moveCount = 0;
        if (level < 33)
            Game.cellCount = 9;
        else if (level < 66)
            Game.cellCount = 16;
        else
            Game.cellCount = 25;
        Game.filledCount = 0;
        Game.cellStates = new int[Game.cellCount];
        Game.cellTargets = new int[Game.cellCount];
        if (level >= 66)
        {
            Game.timeLimit = 3000;
            for (int cell = 0; cell < Game.cellCount; cell++)
            {
                Game.cellTargets[cell] = 0;
                Game.cellStates[cell] = 0;
            }
            GameView.resetGrid();
        } else
        {
            Game.timeLimit = 1000 + 500 * (level / 33);
            for (int cell = 0; cell < Game.cellCount; cell++)
            {
                Game.cellTargets[cell] = 0;
                Game.cellStates[cell] = 0;
            }
            GameView.resetGrid();
        }
        Game.levelState = 0;
        Game.elapsedSteps = 0;
        GameView.layoutGrid();
    }
}
