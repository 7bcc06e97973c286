// Stand-in for the flow Module class of the outside Debabeler translation library.
package edu.ucla.loni.flow;

/**
 * One stage of the engine's work (identification, grouping, translation), named for the listener.
 */
public class Module {

    private String _name;

    public Module(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
