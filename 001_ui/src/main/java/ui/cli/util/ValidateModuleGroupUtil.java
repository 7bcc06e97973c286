/*
 * Validates a module group from the command line and then either runs it or reports the result.
 * The constructor does all the work up front: it checks parameter URLs and counts the remote
 * servers the workflow uses. With no remote server it validates at once, with one it waits for a
 * connection callback, and with several it fails straight away. Validation results come back
 * through the listener callbacks. validationComplete turns the stored exceptions into a text
 * report and either asks CLIManager to execute the workflow or hands it the report.
 */
package ui.cli.util;

import data.module.ModuleGroup;
import data.parameter.Parameter;

import execution.ExecutionManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import network.ConnectionManager;
import network.NetworkAdapter;
import network.PLConnection;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.ProblemReply;

import ui.cli.CLIManager;
import ui.util.ModuleUtilsUI;

import util.ModuleUtils;

import validation.CreateErrorMessage;
import validation.Validation;
import validation.ValidationEvent;
import validation.ValidationListener;
import validation.exceptions.MultipleServerException;
import validation.exceptions.RequiredParameterMissingException;
import validation.exceptions.ValidationException;

public class ValidateModuleGroupUtil extends NetworkAdapter implements ValidationListener {
	private ModuleGroup modGroup;
	private CLIWorkflowEntry entry;
	private String path;
	private boolean execute;
	private Set<PLConnection> servers;
	private CLIManager cm;
	/**
	 * Filled either by the constructor on an early failure or by the validationExceptions
	 * callback, and read by validationComplete, so one of those must happen before it runs.
	 */
	private List<ValidationException> valExceptions;
	private boolean sendServerMappingRequests;
	private boolean ignoreWarnings;

	/**
	 * Construction itself starts validation, and the outcome arrives later through callbacks
	 * rather than as a return value.
	 */
	public ValidateModuleGroupUtil(ModuleGroup modGroup, boolean execute, CLIWorkflowEntry entry, boolean sendServerMappingRequests, boolean ignoreWarnings) {
		this.modGroup = modGroup;
		this.execute = execute;
		this.entry = entry;
		this.path = entry.path;
		this.sendServerMappingRequests = sendServerMappingRequests;
		cm = CLIManager.getCLIManager();
		this.ignoreWarnings = ignoreWarnings;
		
		
		/* CHECK: Make sure all parameter urls are set */
		try {
			ModuleUtilsUI.checkURLs(modGroup);
		} catch (ValidationException e) {
			// A URL check failure becomes the only exception, and the return skips the server
			// checks entirely.
			valExceptions = new LinkedList<ValidationException>();
			valExceptions.add(e);
			validationComplete(null);
			return;
		}
		
		/* CHECK: Starting checking for servers */
		servers = ModuleUtilsUI.getWorkflowServers(modGroup);
		// Local servers are gathered first and removed in a second loop, so the set is not changed
		// while its for-each loop is still iterating it.
		List<PLConnection> localRefs = new LinkedList<PLConnection>();
		for(PLConnection server : servers) {
			if(server.isLocal()) {
				localRefs.add(server);
			}
		}
		for (PLConnection localRef : localRefs) { // remove references to local so only remote servers remain
			servers.remove(localRef);
		}
		if (servers.size() > 1) { // > 1 server won't be able to establish a connection
			String errorMsg = CreateErrorMessage.findMultipleServersMessage();
			MultipleServerException mse = new MultipleServerException(errorMsg);
			valExceptions = new LinkedList<ValidationException>();
			valExceptions.add(mse);
			// In this case validation never starts, and the multiple-server error is reported
			// directly.
			validationComplete(null);
		}
		else if (servers.size() == 1) { //1 server connection checks
			// Validation is deferred until netFoundConnection is called, or until a status or
			// failure callback maps the problem to a code.
			ConnectionManager.getConnectionManager().getConnections(servers, this);
		}
		else { //0 servers there is a local reference						
			beginValidation();
		}
	}
	
