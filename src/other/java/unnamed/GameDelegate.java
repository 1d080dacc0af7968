/*
 * Forwards every GameListener call unchanged to the single Game built from the host passed to the
 * constructor, so that Game's rules on the order of init, update and paint apply here too.
 */
package unnamed;

public final class GameDelegate implements GameListener
{
	private Game	game;

	public GameDelegate()
	{
	}

	public GameDelegate(GameHost host)
	{
		game = new Game(host);
	}

	public final void init()
	{
		game.init();
	}

	public final void update(long time)
	{
		game.update(time);
	}

	public final void paint(GraphicsWrapper g)
	{
		game.paint(g);
	}

	public final void pause()
	{
		game.pause();
	}

	public final void resume()
	{
		game.resume();
	}

	public final void destroy()
	{
		game.destroy();
	}

	public final void keyPressed(int keyCode, long time)
	{
		game.keyPressed(keyCode, time);
	}

	public final void keyReleased(int keyCode, long time)
	{
		game.keyReleased(keyCode, time);
	}
}
