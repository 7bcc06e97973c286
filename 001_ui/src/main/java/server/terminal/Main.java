/*
 * Sets the interface system property to the CLI value before creating the terminal manager, then
 * runs it.
 */
package server.terminal;

import pipeline.Constants;

public class Main {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        System.setProperty("pipeline.interface", Constants.cli);
        ServerTerminalManager st = new ServerTerminalManager();
        st.run();
    }
}
