/*
 * Runs one level of a card-matching game as a state machine stepped by tick. startLevel deals a
 * new board, reloads a game saved in LevelData, or restores the board, and every non-restore mode
 * starts in the intro state. tick reads the pending keyCode, advances the state whenever
 * MemoGameBoard is not animating, and returns the next screen code. The fields faceUpCounts,
 * pairsLeft, selected and the three pick indices are shared by every step, and storeState saves an
 * interrupted level back to LevelData.
 */
package com.BrineRen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen implements GameListener {
	/**
	 * Pending key for the next tick; setKeyCode and onPointerPress write it, and tick resets it to
	 * 0 before returning normally.
	 */
	private int keyCode;
	
	/**
	 * -1 while the intro waits; 0 tells the intro step in tick to close the dialog and start play.
	 */
	private int subState;
	private boolean exitRequested;
	/**
	 * previousState holds the state before the last transition; the flip-back step reads it to
	 * choose between returning to picking and the clear check.
	 */
	private int previousState = 0;
	private int state = 0;
	
/* for input handling */
	private int cursor;
	
	/**
	 * Only the latest key before a tick is seen; an earlier one is overwritten.
	 */
	public final void setKeyCode(int code) {
		keyCode = code;
	}
	
	/**
	 * The argument is ignored: any pending key is dropped.
	 */
	public final void clearKey(int code) {
		keyCode = 0;
	}
	
/** dialog shown at the start of a level, and its bounds */
	private Listener view;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;	
	
	/**
	 * The parameters are not used; the dialog is sized from the grid. Example: gridGapX 4,
	 * cardImageWidth 20 and 5 columns give viewWidth 4 + (4 + 20) * 5 = 124 and viewX = gridX - 4.
	 */
	public final void updateView(int viewX, int viewY, int padding) {
		MemoGameBoard.layoutScreen(true);
		if (this.view != null) {
			this.viewX = MemoGameBoard.gridX - MemoGameBoard.gridGapX;
			this.viewY = MemoGameBoard.gridY - MemoGameBoard.gridGapY;
			this.viewWidth = MemoGameBoard.gridGapX + (MemoGameBoard.gridGapX + MemoGameBoard.cardImageWidth)* this.columns;
			this.viewHeight = MemoGameBoard.gridGapY + (MemoGameBoard.gridGapY + MemoGameBoard.cardImageHeight) * this.rows;

			this.view.setBounds(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
		}
	}

	/**
	 * Any request value other than 1 is ignored.
	 */
	public final void requestExit(int request) {
		if (request == 1) {
			this.exitRequested = true;
		}
	}
	
	/**
	 * columns and rows come from the difficulty row; cellCount is their product, and tileCount is
	 * the number of distinct ids (20 for a new deal), which sizes pairsLeft and faceUpCounts.
	 */
	private int columns;
	private int rows;
	private int cellCount;
	private int tileCount;
	/**
	 * tileIds maps each cell, row-major, to its card id.
	 */
	private short[] tileIds;
	private boolean hasTrio;
	private boolean randomPicked;
	private int difficultyIndex;
	private int matchedPairCount;
	private int randomPickCount;
	private int quartetCount;
	private int repeatQuartetCount;
	private boolean flagged;
	/**
	 * The last three picked cells, newest first; each select key shifts them down, and -1 means
	 * none yet.
	 */
	private int currentPick;
	private int previousPick;
	private int olderPick;
	/**
	 * Cell the flip-back step leaves open; -1 lets it turn every lone open card.
	 */
	private int lastMarked;
	private int moves;
	/**
	 * Three cells opened by the flip-three step; -1 marks an empty slot.
	 */
	private int[] selected;
	/**
	 * Id chosen by the resolve step, or -1.
	 */
	private int target;
	/**
	 * pairsLeft counts the pairs of each id still on the board. faceUpCounts counts the face-up
	 * cards of each id.
	 */
	private byte[] pairsLeft;
	private byte[] faceUpCounts;
	/**
	 * Id of the current pick's own pair in the two-pairs case; the clear check skips marking cells
	 * of this id.
	 */
	private int stalePick;
	/**
	 * CELL_ values are compared with MemoGameBoard.cellStates and TILE_ values with faceUpCounts;
	 * a cell must be in state CELL_NEW to be picked, randomly opened or taken by the flip-three
	 * step.
	 */
	private static final byte CELL_NEW = -1;
	private static final byte CELL_EMPTY = 4;
	private static final byte CELL_SELECTED = 1;
	private static final byte MODE_CLASSIC = 0;
	private static final byte MODE_CONTINUE = 3;
	private static final byte TILE_PAIR = 2;
	private static final byte TILE_SELECTED = 1;
	private static final byte TILE_TRIO = 3;
	private static final byte TILE_QUARTET = 4;
	private static final int ACTION_OTHER_PAIR = 0;
	private static final int ACTION_LAST_PAIR = 1;
	private static final int ACTION_QUARTET_REPEAT = 2;
	private static final int ACTION_QUARTET = 3;
	private static final int ACTION_TWO_PAIRS = 4;
	
	/**
	 * Set by the resolve step and read by the apply and clear-check steps; it keeps its last value
	 * between resolutions and starts at -1.
	 */
	private int action = -1;

	/**
	 * Markers are cleared before the board is released.
	 */
	private void release() {
		MemoGameBoard.setMarkers(null, null);
		MemoGameBoard.releaseGame();
		
	}
	
	/**
	 * Mode 1 only restores the board and skips all field setup, so the fields keep their earlier
	 * values. Any other mode resets the level: mode 0 deals new cards, mode 3 reloads the
	 * LevelData save, and other values deal nothing.
	 */
	public final void startLevel(int mode) {
		if (mode == 1) {
			MemoGameBoard.restoreGame();
		}
		else {
			GraphicsUtil.resetFrame(0);
			state = 0;
			
			if (!MemoGameBoard.initialized) {
				MemoGameBoard.initScreen();
			}
			MemoGameBoard.releaseGame();
			MemoGameBoard.setScrolling(false);
			// Levels 0-2, 3-6 and 7-9 map to rows 0, 1 and 2; any other level keeps the previous
			// difficultyIndex.
			if (Settings.level >= 0 && Settings.level < 3) {
				difficultyIndex = 0;
			}
			else if (3 <= Settings.level && Settings.level < 7) {
				difficultyIndex = 1;
			}
			else if (7 <= Settings.level && Settings.level < 10) {
				difficultyIndex = 2;
			}
			// A difficultyRules row holds columns, rows, time limit, then the seconds weight, move
			// allowance, per-move, random-pick and repeat-quartet weights used in scoring.
			MemoGameBoard.setTimeLimit(MemoGameBoard.difficultyRules[difficultyIndex][2]);
			columns = MemoGameBoard.difficultyRules[difficultyIndex][0];
			rows = MemoGameBoard.difficultyRules[difficultyIndex][1];
			level = Settings.level;
			keyCode = 0;
			cellCount = columns * rows;
			// A new deal always offers 20 ids whatever the board size.
			tileCount = 20;
			// -1 marks no timer, pick, target, mark or cursor yet; the cursor becomes 0 when the
			// intro ends.
			timer = -1;
			subState = -1;
			previousPick = -1;
			currentPick = -1;
			target = -1;
			lastMarked = -1;
			cursor = -1;
			moves = 0;
			matchedPairCount = 0;
			randomPickCount = 0;
			quartetCount = 0;
			repeatQuartetCount = 0;
			randomPicked = false;
			flagged = false;
			hasTrio = false;
			selected = new int[3];
			tileIds = new short[this.cellCount];
			pairsLeft = new byte[this.tileCount];
			faceUpCounts = new byte[this.tileCount];
			
			// A fresh intro dialog is built for every new or continued level; tick drops it when
			// the intro ends, and render draws it only in the intro state.
			this.view = new Listener(MemoGameBoard.font, Font.getText(86), 0, 0, 1, 1, 4);
			this.view.setOffset(0, -3, 0, 2);
			this.view.setActive(true, GraphicsUtil.getValue(12, 11));

			for (int i = 0; i < 3; i++) {
				this.selected[i] = -1;
			}
			
			if (mode == MODE_CLASSIC) {
				// Deals cellCount / 2 pairs. Unless cellCount equals tileCount * 4, an id is
				// redrawn while it already has four pairs, so no id gets more than eight cards,
				// and the first draw is then always discarded. Example: a 4 by 5 board gets 10
				// pairs from 20 ids.
				for (short i = 0; i < this.cellCount / 2; i++) {
					// fill the board with random id
					short id = (short) GraphicsUtil.randomInRange(0, this.tileCount - 1);
					if ((this.tileCount << 2 ) != this.cellCount) {
						do {
							id = (short) GraphicsUtil.randomInRange(0, this.tileCount - 1);
						} while (this.pairsLeft[id] > 3);
					}

					// set same id to two cells
					this.tileIds[i << 1] = id;
					// Pairs sit in adjacent cells 2i and 2i+1 until the shuffle below mixes them.
					this.tileIds[(i << 1) + 1] = id;			
					this.pairsLeft[id]++;
				}

				GraphicsUtil.shuffle(this.tileIds, 40);
				
				MemoGameBoard.startClassicGame(this.columns, this.rows, this.tileIds, this.level);
				// leftOverflow takes the id of the last row's first cell off pairsLeft;
				// rightOverflow takes off the ids of the last row's second cell and of the first
				// two cells of the row above.
				if (MemoGameBoard.leftOverflow) {
					this.pairsLeft[this.tileIds[this.columns * (this.rows - 1)]]--;
				}

				if (MemoGameBoard.rightOverflow) {
					this.pairsLeft[this.tileIds[this.columns * (this.rows - 1) + 1]]--;
					this.pairsLeft[this.tileIds[this.columns * (this.rows - 2)]]--;
					this.pairsLeft[this.tileIds[this.columns * (this.rows - 2) + 1]]--;
				}

				// The 9999 sentinel keeps the timeout check in tick off until the intro ends.
				MemoGameBoard.gameStartSeconds = 9999;
			}
			else if (mode == MODE_CONTINUE) {
				// Continue mode takes columns, rows and difficultyIndex from the current
				// Settings.level, while selected, pairsLeft and faceUpCounts are taken by
				// reference, so play also changes the arrays held in LevelData.
				this.tileIds = LevelData.savedTileIds;
				this.level = LevelData.savedLevel;
				
				MemoGameBoard.startClassicGame(this.columns, this.rows, this.tileIds, this.level);
				this.level = LevelData.savedLevel;
				this.moves = LevelData.savedMoves;
				this.timeLeft = LevelData.savedRemaining;
				this.randomPickCount = LevelData.savedRandomPickCount;
				this.repeatQuartetCount = LevelData.savedRepeatQuartetCount;
				this.olderPick = LevelData.savedOlderPick;
				this.previousPick = LevelData.savedPreviousPick;
				this.currentPick = LevelData.savedCurrentPick;
				this.tileCount = LevelData.savedTileCount;
				this.lastMarked = LevelData.savedLastMarked;
				this.stalePick = LevelData.savedStalePick;
				this.target = LevelData.savedTarget;
				this.hasTrio = LevelData.savedHasTrio;
				this.randomPicked = LevelData.savedRandomPicked;
				this.flagged = LevelData.savedFlagged;
				this.selected = LevelData.savedSelected;
				this.pairsLeft = LevelData.savedPairsLeft;
				this.faceUpCounts = LevelData.savedFaceUpCounts;
				this.cellCount = LevelData.savedCellCount;

				MemoGameBoard.cellFaces = LevelData.savedTileIds;
				MemoGameBoard.cellStates = LevelData.savedCellStates;
				// The clock restarts now, and the time left minus the level's limit is passed on;
				// for example 90 seconds left of 120 passes -30.
				MemoGameBoard.gameStartSeconds = (int) (System.currentTimeMillis() / 1000);
				MemoGameBoard.addElapsedTime(this.timeLeft - MemoGameBoard.difficultyRules[this.difficultyIndex][2]);
				
				
				// subState 0 makes the first tick close the intro dialog at once.
				this.subState = 0;
			}

			this.updateView(GraphicsUtil.getViewX(), GraphicsUtil.getViewY(), GraphicsUtil.getViewPadding());
			MemoGameBoard.setMarkerColor(GraphicsUtil.getValue(63, 46), this.selected);
			GraphicsUtil.setSoftkeyLabel(2, 0);
			this.state = STATE_INTRO;
		}

		// Reached in every mode, including the restore.
		this.exitRequested = false;
		this.keyCode = 0;
		GraphicsUtil.setPaused(false);
		ScreenController.setBusy(false);
		ScreenController.show(1, -1, false);
	}

	private int timer;
	private int level;
	private int timeLeft;
	
	public final void onResume() {
	}

	/**
	 * After an exit request during play (not won, aborted or intro) the level is snapshotted into
	 * LevelData and its flag set; cellFaces and cellStates are copied, but selected, pairsLeft and
	 * faceUpCounts are stored by reference. An exit request always ends with the two setSlot calls
	 * and releaseResources; otherwise the board is released. The request flag is cleared either
	 * way.
	 */
	public final void storeState() {
		if (this.exitRequested) {
			if (this.state != STATE_WON && this.state != STATE_ABORTED && this.state != STATE_INTRO) {
				LevelData.levelFlags[LevelData.currentLevel][0] = true;
				LevelData.savedLevel = level;
				LevelData.savedMoves = this.moves;
				LevelData.savedRemaining = MemoGameBoard.remainingSeconds();
				LevelData.savedRandomPickCount = this.randomPickCount;
				LevelData.savedRepeatQuartetCount = this.repeatQuartetCount;
				LevelData.savedOlderPick = this.olderPick;
				LevelData.savedPreviousPick = this.previousPick;
				LevelData.savedCurrentPick = this.currentPick;
				LevelData.savedTileCount = this.tileCount;
				LevelData.savedLastMarked = this.lastMarked;
				LevelData.savedStalePick = this.stalePick;
				LevelData.savedTarget = this.target;
				LevelData.savedHasTrio = this.hasTrio;
				LevelData.savedRandomPicked = this.randomPicked;
				LevelData.savedFlagged = this.flagged;
				LevelData.savedSelected = this.selected;
				LevelData.savedPairsLeft = this.pairsLeft;
				LevelData.savedFaceUpCounts = this.faceUpCounts;
				LevelData.savedCellCount = this.cellCount;
				LevelData.savedTileIds = new short[this.cellCount];
				LevelData.savedCellStates = new short[this.cellCount];
				System.arraycopy(MemoGameBoard.cellFaces, 0, LevelData.savedTileIds, 0, this.cellCount);
				System.arraycopy(MemoGameBoard.cellStates, 0, LevelData.savedCellStates, 0, this.cellCount);
			}
			
			GraphicsUtil.setSlot(0);
			GraphicsUtil.setSlot(LevelData.currentLevel + 1);
			MemoGameBoard.releaseResources();
       	}
       	else {
       		release();
       	}

       	this.exitRequested = false;
	}
	

    private static final int STATE_FIRST_PICK = 1;
    private static final int STATE_FLIP_PICK = 2;
    private static final int STATE_RANDOM_PICK = 3;
    private static final int STATE_OPENING = 4;
    private static final int STATE_EFFECT = 5;
    private static final int STATE_FLIP_BACK = 6;
    private static final int STATE_CHECK_CLEARED = 7;
    private static final int STATE_APPLY_ACTION = 8;
    private static final int STATE_HIGHLIGHT = 9;
    private static final int STATE_FLIP_THREE = 10;
    private static final int STATE_RESOLVE = 12;
    private static final int STATE_WON = 13;
    private static final int STATE_ABORTED = 14;
	private static final int STATE_INTRO = 15;
    /**
     * Values tick returns: 0 stays on this screen, 18 leaves it, and 23 follows a finished level
     * once HintDisplay is filled.
     */
    private static final int NEXTSCREEN_LEAVE = 18;
	private static final int NEXTSCREEN_RESULTS = 23;

	/**
	 * The blocks below are tested in a fixed order (end, input, flip-back, random pick,
	 * flip-three, effect, clear check, highlight, apply, resolve, opening, flip-pick, intro,
	 * timeout), so a state set by an earlier block can be handled in the same tick, while one set
	 * by a later block waits for the next.
	 */
	public final int tick() {
		// A won level waits out a countdown: the first tick sets 28 and each tick lowers it, so
		// timer reaches -1 on the 29th tick in this state and the results block can run. An
		// aborted level keeps timer -1 from startLevel and goes on as soon as animations stop.
		if (state == STATE_WON) {
			if (timer == -1) {
				timer = 28;
			}
			
			if (timer >= 0) {
				timer--;
			} 
		}

		if (state == STATE_WON || state == STATE_ABORTED) {
			if (!MemoGameBoard.isAnimating() && timer == -1) {
				HintDisplay.won= state == STATE_WON;
				// Negative time counts as 0, and with no time left the whole score is 0.
				this.timeLeft = this.timeLeft < 0 ? 0 : this.timeLeft;
				
				// Unused move allowance, never below 0.
				int movesLeft = MemoGameBoard.difficultyRules[this.difficultyIndex][4] - this.moves > 0 ?
						MemoGameBoard.difficultyRules[this.difficultyIndex][4] - this.moves : 0;
					
				int extraPairs = this.randomPickCount + this.repeatQuartetCount;
				// Example with weights 10, 20, 5 and 15 in columns 3, 5, 6 and 7: 30 seconds left,
				// 5 moves to spare, 2 random picks and 1 repeat quartet give 300 + 100 + 10 + 15 =
				// 425.
				int score = 
						this.timeLeft 		* MemoGameBoard.difficultyRules[this.difficultyIndex][3] + 
						movesLeft 		* MemoGameBoard.difficultyRules[this.difficultyIndex][5] + 
						this.randomPickCount 	* MemoGameBoard.difficultyRules[this.difficultyIndex][6] + 
						this.repeatQuartetCount * MemoGameBoard.difficultyRules[this.difficultyIndex][7];
				score = this.timeLeft <= 0 ? 0 : score;

				final String str = 
						MemoGameBoard.font.getString(TX_SCORE) + " " + score + "\n\n" + 
						MemoGameBoard.font.getString(TX_TIME_LEFT) + " " + this.timeLeft + "\n" + 
						MemoGameBoard.font.getString(TX_MOVE_COUNT) + " " + this.moves + "\n" + 
						MemoGameBoard.font.getString(TX_EXTRA_PAIRS) + " " + extraPairs + "\n";
					
				HintDisplay.text = MemoGameBoard.font.wrap(str);
				// Clears the flag storeState sets for this level, since the level has ended.
				LevelData.levelFlags[LevelData.currentLevel][0] = false;
				HintDisplay.bestScore = LevelData.recordScore(Settings.level, score);
				return NEXTSCREEN_RESULTS;
			}
		}
						
		// Checked after the results block, so a finished level still gets its results; key -6 or
		// an exit request leaves, and exitRequested is set so storeState can save the level.
		if (exitRequested || keyCode == -6) {
			exitRequested = true;
			return NEXTSCREEN_LEAVE;
		}
		else if (keyCode == -7 && state == STATE_INTRO) {
			// Key -7 during the intro asks the intro step below to close the dialog.
			subState = 0;
		}
		// The board timer gets the key on every tick, intro included.
		MemoGameBoard.updateTimer(this.keyCode);
		// Moving and selecting work only while picking, with no animation running and effectFrame
		// still below effectLength.
		if (state == STATE_FIRST_PICK && MemoGameBoard.effectFrame < MemoGameBoard.effectLength && !MemoGameBoard.isAnimating()) {
			// go down
			if (keyCode == -2 && cursor / columns + 1 < rows) {
				// cursor is a row-major index: row cursor / columns, column cursor % columns.
				// Example: with 5 columns, cursor 7 is row 1, column 2, and down gives 12 if a
				// third row exists.
				cursor += columns;
			}

			// go up
			if (keyCode == -1 && cursor / columns > 0) {
				cursor -= columns;
			}

			// go right
			if (keyCode == -4 && (cursor + 1) % columns != 0) {
				cursor++;
			}

			// go left
			if (keyCode == -3 && (cursor + columns) % columns != 0) {
				// (cursor + columns) % columns equals cursor % columns, so left stops at column 0.
				cursor--;
			}

			if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -7) {
				// The pick history shifts on every select key, even when the cell under the cursor
				// cannot be picked.
				olderPick = previousPick;
				previousPick = currentPick;
				if (randomPicked) {
					randomPicked = false;
				}

				int selectedIndex = -1;
			
				// Finds whether the cursor is on a cell the flip-three step opened.
				for (int i = 0; i < 3; i++) {
					if (cursor == selected[i]) {
						selectedIndex = i;
					}
				}

				// A cell can be picked if it is in state CELL_NEW or is one of those opened cells,
				// and either pick costs a move; a new cell goes to the flip step, an opened one
				// straight to the opening step.
				if (MemoGameBoard.cellStates[cursor] == -1 || selectedIndex != -1) {
					if (selectedIndex == -1) {
						currentPick = cursor;
						moves++;
						previousState = state;
						state = STATE_FLIP_PICK;
					}
					else {
						currentPick = cursor;
						moves++;
						previousState = state;
						state = STATE_OPENING;
					}
				}
			}
		}

		// Turns back every open cell whose id has exactly one face-up card, except lastMarked, and
		// lowers the count. Coming from the resolve step it returns to picking; otherwise it goes
		// to the clear check.
		if (state == STATE_FLIP_BACK && !MemoGameBoard.isAnimating()) {
			for (int i = 0; i < cellCount; i++) {
				if (MemoGameBoard.cellStates[i] == CELL_SELECTED && faceUpCounts[tileIds[i]] == TILE_SELECTED && lastMarked != i) {
					MemoGameBoard.flipCard(i);
					faceUpCounts[tileIds[i]]--;
				}
			}

			if (previousState == STATE_RESOLVE) {
				previousState = state;
				state = STATE_FIRST_PICK;
			}
			else {
				previousState = state;
				state = STATE_CHECK_CLEARED;
			}
		}

		// Counts a random pick and draws cells until one is in state CELL_NEW, so at least one
		// such cell must remain for the loop to end.
		if (state == STATE_RANDOM_PICK && !MemoGameBoard.isAnimating()) {
			randomPickCount++;
			int randomCell;
			
			for (randomCell = GraphicsUtil.randomInRange(0, cellCount - 1); 
					MemoGameBoard.cellStates[randomCell] != CELL_NEW; 
					randomCell = GraphicsUtil.randomInRange(0, cellCount - 1));

			// previousPick is overwritten here, but olderPick is not shifted.
			previousPick = currentPick;
			currentPick = randomCell;
			// randomPicked makes the pair check return to picking instead of the flip-back.
			randomPicked = true;
			previousState = state;
			state = STATE_FLIP_PICK;
		}
		
		// Visits cells in the order j*step mod cellCount, e.g. step 7 with 20 cells gives 0, 7,
		// 14, 1, 8. Each face-down cell is taken or skipped at random until three are taken.
		if (state == STATE_FLIP_THREE && !MemoGameBoard.isAnimating()) {
			int index = 0;
			int taken = 0;
			// The step is 7, 11 or 13 at random.
			int step = GraphicsUtil.randomInRange(0, 2);
			int[] skipped = new int[3];
			
			if (step == 0) {
				step = 7;
			} 
			else if (step == 1) {
				step = 11;
			} 
			else if (step == 2) {
				step = 13;
			}

			for (int i = 0; i < 3; i++) {
				skipped[i] = -1;
			}
	
			for (int j = 0; j < cellCount; j++) {
				if (taken >= 3) {
					break;
				}

				index = j * step % cellCount;

				if (MemoGameBoard.cellStates[index] == CELL_NEW) {
					// A coin toss either skips the cell into a buffer that keeps the last three
					// skipped cells, dropping the oldest, or takes it into the next free slot of
					// selected.
					if (GraphicsUtil.randomInRange(0, 1) != 0) {
						for (int i = 1; i < 3; i++) {
							skipped[i - 1] = skipped[i];
						}
						skipped[2] = index;
					}
					else {
						selected[taken] = index;
						taken++;
					}
				}
			}
			
			// Empty slots are filled from the same positions in the skip buffer. Example: one cell
			// taken and buffer [-1, 5, 9] give selected [x, 5, 9]; a slot stays -1 when the buffer
			// has none there.
			if (taken < 3) {
				for (int i = taken; i < 3; i++) {
					selected[i] = skipped[i];
				}
			}

			// Every filled slot is flipped, then play returns to picking with these cells open.
			for (int i = 0; i < 3; i++) {
				if (selected[i] != -1) {
					MemoGameBoard.flipCard(selected[i]);
				}
			}

			previousState = state;
			state = STATE_FIRST_PICK;
		}

		// flagged, set by a quartet, leads to the flip-three step, otherwise to a random pick;
		// each starts its own effect first.
		if (state == STATE_EFFECT && !MemoGameBoard.isAnimating()) {
			if (flagged) {
				MemoGameBoard.startEffect(1);
				previousState = state;
				state = STATE_FLIP_THREE;
			}
			else {
				MemoGameBoard.startEffect(0);
				previousState = state;
				state = STATE_RANDOM_PICK;
			}
		}
		
		// Marks each open cell of the target id unless the id is stalePick, and finds the board
		// cleared when every cell state is CELL_EMPTY or 0.
		if (state == STATE_CHECK_CLEARED && !MemoGameBoard.isAnimating()) {
			boolean hasClearedGame = true;
			
			for (int i = 0; i < cellCount; i++) {
				if (MemoGameBoard.cellStates[i] == CELL_SELECTED && stalePick != tileIds[i] && target == tileIds[i]) {
					MemoGameBoard.markCell(i);
				}

				if (MemoGameBoard.cellStates[i] != CELL_EMPTY && MemoGameBoard.cellStates[i] != 0) {
					hasClearedGame = false;
				}
		    }

			// A cleared board wins and freezes the time left; otherwise a two-pairs action goes
			// back to the resolve step to rescan the remaining open cards, a quartet flag goes to
			// the effect step, and anything else to picking.
			if (hasClearedGame) {
				timeLeft = MemoGameBoard.remainingSeconds();
				previousState = state;
				state = STATE_WON;
			}
			else if (action == ACTION_TWO_PAIRS) {
				previousState = state;
				state = STATE_RESOLVE;
			}
			else if (flagged) {
				previousState = state;
				state = STATE_EFFECT;
			}
			else {
				previousState = state;
				state = STATE_FIRST_PICK;
			}
		}

		// Runs without waiting for animation: highlights cells with the current pick's id, then
		// flips back the lone cards.
		if (state == STATE_HIGHLIGHT) {
			MemoGameBoard.highlightMatches(tileIds[currentPick]);
			previousState = state;
			state = STATE_FLIP_BACK;
		}

		// Counts the action and starts its press effect on the target id, then routes it: a lone
		// other pair and a repeat quartet go to the flip-back, a last pair and two pairs to the
		// clear check, and a new quartet to the highlight.
		if (state == STATE_APPLY_ACTION) {
			// OTHER_PAIR clears lastMarked so the flip-back turns every lone open card.
			if (action == ACTION_OTHER_PAIR) {
				matchedPairCount++;
				MemoGameBoard.startPressEffect(target, (byte) 2);
				lastMarked = -1;
				previousState = state;
				state = STATE_FLIP_BACK;
			}
			else if (action == ACTION_LAST_PAIR) {
				matchedPairCount++;
				MemoGameBoard.startPressEffect(target, (byte) 2);
				previousState = state;
				state = STATE_CHECK_CLEARED;
			}
			else if (action == ACTION_QUARTET_REPEAT) {
				repeatQuartetCount++;
				MemoGameBoard.startPressEffect(target, (byte) 4);
				previousState = state;
				state = STATE_FLIP_BACK;
			}
			else if (action == ACTION_QUARTET) {
				quartetCount++;
				MemoGameBoard.startPressEffect(target, (byte) 1);
				previousState = state;
				state = STATE_HIGHLIGHT;
			}
			else if (action == ACTION_TWO_PAIRS) {
				matchedPairCount++;
				MemoGameBoard.startPressEffect(target, (byte) 2);
				previousState = state;
				state = STATE_CHECK_CLEARED;
			}			
		}

		// Scans face-up counts per id. A quartet takes the target over any pair, and a trio sets
		// hasTrio.
		if (state == STATE_RESOLVE && !MemoGameBoard.isAnimating()) {
			target = -1;
			stalePick = -1;
			hasTrio = false;
			int selectedOnlyCount = 0;
			int pairCount = 0;
			int foundPair = 0;
			int foundQuartet = 0;
			int[] pairIds = new int[2];
			
			for (int i = 0; i < tileCount; i++) {
				if (faceUpCounts[i] == TILE_PAIR && foundQuartet == 0) {
					target = i;
					foundPair = 1;
					pairIds[pairCount] = i;
					pairCount++;
				}

				if (faceUpCounts[i] == TILE_TRIO) {
					// A trio becomes the target only when no pair or quartet came earlier in the
					// scan and it is the current pick's id.
					if (foundPair == 0 && foundQuartet == 0 && tileIds[currentPick] == i) {
						target = i;
					}
					
					hasTrio = true;
				}

				if (faceUpCounts[i] == TILE_QUARTET) {
					target = i;	
					foundQuartet = 1;
				}

				if (faceUpCounts[i] == TILE_SELECTED) {
					selectedOnlyCount++;
				}
			}

  			// A single lone open card stays up through the flip-back.
  			if (selectedOnlyCount == 1) {
				lastMarked = currentPick;
			} 
			else {
				lastMarked = -1;
			}

  			// Pair found and no quartet: the matched pair's two face-up cards and one pair come
  			// off the counts before the apply step.
  			if (foundPair != 0 && foundQuartet == 0) {
				// With two pairs, the one whose id differs from the current pick is matched now
				// and the other is kept in stalePick. Example: pairs of ids 3 and 8 with current
				// id 8 give place 3 and stalePick 8; if neither matches, the later id is matched
				// and stalePick stays -1.
				if (pairCount > 1) {
					int place = 0;
					
					for (int i = 0; i < pairCount; i++) {
						if (pairIds[i] != tileIds[currentPick]) {
							place = pairIds[i];
						}
						else {
							stalePick = pairIds[i];
						}
					}
			
					faceUpCounts[place] -= 2;
					pairsLeft[place]--;
					target = place;
					action = ACTION_TWO_PAIRS;
					previousState = state;
					state = STATE_APPLY_ACTION;
				}
				else if (pairsLeft[target] == 1) {
					// The board's last pair of this id is matched whether or not it belongs to the
					// current pick.
					faceUpCounts[target] -= 2;
					pairsLeft[target]--;
					action = ACTION_LAST_PAIR;
					previousState = state;
					state = STATE_APPLY_ACTION;
				}
				else if (tileIds[currentPick] != target) {
					// A pair of another id than the current pick's is matched.
					faceUpCounts[target] -= 2;
					pairsLeft[target]--;
					action = ACTION_OTHER_PAIR;
					previousState = state;
					state = STATE_APPLY_ACTION;
				}
				else {
					// A pair of the current pick's id whose pairsLeft is not 1 is not matched yet;
					// play goes back to picking with it still open.
					previousState = state;
					state = STATE_FIRST_PICK;
				}
			} 
			else if (foundQuartet != 0) {
				// A quartet sets flagged, which later sends the clear check to the effect step;
				// four face-up cards and two pairs are removed either way.
				flagged = true;
				
				// QUARTET applies when the current id differs from the last two picks; otherwise
				// QUARTET_REPEAT.
				if (tileIds[currentPick] != tileIds[previousPick] && tileIds[currentPick] != tileIds[olderPick]) {
					faceUpCounts[target] -= 4;
					pairsLeft[target] -= 2;
					action = ACTION_QUARTET;
					previousState = state;
					state = STATE_APPLY_ACTION;
				}
				else {
					faceUpCounts[target] -= 4;
					pairsLeft[target] -= 2;
					action = ACTION_QUARTET_REPEAT;
					previousState = state;
					state = STATE_APPLY_ACTION;
				}
			}
			else if (hasTrio && tileIds[currentPick] == tileIds[previousPick] && tileIds[currentPick] == target) {
				// A trio where the current and previous picks both have the target id starts the
				// effect step.
				previousState = state;
				state = STATE_EFFECT;
			}
			else if (randomPicked) {
				// After a random pick nothing is flipped back.
				previousState = state;
				state = STATE_FIRST_PICK;
			}
			else {
				// Otherwise lone cards are turned back.
				previousState = state;
				state = STATE_FLIP_BACK;
			}
		}
		
		// Handles a pick among the flip-three cells: that cell is counted face up and cleared from
		// its slot. Each other slot whose cell shares the current pick's id stays open and is
		// counted, moving currentPick to it, while the rest are flipped back; then every slot is
		// emptied and flagged cleared before resolving.
		if (state == STATE_OPENING && !MemoGameBoard.isAnimating()) {
			int[] tempSelected = new int[3];
	
			for (int i = 0; i < 3; i++) {
				if (currentPick == selected[i]) {
					faceUpCounts[tileIds[selected[i]]]++;
					previousPick = currentPick;
					currentPick = selected[i];
					selected[i] = -1;
				}
			}

			for (int i = 0; i < 3; i++) {
				tempSelected[i] = -1;
				if (selected[i] != -1) {
					// The count may reach at most 4; a fifth card of the id is flipped back
					// instead.
					if (tileIds[currentPick] == tileIds[selected[i]] && faceUpCounts[tileIds[selected[i]]] <= 3) {
						faceUpCounts[tileIds[selected[i]]]++;
						previousPick = currentPick;
						currentPick = selected[i];
					}
					else {
						MemoGameBoard.flipCard(selected[i]);
					}
				}
				
				selected[i] = -1;
			}

			flagged = false;
			previousState = state;
			state = STATE_RESOLVE;
		}

		// When flipCard reports success the id gains a face-up card and play moves to the opening
		// step while flagged, else to resolve; otherwise it returns to picking.
		if (state == STATE_FLIP_PICK && !MemoGameBoard.isAnimating() && MemoGameBoard.effectFrame < MemoGameBoard.effectLength) {
			if (MemoGameBoard.flipCard(currentPick)) {
				faceUpCounts[tileIds[currentPick]]++;
				if (flagged) {
					previousState = state;
					state = STATE_OPENING;
				}
				else {
					previousState = state;
					state = STATE_RESOLVE;
				}
			}
			else {
				previousState = state;
				state = STATE_FIRST_PICK;
			}
		}
		// Whenever moveStepCount is -1 the cursor cell is selected again.
		if (MemoGameBoard.moveStepCount == -1) {
			MemoGameBoard.selectCell(cursor);
		}
		if (state == STATE_INTRO) {
			// The dialog gets each key before the close check.
			view.handleKey(keyCode);
			if (subState == 0) {
				if (view != null) {
					view.setActive(false, null);
					view = null;
				}
				// Play starts with the cursor on cell 0.
				cursor = 0;
				MemoGameBoard.selectCell(cursor);
				// Starting the real clock here replaces the 9999 sentinel and arms the timeout. A
				// continued game keeps the clock that startLevel(3) set from the time left.
				if (MemoGameBoard.gameStartSeconds == 9999) {
					MemoGameBoard.gameStartSeconds = (int) (System.currentTimeMillis() / 1000);
				}
				subState = -1;
				state = STATE_FIRST_PICK;
			}

			GraphicsUtil.setSoftkeyLabel(2, 0);
		}
		// Once the clock runs, time at or below 0 aborts any level not won; the results come on a
		// later tick, as the end block above has already run.
		if (MemoGameBoard.remainingSeconds() <= 0 && MemoGameBoard.gameStartSeconds != 9999 && state != STATE_WON) {
			timeLeft = MemoGameBoard.remainingSeconds();
			state = STATE_ABORTED;
		}

		keyCode = 0;

		return NEXTSCREEN_NONE;
	}

	public final void onLeave() {
	}

	private static final int NEXTSCREEN_NONE = 0;
	/**
	 * Text ids for the result lines built in tick.
	 */
	private static final int TX_SCORE = 27;
	private static final int TX_TIME_LEFT = 75;
	private static final int TX_MOVE_COUNT = 76;
	private static final int TX_EXTRA_PAIRS = 77;
	
	/**
	 * Layers are drawn back to front; the intro frame and dialog go on top, and only in the intro
	 * state.
	 */
	public final void render(Graphics g) {
		GraphicsUtil.fillBackground(g, 0, 0, MemoGameBoard.screenWidth, MemoGameBoard.screenHeight);
		MemoGameBoard.drawBackdrop(g, true);

		MemoGameBoard.takeBoardView().draw(g);
		MemoGameBoard.drawCards(g);
		MemoGameBoard.drawTimer(g);
		MemoGameBoard.drawHeader(g, true);
		MemoGameBoard.drawCounter(g, 42, true);
		MemoGameBoard.drawHint(g, false);
		if (state == STATE_INTRO) {
			GraphicsUtil.drawFrame(g, this.viewX, this.viewY, this.viewWidth, this.viewHeight, 0);
			view.draw(g);
		}	
	}

	/**
	 * Only while picking: tapping the cursor cell becomes select key -5 for the next tick, and
	 * tapping another cell only moves the cursor there, so a new cell takes two taps. A result of
	 * -1 from findCellAt leaves the cursor alone.
	 */
	public final void onPointerPress(int x, int y) {
		int index;

		if (state == STATE_FIRST_PICK) {
			if ((index = MemoGameBoard.findCellAt(x, y)) == cursor) {
				keyCode = -5;
			}
			if (index != -1) {
				cursor = index;
			}
		}
	}

	public final void onPointerRelease(int x, int y) {
	}

	public final void onPointerDrag(int x, int y) {
	}
}
