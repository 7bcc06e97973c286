/*
 * Shows one web-service module's execution log as a column of read-only fields: where the service
 * was invoked from, the cache path, the execution time, and the status, with two restart buttons
 * to the right of the status line. The constructor stores the owning dialog, builds and lays out
 * the components with SpringLayout, then attaches the dialog's shared DialogListener to the
 * dialog's direct children as a key listener. The dialog fills the fields through the setters.
 * release strips the listeners and nulls most component references, so the setters for those
 * fields must not be called afterwards.
 */
package ui.gui.panels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import ui.gui.ComponentFactory;
import ui.gui.FontManager;
import ui.gui.dialogs.ExecutionLogDialog;
import ui.gui.listeners.DialogListener;

@SuppressWarnings("serial")
/**
 * 
 * Panel holding the gui that displays the Execution Log for webservice module. It holds the following gui components:
 * <ul>
 * <li> Server Text Field
 * <li> Execution Time Text Field
 * <li> Cache Text Field
 * <li> Status Text Field
 * <li> Restart Module Button
 * <li> Restart Instance Button
 * </ul> 
 *
 */
public class ExecutionLogWebServicePanel extends JPanel {
	/**
	 * Constructor that takes in the ExecutionLogDialog as well as the DialogListener.
	 * @param execLogDialog the ExecutionLogDialog that contain this panel
	 * @param execLogListener the DialogListener for the above dialog
	 */
	public ExecutionLogWebServicePanel(ExecutionLogDialog execLogDialog, DialogListener execLogListener) {
		// The dialog must be assigned before initComponents runs, because that method copies the
		// dialog's background onto each read-only field.
		this.execLogDialog = execLogDialog;
		this.execLogListener = execLogListener;
		
		initComponents();
		// initLayout runs after initComponents because it adds the components built there, and
		// initListeners needs restartModuleButton to already exist.
		initLayout();
		initListeners();
		
		// Attach key listeners to all components
		Component[] allComps = execLogDialog.getComponents();
		// Only the dialog's direct children get the key listener; components nested inside them
		// are not visited.
		for (Component c : allComps)
			c.addKeyListener(execLogListener);
	}
		
