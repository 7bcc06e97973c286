/*
 * A Swing dialog that lets the user browse a remote host's directories and pick files or
 * directories, handing the chosen absolute paths back to a RemoteFileBrowserListener. open()
 * either reuses a matching connection from the ConnectionManager or asks it to connect to the
 * host, and as a network listener the dialog waits for a "Connected" status for that host and port
 * before it stores the communicator ID, shows itself and requests a first listing. Listing
 * requests go through GUIManager, and handleResponse stores each reply in a name-sorted map that
 * populateFiles re-filters into the visible list whenever the filter, hidden-files or ignore-case
 * controls change. Select, Cancel, closing the window and a cancelled connection all hide the
 * dialog, report to the listener and clear the active browser in GUIManager.
 */
package ui.gui;

import data.URL;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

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
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import network.ConnectionManager;
import network.NetworkListener;
import network.PLConnection;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.listeners.RemoteFileBrowserListener;

/**
 * This class is used to list the files and folders on a remote host. This is
 * similar to the JFileChooser which is used for listing local files and
 * directories.
 */
public class RemoteFileBrowser extends JDialog implements NetworkListener {
    static final long serialVersionUID = 1L;
    /**
     * Owner frame of the dialog; it holds this browser in its waiting list from construction until
     * foundConnection removes it.
     */
    private PipelineFrame mainFrame;
    private Userdata userdata;
    private GUIManager guiManager;
    
    // The ID of the remote communicator.
    private String commID;
    
    // The directory to list files and folders for.
    private String directory;
    
    // This is the index of the button which called on the RemoteFileBrowser.
    private int parentButtonIndex;
    
    // This is the RemoteFileBrowserListener which contains the handler function
    // for files selected in the RemoteFileBrowser.
    private RemoteFileBrowserListener parent;
    
    private JPanel panel;
    
    // This is the main layout of the panel (uses SpringLayout)
    private SpringLayout layout;
    
    // Default distance between components.
    private final int dist = 5;
    // Vertical distance between components.
    private int vDist = 8;
    // Larger vertical distance between components.
    private int lvDist = vDist + 2;
    // Margin between components and the panel border.
    private final int panelMargin = 15;
    
    /**
     * These match the edge names SpringLayout accepts in putConstraint, so they can be passed
     * straight to the layout calls in initLayout.
     */
    private final String west = "West";
    private final String east = "East";
    private final String north = "North";
    private final String south = "South";
    
    // "Server"
    private JLabel serverLabel;
    // Contains the server and port of this instance's target host.
    private JLabel serverValueLabel;
    // "Path"
    private JLabel pathLabel;
    // Shows file details and error messages at the bottom of the dialog.
    private JLabel statusLabel;
    // "Filter:"
    private JLabel filterLabel;
    // Filtering options combo box
    private JComboBox filterComboBox;
    // To type the filter extension or filename, if "Only files with this
    // extension" or "Only files/directories whose names contain:" is selected.
    private JTextField filterInputField;
    // To show hidden files.
    private JCheckBox hiddenFilesCheckbox;
    // To ignore case for the extension and name filters
    private JCheckBox ignoreCaseCheckbox;
    
    // This is displayed while a server request is in progress.
    private JLabel animationIcon;
    // This text field contains the currently displayed path.
    private JTextField pathTextField;
    private JList fileList;
    private JScrollPane fileListScrollPane;
    private DefaultListModel fileListModel;
    
    private JButton upButton, homeButton;
    private JButton selectButton, cancelButton;
    
    /**
     * Holds the whole unfiltered listing of the current directory, keyed by name, so the filter
     * controls can re-filter locally through populateFiles without another server request.
     */
    SortedMap<String, FileCheck> sortedFilesMap = new TreeMap<String, FileCheck>();
    
    /**
     * The combo box items are these exact strings, and filterChanged and filterMatches pick a
     * filter by comparing the selected item with these same constants using equals.
     */
    private final String FILTER_ALL_FILES_AND_DIRS = "All files and directories";
    private final String FILTER_ONLY_FILES = "Only files";
    private final String FILTER_ONLY_DIRS = "Only directories";
    private final String FILTER_EXTENSION = "Only files with extension:";
    private final String FILTER_CONTAINS_FILE = "Only files whose names contain:";
    private final String FILTER_CONTAINS_DIR = "Only directories whose names contain:";
    private final String FILTER_CONTAINS_ALL = "All files and directories whose names contain:";
    
