/*
 * Shows the result of an update check in a window and, when a newer release exists, takes the user
 * through downloading and installing it. A static factory picks the state, and the constructor
 * runs initComponents, which calls getDownloadTarget to fix the mode. It then builds the widgets
 * and layout for that mode and wires buttons whose actions depend on it. The download view built
 * by downloadStart hands the shared UpdateFile to a FileDownloader, which reports progress through
 * updateFileProgress. downloadComplete stores the file in Userdata so a later check can resume in
 * install-only mode, and installing verifies the MD5, asks PipelineFrame to close frames, and then
 * launches the platform installer in launchInstaller.
 */
package ui.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.listeners.FrameExitListener;

import util.FileDownloader;
import util.NativeCalls;
import util.TimeCalculator;
import util.UpdateChecker;
import util.UpdateFile;

/**
 * Communicate with remote update server, show progress and update info.
 * 
 *
 */
public class UpdateCheckerFrame extends JFrame implements HyperlinkListener, FrameExitListener
{
	static final long serialVersionUID = 1L;
	private SpringLayout layout;

	/** Constant used to store update state**/
	private enum UpdateState
	{
		/** No newer version available */
		NoNewUpdate,
		/** New update available */
		NewUpdate,
		/** Unable to connect to remote update server**/
		UnableToConnect
	}
	/** determine display elements**/
	private final int dist = 5;
	/**
	 * Vertical gap in pixels between stacked rows; doubled above the button row in the update
	 * view, and negated to pull buttons up from the bottom edge in the download and install views.
	 */
	private final int vDist = 8;
	/**
	 * Inset from the window edges, used as a positive offset from west and north and negated when
	 * measured from east or south.
	 */
	private final int panelMargin = 20;

	/**
	 * Short aliases for the SpringLayout edge names used in every putConstraint call below.
	 */
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	
	/**
	 * Fixed at construction; chooses between the full update panel and the single-message panel,
	 * and in the single-message case most labels and panes stay null.
	 */
	private final UpdateState updateState;
	private final PipelineFrame mainFrame;
	/**
	 * Null for the no-update dialog; it is read only when the state is NewUpdate, since only that
	 * state lays out the widgets whose handlers use it.
	 */
	private final UpdateChecker updateChecker;

	/**
	 * All six buttons are created in every state so initListeners can attach handlers
	 * unconditionally; which ones appear depends on the current view and their visibility flags.
	 */
	private JButton okButton, cancelButton, updateButton, cancelDownloadButton, cancelInstallButton, installButton;
	private JLabel updateCheckResultLabel, releaseLabel, releaseResultLabel, currentVersionLabel, sizeLabel, sizeResultLabel, dateLabel, dateResultLabel;
	private JEditorPane descriptionEditorPane;
	private JScrollPane descriptionScrollPane;
	private JLabel installOnlyLabel;

	private JProgressBar downloadProgressBar;
	/**
	 * One message area reused by the download, completion, error and install-only views; it is
	 * created only in the NewUpdate state.
	 */
	private JTextArea installTextArea;

	/**
	 * Remote content length taken from getFileSizeBytes; it is 0 before the query or after a
	 * failure and -1 when the server sends no length, so every check treats 0 or below as an
	 * unknown size.
	 */
	private int fileSizeBytes;
	/**
	 * Wall-clock milliseconds of the first progress report with bytes; 0 means not yet set, and
	 * the rate estimate measures from here.
	 */
	private long download_start_time;
	/**
	 * The remote file and its local temp path; null in website mode when the checker offers no
	 * file.
	 */
	private UpdateFile updateFile;
	private FileDownloader fileDownloader;

	/**
	 * Set only inside getDownloadTarget and getFileSizeBytes during construction, so the layout,
	 * the button text and the update button's handler all see the same value.
	 */
	private int mode = 0; // download mode(0) website mode(1) or install only mode(2)
	private final int WEBSITE_MODE = 1;
	private final int INSTALL_MODE = 2;
	
