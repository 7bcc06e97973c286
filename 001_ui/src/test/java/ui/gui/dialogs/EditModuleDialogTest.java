package ui.gui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static ui.gui.actions.WorkflowActionsTest.onEDT;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.Test;

import data.module.DataModule;
import data.module.ModuleGroup;
import data.module.StudyProperties;
import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;
import ui.gui.table.ParameterTableModel;

/**
 * The module definition dialog (under Xvfb): a web service parameter keeps its input or output
 * side unless it is flow control, and closing the window of a study switched to a data source
 * cancels the switch once.
 */
public class EditModuleDialogTest {

	@Test
	public void webServiceParametersAndStudySwitch() throws Exception {
		onEDT(() -> {
			ModuleGroup mg = new ModuleGroup((ModuleGroup) null);
			WebServiceModule ws = new WebServiceModule(mg);
			mg.addModule(ws);
			for (String type : new String[] { "File", "Number", "Flow Control" }) {
				ConcreteParameter p = new ConcreteParameter();
				p.setName(type);
				p.setParameterType(type);
				p.setInput(true);
				ws.addParameter(p);
			}
			EditModuleDialog dialog = new EditModuleDialog(ws, 1);
			TableModel parameters = parameterTable(dialog).getModel();
			assertEquals(3, parameters.getRowCount());
			for (int row = 0; row < parameters.getRowCount(); row++) {
				boolean flowControl = "Flow Control".equals(parameters.getValueAt(row, 1));
				assertEquals(flowControl, parameters.isCellEditable(row, 4));
			}
			dialog.dispose();

			// a study switched to a plain data source, then the window closed: the study is back
			DataModule study = new DataModule(mg);
			study.setType("File");
			study.setSource(true);
			study.setStudyProperties(new StudyProperties(study));
			mg.addModule(study);
			EditModuleDialog studyDialog = new EditModuleDialog(study, 0);
			studyDialog.metadataButtonAction(false);
			assertNull(study.getStudyProperties());
			studyDialog.dispatchEvent(new WindowEvent(studyDialog, WindowEvent.WINDOW_CLOSING));
			assertFalse(studyDialog.isDisplayable());
			assertNotNull(study.getStudyProperties());
		});
	}

	private static JTable parameterTable(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTable && ((JTable) child).getModel() instanceof ParameterTableModel) {
				return (JTable) child;
			}
			if (child instanceof Container) {
				JTable found = parameterTable((Container) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
