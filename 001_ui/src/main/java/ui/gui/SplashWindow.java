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

import messaging.CommandManager;
import pipeline.Constants;

import ui.gui.javazui.ImageManager;

/**
 * Start of the GUI client after the single-instance lock: shows a splash window while the
 * CommandManager makes the GUIManager (named by pipeline.interface) and starts the messaging,
 * then opens the first main window and the workflows named in the arguments.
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
				if (splash[0] != null) {
					splash[0].dispose();
				}
			}
		});
	}

	/**
	 * The CommandManager makes the manager given by pipeline.interface (the GUIManager) and runs
	 * the message loop on a thread of its own.
	 */
	private static void startMessaging(String[] args) {
		try {
			final CommandManager cm = new CommandManager(args);
			Thread t = new Thread(new Runnable() {
				public void run() {
					cm.run();
				}
			}, "CommandManager");
			t.setDaemon(true);
			t.start();
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, "Unable to start the messaging; the client works offline", e);
		}
	}
}
