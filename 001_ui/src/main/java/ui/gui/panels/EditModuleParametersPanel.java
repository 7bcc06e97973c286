/*
 * Edits a module's parameter list in a table that works on copies rather than on the module
 * itself. populateData builds each row from the name, type, state, required flag and, for
 * ConcreteModule and WebServiceModule, the input flag, then appends a working clone and the
 * original parameter; a row added in the dialog has null as its original. A table model listener
 * applies cell edits to the clone and carries state and type changes over to related rows. Row
 * selection drives the tabbed detail panels through parameterTableRowChanged and
 * displayComponents. The module is only changed once preOkEditAction accepts the names and
 * okEditAction writes every row back, adds new parameters, removes deleted ones, updates exports
 * and repaints the workflow.
 */
package ui.gui.panels;

import data.Datastore;
import data.Filetype;
import data.URL;
import data.Variable;
import data.module.ConcreteModule;
import data.module.Module;
import data.module.ViewerModule;
import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.PipelineFrame;
import ui.gui.javazui.ImageManager;
import ui.gui.listeners.ModuleParamTableListener;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.table.ParameterTableModel;
import ui.gui.workflow.WorkflowGUI;

import util.ModuleUtils;

/**
 * Implements ModuleEditor through preOkEditAction, okEditAction, cancelEditAction and
 * tabActivated. Until okEditAction runs, the table model together with toBeDeleted hold every
 * pending change.
 */
public class EditModuleParametersPanel extends JPanel implements ModuleEditor {

    public EditModuleParametersPanel(JDialog owner, Module module, SpringLayout layout) {
        this.ownerDialog = owner;
        this.module = module;
        this.layout = layout;
        // Starts empty and only gains originals of removed rows, so the module's own list stays
        // intact until okEditAction.
        this.toBeDeleted = new LinkedList<ConcreteParameter>();

        initComponents();
        initLayout();
        initListeners();

        // Rows are loaded only after the listeners exist. tabActivated runs populateData again for
        // web service modules.
        populateData();
    }

