/*
 * Stops all sound before opening a named menu, swallowing any exception.
 */
package unnamed;

public final class MenuScreen extends MenuBase
{
	public final void openMenu(String name)
	{
		try
		{
			Game.stopSound();
			super.openMenu(name);
		}
		catch (Exception e)
		{
		}
	}
}
