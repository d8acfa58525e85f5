package com.BrineRen;

/**
 * The header's level: its title, and its number out of 25. current is -1 while no level is shown.
 */
public final class LevelInfo {
	// The level titles are texts 0 to 24.
	private static final int TITLE_TEXT = 0;

	public static int current = -1;
	public static String[] titles = new String[LevelData.LEVELS];
	public static int[] numbers = new int[LevelData.LEVELS];

	static {
		for (int i = 0; i < LevelData.LEVELS; i++) {
			titles[i] = GraphicsUtil.getFont().getString(TITLE_TEXT + i);
			numbers[i] = i + 1;
		}
	}
}
