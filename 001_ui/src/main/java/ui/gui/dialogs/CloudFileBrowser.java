/*
 * Shows a dialog that lists the contents of a cloud store chosen per call to open, lets the user
 * browse, filter and create folders, and reports the chosen paths back to a
 * RemoteFileBrowserListener. Each vendor has its own blocking request queue, and a worker thread
 * is built over that queue. UI actions only add FileActionMessage requests and show a loading
 * icon; results come back through handleResponse and updateBuckets. handleResponse stores each
 * listing in a name-sorted map, and populateFiles rebuilds the visible list from that map through
 * the current filter. The dialog is built once and reused: open resets vendor, selection mode and
 * listing, and Vendor.AMAZON adds a bucket row whose names must arrive before the last path is
 * loaded.
 */
package ui.gui.dialogs;

import cloud.AmazonFileUtilThread;
import cloud.BoxFileUtilThread;
import cloud.CloudStorage;
import cloud.CloudStorage.Vendor;
import cloud.DropboxFileUtilThread;
import cloud.FileActionMessage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import network.net.FileCheck;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.listeners.RemoteFileBrowserListener;

import util.TransferProgressCalculator;

/**
 * Displays contents of remote server.
 *
 */
@SuppressWarnings("unchecked")
public class CloudFileBrowser extends JDialog {

	/**
	 * Auto-generated serialVersionUID
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Owner frame; its size at construction sets the panel's preferred size, and the dialog is
	 * centred on it.
	 */
	private PipelineFrame mainFrame;
	private Userdata userdata;
	/**
	 * Passed back unchanged to parent.remoteFilesSelected with every result or cancel.
	 */
	private int parentButtonIndex;
	/**
	 * Receives the outcome of the current open call: a list of paths on Select, null on Cancel or
	 * window close.
	 */
	private RemoteFileBrowserListener parent;

	// Components
	private JPanel panel;
	private SpringLayout layout;

	private final int dist = 5; // fixed distance between components
	private int vDist = 8; // variable distance between components
	/**
	 * Computed once from vDist's starting value, so it is 10; changing vDist later does not change
	 * it.
	 */
	private int lvDist = vDist + 2;
	private final int panelMargin = 15;
	private final String west = SpringLayout.WEST,
			east = SpringLayout.EAST,
			north = SpringLayout.NORTH,
			south = SpringLayout.SOUTH;
	
	private JLabel serverIconLabel;
	private JLabel serverLabel;
	private JLabel serverValueLabel;
	private JLabel bucketLabel;
	private JComboBox bucketComboBox;
	private JLabel pathLabel;
	private JLabel statusLabel;

	private JLabel filterLabel;
	private JComboBox filterComboBox;
	private JTextField filterInputField;
	private JCheckBox ignoreCaseCheckbox;
	
	private JLabel animationIcon;
	private JTextField pathTextField;
	private JList fileList;
	private JScrollPane fileListScrollPane;
	private DefaultListModel fileListModel;
	private JButton upButton;
	private JButton homeButton;
	private JButton refreshButton;
	private JButton newButton;
	private JButton selectButton;
	private JButton cancelButton;
	/**
	 * Latest listing keyed by file name. TreeMap keeps the names in String order, so populateFiles
	 * emits them sorted, and a repeated name keeps only the last entry put.
	 */
	private final SortedMap<String, FileCheck> sortedFilesMap = new TreeMap<String, FileCheck>();

	/**
	 * The filter choices are compared by string equality in filterChanged and filterMatches, so
	 * each label also serves as the filter's identity.
	 */
	private final String FILTER_ALL_FILES_AND_DIRS = "All files and directories";
	private final String FILTER_ONLY_FILES = "Only files";
	private final String FILTER_ONLY_DIRS = "Only directories";
	private final String FILTER_EXTENSION = "Only files with extension:";
	private final String FILTER_CONTAINS_FILE = "Only files whose names contain:";
	private final String FILTER_CONTAINS_DIR = "Only directories whose names contain:";
	private final String FILTER_CONTAINS_ALL = "All files and directories whose names contain:";

	/**
	 * Icons keyed by "dir", "file" or an extension with its dot. The map is the one Userdata
	 * returns, and the renderer writes each extension it newly resolves into it.
	 */
	private Map<String, Icon> fileTypeIcons; 

	/**
	 * One FIFO queue per cloud vendor. UI methods add requests to the current vendor's queue, and
	 * each worker thread is given the queue for its own vendor.
	 */
	private final Map<Vendor, BlockingQueue<FileActionMessage>> requestQueue;
	private final DropboxFileUtilThread dropboxFileUtilThread;
	private final BoxFileUtilThread boxFileUtilThread;
	private final AmazonFileUtilThread amazonFileUtilThread;

	/**
	 * Set by open. Actions read it to pick the queue, the path format and the Vendor.BOX handling,
	 * so they rely on open having run first.
	 */
	private CloudStorage.Vendor vendor;
	/**
	 * Both are set on each open call. directoryOnly is checked only in selectButtonAction, and
	 * multiSelect also picks the list's selection mode.
	 */
	private boolean directoryOnly;
	private boolean multiSelect;
	/**
	 * True from open on Vendor.AMAZON until updateBuckets runs. While it is set, refresh lists no
	 * path, because no bucket is selected yet to prefix it.
	 */
	private boolean waitingForBuckets;
	private boolean isListenBucketUpdate; // suppresses bucketChanged while the bucket list is rebuilt

