package data.parameter;

import data.Variable;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;

import java.util.LinkedList;
import java.util.List;

/**
 * Base for parameters: it holds the direct connections, the owning module and at most one export
 * into the parent ModuleGroup. Subclasses supply the name, order, type and values.
 */
public abstract class AbstractParameter implements Parameter {

    // < Public interface >
    @Override
    public Module getModule() {
        return this.module;
    }

    @Override
    public void setModule(Module m) {
        this.module = m;
    }

    /**
     * Returns a copy of the connections held directly by this parameter.
     * @return a list of connecting parameters.
     */
    @Override
    public List<Parameter> getConnections() {
        List<Parameter> tempConnections = new LinkedList<Parameter>();

        for (Parameter c: this.connections) {
            tempConnections.add(c);
        }

        return tempConnections;
    }

    /**
     * Similar to 'getConnections', but each connection is resolved
     * to its concrete parameter, and the connections of this
     * parameter's chain of ExportedParameters are included too.
     */
    @Override
    public List<Parameter> getConcreteConnections() {
        List<Parameter> tempConnections = new LinkedList<Parameter>();

        // First add the connections held directly by this parameter
        for (Parameter c: this.connections) {
            Parameter p = c;

            // Every non-concrete parameter is taken to be an ExportedParameter and followed to its
            // linked parameter until a concrete one is reached. Any other non-concrete type throws
            // ClassCastException.
            while (!p.isConcrete()) {
                ExportedParameter ep = (ExportedParameter) p;
                p = ep.getLinkedParameter();
            }

            tempConnections.add(p);
        }

        // Connections made to each export up the chain count as connections of this parameter.
        // That covers the export, the export of that export, and so on, each resolved to its
        // concrete parameter in the same way.
        ExportedParameter ep = this.exportedParameter;

        // Now walk the chain of exports of this parameter and
        // add the connections made to each exported parameter.
        while (ep != null) {
            List<Parameter> epConns = ep.getConnections();
            for (Parameter c: epConns) {
                Parameter p = c;

                while (!p.isConcrete()) {
                    ExportedParameter ep2 = (ExportedParameter) p;
                    p = ep2.getLinkedParameter();
                }

                tempConnections.add(p);
            }

            ep = ep.getExport();
        }

        return tempConnections;
    }

    /**
     * The elements are copied, so later changes to conn do not affect this parameter. Null throws.
     */
    public void setConnections(List<Parameter> conn) {
        if (conn == null) {
            throw new NullPointerException();
        }
        this.connections.clear();
        this.connections.addAll(conn);
    }

    @Override
    public void addConnection(Parameter conn) {
        if (conn == null) {
            throw new NullPointerException();
        }
        this.connections.add(conn);
    }

    @Override
    public void removeConnection(Parameter conn) {
        if (conn == null) {
            throw new NullPointerException();
        }
        // Only the first equal entry is removed; a connection added twice stays once.
        this.connections.remove(conn);
    }

    /**
     * This method creates a new ExportedParameter object, add
     * it as a parameter in the parent ModuleGroup of this
     * Parameter file, and re-points the ExportedParameter
     * 'linkedParameter' to this Parameter object.
     */
    @Override
    public ExportedParameter export() {
        // A parameter holds at most one export; removeExport must run before exporting again.
        if (this.exportedParameter != null) {
            throw new RuntimeException("Parameter has already been exported. Remove current export first, before re-exporting.");
        }
        // A module must be set first; with a null module this line throws NullPointerException.
        ModuleGroup exportScope = this.module.getParentModule();
        if (exportScope == null) {
            throw new NullPointerException("Null was found when trying to get the parent ModuleGroup");
        } else {
            // Exported parameters go at the end of the list.
            this.exportedParameter = new ExportedParameter();
            this.exportedParameter.setLinkedParameter(this);
            // The new export's order is the group's current parameter count, so it sorts after
            // them: a group holding 3 parameters gives the export order 3.
            int numberOfExportedParameters = exportScope.getParameters().size();
            this.exportedParameter.setOrder(numberOfExportedParameters);
            exportScope.addParameter(this.exportedParameter);
        }
        return this.exportedParameter;
    }

    /**
     * This method simply sets the exported parameter property
     * of this Parameter to ep (ep optionally being null).
     *
     * The ExportedParameter should be exported from the
     * ModuleGroup that the Module that this Parameter belongs to belongs to. If it is not,
     * then a RuntimeException is thrown.
     */
    @Override
    public void setExportedParameter(ExportedParameter eParam) {
        // Null clears the link without touching any ModuleGroup.
        if (eParam == null) {
            this.exportedParameter = eParam;
        } else {
            Module exportModule = eParam.getModule();
            if (exportModule == null) {
                throw new NullPointerException("The exported parameter does not belong to a module");
            }

            // eParam must belong to the ModuleGroup containing this parameter's module.
            if (exportModule instanceof ModuleGroup) {
                if (this.getModule() == null) {
                    throw new NullPointerException("This parameter (" + exportModule.getID() + "." + eParam.getID() + ") does not belong to a module. It cannot be exported yet");
                }

                if (this.getModule().getParentModule() == null) {
                    throw new NullPointerException("This parameter (" + exportModule.getID() + "." + eParam.getID() + ") 's module is not part of a ModuleGroup. It cannot be exported yet");
                }

                // This is an identity comparison: the export must live in the exact ModuleGroup
                // that contains this parameter's module.
                if (this.getModule().getParentModule() == exportModule) {
                    // All good. Set the exportedParameter.
                    this.exportedParameter = eParam;
                } else {
                    throw new RuntimeException("The exported parameter (" + exportModule.getID() + "." + eParam.getID() + ")\n does not belong to the correct module (" + this.getModule().getParentModule().getID() + ") to be this parameter's export");
                }
            } else {
                throw new RuntimeException("The exported parameter (" + exportModule.getID() + "." + eParam.getID() + ") does not belong to a ModuleGroup type module");
            }
        }
    }

