/*
 * Declares what a parameter implementation must provide: name and description, command-line
 * formatting flags, type and allowed enumerations or filetypes, stored Variable values,
 * connections to other parameters, links to an exported counterpart, owning Module, an ID, and
 * depth and degree. Extending Comparable<Parameter> lets collections of parameters be sorted
 * through compareTo.
 */
package data.parameter;

import data.Filetype;
import data.Transformation;
import data.Variable;
import data.module.Module;

import java.util.List;
import java.util.Set;

/**
 * An interface defining parameters. A parameter tracks the input/output values
 * as well as all attributes to determine its interpretation.
 *
 */
public interface Parameter extends Comparable<Parameter>
{
    /**
     * Parameter types are plain strings, so checking getParameterType against these constants must
     * use equals rather than ==.
     */
    public static final String TYPE_FILE = "File";
    public static final String TYPE_DIRECTORY = "Directory";
    public static final String TYPE_NUMBER = "Number";
    public static final String TYPE_ENUMERATED = "Enumerated";
    public static final String TYPE_FLOWCONTROL = "Flow Control";
    public static final String TYPE_STRING = "String";
    public static final String TYPE_CONDITIONAL = "Conditional";

    public String getName();

    public String getDescription();

    public void setDescription(String description);

    public boolean isInput();

    public String getCLPrefix();

    public boolean isCLPrefixSpaced();

    public boolean isTransformedParameterIncluded();

    public boolean isUsingCLPrefixForAllArguments();

    public boolean isRequired();

    public int getOrder();

    public List<Parameter> getConnections();
    
    public List<Parameter> getConcreteConnections();

    public void addConnection(Parameter connection);

    public void removeConnection(Parameter connection);

    public List<String> getDependents();
    
    public List<String> getDependentsByID();
    
    public List<String> getDependees();
    
    public List<String> getDependeesByID();
    
    public List<Transformation> getTransformations();

    public boolean isEnabled();

    public void setEnabled(boolean enabled);

    public String getParameterType();
    
    public int getCardinality();

    public String[] getEnumerations();

    public Set<String> getEnumerationsSet();

    public boolean containsEnumerationsValue(String value);

    public List<Filetype> getFileTypes();
    
    public Filetype getSelectedFiletype();
    
    public void setSelectedFiletype(Filetype selection);

    public String getTransformationBase();

    /**
     * Values are held as a list of Variable objects; setValue takes one value and setValues a
     * whole list, while clearValues and addValue build the list up step by step.
     */
    public List<Variable> getValues();
    
    public void setValue(Variable value);
    
    public void setValues(List<Variable> values);

    public void clearValues();
    
    public void addValue(Variable value);

    /**
     * Returns an ExportedParameter, the type that stands in for this parameter under its own name
     * and order while forwarding everything else back to it.
     */
    public ExportedParameter export();

    public void setExportedParameter(ExportedParameter exportedParameter);

    public void setConnectedByParent(boolean connectedByParent);

    public boolean isConnectedByParent();

    public boolean isMetadata();

    public void setIsMetadata(boolean metadata);

    public boolean isListFile();

    public void setIsListFile(boolean listFile);

    public boolean isExported();

    public ExportedParameter getExport();

    public void removeExport();

    public Module getModule();

    public void setModule(Module module);

    public String getID();

    public void setID(String id);
    
    /**
     * Redeclares Comparable's method with the Parameter type, so every implementation has to
     * supply its own ordering.
     */
    public int compareTo(Parameter p);

    public String toString();
    
    public boolean isConcrete();
    
    public boolean isPredefinedParameter();
    
    /**
     * A comparison kept separate from equals, which the interface does not redeclare.
     */
    public boolean isSameAs(Parameter otherParameter);
    
    public boolean hasUnknownNumberOfArguments();
    
    public void setUnknownNumberOfArguments(boolean unknownNumberOfArguments);

    public boolean isConnected();
    
    public int getDepth();

    public void setDepth(int listDepth);
    
    public int getDegree();

    public void setDegree(int dimension);
}
