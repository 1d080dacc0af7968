package unnamed;

import com.ea.sdk.Layer;

public class SafeLayer extends Layer {
	public SafeLayer(int min, int max) {
		super(min, max);
	}

	@Override
	public void load(String tmxFile) {
		// Sound is stopped before loading. A failed load is silently ignored.
		try {
			GameScreen.stopSound();
			super.load(tmxFile);
		} catch (Exception e) {
			return;
		}
	}
}