    @Override
    public boolean isExported() {
        if (this.exportedParameter == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public ExportedParameter getExport() {
        return this.exportedParameter;
    }

    /**
     * Removes every exported parameter in this parameter's chain
     * of exports from its ModuleGroup, along with the connections
     * made to them.
     *
     * If an export does not belong to a ModuleGroup module,
     * a RuntimeException will be thrown.
     */
    @Override
    public void removeExport() {
        if (this.exportedParameter == null) {
            // Nothing to remove.
            return;
        }

        ExportedParameter ep = this.exportedParameter;
        // Each export in the chain is removed from its group and unhooked from every parameter
        // connected to it. The walk then moves on to that export's own export.
        while (ep != null) {
            // This will throw a ClassCastException if the parent module
            // is not a ModuleGroup type. This should never be the case.
            ModuleGroup mg = (ModuleGroup) ep.getModule();
            mg.removeParameter(ep);

            // Remove connections to this exported parameter
            List<Parameter> conns = ep.getConnections();
            // This iterates the list returned by getConnections, while p.removeConnection changes
            // p's list, not the one being walked.
            for (Parameter p: conns) {
                p.removeConnection(ep);
            }

            ep = ep.getExport();
        }

        // Finally, clear this parameter's export-link.
        this.exportedParameter = null;
    }

    @Override
    public String getID() {
        return this.id;
    }

    /**
     * WARNING: the ID of a Parameter should never need
     * to be changed manually (i.e., using this method).
     */
    @Override
    public void setID(String id) {
        if (id == null) {
            throw new NullPointerException();
        }
        this.id = id;
    }

    @Override
    public int compareTo(Parameter p) {
        //If p is null, there is no way of knowing
        //how p should be compared, so quit.
        if (p == null) {
            throw new NullPointerException();
        }

        // Sorts ascending by getOrder(): orders 2 and 5 give -3, so the order-2 parameter comes
        // first.
        return this.getOrder() - p.getOrder();
    }

    @Override
    public String getDescription() {
        // A parameter of a DataModule reports the module's description, and its own description is
        // then ignored.
        if (module instanceof DataModule) {
            return module.getDescription();
        }
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean isPredefinedParameter() {
        return isPreDefinedParameter;
    }

    public void setPredefinedParameterFlag(boolean flag) {
        this.isPreDefinedParameter = flag;
    }

    @Override
    public boolean isSameAs(Parameter p) {
        // p must be non-null. Values are compared by position using interpreted values, so the
        // same values in another order do not match.
        if (p.getCardinality() != getCardinality()) {
            return false;
        }
        if (!p.getName().equals(getName())) {
            return false;
        }
        if (!p.getParameterType().equals(getParameterType())) {
            return false;
        }
        List<Variable> values1 = p.getValues();
        List<Variable> values2 = getValues();

        if (values1.size() != values2.size()) {
            return false;
        }

        for (int j = 0; j < values1.size(); j++) {
            Variable v1 = values1.get(j);
            Variable v2 = values2.get(j);

            if (!v1.getInterpretedValue().equals(v2.getInterpretedValue())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void setConnectedByParent(boolean b) {
        this.isConnectedByParent = b;
    }

    @Override
    public boolean isConnectedByParent() {
        return this.isConnectedByParent;
    }

    @Override
    public boolean isMetadata() {
        return this.isMetadata;
    }

    @Override
    public void setIsMetadata(boolean b) {
        this.isMetadata = b;
    }

    @Override
    public boolean hasUnknownNumberOfArguments() {
        return hasUnknownNumberOfArguments;
    }

    @Override
    public void setUnknownNumberOfArguments(boolean hasUnknownArgs) {
        this.hasUnknownNumberOfArguments = hasUnknownArgs;
    }

    @Override
    public boolean isConnected() {
        // This counts concrete connections, including those made to exports, so a parameter wired
        // only through its export is still connected.
        if (getConcreteConnections().size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public int getDepth() {
        return this.depth;
    }

    @Override
    public void setDepth(int depth) {
        this.depth = depth;
    }

    @Override
    public int getDegree() {
        return this.degree;
    }

    @Override
    public void setDegree(int degree) {
        this.degree = degree;
    }

    // </public Interface>

    // < Private / protected data members >
    protected boolean isPreDefinedParameter;

    /**
     * Connections made directly to/from this parameter.
     */
    protected List<Parameter> connections;

    /**
     * The Module that owns this Parameter.
     */
    protected Module module;

    /**
     * All parameters can optionally be exported
     * from the scope of their ModuleGroup.
     */
    protected ExportedParameter exportedParameter = null;

    protected String id; // unique identifier for all parameters
    protected String description;
    private boolean isMetadata;

    /**
     * Whether this Parameter has an unknown number of arguments.
     */
    private boolean hasUnknownNumberOfArguments;

    private boolean isConnectedByParent;

    protected int depth;

    private int degree;
    // </private / protected data members>

    public AbstractParameter() {
        this.connections = new LinkedList<Parameter>();
        this.module = null;
        // The default ID is the decimal text of a random double, not derived from the name; setID
        // replaces it.
        this.id = String.valueOf(Math.random());
        this.description = "";
        this.isConnectedByParent = false;
        this.depth = 0;
    }
}
