package com.BrineRen;

/**
 * Which screen the engine shows, and whether it may be drawn: busy while a level loads, not
 * ready while the board's images are released.
 */
public final class ScreenController {
	static boolean busy;
	static boolean ready;

	/**
	 * Puts the screen on the display, drawable. The game board, screen 1, is the only screen,
	 * so which one it is, where it comes from and the transition flag are not needed.
	 */
	public static void show(int screen, int from, boolean transition) {
		ready = true;
		BaseScreen.showScreen(BaseScreen.screen);
	}

	public static void setBusy(boolean value) {
		busy = value;
	}

	public static void setReady(boolean value) {
		ready = value;
	}

	static boolean isDrawable() {
		return ready && !busy;
	}
}
