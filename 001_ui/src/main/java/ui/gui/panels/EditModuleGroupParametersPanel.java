/*
 * Shows a module group's parameters in a table where the user can rename them and drag rows into a
 * new order, then writes the names and the row order back onto the parameter objects when the edit
 * is confirmed. Both constructors run the same four steps in the same order: build the table, lay
 * it out, attach the drag listener, then fill the rows. This order means the table and its model
 * exist before any data or listener touches them. Each model row carries the Parameter object in a
 * fourth, hidden column, which is how okEditAction and the drag handler get from a row back to the
 * object it shows.
 */
package ui.gui.panels;

import data.module.ModuleGroup;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.MouseInputListener;
import javax.swing.table.AbstractTableModel;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;

public class EditModuleGroupParametersPanel extends JPanel implements ModuleEditor
{

    public EditModuleGroupParametersPanel(ModuleGroup module)
    {
        this.module = module;
        this.selectedParameter = null;
        initComponents();
        initLayout();
        initListeners();
        populateData();
    }

    /**
     * Same as the first constructor, except that the row whose exported parameter links to
     * selectedParameter (compared by identity) starts out selected.
     */
    public EditModuleGroupParametersPanel(ModuleGroup module, Parameter selectedParameter)
    {
        this.module = module;
        this.selectedParameter = selectedParameter;
        initComponents();
        initLayout();
        initListeners();
        populateData();
    }

    private void initComponents()
    {
        parameterModel = new ParameterTableModel();
        parameterTable = new JTable(parameterModel);
        parameterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Columns 0 and 1 may grow to Short.MAX_VALUE so they take up extra width when the panel
        // is resized; column 2 only gets a preferred width of 70.
        parameterTable.getColumnModel().getColumn(0).setMaxWidth(Short.MAX_VALUE);
        parameterTable.getColumnModel().getColumn(0).setPreferredWidth(300);

        parameterTable.getColumnModel().getColumn(1).setMaxWidth(Short.MAX_VALUE);
        parameterTable.getColumnModel().getColumn(1).setPreferredWidth(230);

        parameterTable.getColumnModel().getColumn(2).setPreferredWidth(70);

        parameterScrollPane = new JScrollPane(parameterTable);
        
        orderParameterLabel = ComponentFactory.label("Order of exported parameters: (arrange it by dragging)");
    }

