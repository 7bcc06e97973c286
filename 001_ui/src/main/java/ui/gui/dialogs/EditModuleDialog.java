package ui.gui.dialogs;

import data.module.ConcreteModule;
import data.module.ConditionalModule;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.StudyProperties;
import data.module.ViewerModule;
import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SpringLayout;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.PipelineFrame;
import ui.gui.panels.EditConditionalParametersPanel;
import ui.gui.panels.EditConditionsPanel;
import ui.gui.panels.EditDataModulePanel;
import ui.gui.panels.EditExecutionPanel;
import ui.gui.panels.EditGroupingPanel;
import ui.gui.panels.EditInfoAndProvenancePanel;
import ui.gui.panels.EditInfoModulePanel;
import ui.gui.panels.EditMetadataPanel;
import ui.gui.panels.EditModuleGroupParametersPanel;
import ui.gui.panels.EditModuleParametersPanel;
import ui.gui.panels.EditStudyMatrixPanel;
import ui.gui.panels.EditStudyModulePanel;
import ui.gui.panels.EditWebServicePanel;
import ui.gui.util.CancelableProgressPanel;

import util.ModuleUtils;
import util.NativeCalls;

public class EditModuleDialog extends JDialog implements WindowListener{

	/** The actual module being edited. */
	private Module module;
	/**
	 * Set only for concrete and viewer modules. Other module types leave it null, so getParameters
	 * only works for those two.
	 */
	private EditModuleParametersPanel ecmpp;

	private SpringLayout layout;

	private JPanel panel;

	public EditModuleDialog(Module mod, int selectedPane) {
		super(PipelineFrame.getPipelineFrame(), true);
		module = mod;

		// Captured once, at construction. metadataButtonAction leaves it untouched, so OK and
		// Cancel compare the state the dialog opened with against the current one.
		hasStudyProp = module instanceof DataModule && ((DataModule) module).getStudyProperties() != null;

		editingPanels = new LinkedList<ModuleEditor>();
		initComponents();
		initLayout();
		initListeners();

		// A selectedPane equal to or beyond the tab count is ignored, and the first tab stays
		// selected.
		if(tabbedPane.getTabCount() > selectedPane)
		{
			tabbedPane.setSelectedIndex(selectedPane);
		}

		setLocationRelativeTo(PipelineFrame.getPipelineFrame());
	}

	/** Returns the parameters of the parameter editing panel.
	 * @return The parameters edited
	 */
	public List<ConcreteParameter> getParameters() {
		// Precondition: the module is a ConcreteModule or ViewerModule, otherwise ecmpp is null.
		return ecmpp.getParameters();
	}

