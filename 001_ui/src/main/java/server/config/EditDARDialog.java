/*
 * A modal Swing dialog that creates or edits one directory access restriction from a name, a type,
 * a users field with three category checkboxes and a directory list, and passes the result to the
 * owning AccessPanel through updateDAR. The constructor builds the widgets, places the fixed top
 * rows and buttons, registers listeners, then calls populateData, whose final setType call lays
 * out the users and directories blocks in an order that depends on the type. The usersString field
 * holds the users text merged with the checked category tokens; updateUsers rebuilds it. OK runs
 * preOKButtonAction, which refreshes usersString and validates, before okButtonAction reads it.
 */
package server.config;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import server.util.DirAccessRestriction;

import ui.gui.ComponentFactory;

public class EditDARDialog extends JDialog {

	static final long serialVersionUID = 1L;

	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	private final int panelMargin = 20;
	private final int dist = 5;
	private final int vDist = 8;
	
	private AccessPanel ap;
	private DirAccessRestriction dar;
	/**
	 * Table column the edit started from: 3 puts focus on the users field, 4 on the directories
	 * area, and any other value leaves focus where Swing puts it.
	 */
	private int columeSelected;

	private JPanel panel;
	private SpringLayout layout;
	
	private JLabel darNameLabel;
	private JTextField darNameTextField;
	private JLabel darTypeLabel;
	private JComboBox darTypeComboBox;
	private JLabel descriptionLabel;
	private JLabel darUsersLabel;
	private JTextField darUsersTextField;
	private JCheckBox darShellCheckBox;
	private JCheckBox darNoShellCheckBox;
	private JCheckBox darGuestCheckBox;
	private JLabel darDirsLabel;
	private JTextArea darDirsTextArea;
	private JScrollPane darDirsScrollPane;
	
	private JButton okButton;
	private JButton cancelButton;
	
	/**
	 * Null until updateUsers first runs; the OK path always calls updateUsers before reading it.
	 */
	private String usersString;
	
	/**
	 * Creates new form EditDARDialog
	 * @param ap the owning access panel
	 * @param dar the restriction to edit, or null
	 * @param col the selected table column, used to pick the focused field
	 */
	public EditDARDialog(AccessPanel ap, DirAccessRestriction dar, int col) {
		// Modal dialog owned by the panel's frame, so ap must be non-null.
		super(ap.getFrame(), true);
		this.ap = ap;
		this.dar = dar;
		columeSelected = col;
		
		// Order matters: widgets must exist before layout, and the layout and panel must exist
		// before populateData calls setType. Listeners are registered before the data is loaded,
		// but populateData calls setType itself, so the final arrangement does not depend on the
		// combo box firing.
		initComponents();
    	initLayout();
    	initListeners();
    	// initLayout has already packed the dialog, so it is centred on the panel using a real
    	// size.
    	this.setLocationRelativeTo(ap);
    	populateData();
    	
    	if(columeSelected == 3) 
    		darUsersTextField.requestFocus();
    	else if (columeSelected == 4) 
    		darDirsTextArea.requestFocus();
	}
    	
	/**
	 * Initializes various components
	 */
	private void initComponents() {
		panel = new JPanel();
		this.setTitle("Edit Directory Access Restrictions");
		
		descriptionLabel = ComponentFactory.label("");
		
		darNameLabel = ComponentFactory.label("<html><b>Name:</b></html>");
		darNameTextField = ComponentFactory.textfield(15);
		
		darTypeLabel = ComponentFactory.label("<html><b>Type:</b></html>");
		darTypeComboBox = ComponentFactory.combobox();
		// The first item added becomes the default selection, so a new restriction (dar null)
		// starts as the user type.
		darTypeComboBox.addItem(DirAccessRestriction.DAR_TYPE_USER);
		darTypeComboBox.addItem(DirAccessRestriction.DAR_TYPE_DIR);
		
		darUsersLabel = ComponentFactory.label("Users:");
		darUsersTextField = ComponentFactory.textfield(20);
		darGuestCheckBox = ComponentFactory.checkbox("Guests");
		darShellCheckBox = ComponentFactory.checkbox("Users with shell access");
		darNoShellCheckBox = ComponentFactory.checkbox("Users without shell access");
		
		darDirsLabel = ComponentFactory.label("Directories: (one per line)");
		darDirsTextArea = ComponentFactory.textarea();
		darDirsTextArea.setLineWrap(true);
		darDirsTextArea.setWrapStyleWord(true);
		
		// Preferred and maximum size are both 250x130.
		darDirsScrollPane = new JScrollPane(darDirsTextArea);
		darDirsScrollPane.setPreferredSize(new Dimension(250, 130)); 
		darDirsScrollPane.setMaximumSize(darDirsScrollPane.getPreferredSize());
		
		okButton = ComponentFactory.button("OK");
		cancelButton = ComponentFactory.button("Cancel");
	}
	
