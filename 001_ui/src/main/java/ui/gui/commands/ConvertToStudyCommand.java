/*
 * Replaces one selected directory-mode data module with a study clone by pairing an add-module
 * sub-command with a delete-module sub-command. The constructor checks whether the selection
 * qualifies. When the selection or module does not qualify, or cloning returns null, both
 * sub-commands stay null and execute and undo do nothing.
 */
package ui.gui.commands;

import data.module.DataModule;

import ui.common.Command;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;

import util.ModuleUtils;

public class ConvertToStudyCommand implements Command {

    private DeleteModuleCommand deleteDataCommand;
    private AddModuleCommand addStudyCommand;
    private ModuleGroupPainter currMGP;

    public ConvertToStudyCommand(ModuleGroupPainter moduleGroupPainter) {

        currMGP = moduleGroupPainter;
        // Exactly one module must be selected; a selection of zero or several modules leaves the
        // command empty.
        if (currMGP.getSelectedModules() != null && currMGP.getSelectedModules().size() == 1) {
            ModuleGUI m = currMGP.getSelectedModules().iterator().next();
            if (m.getModule() instanceof DataModule) {
                DataModule dm = (DataModule) m.getModule();
                // Qualifies only when the module is in directory mode, is not a source, and its
                // parameter has no connection.
                if (dm.isDirMode() && !dm.isSource() && !dm.getParameter().isConnected()) {
                    DataModule studyModule = ModuleUtils.cloneDataAsStudy(dm);
                    // Returning here leaves both sub-commands null, which turns execute and undo
                    // into no-ops.
                    if (studyModule == null) return;
                    addStudyCommand = new AddModuleCommand(currMGP, studyModule);
                    deleteDataCommand = new DeleteModuleCommand(currMGP, m);
                }
            }
        }
    }

    @Override
    public void execute() {

        // The study is added before the data module is deleted; undo reverses the order, restoring
        // the data module first and then removing the study.
        if (addStudyCommand != null && deleteDataCommand != null) {
            addStudyCommand.execute();
            deleteDataCommand.execute();
        }
    }

    @Override
    public void undo() {

        if (addStudyCommand != null && deleteDataCommand != null) {
            deleteDataCommand.undo();
            addStudyCommand.undo();
        }
    }

    @Override
    public String getName() {
        return "Convert to study";
    }

    @Override
    public String getUndoName() {
        return "Convert to study";
    }

    @Override
    public String getRedoName() {
        return "Convert to study";
    }
}