	/**
	 * The queues must exist before the worker threads, which receive them here. The threads are
	 * started in initComponents, and the listeners are attached last.
	 */
	public CloudFileBrowser() {
		super(PipelineFrame.getPipelineFrame());
		mainFrame = PipelineFrame.getPipelineFrame();
		userdata = Userdata.getUserdata();
		fileTypeIcons = userdata.getKnownFileTypeIcons();
		requestQueue = new EnumMap<Vendor, BlockingQueue<FileActionMessage>>(Vendor.class);
		// Vendor.getCloudVendors has to include DROPBOX, BOX and AMAZON, since the three lookups
		// below pass their queues to the threads.
		for (Vendor v : Vendor.getCloudVendors()) {
			requestQueue.put(v, new LinkedBlockingQueue<FileActionMessage>());
		}
		BlockingQueue<FileActionMessage> dqueue = requestQueue.get(Vendor.DROPBOX);
		dropboxFileUtilThread = new DropboxFileUtilThread(this, dqueue);
		BlockingQueue<FileActionMessage> bqueue = requestQueue.get(Vendor.BOX);
		boxFileUtilThread = new BoxFileUtilThread(this, bqueue);
		BlockingQueue<FileActionMessage> aqueue = requestQueue.get(Vendor.AMAZON);
		amazonFileUtilThread = new AmazonFileUtilThread(this, aqueue);
		waitingForBuckets = false;
		isListenBucketUpdate = true;
		initComponents();
		initLayout();
		initListeners();
		setLocationRelativeTo(mainFrame);
	}

	private void initComponents() {

		setTitle("LONI Pipeline - Cloud file browser");
		setFocusable(false);

		panel = new JPanel();
		// The panel starts at 70% of the owner's size; for example, a 1000x800 frame gives
		// 700x560.
		panel.setPreferredSize(new Dimension(mainFrame.getWidth()*7/10, mainFrame.getHeight()*7/10));
		layout = new SpringLayout();

		serverIconLabel = ComponentFactory.label();
		serverLabel = ComponentFactory.label("");
		serverValueLabel = ComponentFactory.label("");
		bucketLabel = ComponentFactory.label("Bucket:");
		bucketComboBox = ComponentFactory.combobox();
		pathLabel = ComponentFactory.label("Path:");
		pathTextField = ComponentFactory.textfield();
		// Unbounded width at the preferred height: the field can stretch sideways but does not
		// grow taller.
		pathTextField.setMaximumSize(new Dimension(Short.MAX_VALUE,
				(int) pathTextField.getPreferredSize().getHeight()));

		animationIcon = ComponentFactory.label("");
		URL loadingURL = getClass().getResource("/ui/gui/graphics/Loading.gif");
		animationIcon.setIcon(new ImageIcon(loadingURL));
		// Hidden until a request is queued; showAnimation and hideAnimation toggle it.
		animationIcon.setVisible(false);

		upButton = new JButton(new ImageIcon(getClass().getResource("/ui/gui/graphics/icons/up.gif")));
		upButton.setToolTipText("Up one level");
		homeButton = new JButton(new ImageIcon(getClass().getResource("/ui/gui/graphics/icons/home.gif")));
		homeButton.setToolTipText("Home directory");
		refreshButton = new JButton(new ImageIcon(getClass().getResource("/ui/gui/graphics/icons/refresh.png")));
		refreshButton.setToolTipText("Refresh");
		newButton = new JButton(new ImageIcon(getClass().getResource("/ui/gui/graphics/icons/new_folder.gif")));
		newButton.setToolTipText("New folder");
		selectButton = ComponentFactory.button("Select");
		cancelButton = ComponentFactory.button("Cancel");

		fileListModel = new DefaultListModel();
		fileList = new JList(fileListModel);
		// With VERTICAL_WRAP, entries fill a column top to bottom and then wrap to the next
		// column. The column height comes from the visible row count set on resize.
		fileList.setLayoutOrientation(JList.VERTICAL_WRAP);
		fileList.setCellRenderer(new FileListCellRenderer());
		fileListScrollPane = new JScrollPane(fileList);
		fileListScrollPane.setEnabled(false);

		filterLabel = ComponentFactory.label("Filter: ");
		filterComboBox = ComponentFactory.combobox();
		filterComboBox.addItem(FILTER_ALL_FILES_AND_DIRS);
		filterComboBox.addItem(FILTER_ONLY_FILES);
		filterComboBox.addItem(FILTER_ONLY_DIRS);
		filterComboBox.addItem(FILTER_EXTENSION);
		filterComboBox.addItem(FILTER_CONTAINS_FILE);
		filterComboBox.addItem(FILTER_CONTAINS_DIR);
		filterComboBox.addItem(FILTER_CONTAINS_ALL);
		// The text field and the checkbox are shown only for filters that take text (see
		// filterChanged); ignore case starts switched on.
		filterInputField = ComponentFactory.textfield(10);
		filterInputField.setVisible(false);
		ignoreCaseCheckbox = ComponentFactory.checkbox("Ignore case");
		ignoreCaseCheckbox.setVisible(false);
		ignoreCaseCheckbox.setSelected(true);

		statusLabel = ComponentFactory.label("");

		// Workers start once per dialog, here rather than in open, so reopening the dialog reuses
		// the same threads.
		dropboxFileUtilThread.start();
		boxFileUtilThread.start();
		amazonFileUtilThread.start();
		
	}

