/*
 * Shows every known file type in a checkbox table and keeps one selection list in step with the
 * checkboxes. That list is the selected parameter's file types when a parameter is set, otherwise
 * a private copy of the data module's file types. populateData rebuilds the full table from that
 * list and the sorted master list from Datastore, then applyFilter either shows it directly or
 * copies the matching rows into a second model shown in its place. Checkbox edits in whichever
 * model is shown reach fileTypesTableChanged, which adds or removes the row's file type in the
 * active list. The table stays empty until setDataModuleFileTypes or setSelectedParameter is
 * called.
 */
package ui.gui.panels;

import data.Datastore;
import data.Filetype;
import data.parameter.ConcreteParameter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import ui.gui.ComponentFactory;
import ui.gui.dialogs.EditFileTypesDialog;
import ui.gui.table.FileTypeTableModel;

public class AcceptableFileTypesPanel extends JPanel {
	static final long serialVersionUID = 1L;

	private final int dist = 5;
	private final int vDist = 8;
	private final int lvDist = 10;
	private final int panelMargin = 15;
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	
	private JDialog ownerDialog;
	private JTextField filterField;
	private JTable fileTypesTable;
	/**
	 * Holds every file type with the checked ones first; filterModel holds only the rows matching
	 * the search text and is shown in its place while the search is non-empty.
	 */
	private FileTypeTableModel fileTypesModel;
	private FileTypeTableModel filterModel;
	private JScrollPane fileTypesScrollPane;

	private DataModuleEditor dataModuleEditor;
	private JButton applyFileTypeButton;
	
	/**
	 * Private copy of the data module's selection, edited directly by checkbox changes while no
	 * parameter is selected.
	 */
	private List<Filetype> dmFileTypes;
	/**
	 * When non-null, checkbox edits and table rebuilds use this parameter's file type list instead
	 * of dmFileTypes.
	 */
	private ConcreteParameter selectedParameter;
	
	/**
	 * Master list of file types from Datastore, sorted when loaded; it supplies the unchecked
	 * rows.
	 */
	private List<Filetype> allFiletypes;
	
	// Visual components of GUI using spring layout
	private SpringLayout layout;
	
	// Constructor without a data module editor (no 'auto select' button)
	public AcceptableFileTypesPanel(JDialog ownerDialog) {
		this.ownerDialog = ownerDialog;
		initComponents();
		initLayout();
		initListeners();
	}
	
	// Constructor with a data module editor - allows you to 'auto assign' filetypes
	public AcceptableFileTypesPanel(JDialog ownerDialog, DataModuleEditor dme) {
		this.ownerDialog = ownerDialog;
		this.dataModuleEditor = dme;
		// The editor is stored before init runs because initComponents hides the Auto Select
		// button and initLayout leaves it out when the editor is null.
		initComponents();
		initLayout();
		initListeners();
	}
	
	private void initComponents() {
		allFiletypes = Datastore.getAllFiletypes();
		// Sorted in place so that, in populateData, the unchecked rows appear in sort order after
		// the checked ones.
		Collections.sort(allFiletypes);
		filterField = ComponentFactory.tooltipTextfield("Search");
		fileTypesModel = new FileTypeTableModel(true);
		filterModel = new FileTypeTableModel(true);
		fileTypesTable = new JTable(fileTypesModel);
		// keep the checkbox, extension and needs columns narrow
		fileTypesTable.getColumnModel().getColumn(fileTypesModel.COLUMN_CHECKBOX).setPreferredWidth(10);
		fileTypesTable.getColumnModel().getColumn(fileTypesModel.COLUMN_CHECKBOX).setMaxWidth(10);
		fileTypesTable.getColumnModel().getColumn(fileTypesModel.COLUMN_EXTENSION).setPreferredWidth(70);
		fileTypesTable.getColumnModel().getColumn(fileTypesModel.COLUMN_EXTENSION).setMaxWidth(70);
		fileTypesTable.getColumnModel().getColumn(fileTypesModel.COLUMN_NEEDS).setPreferredWidth(50);
		fileTypesTable.getColumnModel().getColumn(fileTypesModel.COLUMN_NEEDS).setMaxWidth(50);
		fileTypesScrollPane = new JScrollPane(fileTypesTable);
		fileTypesScrollPane.setPreferredSize(new Dimension(225, 200));
		fileTypesScrollPane.setFocusable(false);
		
		applyFileTypeButton = ComponentFactory.button("Auto Select");
		// Without an editor the button is hidden here and never added to the panel in initLayout,
		// though initListeners still attaches its listener.
		if (dataModuleEditor==null) {
			applyFileTypeButton.setVisible(false);
		}
	}
	
