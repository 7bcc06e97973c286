/*
 * Lets the user edit a list of citations in a modal dialog and write the result back into the
 * caller's list. The constructor clones the given citations to seed a one-column, read-only table,
 * then shows the dialog; because it is modal, the constructor returns only after the dialog
 * closes. Selecting a row loads its text into the text area, each key release copies the area's
 * text back into that row, and dragging a row moves it. OK rebuilds the caller's list from the
 * table rows, skipping placeholder and blank rows, and asks the edit panel to repopulate. Cancel
 * discards the table.
 */
package ui.gui.dialogs;

import data.Citation;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputListener;
import javax.swing.table.DefaultTableModel;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.panels.EditInfoModulePanel;

import util.NativeCalls;

/**
 * Dialog for the managing citations.
 */
public class CitationsDialog extends JDialog {

	/*-------------*/
	/*-VARIABLES--*/
	/*-----------*/
	
	// Data
	private List<Citation> citations;
	/**
	 * The caller's own list, kept by reference. okAction clears and refills it, so the caller sees
	 * changes only after OK.
	 */
	private List<Citation> orginalCitations;

	// Frame
	private JDialog parent;
	/**
	 * Asked to repopulate its citations once okAction has rewritten the list.
	 */
	private EditInfoModulePanel editModulePanel;
	private SpringLayout layout;
	private JPanel panel;

	public static final int CITATION_TEXT = 0;
	
	// Components
	private DefaultTableModel citationTableModel;
	private JTable citationTable;
	private JScrollPane citationTableScrollPane;
	private JButton addButton;
	private JButton removeButton;
	/**
	 * Edits the text of the selected row. While that text is empty or the new-citation text, it
	 * shows the grey instruction text instead.
	 */
	private JTextArea citationTextArea;
	private JScrollPane citationScrollPane;
	private JButton okButton;
	private JButton cancelButton;
	private JButton helpButton;

	// Layout Constants
	private final int dist = 5;
	/**
	 * Vertical gap between stacked components.
	 */
	private final int vDist = 8;
	/**
	 * Margin between the panel's edges and its outer components.
	 */
	private final int panelMargin = 20;
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	
	// Constants
	private static final String newCitationText = "New Citation";
	/**
	 * Grey placeholder for an empty citation. The focus handlers, citationTableRowChanged and
	 * okAction compare against it so that it never counts as real citation text.
	 */
	private static final String instructionText = "Feel free to write citations in any format you wish. "
			+ "Citations with Digital Object Identifiers(DOI) and PubMed Identifiers will be feature with a link.\n\n"
			+ "DOI Example:\n10.1016/S1053-8119(03)00185-X\nPubMed Example:\nPMID: 12880830";

	
	static final long serialVersionUID = 1L;
	
	/*----------------*/
	/*-CONSTRUCTORS--*/
	/*--------------*/
	
	/**
	 * Creates a citation dialog.
	 * 
	 * @param parent
	 * @param emp
	 *            the edit info module panel that will own the citations
	 * @param citations
	 *            a list of citations
	 */
	public CitationsDialog(JDialog parent, EditInfoModulePanel emp,
			List<Citation> citations) {
		// Modal, so input to the parent is blocked while citations are edited.
		super(parent, true);

		this.parent = parent;
		this.editModulePanel = emp;
		// The working copy only seeds the table in populateData. From then on the table model
		// holds the edited text.
		this.citations = new LinkedList<Citation>();

		// Keep a copy of the original data for deleted and editing purposes
		if (citations != null) {
			// A null list is treated as empty.
			for (Citation c : citations)
				this.citations.add(c.clone());
		}

		orginalCitations = citations;

		// Dimension
		setPreferredSize(new Dimension(
			800,250));

		// Init
		initComponents();
		initLayout();
		initListeners();
		// Must follow initComponents, which creates the table model. Adding rows selects none, so
		// the edit area stays disabled as initLayout left it.
		populateData();

		// Display
		setVisible(true);
	}

