import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.rms.RecordStore;

public final class GameEngine
{
    /**
     * Each history row is 12 bytes from offset 3 and holds six scores as shorts. Byte 99 counts
     * the rows, so eight rows fill bytes 3 to 98, right before the counter. Score j of row r sits
     * at 3 + r*12 + j*2, so row 2, score 4 is byte 35. Scores are cut to 16 bits.
     */
    static void recordScores()
    {
        // This scene overwrites the newest row instead of adding one, or row 0 when the history is
        // empty. The count does not change.
        if(Game.sceneId == 69)
        {
            for(int j = 0; j < 6; j++)
                if(Game.saveData[99] == 0)
                    Game.writeShort(Game.saveData, 3 + Game.saveData[99] * 12 + (j << 1), (short)Game.currentScores[j]);
                else
                    Game.writeShort(Game.saveData, 3 + (Game.saveData[99] - 1) * 12 + (j << 1), (short)Game.currentScores[j]);

            return;
        }
        if(Game.saveData[99] >= 8)
        {
            // History is full: drop the oldest row and write into the last one
            Game.saveData[99] = 8;
            // Shifting rows 1 to 7 down by one row frees row 7 for the write below.
            for(int i1 = 0; i1 < 7; i1++)
                System.arraycopy(Game.saveData, 3 + (i1 + 1) * 12, Game.saveData, 3 + i1 * 12, 12);

            for(int j1 = 0; j1 < 6; j1++)
                Game.writeShort(Game.saveData, 3 + (Game.saveData[99] - 1) * 12 + (j1 << 1), (short)Game.currentScores[j1]);

        } else
        {
            for(int k1 = 0; k1 < 6; k1++)
                Game.writeShort(Game.saveData, 3 + Game.saveData[99] * 12 + (k1 << 1), (short)Game.currentScores[k1]);

            Game.saveData[99]++;
        }
    }

    public static boolean isClipPlaying(int j)
    {
        try
        {
            // Any exception from the query counts as not playing.
            if(Animation.getCurrentClip() == j && Animation.isReady(0))
            {
                return true;
            }
        }
        catch(Exception _ex)
        {
            return false;
        }
        return false;
    }

    public static void drawEntryList()
    {
        drawIcon(0);
        redrawEntries(19);
        drawCaption(true, -1);
        // Rows are 24 pixels apart starting at y 23, so row 2 sits at 71.
        for(int j = 0; j < Game.entryCount; j++)
            drawAlignedText(String.valueOf(Game.getString2(Game.entryTextIds[j])), 64, 17 + j * 24 + 6, 16);

        Screens.updateDialogText();
        Game.redrawPending = false;
    }

    public static boolean hasBits(int j, int k)
    {
        if((j & k) != 0)
            return true;
        return false;
    }

    public static boolean hasAllParams(int i1, int ai[][])
    {
        // The row must hold two entries plus the parameter count of the type at index 2. A type
        // with 3 parameters needs a length of at least 5.
        if(Tables.paramCounts[ai[i1][2]] + 2 > ai[i1].length)
            return false;
        return true;
    }

    public static void setSlot(int i1, int j1)
    {
        Game.slotActive[i1] = true;
        Game.slotValues[i1] = j1;
    }

    public static void drawItemRow(int j)
    {
        for(int k = 0; k < Game.itemCount; k++)
            if(Game.selectedLevel == k)
            {
                // The stride gains 8 pixels when layoutWidth is at least 66. Frame 9 appears only
                // when an item lies left of the selection, and frame 10 only when one lies right
                // of it.
                drawOffsetIcon(Game.itemIds[k], Game.itemStartX + (Game.itemWidth + Game.itemGap + (Game.layoutWidth >= 66 ? 8 : 0)) * k, j + 107, true);
                if(k > 0)
                    Game.sprites[70].drawFrame(Game.graphics, 9, Game.itemStartX + (Game.itemWidth + Game.itemGap + (Game.layoutWidth >= 66 ? 8 : 0)) * k, j + 107, 0, 0, 0);
                if(k < Game.itemCount - 1)
                    Game.sprites[70].drawFrame(Game.graphics, 10, Game.itemStartX + (Game.itemWidth + Game.itemGap + (Game.layoutWidth >= 66 ? 8 : 0)) * k, j + 107, 0, 0, 0);
            } else
            {
                drawOffsetIcon(Game.itemIds[k], Game.itemStartX + (Game.itemWidth + Game.itemGap + (Game.layoutWidth >= 66 ? 8 : 0)) * k, j + 107, false);
            }

    }

