/*
 * Forwards each platform lifecycle, key and pointer callback to one GameScreen built with the
 * application, with no logic of its own. The mapping follows position, not name: dispose calls
 * init, show calls pause, hide calls resume, reset calls destroy, setTimer and cancelTimer carry
 * key presses and releases, and stopEvent and updateEvent carry drags and releases.
 */
package unnamed;

import com.ea.sdk.Application;
import com.ea.sdk.ApplicationListener;
import com.ea.sdk.Graphics;

public class Controller   implements ApplicationListener {
	GameScreen engine;

	public Controller(Application mid) {
		engine = new GameScreen(mid);
	}

	public void dispose() {
		engine.init();
	}

	public void update(long deltaMs) {
		engine.update(deltaMs);
	}

	public void handleEvent(Graphics g) {
		engine.render((com.ea.sdk.i) g);
	}

	public void show() {
		engine.pause();
	}

	public void hide() {
		engine.resume();
	}

	public void reset() {
		engine.destroy();
	}

	public void noop(int keyCode, int value) {
	}

	public void setTimer(int key, long time) {
		engine.keyPressed(key, time);
	}

	public void cancelTimer(int key, long time) {
		engine.keyReleased(key, time);
	}

	public void startEvent(int x, int y, long time) {
		engine.pointerPressed(x, y, time);
	}

	public void stopEvent(int x, int y, long time) {
		engine.pointerDragged(x, y, time);
	}

	public void updateEvent(int x, int y, long time) {
		engine.pointerReleased(x, y, time);
	}
}
