package ui.gui.dialogs;

import data.Filetype;
import data.URL;
import data.Variable;
import data.parameter.Parameter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import network.ConnectionInfo;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.EditParameterValue;
import ui.gui.PipelineFrame;
import ui.gui.RemoteFileBrowser;
import ui.gui.filters.DynamicFileFilter;
import ui.gui.filters.DynamicMultiFileFilter;
import ui.gui.listeners.RemoteFileBrowserListener;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.workflow.WorkflowGUI;

import util.NativeCalls;

/**
 * Also acts as the RemoteFileBrowser callback, so a remote selection comes back through
 * remoteFilesSelected with the row index it started from.
 */
public class EditParamFDFDialog extends JDialog
					    implements WindowListener, 
								   RemoteFileBrowserListener {

	/**
	 * The parameter being edited; its values are only replaced when OK is pressed.
	 */
	private Parameter param;
	private String paramType; // either "File" or "Directory"
	/**
	 * Number of editable rows; every per-row array below has exactly this length.
	 */
	private int cardinality;
	/**
	 * Value that showDialog returns: true only after OK, reset to false by cancel.
	 */
	private boolean modified;
	/**
	 * Set once any remote browser has been opened, so that OK also refreshes the module connect
	 * node's satisfied state.
	 */
	private boolean rfb_opened;
	
	/**
	 * Replaced on each initLayout call; later constraint changes in showDialog and
	 * remoteCheckBoxChanged act on the last one created.
	 */
	private SpringLayout layout;
	private JPanel panel;
	private JScrollPane panelScrollPane;
	
	static final long serialVersionUID = 1L; // generated serial version UID

	
	/**
	 * Class constructor. Initialize a modal dialog.
	 */
    public EditParamFDFDialog(Parameter p) {
		// The second argument makes the dialog modal, so setVisible(true) in showDialog does not
		// return until dispose is called.
		super(PipelineFrame.getPipelineFrame(), true);
    	
	    if (p==null) {
	    	throw new NullPointerException("Null Parameter passed to EditParamIDFDialog constructor");
	    }
	    modified = false;
	    rfb_opened = false;
	    param = p;
	    paramType = param.getParameterType();
	    cardinality = param.getCardinality();
	    
	    // Treat a cardinality of -2 as 0
	    if (cardinality == -2) {
	    	cardinality = 0;
	    }
	    
	    // check it out....
	    if ( !(paramType.equals("Directory")) && !(paramType.equals("File")) ) {
	    	throw new IllegalArgumentException("Wrong parameter type passed to this dialog");
	    }
		if ( cardinality < 0) {
	    	throw new IllegalArgumentException("Wrong parameter cardinality passed to this dialog");
	    }
	    
	    // first and second initLayout() calls are needed to have scrollbars
	    // drawn initially with the right sizes
	    initComponents();
	    initLayout();
	    initLayout(); 
	    initListeners();
	    populateData();
    	
    	//Center the dialog
    	setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    }
    

    // Constants
    private int panelMargin = 20;
    private int dist = 5;	// horizontal distance between labels
    private int vDist = 8;	// vertical distance between labels

    // string constants for SpringLayout
    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    // Components
    private JLabel paramNameLabel;
    private JTextArea paramDescTextArea;
    private JTextField[] textFieldValues;
    private JLabel[] valueLabels;
    private JCheckBox[] remoteCheckBoxes;
    private JComboBox[] serverValues;
    private JButton[] browseButtons;
    private JLabel[] serverLabels;
    private JSeparator topSeparator;
    private JSeparator bottomSeparator;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private Dimension browseButtonSize;
    private JFileChooser fileChooser;
    
    /**
     * The button text also serves as the mode flag: browseButtonAction compares against
     * REMOTE_BROWSE_TEXT to decide between remote and local browsing, so both strings must stay
     * distinct.
     */
    private String LOCAL_BROWSE_TEXT = "Browse...";
    private String REMOTE_BROWSE_TEXT = "Remote browse...";

    
    /**
     * Show the dialog
     * @return whether the dialog was cancelled (false) or OK (true)
     */
    public boolean showDialog () {
        // Reapplies the OK/Cancel and panel-edge constraints against the current layout before
        // packing; on Windows Cancel sits at the right edge with OK to its left, elsewhere the
        // order is reversed.
        layout.putConstraint(north, okButton, vDist, south, bottomSeparator);
        layout.putConstraint(north, cancelButton, vDist, south, bottomSeparator);
        if (Constants.isWindows) {
        	layout.putConstraint(east, cancelButton, 0, east, topSeparator);
        	layout.putConstraint(east, okButton, -dist, west, cancelButton);
        } else {
        	layout.putConstraint(east, okButton, 0, east, topSeparator);
        	layout.putConstraint(east, cancelButton, -dist, west, okButton);
        }
        
    	// Tying the panel's south and east edges to the OK button and top separator gives pack() a
    	// preferred size that wraps every row plus the margin.
    	layout.putConstraint(south, panel, panelMargin, south, okButton);
    	layout.putConstraint(east, panel, panelMargin, east, topSeparator);

    	getRootPane().setDefaultButton(okButton);
    	validate();
    	pack();
    	okButton.setVisible(false);
    	okButton.setVisible(true);

    	validate();
    	// Blocks here because the dialog is modal; modified is read only after OK or cancel has
    	// disposed it.
    	setVisible(true);
    	return modified;
    }
    
    
	private void initComponents() {
		panel = new JPanel();

		// Builds every component once; layout and listeners are attached later, so nothing here is
		// added to the panel yet.
		if(cardinality > 1) {
			setTitle("Edit Values");
		} else {
			setTitle("Edit Value");
		}
		
		// Each row's server combo box is filled with the same list of known connection addresses.
		List<ConnectionInfo> connections = Userdata.getUserdata().getConnections();
		
		paramNameLabel = ComponentFactory.label(param.getName());
		Font font = paramNameLabel.getFont();
		font = new Font(font.getName(), Font.BOLD, font.getSize()); // make bold
		paramNameLabel.setFont(font);
		
		paramDescTextArea = ComponentFactory.textarea (param.getDescription());
		paramDescTextArea.setEditable(false);
		paramDescTextArea.setLineWrap(true);
		paramDescTextArea.setWrapStyleWord(true);
		paramDescTextArea.setBackground (panel.getBackground());
		
		
		// With cardinality 0 these arrays are empty and the loop below does nothing; initLayout
		// then shows a placeholder label instead of rows.
		textFieldValues = new JTextField[cardinality];
		valueLabels = new JLabel[cardinality];
		remoteCheckBoxes = new JCheckBox[cardinality];
		serverValues = new JComboBox[cardinality];
		browseButtons = new JButton[cardinality];
		serverLabels = new JLabel[cardinality];

		for (int i = 0; i < cardinality; i++) {
			textFieldValues[i] = ComponentFactory.textfield(15);
			textFieldValues[i].setMaximumSize(new Dimension(Short.MAX_VALUE, 
					textFieldValues[i].getPreferredSize().height));
			
			// Row labels are numbered from 1, e.g. the third row of a File parameter reads "File
			// 3:".
			valueLabels[i] = ComponentFactory.label(paramType + " " + String.valueOf(i+1) + ":  ");
			remoteCheckBoxes[i] = ComponentFactory.checkbox("Remote");
			// The initial button text follows the checkbox state, so the browse mode and the
			// checkbox agree from the start.
			if(remoteCheckBoxes[i].isSelected()) {
				browseButtons[i] = ComponentFactory.button(REMOTE_BROWSE_TEXT);
			} else {
				browseButtons[i] = ComponentFactory.button(LOCAL_BROWSE_TEXT);
			}
			// Kept as the base size from which remoteCheckBoxChanged sets the widened browse
			// button, 50 pixels wider for remote and 10 for local; it ends up holding the last
			// row's size.
			browseButtonSize = browseButtons[i].getPreferredSize();
			
			serverValues[i] = ComponentFactory.combobox();
			// Editable so a server not in the saved connections can be typed in; hidden until the
			// row's Remote box is ticked.
			serverValues[i].setEditable(true);
			serverValues[i].setMaximumSize(new Dimension(Short.MAX_VALUE, 
					serverValues[i].getPreferredSize().height));
			
			for (ConnectionInfo ci : connections) {
				serverValues[i].addItem(ci.address);
			}
			serverValues[i].setVisible(false);
			
			serverLabels[i] = ComponentFactory.label("Server:");
			serverLabels[i].setVisible(false);
		}
		
		
		
		okButton = ComponentFactory.button("OK");
		cancelButton = ComponentFactory.button("Cancel");
		helpButton = ComponentFactory.button("Help");

		/* These are stopgaps to make it so that the separators aren't
		 * sooo long when the name of the parameter is really long, but
		 * they aren't short if the name is short.
		 */
		topSeparator = new JSeparator();
		topSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10));
		topSeparator.setMinimumSize(new Dimension(480, 10));

		bottomSeparator = new JSeparator();
		bottomSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10));
		bottomSeparator.setMinimumSize(new Dimension(480, 10));
		
		// Separator width is the larger of 480 and the name label's width plus 20; for example a
		// 600-pixel name gives 620, a 300-pixel name gives 480. Other components align to the top
		// separator, so this sets the dialog's width.
		int minWidth = paramNameLabel.getPreferredSize().width + 20;
		if (minWidth > 480) {
			topSeparator.setPreferredSize(new Dimension (minWidth, 10));
			bottomSeparator.setPreferredSize(new Dimension (minWidth, 10));
		} else {
			topSeparator.setPreferredSize(new Dimension (480, 10));
			bottomSeparator.setPreferredSize(new Dimension (480, 10));
		}

		/* the allowed file types depend on the parameter types; the user
		 * sees all acceptable filetypes when clicking "Browse...".  The
		 * user can still type any value into the JTextField directly.
		 */ 
		fileChooser = EditParameterValue.getFileChooser();
		// Clears any filters already on the chooser before this parameter's own filters are added.
		fileChooser.resetChoosableFileFilters();
		// Multi-selection lets one local browse fill several consecutive rows, as handled in
		// browseButtonAction.
		fileChooser.setMultiSelectionEnabled(true);
		if(paramType.equals("File")) {
			// I should be able to select directories AND files
			fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			
			List<Filetype> types = param.getFileTypes();
			// if the parameter is type FILE, it accepts all file extensions and its list
			if(types.contains(Filetype.FILE)) {
				fileChooser.setAcceptAllFileFilterUsed(true);
			}
			else {
				// For accepted types with extensions e1 and e2 this adds filters e1, e2, a "list"
				// filter, and one combined filter over e1, e2 and list.
				List<String> extensions = new LinkedList<String>();
				DynamicFileFilter fileFilter = null;
				// loop over accepted types and set the filefilters to show them
				for(Filetype f : types) {
					extensions.add(f.getExtension());
					fileFilter = new DynamicFileFilter(f.getExtension(), f.getDescription());
					fileChooser.addChoosableFileFilter(fileFilter);
				}
				extensions.add("list");
				fileFilter = new DynamicFileFilter("list", "List File");
				fileChooser.addChoosableFileFilter(fileFilter);
				
				// show an option for all accepted files for this parameter
				fileChooser.addChoosableFileFilter( new DynamicMultiFileFilter(extensions, 
																			  "All Accepted Filetypes"));
			}
		} else {
			// I should be able to select directories
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		
		// User panelScrollPane to hold all the panels with the data in it.
		panelScrollPane = new JScrollPane(panel);
		panelScrollPane.createVerticalScrollBar();
	}
	
	
	/**
	 * Builds the SpringLayout from scratch: the name, description and top separator at the top,
	 * then one row per value stacked downward, then the bottom separator and buttons. Row 0 hangs
	 * from the top separator and each later row from the previous row's browse button.
	 */
	private void initLayout() {
		
		layout = new SpringLayout();  // Get a new Spring Layout
		
		getContentPane().add(panelScrollPane);
		panel.setLayout(layout);

		panel.add(paramNameLabel);
		layout.putConstraint(north, paramNameLabel, panelMargin, north, panel);
		layout.putConstraint(west, paramNameLabel, panelMargin, west, panel);
		
		// text area for the description with no background
		panel.add(paramDescTextArea);
		layout.putConstraint(north, paramDescTextArea, vDist, south, paramNameLabel);
		// bind the description's east edge to the separator so it
		// doesn't run off the right side of the screen
		layout.getConstraints(paramDescTextArea).setConstraint(east, layout.getConstraint(east, topSeparator));
		// The description spans the same horizontal range as the top separator, so its wrapping
		// width follows the separator width chosen in initComponents.
		layout.putConstraint(west, paramDescTextArea, 0, west, topSeparator);
		
		panel.add(topSeparator);
		layout.putConstraint(north, topSeparator, vDist, south, paramDescTextArea);
		layout.putConstraint(west, topSeparator, panelMargin, west, panel);
		
		if(cardinality==0) {
			JLabel nothingToEditLabel = ComponentFactory.label("Nothing to Edit");
			panel.add(nothingToEditLabel);
			layout.putConstraint(north, nothingToEditLabel, vDist, south, topSeparator);
			layout.putConstraint(west, nothingToEditLabel, panelMargin, west, panel);
			
			panel.add(bottomSeparator);
			layout.putConstraint(north, bottomSeparator, vDist, south, nothingToEditLabel);
			layout.putConstraint(west, bottomSeparator, panelMargin, west, panel);
		} else {
			// special case of cardinality > 0
			// first row: label, textField, "Browse..."
			panel.add(valueLabels[0]);
			layout.putConstraint(north, valueLabels[0], vDist+2, south, topSeparator);
			layout.putConstraint(west, valueLabels[0], panelMargin, west, panel);
	
			panel.add(textFieldValues[0]);
			layout.putConstraint(north, textFieldValues[0], vDist, south, topSeparator);
			// The text field stretches between its label's east edge and the checkbox, and the
			// checkbox and browse button are pinned from the right, so extra width goes to the
			// text field.
			layout.putConstraint(east, textFieldValues[0], -dist, west, remoteCheckBoxes[0]);
			layout.getConstraints(textFieldValues[0]).setConstraint(west, layout.getConstraint(east, valueLabels[0]));
			
			panel.add(remoteCheckBoxes[0]);
			layout.putConstraint(north, remoteCheckBoxes[0], vDist, south, topSeparator);
			layout.putConstraint(east, remoteCheckBoxes[0], -dist, west, browseButtons[0]);
			
			panel.add(browseButtons[0]);
			layout.putConstraint(north, browseButtons[0], vDist-3, south, topSeparator);
			layout.getConstraints(browseButtons[0]).setConstraint(east, layout.getConstraint(east, topSeparator));
			
			// The server label and combo go below the browse button; while hidden they take no
			// room, because the next row is anchored to the browse button, until
			// remoteCheckBoxChanged re-anchors it to the combo.
			panel.add(serverLabels[0]);
			layout.putConstraint(north, serverLabels[0], vDist, south, browseButtons[0]);
			layout.putConstraint(west, serverLabels[0], 0, west, textFieldValues[0]);
			
			panel.add(serverValues[0]);
			// The server combo's right edge matches the text field's right edge.
			layout.getConstraints(serverValues[0]).setConstraint(east, layout.getConstraint(east, textFieldValues[0]));
			layout.putConstraint(north, serverValues[0], vDist, south, browseButtons[0]);
			layout.putConstraint(west, serverValues[0], dist, east, serverLabels[0]);
	
			for (int i = 1; i < cardinality; i++){
				// next rows: label, textField, remote checkbox, browse button, server
				panel.add(valueLabels[i]);
				layout.putConstraint(north, valueLabels[i], vDist+2, south, browseButtons[i-1]);
				layout.putConstraint(west, valueLabels[i], panelMargin, west, panel);
				
				panel.add(textFieldValues[i]);
				layout.putConstraint(north, textFieldValues[i], vDist, south, browseButtons[i-1]);
				layout.putConstraint(east, textFieldValues[i], -dist, west, remoteCheckBoxes[i]);
				layout.getConstraints(textFieldValues[i]).setConstraint(west, layout.getConstraint(east, valueLabels[i]));
				
				panel.add(remoteCheckBoxes[i]);
				layout.putConstraint(north, remoteCheckBoxes[i], vDist, south, browseButtons[i-1]);
				layout.putConstraint(east, remoteCheckBoxes[i], -dist, west, browseButtons[i]);
				
				panel.add(browseButtons[i]);
				layout.putConstraint(north, browseButtons[i], vDist-3, south, browseButtons[i-1]);
				layout.getConstraints(browseButtons[i]).setConstraint(east, layout.getConstraint(east, topSeparator));
				
				panel.add(serverLabels[i]);
				layout.putConstraint(north, serverLabels[i], vDist, south, browseButtons[i]);
				layout.putConstraint(west, serverLabels[i], 0, west, textFieldValues[i]);

				panel.add(serverValues[i]);
				layout.getConstraints(serverValues[i]).setConstraint(east, layout.getConstraint(east, textFieldValues[i]));
				layout.putConstraint(north, serverValues[i], vDist, south, browseButtons[i]);
				layout.putConstraint(west, serverValues[i], dist, east, serverLabels[i]);
			}
			// separator bottom
			
			panel.add(bottomSeparator);
			// The bottom separator follows the last row's browse button; remoteCheckBoxChanged
			// moves it below the server combo when the last row turns remote.
			layout.putConstraint(north, bottomSeparator, vDist, south, browseButtons[cardinality-1]);
			layout.getConstraints(bottomSeparator).setConstraint(east, layout.getConstraint(east, topSeparator));
			layout.getConstraints(bottomSeparator).setConstraint(west, layout.getConstraint(west, topSeparator));
		}
		// buttons
		panel.add(okButton);
		panel.add(cancelButton);
		layout.putConstraint(north, okButton, vDist, south, bottomSeparator);
        layout.putConstraint(north, cancelButton, vDist, south, bottomSeparator);
        if (Constants.isWindows) {
        	layout.putConstraint(east, cancelButton, 0, east, topSeparator);
        	layout.putConstraint(east, okButton, -dist, west, cancelButton);
        } else {
        	layout.putConstraint(east, okButton, 0, east, topSeparator);
        	layout.putConstraint(east, cancelButton, -dist, west, okButton);
        }
        
		// help "button"
		panel.add(helpButton);
		layout.putConstraint(north, helpButton, vDist, south, bottomSeparator);
		layout.putConstraint(west, helpButton, 0, west, topSeparator);
        
        // panel
    	layout.putConstraint(south, panel, panelMargin, south, okButton);
    	layout.putConstraint(east, panel, panelMargin, east, topSeparator);

        getRootPane().setDefaultButton(okButton);
        validate();
        pack();
        okButton.setVisible(false);
        okButton.setVisible(true);
        validate();
	}
	
	
	/**
	 * Wires the Escape key on each panel component, each row's checkbox and browse button, and the
	 * three bottom buttons to their handlers.
	 */
	private void initListeners() {
		// Register a key listener with all panel components so we can listen
		// for the escape key
		Component[] allComps = panel.getComponents(); 
		// Only components already on the panel get the Escape listener, which is why this runs
		// after initLayout.
		for (int i=0; i < allComps.length; i++) {
			allComps[i].addKeyListener(new KeyAdapter() {
				public void keyPressed (KeyEvent evt) {
					if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
						cancelButtonAction();
					}
				}
			});
		}
		
		// checkboxes and browse buttons
		for (int i=0; i < cardinality; i++){
			remoteCheckBoxes[i].addItemListener (new ItemListener() {
				public void itemStateChanged(ItemEvent evt) {
					remoteCheckBoxChanged(evt);
				}
			});

			browseButtons[i].addActionListener(new ActionListener() {
				public void actionPerformed (ActionEvent evt){
					browseButtonAction(evt.getSource());
				}
			});
		}
 
		// bottom
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent evt) {
				okButtonAction();
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent evt) {
				cancelButtonAction();
			}
		});

		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent evt) {
				helpButtonAction();
			}
		});
	}
	
	
	/**
	 * Copies up to cardinality of the parameter's stored values into the rows in order, turning
	 * each remote URL's host and port back into a server entry.
	 */
	private void populateData() {
	    String val = null;
	    URL url = null;
	    List<Variable> paramValues = param.getValues();
	    int count = 0;
	    for (Variable v : paramValues) {
	        // Already at max number of allowed values.
	        // Skip the rest until we figure out what we're doing with them
	        if(count == cardinality){
	            break;
	        }

	        val = v.getRawValue();

            // Convert the value to a URL
                try {
                    url = new URL(val);
                } catch (Exception e){
                    Logger.getLogger("ui.gui.GUIManager").log(Level.WARNING,
                            "Malformed parameter value found while opening EditParamFDFDialog. " +
                                    "Skipping and continuing.\n" + param.toString());
                    // A value that fails to parse leaves count unchanged, so the next valid value
                    // fills the same row.
                    continue;
                }
                
	        // valid pipeline:// url...check the server/port
	        if( !url.getHost().equals("localhost")) {
	        	remoteCheckBoxes[count].setSelected(true);
	        	// Change the server / port in the textfield to match
	        	if(url.getPort() != URL.DEFAULT_PORT) {
	        		// set the value in the port field as well
	        		serverValues[count].setSelectedItem(url.getHost() + ":" + url.getPort());
	        	}
	        	else {
	        		serverValues[count].setSelectedItem(url.getHost());
	        	}
	        }
	        
	        // The textfield always gets just the non-header path.
	        textFieldValues[count].setText(url.getPath());
	        
	        count++;
	    }
	}
	
	
	/**
	 * Rebuilds the value list from the rows and replaces the parameter's values with it; blank
	 * rows are dropped, so a filled row 3 after an empty row 2 becomes the second value.
	 */
	private void okButtonAction () {
		List<Variable> vals = new LinkedList<Variable>();
		Variable var;
		
		for (int i=0; i < cardinality; i++){
			// Only add a non-empty text field to the list
			if(!textFieldValues[i].getText().trim().equals("")) {
				var = new Variable(param.getModule().getParentModule());
				String server = (String)serverValues[i].getSelectedItem();
				// If no remote server is given, then make the url local
				if (remoteCheckBoxes[i].isSelected() && server != null && server.length() != 0){	
					var.setValue("pipeline://" + serverValues[i].getSelectedItem() + "/" + textFieldValues[i].getText().trim());
				} else {
					var.setValue("pipeline://" + "localhost" + "/" + textFieldValues[i].getText().trim());
				}
				vals.add(var);
			}
		}
		// update the parameter values
		param.setValues(vals);
		// set this dialog as a modified dialog
		modified = true;
		// notify only if remote file broswing was used
		if(rfb_opened) {
			// Walks from the module ID through the current workflow and module GUI to the connect
			// node for this parameter, so its satisfied state reflects the new values.
			String moduleId = param.getModule().getID();
			WorkflowGUI wa = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
			ModuleGUI mgui = wa.getCurrentModuleGroupPainter().getModuleGUIByID(moduleId);
			ModuleConnectNode node = mgui.getConnectNodeByID(param.getID());
			node.updateSatisfied();
		}
		// and leave
		dispose();
	}

	
	/**
	 * Also reached from the Escape key and from windowClosing; showDialog then returns false and
	 * the parameter is left as it was.
	 */
	private void cancelButtonAction () {
		modified = false;
		dispose();
	}

	
	/**
	 * Opens the help page returned for this dialog in the system browser.
	 */
	private void helpButtonAction () {
		NativeCalls.openBrowser(Constants.getHelpURL (this));
	}
	
	
	/**
	 * Reacts to a row's Remote checkbox: it swaps the browse button text and width, shows or hides
	 * the server row, and re-anchors the row below or the bottom separator, then re-packs so the
	 * dialog grows or shrinks.
	 */
	private void remoteCheckBoxChanged (ItemEvent evt) {
		JCheckBox source = (JCheckBox)evt.getSource();
		int index = 0;
		// Finds the row by identity comparison with each checkbox.
		while(index < cardinality && source != remoteCheckBoxes[index]) {
		    index++;
		}

		if (evt.getStateChange() == ItemEvent.SELECTED) {
			browseButtons[index].setText(REMOTE_BROWSE_TEXT);
			browseButtons[index].setPreferredSize(new Dimension(browseButtonSize.width+50, 
					browseButtonSize.height));
			serverLabels[index].setVisible(true);
			serverValues[index].setVisible(true);
			// If this is not the last row, the next row is hung below the server combo; if it is
			// the last, the bottom separator moves instead, so the buttons below follow.
			if (index < cardinality-1){
				layout.putConstraint(SpringLayout.NORTH, valueLabels[index+1], vDist+2, SpringLayout.SOUTH, serverValues[index]);
				layout.putConstraint(SpringLayout.NORTH, textFieldValues[index+1], vDist, SpringLayout.SOUTH, serverValues[index]);
				layout.putConstraint(SpringLayout.NORTH, remoteCheckBoxes[index+1], vDist, SpringLayout.SOUTH, serverValues[index]);
				layout.putConstraint(SpringLayout.NORTH, browseButtons[index+1], vDist, SpringLayout.SOUTH, serverValues[index]);
			} else
				layout.putConstraint(SpringLayout.NORTH, bottomSeparator, vDist, SpringLayout.SOUTH, serverValues[index]);
		} else {
			browseButtons[index].setText(LOCAL_BROWSE_TEXT);
			browseButtons[index].setPreferredSize(new Dimension(browseButtonSize.width+10, 
					browseButtonSize.height));
			serverLabels[index].setVisible(false);
			serverValues[index].setVisible(false);
			// Switching back to local restores the anchoring to the browse button used by
			// initLayout, including the 3-pixel smaller gap for the next button.
			if (index < cardinality-1){
				layout.putConstraint(SpringLayout.NORTH, valueLabels[index+1], vDist+2, SpringLayout.SOUTH, browseButtons[index]);
				layout.putConstraint(SpringLayout.NORTH, textFieldValues[index+1], vDist, SpringLayout.SOUTH, browseButtons[index]);
				layout.putConstraint(SpringLayout.NORTH, remoteCheckBoxes[index+1], vDist, SpringLayout.SOUTH, browseButtons[index]);
				layout.putConstraint(SpringLayout.NORTH, browseButtons[index+1], vDist-3, SpringLayout.SOUTH, browseButtons[index]);
			} else
				layout.putConstraint(SpringLayout.NORTH, bottomSeparator, vDist, SpringLayout.SOUTH, browseButtons[index]);
		}
		// These constraints must be reapplied here, because the next pack sizes the dialog from
		// the panel's south edge.
		layout.putConstraint(north, okButton, vDist, south, bottomSeparator);
        layout.putConstraint(north, cancelButton, vDist, south, bottomSeparator);
        if (Constants.isWindows) {
        	layout.putConstraint(east, cancelButton, 0, east, topSeparator);
        	layout.putConstraint(east, okButton, -dist, west, cancelButton);
        } else {
        	layout.putConstraint(east, okButton, 0, east, topSeparator);
        	layout.putConstraint(east, cancelButton, -dist, west, okButton);
        }
		
    	layout.putConstraint(south, panel, panelMargin, south, okButton);
    	layout.putConstraint(east, panel, panelMargin, east, topSeparator);

    	getRootPane().setDefaultButton(okButton);
    	validate();
    	pack();
    	okButton.setVisible(false);
    	okButton.setVisible(true);
    	validate();
	}
	
	
	/**
	 * Handles what action to take when when the remote JFrame closes
	 * and fills the selected paths into the text fields
	 * @param index the index of the first row to fill
	 * @param paths the List of selected remote paths
	 */
	public void remoteFilesSelected(int index, List<String> paths) {
		// Read before the loop so every row filled from this selection uses the starting row's
		// server.
		String serverAddress = (String)serverValues[index].getSelectedItem();
		if (paths != null) {
			// Fills one path per row from index on; when the last row is reached the remaining
			// paths are dropped. For example, starting at row 1 with cardinality 3 and three
			// paths, rows 1 and 2 are filled and the third path is ignored.
			for (String path : paths) {
				textFieldValues[index].setText(path);
				// Selecting the checkbox fires remoteCheckBoxChanged, which reveals the server
				// combo set on the next line.
				if (!remoteCheckBoxes[index].isSelected()) {
					remoteCheckBoxes[index].setSelected(true);
				}
				serverValues[index].setSelectedItem(serverAddress);
				if(index < (cardinality - 1))
					index++;
				else
					break;
			}
		}
		// now rebuild the dialog so the values show up
		showDialog();
	}
	
	
	/**
	 * Finds the clicked row, then opens a remote browser or a local file chooser depending on the
	 * button's current text.
	 */
	private void browseButtonAction (Object button) {
		JButton source = (JButton)button;
		int index = 0;
		
		while(index < cardinality && source != browseButtons[index]) {
		    index++;
		}

		// check whether the button click was to launch local or remote FileChooser
		if(source.getText().equals(REMOTE_BROWSE_TEXT)) {
			RemoteFileBrowser remoteFrame = new RemoteFileBrowser();
			// The browser reports back through remoteFilesSelected with this row index, and the
			// dialog is hidden until then.
			remoteFrame.open(index, (String)serverValues[index].getSelectedItem(), this);
			// and collapse this dialog until remote browsing is done
			setVisible(false);
			// for tracking possible modifications
			rfb_opened = true;
		} else {
			// pop-up local file chooser
			if (JFileChooser.APPROVE_OPTION == fileChooser.showDialog(this, "Select")) {
				File[] files = fileChooser.getSelectedFiles();
				int i;
				// Fills rows from the clicked row on, stopping at whichever runs out first, rows
				// or selected files; directory paths get a trailing separator.
				for (i = index; i < cardinality && (i-index) < files.length; i++) {
					if(paramType.equals("File"))
						textFieldValues[i].setText(files[i-index].getAbsolutePath());
					else 
						textFieldValues[i].setText(files[i-index].getAbsolutePath() + File.separator);
					// Clearing the checkbox fires remoteCheckBoxChanged when it was ticked, hiding
					// that row's server fields, since a local path is being set.
					remoteCheckBoxes[i].setSelected(false);
				}
			}
		}
	}
	
	
	public void windowActivated   (WindowEvent evt) {}	
	public void windowClosed      (WindowEvent evt) {}	
	/**
	 * Closing the window counts as cancel, so the parameter is not changed.
	 */
	public void windowClosing     (WindowEvent evt) {
		cancelButtonAction();
	}	
	public void windowDeactivated (WindowEvent evt) {}	
	public void windowDeiconified (WindowEvent evt) {}	
	public void windowIconified   (WindowEvent evt) {}	
	public void windowOpened      (WindowEvent evt) {}	

}
