package ui.util;

import data.URL;
import data.Variable;
import data.loaders.Loader;
import data.loaders.WorkflowWriter;
import data.module.ConcreteModule;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.ViewerModule;
import data.parameter.Parameter;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import network.PLConnection;
import nu.xom.Element;
import nu.xom.Elements;
import pipeline.Constants;
import validation.exceptions.ValidationException;

/**
 * Module helpers of the user interfaces: the workflow as .pipe XML, the servers a workflow runs
 * on, the check of its locations, and the defaults of a new viewer module.
 */
public class ModuleUtilsUI {

	/**
	 * The workflow as the XML of a .pipe file.
	 */
	public static String fromModuleGroupToXML(ModuleGroup mg) {
		return WorkflowWriter.toXML(mg);
	}

	/**
	 * The workflow as sent to a server: the files of its data modules on this computer
	 * (pipeline://localhost) are named by the "$client" host, which the server copies them from
	 * (and its outputs to).
	 */
	public static String toServerXML(ModuleGroup mg) {
		ModuleGroup copy = Loader.loadWorkflow(fromModuleGroupToXML(mg));
		markClientFiles(copy);
		return fromModuleGroupToXML(copy);
	}

	private static void markClientFiles(ModuleGroup mg) {
		for (Module m : mg.getModules()) {
			if (m instanceof ModuleGroup) {
				markClientFiles((ModuleGroup) m);
			} else if (m instanceof ViewerModule) {
				// a viewer opens its files on this computer
				String location = ((ViewerModule) m).getExecLocation();
				((ViewerModule) m).setExecLocation(location.startsWith(URL.PIPELINE_PROTOCOL + "://localhost/")
						? location.replace("://localhost/", "://" + URL.CLIENT + "/")
						: URL.PIPELINE_PROTOCOL + "://" + URL.CLIENT + "/" + location);
			} else if (m instanceof DataModule) {
				for (Variable v : ((DataModule) m).getValues()) {
					String value = v.getRawValue();
					if (value != null && value.startsWith(URL.PIPELINE_PROTOCOL + "://localhost/")) {
						v.setValue(value.replace("://localhost/", "://" + URL.CLIENT + "/"));
					}
				}
			}
		}
	}

	/**
	 * Opens on this computer what a viewer module of a workflow run on a server shows: the server
	 * sent the viewer's files here, and the command of each of its completed instances (the viewer
	 * program and the files) is started, once.
	 *
	 * @param node a node of the status the server sent (ExecutionManager.getStatusXML)
	 * @param opened the instances ("node#instance") opened already
	 * @return why the viewer program could not be started, or null
	 */
	public static String openViewer(ModuleGroup mg, Element node, Set<String> opened) {
		if (!(findModule(mg, node.getAttributeValue("name")) instanceof ViewerModule)) {
			return null;
		}
		Elements instances = node.getChildElements("instance");
		for (int i = 0; i < instances.size(); i++) {
			String command = instances.get(i).getAttributeValue("command");
			if ("3".equals(instances.get(i).getAttributeValue("status")) && command != null && command.trim().length() > 0
					&& opened.add(node.getAttributeValue("name") + "#" + instances.get(i).getAttributeValue("number"))) {
				try {
					new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true)
							.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				} catch (IOException ex) {
					return "Unable to open the files of " + node.getAttributeValue("name") + ": " + ex.getMessage();
				}
			}
		}
		return null;
	}

	private static Module findModule(ModuleGroup mg, String id) {
		for (Module m : mg.getModules()) {
			Module found = (m instanceof ModuleGroup) ? findModule((ModuleGroup) m, id) : null;
			if (found != null || id.equals(m.getID())) {
				return found != null ? found : m;
			}
		}
		return null;
	}

	/**
	 * Checks that every executable location and every file value of the workflow is a valid
	 * location (a path, or a pipeline:// address of a server).
	 *
	 * @throws ValidationException naming the first module with a location that cannot be read
	 */
	public static void checkURLs(ModuleGroup mg) throws ValidationException {
		for (Module m : mg.getModules()) {
			if (m instanceof ModuleGroup) {
				checkURLs((ModuleGroup) m);
				continue;
			}
			if (m instanceof ConcreteModule) {
				String loc = ((ConcreteModule) m).getExecLocation();
				if (loc != null && loc.length() > 0 && !URL.isValidURL(loc)) {
					throw new ValidationException("The executable location \"" + loc + "\" is not valid.", m.getID());
				}
			}
			for (Parameter p : m.getParameters()) {
				if (!Parameter.TYPE_FILE.equals(p.getParameterType()) && !Parameter.TYPE_DIRECTORY.equals(p.getParameterType())) {
					continue;
				}
				for (Variable v : p.getValues()) {
					String value = v.getRawValue();
					// Values holding variables are resolved later, so they are not checked here.
					if (value != null && value.length() > 0 && !value.contains("{") && !URL.isValidURL(value)) {
						throw new ValidationException("The value \"" + value + "\" of " + p.getName() + " is not a valid location.", m.getID());
					}
				}
			}
		}
	}

	/**
	 * The servers the modules of the workflow run on or read their data from; modules that run
	 * on this computer give a local connection.
	 */
	public static Set<PLConnection> getWorkflowServers(ModuleGroup mg) {
		Set<PLConnection> servers = new LinkedHashSet<PLConnection>();
		Set<String> seen = new LinkedHashSet<String>();
		collectServers(mg, servers, seen);
		return servers;
	}

	private static void collectServers(ModuleGroup mg, Set<PLConnection> servers, Set<String> seen) {
		for (Module m : mg.getModules()) {
			String location = null;
			if (m instanceof ModuleGroup) {
				collectServers((ModuleGroup) m, servers, seen);
				continue;
			} else if (m instanceof ConcreteModule) {
				location = ((ConcreteModule) m).getExecLocation();
			} else if (m instanceof DataModule) {
				String address = ((DataModule) m).getServerAddress();
				location = address == null ? null : URL.PIPELINE_PROTOCOL + "://" + address + "/";
			}
			if (location == null || location.length() == 0) {
				continue;
			}
			URL url = URL.makeURL(location);
			if (url == null) {
				continue;
			}
			String host = url.getHost();
			int port = url.getPort() > 0 ? url.getPort() : URL.DEFAULT_PORT;
			if (host == null || host.length() == 0) {
				host = "localhost";
			}
			if (seen.add(host + ":" + port)) {
				servers.add(new PLConnection(host, port, null, null, null));
			}
		}
	}

	/**
	 * The program a new viewer module opens results with: the system's own file opener (on Linux
	 * the desktop's, found on the PATH).
	 */
	public static String generateViewerModulePreDefinedExecutableLocation() {
		if (Constants.isOSX) {
			return "/usr/bin/open";
		} else if (Constants.isWindows) {
			return "C:\\Windows\\explorer.exe";
		}
		return "xdg-open";
	}

	/**
	 * The argument of a new viewer module: none is needed, the file to show follows the program.
	 */
	public static String generateViewerModulePreDefinedParameterValue() {
		return "";
	}
}