    private static int getTableValue(int j)
    {
        int k = 0;
        // Each keyMap row is a flat list of pairs. j counts pairs across all rows in order, and
        // the second item of the j-th pair is returned, or -1 past the end. With rows of 4 and 6
        // entries, j = 3 returns keyMap[1][3].
        for(int i1 = 0; i1 < Game.keyMap.length; i1++)
        {
            for(int j1 = 0; j1 < Game.keyMap[i1].length; j1 += 2)
            {
                if(k == j)
                    return Game.keyMap[i1][j1 + 1];
                k++;
            }

        }

        return -1;
    }

    public static void refreshScreen()
    {
        // updateEnabled is off only while the dialog text updates.
        Game.updateEnabled = false;
        Screens.updateDialogText();
        Game.updateEnabled = true;
    }

    public static void drawCompassScreen()
    {
        if(Game.lives > 2 && Game.clipLevel == 0)
            Game.graphics.setClip(0, 130, 128, 160);
        drawIcon(Game.levelGroup + 1);
        int ai[] = Game.groupIds;
        int k = Game.sprites[36].frameWidth(0);
        int l = Game.sprites[36].frameHeight(0);
        int i1 = 64 - (k >> 1);
        int j1 = 180;
        int k1 = 150;
        Game.sprites[9].setVariant(0);
        Game.drawSprite(9, 22, 0, 0);
        for(int l1 = 0; l1 < ai.length; l1++)
        {
            int i2 = l1 <= Game.levelGroup ? 0 : 1;
            int k2 = l1 <= Game.levelGroup ? l1 : 8;
            // The cosine is taken as sinQuarter minus the angle. The product is divided by 65536
            // in two rounding shifts.
            int k3 = i1 + ((int)((128L + 11008L * Game.sinLookup((Game.sinQuarter - (j1 * Game.angleScale) / 360))) >> 8) + 128 >> 8);
            int j4 = 67 + ((int)((128L + 11008L * Game.sinLookup((j1 * Game.angleScale) / 360)) >> 8) + 128 >> 8);
            int i5 = 64 + ((int)((128L + 11008L * Game.sinLookup((Game.sinQuarter - (k1 * Game.angleScale) / 360))) >> 8) + 128 >> 8);
            int j5 = 68 + ((int)((128L + 11008L * Game.sinLookup((k1 * Game.angleScale) / 360)) >> 8) + 128 >> 8);
            int k5 = k - Game.sprites[42].frameWidth(l1) >> 1;
            int l5 = l - Game.sprites[42].frameHeight(l1) >> 1;
            if(Game.levelGroup > l1)
                renderLayer(32, l1, i5, j5, 0);
            if(l1 == Game.levelGroup)
            {
                // The current group blinks until the intro has finished
                long l2 = Game.frameCounter - Game.startFrame;
                // While the counter is at most 2, the entry shows on five frames out of ten. Each
                // pass through remainder 4 adds one, so after it passes 2 the entry stays drawn.
                if(Game.lives > 2 || l2 % 10L < 5L)
                {
                    renderLayer(36, 0, k3, j4, k2);
                    renderLayer(42, Game.levelGroup, k3 + k5, j4 + l5, i2);
                }
                if(Game.lives <= 2 && l2 % 10L == 4L)
                    Game.lives++;
            } else
            {
                renderLayer(36, 0, k3, j4, k2);
                renderLayer(42, l1 % ai.length, k3 + k5, j4 + l5, i2);
            }
            // Stepping both angles back 60 degrees per entry spaces six entries evenly around the
            // circle.
            j1 -= 60;
            k1 -= 60;
        }

        drawAlignedText(String.valueOf(Game.getString2(60 + Game.levelGroup)), 100, 2, 4112);
        Game.barLevel += 25;
        // barLevel climbs 25 per call (25, 50, 75) and is capped at 97 on the fourth call. That
        // call also fixes startFrame, from which the blink phase is measured.
        if(Game.barLevel > 97)
        {
            Game.barLevel = 97;
            if(Game.startFrame == 0L)
                Game.startFrame = Game.frameCounter;
        }
        if(Game.lives > 2)
            Game.drawStatus(355);
    }