	private void initLayout() {
		layout = new SpringLayout();
		setLayout(layout);
		
		// Add components and constraints
		
		// File Type filter textbox
		add(filterField);
		if (dataModuleEditor!=null) {
			add(applyFileTypeButton);
			// The button is pinned to the panel's top-right corner, and the search field's right
			// edge is placed 5 pixels left of the button's left edge.
			layout.getConstraints(applyFileTypeButton).setConstraint(east, layout.getConstraint(east, this));
			layout.putConstraint(north, applyFileTypeButton, 0, north, this);
			
			layout.getConstraints(filterField).setConstraint(east, Spring.sum(Spring.constant(-5), layout.getConstraint(SpringLayout.WEST, applyFileTypeButton)));

		} else {
			// With no button, the field ends 5 pixels short of the panel's right edge.
			layout.getConstraints(filterField).setConstraint(east, Spring.sum(Spring.constant(-5), layout.getConstraint(east, this)));
		}
		layout.putConstraint(west, filterField, 0, west, this);
		layout.putConstraint(north, filterField, 0, north, this);
		
		// File Types table
		add(fileTypesScrollPane);
		// The scroll pane stretches to the panel's right and bottom edges and starts vDist (8)
		// pixels below the search field, so it takes all the remaining space.
		layout.getConstraints(fileTypesScrollPane).setConstraint(east, layout.getConstraint(east, this));
		layout.getConstraints(fileTypesScrollPane).setConstraint(south, layout.getConstraint(south, this));
		layout.putConstraint(north, fileTypesScrollPane, vDist, south, filterField);
		layout.putConstraint(west, fileTypesScrollPane, 0, west, this);
		
		validate();
	}
	
