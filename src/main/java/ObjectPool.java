/*
 * Keeps a fixed set of Sprite objects that move between a free Vector and an active Vector, and
 * holds many static routines that run the game's screens through shared static fields of
 * GameCanvas. setScreen records a new screen id in the current history slot. leaveScreen frees the
 * arrays and sprites of the screen being left, and finishScreen unwinds the history using both.
 * The round update routines share a pattern: they rebuild the round when needsReset is set,
 * advance its state, and set answerResult to 1 or -1, which queues screen 9; checkTimeout ending
 * the round queues screen 10. The drawing routines read the fields the update routines write, and
 * loadResource fills the actor, layout and reward tables the others index.
 */
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Instances are sprite pools; the static members never touch an instance's own state, though
 * updateLaneRunner reaches into the pool held in GameCanvas.particlePool.
 */
public final class ObjectPool {
	/**
	 * Sprites ready for acquire. acquire always takes index 0 and release appends at the end, so
	 * sprites are reused first in, first out.
	 */
	private Vector freeItems;
	/**
	 * Sprites handed out by acquire, in the order they were acquired; updateAll and paintAll walk
	 * this order, and updateLaneRunner reads it by index through getActive.
	 */
	private Vector activeItems;
	/**
	 * Written into each acquired sprite's type field and passed again as the first argument of
	 * configure.
	 */
	private int layer;
	/**
	 * Number of Sprites made up front. The pool never grows, so callers must not hold more than
	 * capacity sprites at once: elementAt(0) on an empty free Vector throws.
	 */
	private int capacity;

	/**
	 * Builds the whole pool at once, so acquire only moves existing Sprites and never allocates.
	 */
	public ObjectPool(int layer, int capacity) {
		this.layer = layer;
		this.capacity = capacity;
		allocatePool();
	}

	private void allocatePool() {
		// Both Vectors get capacity as their initial size; since a sprite is always in exactly one
		// of them, neither needs to grow.
		freeItems = new Vector(capacity);
		activeItems = new Vector(capacity);
		for (int i = 0; i < capacity; i++) {
			Sprite s = new Sprite();
			freeItems.addElement(s);
		}
	}

	/**
	 * Moves the oldest free sprite to the end of the active list and reinitialises it. x, y, width
	 * and height go to configure after the reset.
	 */
	public final Sprite acquire(int x, int y, int width, int height) {
		Sprite s = (Sprite) freeItems.elementAt(0);
		freeItems.removeElementAt(0);
		activeItems.addElement(s);
		// reset runs before any field is set, so values left over from the sprite's last use
		// cannot leak into the new one.
		s.reset();
		s.type = layer;
		// alive is set while the sprite is in use. updateAll releases any sprite whose
		// advance cleared it.
		s.alive = true;
		s.extra = 0;
		s.configure(layer, x, y, width, height);
		return s;
	}

