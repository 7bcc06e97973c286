// Stand-in for the SourceFileManager of the outside Debabeler translation library.
package edu.ucla.loni.debabel.events.engine;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The source files given to a DebabelerEngine, in the order they were added; a file added twice
 * is kept once.
 */
public class SourceFileManager {

    private List<File> _files = new ArrayList<File>();

    public void addSourceFile(File file) {
        File f = file.getAbsoluteFile();
        if (!_files.contains(f)) {
            _files.add(f);
        }
    }

    public URI[] getSourceURIs() {
        URI[] uris = new URI[_files.size()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = _files.get(i).toURI();
        }
        return uris;
    }

    List<File> getSourceFiles() {
        return _files;
    }
}
