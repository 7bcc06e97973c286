/*
 * Background daemon thread that, once an hour, walks the month folders of saved workflows. It
 * parses each changed .pipe file with XOM and records the file's modules and module-to-module
 * links in the crawler database. Each pass first obtains the database and reports to the server
 * manager whether that worked. readWorkflow and collect turn one XML tree into the module map and
 * the follow pairs. crawl hands these to the database together with the file's path and
 * modification time.
 */
package server.util;

import crawler.PersistenceUtil;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;

import server.ServerManager;

/**
 * Crawls the workflows the server has run (&lt;history log path&gt;/workflows/yyyy-MM/*.pipe)
 * into the crawler database, so that module suggestions can be made, and tells the server manager
 * whether that database is up. Files are crawled once, and again when they change.
 */
public class CrawlerThread extends Thread {
	private static final Logger logger = Logger.getLogger(CrawlerThread.class.getName());
	static final long CRAWL_INTERVAL_MS = 60L * 60 * 1000;

	private final ServerManager serverManager;
	/**
	 * Volatile, so a stop set from another thread is seen by the loop and by crawl, which checks
	 * it before each file.
	 */
	private volatile boolean continueToRun = true;

	public CrawlerThread(ServerManager serverManager) {
		this.serverManager = serverManager;
		setName("CrawlerThread");
		setDaemon(true);
	}

	public void setContinueToRun(boolean b) {
		continueToRun = b;
	}

	@Override
	public void run() {
		while (continueToRun) {
			try {
				PersistenceUtil db = PersistenceUtil.getInstance();
				// Connected is reported as soon as the instance is obtained; any exception from
				// getting it or from crawling sets it back to false until a later pass succeeds.
				serverManager.setCrawlerDBConnected(true);
				crawl(db, new File(serverManager.getDatabaseLogPath(), "workflows"));
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Crawler database unavailable", ex);
				serverManager.setCrawlerDBConnected(false);
			}
			try {
				Thread.sleep(CRAWL_INTERVAL_MS);
			} catch (InterruptedException ex) {
				// An interrupt ends the thread instead of starting the next pass.
				return;
			}
		}
	}

	private void crawl(PersistenceUtil db, File workflowsDir) throws Exception {
		File[] months = workflowsDir.listFiles();
		// listFiles returns null when the folder is missing or unreadable, so a server without
		// saved workflows crawls nothing.
		if (months == null)
			return;
		for (File month : months) {
			File[] pipes = month.listFiles();
			if (pipes == null)
				continue;
			for (File pipe : pipes) {
				if (!continueToRun)
					return;
				// A file whose recorded crawl time equals its current modification time is
				// unchanged and skipped; every other .pipe file is read again.
				if (!pipe.getName().endsWith(".pipe") || db.getCrawledTime(pipe.getAbsolutePath()) == pipe.lastModified())
					continue;
				Map<String, String> modules = new LinkedHashMap<String, String>();
				List<String[]> follows = new LinkedList<String[]>();
				try {
					readWorkflow(new Builder().build(pipe).getRootElement(), modules, follows);
				} catch (Exception ex) {
					// A file that fails to parse is still recorded below, with whatever was
					// collected before the failure, so it is not retried until it is modified
					// again.
					logger.log(Level.INFO, "Unable to read workflow " + pipe, ex);
				}
				db.record(pipe.getAbsolutePath(), pipe.lastModified(), modules, follows);
			}
		}
	}

	/**
	 * Collects the modules (name to location) of a workflow and, for each connection between two
	 * modules' ports, the pair (source module name, sink module name).
	 */
	static void readWorkflow(Element root, Map<String, String> modules, List<String[]> follows) {
		Map<String, String> portToModule = new HashMap<String, String>();
		List<Element> connections = new LinkedList<Element>();
		// Connections are resolved only after the whole tree is walked, because a connection may
		// name ports of modules that appear later in the file.
		collect(root, modules, portToModule, connections);
		for (Element c : connections) {
			String source = portToModule.get(c.getAttributeValue("source"));
			String sink = portToModule.get(c.getAttributeValue("sink"));
			// Connections whose ports belong to no named module are dropped. For example, port p1
			// on module A and port p2 on module B, with source p1 and sink p2, give the pair A, B.
			if (source != null && sink != null)
				follows.add(new String[] { source, sink });
		}
	}

	private static void collect(Element e, Map<String, String> modules, Map<String, String> portToModule, List<Element> connections) {
		if (e.getLocalName().equals("connection")) {
			connections.add(e);
		} else if (e.getLocalName().equals("module") && e.getAttributeValue("name") != null) {
			String name = e.getAttributeValue("name");
			String location = e.getAttributeValue("location");
			// A later module with the same name replaces the earlier location; a missing location
			// is stored as an empty string.
			modules.put(name, location == null ? "" : location);
			Elements ports = e.getChildElements();
			for (int i = 0; i < ports.size(); i++) {
				String id = ports.get(i).getAttributeValue("id");
				if (id != null)
					portToModule.put(id, name);
			}
		}
		// Recursion goes into every child, including those of modules and connections, so modules
		// nested deeper are found too.
		Elements children = e.getChildElements();
		for (int i = 0; i < children.size(); i++)
			collect(children.get(i), modules, portToModule, connections);
	}
}
