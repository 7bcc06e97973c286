/*
 * Shows, for one workflow, every module that is not a group together with the execution details of
 * the selected one, and can ask the server to restart a module or one of its instances. Selection
 * drives the views: choosing a module calls showSelectedModule, which resets the views, picks a
 * card in detailPanel and fills the instance table, and selecting a table row calls
 * showSelectedInstance to fill the text area. shownInstances mirrors the table rows one to one, so
 * a row index leads back to its instance. While the state is DISABLED the list is locked and the
 * disabled card stays up, until setState or updateInstance enables it again.
 */
package ui.gui.dialogs;

import entity.ram.ConcreteInstanceRAM;
import entity.ram.InstanceRAM;

import execution.message.RestartModuleMessage;
import execution.status.ExecutionError;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import ui.common.ModuleExecutionStatus;
import ui.gui.ComponentFactory;
import ui.gui.FontManager;
import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.listeners.DialogListener;
import ui.gui.module.ConditionalModuleGUI;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.WebServiceModuleGUI;
import ui.gui.panels.ExecutionLogConditionalPanel;
import ui.gui.panels.ExecutionLogWebServicePanel;
import ui.gui.workflow.WorkflowGUI;

/**
 * The execution log of one workflow: the modules on the left, the instances of the selected
 * module on the right with the command and errors of the selected instance, and the module's own
 * errors (a failed transfer of a data module's file, say). Conditional and web service modules
 * show their own panels. After a failed validation the log is disabled until the next run reports
 * an instance.
 */
public class ExecutionLogDialog extends JDialog {

    /**
     * DISABLED: there is no execution to show (the validation failed).
     */
    public static enum State { ENABLED, DISABLED }

    /**
     * Column order of instanceTable; showSelectedModule builds each row's cells in this same
     * order.
     */
    private static final String[] INSTANCE_COLUMNS = { "Instance", "Status", "Job ID", "Started", "Completed" };
    /**
     * Keys of the cards in detailPanel, passed to CardLayout.show to choose the detail view.
     */
    private static final String CARD_INSTANCES = "instances";
    private static final String CARD_CONDITIONAL = "conditional";
    private static final String CARD_WEBSERVICE = "webservice";
    private static final String CARD_DISABLED = "disabled";

    private WorkflowGUI workflow;
    private State state = State.ENABLED;
    /**
     * Instances in the same order as the table rows, so table row i is shownInstances.get(i);
     * cleared and rebuilt together with the table.
     */
    private List<InstanceRAM> shownInstances = new ArrayList<InstanceRAM>();

    public ExecutionLogDialog(WorkflowGUI workflow) {
        // Created with only an owner, so the dialog is not modal and can stay open beside the main
        // frame.
        super(PipelineFrame.getPipelineFrame());
        this.workflow = workflow;
        initComponents();
        initLayout();
        initListeners();
    }

    /**
     * Fills the module list and selects the first module that failed, or else the first module,
     * and shows the dialog.
     */
    public void displayFirstModuleGUI() {
        // Scans in list order, so with modules A (none failed), B (2 failed) and C (1 failed) it
        // selects B; with no failures it selects index 0. Selecting fires the list listener, which
        // fills the details.
        refreshModules();
        int index = 0;
        for (int i = 0; i < moduleListModel.size(); i++) {
            if (moduleListModel.get(i).getExecutionStatus().getNumFailed() > 0) {
                index = i;
                break;
            }
        }
        // An empty list is left with no selection.
        if (moduleListModel.size() > 0) {
            moduleList.setSelectedIndex(index);
        }
        // If the log is already open it is only raised; otherwise it is centred over the main
        // frame, and the overridden setVisible refreshes the title and details.
        if (!isVisible()) {
            setLocationRelativeTo(PipelineFrame.getPipelineFrame());
            setVisible(true);
        } else {
            toFront();
        }
    }

    public void setState(State state) {
        // The field is set before showSelectedModule runs, because that method returns at once
        // while the state is DISABLED.
        this.state = state;
        if (state == State.DISABLED) {
            cards.show(detailPanel, CARD_DISABLED);
            moduleList.setEnabled(false);
        } else {
            moduleList.setEnabled(true);
            showSelectedModule();
        }
    }

