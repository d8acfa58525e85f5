package com.BrineRen;

/**
 * What repaints a part of the screen that a BoardView covered.
 */
public interface Painter {
	void invalidate(int x, int y, int width, int height);
}