	/**
	 * Creates the components for this dialog.
	 */
	private void initComponents() {
		// Frame
		setTitle("Citations");
		panel = new JPanel();

		// Table
		citationTableModel = new DefaultTableModel() {
			static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				// No cell can be edited in place, so all text changes go through the text area and
				// its key listener.
				return false;
			}
		};
		citationTableModel.addColumn("Citations");
		citationTable = new JTable(citationTableModel);
		citationTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A large maximum width lets the single column stretch to fill the scroll pane.
		citationTable.getColumnModel().getColumn(0).setMaxWidth(Short.MAX_VALUE);
		citationTable.getColumnModel().getColumn(0).setPreferredWidth(200);
		citationTableScrollPane = new JScrollPane(citationTable);
		citationTableScrollPane.setPreferredSize(
			new Dimension(200,100));

		// Buttons
		removeButton = ComponentFactory.button("Remove");
		// Stays disabled until citationTableRowChanged sees a selected row.
		removeButton.setEnabled(false);
		addButton = ComponentFactory.button("Add");	
		// Same width as Remove, so the two stacked buttons line up.
		addButton.setPreferredSize(removeButton.getPreferredSize());
		
		// Text area
		citationTextArea = ComponentFactory.textarea();
		citationTextArea.setLineWrap(true);
		// Wraps long citations at word boundaries instead of scrolling sideways.
		citationTextArea.setWrapStyleWord(true);
		citationScrollPane = new JScrollPane(citationTextArea);
		citationScrollPane.setPreferredSize(
			new Dimension(200,100));
		

		// Buttons
		cancelButton = ComponentFactory.button("Cancel");
		okButton = ComponentFactory.button("OK");
		okButton.setPreferredSize(cancelButton.getPreferredSize());
		helpButton = ComponentFactory.button("Help");
		helpButton.setPreferredSize(cancelButton.getPreferredSize());
		// Enter activates OK whenever the focused component does not consume the key itself.
		getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Creates the layout for this dialog.
	 */
	private void initLayout() {
		layout = new SpringLayout();
		panel.setLayout(layout);
		getContentPane().add(panel);

		// Table
		panel.add(citationTableScrollPane);
		layout.putConstraint(north, citationTableScrollPane, panelMargin,
				north, panel);
		layout.putConstraint(west, citationTableScrollPane, panelMargin, west,
				panel);

		// Add button
		panel.add(addButton);
		// Add sits just right of the table, with its top level with the table's top.
		layout.putConstraint(west, addButton, dist, east, citationTableScrollPane);
		layout.putConstraint(north, addButton, 0, north, citationTableScrollPane);

		// Remove button
		panel.add(removeButton);
		layout.putConstraint(west, removeButton, 0, west, addButton);
		// Remove sits under Add and shares its left edge.
		layout.putConstraint(north, removeButton, vDist, south, addButton);

		// Text area
		panel.add(citationScrollPane);
		// The text area's bottom is tied to the table's bottom, and its top to Add's top, which
		// equals the table's top. Both boxes therefore span the same height.
		layout.getConstraints(citationScrollPane).setConstraint(
				south, layout.getConstraint(south, citationTableScrollPane));
		layout.putConstraint(north, citationScrollPane, 0, north, addButton);
		layout.putConstraint(west, citationScrollPane, dist, east, addButton);
		// Disabled until a row is selected.
		displayEditArea(false);

		// OK/Cancel Buttons
		panel.add(okButton);
		panel.add(cancelButton);
		layout.putConstraint(north, okButton, vDist, south,
				citationScrollPane);
		layout.putConstraint(north, cancelButton, vDist, south,
				citationScrollPane);
		
		// On Windows, Cancel is the rightmost button with OK to its left. Elsewhere the order is
		// reversed.
		if(Constants.isWindows) {
			layout.putConstraint(east, cancelButton, 0, east,
					citationScrollPane);
			layout.putConstraint(east, okButton, -1 * dist, west,
					cancelButton);
		} else {
			layout.putConstraint(east, okButton, 0, east,
					citationScrollPane);
			layout.putConstraint(east, cancelButton, -1 * dist, west,
					okButton);
		}

		// help button
		panel.add(helpButton);
		layout.putConstraint(north, helpButton, vDist, south,
				citationScrollPane);
		layout.putConstraint(west, helpButton, 0, west, citationTableScrollPane);

		// Panel
		layout.putConstraint(south, panel, panelMargin, south, okButton);
		// The panel's right and bottom edges sit a margin past the text area and OK. pack() uses
		// these to size the dialog.
		layout.putConstraint(east, panel, panelMargin, east, citationScrollPane);

		validate();
		pack();
	}