    /**
     * An instance of the module changed. The log comes back to life if it was disabled, and the
     * instance rows are redrawn when the module is the one shown.
     */
    public void updateInstance(ModuleGUI moduleGUI, Integer instanceNumber) {
        // An instance report means there is an execution to show, so a disabled log is enabled
        // first.
        if (state == State.DISABLED) {
            setState(State.ENABLED);
        }
        // A module missing from the list, such as one not there at the last refresh, triggers a
        // rebuild of the list.
        if (!moduleListModel.contains(moduleGUI)) {
            refreshModules();
        }
        // Identity check: only the module on show needs its table rebuilt; for any other,
        // repainting the list is enough.
        if (moduleList.getSelectedValue() == moduleGUI) {
            showSelectedModule();
        } else {
            moduleList.repaint();
        }
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // The title is read from the workflow on each showing; a null title shows as Untitled.
            setTitle("Execution Log - " + (workflow.getTitle() == null ? "Untitled" : workflow.getTitle()));
            if (moduleListModel.isEmpty()) {
                refreshModules();
            }
            // the selected module may have changed while the log was closed
            showSelectedModule();
        }
        super.setVisible(b);
    }

    private void refreshModules() {
        // The selection is remembered across clear() and restored only if that module is still
        // among the workflow's modules.
        ModuleGUI selected = moduleList.getSelectedValue();
        moduleListModel.clear();
        for (ModuleGUI m : workflow.getAllModuleGUIsList()) {
            // Groups have no instances of their own.
            if (!(m instanceof ModuleGroupGUI)) {
                moduleListModel.addElement(m);
            }
        }
        if (selected != null && moduleListModel.contains(selected)) {
            moduleList.setSelectedValue(selected, true);
        }
    }

    private void showSelectedModule() {
        if (state == State.DISABLED) {
            return;
        }
        ModuleGUI m = moduleList.getSelectedValue();
        // Every view is reset first, so rows or text from the previous module never remain,
        // whichever card ends up shown.
        instanceTableModel.setRowCount(0);
        shownInstances.clear();
        detailTextArea.setText("");
        if (m == null) {
            moduleLabel.setText(" ");
            cards.show(detailPanel, CARD_INSTANCES);
            return;
        }
        ModuleExecutionStatus status = m.getExecutionStatus();
        // The status falls back to getStatus2 when getStatus is empty, and the host part is added
        // only when a host is known, giving e.g. "name  -  status  on host".
        moduleLabel.setText(m.getModule().getName() + "  -  " + (m.getStatus().length() > 0 ? m.getStatus() : m.getStatus2())
                + (status.getHost() != null && status.getHost().length() > 0 ? "  on " + status.getHost() : ""));

        // The TreeMap orders instances by number, so table rows and the conditional module's first
        // instance follow instance numbers.
        Map<Integer, InstanceRAM> instances = new TreeMap<Integer, InstanceRAM>(status.getInstances(null));
        if (m instanceof ConditionalModuleGUI) {
            // A conditional module shows only its lowest-numbered instance, using its completion
            // time as the evaluation time and its command; with no instance the time is a blank
            // and the command empty.
            InstanceRAM first = instances.isEmpty() ? null : instances.values().iterator().next();
            conditionalPanel.setStatusText(m.getStatus());
            conditionalPanel.setEvalTimeText(first == null ? " " : formatTime(first.getTime_completed()));
            conditionalPanel.setCommandText(first == null || first.getCommand() == null ? "" : first.getCommand());
            conditionalPanel.setRestartButtonEnabled(status.isAllowedToRestart());
            cards.show(detailPanel, CARD_CONDITIONAL);
            return;
        }
        if (m instanceof WebServiceModuleGUI) {
            webServicePanel.setStatusText(m.getStatus());
            webServicePanel.setServerText(status.getHost() == null ? " " : status.getHost());
            webServicePanel.setExecTimeText(status.getElapsedTimeString());
            webServicePanel.setRestartButtonEnabled(status.isAllowedToRestart());
            cards.show(detailPanel, CARD_WEBSERVICE);
            return;
        }

        for (InstanceRAM instance : instances.values()) {
            String jobId = instance instanceof ConcreteInstanceRAM ? ((ConcreteInstanceRAM) instance).getJobId() : "";
            instanceTableModel.addRow(new Object[] { instance.getNumber(), instanceStatusName(instance.getStatus()),
                jobId == null ? "" : jobId, formatTime(instance.getTime_started()), formatTime(instance.getTime_completed()) });
            shownInstances.add(instance);
        }
        cards.show(detailPanel, CARD_INSTANCES);
        // The module can be restarted only with a session id and a status that allows it; instance
        // restart stays off until a row is selected.
        boolean canRestart = workflow.getSessionId() != null && status.isAllowedToRestart();
        restartModuleButton.setEnabled(canRestart);
        restartInstanceButton.setEnabled(false);
        if (!shownInstances.isEmpty()) {
            // Selecting the first row fires the table listener, which fills the text area; with no
            // instances the module's own errors are shown instead.
            instanceTable.setRowSelectionInterval(0, 0);
        } else {
            detailTextArea.setText(moduleErrors(m));
        }
    }

    private void showSelectedInstance() {
        int row = instanceTable.getSelectedRow();
        ModuleGUI m = moduleList.getSelectedValue();
        // No selected row (-1) or a row beyond shownInstances: only the module's errors are shown
        // and instance restart is disabled.
        if (row < 0 || row >= shownInstances.size()) {
            detailTextArea.setText(moduleErrors(m));
            restartInstanceButton.setEnabled(false);
            return;
        }
        InstanceRAM instance = shownInstances.get(row);
        // Unlike the module button, instance restart is checked against the status of this one
        // instance.
        restartInstanceButton.setEnabled(workflow.getSessionId() != null && m != null
                && m.getExecutionStatus().isAllowedToRestart(instance.getStatus()));
        StringBuilder sb = new StringBuilder();
        // The text is the command, then for a concrete instance its exit code and errors, then the
        // module's own errors.
        sb.append("Command:\n").append(instance.getCommand() == null ? "" : instance.getCommand()).append('\n');
        if (instance instanceof ConcreteInstanceRAM) {
            ConcreteInstanceRAM ci = (ConcreteInstanceRAM) instance;
            if (ci.getExitCode() != null) {
                sb.append("\nExit code: ").append(ci.getExitCode()).append('\n');
            }
            if (ci.getErrors() != null && !ci.getErrors().isEmpty()) {
                sb.append("\nErrors:\n");
                for (ExecutionError error : ci.getErrors()) {
                    // the message, then the error stream the server kept with it
                    sb.append(error.getMessage()).append('\n');
                    if (error.getStackTrace() != null && error.getStackTrace().length() > 0) {
                        sb.append(error.getStackTrace()).append('\n');
                    }
                }
            }
        }
        sb.append(moduleErrors(m));
        detailTextArea.setText(sb.toString());
        // Scrolls back to the top after the text is replaced.
        detailTextArea.setCaretPosition(0);
    }

    /**
     * The module's own errors (not an instance's), such as a failed transfer of a data module's
     * file; empty when it has none.
     */
    private static String moduleErrors(ModuleGUI m) {
        // A null module and a module without node errors both give an empty string, so callers can
        // append the result unconditionally.
        if (m == null || m.getExecutionStatus().getNodeErrors().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("\nModule errors:\n");
        for (String error : m.getExecutionStatus().getNodeErrors()) {
            sb.append(error).append('\n');
        }
        return sb.toString();
    }

    /**
     * Names of the instance states reported by the server (see ConcreteInstanceRAM.getStatus).
     */
    private static String instanceStatusName(int status) {
        // Any code outside 0 to 8 is shown as the number itself, e.g. 9 gives "9".
        switch (status) {
            case 0: return "Waiting";
            case 1: return "Queued";
            case 2: return "Running";
            case 3: return "Completed";
            case 4: return "Failed";
            case 5: return "Backlogged";
            case 6: return "Initialized";
            case 7: return "Submitted";
            case 8: return "Cancelled";
            default: return Integer.toString(status);
        }
    }

    private static String formatTime(long millis) {
        // Zero or negative times show as an empty cell; others are formatted in the default time
        // zone.
        if (millis <= 0) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private void initComponents() {
        setTitle("Execution Log");
        // One DialogListener serves the dialog, the module list, the instance table and both
        // special panels.
        dialogListener = new DialogListener(this);

        moduleListModel = new DefaultListModel<ModuleGUI>();
        moduleList = new JList<ModuleGUI>(moduleListModel);
        moduleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        moduleList.setCellRenderer(new DefaultListCellRenderer() {
            static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Cells show only the module's name, while the model holds the ModuleGUI itself,
                // so getSelectedValue returns the module.
                ModuleGUI m = (ModuleGUI) value;
                return super.getListCellRendererComponent(list, m.getModule().getName(), index, isSelected, cellHasFocus);
            }
        });
        moduleScrollPane = new JScrollPane(moduleList);
        moduleScrollPane.setBorder(BorderFactory.createTitledBorder("Modules"));
        moduleScrollPane.setPreferredSize(new Dimension(200, 400));

        moduleLabel = ComponentFactory.label(" ");
        Font font = moduleLabel.getFont();
        moduleLabel.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));

        instanceTableModel = new DefaultTableModel(INSTANCE_COLUMNS, 0) {
            static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                // Read-only: rows are only rebuilt by showSelectedModule, never edited in place.
                return false;
            }
        };
        instanceTable = new JTable(instanceTableModel);
        instanceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        detailTextArea = new JTextArea();
        detailTextArea.setEditable(false);
        detailTextArea.setLineWrap(true);
        detailTextArea.setFont(FontManager.getInstance().getFont("Courier", Font.PLAIN, 12));

        // Table above, details below; extra height is split evenly between them.
        JSplitPane instanceSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(instanceTable),
                new JScrollPane(detailTextArea));
        instanceSplit.setResizeWeight(0.5);
        restartModuleButton = ComponentFactory.button("Restart Module");
        restartInstanceButton = ComponentFactory.button("Restart Instance");
        JPanel restartButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        restartButtons.add(restartModuleButton);
        restartButtons.add(restartInstanceButton);
        instancePanel = new JPanel(new BorderLayout(0, 5));
        instancePanel.add(instanceSplit, BorderLayout.CENTER);
        instancePanel.add(restartButtons, BorderLayout.SOUTH);

        conditionalPanel = new ExecutionLogConditionalPanel(this, dialogListener);
        webServicePanel = new ExecutionLogWebServicePanel(this, dialogListener);

        cards = new CardLayout();
        detailPanel = new JPanel(cards);
        detailPanel.add(instancePanel, CARD_INSTANCES);
        detailPanel.add(conditionalPanel, CARD_CONDITIONAL);
        detailPanel.add(webServicePanel, CARD_WEBSERVICE);
        // Shown by setState while the log is DISABLED, in place of every other card.
        detailPanel.add(ComponentFactory.label("No execution to show: the workflow did not pass validation."), CARD_DISABLED);
        detailPanel.setPreferredSize(new Dimension(520, 400));
    }

    private void initLayout() {
        JPanel right = new JPanel(new BorderLayout(0, 5));
        right.add(moduleLabel, BorderLayout.NORTH);
        right.add(detailPanel, BorderLayout.CENTER);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, moduleScrollPane, right);
        split.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        getContentPane().add(split);
        pack();
    }

    private void initListeners() {
        // The same key listener is added to the dialog, the module list and the instance table.
        addKeyListener(dialogListener);
        moduleList.addKeyListener(dialogListener);
        instanceTable.addKeyListener(dialogListener);
        moduleList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events while a selection is still changing are skipped, so the
                // details are rebuilt once per change.
                if (!e.getValueIsAdjusting()) {
                    showSelectedModule();
                }
            }
        });
        instanceTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    showSelectedInstance();
                }
            }
        });
        restartModuleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                restart(false);
            }
        });
        restartInstanceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                restart(true);
            }
        });
    }

    /**
     * Asks the server to run the selected module again: all its instances, or only the selected
     * one.
     */
    private void restart(boolean selectedInstanceOnly) {
        ModuleGUI m = moduleList.getSelectedValue();
        String sessionId = workflow.getSessionId();
        // Nothing is sent without a selected module and a non-empty session id.
        if (m == null || sessionId == null || sessionId.length() == 0) {
            return;
        }
        GUIManager guiManager = GUIManager.getGUIManager();
        RestartModuleMessage message;
        if (selectedInstanceOnly) {
            int row = instanceTable.getSelectedRow();
            // The selected row must map to a shown instance; otherwise nothing is sent.
            if (row < 0 || row >= shownInstances.size()) {
                return;
            }
            // An instance restart names one instance number; the other constructor names none and
            // covers the whole module.
            List<Integer> instances = Collections.singletonList(shownInstances.get(row).getNumber());
            message = new RestartModuleMessage(guiManager.getName(), "ExecutionManager", sessionId,
                    m.getModule().getID(), instances, guiManager.getName());
        } else {
            message = new RestartModuleMessage(guiManager.getName(), "ExecutionManager", sessionId,
                    m.getModule().getID(), guiManager.getName());
        }
        // Both buttons are disabled after sending, so a second click cannot send the same request;
        // the next showSelectedModule or row selection enables them again from the current status.
        guiManager.sendWorkflowMessage(workflow, message);
        restartModuleButton.setEnabled(false);
        restartInstanceButton.setEnabled(false);
    }

    private DialogListener dialogListener;
    private DefaultListModel<ModuleGUI> moduleListModel;
    private JList<ModuleGUI> moduleList;
    private JScrollPane moduleScrollPane;
    private JLabel moduleLabel;
    private DefaultTableModel instanceTableModel;
    private JTable instanceTable;
    private JTextArea detailTextArea;
    private JPanel instancePanel;
    private JPanel detailPanel;
    private CardLayout cards;
    private JButton restartModuleButton;
    private JButton restartInstanceButton;
    private ExecutionLogConditionalPanel conditionalPanel;
    private ExecutionLogWebServicePanel webServicePanel;

    static final long serialVersionUID = 1L;
}
