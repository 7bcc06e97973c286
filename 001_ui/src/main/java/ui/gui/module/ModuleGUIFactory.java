/*
 * Picks the GUI class for a module by checking its runtime type, and passes the parent group
 * painter on to the new GUI.
 */
package ui.gui.module;

import data.module.CloudStorageModule;
import data.module.ConcreteModule;
import data.module.ConditionalModule;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.SmartlineModule;
import data.module.ViewerModule;
import data.module.WebServiceModule;

public class ModuleGUIFactory {

    public static ModuleGUI createModuleGUI(Module m, ModuleGroupPainter parentMGP) {

        // The checks run in order and the first match wins, so a module that fits more than one
        // type gets the earliest GUI listed.
        if (m instanceof ModuleGroup)
            return new ModuleGroupGUI(m, parentMGP);
        if (m instanceof ViewerModule)
            return new ViewerModuleGUI(m, parentMGP);
        if (m instanceof SmartlineModule)
            return new SmartlineModuleGUI(m, parentMGP);
        if (m instanceof CloudStorageModule)
            return new CloudStorageModuleGUI(m, parentMGP);
        if (m instanceof ConditionalModule)
            return new ConditionalModuleGUI(m, parentMGP);
        if (m instanceof DataModule) {
            // A data module that has study properties gets the study GUI; otherwise it gets the
            // plain data GUI.
            if(((DataModule)m).getStudyProperties() != null)
                return new StudyModuleGUI(m, parentMGP);
            else
                return new DataModuleGUI(m, parentMGP);
        }
        if (m instanceof ConcreteModule)
            return new ConcreteModuleGUI(m, parentMGP);
        if (m instanceof WebServiceModule)
            return new WebServiceModuleGUI(m, parentMGP);

        // Any other module type gets no GUI, so callers must handle null.
        return null;
    }
}