	/**
	 * Searches the active list with equals, moves the first match to the free list and stops. A
	 * sprite not in the active list is left where it is.
	 */
	private void release(Sprite s) {
		for (int i = 0; i < activeItems.size(); i++) {
			Sprite entry;
			entry = (Sprite) activeItems.elementAt(i);
			if (entry.equals(s)) {
				freeItems.addElement(s);
				entry.alive = true;
				// The removal comes after the sprite was appended to freeItems, and the break
				// right after it keeps the loop from reading the index the removal shifted.
				activeItems.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * Returns every active item to the free list. Iterates in reverse while
	 * removing to avoid index shifting.
	 */
	public final void releaseAll() {
		for (int i = activeItems.size() - 1; i >= 0; i--) {
			Sprite s = (Sprite) activeItems.elementAt(i);
			// release does its own search with equals rather than removing at i, so each call
			// rescans the active list from the front.
			release(s);
		}
	}

	/**
	 * Advances every active item, then releases the ones whose flag was cleared.
	 */
	public final void updateAll() {
		// Every sprite advances before any is released, so no removal shifts the list while it is
		// being walked forward.
		for (int i = 0; i < activeItems.size(); i++) {
			Sprite s = (Sprite) activeItems.elementAt(i);
			s.advance();
		}

		// This pass runs backwards, so each release removes at or after positions already visited,
		// and the indices still to come stay valid.
		for (int i = activeItems.size() - 1; i >= 0; i--) {
			Sprite s = (Sprite) activeItems.elementAt(i);
			if (s.alive == false) {
				release(s);
			}
		}
	}

	/**
	 * Returns null past the end instead of throwing; index must not be negative.
	 */
	private Sprite getActive(int index) {
		if (index >= activeItems.size())
			return null;
		else
			return (Sprite) activeItems.elementAt(index);
	}

	/**
	 * Calls updateSprite on each active sprite in acquisition order. It neither advances nor
	 * releases anything.
	 */
	public final void paintAll() {
		for (int i = 0; i < activeItems.size(); i++) {
			Sprite s = (Sprite) activeItems.elementAt(i);
			s.updateSprite();
		}
	}

	/**
	 * Leaves both lists null, so a pool made this way must not be used with acquire, release or
	 * the update methods.
	 */
	public ObjectPool() {
	}

	/**
	 * Sets spacing and poll period from level in three bands of 33, picks one random mode shared
	 * through Sprite.setMode, and makes three Sprites on one row: the middle one at 64 and the
	 * others fontHeight to its left and right.
	 */
	public static void setupWalkers() {
		GameCanvas.clipLevel = 2;
		// Band 0-32: level 20 gives fontHeight 32 - 10 = 22 and pollPeriod 30 - 2 = 28.
		if (GameCanvas.level < 33) {
			GameCanvas.fontHeight = 32 - (GameCanvas.level >> 1);
			GameCanvas.pollPeriod = 30 - (GameCanvas.level / 10);
		} else if (GameCanvas.level < 66) {
			// Band 33-65 counts from 33: level 50 gives fontHeight 30 - 8 = 22 and pollPeriod 20 -
			// 1 = 19.
			GameCanvas.fontHeight = 30 - ((GameCanvas.level - 33) >> 1);
			GameCanvas.pollPeriod = 20 - ((GameCanvas.level - 33) / 10);
		} else {
			// Band 66 up counts from 66: level 90 gives fontHeight 27 - 12 = 15 and pollPeriod 17
			// - 2 = 15.
			GameCanvas.fontHeight = 27 - ((GameCanvas.level - 66) >> 1);
			GameCanvas.pollPeriod = 17 - ((GameCanvas.level - 66) / 10);
		}
		// The same random value goes to Sprite.setMode and to each walker's configure, so the
		// shared mode and the three walkers agree.
		int maxNotes = GameCanvas.randomRange(0, 2);
		Sprite.setMode(maxNotes);

		GameCanvas.middleWalker = new Sprite();
		GameCanvas.middleWalker.configure(13, 64, 105, maxNotes, 1);
		GameCanvas.leftWalker = new Sprite();
		GameCanvas.leftWalker.configure(13, 64 - GameCanvas.fontHeight, 105, maxNotes, 3);
		GameCanvas.rightWalker = new Sprite();
		GameCanvas.rightWalker.configure(13, 64 + GameCanvas.fontHeight, 105, maxNotes, 2);
		// gameOver and startTime are cleared only after the three walkers exist.
		GameCanvas.gameOver = false;
		GameCanvas.startTime = 0L;
	}

	/**
	 * Gives every event of type 205 with a negative field 6 its own animation slot,
	 * then creates the animations for all slotted events of that type.
	 */
	public static void initAnimations(int levelNum) {
		// First pass: every type-205 event with a negative field 6 gets the next slot number from
		// nextExtraFrameSlot, stored in field 17. nextExtraFrameSlot is not reset here, so slots keep counting
		// across calls until resetLevelState sets it back to 0.
		short[][] level = GameCanvas.layoutRecords[levelNum];
		// Counts the slots handed out in this call only. When none were, the second pass is
		// skipped.
		byte stripCount = 0;

		for (int i = 0; i < level.length; i++)
			if (level[i][0] == 205 && level[i][6] < 0) {
				level[i][17] = (short) GameCanvas.nextExtraFrameSlot;
				GameCanvas.nextExtraFrameSlot++;
				stripCount++;
			}

		// The second pass tests field 17 rather than field 6, so any type-205 record whose field
		// 17 is not negative gets a new Animation in its slot, including one slotted by an earlier
		// call.
		if (stripCount > 0)
			for (int i = 0; i < level.length; i++)
				if (level[i][0] == 205 && level[i][17] >= 0) {
					// extraFrames has 30 entries as allocated by resetLevelState, so slot numbers
					// from nextExtraFrameSlot must stay below 30.
					GameCanvas.extraFrames[level[i][17]] = new Animation(GameEngine.getWidgetForId(level[i][5]), level[i][2],
							level[i][3]);

					// Field 6 of -1 plays the track in field 7 with -1 as the second argument; any
					// other value of field 6 plays it with 1.
					if (level[i][6] == -1)
						GameCanvas.extraFrames[level[i][17]].playTrack(level[i][7], -1);
					else
						GameCanvas.extraFrames[level[i][17]].playTrack(level[i][7], 1);

				}
	}

	/**
	 * Draws the chain round: the header clip, the background, title text 478, then in states 0 and
	 * 1 the entry sprites, the plain board, and in mode 2 while choosing a second clipped pass and
	 * a frame. It ends with the failure marker and either the cursor or the lighting timer.
	 */
	public static void drawChain() {
		// clipLevel 0 or below draws the header first and confines the rest of the drawing to the
		// area from y 15 down.
		if (GameCanvas.clipLevel <= 0) {

			GameEngine.drawHeader();
			GameCanvas.graphics.setClip(0, 15, 128, 160);
		}

		GameEngine.drawGroupIcon();
		Display2.drawGameBackground();
		if (GameCanvas.animating != false) {
			String text;
			// getText can return null; the literal "null" is then drawn, the same text string
			// concatenation would print.
			GameCanvas.drawText((text = GameCanvas.getText(478)) == null ? "null" : text, 20, false);

			switch (GameCanvas.levelState) {
			case 0:
			case 1:
				if (GameCanvas.gameMode == 2) {
					if (GameCanvas.levelState == 0) {
						// In mode 2 while choosing, drawing is clipped to the cursor rectangle
						// that updateChain moves around the frame, so the entries show only
						// through that window.
						GameCanvas.graphics.setClip(GameCanvas.cursorX, GameCanvas.cursorY, GameCanvas.cursorW,
								GameCanvas.cursorH);

					}
				} else if (GameCanvas.gameMode == 1) {
				}

				// Entry fields used here: 0 nonzero means present, 2 and 3 are the position, 5 is
				// the kind, and 8 is the lighting step added to the frame. For a kind other than
				// 2, a field 1 of 2 and step 3 give frame 49 + 10 + 3 = 62.
				for (int i = 0; i < GameCanvas.entries.length; i++)
					if (GameCanvas.entries[i][0] != 0) {
						if (GameCanvas.entries[i][5] == 2)
							GameCanvas.drawSprite(47, 44 + GameCanvas.entries[i][8], GameCanvas.entries[i][2],
									GameCanvas.entries[i][3]);
						else
							GameCanvas.drawSprite(47, 49 + 5 * GameCanvas.entries[i][1] + GameCanvas.entries[i][8],
									GameCanvas.entries[i][2], GameCanvas.entries[i][3]);
						// Kind 1 also gets an animated overlay through drawFrame and frameCounter:
						// frame 8 + 2 * field 1 while unlit, and the next frame once field 8 is
						// nonzero.
						if (GameCanvas.entries[i][5] == 1)
							if (GameCanvas.entries[i][8] == 0)
								Display2.drawFrame(47, 8 + (GameCanvas.entries[i][1] << 1), GameCanvas.frameCounter,
										GameCanvas.entries[i][2], GameCanvas.entries[i][3]);
							else
								Display2.drawFrame(47, 9 + (GameCanvas.entries[i][1] << 1), GameCanvas.frameCounter,
										GameCanvas.entries[i][2], GameCanvas.entries[i][3]);

					}
				// drawChainPlain runs after the sprites, so its shapes sit on top of them, and
				// before the mode 2 second pass.
				drawChainPlain();

				if (GameCanvas.gameMode == 2) {
					if (GameCanvas.levelState == 0) {
						// This second pass repeats the draw clipped to the area below windowBottom + 7,
						// so the part under the board is drawn with the board rectangle's bottom
						// edge as its top.
						GameCanvas.graphics.setClip(0, GameCanvas.windowBottom + 7, 128, 160 - GameCanvas.windowBottom);

						for (int i = 0; i < GameCanvas.entries.length; i++)
							if (GameCanvas.entries[i][0] != 0) {
								if (GameCanvas.entries[i][5] == 2)
									GameCanvas.drawSprite(47, 44 + GameCanvas.entries[i][8], GameCanvas.entries[i][2],
											GameCanvas.entries[i][3]);
								else
									GameCanvas.drawSprite(47,
											49 + 5 * GameCanvas.entries[i][1] + GameCanvas.entries[i][8],
											GameCanvas.entries[i][2], GameCanvas.entries[i][3]);
								if (GameCanvas.entries[i][5] == 1)
									if (GameCanvas.entries[i][8] == 0)
										Display2.drawFrame(47, 8 + (GameCanvas.entries[i][1] << 1),
												GameCanvas.frameCounter, GameCanvas.entries[i][2],
												GameCanvas.entries[i][3]);
									else
										Display2.drawFrame(47, 9 + (GameCanvas.entries[i][1] << 1),
												GameCanvas.frameCounter, GameCanvas.entries[i][2],
												GameCanvas.entries[i][3]);

							}

						// The clip is reset to the whole 128 by 160 area before the black frame is
						// drawn, so neither earlier clip cuts the frame lines.
						GameCanvas.graphics.setClip(0, 0, 128, 160);
						GameCanvas.graphics.setColor(0);
						// The frame spans x 8 to 112 and reaches 7 pixels above windowTop and 7
						// below windowBottom.
						GameCanvas.graphics.drawLine(8, GameCanvas.windowTop - 7, 112, GameCanvas.windowTop - 7);
						GameCanvas.graphics.drawLine(8, GameCanvas.windowBottom + 7, 112, GameCanvas.windowBottom + 7);
						GameCanvas.graphics.drawLine(8, GameCanvas.windowTop - 7, 8, GameCanvas.windowBottom + 7);
						GameCanvas.graphics.drawLine(112, GameCanvas.windowTop - 7, 112, GameCanvas.windowBottom + 7);
					}
				} else if (GameCanvas.gameMode == 1) {
				}

				// A lost round marks the entry at selectedRow with frame 7 of actor 3 at that
				// entry's position.
				if (GameCanvas.answerResult == -1) {
					Display2.drawFrame(3, 7, 0L, GameCanvas.entries[GameCanvas.selectedRow][2],
							GameCanvas.entries[GameCanvas.selectedRow][3]);

				}
				// Actor 47 is put back to frame 0 before the cursor frame is drawn with it.
				GameCanvas.actors[47].setFrame(0);

				// While choosing, the cursor goes on the entry that slotOrder[cursorIndex] names,
				// the same one updateChain lights on confirm.
				if (GameCanvas.levelState == 0)
					Display2.drawFrame(47, 18, GameCanvas.frameCounter,
							GameCanvas.entries[GameCanvas.slotOrder[GameCanvas.cursorIndex]][2],
							GameCanvas.entries[GameCanvas.slotOrder[GameCanvas.cursorIndex]][3]);

				else {
					// Once lighting has started, timeoutTicks counts one per draw up to one less
					// than the summed frame durations of actor 47's slot 0, then holds there.
					// updateChain sets it back to 0 on confirm.
					if (GameCanvas.timeoutTicks < animationLength(GameCanvas.actors[47], 0) - 1) {
						GameCanvas.timeoutTicks++;
					}

				}
				break;
			}
		}

		// The header is drawn again last, so nothing drawn above can cover it.
		GameEngine.drawHeader();
	}

	/**
	 * The placeholder art of screen 24 is blank, so the board is also drawn plainly: a line from
	 * each entry to the entries it lights, fuses as squares, lamps as discs and relays as small
	 * dots, yellow once lit; the chosen fuse framed while choosing; the target count at the top.
	 */
	static void drawChainPlain() {
		// The grey links go first, so the entry shapes drawn after them cover the line ends.
		GameCanvas.graphics.setColor(0x606060);
		// Fields 6 and 7 each hold the id of a linked entry, and a value of 0 or less means no
		// link. findEntryIndex's result indexes entries to find the far end.
		for (int i = 0; i < GameCanvas.entries.length; i++)
			for (int c = 6; c < 8; c++)
				if (GameCanvas.entries[i][c] > 0) {
					int[] to = GameCanvas.entries[Display2.findEntryIndex(GameCanvas.entries[i][c])];
					GameCanvas.graphics.drawLine(GameCanvas.entries[i][2], GameCanvas.entries[i][3], to[2], to[3]);
				}
		for (int i = 0; i < GameCanvas.entries.length; i++) {
			int[] e = GameCanvas.entries[i];
			// Being lit (field 8 above 0) takes priority over kind, so a lit fuse is the same
			// yellow as a lit lamp.
			GameCanvas.graphics.setColor(e[8] > 0 ? 0xFFF000 : e[5] == 2 ? 0xFF6040 : e[5] == 1 ? 0x40C0FF : 0xA0A0A0);
			if (e[5] == 2) GameCanvas.graphics.fillRect(e[2] - 5, e[3] - 5, 10, 10);
			else if (e[5] == 1) GameCanvas.graphics.fillArc(e[2] - 6, e[3] - 6, 12, 12, 0, 360);
			else GameCanvas.graphics.fillArc(e[2] - 3, e[3] - 3, 6, 6, 0, 360);
		}
		// The frame around the chosen fuse is drawn only in state 0 and disappears once lighting
		// starts.
		if (GameCanvas.levelState == 0) {
			int[] e = GameCanvas.entries[GameCanvas.slotOrder[GameCanvas.cursorIndex]];
			GameCanvas.graphics.setColor(0xFFFFFF);
			GameCanvas.graphics.drawRect(e[2] - 8, e[3] - 8, 16, 16);
		}
		// targetLit is drawn at x 120, y 20, with anchor 0x10.
		GameEngine.drawAlignedText(String.valueOf(GameCanvas.targetLit), 120, 20, 0x10);
	}

	/**
	 * Reads save byte 1444 from the shared buffer. The byte is signed, so stored values above 127
	 * come back negative.
	 */
	public static int getCounter() {
		return GameCanvas.buffer[1444];

	}

	/**
	 * Each full 20 points of the overall score opens a new one-time bonus id, 2000 + score / 20.
	 * At 45 the id is 2002. Below 20 nothing is marked and false is returned. Once an id is
	 * marked, further calls return false until the next step of 20.
	 */
	public static boolean tryRankAward() {
		int score = getOverallScore();
		int freeStage = (score / 20);
		// The unlocked check comes before the score check, so with a score below 20 the call tests
		// id 2000 and returns false either way.
		if (GameEngine.isCodeUnlocked(freeStage + 2000)) {
			return false;
		}
		if (score >= 20) {
			GameEngine.grantAward(freeStage + 2000);

			return true;
		}

		return false;
	}

	/**
	 * Restarts the two scroll positions: scrollA at 0 and scrollB titleWidth + 32 ahead of it.
	 */
	public static void resetScroll() {
		GameCanvas.scrollA = 0;
		GameCanvas.scrollB = GameCanvas.titleWidth + 32;
	}

	/**
	 * Rounds a value with 12 fractional bits (4096 is one unit) away from zero to a whole number.
	 * + binds tighter than >>, so the shift applies to a + 4095. 4096 gives 1, 4097 gives 2, -4097
	 * gives -2 and 0 gives 0.
	 */
	public static int fixedCeil(int a) {
		if (a > 0)

			return a + 4096 - 1 >> 12;
		if (a < 0)
			return -(-a + 4096 - 1 >> 12);
		else {
			return 0;
		}

	}

	/**
	 * Loads level reqLevel: seven values per row into levelRows, the rest into spareCells. It may
	 * mirror values 0 to 4, sets the row offset, takes the targets from the last row, then enters
	 * state 1 and restarts the level.
	 */
	public static void setupRowFill(int reqLevel) {
		int level;

		// Asking for the same level twice in a row moves to another one: up by a random step while
		// below levelLimit, down otherwise, so the same layout does not come up twice running.
		if (GameCanvas.lastLevel == reqLevel) {
			if (reqLevel < GameCanvas.levelLimit)
				reqLevel += GameCanvas.randomRange(1, 6);
			else
				reqLevel -= GameCanvas.randomRange(1, 10);
		}

		GameCanvas.lastLevel = reqLevel;
		level = reqLevel;
		// levelData[level][0] is one less than the row count. The rows take rowCount * 7 values
		// from index 1, and everything after them is spare cells. A record of length 26 whose
		// first value is 2 gives 3 rows and 26 - 1 - 21 = 4 spare cells.
		GameCanvas.levelRows = new int[GameCanvas.rowCount = GameCanvas.levelData[level][0] + 1][7];
		GameCanvas.targetSlots = new int[3];
		GameCanvas.filledSlots = new int[3];
		GameCanvas.spareState = new int[(GameCanvas.spareCells = new int[GameCanvas.levelData[level].length - 1
				- GameCanvas.rowCount * 7]).length];

		for (int i = 0; i < GameCanvas.rowCount; i++)
			for (int j = 0; j < 7; j++)
				GameCanvas.levelRows[i][j] = GameCanvas.levelData[level][1 + j + i * 7];

		for (int i = 0; i < GameCanvas.spareCells.length; i++)
			GameCanvas.spareCells[i] = GameCanvas.levelData[level][1 + GameCanvas.rowCount * 7 + i];

		// When randomRange(0, 100) exceeds 50, values 0 to 4 in both the rows and the spares
		// become 4 minus themselves, so 0 and 4 swap, 1 and 3 swap and 2 stays. -1 and values of 5
		// and up keep theirs.
		if (GameCanvas.randomRange(0, 100) > 50) {
			for (int i = 0; i < GameCanvas.rowCount; i++)
				for (int j = 0; j < 7; j++)
					if (GameCanvas.levelRows[i][j] != -1 && GameCanvas.levelRows[i][j] < 5)
						GameCanvas.levelRows[i][j] = 4 - GameCanvas.levelRows[i][j];

			for (int i = 0; i < GameCanvas.spareCells.length; i++)
				if (GameCanvas.spareCells[i] != -1 && GameCanvas.spareCells[i] < 5)
					GameCanvas.spareCells[i] = 4 - GameCanvas.spareCells[i];

		}

		// The rows take 20 pixels each. Below level 66 they are centred in 60 pixels from y 32,
		// from 66 up in 90 pixels from y 30. At level 10, three rows give 32 + 0 = 32 and two rows
		// give 32 + 10 = 42.
		if (level < 66)
			GameCanvas.rowOffsetY = 32 + ((60 - 20 * GameCanvas.rowCount) >> 1);
		else
			GameCanvas.rowOffsetY = 30 + ((90 - 20 * GameCanvas.rowCount) >> 1);

		GameCanvas.targetCount = 0;
		GameCanvas.filledCount = 0;
		// The targets are columns 4 to 6 of the last row; -1 there means no target, and
		// targetCount counts the others. filledSlots start empty as -1.
		for (int i = 0; i < 3; i++) {

			GameCanvas.targetSlots[i] = GameCanvas.levelRows[GameCanvas.rowCount - 1][i + 4];
			GameCanvas.filledSlots[i] = -1;

			if (GameCanvas.targetSlots[i] != -1)
				GameCanvas.targetCount++;

		}

		for (int i = 0; i < GameCanvas.spareState.length; i++)
			GameCanvas.spareState[i] = -1;

		// levelState is already 1 when GameEngine.restartLevel runs, and timer is cleared after
		// that call.
		GameCanvas.levelState = 1;
		GameEngine.restartLevel();

		GameCanvas.timer = 0;
	}

	/**
	 * Modes 0, 1 and 4 read cellTypes at levelGroup, mode 2 gives 8, and any other mode returns
	 * -1.
	 */
	public static int getCellType() {
		int level;
		level = -1;
		if (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 4 || GameCanvas.gameMode == 1) {
			return GameCanvas.cellTypes[GameCanvas.levelGroup];
		} else if (GameCanvas.gameMode == 2)
			return 8;

		return level;
	}

	/**
	 * In mode 4 nothing is awarded while isBusy holds; other modes skip that check. Rewards are
	 * scanned in table order, and at most one is granted per call: the first that is not yet
	 * unlocked and whose condition holds.
	 */
	public static boolean tryPhaseAward() {
		if (GameCanvas.gameMode != 4)
			;
		else if (GameCanvas.isBusy())
			return false;

		// rewardTable holds 12 ints per reward, as loadResource case 13 fills it. Field 0 is the
		// award code, and field 1 is a cell type, with -1 matching any phase.
		for (int i = 0; i < GameCanvas.rewardTable.length; i += 12) {
			if ((GameCanvas.rewardTable[(i + 1)] != -1)
					&& (GameCanvas.rewardTable[(i + 1)] != GameCanvas.getPhaseCellType(GameCanvas.currentPhase)))
				continue;
			// checkCondition receives the record's start index i, not the award code.
			if ((!GameEngine.isCodeUnlocked(GameCanvas.rewardTable[i])) && (GameEngine.checkCondition(i)))

			{
				GameEngine.grantAward(GameCanvas.rewardTable[i]);

				return true;
			}
		}

		return false;
	}

	/**
	 * Turns a 12-hour value and an AM_PM flag into 0 to 23: 12 with pm 1 stays 12, 12 with pm 0
	 * becomes 0, and other pm hours gain 12, so 3 with pm 1 gives 15. Calendar.HOUR yields 0 to
	 * 11, so with it only the last branch ever changes the hour.
	 */
	static int to24Hour(int hour, int pm) {
		int result = hour;
		if ((hour == 12) && (pm == 1)) {
			result = hour;
		} else if ((hour == 12) && (pm == 0)) {
			result = 0;
		} else if (pm == 1) {
			result += 12;
		}

		return result;
	}

	/**
	 * The overall score, 0 to 100: the six category scores are summed before dividing by 60, so
	 * only the total is truncated: 50 + 70 spread over two categories gives 2, not 0 + 1.
	 */
	public static int getOverallScore() {
		return (GameCanvas.categoryScores[0] + GameCanvas.categoryScores[1] + GameCanvas.categoryScores[2]
				+ GameCanvas.categoryScores[3] + GameCanvas.categoryScores[4] + GameCanvas.categoryScores[5]) / 60;
	}

	/**
	 * Forces a full redraw through clipLevel 2, clears redrawRequested, releases sprite set 0/45
	 * while animating, and sets soft keys 25 and none.
	 */
	public static void returnToMenu() {
		GameCanvas.clipLevel = 2;
		GameCanvas.redrawRequested = false;
		if (GameCanvas.animating != false)
			GameEngine.releaseSprite(0, 45);

		GameEngine.setSoftKeys(25, -1);
	}

	/**
	 * Has the same effects as returnToMenu; only the order differs, with redrawRequested cleared
	 * last.
	 */
	public static void returnToMenuLater() {
		GameCanvas.clipLevel = 2;
		if (GameCanvas.animating != false)
			GameEngine.releaseSprite(0, 45);

		GameEngine.setSoftKeys(25, -1);
		GameCanvas.redrawRequested = false;
	}

	/**
	 * Takes one frame's frameMs off each held timer and clamps it at 0, so a timer never goes
	 * negative: 30 with frameMs 50 becomes 0. Timers that are not held keep their value. isHeld
	 * must be at least as long as times.
	 */
	public static void decayTimers() {
		for (int i = 0; i < GameCanvas.times.length; i++)
			if (GameCanvas.isHeld[i]) {
				GameCanvas.times[i] -= GameCanvas.frameMs;

				if (GameCanvas.times[i] < 0L) {
					GameCanvas.times[i] = 0L;
				}
			}

	}

	/**
	 * Saves the outgoing id in prevScreenId and writes the new id into the current history slot
	 * without moving historyIndex. It zeroes that slot's frame count and runs enterState, and only
	 * then stamps lastTime, so the time renderResults measures from lastTime starts after the
	 * setup.
	 */
	public static void setScreen(int newScreen) {
		GameCanvas.prevScreenId = GameCanvas.screenId;
		GameCanvas.screenId = newScreen;

		GameCanvas.screenHistory[GameCanvas.historyIndex] = GameCanvas.screenId;
		GameCanvas.screenFrameCounts[GameCanvas.historyIndex] = 0;
		GameEngine.enterState();
		GameCanvas.lastTime = System.currentTimeMillis();

	}

	/**
	 * Frees what the current screenId owns before that screen is replaced. Most game screens null
	 * their arrays and, unless isDemo is set, release their sprite sets through releaseSprite.
	 * Screen 0 instead drives start-up, choosing the next screen from gameStarted.
	 */
	public static void leaveScreen() {
		switch (GameCanvas.screenId) {
		case 0:
			if (GameCanvas.gameStarted == 1) {
				// Loading happens only once screen 0 has been shown for 40 frames; before that,
				// leaving it does nothing but drop the images below.
				if (GameCanvas.screenFrameCounts[GameCanvas.historyIndex] >= 40) {
					GameCanvas.currentLevelName = null;

					GameCanvas.openResource("/0");
					// Any exception while loading the clips is swallowed, and start-up goes on to
					// the save record.
					try {
						Animation.init(28);

						for (int i = 0; i < 28; i++) {
							GameEngine.loadClipIfAbsent(i);
						}

					} catch (Exception e) {
					}
					// The save record is read once, while the game loads.
					GameEngine.ensureSaveRecord();
					GameEngine.syncSaveRecord(false);

					// gameStarted 6 together with queueSetScreen(0) means the next leave of screen
					// 0 queues screen 3.
					GameCanvas.gameStarted = 6;
					GameEngine.queueSetScreen(0);
					GameCanvas.levelState2 = 0;
				}

			} else if (GameCanvas.gameStarted == 6) {
				GameEngine.queueSetScreen(3);
			} else if (GameCanvas.gameStarted == 2) {

				GameCanvas.subStep = 0;
				GameCanvas.levelGroup = 0;
				GameCanvas.gameMode = 0;
				GameCanvas.currentKey = null;
				GameCanvas.pendingText = null;
				// With dayTestDone, selected mode 7 goes to screen 4 in mode 2 and group 7, and
				// any other mode to screen 5. Without it there are three outcomes: message 967
				// while cheatEnabled, finishScreen 74 when canContinue, or the menu on screen 2
				// with tips ready.
				if (GameCanvas.dayTestDone) {

					if (GameCanvas.selectedMode == 7) {
						GameCanvas.gameMode = 2;
						GameCanvas.levelGroup = 7;

						GameEngine.queuePushScreen(4);
					} else
						GameEngine.queuePushScreen(5);

				} else {
					if (GameCanvas.cheatEnabled) {
						Display2.showMessage(967, false);
						GameCanvas.cheatEnabled = false;
						GameCanvas.canContinue = false;
					} else if (GameCanvas.canContinue) {

						GameEngine.queueFinishScreen(74);
						GameCanvas.canContinue = false;
					} else {
						// After more than 6 plays in mode 0, a tip tied to the last stage is
						// queued; updateMainMenu shows tips 16 to 26.
						if ((GameCanvas.gameMode == 0) && (GameCanvas.playCount > 6)) {

							GameCanvas.tipIndex = GameCanvas.lastStage + 20;
						}

						GameCanvas.menuPressed = true;
						GameEngine.queueFinishScreen(2);
						GameCanvas.levelState2 = 0;
						GameCanvas.tipsReady = true;
					}

				}

				// Afterwards the group goes back to 0 unless mode 7 was selected, which keeps
				// group 7.
				GameCanvas.levelState2 = 0;
				if (GameCanvas.selectedMode != 7)
					GameCanvas.levelGroup = 0;

			} else if ((GameCanvas.gameStarted == 3) || (GameCanvas.gameStarted == 5)) {
				// gameStarted 5 also switches to mode 3; both values go to screen 66.
				if (GameCanvas.gameStarted == 3)
					;
				else if (GameCanvas.gameStarted == 5)
					GameCanvas.gameMode = 3;
				GameEngine.queueSetScreen(66);
			}

			else {
				if (GameCanvas.gameStarted == 7)
					GameEngine.queueSetScreen(67);

				else {
					if (GameCanvas.gameStarted == 8) {
						GameEngine.queueSetScreen(70);
					}

				}

			}

			// The four start-up images are dropped whatever gameStarted was.
			GameCanvas.logoImage = null;
			GameCanvas.splashImage = null;
			GameCanvas.titleImage = null;
			GameCanvas.backdropImage = null;
			break;
		case 1:
			GameEngine.queueSetScreen(3);
			break;
		case 3:
			GameCanvas.releaseResources();

			break;
		case 4:
			GameEngine.queuePushScreen(6);
			break;
		case 6:
			// Leaving screen 6 resets scores, loads actor 42 and sets gameStarted 3, so the next
			// leave of screen 0 queues screen 66. A load failure is printed and ignored.
			GameCanvas.resetScores();
			try {
				loadResource(0, 42);
			} catch (Exception e) {

				e.printStackTrace();
			}

			GameCanvas.gameStarted = 3;
			GameEngine.queueSetScreen(0);
			GameCanvas.levelState2 = 0;
			break;
		// Screens 8 and 9, the later empty cases and any id without a case release nothing.
		case 8:
			break;
		case 9:
			break;
		case 11:
			GameEngine.stopAllSounds();
			break;
		case 12:
			// Screen 12 drops the three walkers that setupWalkers made, and activeCar.
			GameCanvas.middleWalker = null;
			GameCanvas.leftWalker = null;
			GameCanvas.rightWalker = null;
			GameCanvas.activeCar = null;
			if (!GameCanvas.isDemo)
				GameEngine.releaseSprite(14, 8);
			break;
		case 13:
			if (!GameCanvas.isDemo) {
				GameEngine.releaseSprite(14, 4);
				GameEngine.releaseSprite(14, 9);

				if (GameCanvas.gameMode == 2)
					GameEngine.releaseSprite(14, 20);
			}

			GameCanvas.boardCells = null;
			break;
		case 15:
			GameCanvas.pathNodes = null;
			GameCanvas.pathSegments = null;
			GameCanvas.pathReady = false;
			if (!GameCanvas.isDemo) {
				GameEngine.releaseSprite(14, 2);
				if (GameCanvas.gameMode == 2)
					GameEngine.releaseSprite(14, 20);
			}

			break;
		case 17:
			GameCanvas.cardValues = null;
			if (!GameCanvas.isDemo) {
				GameEngine.releaseSprite(14, 7);
				GameEngine.releaseSprite(14, 16);
			}
			break;
		case 22:
			// Each screen that uses particlePool empties it with releaseAll before dropping the
			// reference; the same order is used in cases 29 and 52.
			GameCanvas.particlePool.releaseAll();

			GameCanvas.particlePool = null;
			GameCanvas.ringItems = null;
			GameCanvas.ringState = null;

			if (!GameCanvas.isDemo)
				GameEngine.releaseSprite(14, 0);
			break;
		case 23:
			if (!GameCanvas.isDemo)
				GameEngine.releaseSprite(14, 5);
			break;
		case 24:
			// Screen 24 is the chain round: entries and slotOrder, which drawChain and updateChain
			// read, are dropped here.
			GameCanvas.entryLinks = null;
			GameCanvas.entryGroups = null;
			GameCanvas.entryImages = null;
			GameCanvas.entries = null;
			GameCanvas.slotOrder = null;
			if (!GameCanvas.isDemo) {
				GameEngine.releaseSprite(14, 1);
				GameEngine.releaseSprite(0, 3);

			}
			break;
		case 25:
			if (!GameCanvas.isDemo) {
				GameEngine.releaseSprite(14, 12);

				GameEngine.releaseSprite(14, 8);
			}
			break;
		case 27:
			GameCanvas.slotUsed = null;
			if (!GameCanvas.isDemo) {
				GameEngine.releaseSprite(14, 10);
				GameEngine.releaseSprite(14, 11);

			}
			break;
		case 29:
			GameCanvas.particlePool.releaseAll();

			GameCanvas.particlePool = null;
			GameCanvas.trailCells = null;
			GameCanvas.trailLengths = null;
			GameCanvas.trailHeads = null;
			if (!GameCanvas.isDemo)
				GameEngine.releaseSprite(0, 58);
			if ((GameCanvas.gameMode == 2) && (!GameCanvas.isDemo))
				GameEngine.releaseSprite(14, 20);
			break;
		case 30:
			GameCanvas.firstPattern = null;
			GameCanvas.secondPattern = null;
			GameCanvas.patternTicks = 0;
			GameCanvas.patternCursor = 0;
			GameCanvas.blinkFrame = 0;
			if (!GameCanvas.isDemo)
				GameEngine.releaseSprite(0, 60);
			break;
		case 31:
			// Screen 31 drops the arrays that setupRowFill built.
			GameCanvas.spareState = null;
			GameCanvas.levelRows = null;
			GameCanvas.targetSlots = null;
			GameCanvas.filledSlots = null;
			GameCanvas.spareCells = null;
			if (!GameCanvas.isDemo) {
				GameEngine.releaseSprite(14, 13);
				GameEngine.releaseSprite(14, 22);
			}
			break;
		case 38:
			GameCanvas.wordList = null;
			GameCanvas.wordOrder = null;
			GameCanvas.wordState = null;
			GameCanvas.wordBuffer = null;
			if (!GameCanvas.isDemo)
				GameEngine.releaseSprite(14, 15);
			break;
		case 39:
			GameCanvas.mazeGrid = null;
			GameCanvas.mazeVisited = null;
			GameCanvas.mazeImage = null;
			GameCanvas.mazePath = null;
			GameCanvas.mazeExits = null;
			GameCanvas.mazeWalls = null;
			if (!GameCanvas.isDemo)
				GameEngine.releaseSprite(0, 68);
			break;
		case 40:
			if (!GameCanvas.isDemo) {
				GameEngine.releaseSprite(14, 25);
			}
			GameCanvas.linkImage = null;
			GameCanvas.linkState = null;
			GameCanvas.linkOrder = null;
			GameCanvas.linkItems = null;
			break;
		case 45:
			GameCanvas.tallyImage = null;
			GameCanvas.tallyLabels = null;
			GameCanvas.tallyValues = null;
			GameCanvas.tallyTargets = null;
			GameCanvas.tallyOrder = null;
			if (!GameCanvas.isDemo) {
				GameEngine.releaseSprite(14, 17);
				GameEngine.releaseSprite(14, 19);
			}
			break;
		case 46:
			if (!GameCanvas.isDemo)
				GameEngine.releaseSprite(14, 14);

			// pegBoard, which canJumpBetween reads, is dropped; any later call to canJumpBetween
			// needs a new board first.
			GameCanvas.pegBoard = null;
			break;
		case 47:
			GameCanvas.equation = null;
			if (!GameCanvas.isDemo) {
				GameEngine.releaseSprite(14, 18);
				GameEngine.releaseSprite(14, 19);
			}
			break;
		case 48:
			if (!GameCanvas.isDemo) {
				GameEngine.releaseSprite(14, 24);
				GameEngine.releaseSprite(14, 19);
			}
			GameCanvas.colorGrid = null;
			GameCanvas.colorTargets = null;
			break;
		case 49:
			GameCanvas.noteTrack = null;
			GameCanvas.noteTimes = null;
			GameCanvas.noteHits = null;
			GameCanvas.noteLanes = null;
			GameCanvas.noteImage = null;
			if (!GameCanvas.isDemo)
				GameEngine.releaseSprite(14, 23);
			break;
		case 51:
			if (!GameCanvas.isDemo)
				GameEngine.releaseSprite(0, 60);
			GameCanvas.shapeGrid = null;
			GameCanvas.shapeMask = null;
			GameCanvas.shapeImage = null;
			GameCanvas.shapeOrder = null;
			break;
		case 52:
			GameCanvas.particlePool.releaseAll();

			GameCanvas.particlePool = null;
			GameCanvas.starField = null;
			if (!GameCanvas.isDemo)
				GameEngine.releaseSprite(14, 21);
			break;
		case 58:
			break;
		case 60:
			GameEngine.releaseSprite(0, 31);
			break;
		case 67:
			GameEngine.releaseSprite(0, 32);
			break;
		case 88:
			GameCanvas.galleryImages = null;
			GameCanvas.galleryData = null;
			break;
		case 76:
			break;
		case 69:
			GameCanvas.scrollOffset = 0;
			GameCanvas.scrollSpeed = 0;
			if (!GameCanvas.isDemo)
				GameEngine.releaseSprite(0, 29);
			// Screen 69 also sets levelState to -1, which matches neither state 0 nor state 1 of
			// the round switches here.
			GameCanvas.levelState = -1;
			break;
		case 86:
			break;
		case 87:
			break;
		case 73:
			break;
		}
	}

	/**
	 * Stop-watch round. roundTime counts down by frameMs from setupStopWatch. The first press of key
	 * 5 while time remains records stopTime, and stopLocked blocks later presses.
	 */
	public static void updateStopWatch() {
		// Any key press, or a change of levelState since the last frame, forces a full redraw
		// through clipLevel 2.
		if (GameCanvas.findFirstPressed() != -1) {
			GameCanvas.clipLevel = 2;
		}

		if (GameCanvas.lastLevelState != GameCanvas.levelState) {

			GameCanvas.lastLevelState = GameCanvas.levelState;
			GameCanvas.clipLevel = 2;
		}

		// restartMenu also clears redrawRequested, so this runs once per request.
		if (GameCanvas.redrawRequested) {
			restartMenu();
		}

		// needsReset rebuilds the round for the current level; setupStopWatch itself also calls
		// restartMenu.
		if (GameCanvas.needsReset) {
			Display2.resetState();
			setupStopWatch(GameCanvas.level);
			GameCanvas.needsReset = false;
		}

		decayTimers();
		// Only state 1 runs the clock; decayTimers above runs in every state.
		if (GameCanvas.levelState == 1) {
			GameCanvas.roundTime -= GameCanvas.frameMs;

			// showHint is cleared once roundTime drops below targetTime with no stop recorded, and
			// setupStopWatch sets it again.
			if ((GameCanvas.stopTime == 0) && (GameCanvas.roundTime < GameCanvas.targetTime)) {
				GameCanvas.showHint = false;
			}
			Display2.addElapsed();
			// Once a result is set, each frame only queues screen 9 until the screen changes.
			if (GameCanvas.answerResult != 0) {

				GameEngine.queuePushScreen(9);
			} else {

				if ((GameCanvas.isKeyJustPressed(5)) && (GameCanvas.roundTime > 0) && (!GameCanvas.stopLocked)) {
					GameCanvas.stopTime = GameCanvas.roundTime;

					GameCanvas.hasStopped = true;

					GameCanvas.stopLocked = true;
				}

				// The verdict waits until more than a second has passed since the stop. A stop
				// with 1 to 1000 ms left wins and may improve bestTime; any earlier stop loses.
				// stopTime 700 is judged once roundTime is below -300, and it wins.
				if (GameCanvas.hasStopped) {
					if (Math.abs(GameCanvas.roundTime - GameCanvas.stopTime) > 1000) {
						if ((GameCanvas.stopTime <= 1000) && (GameCanvas.stopTime > 0)) {
							// bestTime 0 means there is no best yet; otherwise a smaller remaining
							// stopTime replaces it.
							if ((GameCanvas.bestTime == 0)
									|| ((GameCanvas.bestTime > 0) && (GameCanvas.stopTime < GameCanvas.bestTime))) {
								GameCanvas.bestTime = GameCanvas.stopTime;
							}

							GameCanvas.answerResult = 1;
						} else {
							GameCanvas.answerResult = -1;
						}
					}
				} else if ((!GameCanvas.hasStopped) && (GameCanvas.roundTime < 0)) {
					GameCanvas.answerResult = -1;
				}
			}

		}

		// checkTimeout runs even after a result is set, so screen 10 can be queued on the same
		// frame as screen 9.
		if (checkTimeout())
			GameEngine.queuePushScreen(10);
	}

	/**
	 * Adds up the frame durations of one animation slot of an actor; an empty slot gives 0.
	 */
	static int animationLength(Actor counter, int slot) {
		int total = 0;
		for (int i = 0; i < counter.getFrameCount(slot); i++) {
			total += counter.getFrameDuration(slot, i);
		}
		return total;
	}

	/**
	 * Looks up (x, y) in spawnTable. Type-1 entries are numbered in table order starting at
	 * pairs.length, and a non-matching one still uses up its number, so with pairs of length 10
	 * the third type-1 entry gives 12. A matching type-2 entry returns its own field 3, and no
	 * match gives -1.
	 */
	public static int findTileIndex(int x, int y) {
		int screenIndex = GameListener.pairs.length;

		for (int i = 0; i < GameListener.spawnTable.length; i++) {
			if (GameListener.spawnTable[i][2] == 1) {
				if ((GameListener.spawnTable[i][0] == x) && (GameListener.spawnTable[i][1] == y))
					return screenIndex;
				screenIndex++;
			} else if ((GameListener.spawnTable[i][2] == 2) && (GameListener.spawnTable[i][0] == x)
					&& (GameListener.spawnTable[i][1] == y)) {
				return GameListener.spawnTable[i][3];
			}
		}

		return -1;
	}

	/**
	 * Builds list 5 from introIcons, then resets the level slot counters and opens and builds
	 * layout 19. Without a save, item 640 gets the high bit that makes updateMainMenu treat it as
	 * not selectable; with one, canContinue lets leaveScreen take the continue path.
	 */
	public static void startGameSession() {
		Display2.setupList(5, GameCanvas.introIcons, 2);

		if (!GameCanvas.hasSave)
			markMenuItem(640, false);

		// resetLevelState reallocates overlayData and extraFrames and zeroes their counters before
		// layout 19 is opened.
		resetLevelState();
		GameEngine.openLayout(19);
		GameEngine.buildListLayout(5, 19, 1, 7, 0, 2);
		GameCanvas.redrawRequested = false;
		if (GameCanvas.hasSave) {
			GameCanvas.canContinue = true;
		}

	}

	/**
	 * Clamps score to 100 and draws text 625 with its first [V] replaced by the score: once at 0,0
	 * with textVisible off and anchor 8192, then at 64,105 with textVisible on. shownScore keeps
	 * the value for the next call.
	 */
	public static void drawScoreText(int score, int y) {
		String text;

		if (score > 100) {
			score = 100;
		}

		GameCanvas.textVisible = false;
		GameEngine.drawAlignedText(
				GameEngine.replaceFirst((text = GameCanvas.getText(625)) == null ? "null" : text, "[V]", "" + score), 0,
				0, 8192);
		GameCanvas.textVisible = true;
		if (GameCanvas.shownScore == score) {

			GameEngine.drawAlignedText(
					GameEngine.replaceFirst((text = GameCanvas.getText(625)) == null ? "null" : text, "[V]", "" + score),
					64, 105, 8208);
		} else
			GameEngine.drawAlignedText(
					GameEngine.replaceFirst((text = GameCanvas.getText(625)) == null ? "null" : text, "[V]", "" + score),
					64, 105, 8208);
		GameCanvas.shownScore = score;
	}

	public static void showText(int id, int x, int y, boolean anchor) {
		GameCanvas.drawTextById(id, x, y, anchor, false);
	}

	/**
	 * Formats the filled slot count over rewardCount, for example 3/40.
	 */
	public static String getProgressText() {
		return new StringBuffer().append(GameEngine.countFilledSlots()).append("/").append(GameCanvas.rewardCount)
				.toString();
	}

	/**
	 * Copies one of the levelData layouts into the 5 by 3 boardCells, changes some cells according
	 * to the level band, and resets digit entry. Only cells holding 2 or 3 are candidates in the
	 * banded changes.
	 */
	public static void generateBoard() {
		// One random index picks both the layout and targetNumber, so digitCount is the number of
		// digits of that index: 7 gives 1.
		GameCanvas.targetNumber = GameCanvas.boardIndex = GameCanvas.randomRange(0, 10);

		// boardCells is reused when present; leaveScreen drops it when screen 13 is left.
		if (GameCanvas.boardCells == null) {
			GameCanvas.boardCells = new int[5][3];
		}
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 3; j++) {
				GameCanvas.boardCells[i][j] = GameCanvas.levelData[GameCanvas.boardIndex][(i * 3 + j)];
			}
		}
		// positions has room for all 15 cells; count ends as the number of cells holding 2 or 3.
		int[][] positions = new int[15][2];

		int count = 0;
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 3; j++) {
				if ((GameCanvas.boardCells[i][j] == 2) || (GameCanvas.boardCells[i][j] == 3)) {
					positions[count][0] = i;
					positions[count][1] = j;
					count++;
				}
			}
		}