	private void initComponents() {

		panel = new JPanel();

		layout = new SpringLayout();


		tabbedPane = new JTabbedPane();
		if (module instanceof ConcreteModule) {
			setTitle("Module Definition");

			EditInfoAndProvenancePanel emip = new EditInfoAndProvenancePanel(this, module, layout);
			tabbedPane.addTab("Info", null, emip);
			ecmpp = new EditModuleParametersPanel(this, (ConcreteModule) module, layout);
			tabbedPane.addTab("Parameters", null, ecmpp);
			EditExecutionPanel eep = new EditExecutionPanel(this, (ConcreteModule) module, layout);
			tabbedPane.addTab("Execution", null, eep);

			EditMetadataPanel emp = new EditMetadataPanel(this, (ConcreteModule) module, layout);
			tabbedPane.addTab("Metadata", null, emp);

			editingPanels.add(emip);
			editingPanels.add(ecmpp);
			editingPanels.add(eep);
			editingPanels.add(emp);

		} else if(module instanceof ViewerModule) {
			setTitle("Viewer Module");
			EditInfoModulePanel emp = new EditInfoModulePanel(this, module, layout);
			tabbedPane.addTab("Info", null, emp);
			ecmpp = new EditModuleParametersPanel(this, module, layout);
			tabbedPane.addTab("Parameters", null, ecmpp);

			editingPanels.add(emp);
			editingPanels.add(ecmpp);

		} else if(module instanceof ModuleGroup) {
			EditInfoModulePanel emp = new EditInfoModulePanel(this, module, layout);
			// A top-level group is the workflow itself. It gets only an info tab, while nested
			// groups also get a Parameters tab.
			if(module.getParentModule() == null) {
				setTitle("Workflow Info");
			} else {
				setTitle("Info");
			}
			// The single tab reuses the dialog title, either "Workflow Info" or "Info".
			tabbedPane.addTab(getTitle(), null, emp);
			editingPanels.add(emp);

			if(module.getParentModule() != null) {
				EditModuleGroupParametersPanel emgp = new EditModuleGroupParametersPanel((ModuleGroup) module);
				tabbedPane.addTab("Parameters", null, emgp);
				editingPanels.add(emgp);
			}

		} else if(module instanceof ConditionalModule) {

			setTitle("Conditional");
			EditInfoModulePanel emp = new EditInfoModulePanel(this, module, layout);
			tabbedPane.addTab("Info", null, emp);
			EditConditionalParametersPanel cond_pp = new EditConditionalParametersPanel(this, (ConditionalModule) module);
			tabbedPane.addTab("Parameters", null, cond_pp);
			EditConditionsPanel cond_mp = new EditConditionsPanel(this, (ConditionalModule) module, layout);
			tabbedPane.addTab("Conditions", null, cond_mp);

			editingPanels.add(emp);
			editingPanels.add(cond_pp);
			editingPanels.add(cond_mp);

		} else if(module instanceof DataModule) {
			if(((DataModule) module).getStudyProperties() != null) {
				setTitle("Study");
				setPreferredSize(new Dimension(800, 650));
				setMinimumSize(new Dimension(800, 650));
				// Set only when the study tabs are built. getProgressPanel returns null if this
				// branch has never run.
				cpp = new CancelableProgressPanel();
				setGlassPane(cpp);

				EditInfoModulePanel emp = new EditInfoModulePanel(this, module, layout);
				EditStudyModulePanel edmp = new EditStudyModulePanel(this, (DataModule) module,
						layout, isSwitchFromData);
				EditStudyMatrixPanel edm = new EditStudyMatrixPanel(this, (DataModule) module,
						edmp, layout);
				EditGroupingPanel edgp = new EditGroupingPanel(this, (DataModule) module,
						edmp, edm, layout);

				tabbedPane.addTab("Info", null, emp);
				tabbedPane.addTab("Inputs", null, edmp);
				tabbedPane.addTab("Grouping", null, edgp);
				tabbedPane.addTab("Matrix", null, edm);

				editingPanels.add(emp);
				editingPanels.add(edmp);
				editingPanels.add(edgp);
				editingPanels.add(edm);
			} else {
				if(((DataModule) module).isSource()) {
					setTitle("Data Source");
				} else {
					setTitle("Data Sink");
				}
				EditInfoModulePanel emp = new EditInfoModulePanel(this, module, layout);
				tabbedPane.addTab("Info", null, emp);

				EditDataModulePanel edmp = new EditDataModulePanel(this,
						(DataModule) module, layout);
				if(((DataModule) module).isSource()) {
					tabbedPane.addTab("Inputs", null, edmp);
				} else {
					tabbedPane.addTab("Outputs", null, edmp);
				}

				editingPanels.add(emp);
				editingPanels.add(edmp);
			}

		} else if (module instanceof WebServiceModule){
			setTitle("Web Service Module");
			EditInfoModulePanel emp = new EditInfoModulePanel(this, module, layout);
			tabbedPane.addTab("Info", null, emp);

			EditModuleParametersPanel evmp = new EditModuleParametersPanel(this, module, layout);
			tabbedPane.addTab("Parameters", null, evmp);

			EditWebServicePanel ewsp = new EditWebServicePanel(this, (WebServiceModule) module, layout);
			tabbedPane.addTab("Service Details", null, ewsp);


			editingPanels.add(emp);
			editingPanels.add(evmp);
			editingPanels.add(ewsp);
		} else {
			EditInfoModulePanel emp = new EditInfoModulePanel(this, module, layout);
			tabbedPane.addTab("Info", null, emp);
			editingPanels.add(emp);
		}

		tabbedPane.validate();

		cancelButton = ComponentFactory.button("Cancel");
		okButton = ComponentFactory.button("OK");
		// OK and Help take Cancel's preferred size, so all three buttons have equal width.
		okButton.setPreferredSize(cancelButton.getPreferredSize());

		helpButton = ComponentFactory.button("Help");
		helpButton.setPreferredSize(cancelButton.getPreferredSize());

		//Closing is handled by windowClosing, which cancels the edit
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		getRootPane().setDefaultButton(okButton);
	}

