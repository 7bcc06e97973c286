/*
 * Shows one conditional module's execution log as read-only fields: an evaluation-time line at the
 * top, a status line beside a restart button, and a wrapping command area that fills the remaining
 * height. The constructor stores the owning dialog, builds the components, lays them out with
 * SpringLayout, then attaches the dialog's shared DialogListener as a key listener. The dialog
 * fills the display through the setters. release detaches the listeners and drops the component
 * references, so the setters must not be called afterwards.
 */
package ui.gui.panels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import ui.gui.ComponentFactory;
import ui.gui.FontManager;
import ui.gui.dialogs.ExecutionLogDialog;
import ui.gui.listeners.DialogListener;

@SuppressWarnings("serial")
/**
 * 
 * Panel holding the gui that displays the Execution Log for conditional modules. It holds the following gui components:
 * <ul>
 * <li> Evaluation Time Text Field
 * <li> Status Text Field
 * <li> Restart Module Button
 * <li> Restart Instance Button
 * <li> Command Text Area
 * </ul> 
 *
 */
public class ExecutionLogConditionalPanel extends JPanel{

	/**
	 * Constructor that takes in the ExecutionLogDialog as well as the DialogListener.
	 * @param execLogDialog the ExecutionLogDialog that contains this panel
	 * @param execLogListener the DialogListener for the above dialog
	 */
	public ExecutionLogConditionalPanel(ExecutionLogDialog execLogDialog, DialogListener execLogListener) {
		// The dialog must be stored before initComponents runs, because that method copies the
		// dialog's background onto the read-only fields.
		this.execLogDialog = execLogDialog;
		this.execLogListener = execLogListener;
		
		initComponents();
		// initLayout must follow initComponents because it adds and constrains the components
		// created there.
		initLayout();
		initListeners();
		
		// Attach key listeners to all components
		Component[] allComps = execLogDialog.getComponents();
		// getComponents returns only the dialog's direct children, so nested components are not
		// reached; the command area sits inside a scroll pane and a panel, which is why it gets
		// its own call below.
		for (Component c : allComps)
			c.addKeyListener(execLogListener);
		commandTextArea.addKeyListener(execLogListener);
	}
	