		// Level 0, or mode 1 while isBusy holds, takes the last branch instead of the banded
		// changes.
		if ((GameCanvas.level != 0) && ((!GameCanvas.isBusy()) || (GameCanvas.gameMode != 1))) {
			if (GameCanvas.level < 33) {

				// Below level 33, 2s become 4. A pick that lands on anything but a 2, including a
				// cell already changed, is retried through i--, so exactly changes cells are
				// turned.
				int changes = GameCanvas.randomRange(3, 5);

				for (int i = 0; i < changes; i++) {
					int p = GameCanvas.randomRange(0, count);
					if (GameCanvas.boardCells[positions[p][0]][positions[p][1]] == 2) {
						GameCanvas.boardCells[positions[p][0]][positions[p][1]] = 4;
					} else {
						i--;
					}
				}
			} else if (GameCanvas.level < 66) {

				// Levels 33 to 65 turn 2 into 6 and 3 into 7; a pick on a cell already changed is
				// retried.
				int changes = GameCanvas.randomRange(1, 3);

				for (int i = 0; i < changes; i++) {
					int p = GameCanvas.randomRange(0, count);
					if (GameCanvas.boardCells[positions[p][0]][positions[p][1]] == 2) {
						GameCanvas.boardCells[positions[p][0]][positions[p][1]] = 6;
					} else if (GameCanvas.boardCells[positions[p][0]][positions[p][1]] == 3) {
						GameCanvas.boardCells[positions[p][0]][positions[p][1]] = 7;
					} else {
						i--;
					}
				}
			} else {
				// hard

				int changes = GameCanvas.randomRange(3, 5);

				for (int i = 0; i < changes; i++) {
					int p = GameCanvas.randomRange(0, count);
					if (GameCanvas.boardCells[positions[p][0]][positions[p][1]] == 2) {
						GameCanvas.boardCells[positions[p][0]][positions[p][1]] = 6;
					} else if (GameCanvas.boardCells[positions[p][0]][positions[p][1]] == 3) {
						GameCanvas.boardCells[positions[p][0]][positions[p][1]] = 7;
					} else {
						i--;
					}
				}

				// The extra picks turn a 2 into 8; a pick that finds any other value is used up
				// without a retry, so fewer than extraChanges cells may change.
				int extraChanges = GameCanvas.randomRange(2, 5);

				for (int i = 0; i < extraChanges; i++) {
					int p = GameCanvas.randomRange(0, count);
					if (GameCanvas.boardCells[positions[p][0]][positions[p][1]] == 2) {
						GameCanvas.boardCells[positions[p][0]][positions[p][1]] = 8;
					} else if (GameCanvas.boardCells[positions[p][0]][positions[p][1]] == 1) {
						GameCanvas.boardCells[positions[p][0]][positions[p][1]] = 8;
					}
				}
			}
		} else {
			// positions is refilled from index 0 with the cells holding 2 or 1, overwriting the
			// earlier entries.
			int found = 0;

			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 3; j++)
					if ((GameCanvas.boardCells[i][j] == 2) || (GameCanvas.boardCells[i][j] == 1)) {
						positions[found][0] = i;
						positions[found][1] = j;
						found++;
					}
			}

			// every collected cell except one random pick becomes 4
			int keep = GameCanvas.randomRange(0, found);
			for (int p = 0; p < found; p++) {
				if (p != keep) {
					GameCanvas.boardCells[positions[p][0]][positions[p][1]] = 4;
				}
			}
		}

		// Digit entry starts empty: no digits typed and value 0.
		GameCanvas.enteredDigits = 0;
		GameCanvas.enteredValue = 0;
		GameCanvas.digitCount = (new StringBuffer().append("").append(GameCanvas.targetNumber).toString()).length();
		GameCanvas.themeColor = GameCanvas.themeColors[GameCanvas.themeIndex];
		GameCanvas.startTime = 0L;
		// Mode 2 prepares hints, and startTime is zero both before and after that call.
		if (GameCanvas.gameMode == 2)
			Display2.prepareHints();

		GameCanvas.startTime = 0L;
	}

	static void storeCurrentTime() {
		// Reads local time in the default zone; Calendar.MONTH is zero-based, so January is stored
		// as 0.
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		short year = (short) cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// HOUR and AM_PM go through to24Hour to give 0 to 23.
		int hour = to24Hour(cal.get(Calendar.HOUR), cal.get(Calendar.AM_PM));
		int min = cal.get(Calendar.MINUTE);
		GameEngine.ensureSaveRecord();
		// The year goes at offset 563 through copyArray, and the following fields start at 565, so
		// it takes two bytes. Month, day, hour (24-hour form from to24Hour) and minute each
		// fit a byte.
		GameCanvas.writeShort(GameCanvas.buffer, 563, year);
		GameCanvas.buffer[565] = (byte) month;
		GameCanvas.buffer[566] = (byte) day;
		GameCanvas.buffer[567] = (byte) hour;
		GameCanvas.buffer[568] = (byte) min;

	}

	public static void resetStateTimer() {
		GameCanvas.screenFrameCounts[GameCanvas.historyIndex] = 0;
	}

	/**
	 * Returns the frame count of the current history slot, which setScreen and resetStateTimer
	 * zero.
	 */
	public static int getStateTimer() {
		return GameCanvas.screenFrameCounts[GameCanvas.historyIndex];
	}

	/**
	 * Runs the chain round. State 0 moves the choice and lights the first fuse on confirm. State 1
	 * spreads the lighting along the links each frame until nothing changes for four frames in a
	 * row, then compares litCount with targetLit.
	 */
	public static void updateChain() {
		if ((GameCanvas.findFirstPressed() != -1) || (GameCanvas.redrawRequested)) {
			GameCanvas.clipLevel = 2;
		}
		if (checkTimeout())
			GameEngine.queuePushScreen(10);

		if (GameCanvas.needsReset) {
			// While skipping is enabled and an animation runs, the whole update waits and
			// needsReset stays set until the animation ends.
			if ((GameCanvas.skipEnabled) && (Display2.isAnimating())) {
				return;
			}
			Display2.resetState();

			GameEngine.initPuzzle();

			GameCanvas.needsReset = false;
		}

		// Once a result is set, only screen 9 is queued and neither state runs.
		if (GameCanvas.answerResult != 0) {
			GameEngine.queuePushScreen(9);
		} else
			switch (GameCanvas.levelState) {
			case 0:
				Display2.addElapsed();
				if (GameCanvas.gameMode == 2) {
					// moves the clip rectangle clockwise around the board frame
					if ((GameCanvas.cursorY == GameCanvas.windowTop) && (GameCanvas.cursorX + GameCanvas.cursorW < 105)) {
						// The clip rectangle moves 8 pixels per frame and is clamped to the frame
						// edges: x from 15 to 105 - cursorW, and y from windowTop to windowBottom - cursorH.
						// The clamping is what lets the equality tests of the next side match.
						GameCanvas.cursorX += 8;
						// With cursorW 20 at x 80, x becomes 88; 88 + 20 passes 105, so x is
						// clamped to 85 and the next frame moves down the right side.
						if (GameCanvas.cursorX + GameCanvas.cursorW > 105) {
							GameCanvas.cursorX = (105 - GameCanvas.cursorW);
						}
					} else if ((GameCanvas.cursorX + GameCanvas.cursorW == 105)
							&& (GameCanvas.cursorY + GameCanvas.cursorH < GameCanvas.windowBottom)) {
						GameCanvas.cursorY += 8;
						if (GameCanvas.cursorY + GameCanvas.cursorH > GameCanvas.windowBottom) {
							GameCanvas.cursorY = (GameCanvas.windowBottom - GameCanvas.cursorH);
						}
					} else if ((GameCanvas.cursorY + GameCanvas.cursorH == GameCanvas.windowBottom)
							&& (GameCanvas.cursorX > 15)) {
						GameCanvas.cursorX -= 8;
						if (GameCanvas.cursorX < 15) {
							GameCanvas.cursorX = 15;
						}
					} else if ((GameCanvas.cursorX == 15) && (GameCanvas.cursorY > GameCanvas.windowTop)) {
						GameCanvas.cursorY -= 8;
						if (GameCanvas.cursorY < GameCanvas.windowTop) {
							GameCanvas.cursorY = GameCanvas.windowTop;
						}
					}
				} else if (GameCanvas.gameMode == 1) {
				}
				// Keys 10 and 3 step back and 12 and 4 step forward, wrapping around. Adding
				// length - 1 keeps the remainder from going negative, so index 0 goes to the last
				// slot.
				if ((GameCanvas.isKeyJustPressed(10)) || (GameCanvas.isKeyJustPressed(3))) {
					GameEngine.playSound(15);
					GameCanvas.cursorIndex = ((GameCanvas.cursorIndex + GameCanvas.slotOrder.length - 1)
							% GameCanvas.slotOrder.length);
				} else if (GameCanvas.isKeyJustPressed(12) || GameCanvas.isKeyJustPressed(4)) {
					GameEngine.playSound(15);
					GameCanvas.cursorIndex = ((GameCanvas.cursorIndex + 1) % GameCanvas.slotOrder.length);
				} else if (GameCanvas.isKeyJustPressed(11) || GameCanvas.isKeyJustPressed(5)) {

					// Confirming restarts timeoutTicks for drawChain's count, switches to state 1
					// and puts the chosen entry at lighting step 1.
					GameCanvas.timeoutTicks = 0L;
					GameCanvas.levelState = 1;
					GameCanvas.entries[GameCanvas.slotOrder[GameCanvas.cursorIndex]][8] = 1;
				}
				break;
			case 1:
				// spreadTicks counts quiet frames: any entry advancing or any new light sets it to
				// 0, and it only grows while nothing changed.
				if (GameCanvas.spreadTicks == 0) {
					GameCanvas.spreadTicks = 1;
				}

				for (int i = 0; i < GameCanvas.entries.length; i++) {
					// Each lit entry climbs one step per frame from 1 and stops at 4.
					if ((GameCanvas.entries[i][8] > 0) && (GameCanvas.entries[i][8] < 4)) {
						GameCanvas.entries[i][8] += 1;
						GameCanvas.spreadTicks = 0;
					}

					// At step 3 an entry lights its linked entries that are still at 0, and lamps
					// (kind 1) add to litCount. A newly lit entry later in the array advances in
					// the same pass; an earlier one waits for the next frame.
					if (GameCanvas.entries[i][8] == 3) {
						if (GameCanvas.entries[i][6] > 0) {
							int a = Display2.findEntryIndex(GameCanvas.entries[i][6]);

							if (GameCanvas.entries[a][8] == 0) {
								GameCanvas.entries[a][8] = 1;
								if (GameCanvas.entries[a][5] == 1) {
									GameCanvas.litCount += 1;
								}
								GameCanvas.spreadTicks = 0;
							}
						}

						if (GameCanvas.entries[i][7] > 0) {
							int b = Display2.findEntryIndex(GameCanvas.entries[i][7]);

							if (GameCanvas.entries[b][8] == 0) {
								GameCanvas.entries[b][8] = 1;
								if (GameCanvas.entries[b][5] == 1) {
									GameCanvas.litCount += 1;
								}
								GameCanvas.spreadTicks = 0;
							}
						}
					}

				}

				if (GameCanvas.spreadTicks > 0)
					GameCanvas.spreadTicks += 1;
				// After a change spreadTicks goes 0, 1, then 2 to 5 over the following quiet
				// frames, so the verdict comes on the fourth quiet frame in a row. Exactly
				// targetLit lamps wins and anything else loses; after that the result branch above
				// takes over.
				if (GameCanvas.spreadTicks == 5) {
					if (GameCanvas.litCount == GameCanvas.targetLit)
						GameCanvas.answerResult = 1;
					else {
						GameCanvas.answerResult = -1;
					}

				}
				break;
			}
	}

	/**
	 * Runs the main menu each frame: scrolling, tutorial and tip messages, the soft key for the
	 * focused entry, and the action of a confirmed entry chosen from its itemFlags code.
	 */
	public static void updateMainMenu() {
		if (GameCanvas.findFirstPressed() != -1)
			GameCanvas.clipLevel = 1;
		if (GameCanvas.redrawRequested)
			Display2.refreshMenu();
		// Rows are 19 pixels apart, so itemOffset 3 gives scrollPixels 57. Only one of the two
		// flags is cleared per frame.
		if (GameCanvas.listChanged) {
			GameCanvas.scrollPixels = (19 * GameCanvas.itemOffset);

			GameCanvas.listChanged = false;
		} else if (GameCanvas.listReset) {
			GameCanvas.scrollPixels = (19 * GameCanvas.itemOffset);

			GameCanvas.listReset = false;
		}
		GameCanvas.update(true, 2);
		GameEngine.advanceLayout(2, GameCanvas.frameMs);

		// Tutorial message 361 shows once, when isBusy holds and tips are ready, moving
		// tutorialStep from 0 to 1.
		if ((GameCanvas.tutorialStep == 0) && (GameCanvas.isBusy()))
			if (GameCanvas.tipsReady) {
				GameCanvas.tutorialStep = 1;
				Display2.showMessage(361, true);
				GameCanvas.needsRedraw = true;
			}
		// tipIndex 0 to 15 shows texts 812 to 827 and 16 to 26 texts 801 to 811; any other pending
		// value shows no text but still stamps tipTime.
		if ((GameCanvas.tipIndex != -1) && (GameCanvas.tipsReady)) {

			if ((GameCanvas.tipIndex >= 0) && (GameCanvas.tipIndex <= 15)) {
				String text = GameCanvas.getText(812 + GameCanvas.tipIndex);

				GameEngine.addMessage(text == null ? "null" : text);
				GameCanvas.tipTextId = (812 + GameCanvas.tipIndex);
			} else if ((GameCanvas.tipIndex >= 16) && (GameCanvas.tipIndex < 27)) {
				String text = GameCanvas.getText(801 + (GameCanvas.tipIndex - 16));
				GameEngine.addMessage(text == null ? "null" : text);
				GameCanvas.tipTextId = (801 + (GameCanvas.tipIndex - 16));
			}
			GameCanvas.tipTime = System.currentTimeMillis();
			// When a tip label exists it is stepped once and tipCount drops by one.
			if (GameCanvas.tipLabel != null) {
				GameCanvas.drawLabelStep(GameCanvas.tipLabel, true);
				GameCanvas.tipCount--;
			}
		}
		if ((GameCanvas.tutorialStep == 4) && (GameCanvas.levelState2 == 0)) {
			GameCanvas.tutorialStep = 5;
			Display2.showMessage(366, true);
		}
		int scr = GameCanvas.findFirstPressed();
		// After a direction key 1 to 4, or while the menu is hidden or disabled, soft key 4 is
		// offered only where a confirm would act: a list row in section 0 without the high bit,
		// the daily test while open, or the second test when not busy and a save exists.
		if ((scr == 3) || (scr == 4) || (scr == 1) || (scr == 2) || (!GameCanvas.menuVisible)
				|| (!GameCanvas.menuEnabled)) {
			if ((GameCanvas.levelState2 == 0)
					&& (((GameCanvas.menuSection == 0)
							&& ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0x80000000) == 0))
							|| ((GameCanvas.menuSection == 1) && (GameCanvas.dayTestOpen))
							|| ((GameCanvas.menuSection == 2) && (!GameCanvas.isBusy()) && (GameCanvas.hasSave)))) {
				GameEngine.setSoftKeys(4, -1);
			} else {
				GameEngine.setSoftKeys(-1, -1);
			}

		}

		if (((GameCanvas.isKeyReleased(5)) || (GameCanvas.isKeyReleased(18))) && (GameCanvas.levelState2 == 0)
				&& (((GameCanvas.menuSection == 0)
						&& ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0x80000000) == 0))
						|| ((GameCanvas.menuSection == 1) && (GameCanvas.dayTestOpen))
						|| ((GameCanvas.menuSection == 2) && (!GameCanvas.isBusy()) && (GameCanvas.hasSave)))) {
			// A confirm that arrives while a list reset or change is still pending is dropped for
			// this frame.
			if ((GameCanvas.listReset) || (GameCanvas.listChanged))
				return;
			GameCanvas.menuConfirmed = true;
			// Section 1 starts the daily test in mode 1 on screen 63, or shows message 98 while
			// busy.
			if ((GameCanvas.menuSection == 1) && (GameCanvas.dayTestOpen)) {

				GameCanvas.practiceMode = false;
				GameCanvas.gameMode = 1;
				if (GameCanvas.isBusy()) {
					Display2.showMessage(98, false);
				} else {
					GameEngine.queuePushScreen(63);
				}
			} else if ((GameCanvas.menuSection == 2) && (!GameCanvas.isBusy()) && (GameCanvas.hasSave)) {
				GameEngine.playSound(25);
				GameCanvas.gameMode = 3;
				GameCanvas.lastStage = -1;
				GameCanvas.gameStarted = 5;
				GameEngine.queueSetScreen(0);
			} else if ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) == 40) {
				startDialog(50, GameCanvas.yesNoOptions);

			} else if ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) == 72) {
				GameCanvas.gameMode = 0;
				GameEngine.queuePushScreen(5);

			} else if ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) == 68) {
				GameCanvas.gameMode = 2;
				GameCanvas.levelGroup = 7;
				GameEngine.queuePushScreen(4);

			} else if ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) == 37) {
				int stage;
				// Picks a random group and stage until the save marks that stage as 2 at buffer
				// 578 + group * 5 + stage. While buffer 418 is below 25 the stage bound is (value
				// - 1) / 6 + 1, so 13 gives 3; from 25 on it is 5.
				do {
					GameCanvas.levelGroup = GameCanvas.randomRange(0, 6);

					stage = GameCanvas.randomRange(0,
							GameCanvas.buffer[418] < 25 ? (GameCanvas.buffer[418] - 1) / 6 + 1 : 5);
				} while (GameCanvas.buffer[(578 + GameCanvas.levelGroup * 5 + stage)] != 2);
				// keyMap holds two values per stage, and the odd one is the phase.
				GameCanvas.currentPhase = GameCanvas.keyMap[GameCanvas.levelGroup][((stage << 1) + 1)];
				GameCanvas.themeIndex = GameCanvas.randomRange(0, 2);
				GameCanvas.resetScores();
				// A load failure is printed and the game starts anyway.
				try {
					loadResource(0, 42);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// gameStarted 3 with queueSetScreen(0) makes the next leave of screen 0 queue
				// screen 66; mode 4 is set after the queue call.
				GameCanvas.gameStarted = 3;
				GameEngine.queueSetScreen(0);
				GameCanvas.gameMode = 4;
				GameCanvas.levelState2 = 0;
			} else if ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) == 28) {
				GameEngine.queuePushScreen(92);
				GameCanvas.levelState2 = 0;
			} else if ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) == 35) {
				GameEngine.queuePushScreen(93);
			} else if ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) == 38) {
				// Options, help, the ranking and about are on the list of screen 89.
				GameEngine.queuePushScreen(89);
			} else if ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) == 36) {
				// A completed purchase goes to screen 76, marks save byte 1439 and writes the
				// record. A failed one only gets the sound below.
				if (Store.tryPurchase() == true) {
					GameEngine.queuePushScreen(76);
					GameCanvas.buffer[1439] = 1;
					GameEngine.syncSaveRecord(true);
				}
			} else if (((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) == 621)
					&& (Store.tryPurchaseExtra() == true)) {
				// Reached only for row code 621 when tryPurchaseExtra succeeds; because the code
				// is tested first, other rows never start this purchase.
				GameEngine.queuePushScreen(78);
				GameCanvas.buffer[1440] = 1;
				GameEngine.syncSaveRecord(true);
			}

			// The confirm sound plays for every accepted confirm, even when no row code matched.
			GameEngine.playSound(25);
		}

		// Tips become ready 15 seconds after the last one was stamped, or at once while a tip is
		// pending, which is then cleared.
		if ((System.currentTimeMillis() - GameCanvas.tipTime > 15000L) || (GameCanvas.tipIndex != -1)) {
			GameCanvas.tipsReady = true;
			if (GameCanvas.tipIndex != -1) {
				GameCanvas.tipIndex = -1;
			}
		}

		GameCanvas.needsRedraw = true;
	}

	/**
	 * The main menu: the two tests above the list (the daily test, text 33, and the 6-hour test,
	 * text 640), the list of layout 10, a frame around the focused section or row, and the latest
	 * tip (tipTextId) at the foot. A test that cannot be started is greyed.
	 */
	public static void drawMainMenu() {
		Graphics g = GameCanvas.graphics;
		if (GameCanvas.listId == 1) {
			GameEngine.drawLayout(GameCanvas.listLayoutId);
		}
		// open repeats the conditions updateMainMenu uses for sections 1 and 2.
		boolean[] open = { GameCanvas.dayTestOpen, !GameCanvas.isBusy() && GameCanvas.hasSave };
		int[] labels = { 33, 640 };
		for (int i = 0; i < 2; i++) {
			// Two 57 by 15 boxes at x 4 and x 66; the box of the focused section is yellow.
			int x = 4 + i * 62;
			g.setColor(GameCanvas.menuSection == i + 1 ? 0xFFE000 : 0x8080C0);
			g.drawRect(x, 4, 57, 15);
			String label = GameCanvas.getText(labels[i]);
			// Anchor 0x18 is used for a test that cannot be started, 0x11 for the focused one and
			// 0x10 otherwise.
			GameEngine.drawAlignedText(label == null ? "null" : label, x + 29, 6,
					!open[i] ? 0x18 : (GameCanvas.menuSection == i + 1 ? 0x11 : 0x10));
		}
		// Under a dialog the list fields hold the dialog's list: the menu's own is drawn only while
		// they are its (list 1).
		if (GameCanvas.listId == 1 && GameCanvas.listRowCommands != null && GameCanvas.slotCount > 0) {
			GameEngine.drawScrollLayer();
			if (GameCanvas.menuSection == 0) {
				short[] row = GameCanvas.listRowCommands[GameCanvas.currentSlot];
				// The frame's y is the row's y less itemOffset times the sum of fields 9 and 10 of
				// the list's entry record. Row y 80, itemOffset 2 and fields 15 and 4 give 80 - 38
				// = 42, and the frame starts at 40.
				int y = row[3] - GameCanvas.itemOffset * (GameCanvas.layoutRecords[GameCanvas.listLayoutId][GameCanvas.listEntryId][9]
						+ GameCanvas.layoutRecords[GameCanvas.listLayoutId][GameCanvas.listEntryId][10]);
				g.setColor(0xFFE000);
				g.drawRect(16, y - 2, 95, 16);
			}
		}
		// The tip line shows only while messageCount is above 0.
		if (GameCanvas.messageCount > 0) {
			String tip = GameCanvas.getText(GameCanvas.tipTextId);
			GameEngine.drawAlignedText(tip == null ? "null" : tip, 64, 136, 0x10);
		}
	}

	/**
	 * Copies 42 records of 3 bytes from save offset 421 into cardTable, record i starting at 421 +
	 * 3i, so the last ends at byte 546.
	 */
	public static void loadCardTable() {
		GameCanvas.cardTable = new byte[42][3];
		for (int i = 0; i < 42; i++) {
			for (int j = 0; j < 3; j++) {
				GameCanvas.cardTable[i][j] = GameCanvas.readByte(GameCanvas.buffer, (421 + i * 3 + j));
			}
		}

	}

	/**
	 * mask ^ 0xFFFFFFFF is the complement of mask, so the bits set in mask are cleared and the
	 * rest are kept.
	 */
	public static void clearFlags(int mask) {
		GameCanvas.flags &= (mask ^ 0xFFFFFFFF);
	}

	/**
	 * Draws the results. In state 0 six category bars grow one after another with their points;
	 * otherwise the overall score counts up past its target, falls back and settles. From
	 * resultsPhase 3 on, vibration is requested.
	 */
	public static void renderResults() {
		if (GameCanvas.levelState == 0) {
			String text;
			GameEngine.fillBackground(GameCanvas.levelGroup);
			GameEngine.drawCaption(true, 663);
			GameCanvas.actors[11].draw(GameCanvas.graphics, 0, 64, 123, 0, 0, 0);
			if (GameCanvas.resultsPhase == 0) {

				// resultsPhase is set back to 1 each frame, and a bar still growing sets it to 0
				// further down.
				GameCanvas.resultsPhase = 1;
			}
			if (GameCanvas.barIndex < 6) {
				Display2.drawFrame(14, 8 + GameCanvas.barIndex, GameCanvas.screenFrameCounts[GameCanvas.historyIndex],
						64 - GameCanvas.slideOffset, 37);

			} else {

				GameCanvas.actors[14].draw(GameCanvas.graphics, 7, 64, 37, 0, 0, 0);
			}
			// The bars are drawn only once the panel has slid in and slideOffset has reached 0.
			if (GameCanvas.slideOffset >= 0) {
				GameCanvas.graphics.setClip(0, 0, 128, 129);
				for (int i = 0; i < 6; i++) {
					// The bar height compresses large scores: a tenth of the score counts fully up
					// to 100, one third of the part from 100 to 400, and one tenth beyond 400 on
					// top of 200. A score of 2500 gives 250, then 100 + 150 / 3 = 150.
					int pointsScale = GameEngine.getCategoryScore(i) / 10;

					if (pointsScale > 400) {
						pointsScale = 100 + (pointsScale - 400) / 10 + 100;
					} else if (pointsScale > 100)

						pointsScale = 100 + (pointsScale - 100) / 3;

					int y;
					int points;

					// Bars after barIndex stay empty. The current one grows over 15 ticks and at
					// 25 hands over to the next, with sound 11 while bars remain.
					if (i > GameCanvas.barIndex) {
						y = 0;
						points = 0;
					} else {
						y = pointsScale;
						points = GameEngine.getCategoryScore(i);
						if (i == GameCanvas.barIndex) {
							if (GameCanvas.barTicks < 15) {
								// The height and points of the growing bar scale by barTicks / 15:
								// at tick 6 a 150-high bar is 60 and 300 points show as 120.
								y = pointsScale * GameCanvas.barTicks / 15;
								points = GameEngine.getCategoryScore(i) * GameCanvas.barTicks / 15;

								GameCanvas.resultsPhase = 0;
							} else if (GameCanvas.barTicks >= 25) {
								GameCanvas.barIndex += 1;

								GameCanvas.barTicks = 0;
								if (GameCanvas.barIndex < 6) {
									GameEngine.playSound(11);
								}
							}
						}
					}

					// The top y is 204 less a quarter of the height, because 6 / 24 is a quarter:
					// height 0 sits at 204 and height 200 at 154.
					int barY = 198 - y * 6 / 24 - 2 + 8;

					int fullY = 198 - pointsScale * 6 / 24 - 2 + 8;

					GameCanvas.actors[11].setFrame(i);

					// Frames 42 and 43 at full height are drawn only for the current and later
					// bars.
					if (i >= GameCanvas.barIndex)
						GameCanvas.actors[11].draw(GameCanvas.graphics, 42, 15 + i * 20, fullY, 0, 0, 0);
					GameCanvas.actors[11].draw(GameCanvas.graphics, 1, 15 + i * 20, barY, 0, 0, 0);

					if (i >= GameCanvas.barIndex)
						GameCanvas.actors[11].draw(GameCanvas.graphics, 43, 15 + i * 20, fullY, 0, 0, 0);
					GameCanvas.actors[11].draw(GameCanvas.graphics, 2, 15 + i * 20, 123, 0, 0, 0);
					// The point text sits at 117 less a quarter of the full height, above the top
					// of the full bar.
					GameEngine.drawAlignedText(GameCanvas.formatNumber(points, GameCanvas.languageIndex), 15 + i * 20,
							123 - pointsScale * 6 / 24 - 2 - 12 + 8, 17);

				}

			}

			if (GameCanvas.barIndex >= 6) {
				GameCanvas.resultsPhase = 3;
			}
			GameCanvas.graphics.setClip(0, 126, 128, 34);
			for (int i = 0; i < GameCanvas.categoryScores.length; i++) {
				GameCanvas.actors[37].draw(GameCanvas.graphics, i, 15 + i * 20 - 7, 130, 0, 0, 0);
			}
			if ((GameCanvas.barIndex >= 0) && (GameCanvas.barIndex < 6)) {
				GameEngine.drawAlignedText(
						(text = GameCanvas.getText(60 + GameCanvas.barIndex)) == null ? "null" : text,

						64, 145, 4113);
			}

			GameCanvas.graphics.setClip(0, 0, 128, 160);
			// After more than a second since setScreen stamped lastTime, timeoutTicks rises by one
			// per frame and stops at 250.
			if (GameCanvas.timeoutTicks < 250L) {
				if (System.currentTimeMillis() - GameCanvas.lastTime > 1000L) {
					GameCanvas.timeoutTicks += 1L;
				}

			}

			// The panel slides in 20 pixels per frame from a negative offset; reaching 0 starts
			// the first bar with sound 11.
			if (GameCanvas.slideOffset < 0) {
				GameCanvas.slideOffset += 20;
				if (GameCanvas.slideOffset >= 0) {
					GameCanvas.slideOffset = 0;
					GameCanvas.barTicks = 0;
					GameEngine.playSound(11);
				}
			}
		} else {
			String text;

			GameEngine.fillBackground(0);

			Display2.drawPanel(10, 7);

			GameCanvas.drawSprite(9, 19, 64, 109);
			// For timeoutTicks 0 to 8 the start score and text 613 show, and at 8 phase 1 begins.
			if (GameCanvas.timeoutTicks <= 8L) {
				Display2.drawFrame(14, 1, GameCanvas.screenFrameCounts[GameCanvas.historyIndex], 64, 55);
				drawScoreText(GameCanvas.scoreValue / 10, 105);

				if (GameCanvas.timeoutTicks % 20L < 10L) {
					GameEngine.drawAlignedText(
							(text = GameCanvas.getText(613)) == null ? "null" : text,

							64, 8, 4112);
				}
				GameCanvas.scoreRising = true;
				GameCanvas.scoreFalling = false;
				if (GameCanvas.timeoutTicks >= 8L) {
					GameCanvas.resultsPhase = 1;
				}
			} else if (GameCanvas.resultsPhase == 1) {
				// Phase 1 raises scoreValue by 7 per frame to 100 past the target, with both
				// capped at 1000, and then lowers it by 9 to the target. An overall score of 80
				// gives target 800 and peak 900.
				int targetPoints = getOverallScore() * 10;
				int targetPoints2 = targetPoints + 100;

				if (targetPoints > 1000) {
					targetPoints = 1000;
				}
				if (targetPoints2 > 1000) {
					targetPoints2 = 1000;
				}
				GameEngine.drawAlignedText(
						(text = GameCanvas.getText(987)) == null ? "null" : text,

						64, 8, 4112);
				if (GameCanvas.scoreRising) {
					if (targetPoints > GameCanvas.scoreValue) {
						GameCanvas.scoreValue += 7;
						if (!GameEngine.isClipPlaying(11)) {
							// soundStarted keeps sound 11 from being started again once it has
							// played.
							if (GameCanvas.soundStarted == 0) {
								GameEngine.playSound(11);
							}

							GameCanvas.soundStarted = 1;
						}
					} else if (targetPoints2 > GameCanvas.scoreValue) {
						GameCanvas.scoreValue += 7;
						if (!GameEngine.isClipPlaying(11))
							;
					} else {
						GameCanvas.scoreRising = false;
						GameCanvas.scoreFalling = true;

						GameCanvas.stopSound(11);
						GameEngine.playSound(26);
					}
				} else if (GameCanvas.scoreFalling) {
					if (targetPoints < GameCanvas.scoreValue) {
						GameCanvas.scoreValue -= 9;
					} else {
						// Landing sets scoreValue exactly to the target and timeoutTicks to 100,
						// so phase 2, reached next frame, moves on to 3 at once.
						GameCanvas.scoreValue = targetPoints;
						GameCanvas.timeoutTicks = 100L;
						GameCanvas.stopSound(26);
						GameCanvas.scoreFalling = false;
					}
				} else {
					GameCanvas.resultsPhase = 2;
				}
				Display2.drawFrame(14, 1, GameCanvas.screenFrameCounts[GameCanvas.historyIndex], 64, 55);
				drawScoreText(GameCanvas.scoreValue / 10, 105);

			} else if (GameCanvas.resultsPhase >= 2) {
				GameEngine.drawAlignedText(
						(text = GameCanvas.getText(987)) == null ? "null" : text,

						64, 8, 4112);
				GameCanvas.actors[14].draw(GameCanvas.graphics, 7, 64, 55, 0, 0, 0);
				drawScoreText(GameCanvas.scoreValue / 10, 105);
				if (GameCanvas.timeoutTicks >= 100L) {
					GameCanvas.resultsPhase = 3;
				}

			}

			GameCanvas.timeoutTicks += 1L;
		}

		// Vibration of 355 is requested on every frame resultsPhase is 3 or more.
		if (GameCanvas.resultsPhase >= 3) {
			GameCanvas.startVibration(355);
		}
	}

	public static void setFlags(int mask) {
		GameCanvas.flags |= mask;
	}

	/**
	 * A negative clip never plays, even when musicForced is set.
	 */
	public static void playMusicIfOn(int clip, int loop) {
		if (((GameCanvas.musicForced) || (GameEngine.isMusicOn(clip))) && (clip >= 0)) {
			GameEngine.startMusic(clip, loop);
		}
	}

	/**
	 * Handles input on the rewards screen: it moves the choice within tab 0 (pages of five
	 * rewards), tab 1 (five entries) or tab 2 (pages of three), switches tabs through the focused
	 * slot, turns pages, shows the chosen item's text, and updates the five star records of layout
	 * 18.
	 */
	public static void updateMenuInput() {
		if (GameCanvas.redrawRequested) {
			restartMenu();
		}
		String text;
		boolean select = false;
		int option = GameCanvas.selectedItem;
		boolean moved;
		moved = false;
		boolean r;

		r = false;
		boolean l;

		l = false;
		switch (GameCanvas.activeTab) {
		case 1:
			if (GameCanvas.isKeyJustPressed(4)) {
				// Tab 1 wraps over five entries: back from 0 goes to 4 and forward from 4 goes to
				// 0.
				if (--option < 0)
					option = 4;
				GameCanvas.currentSlot = GameCanvas.activeTab;
				moved = true;
				select = true;
			} else if (GameCanvas.isKeyJustPressed(3)) {
				if (++option >= 5)
					option = 0;
				GameCanvas.currentSlot = GameCanvas.activeTab;
				moved = true;
				select = true;
			}

			break;
		case 2:
			if (GameCanvas.isKeyJustPressed(3)) {
				option--;
				// Tab 2 keeps option within the current page's items, which start at (page - 1) *
				// 3; moving past either end wraps to the other end.
				if (option < (GameCanvas.currentPage - 1) * 3)
					option = (GameCanvas.currentPage - 1) * 3
							+ GameCanvas.pageItems[(GameCanvas.currentPage - 1)].length - 1;
				else if (option >= (GameCanvas.currentPage - 1) * 3
						+ GameCanvas.pageItems[(GameCanvas.currentPage - 1)].length)
					option = (GameCanvas.currentPage - 1) * 3;
				select = true;
				GameCanvas.currentSlot = GameCanvas.activeTab;
				moved = true;
			} else if (GameCanvas.isKeyJustPressed(4)) {
				option++;
				if (option < (GameCanvas.currentPage - 1) * 3)
					option = (GameCanvas.currentPage - 1) * 3;
				else if (option >= (GameCanvas.currentPage - 1) * 3
						+ GameCanvas.pageItems[(GameCanvas.currentPage - 1)].length)
					option = (GameCanvas.currentPage - 1) * 3;
				select = true;
				GameCanvas.currentSlot = GameCanvas.activeTab;
				moved = true;
			}

			break;
		case 0:
			if (GameCanvas.isKeyJustPressed(1)) {
				// Tab 0 pages hold five rewards, and on a partial last page wrapping uses its real
				// size. With rewardCount 12, page 3 has 2 rewards, so back from 0 goes to 1.
				if (--option < 0) {
					if (GameCanvas.currentPage * 5 > GameCanvas.rewardCount)
						option = 5 - (GameCanvas.currentPage * 5 - GameCanvas.rewardCount) - 1;
					else {
						option = 4;
					}

				}

				GameCanvas.currentSlot = GameCanvas.activeTab;
				select = true;
				moved = true;

			} else if (GameCanvas.isKeyJustPressed(2)) {
				++option;
				if (GameCanvas.currentPage * 5 > GameCanvas.rewardCount) {
					if (option >= 5 - (GameCanvas.currentPage * 5 - GameCanvas.rewardCount))
						option = 0;
				} else if (option >= 5)
					option = 0;
				GameCanvas.currentSlot = GameCanvas.activeTab;
				select = true;
				moved = true;
			}

			break;
		}

		// While pages exist, left and right turn pages in tab 0, and up and down in tab 2.
		if (GameCanvas.pageCount > 0) {
			if ((GameCanvas.activeTab == 0) && (GameCanvas.isKeyJustPressed(3))) {
				l = true;
				select = true;
				GameCanvas.currentSlot = GameCanvas.activeTab;
			} else if ((GameCanvas.activeTab == 0) && (GameCanvas.isKeyJustPressed(4))) {
				r = true;
				select = true;
				GameCanvas.currentSlot = GameCanvas.activeTab;
			}

			if ((GameCanvas.activeTab == 2) && (GameCanvas.isKeyJustPressed(1))) {
				l = true;
				select = true;
				GameCanvas.currentSlot = GameCanvas.activeTab;
			} else if ((GameCanvas.activeTab == 2) && (GameCanvas.isKeyJustPressed(2))) {
				r = true;
				select = true;
				GameCanvas.currentSlot = GameCanvas.activeTab;
			}

		}

		if ((GameCanvas.isKeyJustPressed(11)) || (GameCanvas.isKeyJustPressed(5)) || (select)) {
			if (GameCanvas.currentSlot >= 0) {

				// Codes 0, 1 and 2 of the focused slot switch to that tab, resetting page and
				// selection and showing text 660. Tab 0 gets rewardCount / 5 pages rounded up, so
				// 12 rewards give 3.
				if ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) == 0) {
					if (GameCanvas.activeTab != 0) {
						GameCanvas.activeTab = 0;
						GameCanvas.currentPage = 1;
						GameCanvas.pageCount = (GameCanvas.rewardCount / 5
								+ (GameCanvas.rewardCount % 5 == 0 ? 0 : 1));

						Display2.setupList(6, GameCanvas.tabIcons, 5);
						GameCanvas.currentSlot = 0;

						Display2.setScrollable(false);
						GameCanvas.selectedItem = -1;
						option = -1;

						GameCanvas.selectedItem = -1;
						Display2.showMessage((text = GameCanvas.getText(660)) == null ? "null" : text);
						GameEngine.playSound(25);
					}

				} else if ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) == 1) {
					if (GameCanvas.activeTab != 1) {
						GameCanvas.activeTab = 1;
						GameCanvas.pageCount = 0;
						GameCanvas.currentPage = 1;
						GameCanvas.selectedItem = -1;
						option = -1;

						Display2.setScrollable(true);
						Display2.showMessage((text = GameCanvas.getText(660)) == null ? "null" : text);
						GameEngine.playSound(25);
					}
				} else if ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) == 2) {
					if (GameCanvas.activeTab != 2) {
						GameCanvas.activeTab = 2;
						GameCanvas.currentPage = 1;
						GameCanvas.pageCount = 7;
						GameCanvas.selectedItem = -1;
						option = -1;

						Display2.setupList(6, GameCanvas.tabIcons, 5);
						GameCanvas.currentSlot = 2;
						Display2.showMessage((text = GameCanvas.getText(660)) == null ? "null" : text);
						GameEngine.playSound(25);
					}

					Display2.setScrollable(false);
				}

				if (l) {
					// Back from page 1 wraps to the last page and forward from the last wraps to
					// page 1. Tab 2 then selects its page's first item at (page - 1) * 3, other
					// tabs item 0.
					if (GameCanvas.pageCount > 0) {
						if (GameCanvas.currentPage > 1) {
							GameCanvas.currentPage -= 1;
						} else {
							GameCanvas.currentPage = GameCanvas.pageCount;
						}

						GameEngine.playSound(15);
						GameCanvas.currentSlot = GameCanvas.activeTab;
						GameCanvas.selectedItem = 0;
						if (GameCanvas.activeTab == 2)
							GameCanvas.selectedItem = ((GameCanvas.currentPage - 1) * 3);
						moved = true;
						option = GameCanvas.selectedItem;
					}

				}

				if (r) {
					if (GameCanvas.pageCount > 0) {
						if (GameCanvas.currentPage < GameCanvas.pageCount)
							GameCanvas.currentPage += 1;
						else {
							GameCanvas.currentPage = 1;
						}

						GameCanvas.currentSlot = GameCanvas.activeTab;
						GameCanvas.selectedItem = 0;
						if (GameCanvas.activeTab == 2)
							GameCanvas.selectedItem = ((GameCanvas.currentPage - 1) * 3);
						moved = true;
						option = GameCanvas.selectedItem;
						GameEngine.playSound(15);
					}

				}

				if (moved) {

					boolean done = false;
					if (GameCanvas.activeTab == 2) {

						// Tab 2 shows text 738 + item only when the item exists on the current
						// page; an unlocked code 1000 + item counts as done.
						if (GameCanvas.pageItems[(GameCanvas.currentPage - 1)].length > option
								- (GameCanvas.currentPage - 1) * 3) {
							GameCanvas.selectedItem = option;
							Display2.showMessage(
									(text = GameCanvas.getText(738 + GameCanvas.selectedItem)) == null ? "null"
											: text);

							if (GameEngine.isCodeUnlocked(1000 + GameCanvas.selectedItem)) {
								done = true;
							}
						}
					} else if (GameCanvas.activeTab == 1) {

						GameCanvas.selectedItem = option;
						int textId;
						// Tab 1 shows text 793 + item when that reward is unlocked, and 788 + item
						// otherwise.
						if (GameCanvas.isRewardUnlocked(option)) {
							textId = 793;
							done = true;
						} else {
							textId = 788;
						}
						Display2.showMessage(
								(text = GameCanvas.getText(textId + GameCanvas.selectedItem)) == null ? "null"
										: text);

					} else if ((GameCanvas.activeTab == 0)
							&& ((GameCanvas.currentPage - 1) * 5 + option < GameCanvas.rewardCount)) {

						GameCanvas.selectedItem = option;
						// Tab 0 reads the reward record at 12 ints per reward. When field 10 is
						// above 0 and the code is still locked it shows the text id in field 11,
						// otherwise the one in field 8.
						int p = ((GameCanvas.currentPage - 1) * 5 + GameCanvas.selectedItem) * 12;
						int textId;
						if ((GameCanvas.rewardTable[(p + 10)] > 0)
								&& (!GameEngine.isCodeUnlocked(GameCanvas.rewardTable[p]))) {

							textId = GameCanvas.rewardTable[(p + 11)];
						} else {
							textId = GameCanvas.rewardTable[(p + 8)];
						}

						GameCanvas.currentKey = null;
						Display2.showMessage((text = GameCanvas.getText(textId)) == null ? "null" : text);

						if (GameEngine.isCodeUnlocked(GameCanvas.rewardTable[p])) {
							done = true;
						}

					}

					// The confirm sound plays only for a plain selection of a finished item, not
					// on a page turn.
					if ((!l) && (!r) && (done)) {
						GameEngine.playSound(25);
					}

				}

			}

		}

		if (GameCanvas.blinkTicks > 0) {
			GameCanvas.blinkTicks -= 1;
		}

		if (GameCanvas.activeTab == 1)
			if (GameCanvas.highlightedItem != -1) {

				// earned is the highest star from 1 to 5 whose code 2000 + star is unlocked, or 0
				// when none is.
				int earned = 0;
				for (int star = 5; star >= 1; star--) {
					if (GameEngine.isCodeUnlocked(2000 + star)) {
						earned = star;
						break;
					}
				}
				for (int star = 1; star <= 5; star++) {
					// Field 6 of each star record pairs two frames: (base << 1) + 1 is used
					// normally and + 2 when highlighted. While blinkTicks runs, the highlighted
					// star alternates between them 5 frames each, then stays at + 2.
					int base = (GameCanvas.layoutRecords[18][star][6] - 1) / 2;
					if (star == GameCanvas.highlightedItem + 1) {
						if (GameCanvas.blinkTicks > 0) {
							if (GameCanvas.blinkTicks % 10 < 5)
								GameEngine.setLayoutField(18, star, 6, (base << 1) + 2);
							else
								GameEngine.setLayoutField(18, star, 6, (base << 1) + 1);
						} else {
							GameEngine.setLayoutField(18, star, 6, (base << 1) + 2);

							// A star not yet earned gets field 8 set to 3; an earned one gets its
							// template's field 8 back.
							if (star - 1 >= earned)
								GameEngine.setLayoutField(18, star, 8, 3);
							else {
								GameEngine.setLayoutField(18, star, 8, GameCanvas.layoutTemplates[18][star][8]);
							}
						}
					} else {
						GameEngine.setLayoutField(18, star, 6, (base << 1) + 1);
					}

				}

			}

		GameCanvas.update(true, 18);
		GameEngine.advanceLayout(18, GameCanvas.frameMs);

		// While focus is on a slot past the active tab, that tab's animation plays the track of
		// the first type-207 record in eventLayer whose field 18 names the tab.
		if (GameCanvas.currentSlot > GameCanvas.activeTab) {
			int found = -1;
			for (int a = 0; a < GameCanvas.slotCount; a++) {
				for (int b = 0; b < GameCanvas.layoutRecords[GameCanvas.eventLayer].length; b++) {
					if ((GameCanvas.layoutRecords[GameCanvas.eventLayer][b][0] != 207)
							|| (GameCanvas.layoutRecords[GameCanvas.eventLayer][b][18] != GameCanvas.activeTab))
						continue;
					found = b;
					break;
				}
			}

			if (found != -1)
				GameCanvas.tabAnimations[GameCanvas.activeTab]
						.playTrack(GameCanvas.layoutRecords[GameCanvas.eventLayer][found][7], -1);
		}

		// Releasing key 19 goes to screen 90... no, to screen 91.
		if (GameCanvas.isKeyReleased(19)) {
			GameEngine.queueSetScreen(91);
			GameCanvas.levelState2 = 0;
		}
	}

	/**
	 * Draws a thick line from every link item to each of its linked targets.
	 */
	public static void drawLinks() {
		for (int i = 0; i < GameCanvas.linkItems.length; i++) {
			for (int j = 4; j < 9; j++) {
				int target;
				// Fields 4 to 8 hold up to five target ids, resolved by findNodeIndex. The
				// matching field 9 to 13 set to 1 selects the colour drawLinkBoard uses for
				// visited nodes, and any other value the other colour.
				if ((target = findNodeIndex(GameCanvas.linkItems[i][j])) != -1) {
					if (GameCanvas.linkItems[i][(j + 5)] == 1)
						GameCanvas.graphics.setColor(16773120);
					else
						GameCanvas.graphics.setColor(65520);
					// Each link is drawn with thicker set, as nine one-pixel lines.
					drawThickLine(GameCanvas.linkItems[i][1], GameCanvas.linkItems[i][2],
							GameCanvas.linkItems[target][1], GameCanvas.linkItems[target][2], true);
				}
			}
		}
	}

	/**
	 * Screen 40: the header, the lines through drawLinks, then each node as a disc with its digit
	 * key, yellow once visited. The current node swells with pulse (80 to 120).
	 */
	public static void drawLinkBoard() {
		if (GameCanvas.clipLevel <= 0) {
			GameEngine.drawHeader();
			GameCanvas.graphics.setClip(0, 15, 128, 160);
		}
		GameEngine.drawGroupIcon();
		Display2.drawGameBackground();
		drawLinks();
		for (int i = 0; i < GameCanvas.linkItems.length; i++) {
			int x = GameCanvas.linkItems[i][1];
			int y = GameCanvas.linkItems[i][2];
			// The current node's radius is pulse / 10 - 2, so pulse 80 to 120 gives 6 to 10; the
			// other nodes use 6.
			int r = i == GameCanvas.currentNode ? GameCanvas.pulse / 10 - 2 : 6;
			GameCanvas.graphics.setColor(GameCanvas.linkItems[i][3] == 1 ? 16773120 : 65520);
			GameCanvas.graphics.fillArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
			// The label is the node's index, drawn 6 above its centre.
			GameEngine.drawAlignedText(String.valueOf(i), x, y - 6, 0x10);
		}
		GameEngine.drawHeader();
	}

	/**
	 * Tries three awards in order and grants at most one: the stage award on screen 65, an award
	 * for a reward below 4 with six or more active flags, and a milestone at 10, 20 or 30 nonzero
	 * card values. In mode 4 while busy it grants nothing.
	 */
	public static boolean checkAchievement(int reward) {
		if ((GameCanvas.gameMode == 4) && (GameCanvas.isBusy()))
			return false;

		int score = 0;
		// Counts the nonzero values in the first 36 of the 42 card records, three values each.
		for (int i = 0; i < 36; i++) {
			for (int j = 0; j < 3; j++) {
				if (GameCanvas.cardTable[i][j] != 0) {
					score++;
				}
			}

		}

		int bonus = score;

		// newBonus maps a count of 10, 20 or 30 to 0, 1 or 2, the offset from code 3031 and from
		// save byte 614.
		int newBonus = (bonus / 10 - 1);

		int mask = GameCanvas.countActiveFlags(reward);

		// The stage award code is 3000 + buffer[418] - 1, and it is tried only while that code is
		// still locked.
		if ((GameCanvas.screenId == 65) && (!GameEngine.isCodeUnlocked(3000 + GameCanvas.buffer[418] - 1))) {
			int slot = 0;
			int stage = GameCanvas.buffer[418] - 1;
			if (stage < 25) {
				// Searches column by column for the stage in rowIndices (the day each group's
				// stages open, as screen 64 reads it), giving slot row * 5 + col + 1. If it is not
				// found, slot stays 0 and nothing is awarded.
				search: for (int col = 0; col < 5; col++) {
					for (int row = 0; row < 6; row++) {
						if (GameCanvas.rowIndices[row][col] == stage) {
							slot = row * 5 + col + 1;
							break search;
						}
					}
				}
			}
			// The stage must also be marked 2 at save byte 578 + slot. A stage found at row 1,
			// column 2 gives slot 8 and byte 586.
			if (slot > 0 && GameCanvas.buffer[578 + slot] == 2) {
				GameEngine.grantAward(3000 + GameCanvas.buffer[418] - 1);

				return true;
			}
		}

		// The reward award needs mode 0, reward 0 to 3, a screen other than 64 and six or more
		// active flags. It marks save byte 608 + reward as 2 before granting 3025 + reward.
		if ((GameCanvas.gameMode == 0) && (reward < 4) && (GameCanvas.screenId != 64)
				&& (!GameEngine.isCodeUnlocked(reward + 3025)) && (mask >= 6)) {

			GameCanvas.buffer[(reward + 608)] = 2;

			GameEngine.grantAward(reward + 3025);

			return true;
		}

		// The count must be exactly 10, 20 or 30, so a milestone fires only on a call where the
		// count equals it.
		if ((GameCanvas.gameMode == 0) && (GameCanvas.screenId != 64) && (!GameEngine.isCodeUnlocked(newBonus + 3031))
				&& (bonus % 10 == 0) && (bonus >= 10) && (bonus <= 30)) {

			GameCanvas.buffer[(newBonus + 614)] = 2;

			GameEngine.grantAward(newBonus + 3031);

			return true;
		}

		return false;
	}

	/**
	 * Runs the trail round: each frame shifts every trail back one cell, writes the head into cell
	 * 0, chooses corner pieces where the step changes, and lets the player pick a trail; picking
	 * answerIndex wins.
	 */
	public static void updateTrails() {
		if (GameCanvas.findFirstPressed() != -1) {
			GameCanvas.clipLevel = 2;
		}
		// Here a redraw request goes through returnToMenuLater.
		if (GameCanvas.redrawRequested) {
			returnToMenuLater();
		}

		if (GameCanvas.needsReset) {
			Display2.resetState();

			// The old pool is emptied and dropped before setupTrails builds the new round.
			GameCanvas.particlePool.releaseAll();
			GameCanvas.particlePool = null;
			Display2.setupTrails(GameCanvas.level);
			GameCanvas.needsReset = false;
		}
		decayTimers();

		if (GameCanvas.gameMode == 2) {
			Display2.updateHint();

		}

		if (GameCanvas.levelState == 1) {
			GameCanvas.frameTicks += 1;

			GameCanvas.particlePool.updateAll();
			// Each trail cell is four ints starting at j * 4: x, y, field 2 (a step copied from
			// the head, or a corner kind from 4 to 7 set below) and field 3 (the corner's frame).
			for (int i = 0; i < GameCanvas.trailCount; i++) {
				// Copies run from the tail toward the head, so each cell takes its predecessor's
				// old value before that value is overwritten.
				for (int j = GameCanvas.trailLengths[i] - 1; j >= 0; j--) {
					if (j > 0) {
						GameCanvas.trailCells[i][(j << 2)] = GameCanvas.trailCells[i][(j - 1 << 2)];
						GameCanvas.trailCells[i][(j << 2) + 1] = GameCanvas.trailCells[i][(j - 1 << 2) + 1];

						// When the cell in front of the tail holds a corner kind (4 or more), the
						// tail takes the step from two cells back, so a corner kind is not copied
						// into the tail.
						if ((j == GameCanvas.trailLengths[i] - 1) && (GameCanvas.trailCells[i][(j - 1 << 2) + 2] >= 4)) {
							GameCanvas.trailCells[i][(j << 2) + 2] = GameCanvas.trailCells[i][(j - 2 << 2) + 2];
						} else {
							GameCanvas.trailCells[i][(j << 2) + 2] = GameCanvas.trailCells[i][(j - 1 << 2) + 2];
						}
					} else if (j == 0) {
						GameCanvas.trailCells[i][(j << 2)] = GameCanvas.trailHeads[i].x;
						GameCanvas.trailCells[i][(j << 2) + 1] = GameCanvas.trailHeads[i].y;
						GameCanvas.trailCells[i][(j << 2) + 2] = GameCanvas.trailHeads[i].step;
					}
				}

				// pick corner pieces where the trail changes direction
				for (int j = GameCanvas.trailLengths[i] - 1; j >= 0; j--) {
					// A corner is placed at cell j - 1 when its step differs from cell j's and
					// both are plain steps, or when cell j - 1 already holds a corner, so corners
					// are worked out again each frame as the trail moves.
					if ((j > 0) && (j < GameCanvas.trailLengths[i])
							&& (((GameCanvas.trailCells[i][(j << 2) + 2] != GameCanvas.trailCells[i][(j - 1 << 2) + 2])
									&& (GameCanvas.trailCells[i][(j << 2) + 2] < 4)
									&& (GameCanvas.trailCells[i][(j - 1 << 2) + 2] < 4))
									|| (GameCanvas.trailCells[i][(j - 1 << 2) + 2] >= 4))) {
						// The four groups pair step changes with corner kinds 4, 5, 6 and 7.
						// Within a group, the getTrailDir values of cells j and j - 2 choose the
						// frame; when j is 1, the value at j alone decides.
						if (((GameCanvas.trailCells[i][(j << 2) + 2] == 0)
								&& ((GameCanvas.trailCells[i][(j - 1 << 2) + 2] == 2)
										|| (GameCanvas.trailCells[i][(j - 1 << 2) + 2] == 4)))
								|| ((GameCanvas.trailCells[i][(j << 2) + 2] == 3)
										&& ((GameCanvas.trailCells[i][(j - 1 << 2) + 2] == 1)
												|| (GameCanvas.trailCells[i][(j - 1 << 2) + 2] == 4)))) {

							if (j > 1) {
								int a = Display2.getTrailDir(i, j);

								int a1 = Display2.getTrailDir(i, j - 2);

								if (((a == 9) && (a1 == 12)) || ((a1 == 9) && (a == 12))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 4;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 18;
								} else if (((a == 9) && ((a1 == 13) || (a1 == 14)))
										|| ((a1 == 9) && ((a == 13) || (a == 14)))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 4;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 16;
								} else if (((a == 10) && (a1 == 12)) || ((a1 == 10) && (a == 12))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 4;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 18;
								} else if (((a == 10) && ((a1 == 13) || (a1 == 14)))
										|| ((a1 == 10) && ((a == 13) || (a == 14)))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 4;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 16;
								} else if (((a == 11) && (a1 == 12)) || ((a1 == 11) && (a == 12))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 4;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 17;
								} else if (((a == 11) && ((a1 == 13) || (a1 == 14)))
										|| ((a1 == 11) && ((a == 13) || (a == 14)))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 4;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 15;
								}
							} else {
								int a = Display2.getTrailDir(i, j);

								GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 4;
								if (a == 11) {
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 15;
								} else if ((a == 10) || (a == 12)) {
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 18;
								} else {
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 16;
								}
							}
						} else if (((GameCanvas.trailCells[i][(j << 2) + 2] == 0)
								&& ((GameCanvas.trailCells[i][(j - 1 << 2) + 2] == 3)
										|| (GameCanvas.trailCells[i][(j - 1 << 2) + 2] == 5)))
								|| ((GameCanvas.trailCells[i][(j << 2) + 2] == 2)
										&& ((GameCanvas.trailCells[i][(j - 1 << 2) + 2] == 1)
												|| (GameCanvas.trailCells[i][(j - 1 << 2) + 2] == 5)))) {

							if (j > 1) {
								int a = Display2.getTrailDir(i, j);

								int a1 = Display2.getTrailDir(i, j - 2);

								if (((a == 9) && (a1 == 12)) || ((a1 == 9) && (a == 12))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 5;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 19;
								} else if (((a == 9) && ((a1 == 13) || (a1 == 14)))
										|| ((a1 == 9) && ((a == 13) || (a == 14)))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 5;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 21;
								} else if (((a == 10) && (a1 == 12)) || ((a1 == 10) && (a == 12))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 5;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 20;
								} else if (((a == 10) && ((a1 == 13) || (a1 == 14)))
										|| ((a1 == 10) && ((a == 13) || (a == 14)))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 5;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 22;
								} else if (((a == 11) && (a1 == 12)) || ((a1 == 11) && (a == 12))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 5;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 20;
								} else if (((a == 11) && ((a1 == 13) || (a1 == 14)))
										|| ((a1 == 11) && ((a == 13) || (a == 14)))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 5;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 22;
								}
							} else {
								int a = Display2.getTrailDir(i, j);

								GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 5;
								if ((a == 10) || (a == 12)) {
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 20;
								} else if ((a == 11) || (a == 14)) {
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 22;
								} else {
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 21;
								}

							}

						} else if (((GameCanvas.trailCells[i][(j << 2) + 2] == 1)
								&& ((GameCanvas.trailCells[i][(j - 1 << 2) + 2] == 2)
										|| (GameCanvas.trailCells[i][(j - 1 << 2) + 2] == 6)))
								|| ((GameCanvas.trailCells[i][(j << 2) + 2] == 3)
										&& ((GameCanvas.trailCells[i][(j - 1 << 2) + 2] == 0)
												|| (GameCanvas.trailCells[i][(j - 1 << 2) + 2] == 6)))) {

							if (j > 1) {
								int a = Display2.getTrailDir(i, j);

								int a1 = Display2.getTrailDir(i, j - 2);

								if (((a == 9) && (a1 == 12)) || ((a1 == 9) && (a == 12))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 6;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 27;
								} else if (((a == 9) && (a1 == 13)) || ((a1 == 9) && (a == 13))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 6;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 27;
								} else if (((a == 9) && (a1 == 14)) || ((a1 == 9) && (a == 14))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 6;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 29;
								} else if (((a == 10) && (a1 == 12)) || ((a1 == 10) && (a == 12))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 6;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 27;
								} else if (((a == 10) && (a1 == 13)) || ((a1 == 10) && (a == 13))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 6;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 27;
								} else if (((a == 10) && (a1 == 14)) || ((a1 == 10) && (a == 14))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 6;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 29;
								} else if (((a == 11) && (a1 == 12)) || ((a1 == 11) && (a == 12))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 6;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 28;
								} else if (((a == 11) && (a1 == 13)) || ((a1 == 11) && (a == 13))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 6;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 28;
								} else if (((a == 11) && (a1 == 14)) || ((a1 == 11) && (a == 14))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 6;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 30;
								}
							} else {
								int a = Display2.getTrailDir(i, j);

								GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 6;
								if ((a == 11) || (a == 13)) {
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 28;
								} else if ((a == 10) || (a == 14)) {
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 29;
								} else {
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 27;
								}

							}

						} else if (((GameCanvas.trailCells[i][(j << 2) + 2] == 1)
								&& ((GameCanvas.trailCells[i][(j - 1 << 2) + 2] == 3)
										|| (GameCanvas.trailCells[i][(j - 1 << 2) + 2] == 7)))
								|| ((GameCanvas.trailCells[i][(j << 2) + 2] == 2)
										&& ((GameCanvas.trailCells[i][(j - 1 << 2) + 2] == 0)
												|| (GameCanvas.trailCells[i][(j - 1 << 2) + 2] == 7)))) {

							if (j > 1) {
								int a = Display2.getTrailDir(i, j);

								int a1 = Display2.getTrailDir(i, j - 2);

								if (((a == 9) && ((a1 == 12) || (a1 == 13)))
										|| ((a1 == 9) && ((a == 12) || (a == 13)))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 7;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 26;
								} else if (((a == 9) && (a1 == 14)) || ((a1 == 9) && (a == 14))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 7;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 24;
								} else if (((a == 10) && ((a1 == 13) || (a1 == 12)))
										|| ((a1 == 10) && ((a == 13) || (a == 12)))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 7;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 25;
								} else if (((a == 10) && (a1 == 14)) || ((a1 == 10) && (a == 14))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 7;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 23;
								} else if (((a == 11) && ((a1 == 13) || (a1 == 12)))
										|| ((a1 == 11) && ((a == 13) || (a == 12)))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 7;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 25;
								} else if (((a == 11) && (a1 == 14)) || ((a1 == 11) && (a == 14))) {

									GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 7;
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 23;
								}
							} else {
								int a = Display2.getTrailDir(i, j);

								GameCanvas.trailCells[i][(j - 1 << 2) + 2] = 7;
								if ((a == 10) || (a == 14)) {
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 23;
								} else if ((a == 9) || (a == 13)) {
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 26;
								} else {
									GameCanvas.trailCells[i][(j - 1 << 2) + 3] = 25;
								}

							}

						}

					}

				}
			}

			Display2.addElapsed();
			if (GameCanvas.answerResult != 0) {
				GameEngine.queuePushScreen(9);
			} else {
				// Keys 3 and 4 move trailCursor between 0 and trailCount - 1 without wrapping; key
				// 5 answers.
				if (GameCanvas.isKeyJustPressed(3)) {
					if (GameCanvas.trailCursor > 0) {
						GameEngine.playSound(15);
						GameCanvas.trailCursor -= 1;
					}
				} else if (GameCanvas.isKeyJustPressed(4)) {
					if (GameCanvas.trailCursor < GameCanvas.trailCount - 1) {
						GameEngine.playSound(15);
						GameCanvas.trailCursor += 1;
					}
				}

				if (GameCanvas.isKeyJustPressed(5)) {
					if (GameCanvas.trailCursor == GameCanvas.answerIndex)
						GameCanvas.answerResult = 1;
					else {
						GameCanvas.answerResult = -1;
					}

				}

			}

		}

		if (checkTimeout()) {
			GameEngine.queuePushScreen(10);
		}
	}

	/**
	 * Reads up to six characters from save bytes 782 to 787 when bit 0 of byte 801 is set,
	 * stopping at a byte of -1. Without that bit the name stays empty.
	 */
	public static void readPlayerName() {
		GameCanvas.playerName = "";
		if ((GameCanvas.buffer[801] & 0x1) == 1) {
			for (int i = 0; i < 6; i++) {
				if (GameCanvas.buffer[(782 + i)] == -1)
					break;
				GameCanvas.playerName = new StringBuffer().append(GameCanvas.playerName)
						.append((char) GameCanvas.buffer[(782 + i)]).toString();
			}
		}
	}

	/**
	 * Stores the dialog's id and options for screen 68, then queues that screen.
	 */
	public static void startDialog(int id, int[] items) {
		GameCanvas.dialogId = id;
		GameCanvas.dialogOptions = items;
		GameEngine.queuePushScreen(68);
	}

	/**
	 * Zeroes the overlay, animation and text slot counters and reallocates 70 overlay rows and 30
	 * animation slots, the bound initAnimations depends on.
	 */
	public static void resetLevelState() {
		GameCanvas.overlayCount = 0;
		GameCanvas.nextExtraFrameSlot = 0;
		GameCanvas.nextTextSlot = 0;
		GameCanvas.overlayData = new short[70][];
		GameCanvas.extraFrames = new Animation[30];
	}

	/**
	 * Unwinds the screen history: it leaves the current screen and steps back with restoreScreen
	 * until it has left the screen at historyIndex 0, then setScreen writes the new id into that
	 * slot.
	 */
	public static void finishScreen(int screenId) {
		while (GameCanvas.historyIndex >= 0) {
			leaveScreen();
			if (GameCanvas.historyIndex == 0)
				break;
			GameEngine.restoreScreen();
		}

		setScreen(screenId);
	}

	/**
	 * Returns the first linkItems index whose field 0 equals lookup, or -1.
	 */
	public static int findNodeIndex(int lookup) {
		for (int i = 0; i < GameCanvas.linkItems.length; i++) {
			if (GameCanvas.linkItems[i][0] == lookup) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The board has 42 squares, 6 per row. A jump needs a peg at the start, an empty end and a peg
	 * between them: two columns apart in one row, or two rows apart and one column across. jumpRow
	 * and jumpCol name the middle square even when false is returned because it is empty.
	 */
	public static boolean canJumpBetween(int startSquare, int endSquare) {
		if ((startSquare < 0) || (endSquare < 0) || (startSquare >= 42)
				|| (endSquare >= 42)) {
			return false;
		}
		int r1 = startSquare / 6;
		int c1 = startSquare % 6;
		int r2 = endSquare / 6;
		int c2 = endSquare % 6;

		if ((GameCanvas.pegBoard[r1][c1] == 0) || (GameCanvas.pegBoard[r2][c2] != 0)) {
			return false;
		}

		if (r1 == r2) {
			if (Math.abs(c1 - c2) == 2) {
				GameCanvas.jumpRow = r1;
				// In one row the middle column is the average, so columns 1 and 3 jump over column
				// 2.
				GameCanvas.jumpCol = (c1 + c2 >> 1);
				if (GameCanvas.pegBoard[GameCanvas.jumpRow][GameCanvas.jumpCol] != 0) {
					return true;
				}
			}
		} else {
			if ((Math.abs(r1 - r2) == 2) && (Math.abs(c1 - c2) == 1)) {
				// Rows 2 and 4 with columns 3 and 2 jump over row 3 (odd), column 2; rows 1 and 3
				// with columns 3 and 2 jump over row 2 (even), column 3.
				GameCanvas.jumpRow = (r1 + r2 >> 1);
				// odd rows are shifted, so the jumped peg sits in the smaller column
				if (GameCanvas.jumpRow % 2 == 1) {
					GameCanvas.jumpCol = (c1 > c2 ? c2 : c1);
				} else {
					GameCanvas.jumpCol = (c1 > c2 ? c1 : c2);
				}
				if (GameCanvas.pegBoard[GameCanvas.jumpRow][GameCanvas.jumpCol] != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first index holding aValue, or -1.
	 */
	public static int indexOf(int values[], int aValue) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == aValue) {
				return i;
			}

		}

		return -1;
	}

	/**
	 * Draws the card round. Below level 66 the cards sit two per row at x 20 and 70, with three
	 * values each. From 66 up, six cards sit in rows of three and the rest in a column at x 45,
	 * with four values each. Frame 0 of actor 53 marks a highlighted card and frame 1 the others.
	 */
	public static void drawCards() {
		if (GameCanvas.clipLevel <= 0) {

			GameEngine.drawHeader();
			GameCanvas.graphics.setClip(0, 15, 128, 160);
		}
		GameEngine.drawGroupIcon();
		Display2.drawGameBackground();
		if (GameCanvas.animating != false) {

			for (int i = 0; i < GameCanvas.cardCount; i++) {

				// While overlay screen 9 shows, only the answer card uses frame 0; otherwise the
				// picked card does, or every card when none is picked.
				if (GameCanvas.overlayScreen == 9)
					if (i == GameCanvas.answerIndex) {
						GameCanvas.actors[53].setFrame(0);

					} else {
						GameCanvas.actors[53].setFrame(1);

					}
				else if (GameCanvas.pickedCard == i)
					GameCanvas.actors[53].setFrame(0);

				else if (GameCanvas.pickedCard == -1)
					GameCanvas.actors[53].setFrame(0);

				else {
					GameCanvas.actors[53].setFrame(1);
				}
				if (GameCanvas.level < 66) {

					if (i == GameCanvas.selection)
						drawCardPart(53, 5, 20 + 50 * (i % 2),
								GameCanvas.cardTop + GameCanvas.cardSpacing * (i / 2));

					// colorPattern 2 gives the primary colour to cards 0, 3 and 4, because i, less
					// one past 3, is a multiple of 3 there; other patterns alternate by even and
					// odd i.
					if (GameCanvas.colorPattern == 2)
						drawCardPart(53,
								((i > 3 ? i - 1 : i) % 3) == 0 ? GameCanvas.primaryColor : GameCanvas.secondaryColor,
								20 + 50 * (i % 2), GameCanvas.cardTop + GameCanvas.cardSpacing * (i / 2));

					else
						drawCardPart(53, i % 2 == 0 ? GameCanvas.primaryColor : GameCanvas.secondaryColor,
								20 + 50 * (i % 2), GameCanvas.cardTop + GameCanvas.cardSpacing * (i / 2));

					drawCardPart(53, 3, 20 + 50 * (i % 2),
							GameCanvas.cardTop + GameCanvas.cardSpacing * (i / 2));

					drawCardPart(62, 1 + GameCanvas.cardValues[i][0], 20 + 50 * (i % 2) + 17,
							GameCanvas.cardTop + GameCanvas.cardSpacing * (i / 2) + 25);

					drawCardPart(62, 1 + GameCanvas.cardValues[i][1], 20 + 50 * (i % 2) + 9,
							GameCanvas.cardTop + GameCanvas.cardSpacing * (i / 2) + 11);

					drawCardPart(62, 1 + GameCanvas.cardValues[i][2], 20 + 50 * (i % 2) + 23,
							GameCanvas.cardTop + GameCanvas.cardSpacing * (i / 2) + 11);
				} else {

					if (i < 6) {
						if (i == GameCanvas.selection) {
							// x is 6 + 79 * column / 2 with integer division, giving 6, 45 and 85,
							// and rows are 40 apart from y 36.
							drawCardPart(53, 5, 6 + 79 * (i % 3) / 2, 36 + 40 * (i / 3));

						}
						if (GameCanvas.colorPattern == 2) {
							drawCardPart(53,
									((i > 3 ? i - 1 : i) % 3) == 0 ? GameCanvas.primaryColor
											: GameCanvas.secondaryColor,
									6 + 79 * (i % 3) / 2, 36 + 40 * (i / 3));

						} else {

							drawCardPart(53,
									i % 2 == 0 ? GameCanvas.primaryColor : GameCanvas.secondaryColor,
									6 + 79 * (i % 3) / 2, 36 + 40 * (i / 3));
						}

						drawCardPart(53, 4, 6 + 79 * (i % 3) / 2, 36 + 40 * (i / 3));

						drawCardPart(62, 1 + GameCanvas.cardValues[i][0], 6 + 79 * (i % 3) / 2 + 12,
								36 + 40 * (i / 3) + 23);

						drawCardPart(62, 1 + GameCanvas.cardValues[i][1], 6 + 79 * (i % 3) / 2 + 12,
								36 + 40 * (i / 3) + 9);

						drawCardPart(62, 1 + GameCanvas.cardValues[i][2], 6 + 79 * (i % 3) / 2 + 23,
								36 + 40 * (i / 3) + 23);

						drawCardPart(62, 1 + GameCanvas.cardValues[i][3], 6 + 79 * (i % 3) / 2 + 23,
								36 + 40 * (i / 3) + 9);
					} else {
						// Cards 6 and up go in the column at x 45 at y 36 + 40 * (i % 4); with
						// seven cards only card 6 is there, at y 116.
						if (i == GameCanvas.selection)
							drawCardPart(53, 5, 45, 36 + 40 * (i % 4));

						if (GameCanvas.colorPattern == 2) {
							drawCardPart(53,
									((i > 3 ? i - 1 : i) % 3) == 0 ? GameCanvas.primaryColor
											: GameCanvas.secondaryColor,
									45, 36 + 40 * (i % 4));

						} else {

							drawCardPart(53,
									i % 2 == 0 ? GameCanvas.primaryColor : GameCanvas.secondaryColor, 45,
									36 + 40 * (i % 4));
						}

						drawCardPart(53, 4, 45, 36 + 40 * (i % 4));

						drawCardPart(62, 1 + GameCanvas.cardValues[i][0], 45 + 12, 36 + 40 * (i % 4) + 23);

						drawCardPart(62, 1 + GameCanvas.cardValues[i][1], 45 + 12, 36 + 40 * (i % 4) + 10);

						drawCardPart(62, 1 + GameCanvas.cardValues[i][2], 45 + 23, 36 + 40 * (i % 4) + 10);

						drawCardPart(62, 1 + GameCanvas.cardValues[i][3], 45 + 23, 36 + 40 * (i % 4) + 23);
					}
				}
			}

		}

		if (GameCanvas.animating != false) {
			String text;
			GameCanvas.drawText((text = GameCanvas.getText(501)) == null ? "null" : text, 14, false);

		}
		GameEngine.drawHeader();
	}

	/**
	 * One sprite of a card of screen 17. The placeholder art is blank, so the parts that carry
	 * information are also drawn plainly: the value of a digit (actor 62, frame 1 + value), the
	 * outline of a card face (actor 53, frames 3 and 4) and the cursor (actor 53, frame 5).
	 */
	static void drawCardPart(int actor, int frame, int x, int y) {
		GameCanvas.drawSprite(actor, frame, x, y);
		if (actor == 62) {
			GameEngine.drawAlignedText(String.valueOf(frame - 1), x + 3, y - 2, 0x10);
		} else if (frame == 3 || frame == 4) {
			GameCanvas.graphics.setColor(0xFFFFFF);
			GameCanvas.graphics.drawRect(x, y, 36, 36);
		} else if (frame == 5) {
			GameCanvas.graphics.setColor(0xFFF000);
			GameCanvas.graphics.drawRect(x - 2, y - 2, 40, 40);
			GameCanvas.graphics.drawRect(x - 3, y - 3, 42, 42);
		}
	}

	/**
	 * Gregorian rule: divisible by 400, or by 4 but not by 100. 100 gives false, 400 true and 8
	 * true.
	 */
	public static boolean isLeapYear(int year) {
		if ((year % 400 != 0) && ((year % 4 != 0) || (year % 100 == 0))) {
			return false;
		}
		return true;
	}

	/**
	 * Handles input on the profile screen. Tab 0 moves among six slots and a seventh entry, 6; tab
	 * 1 moves a cursor over a 4 by 2 grid plus an extra cell 8 and shows that cell's saved record;
	 * tab 2 turns pages of figures. The focused slot's code switches tabs.
	 */
	public static void updateSelectMenu() {
		if (GameCanvas.redrawRequested) {
			restartMenu();
		}

		String text;
		boolean moved = false;
		int option = GameCanvas.selectedItem;

		switch (GameCanvas.activeTab) {
		default:
			break;
		case 0:
			if (GameCanvas.isKeyJustPressed(2)) {
				// Down from a slot other than 6 only requests a redraw; up from 6 returns to slot
				// 0, then the slot is previewed.
				if (GameCanvas.selectedItem != 6) {
					GameCanvas.redrawRequested = true;
					GameEngine.playSound(15);
				}

			} else if (GameCanvas.isKeyJustPressed(1)) {
				if (GameCanvas.selectedItem == 6) {
					GameEngine.playSound(15);
					GameCanvas.selectedItem = 0;
				}
				GameCanvas.previewSlot(GameCanvas.selectedItem);
			} else if (GameCanvas.isKeyJustPressed(3)) {
				if ((GameCanvas.selectedItem > 0) && (GameCanvas.selectedItem != 6)) {
					GameCanvas.previewSlot(--GameCanvas.selectedItem);
					GameEngine.playSound(15);
				}
			} else if ((GameCanvas.isKeyJustPressed(4)) && (GameCanvas.selectedItem < 5)
					&& (GameCanvas.selectedItem != 6)) {
				GameCanvas.previewSlot(++GameCanvas.selectedItem);
				GameEngine.playSound(15);
			}

			// selectedItem 6 shows text 833, and 0 to 5 show texts 834 to 839.
			if (GameCanvas.selectedItem + 3 == 9) {
				Display2.showMessage((text = GameCanvas.getText(833)) == null ? "null" : text);
			} else {
				Display2.showMessage(
						(text = GameCanvas.getText(834 + GameCanvas.selectedItem)) == null ? "null" : text);
			}
			break;
		case 1:
			if (GameCanvas.isKeyJustPressed(1)) {
				// Cells 0 to 3 form the top row and 4 to 7 the bottom row. Cell 8 lies beyond the
				// bottom row: down from the bottom row goes to 8, and up from 8 goes to 7.
				if (GameCanvas.slotCursor == 8) {
					GameCanvas.slotCursor = 7;
					moved = true;
				} else if ((GameCanvas.slotCursor < 8) && (GameCanvas.slotCursor > 3)) {
					GameCanvas.slotCursor -= 4;
					moved = true;
				}

			} else if (GameCanvas.isKeyJustPressed(2)) {
				if (GameCanvas.slotCursor < 4) {
					GameCanvas.slotCursor += 4;
					moved = true;
				} else if ((GameCanvas.slotCursor >= 4) && (GameCanvas.slotCursor != 8)) {
					GameCanvas.slotCursor = 8;
					moved = true;
				}
			} else if (GameCanvas.isKeyJustPressed(3)) {
				if (GameCanvas.slotCursor % 4 != 0) {
					GameCanvas.slotCursor -= 1;
					moved = true;
				}

			} else if ((GameCanvas.isKeyJustPressed(4)) && (GameCanvas.slotCursor % 4 < 3)
					&& (GameCanvas.slotCursor != 8)) {
				GameCanvas.slotCursor += 1;
				moved = true;
			}

			if ((moved) || (GameCanvas.slotRefresh == 1)) {
				option = GameCanvas.slotCursor;
				GameCanvas.currentSlot = 1;

				// For each cell the save holds a short at 1392 + 2 * cell and bytes at 1408, 1416
				// and 1424 + cell. All four zero means empty and shows text 986; otherwise text
				// 849 + 2 * the last byte shows.
				short b = GameCanvas.readShort(GameCanvas.buffer, 1392 + (option << 1));
				byte beat = GameCanvas.buffer[(1408 + option)];
				byte py1 = GameCanvas.buffer[(1416 + option)];
				byte py2 = GameCanvas.buffer[(1424 + option)];
				if (GameCanvas.slotCursor == 8) {
					// Cell 8 shows the best slot's text, or text 1013 when getBestSlot gives a
					// negative value.
					int slot = Display2.getBestSlot();
					if (slot < 0)
						Display2.showMessage((text = GameCanvas.getText(1013)) == null ? "null" : text);
					else {
						GameEngine.playSound(25);
						Display2.showMessage(
								(text = GameCanvas.getText(849 + (slot << 1))) == null ? "null" : text);
					}
				} else if ((b == 0) && (beat == 0) && (py1 == 0) && (py2 == 0)) {
					Display2.showMessage((text = GameCanvas.getText(986)) == null ? "null" : text);
				} else {
					if (GameCanvas.slotRefresh != 1) {
						GameEngine.playSound(25);
					}
					Display2.showMessage(
							(text = GameCanvas.getText(849 + (py2 << 1))) == null ? "null" : text);
				}

				moved = false;
				GameCanvas.slotRefresh = 0;
			}
			break;
		case 2:
			// The ten figures come five to a page; left and right turn the page.
			if (((GameCanvas.isKeyJustPressed(3)) && (GameCanvas.currentPage > 0))
					|| ((GameCanvas.isKeyJustPressed(4)) && (GameCanvas.currentPage < (GameCanvas.statLabelIds.length - 1) / 5))) {
				GameCanvas.currentPage += GameCanvas.isKeyJustPressed(3) ? -1 : 1;
				GameEngine.playSound(15);
			}
			break;
		}

		if ((GameCanvas.isKeyJustPressed(11)) || (GameCanvas.isKeyJustPressed(5)) || (moved)) {
			if (GameCanvas.currentSlot >= 0) {

				if ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) == 0) {
					if (GameCanvas.activeTab != 0) {
						GameCanvas.activeTab = 0;
						GameCanvas.currentSlot = 0;
						GameEngine.setRowsVisible(true);

						GameCanvas.selectedItem = 6;
						option = 6;

						Display2.showMessage((text = GameCanvas.getText(833)) == null ? "null" : text);
						GameCanvas.blinkTicks = 0;
						GameCanvas.highlightedItem = -1;
						GameCanvas.previewSlot(6);
						GameCanvas.phase = -1;
						GameEngine.playSound(25);
					}

					GameCanvas.highlightedItem = option;
				} else if ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) == 1) {
					if (GameCanvas.activeTab != 1) {

						GameCanvas.activeTab = 1;
						GameCanvas.currentSlot = 1;
						GameEngine.setRowsVisible(false);
						option = -1;
						GameCanvas.selectedItem = -1;
						GameCanvas.barIndex = 0;

						Display2.showMessage((text = GameCanvas.getText(833)) == null ? "null" : text);
						GameCanvas.blinkTicks = 0;
						GameCanvas.highlightedItem = -1;
						GameCanvas.phase = -1;
						GameEngine.playSound(25);
					}

					GameCanvas.highlightedItem = option;
				} else if ((GameCanvas.itemFlags[GameCanvas.currentSlot] & 0xFFFFFFF) == 2) {
					if (GameCanvas.activeTab != 2) {

						GameCanvas.activeTab = 2;
						GameCanvas.currentSlot = 2;
						GameEngine.setRowsVisible(false);
						option = -1;
						GameCanvas.selectedItem = -1;
						GameCanvas.barIndex = 0;
						GameCanvas.currentPage = 0;

						Display2.showMessage((text = GameCanvas.getText(833)) == null ? "null" : text);
						GameCanvas.blinkTicks = 0;
						GameCanvas.phase = -1;
						GameCanvas.highlightedItem = -1;
						GameEngine.playSound(25);
					}

				}

				// In tab 1 selectedItem follows option without a preview; elsewhere a changed
				// option previews the slot and restarts barIndex.
				if (GameCanvas.currentSlot == 1) {
					GameCanvas.selectedItem = option;

				} else if (option != GameCanvas.selectedItem) {
					GameCanvas.selectedItem = option;
					GameCanvas.previewSlot(option);
					GameCanvas.barIndex = 0;
					GameEngine.playSound(25);
				}

			}

		}

		GameCanvas.update(true, 20);
		GameEngine.advanceLayout(20, GameCanvas.frameMs);

		// Releasing key 19 goes to screen 90.
		if (GameCanvas.isKeyReleased(19)) {
			GameEngine.queueSetScreen(90);
			GameCanvas.levelState2 = 0;
		}
	}

	/**
	 * targetTime is levelData[level][0] seconds plus 20 ms per level, counted from 66 for levels
	 * above 65 and from 0 below: level 70 with 2 gives 2080, and level 10 with 3 gives 3200.
	 */
	public static void setupStopWatch(int reqLevel) {
		GameCanvas.targetTime = GameCanvas.levelData[reqLevel][0] * 1000
				+ (reqLevel > 65 ? (reqLevel - 66) * 20 : reqLevel * 20);
		// The round always starts with 6000 ms on the clock.
		GameCanvas.roundTime = 6000;
		GameCanvas.stopTime = 0;
		GameCanvas.showHint = true;
		GameCanvas.hasStopped = false;
		GameCanvas.stopLocked = false;
		GameCanvas.levelState = 1;
		GameCanvas.startTime = 0L;
		restartMenu();
	}

	/**
	 * Returns the day of the month, 1 to 31, in the default time zone.
	 */
	public static int getDayOfMonth() {
		return Calendar.getInstance(TimeZone.getDefault()).get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Runs the lane round: the runner moves between lanePositions, obstacles from particlePool
	 * move by enemySpeed each frame, any overlap loses, and clearing waveCount waves wins.
	 */
	public static void updateLaneRunner() {
		if ((GameCanvas.findFirstPressed() != -1)) {
			GameCanvas.clipLevel = 2;
		}
		if (GameCanvas.lastLevelState != GameCanvas.levelState) {

			GameCanvas.lastLevelState = GameCanvas.levelState;
			GameCanvas.clipLevel = 2;
		}
		if (GameCanvas.redrawRequested) {
			restartMenu();
		}

		if (GameCanvas.needsReset) {
			Display2.resetState();
			GameEngine.setupRace();

			GameCanvas.needsReset = false;
		}
		if (checkTimeout())
			GameEngine.queuePushScreen(10);
		Display2.addElapsed();
		GameCanvas.playerRunner.advance();

		GameCanvas.particlePool.updateAll();

		boolean hit;

		hit = false;
		// Lane changes stop at both ends without wrapping, and the runner's x is set again even
		// when clamped.
		if ((GameCanvas.isKeyJustPressed(12)) || (GameCanvas.isKeyJustPressed(4)) || (GameCanvas.isKeyJustPressed(10))
				|| (GameCanvas.isKeyJustPressed(3))) {
			if ((GameCanvas.isKeyJustPressed(12)) || (GameCanvas.isKeyJustPressed(4))) {
				++GameCanvas.laneIndex;
				if (GameCanvas.laneIndex >= GameCanvas.lanePositions.length)
					GameCanvas.laneIndex = (GameCanvas.lanePositions.length - 1);
			} else if ((GameCanvas.isKeyJustPressed(10)) || (GameCanvas.isKeyJustPressed(3))) {
				--GameCanvas.laneIndex;
				if (GameCanvas.laneIndex < 0)
					GameCanvas.laneIndex = 0;
			}

			GameCanvas.playerRunner.setX(GameCanvas.lanePositions[GameCanvas.laneIndex]);

		}

		if ((GameCanvas.isKeyHeld(12)) || (GameCanvas.isKeyHeld(4)) || (GameCanvas.isKeyHeld(10))
				|| (GameCanvas.isKeyHeld(3))) {
			GameCanvas.inputSeen = true;

		}

		// Bounds from actor 58 are relative to the sprite, so adding x and y gives screen
		// rectangles as [x, y, w, h].
		GameCanvas.actors[58].getBounds(GameCanvas.playerRunner.animation, GameCanvas.playerRunner.frame, 0,
				GameCanvas.playerRect, 0, true);
		GameCanvas.playerRect[0] += GameCanvas.playerRunner.x;
		GameCanvas.playerRect[1] += GameCanvas.playerRunner.y;
		int count = 0;
		for (int i = 0; i < GameCanvas.particlePool.activeItems.size(); ++i) {

			// Each obstacle moves before its box is taken, so the test uses this frame's position.
			GameCanvas.particlePool.getActive(i).addToY(GameCanvas.enemySpeed);

			if (GameCanvas.particlePool.getActive(i).isOffscreen())
				++count;

			GameCanvas.actors[58].getBounds(GameCanvas.particlePool.getActive(i).animation,
					GameCanvas.particlePool.getActive(i).frame, 0, GameCanvas.enemyRects[i], 0, true);

			GameCanvas.enemyRects[i][0] += GameCanvas.particlePool.getActive(i).x;
			GameCanvas.enemyRects[i][1] += GameCanvas.particlePool.getActive(i).y;

			int[] rectEnemy = GameCanvas.enemyRects[i];

			int[] rectPlayer = GameCanvas.playerRect;

			// Overlap is strict on three edges but inclusive at the player's bottom, so an
			// obstacle touching the player's bottom edge counts as a hit.
			hit = (rectPlayer[0] < rectEnemy[0] + rectEnemy[2]) && (rectPlayer[0] + rectPlayer[2] > rectEnemy[0])
					&& (rectPlayer[1] < rectEnemy[1] + rectEnemy[3])
					&& (rectPlayer[1] + rectPlayer[3] >= rectEnemy[1]);

			if (hit) {
				GameCanvas.answerResult = -1;
			}

		}

		// A wave is over once waveSize obstacles are off screen. The next wave puts every active
		// obstacle back at spawnX and spawnY, cycling through those arrays by index.
		if (count >= GameCanvas.waveSize) {

			++GameCanvas.waveIndex;
			if (GameCanvas.waveIndex >= GameCanvas.waveCount) {
				GameCanvas.answerResult = 1;
			} else {
				Display2.resetWave();
				for (int i = 0; i < GameCanvas.particlePool.activeItems.size(); ++i)
					GameCanvas.particlePool.getActive(i).setPosition(
							(GameCanvas.spawnX[(i % GameCanvas.spawnX.length)]),
							GameCanvas.spawnY[(i % GameCanvas.spawnY.length)]);
			}

		}

		// resultType is 2 for a win and 3 for a loss, and resultTicks and inputSeen start fresh.
		if ((GameCanvas.answerResult == 1) || (GameCanvas.answerResult == -1)) {

			GameEngine.queuePushScreen(9);
			GameCanvas.resultType = ((GameCanvas.answerResult == 1) ? 2 : 3);
			GameCanvas.resultTicks = 0;
			GameCanvas.inputSeen = false;
		}
	}

	public static void setupEquation() {

		GameCanvas.selection = 0;
		// Level bands at 33 and 66 give difficulty 0, 1 and 2, which selects the three weight
		// lists passed to generateCombination.
		if (GameCanvas.level < 33)
			GameCanvas.difficulty = 0;

		else if (GameCanvas.level < 66)
			GameCanvas.difficulty = 1;

		else {
			GameCanvas.difficulty = 2;
		}

		GameCanvas.randomRange(0, 10);

		GameCanvas.phase = 0;
		GameCanvas.subPhase = 0;

		GameCanvas.equation = new int[7];

		if (GameCanvas.difficulty == 0) {
			GameEngine.generateCombination(new int[] { 0, 25, 1, 25 }, new int[] { 0, 85, 1, 5, 2, 5, 3, 5 },
					new int[] { 4, 100 });

		} else if (GameCanvas.difficulty == 1) {
			GameEngine.generateCombination(new int[] { 0, 50, 1, 25, 2, 25 }, new int[] { 0, 55, 1, 15, 2, 15, 3, 15 },
					new int[] { 0, 20, 1, 20, 2, 20, 4, 20 });

		} else {
			GameEngine.generateCombination(new int[] { 0, 25, 1, 25, 2, 25, 3, 25 }, new int[] { 0, 30, 1, 30, 2, 30, 3, 30 },
					new int[] { 0, 20, 1, 20, 2, 20, 3, 20, 4, 20 });
		}

		GameCanvas.startTime = 0L;
	}

	/**
	 * Deals cards where only answerIndex sums to 10: three values below level 66, four from 66 up.
	 * Other cards are redrawn until their sum is not 10, and in the second pass until they also
	 * differ from the card before.
	 */
	public static void setupCards() {
		GameCanvas.selection = 0;
		GameCanvas.pickedCard = -1;
		// Card count is 4 for levels 0 to 32, 6 for 33 to 65 and 7 from 66 up.
		GameCanvas.cardCount = (GameCanvas.level < 66 ? 4 + (GameCanvas.level / 33 << 1) : 7);
		// cardTop is a quarter of 310 - 80 per band, less 30, so level 10 gives 47; levels 33 to
		// 65 override it with 35 and spacing 41.
		GameCanvas.cardTop = ((310 - 80 * (GameCanvas.level / 33)) * 6 / 24 - 30);
		if ((GameCanvas.level < 66) && (GameCanvas.level >= 33)) {

			GameCanvas.cardTop = 35;
			GameCanvas.cardSpacing = 41;

		}

		if (GameCanvas.level < 66)
			GameCanvas.cardValues = new int[GameCanvas.cardCount][3];
		else {

			GameCanvas.cardValues = new int[GameCanvas.cardCount][4];
		}
		GameCanvas.answerIndex = GameCanvas.randomRange(0, GameCanvas.cardCount);
		GameCanvas.colorPattern = GameCanvas.randomRange(0, 3);
		GameCanvas.primaryColor = GameCanvas.randomRange(0, 3);
		do {
			GameCanvas.secondaryColor = GameCanvas.randomRange(0, 3);
		} while (GameCanvas.primaryColor == GameCanvas.secondaryColor);
		if (GameCanvas.level < 66) {
			// The answer draws two values whose sum is below 10, and the third makes the sum
			// exactly 10.
			GameCanvas.cardValues[GameCanvas.answerIndex][0] = GameCanvas.randomRange(1, 7);
			do {
				GameCanvas.cardValues[GameCanvas.answerIndex][1] = GameCanvas.randomRange(1, 10);
			} while (GameCanvas.cardValues[GameCanvas.answerIndex][0]
					+ GameCanvas.cardValues[GameCanvas.answerIndex][1] >= 10);

			GameCanvas.cardValues[GameCanvas.answerIndex][2] = (10 - GameCanvas.cardValues[GameCanvas.answerIndex][0]
					- GameCanvas.cardValues[GameCanvas.answerIndex][1]);
			for (int i = 0; i < GameCanvas.cardCount; i++) {
				if (i != GameCanvas.answerIndex) {
					GameCanvas.cardValues[i][0] = GameCanvas.randomRange(1, 7);
					do {
						GameCanvas.cardValues[i][1] = GameCanvas.randomRange(1, 8);

						GameCanvas.cardValues[i][2] = GameCanvas.randomRange(1, 10);
					} while ((GameCanvas.cardValues[i][0] + GameCanvas.cardValues[i][1]
							+ GameCanvas.cardValues[i][2] == 10)
							|| ((GameCanvas.cardValues[i][0] == GameCanvas.cardValues[i][1])
									&& (GameCanvas.cardValues[i][0] == GameCanvas.cardValues[i][2])));
				}
			}

			// The second pass redraws non-answer cards from card 1 on, so each differs from the
			// card before and still does not sum to 10; card 0 keeps its first-pass values when it
			// is not the answer.
			for (int i = 1; i < GameCanvas.cardCount; i++) {
				if (i != GameCanvas.answerIndex) {
					GameCanvas.cardValues[i][0] = GameCanvas.randomRange(1, 6);
					do {
						GameCanvas.cardValues[i][1] = GameCanvas.randomRange(1, 8);

						GameCanvas.cardValues[i][2] = GameCanvas.randomRange(0, 10);
					} while ((GameCanvas.cardValues[i][0] == GameCanvas.cardValues[(i - 1)][0])
							&& (GameCanvas.cardValues[i][1] == GameCanvas.cardValues[(i - 1)][1])
							&& (GameCanvas.cardValues[i][2] == GameCanvas.cardValues[(i - 1)][2])
							|| (GameCanvas.cardValues[i][0] + GameCanvas.cardValues[i][1]
									+ GameCanvas.cardValues[i][2] == 10));
				}

			}

		} else {

			GameCanvas.cardSpacing = 40;
			GameCanvas.cardValues[GameCanvas.answerIndex][0] = GameCanvas.randomRange(1, 6);
			do {
				GameCanvas.cardValues[GameCanvas.answerIndex][1] = GameCanvas.randomRange(1, 7);

				GameCanvas.cardValues[GameCanvas.answerIndex][2] = GameCanvas.randomRange(1, 7);
			} while (GameCanvas.cardValues[GameCanvas.answerIndex][0] + GameCanvas.cardValues[GameCanvas.answerIndex][1]
					+ GameCanvas.cardValues[GameCanvas.answerIndex][2] >= 10);

			// For four values, three are drawn with a sum below 10 and the fourth makes the sum
			// 10.
			GameCanvas.cardValues[GameCanvas.answerIndex][3] = (10 - GameCanvas.cardValues[GameCanvas.answerIndex][0]
					- GameCanvas.cardValues[GameCanvas.answerIndex][1]
					- GameCanvas.cardValues[GameCanvas.answerIndex][2]);
			for (int i = 0; i < GameCanvas.cardCount; i++) {
				if (i != GameCanvas.answerIndex) {
					do {
						GameCanvas.cardValues[i][0] = GameCanvas.randomRange(0, 6);

						GameCanvas.cardValues[i][1] = GameCanvas.randomRange(3, 8);

						GameCanvas.cardValues[i][2] = GameCanvas.randomRange(1, 5);

						GameCanvas.cardValues[i][3] = GameCanvas.randomRange(1, 5);
					} while ((GameCanvas.cardValues[i][0] + GameCanvas.cardValues[i][1] + GameCanvas.cardValues[i][2]
							+ GameCanvas.cardValues[i][3] == 10)
							|| ((GameCanvas.cardValues[i][0] == GameCanvas.cardValues[i][1])
									&& (GameCanvas.cardValues[i][0] == GameCanvas.cardValues[i][2])
									&& (GameCanvas.cardValues[i][0] == GameCanvas.cardValues[i][3])));
				}

			}

			for (int i = 1; i < GameCanvas.cardCount; i++) {
				if (i != GameCanvas.answerIndex) {
					do {
						GameCanvas.cardValues[i][0] = GameCanvas.randomRange(0, 6);

						GameCanvas.cardValues[i][1] = GameCanvas.randomRange(3, 8);

						GameCanvas.cardValues[i][2] = GameCanvas.randomRange(1, 6);

						GameCanvas.cardValues[i][3] = GameCanvas.randomRange(1, 6);
					} while ((GameCanvas.cardValues[i][0] == GameCanvas.cardValues[(i - 1)][0])
							&& (GameCanvas.cardValues[i][1] == GameCanvas.cardValues[(i - 1)][1])
							&& (GameCanvas.cardValues[i][2] == GameCanvas.cardValues[(i - 1)][2])
							&& (GameCanvas.cardValues[i][3] == GameCanvas.cardValues[(i - 1)][3])
							|| (GameCanvas.cardValues[i][0] + GameCanvas.cardValues[i][1] + GameCanvas.cardValues[i][2]
									+ GameCanvas.cardValues[i][3] == 10));
				}

			}

		}

		GameCanvas.levelState = 1;
		GameCanvas.startTime = 0L;
		returnToMenu();
	}

	/**
	 * Loads one kind of resource by type: 7 level or bonus data, 12 the layout scripts 0 to 22
	 * except 14, 2 texts, 1 language, 14 a round actor, 9 a sound clip, 0 an actor whose options
	 * depend on id, and 13 the reward table.
	 */
	public static void loadResource(int type, int id) {
		switch (type) {
		default:
			break;
		case 7:
			Display2.openArchive("/3");
			if (id == 1)
				GameCanvas.bonusData = ((int[][]) GameCanvas.loadData(id));

			else
				GameCanvas.levelData = ((int[][]) GameCanvas.loadData(id));

			GameCanvas.finishLoading();
			GameCanvas.loadStep = -1;
			break;
		case 12:
			// All 23 layout slots and 30 layer slots are cleared, and the per-layout tables
			// dropped, before the scripts are read.
			GameCanvas.layoutRecords = new short[23][][];
			GameCanvas.layoutTemplates = new short[23][][];
			for (int i = 0; i < 23; i++) {
				GameCanvas.layoutRecords[i] = null;
				GameCanvas.layoutTemplates[i] = null;
			}

			GameCanvas.layerActors = new Actor[30];
			GameCanvas.layerLoaded = new boolean[30];
			for (int i = 0; i < 30; i++) {
				GameCanvas.layerActors[i] = null;
				GameCanvas.layerLoaded[i] = false;
			}

			GameCanvas.layerImages = null;
			GameCanvas.layerFlags = null;
			GameCanvas.overlayData = null;
			GameCanvas.tabAnimations = null;
			GameCanvas.extraFrames = null;
			GameCanvas.eventBuffer = new short[700];
			GameCanvas.eventsReady = false;
			Display2.openArchive("/6");
			GameEngine.loadLayoutScript(0, false);
			GameEngine.loadLayoutScript(1, false);
			GameEngine.loadLayoutScript(2, false);
			GameEngine.loadLayoutScript(3, false);
			GameEngine.loadLayoutScript(4, false);
			GameEngine.loadLayoutScript(5, false);
			GameEngine.loadLayoutScript(6, false);
			GameEngine.loadLayoutScript(7, false);
			GameEngine.loadLayoutScript(8, false);
			GameEngine.loadLayoutScript(9, false);
			GameEngine.loadLayoutScript(10, false);
			GameEngine.loadLayoutScript(11, false);
			GameEngine.loadLayoutScript(12, false);
			GameEngine.loadLayoutScript(13, false);
			GameEngine.loadLayoutScript(15, false);
			GameEngine.loadLayoutScript(16, false);
			GameEngine.loadLayoutScript(17, false);
			GameEngine.loadLayoutScript(18, false);
			GameEngine.loadLayoutScript(19, false);
			GameEngine.loadLayoutScript(20, false);
			GameEngine.loadLayoutScript(21, false);
			GameEngine.loadLayoutScript(22, false);
			GameCanvas.finishLoading();
			GameCanvas.loadStep = -1;
			break;
		case 2:
			GameCanvas.loadTextResource("/4");
			break;
		case 1: {
			String name = "/EN";
			if (id == 0)
				GameCanvas.loadLanguage(name, id);

			else
				GameCanvas.loadLanguagePart(name, id);
			break;
		}
		case 14:
			Display2.openArchive("/8");
			if (id == 2)
				GameCanvas.actors[(id + 46)] = GameCanvas.loadActor(id, -1, false, false);

			else
				GameCanvas.actors[(id + 46)] = GameCanvas.loadActor(id, -1, true, true);
			break;
		case 9:
			Display2.openArchive("/1");
			GameEngine.loadClipIfAbsent(id);
			GameCanvas.finishLoading();
			GameCanvas.loadStep = -1;
			break;
		case 0:
			// An actor already loaded is kept, and no archive is opened.
			if (GameCanvas.actors[id] != null) {
				return;
			}
			Display2.openArchive("/2");
			// Outside gameStarted 3, ids above 1 other than 9, 10, 11, 12, 15 and 27 take this
			// branch table; the later branches cover those ids and every id while gameStarted is
			// 3.
			if ((GameCanvas.gameStarted != 3) && (id > 1) && (id != 9) && (id != 10) && (id != 11) && (id != 12)
					&& (id != 15) && (id != 27)) {
				if ((id >= 28) && (id < 46)) {
					GameCanvas.actors[id] = GameCanvas.loadActor(id, -1, true, true);

				} else if (((id >= 1) && (id < 11)) || (id == 23)) {
					GameCanvas.actors[id] = GameCanvas.loadActor(id, 1, true, false);

				} else if (id == 26) {
					GameCanvas.actors[id] = GameCanvas.loadActor(id, -1, true, true);

				} else if (id == 36) {
					if (GameCanvas.gameMode == 1)
						GameCanvas.actors[id] = GameCanvas.loadActor(id, -1, true, true);
					else {
						// Outside mode 1, actor 36's second argument is 1 << subStep, so subStep 2
						// gives 4.
						GameCanvas.actors[id] = GameCanvas.loadActor(id, 1 << GameCanvas.subStep, true, true);
					}

				} else if (((id >= 16) && (id <= 22)) || (id == 25) || (id == 21)) {
					GameCanvas.actors[id] = GameCanvas.loadActor(id, -1, true, true);
				} else if ((id != 24) && (id == 37)) {
					GameCanvas.actors[id] = GameCanvas.loadActor(id, -1, true, true);
				} else
					GameCanvas.actors[id] = GameCanvas.loadActor(id, 1, true, true);
			} else if ((id == 9) || (id == 10)) {
				if (id == 10) {
					GameCanvas.actors[id] = GameCanvas.loadActor(id, 1, true, false);
				} else {
					GameCanvas.actors[id] = GameCanvas.loadActor(id, -1, true, true);
				}
				if (id == 10)
					GameCanvas.logoAnimation = new Animation(GameCanvas.actors[10], 0, 0);
			} else if ((id == 45) || (id == 44)) {
				GameCanvas.actors[id] = GameCanvas.loadActor(id, 1, true, true);
			} else if (id == 12) {
				GameCanvas.actors[id] = GameCanvas.loadActor(id, -1, true, true);
			} else if (id <= 1) {
				if (id <= 0) {
					GameCanvas.actors[id] = GameCanvas.loadActor(id, -1, true, true);

				} else
					GameCanvas.actors[id] = GameCanvas.loadActor(id, 1, true, false);
			} else if ((id == 11) || (id == 23)) {
				if (id == 11) {
					GameCanvas.actors[id] = GameCanvas.loadActor(id, -1, true, true);
				} else {
					GameCanvas.actors[id] = GameCanvas.loadActor(id, 1, true, false);
				}
			} else if (id == 30) {
				if (GameCanvas.gameStarted == 3) {
					GameCanvas.actors[id] = GameCanvas.loadActor(id, 1, true, false);
				} else {
					GameCanvas.actors[id] = GameCanvas.loadActor(id, -1, true, true);
				}
			} else if ((id == 26) || (id == 27)) {
				GameCanvas.actors[id] = GameCanvas.loadActor(id, -1, true, true);
			} else if (id == 36) {
				if (GameCanvas.gameMode == 1)
					GameCanvas.actors[id] = GameCanvas.loadActor(id, -1, true, true);
				else {
					GameCanvas.actors[id] = GameCanvas.loadActor(id, 1 << GameCanvas.subStep, true, true);
				}

			} else {
				GameCanvas.actors[id] = GameCanvas.loadActor(id, -1, true, true);
			}
			// Actor 0 also gets a palette from entry 0 of archive /9.
			if (id == 0) {
				Display2.openArchive("/9");
				short[] flipSetup = (short[]) GameCanvas.loadData(0);
				if (GameCanvas.actors[0] != null) {
					GameCanvas.actors[0].setPalette(flipSetup);
				}
			}
			break;
		case 13: {
			Display2.openArchive("/7");
			byte[] data = GameCanvas.loadEntry(0);
			GameCanvas.rewardTable = null;
			GameCanvas.rewardTable = new int[1200];
			int i = 0;
			int k = 0;
			// each record is 30 bytes and fills 12 ints of the reward table
			while (i < data.length) {
				// Going by the reads, each record is 1 skipped byte, the code as an unsigned
				// short, 4 skipped bytes, 1 skipped byte, one byte, then ten shorts, 29 bytes in
				// all. Fields 0, 7 and 8 are masked to unsigned; the table has room for 100
				// records.
				i++;
				GameCanvas.rewardTable[k] = (GameCanvas.readShort(data, i) & 0xFFFF);
				i += 2;
				i += 4;
				i++;
				GameCanvas.rewardTable[(k + 1)] = GameCanvas.readByte(data, i);
				i++;
				GameCanvas.rewardTable[(k + 2)] = GameCanvas.readShort(data, i);
				i += 2;
				GameCanvas.rewardTable[(k + 3)] = GameCanvas.readShort(data, i);
				i += 2;
				GameCanvas.rewardTable[(k + 4)] = GameCanvas.readShort(data, i);
				i += 2;
				GameCanvas.rewardTable[(k + 5)] = GameCanvas.readShort(data, i);
				i += 2;
				GameCanvas.rewardTable[(k + 6)] = GameCanvas.readShort(data, i);
				i += 2;
				GameCanvas.rewardTable[(k + 7)] = (GameCanvas.readShort(data, i) & 0xFFFF);
				i += 2;
				GameCanvas.rewardTable[(k + 8)] = (GameCanvas.readShort(data, i) & 0xFFFF);
				i += 2;
				GameCanvas.rewardTable[(k + 9)] = GameCanvas.readShort(data, i);
				i += 2;
				GameCanvas.rewardTable[(k + 10)] = GameCanvas.readShort(data, i);
				i += 2;
				GameCanvas.rewardTable[(k + 11)] = GameCanvas.readShort(data, i);
				i += 2;

				// rewardCount grows by one per record from whatever value it held before this
				// load.
				GameCanvas.rewardCount += 1;
				k += 12;
			}

			GameCanvas.rewardTimes = new int[40];
			GameCanvas.rewardOrder = new int[40];
			break;
		}
		}
	}

	/**
	 * Has the same effects as returnToMenuLater: full redraw, sprite set 0/45 released while
	 * animating, soft keys 25, and the request cleared.
	 */
	private static void restartMenu() {
		GameCanvas.clipLevel = 2;
		if (GameCanvas.animating != false) {
			GameEngine.releaseSprite(0, 45);
		}

		GameEngine.setSoftKeys(25, -1);
		GameCanvas.redrawRequested = false;
	}

	/**
	 * Formats milliseconds as hours, minutes and seconds, each padded to two digits. Hours do not
	 * wrap, so 3725000 gives 01:02:05 and 100 hours give 100:00:00.
	 */
	public static String formatTime(long a) {
		a /= 1000L;
		long seconds = a % 60L;

		a /= 60L;
		long minutes = a % 60L;

		a /= 60L;

		return new StringBuffer().append("").append(a < 10L ? "0" : "").append(a).append(":")
				.append(minutes < 10L ? "0" : "").append(minutes).append(":")
				.append(seconds < 10L ? "0" : "").append(seconds).toString();
	}

	/**
	 * Returns the next script byte as 0 to 255 and advances scriptPos.
	 */
	public static int readByte() {
		return GameCanvas.scriptBytes[GameCanvas.scriptPos++] & 0xFF;
	}

	/**
	 * Modes 2 and 3 give 7 and set subStep to 2, mode 5 gives 8, and other modes give levelGroup,
	 * which subStep also takes.
	 */
	public static int getDifficultyIndex() {
		GameCanvas.subStep = GameCanvas.levelGroup;
		boolean bonus = GameCanvas.gameMode == 5;
		if ((GameCanvas.gameMode == 2) || (GameCanvas.gameMode == 3)) {

			GameCanvas.subStep = 2;
			return 7;
		}

		if (bonus)
			return 8;

		return GameCanvas.levelGroup;
	}

	/**
	 * weightTotals holds running sums, and the first total not below r picks the value. Totals 30,
	 * 50, 100 with r 40 pick weightValues[1]; r 30 picks index 0. With no weights it returns 0.
	 */
	public static int pickWeightedIndex() {
		if (GameCanvas.weightCount == 0) {
			return 0;
		}
		int r = GameCanvas.randomRange(0, GameCanvas.weightTotals[(GameCanvas.weightCount - 1)]);

		int i = 0;
		while (r > GameCanvas.weightTotals[i]) {
			i++;
		}

		return GameCanvas.weightValues[i];
	}

	public static void clipFullScreen() {
		GameCanvas.graphics.setClip(0, 0, 128, 160);
	}

	/**
	 * Draws the line plus copies shifted one pixel up, down, left and right, and two pixels as
	 * well when thicker is set: 5 or 9 lines.
	 */
	public static void drawThickLine(int aX, int aY, int bX, int bY, boolean thicker) {
		GameCanvas.drawLine(GameCanvas.graphics, aX, aY, bX, bY);
		GameCanvas.drawLine(GameCanvas.graphics, aX - 1, aY, bX - 1, bY);
		GameCanvas.drawLine(GameCanvas.graphics, aX + 1, aY, bX + 1, bY);
		GameCanvas.drawLine(GameCanvas.graphics, aX, aY - 1, bX, bY - 1);
		GameCanvas.drawLine(GameCanvas.graphics, aX, aY + 1, bX, bY + 1);

		if (thicker) {
			GameCanvas.drawLine(GameCanvas.graphics, aX - 2, aY, bX - 2, bY);

			GameCanvas.drawLine(GameCanvas.graphics, aX + 2, aY, bX + 2, bY);

			GameCanvas.drawLine(GameCanvas.graphics, aX, aY - 2, bX, bY - 2);

			GameCanvas.drawLine(GameCanvas.graphics, aX, aY + 2, bX, bY + 2);
		}
	}

	/**
	 * Draws the grid memory round. Cells sit in rows of boomDiv; unlit cells are drawn dim before
	 * the header and lit cells after it with a cycling frame. In state 1 the marked cell gets a
	 * frame.
	 */
	public static void renderItemGrid() {

		// Columns per row are 3 plus one per 33 levels, so level 40 gives 4.
		int boomDiv = 3 + GameCanvas.level / 33;
		if (GameCanvas.clipLevel <= 0) {

			GameEngine.drawHeader();
			GameCanvas.graphics.setClip(0, 15, 128, 160);
		}
		GameEngine.drawGroupIcon();
		Display2.drawGameBackground();
		if (GameCanvas.animating != false) {

			GameCanvas.drawSprite(60, GameCanvas.level / 33, GameCanvas.bannerX, GameCanvas.bannerY);
			if (GameCanvas.levelState == 0) {
				for (int i = 0; i < GameCanvas.cellCount; i++) {

					if (GameCanvas.firstPattern[i] != 1) {
						// The frame base is 3 plus 11 per band, so each band uses its own run of
						// 11 frames.
						GameCanvas.drawSprite(60, 3 + GameCanvas.level / 33 * 11,
								GameCanvas.gridX + GameCanvas.columnStep * (i % boomDiv),
								GameCanvas.gridY + GameCanvas.rowStep * (i / boomDiv));
						fillGridCell(i, boomDiv, 0x404040);

					}

				}

			} else if (GameCanvas.levelState == 1) {
				for (int i = 0; i < GameCanvas.cellCount; i++) {

					if (GameCanvas.secondPattern[i] != 1) {
						GameCanvas.drawSprite(60, 3 + GameCanvas.level / 33 * 11,
								GameCanvas.gridX + GameCanvas.columnStep * (i % boomDiv),
								GameCanvas.gridY + GameCanvas.rowStep * (i / boomDiv));
						fillGridCell(i, boomDiv, 0x404040);

					}

				}

			}

		}

		// Unlit cells are drawn before this header and lit cells after it, so where they overlap,
		// lit cells cover the header.
		GameEngine.drawHeader();
		if (GameCanvas.animating != false) {
			String text;
			if (GameCanvas.levelState == 0)
				GameCanvas.drawText((text = GameCanvas.getText(507)) == null ? "null" : text, 14, false);

			else if (GameCanvas.levelState == 1) {
				GameCanvas.drawText((text = GameCanvas.getText(508)) == null ? "null" : text, 14, false);
			}

			if (GameCanvas.levelState == 0) {

				for (int i = 0; i < GameCanvas.cellCount; i++) {

					if (GameCanvas.firstPattern[i] == 1) {
						// In state 0 each lit cell's frame is offset from blinkFrame by its index,
						// so the lit cells cycle out of step. In state 1 they all use
						// patternCursor, the blinkFrame when a cell was last lit.
						GameCanvas.drawSprite(60,
								4 + Math.abs(GameCanvas.blinkFrame - i) % 10 + GameCanvas.level / 33 * 11,
								GameCanvas.gridX + GameCanvas.columnStep * (i % boomDiv),
								GameCanvas.gridY + GameCanvas.rowStep * (i / boomDiv));
						fillGridCell(i, boomDiv, 0xFFE000);

					}

				}

			} else if (GameCanvas.levelState == 1) {

				for (int i = 0; i < GameCanvas.cellCount; i++) {

					if (GameCanvas.secondPattern[i] == 1) {
						GameCanvas.drawSprite(60,
								4 + Math.abs(GameCanvas.blinkFrame - GameCanvas.patternCursor) % 10
										+ GameCanvas.level / 33 * 11,
								GameCanvas.gridX + GameCanvas.columnStep * (i % boomDiv),
								GameCanvas.gridY + GameCanvas.rowStep * (i / boomDiv));
						fillGridCell(i, boomDiv, 0xFFE000);

					}

				}
				Display2.drawFrame(1, 19, 3L, GameCanvas.gridX + GameCanvas.markedCell % boomDiv * GameCanvas.columnStep + 7,
						GameCanvas.gridY + GameCanvas.rowStep * (GameCanvas.markedCell / boomDiv) + 10);
				GameCanvas.graphics.setColor(0xFFFFFF);
				GameCanvas.graphics.drawRect(GameCanvas.gridX + GameCanvas.markedCell % boomDiv * GameCanvas.columnStep - 1,
						GameCanvas.gridY + GameCanvas.rowStep * (GameCanvas.markedCell / boomDiv) - 1, GameCanvas.columnStep - 1,
						GameCanvas.rowStep - 1);
			}

		}
	}

	/** Fills grid cell i, cols to a row, in color: the cell sprites are blank placeholders. */
	private static void fillGridCell(int i, int cols, int color) {
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.fillRect(GameCanvas.gridX + GameCanvas.columnStep * (i % cols),
				GameCanvas.gridY + GameCanvas.rowStep * (i / cols), GameCanvas.columnStep - 2, GameCanvas.rowStep - 2);
	}

	/**
	 * Grid memory round. In state 0 the lit cells of firstPattern show for timeLimit ms. In state 1
	 * the player moves markedCell with the arrows or 2/4/6/8 and lights it in secondPattern with 5.
	 * Lighting a cell that was not lit loses; lighting every lit cell wins.
	 */
	public static void updatePatternRecall() {
		if (GameCanvas.findFirstPressed() != -1) {
			GameCanvas.clipLevel = 2;
		}

		if (GameCanvas.lastLevelState != GameCanvas.levelState) {
			GameCanvas.lastLevelState = GameCanvas.levelState;
			GameCanvas.clipLevel = 2;
		}

		if (GameCanvas.redrawRequested) {
			restartMenu();
		}

		if (GameCanvas.needsReset) {
			Display2.resetState();
			GameEngine.initGrid(GameCanvas.level);
			GameCanvas.needsReset = false;
		}

		decayTimers();
		GameCanvas.blinkFrame++;
		// cols must equal renderItemGrid's boomDiv so moves match the drawn grid.
		int cols = 3 + GameCanvas.level / 33;
		if (GameCanvas.levelState == 0) {
			GameCanvas.patternTicks += GameCanvas.frameMs;
			if (GameCanvas.patternTicks >= GameCanvas.timeLimit) {
				GameCanvas.levelState = 1;
			}
		} else if (GameCanvas.levelState == 1) {
			Display2.addElapsed();
			// Moves stop at the grid edges: left and right stay within the row, and up and down
			// stay within cellCount.
			if (GameCanvas.answerResult != 0) {
				GameEngine.queuePushScreen(9);
			} else if ((GameCanvas.isKeyJustPressed(3) || GameCanvas.isKeyJustPressed(10))
					&& GameCanvas.markedCell % cols > 0) {
				GameEngine.playSound(15);
				GameCanvas.markedCell--;
			} else if ((GameCanvas.isKeyJustPressed(4) || GameCanvas.isKeyJustPressed(12))
					&& GameCanvas.markedCell % cols < cols - 1) {
				GameEngine.playSound(15);
				GameCanvas.markedCell++;
			} else if ((GameCanvas.isKeyJustPressed(1) || GameCanvas.isKeyJustPressed(8))
					&& GameCanvas.markedCell >= cols) {
				GameEngine.playSound(15);
				GameCanvas.markedCell -= cols;
			} else if ((GameCanvas.isKeyJustPressed(2) || GameCanvas.isKeyJustPressed(14))
					&& GameCanvas.markedCell + cols < GameCanvas.cellCount) {
				GameEngine.playSound(15);
				GameCanvas.markedCell += cols;
			} else if ((GameCanvas.isKeyJustPressed(5) || GameCanvas.isKeyJustPressed(11))
					&& GameCanvas.secondPattern[GameCanvas.markedCell] == 0) {
				// Only a cell not yet lit in secondPattern gets here; key 5 on a lit cell does
				// nothing.
				GameCanvas.secondPattern[GameCanvas.markedCell] = 1;
				GameCanvas.patternCursor = GameCanvas.blinkFrame;
				// A wrong cell loses at once. A win comes at cellCount / 3 correct cells, so 12
				// cells need 4.
				if (GameCanvas.firstPattern[GameCanvas.markedCell] != 1) {
					GameCanvas.answerResult = -1;
				} else if (++GameCanvas.filledCount == GameCanvas.cellCount / 3) {
					GameCanvas.answerResult = 1;
				}
			}
		}

		if (checkTimeout())
			GameEngine.queuePushScreen(10);
	}

	/**
	 * Reveal of the award GameEngine.grantAward gives (awardCode; the stage is awardRevealStage, the
	 * fade fadeAlpha, both reset there). In stage 0 the animation grantAward started (awardAnimation, track
	 * 12 at 64,57) is painted and plays until finished. In stage 1 fadeAlpha drops by 15 per frame
	 * to 100 or less, then stage 2 resets it to 0 and returns true. Any later stage also returns
	 * true. The badges and game frames of a code 3000-3024 are those of the first game screen 64
	 * opened (counterA/counterB); a group's art is its groupActorIds actor.
	 */
	public static boolean updateAwardReveal(int id) {
		if (GameCanvas.awardAnimation == null) {
			GameCanvas.awardAnimation = new Animation(GameCanvas.actors[30], 0, 0);
		}
		if (GameCanvas.awardRevealStage == 0) {
			GameCanvas.awardAnimation.paint();

			GameCanvas.awardAnimation.update(GameCanvas.frameMs);
		} else if (GameCanvas.awardRevealStage == 1) {
			GameCanvas.drawSprite(30, 18, 64, 57);
			if (id == 17) {
				int sat;

				// The badge index is 2 for codes 3031 and up, counterB[0] for 3000 to 3024, and
				// otherwise getDifficultyIndex, which also sets subStep.
				if (GameCanvas.awardCode >= 3031)
					sat = 2;
				else if ((GameCanvas.awardCode >= 3000) && (GameCanvas.awardCode < 3025))
					sat = GameCanvas.counterB[0];

				else {

					sat = getDifficultyIndex();
				}

				GameEngine.drawSpriteAt(15, 16 + sat, 64, 50);
			}
			if (GameCanvas.awardCode < 3000)
				if (id == 0) {
					int a = GameCanvas.actors[26].getFrame();

					// For codes below 3000 with id 0, actor 26 is drawn with the frame
					// getSlotValue gives for code - 2001, and its previous frame is put back
					// afterwards.
					GameCanvas.actors[26].setFrame(GameCanvas.getSlotValue(GameCanvas.awardCode - 2000 - 1));
					GameEngine.drawSpriteAt(26, id, 64, 50);
					GameCanvas.actors[26].setFrame(a);
				} else {
					GameEngine.drawSpriteAt(30, id, 66, 50);
				}
			if (id == 17)
				if (GameCanvas.awardCode >= 3000) {
					int sat;
					int vat;
					int seg;
					int length;

					// Codes 3000 to 3024 get their offset from countSlotsBefore; 3025 to 3030 use
					// group 6 and 3031 up group 7, with the code's offset. The frame is offset %
					// length + length, so code 3027 gives 2 + length.
					if ((sat = GameCanvas.awardCode - 3000) < 25) {
						vat = GameEngine.countSlotsBefore(GameCanvas.counterA[0]);
						seg = GameCanvas.counterB[0];
						length = GameCanvas.pageItems[seg].length;
					} else if (sat < 31) {
						vat = sat - 25;
						seg = 6;
						length = GameCanvas.pageItems[6].length;
					} else {
						vat = sat - 31;
						seg = 7;
						length = GameCanvas.pageItems[7].length;
					}
					GameCanvas.actors[GameCanvas.groupActorIds[seg]].setFrame(0);
					GameEngine.drawSpriteAt(GameCanvas.groupActorIds[seg], vat % length + length, 64, 50);
				} else {
					int sat = GameEngine.findIndexOf(GameCanvas.levelGroup, GameCanvas.currentPhase);
					int length = GameCanvas.pageItems[GameCanvas.levelGroup].length;
					GameCanvas.actors[GameCanvas.groupActorIds[GameCanvas.levelGroup]].setFrame(0);
					GameEngine.drawSpriteAt(GameCanvas.groupActorIds[GameCanvas.levelGroup], sat % length + length,
							64, 50);
				}

		} else {
			GameCanvas.drawSprite(30, 18, 64, 57);
			if (id == 17) {
				int sat;
				if (GameCanvas.awardCode >= 3031)
					sat = 2;
				else if ((GameCanvas.awardCode >= 3000) && (GameCanvas.awardCode < 3025))
					sat = GameCanvas.counterB[0];
				else {
					sat = getDifficultyIndex();
				}

				GameCanvas.drawSprite(15, 16 + sat, 64, 50);
			}

			if (GameCanvas.awardCode < 3000)
				if (id == 0) {
					int a = GameCanvas.actors[26].getFrame();

					GameCanvas.actors[26].setFrame(GameCanvas.getSlotValue(GameCanvas.awardCode - 2000 - 1));
					GameCanvas.drawSprite(26, id, 64, 50);
					GameCanvas.actors[26].setFrame(a);
				} else {

					GameCanvas.drawSprite(30, id, 66, 50);
				}
			if (id == 17)
				if (GameCanvas.awardCode >= 3000) {
					int sat;
					int vat;
					int seg;
					int length;

					if ((sat = GameCanvas.awardCode - 3000) < 25) {
						vat = GameEngine.countSlotsBefore(GameCanvas.counterA[0]);
						seg = GameCanvas.counterB[0];
						length = GameCanvas.pageItems[seg].length;
					} else if (sat < 31) {
						vat = sat - 25;
						seg = 6;
						length = GameCanvas.pageItems[6].length;
					} else {
						vat = sat - 31;
						seg = 7;
						length = GameCanvas.pageItems[7].length;
					}
					GameCanvas.actors[GameCanvas.groupActorIds[seg]].setFrame(0);
					GameCanvas.drawSprite(GameCanvas.groupActorIds[seg], vat % length + length, 64, 50);
				} else {
					int sat = GameEngine.findIndexOf(GameCanvas.levelGroup, GameCanvas.currentPhase);
					int length = GameCanvas.pageItems[GameCanvas.levelGroup].length;
					GameCanvas.actors[GameCanvas.groupActorIds[GameCanvas.levelGroup]].setFrame(0);
					GameCanvas.drawSprite(GameCanvas.groupActorIds[GameCanvas.levelGroup], sat % length + length, 64,
							50);
				}

		}

		if (GameCanvas.awardRevealStage == 0) {
			// Stage 0 returns false until the animation reports it has finished.
			if (GameCanvas.awardAnimation.isFinished()) {
				GameCanvas.awardRevealStage += 1;
			}
		} else {
			if (GameCanvas.awardRevealStage != 1) {
				return true;
			}
			GameCanvas.fadeAlpha -= 15;
			if (GameCanvas.fadeAlpha <= 100) {
				GameCanvas.awardRevealStage += 1;
				GameCanvas.fadeAlpha = 200;
				if (GameCanvas.awardRevealStage == 2) {
					GameCanvas.fadeAlpha = 0;

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets the high bit of each item whose flag equals id, which the menu treats as not
	 * selectable. With remove, each item from the first match on takes the next item's flag, the
	 * last taking item 0's, and slotCount drops by one: A, B, C, D with B removed leaves A, C, D.
	 */
	public static void markMenuItem(int id, boolean remove) {
		boolean startR = false;
		for (int i = 0; i < GameCanvas.slotCount; i++) {
			if (GameCanvas.itemFlags[i] == id) {
				GameCanvas.itemFlags[i] |= -2147483648;
				if (remove)
					startR = true;
			}

			// Shifting starts on the matched item itself, so its flag is overwritten by the next
			// one.
			if (startR) {
				GameCanvas.itemFlags[i] = GameCanvas.itemFlags[((i + 1) % GameCanvas.slotCount)];
			}
		}

		if (startR) {
			GameCanvas.slotCount -= 1;
			// Focus past the last item left returns to 0, and the scroll is moved so the focused
			// item stays inside the visible window.
			if (GameCanvas.currentSlot >= GameCanvas.slotCount)
				GameCanvas.currentSlot = 0;

			if (GameCanvas.currentSlot > GameCanvas.visibleCount - 1)
				GameCanvas.itemOffset = (GameCanvas.currentSlot - (GameCanvas.visibleCount - 1));
		}
	}

	/**
	 * The skip key ends the screen at once. In mode 1 while busy the clock never expires.
	 * Otherwise the round clock roundClockMs is updated and stops at 0 when it runs out.
	 */
	public static boolean checkTimeout() {
		if ((GameCanvas.skipEnabled) && (GameCanvas.isKeyJustPressed(6))) {
			return true;
		}

		if ((GameCanvas.isBusy()) && (GameCanvas.gameMode == 1)) {
			return false;
		}

		boolean end = false;

		// roundClockMs is read after GameEngine.updateTimer has run.
		GameEngine.updateTimer();

		if (GameCanvas.roundClockMs <= 0L) {
			GameCanvas.roundClockMs = 0L;

			end = true;
		}

		return end;
	}

	/**
	 * Draws the equation as one text line, then the two answer buttons with texts 519 and 520,
	 * marking and outlining the selected one.
	 */
	public static void drawEquation() {
		if (GameCanvas.clipLevel <= 0) {

			GameEngine.drawHeader();
			GameCanvas.graphics.setClip(0, 15, 128, 160);
		}

		GameEngine.drawGroupIcon();
		Display2.drawGameBackground();
		if (GameCanvas.animating != false) {

			int operator;
			// Comparison codes print 0 as =, 1 as >, 2 as < and 3 as !, and any other code as
			// nothing. [3, op, 4, 0, 7, 4, x] prints 3, the operator text, 4 = 7.
			String line = new StringBuffer().append(GameCanvas.equation[0])
					.append(Display2.getOperatorText(GameCanvas.equation[1])).append(GameCanvas.equation[2])
					.append((operator = GameCanvas.equation[3]) == 0 ? " = "
							: operator == 1 ? " > " : operator == 2 ? " < " : operator == 3 ? " ! " : "")
					.append(GameCanvas.equation[4]).toString();

			// Field 5 of 4 leaves the right side as field 4 alone, the same rule
			// updateEquationAnswer applies.
			if (GameCanvas.equation[5] != 4)
				line = new StringBuffer().append(line)

						.append(Display2.getOperatorText(GameCanvas.equation[5]))

						.append(GameCanvas.equation[6]).toString();

			Display2.drawBytes(line.getBytes(), 64, 52, 2);
		}

		if (GameCanvas.animating != false) {
			String text;
			GameCanvas.drawText((text = GameCanvas.getText(518)) == null ? "null" : text, 14, false);
			GameCanvas.actors[64].draw(GameCanvas.graphics, 2, 21, 90, 0, 0, 0);

			GameEngine.drawAlignedText((text = GameCanvas.getText(519)) == null ? "null" : text, 40, 93,
					0x1010 | GameCanvas.subStep);
			// In phase 2, after input was seen and before a result, button 520 uses frame 3 and
			// anchor 4114 instead of frame 2.
			if ((GameCanvas.phase == 2) && (GameCanvas.inputSeen) && (GameCanvas.answerResult == 0)) {
				GameCanvas.actors[64].draw(GameCanvas.graphics, 3, 68, 90, 0, 0, 0);
				GameEngine.drawAlignedText((text = GameCanvas.getText(520)) == null ? "null" : text, 87, 93, 4114);
			} else {
				GameCanvas.actors[64].draw(GameCanvas.graphics, 2, 68, 90, 0, 0, 0);
				GameEngine.drawAlignedText((text = GameCanvas.getText(520)) == null ? "null" : text, 87, 93,
						0x1010 | GameCanvas.subStep);
			}
			if (GameCanvas.selection == 0)
				Display2.drawFrame(1, 19, 3L, 40, 109);

			else
				Display2.drawFrame(1, 19, 3L, 87, 109);
			// the buttons are blank art: the selected one is outlined
			GameCanvas.graphics.setColor(0xFFFFFF);
			GameCanvas.graphics.drawRect(GameCanvas.selection == 0 ? 21 : 68, 88, 38, 16);
		}
		GameEngine.drawHeader();
	}

	/**
	 * Equation true or false. Left/right (or 4/6) move selection between button 519, the
	 * statement holds, and button 520, it does not; 5 answers. The right answer wins.
	 */
	public static void updateEquationAnswer() {
		if (GameCanvas.findFirstPressed() != -1) {
			GameCanvas.clipLevel = 2;
		}

		if (GameCanvas.lastLevelState != GameCanvas.levelState) {
			GameCanvas.lastLevelState = GameCanvas.levelState;
			GameCanvas.clipLevel = 2;
		}

		if (GameCanvas.redrawRequested) {
			restartMenu();
		}

		if (GameCanvas.needsReset) {
			Display2.resetState();
			setupEquation();
			GameCanvas.needsReset = false;
		}

		decayTimers();
		if (GameCanvas.answerResult != 0) {
			GameEngine.queuePushScreen(9);
		} else {
			Display2.addElapsed();
			if ((GameCanvas.isKeyJustPressed(3) || GameCanvas.isKeyJustPressed(10)) && (GameCanvas.selection != 0)) {
				GameEngine.playSound(15);
				GameCanvas.selection = 0;
			} else if ((GameCanvas.isKeyJustPressed(4) || GameCanvas.isKeyJustPressed(12)) && (GameCanvas.selection == 0)) {
				GameEngine.playSound(15);
				GameCanvas.selection = 1;
			} else if (GameCanvas.isKeyJustPressed(5) || GameCanvas.isKeyJustPressed(11)) {
				int[] e = GameCanvas.equation;
				int left = Display2.applyOperator(e[0], e[1], e[2]);
				// Field 5 of 4 means the right side is the answer alone.
				int right = (e[5] == 4) ? e[4] : Display2.applyOperator(e[4], e[5], e[6]);
				// Left 5 against right 4 with comparison 1 holds, and comparison 3 holds whenever
				// the sides differ.
				boolean holds = (e[3] == 0) ? left == right
						: (e[3] == 1) ? left > right : (e[3] == 2) ? left < right : left != right;
				// The answer wins when the chosen button agrees with holds: selection 0 claims the
				// statement holds, selection 1 that it does not.
				GameCanvas.answerResult = (holds == (GameCanvas.selection == 0)) ? 1 : -1;
			}
		}

		if (checkTimeout())
			GameEngine.queuePushScreen(10);
	}

	/** The music of the current group. */
	public static int groupMusic() {
		return GameCanvas.levelGroup;
	}

	public static void resetStats() {
		GameCanvas.resetScores();
	}

	/** Plays on the music that a system pause stopped. */
	public static void startPlayback() {
		Animation.resumeAll();
	}

	public static void setMusic(int clip, int loop) {
		playMusicIfOn(clip, loop);
	}

	/**
	 * One peg board cell: the cell sprite, then, the art being blank, a hole (0) or a peg (1) and
	 * the cursor in plain shapes.
	 */
	public static void drawTile(int x, int y, int type, boolean selected) {
		GameCanvas.drawSprite(60, 38, x, y);
		GameCanvas.graphics.setColor(type == 1 ? 0xFFE000 : 0x808080);
		if (type == 1)
			GameCanvas.graphics.fillArc(x + 2, y + 2, GameCanvas.cellWidth - 4, GameCanvas.cellHeight - 4, 0, 360);
		else
			GameCanvas.graphics.drawArc(x + 3, y + 3, GameCanvas.cellWidth - 7, GameCanvas.cellHeight - 7, 0, 360);
		if (selected) {
			GameCanvas.graphics.setColor(0xFFFFFF);
			GameCanvas.graphics.drawRect(x, y, GameCanvas.cellWidth - 1, GameCanvas.cellHeight - 1);
		}
	}
}
