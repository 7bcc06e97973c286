package network.net.receiver;

import java.util.Map;

import network.net.DataObject;

/**
 * Handles one protocol command a peer sent: the parameters of the command are given by name.
 */
public abstract class Receiver {

    public abstract void receive(Map<String, DataObject> parameterMapping);

    /**
     * The text of a parameter; null when the command does not have it.
     */
    protected static String value(Map<String, DataObject> parameterMapping, String name) {
        DataObject d = parameterMapping.get(name);
        return d == null ? null : d.getValue();
    }

    protected static boolean booleanValue(Map<String, DataObject> parameterMapping, String name) {
        DataObject d = parameterMapping.get(name);
        return d != null && d.getBooleanValue();
    }
}
