/*
 * Runs at top priority while SDKMIDlet.a_2() holds, waking every 500 ms. When the gap since the
 * last wake exceeds SDKMIDlet.a, it adds the gap to pausedTime and cycles the application through
 * hideNotify and showNotify.
 */
package unnamed;

import com.ea.sdk.Application;
import com.ea.sdk.SDKMIDlet;

public final class WatchdogThread extends Thread
{
	private long	lastTime	= System.currentTimeMillis();

	public final void run()
	{
		Thread.currentThread().setPriority(10);
		while (SDKMIDlet.a_2())
		{
			if (System.currentTimeMillis() - lastTime > SDKMIDlet.a)
			{
				pausedTime += System.currentTimeMillis() - lastTime;
				Application.current().hideNotify();
				try
				{
					Thread.sleep(200L);
				}
				catch (Exception e)
				{
				}
				Application.current().showNotify();
			}
			lastTime = System.currentTimeMillis();
			try
			{
				Thread.sleep(500L);
			}
			catch (Exception e)
			{
			}
		}
	}

	private static long	pausedTime	= 0L;
}
