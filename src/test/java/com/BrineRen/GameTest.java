/*
 * Plays through keys and touch on the headless phone, then pauses and resumes the MIDlet from the
 * host. Both tests share one launch and the cell kept in other, so the second test expects the
 * cursor where the first one left it. Colours on screen are compared with the top-left pixel of
 * loaded images.
 */
package com.BrineRen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {
	/**
	 * Starting cell for the search for a card unlike cell 5; the pause test reuses it as the
	 * cursor's cell.
	 */
	private static int other = 10;

	private static int colour(int image, int pack) {
		return Phone.colour(GraphicsUtil.loadImage(image, pack), 0, 0);
	}

	/**
	 * The colour at a card's centre, where the tests look for the cursor image.
	 */
	private static int centre(int cell) {
		return Phone.pixel(Phone.cellX(cell) + MemoGameBoard.cardImageWidth / 2, Phone.cellY(cell) + MemoGameBoard.cardImageHeight / 2);
	}

	@Test
	@Order(1)
	void theGameOpensUnderItsIntroAndIsPlayedByKeysAndTouch() {
		Phone.launch();
		// The colour expected one pixel inside cell 5 once the intro no longer covers the board.
		int card = colour(65, 46);
		assertEquals(9999, MemoGameBoard.gameStartSeconds, "the clock waits for the intro");
		assertNotEquals(card, Phone.pixel(Phone.cellX(5) + 1, Phone.cellY(5) + 1), "the intro covers the board");
		Phone.startPlaying();
		assertNotEquals(9999, MemoGameBoard.gameStartSeconds);
		assertEquals(card, Phone.pixel(Phone.cellX(5) + 1, Phone.cellY(5) + 1));

		int cursor = colour(48, 45);
		assertEquals(cursor, centre(0));
		// These two key codes take the cursor from cell 0 to cell 5.
		Phone.press(-4, -2);
		assertEquals(cursor, centre(5));
		assertNotEquals(cursor, centre(0));
		Phone.press(Phone.SELECT);
		assertEquals(1, MemoGameBoard.cellStates[5]);

		while (MemoGameBoard.cellFaces[other] == MemoGameBoard.cellFaces[5]) {
			other++;
		}
		// The first tap only moves the cursor, so the card stays face down; the second tap picks
		// it.
		Phone.tap(Phone.cellX(other) + 1, Phone.cellY(other) + 1);
		assertEquals(cursor, centre(other), "a tap moves the cursor");
		assertEquals(-1, MemoGameBoard.cellStates[other]);
		Phone.tap(Phone.cellX(other) + 1, Phone.cellY(other) + 1);
		assertEquals(-1, MemoGameBoard.cellStates[other], "a second tap picks the card: an unmatched pair turns back");
		assertEquals(-1, MemoGameBoard.cellStates[5]);
	}

	@Test
	@Order(2)
	void aPauseByTheHostKeepsTheGameAndDoesNotCountItsTime() throws Exception {
		// Turns up the card under the cursor, so a face-up card has to survive the pause.
		Phone.press(Phone.SELECT);
		short[] cells = MemoGameBoard.cellStates.clone();
		int left = MemoGameBoard.remainingSeconds();
		MIDletBridge.getMIDletAccess().pauseApp();
		assertNull(MemoGameBoard.posterImage, "the images are released");
		// Three seconds pass while paused, yet the time left may drop by at most one, so paused
		// time is not counted.
		Phone.sleep(3000);
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitFor(ScreenController::isDrawable);
		Phone.settle();
		assertArrayEquals(cells, MemoGameBoard.cellStates);
		assertTrue(left - MemoGameBoard.remainingSeconds() <= 1, "time left " + left + " then " + MemoGameBoard.remainingSeconds());
		assertEquals(colour(48, 45), centre(other), "the cursor is where it was");
	}
}
