/*
 * Handles selection, double-click editing and drag reordering for a variables dialog's table.
 * Settled selection changes make the dialog refresh and repack its column widths. A press records
 * the row under the pointer. A double press on the description column, or on the value column of a
 * secret variable, opens an editing dialog. Dragging moves the pressed row and asks the dialog to
 * reset the variable order, with the pressed row index shared between these handlers.
 */
package ui.gui.listeners;

import data.Variable;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputListener;

import ui.gui.dialogs.EditVariableDescriptionDialog;
import ui.gui.dialogs.EnterVariableValueDialog;
import ui.gui.dialogs.VariablesDialog;
import ui.gui.table.VariablesTableModel;

public class VariablesTableListener implements MouseInputListener, ListSelectionListener {
	private VariablesDialog variablesDialog;
	private JTable variablesTable;
	private VariablesTableModel variablesModel;

	/**
	 * Row index under the last press, or -1; it is updated after each move so a drag keeps
	 * following the same variable.
	 */
	private int clickedRow;
	
	public VariablesTableListener(VariablesDialog variablesDialog, JTable variablesTable, VariablesTableModel tableModel){
		this.variablesDialog = variablesDialog;
		this.variablesTable = variablesTable;
		this.variablesModel = tableModel;
		clickedRow = -1;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting())
			return;
		
		variablesDialog.rowSelectionChanged();
		variablesDialog.packColumnWidth();
	}

	@Override
	public void mouseClicked(MouseEvent e) { }

	@Override
	public void mousePressed(MouseEvent e) {
		clickedRow = variablesTable.rowAtPoint(e.getPoint());
		
		// This makes it possible to double left-click to edit the cell
		if(e.getClickCount() == 2 && clickedRow != -1){
			Point p = e.getPoint();
			int row = variablesTable.rowAtPoint(p);
			int col = variablesTable.columnAtPoint(p);
			// Column 6 holds the Variable itself, which both editing dialogs receive along with
			// the model and the row.
			Variable var = (Variable) variablesModel.getValueAt(row, 6);
			
			if(col == 2){	// Description column
				EditVariableDescriptionDialog evdd = new EditVariableDescriptionDialog(var, variablesModel, row);
				evdd.showDialog();
			}else if(col == 1 && var.isSecret()){	// Value column
				EnterVariableValueDialog evvd = new EnterVariableValueDialog(var, variablesModel, row);
				evvd.showDialog();
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		variablesTable.setCursor(Cursor.getDefaultCursor());
	}
	
	@Override
	public void mouseEntered(MouseEvent e) { }

	@Override
	public void mouseExited(MouseEvent e) { }
	
	@Override
	public void mouseDragged(MouseEvent e) {
		variablesTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		int currRow = variablesTable.rowAtPoint(e.getPoint());
		// Moves only onto an existing row other than the pressed one, and only when the press
		// started on a row.
		if(currRow != clickedRow && currRow != -1 && clickedRow != -1){
			// All seven cells are read before removeRow so the row can be rebuilt at the pointer's
			// row.
			String name = (String) variablesModel.getValueAt(clickedRow, 0);
			String value = (String) variablesModel.getValueAt(clickedRow, 1);
			String desc = (String) variablesModel.getValueAt(clickedRow, 2);
			Boolean required = (Boolean) variablesModel.getValueAt(clickedRow, 3);
			Boolean secret = (Boolean) variablesModel.getValueAt(clickedRow, 4);
			String scope = (String) variablesModel.getValueAt(clickedRow, 5);
			Variable var = (Variable) variablesModel.getValueAt(clickedRow, 6);
			
			variablesModel.removeRow(clickedRow);
			variablesModel.insertRow(currRow, new Object[]{name, value, desc, required, secret, scope, var});
			clickedRow = currRow;
			// Runs after each move so the dialog's variable order follows the new table order.
			variablesDialog.setVariableOrders();
		}
	}

	@Override
	public void mouseMoved(MouseEvent e){ }
}
