/*
 * Stand-in for the vendor SDK (com.ea.sdk), written from the project's callers. What the SDK
 * calls on the application, all on the main loop thread. The names are the vendor's; the meaning
 * of each is given below.
 */
package com.ea.sdk;

public interface ApplicationListener {
	/** Once, before the first update: initialise. */
	void dispose();

	/** Each frame, with the current time in ms. */
	void update(long time);

	/** Each frame after update: draw (g is an i). */
	void handleEvent(Graphics g);

	/** The application was hidden: pause. */
	void show();

	/** The application is shown again: resume. */
	void hide();

	/** At the end: release everything. */
	void reset();

	/** Size change. */
	void noop(int width, int height);

	/** Key pressed (SDK key bits). */
	void setTimer(int key, long time);

	/** Key released (SDK key bits). */
	void cancelTimer(int key, long time);

	/** Pointer pressed. */
	void startEvent(int x, int y, long time);

	/** Pointer dragged. */
	void stopEvent(int x, int y, long time);

	/** Pointer released. */
	void updateEvent(int x, int y, long time);
}