	private void initLayout() {
		// Panel layout
		panel.setLayout(layout);
		
		/*
		 * Work in rows.
		 */
		// Put serverIconLabel in first row.
		panel.add(serverIconLabel);
		layout.putConstraint(north, serverIconLabel, panelMargin, north, panel);
		// Horizontally center type icon
		layout.putConstraint(west, serverIconLabel, panel.getPreferredSize().width/2 - 30, west, panel);

		panel.add(serverLabel);
		layout.putConstraint(north, serverLabel, panelMargin, north, panel);
		layout.putConstraint(west, serverLabel, dist, east, serverIconLabel);

		panel.add(serverValueLabel);
		layout.putConstraint(north, serverValueLabel, panelMargin, north, panel);
		layout.putConstraint(west, serverValueLabel, dist, east, serverLabel);
		
		panel.add(animationIcon);
		layout.putConstraint(north, animationIcon, panelMargin, north, panel);
		layout.putConstraint(west, animationIcon, dist, east, serverValueLabel);
		
		panel.add(pathLabel);
		// Starting anchor for the path row. open re-anchors pathLabel below the bucket combo box
		// for Vendor.AMAZON, and back below the server label for other vendors.
		layout.putConstraint(north, pathLabel, 2*vDist, south, serverLabel);
		layout.putConstraint(west, pathLabel, panelMargin, west, panel);

		panel.add(pathTextField);
		// The field's bottom sits dist below the label's bottom, which keeps the two on one line.
		layout.putConstraint(south, pathTextField, dist, south, pathLabel);
		// The right edge tracks the panel's right edge minus the margin, so the field widens with
		// the dialog.
		layout.getConstraints(pathTextField).setConstraint(east,
                Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, panel)));
		// The left edge follows the file list, which sits 7 pixels right of the button column, so
		// the path field and the list line up.
		layout.putConstraint(west, pathTextField, 0, west, fileListScrollPane);

		// 2nd row.
		panel.add(upButton);
		// The buttons form a vertical column below the path field, each placed vDist below the one
		// above.
		layout.putConstraint(north, upButton, vDist, south, pathTextField);
		layout.putConstraint(west, upButton, panelMargin, west, panel);

		panel.add(homeButton);
		layout.putConstraint(north, homeButton, vDist, south, upButton);
		layout.putConstraint(west, homeButton, 0, west, upButton);

		panel.add(refreshButton);
		layout.putConstraint(north, refreshButton, vDist, south, homeButton);
		layout.putConstraint(west, refreshButton, 0, west, upButton);

		panel.add(newButton);
		layout.putConstraint(north, newButton, vDist, south, refreshButton);
		layout.putConstraint(west, newButton, 0, west, upButton);

		panel.add(selectButton);
		// Select and Cancel are pinned to the bottom right, with Select aligned to the path
		// field's right edge.
		layout.putConstraint(south, selectButton, -panelMargin, south, panel);
		layout.putConstraint(east, selectButton, 0, east, pathTextField);
		
		panel.add(cancelButton);
		layout.putConstraint(south, cancelButton, -panelMargin, south, panel);
		layout.putConstraint(east, cancelButton, -dist, west, selectButton);

		panel.add(statusLabel);
		// Status text sits 2 pixels above the panel's bottom, under the button row.
		layout.putConstraint(south, statusLabel, -2, south, panel);
		layout.putConstraint(west, statusLabel, panelMargin, west, panel);

		// 3rd row.
		panel.add(filterLabel);
		// The filter row is anchored just above Cancel, so it moves with the bottom of the dialog
		// when it is resized.
		layout.putConstraint(south, filterLabel, -vDist/2, north, cancelButton);
		layout.putConstraint(west, filterLabel, panelMargin, west, panel);

		panel.add(filterComboBox);
		layout.putConstraint(south, filterComboBox, vDist/2, south, filterLabel);
		layout.putConstraint(west, filterComboBox, dist, east, filterLabel);

		panel.add(filterInputField);
		layout.putConstraint(south, filterInputField, vDist/2, south, filterLabel);
		layout.putConstraint(west, filterInputField, dist, east, filterComboBox);

		panel.add(ignoreCaseCheckbox);
		layout.putConstraint(south, ignoreCaseCheckbox, vDist/2, south, filterLabel);
		layout.putConstraint(west, ignoreCaseCheckbox, dist, east, filterInputField);

		/*
		 * We can position components directly instead of along rows anymore.
		 * Remaining component: List for directory listing.
		 */
		panel.add(fileListScrollPane);
		// The list fills the space between the top of the button column and the filter row. Its
		// bottom is vDist above the filter combo box, its top is level with upButton, and its
		// right edge is 2 pixels inside the path field's.
		layout.getConstraints(fileListScrollPane).setConstraint(south,
				Spring.sum(Spring.constant(-vDist), layout.getConstraint(north, filterComboBox)));
		layout.putConstraint(north, fileListScrollPane, 0, north, upButton);
		layout.getConstraints(fileListScrollPane).setConstraint(east, 
				Spring.sum(Spring.constant(-2), layout.getConstraint(east, pathTextField)));
		layout.putConstraint(west, fileListScrollPane, 7, east, upButton);

		getContentPane().add(panel);
		validate();
		// pack sizes the dialog to the panel's preferred size.
		pack();
	}
	/**
	 * Listener for browsing events.
	 */
	private void initListeners() {

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window counts as Cancel, so the listener is told even when no button
				// is pressed.
				cancelButtonAction();
			}
		});

		/*
		 * Listener to get new file list height and update the number of rows.
		 */
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension size = getSize();
				// Allows one row per 20 pixels after reserving 150 for the other controls; for
				// example, a dialog 650 pixels tall shows 25 rows.
				fileList.setVisibleRowCount((size.height-150)/20);
			}
		});

		bucketComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				// Only the SELECTED half of a change is handled and the matching DESELECTED event
				// is ignored, so one switch sends one request.
				if (ItemEvent.SELECTED == ie.getStateChange()) {
					bucketChanged();
				}
			}
		});

		pathTextField.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {}
			
			public void keyPressed(KeyEvent e) {
				// Listing a Vendor.BOX folder needs a FileCheck with an id (see
				// getDirectoryContentBox), so Enter does nothing for that vendor, whose field open
				// makes read-only.
				if (e.getKeyCode() == KeyEvent.VK_ENTER &&
						!vendor.equals(CloudStorage.Vendor.BOX)) {
					getDirectoryContent(pathTextField.getText());
				}
			}

			public void keyReleased(KeyEvent e) {}
		});

		fileList.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					fileListDoubleClickAction();
				}
			}

			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});

		fileList.addKeyListener(new KeyListener() {
			public void keyTyped (KeyEvent e) {}

			public void keyPressed(KeyEvent e) {

				char key = e.getKeyChar();
				int keyCode = e.getKeyCode();
				// Backspace goes up a level and Enter acts like a double click; any other key
				// jumps to the next name that starts with that character.
				if (keyCode == KeyEvent.VK_BACK_SPACE) {
					upButtonAction();
				} else if (keyCode == KeyEvent.VK_ENTER) {
					fileListDoubleClickAction();
				} else {
					// char is unsigned, so this test drops only a zero character.
					if (key <= 0) {
						return;
					}

					boolean found = false;
					boolean notfound = false;

					int selectedIndex = fileList.getSelectedIndex();

					// The first pass scans the rows after the current selection. If nothing
					// matches and the selection was past the first row, selectedIndex becomes -1
					// and a second pass scans from the top. For example, with the selection at row
					// 5 and no later match, the search restarts at row 0.
					while (!found && !notfound) {

						for (int i = selectedIndex + 1; i < fileListModel.size(); i++) {
							FileCheck f = (FileCheck) fileListModel.get(i);
							// The match is case-insensitive and checks only the first character of
							// the name.
							if (f.getName().toLowerCase().startsWith(String.valueOf(key).toLowerCase())) {
								fileList.setSelectedIndex(i);
								found = true;
								break;
							}
						}

						// No match after the selection; wrap around to the start if necessary
						if (selectedIndex > 0) {
							// So that it scans the beginning of list
							selectedIndex = -1;
						}
						else {
							notfound = true;
						}
					}

					if (found || selectedIndex <= 0) {
						return;
					}

					for (int i = selectedIndex + 1; i < fileListModel.size(); i++) {

						FileCheck f = (FileCheck) fileListModel.get(i);

						if (f.getName().toLowerCase().startsWith(String.valueOf(key).toLowerCase())) {
							fileList.setSelectedIndex(i);
							found = true;
							break;
						}
					}
				}
			}

			public void keyReleased (KeyEvent e) {}
		});

		fileList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				StringBuilder sb = new StringBuilder();
				FileCheck fcheck = (FileCheck) fileList.getSelectedValue();
				// A cleared selection leaves the previous status text in place.
				if (fcheck != null) {
					if (!fcheck.canRead()) {
						sb.append("[No permission] ");
					}
					if (fcheck.isHidden()) {
						sb.append("[Hidden file] ");
					}
					// Size is left out for directories and for every Vendor.BOX entry.
					if (!fcheck.isDirectory() && !vendor.equals(CloudStorage.Vendor.BOX)) {
						sb.append("Size: ").append(TransferProgressCalculator.getSizeString(fcheck.length())).append("   ");
					}
					// Entries with no modification time (0 or less) show no date.
					if (fcheck.lastModified() > 0) {
						Date date = new Date(fcheck.lastModified());
						SimpleDateFormat dateFormat = new SimpleDateFormat("MM/d/yyyy, h:mm a");
						sb.append("Last Modified: ").append(dateFormat.format(date));
					}
					statusLabel.setText(sb.toString());
				}
			}
		});

		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				upButtonAction();
			}
		});

		homeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				homeButtonAction();
			}
		});

		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				refreshButtonAction();
			}
		});

		newButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				newButtonAction();
			}
		});

		selectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				selectButtonAction();
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonAction();
			}
		});

		filterComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				if (ItemEvent.SELECTED == ie.getStateChange()) {
					filterChanged();
				}
			}
		});

		filterInputField.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent ke) {}
			public void keyPressed(KeyEvent ke) {}
			public void keyReleased(KeyEvent ke) {
				// Every key release re-filters the stored listing locally; no request is sent.
				populateFiles();
			}
		});

		ignoreCaseCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				populateFiles();
			}
		});
	}

	private void filterChanged() {
		String selectedFilter = (String) filterComboBox.getSelectedItem();
		// Only the four text-based filters show the input field and the case option.
		if (selectedFilter != null && (selectedFilter.equals(FILTER_EXTENSION) || 
				selectedFilter.equals(FILTER_CONTAINS_DIR) ||
				selectedFilter.equals(FILTER_CONTAINS_FILE) ||
				selectedFilter.equals(FILTER_CONTAINS_ALL))) {
			filterInputField.setVisible(true);
			ignoreCaseCheckbox.setVisible(true);
		} else {
			filterInputField.setVisible(false);
			ignoreCaseCheckbox.setVisible(false);
		}
		// The list is re-filtered at once with the new choice.
		populateFiles();
	}

	private void fileListDoubleClickAction() {
		FileCheck f = (FileCheck) fileList.getSelectedValue();
		if (f != null) {
			// Directories are entered: Vendor.BOX by the FileCheck with its id, other vendors by
			// absolute path. A file is chosen as if Select were pressed.
			if (f.isDirectory()) {
				if (vendor.equals(CloudStorage.Vendor.BOX)) {
					getDirectoryContentBox(f, false);
				} else {
					getDirectoryContent(f.getAbsolutePath());
				}
			} else {
				selectButtonAction();
			}
		}
	}

	private void upButtonAction() {

		String currentPath = pathTextField.getText();
		// Builds the parent path by dropping the last segment: "/a/b/c" splits to ["", "a", "b",
		// "c"] and is rebuilt as "/a/b/". "/" splits to an empty array, so nothing happens at the
		// root.
		String[] pathParts = currentPath.split("/");

		if (pathParts.length > 0) {

			currentPath = "";
			for (int i = 0; i < pathParts.length-1; i++) {
				currentPath += pathParts[i] + "/";
			}
			pathTextField.setText(currentPath);
			// Vendor.BOX ignores the computed path and asks for the parent of the last accessed
			// Box folder with LISTUP. The text set above stays shown until the response replaces
			// it.
			if (vendor.equals(CloudStorage.Vendor.BOX) && 
					userdata.getLastAccessedBoxFile() != null) {
				getDirectoryContentBox(userdata.getLastAccessedBoxFile(), true);
			} else {
				getDirectoryContent(currentPath);
			}
		}
	}

	private void homeButtonAction() {
		getHomeDirectoryContent();
	}
	
	/**
	 * Get last accessed directory (or home directory).
	 */
	private void refreshButtonAction() {
		// Vendor.BOX keeps its position as a FileCheck; other vendors keep one path per vendor in
		// Userdata.
		if (vendor.equals(CloudStorage.Vendor.BOX)) {
			FileCheck fc = userdata.getLastAccessedBoxFile();
			if (fc == null) {
				getHomeDirectoryContent();
			} else {
				getDirectoryContentBox(fc, false);
			}
		} else if (!waitingForBuckets) {
			getLastAccessed();
		}
	}
	
	/**
	 * Get last accessed directory (or home directory) but not for Box.
	 */
	private void getLastAccessed() {
		// A null path means nothing has been listed for this vendor yet, so the root is shown.
		String lastDir = userdata.getLastAccessedCloudPath(vendor);
		if (lastDir == null) {
			getHomeDirectoryContent();
		} else {
			getDirectoryContent(lastDir);
		}
	}

	private void newButtonAction() {
		String folder = (String) JOptionPane.showInputDialog(this,
				"New folder name:\n", "New Folder", JOptionPane.PLAIN_MESSAGE,
				null, null, "");
		// null means the input dialog was cancelled. Names are trimmed, so blank input is
		// rejected.
		if (folder == null) {
			return;
		}
		folder = folder.trim();
		if (folder.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Invalid name.", "Invalid Folder", JOptionPane.ERROR_MESSAGE);
		} else {
			FileActionMessage msg = null;
			if (vendor.equals(CloudStorage.Vendor.BOX)) {
				FileCheck fc = userdata.getLastAccessedBoxFile();
				if (fc != null) {
					// For Vendor.BOX the folder is created under the last accessed Box folder,
					// sent as its path, its id and the new name. Without a stored folder no
					// request is queued.
					msg = new FileActionMessage(FileActionMessage.FileAction.MAKEDIR,
							fc.getAbsolutePath(), fc.id(), folder);
				}
			} else {
				String lastDir = userdata.getLastAccessedCloudPath(vendor);
				// With no remembered path, the folder goes in the root.
				if (lastDir == null) {
					lastDir = "/";
				}
				// Vendor.AMAZON sends the parent and the name apart, with the parent prefixed by
				// the bucket. For example, bucket "b" and path "/docs" give "b:/docs" plus "new".
				if (vendor.equals(CloudStorage.Vendor.AMAZON) && 
						bucketComboBox.getSelectedIndex() >= 0) {
					String bucket = (String) bucketComboBox.getSelectedItem();
					lastDir = bucket + ":" + lastDir;
					msg = new FileActionMessage(FileActionMessage.FileAction.MAKEDIR,
							lastDir, folder);
				} else {
					String directory;
					// Other vendors get the full path joined with one slash: "/docs" and "new"
					// give "/docs/new", and "/" gives "/new".
					if (lastDir.endsWith("/")) {
						directory = lastDir + folder;
					} else {
						directory = lastDir + "/" + folder;
					}
					msg = new FileActionMessage(FileActionMessage.FileAction.MAKEDIR, directory);
				}
			}
			showAnimation();
			if (msg != null) {
				requestQueue.get(vendor).add(msg);
			}
		}
	}
	
	private void bucketChanged() {
		// Runs only for Vendor.AMAZON, and not while updateBuckets refills the combo box, whose
		// addItem calls can select an item and fire this. Switching bucket lists the new bucket's
		// root, "bucket:/".
		if (vendor.equals(CloudStorage.Vendor.AMAZON) && isListenBucketUpdate) {
			showAnimation();
			String bucket = (String) bucketComboBox.getSelectedItem();
			String directory = bucket + ":/";
			FileActionMessage msg = new FileActionMessage(FileActionMessage.FileAction.LIST, directory);
			requestQueue.get(vendor).add(msg);
		}
	}

	private void selectButtonAction() {
		List<String> paths = new LinkedList<String>();
		Object[] selectedValues = fileList.getSelectedValues();
		// The checks run before the dialog hides, so a rejected selection leaves the dialog open
		// for another try.
		if (!multiSelect && selectedValues.length > 1) {
			JOptionPane.showMessageDialog(this, 
					"Multiple files selected. Only 1 file is allowed.",
					"Multiple Selection", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (directoryOnly) {
			for (Object o : selectedValues) {
				FileCheck fc = (FileCheck)o;
				if (!fc.isDirectory()) {
					JOptionPane.showMessageDialog(this, 
							"Only directories are allowed.",
							"Directory Only", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		}
		// Each path is encoded for the vendor: Vendor.AMAZON as "bucket:/path", Vendor.BOX as
		// "/path:id", and others as the plain path.
		if (selectedValues != null && selectedValues.length > 0) {
			for (Object o : selectedValues) {
				FileCheck fc = (FileCheck)o;
				String path = fc.getAbsolutePath();
				if (vendor.equals(CloudStorage.Vendor.AMAZON)) {
					String bucket = (String) bucketComboBox.getSelectedItem();
					paths.add(bucket + ":" + path);
				} else if (vendor.equals(CloudStorage.Vendor.BOX)) {
					paths.add(path + ":" + fc.id());
				} else {
					paths.add(path);
				}
			}
		} else if (pathTextField.getText() != null && pathTextField.getText().length() > 0) {
			if (vendor.equals(CloudStorage.Vendor.AMAZON)) {
				String bucket = (String) bucketComboBox.getSelectedItem();
				paths.add(bucket + ":" + pathTextField.getText());
			} else if (vendor.equals(CloudStorage.Vendor.BOX)) {
				FileCheck fc = userdata.getLastAccessedBoxFile();
				if (fc != null) {
					paths.add(fc.getAbsolutePath() + ":" + fc.id());
				}
			} else {
				paths.add(pathTextField.getText());
			}
		}
		// The dialog is hidden first, then the listener gets the index and the paths; null is
		// reserved for cancel below.
		setVisible(false);
		parent.remoteFilesSelected(parentButtonIndex, paths);
	}

	private void cancelButtonAction() {
		setVisible(false);
		// null, unlike the possibly empty list from Select, marks a cancel.
		parent.remoteFilesSelected(parentButtonIndex, null);
	}

	/**
	 * Sets up the reused dialog for one selection: the vendor icon and whether the path can be
	 * edited, the bucket row for Vendor.AMAZON, and the selection mode. It then shows the dialog
	 * and loads the last folder or the home folder.
	 */
	public void open(boolean directoryOnly, boolean multiSelect,
			RemoteFileBrowserListener parent, Vendor vendor) {

		waitingForBuckets = false;
		
		this.vendor = vendor;
		// Only Vendor.BOX makes the path field read-only, which matches the Enter handler that
		// ignores that vendor.
		if (vendor.equals(CloudStorage.Vendor.BOX)) {
			serverIconLabel.setIcon(new ImageIcon(getClass().getResource(
					"/ui/gui/graphics/icons/box_16.png")));
			pathTextField.setEditable(false);
		} else if (vendor.equals(CloudStorage.Vendor.DROPBOX)) {
			serverIconLabel.setIcon(new ImageIcon(getClass().getResource(
					"/ui/gui/graphics/icons/dropbox_16.png")));
			pathTextField.setEditable(true);
		} else if (vendor.equals(CloudStorage.Vendor.AMAZON)) {
			serverIconLabel.setIcon(new ImageIcon(getClass().getResource(
					"/ui/gui/graphics/icons/amazon_16.png")));
			pathTextField.setEditable(true);
		} else {
			serverIconLabel.setText("");
			pathTextField.setEditable(true);
		}

		if (vendor.equals(CloudStorage.Vendor.AMAZON)) {
			panel.add(bucketLabel);
			layout.putConstraint(north, bucketLabel, 2*vDist, south, serverLabel);
			layout.putConstraint(west, bucketLabel, panelMargin, west, panel);

			panel.add(bucketComboBox);
			layout.putConstraint(south, bucketComboBox, dist, south, bucketLabel);
			layout.putConstraint(west, bucketComboBox, dist, east, bucketLabel);
			
			// The path row moves below the bucket combo box so the two rows do not overlap.
			layout.putConstraint(north, pathLabel, 2*vDist, south, bucketComboBox);
			
			validate();
			// Set before the bucket request so that the refreshButtonAction at the end of open
			// skips listing. updateBuckets then loads the last path once a bucket can be selected.
			waitingForBuckets = true;
			getBuckets();
		} else {
			// Container.remove does nothing for a component that was never added, so this is fine
			// on every non-Amazon open.
			panel.remove(bucketLabel);
			panel.remove(bucketComboBox);
			layout.putConstraint(north, pathLabel, 2*vDist, south, serverLabel);
			validate();
		}

		serverLabel.setText(vendor.toString());
		this.parent = parent;
		this.directoryOnly = directoryOnly;
		this.multiSelect = multiSelect;

		// Set selection mode
		if (multiSelect) {
			fileList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		// Clear previous listing
		fileListModel.clear();
		pathTextField.setText("");
		setVisible(true);

		refreshButtonAction();
	}

	public void showAnimation() {
		animationIcon.setVisible(true);
	}

	public void hideAnimation() {
		animationIcon.setVisible(false);
		// Both scroll positions reset to the start, so each new listing is seen from its first
		// entry.
		JScrollBar verticalScrollBar = fileListScrollPane.getVerticalScrollBar();
		JScrollBar horizontalScrollBar = fileListScrollPane.getHorizontalScrollBar();

		// Scroll back to the start of the list.
		verticalScrollBar.setValue(verticalScrollBar.getMinimum());
		horizontalScrollBar.setValue(horizontalScrollBar.getMinimum());
	}

	/**
	 * Draws each FileCheck as its name, with a colour for its state and an icon chosen by
	 * directory flag or extension; other values keep the default rendering.
	 */
	public class FileListCellRenderer extends DefaultListCellRenderer {

		/**
		 * Auto-generated serialVersionUID
		 */
		static final long serialVersionUID = 1L;

		public FileListCellRenderer() {
		}

		@Override
		public Component getListCellRendererComponent(
				JList list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus) {

			// The superclass call sets the selection colours and returns this label, which is then
			// adjusted.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			if (value instanceof FileCheck) {
				FileCheck f = (FileCheck) value;

				String filename = f.getName();

				setText(filename);

				// Later checks override earlier ones, so a hidden link shows blue and an
				// unreadable hidden file shows gray.
				if (!f.canRead()) {
					setForeground(Color.RED);
				}
				if (f.isHidden()) {
					setForeground(Color.GRAY);
				}
				if (f.isLink()) {
					setForeground(Color.BLUE);
				}

				if (f.isDirectory()) {

					setIcon(fileTypeIcons.get("dir"));

				} else {

					/*
					 * Set icon to generic file icon. 
					 * If it is found in the icon map show the icon.
					 * If it's unknown then find the file type
					 */
					Icon fileIcon = fileTypeIcons.get("file");
					
					int dotPos = filename.lastIndexOf(".");
					
					// dotPos > 0 skips names without a dot and names whose only dot is the first
					// character, such as ".profile"; these keep the generic icon. For
					// "report.tar.gz" the extension is ".gz" and the prefix is "report.tar".
					if (dotPos > 0) {
						
						String extension = filename.substring(dotPos);
						filename = filename.substring(0, dotPos);
						
						if (fileTypeIcons.containsKey(extension)) {
							
							fileIcon = fileTypeIcons.get(extension);
							
						} else {
							// An unknown extension gets the platform icon of an empty temp file
							// with that suffix. The icon is then cached in fileTypeIcons, so each
							// extension is resolved once.
							JFileChooser chooser = new JFileChooser();
							// File.createTempFile rejects prefixes shorter than three characters,
							// so "a.txt" lands in the catch and keeps the generic icon. In that
							// case the extension is not cached and is tried again on each paint.
							try {
								File file = File.createTempFile(filename, extension);
								fileIcon = chooser.getIcon(file);
								file.delete();
								fileTypeIcons.put(extension, fileIcon);
							} catch (Exception ex) {
								// Just catch the exception and use default icon; do nothing
							}
						}
					}

					setIcon(fileIcon);
				}
			}
			return this;
		}
	}
	
	/**
	 * Lists a path on the current vendor. A leading slash is added, so "docs" becomes "/docs", and
	 * for Vendor.AMAZON with a bucket selected the bucket is prefixed, giving "b:/docs".
	 */
	private void getDirectoryContent (String directory) {
		
		// Check for leading slash
		if (!directory.trim().startsWith("/")) {
			directory = "/" + directory; 
		}
		showAnimation();
		if (vendor.equals(CloudStorage.Vendor.AMAZON) && 
				bucketComboBox.getSelectedIndex() >= 0) {
			String bucket = (String) bucketComboBox.getSelectedItem();
			directory = bucket + ":" + directory;
		}
		FileActionMessage msg = new FileActionMessage(FileActionMessage.FileAction.LIST, directory);
		requestQueue.get(vendor).add(msg);
	}

	/**
	 * Stores the Box folder before the reply arrives, so up, refresh and new folder act on it.
	 * isListUp sends LISTUP, which asks for the folder above it instead.
	 */
	private void getDirectoryContentBox(FileCheck directory, boolean isListUp) {
		userdata.setLastAccessedBoxFile(directory);
		showAnimation();
		FileActionMessage msg;
		if (isListUp) {
			msg = new FileActionMessage(FileActionMessage.FileAction.LISTUP, 
					directory.getAbsolutePath(), directory.id());
		} else {
			msg = new FileActionMessage(FileActionMessage.FileAction.LIST,
					directory.getAbsolutePath(), directory.id());
		}
		requestQueue.get(vendor).add(msg);
	}

	private void getBuckets() {
		if (vendor.equals(CloudStorage.Vendor.AMAZON)) {
			// Only Vendor.AMAZON has buckets; the request carries an empty path.
			FileActionMessage msg = new FileActionMessage(FileActionMessage.FileAction.LISTBUCKETS, "");
			requestQueue.get(vendor).add(msg);
		}
	}
	
	private void getHomeDirectoryContent() {
		// Vendor.AMAZON without a selected bucket has no root to list, so nothing is sent.
		if ((vendor.equals(CloudStorage.Vendor.AMAZON) && bucketComboBox.getSelectedIndex() < 0)) {
			return;
		}
		showAnimation();
		FileActionMessage msg;
		if (vendor.equals(CloudStorage.Vendor.BOX)) {
			// The Box root is a FileCheck at "/" with id 0, which becomes the last accessed Box
			// folder.
			FileCheck fc = new FileCheck("/", 0L);
			userdata.setLastAccessedBoxFile(fc);
			msg = new FileActionMessage(FileActionMessage.FileAction.LIST, "/", 0L);
		} else {
			String directory = "/";
			if (vendor.equals(CloudStorage.Vendor.AMAZON) && bucketComboBox.getSelectedIndex() >= 0) {
				String bucket = (String) bucketComboBox.getSelectedItem();
				directory = bucket + ":" + directory;
			}
			msg = new FileActionMessage(FileActionMessage.FileAction.LIST, directory);
		}
		requestQueue.get(vendor).add(msg);
	}
	
	
	/**
	 * Applies a reply whose first element is the listed path. The rest is either one String, shown
	 * as an error in the status bar, or FileCheck entries (possibly none) that replace
	 * sortedFilesMap and are shown through populateFiles. The caller's list loses its first
	 * element, and only a successful reply updates the vendor's remembered path.
	 */
	public synchronized void handleResponse(List<Object> response) {
		String path = (String) response.get(0);
		pathTextField.setText(path);
		response.remove(0);
		statusLabel.setText("");
		hideAnimation();
		if (response.size() == 1 && response.get(0) instanceof String) {
			String errorMessage = (String) response.get(0);
			statusLabel.setText(errorMessage);
		} else {
			userdata.setLastAccessedCloudPath(vendor, path);
			sortedFilesMap.clear();
			for (int i = 0; i < response.size(); i++) {
				FileCheck f = (FileCheck) response.get(i);
				sortedFilesMap.put(f.getName(), f);
			}
			populateFiles();
		}
	}
	
	/**
	 * Refreshes the bucket combo box only when the names differ: changed is set when a current
	 * item is missing from buckets or the counts differ. For example, items [a, b] against buckets
	 * [a, b] are unchanged, while [a] against [a, b] differs by count.
	 */
	public void updateBuckets(List<String> buckets) {
		List<String> oldbuckets = new LinkedList<String>();
		boolean changed = false;
		for (int i = 0; i < bucketComboBox.getItemCount(); i++) {
			String bucket = (String) bucketComboBox.getItemAt(i);
			if (!buckets.contains(bucket)) {
				changed = true;
				break;
			}
			oldbuckets.add(bucket);
		}
		if (buckets.size() != oldbuckets.size()) {
			changed = true;
		}
		// Unchanged and not waiting means there is nothing to do. While waiting, the first bucket
		// list still triggers a load even when the names are unchanged.
		if (!changed && !waitingForBuckets) {
			return;
		}
		if (changed) {
			// bucketChanged is muted during the refill, because adding to an empty JComboBox
			// selects its first item and would otherwise fire a LIST.
			isListenBucketUpdate = false;
			Object selectedItem = null;
			if (bucketComboBox.getSelectedIndex() >= 0) {
				selectedItem = bucketComboBox.getSelectedItem();
			}
			bucketComboBox.removeAllItems();
			for (String s : buckets) {
				bucketComboBox.addItem(s);
				// The previous selection is restored if that bucket still exists; otherwise the
				// combo box keeps the first item it selected itself.
				if (selectedItem != null && selectedItem.equals(s)) {
					bucketComboBox.setSelectedItem(s);
				}
			}
			isListenBucketUpdate = true;
		}
		// Clearing the flag before getLastAccessed lets later refreshes list paths again.
		if (waitingForBuckets) {
			waitingForBuckets = false;
			getLastAccessed();
		}
	}
	
	/**
	 * Tests one entry against the selected filter and the input text. A null entry never matches,
	 * and an unknown filter label matches nothing.
	 */
	private boolean filterMatches(FileCheck fc) {

		if (fc == null) {
			return false;
		}

		String selectedFilter = (String) filterComboBox.getSelectedItem();

		if (selectedFilter == null) {
			return true;
		} else if (selectedFilter.equals(FILTER_ALL_FILES_AND_DIRS)) {
			return true;
		} else if (selectedFilter.equals(FILTER_ONLY_FILES)) {
			return fc.isFile();
		} else if (selectedFilter.equals(FILTER_ONLY_DIRS)) {
			return fc.isDirectory();
		} else if (selectedFilter.equals(FILTER_EXTENSION)) {

			if (!fc.isFile()) {
				return false;
			}

			String filterExtension = filterInputField.getText().trim();

			// Empty extension text accepts every file. Otherwise a dot is added if missing, so
			// "txt" and ".txt" both match "notes.txt".
			if (filterExtension.length() == 0) {
				return fc.isFile();
			} else {
				if (!filterExtension.startsWith(".")) {
					filterExtension = "." + filterExtension;
				}
				
				if (ignoreCaseCheckbox.isSelected()) {
					return fc.getName().toLowerCase().endsWith(filterExtension.toLowerCase());
				} else {
					return fc.getName().endsWith(filterExtension);
				}
			} 
		} else if (selectedFilter.equals(FILTER_CONTAINS_FILE)) {

			if (!fc.isFile()) {
				return false;
			}

			String filename = filterInputField.getText().trim();

			// Empty search text matches every file, since every string contains the empty string.
			if (ignoreCaseCheckbox.isSelected()) {
				return fc.getName().toLowerCase().contains(filename.toLowerCase());
			} else {
				return fc.getName().contains(filename);
			}
		} else if (selectedFilter.equals(FILTER_CONTAINS_DIR)) {
			if (!fc.isDirectory()) {
				return false;
			}

			String filename = filterInputField.getText().trim();

			if (ignoreCaseCheckbox.isSelected()) {
				return fc.getName().toLowerCase().contains(filename.toLowerCase());
			} else {
				return fc.getName().contains(filename);
			}
		} else if (selectedFilter.equals(FILTER_CONTAINS_ALL)) {

			String filename = filterInputField.getText().trim();

			if (ignoreCaseCheckbox.isSelected()) {
				return fc.getName().toLowerCase().contains(filename.toLowerCase());
			} else {
				return fc.getName().contains(filename);
			}
		}

		return false;
	}

	private void populateFiles() {

		// Rebuilds the visible list from sortedFilesMap, so filtering never needs a new request;
		// names keeps the same name from being added twice.
		fileListModel.clear();
		Iterator it = sortedFilesMap.values().iterator();
		Set<String> names = new HashSet<String>();

		// On Windows, directories come first and then files, each group in name order. Elsewhere
		// everything is in plain String order, so "B" sorts before "a".
		if (Constants.isWindows) {

			List<FileCheck> winFiles = new LinkedList<FileCheck>(); // files, listed after the directories
			FileCheck fcheck;

			while (it.hasNext()) {
				fcheck = (FileCheck) it.next();

				if (fcheck.isDirectory()) {
					if (filterMatches(fcheck) && !names.contains(fcheck.getName())) {
						fileListModel.addElement(fcheck);
						names.add(fcheck.getName());
					}
				} else {
					winFiles.add(fcheck);
				}
			}

			// Process files at the end if there are files on windows.
			// Otherwise print nothing and return
			if (winFiles.isEmpty()) {
				return;
			}

			Iterator fileListIterator = winFiles.iterator();
			FileCheck f;

			while (fileListIterator.hasNext()) {

				f = (FileCheck) fileListIterator.next();
				if (filterMatches(f) && f != null && !names.contains(f.getName())) {
					fileListModel.addElement(f);
					names.add(f.getName());
				}
			}

		} else {
			while (it.hasNext()) {
				FileCheck fc = (FileCheck) it.next();
				// An entry that throws during matching is skipped, and the rebuild goes on.
				try {
					if (filterMatches(fc) && fc != null && !names.contains(fc.getName())) {
						fileListModel.addElement(fc);
						names.add(fc.getName());
					}
				} catch (Exception ex) {
					// Skip the file
				}
			}
		}
	}
}
