package ui.gui.dialogs;

import data.module.SmartlineModule;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;

/**
     * Create a dialog that allows a user to edit maximum memory parameter of the SMART-LINE module.
     */
public class EditSmartlineDialog extends JDialog
{
	static final long serialVersionUID = 1L;

	// Instance fields.
	private SmartlineModule smartlineModule;			// Module currently being edited.
	private boolean modified;						// Whether or not modifications were made.
	private int originalMem;  // original Memory from the memory parameter.
	private ConcreteParameter jarParameter;			// Memory parameter.
	
	// Swing components.
	private JLabel memoryLabel, memoryMBLabel;
	private JCheckBox memoryDefaultCheckbox;
	private JTextField memoryTextField;
	private JButton okButton, cancelButton;
	
	private final SpringLayout layout;
	private JPanel panel;
	
	private String savedMem; // Save memory text if switch back and forth between default and entering memory.
	
	// Constants for SpringLayout.
	private final int dist = 5;				// Short distance between components.
	private final int vDist = 8; // ditto...
	private final int lvDist = 10; // "long" veritcal distance between components.
	private final int panelMargin = 20;		// Margins to judge dialog width.
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;

	public EditSmartlineDialog(SmartlineModule sm)
	{
		// Modal, so setVisible in showDialog blocks until okButtonAction or cancelButtonAction
		// calls dispose. Only then is the modified flag returned.
		super(PipelineFrame.getPipelineFrame(), true);	// Modal.
		
		smartlineModule = sm;
		// Uses the first ConcreteParameter named "jar file", or whose command-line prefix contains
		// "-Xmx". If none matches, jarParameter stays null, and showDialog dereferences it.
		for (Parameter p : smartlineModule.getInputs())
		{
			if (p instanceof ConcreteParameter) {
				if (p.getName().equals("jar file") || p.getCLPrefix().contains("-Xmx") ) {
					jarParameter = (ConcreteParameter) p;
					break;
				}
			}
		}

		modified = false;
		// Initialize layout manager.
		layout = new SpringLayout();
		
		// Initialize GUI and components.
		initComponents();
		initLayout();
		initListeners();
	}
	
	/**
	     * Initialize all dialog components not in the menu bar.
	     */
	private void initComponents()
	{
		setTitle("Edit Maximum Memory");
		setResizable(false);
		
		panel = new JPanel();
		panel.setPreferredSize(new Dimension(280,120));
		
		memoryLabel = ComponentFactory.label("Maximum heap size:");
		memoryMBLabel = ComponentFactory.label("MB");
		memoryTextField = ComponentFactory.textfield(5);
		memoryDefaultCheckbox = ComponentFactory.checkbox("Use system default");
		okButton = ComponentFactory.button("OK");
		cancelButton = ComponentFactory.button("Cancel");
		
		setLocationRelativeTo(PipelineFrame.getPipelineFrame());
		getRootPane().setDefaultButton(okButton);
	}
	
	private void initLayout() {
          	panel.setLayout(layout);
		getContentPane().add(panel);
		panel.add(memoryLabel);
		layout.putConstraint(west, memoryLabel, panelMargin, west, panel);
		layout.putConstraint(north, memoryLabel, panelMargin, north, panel);
		panel.add(memoryTextField);
		layout.putConstraint(west, memoryTextField, dist, east, memoryLabel);
		layout.putConstraint(south, memoryTextField, dist, south, memoryLabel);
		panel.add(memoryMBLabel);
		layout.putConstraint(west, memoryMBLabel, dist, east, memoryTextField);
		layout.putConstraint(south, memoryMBLabel, 0, south, memoryLabel);
		panel.add(memoryDefaultCheckbox);
		// The checkbox's left edge sits panelMargin pixels left of the text field, under the
		// label's right end.
		layout.putConstraint(west, memoryDefaultCheckbox, -panelMargin, west, memoryTextField);
		layout.putConstraint(north, memoryDefaultCheckbox, dist, south, memoryLabel);
		panel.add(okButton);
		panel.add(cancelButton);
		layout.putConstraint(north, okButton, 40, south, memoryTextField);
		layout.putConstraint(south, cancelButton, 0, south, okButton);
		// Button order follows the platform: OK then Cancel on Windows, Cancel then OK elsewhere.
		if(Constants.isWindows) {
			layout.putConstraint(east, cancelButton, -panelMargin, east, panel);
			layout.putConstraint(east, okButton, -dist, west, cancelButton);
		}
		else {
			layout.putConstraint(east, okButton, -panelMargin, east, panel);
			layout.putConstraint(east, cancelButton, -dist, west, okButton);
		}
		panel.validate();
		validate();
		pack();
	}
	