	/**
	 * Initializes the components and sets their properties accordingly.
	 */
	private void initComponents(){
		FontManager fontManager = FontManager.getInstance();
		
		// Every read-only field gets the same styling: the dialog's background, a 12-point plain
		// Courier font, and a maximum size that is unbounded in width but limited to the preferred
		// height. This lets the field widen but never grow taller.
		serverTextField = ComponentFactory.textfield(" ");
		serverTextField.setEditable(false);
		serverTextField.setBackground(execLogDialog.getBackground());
		serverTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		serverTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, serverTextField.getPreferredSize().height));
		serverTextField.setBorder(BorderFactory.createTitledBorder("Service invoked from"));
		
		execTimeTextField = ComponentFactory.textfield(" ");
		execTimeTextField.setEditable(false);
		execTimeTextField.setBackground(execLogDialog.getBackground());
		execTimeTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		execTimeTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, execTimeTextField.getPreferredSize().height));
		execTimeTextField.setBorder(BorderFactory.createTitledBorder("Execution time"));
		
		cacheTextField = ComponentFactory.textfield(" ");
		cacheTextField.setEditable(false);
		cacheTextField.setBackground(execLogDialog.getBackground());
		cacheTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		cacheTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, cacheTextField.getPreferredSize().height));
		cacheTextField.setBorder(BorderFactory.createTitledBorder("Cache Path"));
		
		statusTextField = ComponentFactory.textfield(" ");
		statusTextField.setEditable(false);
		statusTextField.setBackground(execLogDialog.getBackground());
		statusTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		statusTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, statusTextField.getPreferredSize().height));
		statusTextField.setBorder(BorderFactory.createTitledBorder("Status"));
		
		restartModuleButton = ComponentFactory.button("Restart Module");
		// Both buttons start disabled, and setRestartButtonEnabled only toggles the module button.
		restartModuleButton.setEnabled(false);
		restartInstanceButton = ComponentFactory.button("Restart Instance");
		restartInstanceButton.setEnabled(false);
	}

	/**
	 * Initializes Spring Layout and constrains components.
	 */
	private void initLayout(){
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		
		//add servertextfield
		add(serverTextField);
		// Tying the east edge to the panel's own east spring stretches the field across the full
		// width.
		layout.getConstraints(serverTextField).setConstraint(east, layout.getConstraint(east, this));
		layout.putConstraint(west, serverTextField, 0, west, this);
		
		//add cachetextfield
		add(cacheTextField);
		layout.getConstraints(cacheTextField).setConstraint(east, layout.getConstraint(east, this));
		layout.putConstraint(west, cacheTextField, 0, west, this);
		// The layout stacks the fields as server, cache, execution time, then status, each 8
		// pixels (vDist) below the bottom of the one before. This differs from the order in which
		// the fields are created.
		layout.putConstraint(north, cacheTextField, vDist, south, serverTextField);
		
		//add exectimetextfield
		add(execTimeTextField);
		layout.getConstraints(execTimeTextField).setConstraint(east, layout.getConstraint(east, this));
		layout.putConstraint(west, execTimeTextField, 0, west, this);
		layout.putConstraint(north, execTimeTextField, vDist, south, cacheTextField);
		
		//add statuspanel
		add(statusTextField);
		// The status field stops at the instance button's left edge. getConstraint returns a proxy
		// spring, so the button can be added after this line.
		layout.getConstraints(statusTextField).setConstraint(east, layout.getConstraint(west, restartInstanceButton));
		layout.putConstraint(west, statusTextField, 0, west, this);
		layout.putConstraint(north, statusTextField, vDist, south, execTimeTextField);
		
		add(restartModuleButton);
		layout.putConstraint(east, restartModuleButton, 0, east, this);
		layout.putConstraint(south, restartModuleButton, 0, south, statusTextField);
		
		add(restartInstanceButton);
		// The instance button ends dist (5) pixels left of the module button, which is pinned to
		// the panel's right edge. For example, with a 400-pixel panel and a 120-pixel module
		// button, the module button starts at x=280 and the instance button ends at x=275.
		layout.putConstraint(east, restartInstanceButton, -dist, west, restartModuleButton);
		// Both buttons share the status field's bottom edge, so all three line up on one row.
		layout.putConstraint(south, restartInstanceButton, 0, south, statusTextField);	
	}
	
	/**
	 * Initializes all the listeners. 
	 */
	private void initListeners(){		
		
		restartModuleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {			
			}
		});
	}

	public void setRestartButtonEnabled(boolean enabled){
		restartModuleButton.setEnabled(enabled);
	}
	
	public void setServerText(String server){
		serverTextField.setText(server);
	}
	
	public void setExecTimeText(String time){
		execTimeTextField.setText(time);
	}
	
	public void setCacheText(String cache){
		cacheTextField.setText(cache);
	}
	
	public void setStatusText(String status){
		statusTextField.setText(status);
	}
	
	public void setStatusForegroundColor(Color color){
		statusTextField.setForeground(color);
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
	private JTextField serverTextField; 
	private JTextField execTimeTextField;
	private JTextField cacheTextField;
	private JTextField statusTextField;
	
	private JButton restartModuleButton;
	private JButton restartInstanceButton;	
	
	//One DialogListener that listens to everything, and the dialog holding this panel
	private final DialogListener execLogListener;
	private final ExecutionLogDialog execLogDialog;
	static final long serialVersionUID = 1L;
	
	/**
	 * Removes every key listener from this panel's direct children, and every action listener from
	 * the module button, including the one added in initListeners. It then nulls the listed
	 * component fields, so their setters throw NullPointerException if called afterwards.
	 */
	public void release(){
		Component[] allComps = getComponents();
		for (Component c : allComps)
			for (KeyListener kl : c.getListeners(KeyListener.class))
				c.removeKeyListener(kl);
		for (ActionListener al : restartModuleButton.getActionListeners())
			restartModuleButton.removeActionListener(al);

		execTimeTextField = null;
		cacheTextField = null;
		statusTextField = null;
		restartModuleButton = null;
	}

}
