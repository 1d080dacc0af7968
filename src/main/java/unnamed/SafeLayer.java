/*
 * A layer that stops sound before loading and returns quietly when loading throws.
 */
package unnamed;

import com.ea.sdk.Layer;

public class SafeLayer extends Layer {
	public SafeLayer(int width, int height) {
		super(width, height);
	}

	@Override
	public void load(String name) {
		try {
			GameScreen.stopSound();
			super.load(name);
		} catch (Exception e) {
			return;
		}
	}
}