	/**
	     * Initialize event listeners.
	     */
	private void initListeners()
	{
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				okButtonAction();
			}
		});
		
		cancelButton.addActionListener(new ActionListener()
		{
			
			public void actionPerformed(ActionEvent evt)
			{
				cancelButtonAction();
			}
		}
	);
		        		memoryDefaultCheckbox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    memoryDefaultCheckboxSelected(e.getStateChange() == ItemEvent.SELECTED);
                }
            });
		}
	
	public boolean showDialog()
	{
		// Read the current -Xmx value; 0 means the system default is used.
		originalMem = getMmx(jarParameter.getCLPrefix());
		// 0 covers a prefix with no -Xmx token and any value that getMmx cannot parse. Both open
		// with the default checkbox ticked.
		if (originalMem == 0)
		{
			memoryTextField.setText("");
			memoryTextField.setEnabled(false);
			memoryDefaultCheckbox.setSelected(true);
		}
		else
		{
			memoryTextField.setText(String.valueOf(originalMem));
			memoryTextField.setEnabled(true);
			memoryDefaultCheckbox.setSelected(false);
		}
		
		setVisible(true);
		return modified;
	}
	

	/**
	 * Extracts the number after "-Xmx" up to the first "m". For example, "-Xmx2048m -jar" gives
	 * "2048m -jar", then "2048", so it returns 2048. A value with another unit, such as "-Xmx2g",
	 * fails to parse and returns 0. So does a prefix with no -Xmx token.
	 */
	private int getMmx(String s) {
		if(s.contains("-Xmx")) {
			s = s.substring(s.indexOf("-Xmx") + 4);
		}
		if(s.contains("m")) {
		 	s = s.substring(0, s.indexOf("m"));
		}
		int rv = 0;
		try {
		rv = Integer.parseInt(s);		
		} catch (Exception e) {
		}

		return rv;
	}

	/**
	     * Carries out functionality for selecting whether or not to use the default memory
	     * on the grid.  If use default is selected, disable the memory field.  Otherwise,
	     * enable the field.
	     * 
	     * @param isSelected Equals true if memoryDefaultCheckbox is checked.
	     */
	private void memoryDefaultCheckboxSelected(boolean isSelected)
	{
		if (isSelected)
		{
			memoryTextField.setEnabled(false);
			savedMem = memoryTextField.getText(); // Save value of text field and clear.
			memoryTextField.setText("");
		}
		else
		{
			memoryTextField.setEnabled(true);
			if (savedMem != null) memoryTextField.setText(savedMem);
		}
	}
	
	/**
	     * Carries out functionality for clicking "OK" button.  If "use default" was not selected 
	     * and a numeric value is provided, input is dismissed.  Otherwise, a dialog prompts for a valid input.
	     */
	private void okButtonAction()
	{
		
		int value = 0; // Grid memory amount.
		if (!memoryDefaultCheckbox.isSelected()) // If not use default, check for valid input.
		{
			String valueStr = memoryTextField.getText();			
			try
			{
				value = Integer.valueOf(valueStr);
				// Zero is accepted here and handled below exactly like "use system default".
				if (value < 0) throw new Exception(); // If negative integer, throw an exception.
			}
			catch (Exception e) // Non-numeric input or negative number.
			{
				JOptionPane.showMessageDialog(this, "Invalid input. Please give a non-negative number.", "Invalid Input", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// Compared against the value read when the dialog opened. An unchanged value writes
		// nothing, and the dialog reports no modification.
		if (value != originalMem){ // A new value was entered.
		
		// Set grid executionvariables.
			if (value == 0) {		
				smartlineModule.setGridVariables("");
				
				// change jar memory
				String clprefix = jarParameter.getCLPrefix();
				// Cuts the -Xmx token up to the next space and keeps the space. For example, "a
				// -Xmx2048m b" becomes "a  b". If -Xmx is the last token, everything from it
				// onward is dropped.
				if(clprefix.contains("-Xmx")) {
					String s1 = clprefix.substring(0, clprefix.indexOf("-Xmx"));
					String s2 = clprefix.substring(clprefix.indexOf("-Xmx"));
					int spaceIndex = s2.indexOf(" ");
					s2 = spaceIndex >= 0 ? s2.substring(spaceIndex) : "";
					clprefix = s1 + s2;
					jarParameter.setCLPrefix(clprefix);
				}
			
			} else {
				double sgemem;
				// The grid memory is in whole units of 1000 MB. Integer division runs before
				// widening to double. For example, 2048 gives (2048+3999)/1000 = 6, written as
				// "h_vmem=6.0". Anything below 1000 gives 4.0.
				if(value < 1000) {
					sgemem = 4;
				} else {
					sgemem = (value + 3999)/1000;
		}
				 smartlineModule.setGridVariables("h_vmem=" + String.valueOf(sgemem));	
				 // change jar memory
				 String clprefix = jarParameter.getCLPrefix();
				 String newclprefix = "";
				 int intValue = value;
				 boolean hasxmx = false;
				 // Every -Xmx token is replaced with the new value. Other tokens are copied, each
				 // with a leading space, so the result always starts with a space.
				 for(String s : clprefix.split("\\s+")) {
					 if(s.startsWith("-Xmx")) {
						 hasxmx = true;
						 if(intValue > 0) {
						 newclprefix += " -Xmx" + String.valueOf(intValue) + "m";
						 }
					 } else {
						 newclprefix += " " + s;
					 }
				 }
				 // If no -Xmx token was present, the new one is put in front of the other options.
				 if(!hasxmx && intValue > 0) {
					 newclprefix = " -Xmx" + String.valueOf(intValue) + "m" + newclprefix;
				 }
				 jarParameter.setCLPrefix(newclprefix);
			 }
						 
			modified = true; // Something was changed.
		}
		else modified = false; // No change in memory. 

		dispose();
	}
	
	/**
	     * Carries out functionality for clicking "Cancel" button.  
	     */
	private void cancelButtonAction()
	{
		modified = false;
		dispose();
	}
	
}
