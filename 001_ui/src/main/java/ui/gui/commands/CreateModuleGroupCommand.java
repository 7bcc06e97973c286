package ui.gui.commands;

import data.Position;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;

import util.ModuleUtils;

/**
 * Every change made during execute is recorded in subCommands, so undo can replay them backwards.
 */
public class CreateModuleGroupCommand implements Command {

    private List<ModuleGUI> modGUIList; //selected ModuleGUIs that need to be grouped as a MG
    private List<AnnotationGUI> annotationGUIList; //annotations to be added to the MG

    private List<Module> modulesList; // the actual Modules to be grouped in a MG
    private List<Module> clonedModulesList; // the clones of actual modules

    private LinkedList<Command> subCommands;  //list of subcommands that DO the actual execution stuff of this command

    private ModuleGroupPainter parentMGP;

    /**
     * Command to group selected modules in the ModuleWorkflow into a new ModuleGroup.
     * All the exported connection from the graph are maintained
     */

    public CreateModuleGroupCommand(List<ModuleGUI> selectedModules, List<AnnotationGUI> selectedAnnotations) {

        if(selectedModules != null && !selectedModules.isEmpty()) {
            // The parent painter is taken from the first selected module. All selected modules are
            // expected to share it.
            parentMGP = selectedModules.get(0).getParentModuleGroupPainter();
            modGUIList = new ArrayList<>(selectedModules.size());
            modulesList = new ArrayList<>(selectedModules.size());
            clonedModulesList = new ArrayList<>(selectedModules.size());

            // Stored as given and iterated in execute, so it must not be null.
            annotationGUIList = selectedAnnotations;

            for (ModuleGUI mg : selectedModules) {
                modGUIList.add(mg);
                modulesList.add(mg.getModule());
            }

            subCommands = new LinkedList<>();

        } else {
            throw new IllegalArgumentException("Null or empty list is not allowed");
        }
    }

