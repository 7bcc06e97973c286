package ui.gui;

import java.util.LinkedList;
import java.util.List;

import pipeline.Constants;
import pipeline.PipelineLock;

import ui.gui.listeners.OSXListeners;
import ui.gui.listeners.OSXListenersOld;

/**
 * 
 * The <code>Main</code> class is the main part of the pipeline application.
 * It will process the data contained in the arguments, and try to obtain the Pipeline lock.
 *
 */
public class Main
{
	public Main() {}

	/**
	 * 
	 * Process the input arguments, specifying webstart, try it now or
	 * guest-enabled features.
	 * Check that only one version of the pipeline is running at once and start it.
	 * Will perform different actions for OSX.
	 */
	public static void main(String[] args)
	{
		// These properties are set first, before any AWT or Swing class is loaded, so they can
		// take effect.
		System.setProperty("pipeline.interface", Constants.gui);

		//OSX settings
		System.setProperty("apple.laf.useScreenMenuBar","true");
		System.setProperty("apple.awt.showGrowBox", "true");
		System.setProperty("com.apple.mrj.application.live-resize", "true"); // live resize
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", "LONI Pipeline");

		// check arguments
		List<String> argslist = new LinkedList<String>();

		// loop to determine if we are using webstart
		for (String arg : args)
		{
			// Flags match case-insensitively and are removed from the arguments passed to the lock
			// and splash window.
			if (arg.toLowerCase().equals("-webstart"))
				System.setProperty("pipeline.isWebStart", "true");
			else if (arg.toLowerCase().equals("-tryitnow"))
				System.setProperty("pipeline.isTryItNow", "true");
			else if (arg.toLowerCase().equals("-guestsenabled"))
				System.setProperty("pipeline.guestsEnabled", "true");
			else // add other args to argument list
				argslist.add(arg);
		}

		String[] args_filtered = argslist.toArray(new String[argslist.size()]);

		// see if pipeline is already up, and dont allow more than one
		if (PipelineLock.tryLock(args_filtered))
		{
			SplashWindow.splash(args_filtered);
		}
		else if (Constants.isOSX)
		{
			// On OS X a second launch still registers application listeners; the older class is
			// used if the newer one cannot be loaded.
			try {
				new OSXListeners(null);
			} catch (NoClassDefFoundError e) {
				new OSXListenersOld(null);
			}
		}
	}
}
