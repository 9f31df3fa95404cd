package com.mivorio.dev230101.app298726;

/**
 * Holds the task that flips a view between shown and hidden at each tick.
 */
class Blinker {
	private final Runnable task;

	Blinker(Runnable task) {
		this.task = task;
	}
}
