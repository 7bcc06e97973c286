/*
 * Lets a parameter table in a module or conditional parameter editing panel react to selection,
 * hover and drag gestures. Finished selection changes and mouse movements are passed to the owning
 * panel after checking its concrete type. A press followed by a drag moves the pressed row to the
 * row under the pointer. The pressed row index is the only state the mouse handlers share:
 * mousePressed must run before mouseDragged for any move to happen, and each move updates that
 * index to the row's new position.
 */
package ui.gui.listeners;

import data.parameter.ConcreteParameter;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputListener;
import javax.swing.table.TableModel;

import ui.gui.panels.EditConditionalParametersPanel;
import ui.gui.panels.EditConditionsPanel;
import ui.gui.panels.EditModuleParametersPanel;
import ui.gui.table.ConditionalParameterTableModel2;
import ui.gui.table.ParameterTableModel;

/**
 * This class is the listener used by EditModuleParametersPanel or EditConditionalParametersPanel.
 * The listener listens to any table selection events and allow individual rows to be moved around
 * in the table by drag & drop
 *
 */
public class ModuleParamTableListener implements MouseInputListener, ListSelectionListener {
	private JTable paramTable;
	private TableModel tableModel;
	private JPanel panel;
	private JDialog dialog;
	/**
	 * Row index of the last press, or -1 when the press was outside every row; -1 blocks any move
	 * in mouseDragged.
	 */
	private int clickedRow;

	/**
	 * Shared setup for the public constructor; it starts with no pressed row.
	 */
	private ModuleParamTableListener(JTable paramTable, TableModel tableModel) {
		this.paramTable = paramTable;
		this.tableModel = tableModel;
		clickedRow = -1;
	}

	public ModuleParamTableListener(JTable paramTable, TableModel tableModel, JPanel panel) {
		this(paramTable, tableModel);
		this.panel = panel;

		// For any other panel type only a warning is printed; the listener is still built, and its
		// handlers then skip all panel-specific work.
		if(!(panel instanceof EditModuleParametersPanel) && !(panel instanceof EditConditionsPanel)
				&& !(panel instanceof EditConditionalParametersPanel)) {
			System.err.println("Warning: Invalid type of panel has been given to ModuleParamTableListener constructor. Class ="
					+ panel.getClass().toString());
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Skips the events fired while the selection is still being dragged out, so the panel is
		// told once per settled selection.
		if (!e.getValueIsAdjusting()) {
			if (panel instanceof EditModuleParametersPanel) {
				EditModuleParametersPanel ecmp = (EditModuleParametersPanel) panel;
				ecmp.parameterTableRowChanged();
			}else if (panel instanceof EditConditionalParametersPanel) {
				EditConditionalParametersPanel epd = (EditConditionalParametersPanel) panel;
				epd.parameterTableRowChanged();
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {
		// rowAtPoint returns -1 when the press lands outside the rows, for example below the last
		// one, which later disables dragging.
		clickedRow = paramTable.rowAtPoint(e.getPoint());
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		paramTable.setCursor(Cursor.getDefaultCursor());
	}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mouseDragged(MouseEvent e) {
		paramTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		int currRow = paramTable.rowAtPoint(e.getPoint());
		// A move happens only when the pointer is over an existing row other than the pressed one
		// and the press itself started on a row.
		if (currRow != clickedRow && currRow != -1 && clickedRow != -1) {
			if (panel instanceof EditModuleParametersPanel) {
				ParameterTableModel concreteTableModel = (ParameterTableModel) tableModel;
				// Every cell of the pressed row is read before removeRow so the row can be
				// rebuilt; this model has seven columns: name, type, state, required, input and
				// two ConcreteParameter cells.
				String name = (String) tableModel.getValueAt(clickedRow, 0);
				String type = (String) tableModel.getValueAt(clickedRow, 1);
				String state = (String) tableModel.getValueAt(clickedRow, 2);
				// The casts to boolean unbox, so the required and input cells must hold non-null
				// Boolean values.
				boolean required = (boolean) tableModel.getValueAt(clickedRow, 3);
				boolean input = (boolean) tableModel.getValueAt(clickedRow, 4);
				ConcreteParameter temp = (ConcreteParameter) tableModel.getValueAt(clickedRow, 5);
				ConcreteParameter orig = (ConcreteParameter) tableModel.getValueAt(clickedRow, 6);
				// Example: dragging row 1 onto row 3 of a five-row table removes index 1, so old
				// rows 2 and 3 shift up to 1 and 2, then inserts at 3, placing the moved row just
				// below old row 3.
				concreteTableModel.removeRow(clickedRow);
				concreteTableModel.insertRow(currRow, new Object[]{name, type, state, required, input, temp, orig});
				// Tracking the new index lets the next drag event keep moving the same row rather
				// than the one that shifted into its old place.
				clickedRow = currRow;
			}else if (panel instanceof EditConditionsPanel) {
				ConditionalParameterTableModel2 conditionalTableModel = (ConditionalParameterTableModel2) tableModel;
				// The conditions model has five columns: name, id, required and two
				// ConcreteParameter cells.
				String name = (String) tableModel.getValueAt(clickedRow, 0);
				String id = (String) tableModel.getValueAt(clickedRow, 1);
				boolean required = (boolean) tableModel.getValueAt(clickedRow, 2);
				ConcreteParameter temp = (ConcreteParameter) tableModel.getValueAt(clickedRow, 3);
				ConcreteParameter orig = (ConcreteParameter) tableModel.getValueAt(clickedRow, 4);
				conditionalTableModel.removeRow(clickedRow);
				conditionalTableModel.insertRow(currRow, new Object[]{name, id, required, temp, orig});
				clickedRow = currRow;
			}
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if (panel instanceof EditModuleParametersPanel) {
			EditModuleParametersPanel ecmp = (EditModuleParametersPanel) panel;
			Point p = e.getPoint();
			// row and col are -1 when the pointer is outside the rows or columns; the panel
			// receives them unchanged.
			int row = paramTable.rowAtPoint(p);
			int col = paramTable.columnAtPoint(p);
			ecmp.parameterTableMouseMoved(row, col);
		}else if(panel instanceof EditConditionalParametersPanel) {
			EditConditionalParametersPanel ecpp = (EditConditionalParametersPanel) panel;
			Point p = e.getPoint();
			int row = paramTable.rowAtPoint(p);
			int col = paramTable.columnAtPoint(p);
			ecpp.parameterTableMouseMoved(row, col);
		}
	}
}