    // Icons for the files displayed in the JList, keyed by file extension;
    // "dir" and "file" hold the default icons. Shared with Userdata.
    private Map<String, Icon> fileTypeIcons;
    
    /**
     * The browser joins the frame's waiting list and the network listeners before any host is
     * chosen; open() must be called afterwards, since it sets the parent listener that every
     * closing path reports to.
     */
    public RemoteFileBrowser() {
        super(PipelineFrame.getPipelineFrame());
        
        mainFrame = PipelineFrame.getPipelineFrame();
        mainFrame.addWaitingRFB(this);
        
        userdata = Userdata.getUserdata();
        guiManager = GUIManager.getGUIManager();
        
        guiManager.setRemoteBrowserListener(this);
        
        // The cell renderer adds icons for newly seen extensions to this map, so each extension is
        // looked up through the file chooser only once while it stays cached.
        fileTypeIcons = userdata.getKnownFileTypeIcons();
        
        register();
        
        // Components must exist before initLayout constrains them and before initListeners
        // attaches to them, so this order cannot change.
        initComponents();
        initLayout();
        initListeners();
        
        setLocationRelativeTo(mainFrame);
    }

    private void initComponents() {
        setTitle("LONI Pipeline - Remote file browser");
        setFocusable(false);
        
        panel = new JPanel();
        // The panel starts at 70% of the main frame's size; a 1000x800 frame gives a 700x560
        // panel.
        panel.setPreferredSize(new Dimension(mainFrame.getWidth() * 7 / 10,
                mainFrame.getHeight() * 7 / 10));
        layout = new SpringLayout();
        
        serverLabel = ComponentFactory.label("Server:");
        serverValueLabel = ComponentFactory.label("");
        
        pathLabel = ComponentFactory.label("Path:");
        pathTextField = ComponentFactory.textfield();
        // The unbounded maximum width lets the field stretch with the dialog, while its height
        // stays at the preferred height.
        pathTextField.setMaximumSize(new Dimension(Short.MAX_VALUE,
                pathTextField.getPreferredSize().height));
        animationIcon = ComponentFactory.label("");
        animationIcon.setIcon(new ImageIcon(
                getClass().getResource("/ui/gui/graphics/Loading.gif")));
        animationIcon.setVisible(false);
        
        upButton = new JButton(
                new ImageIcon(
                        getClass().getResource("/ui/gui/graphics/icons/up.gif")));
        upButton.setToolTipText("Up one level");
        homeButton = new JButton(
                new ImageIcon(
                        getClass().getResource("/ui/gui/graphics/icons/home.gif")));
        homeButton.setToolTipText("Home directory");
        
        selectButton = ComponentFactory.button("Select");
        cancelButton = ComponentFactory.button("Cancel");
        
        fileListModel = new DefaultListModel();
        fileList = new JList(fileListModel);
        // VERTICAL_WRAP fills each column top to bottom and then starts a new column; the resize
        // listener sets how many rows a column holds.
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
        
        // The input field and ignore-case box stay hidden until filterChanged sees a filter that
        // takes typed text; ignore case starts selected, so text filters are case-insensitive by
        // default.
        filterInputField = ComponentFactory.textfield(10);
        filterInputField.setVisible(false);
        
        hiddenFilesCheckbox = ComponentFactory.checkbox("Show hidden files");
        
        ignoreCaseCheckbox = ComponentFactory.checkbox("Ignore case");
        ignoreCaseCheckbox.setVisible(false);
        ignoreCaseCheckbox.setSelected(true);
        
        statusLabel = ComponentFactory.label("");
    }
    
