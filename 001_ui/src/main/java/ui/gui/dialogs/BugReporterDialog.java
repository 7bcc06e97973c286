/*
 * A Swing dialog that gathers a bug description, optional contact details, chosen open workflows
 * and a block of system information, then sends them as a BugReporter.Report on a separate thread.
 * The constructor builds the components, places them with SpringLayout, wires listeners, fills
 * fields from preferences, saved connections and system properties, then shows the dialog without
 * blocking. The name, email and username fields show a gray "optional" placeholder; focus
 * listeners add and remove it, and sendButtonAction treats that exact text as no value. The
 * reporter calls bugProgressEvent and unableToSendBugEvent back on its own thread; these pass
 * progress to a modal ProgressDialog through small Runnables run on the event thread.
 */
package ui.gui.dialogs;

import data.PreferencesConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import network.ConnectionInfo;

import pipeline.Constants;
import pipeline.Preferences;
import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.workflow.WorkflowArea;
import ui.gui.workflow.WorkflowGUI;
import ui.util.ModuleUtilsUI;

import util.BugReporter;
import util.NativeCalls;

/**
 * The Pipeline bug reporter.
 * The bug reporter sends user information, system information, and user defined
 * information to the Pipeline servers so that the appropriate Pipeline
 * developer can fix the bug.
 */
public class BugReporterDialog extends JDialog implements BugReporter.BugProgressListener{
    
    static final long serialVersionUID = 1L;

    /* The main panel of the dialog. */
    private JPanel panel;
    
    /* The layout manager. */
    private SpringLayout layout;
    
    /* CONSTANTS FOR ALIGNMENT */    
    private final int dist = 5;             // normal horizontal separation between components
    private final int vDist = 8;            // normal vertical separation between components
    private final int lvDist = 10;          // vertical separation between a label and the component it labels
    private final int panelMargin = 24;     // general horizontal margin between the edge of the panel and its components
    
    /* LAYOUT CONSTANTS */
    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;
    
    /* Instructions for using the bug reporter. */
    private String instructions = "If you think you've just encountered a " +
            "bug in the program, this bug reporter will gather information " +
            "about your system and environment and send it to us to fix. " +
            "Description on how to reproduce the bug is very helpful for us.";
    
    /* The text area for displaying instructions. */
    private JTextArea instructionsTextArea;
    
    /* A visual separation between the instructions and other user-input
     * or system data components. */
    private JSeparator separator;
    
    /* The name label. */
    private JLabel nameLabel;
    
    /* The name text field. */
    private JTextField nameTextField;
    
    /* The email label. */
    private JLabel emailLabel;
    
    /* The email text field. */
    private JTextField emailTextField;
    
    /* The Pipeline username label. */
    private JLabel usernameLabel;
    
    /* The Pipeline username text field. */
    private JTextField usernameTextField;
    
    /* The workflows JTable label. */
    private JLabel workflowsLabel;
    
    /* The workflows JTable. */
    private JTable workflowsTable;
    
    /* The workflows table model. */
    private WorkflowTableModel workflowsModel;
    
    /* The workflows scroller. */
    private JScrollPane workflowsScrollPane;
    
    /* The user-entered bug information label. */
    private JLabel bugInfoLabel;
    
    /* The user-entered bug information text area. */
    private JTextArea bugInfoTextArea;
    
    /* The bug information text area scroll pane. */
    private JScrollPane bugInfoScrollPane;
    
    /* The system information label. */
    private JLabel systemInfoLabel;
    
    /* The system information text area. */
    private JTextArea systemInfoTextArea;
    
    /* The system information text area scroll pane. */
    private JScrollPane systemInfoScrollPane;
    
    /* The send button. */
    private JButton sendButton;
    
    /* The cancel button. */
    private JButton cancelButton;
    
    /* The help button. */
    private JButton helpButton;
        
    /* The pipeline output stream. */
    private final String outputStreamText;
    
