package com.BrineRen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The framed panel behind the board. Its frame sprite holds nine frames: the corners (0 top
 * left, 1 top right, 2 bottom left, 3 bottom right), the edges (4 top, 5 bottom, 6 right, 7
 * left) and the fill (8). The edges and fill are tiled; the insets are the edges' thickness.
 */
public final class BoardView {
	public Painter painter;
	public int x;
	public int y;
	public int width;
	public int height;
	public Image image;
	public int imageWidth;
	public int imageHeight;
	public boolean hasImage;
	private int mode;
	private Sprite frame;
	private BoardContent content;

	/**
	 * Mode 0, the only one, draws the frame.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setFrame(Sprite frame) {
		this.frame = frame;
	}

	public void setContent(BoardContent content) {
		this.content = content;
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getLeftInset() {
		return frame.getFrameWidth(7);
	}

	public int getRightInset() {
		return frame.getFrameWidth(6);
	}

	public int getTopInset() {
		return frame.getFrameHeight(4);
	}

	public int getBottomInset() {
		return frame.getFrameHeight(5);
	}

	public void draw(Graphics g) {
		if (mode == 0) {
			int left = getLeftInset();
			int top = getTopInset();
			int right = x + width - getRightInset();
			int bottom = y + height - getBottomInset();
			GraphicsUtil.saveClip(g);
			GraphicsUtil.clipRect(g, x, y, width, height);
			tile(g, 8, x + left, y + top, right, bottom);
			tile(g, 4, x + left, y, right, y + top);
			tile(g, 5, x + left, bottom, right, y + height);
			tile(g, 7, x, y + top, x + left, bottom);
			tile(g, 6, right, y + top, x + width, bottom);
			GraphicsUtil.restoreClip(g);
			frame.drawFrame(g, 0, x, y);
			frame.drawFrame(g, 1, right, y);
			frame.drawFrame(g, 2, x, bottom);
			frame.drawFrame(g, 3, right, bottom);
		}
		if (hasImage) {
			GraphicsUtil.drawImageAnchored(g, image, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
		}
	}

	/**
	 * Repeats the frame from (fromX, fromY) until it covers up to (toX, toY).
	 */
	private void tile(Graphics g, int index, int fromX, int fromY, int toX, int toY) {
		for (int tileY = fromY; tileY < toY; tileY += frame.getFrameHeight(index)) {
			for (int tileX = fromX; tileX < toX; tileX += frame.getFrameWidth(index)) {
				frame.drawFrame(g, index, tileX, tileY);
			}
		}
	}
}