	/** Initialize the layout of the dialog. */
	private void initLayout() {

		layout = new SpringLayout();
		panel.setLayout(layout);

		getContentPane().add(panel);

		panel.add(tabbedPane);
		layout.getConstraints(tabbedPane).setConstraint(east,
				layout.getConstraint(east, panel));
		layout.putConstraint(west, tabbedPane, 0, north, panel);
		layout.putConstraint(north, tabbedPane, 0, north, panel);

		panel.add(okButton);
		panel.add(cancelButton);
		layout.putConstraint(north, okButton, vDist, south, tabbedPane);
		layout.putConstraint(north, cancelButton, vDist, south, tabbedPane);
		// On Windows, Cancel is rightmost with OK to its left. Elsewhere the order is reversed.
		if(Constants.isWindows) {
			layout.putConstraint(east, cancelButton, -panelMargin, east, tabbedPane);
			layout.putConstraint(east, okButton, -dist, west, cancelButton);

		} else {
			// on other OSes, the buttons rightmost-first are: OK, Cancel
			layout.putConstraint(east, okButton, -panelMargin, east, tabbedPane);
			layout.putConstraint(east, cancelButton, -dist, west, okButton);
		}
		panel.add(helpButton);
		layout.putConstraint(north, helpButton, vDist, south, tabbedPane);
		layout.putConstraint(west, helpButton, panelMargin, west, tabbedPane);

		layout.getConstraints(panel).setConstraint(east,
				layout.getConstraint(east, this));
		// Leaves a 20 pixel margin under the buttons, which pack then includes.
		layout.putConstraint(south, panel, panelMargin, south, okButton);

		// pack below sizes the window from these preferred sizes. Study dialogs need the wider 800
		// by 650, others get 520 by 650.
		if(module instanceof DataModule && ((DataModule) module).getStudyProperties() != null) {
			setPreferredSize(new Dimension(800, 650));
			setMinimumSize(new Dimension(800, 650));
		} else {
			setPreferredSize(new Dimension(520, 650));
			setMinimumSize(new Dimension(520, 650));
		}

		panel.validate();
		validate();

		pack();
	}