	/**
	 * Initializes the components and sets their properties accordingly.
	 */
	private void initComponents(){
		FontManager fontManager = FontManager.getInstance();
		
		// Each read-only field takes the dialog's background and a 12-point plain Courier font.
		// Its maximum size is unbounded in width but limited to its preferred height, so the
		// layout can widen it without making it taller.
		evaltimeTextField = ComponentFactory.textfield(" ");
		evaltimeTextField.setEditable(false);
		evaltimeTextField.setBackground(execLogDialog.getBackground());
		evaltimeTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		evaltimeTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, evaltimeTextField.getPreferredSize().height));
		evaltimeTextField.setBorder(BorderFactory.createTitledBorder("Evaluation Time"));
		
		statusTextField = ComponentFactory.textfield(" ");
		statusTextField.setEditable(false);
		statusTextField.setBackground(execLogDialog.getBackground());
		statusTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		statusTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, statusTextField.getPreferredSize().height));
		statusTextField.setBorder(BorderFactory.createTitledBorder("Status"));
		
		restartModuleButton = ComponentFactory.button("Restart Module");
		// The button stays disabled until the dialog calls setRestartButtonEnabled(true).
		restartModuleButton.setEnabled(false);
		restartInstanceButton = ComponentFactory.button("Restart Instance");
		restartInstanceButton.setEnabled(false);
		
		commandTextArea = new JTextArea();
		commandTextArea.setFont(FontManager.getInstance().getFont("Courier", Font.PLAIN, 12));
		commandTextArea.setEditable(false);
		// Long commands wrap onto new lines instead of scrolling sideways.
		commandTextArea.setLineWrap(true);
		commandScrollPane = new JScrollPane(commandTextArea);
		commandPanel = new JPanel();
		commandPanel.setBorder(BorderFactory.createTitledBorder("Command"));
	}
	
	/**
	 * Initializes Spring Layout and constrains components.
	 */
	private void initLayout(){
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		
		//add evaltimepanel
		add(evaltimeTextField);
		// Tying the east edge to the panel's own east spring makes the field stretch with the
		// panel's width.
		layout.getConstraints(evaltimeTextField).setConstraint(east, layout.getConstraint(east, this));
		layout.putConstraint(west, evaltimeTextField, 0, west, this);
		
		//add statuspanel
		add(statusTextField);
		// The status field ends exactly where the restart button begins. getConstraint returns a
		// proxy spring, so the button can be referenced here before it is added.
		layout.getConstraints(statusTextField).setConstraint(east, layout.getConstraint(west, restartModuleButton));
		layout.putConstraint(west, statusTextField, 0, west, this);
		// vDist leaves an 8-pixel gap: if the evaluation field's bottom is at y=40, the status
		// field starts at y=48.
		layout.putConstraint(north, statusTextField, vDist, south, evaltimeTextField);
		
		add(restartModuleButton);
		layout.putConstraint(east, restartModuleButton, 0, east, this);
		// Aligning the button's bottom with the status field's bottom keeps the two level even
		// when their heights differ.
		layout.putConstraint(south, restartModuleButton, 0, south, statusTextField);
		
		//add command panel
		add(commandPanel);
		layout.getConstraints(commandPanel).setConstraint(east, layout.getConstraint(east, this));
		layout.putConstraint(west, commandPanel, 0, west, this);
		// With its top pinned below the status field and its bottom pinned to the panel's bottom,
		// the command panel takes up all remaining height when the dialog is resized.
		layout.getConstraints(commandPanel).setConstraint(south, layout.getConstraint(south, this));
		layout.putConstraint(north, commandPanel, vDist, south, statusTextField);
		
		// A 1x1 grid makes the scroll pane fill the whole titled panel.
		commandPanel.setLayout(new GridLayout(1,1));
		commandPanel.add(commandScrollPane);
	}
	
	/**
	 * Initializes all the listeners. 
	 */
	private void initListeners(){		
	}
	
	public void setRestartButtonEnabled(boolean enabled){
		restartModuleButton.setEnabled(enabled);
	}
	
	public void setEvalTimeText(String evalTime){
		evaltimeTextField.setText(evalTime);
	}
	
	public void setStatusText(String status){
		statusTextField.setText(status);
	}
	
	public void setStatusForegroundColor(Color color){
		statusTextField.setForeground(color);
	}
	
	public void setCommandText(String command){
		commandTextArea.setText(command);
	}
	
	public void setCommandForegroundColor(Color color){
		commandTextArea.setForeground(color);
	}
	
	public String getCommandText(){
		return commandTextArea.getText();
	}

	//These are all final variables used throughout this class.
	private final int dist = 5;
	private final int vDist = 8;
	@SuppressWarnings("unused")
	private final int lvDist = 10;
	@SuppressWarnings("unused")
	private final int panelMargin = 24;
	/**
	 * These are short aliases for the SpringLayout edge names used in the constraint calls.
	 */
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	
	//Component variables
	private JTextField evaltimeTextField; 
	private JTextField statusTextField;
	private JButton restartModuleButton;
	private JButton restartInstanceButton;
	private JTextArea commandTextArea;
	private JScrollPane commandScrollPane;
	private JPanel commandPanel;
	
	//One DialogListener that listens to everything, and the dialog holding this panel
	private final DialogListener execLogListener;
	private final ExecutionLogDialog execLogDialog;
	static final long serialVersionUID = 1L;

	/**
	 * Removes every key listener from this panel's direct children, then the listener added
	 * directly to the nested command area, then all action listeners on the module button. It then
	 * nulls the component fields, so any setter called afterwards throws NullPointerException.
	 */
	public void release(){
		Component[] allComps = getComponents();
		for (Component c : allComps)
			for (KeyListener kl : c.getListeners(KeyListener.class))
				c.removeKeyListener(kl);
		commandTextArea.removeKeyListener(execLogListener);
		for (ActionListener al : restartModuleButton.getActionListeners())
			restartModuleButton.removeActionListener(al);
		
		evaltimeTextField = null;
		statusTextField = null;
		restartModuleButton = null;
		commandTextArea = null;
		commandScrollPane = null;
		commandPanel = null;
	}
	
}