    @Override
    public void execute() {

        for (ModuleGUI mg : modGUIList){
            // Clones are made fresh on each execute. Undo clears this list, and the same index in
            // modulesList, modGUIList and clonedModulesList refers to the same module.
            clonedModulesList.add(ModuleUtils.clone(mg.getModule()));
        }

        //Recompute the depth along each cloned parameter's export chain
        for (int modIndex = 0; modIndex < clonedModulesList.size(); modIndex++) {
            List<Parameter> clonedParameters = clonedModulesList.get(modIndex).getParameters();

            for (Parameter p : clonedParameters) {
                int clonedDepth = p.getDepth();
                Parameter parameter = p;

                Parameter linkedParameter;
                // Each link in the chain gets a depth one higher than the link below it. For
                // example, a depth 0 parameter exported twice gives its links depths 1 and 2.
                while (parameter instanceof ExportedParameter) {
                    ExportedParameter exportedParameter = (ExportedParameter) parameter;
                    linkedParameter = exportedParameter.getLinkedParameter();
                    ++clonedDepth;
                    linkedParameter.setDepth(clonedDepth);

                    parameter = linkedParameter;
                }
            }
        }

        //Module group that will hold the cloned modules
        ModuleGroup modGroup = new ModuleGroup(parentMGP.getModuleGroup());

        // The random ID lets the group's GUI be found again after AddModuleCommand creates it.
        String modGroupID = UUID.randomUUID().toString();
        modGroup.setID(modGroupID);
        modGroup.setName("New Module Group");

        for(Module cMod : clonedModulesList){
            modGroup.addModule(cMod);
        }


        // Positions are normalised to the group. For modules at (100,200) and (300,400), the mean
        // is (200,300) and the least point is (100,200). leastY becomes 180 after the 20-pixel top
        // margin, so the modules move to (0,20) and (200,220).
        int meanX = 0, meanY = 0, leastX = Integer.MAX_VALUE, leastY = Integer.MAX_VALUE;

        for (Module mod : clonedModulesList){

            Position point = mod.getPosition();
            meanX += point.x; meanY += point.y;
            if (point.x < leastX) leastX = point.x;
            if (point.y < leastY) leastY = point.y;
        }

        leastY -= 20;

        // The constructor guarantees at least one module, so there is no division by zero.
        meanX /= clonedModulesList.size();
        meanY /= clonedModulesList.size();

        for (Module mod : clonedModulesList){
            Position point = mod.getPosition();
            point.x -= leastX;
            point.y -= leastY;
            mod.setPosition(point.x, point.y);
        }

        //Setting position of MG to the mean value of all the cloned modules
        modGroup.setPosition(meanX, meanY);

        //list of connection details that will have to be made when the MG's graphics is made
        //This also includes exporting the parameter in order to maintain the connections
        List<CMGCommandHelper> helpersList = new LinkedList<>();

        //list of parameters that will need to be exported on the new modulegroup, with their depths kept in a parallel list
        List<Parameter> toBeExportedList = new LinkedList<>();
        List<Integer> toBeExportedDepth = new LinkedList<>();

        //Checking the connections
        //This is in order to make Depth consistent
        //WE are going to ignore any Depth associated with the actual module's when we clone them
        //This will ensure that connection that was not one with the actual module's is depth 0, and thus can be exported
        for(int modIndex=0; modIndex<modulesList.size(); modIndex++){

            List<Parameter> parameters = modulesList.get(modIndex).getParameters();

            for(Parameter p : parameters){

                //This list contains connection from each level of export
                //The 0th element contains connection of the first level, i.e. p itself
                LinkedList<LinkedList<Parameter>> listOfConnectionsAtEachLevel = new LinkedList<>();

                //Get itself and find all its actual connections first
                LinkedList<Parameter> firstLevelConnections = new LinkedList<>();
                for(Parameter param : p.getConnections()){
                    firstLevelConnections.add(param);
                }
                listOfConnectionsAtEachLevel.add(firstLevelConnections);

                Parameter ep = p;
                //Get actual connections at every level of its export
                while(ep.isExported()){

                    ep = ep.getExport();

                    LinkedList<Parameter> higherLevelConnections = new LinkedList<>();
                    for(Parameter param : ep.getConnections()){
                        higherLevelConnections.add(param);
                    }

                    //This will add the connection to list from each level, starting from 0th level i.e. p
                    listOfConnectionsAtEachLevel.add(higherLevelConnections);
                }

                int connectionDepth = 0;
                for(LinkedList<Parameter> connections : listOfConnectionsAtEachLevel){
                    for(Parameter conn : connections){
                        // An internal connection is rebuilt between the clones. The partner is
                        // found by its index in its module's parameter list, so clones must keep
                        // parameter order.
                        if(modulesList.contains(conn.getModule())) { //means that this is actually a connection with an inetrnal node, within the MG

                            Module mod1 = clonedModulesList.get(modIndex);
                            Module mod2 = clonedModulesList.get(modulesList.indexOf(conn.getModule()));

                            int connIndex = conn.getModule().getParameters().indexOf(conn);

                            Parameter p1 = mod1.getParameterByID(p.getID());
                            Parameter p2 = mod2.getParameters().get(connIndex);

                            //Two conditions because of the two way connection
                            if (!p1.getConnections().contains(p2)) {
                                p1.addConnection(p2);
                                p2.addConnection(p1);
                            }

                        } else {

                            Module mod1 = clonedModulesList.get(modIndex);
                            Parameter p1 = mod1.getParameterByID(p.getID());

                            if(!p1.isExported()){                     //INCREASE the depth of the actual parameter because it was NOT exported
                                p1.export();
                                p1.setDepth(p.getDepth() + 1);
                            }

                            // An external connection is only recorded here, along with the export
                            // level where it was found. It is made after the group's GUI and
                            // exports exist.
                            CMGCommandHelper helper = new CMGCommandHelper();
                            helper.actualParameter = p1;
                            helper.externalParameter = conn;         //in case if it gets exported then we have info about level
                            helper.connectionDepth = connectionDepth;
                            helpersList.add(helper);

                        }
                    }
                    // Level 0 holds p's own connections, level 1 holds its first export's
                    // connections, and so on.
                    ++connectionDepth;
                }

                //We have to export this parameter, AKA its pointer on the vertical mass and all the other parameters that point to it
                if(p.isExported()){
                    Module mod = clonedModulesList.get(modIndex);
                    toBeExportedList.add(mod.getParameter(p.getName()));
                    toBeExportedDepth.add(p.getDepth() + 1);
                }

            }
        }

        for(ModuleGUI mg : modGUIList){
            // The originals are deleted only after the scan above has read their connections.
            Command command = new DeleteModuleCommand(mg.getParentModuleGroupPainter(), mg);
            command.execute();
            subCommands.add(command);
        }

        //Now adding the annotations for the MG
        for(AnnotationGUI a : annotationGUIList){
            modGroup.addAnnotation(new AnnotationGUI(a.getAnnotation().clone()).getAnnotation());
            Command command = new DeleteAnnotationCommand(modGUIList.get(0).getParentModuleGroupPainter(), a);
            command.execute();
            subCommands.add(command);
        }

        //New module group added, creating the graphic for this
        Command command = new AddModuleCommand(parentMGP, modGroup);
        // The group must be added before exporting, so that its GUI and connect nodes exist.
        command.execute();
        subCommands.add(command);

        //obtaining the new Module Group, the actual one to be added
        ModuleGUI moduleGroupGUI = parentMGP.getModuleGUIByID(modGroupID);

        //exporting thhe to be exported parameter
        int index = 0;
        for (Parameter p : toBeExportedList){

            int depth = toBeExportedDepth.get(index);

            if(p.isExported() && p.isConnectedByParent()){ //already exported and connected by the parent, so it is not exported again
                // index advances on every path to keep the depth list aligned.
                ++index;
                continue;
            }
            if(p.isExported()){
                p.removeExport();
            }
            Module paramParent = p.getModule();

            ModuleGroupPainter traverseLevels = moduleGroupGUI.getModuleGroupPainter();

            // Each pass exports p one level up, then moves to its new export and the parent
            // painter. The loop stops at depth 0 or at the top painter. For example, depth 2
            // exports inside the new group and then inside its parent.
            for(; depth > 0 && traverseLevels != null; --depth, p = p.getExport(), traverseLevels = traverseLevels.getParentModuleGroupPainter()){

                List<ModuleGUI> childModuleGUIs = traverseLevels.getModuleGUIsList();

                for(ModuleGUI cmg : childModuleGUIs){
                    // Only the GUI of the module that owns p gets the export command.
                    if(cmg.getModule() != paramParent){
                        continue;
                    }

                    Map<Parameter, ModuleConnectNode> internalConnectNodesMap = cmg.getConnectNodes();
                    command = new ExportParameterCommand(internalConnectNodesMap.get(p));
                    command.execute();
                    subCommands.add(command);
                    break;
                }
                p.setDepth(depth);
                paramParent = p.getExport().getModule();
            }
            ++index;
        }

        //Done with exporting, NOW making the required connection on the MG
        //This needs to be done last, because that way we will not have to worry about making extraneous connection
        for (CMGCommandHelper helper : helpersList){

            int paramDepth = helper.connectionDepth;
            ModuleGroupPainter mgp = parentMGP;

            ExportedParameter exportedParameter = helper.actualParameter.getExport();

            //this is important, we get to the parameter from which the explicit connection gets made
            //For example, if a parameter p is export of p2 which is export of p3, and p3 has a connection with p4 outside the modGroup
            //then we need to pick up the parameter in modGroup that will need this connection made. This includes making the recurrent export chain
            while( paramDepth > 0 && exportedParameter.isExported()){

                exportedParameter = exportedParameter.getExport();
                mgp = mgp.getParentModuleGroupPainter();
                --paramDepth;
            }

            Parameter actualParam = exportedParameter;

            // Falls back to the parameter itself when it has no export.
            if(actualParam == null) actualParam = helper.actualParameter;

            Map<Parameter, ModuleConnectNode> modGroupConnectNodes = mgp.getModuleGUIByID(actualParam.getModule().getID()).getConnectNodes();

            List<ModuleGUI> parentModuleGUIs = mgp.getModuleGUIsList();
            Module paramParent = helper.externalParameter.getModule();

            for (ModuleGUI mg : parentModuleGUIs){
                if(mg.getModule() == paramParent){

                    Map<Parameter, ModuleConnectNode> externConnectNodesMap = mg.getConnectNodes();

                    // A connection is made only when both connect nodes exist. Otherwise it is
                    // skipped.
                    if (modGroupConnectNodes.get(actualParam) != null && externConnectNodesMap.get(helper.externalParameter) != null) {
                        command = new MakeConnectionCommand(mgp, modGroupConnectNodes.get(actualParam), externConnectNodesMap.get(helper.externalParameter));
                        command.execute();
                        subCommands.add(command);
                    }
                    break;
                }
            }

        }

        moduleGroupGUI.setPosition(meanX, meanY);
        parentMGP.repaint();
    }


    @Override
    public void undo() {

        while (!subCommands.isEmpty()) {
            // Sub-commands are undone in reverse order of execution.
            Command command = subCommands.removeLast();
            command.undo();
        }

        parentMGP.getWorkflow().setCurrentModuleGroupPainter(parentMGP);

        for (ModuleGUI mgui : parentMGP.getModuleGUIs()){
            mgui.setPosition(mgui.getX(), mgui.getY());
        }

        parentMGP.repaint();
        // Cleared so that a redo clones the modules again.
        clonedModulesList.clear();
    }

    @Override
    public String getName() {
        return "Create module group";
    }

    @Override
    public String getUndoName() {
        return "create module group";
    }

    @Override
    public String getRedoName() {
        return "create module group";
    }

    @Override
    public String toString(){
        return getName();
    }

    private class CMGCommandHelper {
        public Parameter externalParameter;
        public Parameter actualParameter;
        public int connectionDepth;
    }
}
