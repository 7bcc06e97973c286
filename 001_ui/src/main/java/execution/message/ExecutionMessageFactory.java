/*
 * Builds the request and reply messages of the execution layer, each stamped with the source name
 * fixed at construction. Workflow control and session-listing requests always go to the fixed
 * execution manager name. Remote browser queries, server statistics and system info messages go to
 * a sink the caller names. Each method only constructs and returns the message; sending it is left
 * to the caller.
 */
package execution.message;

import data.Filetype;

import execution.status.ExecutionUsageStatus;

import java.util.List;

import messaging.Message;

import server.util.UserEmailConfig;

/**
 * Builds the messages addressed to (or sent by) the execution manager, with the given manager
 * name as their source.
 */
public class ExecutionMessageFactory {

	/** Name of the manager the execution requests go to. */
	private static final String EXECUTION_MANAGER = "ExecutionManager";

	/**
	 * Source name placed on every message this factory builds; it is set once and never changed.
	 */
	private final String source;

	public ExecutionMessageFactory(String source) {
		// A null source is rejected here, so no message is ever built without one; an empty string
		// is still accepted.
		if (source == null) {
			throw new IllegalArgumentException("Source can not be null");
		}
		this.source = source;
	}

	/**
	 * The request that runs a workflow on the server.
	 */
	public Message generateExecuteWorkflowMessage(String tempKey, String workflowXML, String fileName, String requestor) {
		// The message constructor throws IllegalArgumentException when tempKey or workflowXML is
		// null or empty, so that failure reaches the caller of this method. fileName and requestor
		// are passed on without any check.
		return new ExecuteWorkflowMessage(source, EXECUTION_MANAGER, tempKey, workflowXML, fileName, requestor);
	}

	public Message generateExecutionStopWorkflowMessage(String sessionId) {
		return new ExecutionStopWorkflowMessage(source, EXECUTION_MANAGER, sessionId);
	}

	public Message generatePauseWorkflowMessage(String sessionId) {
		return new PauseWorkflowMessage(source, EXECUTION_MANAGER, sessionId);
	}

	public Message generateResumeWorkflowMessage(String sessionId) {
		return new ResumeWorkflowMessage(source, EXECUTION_MANAGER, sessionId);
	}

	public Message generateResetWorkflowMessage(String sessionId) {
		return new ResetWorkflowMessage(source, EXECUTION_MANAGER, sessionId);
	}

	public Message generateGetReconnectWorkflowXMLMessage(String sessionId, String communicatorId, String requestor, String fileName) {
		return new GetReconnectWorkflowXMLMessage(source, EXECUTION_MANAGER, sessionId, communicatorId, requestor, fileName);
	}

	public Message generateListExecutionSessionHistoryMessage(String requestor, String communicatorId, boolean notFinishedOnly) {
		return new ListExecutionSessionHistoryMessage(source, EXECUTION_MANAGER, requestor, communicatorId, notFinishedOnly);
	}

	public Message generateListExecutionSessionStatusMessage(String requestor, String communicatorId, boolean listAllUsers,
			boolean includeInstanceStateCounts, boolean notFinishedOnly) {
		return new ListExecutionSessionsMessage(source, EXECUTION_MANAGER, requestor, communicatorId, listAllUsers,
				includeInstanceStateCounts, notFinishedOnly);
	}

	/**
	 * The sink comes from the caller rather than the fixed manager name, so a query can be
	 * addressed to any component. This overload passes no file types.
	 */
	public Message generateRemoteBrowserQueryMessage(String sink, String command, List<Object> arguments) {
		return new RemoteBrowserQueryMessage(source, sink, command, arguments);
	}

	public Message generateRemoteBrowserQueryMessage(String sink, String command, List<Object> arguments, List<Filetype> filetypes) {
		return new RemoteBrowserQueryMessage(source, sink, command, arguments, filetypes);
	}

	/**
	 * The usage list and the four job and slot counts are forwarded as given to the message for
	 * the named sink.
	 */
	public Message generateServerStatMessage(String sink, List<ExecutionUsageStatus> usageStatusList, int backloggedJobCount,
			int queuedJobCount, int runningJobCount, int totalSlotCount) {
		return new ServerStatMessage(source, sink, usageStatusList, backloggedJobCount, queuedJobCount, runningJobCount, totalSlotCount);
	}

	public Message generateSystemInfoMessageClient(String sink) {
		return new SystemInfoMessage(source, sink);
	}

	/**
	 * The server-side variant adds the user email configuration. The client variant above builds
	 * the same message type with only source and sink.
	 */
	public Message generateSystemInfoMessageServer(String sink, UserEmailConfig config) {
		return new SystemInfoMessage(source, sink, config);
	}
}
