/*
 * Shows a dialog listing file downloads and runs each transfer in the background. downloadFile and
 * downloadFileSilent build an item that also serves as the network listener. A source on this
 * machine is copied by a FileCopyRunnable thread, which reports progress to the item twice. A
 * remote source goes through ConnectionManager; the item's netFoundConnection then asks GUIManager
 * for the file, and progress and failure callbacks update the item. Active items are kept in a
 * static list so cancelAllDownload can stop them, and items remove themselves from it when their
 * progress reports completion.
 */
package ui.gui;

import data.PreferencesConstants;
import data.URL;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SpringLayout;

import network.ConnectionManager;
import network.NetworkListener;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import pipeline.Preferences;

import ui.gui.javazui.ImageManager;
import ui.gui.listeners.DialogListener;
import ui.gui.listeners.DownloadManagerListener;
import ui.gui.panels.IconPanel;

import util.FileCopier;

public class DownloadManager
extends JDialog {

	static final long serialVersionUID = 1L;

	//globals
	private APList downloadsList;
	private JScrollPane scrollPane;
	private JButton cleanUpButton;
	/**
	 * Instance most recently built by getDownloadManager; DownloadItem.netDirListing sends
	 * per-file downloads to this instance, not to the dialog that owns the item.
	 */
	private static DownloadManager downloadManager;
	/**
	 * Only used for its getIcon, which fetches the platform icon for a destination file shown in a
	 * download row.
	 */
	private JFileChooser iconGrabber;
	private DownloadManagerListener listener;

	//GUI components
	private JPanel panel;
	/**
	 * This one SpringLayout holds the constraints for the panel and is also set as the layout of
	 * every DownloadItem created afterwards, so it must exist before any item is built.
	 */
	private SpringLayout layout;
	//fixed size, don't change these unless the layout changes
	private final int dist = 5;
	/**
	 * Horizontal gap between a row's progress bar and its stop button.
	 */
	private final int vDist = 8;
	/**
	 * Inset of the Clean Up button from the scroll pane's right edge.
	 */
	private final int panelMargin = 20;
	/**
	 * Short aliases for the SpringLayout edge names used in every putConstraint call.
	 */
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;


	public DownloadManager(JFrame ownedBy, APList itemList) {
		super(ownedBy);
		init(ownedBy, itemList);
	}
	
	public DownloadManager(JDialog ownedBy, APList itemList) {
		super(ownedBy);
		init(ownedBy, itemList);
	}
	
	/**
	 * Components must exist before layout and listeners refer to them. Rows handed over from a
	 * previous manager are re-added after the new list is built. The dialog is positioned last,
	 * after pack has given it its final size.
	 */
	private void init(Window owner, APList itemList) {
		// creates components
		initComponents();
		initLayout();
		initListeners();

		// Null on first creation, when there is no earlier manager to take rows from.
		if (itemList != null)
			for (Component c : itemList.getItems())
				this.downloadsList.addElement(c);
		
		setLocationRelativeTo(owner);
	}

	/**
	 * Builds a new dialog on each call so that it is owned by the given window, carrying over the
	 * previous list's rows. If ownedBy is neither a JFrame nor a JDialog (null included), no new
	 * dialog is made and the existing one, possibly null, is returned unchanged.
	 */
	public static DownloadManager getDownloadManager(Window ownedBy) {
		APList itemList = null;
		DownloadManager previous = downloadManager;
		
		if (downloadManager != null)
			itemList = downloadManager.downloadsList;
		
		if (ownedBy instanceof JFrame) 
			downloadManager = new DownloadManager((JFrame) ownedBy,
					itemList);
		else if (ownedBy instanceof JDialog) 
			downloadManager = new DownloadManager((JDialog) ownedBy,
					itemList);
		
		// The old dialog is disposed only after its rows have been read into the new one; when no
		// new dialog was built, previous equals downloadManager and nothing is disposed.
		if (previous != null && previous != downloadManager)
			previous.dispose();
	
		return downloadManager;
	}

	/**
	 * instantiates GUI components
	 */
	private void initComponents() {
	
		iconGrabber = new JFileChooser();
		
		setTitle("Downloads");
		panel = new JPanel();

		downloadsList = new APList();
		scrollPane = new JScrollPane(downloadsList);
		// This size fixes the dialog's size, because the panel's east and south edges are tied to
		// the scroll pane and the button.
		scrollPane.setPreferredSize(new Dimension(350, 150));
		// Scrolls 10 pixels per arrow click instead of the default 1.
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);

		cleanUpButton = ComponentFactory.button("Clean Up");
	}
	
	/**
	 * sets up GUI layout
	 */
	private void initLayout() {
		add(panel);
		
		
		layout = new SpringLayout();
		panel.setLayout(layout);
		
		panel.add(scrollPane);
		layout.putConstraint(west, scrollPane, 0, west, panel);
		layout.putConstraint(north, scrollPane, 0, north, panel);
		
		panel.add(cleanUpButton);
		layout.putConstraint(north, cleanUpButton, 0, south, scrollPane);
		layout.putConstraint(east, cleanUpButton, -panelMargin, east, scrollPane);
		
		// Panel's bottom sits 5 pixels below the button and its right edge matches the scroll
		// pane, so pack can size the dialog to its content.
		layout.putConstraint(south, panel, 5, south, cleanUpButton);
		layout.putConstraint(east, panel, 0, east, scrollPane);
		
		
		this.validate();
		pack();
	}
	
	private void initListeners() {
		// One DialogListener serves as key listener for the scroll pane, button and list.
		DialogListener dml = new DialogListener(this);
		scrollPane.addKeyListener(dml);
		cleanUpButton.addKeyListener(dml);
		downloadsList.addKeyListener(dml);
		cleanUpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only clears the visible rows; downloadItemList keeps its entries, so
				// cancelAllDownload can still stop downloads that were cleaned away.
				downloadsList.removeAllElements();
			}
		});
	}
	
	public void hideDialog() {
		setVisible(false);
	}
	
	/**
	 * downloads a file from a local or remote host
	 * 
	 * @param host name of local or remote host
	 * @param port port number of host
	 * @param srcPath absolute path of file to be downloaded
	 * @param destPath local save path of downloaded file
	 * @param listener object which is to be notified when download is complete
	 */
	public void downloadFile(String host, int port, String srcPath, String destPath,
			DownloadManagerListener listener) {
		
		// This field keeps the listener passed in the most recent call; each item reports
		// completion and errors to the listener passed with its own download.
		this.listener = listener;

		// An already open dialog is raised instead of shown again.
		if (isVisible())
			toFront();
		else
			setVisible(true);
		
		//create download item and add it to the download list
		DownloadItem item = new DownloadItem(srcPath, destPath, host, port);
		item.listener = listener;

		if (host.equals(Preferences.getPreferences().getPref(PreferencesConstants.KEY_Hostname)) ||
				host.equals("localhost") || host.equals("127.0.0.1") || host.equals(URL.CLIENT)) {
			FileCopyRunnable fcr = new FileCopyRunnable(srcPath, destPath, item);
			new Thread(fcr).start();
		}
		else
			ConnectionManager.getConnectionManager().getConnection(
					host, port, null, null, item);
		
		// The row is added after the transfer has been started.
		downloadsList.addElement(item);
		
		//Adds the DownloadItem to a list so that all downloads may be canceled
		//if necessary
		synchronized(downloadItemList) {
			downloadItemList.add(item);
		}
		
		//scrolls the list to the newly added item
		JViewport jv = scrollPane.getViewport();
		// Scrolls down by row count times row height; with 4 rows of 80 pixels the view moves to y
		// = 320.
		jv.setViewPosition(new Point(0, downloadsList.getNumItems()*item.getHeight()));
	}
	
	/**
	 * downloads a file from a local or remote host without showing it in the
	 * download dialog
	 */
	public void downloadFileSilent(String host, int port, String srcPath, String destPath,
			DownloadManagerListener listener) {
		
		// Unlike downloadFile, this neither shows the dialog nor adds a visible row.
		this.listener = listener;
		
		//create download item, it is not added to the visible download list
		DownloadItemLight item = new DownloadItemLight(srcPath, destPath);
		item.listener = listener;

		if (host.equals(Preferences.getPreferences().getPref(PreferencesConstants.KEY_Hostname)) ||
				host.equals("localhost") || host.equals("127.0.0.1") || host.equals(URL.CLIENT)) {
			FileCopyRunnable fcr = new FileCopyRunnable(srcPath, destPath, item);
			new Thread(fcr).start();
		}
		else
			ConnectionManager.getConnectionManager().getConnection(
					host, port, null, null, item);
		
		synchronized(downloadItemList) {
			downloadItemList.add(item);
		}
	}
	
	/**
	 * Stops every registered item, then empties the list. The lock makes a concurrent completion
	 * removal wait until the loop and clear are done.
	 */
	public void cancelAllDownload() {
		synchronized(downloadItemList) {
			for (DownloadItemInterface item : downloadItemList) {
				item.stopDownloadAction();
			}
			downloadItemList.clear();
		}
	}
	

	/**
	 * Used by a directory row to drop itself once it has queued its per-file downloads.
	 */
	private void removeItem(DownloadItem item) {
		downloadsList.removeItem(item);
	}

	
	//interface for an item in the download list
	private interface DownloadItemInterface {
		public abstract void stopDownloadAction();
		public abstract void netTransferProgress(FileTransferProgress progress);
	}
	
	//list for all the download items so that all downloads may be stopped
	//if necessary
	private static final List<DownloadItemInterface> downloadItemList = 
		new LinkedList<DownloadItemInterface>();
	
	
	/**
	 * One row of the download list, also acting as the network listener that receives the
	 * connection, progress, listing and failure callbacks for its own download.
	 */
	private class DownloadItem extends JPanel implements APListItem, NetworkListener,
			DownloadItemInterface {
		
		//constructed GUI components, GUI-dependent variables
		private String communicatorID;
		private String srcPath;
		private String destPath;
		private String host;
		private int port;
		private File file;
		private DownloadManagerListener listener;
		
		private JLabel filename;
		
		public DownloadItem(String srcPath, String destPath, String host, int port) {
			if (srcPath == null || destPath == null)
				throw new IllegalArgumentException();
			
			this.srcPath = srcPath;
			this.destPath = destPath;
			this.host = host;
			this.port = port;
		
			// Destination file, used for the row's icon and name and when asking for a stop.
			file = new File(destPath);
			
			initComponents();
			initLayout();
			initListeners();
			
		}
		
		private void initComponents() {
			ImageManager imgMgr = ImageManager.getInstance();
			
			//uses the system icon of the file if it exists, a generic icon otherwise
			Icon icon = null;
			// If the destination already exists, the platform icon is used; any exception from the
			// chooser falls back to the generic document image.
			if (file.exists()) {
				try {
					icon = iconGrabber.getIcon(file);
				}
				catch (Exception e) {
					icon = new ImageIcon(imgMgr.getImage("ui/gui/graphics/icons/genericDoc.png"));
				}
			}
			else
				icon = new ImageIcon(imgMgr.getImage("ui/gui/graphics/icons/genericDoc.png"));
			
			iconPanel = new IconPanel(icon);
					
			filename = new JLabel(file.getName());
			filename.setFont(FontManager.getInstance().getFont("Helvetica", 0, 11));
			
			// Range 0 to 100 holds the percentage; it stays indeterminate until the first progress
			// report.
			progressBar = new JProgressBar(0, 100);
			progressBar.setPreferredSize(new Dimension(200, 25));
			progressBar.setValue(0);
			progressBar.setIndeterminate(true);
			// Look-and-feel client property; a look and feel that doesn't read it ignores it.
			progressBar.putClientProperty("JProgressBar.style", "circular");
			
			statsLabel = new JLabel("Preparing to download");
			statsLabel.setFont(FontManager.getInstance().getFont("Helvetica", 0, 11));
					
			stopDownloadButton = new JButton();
			stopDownloadButton.setIcon(new ImageIcon(imgMgr.getImage(
					"ui/gui/graphics/icons/red_cross.png")));
			stopDownloadButton.setRolloverIcon(new ImageIcon(
					imgMgr.getImage("ui/gui/graphics/icons/red_cross_hover.png")));
			stopDownloadButton.setBorder(BorderFactory.createEmptyBorder());
			stopDownloadButton.setFocusable(false);
			stopDownloadButton.setContentAreaFilled(false);
			stopDownloadButton.setOpaque(true);
			
			// firstUpdate triggers one-time setup in netTransferProgress. The counter starts at 10
			// and drops once per report, so the transfer rate is first computed on the 11th report
			// and then every 11 reports; until then no rate is shown.
			firstUpdate = true;
			updateCounter = 10;
			
			// Always one decimal place, so 3 MB prints as "3.0".
			formatter = NumberFormat.getNumberInstance();
			formatter.setMaximumFractionDigits(1);
			formatter.setMinimumFractionDigits(1);	
		}
	
		private void initLayout() {
			// Uses the dialog's shared SpringLayout, so the row's constraints are stored there
			// too.
			this.setLayout(layout);
			
			this.add(iconPanel);
			layout.putConstraint(west, iconPanel, dist, west, this);
			layout.putConstraint(north, iconPanel, dist, north, this);
			
			this.add(filename);
			layout.putConstraint(west, filename, dist, east, iconPanel);
			layout.putConstraint(north, filename, dist, north, this);

			this.add(progressBar);
			layout.putConstraint(west, progressBar, dist, east, iconPanel);
			layout.putConstraint(north, progressBar, dist, south, filename);
			
			this.add(statsLabel);
			layout.putConstraint(west, statsLabel, dist, east, iconPanel);
			layout.putConstraint(north, statsLabel, dist, south, progressBar);
			
			this.add(stopDownloadButton);
			layout.putConstraint(west, stopDownloadButton, vDist, east, progressBar);
			layout.putConstraint(north, stopDownloadButton, 0, north, progressBar);
		
			// The row's height ends 5 pixels below the stats label, which is what getHeight
			// returns when downloadFile scrolls.
			layout.putConstraint(south, this, dist, south, statsLabel);
		
			this.validate();
		}
		
		private void initListeners() {
			stopDownloadButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stopDownloadAction();
				}
			});
		}
		
		/**
		 * Synchronized and guarded by stop, so repeat calls return at once. It shares the item's
		 * lock with netFoundConnection: either the remote request is never made, or this call sees
		 * its communicator ID and stops it.
		 */
		public synchronized void stopDownloadAction() {
			if(stop)
				return;
			stop = true;
			
			if (communicatorID != null && !communicatorID.equals(""))
				GUIManager.getGUIManager().stopFileDownload(communicatorID, file.getPath());
			
			progressBar.setIndeterminate(false);
			progressBar.setValue(0);
			statsLabel.setText("Download cancelled");
			statsLabel.setForeground(Color.GRAY);
			
			repaint();
		}
		
		
		/**
		 * Stripes rows by index parity (even white, odd light grey) unless the row has focus,
		 * whose colour is kept.
		 */
		public void setIndex(int index) {
			this.index = index;
			
			if (!hasFocus) {
				if (index % 2 == 0)
					setBackground(Color.WHITE);
				else
					setBackground(lightGrey);
			}
		}
		
		/**
		 * Focus overrides the stripe colour; losing focus restores the stripe for the current
		 * index.
		 */
		public void setFocus(boolean hasFocus) {
			this.hasFocus = hasFocus;
			
			if (hasFocus)
				setBackground(selectedColor);
			else if (index % 2 == 0)
				setBackground(Color.WHITE);
			else
				setBackground(lightGrey);
		}
		
		/**
		 * Always opaque, so the stripe and selection backgrounds are painted.
		 */
		public boolean isOpaque() {
			return true;
		}
		
		public void revalidate() {}
		/**
		 * Only "text" property changes are passed on; all other change notifications, including
		 * the primitive-typed overloads below, are dropped.
		 */
		protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
			if (propertyName.equals("text"))
				super.firePropertyChange(propertyName, oldValue, newValue);
			
	    }
		public void firePropertyChange(String propertyName, byte oldValue, byte newValue) {}
	    public void firePropertyChange(String propertyName, char oldValue, char newValue) {}
	    public void firePropertyChange(String propertyName, short oldValue, short newValue) {}
	    public void firePropertyChange(String propertyName, int oldValue, int newValue) {}
	    public void firePropertyChange(String propertyName, long oldValue, long newValue) {}
	    public void firePropertyChange(String propertyName, float oldValue, float newValue) {}
	    public void firePropertyChange(String propertyName, double oldValue, double newValue) {}
	    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}
		
		public void netConnectionStatus(ConnectionStatus status) {}
	
		/**
		 * A communicator ID longer than one character counts as a connection. Otherwise, or if
		 * already stopped, the item stops. Stop is checked again under the lock, because a stop
		 * may arrive between the first check and the request.
		 */
		public void netFoundConnection(String commID, CommunicatorInfo commInfo) {
			if (commID.length() > 1 && !stop) {
				synchronized(this) {
					if (!stop) {
						GUIManager.getGUIManager().getRemoteFile(commID, srcPath, destPath, this);
						communicatorID = commID;
					}
				}
			}
			else
				stopDownloadAction();
		}
		
		private boolean stop = false;
		private double totalSize;
		private String totalText;
		private String txRateString = "";
		private long startTime;
		private int percentDone;
		private JLabel statsLabel;
		private boolean firstUpdate;
		private int updateCounter;
		private IconPanel iconPanel;
		public JProgressBar progressBar;
		private JButton stopDownloadButton;
		private int index;
		private boolean hasFocus;
		private NumberFormat formatter;
		private Color lightGrey = new Color(240, 240, 240);
		private Color selectedColor = new Color(181, 213, 255);
		
		/**
		 * Example: total 5,242,880 bytes is 5120 KB, which is at least 1024, so totalText is " of
		 * 5.0 MB". With 1,048,576 bytes received (1024 KB, shown as "1.0 MB") the bar shows 20 and
		 * the label "1.0 MB of 5.0 MB", plus the rate once computed.
		 */
		public void netTransferProgress(FileTransferProgress progress) {
			
			if (stop)
				return;
			
			StringBuilder stringBuilder = new StringBuilder();
			
			// On the first report the icon is looked up again, since the destination may exist by
			// now, and the total size and start time are fixed for all later reports.
			if (firstUpdate) {
				firstUpdate = false;
				
				//Creates an icon based on file type
				Icon icon = null;
				ImageManager imgMgr = ImageManager.getInstance();
				
				if (file.exists()) {
					try {
						icon = iconGrabber.getIcon(file);
					}
					catch (Exception e) {
						icon = new ImageIcon(imgMgr.getImage("ui/gui/graphics/icons/genericDoc.png"));
					}
				}
				else
					icon = new ImageIcon(imgMgr.getImage("ui/gui/graphics/icons/genericDoc.png"));

				iconPanel.setIcon(icon);
				repaint();
				
				//keeps total download size constant
				totalSize = progress.getTotalSize() / 1024.0;
					
				if (totalSize < 1024)
					totalText = " of " + (int) totalSize + " KB";
				else {
					totalSize /= 1024.0;
					totalText = " of " + formatter.format(totalSize) + " MB";
				}
				
				startTime = System.currentTimeMillis();
				
				progressBar.setIndeterminate(false);
			}
			
			//keeps track of the % of the file downloaded
			final double temp = (double) progress.getBytesTransfered() / progress.getTotalSize();
			percentDone = (int) (temp * 100);
			progressBar.setValue(percentDone);
			
			// On completion the item leaves the cancel list, its stop button is disabled and its
			// own listener gets the destination path; no further stats are written.
			if (percentDone == 100) {
				synchronized(downloadItemList) {
					downloadItemList.remove(this);
				}
				statsLabel.setText("Download Complete");
				stopDownloadButton.setEnabled(false);

				if (listener != null)
					listener.downloadComplete(destPath);
				return;
			}
			
			//measures the recieved KB
			double rcvd = progress.getBytesTransfered() / 1024.0;
			if (rcvd < 1024)
				stringBuilder.append((int) rcvd).append(" KB");
			else {
				rcvd /= 1024.0;
				stringBuilder.append(formatter.format(rcvd)).append(" MB");
			}
				
			stringBuilder.append(totalText);
			
			
			// Rate is bytes per elapsed millisecond since the first report, scaled by 1000/1024;
			// e.g. 2,000,000 bytes in 4000 ms is 500 bytes/ms, shown as 488 KB/sec.
			if (updateCounter == 0) {
				float txRate = (float) progress.getBytesTransfered() 
				/ (System.currentTimeMillis() - startTime);
				txRate *= 0.9765625;  //convert from bytes/ms to KB/s (1000 / 1024)
				txRateString = " (" + (int) txRate + " KB/sec)";
				updateCounter = 10;
			}
			else
				updateCounter--;
		
			stringBuilder.append(txRateString);
			
			statsLabel.setText(stringBuilder.toString());
		}
		
		/**
		 * source and sink are walked in step, each pair becoming its own visible download with
		 * this item's host, port and listener. A pair is skipped unless its sink resolves inside
		 * this item's destination. The directory row then removes itself.
		 */
		public void netDirListing(DirListing dirListing) {
			Iterator<String> sourceIter = dirListing.source.iterator();
			Iterator<String> sinkIter = dirListing.sink.iterator();
			
			while (sourceIter.hasNext()) {
				String source = sourceIter.next();
				String sink = sinkIter.next();
				if (isInsideDestPath(sink))
					downloadManager.downloadFile(host, port, source, sink,
							listener);
			}
			
			downloadManager.removeItem(this);

		}
		
		/**
		 * Compares canonical paths, so ".." and links are resolved first. With base /home/u/dl,
		 * /home/u/dl/a.txt passes, while /home/u/dl2/x fails because the prefix includes the
		 * trailing separator. Paths that can't be resolved count as outside.
		 */
		private boolean isInsideDestPath(String path) {
			try {
				String base = new File(destPath).getCanonicalPath();
				String target = new File(path).getCanonicalPath();
				String prefix = base.endsWith(File.separator) ? base : base + File.separator;
				return target.equals(base) || target.startsWith(prefix);
			}
			catch (IOException e) {
				return false;
			}
		}
		
		/**
		 * Stopping first sets the flag so later progress is ignored and a remote transfer is
		 * cancelled. The red problem detail then replaces the grey "Download cancelled" text that
		 * stopDownloadAction wrote.
		 */
		public void netOpFailed(ProblemReply prob) {
			stopDownloadAction();

			if (listener != null)
				listener.downloadError(prob.getDetail(), prob.getProblem());
			
			progressBar.setIndeterminate(false);
			progressBar.setValue(0);
			statsLabel.setText(prob.getDetail());
			statsLabel.setForeground(Color.RED);
		}
		
		static final long serialVersionUID = 1L;
		
		public void netFileCheckResponse(FileCheck fileCheck) {}
		public void netConnectionsList(List<CommunicatorInfo> connections) {}

	}
	
	/**
	 * download item without an entry in the download list, used by
	 * downloadFileSilent
	 */
	private class DownloadItemLight implements NetworkListener, DownloadItemInterface {
		/**
		 * Set only once a remote transfer has been requested; needed to ask GUIManager to stop it.
		 */
		private String communicatorID;
		private String srcPath;
		private String destPath;
		private File file;
		private DownloadManagerListener listener;
		
		public DownloadItemLight(String srcPath, String destPath) {
			if (srcPath == null || destPath == null)
				throw new IllegalArgumentException();
			
			this.srcPath = srcPath;
			this.destPath = destPath;
		
			file = new File(destPath);					
		}
		
		/**
		 * Same stop protocol as the visible item, without any display changes.
		 */
		public synchronized void stopDownloadAction() {
			if(stop)
				return;
			stop = true;
			
			if (communicatorID != null && !communicatorID.equals(""))
				GUIManager.getGUIManager().stopFileDownload(communicatorID, file.getPath());
		}
		
		
		public void netConnectionStatus(ConnectionStatus status) {}
	
		/**
		 * Same connection handling as the visible item, including the second check of stop under
		 * the lock.
		 */
		public void netFoundConnection(String commID, CommunicatorInfo commInfo) {
			if (commID.length() > 1 && !stop) {
				synchronized(this) {
					if (!stop) {
						GUIManager.getGUIManager().getRemoteFile(commID, srcPath, destPath, this);
						communicatorID = commID;
					}
				}
			}
			else
				stopDownloadAction();
		}
		
		private boolean stop = false;

		
		public void netTransferProgress(FileTransferProgress progress) {
			if (stop)
				return;
						
			// Completion here is received bytes at or above the total, with no percentage. An
			// empty local source therefore completes on the first report, before the copy runs.
			if (progress.getBytesTransfered() >= progress.getTotalSize()) {
				synchronized(downloadItemList) {
					downloadItemList.remove(this);
				}

				if (listener != null)
					listener.downloadComplete(destPath);
			}
		}
		
		/**
		 * Directory listings are ignored, so a silent download of a directory queues no files.
		 */
		public void netDirListing(DirListing dirListing) {
		}
		
		public void netOpFailed(ProblemReply prob) {
			stopDownloadAction();

			if (listener != null)
				listener.downloadError(prob.getDetail(), prob.getProblem());
		}
		static final long serialVersionUID = 1L;
		
		public void netFileCheckResponse(FileCheck fileCheck) {}
		public void netConnectionsList(List<CommunicatorInfo> connections) {}

	}
	
	//copies a file from the local host, reporting progress to the download item
	private class FileCopyRunnable implements Runnable {
		private String src;
		private String dst;
		private DownloadItemInterface item;
		
		public FileCopyRunnable(String src, String dst, DownloadItemInterface item) {
			this.src = src;
			this.dst = dst;
			this.item = item;
		}
		
		/**
		 * Sends exactly two reports to the item: a first with 0 bytes that triggers a visible
		 * item's one-time setup, and a final one after the copy.
		 */
		public void run() {
			File dstFile = new File(dst);
			// The first report triggers the item's one-time setup. Its total is the source
			// length, the size the destination will have after copying.
			item.netTransferProgress(
					new FileTransferProgress(null, dst, 0L, new File(src).length()));
			
			// Runs on this worker thread, not the Swing event thread.
			FileCopier.copy(src, dst);  //blocks
			
			// Reporting the destination length as both received and total makes them equal, which
			// both item kinds treat as completion for a non-empty file.
			item.netTransferProgress(
					new FileTransferProgress(null, dst, dstFile.length(), dstFile.length()));
		}
		
	}
}