    /* The pipeline error stream. */
    private final String errorStreamText;
    
    /* The pipeline log stream. */
    private final String logStreamText;
    
    /* The progress dialog. */
    private ProgressDialog progressDialog;
    
    /* Whether this class has gotten around to showing the progress dialog or not. */
    private boolean showingProgressDialog;
    
    /** Keeps track of how many times the dialog was unsuccessful in connecting,
     to aid in alerting the user to help us out. */
    private int num_unsuccessful;
    
    /**
     * The "optional" String literal.
     */
    private static final String optionalString = "optional";
    
    /**
     * Model for the workflows table.
     */
    private class WorkflowTableModel extends DefaultTableModel{
        
        static final long serialVersionUID = 1L;
        
        /**
         * Construct a new model.
         */
        public WorkflowTableModel() {
        }
        
        /**
         * Get the class of the selected column.
         * @param col the selected column's index
         * @returns the class of the selected column
         */
        public Class getColumnClass(int col) {
            // Column 0 is reported as Boolean so JTable draws and edits it as a checkbox. Column 1
            // holds the WorkflowGUI component added in populateData, and the String renderer shows
            // that object's toString text. Any other index throws, so adding a third column means
            // extending this switch.
            switch(col) {
                case 0:
                    return Boolean.class;
                case 1:
                    return String.class;
                default:
                    throw new ArrayIndexOutOfBoundsException(
                            "No such column exists in the table: " + col);
            }
        }
        
        /**
         * Returns true if the table's cell is editable.
         * @param row the row of cell to check
         * @param col the column of cell to check
         * @returns true if the selected cell is editable
         */
        public boolean isCellEditable(int row, int col) {
            // Only the Send checkbox can be edited, so column 1 keeps the WorkflowGUI objects that
            // sendButtonAction casts back.
            if(col == 0)
                return true;
            else
                return false;
        }
    }
    
    /**
     * The progress dialog.
     */
    private class ProgressDialog extends JDialog {
        
        static final long serialVersionUID = 1L;
        
        private JProgressBar progressBar;
        private SpringLayout layout;
        
        /**
         * Margin around the progress bar; inside this class it hides the outer dialog's 24-pixel
         * panelMargin.
         */
        private final int panelMargin = 10;
        private final String west = SpringLayout.WEST;
        private final String east = SpringLayout.EAST;
        private final String north = SpringLayout.NORTH;
        private final String south = SpringLayout.SOUTH;
        
        /**
         * Modal and owned by the bug reporter dialog, so while it is visible it blocks input to
         * that dialog.
         */
        public ProgressDialog(JDialog owner) {
            super(owner, true);
            setTitle("Uploading");
            initComponents();
            initLayout();
            setLocationRelativeTo(PipelineFrame.getPipelineFrame());
            setResizable(false);
        }
        
        /**
         * Display the progress dialog.
         */
        public void display() {
            // Because the dialog is modal, setVisible does not return until endProgress disposes
            // it. bugProgressEvent therefore posts this call with invokeLater instead of running
            // it on the reporter thread.
            setVisible(true);
        }
        
        /**
         * Call this when no more progress is to be reported on.
         */
        public void endProgress() {
            // Disposing hides the dialog and lets a pending modal display() call return.
            dispose();
        }
        
        /**
         * Update the progress this dialog represents.
         * @param value the percent completion to update to
         */
        public void setProgress(int value) {
            // The bar's model clamps values to 0..100, so an out-of-range percentage shows as
            // empty or full.
            this.progressBar.setValue(value);
        }
        
        /**
         * Intialize the dialog's components.
         */
        private void initComponents() {
            // The 0..100 range matches the whole percentage computed in bugProgressEvent. String
            // painting draws that percentage on the bar.
            progressBar = new JProgressBar(0, 100);
            progressBar.setValue(0);
            progressBar.setStringPainted(true);
        }
        
