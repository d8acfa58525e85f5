/*
 * Leaves and relaunches the MIDlet to see which game comes back. Relaunch wipes the in-memory
 * level state, so only what the record store holds can return. The tests run in order on one
 * MIDlet, each starting where the last one stopped.
 */
package com.BrineRen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SaveTest {
	@Test
	@Order(1)
	void aGameLeftUnderItsIntroIsNotSaved() {
		Phone.launch();
		Phone.leave();
		assertFalse(LevelData.levelFlags[0][0]);
		assertFalse(GraphicsUtil.getSlot(1));
		// Neither the save flag nor slot 1 was set, so the relaunch opens a new game.
		Phone.relaunch();
		assertEquals(9999, MemoGameBoard.gameStartSeconds, "a new game, under its intro");
	}

	@Test
	@Order(2)
	void aLeftGameComesBackWithItsCellsMovesAndTimeLeft() {
		Phone.startPlaying();
		short[] faces = MemoGameBoard.cellFaces;
		int first = 0;
		int second = 1;
		while (faces[second] != faces[first]) {
			second++;
		}
		Phone.pick(first);
		Phone.pick(second);
		// After the matched pair, a pick outside the pair leaves one card up and makes three moves
		// in all.
		Phone.pick(second == 1 ? 2 : 1);
		// Shifts the clock by twenty seconds, so the time left is not a fresh level's, and getting
		// it back shows the save kept it.
		MemoGameBoard.addElapsedTime(-20);
		short[] cells = MemoGameBoard.cellStates.clone();
		int left = MemoGameBoard.remainingSeconds();
		Phone.leave();

		Phone.relaunch();
		Phone.settle();
		assertArrayEquals(faces, MemoGameBoard.cellFaces);
		assertArrayEquals(cells, MemoGameBoard.cellStates);
		assertEquals(3, LevelData.savedMoves);
		assertTrue(Math.abs(left - MemoGameBoard.remainingSeconds()) <= 1, "time left " + left + " then " + MemoGameBoard.remainingSeconds());
		assertNotEquals(9999, MemoGameBoard.gameStartSeconds, "the game goes on without its intro");
	}

	@Test
	@Order(3)
	void aContinuedGameThatIsWonIsNotContinuedAgain() {
		Phone.solve();
		// Closes the win banner; the relaunch after leaving must then open the next level.
		Phone.press(Phone.SELECT);
		Phone.leave();
		Phone.relaunch();
		assertEquals(1, Settings.level, "the next game is level 2");
		Phone.leave();
		// Level and slot are reset by hand to ask for level 1 again.
		Settings.level = 0;
		GraphicsUtil.setSlot(0);
		Phone.relaunch();
		assertEquals(9999, MemoGameBoard.gameStartSeconds, "level 1 again is a new game, under its intro");
	}

	@Test
	@Order(4)
	void theFourthAndEighthLevelsPlayOnLargerBoardsWithMoreTime() {
		// Each row gives a level index, its cell count and its seconds: index 3 has 36 cells and
		// 240 seconds, index 7 has 64 cells and 600.
		int[][] boards = {{3, 36, 240}, {7, 64, 600}};
		for (int[] board : boards) {
			// Each board starts by leaving, since the MIDlet is still running from the step
			// before.
			Phone.leave();
			Settings.level = board[0];
			GraphicsUtil.setSlot(0);
			Phone.relaunch();
			Phone.startPlaying();
			int last = board[1] - 1;
			assertEquals(board[1], MemoGameBoard.cellStates.length);
			assertTrue(Math.abs(board[2] - MemoGameBoard.remainingSeconds()) <= 1);
			// The last card must end above the footer and left of the panel, so the larger grid
			// fits.
			assertTrue(Phone.cellY(last) + MemoGameBoard.cardImageHeight < MemoGameBoard.screenHeight - MemoGameBoard.footerHeight);
			assertTrue(Phone.cellX(last) + MemoGameBoard.cardImageWidth < MemoGameBoard.panelX);
		}
	}
}
