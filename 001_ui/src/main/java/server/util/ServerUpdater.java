package server.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pipeline.Constants;
import pipeline.Userdata;

import server.ServerManager;

/**
 * Installs the updates an administrator chose in the server terminal. Each item's file is
 * downloaded; the server's own update is unpacked into the server's directory (the working
 * directory), a tool's update into its package's location. After a server update the server
 * starts itself again with the same command line, and the next start reports the update.
 */
public class ServerUpdater implements Runnable {
	private static final Logger logger = Logger.getLogger(ServerUpdater.class.getName());
	static final String SERVER_ITEM_NAME = "Pipeline Server";
	static final String UPDATED_MARKER = ".serverUpdated";

	private final String from;
	private String action;
	private List<UpdateItem> updateItemList = new LinkedList<UpdateItem>();

	/** @param from the terminal to report to */
	public ServerUpdater(String from) {
		this.from = from;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setUpdateItemList(List<UpdateItem> updateItemList) {
		this.updateItemList = updateItemList == null ? new LinkedList<UpdateItem>() : updateItemList;
	}

	/** Whether this start follows a server update; the mark is used up. */
	public static boolean checkIfServerWasUpdated() {
		File marker = new File(Constants.pipelineHome(), UPDATED_MARKER);
		return marker.exists() && marker.delete();
	}

	@Override
	public void run() {
		if (!"SERVER_INSTALL_UPDATES".equals(action))
			return;
		ServerManager sm = ServerManager.getServerManager();
		boolean serverUpdated = false;
		for (UpdateItem item : updateItemList) {
			if (item == null || item.URL == null)
				continue;
			sm.broadcastMessage(sm.getServerTerminalMessageFactory().generateInstallingUpdatesMessage(from, item));
			try {
				File target = SERVER_ITEM_NAME.equals(item.name) ? new File(System.getProperty("user.dir")) : packageLocation(item.name);
				if (target == null) {
					logger.log(Level.WARNING, "No installed package {0} to update", item.name);
					continue;
				}
				File download = download(item.URL);
				install(download, target);
				download.delete();
				if (SERVER_ITEM_NAME.equals(item.name))
					serverUpdated = true;
			} catch (IOException ex) {
				logger.log(Level.SEVERE, "Unable to install the update of " + item.name, ex);
			}
		}
		if (serverUpdated)
			restart(sm);
	}

	private static File packageLocation(String name) {
		List<data.Package> packages = Userdata.getUserdata().getPackages("localhost");
		if (packages != null)
			for (data.Package p : packages)
				if (name.equals(p.getName()) && p.getLocation() != null && !p.getLocation().isEmpty())
					return new File(p.getLocation());
		return null;
	}

	private static File download(String url) throws IOException {
		File dir = new File(Constants.pipelineHome(), "updates");
		dir.mkdirs();
		String name = url.substring(url.lastIndexOf('/') + 1);
		File f = new File(dir, name.isEmpty() ? "update" : name);
		URLConnection conn = new URL(url).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(60000);
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(f)) {
			in.transferTo(out);
		}
		return f;
	}

	/** Unpacks a zip (or jar) into target; any other file is copied into it. */
	static void install(File file, File target) throws IOException {
		if (!target.isDirectory() && !target.mkdirs())
			throw new IOException("Unable to create " + target);
		String name = file.getName().toLowerCase();
		if (!name.endsWith(".zip")) {
			try (InputStream in = new java.io.FileInputStream(file); OutputStream out = new FileOutputStream(new File(target, file.getName()))) {
				in.transferTo(out);
			}
			return;
		}
		try (ZipFile zip = new ZipFile(file)) {
			java.nio.file.Path root = target.toPath().toAbsolutePath().normalize();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry e = entries.nextElement();
				File out = new File(target, e.getName());
				if (!out.toPath().toAbsolutePath().normalize().startsWith(root))
					throw new IOException("Entry " + e.getName() + " lies outside " + target);
				if (e.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(e); OutputStream os = new FileOutputStream(out)) {
					in.transferTo(os);
				}
			}
		}
	}

	/** Marks the update, starts a new server with this one's command line and ends this one. */
	private void restart(ServerManager sm) {
		try {
			new File(Constants.pipelineHome(), UPDATED_MARKER).createNewFile();
			sm.broadcastMessage(sm.getServerTerminalMessageFactory().generateRestartingServerMessage(from));
			ProcessHandle.Info info = ProcessHandle.current().info();
			Optional<String> command = info.command();
			if (command.isPresent()) {
				List<String> cmd = new LinkedList<String>();
				cmd.add(command.get());
				if (info.arguments().isPresent()) {
					for (String a : info.arguments().get())
						cmd.add(a);
				} else {
					// a long command line (over 4,096 bytes) is not given back: rebuilt from the JVM's options,
					// class path, main class and its arguments
					cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
					String[] javaCommand = System.getProperty("sun.java.command").split(" ");
					if (javaCommand[0].endsWith(".jar")) {
						cmd.add("-jar");
					} else {
						cmd.add("-cp");
						cmd.add(System.getProperty("java.class.path"));
					}
					cmd.addAll(Arrays.asList(javaCommand));
				}
				Thread.sleep(2000); // let the reply reach the terminal
				new ProcessBuilder(cmd).directory(new File(System.getProperty("user.dir"))).inheritIO().start();
				System.exit(0);
			} else {
				logger.log(Level.WARNING, "Server updated; restart it to use the update.");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Unable to restart the server after the update", ex);
		}
	}
}
