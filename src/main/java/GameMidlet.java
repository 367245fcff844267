/*
 * Creates the Game once, on the first startApp, and keeps this MIDlet in a static field;
 * destroyApp stops the game and clears both statics.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{

	public static GameMidlet instance;
	private static Game game;

	public final void startApp()
	{
		if( instance == null )
		{
			instance = this;
			game = new Game( instance );
		}
	}

	public final void destroyApp( boolean unconditional )
	{
		if( game != null )
		{
			game.stopRunning();
		}

		game = null;
		instance = null;
	}

	public final void pauseApp()
	{
	}



}
