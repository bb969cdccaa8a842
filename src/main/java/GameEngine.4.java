public final class GameEngine {
	
	public static void setupGrid() {
		// Levels below 33 use a 2x2 grid, 33 to 65 use 2x3, and 66 or more use 3x3. Gaps shrink as
		// the grid grows.
		if(Game.level < 33) {
			Game.rows = 2;
			Game.cols = 2;
			Game.gapV = 10;
			Game.gapH = 10;
		} else if(Game.level < 66) {
			Game.rows = 2;
			Game.cols = 3;
			Game.gapV = 7;
			Game.gapH = 7;
		} else {
			Game.rows = 3;
			Game.cols = 3;
			Game.gapV = 3;
			Game.gapH = 3;
		}
			
		int cellCount = Game.rows * Game.cols;
		Game.flags = new boolean[cellCount];
		
		int pairIndex;
		for(pairIndex = 0; pairIndex < Game.flags.length; ++pairIndex) {
			Game.flags[pairIndex] = false;
		}
		
		// An odd cell count rounds up: 4 cells give 2 pairs, 6 give 3 and 9 give 5.
		Game.pairCount = (cellCount + 1) / 2;
		// Centres the grid in a width of 128. For 2 columns with gap 10, the leftover 128 -
		// 2*cellSize - 10 is halved.
		Game.offsetX = (128 - Game.cellSize * Game.cols - Game.gapH * (Game.cols - 1)) >> 1;
		// Centres vertically within 160 minus the header and one extra gap, then moves down 5. The
		// 3x3 grid is moved a further 9.
		Game.offsetY = ((160 - Game.headerH - Game.gapV - Game.rows * Game.cellSize - (Game.rows - 1) * Game.gapV) >> 1) + 5;
		if(Game.level >= 66) {
			Game.offsetY += 9;
		}

		Game.pathsA = new int[Game.pairCount][9];
		Game.pathsB = new int[Game.pairCount][4];

		for(pairIndex = 0; pairIndex < Game.pairCount; ++pairIndex) {
			// Only the first two pairs get codes picked here. From index 2 on, generateCellMask
			// receives the array allocated for pathsB above, unchanged.
			if(pairIndex < 2) {
				Game.pathsB[pairIndex] = pickFourCodes();
			}

			Game.pathsA[pairIndex] = Display2.generateCellMask(Game.pathsB[pairIndex], pairIndex);
			Game.retries = 0;

			// regenerate the new pattern while it clashes with an earlier one
			while(pairIndex > 0) {
				boolean duplicate = false;

				for(int other = pairIndex - 1; other >= 0; --other) {
					int earlierZeros = countMatches(0, Game.pathsA[other]);
					int earlierOnes = countMatches(1, Game.pathsA[other]);
					int currentZeros = countMatches(0, Game.pathsA[pairIndex]);
					int currentOnes = countMatches(1, Game.pathsA[pairIndex]);
					// Two patterns count as the same when their 0 cells, or their 1 cells, match
					// exactly, either with equal values or with 0 and 1 exchanged. Equal counts
					// plus containment in all nine cells means the same positions. Values other
					// than 0 and 1 are never compared.
					if(earlierZeros == currentZeros || earlierOnes == currentOnes || earlierZeros == currentOnes || earlierOnes == currentZeros) {
						int cell;
						if(earlierZeros == currentZeros) {
							// The cell == 8 test is only reached when no earlier cell broke out,
							// so a duplicate is set only after all nine cells agree.
							for(cell = 0; cell < 9; ++cell) {
								if(Game.pathsA[other][cell] == 0 && Game.pathsA[pairIndex][cell] != 0) {
									break;
								}

								if(cell == 8) {
									duplicate = true;
									break;
								}
							}
						}
						if(earlierOnes == currentOnes) {
							for(cell = 0; cell < 9; ++cell) {
								if(Game.pathsA[other][cell] == 1 && Game.pathsA[pairIndex][cell] != 1) {
									break;
								}

								if(cell == 8) {
									duplicate = true;
									break;
								}
							}
						}
						if(earlierZeros == currentOnes) {
							for(cell = 0; cell < 9; ++cell) {
								if(Game.pathsA[other][cell] == 0 && Game.pathsA[pairIndex][cell] != 1) {
									break;
								}

								if(cell == 8) {
									duplicate = true;
									break;
								}
							}
						}
						if(earlierOnes == currentZeros) {
							for(cell = 0; cell < 9; ++cell) {
								if(Game.pathsA[other][cell] == 1 && Game.pathsA[pairIndex][cell] != 0) {
									break;
								}

								if(cell == 8) {
									duplicate = true;
									break;
								}
							}
						}

						if(duplicate) {
							break;
						}
					}
				}

				// A pattern that is not a duplicate is accepted only if no pair among patterns
				// 0..pairIndex gives a clear line in any of the four 0/1 combinations. Any clear
				// line triggers another attempt.
				if(!duplicate) {
					int lineFound = 0;
					int upper = pairIndex;

					int first;
					for(first = 0; first < upper && lineFound == 0; ++first) {
						for(int second = first + 1; second <= upper; ++second) {
							if(Game.isLineClear(first, second, 0, 0) || Game.isLineClear(first, second, 1, 1) || Game.isLineClear(first, second, 0, 1) || Game.isLineClear(first, second, 1, 0)) {
								lineFound = 1;
								break;
							}
						}
					}

					if(lineFound == 0) {
						break;
					}
				}

				// Retries is reset for each new pattern, so the restart comes on the 11th rejected
				// attempt of one pattern. Pattern 0 is never checked and is kept. The for loop's
				// increment resumes at index 1, and later patterns are regenerated.
				++Game.retries;
				if(Game.retries > 10) {
					// too many attempts: start over from the second pattern
					pairIndex = 0;
					break;
				}

				if(pairIndex < 2) {
					Game.pathsB[pairIndex] = pickFourCodes();
				}

				Game.pathsA[pairIndex] = Display2.generateCellMask(Game.pathsB[pairIndex], pairIndex);
			}
		}

		Game.spriteSlots = new int[cellCount][2];

		int slot;
		for(slot = 0; slot < cellCount; ++slot) {
			// Positions start in a two-column layout, e.g. slot 5 is column 1, row 2. The swaps
			// below only reorder them, so each position is used exactly once.
			Game.spriteSlots[slot][0] = slot % 2;
			Game.spriteSlots[slot][1] = slot / 2;
		}

		for(slot = 0; slot < cellCount; ++slot) {
			int swapWith = Game.randomRange(0, cellCount);
			int savedCol = Game.spriteSlots[slot][0];
			int savedRow = Game.spriteSlots[slot][1];
			Game.spriteSlots[slot][0] = Game.spriteSlots[swapWith][0];
			Game.spriteSlots[slot][1] = Game.spriteSlots[swapWith][1];
			Game.spriteSlots[swapWith][0] = savedCol;
			Game.spriteSlots[swapWith][1] = savedRow;
		}

		Game.startTime = 0L;
		Game.lastIndex = -1;
	}
	
	static void loadFrameData(int scriptId, boolean flag) {
		// When the script is already parsed, the cached events are reused and the bytes are not
		// loaded again. Both paths end in copyScriptArrays.
		if(Game.events[scriptId] != null) {
			copyScriptArrays(scriptId);
		} else {
			byte[] data = Game.loadImageBytes(scriptId);
			int recordCount = 0;

			int offset;
			// The first pass only counts records so both tables can be sized. Each record is taken
			// as an 8-byte header plus a body whose length depends on its type. An unknown type
			// skips only the header. These body lengths must stay equal to the bytes the second
			// pass reads, e.g. 204 reads 2+2+1+2+1+1+1+1+1+2+2+2+1+1 = 20.
			for(offset = 0; offset < data.length; ++recordCount) {
				int recordType = Game.readByte(data, offset) & 255;
				offset += 8;
				switch(recordType) {
					case 201:
						offset += 9;
						break;
					case 202:
						offset += 10;
						break;
					case 203:
						offset += 14;
						break;
					case 204:
						offset += 20;
						break;
					case 205:
						offset += 20;
						break;
					case 206:
						offset += 12;
						break;
					case 207:
						offset += 16;
						break;
					case 208:
						++offset;
						break;
					case 209:
						offset += 17;
						break;
					case 210:
						offset += 5;
						break;
					case 211:
						++offset;
						break;
					case 212:
						++offset;
						break;
					case 213:
						offset += 18;
				}
			}

			offset = 0;
			Game.frameTableAlt[scriptId] = new short[recordCount][];
			Game.events[scriptId] = new short[recordCount][];

			for(int record = 0; record < recordCount; ++record) {
				int type = Game.readByte(data, offset) & 255;
				// Every record gets five leading slots plus getItemSlots(type) slots, so a
				// type-specific index written below must be under that length.
				short[] fields = Game.frameTableAlt[scriptId][record] = new short[5 + getItemSlots(type)];
				int value;
				switch(type) {
					case 204:
						offset = readRecordHeader(data, offset, fields);
						fields[5] = Game.readShort(data, offset);
						offset += 2;
						fields[6] = Game.readShort(data, offset);
						offset += 2;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[7] = (short)value;
						fields[8] = Game.readShort(data, offset);
						offset += 2;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[9] = (short)value;
						// This byte is read without the 255 mask, unlike its neighbours, so a byte
						// above 127 is not forced into 0..255. The same holds for fields 20 and
						// all of type 207.
						value = Game.readByte(data, offset);
						++offset;
						fields[10] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[11] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[12] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[13] = (short)value;
						fields[14] = Game.readShort(data, offset);
						offset += 2;
						fields[15] = Game.readShort(data, offset);
						offset += 2;
						fields[16] = Game.readShort(data, offset);
						offset += 2;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[17] = (short)value;
						fields[19] = 1;
						value = Game.readByte(data, offset);
						++offset;
						fields[20] = (short)value;
						// The raw byte stored in fields[9] is replaced by its ValueTable entry, so
						// that byte acts as an index.
						fields[9] = (short)ValueTable.values[fields[9]];
						break;
					case 205:
						offset = readRecordHeader(data, offset, fields);
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[5] = (short)value;
						fields[6] = Game.readShort(data, offset);
						offset += 2;
						fields[7] = Game.readShort(data, offset);
						offset += 2;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[8] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[9] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[10] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[11] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[12] = (short)value;
						fields[13] = Game.readShort(data, offset);
						offset += 2;
						fields[14] = Game.readShort(data, offset);
						offset += 2;
						fields[15] = Game.readShort(data, offset);
						offset += 2;
						fields[16] = Game.readShort(data, offset);
						offset += 2;
						// Field 17 is set to -1, not read, yet the two bytes it occupies are still
						// skipped to keep the offset aligned.
						fields[17] = -1;
						offset += 2;
						Game.spriteUsed[Game.frameTableAlt[scriptId][record][5]] = true;
						break;
					case 206:
						offset = readRecordHeader(data, offset, fields);
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[5] = (short)value;
						fields[6] = Game.readShort(data, offset);
						offset += 2;
						fields[7] = Game.readShort(data, offset);
						offset += 2;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[8] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[9] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[10] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[11] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[12] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[13] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[14] = (short)value;
						break;
					case 207:
						offset = readRecordHeader(data, offset, fields);
						value = Game.readByte(data, offset);
						++offset;
						fields[5] = (short)value;
						value = Game.readByte(data, offset);
						++offset;
						fields[6] = (short)value;
						value = Game.readByte(data, offset);
						++offset;
						fields[7] = (short)value;
						value = Game.readByte(data, offset);
						++offset;
						fields[8] = (short)value;
						value = Game.readByte(data, offset);
						++offset;
						fields[9] = (short)value;
						value = Game.readByte(data, offset);
						++offset;
						fields[10] = (short)value;
						value = Game.readByte(data, offset);
						++offset;
						fields[11] = (short)value;
						value = Game.readByte(data, offset);
						++offset;
						fields[12] = (short)value;
						value = Game.readByte(data, offset);
						++offset;
						fields[13] = (short)value;
						value = Game.readByte(data, offset);
						++offset;
						fields[14] = (short)value;
						value = Game.readByte(data, offset);
						++offset;
						fields[15] = (short)value;
						value = Game.readByte(data, offset);
						++offset;
						fields[16] = (short)value;
						value = Game.readByte(data, offset);
						++offset;
						fields[17] = (short)value;
						value = Game.readByte(data, offset);
						++offset;
						fields[18] = (short)value;
						value = Game.readByte(data, offset);
						++offset;
						fields[19] = (short)value;
						value = Game.readByte(data, offset);
						++offset;
						fields[20] = (short)value;
						Game.spriteUsed[Game.frameTableAlt[scriptId][record][5]] = true;
						break;
					case 208:
						offset = readRecordHeader(data, offset, fields);
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[5] = (short)value;
						break;
					case 209:
						offset = readRecordHeader(data, offset, fields);
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[5] = (short)value;
						fields[6] = Game.readShort(data, offset);
						offset += 2;
						fields[7] = Game.readShort(data, offset);
						offset += 2;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[8] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[9] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[10] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[11] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[12] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[13] = (short)value;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[14] = (short)value;
						fields[15] = Game.readShort(data, offset);
						offset += 2;
						fields[16] = Game.readShort(data, offset);
						offset += 2;
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[17] = (short)value;
						break;
					case 210:
						offset = readRecordHeader(data, offset, fields);
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[5] = (short)value;
						fields[6] = Game.readShort(data, offset);
						offset += 2;
						fields[7] = Game.readShort(data, offset);
						offset += 2;
						break;
					case 211:
						offset = readRecordHeader(data, offset, fields);
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[5] = (short)value;
						break;
					case 212:
						offset = readRecordHeader(data, offset, fields);
						value = Game.readByte(data, offset) & 255;
						++offset;
						fields[5] = (short)value;
						break;
					case 213:
						offset = readRecordHeader(data, offset, fields);
						fields[5] = Game.readShort(data, offset);
						offset += 2;
						fields[6] = Game.readShort(data, offset);
						offset += 2;
						fields[7] = Game.readShort(data, offset);
						offset += 2;
						fields[8] = Game.readShort(data, offset);
						offset += 2;
						fields[9] = Game.readShort(data, offset);
						offset += 2;
						fields[10] = Game.readShort(data, offset);
						offset += 2;
						fields[11] = Game.readShort(data, offset);
						offset += 2;
						fields[12] = Game.readShort(data, offset);
						offset += 2;
						fields[13] = Game.readShort(data, offset);
						offset += 2;
				}
			}

			copyScriptArrays(scriptId);
		}
	}

	public static void startRound() {
        if (Game.isKeyJustPressed(11) || Game.isKeyJustPressed(5)) {
            scheduleFrame(25);
            if (Game.levelState != 0) {
                queueAction(64);
            } else {
                // A draw above 50 picks state 1, otherwise state 2.
                Game.levelState = Game.randomRange(0, 100) > 50 ? 1 : 2;
                int textId = Game.iconA;
                if (Game.levelState == 2) {
                    textId = Game.iconB;
                }

                Game.showTextById(textId, 0, 40, 57, 72, 45, 0, 5);
            }
        }

    }

    public static String versionBanner() {
        String template = Game.getString2(625);
        if (template == null) {
            template = "null";
        }

        // A missing template becomes the literal text "null". The first "[V]" is replaced by the
        // elapsed minutes.
        String banner = replaceFirst(template, "[V]", "" + ObjectPool.getElapsedMinutes());
        return banner;
    }

    public static void trimStore() {
        // Any exception from stopping animations is ignored.
        try {
			if (Animation.getCurrentClip() <= 9) {
				Animation.stopAll();
			}
        } catch (Exception e) {
        }
    }

	public static void nextStage() {
        if (Game.screenId == 5) {
            Game.drawCornerIcon(1);
        } else {
            Game.drawCornerIcon(Game.levelGroup + 1);
        }

    }

    public static void resetScene() {
        if (Game.fadeIn2) {
            releaseSprite(0, 45);
        }

		setViewMode(25, -1);
		Game.needsReset = false;
    }

    public static void paintScreen() {
        if (Game.clipLevel <= 0) {
            Display2.drawCountdown(-1);
            Game.graphics.setClip(0, 40, 128, 160);
        }

        nextStage();
        Display2.drawTitle();
        String text;
        if (Game.fadeIn2) {
            text = Game.getString2(524);
            if (text == null) {
                text = "null";
            }

            drawAlignedText(text, 64, 137, 4112);
        }

        if (Game.fadeIn2) {
            text = Game.getString2(461);
            if (text == null) {
                text = "null";
            }

            Game.drawTitle(text, 22, false);
            int index;
            if (Game.stateMode == 0 || Game.stateMode == 4 || Game.stateMode == 5) {
                for(index = 0; index < Game.maxWeapons; ++index) {
                    // In mode 5 only the selected slot and the slot holding the active id get this
                    // frame.
                    if (Game.stateMode == 5 && Game.selectedIndex != index && Game.activeId != Game.ids[index]) {
                        continue;
                    }

                    Game.actors[69].draw(Game.graphics, 5, Game.baseX + index * Game.spacing, 80, 0, 0, 0);
                }
            }

            if (Game.stateMode != 1) {
                for(index = 0; index < Game.maxWeapons; ++index) {
                    if (Game.activeId == Game.ids[index]) {
                        Game.actors[69].draw(Game.graphics, 1, Game.baseX + index * Game.spacing, 80, 0, 0, 0);
                    } else {
                        Game.actors[69].draw(Game.graphics, 0, Game.baseX + index * Game.spacing, 80, 0, 0, 0);
                    }
                }
            }

            if (Game.stateMode == 1) {
                Game.quadraticBezier(Game.gridPositions[0][0], Game.gridPositions[0][1], Game.gridPositions[0][2], Game.gridPositions[0][3], Game.gridPositions[0][4], Game.gridPositions[0][5], Game.bezierTime);
                int pointX = Game.bezierX;
                int pointY = Game.bezierY;
                Game.actors[69].draw(Game.graphics, 2, pointX, pointY, 0, 0, 0);
                Game.quadraticBezier(Game.gridPositions[1][0], Game.gridPositions[1][1], Game.gridPositions[1][2], Game.gridPositions[1][3], Game.gridPositions[1][4], Game.gridPositions[1][5], Game.bezierTime);
                pointX = Game.bezierX;
                pointY = Game.bezierY;
                Game.actors[69].draw(Game.graphics, 2, pointX, pointY, 0, 0, 0);
            }

            if (Game.stateMode == 3 || Game.stateMode == 5) {
                for(index = 0; index < Game.maxWeapons; ++index) {
                    Game.drawSprite(50, 22, Game.baseX + index * Game.spacing - 16, 112);
                    Game.drawSprite(50, index + 12, Game.baseX + index * Game.spacing - 65, 112);
                }
            }

            for(index = 0; index < Game.maxWeapons; ++index) {
                // In mode 1 the two locked icons are skipped here, because they are drawn along
                // their Bezier paths above.
                if (Game.stateMode != 1 || Game.lockedIndexes[0] != index && Game.lockedIndexes[1] != index) {
                    int frame = 0;
                    if ((Game.stateMode == 3 || Game.stateMode == 5) && Game.selectedIndex == index) {
                        frame = 1;
                    }

                    Game.actors[69].draw(Game.graphics, frame + 2, Game.baseX + index * Game.spacing + Game.iconOffsetX[index], 87 + Game.iconOffsetY[index], 0, 0, 0);
                }
            }
        }

        Display2.drawCountdown(-1);
    }

	static void prepareAnimation(int sourceIndex, int listId, int entryId, int targetList, int ignored, int count) {
		// Only a type 206 record builds a selectable list. Any other record goes to loadLevel.
		if(Game.frameTableAlt[listId][entryId][0] == 206) {
			Game.isFlipped = false;
			Game.lastState = listId;
			Game.mapState = entryId;
			Game.nextState = targetList;
			Game.prevSound = 0;
			Game.nextSound = count;
			short[] layout = Game.events[Game.lastState][Game.mapState];
			Game.mapB = new short[Game.nextSound][];

			for(int k = 0; k < Game.nextSound; ++k) {
				Game.mapB[k] = Game.events[Game.nextState][Game.prevSound + k];
			}

			Game.visibleCount = layout[8];
			int frameCount = Game.tokenIds.length;
			int tokenCount = Game.tokenIds.length;
			// Two extra frames are reserved for the scroll arrows when not every row is visible.
			if(Game.visibleCount < frameCount) {
				frameCount += 2;
			}

			// mapA holds row commands at 0..slotCount-1. When scrolling, the arrows follow at
			// slotCount and slotCount+1, then labels start at mapOffset. Example: slotCount 5,
			// visibleCount 3 puts arrows at 5 and 6 and labels at 7..11. This needs
			// tokenIds.length of at least slotCount.
			int tableSize = frameCount + tokenCount;
			Game.frames2 = new Animation[frameCount];
			Game.mapA = new short[tableSize][];
			int visible = Game.visibleCount;
			Game.scrollTop = 0;
			Game.visibleCount = visible;
			// A negative sourceIndex starts at slot 0. A stored slot above slotCount also falls
			// back to 0, while one equal to slotCount is kept.
			Game.currentSlot = sourceIndex < 0?0:Game.scoreBuffer[sourceIndex];
			if(Game.currentSlot > Game.slotCount) {
				Game.currentSlot = 0;
			}

			// Scrolls so that the current slot sits on the last visible row. Example: visibleCount
			// 4, currentSlot 6 gives scrollTop 3, showing rows 3..6.
			if(Game.currentSlot > Game.visibleCount - 1) {
				Game.scrollTop = Game.currentSlot - (Game.visibleCount - 1);
			}

			int rowX = 0;
			int rowY = 0;
			short boxX = layout[2];
			short boxY = layout[3];
			short boxW = layout[6];
			short boxH = layout[7];
			short rowH = layout[9];
			short rowGap = layout[10];
			int rowTotal = 0;
			int listHeight = 0;

			int row;
			for(row = 0; row < Game.slotCount; ++row) {
				++rowTotal;
				listHeight += rowH + rowGap;
			}

			// Height of n rows without the trailing gap. Example: 3 rows, rowH 10, rowGap 2 give
			// 36 - 2 = 34. With no rows the result is -rowGap.
			listHeight -= rowGap;
			// 0 aligns rows to the left edge, 1 to the centre and 2 to the right. Any other value
			// leaves rowX at 0, and the same applies to rowY below.
			switch(layout[11]) {
				case 0:
					rowX = boxX;
					break;
				case 1:
					rowX = boxX + boxW / 2;
					break;
				case 2:
					rowX = boxX + boxW;
			}

			switch(layout[12]) {
				case 0:
					rowY = boxY;
					break;
				case 1:
					rowY = boxY + boxH / 2 - listHeight / 2;
					break;
				case 2:
					rowY = boxY + boxH - listHeight;
			}

			Game.mapOffset = Game.visibleCount < rowTotal?Game.slotCount + 2:Game.slotCount;

			for(row = 0; row < Game.slotCount; ++row) {
				short rowKind = 0;
				if(Game.itemFlags[row] == 36 || Game.itemFlags[row] == 621) {
					rowKind = 1;
				}

				short[] rowCommand = makeListItem(row, rowKind, rowX, rowY + (rowH + rowGap) * row);
				Game.mapA[row] = rowCommand;
				Game.dispatchCommand(row, rowCommand);
				// Every label uses mapB[0], so count must be at least 1.
				short[] labelCommand = Game.makeDrawCommand(Game.lastState, boxX, rowY + (rowH + rowGap) * row, Game.events[Game.lastState][Game.mapState], Game.mapB[0]);
				Game.mapA[Game.mapOffset + row] = labelCommand;
			}

			// scroll arrows above and below the list when not every row fits
			if(Game.visibleCount < rowTotal) {
				// The up arrow sits one row pitch above the first row and the down arrow just
				// below the last visible row. Both are shifted by half a row height.
				short[] arrowCommand = makeListItem(Game.slotCount, 2, rowX, rowY - (rowH + rowGap) + rowH / 2);
				Game.mapA[Game.slotCount] = arrowCommand;
				Game.dispatchCommand(Game.slotCount, arrowCommand);
				arrowCommand = makeListItem(Game.slotCount + 1, 3, rowX, rowY + (rowH + rowGap) * Game.visibleCount + rowH / 2);
				Game.mapA[Game.slotCount + 1] = arrowCommand;
				Game.dispatchCommand(Game.slotCount + 1, arrowCommand);
			}

		} else {
			Display2.loadLevel(sourceIndex, Game.itemFlags, listId);
		}
	}
}
