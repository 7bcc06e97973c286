/*
 * Pairs a SmartResponseMessage with the files it concerns. The URI constructor converts each URI
 * to a File. toString gives the message text followed by each absolute path prefixed with "--",
 * one per line.
 */
package edu.ucla.loni.debabel.smart.line;

import java.io.File;
import java.net.URI;

public class SmartResponse {

    private SmartResponseMessage _smartMessage;
    private File[] _files;
    
    public SmartResponse(SmartResponseMessage smartMessage, File[] files) {
        _smartMessage = smartMessage;
        _files = files;
    }
    
    public SmartResponse(SmartResponseMessage smartMessage, URI[] uris) {
        _smartMessage = smartMessage;
        // new File(URI) throws IllegalArgumentException unless each URI is an absolute file URI.
        _files = _getFiles(uris);
    }
    
    public SmartResponseMessage getMessage() {
        return _smartMessage;
    }
    
    public File[] getFiles() {
        return _files;
    }
    
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(_smartMessage.getMessage() + "\n");
        
        for (File file : _files) {
            buffer.append("--"+file.getAbsolutePath() + "\n");
        }
        
        return buffer.toString();
    }
    
    private static File[] _getFiles(URI[] uris) {
        File[] files = new File[uris.length];
        
        for (int i = 0; i < uris.length; i++) {
            files[i] = new File(uris[i]);
        }
        return files;
    }
}
