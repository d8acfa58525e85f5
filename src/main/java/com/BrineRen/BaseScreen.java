/*
 * Caches sixteen ints read from a resource on the first getWordOffset call, after a 4-byte header
 * and all zero if reading fails, and holds the MIDlet and GameCanvas that all screens share. Each
 * constructor call stores the MIDlet and replaces the shared canvas with one bound to the new
 * screen, and showScreen puts a canvas on that MIDlet's display, so a screen must be built before
 * showScreen is used.
 */
package com.BrineRen;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class BaseScreen {
	private static int[] wordOffsets = null;
	
	public static int getWordOffset(int index) {
		if (wordOffsets == null) {
			DataInputStream in = null;
			// Assigned before reading, so a failed load still leaves a table and is not retried.
			wordOffsets = new int[16];
			
			try {
				in = new DataInputStream(ResourceLoader.open("/res/wrdat.res"));
				in.skipBytes(4);
				byte[] buff = new byte[4];
				
				for (int i = 0; i < wordOffsets.length; i++) {
					for (int j = 0; j < 4; j++) {
						buff[j] = in.readByte();
					}

					// Big-endian; the & 255 masks stop negative bytes from sign-extending.
					// Example: bytes 0, 0, 1, 2 give 258.
					wordOffsets[i] = ((buff[0] & 255) << 24) + ((buff[1] & 255) << 16) + ((buff[2] & 255) << 8) + (buff[3] & 255);
				}
			} catch (Exception e) {
				for (int i = 0; i < wordOffsets.length; i++) {
					wordOffsets[i] = 0;
				}
			}
			finally {
				if (in != null) {
					try {
						in.close();
					}
					catch (Exception e) { }
				}
			}
		}
	
		// index must lie in 0..15.
		return wordOffsets[index];
	}	
	
	private static MIDlet midlet;
	public static GameCanvas screen;

	public abstract void onKeyPress(int keyCode);
	public abstract void onKeyRelease(int keyCode);

	public abstract void onShow();
	public abstract void onHide();
	public abstract void onPause();
	public abstract void onDispose();
	
	public abstract void onUpdate();
	public abstract void onPaint(Graphics g);
	
	public BaseScreen(MIDlet midlet) {
		BaseScreen.midlet = midlet;
		BaseScreen.screen = new GameCanvas(this);
	}
	
	static void showScreen(GameCanvas c) {
		Display.getDisplay(midlet).setCurrent(c);
	}

	public abstract void onPointerPress(int x, int y);
	public abstract void onPointerDrag(int x, int y);
	public abstract void onPointerRelease(int x, int y);

}