    private void initLayout() {
        panel.setLayout(layout);
        
        // Add and position the serverLabel
        panel.add(serverLabel);
        // Every component is tied to the panel or to a neighbour by fixed gaps; SpringLayout
        // resolves references to components constrained later, such as the list, when the layout
        // is computed.
        layout.putConstraint(north, serverLabel, panelMargin, north, panel);
        layout.putConstraint(west, serverLabel, panelMargin, west, panel);
        
        // Add and position the serverValueLabel
        panel.add(serverValueLabel);
        layout.putConstraint(north, serverValueLabel, panelMargin, north, panel);
        layout.putConstraint(west, serverValueLabel, dist, east, serverLabel);
        
        // Add and position the animationIcon
        panel.add(animationIcon);
        layout.putConstraint(north, animationIcon, panelMargin, north, panel);
        layout.putConstraint(west, animationIcon, dist, east, serverValueLabel);
        
        // Add and position the pathLabel
        panel.add(pathLabel);
        // The path row starts 16 pixels (twice vDist) below the server row.
        layout.putConstraint(north, pathLabel, vDist * 2, south, serverLabel);
        layout.putConstraint(west, pathLabel, panelMargin, west, panel);
        
        // Add and position the pathTextField
        panel.add(pathTextField);
        layout.putConstraint(north, pathTextField, 0, north, pathLabel);
        // The path field's east edge is kept 15 pixels inside the panel's east edge, and its west
        // edge lines up with the file list, which sits 7 pixels right of the up button.
        layout.getConstraints(pathTextField).setConstraint(east,
                Spring.sum(Spring.constant(-panelMargin),
                        layout.getConstraint(east, panel)));
        layout.putConstraint(west, pathTextField, 0, west, fileListScrollPane);
        
        // Add and position the upButton
        panel.add(upButton);
        // The up and home buttons stack down the left side beside the list, 8 pixels apart.
        layout.putConstraint(north, upButton, vDist, south, pathLabel);
        layout.putConstraint(west, upButton, panelMargin, west, panel);
        
        // Add and position the homeButton
        panel.add(homeButton);
        layout.putConstraint(north, homeButton, vDist, south, upButton);
        layout.putConstraint(west, homeButton, 0, west, upButton);
        
        // Add and position the selectButton
        panel.add(selectButton);
        // Select sits in the bottom-right corner and Cancel 5 pixels to its left; both bottoms are
        // 15 pixels above the panel's bottom.
        layout.putConstraint(south, selectButton, -panelMargin, south, panel);
        layout.putConstraint(east, selectButton, 0, east, pathTextField);
        
        // Add and position cancelButton
        panel.add(cancelButton);
        layout.putConstraint(south, cancelButton, -panelMargin, south, panel);
        layout.putConstraint(east, cancelButton, -dist, west, selectButton);
        
        // Add and position hiddenFilesCheckbox
        panel.add(hiddenFilesCheckbox);
        // The hidden-files checkbox shares the buttons' top edge and starts at the list's left
        // edge, so it sits on the button row.
        layout.putConstraint(north, hiddenFilesCheckbox, 0, north, cancelButton);
        layout.putConstraint(west, hiddenFilesCheckbox, 0, west, fileListScrollPane);
        
        // Add and position statusLabel
        panel.add(statusLabel);
        // The status line hugs the panel's bottom, 2 pixels up, below the button row.
        layout.putConstraint(south, statusLabel, -2, south, panel);
        layout.putConstraint(west, statusLabel, panelMargin, west, panel);
        
        // Add and position filterLabel
        panel.add(filterLabel);
        // The filter label's bottom is 4 pixels above the buttons; the combo box, input field and
        // ignore-case box each put their bottom 4 pixels below the label's bottom, so they share
        // one row.
        layout.putConstraint(south, filterLabel, -vDist/2, north, cancelButton);
        layout.putConstraint(west, filterLabel, panelMargin, west, panel);
        
        // Add and position filterComboBox
        panel.add(filterComboBox);
        layout.putConstraint(south, filterComboBox, vDist/2, south, filterLabel);
        layout.putConstraint(west, filterComboBox, dist, east, filterLabel);
        
        // Add and position filterInputField
        panel.add(filterInputField);
        layout.putConstraint(south, filterInputField, vDist/2, south, filterLabel);
        layout.putConstraint(west, filterInputField, dist, east, filterComboBox);
        
        // Add and position ignoreCaseCheckbox
        panel.add(ignoreCaseCheckbox);
        layout.putConstraint(south, ignoreCaseCheckbox, vDist/2, south, filterLabel);
        layout.putConstraint(west, ignoreCaseCheckbox, dist, east, filterInputField);
        
        // Add and position the fileListScrollPane
        panel.add(fileListScrollPane);
        // The list fills the space from the up button's top down to 8 pixels above the filter
        // combo box, and its right edge stops 2 pixels inside the path field's right edge.
        layout.getConstraints(fileListScrollPane).setConstraint(south,
                Spring.sum(Spring.constant(-vDist), layout.getConstraint(north, filterComboBox)));
        layout.putConstraint(north, fileListScrollPane, 0, north, upButton);
        layout.getConstraints(fileListScrollPane).setConstraint(east,
                Spring.sum(Spring.constant(-2), layout.getConstraint(east, pathTextField)));
        layout.putConstraint(west, fileListScrollPane, 7, east, upButton);
        
        // pack sizes the dialog to the panel's preferred size set in initComponents.
        getContentPane().add(panel);
        validate();
        pack();
    }
    
