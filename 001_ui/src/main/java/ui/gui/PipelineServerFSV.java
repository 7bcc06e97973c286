package ui.gui;

import data.URL;
import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

import network.ConnectionManager;

/**
 *
 * Extension of the FileSystemView class, which abstracts the filesystem information.
 */
public class PipelineServerFSV extends FileSystemView
{
	private String commID;
    /** Specifies the connection to the specified server name and port */
    public PipelineServerFSV()
    {
    	// Each instance requests its own connection from the shared ConnectionManager while being
    	// built and keeps the returned ID.
    	commID = ConnectionManager.getConnectionManager().getConnectionAndWait("pipeline-server.example", URL.DEFAULT_PORT, "pipeline_user", "PASSWORD_PLACEHOLDER");
    }

    
	@Override
	public File createNewFolder(File containingDir) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
