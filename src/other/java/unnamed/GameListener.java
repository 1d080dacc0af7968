/*
 * The lifecycle, frame and key callbacks that Game and GameDelegate both implement.
 */
package unnamed;

public interface GameListener
{
	void init();
	void resume();
	void pause();
	void update(long time);
	void paint(GraphicsWrapper g);
	void destroy();
	void keyPressed(int keyCode, long time);
	void keyReleased(int keyCode, long time);
}