        /**
         * Intialize the dialog's layout.
         */
        private void initLayout() {
            layout = new SpringLayout();
            // JDialog sends setLayout to its content pane, so the constraints below are placed
            // against that container.
            setLayout(layout);
            
            Container container = getContentPane();
            container.add(progressBar);
            layout.putConstraint(west, progressBar, panelMargin, west, container);
            layout.putConstraint(north, progressBar, panelMargin, north, container);
            // Tying the container's east and south edges to the bar plus the margin lets pack size
            // the dialog around it. A bar 150 pixels wide yields a content pane 10 + 150 + 10 =
            // 170 pixels wide.
            layout.putConstraint(east, container, panelMargin, east, progressBar);
            layout.putConstraint(south, container, panelMargin, south, progressBar);
            
            validate();
            // Sizes the dialog from the constraints just set; the constructor then centers it on
            // the main frame.
            pack();
        }
    }
    
    /**
     * Creates new form BugReporterDialog with the specified streams
     * from the Pipeline log.
     * @param outputStream the pipeline's output stream
     * @param errorStream the pipeline's error stream
     * @param logStream the pipeline's log stream
     */
    public BugReporterDialog(String outputStream, String errorStream,
            String logStream){
        // Uses the one-argument JDialog constructor, so the dialog is not modal and the
        // constructor returns right after setVisible.
        super(PipelineFrame.getPipelineFrame());
        
        // The stream texts must be stored before populateData runs, because it copies them into
        // the system information text.
        outputStreamText = outputStream;
        errorStreamText = errorStream;
        logStreamText = logStream;
        
        setTitle("Report a Bug");
        
        // Order matters: components must exist before layout and listeners refer to them, and the
        // data is filled in only after the fields exist.
        initComponents();
        initLayout();
        initListeners();
        populateData();
        
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
        setVisible(true);
        
        // Counts failed sends within this dialog; unableToSendBugEvent uses it to choose which
        // error message to show.
        num_unsuccessful = 0;
    }
    
