package com.BrineRen;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's text face. Its bitmap glyphs are missing art, so the device's own font draws the
 * texts. The texts are part 0 of /res/wrdat.res: an unsigned short count, then that many UTF
 * strings, read by id. Anchors: 2 right, 4 centred, else left; 8 centred vertically, else top.
 */
public final class Font {
	public static final int ANCHOR_RIGHT = 2;
	public static final int ANCHOR_HCENTER = 4;
	public static final int ANCHOR_VCENTER = 8;
	private static final int MARGIN = 8;

	private static String[] texts;
	int color = -1;
	private int lineGap;

	private static String text(int id) {
		if (texts == null) {
			texts = new String[0];
			DataInputStream in = null;
			try {
				in = new DataInputStream(ResourceLoader.open("/res/wrdat.res"));
				in.skipBytes(BaseScreen.getWordOffset(0));
				String[] read = new String[in.readUnsignedShort()];
				for (int i = 0; i < read.length; i++) {
					read[i] = in.readUTF();
				}
				texts = read;
			} catch (Exception e) {
				// A missing or short file leaves every text empty.
			} finally {
				GraphicsUtil.close(in);
			}
		}
		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	private static javax.microedition.lcdui.Font face() {
		return javax.microedition.lcdui.Font.getDefaultFont();
	}

	/**
	 * What the dialog of a text id shows: that text.
	 */
	public static String getText(int id) {
		return text(id);
	}

	/**
	 * The glyph art is missing, so only the gap between lines is kept.
	 */
	public void load(int lineGap, Image glyphs) {
		this.lineGap = lineGap;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getString(int id) {
		return text(id);
	}

	int lineHeight() {
		return face().getHeight() + lineGap;
	}

	/**
	 * Breaks the text at its line ends only.
	 */
	public String[] prepareText(String text) {
		return wrap(text, Integer.MAX_VALUE);
	}

	/**
	 * Breaks the text to the screen's width less a margin on each side.
	 */
	public String[] wrap(String text) {
		return wrap(text, MemoGameBoard.screenWidth - 2 * MARGIN);
	}

	/**
	 * Breaks at line ends, then at the last space that keeps a line within width. A word wider
	 * than width stands alone on its line.
	 */
	String[] wrap(String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			while (face().stringWidth(line) > width) {
				int cut = line.lastIndexOf(' ');
				while (cut > 0 && face().stringWidth(line.substring(0, cut)) > width) {
					cut = line.lastIndexOf(' ', cut - 1);
				}
				if (cut <= 0) {
					break;
				}
				lines.addElement(line.substring(0, cut));
				line = line.substring(cut + 1);
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public void drawText(Graphics g, int textId, int x, int y, int width, int height, int anchor, boolean clipped) {
		drawText(g, prepareText(getString(textId)), x, y, width, height, anchor, clipped);
	}

	/**
	 * Draws the lines in the box, aligned by anchor; clipped keeps them inside it.
	 */
	public void drawText(Graphics g, String[] lines, int x, int y, int width, int height, int anchor, boolean clipped) {
		int lineHeight = lineHeight();
		int top = y;
		if ((anchor & ANCHOR_VCENTER) != 0) {
			top = y + (height - lines.length * lineHeight + lineGap) / 2;
		}
		int lineX = x;
		int lineAnchor = Graphics.TOP | Graphics.LEFT;
		if ((anchor & ANCHOR_RIGHT) != 0) {
			lineX = x + width;
			lineAnchor = Graphics.TOP | Graphics.RIGHT;
		} else if ((anchor & ANCHOR_HCENTER) != 0) {
			lineX = x + width / 2;
			lineAnchor = Graphics.TOP | Graphics.HCENTER;
		}
		if (clipped) {
			GraphicsUtil.saveClip(g);
			GraphicsUtil.clipRect(g, x, y, width, height);
		}
		g.setFont(face());
		g.setColor(color);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], lineX, top + i * lineHeight, lineAnchor);
		}
		if (clipped) {
			GraphicsUtil.restoreClip(g);
		}
	}
}
