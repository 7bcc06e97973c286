package data.module;

/**
 * A module that passes its inputs on to one set of outputs or another depending on conditions
 * written in its source code (see programming.Parser).
 */
public class ConditionalModule extends Module {

    public ConditionalModule(ModuleGroup parentModule) {
        super(parentModule);
        this.sourceCode = "";
    }

    @Override
    public byte getType() {
        return TYPE_CONDITIONAL;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode == null ? "" : sourceCode;
    }

    @Override
    public boolean isSameAs(Module m) {
        return super.isSameAs(m) && ((ConditionalModule) m).getSourceCode().equals(sourceCode);
    }

    private String sourceCode;
}