	/**
	 *To inform the user if this update is a beta version. 
	 */
	private boolean isBeta;
	
	/**
	 * Notice to display when this update is a beta version.
	 */
	private String betaNotice = "This is a beta release. If you found any bug in this version, please report to the Pipeline team using " +
				   				"Help > Report a Bug. To disable notifications on beta versions, uncheck \"Include beta versions\" " +
				   				"under Preferences.<br>" +
				   				"---------------------------------------------------";
	/**
	 * Initialize the updateChecker window.<br>
	 * 
	 * Note: a successful initialization will set the visibility to true.
	 * 
	 * @param updateChecker	the updateChecker object used for retrieving necessary download
	 * 			information for the Pipeline update
	 */	
	private UpdateCheckerFrame(UpdateState updateState, UpdateChecker updateChecker, boolean isBeta)
	{
		// initialize close operation
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// These fields must be set before initComponents, which reads updateState, updateChecker
		// and isBeta.
		this.updateState = updateState;
		this.mainFrame = PipelineFrame.getPipelineFrame();
		this.updateChecker = updateChecker;
		this.isBeta = isBeta;
		
		// Order matters: initComponents resolves the mode and creates the widgets that initLayout
		// positions and initListeners wires; running them in another order would hit null
		// components.
		initComponents();
		initLayout();
		initListeners();
		
		// The window is centred over the main window after initLayout has packed it to its final
		// size.
		this.setLocationRelativeTo(mainFrame);
		this.setVisible(true);
	}
	
	/**
	 * Create a new dialog to notify the user that no new update is available
	 * 
	 * @return a new dialog window for no updated version available
	 */
	public static UpdateCheckerFrame createNoNewUpdateFrame()
	{
		// A null checker is acceptable here because the NoNewUpdate state never reads it.
		return new UpdateCheckerFrame(UpdateState.NoNewUpdate, null, false);
	}
	
	/**
	 * Create a new dialog to notify the user that a new update is available,
	 * along with possible options
	 * 
	 * @param updateChecker		update object used to populate update information
	 * @return 					a new dialog window for new update found
	 */
	public static UpdateCheckerFrame createNewUpdateFrame(UpdateChecker updateChecker,boolean isBeta)
	{
		return new UpdateCheckerFrame(UpdateState.NewUpdate, updateChecker,isBeta);
	}
	
