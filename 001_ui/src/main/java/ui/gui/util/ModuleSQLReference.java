package ui.gui.util;

import data.URL;
import java.io.File;
import java.io.Serializable;

import javax.swing.JOptionPane;

import data.Datastore;
import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.DownloadManager;
import ui.gui.PipelineFrame;
import ui.gui.listeners.DownloadManagerListener;
import util.LoadWorkflowThread;

/**
 * A module listed in a library database: its name, type, row id, the path of its file on the
 * server and the server it came from. Personal library entries point to local files; server
 * library entries are downloaded into a local cache before they are opened.
 */
public class ModuleSQLReference implements Serializable {

	static final long serialVersionUID = 1L;

	/** Module types as listed in the library databases. */
	public static final int TYPE_DATA = 0;
	public static final int TYPE_CONCRETE = 1;
	public static final int TYPE_GROUP = 3;

	private final String name;
	private final int type;
	private final int id;
	private final String remotePath;
	private final String server;
	private final String database;

	public ModuleSQLReference(String name, String moduleType, int id, String remotePath, String server, String database) {
		this.name = name;
		this.type = parseType(moduleType);
		this.id = id;
		this.remotePath = remotePath;
		this.server = server;
		this.database = database;
	}

	/**
	 * The type column holds the type number, or for older entries the module class name.
	 */
	private static int parseType(String moduleType) {
		if (moduleType == null) {
			return TYPE_DATA;
		}
		try {
			return Integer.parseInt(moduleType.trim());
		} catch (NumberFormatException e) {
			String t = moduleType.toLowerCase();
			if (t.contains("group")) return TYPE_GROUP;
			if (t.contains("data")) return TYPE_DATA;
			return TYPE_CONCRETE;
		}
	}

	public String getName() { return name; }
	public int getType() { return type; }
	public int getID() { return id; }
	public String getRemotePath() { return remotePath; }
	public String getServer() { return server; }
	public String getDatabase() { return database; }

	public String getToolTip() {
		StringBuilder sb = new StringBuilder("<html><b>").append(name).append("</b>");
		if (server != null && server.length() > 0) {
			sb.append("<br>Server: ").append(server);
		}
		if (remotePath != null) {
			sb.append("<br>").append(remotePath);
		}
		return sb.append("</html>").toString();
	}

	private boolean isPersonal() {
		return Datastore.DB_PATH_PERSONALLIB.equals(database);
	}

	/**
	 * Where the server's copy is kept locally: the cache folder of the server under the
	 * Pipeline home.
	 */
	private File cacheFile() {
		String host = server == null ? "localhost" : server.replace(':', '_');
		String path = remotePath == null ? name + ".pipe" : remotePath;
		return new File(Constants.pipelineHome() + File.separator + "serverLibrary" + File.separator + host, path);
	}

	/**
	 * The module's file on this computer, or null when it has not been downloaded yet.
	 */
	public File getLocalFile() {
		if (isPersonal()) {
			return remotePath == null ? null : new File(remotePath);
		}
		File f = cacheFile();
		return f.exists() ? f : null;
	}

	/**
	 * Opens the module in a new tab, downloading it first if needed.
	 */
	public void openModule() {
		File f = getLocalFile();
		if (f != null && f.exists()) {
			new LoadWorkflowThread(f).start();
			Userdata.getUserdata().usedFile(f.getPath());
		} else {
			downloadFileFromServer(true);
		}
	}

	/**
	 * Downloads the module file from its server into the local cache; with openWhenDone the
	 * module is opened afterwards.
	 */
	public void downloadFileFromServer(final boolean openWhenDone) {
		if (server == null || remotePath == null) {
			return;
		}
		String host = server;
		int port = URL.DEFAULT_PORT;
		int colon = server.lastIndexOf(':');
		if (colon > 0) {
			host = server.substring(0, colon);
			try {
				port = Integer.parseInt(server.substring(colon + 1));
			} catch (NumberFormatException e) {
				host = server;
			}
		}
		final File dest = cacheFile();
		dest.getParentFile().mkdirs();
		DownloadManager.getDownloadManager(PipelineFrame.getPipelineFrame()).downloadFile(host, port, remotePath, dest.getPath(),
				new DownloadManagerListener() {
					public void downloadComplete(String localPath) {
						if (openWhenDone) {
							new LoadWorkflowThread(new File(localPath)).start();
						}
					}

					public void downloadError(String localPath, String message) {
						JOptionPane.showMessageDialog(PipelineFrame.getPipelineFrame(), "Unable to download " + name + ":\n" + message,
								"Download", JOptionPane.ERROR_MESSAGE);
					}
				});
	}

	@Override
	public String toString() {
		return name;
	}
}
