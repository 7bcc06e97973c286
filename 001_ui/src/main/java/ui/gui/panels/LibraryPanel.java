/*
 * Shows one module library database, personal or server, as a Swing panel with a search field, a
 * status label, an optional server filter and a scroll pane that holds either a category tree or a
 * flat result list. With an empty search, populateData queries the HSQLDB database directly and
 * builds the tree grouped by server, module type and package. With search text, populateList
 * starts a SearchWorker whose background queries fill the list and whose done step sets the server
 * filter and the status text. Both paths guard database access with the semaphore Datastore keeps
 * for that database path. Tree and list rows hold ModuleSQLReference objects, which drag gestures
 * wrap in a ModuleTransferable, and the personal library panel also takes dropped pipe files and
 * copies them into the library folder.
 */
package ui.gui.panels;

import data.Datastore;
import data.PreferencesConstants;
import data.filters.PipelineFileFilter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import pipeline.Constants;
import pipeline.Preferences;

import ui.gui.APTextField;
import ui.gui.ComponentFactory;
import ui.gui.FontManager;
import ui.gui.PipelineFrame;
import ui.gui.dialogs.ConnectionsDialog;
import ui.gui.dnd.ModuleTransferable;
import ui.gui.javazui.ImageManager;
import ui.gui.listeners.LibraryPanelListener;
import ui.gui.util.ModuleSQLReference;

import util.NativeCalls;

/**
 * The panel containing modules.
 */

public class LibraryPanel extends JPanel {

    public LibraryPanel(String database) {
        // Only the two library paths known to Datastore are allowed, because isServerLibrary, the
        // drop target and every JDBC URL below are derived from this string.
        if(database == null || !(database.equals(Datastore.DB_PATH_PERSONALLIB)
                || database.equals(Datastore.DB_PATH_SERVERLIB))) {
            throw new IllegalArgumentException(
                    "A valid database name needs to be supplied");
        }
        this.database = database;
        libraryReloaded = false;
        servers = new LinkedList<String>();
        treeIsVisible = true;
        // The order matters: initComponents creates every widget that initLayout, initListeners
        // and initDnD then use. The tree stays empty until populateData runs through refreshTree
        // or setSearchString.
        initComponents();
        initLayout();
        initListeners();
        initDnD();
    }
    /**
     * Registers one listener on each focusable part, so a key handler outside the panel keeps
     * working whichever part holds the focus, and whether the tree or the list is showing.
     */
    public void addKeyListenerToComponents(KeyListener listener) {
        searchTextField.addKeyListener(listener);
        statsLabel.addKeyListener(listener);
        tree.addKeyListener(listener);
        libraryScrollPane.addKeyListener(listener);
        list.addKeyListener(listener);
    }

    /**
     * Counts only the modules added while the tree was last built. SearchWorker.done uses it as
     * the total in "N of total".
     */
    public int getModuleCount() {
        return totalNumberOfModules;
    }

    public String getSearchString() {
        return searchTextField.getText();
    }

    /**
     * Setting the text does not fire the key listener, so the view is refreshed here by hand.
     * Empty text rebuilds the tree, and any other text starts a new search that also rebuilds the
     * server filter.
     */
    public void setSearchString(String s) {
        searchTextField.setText(s);
        populateData(false);
    }

    public boolean isServerLibrary() {
        if (database.equals(Datastore.DB_PATH_SERVERLIB)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the widgets and their renderers and tooltips. No widget is added to the panel here;
     * initLayout and updateServerFilter do that.
     */
    private void initComponents() {
        ImageManager imgMgr = ImageManager.getInstance();
        moduleGroupIcon = new ImageIcon(imgMgr.getImage("ui/gui/graphics/ModuleGroupTreeNode.png"));
        dataModuleIcon = new ImageIcon(imgMgr.getImage("ui/gui/graphics/DataModuleTreeNode.png"));
        concreteModuleIcon = new ImageIcon(imgMgr.getImage("ui/gui/graphics/ConcreteModuleTreeNode.png"));

        searchTextField = ComponentFactory.tooltipTextfield("Search");
        // These are look-and-feel client properties that ask for a search-styled field with a
        // cancel button. When the cancel action fires, populateData decides between tree and list
        // from whatever text the field then holds.
        searchTextField.putClientProperty("JTextField.variant", "search");
        searchTextField.putClientProperty("JTextField.Search.CancelAction",
                new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                populateData(false);
            }
        });
        searchTextField.setMaximumSize(new Dimension(Short.MAX_VALUE,
                searchTextField.getPreferredSize().height));
        // The field stays disabled until populateData finds at least one module, so an empty
        // library can't be searched.
        searchTextField.setEnabled(false);

        statsLabel = ComponentFactory.label("Search");
        Font font = FontManager.getInstance().getFont("Helvetica", Font.PLAIN, 12);
        statsLabel.setFont(font);
        statsLabel.setHorizontalAlignment(SwingConstants.CENTER);
        statsLabel.setFocusable(false);

        serverLabel = ComponentFactory.label("Server");
        serverLabel.setFont(font);
        serverComboBox = ComponentFactory.combobox();
        // The server label and combo box start hidden and outside the layout. updateServerFilter
        // adds them only when search results span more than one server.
        serverLabel.setVisible(false);
        serverComboBox.setVisible(false);

        // An empty string means no server filter. The combo box listener sets it to the chosen
        // server name, and done() compares it case-insensitively.
        filteredServer = "";

        if (isServerLibrary()) {
            treeRoot = new DefaultMutableTreeNode("Server Library");
        } else {
            treeRoot = new DefaultMutableTreeNode("Personal Library");
        }
        treeModel = new DefaultTreeModel(treeRoot);
        tree = new JTree(treeModel) {

            static final long serialVersionUID = 1L;

            // Gives tooltips only on leaf rows that hold a module reference. Category nodes hold
            // plain strings, so they return null and show no tooltip.
            @Override
            public String getToolTipText(MouseEvent e) {
                Point pos = e.getPoint();
                TreePath treePath = tree.getPathForLocation(pos.x, pos.y);
                if (treePath != null) {
                    DefaultMutableTreeNode treeNode
                            = (DefaultMutableTreeNode) treePath.
                            getLastPathComponent();
                    if (treeNode.isLeaf()) {
                        Object nodeObject = treeNode.getUserObject();
                        if (nodeObject instanceof ModuleSQLReference) {
                            return ((ModuleSQLReference) nodeObject).getToolTip();
                        }
                    }
                }
                return null;
            }
        };
        tree.setCellRenderer(new ModuleTreeCellRenderer());
        tree.getSelectionModel().setSelectionMode
                (TreeSelectionModel.SINGLE_TREE_SELECTION);
        ToolTipManager.sharedInstance().registerComponent(tree);
        // The shared ToolTipManager is global, so this 50-second dismiss delay applies to every
        // component in the application, not just this tree.
        ToolTipManager.sharedInstance().setDismissDelay(50000);
        libraryScrollPane = new JScrollPane(tree);
        libraryScrollPane.setFocusable(false);

        listModel = new DefaultListModel();
        list = new JList(listModel) {

            static final long serialVersionUID = 1L;

            // locationToIndex returns the nearest cell even when the pointer is below the last
            // row, so the cell bounds check keeps a tooltip from showing over empty space.
            @Override
            public String getToolTipText(MouseEvent e) {
                Point pos = e.getPoint();
                int index = list.locationToIndex(pos);
                if (index == -1) { //empty list
                    return null;
                }
                Rectangle cellBounds = list.getCellBounds(index, index);
                if (cellBounds.contains(pos)) {
                    return ((ModuleSQLReference) listModel.getElementAt
                            (index)).getToolTip();
                } else {
                    return null;
                }
            }
        };
        list.setCellRenderer(new ModuleListCellRenderer());
    }

