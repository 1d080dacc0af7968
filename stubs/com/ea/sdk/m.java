/*
 * Stand-in for the vendor SDK (com.ea.sdk), written from the project's callers. The sound manager:
 * a singleton holding the enable flag, the loop count and the data callback p. A subclass does
 * the playing (createPlayer / prepare / play / stop / vibrate2); the last one made is m.a().
 */
package com.ea.sdk;

public abstract class m {
	private static m instance;

	private p listener;
	private byte[][] sounds = new byte[0][];
	private boolean enabled = true;

	/** The sound playing, or -1. */
	protected int current = -1;
	/** The player of the sound last prepared. */
	protected Object playerObj;
	protected int loopCount = 1;
	protected int volume = 100;

	protected m() {
		instance = this;
	}

	/** The sound manager. */
	public static m a() {
		return instance;
	}

	/** Registers the callback that hands out sound data. */
	public void a(p l) {
		listener = l;
	}

	/** Loads sound id: asks p for its bytes. */
	public void b(int id) {
		if (id >= sounds.length) {
			byte[][] s = new byte[id + 1][];
			System.arraycopy(sounds, 0, s, 0, sounds.length);
			sounds = s;
		}
		sounds[id] = listener.d(id);
	}

	/** Loop count for the next play (-1 = forever). */
	public void a(int loops) {
		loopCount = loops;
	}

	/** Plays sound id (when sound is on and the sound was loaded), stopping the one playing. */
	public void c(int id) {
		if (!enabled || id < 0 || id >= sounds.length || sounds[id] == null)
			return;
		stop();
		prepare(id);
		play(id);
	}

	/** Stops sound id if it is the one playing. */
	public void d(int id) {
		if (current == id)
			stop();
	}

	/** Stops whatever plays. */
	public void c() {
		stop();
	}

	/** Turns sound on or off; off stops what plays. */
	public void a(boolean on) {
		enabled = on;
		if (!on)
			stop();
	}

	/** Whether sound is on. */
	public boolean d() {
		return enabled;
	}

	/** Vibrates for ms milliseconds. */
	public void e(int ms) {
		vibrate2(ms);
	}

	/** Makes playerObj the player of sound index. */
	public void prepare(int index) {
		playerObj = createPlayer(sounds[index]);
	}

	protected Object currentPlayer() {
		return playerObj;
	}

	public void setVolume(int level) {
		volume = level;
	}

	public int getVolume() {
		return volume;
	}

	protected abstract Object createPlayer(byte[] data);

	protected abstract void play(int index);

	protected abstract void stop();

	public abstract void vibrate2(int duration);
}