	/**
	 * Initializes the layout of components using SpringLayout
	 */
	private void initLayout() {

		layout = new SpringLayout();
    	panel.setLayout(layout);
		
		panel.setPreferredSize(new Dimension(600, 440));
		getContentPane().add(panel);
		this.setResizable(false);
		
		panel.add(darNameLabel);
		layout.putConstraint(north, darNameLabel, panelMargin, north, panel);
		layout.putConstraint(west, darNameLabel, 30, west, panel);
		
		panel.add(darNameTextField);
		layout.putConstraint(south, darNameTextField, 5, south, darNameLabel);
		layout.putConstraint(west, darNameTextField, dist, east, darNameLabel);

		panel.add(darTypeLabel);
		layout.putConstraint(north, darTypeLabel, 16, south, darNameTextField);
		layout.putConstraint(east, darTypeLabel, 0, east, darNameLabel);
		
		panel.add(darTypeComboBox);
		layout.putConstraint(south, darTypeComboBox, dist, south, darTypeLabel);
		layout.putConstraint(west, darTypeComboBox, dist, east, darTypeLabel);
		
		// Temporary position only; setType removes this label and places it again below the
		// variable block.
		panel.add(descriptionLabel);
		layout.putConstraint(north, descriptionLabel, vDist, south, darTypeComboBox);
		layout.putConstraint(west, descriptionLabel, 0, west, darNameLabel);

		panel.add(okButton);
	    layout.putConstraint(south, okButton, -20, south, panel);
	    // Anchored to the scroll pane's east edge, which setType later pins 30 px inside the
	    // panel's right edge, so OK lines up with the directories box.
	    layout.putConstraint(east, okButton, 0, east, darDirsScrollPane);
	    
	    panel.add(cancelButton);
	    layout.putConstraint(south, cancelButton, 0, south, okButton);
	    layout.putConstraint(east, cancelButton, -10, west, okButton);
	    validate();
	    pack();
	}

