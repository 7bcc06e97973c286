/*
 * Adds an executable version field and a read-only creation date to the general Info tab. It does
 * this by overriding the base panel's creation, layout, fill and OK steps, and each override first
 * runs the base version. The base constructor calls these overrides, so they run before this
 * class's constructor body.
 */
package ui.gui.panels;

import data.module.ConcreteModule;
import data.module.Module;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import ui.gui.ComponentFactory;
import ui.gui.dialogs.EditModuleDialog;

/**
 * The Info tab of an executable module: the general info, and the provenance of the program it
 * runs (the version of the executable) with the date the module was made.
 */
public class EditInfoAndProvenancePanel extends EditInfoModulePanel {

    public EditInfoAndProvenancePanel(EditModuleDialog owner, Module module, SpringLayout layout) {
        super(owner, module, layout);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        executableVersionLabel = ComponentFactory.label("Executable version:");
        executableVersionField = ComponentFactory.textfield(12);
        fixHeight(executableVersionField);
        creationDateLabel = ComponentFactory.label("Created:");
        creationDateValue = ComponentFactory.label(" ");
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        add(executableVersionLabel);
        add(executableVersionField);
        add(creationDateLabel);
        add(creationDateValue);
        // lastRow is the base panel's bottom row, so the version row goes below it.
        layout.putConstraint(north, executableVersionField, vDist, south, lastRow);
        layout.putConstraint(west, executableVersionLabel, panelMargin, west, this);
        // Labels sit 3 pixels below the field top, as in the base rows.
        layout.putConstraint(north, executableVersionLabel, 3, north, executableVersionField);
        layout.putConstraint(west, executableVersionField, dist, east, executableVersionLabel);
        layout.putConstraint(north, creationDateLabel, 3, north, executableVersionField);
        layout.putConstraint(west, creationDateLabel, 3 * dist, east, executableVersionField);
        layout.putConstraint(north, creationDateValue, 0, north, creationDateLabel);
        layout.putConstraint(west, creationDateValue, dist, east, creationDateLabel);
        // Moves the error label below the new row, in place of the base constraint that put it
        // under lastRow.
        layout.putConstraint(north, errorLabel, vDist, south, executableVersionField);
    }

    @Override
    protected void populateData() {
        super.populateData();
        // Only a ConcreteModule carries an executable version; for any other module the field
        // stays empty and is not saved.
        if (module instanceof ConcreteModule) {
            executableVersionField.setText(((ConcreteModule) module).getExecutableVersion());
        }
        String created = module.getCreationDate();
        // A null or empty date shows as "-".
        creationDateValue.setText(created == null || created.length() == 0 ? "-" : created);
    }

    @Override
    public void okEditAction() {
        super.okEditAction();
        // The version is stored trimmed.
        if (module instanceof ConcreteModule) {
            ((ConcreteModule) module).setExecutableVersion(executableVersionField.getText().trim());
        }
    }

    /**
     * These fields are assigned inside overrides that the base constructor runs. They must keep no
     * initializer, because an initializer here would run afterwards and overwrite them.
     */
    private JLabel executableVersionLabel, creationDateLabel, creationDateValue;
    private JTextField executableVersionField;

    static final long serialVersionUID = 1L;
}
