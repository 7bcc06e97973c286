package ui.gui.dialogs;

import data.Variable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.table.VariablesTableModel;

public class EditVariableDescriptionDialog extends JDialog
{
	// Instance fields.
	private boolean modified;				// Whether or not modifications are made and accepted.
	private Variable variable;	            // Variable currently being edited.
        private VariablesTableModel tableModel; // Model for the table.
        private int row;                     // row number of corresponding variable

    /**
     * Construct a description dialog for the specified variable and table row.
     *
     * @param var The variable on which to edit the description.
     * @param tableModel The table model on which to do set value call.
     * @param row The row of the corresponding variable.
     * @throws NullPointerException If var or tableModel is null.
     */
    public EditVariableDescriptionDialog(Variable var, VariablesTableModel tableModel, int row)
    {
		// Check for null parameters.
		if (var == null || tableModel == null)
		    throw new NullPointerException("Null parameter passed to EnterVariableValueDialog constructor");

		// Store args.
		variable = var;
                this.tableModel = tableModel;
                this.row = row;

		modified = false;
		// Modal, so showDialog returns only once the user has answered.
		setModal(true);
		
		// Initialize GUI and components.
		initComponents();
        // Order matters. initComponents creates the widgets that displayWidgets places.
        // initListeners must follow layout, because it attaches Escape handlers only to components
        // already added to the panel.
        initLayout();
		initListeners();
		populateData();
	
        setLocationRelativeTo(PipelineFrame.getPipelineFrame().getVariablesDialog());
    }
	
    public boolean showDialog()
    {
		setVisible(true);
		return modified;
    }
	
