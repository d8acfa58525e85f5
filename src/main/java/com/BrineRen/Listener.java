package com.BrineRen;

import javax.microedition.lcdui.Graphics;

/**
 * The dialog shown over the board at the start of a level: a text inside bounds, less its
 * offsets, that up and down scroll when it is taller than the dialog.
 */
public final class Listener {
	private final Font font;
	private final String content;
	private final int anchor;
	private int x;
	private int y;
	private int width;
	private int height;
	private int left;
	private int top;
	private int right;
	private int bottom;
	private boolean active;
	private Integer color;
	private String[] lines;
	private int firstLine;

	public Listener(Font font, String content, int x, int y, int width, int height, int anchor) {
		this.font = font;
		this.content = content;
		this.anchor = anchor;
		setBounds(x, y, width, height);
	}

	public void setOffset(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		setBounds(x, y, width, height);
	}

	/**
	 * An inactive dialog draws nothing. A null colour keeps the font's own.
	 */
	public void setActive(boolean active, Integer color) {
		this.active = active;
		this.color = color;
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		lines = font.wrap(content, width - left - right);
		firstLine = 0;
	}

	public void handleKey(int key) {
		int shown = (height - top - bottom) / font.lineHeight();
		if (key == -1 && firstLine > 0) {
			firstLine--;
		}
		if (key == -2 && firstLine + shown < lines.length) {
			firstLine++;
		}
	}

	public void draw(Graphics g) {
		if (!active) {
			return;
		}
		String[] visible = new String[lines.length - firstLine];
		System.arraycopy(lines, firstLine, visible, 0, visible.length);
		int previous = font.color;
		if (color != null) {
			font.setColor(color.intValue());
		}
		font.drawText(g, visible, x + left, y + top, width - left - right, height - top - bottom, anchor, true);
		font.setColor(previous);
	}
}
