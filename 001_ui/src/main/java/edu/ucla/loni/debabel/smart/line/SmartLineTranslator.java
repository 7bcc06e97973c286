/*
 * Drives a DebabelerEngine over a set of input files and turns its listener callbacks into one
 * SmartResponse. The constructor registers the inputs, recursing into directories. translate
 * passes the output directory, software and format to the engine, runs identification and
 * grouping, then translation, and returns whatever the callbacks last stored in the shared
 * _response. Callbacks that detect an end condition stop the engine and record a response. Failure
 * callbacks funnel into sourceNotIdentified.
 */
package edu.ucla.loni.debabel.smart.line;

import edu.ucla.loni.dataflow.source.SourceTranslationListener;
import edu.ucla.loni.debabel.events.engine.DebabelerEngine;
import edu.ucla.loni.debabel.events.engine.SourceFileManager;
import edu.ucla.loni.flow.Module;

import java.io.File;
import java.net.URI;

public class SmartLineTranslator implements SourceTranslationListener {

    private DebabelerEngine _engine;
    private File _outputDir;
    private FileFormat _outputFormat;
    /**
     * Written by the callbacks and read by translate; cleared at the start of each translate call.
     */
    private SmartResponse _response;
    
    public SmartLineTranslator(File[] inputFiles, File outputDir) {
        _outputDir = outputDir;
        _engine = new DebabelerEngine(this);
        _engine.registerDefaultMappings(_engine);
        
        SourceFileManager fileManager = _engine.getSourceFileManager();
        for (File file : inputFiles) {
            _addSourceFile(file, fileManager );
        }
    }
    
    public SmartResponse translate(Software software, FileFormat outputFormat) {
        // Must be set before the engine runs because sourceIdentified reads it.
        _outputFormat = outputFormat;
        _response = null;
        
        // convert the software enum to string array to build the command-line arguments in DebabelerEngine
        String[] cmd = {_outputDir.getAbsolutePath(), software.toString(), outputFormat.getName()};
        
        // pass the output dir, software and target format to the engine
        _engine.setCommandLineArguments(cmd);
        
        // assign the group ids for all the files
        _engine.identifyAndGroup();
        
        // translate the files to the requested target format
        _engine.translate(new String[]{outputFormat.getName()});
        // Null if no callback set a response.
        return _response;
    }

    public void multipleSourceIdentificationBegun() {
    }

    /**
     * Compares the identified source name with the target name. For example, an input identified
     * as "nifti" with output suffix "nii" stops the engine and returns the input URIs.
     */
    public void sourceIdentified(String sourceName, URI[] uris) {        
        // If the source is already in the requested target format
        // there is no need to translate
        if (_outputFormat.getName().equals(sourceName)) {
            _engine.stopEngine();
            _response = new SmartResponse(SmartResponseMessage.NO_TRANSLATION_NEEDED, uris);
        }
    }
    
    public void sourceMisidentified(String sourceName, Exception e, URI[] uris) {
        // Only the "analyze_32" source asks for down-sampling; any other misidentification is
        // reported as unrecognized input.
        if ("analyze_32".equals(sourceName)) {
            _engine.stopEngine();
            _response = new SmartResponse(SmartResponseMessage.DOWN_SAMPLE_IMAGES, uris);
        } else {
            _engine.stopEngine();
            _response = new SmartResponse(SmartResponseMessage.UNRECOGNIZED_INPUT, uris);
        }
    }

    public void sourceNotIdentified(Exception e, URI[] uris) {
        _engine.stopEngine();
        // An earlier response is kept, so an error does not overwrite a result such as
        // TOO_MANY_VOLUMES or NO_TRANSLATION_NEEDED.
        if (_response == null)
            _response = new SmartResponseError(e, uris);
    }

    public void multipleSourceIdentificationEnded(int successNumber) {
    }

    public void multipleGroupAssignmentBegun() {
    }

    public void groupIdAssigned(String groupId, URI[] uris) {
    }

    public void groupIdNotAssigned(Exception e, URI[] uris) {
        // Grouping, loading and group-translation failures are all routed here and handled as
        // identification failures.
        sourceNotIdentified(e, uris);
    }

    public void multipleGroupAssignmentEnded(int successNumber) {
    }

    public void multipleTranslationBegun() {
    } 

    public void translationGroupsFormed(int numberOfGroups) {
        // more than one group means the files cannot be combined into one volume
        if (numberOfGroups > 1) {
            _engine.stopEngine();
            SourceFileManager fileManager = _engine.getSourceFileManager();
            // The response lists every source file, not only one group.
            URI[] uris = fileManager.getSourceURIs();
            _response = new SmartResponse(SmartResponseMessage.TOO_MANY_VOLUMES, uris);
        }
    }

    public void sourceDataLoaded(String sourceName, URI[] uris) {
    }

    public void sourceDataNotLoaded(Exception e, String sourceName, URI[] uris) {
        sourceNotIdentified(e, uris);
    }

    public void targetDataWritten(String targetName, String[] target) {
        File[] files = new File[target.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(target[i]);
        }

        // Replaces any earlier response, so when several targets are written the last call wins.
        _response = new SmartResponse(SmartResponseMessage.SUCCESS, files);
    }

    public void targetDataNotWritten(Exception e, String targetName) {
        SourceFileManager fileManager = _engine.getSourceFileManager();
        // This callback carries no URIs, so the response lists all source files.
        URI[] uris = fileManager.getSourceURIs();
        sourceNotIdentified(e, uris);
    }

    public void groupTranslated(String[] sourceNames, String[] targetNames) {
    }

    public void groupNotTranslated(Exception e, URI[] uris, String[] sourceNames, String[] targetNames){
        sourceNotIdentified(e, uris);
    }

    public void multipleTranslationEnded(int successNumber) {
    }

    public void flowStarted(Module module) {
    }

    public void flowFinished(Module module) {
    }

    /**
     * Walks depth-first and adds only non-directory entries; an unreadable directory is skipped
     * without error.
     */
    private static void _addSourceFile(File file, SourceFileManager fileManager) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null when the directory cannot be read
            if (children == null) {
                return;
            }
            for (File f : children) {
                _addSourceFile(f, fileManager);
            }
        } else {
            fileManager.addSourceFile(file);
        }
    }
}
