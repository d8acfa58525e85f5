package com.BrineRen;

/**
 * The level being played, 0-based. GraphicsUtil.setSlot(0) keeps it.
 */
public final class Settings {
	public static int level;
}
