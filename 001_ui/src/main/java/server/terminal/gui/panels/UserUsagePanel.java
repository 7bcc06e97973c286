/*
 * Shows, in a Swing panel, one row per user session (username, session id, node, instance) and a
 * second table that counts those rows grouped by username or by session id. Data enters through
 * update, which stores the item list and calls populateData. populateData fills the main model
 * through the text filter, then calls populateCustomizedData, which recounts the groups from the
 * filled model, so the counts cover only rows that passed the filter. Header clicks flip shared
 * direction and column fields and re-sort either table, and selecting a session row selects the
 * matching count row and tells the workflow panel. The constructor runs initComponents, initLayout
 * and initListeners in that order, since each uses components the previous one created.
 */
package server.terminal.gui.panels;

import execution.userManagement.UserUsageItem;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import pipeline.Constants;

import server.terminal.gui.GUITerminal;
import server.terminal.gui.ServerUtilFrame;
import server.terminal.gui.models.UserUsageCustomModel;
import server.terminal.gui.models.UserUsageModel;

import ui.gui.ComponentFactory;
import ui.gui.table.OSXTableCellRenderer;

/**
 * The two direction flags and two clicked-column fields below are shared between the header
 * listeners and the populate methods, which is how a header click's choice carries over into later
 * refreshes.
 */
public class UserUsagePanel extends TerminalPanelAdapter {

    static final long serialVersionUID = 1L;

    /**
     * Short aliases for the SpringLayout edge names, plus the pixel gaps used by every constraint
     * in initLayout and initCustomTable.
     */
    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;
    private final int panelMargin = 20;
    private final int dist = 5;
    private final int vDist = 8;
    /**
     * A single layout object holds all constraints; initCustomTable records its constraints in it
     * before initLayout installs it on the panel, so both must use this same instance.
     */
    private final SpringLayout layout = new SpringLayout();

    private JButton refreshButton;
    private JComboBox customComboBox;

    private JScrollPane userUsageScrollPane;
    private JScrollPane customUsageScrollPane;
    private JTable userUsageTable;
    private JTable customUsageTable;
    private JLabel customLabel;
    private JLabel filterLabel;
    private JTextField filterField;

    private UserUsageModel userUsageModel;
    private UserUsageCustomModel customUsageModel;
    /**
     * Source list for the main table; sorting reorders it in place and populateData rebuilds the
     * rows from it.
     */
    private List<UserUsageItem> userUsageItems;
    /**
     * Count per grouped value; as a TreeMap it iterates keys in natural order, though
     * populateCustomUsage may replace it with the insertion-ordered map returned by sortByValue.
     */
    private Map<String, Integer> customUsage = new TreeMap<String, Integer>();

    private ServerUtilFrame serverUtilFrame;
    private WorkflowPanel workflowPanel;

    /**
     * The direction flags start true and are flipped before each sort, so the first header click
     * gives the unreversed order; the clicked-column fields start at the first column.
     */
    private boolean reverseUserTable = true;
    private int colClickedUserTable = 0;
    private boolean reverseUsageTable = true;
    private int colClickedUsageTable = 0;

    /**
     * The frame is stored first because initComponents asks it for the workflow panel.
     */
    public UserUsagePanel(ServerUtilFrame serverFrame) {
        serverUtilFrame = serverFrame;
        initComponents();
        initLayout();
        initListeners();
    }

    public final void initComponents() {

        // May be null; the selection listener checks it before use.
        workflowPanel = serverUtilFrame.getWorkflowPanel();

        userUsageModel = new UserUsageModel();
        // Anonymous subclass only to swap in a header that sorts on click; columnModel is the
        // table's own protected field.
        userUsageTable = new JTable(userUsageModel) {

            static final long serialVersionUID = 1L;

            /**
             * Override the default header to allow click sorting on columns.
             */
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return createTableHeader(columnModel, userUsageModel);
            }
        };
        userUsageTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Starts as an empty list so populateData and sorting work before the first update.
        if (userUsageItems == null) {
            userUsageItems = new LinkedList<UserUsageItem>();
        }