    private void initLayout()
    {
        layout = new SpringLayout();

        setLayout(layout);

        add(orderParameterLabel);
        layout.putConstraint(west, orderParameterLabel, panelMargin, west, this);
        layout.putConstraint(north, orderParameterLabel, panelMargin, north, this);

        add(parameterScrollPane);
        
        // Tying the scroll pane's east and south edges to panelMargin (20) pixels inside the
        // panel's edges makes the table stretch with the panel, while its west edge follows the
        // panel and its top follows the bottom of the label.
        layout.getConstraints(parameterScrollPane).setConstraint(east, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, this)));
        layout.getConstraints(parameterScrollPane).setConstraint(south, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(south, this)));
        
        layout.putConstraint(west, parameterScrollPane, panelMargin, west, this);
        layout.putConstraint(north, parameterScrollPane, panelMargin, south, orderParameterLabel);

        validate();
    }

    private void initListeners()
    {
    	// One listener object handles both presses and drags, so the row captured in mousePressed
    	// is the same row that mouseDragged moves.
    	ParamTableListener listener = new ParamTableListener();
    	parameterTable.addMouseListener(listener);
    	parameterTable.addMouseMotionListener(listener);
    }

    private void populateData()
    {
        List<Parameter> parameters = module.getParameters();
        // Sorts the list returned by getParameters in place by the parameters' natural ordering,
        // so the rows start out in that order.
        Collections.sort(parameters);
        Parameter p;
        ExportedParameter ep;
        String moduleName;
        
        int selectedIndex = -1;
        int rowCounter = 0;
        for (Parameter param : parameters)
        {
            p = param;
            moduleName = "";

            if (p instanceof ExportedParameter)
            {
                ep = (ExportedParameter) p;
                // Only exported parameters get a module name, taken from the module that owns the
                // parameter they link to; every other row shows an empty string.
                moduleName = ep.getLinkedParameter().getModule().getName();

                if (selectedParameter != null)
                {
                    // Compared with ==, not equals; if several exported parameters link to
                    // selectedParameter, the last matching row wins. Example: a match on the third
                    // sorted parameter gives selectedIndex 2.
                    if (selectedParameter == ep.getLinkedParameter())
                    {
                        selectedIndex = rowCounter;
                    }
                }
            }

            // The fourth element is the Parameter itself; the model stores it but reports only
            // three columns, so the JTable never displays it.
            parameterModel.addRow(new Object[]
                    {
                        p.getName(), moduleName, p.isInput(), p
                    });

            rowCounter++;
        }

        if (selectedIndex != -1)
        {
            ListSelectionModel selectionModel = parameterTable.getSelectionModel();
            selectionModel.setSelectionInterval(selectedIndex, selectedIndex);
        }
    }

    @Override
    public boolean preOkEditAction()
    {
        return true;
    }

    @Override
    public void okEditAction()
    {
        int numRows = parameterModel.getRowCount();
        for (int i = 0; i < numRows; i++)
        {
            // The row index becomes the stored order, so after dragging, the first row shown gets
            // order 0, the next gets 1, and so on; names edited in the first column are copied
            // back as well.
            ExportedParameter p = (ExportedParameter) parameterModel.getValueAt(i, parameterModel.COLUMN_PARAM);
            p.setName((String) parameterModel.getValueAt(i, parameterModel.COLUMN_NAME));
            p.setOrder(i);
        }

    }

    @Override
    public void cancelEditAction()
    {
    }

    @Override
    public void tabActivated()
    {
    }
    
    
    /**
     * Keeps each row as a list of four objects (name, module name, input flag, parameter) while
     * exposing only the first three as visible columns.
     */
    private class ParameterTableModel extends AbstractTableModel
    {

        public ParameterTableModel()
        {
        }

        public void addRow(Object[] row)
        {
            // A row must have exactly four entries because getValueAt reads index COLUMN_PARAM (3)
            // straight from the stored list.
            if (row == null || row.length != 4)
            {
                throw new IllegalArgumentException("Row must not be null and must have 4 objects");
            }

            ArrayList<Object> rowList = new ArrayList<Object>(3);
            rowList.addAll(Arrays.asList(row));

            tableData.add(rowList);
            int newRow = tableData.size() - 1;
            fireTableRowsInserted(newRow, newRow);
        }

        public void removeRow(int row)
        {
            tableData.remove(row);
            fireTableRowsDeleted(row, row);
        }

        /**
         * Inserts before the given index and shifts later rows down; an index equal to getRowCount
         * appends the row.
         */
        public void insertRow(int row, Object[] data)
        {
            if (data.length != 4)
            {
                throw new ArrayIndexOutOfBoundsException("Incorrect number of elements (" + data.length + ") in array.");
            }

            ArrayList<Object> dataList = new ArrayList<Object>();
            dataList.addAll(Arrays.asList(data));
            tableData.add(row, dataList);
            fireTableRowsInserted(row, row);
        }

        @Override
        public boolean isCellEditable(int row, int col)
        {
            // Only the name is editable; an edit comes back through setValueAt, which overwrites
            // the stored string that okEditAction later applies.
            if (col == COLUMN_NAME)
            {
                return true;
            }
            return false;
        }

        @Override
        public Class getColumnClass(int col)
        {
            if (col == COLUMN_NAME)
            {
                return String.class;
            }
            if (col == COLUMN_MODULE)
            {
                return String.class;
            }
            if (col == COLUMN_INPUT)
            {
                return Boolean.class;
            }

            // should never get here
            throw new IllegalArgumentException("No such column exists");
        }

        @Override
        public String getColumnName(int col)
        {
            switch (col)
            {
                case COLUMN_NAME:
                    return "Parameter Name";
                case COLUMN_MODULE:
                    return "Module Name";
                case COLUMN_INPUT:
                    return "Input";
                default:
                    throw new IllegalArgumentException("No visible column with index " + col);
            }
        }

        @Override
        public int getRowCount()
        {
            return tableData.size();
        }

        @Override
        public int getColumnCount()
        {
            // Three, not four, so the parameter column stays hidden from the view while getValueAt
            // still reaches it through COLUMN_PARAM.
            return 3;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            return tableData.get(rowIndex).get(columnIndex);
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex)
        {
            tableData.get(rowIndex).set(columnIndex, value);
            fireTableCellUpdated(rowIndex, columnIndex);
        }
        public final int COLUMN_NAME = 0;
        public final int COLUMN_MODULE = 1;
        public final int COLUMN_INPUT = 2;
        public final int COLUMN_PARAM = 3;
        private ArrayList<ArrayList<Object>> tableData = new ArrayList<ArrayList<Object>>();
        static final long serialVersionUID = 1L;
    }
    
    
    private class ParamTableListener implements MouseInputListener
    {

    	/**
    	 * Index of the row grabbed on press, updated as that row is dragged; rowAtPoint gives -1
    	 * when the press is outside every row.
    	 */
    	private int clickedRow = -1;
    	public ParamTableListener()
    	{}
    	
		@Override
		public void mouseClicked(MouseEvent e) {}

		@Override
		public void mousePressed(MouseEvent e) 
		{
			clickedRow = parameterTable.rowAtPoint(e.getPoint());
		}

		@Override
		public void mouseReleased(MouseEvent e) 
		{
			parameterTable.setCursor(Cursor.getDefaultCursor());
		}

		@Override
		public void mouseEntered(MouseEvent e) {}

		@Override
		public void mouseExited(MouseEvent e) {}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			parameterTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			
			int currRow = parameterTable.rowAtPoint(e.getPoint());
			
			// Acts only when the pointer has entered a different existing row. Rows A,B,C,D,
			// dragging B from 1 to 3: removing row 1 gives A,C,D, and inserting at 3 gives
			// A,C,D,B. Dragging D from 3 to 1 gives A,D,B,C.
			if(currRow != clickedRow && currRow != -1)
			{
				// get all the information about the old row
				String name = (String) parameterModel.getValueAt(clickedRow, parameterModel.COLUMN_NAME);
				String moduleName = (String) parameterModel.getValueAt(clickedRow, parameterModel.COLUMN_MODULE);
				boolean input = (Boolean) parameterModel.getValueAt(clickedRow, parameterModel.COLUMN_INPUT);
				ExportedParameter p = (ExportedParameter) parameterModel.getValueAt(clickedRow, parameterModel.COLUMN_PARAM);
				
				//update the order of the displayed list
				parameterModel.removeRow(clickedRow);
				parameterModel.insertRow(currRow, new Object[]{name, moduleName, input, p});
				
				// update the clicked row
				clickedRow = currRow;
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {}
    	
    }
    
    
    private final int dist = 5;
    private final int vDist = 8;
    private final int lvDist = 10;
    private final int panelMargin = 20;
    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;
    private ModuleGroup module;
    private Parameter selectedParameter;
    private JTable parameterTable;
    private ParameterTableModel parameterModel;
    private JScrollPane parameterScrollPane;
    private JLabel orderParameterLabel;
    private SpringLayout layout;
    static final long serialVersionUID = 1L;
   
}
