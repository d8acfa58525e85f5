/*
 * Ties the GameEngine to the MIDlet lifecycle: it is created on the first start and started on
 * each one, paused then suspended on pause, and shut down and dropped only on an unconditional
 * destroy, which exit runs before notifying.
 */
package com.BrineRen;

import javax.microedition.midlet.MIDlet;

public final class BrineRen extends MIDlet {
	private GameEngine game;
	
	protected final void startApp() {
		if (game == null) {
			game = new GameEngine(this);
		}
		game.start();
	}

	protected final void pauseApp() {
		if (game != null) {
			game.pause();
			notifyPaused();
			if (game != null) {
				game.suspendAll();
			}
		}

	}

	protected final void destroyApp(boolean unconditional) {
		if (unconditional) {
			if (this.game != null) {
				GameEngine.shutdown();
			}
			
			this.game = null;
		}
	}
	
	public final void exit() {
		destroyApp(true);
		this.notifyDestroyed();
	}
}