	public void beginValidation() {
		// The module is passed as null, so the whole group is validated; the listener is
		// registered before start so no events are missed.
		Validation validation = new Validation(null, //Controller
				modGroup, //ModuleGroup
				null, //Module (This is used to validate a single module.)
				cm.getName(), //CLIManager name
				ExecutionManager.getExecutionManager()); //ExecutionManager
		validation.setConnections(servers);
		validation.registerValidationListener(this);
		validation.start();
	}
	
	// Connection callback from ConnectionManager
	// @see network.NetworkListener#netFoundConnection()
	@Override
	public void netFoundConnection(String commID, CommunicatorInfo commInfo) {
		// A one-character commID is a failure code, not a connection id. For example, "3" prints
		// the incompatibility reason, while an unlisted code such as "2" prints only the first
		// line. Every failure code exits with status 1.
		if (commID.length() == 1) {
			System.err.println("Couldn't establish a connection to the server. " + path);
			if (commID.equals("0")) {
				System.err.println("Reason: Server Not Found");
			}
			else if (commID.equals("1")) {
				System.err.println("Reason: Valid credentials could not be found.");
			}
			else if (commID.equals("3")) {
				System.err.println("Reason: Client and server are incompatible." +
						" Make sure you have the latest version of the Pipeline.");
			}
			else if (commID.equals("4")) {
				System.err.println("Reason: Unrecoverable error.");
			}
			System.exit(1);
		}
		else {
			// When mapping requests are enabled, validation is not started here; only the
			// combined-settings request is sent.
			if (sendServerMappingRequests) {
				cm.setPendingServerResponses(1);//only 1 server, otherwise multiple servers error and wouldn't get here
				cm.requestCombinedSettings(commID);
			}
			else {
				beginValidation();
			}
		}
	}
	
	// The connection manager tells of a failed connection by its status or a failed operation
	// rather than by a one-character code; both end here as the code's reason.
	@Override
	public void netConnectionStatus(ConnectionStatus status) {
		// Authentication statuses map to code "1" and "Not Connected" maps to "0"; any other
		// status is ignored.
		String current = status.getCurrentStatus();
		if ("Authentication rejected".equals(current) || "Authentication failed".equals(current)) {
			netFoundConnection("1", null);
		} else if ("Not Connected".equals(current)) {
			netFoundConnection("0", null);
		}
	}

	@Override
	public void netOpFailed(ProblemReply prob) {
		// Every failed operation is reported as code "1", so the printed reason is the credentials
		// message.
		netFoundConnection("1", null);
	}

	// ValidationListener methods
	@Override
	public void validationStarted() {}
	
	@Override
	public void validationModule(String modID) {}
	
	@Override
	public void validationStatusMessage(String message) {}
	
	@Override
	public void validationStatusMessage2(String message) {}
	
	@Override
	public void validationExceptions(List<ValidationException> valExceptions) {
		// Replaces any list stored earlier, including one set by the constructor.
		this.valExceptions = valExceptions;
	}

