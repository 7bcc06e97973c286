/*
 * Holds the command names sent over a connection. Communicator.receiveCommand compares each
 * incoming command with these strings using equals to choose the receiver that handles it.
 */
package network.net;

public class Command {
	public final static String PING = "ping";
	/**
	 * A received ping reply is not given to a receiver; it only releases the ping semaphore.
	 */
	public final static String PING_REPLY = "pingReply";
	public final static String END_STRING = "end";
	public final static String FILE_TRANSFER = "fileTransfer";
	public static final String BYE = "goodBye";
	public static final String MESSAGE_TRANSFER = "messageTransfer";
	public static final String GET_FILE = "getFile";
	public static final String FILE_CHECK = "fileCheck";
	public static final String FILE_CHECK_REPLY = "fileCheckReply";
	public static final String PROBLEM_REPLY = "problemReply";
	public static final String MKDIR = "mkdir";
	public static final String GET_DIR_LIST = "getDirList";
	public static final String SWITCH_TO_FILE_TRANSFER = "switchToFileTransfer";
	public static final String STOP_FILE_TRANSFER = "stopFileTransfer";

}
