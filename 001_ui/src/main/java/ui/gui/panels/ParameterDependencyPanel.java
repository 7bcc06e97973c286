package ui.gui.panels;

import data.parameter.ConcreteParameter;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import ui.gui.ComponentFactory;

@SuppressWarnings("serial")
/**
 * Panel for editing the dependencies of a parameter. It contains the following GUI components:
 * <ul>
 * <li> Parameter Dependency Table
 * <li> Description Label
 * </ul>
 *
 */
public class ParameterDependencyPanel extends JPanel implements ParameterPanel {
	
	private SpringLayout layout;
	
	/**
	 * Constructor for ParameterDependencyPanel class that takes in the ConcreteParameter, JTable of the parameters and the
	 * Parameter Table's AbstractTableModel.
	 * @param cp ConcreteParameter whose dependencies this panel edits
	 * @param table JTable that displays parameters
	 * @param model AbstractTableModel that handles the parameter table 
	 */
	public ParameterDependencyPanel(ConcreteParameter cp, JTable table, AbstractTableModel model) {
		parameter = cp;
		parameterTable = table;
		parameterTableModel = model;
		
		initComponents();
		initLayout();
		initListeners();
		
		setVisible(true);
	}
		
	/*
	 * Initializes components of the JPanel. 
	 */
	private void initComponents() {
		parametersDependencyModel = new DependentParameterTableModel();
		parametersDependencyModel.addColumn("Parameter");
		parametersDependencyModel.addColumn("Needed?");
		parametersDependencyTable = new JTable(parametersDependencyModel);
		parametersDependencyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Caps the checkbox column at 80 px so the name column takes the remaining width.
		parametersDependencyTable.getColumnModel().getColumn(1).setMaxWidth(80);
		parametersPane = new JScrollPane(parametersDependencyTable);
		parametersPane.setBorder(new TitledBorder("Parameters"));
		
		descriptionLabel = ComponentFactory.label("<html><body>" +
		" All checked dependencies will be automatically enabled when the current<br />" +
		" parameter becomes enabled.</body></html>");
	}
	
	/*
	 * Initializes layout of the JPanel.
	 */
	private void initLayout() {
		layout = new SpringLayout();
		setLayout(layout);
		
		// dependency parameter panel
		add(parametersPane); 
		// The pane's bottom stops vDist (8 px) above the label's top. The label's top follows from
		// its bottom edge minus its height, so the pane takes whatever height the label leaves.
		layout.getConstraints(parametersPane).setConstraint(south, Spring.sum(Spring.constant(-vDist), layout.getConstraint(north, descriptionLabel)));
		layout.getConstraints(parametersPane).setConstraint(east, Spring.sum(Spring.constant(-vDist), layout.getConstraint(east, this)));
		layout.putConstraint(west, parametersPane, vDist, west, this);
		layout.putConstraint(north, parametersPane, vDist, north, this);
		
		// description panel
		add(descriptionLabel);
		// The label is indented panelMargin (20 px) and sits vDist above the panel's bottom edge.
		layout.putConstraint(west, descriptionLabel, panelMargin, west, this);
		layout.putConstraint(south, descriptionLabel, -vDist, south, this);
				
		validate();	
	}
	
	/*
	 * Initializes listeners for this panel.
	 */
	private void initListeners() {
		// Dependency table
		parametersDependencyModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				// Only edits to the checkbox column change dependencies. Row insertions and
				// removals arrive as other event types.
				if (e.getType() == TableModelEvent.UPDATE && e.getColumn() == 1) {
					// ignoreEvents is set while rows are rebuilt, so programmatic changes never
					// alter dependencies.
					if (parameter == null || ignoreEvents)
						return;
					
					int row = e.getFirstRow();
					// A first row of -1 denotes the header row, not a data row.
					if (row == -1)
						return;
					
					boolean isNeeded = (Boolean)parametersDependencyModel.getValueAt(row, 1);
					// Column 0 holds the ConcreteParameter object itself, as placed there by
					// addRow.
					ConcreteParameter dependeecp = (ConcreteParameter)parametersDependencyTable.getValueAt(row, 0);
					
					// Both sides of the link are cleared first and re-added only when the box is
					// checked. Each toggle therefore changes the parameter and its dependee
					// together.
					parameter.removeDependee(dependeecp.getID());
					dependeecp.removeDependent(parameter.getID());
					
					if (isNeeded) {
						parameter.addDependee(dependeecp.getID());
						dependeecp.addDependent(parameter.getID());
					}
					
					return;
				}
			}
		});
	}
	
	/**
	 * Custom table model for parameter dependencies.  The parameter
	 * name is not editable, and the value has to be specifically
	 * a boolean.
	 */
	private class DependentParameterTableModel extends DefaultTableModel {
		static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int col) {
			// Column 0 is read-only and column 1 is editable.
			if (col == 0)
				return false;
			
			return true;
		}
		
		@Override
		public Class getColumnClass(int c) {
			// Reporting Boolean makes JTable render and edit column 1 as a checkbox. Column 0
			// holds ConcreteParameter objects but reports String, so it shows their toString text.
			if (c == 1)
				return Boolean.class;
			else
				return String.class;
		}
	}
	

	@Override
	/** {@inheritDoc}  **/
	public void parameterTableRowChanged(ConcreteParameter parameter) {
		this.parameter = parameter;
		
		// Events stay suppressed while rows are removed and added. Both exits below reset the
		// flag.
		ignoreEvents = true;
		
		while (parametersDependencyModel.getRowCount() > 0)
			parametersDependencyModel.removeRow(0);
		
		// A null parameter leaves the table empty.
		if (parameter == null) {
			ignoreEvents = false;
			return;
		}
		
		// Generate the list of parameters
		List<ConcreteParameter> allParams = new LinkedList<ConcreteParameter>();
		// Candidates appear in parameter table row order.
		for (int i=0; i < parameterTable.getRowCount(); i++)
			allParams.add((ConcreteParameter) parameterTableModel.getValueAt(i, 5)); // The column with the parameter object
		
		List<String> depIDs = parameter.getDependees();
		
		// iterate the parameters
		for (ConcreteParameter p : allParams) {
			// A parameter is never offered as its own dependency. With four parameters listed, the
			// selected one is skipped and three rows appear.
			if (p.getID().equals(parameter.getID()))
				continue; // Not displayed as a dependency
			
			boolean needed = false;
			
			// Check if parameter is a dependency
			for (String id : depIDs) {
				if (p.getID().equals(id)) {
					needed = true;
					break;
				}
			}
			
			// Each row holds the parameter object and whether its ID is among the current
			// dependees.
			parametersDependencyModel.addRow(new Object[] { p, Boolean.valueOf(needed) });
		}
		
		ignoreEvents = false;
	}
	
	//These are all final variables used throughout this class.		
	private final int dist = 5;
	private final int vDist = 8;
	private final int panelMargin = 20;
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;	
	
	//Component variables
	private boolean ignoreEvents;
	
	private JScrollPane parametersPane;
	private JLabel descriptionLabel;
	private JTable parametersDependencyTable;
	private DependentParameterTableModel parametersDependencyModel;
	
	private ConcreteParameter parameter;
	
	private JTable parameterTable;
	private AbstractTableModel parameterTableModel;
	static final long serialVersionUID = 1L;
}
