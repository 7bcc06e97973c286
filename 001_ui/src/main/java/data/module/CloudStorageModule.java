package data.module;

import data.Variable;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import java.util.LinkedList;
import java.util.List;

/**
 * A data source or sink in a cloud store: a source downloads the listed cloud paths for the
 * modules after it, a sink uploads what reaches it to the listed cloud path.
 */
public class CloudStorageModule extends ConcreteModule {

    public CloudStorageModule(ModuleGroup parentModule) {
        super(parentModule);
        this.source = true;
        this.vendor = "";
        this.values = new LinkedList<Variable>();
    }

    @Override
    public byte getType() {
        return TYPE_DATA;
    }

    public boolean isSource() {
        return source;
    }

    public void setSource(boolean source) {
        this.source = source;
    }

    /**
     * The cloud store (one of cloud.CloudStorage.Vendor's names).
     */
    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor == null ? "" : vendor;
    }

    /**
     * The cloud paths read (source) or written (sink).
     */
    public List<Variable> getValues() {
        return new LinkedList<Variable>(values);
    }

    public void setValues(List<Variable> values) {
        this.values.clear();
        this.values.addAll(values);
    }

    /**
     * Gives a new module its parameter: a source an output "Output" (one file per instance, an
     * instance per value), a sink an input "Input" of unbounded cardinality; both File, required.
     */
    public void addParameters() {
        ConcreteParameter p = new ConcreteParameter();
        p.setName(source ? "Output" : "Input");
        p.setInput(!source);
        p.setParameterType(Parameter.TYPE_FILE);
        p.setCardinality(source ? 1 : -1);
        p.setRequired(true);
        p.setOrder(0);
        addParameter(p);
    }

    private boolean source;
    private String vendor;
    private List<Variable> values;
}
