package ui.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import data.PreferencesConstants;
import messaging.CommandManager;
import pipeline.Constants;
import pipeline.Preferences;

import ui.gui.javazui.ImageManager;

/**
 * Start of the GUI client after the single-instance lock: shows a splash window while the
 * CommandManager makes the GUIManager (named by pipeline.interface) and starts the messaging,
 * then opens the first main window and the workflows named in the arguments, and checks for
 * updates when the preferences ask for it.
 */
public class SplashWindow extends JWindow {

	static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(SplashWindow.class.getName());

	public SplashWindow() {
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBackground(Color.WHITE);
		panel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		BufferedImage logo = ImageManager.getInstance().getImage("ui/gui/graphics/faucet.png");
		if (logo != null) {
			panel.add(new JLabel(new ImageIcon(logo)), BorderLayout.CENTER);
		}
		JLabel text = new JLabel("Pipeline " + Constants.pipelineVersion + " - loading...", SwingConstants.CENTER);
		text.setFont(FontManager.getInstance().getFont("Dialog", Font.PLAIN, 12));
		text.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		panel.add(text, BorderLayout.SOUTH);
		getContentPane().add(panel);
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Shows the splash, starts the messaging and opens the main window.
	 */
	public static void splash(final String[] args) {
		final SplashWindow[] splash = new SplashWindow[1];
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					splash[0] = new SplashWindow();
					splash[0].setVisible(true);
				}
			});
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to show the splash window", e);
		}

		startMessaging(args);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				GUIManager guiManager = GUIManager.getGUIManager();
				PipelineFrame frame = new PipelineFrame(guiManager);
				guiManager.openPLFrame(frame);
				guiManager.parseArguments(args);
				if (Boolean.parseBoolean(Preferences.getPreferences().getPref(PreferencesConstants.KEY_CheckForUpdatesOnStartUp))) {
					frame.checkForUpdates(false);
				}
				if (splash[0] != null) {
					splash[0].dispose();
				}
			}
		});
	}

	/**
	 * The CommandManager makes the manager given by pipeline.interface (the GUIManager) with its
	 * companions and runs its message loop, on a thread of its own. Returns once the GUIManager
	 * exists, or when the messaging could not start (the window then opens offline).
	 */
	private static void startMessaging(String[] args) {
		final CommandManager cm;
		try {
			cm = new CommandManager(args);
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, "Unable to start the messaging; the client works offline", e);
			return;
		}
		final boolean[] ended = new boolean[1];
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					cm.run();
				} finally {
					ended[0] = true;
				}
			}
		}, "CommandManager");
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < MESSAGING_WAIT_STEPS && cm.getMainManager() == null && !ended[0]; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		if (cm.getMainManager() == null) {
			logger.log(Level.SEVERE, "The messaging did not start; the client works offline");
		}
	}

	/** Up to 30 seconds (600 steps of 50 ms) for the managers to start. */
	private static final int MESSAGING_WAIT_STEPS = 600;
}
