package com.BrineRen;

import javax.microedition.lcdui.Graphics;

/**
 * The results of a level, drawn over its board: won or lost, the wrapped counts, and the level's
 * best score that LevelData.recordScore gave.
 */
public final class HintDisplay {
	private static final int TX_WON = 30;
	private static final int TX_LOST = 31;
	private static final int TX_BEST = 32;
	private static final int MARGIN = 8;

	public static boolean won;
	public static String[] text;
	public static int bestScore;

	static void draw(Graphics g) {
		Font font = GraphicsUtil.getFont();
		String[] lines = new String[text.length + 2];
		lines[0] = font.getString(won ? TX_WON : TX_LOST);
		System.arraycopy(text, 0, lines, 1, text.length);
		lines[lines.length - 1] = font.getString(TX_BEST) + " " + bestScore;
		int width = MemoGameBoard.screenWidth - 2 * MARGIN;
		int height = lines.length * font.lineHeight() + 2 * MARGIN;
		int y = (MemoGameBoard.screenHeight - height) / 2;
		GraphicsUtil.drawFrame(g, MARGIN, y, width, height, 0);
		font.drawText(g, lines, MARGIN, y + MARGIN, width, height - 2 * MARGIN, Font.ANCHOR_HCENTER, false);
	}
}