	@Override
	public void validationComplete(ValidationEvent ev) {
		int num_error = 0;
		int num_warnings = 0;
		StringBuilder output = new StringBuilder();

		for(ValidationException ve : valExceptions) {
			if(ve.isError()){
				num_error++;
			}
			else {
				num_warnings++;
			}
		}
		// Example: 2 errors and 1 warning without ignoreWarnings gives " found 2 errors and 1
		// warning\n (Warnings can be ignored by using -ignorewarnings option.) \n\n". The leading
		// space is there because the text is appended directly after the path.
		if(valExceptions.size() > 0) {
			output.append(" found ");
			if(num_error > 0) {
				if(num_error == 1) {
					output.append("1 error ");
				}
				else {
					output.append(num_error + " errors ");
				}
			}
			if(num_error > 0 && num_warnings > 0) {
				output.append("and ");
			}
			if(num_warnings > 0) {
				if(num_warnings == 1) {
					output.append("1 warning");
				}
				else {
					output.append(num_warnings + " warnings");
				}
				if(!ignoreWarnings) {
					output.append("\n (Warnings can be ignored by using -ignorewarnings option.) ");
				}
				else {
					output.append(" (warnings are ignored)");
				}
			}
			output.append("\n");
		}
		output.append("\n");
		
		//collect required parameters for later
		List<RequiredParameterMissingException> requiredEx = new LinkedList<RequiredParameterMissingException>();
		for(ValidationException ex : valExceptions) {
			if(ex.isError()) {
				output.append("(Error) ");
			}
			else {
				output.append("(Warning) ");
			}
			// Required-parameter exceptions get only their tag on this line; their details appear
			// in the XML block below.
			if(ex instanceof RequiredParameterMissingException) {
				requiredEx.add((RequiredParameterMissingException) ex);
			}
			else {
				if(ex.getModuleID() != null) {
					output.append(ex.getModuleID() + ": " + ex.getMessage() + "\n");
				}
				else {
					output.append(ex.getMessage() + "\n");
				}
			}
		}
		
		//construct an xml array of the required parameters
		if(!requiredEx.isEmpty()) {
			List<Parameter> paramList = ModuleUtils.getDeepModuleParameters(modGroup);
			
			// With HashMap's default 0.75 load factor, a factor above 1/0.75 keeps the map from
			// resizing; for example, 100 parameters give a capacity of 135, which rounds up to a
			// 256-slot table.
			int size = (int)(paramList.size() * 1.35); //1.35 is to make the size of HashMap bigger and avoid collision
			Map<String, Parameter> paramMap = new HashMap<String, Parameter>(size);
			for (Parameter p : paramList) {
				paramMap.put(p.getID(), p);
			}
			output.append("\n" +"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +"\n");
			output.append("<RequiredParameters>" +"\n");
			for(RequiredParameterMissingException rpme : requiredEx) {
				StringBuilder sb = new StringBuilder();
				// The parameter is found by ID to fill in the attributes, and fileType is written
				// only when the type is exactly "File".
				Parameter p = paramMap.get(rpme.getParameterID());
				// add attributes
				sb.append("\t<Parameter paramID=\"" + rpme.getParameterID() + "\"");
				sb.append("\n\t\tmoduleId=\"" +rpme.getModuleID()+"\"");
				if(p.isInput()) {
					sb.append("\n\t\tinput=\"true\"");
				} else {
					sb.append("\n\t\tinput=\"false\"");
				}
				sb.append("\n\t\tcardinality=\"" + p.getCardinality()+"\"");
				sb.append("\n\t\ttype=\"" + p.getParameterType()+"\"");
				if(p.getParameterType().equals("File")) {
					sb.append("\n\t\tfileType=\"" + p.getFileTypes()+"\"");
				}
				sb.append(" />"); // close element tag
				output.append(sb.toString() + "\n");
			}
			output.append("</RequiredParameters>" + "\n");
		}

		// Warnings are skipped only when ignoreWarnings is set and there are no errors at all.
		boolean skippedWarning = ignoreWarnings && (num_error == 0);
		
		// Execution happens when it was requested and there are either no exceptions or only
		// ignored warnings. Otherwise validationDone gets false for an empty exception list and
		// true for any exceptions, ignored warnings included.
		if(execute && (valExceptions.isEmpty() || skippedWarning)) {
			if(skippedWarning) {
				System.out.println("Validation for " + this.path + output.toString());
				System.out.println("Skipping warnings because -ignorewarnings option specified... \n");
			}
			// Kick off CLIManager local execution
			cm.executeWorkflow(modGroup, entry);
		} else if(valExceptions.isEmpty()) {
			cm.validationDone(false, entry, output.toString());
		} else {
			cm.validationDone(true, entry, output.toString());
		}
	}

	@Override
	public void validationCancel() {}
}