        userUsageScrollPane = new JScrollPane(userUsageTable);
        userUsageScrollPane.setBorder(BorderFactory.createTitledBorder("User Usage"));
        userUsageScrollPane.setBackground(getBackground());
        userUsageScrollPane.setPreferredSize(new Dimension(900, 250));

        TableCellRenderer leftJustifiedRenderer = null;
        TableCellRenderer centerJustifiedRenderer = null;
        TableCellRenderer rightJustifiedRenderer = null;

        // On OSX the platform renderer class is used, elsewhere the Swing default; every column
        // below gets the centered one.
        if (Constants.isOSX) {
            leftJustifiedRenderer = new OSXTableCellRenderer();

            OSXTableCellRenderer tcr = new OSXTableCellRenderer();
            tcr.setHorizontalAlignment(SwingConstants.CENTER);
            centerJustifiedRenderer = tcr;

            tcr = new OSXTableCellRenderer();
            tcr.setHorizontalAlignment(SwingConstants.RIGHT);
            rightJustifiedRenderer = tcr;
        } else {
            leftJustifiedRenderer = new DefaultTableCellRenderer();

            DefaultTableCellRenderer tcr = new DefaultTableCellRenderer();
            tcr.setHorizontalAlignment(SwingConstants.CENTER);
            centerJustifiedRenderer = tcr;

            tcr = new DefaultTableCellRenderer();
            tcr.setHorizontalAlignment(SwingConstants.RIGHT);
            rightJustifiedRenderer = tcr;
        }

        userUsageTable.getColumnModel().getColumn(userUsageModel.USERNAME_COLUMN).setPreferredWidth(100);
        userUsageTable.getColumnModel().getColumn(userUsageModel.SESSIONID_COLUMN).setPreferredWidth(700);
        userUsageTable.getColumnModel().getColumn(userUsageModel.NODE_COLUMN).setPreferredWidth(150);
        userUsageTable.getColumnModel().getColumn(userUsageModel.INSTANCE_COLUMN).setPreferredWidth(90);

        TableColumnModel liveTCM = userUsageTable.getColumnModel();

        liveTCM.getColumn(userUsageModel.USERNAME_COLUMN).setCellRenderer(centerJustifiedRenderer);
        liveTCM.getColumn(userUsageModel.SESSIONID_COLUMN).setCellRenderer(centerJustifiedRenderer);
        liveTCM.getColumn(userUsageModel.NODE_COLUMN).setCellRenderer(centerJustifiedRenderer);
        liveTCM.getColumn(userUsageModel.INSTANCE_COLUMN).setCellRenderer(centerJustifiedRenderer);

        filterLabel = new JLabel("Filter:");
        filterField  = new JTextField(10);
        customLabel = new JLabel("Show usage for each: ");
        refreshButton = ComponentFactory.button("Refresh");
        customComboBox = ComponentFactory.combobox();
        customComboBox.addItem("Username");
        customComboBox.addItem("Workflow");