    /**
     * Initialize all dialog components not in the menu bar.
     */
    private void initComponents()
    {
		panel = new JPanel();
		setTitle("Enter Description");
	
		// Title label.
		paramNameLabel = ComponentFactory.label("Edit variable description.");
		Font font = paramNameLabel.getFont();
		font = new Font(font.getName(), Font.BOLD, font.getSize());
		paramNameLabel.setFont(font);
	
		// Parameter value label.
		valueLabel = ComponentFactory.label(variable.getName() + ":  ");
	
		// Description text area.
		String desc = variable.getDescription();
		descTextArea = ComponentFactory.textarea(desc);
	    descTextArea.setEditable(true);
	    descTextArea.setRows(5);
	    descTextArea.setLineWrap(true);
	    descTextArea.setWrapStyleWord(true);
	    descScrollPane = new JScrollPane(descTextArea);
            
		// Buttons.
		okButton = ComponentFactory.button("OK");
		cancelButton = ComponentFactory.button("Cancel");
	
		// Separators.
		topSeparator = new JSeparator();
		// The maximum width is Short.MAX_VALUE. The minimum width of 240 matches the minimum that
		// displayWidgets enforces.
		topSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10));
		topSeparator.setMinimumSize(new Dimension(240, 10));
		bottomSeparator = new JSeparator();
		bottomSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10));
		bottomSeparator.setMinimumSize(new Dimension(240, 10));
		
		// Panel pane.
		panelScrollPane = new JScrollPane(panel);
		panelScrollPane.createVerticalScrollBar();
    }

    /**
     * Do the actual layout of the widgets.
     */
    private void initLayout()
    {
		// Once components have default values, display them.
		displayWidgets();
    }

    /**
     * Lays out widgets within the dialog, adjusting size of contents appropriately.
     */
    private void displayWidgets()
    {
    	// Starts from a fresh layout and an emptied panel, so the same components are never added
    	// twice.
    	layout = new SpringLayout();
		getContentPane().add(panelScrollPane);
    	panel.setLayout(layout);
    	panel.removeAll();

		// Name label.
		panel.add(paramNameLabel);
		layout.putConstraint(north, paramNameLabel, panelMargin, north, panel);
		layout.putConstraint(west, paramNameLabel, panelMargin, west, panel);
		
		// Separator below the title label.
		panel.add(topSeparator);
		layout.putConstraint(north, topSeparator, dist, south, paramNameLabel);
		layout.putConstraint(west, topSeparator, panelMargin, west, panel);
		
		// Once you have topSep locations, set lower sep sizes.
		int minWidth = paramNameLabel.getPreferredSize().width + panelMargin;
		if (minWidth < 240) minWidth = 240;
		topSeparator.setPreferredSize(new Dimension(minWidth, 10));
		bottomSeparator.setPreferredSize(new Dimension(minWidth, 10));

		// Value label.
		panel.add(valueLabel);
		// Two pixels below the text area's top, so the label lines up with the first line of text.
		layout.putConstraint(north, valueLabel, vDist + 2, south, topSeparator); 
		layout.putConstraint(west, valueLabel, panelMargin, west, panel);

		// Description text area.
		panel.add(descScrollPane);
	    layout.putConstraint(north, descScrollPane, vDist, south, topSeparator);
		// Ties the text area's right edge to the separator's. The text area stretches to whatever
		// width the separators get.
		layout.getConstraints(descScrollPane).setConstraint(east, layout.getConstraint(east, topSeparator));
		layout.putConstraint(west, descScrollPane, dist, east, valueLabel);

		// Separator between text area and OK/cancel buttons.
		panel.add(bottomSeparator);
		layout.putConstraint(north, bottomSeparator, vDist, south, descScrollPane);
		layout.getConstraints(bottomSeparator).setConstraint(east, layout.getConstraint(east, topSeparator));
		layout.getConstraints(bottomSeparator).setConstraint(west, layout.getConstraint(west, topSeparator));

		// OK and Cancel buttons.
		panel.add(okButton);
		panel.add(cancelButton);
		layout.putConstraint(north, okButton, vDist, south, bottomSeparator);
		layout.putConstraint(north, cancelButton, vDist, south, bottomSeparator);
		if (Constants.isWindows)
		{
			layout.putConstraint(east, cancelButton, 0, east, topSeparator);  	
			layout.putConstraint(east, okButton, -dist, west, cancelButton);  	
		}
		else
		{
			layout.putConstraint(east, okButton, 0, east, topSeparator);  	
			layout.putConstraint(east, cancelButton, -dist, west, okButton);
		}
		// These two constraints give the panel its own size: a margin below the buttons and to the
		// right of the separators. Without them, pack and the outer scroll pane have no extent to
		// work with.
		layout.putConstraint(south, panel, panelMargin, south, okButton);
		layout.putConstraint(east, panel, panelMargin, east, topSeparator);
	
		// Adds 50 pixels to the height pack would otherwise choose.
		Dimension d = getPreferredSize();
		setPreferredSize(new Dimension(d.width, d.height + 50));

        getRootPane().setDefaultButton(okButton);

		validate();
		pack();
		
		// Toggle the OK button's visibility to refresh it after packing.
		okButton.setVisible(false);
		okButton.setVisible(true);
        validate();

    }

    /**
     * Initialize event listeners.
     */
    private void initListeners()
    {
		// Add key listener to all components that listens for when ESCAPE key is pressed.
		for (Component comp : panel.getComponents())
		    {
		    	comp.addKeyListener(new KeyAdapter()
		    		{
		    			public void keyPressed(KeyEvent evt) {
		    				if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
		    					cancelButtonAction(); 
		    				}
		    			}
		    		});
		    }
	
		// Listen for click on the OK button.
		okButton.addActionListener(new ActionListener()
	    	{
	    		public void actionPerformed(ActionEvent evt)
	    		{
	    			okButtonAction();
	    		}
	    	});
		
		// Listen for click on the Cancel button.
		cancelButton.addActionListener(new ActionListener()
	    	{
	    		public void actionPerformed(ActionEvent evt)
	    		{
	    			cancelButtonAction();
	    		}
	    	});
			
    }

    /**
     * Populate fields within the dialog.
     */
    private void populateData()
    {
		descTextArea.setText(variable.getDescription());
    }
	 
    /**
     * Carry out functionality for clicking "OK" button.
     */
    private void okButtonAction()
    {
        // The change goes to the variable directly and also into the table model, so the table
        // shows it without a reload.
        variable.setDescription(descTextArea.getText());
        modified = true;
        
        // Column 2 holds the variable description.
        tableModel.setValueAt(
            descTextArea.getText(), row, 2);
        // Notifies listeners for that single cell only.
        tableModel.fireTableCellUpdated(row, 2);
        dispose();
    }
	
    /**
     * Carry out functionality for clicking "Cancel" button.
     */
    private void cancelButtonAction()
    {
		modified = false;
		dispose();
    }

    /**
     * Only windowClosing does anything. Closing the window is treated the same as pressing Cancel.
     */
    public void windowActivated(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    public void windowClosing(WindowEvent e) {cancelButtonAction();}
    public void windowDeactivated(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}

	
    // Instance fields.
    private int panelMargin = 20;		// Margins to judge dialog width.
    private int dist = 5;				// Short distance between components.
    private int vDist = 8;              // ditto...

    // Constants for SpringLayout.
    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    // Swing components.
		private JLabel paramNameLabel, valueLabel;
	private JTextArea descTextArea;
        private JScrollPane descScrollPane;
		private JSeparator topSeparator, bottomSeparator;
		private JButton okButton, cancelButton;
			
		// Layout stuff.
		private SpringLayout layout;
		private JPanel panel;
		private JScrollPane panelScrollPane;
	 
	static final long serialVersionUID = 1;
}
