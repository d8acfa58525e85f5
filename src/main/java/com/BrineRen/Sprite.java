package com.BrineRen;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image, either by a frame table or as a grid. A frame table file
 * /res/ID.bin holds an unsigned byte count, that many frames as four shorts (x, y, width,
 * height), then an unsigned byte count and that many frame indices: the animation sequence.
 * frameWidth and frameHeight are frame 0's.
 */
public final class Sprite {
	public int frameWidth;
	public int frameHeight;
	public int frameCount;
	private Image image;
	// x, y, width and height of each frame, in turn.
	private int[] frames;
	private int[] sequence;

	public Sprite(int image, int frameTable, int pack) {
		this.image = GraphicsUtil.loadImage(image, pack);
		DataInputStream in = null;
		try {
			in = new DataInputStream(ResourceLoader.open("/res/" + frameTable + ".bin"));
			frameCount = in.readUnsignedByte();
			frames = new int[frameCount * 4];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = in.readShort();
			}
			sequence = new int[in.readUnsignedByte()];
			for (int i = 0; i < sequence.length; i++) {
				sequence[i] = in.readUnsignedByte();
			}
		} catch (Exception e) {
			frameCount = 0;
			frames = new int[4];
		} finally {
			GraphicsUtil.close(in);
		}
		frameWidth = frames[2];
		frameHeight = frames[3];
	}

	public Sprite(int image, int pack, int columns, int rows) {
		this(GraphicsUtil.loadImage(image, pack), columns, rows);
	}

	/**
	 * Cuts the image into columns by rows equal frames, row by row.
	 */
	public Sprite(Image image, int columns, int rows) {
		this.image = image;
		frameWidth = GraphicsUtil.getImageWidth(image) / columns;
		frameHeight = GraphicsUtil.getImageHeight(image) / rows;
		frameCount = columns * rows;
		frames = new int[frameCount * 4];
		for (int i = 0; i < frameCount; i++) {
			frames[i * 4] = i % columns * frameWidth;
			frames[i * 4 + 1] = i / columns * frameHeight;
			frames[i * 4 + 2] = frameWidth;
			frames[i * 4 + 3] = frameHeight;
		}
	}

	public int getFrameWidth(int frame) {
		return frames[frame * 4 + 2];
	}

	public int getFrameHeight(int frame) {
		return frames[frame * 4 + 3];
	}

	public void drawFrame(Graphics g, int frame, int x, int y) {
		drawFrameAnchored(g, frame, x, y, Graphics.TOP | Graphics.LEFT, 0);
	}

	public void drawFrameAnchored(Graphics g, int frame, int x, int y, int anchor, int transform) {
		g.drawRegion(image, frames[frame * 4], frames[frame * 4 + 1], frames[frame * 4 + 2], frames[frame * 4 + 3],
				transform, x, y, anchor);
	}

	/**
	 * The frame shown at step index of the animation; a sprite without a sequence shows frame
	 * index.
	 */
	public int getSequenceFrame(int index) {
		return sequence == null ? index : sequence[index];
	}

	public void release() {
		image = null;
	}
}