        // Must come after refreshButton is created, since the count table's constraints are
        // anchored to that button.
        initCustomTable("Username");
    }

    /**
     * Rebuilds the count table from scratch: drops any previous scroll pane, makes a new model
     * titled with the given name, sets widths for that grouping and places the pane 16 pixels
     * below the refresh button and 50 pixels right of it.
     */
    private void initCustomTable(String customColumnName) {
        if (customUsageScrollPane != null) {
            remove(customUsageScrollPane);
        }

        customUsageModel = new UserUsageCustomModel(customColumnName);
        customUsageTable = new JTable(customUsageModel) {

            static final long serialVersionUID = 1L;
            /**
             * Override the default header to allow click sorting on columns.
             */
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return createTableHeader(columnModel, customUsageModel);
            }
        };
        customUsageTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        customUsageScrollPane = new JScrollPane(customUsageTable);
        customUsageScrollPane.setBackground(getBackground());
        customUsageScrollPane.setPreferredSize(new Dimension(600, 240));

        // Usernames are short, so the name column is narrow (150 of 600); session ids are long, so
        // the name column takes 530 and the count 70.
        if (customColumnName.equals("Username")) {
            customUsageTable.getColumnModel().getColumn(customUsageModel.NAME_COLUMN).setPreferredWidth(150);
            customUsageTable.getColumnModel().getColumn(customUsageModel.VALUE_COLUMN).setPreferredWidth(450);
        } else {
            customUsageTable.getColumnModel().getColumn(customUsageModel.NAME_COLUMN).setPreferredWidth(530);
            customUsageTable.getColumnModel().getColumn(customUsageModel.VALUE_COLUMN).setPreferredWidth(70);
        }

        add(customUsageScrollPane);
        layout.putConstraint(north, customUsageScrollPane, vDist * 2, south, refreshButton);
        layout.putConstraint(west, customUsageScrollPane, panelMargin * 2 + 10, east, refreshButton);

        // validate and repaint make a replaced pane appear without waiting for another layout
        // pass.
        validate();
        repaint();
    }

    /**
     * Places the main table at the top, the refresh button and filter field just under it with the
     * field's right edge aligned to the table's, and the grouping label and combo box near the
     * bottom, the combo 5 pixels right of its label.
     */
    public final void initLayout() {
        setLayout(layout);

        add(userUsageScrollPane);
        layout.putConstraint(north, userUsageScrollPane, panelMargin, north, this);
        layout.putConstraint(west, userUsageScrollPane, panelMargin * 5, west, this);

        add(customLabel);
        // Negative offsets count upward from the panel's south edge: the label sits 20 pixels
        // above the bottom, the combo 15.
        layout.putConstraint(south, customLabel, -panelMargin, south, this);
        layout.putConstraint(west, customLabel, panelMargin * 15, west, this);

        add(customComboBox);
        layout.putConstraint(south, customComboBox, -dist * 3, south, this);
        layout.putConstraint(west, customComboBox, dist, east, customLabel);

        add(refreshButton);
        layout.putConstraint(north, refreshButton, dist, south, userUsageScrollPane);
        layout.putConstraint(west, refreshButton, panelMargin * 5, west, this);

        add(filterLabel);
        layout.putConstraint(north, filterLabel, dist*2, south, userUsageScrollPane);
        layout.putConstraint(east, filterLabel, -dist, west, filterField);
        
        add(filterField);
        layout.putConstraint(north, filterField, dist, south, userUsageScrollPane);
        layout.putConstraint(east, filterField, 0, east, userUsageScrollPane);
        
        
        validate();
    }

    /**
     * Wires the main table's selection to the count table and workflow panel, the refresh button
     * and Enter in the filter field to a new request, and the combo box to a recount.
     */
    public final void initListeners() {
        ListSelectionModel usageSelectionModel = userUsageTable.getSelectionModel();

        usageSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        usageSelectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events during a drag are ignored, so the search runs once per final
                // selection.
                if (e.getValueIsAdjusting()) {
                    return;
                }

                int selectedRow = userUsageTable.getSelectedRow();

                // With no rows or no selection, the count-table selection is cleared instead of
                // searched.
                if (userUsageModel.getRowCount() == 0 || selectedRow == -1) {
                    customUsageTable.clearSelection();

                    return;
                } else if (selectedRow < userUsageModel.getRowCount()) {

                    String searchKey = ""; // Campo por o cual se quiere buscar
                    // Column 1 holds the session id and column 0 the username, matching the order
                    // populateData adds them.
                    String sessionId = (String) userUsageModel.getValueAt(selectedRow, 1);
                    int selectedIndex = customComboBox.getSelectedIndex();

                    // Bloque para capturar el campo a buscar (puede ser worklofy id o usuario, dependiendo de comboBox).
                    if (selectedIndex == 0) {
                        searchKey = (String) userUsageModel.getValueAt(selectedRow, 0); // Recuperamos por el usuario
                    } else {
                        searchKey = sessionId; // Recuperamos por el id de sesion (workflows)
                    }

                    // Linear search for the first count row whose name equals the key; with rows
                    // bob, alice and key alice it stops at row 1.
                    int customRow = 0;

                    while (customRow < customUsageModel.getRowCount()) {
                        if (!searchKey.equals((String) customUsageModel.getValueAt(customRow, 0))) {
                            customRow++;

                            continue;
                        }

                        break;
                    }

                    customUsageTable.setRowSelectionInterval(customRow, customRow);

                    // Keeps the workflow view on the same session whatever grouping is shown.
                    if (workflowPanel != null) {
                        workflowPanel.selectRow(sessionId);
                    }

                }
            }
        });

        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshButtonAction();
            }
        });

        // Changing the grouping recounts from the rows already shown, without a new request.
        customComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                populateCustomizedData();
            }
        });
                
        filterField.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {}
            @Override
            public void keyPressed(KeyEvent e) {
                // Only Enter, not each keystroke, applies the filter, going through the same path
                // as the refresh button.
                if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    refreshButtonAction();
                }
            }
            @Override
            public void keyReleased(KeyEvent e) {}
        });
        
    }

    /**
     * Creates a sortable table header for the input table model.
     *
     * @param columnModel The column model to create the header for
     * @param tableModel The model pertaining to the tableHeader
     * @return sortable table header
     */
    private JTableHeader createTableHeader(final TableColumnModel columnModel, final AbstractTableModel tableModel) {
        // The header shares the table's column model, so a click position maps onto the columns as
        // displayed.
        JTableHeader tableHeader = new JTableHeader(columnModel);

        tableHeader.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent arg0) {
                Point p = arg0.getPoint();
                // The click's x position becomes a view column, then its model column, so sorting
                // still hits the right data after columns are dragged into a new order.
                int index = columnModel.getColumnIndexAtX(p.x);
                int realIndex = columnModel.getColumn(index).getModelIndex();

                // Remove arrow icons from all columns.
                removeArrowIcon(columnModel);

                boolean reverseSort = false;

                // Check model

                if (tableModel instanceof UserUsageModel) {
                    // User table: records the model column and flips its direction, then sorts the
                    // item list directly.
                    colClickedUserTable = realIndex;
                    reverseUserTable = !reverseUserTable;
                    reverseSort = reverseUserTable;

                    sortUserUsageByColumn(realIndex);
                } else {
                    // Count table: the new column and direction are read later by
                    // populateCustomUsage during the recount.
                    colClickedUsageTable = realIndex;
                    reverseUsageTable = !reverseUsageTable;
                    reverseSort = reverseUsageTable;

                    populateCustomizedData();
                }

                String arrowIcon;

                // Windows gets plain ASCII markers, other systems white triangles; v or the down
                // triangle marks the unreversed order, ^ or the up triangle the reversed one.
                if (Constants.isWindows) {
                    if (!reverseSort) {
                        arrowIcon = "v";
                    } else {
                        arrowIcon = "^";
                    }
                } else {
                    if (!reverseSort) {
                        arrowIcon = "\u25BD";
                    } else {
                        arrowIcon = "\u25B3";
                    }
                }

                // Appends the marker after two spaces, so Username becomes Username  v;
                // removeArrowIcon has already stripped the old marker from every column, leaving
                // it only on the clicked one.
                String s = columnModel.getColumn(index).getHeaderValue().toString();
                columnModel.getColumn(index).setHeaderValue(s + "  " + arrowIcon);
                repaint();
            }
        });

        return tableHeader;
    }

    /**
     * Sorts the user usage table by the passed column.
     *
     * @param col_index Column to sort by
     */
    public void sortUserUsageByColumn(int col_index) {

        Comparator<UserUsageItem> comparator = null;

        // Maps the model column to an item comparator; an unknown column returns before the list
        // is touched, leaving the table as it was.
        switch (col_index) {
            case 0: // username item
                comparator = UserUsageItem.USERNAME_SORT;
                break;

            case 1: // sessionId
                comparator = UserUsageItem.SESSIONID_SORT;
                break;

            case 2: // Node item usage
                comparator = UserUsageItem.NODENAME_SORT;
                break;

            case 3:// Instance item usage
                comparator = UserUsageItem.INSTANCE_SORT;
                break;

            default: // Invalid column
                return;
        }

        // Sorts the shared list in place, then reverses it when the flag is set;
        // populateData(false) keeps this order instead of re-sorting by username.
        Collections.sort(userUsageItems, comparator);

        if (reverseUserTable) {
            Collections.reverse(userUsageItems);
        }

        populateData(false);
    }

    /**
     * Removes arrow icon off all table headers.
     */
    private void removeArrowIcon(TableColumnModel colModel) {
        // On Windows only a trailing space-v or space-^ is cut, by dropping the last character and
        // trimming the spaces, so Node  ^ becomes Node; elsewhere both triangle characters are
        // removed wherever they appear.
        for (int i = 0; i < colModel.getColumnCount(); i++) {
            String s = colModel.getColumn(i).getHeaderValue().toString();

            if (Constants.isWindows) {
                if (s.endsWith(" v") || s.endsWith(" ^")) {
                    s = s.substring(0, s.length() - 1).trim();
                }
            } else {
                s = s.replaceAll("\u25BD", "").trim();
                s = s.replaceAll("\u25B3", "").trim();
            }

            colModel.getColumn(i).setHeaderValue(s);
        }
    }

    /**
     * Rebuilds the main rows from userUsageItems, optionally sorted by username first, keeping
     * only items that match the filter, then updates the border title and recounts the grouping
     * table.
     */
    public void populateData(boolean doDefaultSort) {
        userUsageTable.removeAll();

        userUsageModel.clearAllRows();

        // sort by username by default
        if (doDefaultSort) {
            Comparator<UserUsageItem> comparator = UserUsageItem.USERNAME_SORT;
            Collections.sort(userUsageItems, comparator);
        }

        for (UserUsageItem uui : userUsageItems) {
            
            // The filter is a case-sensitive substring test against username, session id, node
            // name and the instance as text; an item is kept if any of them matches, and a blank
            // filter keeps all. Filter 12 keeps an item with instance 312.
            String filter = filterField.getText().trim();
            if(filter.length() > 0 && !uui.username.contains(filter) && !uui.sessionId.contains(filter) && !uui.nodeName.contains(filter) && !String.valueOf(uui.instance).contains(filter)) {
                continue;
            }
            
            // All four values are stored as strings, instance included, which the String casts in
            // the selection listener and populateCustomUsage depend on.
            userUsageModel.addRow(new Object[]{
                        uui.username, uui.sessionId, uui.nodeName, String.valueOf(uui.instance)
                    });
        }

        TitledBorder border = ((TitledBorder) userUsageScrollPane.getBorder());
        // The count shown is the filtered row count, such as ( 3 ) when three of five items match,
        // followed by the current time.
        border.setTitle(" User Usage  ( " + userUsageModel.getRowCount() + " )    Updated: " + new Date().toString());

        // Recounts after the rows change, since the grouping table is built from the model, not
        // from the item list.
        populateCustomizedData();
    }

    /**
     * Picks the grouping by combo index: 0 counts the username column, 1 the session id column;
     * each case sets the header name and column widths to match, then repopulates.
     */
    private void populateCustomizedData() {
        int selectedIndex = customComboBox.getSelectedIndex();

        switch (selectedIndex) {
            case 0:
                customUsageModel.setCustomName("Username");
                customUsageTable.getColumnModel().getColumn(customUsageModel.NAME_COLUMN).setPreferredWidth(150);
                customUsageTable.getColumnModel().getColumn(customUsageModel.VALUE_COLUMN).setPreferredWidth(450);
                populateCustomUsage(userUsageModel.USERNAME_COLUMN);

                break;

            case 1:
                customUsageModel.setCustomName("Worklfow ID");
                customUsageTable.getColumnModel().getColumn(customUsageModel.NAME_COLUMN).setPreferredWidth(530);
                customUsageTable.getColumnModel().getColumn(customUsageModel.VALUE_COLUMN).setPreferredWidth(70);
                populateCustomUsage(userUsageModel.SESSIONID_COLUMN);

                break;

            // Any other index leaves the count table untouched.
            default:
                break;
        }
    }

    /**
     * Counts how many main-table rows share each value in displayColumn; rows alice, bob, alice
     * give alice=2 and bob=1.
     */
    private void populateCustomUsage(int displayColumn) {
        customUsage.clear();

        for (int i = 0; i < userUsageModel.getRowCount(); i++) {

            String column = (String) userUsageModel.getValueAt(i, displayColumn);

            Integer count = customUsage.get(column);

            if (count == null) {
                count = 0;
            }

            count += 1;

            customUsage.put(column, count);
        }

        customUsageModel.clearAllRows();

        List<String> orderedKey = new ArrayList<String>(); // Variable para ordenar filas de la tabla

        // Column 0 orders keys alphabetically; column 1 orders them by count ascending via
        // sortByValue; any other column leaves the list empty, so no rows are added.
        if (colClickedUsageTable == 0) // Ordenar filas por "nombre de usuario"
        {
            orderedKey = new ArrayList<String>(customUsage.keySet());
            Collections.sort(orderedKey);
        } else if (colClickedUsageTable == 1) // Ordenar filas por "suma de id"
        {
            customUsage = sortByValue(customUsage);
            orderedKey = new ArrayList<String>(customUsage.keySet());
        }

        // The flag starts true, so before any header click the keys come out in reverse
        // alphabetical order, such as bob then alice.
        if (reverseUsageTable) {
            Collections.reverse(orderedKey);
        }

        // Print out the sorted entries in the table
        for (String key : orderedKey) {
            Integer count = customUsage.get(key);

            customUsageModel.addRow(new Object[]{key, String.valueOf(count)});
        }
    }

    /**
     * Stores the given list reference, so later header sorts reorder that same list object.
     */
    public void update(List<UserUsageItem> usageItems) {
        this.userUsageItems = usageItems;

        populateData(false);

        repaint();
    }

    /**
     * Sends a new usage request through the terminal singleton; no table is changed here.
     */
    private void refreshButtonAction() {
        GUITerminal.getGUITerminal().userUsage();
    }

    public UserUsageModel getUsersOnlineModel() {
        return userUsageModel;
    }

    /**
     * Disables the controls while disconnected and empties both tables; userUsageItems is kept, so
     * the next populateData can show those items again.
     */
    @Override
    public void setConnected(boolean connected) {
        this.refreshButton.setEnabled(connected);
        this.customComboBox.setEnabled(connected);
        this.filterField.setEnabled(connected);
        
        if (!connected) {
            userUsageModel.clearAllRows();
            customUsageModel.clearAllRows();

            userUsageTable.repaint();
            customUsageTable.repaint();
        }
    }

// Se utiliza para ordenar el MAP por valor
    public static Map sortByValue(Map map) {
        // Sorts the entries by value with a stable sort and copies them into a LinkedHashMap,
        // whose iteration keeps that ascending order; alice=2, bob=1, carol=2 becomes bob=1,
        // alice=2, carol=2. Values must be mutually Comparable, or the cast throws
        // ClassCastException.
        List list = new LinkedList(map.entrySet());
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Comparable) ((Map.Entry) (o1)).getValue())
                        .compareTo(((Map.Entry) (o2)).getValue());
            }
        });

        Map result = new LinkedHashMap();

        for (Iterator it = list.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();

            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }
}