	/**
	 * Initialize the various widget components that displays update information.<br>
	 * <br>
	 * The position and relative size of these components will be arranged by the layout.
	 * 
	 * @see	#initLayout()
	 */
	private void initComponents()
	{
		this.setTitle("Check For Updates...");
		this.setFocusable(false); // focus won't be needed for this box
		this.setResizable(false);
		
		if(updateState.equals(UpdateState.NewUpdate))
		{			
			// Must run first: it sets updateFile, fileSizeBytes and mode, which the labels below
			// and the button text at the end depend on, and it may block on a network request for
			// the file size.
			getDownloadTarget();
			
			// Decide the preferred size of this window
			this.setPreferredSize(new Dimension(500, 420));
			
			// update summary to display
			if(isBeta){
				this.updateCheckResultLabel = ComponentFactory.label("A new beta version of the LONI Pipeline is available!");
			}
			else{
				this.updateCheckResultLabel = ComponentFactory.label("A new version of the LONI Pipeline is available!");
			}
			this.releaseLabel = ComponentFactory.label("Version:");
			this.sizeLabel = ComponentFactory.label("Size:");
			this.dateLabel = ComponentFactory.label("Release Date:");
			// Builds the dotted version, e.g. 2, 1 and 3 become "2.1.3"; getDownloadTarget builds
			// the same string to compare against the stored download.
			String major = Integer.toString(updateChecker.getMajorReleaseNumber());
			String minor = Integer.toString(updateChecker.getMinorReleaseNumber());
			String point = Integer.toString(updateChecker.getPointReleaseNumber());
			String version = major + "." + minor + "." + point;
			this.releaseResultLabel = ComponentFactory.label(version);
			String current = "(You have version " + Constants.pipelineVersion + ")";
			this.currentVersionLabel = ComponentFactory.label(current);
			
			// Stamps the file with version and build so that, once stored in Userdata after a
			// download, a later check can compare it; skipped in website mode, where updateFile
			// may be null.
			if (mode != WEBSITE_MODE)
			{
				updateFile.setVersion(version);
				updateFile.setBuild(updateChecker.getBuildNumber());
			}
			
			// A size of 0 or -1 hides the size row, but an empty label is still created because
			// initLayout adds sizeResultLabel unconditionally. Otherwise whole megabytes come from
			// integer division, e.g. 5,500,000 bytes shows 5 MB and anything under 1,048,576 shows
			// 0 MB.
			if (fileSizeBytes <= 0)
			{
				sizeLabel.setVisible(false);
				this.sizeResultLabel = ComponentFactory.label("");
				sizeResultLabel.setVisible(false);
			}
			else
				this.sizeResultLabel = ComponentFactory.label(Integer.toString(fileSizeBytes/(1024*1024)) + " MB");
			
			// cannot use just plain label because description is usually
			// very long, and label wouldn't wrap, so might be cropped.
			// Instead, use an editorpane, which can wrap, and is scrollable
			this.dateResultLabel = ComponentFactory.label((updateChecker.getReleaseDate()));
			this.descriptionEditorPane = new JEditorPane();
			this.descriptionEditorPane.setEditable(false);
			this.descriptionEditorPane.setContentType("text/html");
			descriptionEditorPane.addHyperlinkListener(this);
			// Beta releases get the HTML notice prepended; the content type set just above makes
			// its <br> tags render as line breaks.
			if(isBeta){
				this.descriptionEditorPane.setText(betaNotice + "<br>" + updateChecker.getDescription());
			}else{
				this.descriptionEditorPane.setText(updateChecker.getDescription());
			}
			this.descriptionEditorPane.setMargin(new Insets(10, 10, 10, 10));
			// Putting the caret at 0 keeps the scroll pane at the top of a long description.
			this.descriptionEditorPane.setCaretPosition(0);
			this.descriptionScrollPane = new JScrollPane(descriptionEditorPane);
			descriptionScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			descriptionScrollPane.setPreferredSize(new Dimension(460, 220));
			
			// This notice is only added to the layout in install mode.
			installOnlyLabel = ComponentFactory.label("You already downloaded this version, click Next to resume update.");
			
			installTextArea = new JTextArea("");
			// Matching the window background makes the text area look like a label while still
			// breaking lines at newline characters.
			installTextArea.setBackground(getBackground());
			installTextArea.setEditable(false);
		}
		else
		{
			// The fields nulled here are never laid out, since initLayout only touches them in the
			// NewUpdate branch.
			this.updateCheckResultLabel = ComponentFactory.label("You have the latest version of the LONI Pipeline");
			this.releaseLabel = null;
			this.dateLabel = null;
			this.releaseResultLabel = null;
			this.currentVersionLabel = null;
			this.dateResultLabel = null;
		}
		
		// set the buttons' text
		this.cancelButton = ComponentFactory.button("Cancel");
		
		// The button text follows the resolved mode, and the update button's listener dispatches
		// on the same value.
		if (mode == WEBSITE_MODE)
			this.updateButton = ComponentFactory.button("Visit LONI Pipeline Website");
		else if (mode == INSTALL_MODE)
			this.updateButton = ComponentFactory.button("Next");
		else
			this.updateButton = ComponentFactory.button("Download and Install Update");
		// okButton is laid out only in the no-update view and later in the completion and install
		// views for systems other than macOS and Windows.
		this.okButton = ComponentFactory.button("OK");
		this.cancelDownloadButton = ComponentFactory.button("Cancel");
		this.cancelInstallButton = ComponentFactory.button("Cancel");
		this.installButton = ComponentFactory.button("Exit and Install Update");
	}

