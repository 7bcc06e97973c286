package data.module;

import data.parameter.Parameter;

import java.util.LinkedList;
import java.util.List;

/**
 * A converter put on a connection whose two ends take different file formats. It runs like any
 * other program; its first input takes the file of the upstream module and its first output
 * gives the converted file to the downstream module. Any other parameters are the user's.
 */
public class SmartlineModule extends ConcreteModule {

    public SmartlineModule(ModuleGroup parentModule) {
        super(parentModule);
    }

    /**
     * The input that takes the file to convert (the input of lowest order); null when none.
     */
    public Parameter getInputParameter() {
        List<Parameter> inputs = getInputs();
        return inputs.isEmpty() ? null : inputs.get(0);
    }

    /**
     * The output that gives the converted file (the output of lowest order); null when none.
     */
    public Parameter getOutputParameter() {
        List<Parameter> outputs = getOutputs();
        return outputs.isEmpty() ? null : outputs.get(0);
    }

    /**
     * Every parameter but the converted input and output.
     */
    public List<Parameter> getUserDefinedParameters() {
        List<Parameter> list = new LinkedList<Parameter>();
        Parameter in = getInputParameter();
        Parameter out = getOutputParameter();
        for (Parameter p : getParameters()) {
            if (p != in && p != out) {
                list.add(p);
            }
        }
        return list;
    }
}
