/*
 * Presents another Parameter under its own name, display order and optional description. Every
 * other attribute, and every read or write of values, is forwarded to the linked parameter.
 * Values, enabled state, selected filetype and list-file flag therefore live on the linked
 * parameter, so changing them through the export changes the linked parameter too.
 * setLinkedParameter must run before any forwarding call, because the link starts null and those
 * methods dereference it.
 */
package data.parameter;

import data.Filetype;
import data.Transformation;
import data.Variable;

import java.util.List;
import java.util.Set;

public class ExportedParameter extends AbstractParameter
{
    /**
     * May itself be another ExportedParameter, which is what lets getLinkedParameterResursive walk
     * a chain of exports.
     */
    private Parameter linkedParameter = null;
    /**
     * An empty name means none has been chosen yet; setLinkedParameter relies on that to decide
     * whether to copy the linked name.
     */
    private String name = "";
    /**
     * Stays -1 until setOrder is called; order is one of the few attributes kept here rather than
     * taken from the linked parameter.
     */
    private int order = -1;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Can differ from getName once setName has given the export its own name.
     */
    public String getLinkedName() {
        return linkedParameter.getName();
    }

    @Override
    public String getDescription() {
        // A null or empty local description falls back to the linked one, so the export overrides
        // the text only when given non-empty text; e.g. description "" with linked text "Input
        // image" returns "Input image".
        if (this.description == null || this.description.equals("")) {
            return linkedParameter.getDescription();
        } else {
            return description;
        }
    }

    public String getLinkedDescription() {
        return linkedParameter.getDescription();
    }

    @Override
    public boolean isInput() {
        return linkedParameter.isInput();
    }

    @Override
    public String getCLPrefix() {
        return linkedParameter.getCLPrefix();
    }

    @Override
    public boolean isCLPrefixSpaced() {
        return linkedParameter.isCLPrefixSpaced();
    }
    
    @Override
    public boolean isTransformedParameterIncluded() {
        return linkedParameter.isTransformedParameterIncluded();
    }

    @Override
    public boolean isUsingCLPrefixForAllArguments() {
        return linkedParameter.isUsingCLPrefixForAllArguments();
    }

    @Override
    public boolean isRequired() {
        return linkedParameter.isRequired();
    }

    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public List<String> getDependents() {
        return linkedParameter.getDependents();
    }

    @Override
    public List<String> getDependentsByID() {
        return linkedParameter.getDependentsByID();
    }

    @Override
    public List<String> getDependees() {
        return linkedParameter.getDependees();
    }

    @Override
    public List<String> getDependeesByID() {
        return linkedParameter.getDependeesByID();
    }

    @Override
    public List<Transformation> getTransformations() {
        return linkedParameter.getTransformations();
    }

    @Override
    public boolean isEnabled() {
        return linkedParameter.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        linkedParameter.setEnabled(enabled);
    }

    @Override
    public String getParameterType() {
        return linkedParameter.getParameterType();
    }
    
    @Override
    public int getCardinality() {
        return linkedParameter.getCardinality();
    }

    @Override
    public String[] getEnumerations() {
        return linkedParameter.getEnumerations();
    }

    @Override
    public Set<String> getEnumerationsSet() {
        return linkedParameter.getEnumerationsSet();
    }

    @Override
    public boolean containsEnumerationsValue(String value) {
        return linkedParameter.containsEnumerationsValue(value);
    }

    @Override
    public List<Filetype> getFileTypes() {
        return linkedParameter.getFileTypes();
    }
    
    @Override
    public Filetype getSelectedFiletype() {
        return linkedParameter.getSelectedFiletype();
    }

    @Override
    public void setSelectedFiletype(Filetype selection) {
        linkedParameter.setSelectedFiletype(selection);
    }
    
    @Override
    public boolean isListFile() {
        return linkedParameter.isListFile();
    }

    @Override
    public void setIsListFile(boolean listFile) {
        linkedParameter.setIsListFile(listFile);
    }
    
    @Override
    public String getTransformationBase() {
        return linkedParameter.getTransformationBase();
    }
    
    @Override
    public List<Variable> getValues() {
        return linkedParameter.getValues();
    }
    
    @Override
    public void setValue(Variable value) {
        linkedParameter.setValue(value);
    }
    
    @Override
    public void clearValues() {
        linkedParameter.clearValues();
    }

    @Override
    public void setValues(List<Variable> values) {
        linkedParameter.setValues(values);
    }
    
    @Override
    public void addValue(Variable value) {
        linkedParameter.addValue(value);
    }
    
    public Parameter getLinkedParameter() {
        return linkedParameter;
    }

    /**
     * Recurses once per export level; an export of an export of concrete parameter C returns C
     * after two calls. Any link that is not a ConcreteParameter is cast to ExportedParameter.
     */
    public Parameter getLinkedParameterResursive() {
        if (linkedParameter instanceof ConcreteParameter) {
            return linkedParameter;
        } else {
            return ((ExportedParameter)linkedParameter).getLinkedParameterResursive();
        }
    }
    
    public void setLinkedParameter(Parameter linkedParam) {
        this.linkedParameter = linkedParam;
        // Fills only a blank name, so a name set with setName before linking survives; e.g.
        // linking a parameter named "threshold" to an export whose name is "" sets the name to
        // "threshold". Relinking never replaces a name already present.
        if (name.length() == 0 && linkedParameter != null) {
            this.name = linkedParameter.getName();
        }
    }
    
    @Override
    public String toString() {
        // Mixes the export's own name and order with forwarded attributes, and lists the linked
        // parameter's values one raw value per line.
        String output = "Exported Parameter:\n";
        output += "\tName: " + getName() + '\n';
        output += "\tID: " + getID() + '\n';
        output += "\tInput? " + isInput() + '\n';
        output += "\tRequired? " + isRequired() + '\n';
        output += "\tEnabled? " + isEnabled() + '\n';
        output += "\tOrder: " + getOrder() + '\n';
        output += "\tPrefix: " + getCLPrefix() + '\n';
        output += "\tType: " + getParameterType() + '\n';
        output += "\tValues:\n";
        List<Variable> allValues = getValues();
        for (Variable v : allValues) {
            output += "\t\tRaw: " + v.getRawValue() + '\n';
        }
        return output;
    }
    
    @Override
    public boolean isConcrete() {
        // Exports always answer false here.
        return false;
    }
}
