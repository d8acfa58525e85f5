/*
 * Checks the board's rules on the headless phone: turning and matching cards, finding the card
 * under a tap, the header's layout, the timer's range, and when flips and marks are refused. The
 * tests run in their declared order on one launch, so the cards and geometry carry from test to
 * test. They tap through Phone or call the board's static methods, then read its arrays back. In
 * those arrays -1 is a face-down card, 1 a face-up card and 0 a cleared one.
 */
package com.BrineRen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The order matters because the last test releases the game, and earlier tests still need
 * face-down cards.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BoardTest {
	/**
	 * Launches once and closes the intro, so the clock runs and the cursor rests on cell 0 before
	 * any test.
	 */
	@BeforeAll
	static void play() {
		Phone.launch();
		Phone.startPlaying();
	}

	/**
	 * Returns, in ascending order, the cells of a face that sits on exactly count cards, where the
	 * scanned card is face down. For count 2 and faces {3, 5, 3, 7}, index 0 gives {0, 2}.
	 */
	private static int[] cellsOf(int count) {
		short[] faces = MemoGameBoard.cellFaces;
		for (int a = 0; a < faces.length; a++) {
			int[] found = new int[count];
			int n = 0;
			for (int b = 0; b < faces.length && n < count; b++) {
				if (faces[b] == faces[a]) {
					found[n++] = b;
				}
			}
			// Counts over the whole board, so a face on more cards than count is skipped even when
			// found is already full.
			int all = 0;
			for (short face : faces) {
				all += face == faces[a] ? 1 : 0;
			}
			if (n == count && all == count && MemoGameBoard.cellStates[a] == -1) {
				return found;
			}
		}
		throw new AssertionError("no face is on exactly " + count + " cards");
	}

	@Test
	@Order(1)
	void anUnmatchedPairTurnsBackAndAMatchedPairShowsThePoster() {
		int first = 0;
		int second = 1;
		// Steps past every card that shares cell 0's face, so the two picks cannot match.
		while (MemoGameBoard.cellFaces[second] == MemoGameBoard.cellFaces[first]) {
			second++;
		}
		Phone.pick(first);
		assertEquals(1, MemoGameBoard.cellStates[first], "a lone card stays up");
		Phone.pick(second);
		assertEquals(-1, MemoGameBoard.cellStates[first]);
		assertEquals(-1, MemoGameBoard.cellStates[second]);

		// The pair is looked for after the mismatch has turned both cards back down.
		int[] pair = cellsOf(2);
		Phone.pick(pair[0]);
		Phone.pick(pair[1]);
		assertEquals(0, MemoGameBoard.cellStates[pair[0]]);
		assertEquals(0, MemoGameBoard.cellStates[pair[1]]);
		// A cleared cell shows the poster: one pixel in from the card's corner, the colour must be
		// the poster's top-left pixel.
		assertEquals(Phone.colour(MemoGameBoard.posterImage, 0, 0), Phone.pixel(Phone.cellX(pair[1]) + 1, Phone.cellY(pair[1]) + 1));
	}

	@Test
	@Order(2)
	void aTapFindsTheCardUnderItButNotAGapOrOffTheGrid() {
		int last = MemoGameBoard.cellStates.length - 1;
		int right = Phone.cellX(last) + MemoGameBoard.cardImageWidth;
		int bottom = Phone.cellY(last) + MemoGameBoard.cardImageHeight;
		assertEquals(0, MemoGameBoard.findCellAt(MemoGameBoard.gridX, MemoGameBoard.gridY));
		assertEquals(last, MemoGameBoard.findCellAt(right, bottom), "the right and bottom edges belong to the card");
		// One pixel left of cell 1 falls in the gap after cell 0. One pixel above cell 4 falls
		// between rows, since with four columns cell 4 opens the second row.
		assertEquals(-1, MemoGameBoard.findCellAt(Phone.cellX(1) - 1, Phone.cellY(1)), "the gap between two cards");
		assertEquals(-1, MemoGameBoard.findCellAt(Phone.cellX(4), Phone.cellY(4) - 1), "the gap between two rows");
		assertEquals(-1, MemoGameBoard.findCellAt(MemoGameBoard.gridX - 1, MemoGameBoard.gridY));
		assertEquals(-1, MemoGameBoard.findCellAt(right + 1, bottom));
		assertEquals(-1, MemoGameBoard.findCellAt(right, bottom + 1));
	}

	@Test
	@Order(3)
	void theHeaderShrinksAndThenGoesWhenTheBoardNeedsItsRoom() {
		int card = MemoGameBoard.cardImageWidth;
		// The card size is changed by hand, so finally restores it and lays the screen out again
		// for the later tests.
		try {
			MemoGameBoard.layoutScreen(true);
			assertEquals(MemoGameBoard.screenHeight * 25 / 100, MemoGameBoard.topMargin, "header with counter and hint");
			// One more pixel per card leaves no room for the full header, and the margin shrinks
			// to the header tile's height.
			MemoGameBoard.cardImageWidth = MemoGameBoard.cardImageHeight = card + 1;
			MemoGameBoard.layoutScreen(true);
			assertEquals(GraphicsUtil.getImageHeight(GraphicsUtil.loadImage(53, 45)), MemoGameBoard.topMargin, "the header tile alone");
			// With three cards filling the width, the header goes and the column gap falls to 2.
			MemoGameBoard.cardImageWidth = MemoGameBoard.cardImageHeight = MemoGameBoard.screenWidth / 3;
			MemoGameBoard.layoutScreen(true);
			assertEquals(0, MemoGameBoard.topMargin, "no header");
			assertEquals(2, MemoGameBoard.gridGapX, "a grid wider than the screen gets the smallest gap");
		} finally {
			MemoGameBoard.cardImageWidth = MemoGameBoard.cardImageHeight = card;
			MemoGameBoard.layoutScreen(true);
		}
	}

	@Test
	@Order(4)
	void theTimerIsFullWhileFrozenAndClampedOtherwise() throws Exception {
		GraphicsUtil.setPaused(true);
		// Gives the pause time to take hold before the clock is set.
		Phone.sleep(100);
		int start = MemoGameBoard.gameStartSeconds;
		try {
			// 9999 is what the clock holds under the intro, and a frozen clock reads full.
			MemoGameBoard.gameStartSeconds = 9999;
			MemoGameBoard.updateTimer(0);
			assertEquals(100, Phone.field("timerPercent"));
			// A start 1000 seconds ahead gives negative elapsed time, and the percentage stays at
			// 100.
			MemoGameBoard.gameStartSeconds = start + 1000;
			MemoGameBoard.updateTimer(0);
			assertEquals(100, Phone.field("timerPercent"));
			// A start 1000 seconds back runs past the level's time, and the percentage stops at 0.
			MemoGameBoard.gameStartSeconds = start - 1000;
			MemoGameBoard.updateTimer(0);
			assertEquals(0, Phone.field("timerPercent"));
		} finally {
			MemoGameBoard.gameStartSeconds = start;
			GraphicsUtil.setPaused(false);
		}
	}

	@Test
	@Order(5)
	void flipsAndMarksAreRefusedWhileTheBoardCannotShowThem() throws Exception {
		GraphicsUtil.setPaused(true);
		Phone.sleep(100);
		short[] states = MemoGameBoard.cellStates;
		int count = states.length;
		assertFalse(MemoGameBoard.flipCard(-1));
		assertFalse(MemoGameBoard.flipCard(count));
		int card = 0;
		while (states[card] != -1) {
			card++;
		}
		int other = card + 1;
		while (states[other] != -1) {
			other++;
		}
		assertTrue(MemoGameBoard.flipCard(card));
		// Waits until the flip is under way, so the next flip meets a running animation.
		Phone.waitFor(() -> Phone.field("animStep") > 0);
		assertFalse(MemoGameBoard.flipCard(other), "a flip is under way");
		Phone.waitFor(() -> !MemoGameBoard.isAnimating());
		assertEquals(1, states[card]);
		assertEquals(-1, states[other]);

		// Marking the face-up card starts a flash that ends with the card cleared, and a mark on
		// another card during it is ignored.
		MemoGameBoard.markCell(card);
		Phone.waitFor(() -> Phone.field("flashTimer") > 0);
		MemoGameBoard.markCell(other);
		assertEquals(-1, states[other], "a flash is under way");
		Phone.waitFor(() -> !MemoGameBoard.isAnimating());
		assertEquals(0, states[card]);
		assertFalse(MemoGameBoard.flipCard(card), "a cleared card");
		// Out-of-range marks carry no assertion: they only have to return without throwing.
		MemoGameBoard.markCell(-1);
		MemoGameBoard.markCell(count);

		// After release, neither a flip nor a mark changes a card, which is why this test is last.
		MemoGameBoard.releaseGame();
		assertFalse(MemoGameBoard.flipCard(other), "a released board");
		MemoGameBoard.markCell(other);
		assertEquals(-1, states[other]);
	}
}
