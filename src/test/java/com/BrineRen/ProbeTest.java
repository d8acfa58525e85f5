package com.BrineRen;

import static org.junit.jupiter.api.Assertions.*;
import org.junit.jupiter.api.Test;

class ProbeTest {
	@Test
	void probe() {
		Phone.launch();
		System.out.println("screen " + MemoGameBoard.screenWidth + "x" + MemoGameBoard.screenHeight + " grid " + MemoGameBoard.gridX + "," + MemoGameBoard.gridY + " gap " + MemoGameBoard.gridGapX + " footer " + MemoGameBoard.footerHeight);
		Phone.startPlaying();
		Phone.press(-4, -5);
		System.out.println(java.util.Arrays.toString(MemoGameBoard.cellStates) + " " + java.util.Arrays.toString(MemoGameBoard.cellFaces));
		System.out.println("pixel " + Integer.toHexString(Phone.pixel(MemoGameBoard.gridX + 35, MemoGameBoard.gridY + 2)));
		Phone.leave();
		Phone.sleep(500);
		System.out.println("after exit " + MIDletBridge());
		LevelData.levelFlags = new boolean[25][1];
		LevelData.savedTileIds = null;
		Phone.launch();
		System.out.println(java.util.Arrays.toString(MemoGameBoard.cellStates) + " " + java.util.Arrays.toString(MemoGameBoard.cellFaces));
	}
	static Object MIDletBridge() { return org.microemu.MIDletBridge.getCurrentMIDlet(); }
}