    private void initListeners() {
        // Closing the window takes the same path as Cancel, so the listener gets a null result
        // rather than no callback at all.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancelButtonAction();
            }
        });
        
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                Dimension size = RemoteFileBrowser.this.getSize();
                // Rows per column follow the window height at about 20 pixels per row after 150
                // pixels of other controls; a 600-pixel-high dialog gives (600 - 150) / 20 = 22
                // rows.
                fileList.setVisibleRowCount((size.height - 150) / 20);
            }
        });
        
        pathTextField.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
                
            }

            public void keyPressed(KeyEvent e) {
                // Enter requests a listing for whatever path is typed; the field is then rewritten
                // with the path the reply carries.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    getDirectoryContent(pathTextField.getText());
                }
            }

            public void keyReleased(KeyEvent e) {
                
            }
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
            public void keyTyped(KeyEvent e) {
                
            }

            public void keyPressed(KeyEvent e) {
                char key = e.getKeyChar();
                int keyCode = e.getKeyCode();
                // Key code 8 is Backspace, which goes up one directory like the up button.
                if (keyCode == 8) { // Backspace
                    upButtonAction();
                } else if (keyCode == KeyEvent.VK_ENTER) {
                    fileListDoubleClickAction();
                } else if (key > 0) {
                    // Select the next entry whose name starts with the typed character
                    boolean found = false, notfound = false;
                    int selectedIndex = fileList.getSelectedIndex();
                    // The scan starts just after the selection; if nothing matches and the
                    // selection index is above 0, it resets to -1 and scans once from the top.
                    // With apple, bin, boot and cat and bin selected, typing b selects boot, and
                    // typing b again wraps around to bin.
                    while (!found && !notfound) {
                        for (int i = selectedIndex+1; i < fileListModel.size(); i++) {
                            FileCheck f =
                                (FileCheck) fileListModel.get(i);
                            if (f.getName().
                                    toLowerCase().
                                    startsWith(String.valueOf(key).toLowerCase())) {
                                fileList.setSelectedIndex(i);
                                found = true;
                                break;
                            }
                        }
                        if (selectedIndex > 0) {
                            selectedIndex = -1;
                        } else {
                            notfound = true;
                        }
                    }
                    if (!found && selectedIndex > 0) {
                        for (int i = selectedIndex+1; i < fileListModel.size(); i++) {
                            FileCheck f =
                                (FileCheck) fileListModel.get(i);
                            if (f.getName().
                                    toLowerCase().
                                    startsWith(String.valueOf(key).toLowerCase())) {
                                fileList.setSelectedIndex(i);
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }

            public void keyReleased(KeyEvent e) {
                
            }
            
        });
        
        fileList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // The status line is built from the selected entry's flags, size and modification
                // time; nothing changes when the selection is cleared.
                StringBuilder sb = new StringBuilder();
                FileCheck fcheck =
                        (FileCheck) fileList.getSelectedValue();
                if (fcheck != null) {
                    if (!fcheck.canRead())
                        sb.append("[No permission] ");
                    if (fcheck.isHidden())
                        sb.append("[Hidden file] ");
                    sb.append("Size: ").append(fcheck.length())
                            .append(" bytes   ");
                    Date date = new Date(fcheck.lastModified());
                    // The pattern prints the year, the abbreviated month name, the day and a
                    // 24-hour time.
                    SimpleDateFormat dateFormat =
                            new SimpleDateFormat("yyyy MMM d, HH:mm");
                    sb.append("Last Modified: ").append(dateFormat.format(date));
                    setStatusText(sb.toString());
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
                // The item listener fires for both the deselected and the newly selected item, so
                // acting only on SELECTED runs the filter update once per change.
                if (ItemEvent.SELECTED == ie.getStateChange()) {
                    filterChanged();
                }
            }
        });
        
        filterInputField.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent ke) {}
            
            public void keyPressed(KeyEvent ke) {}
            
            public void keyReleased(KeyEvent ke) {
                // Using key release means the field already holds the typed character, so each
                // keystroke re-filters the cached listing at once.
                populateFiles();
            }
        });
        
        hiddenFilesCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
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
        // Only the four filters that take typed text show the input field and the ignore-case box;
        // the others hide them before the list is refreshed.
        if (selectedFilter != null &&
                (selectedFilter.equals(FILTER_EXTENSION) ||
                selectedFilter.equals(FILTER_CONTAINS_DIR) ||
                selectedFilter.equals(FILTER_CONTAINS_FILE) ||
                selectedFilter.equals(FILTER_CONTAINS_ALL))) {
            filterInputField.setVisible(true);
            ignoreCaseCheckbox.setVisible(true);
        } else {
            filterInputField.setVisible(false);
            ignoreCaseCheckbox.setVisible(false);
        }
        populateFiles();
    }
    
    /**
     * A directory is opened in place; a file ends the dialog exactly as Select does, returning
     * every selected entry, not only the clicked one.
     */
    private void fileListDoubleClickAction() {
        FileCheck f = (FileCheck) fileList.getSelectedValue();
        if (f != null) {
            if (f.isDirectory()) {
                getDirectoryContent(f.getAbsolutePath());
            } else {
                selectButtonAction();
            }
        }
    }
    
    /**
     * The path is rebuilt without its last segment: "/home/user/dir" splits into "", "home",
     * "user", "dir" and becomes "/home/user/". For "/" the split yields no parts, so nothing
     * happens.
     */
    private void upButtonAction() {
        String currentPath = pathTextField.getText();
        String[] pathParts = currentPath.split("/");
        if (pathParts.length > 0) {
            currentPath = "";
            for (int i = 0; i < pathParts.length-1; i++) {
                currentPath += (pathParts[i] + "/");
            }
            pathTextField.setText(currentPath);
            getDirectoryContent(currentPath);
        }
    }
    
    private void homeButtonAction() {
        getHomeDirectoryContent();
    }
    
    /**
     * Selected entries give their absolute paths; with nothing selected the path field's text is
     * returned, so the current directory itself can be chosen, and an empty field gives an empty
     * list.
     */
    private void selectButtonAction() {
        List<String> paths = new LinkedList<String>();
        Object[] selectedValues = fileList.getSelectedValues();
        if (selectedValues != null && selectedValues.length > 0) {
            for (Object o : selectedValues) {
                paths.add(((FileCheck) o).getAbsolutePath());
            }
        } else if (pathTextField.getText() != null &&
                pathTextField.getText().length() > 0) {
            paths.add(pathTextField.getText());
        }
        // The browser stops listening before it hides and reports, and then GUIManager no longer
        // treats it as the active browser.
        unregister();
        setVisible(false);
        parent.remoteFilesSelected(parentButtonIndex, paths);
        guiManager.setActiveRemoteFileBrowser(null);
    }
    
    private void cancelButtonAction() {
        setVisible(false);
        // A null path list tells the listener the dialog ended without a choice.
        parent.remoteFilesSelected(parentButtonIndex, null);
        unregister();
        guiManager.setActiveRemoteFileBrowser(null);
    }
    
    /**
     * Opens a RemoteFileBrowser targeted to a server address.
     * 
     * @param index
     *            Usually this is the index of the button which calls the
     *            RemoteFileBrowser. This index is sent back to the
     *            RemoteFileBrowserListener, so that it can know from where the
     *            RemoteFileBrowser was called and the selected paths can be
     *            used accordingly.
     * @param serverAddress
     *            host name, optionally followed by ":port"
     * @param parent
     *            receives the selected paths
     */
    public void open(int index, String serverAddress,
            RemoteFileBrowserListener parent) {
        // The index is stored before the shared open path, so it is sent back to the listener
        // unchanged whichever way the dialog closes.
        this.parentButtonIndex = index;
        open(serverAddress, parent);
    }
    
    /**
     * Opens the RemoteFileBrowser for the server address specified as string.
     * 
     * @param serverAddress
     *            host name, optionally followed by ":port"
     * @param parent
     *            receives the selected paths
     */
    public void open(String serverAddress, RemoteFileBrowserListener parent) {
        this.parent = parent;
        serverValueLabel.setText(serverAddress);
        // Clearing the ID keeps a communicator from an earlier host from being used until this
        // host's connection is found.
        commID = null;
        guiManager.setActiveRemoteFileBrowser(this);
        // Reuse an existing connection to this host, if any.
        for (PLConnection plc : ConnectionManager.getConnectionManager()
                .getListOfConnections()) {
            // The match is an exact string comparison with the address as given, so the same host
            // written another way is not reused and a new connection is requested instead.
            if (plc.getHostAndPort().equals(serverAddress)) {
                commID = plc.communicatorID;
                foundConnection();
                return;
            }
        }
        
        // If we got this far, we should try connecting to this host ourselves.
        String[] hostnameAndPort = serverAddress.split(":");
        if (hostnameAndPort.length > 0) {
            String hostname = hostnameAndPort[0];
            int port = URL.DEFAULT_PORT;
            if (hostnameAndPort.length == 2) {
                port = Integer.parseInt(hostnameAndPort[1]);
            }
            
            List<PLConnection> server = new LinkedList<PLConnection>();
            // Only the host and port are given for the new connection; nothing is shown here,
            // since the dialog appears only when netConnectionStatus reports this host as
            // connected.
            server.add(new PLConnection(hostname, port, null, null, null));
            
            ConnectionManager.getConnectionManager()
                    .getConnections(server, null);
        }
    }
    
    public void showAnimation() {
        animationIcon.setVisible(true);
    }
    
    /**
     * Each new listing also scrolls the list back to its top-left corner, so a short directory is
     * not shown from a stale scroll position.
     */
    public void hideAnimation() {
        animationIcon.setVisible(false);
        JScrollBar verticalScrollBar = fileListScrollPane.getVerticalScrollBar();
        JScrollBar horizontalScrollBar = fileListScrollPane.getHorizontalScrollBar();
        verticalScrollBar.setValue(verticalScrollBar.getMinimum());
        horizontalScrollBar.setValue(horizontalScrollBar.getMinimum());
    }
    
    /**
     * Renders each FileCheck by name, coloured by its flags and given an icon by kind: "dir" for
     * directories, the cached or system icon for a file's extension, or "file" as the fallback.
     */
    public class FileListCellRenderer extends DefaultListCellRenderer {
        static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass call sets the selection colours and focus border; the text is then
            // replaced with the bare file name.
            super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
            if (value instanceof FileCheck) {
                FileCheck f = (FileCheck) value;
                String filename = f.getName();
                setText(filename);
                // Later checks override earlier colours, so a link is blue even when hidden or
                // unreadable, and a hidden unreadable entry is grey.
                if(!f.canRead()) {
                    setForeground(Color.RED);
                }
                if (f.isHidden()) {
                    setForeground(Color.GRAY);
                }
                if (f.isLink()) {
                    setForeground(Color.BLUE);
                }
                if(f.isDirectory()){
                    setIcon(fileTypeIcons.get("dir"));
                } else {
                    Icon fileIcon = fileTypeIcons.get("file");
                    // The extension keeps its dot: "report.tar.gz" gives ".gz" with "report.tar"
                    // left as the temp-file prefix, while ".profile" has its dot at 0 and keeps
                    // the plain "file" icon.
                    int dotPos = filename.lastIndexOf(".");
                    if (dotPos > 0) {
                        String extension = filename.substring(dotPos);
                        filename = filename.substring(0, dotPos);
                        if (fileTypeIcons.containsKey(extension)){
                            fileIcon = fileTypeIcons.get(extension);
                        } else {
                            // Get the system icon for this extension from a temporary file
                            JFileChooser chooser = new JFileChooser();
                            try {
                                // A throwaway local file with the same extension lets JFileChooser
                                // supply the platform's icon for that type; createTempFile rejects
                                // prefixes shorter than three characters, so a name like "a.txt"
                                // keeps the default icon and, with nothing cached, is tried again
                                // on each paint.
                                File file = File.createTempFile(filename, extension);
                                fileIcon = chooser.getIcon(file);
                                file.delete();
                                
                                // Caching by extension means later entries of this type skip the
                                // temp-file lookup.
                                fileTypeIcons.put(extension, fileIcon);
                            } catch (Exception ex) {
                            }
                        }
                    }
                    setIcon(fileIcon);
                }
            }
            return this;
        }
        
    }
    
    // Register listeners
    private void register() {        
        ConnectionManager.getConnectionManager().addNetworkListener(this);
    }
    
    // Unregister listeners
    public void unregister() {
        ConnectionManager.getConnectionManager().removeNetworkListener(this);
    }

    /**
     * Sets a directory. This value will be used as the first directory listed
     * once the connection to the server is available.
     * 
     * @param directory
     *            the remote directory to list first
     */
    public void setDirectory(String directory) {
        // foundConnection lists this directory first, ahead of the session's last accessed path
        // and the home directory.
        this.directory = directory;
    }
    
    private void foundConnection() {
        setVisible(true);
        setAlwaysOnTop(true);
        // The dialog is shown and kept above the main frame once a connection exists; it then
        // leaves the frame's waiting list.
        mainFrame.removeWaitingRFB(this);
        String lastPath = userdata.getLastAccessedRemotePath();
        if (directory != null) {
            // Get the directory contents for the directory set in this 
            // instance.
            getDirectoryContent(directory);
        } else if (lastPath != null) {
            // Get the directory contents for the last accessed remote path
            // from this session.
            getDirectoryContent(lastPath);
        } else {
            // We don't really know which directory to display first.
            // Get the home directory instead.
            getHomeDirectoryContent();
        }
    }
    
    /**
     * Called if the connection is cancelled for the server displayed in this
     * remote file browser.
     */
    public void cancelledConnection() {
        // Reports a null selection to the listener, the same result as Cancel, and stops this
        // browser listening for network events.
        setVisible(false);
        parent.remoteFilesSelected(parentButtonIndex, null);
        unregister();
        guiManager.setActiveRemoteFileBrowser(null);
    }

    // Request directory contents
    private void getDirectoryContent(String directory) {
        // The single argument is the path to list; the reply is expected in handleResponse with
        // the path the server reports as the first element.
        List<Object> arguments = new LinkedList<Object>();
        arguments.add(directory);
        guiManager.queryRemoteBrowser(commID, "serverDir", arguments);
        showAnimation();
    }
    
    private void getHomeDirectoryContent() {
        // No argument is sent, so the remote side chooses the home directory and the reply's first
        // element carries its path.
        guiManager.queryRemoteBrowser(commID, "serverDirHome", null);
        showAnimation();
    }
    
    /**
     * The reply's first element is the listed path; the rest is either one String error message or
     * the FileCheck entries of that directory.
     */
    public void handleResponse(String command, List<Object> response) {
        pathTextField.setText(
                        (String) response.get(0));
        userdata.setLastAccessedRemotePath(pathTextField.getText());
        // The path element is removed from the caller's list, so the checks below see only the
        // entries or the error.
        response.remove(0);
        setStatusText("");
        hideAnimation();
        // A single String left over is read as an error: the list empties and the message is shown
        // in red, while the path field still shows the requested path.
        if (response.size() == 1 && response.get(0) instanceof String) {
            fileListModel.clear();
            sortedFilesMap.clear();
            String errorMessage = (String) response.get(0);
            setStatusText(errorMessage, true);
        } else {
            sortedFilesMap.clear();
            for (int i = 0; i < response.size(); i++){
                FileCheck f = (FileCheck) response.get(i);
                // Entries are keyed by name, so a repeated name keeps only the last one, and
                // String order is case-sensitive: "Zeta" sorts before "alpha".
                sortedFilesMap.put(f.getName(), f);
            }
            populateFiles();
        }
    }
    
    /**
     * Decides whether one entry is shown, combining the hidden-files checkbox with the selected
     * filter; unknown filter strings reject every entry.
     */
    private boolean filterMatches(FileCheck fc) {
        if (fc == null) return false;
        
        String selectedFilter = (String) filterComboBox.getSelectedItem();
        // With no filter selected everything passes, even hidden entries, since this return comes
        // before the hidden check.
        if (selectedFilter == null) return true;

        if (!hiddenFilesCheckbox.isSelected() && fc.isHidden()) return false;

        if (selectedFilter.equals(FILTER_ALL_FILES_AND_DIRS)) {
            return true;
        } else if (selectedFilter.equals(FILTER_ONLY_FILES)) {
            return fc.isFile();
        } else if (selectedFilter.equals(FILTER_ONLY_DIRS)) {
            return fc.isDirectory();
        } else if (selectedFilter.equals(FILTER_EXTENSION)) {
            // An empty extension shows all files. "txt" and ".txt" are treated the same. Only
            // files pass, so a directory named "x.txt" does not.
            if (!fc.isFile()) return false;
            // The extension text is trimmed and a dot is added when missing, so "txt" and " .txt "
            // both match "notes.txt", and with ignore case also "NOTES.TXT".
            String filterExtension = filterInputField.getText().trim();
            if (filterExtension.length() == 0) {
                return fc.isFile();
            }
            if (!filterExtension.startsWith(".")){
                filterExtension = "." + filterExtension;
            }
            if (ignoreCaseCheckbox.isSelected()) {
                return fc.getName().toLowerCase().endsWith(
                        filterExtension.toLowerCase());
            } else {
                return fc.getName().endsWith(filterExtension);
            }
        } else if (selectedFilter.equals(FILTER_CONTAINS_FILE)) {
            if (!fc.isFile()) return false;
            // The typed text is trimmed; empty text is contained in every name, so all files pass.
            String filename = filterInputField.getText().trim();
            if (ignoreCaseCheckbox.isSelected()) {
                return fc.getName().
                        toLowerCase().
                        contains(filename.toLowerCase());
            } else {
                return fc.getName().contains(filename);
            }
        } else if (selectedFilter.equals(FILTER_CONTAINS_DIR)) {
            if (!fc.isDirectory()) return false;
            // Like the file case but for directories only; empty text passes every directory.
            String filename = filterInputField.getText().trim();
            if (ignoreCaseCheckbox.isSelected()) {
                return fc.getName().
                        toLowerCase().
                        contains(filename.toLowerCase());
            } else {
                return fc.getName().contains(filename);
            }
        } else if (selectedFilter.equals(FILTER_CONTAINS_ALL)) {
            // This filter ignores the file or directory kind, so only the name test and the hidden
            // check apply.
            String filename = filterInputField.getText().trim();
            if (ignoreCaseCheckbox.isSelected()) {
                return fc.getName().
                        toLowerCase().
                        contains(filename.toLowerCase());
            } else {
                return fc.getName().contains(filename);
            }
        }
        
        return false;
    }
    
    /**
     * Rebuilds the visible list from the cached listing, applying filterMatches to each entry; on
     * Windows directories come first, elsewhere files and directories are mixed in name order.
     */
    private void populateFiles() {
        fileListModel.clear();
        Iterator it = sortedFilesMap.values().iterator();
        if (!Constants.isWindows) {
            boolean repeat = false;
            FileCheck oldFc = null;
            // If filterMatches throws, the same entry is offered again on the next pass instead of
            // advancing the iterator.
            while (it.hasNext() || repeat) {
                FileCheck fc = null;
                if (repeat) fc = oldFc;
                else fc = (FileCheck) it.next();

                try {
                    if (filterMatches(fc)) fileListModel.addElement(fc);
                    repeat = false;
                } catch (Exception ex) {
                    // Retry the same entry on the next pass.
                    repeat = true;
                    oldFc = fc;
                }
            }
        } else {
            // On Windows, list the directories first, then the files.
            List<FileCheck> winFiles = new LinkedList<FileCheck>();
            while (it.hasNext()) {
                FileCheck fcheck = (FileCheck) it.next();
                if (fcheck.isDirectory()) {
                    if (filterMatches(fcheck)) {
                        fileListModel.addElement(fcheck);
                    }
                } else {
                    winFiles.add(fcheck);
                }
            }
            if (!winFiles.isEmpty()) {
                for (FileCheck f : winFiles) {
                    if (filterMatches(f)) fileListModel.addElement(f);
                }
            }
        }
        
    }
    
    private void setStatusText(String text) {
        setStatusText(text, false);
    }
    
    /**
     * Errors are shown in red and ordinary text in black, so the colour must be set on every
     * update to clear a previous error.
     */
    private void setStatusText(String text, boolean error) {
        if (error) {
            statusLabel.setForeground(Color.RED);
        } else {
            statusLabel.setForeground(Color.BLACK);
        }
        statusLabel.setText(text);
    }

    /**
     * Only "Connected" to the server this browser was opened for is acted on. The communicator ID
     * saved here is used by every later directory request.
     */
    public void netConnectionStatus(ConnectionStatus status) {
        // the host and port as open() reads them from the server address
        String[] hostnameAndPort = serverValueLabel.getText().split(":");
        // The host and port are parsed from the shown address exactly as open() parses it, so a
        // status is compared with the same values that were used to connect.
        int port = hostnameAndPort.length == 2 ? Integer.parseInt(hostnameAndPort[1]) : URL.DEFAULT_PORT;
        // Statuses for other hosts, other ports or other states are ignored; a match stores the
        // communicator ID used by every later listing request and shows the dialog.
        if (status.getCurrentStatus().equals("Connected") && hostnameAndPort.length > 0
                && hostnameAndPort[0].equals(status.getAddress()) && status.getPort() == port) {
            commID = status.getCommunicatorID();
            foundConnection();
        }
    }
    
    /**
     * The browser reacts only to connection status; every other network event is ignored.
     */
    public void netTransferProgress(FileTransferProgress transferProgress) {}
    public void netOpFailed(ProblemReply prob) {}
    public void netFileCheckResponse(FileCheck fileCheck) {}
    public void netConnectionsList(List<CommunicatorInfo> connections) {}
    public void netFoundConnection(String commID, CommunicatorInfo commInfo) {}
    public void netDirListing(DirListing dirListing) {}

}
