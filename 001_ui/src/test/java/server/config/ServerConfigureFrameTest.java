/*
 * Writes a small server preferences file into a temporary folder, opens the configure frame on it
 * on the Swing event thread, finds the port field by its component name, changes it and presses
 * Save, then reads the file back from disk. The pipeline.interface system property and the
 * preferences singleton are process-wide state, so the test sets both before building the frame.
 * tearDown disposes the frame, drops the singleton and restores the property so later tests in the
 * same JVM start from the prior setting.
 */
package server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import data.PreferencesConstants;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pipeline.Constants;
import pipeline.Preferences;

/**
 * The configurer loads a server preferences file; a value changed on its General page is saved
 * to that file and read back.
 */
public class ServerConfigureFrameTest {

    static {
        // The configurer records the last file saved in the user's data; keep it out of the real
        // home (each test class runs in a JVM of its own, so Constants reads this home).
        try {
            System.setProperty("user.home", Files.createTempDirectory("configurer-home").toString());
        } catch (java.io.IOException e) {
            // A static initialiser cannot throw the checked IOException, so it is wrapped; the
            // class then fails to load and each of its tests errors instead of running against the
            // real home.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServerConfigureFrame frame;
    /**
     * Holds the pipeline.interface value from before the test, or null when it was unset, so
     * tearDown knows whether to restore it or clear it.
     */
    private String savedInterface;

    /**
     * Depth-first search by component name: returns the first match in child order, or null when
     * no descendant carries that name.
     */
    private static Component find(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName()))
                return child;
            if (child instanceof Container) {
                Component found = find((Container) child, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * The same depth-first walk, but matching buttons by their visible text; if two buttons share
     * a label, the first one found wins.
     */
    private static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
                return (AbstractButton) child;
            if (child instanceof Container) {
                AbstractButton found = button((Container) child, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void changedValueIsSavedAndReadBack() throws Exception {
        final File prefs = tmp.newFile("server-preferences.xml");
        Files.write(prefs.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<preferences>"
                + "<ServerPort>8020</ServerPort><Hostname>pipeline.local</Hostname><TempFileLocation>/tmp/t</TempFileLocation>"
                + "<SecureTempFileLocation>/tmp/s</SecureTempFileLocation></preferences>\n")
                .getBytes(StandardCharsets.UTF_8));

        savedInterface = System.getProperty("pipeline.interface");
        // The interface is switched first and the singleton dropped after, so a later preferences
        // lookup cannot return an instance made under the previous setting.
        System.setProperty("pipeline.interface", Constants.serverConfig);
        Preferences.destroySingleton();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                frame = new ServerConfigureFrame(prefs.getPath());
            }
        });

        // The field is found under the preference key used as its component name. If it is
        // missing, find returns null and the cast passes, so assertNotNull is what fails.
        final JTextField port = (JTextField) find(frame.getContentPane(), PreferencesConstants.KEY_ServerPort);
        assertNotNull(port);
        assertEquals("8020", port.getText());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // Editing the text and clicking happen in one event-thread task, so the Save
                // handler reads the new text.
                port.setText("8123");
                button(frame.getContentPane(), "Save").doClick();
            }
        });

        // Dropping the singleton again makes the read-back come from the file just written rather
        // than from the instance the frame held.
        Preferences.destroySingleton();
        Preferences readBack = Preferences.getPreferencesFromFile(prefs.getPath());
        assertEquals("8123", readBack.getPref(PreferencesConstants.KEY_ServerPort));
        assertEquals("pipeline.local", readBack.getPref(PreferencesConstants.KEY_Hostname));
        // both temp locations of the server's file are kept
        assertEquals("/tmp/s", readBack.getPref(PreferencesConstants.KEY_SecureTempFileLocation));
        assertEquals("/tmp/t", readBack.getAllPreferences().get(PreferencesConstants.KEY_TempFileLocation));
    }

    @After
    public void tearDown() throws Exception {
        // The frame is null when construction threw, so there is nothing to dispose.
        if (frame != null) {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    frame.dispose();
                }
            });
        }
        Preferences.destroySingleton();
        if (savedInterface != null)
            System.setProperty("pipeline.interface", savedInterface);
        else
            System.clearProperty("pipeline.interface");
    }
}
