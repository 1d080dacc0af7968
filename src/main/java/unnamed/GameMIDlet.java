package unnamed;

import com.ea.sdk.Application;
import com.ea.sdk.ApplicationListener;
import com.ea.sdk.SDKMIDlet;

/**
 * The start: the SDK runs the Controller on its canvas, with the SoundPlayer as its sound manager
 * and the WatchdogThread watching for suspensions.
 */
public class GameMIDlet extends SDKMIDlet {
	protected ApplicationListener createListener(Application app) {
		new SoundPlayer();
		new WatchdogThread().start();
		return new Controller(app);
	}
}
