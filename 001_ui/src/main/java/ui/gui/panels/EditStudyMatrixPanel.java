/*
 * Builds a read-only count table from the file list of the Inputs panel. groupFiles splits each
 * path at its last slash into a folder and a file name, and kind takes the text after the first
 * inner dot as the file's kind. populateData then counts each kind per folder into the table model
 * and writes a summary into the label. The constructor must run initComponents before
 * populateData, because populateData writes to the model and label created there. tabActivated
 * repeats populateData, so the table follows list edits made since.
 */
package ui.gui.panels;

import data.module.DataModule;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SpringLayout;
import javax.swing.table.DefaultTableModel;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.dialogs.EditModuleDialog;

/**
 * The Matrix tab of a study: one row per group of files (a subject's folder) and one column per
 * kind of file (its extension), each cell the number of such files in the group. A gap shows a
 * group that lacks a kind of file the others have.
 */
public class EditStudyMatrixPanel extends JPanel implements ModuleEditor {

    private DataModule module;
    /**
     * Source of the file list, read on every rebuild, so the matrix shows the Inputs tab's current
     * list rather than what the module holds.
     */
    private EditStudyModulePanel inputsPanel;
    private SpringLayout layout;

    public EditStudyMatrixPanel(EditModuleDialog owner, DataModule module, EditStudyModulePanel inputsPanel,
            SpringLayout layout) {
        this.module = module;
        this.inputsPanel = inputsPanel;
        this.layout = layout;
        initComponents();
        initLayout();
        populateData();
    }

    /**
     * The files grouped by their folder, as the Grouping tab shows them.
     */
    static Map<String, List<String>> groupFiles(List<String> files) {
        // A TreeMap keeps groups sorted by their folder text, so table rows appear in that order.
        Map<String, List<String>> groups = new TreeMap<String, List<String>>();
        for (String f : files) {
            // Backslashes become slashes so Windows paths split the same way; the stored name is
            // cut from this converted path.
            String path = f.replace('\\', '/');
            int slash = path.lastIndexOf('/');
            String group = slash > 0 ? path.substring(0, slash) : "(no folder)";
            if (!groups.containsKey(group)) {
                groups.put(group, new ArrayList<String>());
            }
            // Names are added as they come, duplicates included, so a file listed twice counts
            // twice.
            groups.get(group).add(path.substring(slash + 1));
        }
        return groups;
    }

    private static String kind(String fileName) {
        // The search starts at index 1 to skip a leading dot, and the first dot after that starts
        // the kind. So "t1.nii.gz" gives "nii.gz", ".hidden" gives "(none)", and "T1.NII" gives
        // "nii" after lower-casing.
        int dot = fileName.indexOf('.', 1);
        return dot > 0 ? fileName.substring(dot + 1).toLowerCase() : "(none)";
    }

    private void populateData() {
        Map<String, List<String>> groups = groupFiles(inputsPanel.getStudyFiles());
        // Sorted set of every kind found in any group; each becomes one column after "Group".
        TreeSet<String> kinds = new TreeSet<String>();
        for (List<String> names : groups.values()) {
            for (String n : names) {
                kinds.add(kind(n));
            }
        }
        List<String> columns = new ArrayList<String>();
        columns.add("Group");
        columns.addAll(kinds);
        matrixModel.setColumnIdentifiers(columns.toArray());
        // Drops rows from an earlier call, so a rebuild on tab activation does not stack old rows
        // under the new ones.
        matrixModel.setRowCount(0);
        for (Map.Entry<String, List<String>> g : groups.entrySet()) {
            Object[] row = new Object[columns.size()];
            row[0] = g.getKey();
            int col = 1;
            // Walks the kinds in the same sorted order as the header, so col lines up with its
            // column.
            for (String k : kinds) {
                int n = 0;
                for (String name : g.getValue()) {
                    if (kind(name).equals(k))
                        n++;
                }
                // A count of zero shows as an empty cell, which makes a missing kind stand out.
                // For example, folders s01 {a.nii, b.nii, c.txt} and s02 {d.nii} give columns nii
                // and txt, with rows 2,1 and 1,blank.
                row[col++] = n == 0 ? "" : Integer.valueOf(n);
            }
            matrixModel.addRow(row);
        }
        summaryLabel.setText(groups.size() + " groups, " + kinds.size() + " kinds of file");
    }

    private void initComponents() {
        summaryLabel = ComponentFactory.label(" ");
        // Subclassed only to make every cell read-only.
        matrixModel = new DefaultTableModel() {
            static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        matrixTable = new JTable(matrixModel);
        scrollPane = new JScrollPane(matrixTable);
        scrollPane.setPreferredSize(new Dimension(560, 360));
    }

    private void initLayout() {
        setLayout(layout);
        add(summaryLabel);
        add(scrollPane);
        // The label is pinned to the top-left margin; the scroll pane hangs below it and stretches
        // to the other three edges, with the negative offsets pulling its east and south edges
        // inside the panel.
        layout.putConstraint(north, summaryLabel, panelMargin, north, this);
        layout.putConstraint(west, summaryLabel, panelMargin, west, this);
        layout.putConstraint(north, scrollPane, dist, south, summaryLabel);
        layout.putConstraint(west, scrollPane, panelMargin, west, this);
        layout.putConstraint(east, scrollPane, -panelMargin, east, this);
        layout.putConstraint(south, scrollPane, -panelMargin, south, this);
    }

    /**
     * There is nothing to check or save here, since this tab only displays the Inputs tab's list.
     */
    public boolean preOkEditAction() {
        return true;
    }

    public void okEditAction() {
    }

    public void cancelEditAction() {
    }

    /**
     * The matrix follows the files listed in the Inputs tab.
     */
    public void tabActivated() {
        populateData();
    }

    private int panelMargin = 20;
    private int dist = 5;

    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private JLabel summaryLabel;
    private DefaultTableModel matrixModel;
    private JTable matrixTable;
    private JScrollPane scrollPane;

    static final long serialVersionUID = 1L;
}