    /**
     * Init the dialog's components.
     */
    private void initComponents() {
        panel = new JPanel();
        layout = new SpringLayout();
        
        // Read-only wrapped text with the panel's background, so the instructions read like a
        // label but still wrap at the separator's width.
        instructionsTextArea = ComponentFactory.textarea(instructions);
        instructionsTextArea.setEditable(false);
        instructionsTextArea.setLineWrap(true);
        instructionsTextArea.setWrapStyleWord(true);
        instructionsTextArea.setBackground(panel.getBackground());
                
        separator = new JSeparator();
        separator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10));
        // The separator's preferred width of 430 sets the dialog's width. initLayout ties both the
        // instructions' east edge and the panel's east edge to it.
        separator.setPreferredSize(new Dimension(430, 10));
        
        nameLabel = ComponentFactory.label("Name:");
        
        nameTextField = ComponentFactory.textfield(15);
        // Lets the field stretch sideways while keeping its preferred height.
        nameTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, nameTextField.getPreferredSize().height));
        // added the default optional text, set to gray
        nameTextField.setForeground(Color.GRAY);
        // This literal must match optionalString, which the focus listeners and sendButtonAction
        // compare against.
        nameTextField.setText("optional");  // NOT I18N
        
        emailLabel = ComponentFactory.label("Email:");
        
        emailTextField = ComponentFactory.textfield(15);
        emailTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, emailTextField.getPreferredSize().height));
        // added the default optional text, set to gray
        emailTextField.setForeground(Color.GRAY);
        emailTextField.setText("optional"); // NOT I18N
        
        usernameLabel = ComponentFactory.label("Pipeline username:");
        
        usernameTextField = ComponentFactory.textfield(15);
        usernameTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, usernameTextField.getPreferredSize().height));
        // added the default optional text, set to gray
        usernameTextField.setForeground(Color.GRAY);
        usernameTextField.setText("optional"); // NOT I18N
        
        // Columns are added in the order that getColumnClass and sendButtonAction index: 0 is the
        // Send checkbox, 1 is the workflow.
        workflowsModel = new WorkflowTableModel();
        workflowsModel.addColumn("Send");
        workflowsModel.addColumn("Workflow");
        
        workflowsTable = new JTable(workflowsModel);
        workflowsTable.getColumnModel().getColumn(0).setPreferredWidth(100);
        workflowsTable.getColumnModel().getColumn(1).setPreferredWidth(400);
        workflowsTable.getColumnModel().getColumn(1).setMaxWidth(Integer.MAX_VALUE);
        workflowsScrollPane = new JScrollPane(workflowsTable);
                
        bugInfoLabel = ComponentFactory.label("Bug information:");
        
        bugInfoTextArea = ComponentFactory.textarea();
        bugInfoTextArea.setLineWrap(true);
        bugInfoTextArea.setWrapStyleWord(true);
                
        bugInfoScrollPane = new JScrollPane(bugInfoTextArea);
        // Preferred size of the description area. Its width is then set by the east constraint in
        // initLayout, so only the 90-pixel height sticks.
        bugInfoScrollPane.setPreferredSize(new Dimension(400, 90));
        
        systemInfoLabel = ComponentFactory.label("Gathered System Information");
                
        systemInfoTextArea = ComponentFactory.textarea();
        systemInfoTextArea.setEditable(false);
                
        systemInfoScrollPane = new JScrollPane(systemInfoTextArea);
        systemInfoScrollPane.setPreferredSize(new Dimension(400, 110));
        
        sendButton = ComponentFactory.button("Send");
        cancelButton = ComponentFactory.button("Cancel");
        helpButton = ComponentFactory.button("Help");
        
        // One progress dialog is built per reporter dialog and reused by the progress and failure
        // callbacks.
        progressDialog = new ProgressDialog(this);
        showingProgressDialog = false;
    }
    
    /**
     * Init the dialog's layout.
     */
    private void initLayout() {
        panel.setLayout(layout);
        getContentPane().add(panel);
        
        panel.add(instructionsTextArea);
        // Ties the instructions' east edge to the separator's east edge, so the text wraps within
        // the separator's width.
        layout.getConstraints(instructionsTextArea).setConstraint(east, layout.getConstraint(east, separator));
        layout.putConstraint(west, instructionsTextArea, panelMargin, west, panel);
        layout.putConstraint(north, instructionsTextArea, panelMargin, north, panel);
        
        panel.add(separator);
        layout.putConstraint(west, separator, panelMargin, west, panel);
        layout.putConstraint(north, separator, vDist, south, instructionsTextArea);
        
        panel.add(nameLabel);
        layout.putConstraint(west, nameLabel, panelMargin, west, panel);
        layout.putConstraint(north, nameLabel, lvDist, south, separator);
        
        panel.add(nameTextField);
        layout.putConstraint(west, nameTextField, panelMargin, west, panel);
        // lvDist / 5 is 2 pixels, so each field sits close under its label, while the next label
        // is placed 10 pixels lower.
        layout.putConstraint(north, nameTextField, lvDist / 5, south, nameLabel);
        
        panel.add(emailLabel);
        layout.putConstraint(west, emailLabel, panelMargin, west, panel);
        layout.putConstraint(north, emailLabel, lvDist, south, nameTextField);
        
        panel.add(emailTextField);
        layout.putConstraint(west, emailTextField, panelMargin, west, panel);
        layout.putConstraint(north, emailTextField, lvDist / 5, south, emailLabel);
        
        panel.add(usernameLabel);
        layout.putConstraint(west, usernameLabel, panelMargin, west, panel);
        layout.putConstraint(north, usernameLabel, lvDist, south, emailTextField);
        
        panel.add(usernameTextField);
        layout.putConstraint(west, usernameTextField, panelMargin, west, panel);
        layout.putConstraint(north, usernameTextField, lvDist / 5, south, usernameLabel);
        
        panel.add(workflowsScrollPane);
        // Right edge is 24 pixels inside the panel's east edge, built as the panel's east spring
        // plus a constant -24.
        layout.getConstraints(workflowsScrollPane).setConstraint(
                east, Spring.sum(Spring.constant(- panelMargin), layout.getConstraint(east, panel)));
        // The workflows table fills the area to the right of the three contact fields. It starts 5
        // pixels right of the name field, from the top of the name label down to the bottom of the
        // username field.
        layout.putConstraint(west, workflowsScrollPane, dist, east, nameTextField);
        layout.getConstraints(workflowsScrollPane).setConstraint(south, layout.getConstraint(south, usernameTextField));
        layout.putConstraint(north, workflowsScrollPane, 0, north, nameLabel);
        
        panel.add(bugInfoLabel);
        layout.putConstraint(west, bugInfoLabel, panelMargin, west, panel);
        layout.putConstraint(north, bugInfoLabel, lvDist, south, usernameTextField);
        
        panel.add(bugInfoScrollPane);
        layout.getConstraints(bugInfoScrollPane).setConstraint(
                east, Spring.sum(Spring.constant(- panelMargin), layout.getConstraint(east, panel)));
        layout.putConstraint(west, bugInfoScrollPane, panelMargin, west, panel);
        layout.putConstraint(north, bugInfoScrollPane, lvDist / 5, south, bugInfoLabel);
        
        panel.add(systemInfoLabel);
        layout.putConstraint(west, systemInfoLabel, panelMargin, west, panel);
        layout.putConstraint(north, systemInfoLabel, lvDist, south, bugInfoScrollPane);
        
        panel.add(systemInfoScrollPane);
        layout.getConstraints(systemInfoScrollPane).setConstraint(
                east, Spring.sum(Spring.constant(- panelMargin), layout.getConstraint(east, panel)));
        layout.putConstraint(west, systemInfoScrollPane, panelMargin, west, panel);
        layout.putConstraint(north, systemInfoScrollPane, lvDist / 5, south, systemInfoLabel);
        
        panel.add(sendButton);
        // Send is right-aligned with the system information pane. Cancel sits 5 pixels to its
        // left, and Help sits 5 pixels in from the pane's left edge.
        layout.putConstraint(east, sendButton, 0, east, systemInfoScrollPane);
        layout.putConstraint(north, sendButton, vDist, south, systemInfoScrollPane);
        
        panel.add(cancelButton);
        layout.putConstraint(east, cancelButton, - dist, west, sendButton);
        layout.putConstraint(north, cancelButton, vDist, south, systemInfoScrollPane);
        
        panel.add(helpButton);
        layout.putConstraint(west, helpButton, dist, west, systemInfoScrollPane);
        layout.putConstraint(north, helpButton, vDist, south, systemInfoScrollPane);
        
        // The panel's south and east edges follow the Send button and the separator, so pack sizes
        // the panel to its content. With the separator at x = 24 and 430 wide, the panel is 24 +
        // 430 + 24 = 478 pixels wide.
        layout.putConstraint(south, panel, panelMargin, south, sendButton);
        layout.putConstraint(east, panel, panelMargin, east, separator);
        // Pressing Enter in a single-line field fires Send through the root pane's default button.
        getRootPane().setDefaultButton(sendButton);
        
        validate();
        pack();
        
        /*  Little hack to update the alignment of the button bar
         *  due to system differences in button sizes.
         */
        sendButton.setVisible(false);
        sendButton.setVisible(true);
        
        validate();
        pack();
    }
    
    /**
     * Init the dialog's listeners.
     */
    private void initListeners() {
        // Cancel closes the dialog without sending anything.
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        
        // Send goes through sendButtonAction, which may return early after a prompt and leave the
        // dialog open.
        sendButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sendButtonAction();
            }
        });
        
        helpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                helpButtonAction();
            }
        });
        
        // Placeholder behavior. Gaining focus turns the text black and clears it only if it is the
        // placeholder (ignoring surrounding spaces). Losing focus with blank text puts back the
        // gray placeholder.
        nameTextField.addFocusListener(new java.awt.event.FocusListener() {
            public void focusGained(java.awt.event.FocusEvent e) {
                nameTextField.setForeground(Color.BLACK);
                if(nameTextField.getText().trim().equals(optionalString))
                    nameTextField.setText("");
            }
            public void focusLost(java.awt.event.FocusEvent e) {
                if(nameTextField.getText().trim().length() == 0) {
                    nameTextField.setText(optionalString);
                    nameTextField.setForeground(Color.GRAY);
                }
            }
        });
        
        // Same placeholder handling as the name field, applied to the email field.
        emailTextField.addFocusListener(new java.awt.event.FocusListener() {
            public void focusGained(java.awt.event.FocusEvent e) {
                emailTextField.setForeground(Color.BLACK);
                if(emailTextField.getText().trim().equals(optionalString))
                    emailTextField.setText("");
            }
            public void focusLost(java.awt.event.FocusEvent e) {
                if(emailTextField.getText().trim().length() == 0) {
                    emailTextField.setText(optionalString);
                    emailTextField.setForeground(Color.GRAY);
                }
            }
        });
        
        // Same placeholder handling as the name field, applied to the username field.
        usernameTextField.addFocusListener(new java.awt.event.FocusListener() {
            public void focusGained(java.awt.event.FocusEvent e) {
                usernameTextField.setForeground(Color.BLACK);
                if(usernameTextField.getText().trim().equals(optionalString))
                    usernameTextField.setText("");
            }
            public void focusLost(java.awt.event.FocusEvent e) {
                if(usernameTextField.getText().trim().length() == 0) {
                    usernameTextField.setText(optionalString);
                    usernameTextField.setForeground(Color.GRAY);
                }
            }
        });
    }
    
    /**
     * Populate the fields with user preference and system data.
     */
    private void populateData() {
        Preferences prefs = Preferences.getPreferences();
        
        String fullName = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorFullName);
        String email = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorEmail);
        
        // An empty preference leaves the gray placeholder in place.
        if(fullName.length() > 0)
            nameTextField.setText(fullName);
        
        if(email.length() > 0)
            emailTextField.setText(email);
                
        //Prefill the username text box if user has ever entered username in any ConnectionInfo.
        for( ConnectionInfo ci : Userdata.getUserdata().getConnections()) {
            if(ci.username!= null) {
                if (ci.username.length() == 0) continue;
                if( !Constants.isGuestUsername(ci.username)){
                    usernameTextField.setText(ci.username);
                    break;
                }
            }
        }
                
        StringBuilder sb = new StringBuilder();
        
        sb.append("Operating System = ");
        // System.getProperty returns null for an unset key, and StringBuilder appends that as the
        // text "null". For example, a missing pipeline.interface gives "Pipeline User Interface =
        // null".
        sb.append(System.getProperty("os.name")).append(" ")
          .append(System.getProperty("os.version"));
        sb.append('\n');
        
        sb.append("Operating System Architecture = ");
        sb.append(System.getProperty("os.arch"));
        sb.append('\n');
        
        sb.append("Java Version = ");
        sb.append(System.getProperty("java.vm.version"));
        sb.append('\n');
        
        sb.append("Pipeline User Interface = ");
        sb.append(System.getProperty("pipeline.interface"));
        sb.append('\n');
        
        sb.append("Pipeline Version = ");
        sb.append(Constants.pipelineVersion);
        sb.append('\n');
        
        sb.append("Pipeline Build Number = ");
        sb.append(Integer.toString(Constants.buildNumber));
        sb.append('\n');
        
        sb.append("Pipeline System Number = ");
        sb.append(Integer.toString(Constants.systemVersion));
        sb.append('\n');
        
        // Each stream gets a heading line, then the full stream text, so long logs make up most of
        // this area.
        sb.append("Output Stream = ");
        sb.append('\n');
        sb.append(outputStreamText);
        sb.append('\n');
        
        sb.append("Error Stream = ");
        sb.append('\n');
        sb.append(errorStreamText);
        sb.append('\n');
        
        sb.append("Logger Stream = ");
        sb.append('\n');
        sb.append(logStreamText);
        sb.append('\n');
        
        WorkflowArea workflowArea = PipelineFrame.getPipelineFrame().getWorkflowArea();
        // Every open workflow tab whose component is not null becomes a table row, with Send
        // unchecked. The component is cast to WorkflowGUI, so tabs are expected to hold only
        // workflow views.
        int numOpenWorkflows = workflowArea.getTabCount();
        StringBuilder activeSessionIds = new StringBuilder();
        for(int i=0; i < numOpenWorkflows; i++){
			Component c = workflowArea.getComponentAt(i);
			if(c != null){
				workflowsModel.addRow(new Object[]{Boolean.FALSE,c});
				WorkflowGUI w = (WorkflowGUI)c;
				if(w.getSessionId() != null){
					activeSessionIds.append(w.getSessionId());
					activeSessionIds.append("\n");
				}
			}
		}
        
        // The Active Sessions section appears only if at least one open workflow has a session id.
        if(activeSessionIds.length() > 0){
        	sb.append("Active Sessions = ");
            sb.append('\n');
            sb.append(activeSessionIds);
            sb.append('\n');
        }
                
        systemInfoTextArea.setText(sb.toString());
    }
    
    /**
     * Called when the send button is activated.
     */
    private void sendButtonAction() {
        // A description that is only whitespace counts as missing; the user is told and the dialog
        // stays open.
        if(bugInfoTextArea.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(
                    this,
                    "Please enter a description of the bug before sending.",
                    "Incomplete Report",
                    JOptionPane.ERROR_MESSAGE
            );
            return;
        }
        
        String email = emailTextField.getText().trim();
        // A blank email or the placeholder text triggers the prompt; any other text is sent as
        // entered.
        if(email.length() == 0 || email.equals("optional")) {
            
            // With custom options, the dialog returns the chosen option's index. "Send
            // anonymously" gives 0 and "Make changes" gives 1, which equals NO_OPTION. Closing the
            // dialog gives CLOSED_OPTION (-1), which also cancels the send.
            Object[] options = { "Send anonymously", "Make changes" };
            int response = JOptionPane.showOptionDialog(
                    this,
                    "You didn't put an email address. \nIf you expect " +
                    "feedback from us, please provide your email address.",
                    "No Email",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE,
                    new ImageIcon(getClass().getResource(
                    "/ui/gui/graphics/faucet_only_64.png")),
                    options,
                    options[0]
                    );
            if(response == JOptionPane.NO_OPTION || response == JOptionPane.CLOSED_OPTION)
                return;
        }
        
        BugReporter.Report report = new BugReporter.Report();
        
        WorkflowGUI currentWorkflow =
                PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        
        int numWorkflow = workflowsModel.getRowCount();
        
        // Only checked rows are converted to XML. A checked row that is the frame's current
        // workflow goes in as the current workflow, and every other checked row is added to the
        // list.
        for (int i=0; i<numWorkflow; i++){
			Boolean enabled = (Boolean)workflowsModel.getValueAt(i, 0);
			if(enabled){
				WorkflowGUI workflow = (WorkflowGUI)workflowsModel.getValueAt(i, 1);
				String xml = ModuleUtilsUI.fromModuleGroupToXML(workflow.getModuleGroup());
				if(workflow.equals(currentWorkflow))
					report.setCurrentWorkflow(xml);
				else
					report.addWorkflow(xml);
			}
		}
                
        // A field still holding the placeholder is left out of the report. Real values are sent as
        // typed, with surrounding spaces kept.
        if(!nameTextField.getText().trim().equals("optional"))
            report.setRealName(nameTextField.getText());
        
        if(!emailTextField.getText().trim().equals("optional"))
            report.setEmail(emailTextField.getText());
        
        if(!usernameTextField.getText().trim().equals("optional"))
            report.setPipelineUserName(usernameTextField.getText());
        
        report.setDescription(bugInfoTextArea.getText());
        
        report.setPipelineOutStream(outputStreamText);
        report.setPipelineErrStream(errorStreamText);
        report.setPipelineLogFile(logStreamText);
        
        // The dialog registers itself as the listener, so progress and failures come back to
        // bugProgressEvent and unableToSendBugEvent.
        BugReporter reporter = new BugReporter(report, this);
        
        // progress and failure callbacks come back to this dialog from the reporter thread
        new Thread(reporter).start();
    }
    
    /**
     * Called when the help button is activated.
     */
    private void helpButtonAction() {
        // Opens the help page for this dialog in the system browser.
        NativeCalls.openBrowser(Constants.getHelpURL(this));
    }
    
    public void bugProgressEvent(BugReporter.BugProgressEvent event) {
        // Integer division truncates the percentage. For example, 512 of 2048 bytes gives 51200 /
        // 2048 = 25, and the dialog finishes only once bytesSent reaches totalBytes.
        int precent = event.bytesSent * 100 / event.totalBytes;
        if(!showingProgressDialog) {
            // The modal display is posted to the event thread, so this reporter thread does not
            // wait on it.
            SwingUtilities.invokeLater(new ProgressDialogDisplayRunnable(progressDialog));
        }
        try {
            // invokeAndWait blocks the reporter thread until the bar shows the new value. An
            // interrupt or a failure inside the update is printed and the send carries on.
            SwingUtilities.invokeAndWait(new ProgressRunnable(precent, progressDialog));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // When the percentage reaches 100, the progress dialog closes, the thank-you message
        // appears, and the reporter dialog disposes itself.
        if(precent >= 100) {
            progressDialog.endProgress();
            JOptionPane.showMessageDialog(
                    this,
                    "Your bug has been sent! Thank you for your time.",
                    "Thank You!",
                    JOptionPane.INFORMATION_MESSAGE
            );
            // reset counter
            num_unsuccessful = 0;
            dispose();
        }
    }
    
    /**
     * On failure the progress dialog closes, but the reporter dialog stays open so the user can
     * press Send again. The first failure shows a short message; later ones add an alternative way
     * to send the report.
     */
    public void unableToSendBugEvent(BugReporter.BugReporterProblemEvent event) {
        progressDialog.endProgress();
        if (num_unsuccessful == 0) {
            JOptionPane.showMessageDialog(
                this,
                "Unable to connect to the bug server. Please try again later.",
                "Connection Error",
                JOptionPane.ERROR_MESSAGE
                );
            num_unsuccessful++;
        } else {
            JOptionPane.showMessageDialog(
                this,
                "Unable to connect to the bug server. Please try again later. \nAlternatively, you can email bugreports@support.example with Bug information.",
                "Connection Error",
                JOptionPane.ERROR_MESSAGE
                );
            num_unsuccessful++;
        }
    }
    
    /* Intance Classes */
    private class ProgressRunnable implements Runnable {
        
        /**
         * Percentage computed on the reporter thread and applied later on the event thread.
         */
        private final int value;
        private final ProgressDialog progressDialog;
        
        public ProgressRunnable(int newValue, ProgressDialog progressDialog) {
            value = newValue;
            this.progressDialog = progressDialog;
        }
        
        /**
         * Runs on the event thread through invokeAndWait, where changing Swing components is
         * allowed.
         */
        public void run() {
            progressDialog.setProgress(value);
        }
    }
    
    private class ProgressDialogDisplayRunnable implements Runnable {
        private final ProgressDialog progressDialog;
        
        public ProgressDialogDisplayRunnable(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }
        
        /**
         * Runs through invokeLater. Because the dialog is modal, this run does not return until
         * the progress dialog is disposed.
         */
        public void run() {
            progressDialog.display();
        }
    }
}
