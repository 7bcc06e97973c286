/*
 * Shows a read-only tree of the study's files, grouped by EditStudyMatrixPanel.groupFiles, under a
 * root named after the module. The file list is taken from the Inputs panel each time populateData
 * runs, which happens in the constructor and on every tabActivated, so the tree is rebuilt rather
 * than updated. The OK and cancel hooks change nothing in the module.
 */
package ui.gui.panels;

import data.module.DataModule;

import java.awt.Dimension;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SpringLayout;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.dialogs.EditModuleDialog;

/**
 * The Grouping tab of a study: the files of the Inputs tab grouped by folder, one group per
 * subject. It is filled again each time the tab is shown, so it follows the Inputs tab.
 */
public class EditGroupingPanel extends JPanel implements ModuleEditor {

    private DataModule module;
    private EditStudyModulePanel inputsPanel;
    private EditStudyMatrixPanel matrixPanel;
    private SpringLayout layout;

    public EditGroupingPanel(EditModuleDialog owner, DataModule module, EditStudyModulePanel inputsPanel,
            EditStudyMatrixPanel matrixPanel, SpringLayout layout) {
        this.module = module;
        this.inputsPanel = inputsPanel;
        this.matrixPanel = matrixPanel;
        this.layout = layout;
        initComponents();
        initLayout();
        populateData();
    }

    /**
     * Groups the files now listed in the Inputs tab.
     */
    public void populateData() {
        // Each map key becomes a group node, and each file listed under it becomes a leaf below
        // that node.
        Map<String, List<String>> groups = EditStudyMatrixPanel.groupFiles(inputsPanel.getStudyFiles());
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(module.getName());
        // Counts the leaves across all groups for the summary.
        int files = 0;
        for (Map.Entry<String, List<String>> g : groups.entrySet()) {
            DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode(g.getKey());
            for (String f : g.getValue()) {
                groupNode.add(new DefaultMutableTreeNode(f));
                files++;
            }
            root.add(groupNode);
        }
        // A new model replaces the old tree as a whole.
        groupTree.setModel(new DefaultTreeModel(root));
        // getRowCount is read on each pass, and expanding a row adds its children as new rows.
        // Rows revealed by an earlier expansion are therefore reached later in the same loop, and
        // the whole tree ends up open.
        for (int i = 0; i < groupTree.getRowCount(); i++) {
            groupTree.expandRow(i);
        }
        // For example, two folders holding 5 and 7 files read "2 groups of 12 files".
        summaryLabel.setText(groups.size() + " groups of " + files + " files");
    }

    private void initComponents() {
        summaryLabel = ComponentFactory.label(" ");
        groupTree = new JTree();
        scrollPane = new JScrollPane(groupTree);
        scrollPane.setPreferredSize(new Dimension(560, 360));
    }

    private void initLayout() {
        setLayout(layout);
        add(summaryLabel);
        add(scrollPane);
        // The tree pane fills the panel below the summary, inside the margin on every side.
        layout.putConstraint(north, summaryLabel, panelMargin, north, this);
        layout.putConstraint(west, summaryLabel, panelMargin, west, this);
        layout.putConstraint(north, scrollPane, dist, south, summaryLabel);
        layout.putConstraint(west, scrollPane, panelMargin, west, this);
        layout.putConstraint(east, scrollPane, -panelMargin, east, this);
        layout.putConstraint(south, scrollPane, -panelMargin, south, this);
    }

    public boolean preOkEditAction() {
        return true;
    }

    public void okEditAction() {
    }

    public void cancelEditAction() {
    }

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
    private JTree groupTree;
    private JScrollPane scrollPane;

    static final long serialVersionUID = 1L;
}
