package server;

import execution.message.RemoteBrowserQueryMessage;
import execution.message.RemoteBrowserQueryMessage.RemoteFileServerShutdownMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import network.net.FileCheck;

import pipeline.Constants;

import server.util.ServerFile;
import server.util.ServerFileListThread;

/**
 * The server side of the remote file browser. Queries are served one at a time in the order they
 * come: "serverDir" lists the directory in arguments[0], "serverDirHome" the user's home
 * directory; the reply's arguments are the resolved path followed by the FileChecks of the
 * entries, or by one error text. "serverDirRecursive" and "serverDirRecursiveValidation" list a
 * tree on a ServerFileListThread of their own. Paths and entries the server's directory access
 * restrictions keep from the user are not shown.
 */
public class RemoteFileServer implements Runnable {
	private static final Logger logger = Logger.getLogger(RemoteFileServer.class.getName());

	private final BlockingQueue<RemoteBrowserQueryMessage> queue = new LinkedBlockingQueue<RemoteBrowserQueryMessage>();
	/** Running recursive listings by "path;username". */
	private final Map<String, ServerFileListThread> dirListRequestThreads = new HashMap<String, ServerFileListThread>();
	private final Set<String> fileCheckOptions;

	public RemoteFileServer() {
		fileCheckOptions = new TreeSet<String>();
		fileCheckOptions.add(FileCheck.Operation.CAN_READ);
		fileCheckOptions.add(FileCheck.Operation.CAN_WRITE);
		fileCheckOptions.add(FileCheck.Operation.EXISTS);
		fileCheckOptions.add(FileCheck.Operation.ABSOLUTE_PATH);
		fileCheckOptions.add(FileCheck.Operation.NAME);
		fileCheckOptions.add(FileCheck.Operation.PARENT);
		fileCheckOptions.add(FileCheck.Operation.PATH);
		fileCheckOptions.add(FileCheck.Operation.ABSOLUTE);
		fileCheckOptions.add(FileCheck.Operation.DIRECTORY);
		fileCheckOptions.add(FileCheck.Operation.IS_LINK);
		fileCheckOptions.add(FileCheck.Operation.IS_FILE);
		fileCheckOptions.add(FileCheck.Operation.HIDDEN);
		fileCheckOptions.add(FileCheck.Operation.LAST_MODIFIED);
		// A listing gives each entry's own size; a directory's content is not added up.
		fileCheckOptions.add(FileCheck.Operation.LENGTH_NOT_RECURSIVE);
		fileCheckOptions.add(FileCheck.Operation.IS_NFS);

		Thread worker = new Thread(this, "RemoteFileServer");
		worker.setDaemon(true);
		worker.start();
	}

	public void enqueueMessage(RemoteBrowserQueryMessage message) {
		queue.add(message);
	}

	/** The checks made on each listed file. */
	public Set<String> getFileCheckOptions() {
		return fileCheckOptions;
	}

	public void removeDirListRequestThread(String key) {
		synchronized (dirListRequestThreads) {
			dirListRequestThreads.remove(key);
		}
	}

	@Override
	public void run() {
		while (true) {
			RemoteBrowserQueryMessage m;
			try {
				m = queue.take();
			} catch (InterruptedException ex) {
				return;
			}
			if (m instanceof RemoteFileServerShutdownMessage) {
				synchronized (dirListRequestThreads) {
					for (ServerFileListThread t : dirListRequestThreads.values())
						t.setContinueToRun(false);
					dirListRequestThreads.clear();
				}
				return;
			}
			try {
				handle(m);
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Unable to answer remote browser query " + m.getCommand(), ex);
			}
		}
	}

	private void handle(RemoteBrowserQueryMessage m) {
		ServerManager sm = ServerManager.getServerManager();
		String command = m.getCommand();
		String username = m.getUsername();
		List<Object> arguments = m.getArguments();
		if (command == null)
			return;

		if (command.equals("serverDirRecursive") || command.equals("serverDirRecursiveValidation")) {
			if (arguments == null || arguments.isEmpty())
				return;
			String key = arguments.get(0) + ";" + username;
			ServerFileListThread thread = new ServerFileListThread(arguments, m.getFiletypes(), username,
				getHomeDirectory(sm, username), command, m.getFrom(), sm);
			synchronized (dirListRequestThreads) {
				ServerFileListThread old = dirListRequestThreads.put(key, thread);
				if (old != null)
					old.setContinueToRun(false);
			}
			thread.start();
			return;
		}

		String path;
		if (command.equals("serverDirHome"))
			path = getHomeDirectory(sm, username);
		else if (command.equals("serverDir") && arguments != null && !arguments.isEmpty())
			path = String.valueOf(arguments.get(0));
		else
			return;
		sm.sendRemoteBrowserQueryMessage(m.getFrom(), command, listDirectory(sm, path, username), m.getWebClientID());
	}

	/**
	 * The resolved path, then either the entries the user may see or one error text.
	 */
	List<Object> listDirectory(ServerManager sm, String path, String username) {
		List<Object> reply = new LinkedList<Object>();
		File dir = new File(path);
		try {
			dir = dir.getCanonicalFile();
		} catch (IOException ex) {
			dir = dir.getAbsoluteFile();
		}
		String resolved = dir.getPath();
		reply.add(resolved);

		if (sm.isRestricted(username, resolved)) {
			reply.add("Permission denied");
			return reply;
		}

		List<Object> entries = new LinkedList<Object>();
		if (sm.isUsePrivilegeEscalation()) {
			try {
				entries.addAll(new ServerFile(resolved, username).getDirContent());
			} catch (Exception ex) {
				reply.add("Unable to list " + resolved);
				return reply;
			}
			if (entries.size() == 1 && entries.get(0) instanceof String) {
				reply.add(entries.get(0));
				return reply;
			}
		} else {
			if (!dir.exists()) {
				reply.add("File not found");
				return reply;
			}
			if (!dir.isDirectory()) {
				reply.add(resolved + " is not a directory");
				return reply;
			}
			File[] children = dir.listFiles();
			if (children == null) {
				reply.add("Permission denied");
				return reply;
			}
			for (File child : children)
				entries.add(new FileCheck(child, fileCheckOptions));
		}

		for (Object o : entries) {
			if (o instanceof FileCheck && sm.isRestricted(username, ((FileCheck) o).getAbsolutePath()))
				continue;
			reply.add(o);
		}
		return reply;
	}

	/**
	 * The home directory of the account the user runs as: from /etc/passwd under privilege
	 * escalation, else the server's own.
	 */
	static String getHomeDirectory(ServerManager sm, String username) {
		if (sm != null && sm.isUsePrivilegeEscalation() && username != null) {
			String account = Constants.getMappedUser(username);
			try (BufferedReader br = new BufferedReader(new FileReader("/etc/passwd"))) {
				String line;
				while ((line = br.readLine()) != null) {
					String[] parts = line.split(":");
					if (parts.length >= 6 && parts[0].equals(account))
						return parts[5];
				}
			} catch (IOException ex) {
				logger.log(Level.INFO, "Unable to read /etc/passwd", ex);
			}
		}
		return System.getProperty("user.home");
	}
}