	private void initListeners() {
		fileTypesModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				fileTypesTableChanged(e);
				
			}
		});
		
		filterModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				fileTypesTableChanged(e);
				
			}
		});
		
		// Every key release rebuilds the full table rather than only refiltering, so the full
		// model picks up checkbox edits made in the filtered view before the filter is reapplied.
		filterField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				populateData();
			}
		});
		
		// These client properties let look and feels that support them draw the field as a search
		// box; the cancel action runs when its clear control is used and rebuilds the table.
		filterField.putClientProperty("JTextField.variant", "search");
		filterField.putClientProperty("JTextField.Search.CancelAction", new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				populateData();
			}
		});
		
		applyFileTypeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (dataModuleEditor != null){
					dataModuleEditor.applyFileTypeAction();
				}
			}
		});

	}
	
	private void fileTypesTableChanged(TableModelEvent e) {

		// Only change the variable when the checkbox is modified 
		// (this listener is also called when the table model data is changed i.e. in populateData())
		if (e.getType()==TableModelEvent.UPDATE && e.getColumn()==0) {
			// Reads the model the table currently shows, so the row index refers to either the
			// full or the filtered model.
			FileTypeTableModel model = (FileTypeTableModel) fileTypesTable.getModel();
			int row = e.getFirstRow();
	        List<Filetype> filetypes;
	        // if a parameter is selected add to the selected parameters list
			if (selectedParameter != null) {
		        filetypes = selectedParameter.getFileTypes();
	        } else {
	        	// otherwise use the data module's file types
	        	filetypes = dmFileTypes;
	        }
			// A checked box adds the file type to the active list and an unchecked box removes its
			// first equal entry; rows are not reordered until the next populateData.
			if (model.getValueAt(row, model.COLUMN_CHECKBOX) == Boolean.TRUE) {
				filetypes.add((Filetype) model.getValueAt(row, model.COLUMN_FILETYPE));
			} else {
				Filetype f = (Filetype) model.getValueAt(row, model.COLUMN_FILETYPE);
				filetypes.remove(f);
			}
			
			
			// Writes the list back to the parameter; dmFileTypes needs no write-back because it
			// was edited directly.
			if (selectedParameter != null) {
				selectedParameter.setFileTypes(filetypes);
			}
		}
	}
	
	private void applyFilter() {
		// The search text is trimmed and lower-cased, so " PDF" matches any name or extension
		// containing "pdf" in any letter case.
		String filter = filterField.getText().trim().toLowerCase();
		if(filter.length()==0){
			fileTypesTable.setModel(fileTypesModel);
		} else {
			// The row count is read once and row 0 is removed that many times, which empties
			// filterModel.
			int numFiletypes = filterModel.getRowCount();
			// remove all rows from filtermodel
			for (int i = 0 ; i < numFiletypes ; i++) {
				filterModel.removeRow(0);
			}

			// Rows are copied from the full model in its order, checked ones first, keeping each
			// row's checkbox value and Filetype object.
			for (int i = 0 ; i < fileTypesModel.getRowCount() ; i++) {
				String extension = (String)fileTypesModel.getValueAt(i, fileTypesModel.COLUMN_EXTENSION);
				String name = (String)fileTypesModel.getValueAt(i, fileTypesModel.COLUMN_NAME);
				if (name.toLowerCase().contains(filter) || extension.toLowerCase().contains(filter)) {
					Boolean selected = (Boolean)fileTypesModel.getValueAt(i, fileTypesModel.COLUMN_CHECKBOX);
					Filetype ft = (Filetype)fileTypesModel.getValueAt(i, fileTypesModel.COLUMN_FILETYPE);
					String needs = (String)fileTypesModel.getValueAt(i, fileTypesModel.COLUMN_NEEDS);

					filterModel.addRow(new Object[]{selected, name, extension, needs, ft});
				}
			}	
			fileTypesTable.setModel(filterModel);
		}
		
		// setting a model resets the columns, so narrow them again
		fileTypesTable.getColumnModel().getColumn(fileTypesModel.COLUMN_CHECKBOX).setPreferredWidth(10);
		fileTypesTable.getColumnModel().getColumn(fileTypesModel.COLUMN_CHECKBOX).setMaxWidth(10);
		fileTypesTable.getColumnModel().getColumn(fileTypesModel.COLUMN_EXTENSION).setPreferredWidth(70);
		fileTypesTable.getColumnModel().getColumn(fileTypesModel.COLUMN_EXTENSION).setMaxWidth(70);
		fileTypesTable.getColumnModel().getColumn(fileTypesModel.COLUMN_NEEDS).setPreferredWidth(50);
		fileTypesTable.getColumnModel().getColumn(fileTypesModel.COLUMN_NEEDS).setMaxWidth(50);
	}	
	
	
	public void setDataModuleFileTypes(List<Filetype> filetypes) {
		// Copies the caller's list, so checkbox edits change only this panel's copy, which
		// getDataModuleSelectedFileTypes returns as the live list.
		dmFileTypes = new LinkedList<Filetype>();
		dmFileTypes.addAll(filetypes);
		populateData();
		
	}
	
	public void setSelectedParameter(ConcreteParameter p) {
		// Passing null switches the table back to the data module's list.
		this.selectedParameter = p;
		populateData();
	}
	
	public List<Filetype> getDataModuleSelectedFileTypes() {
		return dmFileTypes;
	}
	
	private void populateData() {
		
		// Empty table and populate
		while (fileTypesModel.getRowCount() > 0) {
			// Row removals and inserts fire DELETE and INSERT events, which fileTypesTableChanged
			// ignores because it acts only on UPDATE.
			fileTypesModel.removeRow(0);
		}
		List<Filetype> filetypes;
		// if a parameter is selected populate all selected parameters
		if (selectedParameter != null) {
			filetypes = selectedParameter.getFileTypes();
		} else {
			// otherwise use the data module's file types
			filetypes = dmFileTypes;
		}
		// Sorts the active list in place so the checked rows come first in sorted order; for
		// example, with selection [b, a] and all file types [a, b, c], the rows are a and b
		// checked, then c unchecked.
		Collections.sort(filetypes);
		for (Filetype f : filetypes) {
				fileTypesModel.addRow(new Object[]{true, f.getName(), f.getExtension(), f.getNeedsString(), f});
		}
		for (Filetype f : allFiletypes) {
			if(!filetypes.contains(f)){
				fileTypesModel.addRow(new Object[]{false, f.getName(), f.getExtension(), f.getNeedsString(), f});
			}
		}
		
		// Reapplying the filter keeps the current search text in force after every rebuild.
		applyFilter();
	}
	
	private void editFileTypesAction() {
		EditFileTypesDialog editFileTypesDialog = new EditFileTypesDialog(ownerDialog);
		editFileTypesDialog.display();
		
		allFiletypes = Datastore.getAllFiletypes();
		Collections.sort(allFiletypes);
		populateData();
		
	}
}
