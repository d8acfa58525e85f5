package com.BrineRen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drawing, images, screen and soft key sizes, random numbers and the saved slots. An image or
 * value id is a file under /res; the ids are unique across packs, so the pack is not needed.
 */
public final class GraphicsUtil {
	private static final String STORE = "BrineRen";
	private static final int SOFTKEY_TEXT = 28;
	private static final Random random = new Random();
	private static Font font;
	private static boolean paused;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	// Index 1 is the left soft key, 2 the right one: the label shown, or -1 for none.
	private static final int[] softkeyLabels = {-1, -1, -1};
	private static final boolean[] softkeyShown = new boolean[3];

	public static Image loadImage(int id, int pack) {
		try {
			return Image.createImage("/res/" + id + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	public static int getImageWidth(Image image) {
		return image == null ? 0 : image.getWidth();
	}

	public static int getImageHeight(Image image) {
		return image == null ? 0 : image.getHeight();
	}

	public static int getScreenWidth(int unused) {
		return BaseScreen.screen.getWidth();
	}

	public static int getScreenHeight(int unused) {
		return BaseScreen.screen.getHeight();
	}

	public static int getSoftkeyWidth() {
		return getScreenWidth(0) / 4;
	}

	/**
	 * The height of the bottom bar that holds the soft key labels.
	 */
	public static int getSoftkeyHeight() {
		return javax.microedition.lcdui.Font.getDefaultFont().getHeight() + 2;
	}

	/**
	 * Shows (1) or hides (0) the label that setSoftkeyLabel gave the soft key.
	 */
	public static void showSoftkey(int key, int shown) {
		softkeyShown[key] = shown != 0;
	}

	/**
	 * Gives the soft key a label and shows it.
	 */
	public static void setSoftkeyLabel(int key, int label) {
		softkeyLabels[key] = label;
		softkeyShown[key] = true;
	}

	static void drawSoftkeys(Graphics g) {
		int width = getScreenWidth(0);
		int height = getSoftkeyHeight();
		int y = getScreenHeight(0) - height;
		for (int key = 1; key < 3; key++) {
			if (softkeyShown[key] && softkeyLabels[key] != -1) {
				getFont().drawText(g, SOFTKEY_TEXT + softkeyLabels[key], 2, y, width - 4, height,
						(key == 1 ? 0 : Font.ANCHOR_RIGHT) | Font.ANCHOR_VCENTER, false);
			}
		}
	}

	public static Font getFont() {
		if (font == null) {
			font = new Font();
		}
		return font;
	}

	/**
	 * A value file holds one big-endian int, such as a colour.
	 */
	public static int getValue(int id, int pack) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(ResourceLoader.open("/res/" + id + ".bin"));
			return in.readInt();
		} catch (Exception e) {
			return 0;
		} finally {
			close(in);
		}
	}

	/**
	 * The view's origin, the centre of the screen, and its padding, the soft key bar.
	 */
	public static int getViewX() {
		return getScreenWidth(0) / 2;
	}

	public static int getViewY() {
		return getScreenHeight(0) / 2;
	}

	public static int getViewPadding() {
		return getSoftkeyHeight();
	}

	/**
	 * A whole number from low to high, both included.
	 */
	public static int randomInRange(int low, int high) {
		return low + random.nextInt(high - low + 1);
	}

	/**
	 * Swaps two random entries of the array, times times.
	 */
	public static void shuffle(short[] values, int times) {
		for (int i = 0; i < times; i++) {
			int a = randomInRange(0, values.length - 1);
			int b = randomInRange(0, values.length - 1);
			short value = values[a];
			values[a] = values[b];
			values[b] = value;
		}
	}

	public static void resetFrame(int frame) {
		GameEngine.frameCounter = frame;
	}

	/**
	 * A paused engine neither ticks nor counts frames.
	 */
	public static void setPaused(boolean pause) {
		paused = pause;
	}

	static boolean isPaused() {
		return paused;
	}

	public static void drawImage(Graphics g, Image image, int x, int y) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawImageAnchored(Graphics g, Image image, int x, int y, int anchor, int transform) {
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	/**
	 * Centred across the screen, with its top at y.
	 */
	public static void drawImageCentered(Graphics g, Image image, int y) {
		g.drawImage(image, getScreenWidth(0) / 2, y, Graphics.TOP | Graphics.HCENTER);
	}

	public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	/**
	 * An outline that covers width by height pixels.
	 */
	public static void drawRect(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.drawRect(x, y, width - 1, height - 1);
	}

	public static void clearScreen(Graphics g, int color) {
		fillRect(g, 0, 0, getScreenWidth(0), getScreenHeight(0), color);
	}

	public static void fillBackground(Graphics g, int x, int y, int width, int height) {
		fillRect(g, x, y, width, height, 0);
	}

	/**
	 * A dialog's box: a dark fill and a light border. Style 0 is the only one.
	 */
	public static void drawFrame(Graphics g, int x, int y, int width, int height, int style) {
		fillRect(g, x, y, width, height, 0x202838);
		drawRect(g, x, y, width, height, 0xC0C8D0);
	}

	public static void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	public static void clipRect(Graphics g, int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
	}

	public static void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Writes slot n as record n + 1 of the record store. Slot 0 holds what is kept across levels;
	 * slot level + 1 holds that level's saved game, empty when there is none.
	 */
	public static void setSlot(int n) {
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (n == 0) {
				out.writeInt(Settings.level);
				for (int i = 0; i < LevelData.levelFlags.length; i++) {
					out.writeBoolean(LevelData.levelFlags[i][0]);
					out.writeInt(LevelData.bestScores[i]);
				}
			} else if (LevelData.levelFlags[n - 1][0]) {
				LevelData.write(out);
			}
			byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore(STORE, true);
			while (store.getNextRecordID() <= n + 1) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(n + 1, data, 0, data.length);
		} catch (Exception e) {
			// Nothing is kept when the store cannot be written.
		} finally {
			closeStore(store);
		}
	}

	/**
	 * Reads slot n back; false when it is missing or empty.
	 */
	static boolean getSlot(int n) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, true);
			byte[] data = store.getRecord(n + 1);
			if (data == null || data.length == 0) {
				return false;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			if (n == 0) {
				Settings.level = in.readInt();
				for (int i = 0; i < LevelData.levelFlags.length; i++) {
					LevelData.levelFlags[i][0] = in.readBoolean();
					LevelData.bestScores[i] = in.readInt();
				}
			} else {
				LevelData.read(in);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			closeStore(store);
		}
	}

	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) { }
		}
	}

	static void close(java.io.InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) { }
		}
	}
}