    /* Initialize components */
    private void initComponents() {
        // disabledColumns stays null for every module kind except viewers, which pass column 4 to
        // the table model as disabled.
        List<Integer> disabledColumns = null;
        if (this.module instanceof ViewerModule) {
            disabledColumns = new LinkedList<Integer>();
            disabledColumns.add(4);
        }
        this.parameterTableModel = new ParameterTableModel(disabledColumns);
        if (this.module instanceof WebServiceModule) {
            // Each map keys a condition by column index; the values that lock the cell are
            // separated by "|", so the input column is locked for every type but Flow Control.
            Map<Integer, String> nameConditions = new HashMap<Integer, String>();
            // For the name column the condition is on column 4 being "true", so in a web service
            // module the name of an input parameter is locked.
            nameConditions.put(4, "true");
            Map<Integer, String> inputConditions = new HashMap<Integer, String>();
            inputConditions.put(1, "Directory|Enumerated|File|Number|String");
            this.parameterTableModel.setCellNonEditable(0, nameConditions);
            this.parameterTableModel.setCellNonEditable(4, inputConditions);
        }
        this.parameterTable = new JTable(this.parameterTableModel);

        TableColumnModel parameterColumnModel = this.parameterTable.getColumnModel();

        // Columns 0 to 3 are present for every module kind. Column 4 is sized below only when it
        // carries the input flag.
        TableColumn nameColumn = parameterColumnModel.getColumn(0);
        TableColumn typeColumn = parameterColumnModel.getColumn(1);
        TableColumn stateColumn = parameterColumnModel.getColumn(2);
        TableColumn requiredColumn = parameterColumnModel.getColumn(3);

        // column for parameter name
        nameColumn.setMaxWidth(Short.MAX_VALUE);
        // column for parameter type
        typeColumn.setPreferredWidth(80);
        // Setting the maximum equal to the preferred width keeps the type, state and required
        // columns fixed. Because the name column's maximum is Short.MAX_VALUE, any extra width
        // goes to the name column.
        typeColumn.setMaxWidth(80);
        // column for parameter state
        stateColumn.setPreferredWidth(60);
        stateColumn.setMaxWidth(60);
        // column for parameter required
        requiredColumn.setPreferredWidth(60);
        requiredColumn.setMaxWidth(60);

        // Only ConcreteModule and WebServiceModule rows hold the input flag in column 4, so only
        // these get the narrow input column.
        if (this.module instanceof ConcreteModule || this.module instanceof WebServiceModule) {
            // column for parameter I/O
            TableColumn inputColumn = parameterColumnModel.getColumn(4);
            inputColumn.setPreferredWidth(40);
            inputColumn.setMaxWidth(40);
        }

        this.parameterTableScrollPane = new JScrollPane(this.parameterTable);
        // Before layout getWidth returns 0, so only the 100-pixel height matters here. The width
        // comes from the SpringLayout edges set in initLayout.
        this.parameterTableScrollPane.setPreferredSize(new Dimension(this.parameterTableScrollPane.getWidth(), 100));
        this.parameterTableScrollPane.setSize(new Dimension(this.parameterTableScrollPane.getWidth(), 100));

        this.removeParameterButton = ComponentFactory.button("Remove");
        this.removeParameterButton.setIcon(new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/remove.png")));
        this.removeParameterButton.setToolTipText("Remove selected parameter(s)");
        // Remove and Clone start disabled. parameterTableRowChanged enables them once a row is
        // selected.
        this.removeParameterButton.setEnabled(false);
        Dimension prefSize = this.removeParameterButton.getPreferredSize();
        // On Windows the Remove button gets 20 extra pixels of width, elsewhere 10. Add and Clone
        // always get 10.
        if (Constants.isWindows) {
            this.removeParameterButton.setPreferredSize(new Dimension(prefSize.width + 20, prefSize.height));
        } else {
            this.removeParameterButton.setPreferredSize(new Dimension(prefSize.width + 10, prefSize.height));
        }

        this.addParameterButton = ComponentFactory.button("Add");
        this.addParameterButton.setIcon(new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/add.png")));
        this.addParameterButton.setToolTipText("Add a new parameter");
        prefSize = this.addParameterButton.getPreferredSize();
        this.addParameterButton.setPreferredSize(new Dimension(prefSize.width + 10, prefSize.height));

        this.cloneParameterButton = ComponentFactory.button("Clone");
        this.cloneParameterButton.setIcon(new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/clone.png")));
        this.cloneParameterButton.setToolTipText("Clone selected parameter(s)");
        this.cloneParameterButton.setEnabled(false);
        prefSize = this.cloneParameterButton.getPreferredSize();
        this.cloneParameterButton.setPreferredSize(new Dimension(prefSize.width + 10, prefSize.height));

        // parameterPanels receives parameterTableRowChanged on every selection change. It holds
        // one general panel (the web service one or the plain one) followed by the dependency,
        // transformation and metadata panels.
        this.parameterPanels = new LinkedList<ParameterPanel>();
        this.tabbedPane = new JTabbedPane();
        this.tabbedPane.setPreferredSize(new Dimension(175, 100));

        // generalPanel is created for every module kind because displayComponents and
        // parameterTableRowChanged use it directly. It is not added as a tab here;
        // displayComponents later inserts a "General" tab at index 0.
        this.generalPanel = new ParameterGeneralPanel(this.ownerDialog, this.parameterTable, this.parameterTableModel);
        // currParam is still null at this point, so the general, dependency, transformation and
        // metadata panels all start without a parameter.
        this.generalPanel.setParameter(this.currParam);
        if (this.module instanceof WebServiceModule) {
            this.wsGeneralPanel = new ParameterWSGeneralPanel(this.ownerDialog);
            this.parameterPanels.add(this.wsGeneralPanel);
        } else {
            this.parameterPanels.add(this.generalPanel);
        }

        ParameterDependencyPanel dependencyPanel = new ParameterDependencyPanel(this.currParam, this.parameterTable, this.parameterTableModel);
        this.tabbedPane.addTab("Dependencies", null, dependencyPanel);
        this.parameterPanels.add(dependencyPanel);

        ParameterTransformationPanel transformationPanel = new ParameterTransformationPanel(this.currParam, this.parameterTable, this.parameterTableModel);
        this.tabbedPane.addTab("Transformations", null, transformationPanel);
        this.parameterPanels.add(transformationPanel);

        ParameterMetadataPanel metadataPanel = new ParameterMetadataPanel(this.currParam);
        this.tabbedPane.addTab("Metadata", null, metadataPanel);
        this.parameterPanels.add(metadataPanel);

        // The tabs stay hidden until exactly one row is selected.
        this.tabbedPane.setVisible(false);
    }

    /* Layout Components */
    private void initLayout() {
        this.setLayout(this.layout);

        // table to specify parameters
        this.add(this.parameterTableScrollPane);
        // The table's east edge sits panelMargin (15 pixels) left of the panel's east edge, and
        // its west edge 15 pixels right of the panel's west edge. The table therefore stretches
        // with the panel and starts at the very top.
        this.layout.getConstraints(this.parameterTableScrollPane).setConstraint(this.east, Spring.sum(Spring.constant(-this.panelMargin), this.layout.getConstraint(this.east, this)));
        this.layout.putConstraint(this.west, this.parameterTableScrollPane, this.panelMargin, this.west, this);
        this.layout.putConstraint(this.north, this.parameterTableScrollPane, 0, this.north, this);

        // button to add new parameter
        this.add(this.addParameterButton);
        // Add is right-aligned with the table, 2 pixels below it. Remove sits directly to Add's
        // left, and Clone is aligned with the table's left edge.
        this.layout.putConstraint(this.east, this.addParameterButton, 0, this.east, this.parameterTableScrollPane);
        this.layout.putConstraint(this.north, this.addParameterButton, 2, this.south, this.parameterTableScrollPane);

        // button to remove selected parameter(s)
        this.add(this.removeParameterButton);
        this.layout.putConstraint(this.east, this.removeParameterButton, 0, this.west, this.addParameterButton);
        this.layout.putConstraint(this.north, this.removeParameterButton, 2, this.south, this.parameterTableScrollPane);
        
        // button to clone selected parameter(s)
        this.add(this.cloneParameterButton);
        this.layout.putConstraint(this.west, this.cloneParameterButton, 0, this.west, this.parameterTableScrollPane);
        this.layout.putConstraint(this.north, this.cloneParameterButton, 2, this.south, this.parameterTableScrollPane);

        // tabbed pane for all the components to specify attributes
        this.add(this.tabbedPane);
        // The tabbed pane is pinned to the panel's bottom so it takes the remaining height. Its
        // east edge is dist (5) beyond the table's east edge, for example panel east minus 15 plus
        // 5, which is minus 10. Its west edge is 5 from the panel and its top 5 below the Remove
        // button.
        this.layout.getConstraints(this.tabbedPane).setConstraint(this.south, this.layout.getConstraint(this.south, this));
        this.layout.getConstraints(this.tabbedPane).setConstraint(this.east, Spring.sum(Spring.constant(this.dist), this.layout.getConstraint(this.east, this.parameterTableScrollPane)));
        this.layout.putConstraint(this.west, this.tabbedPane, this.dist, this.west, this);
        this.layout.putConstraint(this.north, this.tabbedPane, this.dist, this.south, this.removeParameterButton);
        
        // A null type hides the tabbed pane, which matches the startup state with no row selected.
        displayComponents(null, false);
        
        this.validate();
    }

    /* initialize listeners for each components */
    private void initListeners() {
        // table listener
        ModuleParamTableListener listener = new ModuleParamTableListener(this.parameterTable, this.parameterTableModel, this);
        // One listener object receives selection, click and mouse-motion events from the table,
        // and is handed this panel as the target for its callbacks.
        this.parameterTable.getSelectionModel().addListSelectionListener(listener);
        this.parameterTable.addMouseListener(listener);
        this.parameterTable.addMouseMotionListener(listener);

        // react to edited table cells
        this.parameterTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // The state cascade in case 2 raises ignoreEvents while it writes other rows, so
                // those writes are not handled a second time.
                if (EditModuleParametersPanel.this.ignoreEvents) {
                    return;
                }
                // Only cell updates are handled here; any other kind of table event returns.
                if (e.getType() != TableModelEvent.UPDATE) {
                    return;
                }
                int row = e.getFirstRow();
                // HEADER_ROW signals a structure change rather than a cell edit.
                if (row == TableModelEvent.HEADER_ROW) {
                    return;
                }
                // Column 4 is read as the input flag and column 5 as the working copy. cp is the
                // clone being edited, so nothing in this listener touches the module's own
                // parameter.
                String paramType = (String)EditModuleParametersPanel.this.parameterTableModel.getValueAt(row, 1);
                String paramState = (String)EditModuleParametersPanel.this.parameterTableModel.getValueAt(row, 2);
                Boolean isInput = (Boolean)EditModuleParametersPanel.this.parameterTableModel.getValueAt(row, 4);
                ConcreteParameter cp = (ConcreteParameter)EditModuleParametersPanel.this.parameterTableModel.getValueAt(row, 5);

                switch (e.getColumn()) {

                    // Parameter name changed - update references to the old name
                    case 0:

                        // oldname is read from the clone before setName runs, so it still holds
                        // the name shown before the edit.
                        String oldname = cp.getName();
                        String newname = (String)EditModuleParametersPanel.this.parameterTableModel.getValueAt(row, 0);

                        cp.setName(newname);

                        // now, check parameters who are dependees (cardinality base)
                        List<ConcreteParameter> allParas = EditModuleParametersPanel.this.getParameters();
                        // Every row's clone whose cardinality base is the old name is pointed at
                        // the new one. For example, renaming "count" to "n" updates each clone
                        // whose cardinality base was "count".
                        for (ConcreteParameter c : allParas) {
                            if (c.getCardinalityBase().equals(oldname)) {
                                c.setCardinalityBase(newname);
                            }
                        }

                        // wsGeneralPanel exists only for web service modules, which is why this
                        // call is guarded by the module kind.
                        if (EditModuleParametersPanel.this.module instanceof WebServiceModule) {
                            EditModuleParametersPanel.this.wsGeneralPanel.parameterRenamed(oldname, newname);
                        }

                        break;

                    // Parameter type changed
                    case 1:

                        // refresh tab panels
                        EditModuleParametersPanel.this.displayComponents(paramType, isInput);

                        // Returns when no cell is being edited. In that case the tabs are
                        // refreshed, but the value conversion and the type change on cp below do
                        // not happen.
                        int selectedRow = EditModuleParametersPanel.this.parameterTable.getEditingRow();
                        if (selectedRow == -1) {
                            return;
                        }

                        // convert values between URLs and plain paths to fit the new type
                        List<Variable> values = cp.getValues();
                        if (values != null) {

                            for (Variable val : values) {

                               // A value for which makeURL returns null is treated as a plain path
                               // and, for File or Directory types, gets the pipeline localhost
                               // prefix. A parsed URL is cut back to its path when the type
                               // becomes String or Number. All other combinations leave the value
                               // as it is.
                               String value = val.getInterpretedValue();
                               URL url = URL.makeURL(value);

                               if (url == null) {

                                    if (paramType.startsWith("File") || paramType.startsWith("Directory")) {
                                        val.setValue("pipeline://localhost/" + value);
                                    }

                               } else if (paramType.startsWith("String") || paramType.startsWith("Number")) {
                                    val.setValue(url.getPath());
                               }
                            }

                            // The elements were changed in place; the list is then set back on the
                            // clone.
                            cp.setValues(values);
                        }

                        // reset input status if changed from 'flow control'
                        if (EditModuleParametersPanel.this.module instanceof WebServiceModule && cp.getParameterType().equals("Flow Control") && !paramType.equals("Flow Control")) {
                            cp.setInput(false);
                            EditModuleParametersPanel.this.parameterTableModel.setValueAt(false, row, 4);
                        }

                        cp.setParameterType(paramType);

                        break;

                    // Concrete parameter state changed (enabled/disabled/exported)
                    case 2:

                        // enabled or exported
                        if (!paramState.equals("Disabled")) {

                            // Enabling or exporting a row raises each row listed in its dependees.
                            // A Disabled dependee takes the new state, and an Enabled one becomes
                            // Exported only when the new state is Exported. For example, if row B
                            // lists A and A is Enabled, exporting B makes A Exported, while an
                            // already Exported A is left alone.
                            for (String paramId : cp.getDependees()) {
                                // Dependee IDs are matched against the clone IDs in column 5. The
                                // break stops the scan at the first matching row.
                                for (int i = 0; i < EditModuleParametersPanel.this.parameterTableModel.getRowCount(); i++) {

                                    ConcreteParameter dp = (ConcreteParameter)EditModuleParametersPanel.this.parameterTableModel.getValueAt(i, 5);
                                    if (dp.getID().equals(paramId)) {

                                        String state = (String)EditModuleParametersPanel.this.parameterTableModel.getValueAt(i, 2);

                                        if (state.equals("Disabled") || (state.equals("Enabled") && paramState.equals("Exported"))) {

                                            // ignoreEvents is set only around this write, so the
                                            // dependee's own change is not processed and the
                                            // cascade stops after one level.
                                            EditModuleParametersPanel.this.ignoreEvents = true;
                                            EditModuleParametersPanel.this.parameterTableModel.setValueAt(paramState, i, 2);
                                            EditModuleParametersPanel.this.ignoreEvents = false;

                                        }
                                        break;

                                    }
                                }
                            }

                        // disabled
                        } else {

                            // Disabling a row disables every row listed in its dependents. This is
                            // also one level deep, because events are ignored during each write.
                            for (String paramId : cp.getDependents()) {
                                for (int i = 0; i < EditModuleParametersPanel.this.parameterTableModel.getRowCount(); i++) {

                                    ConcreteParameter dp = (ConcreteParameter)EditModuleParametersPanel.this.parameterTableModel.getValueAt(i, 5);
                                    if (dp.getID().equals(paramId)) {

                                        String state = (String)EditModuleParametersPanel.this.parameterTableModel.getValueAt(i, 2);

                                        if (paramState.equals("Disabled")) {

                                            EditModuleParametersPanel.this.ignoreEvents = true;                                            
                                            EditModuleParametersPanel.this.parameterTableModel.setValueAt(paramState, i, 2);
                                            EditModuleParametersPanel.this.ignoreEvents = false;

                                        }
                                        break;

                                    }
                                }
                            }
                        }

                        break;

                    // Concrete parameter required changed
                    case 3:

                        // Any change to the required flag of a Disabled row switches that row to
                        // Enabled. This write is not under ignoreEvents, so case 2 then raises its
                        // dependees.
                        Boolean isRequired = (Boolean)EditModuleParametersPanel.this.parameterTableModel.getValueAt(row, 3);
                        cp.setRequired(isRequired);
                        String state = (String)EditModuleParametersPanel.this.parameterTableModel.getValueAt(row, 2);
                        if (state.equals("Disabled")) {
                            EditModuleParametersPanel.this.parameterTableModel.setValueAt("Enabled", row, 2);
                        }
                        break;

                    // Concrete parameter input changed
                    case 4:

                        // The flag is stored on the clone first, because displayComponents picks
                        // the general panel from the input flag.
                        cp.setInput(isInput);

                        EditModuleParametersPanel.this.displayComponents(paramType, isInput);

                        // parameterTableMouseMoved offers Enumerated only for input parameters.
                        // Clearing the input flag therefore turns an Enumerated row into String,
                        // and that write is then handled as a type change.
                        if (!isInput) {
                            String type = (String)EditModuleParametersPanel.this.parameterTableModel.getValueAt(row, 1);
                            if (type.equals("Enumerated")) {
                                EditModuleParametersPanel.this.parameterTableModel.setValueAt("String", row, 1);
                            }
                        }
                        break;
                }
            }
        });

        // addParameterButton
        this.addParameterButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                EditModuleParametersPanel.this.addParameterAction();
            }
        });

        // cloneParameterButton
        this.cloneParameterButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                EditModuleParametersPanel.this.cloneParameterAction();
            }
        });

        // removeParameterButton
        this.removeParameterButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                EditModuleParametersPanel.this.removeParameterAction();
            }
        });
    }

    // create a viewer parameter with the given name accepting all data file types
    public static ConcreteParameter addDefaultViewerParameter(boolean required, String new_name) {
        // Static and independent of panel state. The returned parameter belongs to no module and
        // no table row.
        ConcreteParameter cp = new ConcreteParameter();
        cp.setRequired(required);
        List<Filetype> filetypes = new LinkedList<Filetype>();
        for (Filetype filetype : Datastore.getAllFiletypes()) {
            // Keeps data file types except extensions ending in "hdr", and except those ending in
            // "img" unless the type's needs string starts with "hdr". For example, a plain "img"
            // type is dropped, while an "img" type whose needs string begins with "hdr" is kept.
            if (Filetype.isDataFileType("." + filetype.getExtension()) &&
                    !filetype.getExtension().endsWith("hdr") &&
                    (!filetype.getExtension().endsWith("img") ||
                    filetype.getNeedsString().startsWith("hdr"))) {
                filetypes.add(filetype);
            }
        }
        cp.setFileTypes(filetypes);
        // A random UUID gives the parameter an identity that does not depend on its name.
        cp.setID(UUID.randomUUID().toString());
        cp.setName(new_name);

        return cp;
    }

    private void populateArguments(ConcreteParameter cp) {
        // The tabs are shown only for exactly one selected row. With no row or several rows they
        // are hidden and nothing is filled in.
        if (this.parameterTable.getSelectedRowCount() != 1) {
            this.tabbedPane.setVisible(false);
            return;
        }
        this.tabbedPane.setVisible(true);
        
        String paramType = (String)this.parameterTable.getValueAt(this.parameterTable.getSelectedRow(), 1);

        // The type is read from the selected row's column 1 rather than from cp. Enumerated and
        // Flow Control rows, or a null cp, leave the general panel unfilled.
        if (cp == null || paramType.equals("Enumerated") || paramType.equals("Flow Control")) {
            return;
        }

        // populate module editors general panel
        if (this.generalPanel.isVisible()) {
            this.generalPanel.populateArguments(cp);
        }
    }

    // populate the parameter table
    private void populateData() {
        // get all parameters for the module
        List<Parameter> allParameters = this.module.getParameters();
        // Collections.sort orders the returned list by the parameters' natural ordering before
        // rows are built, so rows follow that order.
        Collections.sort(allParameters);
        for (Parameter p : allParameters) {
            // Metadata and predefined parameters get no row, so they cannot be edited in this
            // table.
            if (p.isMetadata() || p.isPredefinedParameter()) {
                continue;
            }

            ConcreteParameter cp = (ConcreteParameter)p;
            // The clone is the working copy. Its dependee and dependent lists are swapped to IDs,
            // which stay stable while names are edited in the table; okEditAction maps them back
            // to names at the end.
            ConcreteParameter clone = ModuleUtils.cloneConcreteParameter(cp);
            List<String> dependeeIDs = clone.getDependeesByID();
            List<String> dependentIDs = clone.getDependentsByID();
            clone.setDependees(dependeeIDs);
            clone.setDependents(dependentIDs);
            // Exported takes precedence over enabled. A parameter shows "Disabled" only when it is
            // neither exported nor enabled.
            String state = cp.isExported() ? "Exported" : cp.isEnabled() ? "Enabled" : "Disabled";

            // add parameter to the table
            if (this.module instanceof ConcreteModule || this.module instanceof WebServiceModule) {
                // The row ends with the clone, then the original. A non-null original tells
                // okEditAction to update an existing parameter.
                this.parameterTableModel.addRow(new Object[]{cp.getName(), cp.getParameterType(), state, cp.isRequired(), cp.isInput(), clone, cp});
            } else {
                this.parameterTableModel.addRow(new Object[]{cp.getName(), cp.getParameterType(), state, cp.isRequired(), clone, cp});
            }
        }
    }

    /**
     * A new row carries cp as its working copy and null as its original, which okEditAction reads
     * as a parameter to add to the module.
     */
    private void addParameterAction() {
        ConcreteParameter cp = new ConcreteParameter();
        cp.setID(UUID.randomUUID().toString());
        // find unique name
        int i = 0;
        String new_name;
        boolean name_found;
        // Tries "New parameter 1", "New parameter 2", and so on, until no row has that name. For
        // example, if "New parameter 1" already exists, the result is "New parameter 2".
        do {
            name_found = true;
            new_name = "New parameter " + (i++ + 1);
            for (int j = 0; j < this.parameterTable.getRowCount(); j++) {
                if (((String)this.parameterTable.getValueAt(j, 0)).equals(new_name)) {
                    name_found = false;
                }
            }
        } while (!name_found);
        cp.setName(new_name);
        cp.setModule(this.module);

        // A web service parameter starts as a non-input String, which is the case where
        // displayComponents shows the web service general panel.
        if (this.module instanceof WebServiceModule) {
            cp.setParameterType("String");
            cp.setInput(false);
        }
        
        // The new row goes just below the selected row, or at the end when nothing is selected,
        // and is then selected.
        int selectedRow = this.parameterTable.getSelectedRow();
        if (selectedRow != -1) {

            if (this.module instanceof ConcreteModule || this.module instanceof WebServiceModule) {
                // A new row starts Enabled and not required.
                this.parameterTableModel.insertRow(selectedRow+1, new Object[]{cp.getName(), cp.getParameterType(), "Enabled", false, cp.isInput(), cp, null});
            } else {
                this.parameterTableModel.insertRow(selectedRow+1, new Object[]{cp.getName(), cp.getParameterType(), "Enabled", false, cp, null});
            }
            this.parameterTable.setRowSelectionInterval(selectedRow+1, selectedRow+1);

        } else {

            if (this.module instanceof ConcreteModule || this.module instanceof WebServiceModule) {
                this.parameterTableModel.addRow(new Object[]{cp.getName(), cp.getParameterType(), "Enabled", false, cp.isInput(), cp, null});
            } else {
                this.parameterTableModel.addRow(new Object[]{cp.getName(), cp.getParameterType(), "Enabled", false, cp, null});
            }
            int lastRow = this.parameterTableModel.getRowCount()-1;
            this.parameterTable.setRowSelectionInterval(lastRow, lastRow);
        }
    }

    /* clone selected parameter(s) */
    private void cloneParameterAction() {
        // getSelectedRow returns the lowest selected index. It is used below to restore the
        // selection.
        int selectedRow = this.parameterTable.getSelectedRow();
        if (selectedRow == -1) {
            return;
        }

        if (this.parameterTable.getSelectedRowCount() > 1) {

            List<Integer> selectedRows = new LinkedList<Integer>();
            for (int row : this.parameterTable.getSelectedRows()) {
                selectedRows.add(row);
            }
            // sort in ascending order
            Collections.sort(selectedRows);
            // reverse to work from bottom of table to top of table
            Collections.reverse(selectedRows);

            // Working from the bottom up means a clone inserted below one row does not shift rows
            // still to be processed. For example, with rows 2 and 5 selected, cloning 5 inserts at
            // 6 and row 2 stays at index 2.
            for (int row : selectedRows) {
                cloneParameter(row);
            }

        } else {
            cloneParameter(selectedRow);
        }

        // Afterwards the selection goes back to the first originally selected row, or to the last
        // row if that index no longer exists.
        ListSelectionModel selectionModel = this.parameterTable.getSelectionModel();
        int rowCount = this.parameterTableModel.getRowCount();
        if (selectedRow >= rowCount) {
            selectionModel.setSelectionInterval(rowCount - 1, rowCount - 1);
        } else {
            selectionModel.setSelectionInterval(selectedRow, selectedRow);
        }
    }
    
    private void cloneParameter(int row) {

        // The source is the working copy in column 5, so the clone carries any unsaved edits. It
        // gets a new ID, and its row has a null original, so okEditAction adds it as a new
        // parameter.
        ConcreteParameter orig = (ConcreteParameter) this.parameterTableModel.getValueAt(row, 5);
        ConcreteParameter clone = ModuleUtils.cloneConcreteParameter(orig);
        clone.setID(UUID.randomUUID().toString());

        // find unique name
        boolean name_found = true;
        int i = 0;
        String new_name;
        do {
            name_found = true;
            // The base name is clone.getName(), which stays the source name throughout the loop
            // because setName comes after it. For example, cloning "Input" while "Input (1)"
            // exists yields "Input (2)".
            new_name = clone.getName() + " (" + ++i + ")";
            for (int j = 0; j < this.parameterTable.getRowCount(); j++) {
                if (((String) this.parameterTable.getValueAt(j, 0)).equals(new_name)) {
                    name_found = false;
                }
            }
        } while (!name_found);
        clone.setName(new_name);

        if (this.module instanceof ConcreteModule || this.module instanceof WebServiceModule) {
            // Whatever the source's settings, the clone's row starts Enabled and not required.
            // okEditAction later applies these table values to the copy.
            this.parameterTableModel.insertRow(row + 1, new Object[]{clone.getName(), clone.getParameterType(), "Enabled", false, clone.isInput(), clone, null});
        } else {
            this.parameterTableModel.insertRow(row + 1, new Object[]{clone.getName(), clone.getParameterType(), "Enabled", false, clone, null});
        }

        // Each clone is selected as it is made. cloneParameterAction then resets the final
        // selection.
        this.parameterTable.setRowSelectionInterval(row + 1, row + 1);
    }

    /* remove selected parameter(s) */
    private void removeParameterAction() {
        int selectedRow = this.parameterTable.getSelectedRow();
        if (selectedRow == -1) {
            return;
        }

        if (this.parameterTable.getSelectedRowCount() > 1) {

            List<Integer> selectedRows = new LinkedList<Integer>();
            for (int row : this.parameterTable.getSelectedRows()) {
                selectedRows.add(row);
            }
            // sort in ascending order
            Collections.sort(selectedRows);
            // reverse to work from bottom of table to top of table
            Collections.reverse(selectedRows);

            // Removing from the bottom up keeps lower indexes valid. For example, with rows 1 and
            // 3 selected, removing 3 first leaves row 1 at index 1.
            for (int row : selectedRows) {
                removeParameter(row);
            }

        } else {
            removeParameter(selectedRow);
        }

        ListSelectionModel selectionModel = this.parameterTable.getSelectionModel();
        int rowCount = this.parameterTableModel.getRowCount();
        // For example, removing row 4 out of 5 leaves 4 rows, so the selection moves to the new
        // last row, 3.
        if (selectedRow >= rowCount) {
            selectionModel.setSelectionInterval(rowCount - 1, rowCount - 1);
        } else {
            selectionModel.setSelectionInterval(selectedRow, selectedRow);
        }
    }
    
    private void removeParameter(int row) {

        // Only rows with an original are recorded for deletion, and the module is changed only in
        // okEditAction. Rows added in the dialog simply disappear.
        if (this.parameterTableModel.getValueAt(row, 6) != null) {
            ConcreteParameter param = (ConcreteParameter)this.parameterTableModel.getValueAt(row, 6);
            this.toBeDeleted.add(param);
        }

        this.parameterTableModel.removeRow(row);

    }

    private void displayComponents(String pType, boolean isInput) {
        // With several rows selected the tabs are hidden, and no panel is updated.
        if (this.parameterTable.getSelectedRowCount() > 1) {
            this.tabbedPane.setVisible(false);
            return;
        }
        
        ConcreteParameter selectedParam = null;
        int selectedRow = this.parameterTable.getSelectedRow();
        if (selectedRow != -1) {
            selectedParam = (ConcreteParameter)this.parameterTableModel.getValueAt(selectedRow, 5);
        }
        
        // A null type hides the tabs but still falls through to the general-panel update at the
        // end.
        if (pType == null) {

            this.tabbedPane.setVisible(false);
            
        } else {

            if (this.module instanceof WebServiceModule) {

                // non-input String or Number parameters use the web service panel
                if (!isInput && (isInput || pType.equals("String") || pType.equals("Number"))) {

                    // JTabbedPane.insertTab removes a component that is already in the pane before
                    // inserting it. Repeated calls therefore keep a single "General" tab at index
                    // 0.
                    if (this.tabbedPane.getComponentAt(0) instanceof ParameterGeneralPanel) {
                        this.tabbedPane.remove(0);
                    }
                    this.generalPanel.setVisible(false);
                    this.wsGeneralPanel.setVisible(true);
                    this.tabbedPane.insertTab("General", null, this.wsGeneralPanel, null, 0);

                } else {
                    if (this.tabbedPane.getComponentAt(0) instanceof ParameterWSGeneralPanel) {
                        this.tabbedPane.remove(0);
                    }
                    this.tabbedPane.insertTab("General", null, this.generalPanel, null, 0);
                    this.generalPanel.setVisible(true);
                    this.wsGeneralPanel.setVisible(false);
                    this.generalPanel.displayComponents(pType, selectedParam);
                }

            } else {

                // For other module kinds the plain general panel is inserted once at index 0 and
                // then stays there.
                if (this.tabbedPane.getComponentAt(0) instanceof ParameterWSGeneralPanel) {
                    this.tabbedPane.remove(0);
                }
                if (!(this.tabbedPane.getComponentAt(0) instanceof ParameterGeneralPanel)) {
                    this.tabbedPane.insertTab("General", null, this.generalPanel, null, 0);
                }

            }

            // Tab 0 is always the "General" tab at this point, so it is selected before its fields
            // are filled.
            this.tabbedPane.setSelectedIndex(0);

            populateArguments(selectedParam);
        }

        // The general panel is shown the type and the selected clone. Otherwise, for a web service
        // module, the panel gets the clone together with the module's selected interface and
        // operation.
        if (this.generalPanel.isVisible()) {
            
            this.generalPanel.displayComponents(pType, selectedParam);

        } else if (this.module instanceof WebServiceModule && this.wsGeneralPanel.isVisible()) {

            WebServiceModule wsModule = (WebServiceModule)this.module;
            if (selectedParam != null) {
                this.wsGeneralPanel.setParameter(selectedParam, wsModule.getSelectedInterface(), wsModule.getSelectedOperation());
            }
        }
    }
    
    /* Listener functions for parameter table */
    public void parameterTableMouseMoved(int row, int column) {
        // The column's single cell editor is rebuilt as the pointer moves, so its choices match
        // the row under the pointer. The type list offers Enumerated only for input parameters,
        // and the state list omits Disabled for required ones.
        switch (column) {
            case 1:
                ConcreteParameter cp = (ConcreteParameter)this.parameterTableModel.getValueAt(row, 5);

                JComboBox combo = new JComboBox();
                combo.addItem("File");
                combo.addItem("Directory");
                combo.addItem("String");
                combo.addItem("Number");
                if (cp.isInput()) {
                    combo.addItem("Enumerated");
                }
                combo.addItem("Flow Control");

                TableColumnModel model = this.parameterTable.getColumnModel();
                model.getColumn(column).setCellEditor(new DefaultCellEditor(combo));
                break;

            case 2:

                cp = (ConcreteParameter)this.parameterTableModel.getValueAt(row, 5);

                combo = new JComboBox();
                combo.addItem("Enabled");
                if (!cp.isRequired()) {
                    combo.addItem("Disabled");
                }
                combo.addItem("Exported");

                TableColumnModel cm = this.parameterTable.getColumnModel();
                cm.getColumn(column).setCellEditor(new DefaultCellEditor(combo));

                break;
        }
    }
    
    // parameter table row selection changed
    public void parameterTableRowChanged() {

        // The selected tab is remembered because displayComponents resets the selection to tab 0.
        // It is restored below only if that index still exists, since the tab count can change
        // when the general tab is swapped.
        int selectedTab = this.tabbedPane.getSelectedIndex();

        int selectedRow = this.parameterTable.getSelectedRow();
        if (selectedRow == -1) {

            this.currParam = null;
            displayComponents(null, false);
            this.removeParameterButton.setEnabled(false);
            this.cloneParameterButton.setEnabled(false);

        } else {

            // currParam stays null while the panels refresh and is set only after all of them have
            // been updated.
            this.currParam = null;
            ConcreteParameter cp = (ConcreteParameter)this.parameterTableModel.getValueAt(selectedRow, 5);
            // Column 4 is read as the Boolean input flag of the selected row.
            boolean input = (Boolean)this.parameterTableModel.getValueAt(selectedRow, 4);
            String pType = cp.getParameterType();
            displayComponents(pType, input);

            // for viewer modules, enable remove only when more than one parameter is left
            if (this.module instanceof ViewerModule) {
                // For viewer modules, Remove is enabled only when more than one row exists.
                if (this.parameterTable.getRowCount() != 1) {
                    this.removeParameterButton.setEnabled(true);
                }
            } else {
                this.removeParameterButton.setEnabled(true);
            }

            this.cloneParameterButton.setEnabled(true);

            populateArguments(cp);

            // Every detail panel is told of the newly selected clone.
            for (ParameterPanel pp : this.parameterPanels) {
                pp.parameterTableRowChanged(cp);
            }

            if (selectedTab >= 0 && selectedTab < this.tabbedPane.getTabCount()) {
                this.tabbedPane.setSelectedIndex(selectedTab);
            }

            this.currParam = cp;
            // The general panel receives the parameter only when it is the visible general panel.
            if (this.generalPanel.isVisible()) {
                this.generalPanel.setParameter(this.currParam);
            }
        }        
    }

    /* actions to perform when ok is hit */
    @Override
    public void okEditAction() {

        // save entries of the cell currently being edited
        if (this.parameterTable.isEditing()) {
            // Stopping the editor first commits a pending cell value into the model before the
            // rows are read back.
            this.parameterTable.getCellEditor().stopCellEditing();
        }

        boolean needsRepaint = false;

        // delete concrete parameters
        for (ConcreteParameter cp : this.toBeDeleted) {
            // Removing an exported parameter changes the connect nodes shown in the workflow, so a
            // repaint is flagged.
            if (cp.isExported() && !needsRepaint) {
                needsRepaint = true;
            }

            this.module.removeParameter(cp);
        }

        // set modified concrete parameter arguments
        int numParams = this.parameterTableModel.getRowCount();
        for (int i = 0; i < numParams; i++) {

            // edited copy of the parameter
            ConcreteParameter copy = (ConcreteParameter)this.parameterTableModel.getValueAt(i, 5);

            // set parameter name, order, required and input
            copy.setName((String)this.parameterTableModel.getValueAt(i, 0));
            // The order is the row index, so the table's row order becomes the parameters' order.
            copy.setOrder(i);
            copy.setRequired((Boolean)this.parameterTableModel.getValueAt(i, 3));
            if (this.module instanceof ConcreteModule || this.module instanceof WebServiceModule) {
                copy.setInput((Boolean)this.parameterTableModel.getValueAt(i, 4));
            }

            // if original is null then parameter is new
            ConcreteParameter orig = (ConcreteParameter)this.parameterTableModel.getValueAt(i, 6);
            // A null original means a new or cloned row, so the working copy itself becomes the
            // module's parameter.
            if (orig == null) {
                this.module.addParameter(copy);
            }

            // Enable/disable parameter
            String state = (String)this.parameterTableModel.getValueAt(i, 2);
            boolean needsExport = false;
            boolean needsRemoveExport = false;

            // Export parameter so it is visible in the workflow
            if (state.equals("Exported")) {
                // For a new exported parameter, the module gets the current workflow's module
                // group as its parent if it has none, before export is called. An existing
                // parameter is exported further below, and only if it is not already exported.
                needsExport = true;
                if (orig == null) {
                    if (copy.getModule().getParentModule() == null) {
                        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
                        copy.getModule().setParentModule(workflow.getModuleGroup());
                    }

                    // export
                    copy.export();
                    needsRepaint = true;
                }

                // make it visible in the workflow
                if (!copy.isEnabled()) {
                    copy.setEnabled(true);
                }

            // disable connect nodes in the gui
            } else {
                // Any state other than Exported marks the export for removal. The parameter is
                // enabled only when the state is Enabled.
                needsRemoveExport = true;
                copy.setEnabled(state.equals("Enabled"));
            }

            // update the original parameter
            if (orig != null) {

                boolean smartlineNeedsUpdate = false;
                // A change of file types means the workflow lines attached to this parameter must
                // be updated.
                if (!copy.getFileTypes().equals(orig.getFileTypes())) {
                    smartlineNeedsUpdate = true;
                }

                orig.setTransformationBase(copy.getTransformationBase());
                orig.setCLPrefix(copy.getCLPrefix());
                orig.setCLPrefixSpaced(copy.isCLPrefixSpaced());
                orig.setCLPrefixForAllArguments(copy.isUsingCLPrefixForAllArguments());
                orig.setCardinalityBase(copy.getCardinalityBase());
                // dependencies
                orig.setDependees(copy.getDependees());
                orig.setDependents(copy.getDependents());                
                orig.setDescription(copy.getDescription());
                orig.setEnabled(copy.isEnabled());

                // A disabled parameter loses all of its connections.
                if (!copy.isEnabled()) {
                    for (Parameter c : orig.getConnections()) {
                        orig.removeConnection(c);
                    }
                }
                // Export is added or removed only when the original's current export state differs
                // from the table, and each change flags a repaint.
                if (needsExport && !orig.isExported()) {

                    orig.export();
                    needsRepaint = true;
                }
                if (needsRemoveExport && orig.isExported()) {

                    orig.removeExport();
                    needsRepaint = true;

                }
                orig.setEnumerations(copy.getEnumerations());
                orig.setFileTypes(copy.getFileTypes());
                orig.setID(copy.getID());
                orig.setInput(copy.isInput());
                orig.setName(copy.getName());
                orig.setOrder(copy.getOrder());
                orig.setParameterType(copy.getParameterType());
                orig.setHideData(copy.isHideData());
                orig.setCardinality(copy.getCardinality());
                orig.setRequired(copy.isRequired());
                orig.setTransformations(copy.getTransformations());
                orig.setTransformedParameterIncluded(copy.isTransformedParameterIncluded());
                orig.setMetadataElements(copy.getMetadataElements());              
                orig.setValues(copy.getValues());
                // only keep string extract for non-input String or Number parameters
                if (!copy.getParameterType().equals("Number") && !copy.getParameterType().equals("String") || copy.isInput()) {
                    orig.setStringExtract(null);
                } else {
                    orig.setStringExtract(copy.getStringExtract());
                }
                
                // keep list file flag only for non-input, non flow control parameters
                if (!copy.isInput() && !copy.getParameterType().equals("Flow Control") && copy.isListFile()) {
                    orig.setIsListFile(true);
                } else {
                    orig.setIsListFile(false);
                }

                // update smartlines if needed
                if (smartlineNeedsUpdate) {

                    // The connect node for this original is looked up in the module's GUI in the
                    // current group painter. Only that node's lines are updated, and only if the
                    // node exists.
                    WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
                    ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
                    ModuleGUI thisModuleGUI = currMGP.getModuleGUI(this.module);
                    ModuleConnectNode thisNode = thisModuleGUI.getConnectNodes().get(orig);

                    if (thisNode != null) {

                        currMGP.updateSmartlineModule(thisNode);

                    }
                }
            }
        }

        // if connect nodes need to be added, removed, or edited, the module needs to be repainted
        if (needsRepaint) {
            repaintModuleGUI();
        }

        // set dependees/dependents for all parameters
        Map<String, ConcreteParameter> paramMap = new HashMap<String, ConcreteParameter>();
        List<Parameter> paramList = this.module.getParameters();
        for (Parameter p : paramList) {
            paramMap.put(p.getID(), (ConcreteParameter) p);
        }
        // for each parameter
        Set<String> paramKeys = paramMap.keySet();
        for (String key : paramKeys) {
            ConcreteParameter cp = paramMap.get(key);
            // set dependee
            List<String> myDependees = cp.getDependees();
            for (String id : myDependees) {
                ConcreteParameter dependee = paramMap.get(id);
                cp.removeDependee(id);
                if (dependee != null) {
                    cp.addDependee(dependee.getName());
                }
            }
            // set dependent
            List<String> myDependents = cp.getDependents();
            for (String id : myDependents) {
                ConcreteParameter dependent = paramMap.get(id);
                cp.removeDependent(id);
                if (dependent != null) {
                    cp.addDependent(dependent.getName());
                }
            }
        }
    }

    // repaint the module GUI when connect node added, deleted, or edited
    private void repaintModuleGUI() {

        // This is also used for parameters whose connect nodes were added, removed or re-exported.
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
        ModuleGUI thisModuleGUI = currMGP.getModuleGUI(this.module);

        if (thisModuleGUI != null) {

            // If the module has a GUI in the current painter, the module GUI that the containing
            // group painter itself belongs to is updated. The current painter is repainted in
            // every case.
            ModuleGUI parentModGUI = thisModuleGUI.getParentModuleGroupPainter().getModuleGUISelf();
            if (parentModGUI != null) {
                parentModGUI.updateModule();
            }
        }

        workflow.getCurrentModuleGroupPainter().repaint();
    }
    
    /* actions to perform when cancel is hit - nothing */
    @Override
    public void cancelEditAction() {
    }
    
    /* actions to perform when tab becomes active */
    @Override
    public void tabActivated() {
        // For a web service module the table is cleared and rebuilt from the module each time the
        // tab is activated, which drops rows not yet saved. toBeDeleted is not cleared.
        if (this.module instanceof WebServiceModule) {
            while (this.parameterTableModel.getRowCount() != 0) {
                this.parameterTableModel.removeRow(0);
            }
            populateData();
        }

        // hide the glass pane
        this.getRootPane().getGlassPane().setVisible(false);
    }
    
    /* actions to perform before ok is hit */
    @Override
    public boolean preOkEditAction() {

        // HashSet.add returns false for a name already seen, and that marks the name as
        // duplicated. For example, the names A, B, A give 3 rows but only 2 distinct names, so A
        // is reported.
        int numParams = this.parameterTableModel.getRowCount();
        Set<String> parameterNames = new HashSet<String>();
        Set<String> duplicatedParameterNames = new HashSet<String>();

        for (int i = 0; i < numParams; i++) {

            String name = (String)this.parameterTable.getValueAt(i, 0);
            if (!parameterNames.add(name)) {
                duplicatedParameterNames.add(name);
            }
        }

        // check parameter names
        if (numParams != parameterNames.size()) {

            // Each duplicated name is listed once, even if it occurs three or more times.
            StringBuilder duplicatedNames = new StringBuilder("\nDuplicated parameter: \n");

            for (String name : duplicatedParameterNames) {
                duplicatedNames.append(name).append("\n");
            }

            JOptionPane.showMessageDialog(this, "The names of your parameters must all be unique." + duplicatedNames.toString(), "Error", JOptionPane.ERROR_MESSAGE);
            // Returning false stops the OK step, so okEditAction is not applied with clashing
            // names.
            return false;

        }

        return true;
    }

    // get all the parameters in the table
    public List<ConcreteParameter> getParameters() {
        // Returns the working copies from column 5 in table order, not the module's originals.
        List<ConcreteParameter> allParams = new LinkedList<ConcreteParameter>();
        int numParams = this.parameterTable.getRowCount();
        for (int i = 0; i < numParams; i++) {
            allParams.add((ConcreteParameter)this.parameterTableModel.getValueAt(i, 5));
        }
        return allParams;
    }

    // scroll to the given parameter in the table and select it
    public void setSelectedParameter(Parameter selectedParam) {

        // The first row whose clone isSameAs the given parameter wins. With no match, the
        // selection and scroll position are left unchanged.
        int index = -1;
        int count = 0;
        for (ConcreteParameter cp : this.getParameters()) {
            if (cp.isSameAs(selectedParam)) {
                index = count;
                break;
            }
            count++;
        }
        
        ListSelectionModel selectionModel = this.parameterTable.getSelectionModel();
        if (index != -1) {
            selectionModel.setSelectionInterval(index, index);
            // The scroll offset is the row index times the row height. For example, index 3 with a
            // row height of 16 gives 48 pixels.
            this.parameterTableScrollPane.getVerticalScrollBar().setValue(index * this.parameterTable.getRowHeight());
        }
    }

    // Layout spacing and strings
    private final int dist = 5;
    private final int vDist = 8;
    private final int lvDist = 10;
    /**
     * Pixel inset of the table from the panel's left and right edges.
     */
    private final int panelMargin = 15;

    // Spring layout constraints
    private final String west = "West";
    /**
     * Together with west, these strings equal SpringLayout's WEST, EAST, NORTH and SOUTH
     * constants.
     */
    private final String east = "East";
    private final String north = "North";
    private final String south = "South";

    private Module module;
    /**
     * The clone of the selected row. It is null when no row is selected and while
     * parameterTableRowChanged refreshes the panels.
     */
    private ConcreteParameter currParam;

    /**
     * Originals of rows removed in the dialog. okEditAction removes them from the module.
     */
    private List<ConcreteParameter> toBeDeleted;
    /**
     * Set while the state cascade writes other rows, so the table model listener skips those
     * writes.
     */
    private boolean ignoreEvents;

    // Other components
    private JTable parameterTable;
    /**
     * Holds all pending edits: the displayed columns, the working clones and the originals.
     */
    private ParameterTableModel parameterTableModel;
    private JScrollPane parameterTableScrollPane;
    private JButton addParameterButton;
    private JButton removeParameterButton;
    private JButton cloneParameterButton;

    private JTabbedPane tabbedPane;

    /**
     * The panels notified on each row change. It holds one general panel plus the dependency,
     * transformation and metadata panels.
     */
    private List<ParameterPanel> parameterPanels;

    private ParameterGeneralPanel generalPanel;
    /**
     * Created only for web service modules and null for every other module kind.
     */
    private ParameterWSGeneralPanel wsGeneralPanel;

    // Containers and managers
    private JDialog ownerDialog;
    private SpringLayout layout;

    static final long serialVersionUID = 1L;
}
