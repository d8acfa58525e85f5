/*
 * Checks the level texts: the intro over the board, the score line after a win or a time-out, and
 * the offsets read from the word file. The first three tests share one running MIDlet in order,
 * each picking up the level the previous one left. The word-file test loads its own copy of the
 * classes and does not use the phone.
 */
package com.BrineRen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TextsTest {
	/**
	 * Looks for any pixel in one fixed text colour between the grid's corner and cell 15's corner.
	 * Each pixel read paints the whole screen again, so the scan is slow.
	 */
	private static boolean textShown() {
		int colour = GraphicsUtil.getValue(12, 11) & 0xFFFFFF;
		for (int y = MemoGameBoard.gridY; y < Phone.cellY(15); y++) {
			for (int x = MemoGameBoard.gridX; x < Phone.cellX(15); x++) {
				if (Phone.pixel(x, y) == colour) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	@Order(1)
	void aLevelOpensWithItsIntroText() {
		Phone.launch();
		assertTrue(Font.getText(86).length() > 0);
		assertTrue(textShown());
		Phone.startPlaying();
		assertFalse(textShown());
	}

	@Test
	@Order(2)
	void aWonLevelShowsItsScoreAndGoesOnToTheNextLevel() {
		Phone.solve();
		String score = HintDisplay.text[0];
		assertTrue(score.startsWith(Font.getText(27) + " "));
		// The points are whatever follows the first space of the score line.
		int points = Integer.parseInt(score.substring(score.indexOf(' ') + 1));
		assertTrue(points > 0);
		assertEquals(points, HintDisplay.bestScore);
		assertEquals(points, LevelData.bestScores[0]);
		// A won level leaves no saved game behind.
		assertFalse(LevelData.levelFlags[0][0]);

		Phone.press(Phone.SELECT);
		assertEquals(1, Settings.level);
		assertEquals(9999, MemoGameBoard.gameStartSeconds, "a new game opens under its intro");
	}

	@Test
	@Order(3)
	void aLevelWhoseTimeRunsOutScoresNothingAndIsPlayedAgain() {
		Phone.startPlaying();
		HintDisplay.text = null;
		// Pushes the clock past the level's time so the game ends unwon. The text is cleared
		// first, so the wait sees the new banner rather than the last one.
		MemoGameBoard.addElapsedTime(-1000);
		Phone.waitFor(() -> HintDisplay.text != null);
		assertFalse(HintDisplay.won);
		assertEquals(Font.getText(27) + " 0", HintDisplay.text[0]);

		Phone.press(Phone.SELECT);
		// A lost level is replayed: the level stays at index 1 and reopens under its intro.
		assertEquals(1, Settings.level);
		assertEquals(9999, MemoGameBoard.gameStartSeconds);
	}

	/** BaseScreen in a class loader of its own, whose /res/wrdat.res is the given file. */
	private static int[] wordOffsets(URL file) throws Exception {
		URL classes = ResourceLoader.class.getProtectionDomain().getCodeSource().getLocation();
		// The loader loads the game's own classes itself rather than through its parent, so
		// BaseScreen runs its static setup again against the given file; all other classes come
		// from the parent.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, TextsTest.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					if (!name.startsWith("com.BrineRen.")) {
						return super.loadClass(name, resolve);
					}
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : findClass(name);
				}
			}

			public URL getResource(String name) {
				// A resource named with a leading slash reaches the loader without it, so this one
				// name is answered with the given file.
				return name.equals("res/wrdat.res") ? file : super.getResource(name);
			}
		}) {
			int[] offsets = new int[16];
			for (int i = 0; i < offsets.length; i++) {
				// Reflection is needed because this BaseScreen comes from another loader than the
				// one the test was compiled against.
				offsets[i] = (Integer) loader.loadClass("com.BrineRen.BaseScreen").getMethod("getWordOffset", int.class).invoke(null, i);
			}
			return offsets;
		}
	}

	@Test
	void aShortOrMissingWordFileGivesEveryOffsetZero(@TempDir File dir) throws Exception {
		// The real file gives a first offset of 4 + 16 * 4, that is 68.
		assertEquals(4 + 16 * 4, wordOffsets(ResourceLoader.class.getResource("/res/wrdat.res"))[0]);
		File shortFile = new File(dir, "wrdat.res");
		try (FileOutputStream out = new FileOutputStream(shortFile)) {
			// A file of only twelve bytes.
			out.write(new byte[] {'W', 'R', 'D', '1', 0, 0, 0, 68, 0, 0, 0, 9});
		}
		// The short file and a missing one must each give 0 for all sixteen offsets.
		assertEquals(16, java.util.Arrays.stream(wordOffsets(shortFile.toURI().toURL())).filter(o -> o == 0).count());
		assertEquals(16, java.util.Arrays.stream(wordOffsets(new File(dir, "missing").toURI().toURL())).filter(o -> o == 0).count());
	}
}
