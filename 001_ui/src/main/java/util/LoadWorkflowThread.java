/*
 * Loads a workflow on its own thread from a file, an XML string or a URL, each given by one of the
 * constructors. Files and URLs ending in ".rdf" load as a map of path to group; other inputs load
 * as one group, falling back to the RDF loader when that returns null. Each group that loads gets
 * its metadata parameters rebuilt and is handed to the Swing event thread for display. Each null
 * group shows an error dialog and a warning.
 */
package util;

import data.loaders.Loader;
import data.module.ModuleGroup;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ui.gui.PipelineFrame;
import ui.gui.runnables.DisplayWorkflowRunnable;

public class LoadWorkflowThread extends Thread {

    /**
     * Each constructor sets just one of these three sources; run checks filename first, then xml,
     * then url.
     */
    private File filename;
    private String xml;
    private URL url;

    public LoadWorkflowThread(File inWorkflow) {
        filename = inWorkflow;
        setName("LoadWorkflow." + filename.getName());
    }

    public LoadWorkflowThread(String xml) {
        this.xml = xml;
        setName("LoadWorkflow.fromXML");
    }

    public LoadWorkflowThread(java.net.URL url) {
        this.url = url;
        setName("LoadWorkflow.fromURL");
    }

    @Override
    public void run() {
        // <pathname, ModuleGroup>
        Map<String, ModuleGroup> mapModuleGroups = new HashMap<String, ModuleGroup>();
        if (filename != null) {
            // The extension test ignores case, so "Flow.RDF" also takes the RDF path.
            if (filename.getName().toLowerCase().endsWith(".rdf")) {
                mapModuleGroups = Loader.loadWorkflowRDF(filename);
            } else {
                ModuleGroup mg = Loader.loadWorkflow(filename);
                if (mg == null) {
                    mapModuleGroups = Loader.loadWorkflowRDF(filename);
                } else {
                    mapModuleGroups.put(filename.getPath(), mg);
                }
                // Only file loads strip these variables; the XML and URL paths skip both calls.
                ModuleUtils.removeUsernameVariable(mg);
                ModuleUtils.removeTempdirVariable(mg);
            }
        } else if (xml != null) {
            // The XML source has no path, so its group is keyed under "Untitled"; a null result
            // still reaches the loop below and shows the error dialog.
            mapModuleGroups.put("Untitled", Loader.loadWorkflow(xml));
        } else if (url != null) {
            if (url.getFile().toLowerCase().endsWith(".rdf")) {
                mapModuleGroups = Loader.loadWorkflowRDFFromURI(url.toString());
            } else {
                ModuleGroup mg = Loader.loadWorkflowFromURI(url.toString());
                if (mg == null) {
                    mapModuleGroups = Loader.loadWorkflowRDFFromURI(url.toString());
                } else {
                    mapModuleGroups.put(url.toString(), mg);
                }
            }
        }//if else if
        // An empty map, such as when no source was set, shows nothing at all.
        for (String path : mapModuleGroups.keySet()) {
            ModuleGroup mg = mapModuleGroups.get(path);
            if (mg == null) {
                JOptionPane.showMessageDialog(PipelineFrame.getPipelineFrame(),
                        "There was a problem opening up the workflow.\n"
                        + "The workflow may have been made in a later version\n"
                        + "of the Pipeline, or the file may be corrupt.\n\n"
                        + "Try opening the workflow with the latest version\n"
                        + "of the Pipeline from:\nhttp://downloads.example",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                logger.warning("Attempted to load a workflow, but ModuleUtils returned null");
            } else {
                mg.recreateMetadataParameters();
                DisplayWorkflowRunnable dwr = new DisplayWorkflowRunnable(path, mg);
                // Display is posted to the Swing event thread, so this thread may finish before
                // the workflow appears.
                SwingUtilities.invokeLater(dwr);
            }
        }//for
    }//run

    private static final Logger logger = Logger.getLogger(LoadWorkflowThread.class.getName());
}//LoadWorkflowThread
