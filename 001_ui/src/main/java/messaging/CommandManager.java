package messaging;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import execution.ExecutionManager;

import logging.LoggingManager;

import network.NetworkManager;
import network.net.CipherSuiteSetup;

import pipeline.Constants;


/**
 * Starts a program: makes the manager that the pipeline.interface property names, together with
 * the companion managers (network, execution, logging), joins them all to each other and runs
 * them. The named manager runs on the calling thread, the companions on threads of their own.
 */
public class CommandManager {

    private static final Logger logger = Logger.getLogger(CommandManager.class.getName());

    private final String[] args;
    private final String interfaceName;
    private final List<AbstractManager> managers = new LinkedList<AbstractManager>();
    private volatile AbstractManager mainManager;

    public CommandManager(String[] args) {
        this.args = args == null ? new String[0] : args;
        // Constants sets the server as the interface when the property is unset.
        Constants.isServer();
        this.interfaceName = System.getProperty("pipeline.interface", Constants.server);
        // The sockets ask for an anonymous TLS suite; allow it before any socket is made.
        CipherSuiteSetup.enableSocketCipherSuites();
    }

    /**
     * Makes and joins the managers, starts the companions and runs the named manager until its
     * message loop ends.
     */
    public void run() {
        Class<?> interfaceClass;
        try {
            interfaceClass = Class.forName(interfaceName);
        } catch (ClassNotFoundException ex) {
            logger.log(Level.SEVERE, "Unknown pipeline.interface " + interfaceName, ex);
            System.err.println("Unknown pipeline.interface " + interfaceName);
            return;
        }

        if (!AbstractManager.class.isAssignableFrom(interfaceClass)) {
            // A program that is not a manager (the server terminal, the configurer) starts itself.
            runMain(interfaceClass);
            return;
        }

        LoggingManager loggingManager = LoggingManager.getLoggingManager();
        mainManager = createManager(interfaceClass);
        if (mainManager == null) {
            return;
        }
        managers.add(mainManager);
        managers.add(new NetworkManager());
        managers.add(ExecutionManager.getExecutionManager());
        managers.add(loggingManager);

        for (AbstractManager a : managers) {
            for (AbstractManager b : managers) {
                a.addSubscriber(b);
            }
        }

        for (AbstractManager companion : managers) {
            if (companion != mainManager) {
                Thread t = new Thread(companion, companion.getName());
                t.setDaemon(true);
                t.start();
            }
        }
        mainManager.run();
    }

    private AbstractManager createManager(Class<?> managerClass) {
        try {
            try {
                Constructor<?> c = managerClass.getConstructor(String[].class);
                return (AbstractManager) c.newInstance((Object) args);
            } catch (NoSuchMethodException ex) {
                return (AbstractManager) managerClass.getConstructor().newInstance();
            }
        } catch (InvocationTargetException ex) {
            logger.log(Level.SEVERE, "Unable to start " + managerClass.getName(), ex.getCause());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to start " + managerClass.getName(), ex);
        }
        return null;
    }

    private void runMain(Class<?> programClass) {
        try {
            Method main = programClass.getMethod("main", String[].class);
            main.invoke(null, (Object) args);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to start " + programClass.getName(), ex);
        }
    }

    /**
     * The manager that pipeline.interface names; null until run has made it.
     */
    public AbstractManager getMainManager() {
        return mainManager;
    }
}
