public final class GameEngine {

  /**
   * Sets up the state held in {@code GameCanvas.state} when that state is
   * entered: loads its resources, resets its counters and starts its fade.
   */
  public static void enterState() {
    // Every state starts its tick count from zero on entry.
    GameCanvas.stateTicks = 0;
    if (GameCanvas.overlay != null) {
      GameCanvas.overlay.setSequence(-1, 1);
    }
    // The dialog is kept only when entering state 11 while stateHistory[rPlayer - 1] is 69. That
    // entry is read only when the state is 11, so rPlayer must be at least 1 then.
    if ((GameCanvas.state == 11 && GameCanvas.stateHistory[GameCanvas.rPlayer - 1] != 69)
        || GameCanvas.state != 11) {
      GameCanvas.dialogText = null;
      GameCanvas.dialogData = null;
    }
    switch (GameCanvas.state) {
      case 0:
        trimStore();
        GameCanvas.altMenu = false;
        setViewMode(-1, -1);
        GameCanvas.lastFlashType = 0;
        if (GameCanvas.gameStarted == 1) {
          GameCanvas.activeRows = GameCanvas.itemRules;
          GameCanvas.secondaryRows = null;
        } else if (GameCanvas.gameStarted == 6) {
          GameCanvas.clipLevel = 2;
          Animation.stopAll();
          ObjectPool.resetLevelState();
          loadLevelData(1);
          GameCanvas.activeRows = GameCanvas.enemyRules;
          GameCanvas.secondaryRows = null;
        } else if (GameCanvas.gameStarted == 3) {
          Display2.updateLimits();
          if (GameCanvas.gameMode == 1) {
            releaseSprite(0, 39);
            releaseSprite(0, 40);
            // A failed load is swallowed and state setup continues without that resource.
            try {
              if (GameCanvas.actors[GameCanvas.spriteFrames[GameCanvas.levelGroup]] == null) {
                ObjectPool.loadResource(0, GameCanvas.spriteFrames[GameCanvas.levelGroup]);
              }
              if (GameCanvas.actors[36] == null) {
                ObjectPool.loadResource(0, 36);
              }
            } catch (Exception ex) {
            }
          } else {
            try {
              if (GameCanvas.actors[GameCanvas.spriteFrames[GameCanvas.levelGroup]] == null) {
                ObjectPool.loadResource(0, GameCanvas.spriteFrames[GameCanvas.levelGroup]);
              }
              if (GameCanvas.actors[36] == null) {
                ObjectPool.loadResource(0, 36);
              }
            } catch (Exception ex) {
            }
          }
          GameCanvas.activeTable = GameCanvas.trapRules;
          GameCanvas.activeRows = GameCanvas.scriptTable[GameCanvas.currentPhase];
          GameCanvas.secondaryRows = GameCanvas.powerupRules;
          GameCanvas.tableScrolled = false;
          GameCanvas.idleLimit = 0;
          GameCanvas.flushRecords(ObjectPool.capacity());
        } else if (GameCanvas.gameStarted == 2) {
          GameCanvas.clipLevel = 2;
          if (GameCanvas.gameMode == 3) {
            GameCanvas.releaseSlot(1);
            if (GameCanvas.configPending) {
              GameCanvas.ackTimer = 27;
            }
            GameCanvas.activeTable = GameCanvas.menuRules;
          } else {
            // This reduces to gameMode 0 with bonusFlag set. State 87 compares specialEvent with
            // the group to count repeats.
            if (GameCanvas.gameMode != 1 && GameCanvas.gameMode == 0 && GameCanvas.bonusFlag) {
              GameCanvas.specialEvent = GameCanvas.levelGroup;
            }
            releaseSprite(0, 40);
            releaseSprite(0, 39);
            releaseSprite(0, 11);
            GameCanvas.activeTable = GameCanvas.powerupRules;
            if (GameCanvas.hasExtra) {
              GameCanvas.extraRows = GameCanvas.scriptTable[GameCanvas.currentPhase];
            } else {
              GameCanvas.extraRows = null;
            }
          }
          GameCanvas.activeRows = GameCanvas.bossRules;
          GameCanvas.secondaryRows = null;
          GameCanvas.selectedSlot = -1;
          GameCanvas.showCursor = false;
        } else if (GameCanvas.gameStarted == 5) {
          GameCanvas.activeTable = GameCanvas.trapRules;
          GameCanvas.activeRows = GameCanvas.menuRules;
          GameCanvas.secondaryRows = null;
          GameCanvas.idleLimit = 0;
          GameCanvas.currentPhase = 0;
        } else if (GameCanvas.gameStarted == 7) {
          GameCanvas.activeTable = GameCanvas.doorRules;
          GameCanvas.activeRows = GameCanvas.keyRules;
          GameCanvas.idleLimit = 0;
          // Only group 0 allows scrolling back to -60.
          GameCanvas.scrollLimit = -60;
          if (GameCanvas.levelGroup != 0) {
            GameCanvas.scrollLimit = 0;
          }
          GameCanvas.lives = 0;
          GameCanvas.elapsedTicks = 0L;
        } else if (GameCanvas.gameStarted == 8) {
          // Builds a table with the portal rows first, followed by the current phase's script
          // rows. arraycopy copies only the row references, so both tables share the same inner
          // arrays.
          int[][] table = new int[GameCanvas.scriptTable[GameCanvas.currentPhase].length
              + GameCanvas.portalRules.length][];
          System.arraycopy(GameCanvas.portalRules, 0, table, 0, GameCanvas.portalRules.length);
          System.arraycopy(GameCanvas.scriptTable[GameCanvas.currentPhase], 0, table,
              GameCanvas.portalRules.length,
              GameCanvas.scriptTable[GameCanvas.currentPhase].length);
          GameCanvas.activeTable = table;
          GameCanvas.activeRows = GameCanvas.chestRules;
          GameCanvas.idleLimit = 0;
        }

        // A null activeRows yields 0 rows even when secondaryRows is set.
        GameCanvas.totalRows = 0;
        if (GameCanvas.activeRows != null && GameCanvas.secondaryRows == null) {
          GameCanvas.totalRows = GameCanvas.activeRows.length;
        } else if (GameCanvas.activeRows != null && GameCanvas.secondaryRows != null) {
          GameCanvas.totalRows = GameCanvas.activeRows.length + GameCanvas.secondaryRows.length;
        }
        GameCanvas.rowCursor = -2;
        Display2.updateLimits();
        // Mode 1 keeps the level data already loaded. Every other mode resets it and loads set 8.
        if (GameCanvas.gameStarted != 1) {
          ObjectPool.resetLevelState();
          loadLevelData(8);
        }
        return;

      case 1:
        return;

      case 2:
        Display2.applyItems();
        return;

      case 3:
        GameCanvas.sessionStart = System.currentTimeMillis();
        Animation.stopAll();
        setViewMode(-1, -1);
        ObjectPool.resetLevelState();
        loadLevelData(1);
        ObjectPool.setMusic(9, 1);
        return;

      case 4:
        try {
          if (GameCanvas.actors[GameCanvas.spriteFrames[GameCanvas.levelGroup]] == null) {
            ObjectPool.loadResource(0, GameCanvas.spriteFrames[GameCanvas.levelGroup]);
          }
          GameCanvas.releaseResources();
          GameCanvas.cacheKey = -1;
        } catch (Exception ex) {
        }
        ObjectPool.resetTimers();
        GameCanvas.currentPhase = 0;
        GameCanvas.stageCount = GameCanvas.levelStages[GameCanvas.levelGroup].length;
        GameCanvas.showTextById(416 + GameCanvas.keyMap[GameCanvas.levelGroup][1], 18, 46, 100,
            75, 30, 0, 7);
        ObjectPool.resetLevelState();
        loadLevelData(3);
        GameCanvas.menuSelection = 0;
        Display2.setupStages();
        return;

      case 5:
        releaseSprite(0, 40);
        releaseSprite(0, 39);
        GameCanvas.gameMode = 0;
        ObjectPool.resetLevelState();
        loadLevelData(3);
        // The marker is hidden for slot 7 before it is positioned.
        if (GameCanvas.markerVisible && GameCanvas.markerSlot == 7) {
          GameCanvas.markerVisible = false;
        }
        if (GameCanvas.markerVisible) {
          if (GameCanvas.markerAnimation == null) {
            (GameCanvas.markerAnimation = new Animation(GameCanvas.actors[23], 0, 0))
                .setSequence(1, 1);
            Animation marker = GameCanvas.markerAnimation;
            // Slots 0..5 use column slot % 3, while slots above 5 mirror it as 2 - slot % 3. For
            // example, slot 4 gives column 1, y = 9 + 39 + 39 = 87 and x = 17 + 42 = 59. Slot 7
            // never gets here because state 5 hides the marker for that slot.
            int column = GameCanvas.markerSlot > 5
                ? 2 - GameCanvas.markerSlot % 3 : GameCanvas.markerSlot % 3;
            int markerY = 9 + 39 * (GameCanvas.markerSlot / 3) + 39;
            int markerX = 17 + 42 * column;
            marker.x = markerX;
            marker.y = markerY;
          } else if (GameCanvas.markerAnimation != null) {
            GameCanvas.markerAnimation.setSequence(1, 1);
            Animation marker = GameCanvas.markerAnimation;
            int column = GameCanvas.markerSlot > 5
                ? 2 - GameCanvas.markerSlot % 3 : GameCanvas.markerSlot % 3;
            int markerY = 9 + 39 * (GameCanvas.markerSlot / 3) + 39;
            int markerX = 17 + 42 * column;
            marker.x = markerX;
            marker.y = markerY;
          }
        }
        GameCanvas.menuSelection = 0;
        Display2.initMarkers();
        GameCanvas.hoverIndex = -1;
        GameCanvas.selectedColumn = -1;
        GameCanvas.hoverTime = 0;
        return;

      case 6:
        GameCanvas.selectedIndex = 0;
        clearKeys();
        ObjectPool.resetLevelState();
        loadLevelData(3);
        GameCanvas.showTextById(162, 0, 46, 100, 75, 30, 0, 7);
        GameCanvas.clipLevel = 2;
        setViewMode(4, 0);
        GameCanvas.optionsChanged = false;
        GameCanvas.menuSelection = 0;
        return;

      case 8:
        releaseSprite(0, 36);
        Display2.updateLimits();
        GameCanvas.actionScale = -1;
        GameCanvas.playerShowName = true;
        GameCanvas.actionScale = 0;
        ObjectPool.startPlayback();
        GameCanvas.playerMoved = false;
        return;

      case 9: {
        GameCanvas.hitPending = false;
        GameCanvas.lastHitResult = GameCanvas.hitResult;
        int[][] ranges = GameCanvas.zoneRanges;
        int phase = GameCanvas.currentPhase;
        // Each limit interpolates linearly between a low-level and a high-level column by level as
        // a percentage. For example, columns 200 and 400 at level 50 give 200 + 200 * 50 / 100 =
        // 300. Level 0 yields the first column and level 100 the second.
        int earlyLimit = ranges[phase][0]
            + (ranges[phase][2] - ranges[phase][0]) * GameCanvas.level / 100;
        int lateLimit = ranges[phase][1]
            + (ranges[phase][3] - ranges[phase][1]) * GameCanvas.level / 100;
        // Mode 2 takes its limits from columns 4..7 in place of 0..3, so every zoneRanges row
        // needs at least eight entries.
        if (GameCanvas.gameMode == 2) {
          earlyLimit = ranges[phase][4]
              + (ranges[phase][6] - ranges[phase][4]) * GameCanvas.level / 100;
          lateLimit = ranges[phase][5]
              + (ranges[phase][7] - ranges[phase][5]) * GameCanvas.level / 100;
        }
        int attempts = GameCanvas.readValue(GameCanvas.saveData, 941);
        int hits = GameCanvas.readValue(GameCanvas.saveData, 945);
        int totalTime = GameCanvas.readValue(GameCanvas.saveData, 937);
        // startTime is a long and is added to the stored total, with the sum cast to int. Save
        // slots 937, 941 and 945 hold the total time, attempts and hits.
        GameCanvas.writeValue(GameCanvas.saveData, 937, (int) (totalTime + GameCanvas.startTime));
        if (GameCanvas.hitResult == 1) {
          GameCanvas.writeValue(GameCanvas.saveData, 945, hits + 1);
        }
        GameCanvas.writeValue(GameCanvas.saveData, 941, attempts + 1);
        GameCanvas.hitRating = 0;
        // Finishing before earlyLimit rates 1 and after lateLimit rates -1; anything between stays
        // 0. The phase checks below then override this.
        if (GameCanvas.startTime < earlyLimit) {
          GameCanvas.hitRating = 1;
        }
        if (GameCanvas.startTime > lateLimit) {
          GameCanvas.hitRating = -1;
        }
        // Phase 8 rates by swing position instead: (700, 1000] is late and (0, 400] is early.
        // Other positions keep the timing-based rating.
        if (GameCanvas.currentPhase == 8) {
          if (GameCanvas.swingPosition <= 1000 && GameCanvas.swingPosition > 700) {
            GameCanvas.hitRating = -1;
          } else if (GameCanvas.swingPosition <= 400 && GameCanvas.swingPosition > 0) {
            GameCanvas.hitRating = 1;
          }
        } else if (GameCanvas.currentPhase == 10) {
          if (GameCanvas.gaugeValue >= 45 && GameCanvas.gaugeValue <= 55) {
            GameCanvas.hitRating = 1;
          } else if (GameCanvas.gaugeValue >= 30 && GameCanvas.gaugeValue <= 70) {
            GameCanvas.hitRating = 0;
          } else {
            GameCanvas.hitRating = -1;
          }
        }
        if (GameCanvas.hitResult == 1) {
          // At level 0 a negative total is lifted back to 0 before the hit is added, so early
          // misses cannot leave the score below zero there.
          if (GameCanvas.rawScore < 0 && GameCanvas.level == 0) {
            GameCanvas.rawScore = 0;
          }
          GameCanvas.streak++;
          int ratingPercent;
          if (GameCanvas.hitRating == 1) {
            GameCanvas.earlyHits++;
            ratingPercent = 120;
          } else if (GameCanvas.hitRating == -1) {
            GameCanvas.lateHits++;
            ratingPercent = 80;
          } else {
            GameCanvas.onTimeHits++;
            ratingPercent = 100;
          }
          // Longer streaks earn a larger bonus.
          int streakPercent = 100;
          if (GameCanvas.streak >= 15) {
            streakPercent = 130;
          } else if (GameCanvas.streak >= 10) {
            streakPercent = 115;
          } else if (GameCanvas.streak >= 5) {
            streakPercent = 105;
          }
          // Both multipliers are percentages, so the product is divided by 100 twice. Example:
          // hitPoints() 50, early rating 120 and a 10-hit streak at 115 give 50 * 120 * 115 / 100
          // / 100 = 69 added to rawScore. The assignment updates rawScore first; displayScore is
          // then that total / 10, truncated.
          GameCanvas.displayScore =
              (GameCanvas.rawScore += hitPoints() * ratingPercent * streakPercent / 100 / 100) / 10;
          if (GameCanvas.currentPhase == 15 && GameCanvas.displayScore > 1) {
            GameCanvas.displayScore += GameCanvas.randomInt(-1, 3);
          }
          GameCanvas.winCount++;
          int points;
          if (GameCanvas.gameMode == 2) {
            // Points interpolate by level the same way as the zone limits, using columns 2/3 in
            // mode 2 and 0/1 otherwise.
            points = GameCanvas.pointTable[phase][2]
                + (GameCanvas.pointTable[phase][3] - GameCanvas.pointTable[phase][2])
                    * GameCanvas.level / 100;
          } else {
            points = GameCanvas.pointTable[phase][0]
                + (GameCanvas.pointTable[phase][1] - GameCanvas.pointTable[phase][0])
                    * GameCanvas.level / 100;
          }
          // Early and late hits scale points by 115% and 85%, except in phases 18, 10 and 34,
          // where points are left unchanged. For example, 40 points become 46 when early and 34
          // when late.
          if (GameCanvas.hitRating == 1) {
            if (GameCanvas.currentPhase != 18 && GameCanvas.currentPhase != 10
                && GameCanvas.currentPhase != 34) {
              points = points * 115 / 100;
            } else {
              points = points * 100 / 100;
            }
          }
          if (GameCanvas.hitRating == -1) {
            if (GameCanvas.currentPhase != 18 && GameCanvas.currentPhase != 10
                && GameCanvas.currentPhase != 34) {
              points = points * 85 / 100;
            } else {
              points = points * 100 / 100;
            }
          }
          GameCanvas.score2 += points;
        } else if (GameCanvas.hitResult == -1) {
          // The streak is banked into bestStreak before it is reset, so a run that ends on a miss
          // is still recorded. State 10 does the same for a run still going at the end.
          if (GameCanvas.streak > GameCanvas.bestStreak) {
            GameCanvas.bestStreak = GameCanvas.streak;
          }
          GameCanvas.streak = 0;
          // A miss takes off the bare hitPoints() with no rating or streak factor. rawScore can go
          // negative, and Java division truncates toward zero, so a rawScore of -15 shows as -1.
          GameCanvas.displayScore = (GameCanvas.rawScore -= hitPoints()) / 10;
          GameCanvas.loseCount++;
          GameCanvas.hitRating = 0;
        }
        setViewMode(25, -1);
        return;
      }

      case 10: {
        setViewMode(-1, -1);
        GameCanvas.keyItemLoaded = false;
        GameCanvas.levelLoaded = false;
        try {
          releaseSprite(0, 45);
          ObjectPool.loadResource(0, 30);
          ObjectPool.loadResource(0, 15);
          ObjectPool.loadResource(0, GameCanvas.spriteFrames[GameCanvas.levelGroup]);
          if (GameCanvas.gameMode == 1 && !isFirstGameScreen()) {
            ObjectPool.loadResource(0, 39);
            ObjectPool.loadResource(0, 40);
          }
          GameCanvas.releaseResources();
          GameCanvas.cacheKey = -1;
        } catch (Exception e) {
          e.printStackTrace();
        }

        // This guard avoids dividing by zero when no rounds were played. For example, 3 wins and 1
        // loss give 75.
        if (GameCanvas.winCount == 0) {
          GameCanvas.winPercent = 0;
        } else {
          GameCanvas.winPercent = GameCanvas.winCount * 100
              / (GameCanvas.winCount + GameCanvas.loseCount);
        }
        if (GameCanvas.streak > GameCanvas.bestStreak) {
          GameCanvas.bestStreak = GameCanvas.streak;
        }

        Display2.computeRatio();
        Display2.computeRatings();
        if (GameCanvas.gameMode == 1) {
          Display2.updateDifficulty();
        }
        if (GameCanvas.resultHistory == null) {
          GameCanvas.resultHistory = new byte[6];
        }
        // resultHistory is created with six entries on first use, so goalX must be 0..5.
        GameCanvas.resultHistory[GameCanvas.goalX] = (byte) GameCanvas.resultCode;

        int scoore = GameCanvas.score2;
        // Scores above 1000 keep the preset 13, as do scores from 801 to 1000.
        GameCanvas.rankIndex = 13;
        if (scoore <= 100) {
          GameCanvas.rankIndex = 3;
        } else if (scoore <= 200) {
          GameCanvas.rankIndex = 5;
        } else if (scoore <= 400) {
          GameCanvas.rankIndex = 7;
        } else if (scoore <= 600) {
          GameCanvas.rankIndex = 9;
        } else if (scoore <= 800) {
          GameCanvas.rankIndex = 1;
        } else if (scoore <= 1000) {
          GameCanvas.rankIndex = 13;
        }

        if (GameCanvas.gameMode == 1) {
          if (isFirstGameScreen()) {
            GameCanvas.unlockList[GameCanvas.levelGroup] += GameCanvas.level * 10 / 3;
          } else {
            if (scoore > 1000) {
              GameCanvas.unlockList[GameCanvas.levelGroup] += 60;
            } else {
              // Neutral score runs from 200 to 500 as the unlock value goes from 0 to 1000. For
              // example, unlock 500 gives 350. A score below neutral loses up to 30, reached at
              // score 0. A score above neutral gains up to 60, reached at score 1000. With neutral
              // 350, a score of 675 adds 325 * 60 / 650 = 30, and a score of 175 adds -175 * 30 /
              // 350 = -15.
              int neutral = 200 + GameCanvas.unlockList[GameCanvas.levelGroup] * 300 / 1000;
              if (scoore != neutral) {
                int delta = 0;
                if (scoore < neutral) {
                  delta = (scoore - neutral) * 30 / neutral;
                }
                if (scoore > neutral) {
                  delta = (scoore - neutral) * 60 / (1000 - neutral);
                }
                GameCanvas.unlockList[GameCanvas.levelGroup] += delta;
              }
            }

            // Only this branch clamps the unlock value to 0..1000. The first-screen branch above
            // adds level * 10 / 3 without a clamp; for example, level 30 adds 100.
            if (GameCanvas.unlockList[GameCanvas.levelGroup] > 1000) {
              GameCanvas.unlockList[GameCanvas.levelGroup] = 1000;
            }
            if (GameCanvas.unlockList[GameCanvas.levelGroup] < 0) {
              GameCanvas.unlockList[GameCanvas.levelGroup] = 0;
            }
          }
        }

        GameCanvas.flushRecords(ObjectPool.capacity());

        if (GameCanvas.gameMode == 1) {
          GameCanvas.resultTable[GameCanvas.goalX] = GameCanvas.resultCode;
          // maxTicks keeps the lowest score2 seen, with its group in minIndex. tickCounter keeps
          // the highest, with its group in maxIndex.
          if (GameCanvas.score2 < GameCanvas.maxTicks) {
            GameCanvas.maxTicks = GameCanvas.score2;
            GameCanvas.minIndex = GameCanvas.levelGroup;
          }
          if (GameCanvas.score2 > GameCanvas.tickCounter) {
            GameCanvas.tickCounter = GameCanvas.score2;
            GameCanvas.maxIndex = GameCanvas.levelGroup;
          }
        }

        GameCanvas.jumpTimer = 0L;
        return;
      }

      case 11:
        // Entries from state 85, or with flag 25 set, keep the store untrimmed.
        if (GameCanvas.previousState != 85 && !hasFlag(25)) {
          trimStore();
        }
        startGame();
        return;

      case 12:
        GameCanvas.lastPlanDirection = false;
        GameCanvas.touchFrames = 0;
        ObjectPool.setupLevelStart();
        clearScreen();
        return;

      case 13:
        if (GameCanvas.gameMode == 2) {
          restartLevel2();
        }
        GameCanvas.logoWidth = GameCanvas.actors[55].init(0);
        // With logoWidth 10, logoY = 5 - 17 = -12 and logoX = 5 - 29 = -24. The shifts floor
        // rather than truncate toward zero.
        GameCanvas.logoY = (GameCanvas.logoWidth >> 1) - ((3 * GameCanvas.logoWidth + 4) >> 1);
        GameCanvas.logoX = (GameCanvas.logoWidth >> 1) - ((5 * GameCanvas.logoWidth + 8) >> 1);
        GameCanvas.lastPlanDirection = false;
        ObjectPool.generateBoard();
        GameCanvas.startTime = 0L;
        ObjectPool.returnToMenu();
        return;

      case 15:
        if (GameCanvas.gameMode == 2) {
          restartLevel2();
        }
        GameCanvas.lastPlanDirection = false;
        Display2.initLevelData();
        Display2.generateLayout();
        GameCanvas.startTime = 0L;
        return;

      case 17:
        GameCanvas.lastPlanDirection = false;
        ObjectPool.setupBoardLayout();
        return;

      case 22:
        GameCanvas.clipLevel = 2;
        GameCanvas.lastPlanDirection = false;
        GameCanvas.gameState = new ObjectPool(1, 8);
        GameCanvas.spriteArray3 = new Sprite[6];
        for (int i = 0; i < 6; i++) {
          Sprite sprite = GameCanvas.gameState.acquire(1, 0, 0, 0);
          // Six sprites are placed around (64, 100) with a scale of 38, one sliceWidth step apart.
          // Adding 128 before the shift by 8 rounds to the nearest unit instead of flooring.
          sprite.x = 64 + ((GameCanvas.sinLookup(i * GameCanvas.sliceWidth) * 38
              - GameCanvas.bezierScale + 1 + 128) >> 8);
          int angle = i * GameCanvas.sliceWidth;
          sprite.y = 100 + ((GameCanvas.sinLookup(GameCanvas.sinQuarter - angle) * 38
              - GameCanvas.bezierScale + 1 + 128) >> 8);
          sprite.setAnimationSequence(46, i + 13);
          GameCanvas.spriteArray3[i] = sprite;
        }
        loadStageSpawn(GameCanvas.spawnTable.length);
        Display2.loadLevel(GameCanvas.level);
        try {
          Animation.stopAll();
        } catch (Exception ex) {
        }
        return;

      case 23:
        GameCanvas.lastPlanDirection = false;
        loadStageSpawn(GameCanvas.spawnTable.length);
        ObjectPool.startRound(GameCanvas.level);
        return;

      case 24:
        GameCanvas.clipLevel = 2;
        Display2.applyOption("/5");
        GameCanvas.saveBuffer = GameCanvas.loadImageBytes(1);
        GameCanvas.releaseResources();
        GameCanvas.cacheKey = -1;
        GameCanvas.lastPlanDirection = false;
        setSaveBuffer(GameCanvas.saveBuffer);
        // setSaveBuffer must run first so that these reads come from the loaded bytes. The first
        // uint16 is the count, followed by that many uint16 entries.
        GameCanvas.stepCount = readUint16();
        GameCanvas.stepTable = new int[GameCanvas.stepCount];
        for (int i = 0; i < GameCanvas.stepTable.length; i++) {
          GameCanvas.stepTable[i] = readUint16();
        }
        GameCanvas.cursorIndex = -1;
        loadStageSpawn(GameCanvas.stepCount);
        prepareStage();
        return;

      case 25:
        GameCanvas.lastPlanDirection = false;
        GameCanvas.gameState = new ObjectPool(24, 3);
        returnToMenu2();
        initLevelSpawn();
        return;

      case 27:
        GameCanvas.lastPlanDirection = false;
        GameCanvas.hoverSlot = 0;
        Display2.loadLayout();
        GameCanvas.startTime = 0L;
        Display2.resetState2();
        return;

      case 29:
        GameCanvas.lastPlanDirection = false;
        loadStageSpawn(GameCanvas.spawnTable.length);
        GameCanvas.spawnCount = 0;
        Display2.loadSpawnLayout(GameCanvas.level);
        if (GameCanvas.gameMode == 2) {
          restartLevel2();
        }
        return;

      case 30:
        GameCanvas.clipLevel = 2;
        GameCanvas.lastPlanDirection = false;
        loadStageSpawn(GameCanvas.spawnTable.length);
        initStage(GameCanvas.level);
        return;

      case 31:
        GameCanvas.lastPlanDirection = false;
        loadStageSpawn(GameCanvas.spawnTable.length);
        ObjectPool.loadLevel(GameCanvas.level);
        return;

      case 38:
        GameCanvas.lastPlanDirection = false;
        Display2.setupBoard();
        Display2.resetScreen();
        return;

      case 39:
        GameCanvas.lastPlanDirection = false;
        Display2.initLevel(GameCanvas.level);
        return;

      case 40:
        Display2.applyOption("/5");
        GameCanvas.saveBuffer2 = GameCanvas.loadImageBytes(2);
        GameCanvas.releaseResources();
        GameCanvas.cacheKey = -1;
        GameCanvas.lastPlanDirection = false;
        setSaveBuffer(GameCanvas.saveBuffer2);
        GameCanvas.stepTable2 = new int[readUint16()];
        for (int i = 0; i < GameCanvas.stepTable2.length; i++) {
          GameCanvas.stepTable2[i] = readUint16();
        }
        resetSession();
        Display2.setupRound();
        GameCanvas.startTime = 0L;
        return;

      case 45:
        GameCanvas.lastPlanDirection = false;
        GameCanvas.sceneA = new Animation(GameCanvas.actors[63], 0, 0);
        GameCanvas.sceneB = new Animation(GameCanvas.actors[63], 0, 0);
        Display2.setupLevel();
        returnToMenu();
        return;

      case 46:
        GameCanvas.lastPlanDirection = false;
        GameCanvas.barWidth = GameCanvas.actors[60].init(38);
        GameCanvas.barWidthBase = GameCanvas.barWidth;
        // Centres six bars in a 128-wide area. For example, a width of 20 gives (128 - 120 + 1) >>
        // 1 = 4.
        GameCanvas.barX = (128 - 6 * GameCanvas.barWidth + 1) >> 1;
        returnToTitle();
        Display2.generateLayout2();
        return;

      case 47:
        GameCanvas.lastPlanDirection = false;
        ObjectPool.setupStageOptions();
        Display2.restartLevel();
        return;

      case 48:
        GameCanvas.lastPlanDirection = false;
        initBoard();
        initRandomLayout();
        GameCanvas.delayFrames = 30;
        return;

      case 49:
        GameCanvas.lastPlanDirection = false;
        Display2.setupDifficulty();
        resetToMenu();
        return;

      case 51:
        GameCanvas.lastPlanDirection = false;
        GameCanvas.cellWidth = GameCanvas.actors[60].init(40);
        // Three cells plus two 1-pixel gaps; gridX centres that width within the width reported by
        // init(41).
        GameCanvas.gridWidth = GameCanvas.cellWidth * 3 + 2;
        GameCanvas.gridX = (GameCanvas.actors[60].init(41) - GameCanvas.gridWidth) >> 1;
        GameCanvas.cellHeight = GameCanvas.actors[60].init(39);
        GameCanvas.gridHeight = GameCanvas.cellHeight * 3 + 2;
        resetPanel();
        loadStage();
        return;

      case 52:
        GameCanvas.lastPlanDirection = false;
        Display2.initEnemies(GameCanvas.level);
        return;

      case 58:
        GameCanvas.clipLevel = 2;
        if (GameCanvas.stateHistory[GameCanvas.rPlayer - 1] != 92) {
          GameCanvas.returnPhase = GameCanvas.currentPhase;
          GameCanvas.returnGroup = -1;
          // keyMap rows hold pairs whose second element is a phase, so returnSlot is the pair
          // index. If no pair matches, the group falls back to 0 and returnSlot keeps its old
          // value.
          for (int i = 0; i < GameCanvas.keyMap[GameCanvas.levelGroup].length; i += 2) {
            if (GameCanvas.keyMap[GameCanvas.levelGroup][i + 1] == GameCanvas.currentPhase) {
              GameCanvas.returnGroup = GameCanvas.levelGroup;
              GameCanvas.returnSlot = i >> 1;
              break;
            }
          }
          if (GameCanvas.returnGroup == -1) {
            GameCanvas.returnGroup = 0;
          }
          GameCanvas.gameMode2 = 1;
          // Mode 3 overrides the group found above with a value one past the end of keyMap.
          if (GameCanvas.gameMode == 3) {
            GameCanvas.returnGroup = GameCanvas.keyMap.length + 1;
          }
        } else {
          GameCanvas.returnGroup = 0;
          GameCanvas.returnSlot = 0;
          GameCanvas.gameMode2 = 0;
        }
        GameCanvas.returnStep = 0;
        Display2.setItemList(8, GameCanvas.emptyList, 5);
        ObjectPool.resetLevelState();
        loadLevelData(21);
        prepareAnimation(8, 21, 0, 0, 0, 0);
        setViewMode(-1, 0);
        return;

      case 59:
        GameCanvas.sessionStart = System.currentTimeMillis();
        if (GameCanvas.pendingKey == 988) {
          writeClockData(0);
        }
        setViewMode(-1, -1);
        return;

      case 60: {
        GameCanvas.inputText = "";
        GameCanvas.cursorRow = -1;
        GameCanvas.cursorColumn = -1;
        ObjectPool.clearInput();
        GameCanvas.showMessage(107);
        try {
          // The override of loadPriority to -1 covers loading resource 9 only. The saved value is
          // put back before resource 31 loads.
          int loadPriority = GameCanvas.loadPriority;
          GameCanvas.loadPriority = -1;
          ObjectPool.loadResource(0, 9);
          GameCanvas.loadPriority = loadPriority;
          ObjectPool.loadResource(0, 31);
          GameCanvas.releaseResources();
          GameCanvas.cacheKey = -1;
        } catch (Exception e) {
          e.printStackTrace();
        }
        GameCanvas.keyGridRows = GameCanvas.keyGrid.length;
        GameCanvas.keyGridColumns = GameCanvas.keyGrid[0].length;
        GameCanvas.keyWidth = GameCanvas.actors[31].init(4);
        GameCanvas.keyHeight = GameCanvas.actors[31].height(4);
        // Centres the key row in 128 pixels, with 1-pixel gaps between keys. For example, 10 keys
        // 11 wide span 119, giving x = 4. The button sits 1 pixel after the last key of the bottom
        // row.
        GameCanvas.keyGridX = (128 - (GameCanvas.keyGridColumns * GameCanvas.keyWidth
            + (GameCanvas.keyGridColumns - 1))) >> 1;
        GameCanvas.buttonWidth = GameCanvas.actors[31].init(6);
        GameCanvas.buttonX = GameCanvas.keyGridX
            + GameCanvas.keyGrid[GameCanvas.keyGridRows - 1].length * (GameCanvas.keyWidth + 1) + 1;
        int iconWidth = GameCanvas.actors[31].init(8);
        int iconHeight = GameCanvas.actors[31].height(8);
        // Centres the icon inside the button and key height.
        GameCanvas.buttonOffsetX = (GameCanvas.buttonWidth - iconWidth) >> 1;
        GameCanvas.buttonOffsetY = (GameCanvas.keyHeight - iconHeight) >> 1;
        if (GameCanvas.readFlag(GameCanvas.saveData, 1166) == 1) {
          setViewMode(4, 0);
        } else {
          setViewMode(4, -1);
        }
        GameCanvas.cursorRow = 0;
        GameCanvas.cursorColumn = 0;
        GameCanvas.inputConfirmed = false;
        return;
      }

      case 61:
        releaseSprite(0, 31);
        // The value derived from save data is in place only while showMessage and setViewMode run;
        // it is reset to 0 right after.
        GameCanvas.timeFormat = -1;
        if ((GameCanvas.saveData[801] & 2) == 2) {
          GameCanvas.timeFormat = GameCanvas.saveData[789] == 0 ? 0 : 1;
        }
        GameCanvas.showMessage(112);
        setViewMode(4, 0);
        GameCanvas.timeFormat = 0;
        return;

      case 62:
        setViewMode(4, 0);
        GameCanvas.showMessage(113);
        if (GameCanvas.readFlag(GameCanvas.saveData, 1166) == 0) {
          GameCanvas.dateDigits = null;
        }
        if (GameCanvas.dateDigits == null) {
          GameCanvas.dateDigits = new int[] {0, 1, 46, 0, 1, 46, 1, 9, 8, 0};
        }
        // Bit 4 of byte 801 marks a stored date in bytes 790..799, which replaces the default
        // digits.
        if ((GameCanvas.saveData[801] & 4) == 4) {
          for (int i = 0; i < 10; i++) {
            GameCanvas.dateDigits[i] = (char) GameCanvas.saveData[i + 790];
          }
        }
        // Each field joins single digits. For example, digits 1 and 2 at positions 3 and 4 give
        // 12, and positions 6..9 form a four-digit value.
        GameCanvas.dateValues[0] = GameCanvas.dateDigits[3] * 10 + GameCanvas.dateDigits[4];
        GameCanvas.dateValues[1] = GameCanvas.dateDigits[0] * 10 + GameCanvas.dateDigits[1];
        GameCanvas.dateValues[2] = GameCanvas.dateDigits[6] * 1000 + GameCanvas.dateDigits[7] * 100
            + GameCanvas.dateDigits[8] * 10 + GameCanvas.dateDigits[9];
        GameCanvas.dateField = 0;
        return;

      case 63:
        try {
          int loadPriority = GameCanvas.loadPriority;
          GameCanvas.loadPriority = -1;
          if (GameCanvas.actors[9] == null) {
            ObjectPool.loadResource(0, 9);
            GameCanvas.releaseResources();
            GameCanvas.cacheKey = -1;
          }
          GameCanvas.loadPriority = loadPriority;
        } catch (Exception e) {
          e.printStackTrace();
        }
        GameCanvas.answerCount = 0;
        GameCanvas.correctCount = 0;
        GameCanvas.questionTimer = 0;
        // Question ids are 117 plus an even offset. The loop rerolls until the id differs from the
        // previous question.
        GameCanvas.questionId = 117 + (GameCanvas.randomInt(0, 20) << 1);
        while (GameCanvas.lastQuestionId == GameCanvas.questionId) {
          GameCanvas.questionId = 117 + (GameCanvas.randomInt(0, 20) << 1);
        }
        GameCanvas.lastQuestionId = GameCanvas.questionId;
        GameCanvas.defaultChoice = 0;
        GameCanvas.showTextById(114, 0, 40, 57, 72, 45, 0, 7);
        setViewMode(-1, -1);
        return;

      case 64:
        GameCanvas.correctCount = 0;
        GameCanvas.showTextById(116, 0, 40, 57, 72, 45, 0, 7);
        setViewMode(-1, -1);
        return;

      case 65:
        GameCanvas.jumpTimer = 0L;
        try {
          ObjectPool.loadResource(0, GameCanvas.spriteFrames[GameCanvas.selectedGroups[0]]);
          GameCanvas.releaseResources();
          GameCanvas.cacheKey = -1;
        } catch (Exception ex) {
        }
        GameCanvas.showTextById(103, 0, 46, 94, 75, 30, 0, 7);
        GameCanvas.tutorialStep = 1;
        setViewMode(-1, -1);
        return;

      case 66: {
        GameCanvas.clipLevel = 6;
        Display2.updateLimits();
        GameCanvas.phaseStartTime = System.currentTimeMillis();
        clearKeys();
        setViewMode(-1, -1);
        int bonusMode;
        if (GameCanvas.gameMode == 2) {
          bonusMode = 1;
        } else {
          bonusMode = 0;
        }
        if (bonusMode != 0) {
          GameCanvas.showTextById(GameCanvas.gameStarted != 5 ? GameCanvas.currentPhase + 264 : 639,
              0, 40, 50, 76, 50, 1, 5);
        } else {
          GameCanvas.showTextById(GameCanvas.gameStarted != 5 ? GameCanvas.currentPhase + 264 : 639,
              0, 40, 50, 76, 50, 1, 5);
        }
        int current = ObjectPool.capacity();
        int loop;
        // The music loops unless capacity is 1.
        if (current == 1) {
          loop = 0;
        } else {
          loop = 1;
        }
        ObjectPool.setMusic(current, loop);
        return;
      }

      case 67:
        GameCanvas.resetScores();
        setViewMode(-1, -1);
        return;

      case 68: {
        GameCanvas.defaultChoice = GameCanvas.orientation == 52 ? 0 : 1;
        Display2.updateLimits();
        try {
          int loadPriority = GameCanvas.loadPriority;
          GameCanvas.loadPriority = -1;
          if (GameCanvas.actors[9] == null) {
            ObjectPool.loadResource(0, 9);
          }
          GameCanvas.loadPriority = loadPriority;
          GameCanvas.releaseResources();
          GameCanvas.cacheKey = -1;
        } catch (Exception e) {
          e.printStackTrace();
        }
        Display2.setItemList(4, GameCanvas.itemSubList, 2);
        ObjectPool.resetLevelState();
        int layout;
        if (!GameCanvas.altMenu) {
          layout = 12;
        } else {
          layout = 13;
        }
        loadLevelData(layout);
        prepareAnimation(4, layout, 1, 17, 0, 2);
        // Orientations 989 and 992 always use mode -1. Otherwise mode 4 is used unless every
        // question was answered correctly.
        setViewMode(GameCanvas.orientation != 989 && GameCanvas.orientation != 992
            ? (GameCanvas.correctCount != GameCanvas.questionTotal ? 4 : -1) : -1, -1);
        GameCanvas.menuSelection = GameCanvas.defaultChoice;
        GameCanvas.menuReady = true;
        return;
      }

      case 69:
        GameCanvas.clipLevel = 2;
        GameCanvas.gameActive = true;
        GameCanvas.lastPlanDirection = false;
        GameCanvas.configPending = false;
        GameCanvas.comboCount = 0;
        GameCanvas.jumpTimer = 0L;
        GameCanvas.roundMode = 10;
        Display2.resetRound();
        GameCanvas.speedLevel = 5;
        GameCanvas.targetScore = ObjectPool.currentLevel() * 10;
        GameCanvas.stepValues = new int[9];
        GameCanvas.stepValues = randomSequence(0, 50, 9);
        GameCanvas.stepIndex = 0;
        GameCanvas.valueIndex = 0;
        GameCanvas.stepActive = true;
        if (GameCanvas.zeroStart) {
          GameCanvas.currentValue = 0;
        } else {
          // zeroStart starts at 0 instead of the first random step value.
          GameCanvas.currentValue = GameCanvas.stepValues[GameCanvas.valueIndex];
        }
        GameCanvas.valueVisible = true;
        GameCanvas.orderValues = randomSequence(0, 5, 5);
        GameCanvas.hoverIndex = -1;
        return;

      case 70: {
        try {
          if (GameCanvas.currentPhase == 34) {
            releaseSprite(14, 12);
            releaseSprite(14, 8);
          }
          if (GameCanvas.currentPhase == 10) {
            releaseSprite(14, 8);
          }
          if (GameCanvas.currentPhase == 35) {
            releaseSprite(14, 21);
          }
        } catch (Exception ex) {
        }
        GameCanvas.scrollOffset = -240;
        GameCanvas.comboCount = 0;
        GameCanvas.jumpTimer = 0L;
        GameCanvas.roundMode = 1;
        GameCanvas.targetScore = GameCanvas.expectedLevel * 10;
        GameCanvas.phaseStartTime = System.currentTimeMillis();
        GameCanvas.levelGroup = 0;
        GameCanvas.bonusShown = false;
        GameCanvas.penaltyShown = false;
        // The hint id advances by one for every 20 levels.
        GameCanvas.showHint(223 + ObjectPool.currentLevel() / 20, 78);
        int current = ObjectPool.currentLevel();
        // Rank rises with how far the current level is above the expected level. For example, a
        // difference of -2 gives 5, 0 gives 7 and 4 gives 11.
        if (current - GameCanvas.expectedLevel <= -3) {
          GameCanvas.rankIndex = 3;
        } else if (current - GameCanvas.expectedLevel <= -1) {
          GameCanvas.rankIndex = 5;
        } else if (current - GameCanvas.expectedLevel <= 1) {
          GameCanvas.rankIndex = 7;
        } else if (current - GameCanvas.expectedLevel <= 3) {
          GameCanvas.rankIndex = 9;
        } else if (current - GameCanvas.expectedLevel <= 5) {
          GameCanvas.rankIndex = 11;
        } else {
          GameCanvas.rankIndex = 13;
        }
        Animation.stopAll();
        GameCanvas.saveData[807] = (byte) GameCanvas.minIndex;
        saveProgress();
        // Byte 810 only ever grows and holds currentLevel / 6. For example, level 40 stores 6.
        if (GameCanvas.saveData[810] < ObjectPool.currentLevel() / 6) {
          GameCanvas.saveData[810] = (byte) (ObjectPool.currentLevel() / 6);
        }
        GameCanvas.saveData[802] = (byte) GameCanvas.lastGroup;
        if (!isFirstGameScreen()) {
          updateRecords(true);
        }
        GameCanvas.rewardIndex = 0;
        return;
      }

      case 73: {
        int loadPriority = GameCanvas.loadPriority;
        GameCanvas.loadPriority = -1;
        try {
          ObjectPool.loadResource(0, 9);
          GameCanvas.releaseResources();
          GameCanvas.cacheKey = -1;
        } catch (Exception e) {
          e.printStackTrace();
        }
        GameCanvas.loadPriority = loadPriority;
        GameCanvas.showTextById(1007, 0, 46, 100, 75, 30, 0, 7);
        GameCanvas.loadPriority = 0;
        ObjectPool.resetStats();
        setViewMode(4, -1);
        GameCanvas.helpShown = false;
        GameCanvas.fromCredits = false;
        return;
      }

      case 74:
        GameCanvas.roundMode = 0;
        saveProgress();
        GameCanvas.showTextById(GameCanvas.messageId, 0, 40, 57, 72, 45, 0, 7);
        GameCanvas.resetScores();
        setViewMode(-1, -1);
        return;

      case 75: {
        GameCanvas.dialogText = null;
        String template = GameCanvas.getText(842);
        // A missing template is formatted as the literal text "null".
        String text = template == null ? "null" : template;
        // getAppProperty returns null when the descriptor has no such entry.
        String appProperty = GameCanvas.midlet.getAppProperty("MIDlet-Version");
        GameCanvas.aboutText = GameCanvas.format(text, new String[] {appProperty});
        GameCanvas.aboutLines = GameCanvas.actors[0].wrapText(GameCanvas.aboutText, 113, false);
        GameCanvas.scrollLine = 0;
        // The first element of the wrapped result is treated as the line count, and pages hold six
        // lines rounded up. For example, 13 lines make 3 pages.
        GameCanvas.pageCount = GameCanvas.aboutLines[0] / 6
            + (GameCanvas.aboutLines[0] % 6 == 0 ? 0 : 1);
        if (GameCanvas.fromHelp) {
          setViewMode(4, -1);
        } else if (GameCanvas.fromCredits) {
          setViewMode(4, -1);
        } else {
          setViewMode(-1, 0);
        }
        ObjectPool.setMusic(9, 1);
        return;
      }

      case 76:
        GameCanvas.resetMenu();
        setViewMode(-1, -1);
        return;

      case 78:
        GameCanvas.prepareExit();
        Renderer.reset();
        clearKeys();
        return;

      case 84:
        Display2.startStage();
        return;

      case 85:
        Display2.setItemList(3, GameCanvas.exitCodes, 7);
        ObjectPool.removeItem(927, true);
        ObjectPool.resetLevelState();
        loadLevelData(11);
        prepareAnimation(3, 11, 1, 7, 0, 2);
        setViewMode(4, 0);
        GameCanvas.menuReady = true;
        return;

      case 86:
        enterBonus();
        return;

      case 87:
        GameCanvas.keyItemLoaded = false;
        GameCanvas.levelLoaded = false;
        try {
          releaseSprite(0, 45);
          releaseSprite(0, 44);
          releaseSprite(14, 3);
          ObjectPool.loadResource(0, 30);
          ObjectPool.loadResource(0, 15);
          ObjectPool.loadResource(0, GameCanvas.spriteFrames[GameCanvas.levelGroup]);
          ObjectPool.loadResource(0, 23);
          ObjectPool.loadResource(0, 40);
          ObjectPool.loadResource(0, 39);
          GameCanvas.releaseResources();
          GameCanvas.cacheKey = -1;
        } catch (Exception e) {
          e.printStackTrace();
        }
        Display2.computeRatio();
        Display2.computeRatings();
        Display2.updateDifficulty();
        if (GameCanvas.showCursor) {
          if (GameCanvas.markerAnimation == null) {
            (GameCanvas.markerAnimation = new Animation(GameCanvas.actors[23], 0, 0))
                .setSequence(0, 1);
            Animation marker = GameCanvas.markerAnimation;
            // The marker steps 16 pixels per selected index from x 46, on the fixed row y 75.
            int markerX = 46 + 16 * GameCanvas.selectedIndex;
            marker.x = markerX;
            marker.y = 75;
          } else if (GameCanvas.markerAnimation != null) {
            GameCanvas.markerAnimation.setSequence(0, 1);
            Animation marker = GameCanvas.markerAnimation;
            int markerX = 46 + 16 * GameCanvas.selectedIndex;
            marker.x = markerX;
            marker.y = 75;
          }
        }
        if (GameCanvas.resultCode == 0) {
          GameCanvas.showTextById(229, 0, 46, 100, 75, 30, 0, 7);
        } else {
          // Each non-zero result code has three message variants starting at 230 + (code - 1) * 3.
          // For example, code 2 starts at 233.
          GameCanvas.showTextById(230 + (GameCanvas.resultCode - 1) * 3
              + GameCanvas.randomInt(0, 3), 0, 46, 100, 75, 30, 0, 7);
        }
        if (GameCanvas.gameMode == 0) {
          GameCanvas.bonusFlag = true;
          // repeatCount grows while the same group as specialEvent is played again, and restarts
          // at 1 for any other group.
          if (GameCanvas.specialEvent == GameCanvas.levelGroup) {
            GameCanvas.repeatCount++;
          } else {
            GameCanvas.repeatCount = 1;
          }
        }
        Display2.updateLimits();
        GameCanvas.jumpTimer = 0L;
        return;

      case 88:
        openRanking();
        return;

      case 89:
        Display2.setItemList(9, GameCanvas.itemList2, 7);
        ObjectPool.removeItem(927, true);
        ObjectPool.resetLevelState();
        loadLevelData(22);
        prepareAnimation(9, 22, 1, 16, 0, 2);
        setViewMode(4, 0);
        return;

      case 90:
        loadWater();
        return;

      case 91:
        loadWater();
        return;

      case 92:
        GameCanvas.resetGame();
        return;

      case 93:
        GameCanvas.initGame();
        break;

      default:
        break;
    }
  }
}