    /**
     * Runs a two-stage keyword search off the event thread and hands the matches to done() on the
     * event thread. populateList cancels the previous worker before it starts a new one, so only
     * the latest search reaches the list.
     */
    private class SearchWorker extends SwingWorker<List<ModuleSQLReference>,
            List<ModuleSQLReference>> {

        /**
         * When false, done() keeps the server combo box and the filtered server as they are, so
         * that typing while a filter is shown does not reset the filter.
         */
        private boolean updateServerComboBox;

        public void setUpdateServerComboBox(boolean b) {
            updateServerComboBox = b;
        }

        @Override
        public List<ModuleSQLReference> doInBackground() {
            String key;
            // A text of only spaces splits into no terms and brings the tree back. A leading space
            // gives an empty first term, which becomes LIKE '%%' and matches every row before the
            // other terms narrow the result.
            String[] searchTerms = searchTextField.getText().split(" ");
            if (searchTerms.length == 0) {
                setTreeView(true);
                return null;
            }
            List<ModuleSQLReference> foundModules
                    = new LinkedList<ModuleSQLReference>();
            Set<Integer> idSet = new HashSet<Integer>();
            StringBuilder finalQuery;
            // Search modules for results
            finalQuery = new StringBuilder();
            // Quotes are doubled so a search term stays inside the SQL string literal
            key = searchTerms[0].replace("'", "''");
            // The first term is matched against the name, and each further non-empty term adds an
            // "AND id IN" subquery, so every term must appear. For example, "blast align" finds
            // names containing both BLAST and ALIGN in any case.
            finalQuery.append("SELECT * FROM modules WHERE (ucase(name)" +
                    " LIKE ucase('%").append(key).append("%') ) ");

            for (int i = 1; i < searchTerms.length; i++) {
                key = searchTerms[i].replace("'", "''");
                if (key.length() != 0) {
                    finalQuery.append(" AND id IN (SELECT id FROM modules " +
                            "WHERE  ucase(name) LIKE ucase('%").append(key).
                            append("%')) ");
                }
            }
            finalQuery.append(" ORDER BY usageCount DESC ");

            try {
                // The semaphore serializes access to this database file with populateData and
                // other users of Datastore. The permit must be released after each query block.
                Datastore.getSemaphore(database).acquire();
                Class.forName("org.hsqldb.jdbcDriver");
                Connection conn = DriverManager.getConnection("jdbc:" +
                        "hsqldb:" + database, "sa", "");
                Statement stmt = conn.createStatement();
                ResultSet moduleRS = stmt.executeQuery(finalQuery.toString());
                while (moduleRS.next()) {
                    int id = moduleRS.getInt("id");
                    // idSet lets each module id appear once across both queries. Name matches come
                    // first, then the other matches, each group ordered by usageCount, highest
                    // first.
                    if (!idSet.contains(id)) {
                        String server = moduleRS.getString("server");
                        ModuleSQLReference sqlRef = new ModuleSQLReference
                                (moduleRS.getString("name"),
                                moduleRS.getString("moduleType"), id,
                                moduleRS.getString("fileRemotePath"),
                                server, database);
                        foundModules.add(sqlRef);
                        idSet.add(id);
                    }
                }
                moduleRS.close();
                stmt.close();
                conn.close();
            } catch (InterruptedException ex) {
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            Datastore.getSemaphore(database).release();

            // Search package, description and tags
            finalQuery = new StringBuilder();
            key = searchTerms[0].replace("'", "''");
            // The second stage uses the same term logic, but each term may match package,
            // description or tags. This catches modules whose name lacks the words.
            finalQuery.append("SELECT * FROM modules WHERE (ucase" +
                    "(package) LIKE ucase('%").append(key).
                    append("%') OR ucase(description)" +
                    " LIKE ucase('%").append(key).
                    append("%') OR ucase(tags) LIKE ucase('%").append(key).
                    append("%')) ");

            for (int i = 1; i < searchTerms.length; i++) {
                key = searchTerms[i].replace("'", "''");
                if (key.length() != 0) {
                    finalQuery.append(" AND id IN (SELECT id FROM modules " +
                            "WHERE  ucase(package)" +
                            " LIKE ucase('%").append(key).
                            append("%') OR ucase(description) " +
                            "LIKE ucase('%").append(key).
                            append("%') OR ucase(tags) " +
                            "LIKE ucase('%").append(key).append("%')) ");
                }
            }
            finalQuery.append(" ORDER BY usageCount DESC ");

            try {
                Datastore.getSemaphore(database).acquire();
                Class.forName("org.hsqldb.jdbcDriver");
                Connection conn = DriverManager.getConnection("jdbc:" +
                        "hsqldb:" + database, "sa", "");
                Statement stmt = conn.createStatement();
                ResultSet moduleRS = stmt.executeQuery(finalQuery.toString());
                while (moduleRS.next()) {
                    int id = moduleRS.getInt("id");
                    if (!idSet.contains(id)) {
                        String server = moduleRS.getString("server");
                        String remotePath = moduleRS.
                                getString("fileRemotePath");
                        ModuleSQLReference sqlRef = new ModuleSQLReference
                                (moduleRS.getString("name"), moduleRS.
                                        getString("moduleType"), id,
                                        remotePath, server, database);
                        foundModules.add(sqlRef);
                        idSet.add(id);
                    }
                }
                moduleRS.close();
                stmt.close();
                conn.close();
            } catch (InterruptedException ex) {
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            Datastore.getSemaphore(database).release();
            return foundModules;
        }

        @Override
        public void done() {
            List<ModuleSQLReference> foundModules = null;
            try {
                // A cancelled worker throws CancellationException here. Returning at once keeps a
                // stale search from overwriting the list of a newer one.
                foundModules = get();
            } catch (CancellationException ex) {
                // Ignore cancellation
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }

            listModel.clear();

            // The server set is collected from all matches before the filter is applied, so the
            // combo box still offers every server even while one is selected. A null server counts
            // as one entry.
            Set<String> serversSet = new HashSet<String>();
            for (ModuleSQLReference sqlRef : foundModules) {
                String server = sqlRef.getServer();
                serversSet.add(server);
                // With a filter set, modules with a null server or a different server are left out
                // of the list, though they still count toward serversSet.
                if (filteredServer.length() > 0) {
                    if (server == null ||
                            !filteredServer.equalsIgnoreCase(server)) {
                        continue;
                    }
                }

                listModel.addElement(sqlRef);
            }

            if (updateServerComboBox) {
                // The filter appears only when matches come from two or more servers. Index 0 is
                // always "All Servers", and the previous filter is selected again if that server
                // is still present.
                if (serversSet.size() > 1) {
                    serverLabel.setVisible(true);
                    serverComboBox.setVisible(true);
                    serverComboBox.removeAllItems();
                    serverComboBox.addItem("All Servers");
                    serverComboBox.setSelectedIndex(0);
                    for (String server : serversSet) {
                        serverComboBox.addItem(server);
                        if (filteredServer.equalsIgnoreCase(server)) {
                            serverComboBox.setSelectedItem(server);
                        }
                    }

                    updateServerFilter(true);

                } else {
                    serverLabel.setVisible(false);
                    serverComboBox.setVisible(false);
                    serverComboBox.removeAllItems();

                    updateServerFilter(false);
                }
            }

            // For example, 3 visible matches in a tree of 120 modules shows "3 of 120". An empty
            // list replaces this with "No results found".
            setStatusText(listModel.size() + " of "+ totalNumberOfModules);
            setTreeView(false);
            if (listModel.isEmpty()) {
                setStatusText("No results found");
            }
        }
    }

    /**
     * Inserts or removes the server label and combo box between the search field and the status
     * label. It does this by moving statsLabel's NORTH edge, which in turn moves the scroll pane
     * below it.
     */
    private void updateServerFilter(boolean isVisible) {
        if (isVisible) {
            serverLabel.setVisible(true);
            serverComboBox.setVisible(true);

            // Adding a component that already has this panel as its parent just moves it, so
            // calling this twice in a row leaves no duplicate.
            add(serverLabel);
            layout.putConstraint(SpringLayout.WEST, serverLabel,
                    dist, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.NORTH, serverLabel,
                    12, SpringLayout.SOUTH, searchTextField);

            add(serverComboBox);
            // The combo box stretches to the panel's east edge, beginning dist pixels right of the
            // label. Its bottom is aligned vDist below the label's bottom.
            layout.getConstraints(serverComboBox).setConstraint(SpringLayout.
                    EAST, layout.getConstraint(SpringLayout.EAST, this));
            layout.putConstraint(SpringLayout.WEST, serverComboBox,
                    dist, SpringLayout.EAST, serverLabel);
            layout.putConstraint(SpringLayout.SOUTH, serverComboBox,
                    vDist, SpringLayout.SOUTH, serverLabel);

            layout.putConstraint(SpringLayout.NORTH, statsLabel,
                    vDist, SpringLayout.SOUTH, serverComboBox);
        } else {
            serverLabel.setVisible(false);
            serverComboBox.setVisible(false);
            remove(serverLabel);
            remove(serverComboBox);

            layout.putConstraint(SpringLayout.NORTH, statsLabel,
                    vDist, SpringLayout.SOUTH, searchTextField);
        }
    }

    /**
     * One recognizer is made for each view, and both allow copy only. The listeners get their own
     * component, but DGListener picks tree or list from treeIsVisible.
     */
    private void initDnD() {
        dragSource = DragSource.getDefaultDragSource();
        treeDGListener = new DGListener(tree);
        treeDSListener = new DSListener(tree);
        dragSource.createDefaultDragGestureRecognizer(tree,
                DnDConstants.ACTION_COPY, treeDGListener);
        
        listDGListener = new DGListener(list);
        listDSListener = new DSListener(list);
        dragSource.createDefaultDragGestureRecognizer(list,
                DnDConstants.ACTION_COPY, listDGListener);
    }

    /**
     * The search field is inset by dist on the left, right and top. The status label and scroll
     * pane span the full width, and the panel's SOUTH edge is tied to the scroll pane, so the
     * panel's height follows the stack.
     */
    private void initLayout() {
        layout = new SpringLayout();
        setLayout(layout);

        add(searchTextField);
        // Spring.sum with -dist places the field's right edge 5 pixels inside the panel's right
        // edge.
        layout.getConstraints(searchTextField).setConstraint
                (SpringLayout.EAST,
                 Spring.sum(Spring.constant(-dist),
                            layout.getConstraint(SpringLayout.EAST, this)
                            )
                );
        layout.putConstraint(SpringLayout.WEST, searchTextField,
                dist, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.NORTH, searchTextField,
                dist, SpringLayout.NORTH, this);

        add(statsLabel);
        layout.getConstraints(statsLabel).setConstraint(SpringLayout.EAST,
                layout.getConstraint(SpringLayout.EAST, this));
        layout.putConstraint(SpringLayout.WEST, statsLabel,
                0, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.NORTH, statsLabel,
                vDist, SpringLayout.SOUTH, searchTextField);

        add(libraryScrollPane);
        layout.getConstraints(libraryScrollPane).setConstraint
                (SpringLayout.EAST, layout.getConstraint(SpringLayout.EAST,
                        this));
        layout.putConstraint(SpringLayout.WEST, libraryScrollPane,
                0, SpringLayout.WEST, this);
        // The scroll pane hangs below statsLabel, so when updateServerFilter moves the label down,
        // the tree or list moves down with it.
        layout.putConstraint(SpringLayout.NORTH, libraryScrollPane,
                dist, SpringLayout.SOUTH, statsLabel);

        layout.putConstraint(SpringLayout.SOUTH, this,
                0, SpringLayout.SOUTH, libraryScrollPane);
    }

    private void initListeners() {
        // The same LibraryPanelListener handles mouse events on both the tree and the list,
        // whichever one the scroll pane shows.
        LibraryPanelListener lpl = new LibraryPanelListener(this,
                tree, list, database);
        tree.addMouseListener(lpl);
        list.addMouseListener(lpl);
        // Only the personal library takes dropped files. The server library panel never gets a
        // drop target.
        if (database.equals(Datastore.DB_PATH_PERSONALLIB)) {
            dtListener = new DTListener();
            dropTarget = new DropTarget(this, DnDConstants.ACTION_COPY,
                    dtListener, true ) ;
            setDropTarget(dropTarget);
        }

        // Each key release searches again. While the server filter is visible, the worker is told
        // to keep the combo box as it is, so typing does not clear the chosen server.
        searchTextField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                if (serverComboBox.isVisible()) {
                    populateData(true);
                } else {
                    populateData(false);
                }
            }
        });

        serverComboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Index 0 is "All Servers", which clears the filter. Any other item becomes the
                // filter, and the list is rebuilt with the combo box left untouched.
                if (serverComboBox.getSelectedIndex() > 0) {
                    filteredServer = (String) serverComboBox.getSelectedItem();
                } else {
                    filteredServer = "";
                }
                populateList(false);
            }
        });
    }

    public boolean isTreeVisible( ) {
        return treeIsVisible;
    }

    /**
     * Builds a query for one server, type and package, ordered by name, with single quotes doubled
     * inside each literal. For example, the package O'Brien becomes 'O''Brien'.
     */
    private String getQuery(String server, String pkg, String type) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM modules WHERE ");
        query.append("server='").append(server.replace("'", "''")).append("' AND ");
        query.append("moduleType='").append(type.replace("'", "''")).append("' AND ");
        query.append("package='").append(pkg.replace("'", "''")).append("' ");
        query.append("ORDER BY name");
        return query.toString();
    }

    /**
     * The list order is relied on: populateData maps index 0 to "Modules", 1 to "Data" and 2 to
     * "Workflows" through indexOf.
     */
    private List<String> getAllQueries(String server, String pkg) {
        List<String> queries = new LinkedList<String>();
        queries.add(getQuery(server, pkg, "module"));
        queries.add(getQuery(server, pkg, "dataModule"));
        queries.add(getQuery(server, pkg, "moduleGroup"));
        return queries;
    }

    /**
     * Searches only the root's direct children, which are always server names or type names held
     * as Strings, so the cast holds. It returns null when no child matches.
     */
    private DefaultMutableTreeNode getCurrentNode(String nodeName) {
        DefaultMutableTreeNode currentNode = null;
        for (int i = 0; i < treeRoot.getChildCount(); i++) {
            DefaultMutableTreeNode node
                    = (DefaultMutableTreeNode) treeRoot.getChildAt(i);
            if (((String) node.getUserObject()).equals(nodeName)) {
                currentNode = node;
                break;
            }
        }
        return currentNode;
    }

    /**
     * Same as getCurrentNode, but looks one level lower under the given parent. This is how a
     * second package for the same server and type finds the middle node that already exists.
     */
    private DefaultMutableTreeNode getCurrentChildNode(String nodeName,
            DefaultMutableTreeNode parentNode) {

        DefaultMutableTreeNode currentNode = null;
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            DefaultMutableTreeNode node
                    = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            if (((String) node.getUserObject()).equals(nodeName)) {
                currentNode = node;
                break;
            }
        }
        return currentNode;
    }

    /**
     * A non-empty trimmed search hands off to the background list search and returns. Otherwise it
     * rebuilds the whole tree on the calling thread from the database.
     */
    private void populateData(boolean preserveServerFilter) {
        // take action depending on length of search string
        if (searchTextField.getText().trim().length() != 0) {
            // Fill list
            if (preserveServerFilter) {
                populateList(false);
            } else {
                populateList(true);
            }
            return;
        } else {
            // Fill tree
            updateServerFilter(false);
        }
        // The counter restarts here because only tree building counts modules. A search never
        // changes it.
        totalNumberOfModules = 0;

        Connection conn = null;
        int NUM_RETRIES = 5;
        int retries = 0;
        // Tries up to five times, one second apart. Success sets retries to NUM_RETRIES to leave
        // the loop while the permit is still held. A failure releases the permit first, so the
        // next try can acquire it again.
        do {
            try {
                Datastore.getSemaphore(database).acquire();
                Class.forName("org.hsqldb.jdbcDriver");
                conn = DriverManager.getConnection("jdbc:" +
                        "hsqldb:" + database, "sa", "");

                retries = NUM_RETRIES;
            } catch (Exception ex) {
                Datastore.getSemaphore(database).release();

                try {
                    Thread.sleep(1000);
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
                System.err.println("Can't load library. Another instance" +
                        " of the Pipeline might be open. Retrying to connect" +
                        " (remaining retries: " + (NUM_RETRIES - retries) + ")");
                retries++;
            }
        } while (retries != NUM_RETRIES);

        // The server and package lists are read fresh each time. getServers returns this same list
        // object, so callers see it cleared and refilled.
        servers.clear();

        List<String> packages = new LinkedList<String>();
        try {
            Statement serverStmt = conn.createStatement();
            ResultSet serverRs = serverStmt.executeQuery("SELECT DISTINCT " +
                    "server FROM modules ORDER BY server");
            while (serverRs.next()) {
                servers.add(serverRs.getString("server"));
            }
            serverRs.close();
            serverStmt.close();


            Statement packageStmt = conn.createStatement();
            ResultSet packageRs = packageStmt.executeQuery("SELECT DISTINCT " +
                    "package FROM modules ORDER BY package");
            while (packageRs.next()) {
                packages.add(packageRs.getString("package"));
            }
            packageRs.close();
            packageStmt.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A new root replaces the old one, so nodes from the previous build are dropped rather
        // than merged.
        if (isServerLibrary()) {
            treeRoot = new DefaultMutableTreeNode("Server Library");
        } else {
            treeRoot = new DefaultMutableTreeNode("Personal Library");
        }

        // The preference value "type" selects the type → server → package layout. Any other value
        // keeps server → type → package.
        String strSortBy = Preferences.getPreferences().getPref(PreferencesConstants
                .KEY_SortLibraryModulesBy);
        int sortBy = 0;
        if(strSortBy.equals("type")) {
            sortBy = 1;
        }

        // Every server is crossed with every package and each of the three types. Most
        // combinations come back empty, and empty package nodes are never attached.
        for (String server : servers) {
            if (server == null) {
                continue;
            }
            for (String pkg : packages) {
                List<String> queries = getAllQueries(server, pkg);
                for (String query : queries) {
                    DefaultMutableTreeNode currentNode = null;
                    DefaultMutableTreeNode currentServerNode = null;
                    String type = "";
                    switch (queries.indexOf(query)) {
                     case 0:
                        //module
                        type = "Modules";
                        break;
                    case 1:
                        //dataModule
                        type = "Data";
                        break;
                     case 2:
                        //workflow
                        type = "Workflows";
                        break;
                     default:
                        break;
                    }
                    // In server-first order, the server node is looked up under the root, and the
                    // type node under that server. A node not found is created but stays detached
                    // until it has children.
                    if (sortBy == 0) {
                        currentServerNode = getCurrentNode(server);
                        if (currentServerNode == null) {
                            currentServerNode
                                    = new DefaultMutableTreeNode(server);
                            currentNode
                                    = new DefaultMutableTreeNode(type);
                        } else {
                            currentNode = getCurrentChildNode
                                    (type, currentServerNode);
                            if (currentNode == null) {
                                currentNode
                                        = new DefaultMutableTreeNode(type);
                            }
                        }
                    } else {
                        // In type-first order, the lookup is reversed: the type node under the
                        // root, then the server node under the type.
                        currentNode = getCurrentNode(type);
                        if (currentNode == null) {
                            currentNode
                                    = new DefaultMutableTreeNode(type);
                            currentServerNode
                                    = new DefaultMutableTreeNode(server);
                        } else {
                            currentServerNode = getCurrentChildNode
                                    (server, currentNode);
                            if (currentServerNode == null) {
                                currentServerNode
                                        = new DefaultMutableTreeNode(server);
                            }
                        }
                    }
                    try {
                        Statement stmt = conn.createStatement();
                        ResultSet moduleRS = stmt.executeQuery(query);
                        DefaultMutableTreeNode packageNode = null;
                        // Modules with an empty package go under "Other", and modules with an
                        // empty name are shown as "Untitled".
                        if (pkg.length() == 0) {
                            packageNode = new DefaultMutableTreeNode("Other");
                        } else {
                            packageNode = new DefaultMutableTreeNode(pkg);
                        }
                        while (moduleRS.next()) {
                            String nodeName = moduleRS.getString("name");
                            if (nodeName.length() == 0) {
                                nodeName = "Untitled";
                            }
                            String remotePath = moduleRS.
                                    getString("fileRemotePath");
                            ModuleSQLReference modRef
                                    = new ModuleSQLReference
                                    (nodeName,
                                    moduleRS.getString("moduleType"),
                                    moduleRS.getInt("id"),
                                    remotePath, server, database);
                            packageNode.add(new DefaultMutableTreeNode
                                    (modRef));
                            totalNumberOfModules++;
                        }
                        // A package node is attached only if the query returned rows. It goes
                        // under the lower of the two category nodes, which depends on sortBy.
                        if (packageNode.getChildCount() > 0) {
                            if (sortBy == 0) {
                                currentNode.add(packageNode);
                            } else {
                                currentServerNode.add(packageNode);
                            }
                        }
                        stmt.close();
                        moduleRS.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Attaching runs from the inside out, and only nodes with children are
                    // attached. Re-adding a node that is already a child of the same parent
                    // detaches it first, so no duplicate is made.
                    if (sortBy == 0) {
                        if (currentNode.getChildCount() > 0) {
                            currentServerNode.add(currentNode);
                        }
                        if (currentServerNode.getChildCount() > 0) {
                            treeRoot.add(currentServerNode);
                        }
                    } else {
                        if (currentServerNode.getChildCount() > 0) {
                            currentNode.add(currentServerNode);
                        }
                        if (currentNode.getChildCount() > 0) {
                            treeRoot.add(currentNode);
                        }
                    }
                }
            }
        }

        treeModel.setRoot(treeRoot);

        // With the root shown, two rows means the root plus one top-level node. For example, a
        // library with one server opens two levels so its types are visible.
        int numRows = tree.getRowCount();
        
        int expandLevel = 1;
        if (sortBy == 0) {
            if (numRows == 2) {
                expandLevel = 2;
            }
        } else {
            // In type-first order, two levels also open when the first type has only one server
            // under it.
            if (treeRoot.getChildCount() > 0 &&
                    treeRoot.getChildAt(0).getChildCount() == 1) {
                expandLevel = 2;
            }
        }
        if (numRows == 2) {
            expandLevel = 2;
        }
        // Each pass expands every visible row from the bottom up, so that expanding a row does not
        // shift the rows still waiting. The row count is read again before the next pass.
        while( expandLevel-- > 0 ) {
            while (numRows>0) {
                tree.expandRow(--numRows);
            }
            numRows = tree.getRowCount();
        }

        try {
            conn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The permit is released only when a connection was made, matching the acquire that the
        // successful try kept.
        if (conn != null) {
            Datastore.getSemaphore(database).release();
        }

        setTreeView(true);
        setStatusText("Search");

        // An empty server list starts one library update in Datastore for the lifetime of this
        // panel. libraryReloaded keeps this from repeating on every rebuild.
        if (servers.isEmpty() && !libraryReloaded) {
            libraryReloaded = true;
            Datastore.updateServerLibraryDB(true);
        }

        // The connect listener is removed before each rebuild so that listeners don't pile up. It
        // is added again only when the server library turns out empty.
        if (connectListener != null) {
            tree.removeMouseListener(connectListener);
            connectListener = null;
        }
        // An empty library gets one placeholder row and disables search. The hint text depends on
        // the library kind and on whether the platform is Windows.
        if (treeRoot.getChildCount() == 0) {
            searchTextField.setEnabled(false);

            String s = "";
            if (isServerLibrary()) {
                s= "(Empty)";
            } else if (Constants.isWindows) {
                s = "(Set up under Options)";
            } else {
                s = "(Set up under Preferences)";
            }
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(s);
            treeRoot.add(node);
            if (isServerLibrary()) {
                DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(
                        "Connect to a server...");
                treeRoot.add(node2);

                connectListener = new MouseAdapter() {

                    @Override
                    public void mouseClicked(MouseEvent me) {
                        if (me.getClickCount() == 2) {
                            // After expandRow(0) the rows are root 0, "(Empty)" 1 and "Connect to
                            // a server..." 2, so only a double click nearest to row 2 opens the
                            // connections dialog.
                            if (tree.
                                    getClosestRowForLocation(me.getX(),
                                    me.getY()) == 2) {
                                PipelineFrame mainFrame
                                        = PipelineFrame.getPipelineFrame();
                                ConnectionsDialog connectionsDialog
                                        = mainFrame.getConnectionsDialog();
                                if (connectionsDialog.isVisible()) {
                                    connectionsDialog.toFront();
                                } else {
                                    connectionsDialog.setLocationRelativeTo
                                            (mainFrame);
                                    connectionsDialog.setVisible(true);
                                }
                                connectionsDialog.populateData();
                            }
                        }
                    }
                };
                tree.addMouseListener(connectListener);
            }
            tree.expandRow(0);
        } else {
            searchTextField.setEnabled(true);
        }
    } // end function populateData

    /**
     * cancel(true) interrupts the running worker, whose done() then returns on
     * CancellationException. So results from an older search can't replace newer ones.
     */
    private void populateList(boolean updateServerComboBox) {
        if (searchWorker != null) {
            searchWorker.cancel(true);
        }
        searchWorker = new SearchWorker();
        searchWorker.setUpdateServerComboBox(updateServerComboBox);
        searchWorker.execute();
    }

    /**
     * Refresh the the tree to reflect updated library.
     */
    public void refreshTree() {
        populateData(false);
    }

    /**
     * The animated icon sits beside the status text. hideAnimation removes it and resets the text
     * to "Search".
     */
    public void showAnimation() {
        Icon updatingIcon = new ImageIcon(
                getClass().getResource("/ui/gui/graphics/Loading.gif"));
        statsLabel.setIcon(updatingIcon);
    }

    public void hideAnimation() {
        statsLabel.setIcon(null);
        setStatusText("Search");
    }

    /**
     * Starts a server library update and then tells the frame's server library animator, with this
     * panel as the event source.
     */
    public void reloadLibrary() {
        Datastore.updateServerLibraryDB(true);
        PipelineFrame.getPipelineFrame().getServerLibraryAnimator().
                stateChanged(new ChangeEvent(this));
    }

    public void setStatusText(String text) {
        statsLabel.setText(text);
    }

    /**
     * Swaps which component the scroll pane shows and records the choice in treeIsVisible.
     * DGListener and isTreeVisible read that flag. When the view already matches, it returns
     * early.
     */
    private void setTreeView(boolean showTree) {
        if (showTree) {
            if (treeIsVisible) {
                return;
            }
            libraryScrollPane.setViewportView(tree);
            treeIsVisible = true;
        } else {
            if (!treeIsVisible) {
                return;
            }
            libraryScrollPane.setViewportView(list);
            treeIsVisible = false;
        }
    }

    public List<String> getServers() {
        return servers;
    }
    /**
     * Horizontal gap in pixels between the panel edges and its widgets, and between the server
     * label and combo box.
     */
    private final int dist = 5;
    /**
     * Vertical gap in pixels between the stacked rows of the layout.
     */
    private final int vDist = 8;
    private final int lvDist = 10;
    private final int panelMargin = 24;
    private final String west = "West";
    private final String east = "East";
    private final String north = "North";
    private final String south = "South";
    /**
     * Path of the library database. It is part of the HSQLDB JDBC URL and the key for Datastore's
     * semaphore.
     */
    private String database;
    /**
     * Set once the panel has asked Datastore to update the server library after finding no
     * servers.
     */
    private boolean libraryReloaded;
    private SpringLayout layout;
    private APTextField searchTextField;
    private JLabel serverLabel;
    private JComboBox serverComboBox;
    private JLabel statsLabel;
    private int totalNumberOfModules;
    private ImageIcon moduleGroupIcon;
    private ImageIcon dataModuleIcon;
    private ImageIcon concreteModuleIcon;
    private JScrollPane libraryScrollPane;
    private DefaultTreeModel treeModel;
    private DefaultMutableTreeNode treeRoot;
    private JTree tree;
    private JList list;
    private DefaultListModel listModel;
    private SearchWorker searchWorker;
    /**
     * True while the scroll pane shows the tree, false while it shows the search list.
     */
    private boolean treeIsVisible;
    private DSListener listDSListener;
    private DGListener listDGListener;
    private DSListener treeDSListener;
    private DGListener treeDGListener;
    private DragSource dragSource;
    private List<String> servers;
    private String filteredServer;
    private DropTarget dropTarget;
    private DTListener dtListener;
    /**
     * Double-click handler for the "Connect to a server..." row. It is non-null only while the
     * empty server library placeholder is shown.
     */
    private MouseAdapter connectListener;

    /**
     * Drop handler for the personal library panel. It takes only file-list drags and copies each
     * accepted pipe file into the personal library folder under a new name.
     */
    class DTListener implements DropTargetListener {

        @Override
        public void dragEnter(DropTargetDragEvent dtde)   {
            // Checking the flavor on enter and over makes the drop cursor appear only for dragged
            // files.
            if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            } else {
                dtde.rejectDrag();
            }
        }

        @Override
        public void dragExit(DropTargetEvent dte){

        }

        @Override
        public void dragOver(DropTargetDragEvent dtde) {
            if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            } else {
                dtde.rejectDrag();
            }
        }

        @Override
        public void drop(DropTargetDropEvent dtde) {
            // The drop is accepted before its content is checked, and every failure path reports
            // dropComplete(false).
            dtde.acceptDrop(DnDConstants.ACTION_COPY);
            if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                Object transferData = null;

                try {
                    transferData = dtde.getTransferable().getTransferData
                            (DataFlavor.javaFileListFlavor);
                } catch (Exception ex) {
                    dtde.dropComplete(false);
                    return;
                }

                if (transferData == null) {
                    dtde.dropComplete(false);
                    return;
                }

                List<File> files = (List<File>) transferData;

                List<File> filesList = new LinkedList<File>();
                // Files that PipelineFileFilter rejects are skipped quietly. If none are left, the
                // whole drop fails.
                for (File file : files) {
                    if (PipelineFileFilter.isPipeFile(file)) {
                        filesList.add(file);
                    }
                }

                if (filesList.isEmpty()) {
                    dtde.dropComplete(false);
                    return;
                }

                Random generator = new Random();
                boolean allCopied = true;
                String plDirPath = Preferences.getPreferences().
                        getPref(PreferencesConstants.KEY_PersonalLibraryLocation);
                for (File pipeFile : filesList) {
                    String name = pipeFile.getName();
                    // The last five characters are dropped and a random number from 0 to 999999 is
                    // added. For example, "align.pipe" can become "align42317.pipe". The loop
                    // draws again until the name is free, so existing files are never overwritten.
                    name = name.substring(0, name.length() - 5);
                    String tmppipefile = name + generator.nextInt(1000000) + ".pipe";
                    File saveFile = new File(plDirPath, tmppipefile);
                    while (saveFile.exists()) {
                        tmppipefile = name + generator.nextInt(1000000) + ".pipe";
                        saveFile = new File(plDirPath, tmppipefile);
                    }

                    try {
                        // One failed copy does not stop the others. It only sets allCopied to
                        // false, which is reported through dropComplete.
                        NativeCalls.copyFile(pipeFile, saveFile);
                    } catch (Exception e) {
                        allCopied = false;
                        e.printStackTrace();
                    }
                }

                // The personal library dialog is refreshed even after a partial failure, so the
                // files that did copy show up.
                PipelineFrame.getPipelineFrame().getPersonalLibraryDialog().refresh();

                dtde.dropComplete(allCopied);
            } else {
                dtde.dropComplete(false);
            }
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent dtde) {
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
        }
    }

    private static final Logger logger = Logger.getLogger(LibraryPanel.class.getName());
    static final long serialVersionUID = 1L;

    /**
     * Uses the default tree rendering, then swaps the icon for module rows. Type 1 gets the
     * concrete module icon, type 3 the module group icon, and every other type the data module
     * icon.
     */
    class ModuleTreeCellRenderer extends DefaultTreeCellRenderer {

        static final long serialVersionUID = 1L;

        @Override
        public Component getTreeCellRendererComponent(JTree tree,
                Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            // The superclass call sets the text from the node's toString and the default folder or
            // leaf icon. Category nodes keep that default icon.
            super.getTreeCellRendererComponent(tree, value, selected,
                    expanded, leaf, row, hasFocus);
            Object userObject
                    = ((DefaultMutableTreeNode) value).getUserObject();
            if (userObject instanceof ModuleSQLReference) {
                int type = ((ModuleSQLReference) userObject).getType();
                if (type == 1) {
                    setIcon(concreteModuleIcon);
                } else if (type == 3) {
                    setIcon(moduleGroupIcon);
                } else {
                    setIcon(dataModuleIcon);
                } 
            } 
            return this;
        }
    }

    /**
     * List counterpart of ModuleTreeCellRenderer, with the same mapping of type to icon. Every
     * list element is a ModuleSQLReference, so the cast holds.
     */
    class ModuleListCellRenderer extends DefaultListCellRenderer {

        static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value != null) {
                ModuleSQLReference modRef = (ModuleSQLReference) value;
                int type = modRef.getType();
                if (type == 1) {
                    setIcon(concreteModuleIcon);
                } else if (type == 3) {
                    setIcon(moduleGroupIcon);
                } else {
                    setIcon(dataModuleIcon);
                }
            }
            return this;
        }
    }

    /**
     * Starts a copy drag of the module under the pointer. It decides tree or list from
     * treeIsVisible, not from the component it was built for.
     */
    class DGListener implements DragGestureListener {

        private JComponent source;


        DGListener(JComponent source) {
            this.source = source;
        }

        @Override
        public void dragGestureRecognized(DragGestureEvent dge) {
            if (treeIsVisible) {
                Point pos = dge.getDragOrigin();
                TreePath treePath = tree.getPathForLocation(pos.x, pos.y);
                if (treePath == null) {
                    return;
                }
                DefaultMutableTreeNode treeNode
                        = (DefaultMutableTreeNode) treePath.getLastPathComponent();
                if (treeNode == null) {
                    return;
                }
                // Only leaf rows that hold a module reference can be dragged. Category and
                // placeholder nodes hold Strings and are ignored.
                if (treeNode.isLeaf()
                        && treeNode.getUserObject() instanceof ModuleSQLReference) {
                    ModuleSQLReference modRef
                            = (ModuleSQLReference) treeNode.getUserObject();
                    dge.startDrag(DragSource.DefaultCopyDrop,
                            new ModuleTransferable(modRef), treeDSListener);
                }

            } else {
                Point pos = dge.getDragOrigin();
                int index = list.locationToIndex(pos);
                if (index == -1) { //empty list
                    return;
                }
                // As with the list tooltip, the bounds check stops a drag that begins below the
                // last cell, where locationToIndex would still return the last index.
                Rectangle cellBounds = list.getCellBounds(index, index);
                if (cellBounds.contains(pos)) {
                     dge.startDrag(DragSource.DefaultCopyDrop,
                        new ModuleTransferable((ModuleSQLReference) listModel.getElementAt(index)), listDSListener);
                }
            }
        }
    }

    /**
     * Changes the cursor during a drag so that the tree or list it started from shows no-drop over
     * itself.
     */
    class DSListener extends DragSourceAdapter {

        private JComponent source;
        static final long serialVersionUID = 1L;

        DSListener(JComponent source) {
            this.source = source;
        }

        @Override
        public void dragOver(DragSourceDragEvent dsde) {
            Point location = dsde.getLocation();
            // The screen location is turned into the source's coordinates. getComponentAt then
            // returns the source itself while the pointer is inside it and null once it leaves.
            SwingUtilities.convertPointFromScreen(location, source);
            Component hovered = source.getComponentAt(location);
            // When the drag is over the source component itself, the cursor shows no-drop.
            // Elsewhere the default drag cursors are given back.
            if (source.equals(hovered)) {
                dsde.getDragSourceContext().setCursor
                        (DragSource.DefaultCopyNoDrop);
            } else if (dsde.getDragSourceContext().getCursor()
                    == DragSource.DefaultCopyNoDrop) {
                // Setting the cursor to null gives the default drag cursors back. This happens
                // only when this listener had set the no-drop cursor, so other cursor changes are
                // left alone.
                dsde.getDragSourceContext().setCursor(null);
            }
        }
    }


}