	/** Sets up the listeners needed for the dialog. */
	private void initListeners() {

		// metadataButtonAction runs this again on the same window, so the window listener is
		// taken off first to stay registered once.
		removeWindowListener(this);
		addWindowListener(this);

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				okButtonAction();
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				cancelButtonAction();
			}
		});

		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				helpButtonAction();
			}
		});

		tabbedPane.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// Set while metadataButtonAction restores the previous tab after a rebuild. This
				// keeps that reselection from running the study checks or tabActivated.
				if (ignoreTabEvents) return;
				// Study dialogs are recognised by the title set in initComponents. Changing that
				// title string turns this validation off.
				if (getTitle().equals("Study") && e.getSource() instanceof JTabbedPane) { 
					final JTabbedPane tabPane = (JTabbedPane) e.getSource();
					//checks if the Inputs tab lost focus.
					if (currentTabIndex == 1) {

						for (ModuleEditor me : editingPanels) {
							if (me instanceof EditStudyModulePanel) {
								if (!me.preOkEditAction()) {
									// currentTabIndex is moved off 1 before switching back. The
									// setSelectedIndex(1) below fires this listener again, and
									// that nested call then skips the Inputs check and sets
									// currentTabIndex back to 1.
									currentTabIndex = tabPane.getSelectedIndex();
									tabPane.setSelectedIndex(1);
									return;
								}
							}
						}
					}
					// Index 2 is the Grouping tab. It is refilled on every visit so it reflects
					// the latest Inputs.
					if (tabPane.getModel().getSelectedIndex() == 2) {
						for (ModuleEditor me : editingPanels) {
							if (me instanceof EditGroupingPanel) {
								EditGroupingPanel egp = (EditGroupingPanel) me;
								egp.populateData();
							}	
						}
					}
					currentTabIndex = tabPane.getSelectedIndex();
				}
				int selected = tabbedPane.getSelectedIndex();
				// Tab indexes are used directly as indexes into editingPanels, so every branch of
				// initComponents must add editors in the same order as their tabs.
				editingPanels.get(selected).tabActivated();
			}
		});
	}

	/**
	 * Adds or removes the study properties of the edited data module and rebuilds the dialog.
	 * If isAdd is set, the saved study properties (or new ones) are attached to the module.
	 * Otherwise the study properties are stored and removed from the module.
	 */
	public void metadataButtonAction(boolean isAdd) {

		// Checks if the editing module wasn't a DataModule
		if (!(module instanceof DataModule)) return;

		int selectedPane = tabbedPane.getSelectedIndex();
		if (!isAdd) {
			//store removed study properties and set to null
			studyProp = ((DataModule) module).getStudyProperties();
			((DataModule) module).setStudyProperties(null);
			// Passed to EditStudyModulePanel when initComponents builds the study tabs.
			isSwitchFromData = false;

		} else {
			//place the saved study properties or new ones
			if (studyProp == null) {
				studyProp = new StudyProperties((DataModule) module);
			}
			((DataModule) module).setStudyProperties(studyProp);
			isSwitchFromData = true;
		}

		// The whole dialog is rebuilt, with a new tab pane, buttons and listeners. editingPanels
		// is replaced so editors of the old tabs are neither committed nor cancelled.
		getContentPane().remove(panel);
		editingPanels = new LinkedList<ModuleEditor>();
		initComponents();
		initLayout();
		initListeners();

		// Disables the switch tab action from edit study dialog
		ignoreTabEvents = true;
		if(tabbedPane.getTabCount() > selectedPane) {
			tabbedPane.setSelectedIndex(selectedPane);
		}

		setLocationRelativeTo(PipelineFrame.getPipelineFrame());
		ignoreTabEvents = false;
	}

	/**
	 * Calls the okEditAction for all the ModuleEditor in the dialog.
	 */
	private void okButtonAction() {
		// All editors are validated before any of them commits, so a failing editor leaves nothing
		// half applied. The dialog stays open on the failing tab.
		for(ModuleEditor me: editingPanels) {
			if(!me.preOkEditAction()) {
				if(me instanceof Component) {
					tabbedPane.setSelectedComponent((Component) me);
				}
				return;
			}
		}
		for(ModuleEditor me: editingPanels) {
			me.okEditAction();
		}
		//If the study properties have been unset, notify the parent module
		if (hasStudyProp && ((DataModule) module).getStudyProperties() == null) {
			module.getParentModule().metadataOutputRemoved(module);
		//If there are new study properties, recreate the metadata parameters
		} else if (!hasStudyProp && module instanceof DataModule &&
				((DataModule) module).getStudyProperties() != null) {
			module.getParentModule().recreateMetadataParameters();
		}

		ModuleUtils.idWorkflow(module.getWorkflow());
		dispose();
	}

	/**
	 * Returns the panel at an index.
	 * @param index the index of the panel that needs to be returned
	 */
	public ModuleEditor getPanel(int index) {
		return editingPanels.get(index);
	}

	/**
	 * Sets the current active tab.
	 * @param index the index of the panel that becomes the active tab
	 */
	public void setActiveTab(int index) {
		tabbedPane.setSelectedIndex(index);
	}

	/**
	 * Calls the cancelEditAction for all the ModuleEditor in the dialog.
	 */
	private void cancelButtonAction() {
		for(ModuleEditor me: editingPanels) {
			me.cancelEditAction();
		}
		//If the study properties have been unset, restore them
		if (hasStudyProp && ((DataModule) module).getStudyProperties() == null) {
			((DataModule) module).setStudyProperties(studyProp);
		//If study properties have been added, remove them again
		} else if (!hasStudyProp && module instanceof DataModule &&
				((DataModule) module).getStudyProperties() != null) {
			((DataModule) module).setStudyProperties(null);
		}
		// Cleared so that showDialog returns null after a cancel.
		module = null;
		dispose();
	}

	/**
	 * Gets the CancelableProgressPanel for the current editing module
	 * @return cpp the CancelableProgressPanel for editing the data module
	 */
	public CancelableProgressPanel getProgressPanel() {
		return cpp;
	}

	private void helpButtonAction() {
		Component c = tabbedPane.getSelectedComponent();
		NativeCalls.openBrowser(Constants.getHelpURL(c));
	}

	/** Opens the dialog, blocking until it is closed.
	 * @return the edited module, or null if the edit was cancelled
	 */
	public Module showDialog() {
		// The dialog is modal, so this blocks until OK, Cancel or closing calls dispose.
		setVisible(true);
		return module;
	}

	/**
	 * Closing the window counts as a cancel.
	 */
	public void windowClosing(WindowEvent e) {
		cancelButtonAction();
	}

	// Unimplemented listeners.
	public void windowActivated(final WindowEvent e) { /* do nothing */ }
	public void windowClosed(final WindowEvent e) { /* do nothing */ }
	public void windowDeactivated(final WindowEvent e) { /* do nothing */ }
	public void windowDeiconified(final WindowEvent e) { /* do nothing */ }
	public void windowIconified(final WindowEvent e) { /* do nothing */ }
	public void windowOpened(final WindowEvent e) { /* do nothing */ }

	/** Spring layout constants. */
	private final int dist = 5;
	/**
	 * vDist is 8 and panelMargin is 20 when dist is 5.
	 */
	private final int vDist = dist + 3;
	private final int panelMargin = dist * 4;
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;

	private JTabbedPane tabbedPane;
	private CancelableProgressPanel cpp;

	/** The list of all the ModuleEditor for the tabs in the current dialog. */
	private List<ModuleEditor> editingPanels;

	private JButton okButton;
	private JButton cancelButton;
	private JButton helpButton;

	/**
	 * Field for storing the removed study properties.
	 */
	private StudyProperties studyProp;

	/**
	 * Whether the module had study properties when the dialog was opened
	 */
	private boolean hasStudyProp;

	/**
	 * Determines if the change was from a data module to a study module
	 */
	private boolean isSwitchFromData;

	/**
	 * A flag to determine if the tab change listener should respond
	 */
	private boolean ignoreTabEvents;

	/**
	 * Determines which panel is currently active in the Studies dialog
	 */
	private int currentTabIndex = 1;

	static final long serialVersionUID = 1;

}
