package com.BrineRen;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The MIDlet in MicroEmulator's headless phone, with an in-memory record store that outlives
 * the MIDlet: keys and taps go through the host's display, as the phone's own do.
 */
final class Phone {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int SELECT = -5;
	private static Common emulator;

	static void launch() {
		if (emulator == null) {
			Headless.main(new String[] {"--appclassloader", "system", "com.BrineRen.BrineRen"});
			emulator = (Common) MIDletBridge.getMicroEmulator();
		} else {
			emulator.initMIDlet(true);
		}
		waitFor(() -> ScreenController.isDrawable() && ticks(2));
	}

	/**
	 * Launches again with the kept state as a new virtual machine has it: only what the record
	 * store holds comes back.
	 */
	static void relaunch() {
		Settings.level = 0;
		LevelData.levelFlags = new boolean[LevelData.LEVELS][1];
		LevelData.bestScores = new int[LevelData.LEVELS];
		LevelData.savedMoves = 0;
		LevelData.savedRemaining = 0;
		LevelData.savedTileIds = null;
		LevelData.savedCellStates = null;
		launch();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int... keys) {
		for (int key : keys) {
			display().keyPressed(key);
			display().keyReleased(key);
			settle();
		}
	}

	/** F1 leaves: waits until the MIDlet has ended. */
	static void leave() {
		display().keyPressed(LEFT_SOFT);
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof BrineRen));
	}

	static void tap(int x, int y) {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		settle();
	}

	private static int cursor;

	/** Closes the intro dialog: the cursor rests on cell 0. */
	static void startPlaying() {
		press(RIGHT_SOFT);
		cursor = 0;
	}

	/** Waits until the game has been still for three ticks: no flip, flash, glide or banner. */
	static void settle() {
		waitFor(() -> still() && ticks(3) && still());
	}

	private static boolean still() {
		return !MemoGameBoard.isAnimating() && MemoGameBoard.moveStepCount == -1 && MemoGameBoard.effectFrame < 0;
	}

	static int cellX(int cell) {
		return MemoGameBoard.gridX + cell % columns() * (MemoGameBoard.gridGapX + MemoGameBoard.cardImageWidth);
	}

	static int cellY(int cell) {
		return MemoGameBoard.gridY + cell / columns() * (MemoGameBoard.gridGapY + MemoGameBoard.cardImageHeight);
	}

	static int columns() {
		return (int) Math.round(Math.sqrt(MemoGameBoard.cellStates.length));
	}

	/** Turns up a card by touch: a first tap moves the cursor there, the next one picks it. */
	static void pick(int cell) {
		if (cursor != cell) {
			tap(cellX(cell) + 1, cellY(cell) + 1);
			cursor = cell;
		}
		tap(cellX(cell) + 1, cellY(cell) + 1);
	}

	/**
	 * Plays the board to its end, a pair at a time: the partner of a lone face-up card first, then
	 * a card whose face is not up, then any face-down card.
	 */
	static void solve() {
		for (int picks = 0; picks < 300 && !HintDisplay.won; picks++) {
			short[] states = MemoGameBoard.cellStates;
			int next = -1;
			int best = -1;
			for (int i = 0; i < states.length; i++) {
				int up = faceUp(MemoGameBoard.cellFaces[i]);
				int rank = up == 1 ? 2 : up == 0 ? 1 : 0;
				if (states[i] == -1 && rank > best) {
					next = i;
					best = rank;
				}
			}
			if (next == -1) {
				settle();
				continue;
			}
			pick(next);
		}
		waitFor(() -> HintDisplay.won && HintDisplay.text != null);
	}

	private static int faceUp(short face) {
		int up = 0;
		for (int i = 0; i < MemoGameBoard.cellStates.length; i++) {
			if (MemoGameBoard.cellStates[i] == 1 && MemoGameBoard.cellFaces[i] == face) {
				up++;
			}
		}
		return up;
	}

	private static boolean ticks(int count) {
		int start = GameEngine.frameCounter;
		long end = System.currentTimeMillis() + 2000;
		while (GameEngine.frameCounter < start + count && System.currentTimeMillis() < end) {
			sleep(10);
		}
		return GameEngine.frameCounter >= start + count;
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the phone did not get there");
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A private counter of the board. */
	static int field(String name) {
		try {
			java.lang.reflect.Field field = MemoGameBoard.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The colour of a pixel of the screen as the canvas paints it now. */
	static int pixel(int x, int y) {
		Image shot = Image.createImage(MemoGameBoard.screenWidth, MemoGameBoard.screenHeight);
		display().paint(shot.getGraphics());
		return colour(shot, x, y);
	}

	static int colour(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
