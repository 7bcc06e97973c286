package data;

import data.module.ModuleGroup;

import java.util.Comparator;

/** Class to represent a variable. It has a name, a value, and a description. */
public class Variable implements Comparable<Variable> {

    public Variable(ModuleGroup moduleGroup) {
        this.moduleGroup = moduleGroup;
        // Integer.MAX_VALUE makes variables without an explicit order sort last under ORDER_SORT.
        order = Integer.MAX_VALUE;
        // Strings start empty, not null, because equals, contains and compareTo call methods on
        // them.
        name = "";
        value = "";
        description = "";
        metadata = "";
        localMetadata = "";
        isRequired = false;
        isSecret = false;
    }

    /**
     * For this variable's value, resolve any variable references (variables markup as {xxxx} where xxx will be the name
     * of a variable within this module's scope.)
     */
    public String getInterpretedValue() {
        // Text without "{" is returned unchanged, skipping the scan.
        if (!value.contains("{")) {
            return value;
        }
        return resolveVariableReferences(moduleGroup, value);
    }

    /** Static function to get the value of variable references in the string originalValue. */
    public static String resolveVariableReferences(ModuleGroup moduleGroup, String originalValue) {
        // Find any references to variables in the format:  {xxxxx} where
        // xxxxx will be the name of a variable in this module's scope.

        // Walk through the value string to generate the interpretedValue string. 
        String interpretedValue = "";
        // Worked example: "a{x}b" becomes "a" + moduleGroup.getVariableValue("x") + "b". With a
        // null moduleGroup the reference is dropped, giving "ab".
        int length = originalValue.length();
        int currIndex = 0;
        while (currIndex < length) {
            // Scan for open bracket
            int bracketIndex = originalValue.indexOf("{", currIndex);
            if (bracketIndex == -1) { // no more open brackets.
                interpretedValue = interpretedValue + originalValue.substring(currIndex, length);
                // Break out of while loop
                break;
            } // found a bracket index
            else {
                // Add what string we found up to the bracket to interpretedValue
                interpretedValue = interpretedValue + originalValue.substring(currIndex, bracketIndex);
                // Start looking from here for the closing bracket
                currIndex = bracketIndex + 1;
                // The search finds the first "}" after the "{", so nested braces are not matched
                // in pairs.
                bracketIndex = originalValue.indexOf("}", bracketIndex);
                // An unclosed "{" ends the result at the text before it, and everything after it
                // is discarded.
                if (bracketIndex == -1) {
                    // incorrect format. No closing tag for opening tag. Break out of loop.
                    return interpretedValue;
                }
            }
            // We've found a variable name tag. See if we can match it up with a defined
            // variable.
            String lookupVar = originalValue.substring(currIndex, bracketIndex);
            // special variable handling. Change username variable to $username and change tempdir to $tempdir
            if (lookupVar.equals("username") || lookupVar.equals("tempdir")) {
                // the char before the {, if there is one
                if (currIndex >= 2 && originalValue.charAt(currIndex - 2) == '$') {
                    // remove the $ from the end of the interpreted string
                    if (bracketIndex == 1) {
                        interpretedValue = "";
                    }
                    else {
                        interpretedValue = interpretedValue.substring(0, interpretedValue.length() - 1);
                    }
                    lookupVar = "$" + lookupVar;
                }
            }
            if (moduleGroup != null) {
                interpretedValue = interpretedValue + moduleGroup.getVariableValue(lookupVar);
            }
            // Advance currIndex to point beyond where we've just dealt with.
            currIndex = bracketIndex + 1;
        }
        return interpretedValue;
    }

    public ModuleGroup getModuleGroup() {
        return moduleGroup;
    }

    public String getName() {
        return name;
    }

    public String getRawValue() {
        return this.value;
    }

    public void setModuleGroup(ModuleGroup moduleGroup) {
        this.moduleGroup = moduleGroup;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * With local true, the same text is stored as both metadata and local metadata.
     */
    public void setMetadata(String metadata, boolean local) {
        this.metadata = metadata;
        if (local) {
            setLocalMetadata(metadata);
        }
    }
    
    public void setOrder(int order) {
        this.order = order;
    }

    public String getMetadata() {
        return this.metadata;
    }
    
    public void setLocalMetadata(String metadata) {
        this.localMetadata = metadata;
    }

    public String getLocalMetadata(){
        return this.localMetadata;
    }
    
    /**
     * References in metadata resolve the same way as in the value, against this variable's module
     * group.
     */
    public String getInterpretedMetadata() {
        if (!metadata.contains("{")) {
            return metadata;
        }
        return resolveVariableReferences(moduleGroup, metadata);
    }

    public boolean isRequired() {
        return this.isRequired;
    }

    public void setRequired(boolean required) {
        this.isRequired = required;
    }

    public boolean isSecret() {
        return this.isSecret;
    }

    public void setSecret(boolean secret) {
        this.isSecret = secret;
    }

    public void setDescription(String des) {
        this.description = des;
    }

    public String getDescription() {
        return this.description;
    }

    public int getOrder() {
        return this.order;
    }

    public String toString() {
        return name;
    }

    public boolean equals(Object obj) {
        if (! (obj instanceof Variable)) return false;
        Variable var = (Variable)obj;
        // Compares metadata, local metadata, name, module group and raw value; description, order
        // and the required and secret flags are ignored.
        boolean result = var.getMetadata().equals(getMetadata());
        if (result) result = var.getLocalMetadata().equals(getLocalMetadata());
        if (result) result = var.getName().equals(getName());
        // Where exactly one side has a null module group, the variables are unequal.
        if ((var.getModuleGroup() == null) && (getModuleGroup() != null)) result = false;
        if ((var.getModuleGroup() != null) && (getModuleGroup() == null)) result = false;
        if (result && (var.getModuleGroup() != null)) result = var.getModuleGroup().equals(getModuleGroup());
        if (result) result = var.getRawValue().equals(getRawValue());
        return result;
    }

    private ModuleGroup moduleGroup;
    private String value;
    private String metadata;
    private String localMetadata;
    private String name;
    private boolean isRequired;
    private boolean isSecret;
    private String description;
    private int order;
    /**
     * Sorts by order in ascending order, unlike compareTo, which sorts by raw value.
     */
    public static Comparator<Variable> ORDER_SORT = new Comparator<Variable>() {

        public int compare(Variable aThis, Variable aThat) {
            //ascending order
            Integer thisOrder = aThis.getOrder();
            Integer thatOrder = aThat.getOrder();
            return thisOrder.compareTo(thatOrder);
        }
    };
    /**
     * Natural ordering is the lexicographic order of the raw, unresolved values.
     */
    public int compareTo(Variable varThat) {
        return this.value.compareTo(varThat.value);
    }

    /**
     * The order is not copied, so the clone starts at Integer.MAX_VALUE. The module group is
     * shared, not copied.
     */
    public Variable clone() {
        Variable clone = new Variable(moduleGroup);
        clone.setValue(value);
        clone.setMetadata(metadata, false);
        clone.setLocalMetadata(localMetadata);
        clone.setName(name);
        clone.setRequired(isRequired);
        clone.setSecret(isSecret);
        clone.setDescription(description);
        return clone;
    }
}
