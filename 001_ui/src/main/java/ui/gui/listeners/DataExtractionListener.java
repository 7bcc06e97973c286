package ui.gui.listeners;

import data.StringExtract;

/**
 * Interface for an object that is listening on Pipeline details, like
 * stdout information for running modules.
 *
 */
public interface DataExtractionListener {
	/**
	 * Gives the listener the StringExtract to take pipeline output from.
	 */
	public void setStringExtract(StringExtract se);
}
