package com.BrineRen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The BaseScreen that runs the game. Its first start reads the kept slots, creates the
 * GameScreen and starts the level, continuing a saved game of it; its frame loop ticks the
 * screen and repaints. tick's 23 shows the results until a key or a tap starts the next game;
 * 18 saves the game and ends the MIDlet.
 */
public final class GameEngine extends BaseScreen implements Runnable {
	private static final int FRAME_MILLIS = 50;
	private static final int NEXTSCREEN_LEAVE = 18;
	private static final int NEXTSCREEN_RESULTS = 23;
	private static final int LABEL_EXIT = 1;

	public static int frameCounter;
	// The engine whose loop runs; null ends it.
	private static GameEngine running;

	private final MIDlet midlet;
	private GameListener game;
	private boolean suspended;
	private boolean results;
	// A key pressed since the last tick: its release must not clear it before a tick has seen it.
	private boolean keyPending;

	public GameEngine(MIDlet midlet) {
		super(midlet);
		this.midlet = midlet;
	}

	public synchronized void start() {
		if (game == null) {
			MemoGameBoard.footerHeight = GraphicsUtil.getSoftkeyHeight();
			GraphicsUtil.setSoftkeyLabel(1, LABEL_EXIT);
			GraphicsUtil.getSlot(0);
			game = new GameScreen();
			begin();
		} else if (suspended) {
			game.startLevel(1);
			game.onResume();
		}
		suspended = false;
		GraphicsUtil.setPaused(false);
		if (running != this) {
			running = this;
			new Thread(this).start();
		}
	}

	/**
	 * Starts the game of Settings.level, continuing its saved game when there is one.
	 */
	private void begin() {
		ScreenController.setBusy(true);
		LevelData.currentLevel = Settings.level;
		LevelInfo.current = Settings.level;
		boolean saved = LevelData.levelFlags[Settings.level][0] && GraphicsUtil.getSlot(Settings.level + 1);
		game.startLevel(saved ? 3 : 0);
	}

	/**
	 * After a won level the next one, after a lost one the same one again.
	 */
	private void nextGame() {
		results = false;
		GraphicsUtil.showSoftkey(1, 1);
		if (HintDisplay.won && Settings.level < LevelData.LEVELS - 1) {
			Settings.level++;
		}
		GraphicsUtil.setSlot(0);
		begin();
	}

	public void pause() {
		onPause();
	}

	/**
	 * The game screen stores its game and releases its images; the next start restores them.
	 */
	public synchronized void suspendAll() {
		game.requestExit(1);
		game.storeState();
		suspended = true;
	}

	public static void shutdown() {
		if (running != null) {
			running.onDispose();
		}
	}

	public void run() {
		while (running == this) {
			long frameStart = System.currentTimeMillis();
			onUpdate();
			screen.repaint();
			screen.serviceRepaints();
			long wait = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public synchronized void onUpdate() {
		if (GraphicsUtil.isPaused() || results || running != this) {
			return;
		}
		frameCounter++;
		int next = game.tick();
		keyPending = false;
		if (next == NEXTSCREEN_RESULTS) {
			// Any key goes on from the results, so the left key's label is hidden there.
			GraphicsUtil.showSoftkey(1, 0);
			results = true;
		} else if (next == NEXTSCREEN_LEAVE) {
			game.storeState();
			game.onLeave();
			((BrineRen) midlet).exit();
		}
	}

	public synchronized void onPaint(Graphics g) {
		if (!ScreenController.isDrawable()) {
			GraphicsUtil.clearScreen(g, 0);
			return;
		}
		game.render(g);
		if (results) {
			HintDisplay.draw(g);
		}
		GraphicsUtil.drawSoftkeys(g);
	}

	public synchronized void onKeyPress(int keyCode) {
		if (results) {
			nextGame();
		} else {
			game.setKeyCode(keyCode);
			keyPending = true;
		}
	}

	public synchronized void onKeyRelease(int keyCode) {
		if (!keyPending) {
			game.clearKey(keyCode);
		}
	}

	public synchronized void onPointerPress(int x, int y) {
		if (results) {
			nextGame();
		} else {
			game.onPointerPress(x, y);
		}
	}

	public synchronized void onPointerDrag(int x, int y) {
		game.onPointerDrag(x, y);
	}

	public synchronized void onPointerRelease(int x, int y) {
		game.onPointerRelease(x, y);
	}

	public void onShow() {
	}

	public void onHide() {
	}

	/**
	 * The loop stops ticking until setPaused(false).
	 */
	public void onPause() {
		GraphicsUtil.setPaused(true);
	}

	public void onDispose() {
		running = null;
	}
}
