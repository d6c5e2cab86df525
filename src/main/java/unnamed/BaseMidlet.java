/*
 * Base MIDlet that builds a string table, service and canvas through subclass factory methods and
 * relays the platform lifecycle to the canvas. Each lifecycle method first checks and updates the
 * volatile state field inside a synchronized block, so a repeated call in the same state returns
 * early. The canvas or service callbacks then run outside the lock, and any Throwable is printed
 * instead of propagated. Resuming from pause calls onResume before the canvas is shown again and
 * onStart runs.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class BaseMidlet extends MIDlet
{
	// MIDlet state: 1 = started, 2 = paused, 3 = not running
	public volatile int state = 3;

	public StringTable strings;
	public AppHost canvas;
	public GameService service;

	public BaseMidlet()
	{
		initComponents();
	}

	/**
	 * Builds only the fields still null, in the order strings, service, canvas; a throw is printed
	 * and leaves the later fields null, which startApp retries.
	 */
	private final synchronized void initComponents()
	{
		try
		{
			if(strings == null)
			{
				strings = createStrings();
			}

			if(service == null)
			{
				service = createService();
			}

			if(canvas == null)
			{
				canvas = createCanvas();
			}
		}
		catch(Throwable ex)
		{
			System.err.println(ex);
			ex.printStackTrace();
		}
	}

	public abstract StringTable createStrings();

	public abstract AppHost createCanvas();

	public final GameService createService()
	{
		return null;
	}

	public void startApp() throws MIDletStateChangeException
	{
		// Record the MIDlet state
		synchronized(this)
		{
			// Returns early while already started, so a repeated startApp does not show the canvas
			// again or rerun onStart.
			if(state == 1)
			{
				return;
			}
			if(state == 2)
			{
				// Resume the MIDlet
				if(canvas != null)
				{
					canvas.onResume();
				}
				state = 1;
			}

			state = 1;
		}
		try
		{
			initComponents();

			// Display the MIDlet display
			Display.getDisplay(this).setCurrent(canvas);

			// Perform any startup tasks
			canvas.onStart();
		}
		catch(Throwable ex)
		{
			System.err.println(ex);
			ex.printStackTrace();
		}
	}

	public void pauseApp()
	{
		// Record the MIDlet state
		synchronized(this)
		{
			if((state == 2)
				|| (state == 3))
			{
				return;
			}
			state = 2;
		}
		try
		{
			// Pause the MIDlet
			if(canvas != null)
			{
				canvas.onPause();
			}
		}
		catch(Throwable ex)
		{
			System.err.println(ex);
			ex.printStackTrace();
		}
	}

	public void destroyApp(boolean disconnect) throws MIDletStateChangeException
	{
		// Record the MIDlet state
		synchronized(this)
		{
			if(state == 3)
			{
				return;
			}
			state = 3;
		}
		try
		{
			// Pause the MIDlet
			if(canvas != null)
			{
				canvas.onPause();
			}

			// Stop the MIDlet
			if(service != null)
			{
				service.shutdown();
			}
		}
		catch(Throwable ex)
		{
			System.err.println(ex);
			ex.printStackTrace();
		}
	}
}
