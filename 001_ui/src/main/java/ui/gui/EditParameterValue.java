package ui.gui;

import data.parameter.Parameter;

import javax.swing.JFileChooser;

import ui.gui.dialogs.EditParamEnumDialog;
import ui.gui.dialogs.EditParamFDFDialog;
import ui.gui.dialogs.EditParamFNSDialog;
import ui.gui.dialogs.EditParamIDFDialog;
import ui.gui.dialogs.EditParamINSDialog;
import ui.gui.workflow.WorkflowGUI;

/**
 * 
 * performs the required actions to edit the value of a
 * parameter
 * 
 * <b>possible prompted user inputs</b><br>
 * - file or directory: IDF or FDF dialog dependent on cardinality<br>
 * - number or string: INS or FNS dialog dependent on cardinality<br>
 * - any other type: enumeration dialog<br>
 * 
 *
 */
public class EditParameterValue {
	/**
	 * One chooser is shared by all callers and created on first request.
	 */
	private static JFileChooser fileChooser;
	
	/**
	 * opens the edit dialog matching the parameter's type and cardinality and
	 * marks the workflow as modified if the value was changed
	 * 
	 * @param workflow
	 * @param parameter
	 */
	public EditParameterValue(WorkflowGUI workflow, Parameter parameter) {
		if (parameter == null) {
			// Thrown before any dialog opens.
			throw new NullPointerException("Parameter passed in was null!");
		}
		
		boolean modified = false;
		String type = parameter.getParameterType();
		if (type.equals("Directory")||type.equals("File")) {
			if (parameter.getCardinality() == -1) {
				EditParamIDFDialog dialog = new EditParamIDFDialog(parameter);
				modified = dialog.showDialog();

				// The workflow is touched only when a dialog reports a change.
				if (modified)
					workflow.setModified(true);
			}
			else {
				EditParamFDFDialog dialog = new EditParamFDFDialog(parameter);
				modified = dialog.showDialog();

				if (modified)
					workflow.setModified(true);
			}
		}
		else if (type.equals("Number") || type.equals("String")) {
			if (parameter.getCardinality() == -1) {
				EditParamINSDialog dialog = new EditParamINSDialog(parameter);
				modified = dialog.showDialog();

				if (modified)
					workflow.setModified(true); 
			}
			else {
				EditParamFNSDialog dialog = new EditParamFNSDialog(parameter);
				modified = dialog.showDialog();
				
				if (modified)
					workflow.setModified(true);
			}
		}
		else {
			EditParamEnumDialog dialog = new EditParamEnumDialog(parameter);
			modified = dialog.showDialog();

			if (modified)
				workflow.setModified(true);
		}

	}

	public static JFileChooser getFileChooser() {
		if (fileChooser == null)
			fileChooser = new JFileChooser();
		return fileChooser;
	}
}