	/**
	 * Creates listeners for the components in this dialog.
	 */
	private void initListeners() {
		// One listener object handles both selection changes and the mouse press, drag and release
		// that move rows.
		CitationTableListener c = new CitationTableListener(citationTable,
				citationTableModel, this);
		citationTable.getSelectionModel().addListSelectionListener(c);
		citationTable.addMouseListener(c);
		citationTable.addMouseMotionListener(c);

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelAction();
			}
		});

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okAction();
			}
		});

		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				helpAction();
			}
		});
		
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addAction();
			}
		});
		
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeAction();
			}
		});
		
		citationTextArea.addKeyListener(new KeyAdapter(){
			public void keyReleased(KeyEvent e) {
				int selectedRow = citationTable.getSelectedRow();
				// The whole text is copied into the selected row on every key release, so the
				// table mirrors the edit live with no separate save step.
				citationTableModel.setValueAt(citationTextArea.getText(), selectedRow, 0);
			}
		});
		
		citationTextArea.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				citationTextArea.setForeground(Color.BLACK);
				// On focus, a placeholder is cleared so typing starts on an empty area.
				if (citationTextArea.getText().equals(instructionText) ||
					citationTextArea.getText().equals(newCitationText)) {
					citationTextArea.setText("");
				}
			}

			public void focusLost(FocusEvent e) {
				// Text that is empty or only whitespace is replaced by the grey instruction text.
				// Only the area changes here; the row's cell does not.
				if (citationTextArea.getText().trim().equals("")) {
					citationTextArea.setText(instructionText);
					citationTextArea.setForeground(Color.gray);
				}
			}
		});
	}

	/**
	 * Called when cancel button is clicked.
	 */
	private void cancelAction() {
		// Edits so far exist only in the table model, so disposing leaves the caller's list as it
		// was.
		dispose();
	}
	
	/**
	 * Called when the ok button is clicked. Gets the citations and applies them
	 * to the final citations list.
	 */
	private void okAction() {
		// Clear list and populate
		orginalCitations.clear();
		
		// Rows are read in table order, so drag reorderings carry over. For example, rows "A",
		// "New Citation" and " " give a list with only "A", because the second matches the
		// placeholder and the third trims to empty. Each kept row becomes a new Citation object.
		for (int i = 0; i < citationTableModel.getRowCount(); i++) {
			String citationText = (String) citationTableModel.getValueAt(i, 0);
			
			// Dont add if default text is the citation text
			if (citationText.trim().equals(instructionText)
					|| citationText.trim().equals(newCitationText)
					|| citationText.trim().equals(""))
				continue;
			
			Citation citation = new Citation(citationText);
			orginalCitations.add(citation);
		}
		
		// Refresh table
		editModulePanel.populateCitations();
		dispose();
	}

	/**
	 * Called when help button is pressed.
	 */
	private void helpAction() {
		// Opens the help page that Constants resolves for this dialog in the system browser.
		NativeCalls.openBrowser(Constants.getHelpURL(this));
	}

	/**
	 * Adds a new citation below the selected row. If no row is selected the new
	 * citation is added to the end of the list.
	 */
	private void addAction() {
		// With row 2 selected, the new row goes in at index 3 and is selected. With nothing
		// selected and 4 rows, it goes in at index 4. The new selection reaches
		// citationTableRowChanged, which shows the instruction text for it.
		int selectedRow = citationTable.getSelectedRow();
		if (selectedRow != -1) {
			citationTableModel.insertRow(selectedRow + 1, new Object[] {
					newCitationText });
			citationTable.setRowSelectionInterval(selectedRow + 1,
					selectedRow + 1);
		} else {
			citationTableModel.addRow(new Object[] { newCitationText });
			int lastRow = citationTableModel.getRowCount() - 1;
			citationTable.setRowSelectionInterval(lastRow, lastRow);
		}
	}

	/**
	 * Removes the selected citation.
	 */
	private void removeAction() {
		int selectedRow = citationTable.getSelectedRow();

		// getSelectedRow returns -1 when nothing is selected.
		if (selectedRow == -1)
			return;

		// Any selection change this causes reaches citationTableRowChanged through the listener,
		// which refreshes the edit area and the Remove button.
		citationTableModel.removeRow(selectedRow);
	}

	/**
	 * Populates the citation table.
	 */
	private void populateData() {
		// Only the citation text is shown. The clones themselves are not used again.
		for (Citation citation : citations)
			citationTableModel.addRow(new Object[] { citation.getCitationText() });
	}

	/**
	 * Enables/disables the panel used to display the citation's data.
	 * 
	 * @param display
	 */
	private void displayEditArea(boolean display) {
		citationScrollPane.setEnabled(display);
		citationTextArea.setEnabled(display);
	}

	/**
	 * When a user changes the selected row, update the edit area with the
	 * selected citations's data.
	 */
	public void citationTableRowChanged() {
		// When no row is selected, the edit area is emptied and disabled, and Remove is turned
		// off.
		int selectedRow = citationTable.getSelectedRow();

		if (selectedRow == -1) {
			displayEditArea(false);
			citationTextArea.setText("");
			removeButton.setEnabled(false);
		} else {
			String citationText = (String) citationTableModel.getValueAt(selectedRow, 0);
						
			displayEditArea(true);
			removeButton.setEnabled(true);
			
			// A row holding only whitespace, the instruction text or the new-citation text is
			// shown as the grey placeholder. The row itself keeps its text until a key is released
			// in the area.
			if(citationText.trim().equals("") || 
					citationText.equals(instructionText) ||
					citationText.equals(newCitationText)) {
				citationTextArea.setText(instructionText);
				citationTextArea.setForeground(Color.gray);
			} else {
				citationTextArea.setText(citationText);
				citationTextArea.setForeground(Color.BLACK);
			}	
		}
	}
	
	/**
	 * Custom table listener designed for drag and drop functionality
	 */
	public class CitationTableListener implements MouseInputListener,
			ListSelectionListener {

		private JTable citationTable;
		private DefaultTableModel tableModel;
		private CitationsDialog owner;

		/**
		 * The row under the pointer at press time. During a drag it follows the moving row to its
		 * new index.
		 */
		private int clickedRow;

		public CitationTableListener(JTable citationTable,
				DefaultTableModel tableModel, CitationsDialog owner) {
			this.citationTable = citationTable;
			this.tableModel = tableModel;
			this.owner = owner;
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
			clickedRow = citationTable.rowAtPoint(e.getPoint());
		}

		public void mouseReleased(MouseEvent e) {
			// Restores the arrow cursor that mouseDragged replaced with a hand.
			citationTable.setCursor(Cursor.getDefaultCursor());
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mouseDragged(MouseEvent e) {
			citationTable.setCursor(Cursor
					.getPredefinedCursor(Cursor.HAND_CURSOR));
			// Example: pressing on row 1 and dragging over row 3 removes the text from index 1 and
			// inserts it at index 3 of the shorter list, so it ends at row 3. clickedRow then
			// becomes 3 for the next drag event.
			int currRow = citationTable.rowAtPoint(e.getPoint());
			if (currRow != clickedRow && currRow != -1) {
				String text = (String) tableModel.getValueAt(clickedRow, 0);
				tableModel.removeRow(clickedRow);
				tableModel.insertRow(currRow, new Object[] { text });
				clickedRow = currRow;
			}
		}

		public void mouseMoved(MouseEvent e) {
		}

		public void valueChanged(ListSelectionEvent e) {
			// Skips intermediate events while the selection is still settling, so the edit area
			// updates once per final selection.
			if (!e.getValueIsAdjusting())
				owner.citationTableRowChanged();
		}
	}

}
