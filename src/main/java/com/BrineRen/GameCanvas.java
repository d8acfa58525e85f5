/*
 * Forwards every key, pointer, visibility and paint callback of this full-screen canvas to the
 * BaseScreen it was built with; the canvas keeps no state of its own beyond that owner.
 */
package com.BrineRen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that hands keys, the pointer, show and hide, and paint to its screen.
 */
public final class GameCanvas extends Canvas {
	private final BaseScreen owner;

	public GameCanvas(BaseScreen owner) {
		this.owner = owner;
		// Full-screen mode lets paint cover the bottom bar too, where GraphicsUtil.drawSoftkeys
		// draws the soft key labels itself.
		setFullScreenMode(true);
	}

	protected void keyPressed(int keyCode) {
		owner.onKeyPress(keyCode);
	}

	protected void keyReleased(int keyCode) {
		owner.onKeyRelease(keyCode);
	}

	protected void pointerPressed(int x, int y) {
		owner.onPointerPress(x, y);
	}

	protected void pointerDragged(int x, int y) {
		owner.onPointerDrag(x, y);
	}

	protected void pointerReleased(int x, int y) {
		owner.onPointerRelease(x, y);
	}

	protected void showNotify() {
		owner.onShow();
	}

	protected void hideNotify() {
		owner.onHide();
	}

	protected void paint(Graphics g) {
		owner.onPaint(g);
	}
}
