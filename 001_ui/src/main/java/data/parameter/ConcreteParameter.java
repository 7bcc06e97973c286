/*
 * Holds the concrete settings of one workflow parameter: its command-line prefix options, required
 * and enabled flags, order, dependency keys, transformations, enumeration values, file types,
 * cardinality and values. Getters for the list fields return fresh copies, and the setters replace
 * contents in place after rejecting null. Several setters depend on each other: setRequired(true)
 * forces enabled, setEnabled is ignored while required, choosing the "Enumerated" type pins
 * cardinality to 1, and setCardinality trims the values list to fit. isConcrete returns true,
 * which is what ends the link-following loops in AbstractParameter.getConcreteConnections.
 */
package data.parameter;

import data.Filetype;
import data.MetadataElement;
import data.StringExtract;
import data.Transformation;
import data.Variable;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConcreteParameter extends AbstractParameter {

    // < Public Interface >
 
    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isInput() {
        return this.input;
    }

    public void setInput(boolean input) {
        this.input = input;
    }

    @Override
    public String getCLPrefix() {
        return this.CLPrefix;
    }

    public void setCLPrefix(String clPrefix) {
        this.CLPrefix = clPrefix;
    }

    @Override
    public boolean isCLPrefixSpaced() {
        return this.CLPrefixSpaced;
    }

    public void setCLPrefixSpaced(boolean CLPrefixSpaced) {
        this.CLPrefixSpaced = CLPrefixSpaced;
    }

    @Override
    public boolean isTransformedParameterIncluded() {
        return this.includeTransformedParameter;
    }

    public void setTransformedParameterIncluded(boolean includeTransformedParameter) {
        this.includeTransformedParameter = includeTransformedParameter;
    }

    @Override
    public boolean isUsingCLPrefixForAllArguments() {
        return this.CLPrefixAllArgs;
    }

    public void setCLPrefixForAllArguments(boolean usePrefixForAllArgs) {
        this.CLPrefixAllArgs = usePrefixForAllArgs;
    }

    @Override
    public boolean isRequired() {
        return this.required;
    }

    /**
     * Setting true also turns enabled on, while setting false leaves enabled unchanged. Because
     * setEnabled ignores calls while required, a required parameter stays enabled until
     * setRequired(false) is called first.
     */
    public void setRequired(boolean required) {
        this.required = required;
        if (required) {
            this.enabled = true;
        }
    }

    @Override
    public int getOrder() {
        return this.order;
    }

    /**
     * AbstractParameter.compareTo subtracts orders, so a lower order sorts first. The constructor
     * default is -1, and AbstractParameter.export sets an export's order to the ModuleGroup's
     * current parameter count.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public boolean isListFile() {
        return this.isListFile;
    }

    @Override
    public void setIsListFile(boolean b) {
        this.isListFile = b;
    }

    /**
     * Dependents are kept as strings in insertion order; duplicates are not filtered, so the same
     * key can be stored twice.
     */
    public void addDependent(String dependent) {
        if (dependent == null) {
            throw new NullPointerException();
        }

        this.dependents.add(dependent);
    }

    public void setDependents(List<String> depList) {
        if (depList == null) {
            throw new NullPointerException();
        }

        this.dependents.clear();
        this.dependents.addAll(depList);
    }

    /**
     * List.remove(Object) drops only the first matching entry, so a key added twice needs two
     * removals.
     */
    public void removeDependent(String dependent) {
        if (dependent == null) {
            throw new NullPointerException();
        }

        this.dependents.remove(dependent);
    }

    public void clearDependents() {
        this.dependents.clear();
    }

    public void addDependee(String dependee) {
        if (dependee == null) {
            throw new NullPointerException();
        }

        this.dependees.add(dependee);
    }

    public void setDependees(List<String> depList) {
        if (depList == null) {
            throw new NullPointerException();
        }

        this.dependees.clear();
        this.dependees.addAll(depList);
    }

    public void removeDependee(String dependee) {
        if (dependee == null) {
            throw new NullPointerException();
        }

        this.dependees.remove(dependee);
    }

    public void clearDependees() {
        this.dependees.clear();
    }

    @Override
    public List<String> getDependents() {
        List<String> tempDependents = new LinkedList<String>();
        for (String p : this.dependents) {
            tempDependents.add(p);
        }

        return tempDependents;
    }

    /**
     * Each stored key is looked up through the owning module's getParameter, and the found
     * parameter's ID is returned. Keys that don't resolve are logged and skipped, so the result
     * can be shorter than getDependents(). The module must be set first, or the lookup throws a
     * NullPointerException.
     */
    @Override
    public List<String> getDependentsByID() {
        List<String> tempDependents = new LinkedList<String>();
        for (String dep : this.dependents) {
            Parameter p = this.module.getParameter(dep);
            if (p != null) {
                tempDependents.add(p.getID());
            } else {
                Logger.getLogger("ConcreteParameter").log(Level.WARNING, "getDependentsByID found a dependency on a Parameter that isn't part of the module");
            }
        }

        return tempDependents;
    }

    @Override
    public List<String> getDependees() {
        List<String> tempDependees = new LinkedList<String>();
        for (String p : this.dependees) {
            tempDependees.add(p);
        }

        return tempDependees;
    }

    /**
     * Same resolution as getDependentsByID, but applied to the dependee keys.
     */
    @Override
    public List<String> getDependeesByID() {
        List<String> tempDependees = new LinkedList<String>();
        for (String dep : this.dependees) {
            Parameter p = this.module.getParameter(dep);
            if (p != null) {
                tempDependees.add(p.getID());
            } else {
                Logger.getLogger("ConcreteParameter").log(Level.WARNING, "getDependeesByID found a dependency on a Parameter that isn't part of the module");
            }
        }

        return tempDependees;
    }

    @Override
    public List<Transformation> getTransformations() {
        List<Transformation> tempTransforms = new LinkedList<Transformation>();
        for (Transformation t : this.transformations) {
            tempTransforms.add(t);
        }

        return tempTransforms;
    }

    /**
     * Note: this method replaces all existing transformations.
     */
    public void setTransformations(List<Transformation> trans) {
        if (trans == null) {
            throw new NullPointerException();
        }
        this.transformations.clear();
        this.transformations.addAll(trans);
    }

    /**
     * The list is re-sorted after every insert, using Transformation's natural ordering.
     * setTransformations does not sort, so a list given there keeps its given order until the next
     * add.
     */
    public void addTransformation(Transformation trans) {
        if (trans == null) {
            throw new NullPointerException();
        }
        this.transformations.add(trans);
        Collections.sort(this.transformations);
    }

    public void removeTransformation(Transformation trans) {
        if (trans == null) {
            throw new NullPointerException();
        }
        this.transformations.remove(trans);
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * A no-op while the parameter is required, so callers cannot disable a required parameter
     * through this method.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (!this.required) {
            this.enabled = enabled;
        }
    }

    @Override
    public String getParameterType() {
        return this.parameterType;
    }

    @Override
    public int getCardinality() {
        return this.cardinality;
    }

    public String getCardinalityBase() {
        return this.cardinalityBase;
    }

    /**
     * The type test is an exact, case-sensitive match on "Enumerated". Non-enumerated parameters
     * get null, and an enumerated one with no entries gets an empty array, so callers must handle
     * both. Otherwise the result is a copy in list order.
     */
    @Override
    public String[] getEnumerations() {
        if (this.parameterType.equals("Enumerated")) {
            if (this.enumerations == null || this.enumerations.size() == 0) {
                return new String[0];
            } else {
                String[] retVal = new String[this.enumerations.size()];

                int i = 0;
                for (String e : this.enumerations) {
                    retVal[i++] = e;
                }

                return retVal;
            }
        } else {
            return null;
        }
    }

    @Override
    public boolean containsEnumerationsValue(String value) {
        if (this.parameterType.equals("Enumerated")) {
            if (this.enumerations == null || this.enumerations.size() == 0) {
                return false;
            } else {
                return this.enumerations.contains(value);
            }
        } else {
            return false;
        }
    }

    /**
     * The LinkedHashSet keeps list order but collapses duplicates, so enumerations ["a","b","a"]
     * yield {a, b}. Non-enumerated types return null, as in getEnumerations.
     */
    @Override
    public Set<String> getEnumerationsSet() {
        if (this.parameterType.equals("Enumerated")) {
            if (this.enumerations == null || this.enumerations.size() == 0) {
                return new LinkedHashSet<String>();
            } else {
                Set<String> retVal = new LinkedHashSet<String>();

                for (String e : this.enumerations) {
                    retVal.add(e);
                }

                return retVal;
            }
        } else {
            return null;
        }
    }

    /**
     * Choosing "Enumerated" pins cardinality to 1, but the values are not trimmed here. Only
     * setCardinality calls updateValues.
     */
    public void setParameterType(String parameterType) {
        if (parameterType == null) {
            throw new NullPointerException();
        }

        this.parameterType = parameterType;

        if (parameterType.equals("Enumerated")) {
            this.cardinality = 1;
        }
    }

    /**
     * Values below -2 are rejected. Enumerated parameters always
     * get a cardinality of 1, and a cardinality of -2 clears the values.
     * The values list is then trimmed to fit the cardinality.
     */
    public void setCardinality(int card) {
        // Example: card -3 is logged and nothing changes. On a File parameter with four values,
        // card 2 sets cardinality 2, clears the base, and drops the last two values. Card -2
        // clears all values and keeps the base. Card -1 clears the base but trims nothing. On an
        // Enumerated parameter, any card of at least -2 becomes 1 and the values are cut to the
        // first one.
        if (card < -2) {
            logger.warning("An attempt was made to set a cardinality to " + card + ".\n" + "Cardinality values must be greater than or equal to -2.");
            return;
        }

        if (!this.parameterType.equals("Enumerated")) {
            this.cardinality = card;
        } else {
            this.cardinality = 1;
        }

        // cardinalityBase survives only with cardinality -2. To keep a base, call
        // setCardinality(-2) before setCardinalityBase, since any other cardinality set afterwards
        // wipes it.
        if (this.cardinality != -2) {
            this.cardinalityBase = "";
        }

        if (this.cardinality == -2) {
            this.values.clear();
        }

        updateValues();
    }

    /**
     * This method will reduce the number of elements in this.values
     * to match this.cardinality, if this.cardinality >= 0.
     *
     * If the current number of elements in this.values <= this.cardinality,
     * no action will be taken.
     */
    private void updateValues() {
        // Removes from the tail, so the earliest values are kept. Cardinality 0 empties the list,
        // and negative cardinalities (-1, -2) are never trimmed here.
        if (this.cardinality >= 0
                && this.values.size() > this.cardinality) {

            while (this.values.size() > this.cardinality) {
                this.values.remove(this.values.size() - 1);
            }
        }
    }

    /**
     * Null is stored as "", so getCardinalityBase never returns null given the constructor's ""
     * default.
     */
    public void setCardinalityBase(String base) {
        if (base == null) {
            this.cardinalityBase = "";
        } else {
            this.cardinalityBase = base;
        }
    }

    /**
     * A null or empty array leaves the enumerations empty rather than throwing.
     */
    public void setEnumerations(String[] enums) {
        this.enumerations.clear();

        if (enums != null && enums.length > 0) {
            this.enumerations.addAll(Arrays.asList(enums));
        }
    }

    /**
     * Entries are copied in the set's iteration order. A null set throws a NullPointerException
     * from the loop, after the existing entries have already been cleared.
     */
    public void setEnumerations(Set<String> enums) {
        this.enumerations.clear();

        for (String e : enums) {
            this.enumerations.add(e);
        }
    }

    /**
     * Out-of-range indexes are silently ignored, and nothing is added.
     */
    public void setEnumeration(int index, String enumeration) {
        if (index >= 0 && index < this.enumerations.size()) {
            this.enumerations.set(index, enumeration);
        }
    }

    /**
     * Only indexes 0..size-1 are accepted, so this cannot append at index size (or insert into an
     * empty list). Use addEnumeration(String) to append.
     */
    public void addEnumeration(int index, String enumeration) {
        if (index >= 0 && index < this.enumerations.size()) {
            this.enumerations.add(index, enumeration);
        }
    }

    public void addEnumeration(String enumeration) {
        this.enumerations.add(enumeration);
    }

    /**
     * There is no range check here; LinkedList.remove(int) throws IndexOutOfBoundsException for a
     * bad index.
     */
    public void removeEnumeration(int index) {
        this.enumerations.remove(index);
    }

    /**
     * Note: this method will create a new LinkedList
     * object every time it is called.
     */
    @Override
    public LinkedList<Filetype> getFileTypes() {
        LinkedList<Filetype> tempFiletypes = new LinkedList<Filetype>();
        tempFiletypes.addAll(this.fileTypes);
        return tempFiletypes;
    }

    @Override
    public Filetype getSelectedFiletype() {
        return this.selectedFileType;
    }

    /**
     * The selection is not checked against getFileTypes(), and null simply clears it.
     */
    @Override
    public void setSelectedFiletype(Filetype selection) {
        if (selection == null) {
            this.selectedFileType = null;
            return;
        }

        this.selectedFileType = selection;
    }

    /**
     * Replaces the whole list, including the Filetype.FILE entry the constructor adds by default.
     */
    public void setFileTypes(List<Filetype> newFiletypes) {
        if (newFiletypes == null) {
            throw new NullPointerException();
        }

        this.fileTypes.clear();
        this.fileTypes.addAll(newFiletypes);
    }

    @Override
    public String getTransformationBase() {
        return this.transformationBase;
    }

    public void setTransformationBase(String base) {
        if (base == null) {
            throw new NullPointerException();
        }

        this.transformationBase = base;
    }

    /**
     * Note: this method creates a temporary list
     * of value objects, and results in a new object
     * being created every time this method is called.
     */
    @Override
    public List<Variable> getValues() {
        LinkedList<Variable> tempValues = new LinkedList<Variable>();
        for (Variable v: this.values) {
            tempValues.add(v);
        }
        
        return tempValues;
    }

    /**
     * Replaces all values with the single given one, or with none when given null. This differs
     * from addValue, which rejects null.
     */
    @Override
    public void setValue(Variable value) {
        this.values.clear();
        if (value != null) {
            this.values.add(value);
        }
    }

    @Override
    public void clearValues() {
        this.values.clear();
    }

    /**
     * No cardinality trimming is applied here, so the values list can exceed the cardinality until
     * setCardinality runs again.
     */
    @Override
    public void setValues(List<Variable> values) {
        if (values == null) {
            throw new NullPointerException();
        }
        this.values.clear();
        this.values.addAll(values);       
    }

    @Override
    public void addValue(Variable value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.values.add(value);
    }

    public List<MetadataElement> getMetadataElements() {
        List<MetadataElement> list = new LinkedList<MetadataElement>();
        list.addAll(this.metadataElements);
        return list;
    }

    public void setMetadataElements(List<MetadataElement> list) {
        if (list == null) {
            throw new NullPointerException();
        }
        this.metadataElements.clear();
        this.metadataElements.addAll(list);
    }

    public void addMetadataElement(MetadataElement me) {
        if (me == null) {
            throw new NullPointerException();
        }
        this.metadataElements.add(me);
    }

    public void removeMetadataElement(MetadataElement me) {
        if (me == null) {
            throw new NullPointerException();
        }
        this.metadataElements.remove(me);
    }

    public boolean isHideData() {
        return isHideData;
    }

    public void setHideData(boolean isHideData) {
        this.isHideData = isHideData;
    }

    public StringExtract getStringExtract() {
        return stringExtract;
    }

    public void setStringExtract(StringExtract stringExtract) {
        this.stringExtract = stringExtract;
    }

    /**
     * Returns the bare name, which is "" by default, so list displays show the name rather than
     * any other detail.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Only raw values are printed; the interpreted values used by isSameAs are not shown.
     */
    public String toDetailedString() {
        String output = "Concrete Parameter:\n"
                + "\tName: " + this.getName() + '\n'
                + "\tid: " + this.getID() + '\n'
                + "\tInput? " + this.isInput() + '\n'
                + "\tRequired? " + this.isRequired() + '\n'
                + "\tEnabled? " + this.isEnabled() + '\n'
                + "\tOrder: " + this.getOrder() + '\n'
                + "\tPrefix: " + this.getCLPrefix() + '\n'
                + "\tType: " + this.getParameterType() + '\n'
                + "\tCardinality: " + this.getCardinality() + '\n'
                + "\tValues:\n";
        List<Variable> allValues = this.getValues();
        for (Variable v: allValues) {
            output += "\t\tRaw: " + v.getRawValue() + '\n';
        }
        return output;
    }

    /**
     * Always true, so the loops in AbstractParameter that follow ExportedParameter links stop at
     * this object.
     */
    @Override
    public boolean isConcrete() {
        return true;
    }
    // </ Public Interface >
    
    // < Private data members >
    private String name;
    private String CLPrefix;
    private boolean CLPrefixSpaced;
    private boolean CLPrefixAllArgs;
    private boolean includeTransformedParameter;
    private boolean required;
    private boolean input;
    /**
     * Initialised at its declaration rather than in the constructor, so it is ready before the
     * constructor body runs.
     */
    private List<Variable> values =
            new LinkedList<Variable>();
    private int order;
    private List<String> dependents;
    private List<String> dependees;
    private List<Transformation> transformations;
    private List<MetadataElement> metadataElements;
    private boolean enabled;
    private String parameterType;
    private LinkedList<Filetype> fileTypes;
    private Filetype selectedFileType;
    private int cardinality;
    private String cardinalityBase;
    /**
     * Declared as a LinkedList so that the index-based set, add and remove operations above are
     * available.
     */
    private LinkedList<String> enumerations;
    private String transformationBase;
    private boolean isListFile;
    private boolean isHideData;
    private StringExtract stringExtract;
    
    // </ Private data members >

    
    // < Constructor/initializer > 
    public ConcreteParameter() {
        // Defaults describe a single-file input: type "File" with cardinality 1, file types
        // [FILE], not required, not enabled, and prefix spaced. selectedFileType and stringExtract
        // stay null, and hide-data is false, so getters may return null for the first two.
        super();
        this.name = "";
        this.CLPrefix = "";
        this.CLPrefixSpaced = true;
        this.required = false;
        this.input = true;
        this.order = -1;
        this.dependents = new LinkedList<String>();
        this.dependees = new LinkedList<String>();
        this.transformations = new LinkedList<Transformation>();
        this.includeTransformedParameter = false;
        this.metadataElements = new LinkedList<MetadataElement>();
        this.enabled = false;
        // setCardinality reads parameterType, so this must be non-null before any cardinality
        // change; setParameterType rejects null to keep it so.
        this.parameterType = "File";
        this.cardinality = 1;
        this.cardinalityBase = "";
        this.fileTypes = new LinkedList<Filetype>();
        this.fileTypes.add(Filetype.FILE);
        this.transformationBase = "";
        this.enumerations = new LinkedList<String>();
        this.isListFile = false;
    }
    // </ Constructor/initializer >

    // < Static data members >
    private static Logger logger =
            Logger.getLogger(ConcreteParameter.class.getName());
    // </ Static data members >

}
