/*
 * Holds each level's saved-game flag and best score, plus the fields of one saved game, and turns
 * that game into bytes and back. write and read must keep the same field order, because a slot
 * record is just these values in sequence.
 */
package com.BrineRen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The levels' flags and best scores, and the game that GameScreen.storeState saved and
 * startLevel(3) continues. GraphicsUtil.setSlot writes them to the record store.
 */
public final class LevelData {
	/**
	 * Sizes the flag and score arrays; nextGame stops advancing Settings.level at LEVELS - 1.
	 */
	public static final int LEVELS = 25;

	public static int currentLevel;
	// [level][0]: a saved game of that level exists.
	public static boolean[][] levelFlags = new boolean[LEVELS][1];
	public static int[] bestScores = new int[LEVELS];

	public static int savedLevel;
	public static int savedMoves;
	public static int savedRemaining;
	public static int savedRandomPickCount;
	public static int savedRepeatQuartetCount;
	public static int savedOlderPick;
	public static int savedPreviousPick;
	public static int savedCurrentPick;
	public static int savedTileCount;
	public static int savedLastMarked;
	public static int savedStalePick;
	public static int savedTarget;
	public static boolean savedHasTrio;
	public static boolean savedRandomPicked;
	public static boolean savedFlagged;
	public static int[] savedSelected;
	public static byte[] savedPairsLeft;
	public static byte[] savedFaceUpCounts;
	public static int savedCellCount;
	public static short[] savedTileIds;
	public static short[] savedCellStates;

	/**
	 * Keeps the level's best score and gives it for the results.
	 */
	public static int recordScore(int level, int score) {
		// Only a strictly higher score replaces the best: with a best of 40, a score of 40 keeps
		// 40 and a score of 55 stores 55.
		if (score > bestScores[level]) {
			bestScores[level] = score;
		}
		return bestScores[level];
	}

	static void write(DataOutputStream out) throws IOException {
		// savedCellCount goes last among the ints so that read knows it before sizing the tile
		// arrays.
		int[] values = {savedLevel, savedMoves, savedRemaining, savedRandomPickCount, savedRepeatQuartetCount,
				savedOlderPick, savedPreviousPick, savedCurrentPick, savedTileCount, savedLastMarked, savedStalePick,
				savedTarget, savedCellCount};
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
		out.writeBoolean(savedHasTrio);
		out.writeBoolean(savedRandomPicked);
		out.writeBoolean(savedFlagged);
		// No length is written here; read always allocates three entries, so savedSelected must
		// hold exactly three.
		for (int i = 0; i < savedSelected.length; i++) {
			out.writeInt(savedSelected[i]);
		}
		// One length serves both byte arrays, so savedFaceUpCounts must be as long as
		// savedPairsLeft.
		out.writeShort(savedPairsLeft.length);
		out.write(savedPairsLeft);
		out.write(savedFaceUpCounts);
		// The tile id and state of each cell alternate. With 8 pairs and 16 cells, a record is 52
		// + 3 + 12 + 2 + 16 + 64 = 149 bytes.
		for (int i = 0; i < savedCellCount; i++) {
			out.writeShort(savedTileIds[i]);
			out.writeShort(savedCellStates[i]);
		}
	}

	static void read(DataInputStream in) throws IOException {
		savedLevel = in.readInt();
		savedMoves = in.readInt();
		savedRemaining = in.readInt();
		savedRandomPickCount = in.readInt();
		savedRepeatQuartetCount = in.readInt();
		savedOlderPick = in.readInt();
		savedPreviousPick = in.readInt();
		savedCurrentPick = in.readInt();
		savedTileCount = in.readInt();
		savedLastMarked = in.readInt();
		savedStalePick = in.readInt();
		savedTarget = in.readInt();
		savedCellCount = in.readInt();
		savedHasTrio = in.readBoolean();
		savedRandomPicked = in.readBoolean();
		savedFlagged = in.readBoolean();
		savedSelected = new int[3];
		for (int i = 0; i < savedSelected.length; i++) {
			savedSelected[i] = in.readInt();
		}
		savedPairsLeft = new byte[in.readShort()];
		savedFaceUpCounts = new byte[savedPairsLeft.length];
		in.readFully(savedPairsLeft);
		in.readFully(savedFaceUpCounts);
		savedTileIds = new short[savedCellCount];
		savedCellStates = new short[savedCellCount];
		for (int i = 0; i < savedCellCount; i++) {
			savedTileIds[i] = in.readShort();
			savedCellStates[i] = in.readShort();
		}
	}
}
