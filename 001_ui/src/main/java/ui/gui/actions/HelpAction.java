/*
 * Maps a help menu item's label to a web address and passes it to NativeCalls.openBrowser. The
 * label given to the constructor is both the menu text and the key that actionPerformed compares
 * against the public topic constants. A label that matches none of them still shows in the menu,
 * but choosing it only prints an error and opens nothing.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import util.NativeCalls;

public class HelpAction extends AbstractAction {

	/**
	 * Set once in the constructor and compared with equals against the constants below, so a topic
	 * matches only on an exact, case-sensitive string.
	 */
	private final String itemName;

	public static final String WHATS_NEW = "What's New";
	public static final String FAQ = "FAQ";
	public static final String QUICKSTART_GUIDE = "Quick Start Guide";
	public static final String VIDEO_TUTORIALS = "Video Tutorials";
	public static final String USER_GUIDE = "User Guide";
	public static final String SERVER_GUIDE = "Server Guide";
	public static final String GLOSSARY = "Glossary";
	public static final String XML_OVERVIEW = "Pipe XML Overview";
	public static final String PL_HOME = "Pipeline Homepage";
	public static final String FORUM = "Pipeline Forum";
	public static final String FACEBOOK = "Pipeline on Facebook";
	public static final String TWITTER = "Pipeline on Twitter";

	static final long serialVersionUID = 1L;

	public HelpAction(final String menuItemName) {
		itemName = menuItemName;
		putValue(NAME, itemName);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {

		// Site topics append a path to this base, and the homepage branch appends nothing. The
		// forum and social branches replace the builder with a different address.
		StringBuilder urlBuilder = new StringBuilder("http://pipeline.example");

		if (itemName.equals(WHATS_NEW)) {
			urlBuilder.append("/news");
		} else if (itemName.equals(FAQ)) {
			urlBuilder.append("/support/FAQ");
		} else if (itemName.equals(QUICKSTART_GUIDE)) {
			urlBuilder.append("/support/quick-start-guide");
		} else if (itemName.equals(VIDEO_TUTORIALS)) {
			urlBuilder.append("/support/screencasts");
		} else if (itemName.equals(USER_GUIDE)) {
			urlBuilder.append("/support/user-guide");
		} else if (itemName.equals(SERVER_GUIDE)) {
			urlBuilder.append("/support/server-guide");
		} else if (itemName.equals(GLOSSARY)) {
			urlBuilder.append("/support/glossary");
		} else if (itemName.equals(XML_OVERVIEW)) {
			urlBuilder.append("/support/xml-overview");
		} else if (itemName.equals(PL_HOME)) {
			// Do nothing.
		} else if (itemName.equals(FORUM)) {
			urlBuilder = new StringBuilder("http://forum.example");
		} else if (itemName.equals(FACEBOOK)) {
			urlBuilder = new StringBuilder("http://www.facebook.com/pages/Example-Page/0");
		} else if (itemName.equals(TWITTER)) {
			urlBuilder = new StringBuilder("http://twitter.com/example");
		} else {
			// An unmatched label returns here, before any browser call.
			System.err.println("Unkown topic: " + itemName);
			return;
		}

		NativeCalls.openBrowser(urlBuilder.toString());

		return;
	}
}
