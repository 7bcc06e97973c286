package ui.gui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ui.gui.actions.WorkflowActionsTest.onEDT;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.Test;

import data.Variable;
import data.module.DataModule;
import data.module.ModuleGroup;
import data.module.StudyProperties;
import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;
import ui.gui.panels.EditDataModulePanel;
import ui.gui.panels.EditWebServicePanel;
import ui.gui.table.ParameterTableModel;
import web.webservices.WebServiceUI;

/**
 * The module definition dialog (under Xvfb): a web service parameter keeps its input or output
 * side unless it is flow control, closing the window of a study switched to a data source
 * cancels the switch once, and a value such as scan.gz gives the data source its file types.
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

	@Test
	public void savedInterfaceShowsItsOperationsAndCancelKeepsThem() throws Exception {
		WebServiceUI service = new WebServiceUI(getClass().getResource("/ui/gui/two-interfaces.wsdl").toString());
		assertTrue(service.init());
		onEDT(() -> {
			ModuleGroup mg = new ModuleGroup((ModuleGroup) null);
			WebServiceModule ws = new WebServiceModule(mg);
			ws.setWebService(service);
			ws.setSelectedInterface("Arithmetic");
			ws.setSelectedOperation("negate");
			for (ConcreteParameter p : service.getInputParameters("Arithmetic", "negate")) {
				ws.addParameter(p);
			}
			mg.addModule(ws);
			EditModuleDialog dialog = new EditModuleDialog(ws, 1);
			EditWebServicePanel panel = (EditWebServicePanel) component(dialog, EditWebServicePanel.class);
			panel.tabActivated();
			JComboBox<?> operations = (JComboBox<?>) component(panel, JComboBox.class, 1);
			assertEquals(2, operations.getItemCount());
			assertEquals("negate", operations.getSelectedItem());

			// another operation picked, then the dialog cancelled by its window
			operations.setSelectedItem("add");
			assertEquals(2, ws.getParameters().size());
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			assertEquals("negate", ws.getSelectedOperation());
			assertEquals(1, ws.getParameters().size());
			assertEquals("x", ws.getParameters().get(0).getName());
		});
	}

	@Test
	public void fileTypesOfAGzippedValueWithNoOtherExtension() throws Exception {
		onEDT(() -> {
			ModuleGroup mg = new ModuleGroup((ModuleGroup) null);
			DataModule source = new DataModule(mg);
			source.setType("File");
			source.setSource(true);
			Variable value = new Variable(mg);
			value.setValue("pipeline://localhost/data/scan.gz");
			source.setValues(new LinkedList<Variable>(Arrays.asList(value)));
			mg.addModule(source);
			EditModuleDialog dialog = new EditModuleDialog(source, 0);
			EditDataModulePanel panel = (EditDataModulePanel) component(dialog, EditDataModulePanel.class);
			panel.applyFileTypeAction();
			dialog.dispose();
		});
	}

	private static Component component(Container c, Class<?> type) {
		return component(c, type, 0);
	}

	// The component of that type after skipping the given number of them, depth first
	private static Component component(Container c, Class<?> type, int skip) {
		java.util.List<Component> found = new LinkedList<Component>();
		collect(c, type, found);
		return found.size() > skip ? found.get(skip) : null;
	}

	private static void collect(Container c, Class<?> type, java.util.List<Component> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(child);
			} else if (child instanceof Container) {
				collect((Container) child, type, found);
			}
		}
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
