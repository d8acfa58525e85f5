package com.BrineRen;

import javax.microedition.lcdui.Graphics;

/**
 * The screen that GameEngine drives: it ticks it, hands it keys and pointer events, and has it
 * paint itself.
 */
public interface GameListener {
	void setKeyCode(int code);
	void clearKey(int code);
	void updateView(int viewX, int viewY, int padding);
	void requestExit(int request);
	void startLevel(int mode);
	void onResume();
	void storeState();
	int tick();
	void onLeave();
	void render(Graphics g);
	void onPointerPress(int x, int y);
	void onPointerRelease(int x, int y);
	void onPointerDrag(int x, int y);
}