    public static void clearExpiredFlags()
    {
        // Flag j maps to bit j of the cleared mask. Only flags with timer -1 and a state other
        // than 1 are cleared, and their timer goes back to 0.
        for(int j = 0; j < 19; j++)
            if(Game.flagTimers[j] == -1 && Game.flagStates[j] != 1)
            {
                GameData.clearFlags(1 << j);
                Game.flagTimers[j] = 0;
            }

    }

    static int typeWeight(int j)
    {
        switch(j)
        {
        // Types outside 201 to 213 weigh 0.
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
        if(Game.focusSlot == 0)
        {
            drawIcon(0);
            redrawEntries(20);
        } else
        {
            drawIcon(0);
        }
        Game.redrawPending = false;
        switch(Game.focusSlot)
        {
        case 0:
            switch(Game.menuLevel)
            {
            case 6:
                int k1 = 57;
                Game.sprites[11].drawFrame(Game.graphics, 40, k1, k1 + 5, 0, 0, 0);
                for(int j2 = 0; j2 < 6; j2++)
                {
                    int k3 = lookupText(j2) / 10;
                    // Values above 1000 are compressed to a third: 1600 gives 160, then 100 + 60/3
                    // = 120.
                    if(k3 > 100)
                        k3 = 100 + (k3 - 100) / 3;
                    int j4 = lookupText(j2);
                    // scrollX grows to 6, so the bars rise over six frames. At full height a k3 of
                    // 120 reaches 120*9/10*6/24 = 27 pixels above 129, with its top at 102.
                    int l4 = 129 - (((k3 * Game.scrollX) / 6) * 9) / 10 * 6 / 24;
                    Game.sprites[11].setVariant(j2);
                    // The clip keeps the bar above k1 + 11, over the base frame.
                    Game.graphics.setClip(0, 0, 128, k1 + 11);
                    Game.sprites[11].drawFrame(Game.graphics, 41, 11 + j2 * 20, l4, 0, 0, 0);
                    Game.graphics.setClip(0, 0, 128, 160);
                    Game.sprites[11].drawFrame(Game.graphics, 2, 11 + j2 * 20, k1 + 5, 0, 0, 0);
                    drawAlignedText(Game.formatNumber(j4, Game.languageIndex), 11 + j2 * 20, l4 - 67 - 12, 17);
                }

                Game.scrollX++;
                if(Game.scrollX > 6)
                    Game.scrollX = 6;
                Game.drawHudIcon(false, 0, 20);
                refreshScreen();
                return;

            default:
                int l1 = 64;
                int j3 = 61;
                Game.sprites[11].drawFrame(Game.graphics, 3, l1, j3, 0, 0, 0);
                Game.sprites[11].drawFrame(Game.graphics, 7, l1, j3, 0, 0, 0);
                int ai[] = Game.sprites[11].getAnchorPoints(3, null, 0, -1);
                // The first five anchor pairs label the vertical axis 100, 80, 60, 40 and 20. The
                // last pair gets text 926, and the pairs between count up from 0.
                for(int i3 = 0; i3 < ai.length; i3 += 2)
                    if(i3 < 10)
                        drawAlignedText(replaceFirst(String.valueOf(Game.getString2(625)), "[V]", "" + Game.formatNumber(100 - i3 * 10, Game.languageIndex)), ai[i3] + l1, ai[i3 + 1] + j3, 33);
                    else
                    if(i3 == ai.length - 2)
                        drawAlignedText(String.valueOf(Game.getString2(926)), ai[i3] + l1, ai[i3 + 1] + j3, 17);
                    else
                        drawAlignedText(Game.formatNumber(i3 / 2 - 5, Game.languageIndex), ai[i3] + l1, ai[i3 + 1] + j3, 17);

                int ai1[] = Screens.loadSlotValues(Game.menuLevel);
                int j5 = 0;
                // The graph runs up to the newest history row, or only row 0 when none is stored.
                if(Game.saveData[99] > 0)
                    j5 = Game.saveData[99] - 1;
                int k5 = 0;
                int i6 = j5 * 11;
                Game.scrollX = i6;
                if(Game.scrollX == i6)
                    Game.graphics.setClip(Tables.graphX[0] - 1, 0, Game.scrollX + 3, 160);
                else
                    Game.graphics.setClip(Tables.graphX[0] - 1, 0, Game.scrollX, 160);
                for(int j6 = 0; j6 <= j5; j6++)
                {
                    // Values are scaled by 52/1000, so 1000 plots 52 pixels above the baseline at
                    // y 58.
                    int l6 = (ai1[j6] * 52) / 1000;
                    if(j6 > 0)
                    {
                        Game.graphics.setColor(0);
                        Game.graphics.drawLine(Tables.graphX[j6 - 1], 58 - k5, Tables.graphX[j6], 58 - l6);
                        Game.graphics.drawLine(Tables.graphX[j6 - 1], (58 - k5) - 1, Tables.graphX[j6], (58 - l6) - 1);
                    }
                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(Tables.graphX[j6] - 1, 58 - l6, 3, 3);
                    k5 = l6;
                }

                Game.graphics.setClip(0, 0, 128, 160);
                if(Game.scrollX >= i6)
                {
                    Game.scrollX = i6;
                    Game.drawHudIcon(false, 0, 20);
                    refreshScreen();
                    return;
                }
                // Pick the marker frame from the slope of the current graph segment
                int i7 = Game.scrollX / 11;
                int l7 = ai1[i7] - ai1[i7 + 1];
                int j8 = (l7 * 52) / 1000;
                boolean flag2 = false;
                if(j8 < 0)
                {
                    j8 = -j8;
                    flag2 = true;
                }
                int k8 = (j8 << 8) / 11;
                int l8 = Game.findIndexFor(k8);
                int i9 = l8;
                if(flag2)
                {
                    i9 = -l8;
                    if(k8 != Game.tanLookup(l8))
                        i9--;
                    i9 += Game.sinFull;
                }
                boolean flag3 = true;
                boolean flag4 = (i9 >= Game.sinQuarter + (Game.sinScale >> 1)) & (i9 < Game.sinThreeQuarter - (Game.sinScale >> 1));
                if(flag4)
                    flag3 = false;
                int j9;
                if(flag3)
                {
                    if(i9 > Game.sinQuarter)
                        i9 -= Game.sinFull;
                    // Adding half a step away from zero before dividing rounds to the nearest
                    // sinScale step on both sides of zero.
                    j9 = (i9 + (i9 <= 0 ? -(Game.sinScale >> 1) : Game.sinScale >> 1)) / Game.sinScale;
                } else
                {
                    i9 -= Game.sinHalf;
                    j9 = -((i9 + (i9 <= 0 ? -(Game.sinScale >> 1) : Game.sinScale >> 1)) / Game.sinScale);
                }
                int k9 = (Game.scrollX + Tables.graphX[0] - Tables.graphX[i7]) * (-l7 * 52 / 1000) / 11;
                Game.sprites[11].drawFrame(Game.graphics, 17 + j9, Tables.graphX[0] + Game.scrollX, 58 - (ai1[i7] * 52) / 1000 - k9, 0, 0, 0);
                Game.scrollX += i6 / 10;
                Game.drawHudIcon(false, 0, 20);
                refreshScreen();
                return;
            }

        case 1:
            Screens.drawInventoryGrid();
            break;

        case 2:
            Screens.drawScrollList(Game.pageIndex);
            break;
        }
        Game.drawHudIcon(false, 0, 20);
        refreshScreen();
    }

    public static void updateState()
    {
        if(Game.findFirstPressed() != -1)
            Game.clipLevel = 2;
        if(Game.currentLevel != Game.levelState)
        {
            Game.currentLevel = Game.levelState;
            Game.clipLevel = 2;
        }
        if(Game.needsReset)
            reloadLevel();
        if(Game.resetFlag)
        {
            Screens.updateOffset();
            initRandomLayout();
            Game.resetFlag = false;
        }
        switch(Game.levelState)
        {
        default:
            break;

        case 1:
            // State 1 waits waitLimit frames, then state 3 waits 10 more with the counter reset,
            // and then state 2 takes input.
            if(++Game.waitCounter >= Game.waitLimit)
            {
                Game.levelState = 3;
                Game.waitCounter = 0;
                Game.selectedLevel = 0;
            }
            Game.startTime = 0L;
            break;

        case 2:
            if(GameData.checkTimeout())
                setNextScreen2(10);
            if(Game.lastMenuId == 0)
                Screens.addElapsed();
            // Keys 3 and 4 move the selection but never past 0 or itemCount - 1.
            if(Game.isKeyReleased(3) && Game.selectedLevel > 0)
            {
                scheduleFrame(15);
                Game.selectedLevel--;
            }
            if(Game.isKeyReleased(4) && Game.selectedLevel < Game.itemCount - 1)
            {
                scheduleFrame(15);
                Game.selectedLevel++;
            }
            // Key 5 compares the selected item with targetId. A match sets 1 and a miss sets -1,
            // and either one leads to screen 9 below with animStep 2 or 3.
            if(Game.isKeyReleased(5))
                if(Game.targetId == Game.itemIds[Game.selectedLevel])
                    Game.lastMenuId = 1;
                else
                {
                    Game.lastMenuId = -1;
                    Game.wasLoaded = true;
                }
            break;

        case 3:
            if(GameData.checkTimeout())
                setNextScreen2(10);
            if(++Game.waitCounter >= 10)
                Game.levelState = 2;
            break;
        }
        if(Game.lastMenuId == 1 || Game.lastMenuId == -1)
        {
            setNextScreen2(9);
            Game.animStep = Game.lastMenuId != 1 ? 3 : 2;
            Game.waitCounter = 0;
        }
    }

    public static String getStatusText()
    {
        // The six indices just past the keyMap entries map to fixed strings. The last key entry
        // uses offsetB and all lower ones use offsetA.
        if(Game.menuItemIndex == Game.keyMap.length + 5)
        {
            return String.valueOf(Game.getString2(1016));
        }
        if(Game.menuItemIndex == Game.keyMap.length + 4)
        {
            return String.valueOf(Game.getString2(1017));
        }
        if(Game.menuItemIndex == Game.keyMap.length + 3)
        {
            return String.valueOf(Game.getString2(998));
        }
        if(Game.menuItemIndex == Game.keyMap.length + 2)
        {
            return String.valueOf(Game.getString2(1003));
        }
        if(Game.menuItemIndex == Game.keyMap.length + 1)
        {
            return String.valueOf(Game.getString2(347));
        }
        if(Game.menuItemIndex == Game.keyMap.length)
        {
            return String.valueOf(Game.getString2(997));
        }
        if(Game.menuItemIndex == Game.keyMap.length - 1)
        {
            return String.valueOf(Game.getString2(342 + Game.offsetB));
        } else
        {
            return String.valueOf(Game.getString2(306 + Game.offsetA));
        }
    }

    // Writes the save record when save is true, otherwise reads it back into the game state
    static void loadLevelData(boolean save)
    {
        try
        {
            Game.recordStore = RecordStore.openRecordStore("BC4", true);
            // The enumeration is not kept updated, so a record added just below is not returned by
            // it. Only the first record is ever read or written.
            Game.recordEnumerator = Game.recordStore.enumerateRecords(null, null, false);
            if(!Game.recordEnumerator.hasNextElement())
            {
                resetGameData();
                Game.recordStore.addRecord(Game.saveData, 0, Game.saveData.length);
            }
            if(save)
            {
                GameData.storeCurrentTime();
                Game.writeInt(Game.saveData, Game.playTimeBase + System.currentTimeMillis() - Game.sessionStart);
                if(Game.recordEnumerator.hasNextElement())
                {
                    int j1 = Game.recordEnumerator.nextRecordId();
                    Game.recordStore.setRecord(j1, Game.saveData, 0, Game.saveData.length);
                }
            } else
            if(Game.recordEnumerator.hasNextElement())
            {
                int k1 = Game.recordEnumerator.nextRecordId();
                Game.recordStore.getRecord(k1, Game.saveData, 0);
                Game.baseYear = Game.readShort(Game.saveData, 563);
                Game.baseMonth = Game.saveData[565];
                Game.baseDay = Game.saveData[566];
                Game.savedYear = Game.readShort(Game.saveData, 555);
                Game.streakCount = Game.readShort(Game.saveData, 576);
                if(Game.baseYear == 0)
                {
                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                    // Calendar fields 1, 2 and 5 are the year, the zero-based month and the day of
                    // the month.
                    Game.baseYear = calendar.get(1);
                    Game.baseMonth = calendar.get(2);
                    Game.baseDay = calendar.get(5);
                }
                // The first load copies the base date into bytes 555 to 558, so later loads keep
                // it.
                if(Game.savedYear == 0)
                {
                    Game.savedYear = Game.baseYear;
                    Game.writeShort(Game.saveData, 555, (short)Game.baseYear);
                    Game.saveData[557] = (byte)Game.baseMonth;
                    Game.saveData[558] = (byte)Game.baseDay;
                }
                GameData.storeCurrentTime();
                loadSlotTable();
                GameData.loadCardTable();
            }
            Game.recordStore.closeRecordStore();
            Game.recordEnumerator.destroy();
            Game.recordEnumerator = null;
            Game.recordStore = null;
        }
        catch(Exception _ex) { }
    }

    static boolean checkPlayed()
    {
        // True while byte 418 is still zero.
        return Game.saveData[418] == 0;
    }

    static void notifyItems(int j, int k)
    {
        for(int l = 0; l < Game.levelObjects[j].length; l++)
        {
            short aword0[] = Game.levelObjects[j][l];
            // Only type 205 objects with a non-negative index in field 17 have an animation to
            // advance.
            if(aword0[0] == 205 && aword0[17] >= 0)
                Game.objectAnims[aword0[17]].advance(k);
        }

    }

    public static void resetGame()
    {
        try
        {
            GameData.loadResource(0, 11);
            GameData.loadResource(0, 10);
            GameData.loadResource(0, 28);
            GameData.loadResource(0, 26);
            Game.releaseResources();
            Game.cacheKey = -1;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        Screens.setItemList(7, Game.itemListIds, 5);
        GameData.resetLevelState();
        prepareLevel(20);
        prepareAnimation(7, 20, 0, 0, 0, 0);
        Game.needsReset = false;
        Game.pageIndex = 1;
        Game.modeIndex = 0;
        Game.menuLevel = 6;
        setRowsVisible(true);
        Game.updateSliderRow(6);
        Game.pageA = 0;
        Game.pageB = 1;
        Game.currentKey = null;
        Game.menuLevel = 6;
        Game.scrollX = 0;
        Game.showTextById(833, 0, 31, 110, 75, 20, 0, 2);
        setViewMode(-1, 0);
        Game.markers = new int[8];
        for(int j = 0; j < Game.markers.length; j++)
            Game.markers[j] = -1;

        Game.stringList = new String[Game.statLabelIds.length];
        int k = 0;
        int k2 = 0;
        // Status bytes from 578 run on across all seven rows, one per entry. An entry counts when
        // the table allows it and its byte is 2.
        for(int l = 0; l < 7; l++)
        {
            for(int l2 = 0; l2 < Game.unlockTable[l].length; l2++)
            {
                if(Game.unlockTable[l][l2] && (Game.saveData[k2 + 578] == 2 ? true : false))
                    k++;
                k2++;
            }

        }

        Game.stringList[0] = "" + k;
        // A negative byte leaves the entry null.
        Game.stringList[5] = Game.saveData[1443] >= 0 ? String.valueOf(Game.getString2(60 + Game.saveData[1443])) : null;
        Game.stringList[6] = Game.saveData[1442] >= 0 ? String.valueOf(Game.getString2(Tables.itemNameIds[getTableValue(Game.saveData[1442])])) : null;
        long l1 = Game.playTimeBase + System.currentTimeMillis() - Game.sessionStart;
        Game.stringList[1] = GameData.formatTime(l1);
        int i1 = Game.readIntLE(Game.saveData, 941);
        int i3 = Game.readIntLE(Game.saveData, 945);
        int j3 = Game.readIntLE(Game.saveData, 937);
        Game.stringList[2] = Game.formatNumber(i1, Game.languageIndex);
        // Rounded averages in fixed point
        int k3 = 0;
        if(i1 != 0)
            k3 = (int)(((long)(i3 * 100) << 8 << 1) / i1 + 1L) >> 1;
        Game.stringList[3] = replaceFirst(String.valueOf(Game.getString2(625)), "[V]", "" + Screens.formatTime(k3));
        int j4 = 0;
        if(i1 != 0)
            j4 = (int)(((long)j3 << 8 << 1) / i1 + 1L) >> 1;
        Game.stringList[4] = Screens.formatTime(j4 / 1000) + " " + Game.getString2(195);
        int i4 = 0;
        // Sums the 126 bytes from 421 to 546, three per pass.
        for(int k4 = 421; k4 < 547; k4 += 3)
            i4 += (Game.readByte(Game.saveData, k4) + Game.readByte(Game.saveData, k4 + 1) + Game.readByte(Game.saveData, k4 + 2));

        Game.stringList[7] = Game.formatNumber(i4, Game.languageIndex);
        // Masking reads these bytes as 0 to 255.
        Game.stringList[8] = Game.formatNumber(Game.saveData[1164] & 0xff, Game.languageIndex);
        Game.stringList[9] = Game.formatNumber(Game.saveData[419] & 0xff, Game.languageIndex);
        Game.prevLevel = -1;
        Game.cooldown = 0;
        Game.lastCommand = -1;
    }

    public static void startLevel(int j)
    {
        Game.menuActive = true;
        Game.selectedId = j;
        Game.fadeAlpha = 200;
        Game.idleFrames = 0;
        // The animation object is made once and reused on later calls.
        if(Game.owner == null)
            Game.owner = new Animation(Game.sprites[30], 0, 0);
        Game.owner.reset();
        Game.owner.setSource(Game.sprites[30]);
        Game.owner.originX = 64;
        Game.owner.originY = 57;
        Game.owner.playTrack(12, 1);
        // Store the id in the first free slot
        for(int k = 622; k < 782; k += 2)
            if(Game.readShort(Game.saveData, k) == 0)
            {
                // Slots are 80 shorts at bytes 622 to 781, and a zero marks a free one. When none
                // is free, the id is not stored.
                Game.writeShort(Game.saveData, k, (short)j);
                break;
            }

        loadLevelData(true);
        try
        {
            Animation.stopAll();
        }
        catch(Exception _ex) { }
        scheduleFrame(10);
    }

    private static int[] pickFourCodes()
    {
        int j = Game.randomRange(0, 3);
        int k = Game.randomRange(0, 3);
        // The first pair is redrawn until it is not (1, 1).
        while(j == 1 && k == 1)
        {
            j = Game.randomRange(0, 3);
            k = Game.randomRange(0, 3);
        }
        int l = Game.randomRange(0, 3);
        int i1 = Game.randomRange(0, 3);
        // The second pair must differ from the first, must not be (1, 1), and must not repeat a 1
        // in the same position as the first pair.
        while(j == l && k == i1 || l == 1 && i1 == 1 || j == l && j == 1 || k == i1 && k == 1)
        {
            l = Game.randomRange(0, 3);
            i1 = Game.randomRange(0, 3);
        }
        return new int[] {
            j, k, l, i1
        };
    }
}