	/**
	 * Arrange the components on this window using SpringLayout.<br>
	 * 
	 * @see #initComponents()
	 */
	private void initLayout()
	{
		// The layout is kept in a field because downloadComplete adds constraints to whichever
		// layout the latest view installed.
		layout = new SpringLayout();
		Container cp = getContentPane();
		cp.setLayout(layout);
		
		// update check result
		cp.add(updateCheckResultLabel);
		
		// place this JLabel to the north-west corner of this window 
		layout.putConstraint(west, updateCheckResultLabel, panelMargin, west, cp);
		layout.putConstraint(north, updateCheckResultLabel, panelMargin, north, cp);
		
		if(updateState.equals(UpdateState.NewUpdate))
		{
			cp.add(releaseLabel);
			layout.putConstraint(west, releaseLabel, panelMargin, west, cp);
			layout.putConstraint(north, releaseLabel, dist + 11, south, updateCheckResultLabel);
			cp.add(releaseResultLabel);
			// The version value is anchored to the east edge of the wider "Release Date:" label,
			// so both values line up in one column.
			layout.putConstraint(west, releaseResultLabel, dist * 2, east, dateLabel);
			layout.putConstraint(north, releaseResultLabel, 0, north, releaseLabel);
			cp.add(currentVersionLabel);
			layout.putConstraint(west, currentVersionLabel, dist * 2, east, releaseResultLabel);
			layout.putConstraint(north, currentVersionLabel, 0, north, releaseLabel);
			
			cp.add(dateLabel);
			layout.putConstraint(west, dateLabel, panelMargin, west, cp);
			layout.putConstraint(north, dateLabel, dist * 2 - 2, south, releaseLabel);
			cp.add(dateResultLabel);
			layout.putConstraint(west, dateResultLabel, dist * 2, east, dateLabel);
			layout.putConstraint(north, dateResultLabel, 0, north, dateLabel);
			cp.add(sizeLabel);
			// Size sits on the date row, to the right of the date value, with the same offset
			// below the version row.
			layout.putConstraint(west, sizeLabel, dist * 2, east, dateResultLabel);
			layout.putConstraint(north, sizeLabel, dist * 2 - 2, south, releaseLabel);
			cp.add(sizeResultLabel);
			layout.putConstraint(west, sizeResultLabel, dist * 2, east, sizeLabel);
			layout.putConstraint(north, sizeResultLabel, 0, north, sizeLabel);

			
			// put the description right under the release date
			cp.add(descriptionScrollPane);
			layout.putConstraint(west, descriptionScrollPane, panelMargin, west, cp);
			layout.putConstraint(north, descriptionScrollPane, dist + 11, south, dateLabel);
			
			if (mode == INSTALL_MODE)
			{
				// Install mode shrinks the description by 20 pixels to make room for the resume
				// notice between it and the buttons.
				descriptionScrollPane.setPreferredSize(new Dimension(460, 200));
				cp.add(installOnlyLabel);
				layout.putConstraint(west, installOnlyLabel, panelMargin, west, cp);
				layout.putConstraint(north, installOnlyLabel, dist + 11, south, descriptionScrollPane);
				
				cp.add(updateButton);
				layout.putConstraint(east, updateButton, -panelMargin, east, cp);
				layout.putConstraint(north, updateButton, vDist, south, installOnlyLabel);
				cp.add(cancelButton);
				layout.putConstraint(east, cancelButton, -dist * 2, west, updateButton);
				layout.putConstraint(north, cancelButton, vDist, south, installOnlyLabel);
			}
			else
			{
				cp.add(updateButton);
				layout.putConstraint(east, updateButton, -panelMargin, east, cp);
				layout.putConstraint(north, updateButton, vDist * 2, south, descriptionScrollPane);
				
				cp.add(cancelButton);
				layout.putConstraint(east, cancelButton, -dist * 2, west, updateButton);
				layout.putConstraint(north, cancelButton, vDist * 2, south, descriptionScrollPane);
			}
			
			// Pressing Enter triggers the update button.
			this.getRootPane().setDefaultButton(updateButton);
		}
		else
		{
			// The OK button's right edge lines up with the label's right edge, just below it.
			cp.add(okButton);
			// put the close button to the southeast of this window
			layout.putConstraint(east, okButton, 0, east, updateCheckResultLabel);
			layout.putConstraint(north, okButton, vDist, south, updateCheckResultLabel);
			
			// The content pane extends panelMargin pixels past the label on the
			// east side and past the button on the south side, which
			// determines the size of this window.
			layout.putConstraint(east, cp, panelMargin, east, updateCheckResultLabel);
			layout.putConstraint(south, cp, panelMargin, south, okButton);
			
			this.getRootPane().setDefaultButton(okButton);
		}
		
		// In the NewUpdate branch the content pane's size is not constrained, so the window size
		// that pack produces comes from the preferred size set in initComponents.
		validate();
		pack();
	}
	/**
	 * Initialize all the necessary listeners.
	 */
	private void initListeners()
	{
		// Cancel and OK only close the window.
		cancelButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						dispose();
					}
				});
		
		okButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						dispose();
					}
				});
		
		updateButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Dispatches on the mode fixed during construction: website mode opens the
						// checker's download location in a browser, install mode goes straight to
						// the install view, and any other mode starts a download.
						if (mode == WEBSITE_MODE)
							NativeCalls.openBrowser(updateChecker.getDownloadLocation());
						else if (mode == INSTALL_MODE)
							installOnlyAction();
						else
							updateButtonAction();
					}
				});

		// Stops the running download and deletes the partial file.
		cancelDownloadButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e)
					{cancelDownloadButtonAction();}
				});

		installButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e)
					{
						installButtonAction();
					}
				});
		
		// Only closes the window; the downloaded file and its Userdata record stay, so a later
		// check can offer install-only mode.
		cancelInstallButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						dispose();
					}
				});
	}

	/**
	 * Change the original dialog box to prompt user to wait doing file download
	 * 
	 */
	private void downloadStart()
	{
		// change the window size, might need to re-consider when GUI changes 
		this.setTitle("Downloading Update...");
		// Shrinks the window to the download view; this preferred size drives the pack at the end.
		this.setPreferredSize(new Dimension(500, 220));
		this.updateCheckResultLabel.setText("Please wait while the new version of LONI Pipeline \nis being downloaded.");
		// The bar is created here, so updateFileProgress and downloadComplete need this view to be
		// built first.
		this.downloadProgressBar = new JProgressBar(JProgressBar.HORIZONTAL);
		downloadProgressBar.setVisible(false);
		downloadProgressBar.setStringPainted(true);
		downloadProgressBar.setPreferredSize(new Dimension(460, 30));

		// The install button stays hidden until downloadComplete shows it.
		installButton.setVisible(false);
		
		layout = new SpringLayout();
		Container cp = getContentPane();
		// Clearing the pane drops the summary widgets, and a new SpringLayout replaces the old
		// one, whose constraints referred to the removed components.
		cp.removeAll();
		cp.setLayout(layout);
		
		// update check result
		cp.add(updateCheckResultLabel);
		
		// place this JLabel to the north-west corner of this window 
		layout.putConstraint(west, updateCheckResultLabel, panelMargin, west, cp);
		layout.putConstraint(north, updateCheckResultLabel, panelMargin, north, cp);
		
		cp.add(downloadProgressBar);
		layout.putConstraint(west, downloadProgressBar, panelMargin, west, cp);
		layout.putConstraint(north, downloadProgressBar, vDist, south, updateCheckResultLabel);

		cp.add(installTextArea);
		layout.putConstraint(west, installTextArea, panelMargin, west, cp);
		layout.putConstraint(north, installTextArea, vDist, south, downloadProgressBar);

		cp.add(installButton);
		layout.putConstraint(east, installButton, -panelMargin, east, cp);
		layout.putConstraint(south, installButton, -vDist * 2, south, cp);

		// Both cancel buttons take the same spot left of the install button; their visibility is
		// toggled so only one shows at a time.
		cp.add(cancelDownloadButton);
		layout.putConstraint(east, cancelDownloadButton, -vDist * 2, west, installButton);
		layout.putConstraint(south, cancelDownloadButton, -vDist * 2, south, cp);

		cp.add(cancelInstallButton);
		layout.putConstraint(east, cancelInstallButton, -vDist * 2, west, installButton);
		layout.putConstraint(south, cancelInstallButton, -vDist * 2, south, cp);

		this.validate();
		this.pack();
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent event)
	{
	    // Only clicks open the link; hover enter and exit events are ignored.
	    if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
	    {
	        URL url = event.getURL();
			NativeCalls.openBrowser(url.toString());
	    }	
	}
	
	/**
	 * Switch to the download view and start downloading the update file.
	 */
	private void updateButtonAction()
	{
		this.downloadStart();
		downloadProgressBar.setVisible(true);
		downloadProgressBar.setValue(0);
		// With no known size the maximum is Integer.MAX_VALUE, and since updateFileProgress
		// ignores progress in that case, the bar stays empty until downloadComplete fills it.
		if (fileSizeBytes > 0)
			downloadProgressBar.setMaximum(fileSizeBytes); // Progress MAX
		else
			downloadProgressBar.setMaximum(Integer.MAX_VALUE);
		cancelDownloadButton.setVisible(true);
		cancelInstallButton.setVisible(false);

		// Any earlier file at the temp path is deleted so the downloader starts from an empty
		// file.
		File uFile = new File(updateFile.getLocalTempPath());
		if (uFile.exists())
			uFile.delete();

		// The downloader receives this frame so it can call updateFileProgress as bytes arrive.
		fileDownloader = new FileDownloader(updateFile, this);
		fileDownloader.start();
	}

	private void cancelDownloadButtonAction()
	{
		// The downloader is stopped first, then the partial temp file is removed and the window
		// closed; no Userdata record exists to clear, because one is written only on completion.
		fileDownloader.stopDownloader();
		removeLocalTempFile();
		this.dispose();
	}

	/**
	 * Called by the file downloader indicating file download progress.
	 * @param downloadedBytes		Downloaded file bytes
	 */
	public void updateFileProgress(long downloadedBytes)
	{
		// Progress is shown only when the total size is known; the byte count is cast to int to
		// match the int maximum set from fileSizeBytes.
		if (fileSizeBytes > 0)
		{
		    downloadProgressBar.setValue((int) downloadedBytes);
			installTextArea.setText(getDownloadProgressString(downloadedBytes));
		}
	}

	private String getDownloadProgressString(long downloadedBytes)
	{
		String downloadProgressString =  "";
		float txRate = 0;
		long timeleft = 0;

		// Estimate downloadProgressString if total size is known
		if (downloadedBytes > 0)
		{
	        // The clock starts on the first report with bytes, so that first call usually sees
	        // zero running time and returns an empty string.
	        if (download_start_time == 0)
	        	download_start_time = System.currentTimeMillis();
	        long runningTime = System.currentTimeMillis() - download_start_time;

			if (runningTime > 0) // valid data rate
			{
				// The rate is in bytes per millisecond, and dividing the remaining bytes by it
				// gives milliseconds left. For example, 2,000,000 bytes after 4,000 ms is 500
				// bytes/ms, so a 10,000,000-byte file with 8,000,000 bytes remaining gives 16,000
				// ms.
				txRate = (float) downloadedBytes / runningTime; // data rate
				if (txRate > 0)
				{
					timeleft = (long) ((fileSizeBytes - downloadedBytes) / txRate);
					// When nothing remains the estimate is 0 and the string stays empty.
					if (timeleft > 0)
						downloadProgressString = "Estimated time left: " + TimeCalculator.getDuration(timeleft);
				}
			}
		}

		return downloadProgressString;
	}

	public void setDownloadError()
	{
		// Clears the waiting heading and reuses the text area for the error; the buttons are left
		// as they are, so the cancel-download button closes the window.
		updateCheckResultLabel.setText("");
		installTextArea.setText("There was an error when downloading the update.  Please try again later.");
	}

	public void downloadComplete()
	{
		this.setTitle("Updates download completed...");

		// Fills the bar to its maximum, which also covers the unknown-size case where progress was
		// never shown.
		int max = downloadProgressBar.getMaximum();
		downloadProgressBar.setValue(max);
		updateCheckResultLabel.setText("");
		cancelDownloadButton.setVisible(false);

		// Only macOS and Windows get an installer launch; other systems are told where the file is
		// and to install it by hand.
		if (Constants.isOSX || Constants.isWindows)
		{
			installTextArea.setText("Updates are successfully downloaded.\n"
							+ "Click Exit and Install Update to exit LONI Pipeline\n"
							+ "and install update now. ");
			installButton.setVisible(true);
			cancelInstallButton.setVisible(true);
		}
		else
		{
			this.setPreferredSize(new Dimension(500, 240));
			installTextArea.setText("Updates are successfully downloaded. "
							+ "It is located at \n" + updateFile.getLocalTempPath() + "\n\n"
							+ "Please copy the file to desired directory, extract the contents to install. ");
			okButton.setVisible(true);

			// re-layout the okButton
			Container cp = getContentPane();
			// downloadStart removed okButton from the pane, so it is added again with constraints
			// on the current layout.
			cp.add(okButton);
			layout.putConstraint(east, okButton, -panelMargin, east, cp);
			layout.putConstraint(south, okButton, -vDist * 2, south, cp);
		}
		
		this.validate();
		this.pack();		
		// Recording the file lets getDownloadTarget find it on a later check and offer
		// install-only mode.
		Userdata.getUserdata().setDownloadUpdateFile(updateFile);
	}

	public void installOnlyAction()
	{
		this.setTitle("Install update...");
		
		// Uses the same platform split as downloadComplete, but the view is rebuilt from scratch
		// because install mode never built the download view.
		if (!Constants.isOSX && !Constants.isWindows)
		{
			this.setPreferredSize(new Dimension(500, 190));
			installTextArea.setText("Updates are successfully downloaded. "
							+ "It is located at \n" + updateFile.getLocalTempPath() + "\n\n"
							+ "Please copy the file to desired directory, extract the contents to install. ");
			okButton.setVisible(true);
		}
		else
		{
			this.setPreferredSize(new Dimension(500, 160));
			installTextArea.setText("Updates are successfully downloaded.\n"
							+ "Click Exit and Install Update to exit LONI Pipeline\n"
							+ "and install update now. ");
			installButton.setVisible(true);
			cancelInstallButton.setVisible(true);
		}
		
		layout = new SpringLayout();
		Container cp = getContentPane();
		cp.removeAll();
		cp.setLayout(layout);
		
		if (!Constants.isOSX && !Constants.isWindows)
		{
			cp.add(installTextArea);
			layout.putConstraint(west, installTextArea, panelMargin, west, cp);
			// The text is anchored above the button, which is pinned to the bottom edge, so the
			// stack grows upward from the bottom of the window.
			layout.putConstraint(south, installTextArea, -vDist * 2, north, okButton);
			cp.add(okButton);
			layout.putConstraint(east, okButton, -panelMargin, east, cp);
			layout.putConstraint(south, okButton, -vDist * 2, south, cp);
		}
		else
		{
			cp.add(installTextArea);
			layout.putConstraint(west, installTextArea, panelMargin, west, cp);
			layout.putConstraint(south, installTextArea, -vDist * 2, north, installButton);
			cp.add(installButton);
			layout.putConstraint(east, installButton, -panelMargin, east, cp);
			layout.putConstraint(south, installButton, -vDist * 2, south, cp);
			cp.add(cancelInstallButton);
			layout.putConstraint(east, cancelInstallButton, -vDist * 2, west, installButton);
			layout.putConstraint(south, cancelInstallButton, -vDist * 2, south, cp);
		}
		
		this.validate();
		this.pack();
	}

	private void installButtonAction()
	{
		// A failed MD5 check removes the stored download record, so the next check downloads again
		// instead of offering install-only mode.
		if (!updateFile.tempFileMd5Verify())
		{
			JOptionPane.showMessageDialog(this, "The file downloaded is corrupted.  " +
						"Please download again by clicking  Help -> Check for Updates.", "File MD5 verification failed", JOptionPane.ERROR_MESSAGE);
			Userdata.getUserdata().removeUpdateDownloadFile();
			this.dispose();
		}
		else
		{
			PipelineFrame.closeFrames(this);
			// control flow will be back to this.launchInstaller()
		}
	}

	@Override
	public void launchInstaller()
	{
		try
        {
			// macOS opens the disk image with the configured mounter, Vista, 7 and 8 run the file
			// through cmd.exe /c, other Windows versions execute it directly, and any other system
			// launches nothing.
			if (Constants.isOSX)
			{
				String[] cmd = {Constants.DiskImageMounter, updateFile.getLocalTempPath()};
				Runtime.getRuntime().exec(cmd);
			}
			else if (Constants.isVista || Constants.isWinSeven || Constants.isWinEight)
			{
				String[] cmd = {"cmd.exe", "/c", updateFile.getLocalTempPath()};
				Runtime.getRuntime().exec(cmd);
			}
			else if (Constants.isWindows)
			{
				String[] cmd = {updateFile.getLocalTempPath()};
				Runtime.getRuntime().exec(cmd);
			}
        }
        catch (Exception e)
        {
	        // A failure to launch is only printed.
	        e.printStackTrace();
        }
	}

	private void getDownloadTarget()
	{
		updateFile = updateChecker.getUpdateFile();
		// When the checker offers no file, the dialog can only point to the website.
		if (updateFile == null)
			mode = WEBSITE_MODE;
		else
			getFileSizeBytes(updateFile);

		if (mode != WEBSITE_MODE)
		{
			String major = Integer.toString(updateChecker.getMajorReleaseNumber());
			String minor = Integer.toString(updateChecker.getMinorReleaseNumber());
			String point = Integer.toString(updateChecker.getPointReleaseNumber());
			String version = major + "." + minor + "." + point;

			UpdateFile updateFileUserdata = Userdata.getUserdata().getDownloadUpdateFile();
			// A stored download is reused only if its build and version match this release and its
			// temp file still passes MD5. The null check comes first so the later calls never see
			// a null record, and on any mismatch the stale record is removed.
			if (updateFileUserdata == null || updateFileUserdata.getBuild() != updateChecker.getBuildNumber() || !updateFileUserdata.getVersion().equals(version)
					|| !updateFileUserdata.tempFileMd5Verify())
				Userdata.getUserdata().removeUpdateDownloadFile(); // Remove any previous downloaded update files
			else
				mode = INSTALL_MODE;
		}
	}

	private void getFileSizeBytes(UpdateFile uf)
	{
		fileSizeBytes = 0;
		InputStream inputStream = null;

		try
		{
			URL url=new URL(updateFile.getRemoteURL());
			URLConnection conn=url.openConnection();
			// Opening the input stream sends the request, so this blocks until the server answers;
			// the stream is needed only for that and is closed in finally.
			inputStream = conn.getInputStream();
			// This is -1 when the server gives no length, and the value is copied into updateFile
			// as it is.
			fileSizeBytes = conn.getContentLength();
			updateFile.setSizeBytes(fileSizeBytes);
		}
		catch (Exception e)
		{
			// Any failure, such as a malformed URL or no connection, falls back to website mode.
			mode = WEBSITE_MODE;
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	private void removeLocalTempFile()
	{
		if (updateFile != null)
		{
			File file = new File(updateFile.getLocalTempPath());
			// The file is deleted only when it exists and is writable, and a failed delete is not
			// reported.
			if (file.exists() && file.canWrite())
				file.delete();
		}
	}
}
