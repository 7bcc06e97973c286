package ui.gui.util;

import cloud.AccessToken;
import cloud.CloudStorage;

import data.module.CloudStorageModule;
import data.module.Module;
import data.module.ModuleGroup;

import entity.dao.CloudDAO;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.SwingUtilities;

import execution.message.ExecuteWorkflowMessage;
import messaging.Message;
import network.ConnectionManager;
import network.NetworkAdapter;
import network.PLConnection;
import network.net.CommunicatorInfo;

import ui.gui.GUIManager;
import ui.gui.workflow.WorkflowGUI;
import ui.util.ModuleUtilsUI;
import validation.CreateErrorMessage;
import validation.Validation;
import validation.ValidationEvent;
import validation.ValidationListener;
import validation.exceptions.MultipleServerException;
import validation.exceptions.ValidationException;

/**
 * Validates a workflow of the GUI and, when asked to and it has no errors, sends it to its server
 * to run. The workflow's animator shows the validation; the server's answer with the session id
 * comes back through the GUIManager.
 */
public class ExecuteWorkflowUtil extends NetworkAdapter implements ValidationListener {

	private final WorkflowGUI workflow;
	private final boolean execute;
	private Validation validation;
	private PLConnection server;
	private List<ValidationException> exceptions;
	private volatile boolean stopped;

	/**
	 * @param execute true to run the workflow once it is valid, false to validate only
	 */
	public ExecuteWorkflowUtil(WorkflowGUI workflow, boolean execute) {
		this.workflow = workflow;
		this.execute = execute;
		exceptions = new LinkedList<ValidationException>();
		workflow.clearValidationExceptions();

		ModuleGroup mg = workflow.getModuleGroup();
		try {
			ModuleUtilsUI.checkURLs(mg);
		} catch (ValidationException e) {
			exceptions.add(e);
			workflow.getWorkflowAnimator().stopWithValidationExceptions(exceptions);
			return;
		}

		Set<PLConnection> servers = ModuleUtilsUI.getWorkflowServers(mg);
		List<PLConnection> remote = new ArrayList<PLConnection>();
		for (PLConnection c : servers) {
			if (!c.isLocal()) {
				remote.add(c);
			}
		}
		if (remote.size() > 1) {
			exceptions.add(new MultipleServerException(CreateErrorMessage.findMultipleServersMessage()));
			workflow.getWorkflowAnimator().stopWithValidationExceptions(exceptions);
			return;
		}
		server = remote.isEmpty() ? null : remote.get(0);

		workflow.validationStarted();
		validation = new Validation(workflow.getWorkflowAnimator(), mg, null, GUIManager.getGUIManager().getName(), null);
		validation.setConnections(servers);
		validation.setStandaloneValidation(!execute);
		validation.registerValidationListener(this);
		validation.start();
	}

	/**
	 * Stops the validation, or the submission that has not reached the server yet.
	 */
	public void stopExecution() {
		stopped = true;
		if (validation != null) {
			validation.stopValidation();
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				workflow.executionStopped();
			}
		});
	}

	// ---------------------------------------------------------------- ValidationListener

	public void validationStarted() {}
	public void validationModule(String moduleId) {}
	public void validationStatusMessage(String status) {}
	public void validationStatusMessage2(String status) {}

	public void validationExceptions(List<ValidationException> list) {
		exceptions = list == null ? new LinkedList<ValidationException>() : list;
	}

	public void validationCancel() {
		stopped = true;
	}

	/**
	 * After a validation without errors, a run is sent to the workflow's server, or to this
	 * computer's execution when all modules run here.
	 */
	public void validationComplete(ValidationEvent event) {
		if (!execute || stopped) {
			return;
		}
		for (ValidationException e : exceptions) {
			if (e.isError()) {
				return;
			}
		}
		if (server == null) {
			submit(null);
		} else {
			ConnectionManager.getConnectionManager().getConnection(server.fqdn, server.port, null, null, this);
		}
	}

	@Override
	public void netFoundConnection(String commID, CommunicatorInfo commInfo) {
		// A one-character id is a failure code: the server could not be reached.
		if (commID == null || commID.length() == 1) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					workflow.executionStopped();
				}
			});
			return;
		}
		submit(commID);
	}

	private static boolean hasCloudModule(ModuleGroup mg) {
		for (Module m : mg.getModules()) {
			if (m instanceof CloudStorageModule || (m instanceof ModuleGroup && hasCloudModule((ModuleGroup) m))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the workflow under a temporary key; the server answers with the session id.
	 */
	private void submit(String commID) {
		if (stopped) {
			return;
		}
		final String tempKey = UUID.randomUUID().toString();
		String xml = commID == null ? ModuleUtilsUI.fromModuleGroupToXML(workflow.getModuleGroup())
				: ModuleUtilsUI.toServerXML(workflow.getModuleGroup());
		String fileName = workflow.getFile() == null ? workflow.getTitle() : workflow.getFile().getName();
		GUIManager gm = GUIManager.getGUIManager();
		if (commID != null && hasCloudModule(workflow.getModuleGroup())) {
			// the server runs the cloud modules with the accounts linked here
			List<AccessToken> tokens = new LinkedList<AccessToken>();
			for (CloudStorage.Vendor v : CloudStorage.Vendor.getCloudVendors()) {
				AccessToken token = CloudDAO.getToken(v);
				if (token != null) {
					tokens.add(token);
				}
			}
			gm.sendToServer(commID, "accessTokens", tokens);
		}
		Message m = new ExecuteWorkflowMessage(gm.getName(), "ExecutionManager", tempKey, xml, fileName, gm.getName());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				workflow.setSessionId(tempKey);
				workflow.setSessionKeyTemp(true);
				workflow.executionStarted();
				workflow.getWorkflowAnimator().start();
			}
		});
		if (commID == null) {
			gm.broadcastMessage(m);
		} else {
			gm.broadcastMessage(commID, m);
		}
	}
}
