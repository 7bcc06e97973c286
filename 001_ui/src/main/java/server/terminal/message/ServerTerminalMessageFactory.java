/*
 * Builds terminal messages for a single sender. The source given at construction is stamped on
 * each message, each method takes the sink as its to argument, and each method supplies its own
 * command type string. Every method returns the new message typed only as Message, so a receiver
 * has to cast it to the concrete class to read the payload. Several methods share one message
 * class and differ only in the command type they pass.
 */
package server.terminal.message;

import execution.userManagement.UserUsageItem;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import messaging.Message;

import network.net.CommunicatorInfo;

import server.terminal.ServerMemoryUsage;
import server.util.UpdateItem;

public class ServerTerminalMessageFactory
{
	public ServerTerminalMessageFactory(String source)
	{
		this.source = source;
	}

	public Message generateConnectionListMessage(String to, List<CommunicatorInfo> cil)
	{
		Message message = new ConnectionListMessage(source, to, cil);
		return (message);
	}

	public Message generateUserUsageMessage(String to, List<UserUsageItem> uuil)
	{
		Message message = new UserUsageMessage(source, to, uuil);
		return (message);
	}

	public Message generateJobReportMessage(String to, List<String> pluginJobs, List<String> gridManagerJobs, Set<String> dbJobs)
	{
		Message message = new JobReportMessage(source, to, pluginJobs, gridManagerJobs, dbJobs);
		return (message);
	}

	public Message generateMemoryFootprintMessage(String to, ServerMemoryUsage smu)
	{
		Message message = new MemoryFootprintMessage(source, to, smu);
		return (message);
	}

	public Message generateStopWorkflowMessage(String to, String sessionKey)
	{
		Message message = new StopWorkflowMessage(source, to, sessionKey);
		return (message);
	}

	public Message generateThreadUsageMessage(String to, int threadCount, int peakThreadCount)
	{
		Message message = new ThreadUsageMessage(source, to, threadCount, peakThreadCount);
		return (message);
	}

	/**
	 * The get and set variants share PreferencesMessage and are told apart only by their command
	 * type. Only the get variant carries default values and a version token; the set variant
	 * leaves both null.
	 */
	public Message generateGetPreferencesMessage(String to, Map<String, String> prefs, Map<String, String> defaultValues, String token)
	{
		Message message = new PreferencesMessage(source, to, "getServerPreferences", prefs, defaultValues, token);
		return (message);
	}

	public Message generateSetPreferencesMessage(String to, Map<String, String> prefs)
	{
		Message message = new PreferencesMessage(source, to, "setServerPreferences", prefs);
		return (message);
	}

	public Message generateUpdateItemMessage(String to, List<UpdateItem> list)
	{
		// Checking, installing and in-progress updates all use UpdateItemMessage. A receiver can
		// distinguish them only by the command type string.
		Message message = new UpdateItemMessage(source, to, list, "SERVER_CHECK_UPDATES");
		return (message);
	}
        public Message generateUpdateLogsMessage(String to, List<String> list)
	{
		Message message = new UpdateLogsMessage(source, to, list, "SERVER_UPDATE_LOGS");
		return (message);
	}

	public Message generateInstallUpdateMessage(String to, List<UpdateItem> list)
	{
		Message message = new UpdateItemMessage(source, to, list, "SERVER_INSTALL_UPDATES");
		return (message);
	}

	/**
	 * Wraps the single item in a new one-element LinkedList, so receivers read it the same way as
	 * the list-based update messages. Even a null item produces a list of size one.
	 */
	public Message generateInstallingUpdatesMessage(String to, UpdateItem updateItem)
	{
		List<UpdateItem> list = new LinkedList<UpdateItem>();
		list.add(updateItem);
		Message message = new UpdateItemMessage(source, to, list, "SERVER_INSTALLING_UPDATES");
		return (message);
	}

	public Message generateRestartingServerMessage(String to)
	{
		Message message = new RestartingServerMessage(source, to, "SERVER_RESTARTING_SERVER");
		return (message);
	}
	
	public Message generateGetServerInfoMessage(String to, String plVersion, String osVersion)
	{
	    Message message = new ServerInfoMessage(source, to, "getServerInfo", plVersion, osVersion);
	    return message;
	}
	
	/**
	 * The granted flag, last user and token are passed through as given under
	 * "requestPrefEditReply".
	 */
	public Message generatePrefEditReplayMessage(String to, boolean granted, String lastuser, String token) 
	{
	    Message message = new ServerPreferencesReplyMessage(source, to, "requestPrefEditReply", granted, lastuser, token);
	    return message;
	}
	
	/**
	 * The sender name stamped on every message this factory builds.
	 */
	private final String source;
	private final String sink = "ServerManager";
}