	private void initListeners() {
		
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelButtonAction();
			}
		});
		
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (preOKButtonAction())
					okButtonAction();
			}
		});
		
		darTypeComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				setType(darTypeComboBox.getSelectedItem().equals(DirAccessRestriction.DAR_TYPE_USER));
			}
		});
		
		
		darGuestCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Guest rules are allowed only while the panel reports guests as enabled;
				// otherwise the tick is undone and a warning is shown, so usersString never gains
				// the guest token.
				if (ap.isGuestsEnabled()) {
					updateUsers();
				} else {
					darGuestCheckBox.setSelected(false);
					JOptionPane.showMessageDialog(ap.getFrame(),
        							"The current server does not accept guests. " +
        							"Please enable Guest Access before adding guest restrictions.",
        							"No Guest Access",
        							JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		
		darShellCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateUsers();
			}
		});
		
		darNoShellCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateUsers();
			}
		});
	}
	
	/**
	 * Rebuilds the lower half of the form. All eight variable components are removed, and the
	 * branch re-adds them with new label texts. The user type shows users first and directories
	 * second; the directory type reverses that order. The description label always goes last.
	 */
	private void setType(boolean isUser) {
		
		panel.remove(darUsersLabel);
		panel.remove(darUsersTextField);
		panel.remove(darGuestCheckBox);
		panel.remove(darShellCheckBox);
		panel.remove(darNoShellCheckBox);
		panel.remove(darDirsLabel);
		panel.remove(darDirsScrollPane);
		panel.remove(descriptionLabel);
		
		if(isUser) {
			descriptionLabel.setText("(e.g. jane can only access /usr/local)");
			darUsersLabel.setText("Restrict the following users: (comma separated) ");
			darDirsLabel.setText("to access only the following directories: (one per line) ");
			
			panel.add(darUsersLabel);
			layout.putConstraint(north, darUsersLabel, 16, south, darTypeComboBox);
			layout.putConstraint(west, darUsersLabel, 30, west, panel);
			
			panel.add(darUsersTextField);
			// The field's east edge is set to the panel's east edge minus 30 px, so its width
			// stretches from its west anchor to that point.
			layout.getConstraints(darUsersTextField).setConstraint(east, Spring.sum(Spring.constant(-30), layout.getConstraint(east, panel)));
			layout.putConstraint(north, darUsersTextField, 8, south, darUsersLabel);
			layout.putConstraint(west, darUsersTextField, 5, west, darUsersLabel);
			
			panel.add(darGuestCheckBox);
			layout.putConstraint(north, darGuestCheckBox, 5, south, darUsersTextField);
			layout.putConstraint(west, darGuestCheckBox, 0, west, darUsersTextField);
			
			panel.add(darShellCheckBox);
			// The shell and no-shell boxes share the guest box's bottom edge, giving one row with
			// 10 px gaps.
			layout.putConstraint(south, darShellCheckBox, 0, south, darGuestCheckBox);
			layout.putConstraint(west, darShellCheckBox, 10, east, darGuestCheckBox);
			
			panel.add(darNoShellCheckBox);
			layout.putConstraint(south, darNoShellCheckBox, 0, south, darGuestCheckBox);
			layout.putConstraint(west, darNoShellCheckBox, 10, east, darShellCheckBox);
			
			panel.add(darDirsLabel);
			layout.putConstraint(north, darDirsLabel, 16, south, darShellCheckBox);
			layout.putConstraint(west, darDirsLabel, 0, west, darUsersLabel);
			
			panel.add(darDirsScrollPane);
			layout.getConstraints(darDirsScrollPane).setConstraint(east, Spring.sum(Spring.constant(-30), layout.getConstraint(east, panel)));
			layout.putConstraint(north, darDirsScrollPane, 8, south, darDirsLabel);
			layout.putConstraint(west, darDirsScrollPane, 5, west, darDirsLabel);
			
			panel.add(descriptionLabel);
			layout.putConstraint(north, descriptionLabel, 8, south, darDirsScrollPane);
			layout.putConstraint(west, descriptionLabel, 0, west, darNameLabel);
			
		} else {
			descriptionLabel.setText("(e.g. /path/secret can be accessed only by john)");
			darDirsLabel.setText("Restrict the following directories: (one per line) ");
			darUsersLabel.setText("to be accessible only by the following users: (comma separated) ");
			
			panel.add(darDirsLabel);
			layout.putConstraint(north, darDirsLabel, 16, south, darTypeComboBox);
			// Uses the users label's west edge even though that label is added later in this
			// branch; SpringLayout resolves the chain at layout time, and the label is pinned 30
			// px from the panel.
			layout.putConstraint(west, darDirsLabel, 0, west, darUsersLabel);
			
			panel.add(darDirsScrollPane);
			layout.getConstraints(darDirsScrollPane).setConstraint(east, Spring.sum(Spring.constant(-30), layout.getConstraint(east, panel)));
			layout.putConstraint(north, darDirsScrollPane, 8, south, darDirsLabel);
			layout.putConstraint(west, darDirsScrollPane, 5, west, darDirsLabel);
			
			panel.add(darUsersLabel);
			layout.putConstraint(north, darUsersLabel, 16, south, darDirsScrollPane);
			layout.putConstraint(west, darUsersLabel, 30, west, panel);
			
			panel.add(darUsersTextField);
			layout.getConstraints(darUsersTextField).setConstraint(east, Spring.sum(Spring.constant(-30), layout.getConstraint(east, panel)));
			layout.putConstraint(north, darUsersTextField, 8, south, darUsersLabel);
			layout.putConstraint(west, darUsersTextField, 5, west, darUsersLabel);
			
			panel.add(darGuestCheckBox);
			layout.putConstraint(north, darGuestCheckBox, 5, south, darUsersTextField);
			layout.putConstraint(west, darGuestCheckBox, 0, west, darUsersTextField);
			
			panel.add(darShellCheckBox);
			layout.putConstraint(south, darShellCheckBox, 0, south, darGuestCheckBox);
			layout.putConstraint(west, darShellCheckBox, 10, east, darGuestCheckBox);
			
			panel.add(darNoShellCheckBox);
			layout.putConstraint(south, darNoShellCheckBox, 0, south, darGuestCheckBox);
			layout.putConstraint(west, darNoShellCheckBox, 10, east, darShellCheckBox);
			
			
			
			panel.add(descriptionLabel);
			layout.putConstraint(north, descriptionLabel, 8, south, darShellCheckBox);
			layout.putConstraint(west, descriptionLabel, 0, west, darNameLabel);
		}
		
		// Re-validates and re-packs so the dialog size follows the new arrangement.
		validate();
		this.pack();
	}

	/**
	 * Only fills the form when editing. Each stored user is trimmed and lowercased; the three
	 * category tokens tick their boxes, and the rest are joined with commas. For example, ["
	 * Jane", "{SHELL}", "bob"] gives the text "jane,bob" with the shell box ticked. Each directory
	 * is written on its own line.
	 */
	public final void populateData() {
		
		if (dar != null) {
			darNameTextField.setText(dar.getName());
			darTypeComboBox.setSelectedItem(dar.getType());
			
			StringBuilder sb = new StringBuilder();			
			for (String s : dar.getUsers()) {
				s = s.trim().toLowerCase();
				if (s.equals("{guests}"))
					darGuestCheckBox.setSelected(true);
				else if (s.equals("{shell}"))
					darShellCheckBox.setSelected(true);
				else if (s.equals("{noshell}"))
					darNoShellCheckBox.setSelected(true);
				else { 
					if (sb.length() > 0)
						sb.append(",");
					sb.append(s);
				}
			}
			darUsersTextField.setText(sb.toString());
			
			sb = new StringBuilder();
			for (String s : dar.getDirs()) {
				sb.append(s).append("\n");
			}
			darDirsTextArea.setText(sb.toString());
			
			// Any type other than the user constant gets the directory-first layout.
			setType(dar.getType().equals(DirAccessRestriction.DAR_TYPE_USER));
		} else {
			setType(DirAccessRestriction.DAR_TYPE_USER.equals(darTypeComboBox.getSelectedItem()));
		}
	}
		
	/**
	 * Merges the typed users with tokens for the ticked boxes and removes tokens for unticked
	 * ones. The result is written only to usersString, never back to the text field. For example,
	 * the text "jane" with guests and shell ticked gives "jane,{guests},{shell}".
	 */
	private void updateUsers() {
		usersString = darUsersTextField.getText().trim();
		
		if (darGuestCheckBox.isSelected() && !usersString.contains("{guests}"))
			usersString += (",{guests}");
		else if (!darGuestCheckBox.isSelected() && usersString.contains("{guests}")) {
			// Removing a token leaves its commas behind: "jane,{guests},{shell}" becomes
			// "jane,,{shell}", which the collapse step below reduces to "jane,{shell}".
			usersString = usersString.replace("{guests}", "");
		}
		
		if (darShellCheckBox.isSelected() && !usersString.contains("{shell}")) 
			usersString += ",{shell}";
		else if (!darShellCheckBox.isSelected() && usersString.contains("{shell}")) {
			usersString = usersString.replace("{shell}", "");
		}
		
		
		if (darNoShellCheckBox.isSelected() && !usersString.contains("{noshell}")) 
			usersString += ",{noshell}";
		else if (!darNoShellCheckBox.isSelected() && usersString.contains("{noshell}")) {
			usersString = usersString.replace("{noshell}", "");
		}
		
		// Only a leading comma is stripped. Empty text with shell ticked gives ",{shell}" and then
		// "{shell}". A trailing comma, as in "jane," after unticking shell, remains, and the split
		// in okButtonAction drops the trailing empty entry.
		usersString = usersString.replaceAll(",\\s*,", ",");
		if (usersString.startsWith(","))
			usersString = usersString.substring(1);
	}
	
	/**
	 * Checks name, users and directories in that order. The first one that is empty shows an
	 * error, focuses its field and returns false, so the dialog stays open. Users count as empty
	 * only when the text is blank and no box is ticked.
	 */
	private boolean preOKButtonAction() {
		updateUsers();
		String name = darNameTextField.getText().trim();
		String dirs = darDirsTextArea.getText().trim();
		
		if (name.isEmpty()) {
			JOptionPane.showMessageDialog(this,
					"Please specify rule name", "Invalid Entry",
					JOptionPane.ERROR_MESSAGE);
			darNameTextField.requestFocus();
			return false;
			
		} else if (usersString.isEmpty()) {
			JOptionPane.showMessageDialog(this,
					"Please specify user", "Invalid Entry",
					JOptionPane.ERROR_MESSAGE);
			darUsersTextField.requestFocus();
			return false;
			
		} else if (dirs.isEmpty()) {
			JOptionPane.showMessageDialog(this,
					"Please specify directory", "Invalid Entry",
					JOptionPane.ERROR_MESSAGE);
			darDirsTextArea.requestFocus();
			return false;
			
		} else
			return true;
	}
	
	/**
	 * Builds a fresh restriction rather than changing the one passed in. Users are split on commas
	 * without trimming, so "jane, bob" yields "jane" and " bob". Directories are split on newlines
	 * after trimming the whole text, which drops outer blank lines but keeps inner blank lines as
	 * empty entries.
	 */
	private void okButtonAction() {
		String name = darNameTextField.getText().trim();
		String type = (String) darTypeComboBox.getSelectedItem();
		DirAccessRestriction darrv = new DirAccessRestriction(name, type);
		
		// Copying into a LinkedList gives a list that can grow, unlike the fixed-size list from
		// Arrays.asList.
		List<String> listu = new LinkedList<String>();
		listu.addAll(Arrays.asList(usersString.split(",")));
		
		String dirs = darDirsTextArea.getText().trim();
		List<String> listd = new LinkedList<String>();
		listd.addAll(Arrays.asList(dirs.split("\n")));
		
		darrv.setUsers(listu);
		darrv.setDirs(listd);

		// The owning panel receives the new restriction before the dialog is closed.
		ap.updateDAR(darrv);
		dispose();
	}
	
	private void cancelButtonAction() {
		// Closes without calling updateDAR, so the panel is not told of any change.
		dispose();
	}
}
