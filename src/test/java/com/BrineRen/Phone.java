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

	/** Closes the intro dialog and waits for the cursor to rest on cell 0. */
	static void startPlaying() {
		press(RIGHT_SOFT);
	}

	/** Waits until the key has been ticked and every animation has ended. */
	static void settle() {
		waitFor(() -> ticks(2) && !MemoGameBoard.isAnimating() && MemoGameBoard.moveStepCount == -1);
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

	/** The colour of a pixel of the screen as the canvas paints it now. */
	static int pixel(int x, int y) {
		Image shot = Image.createImage(MemoGameBoard.screenWidth, MemoGameBoard.screenHeight);
		display().paint(shot.getGraphics());
		int[] rgb = new int[1];
		shot.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
