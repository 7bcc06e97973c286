package execution.message;

import data.Filetype;

import java.util.LinkedList;
import java.util.List;

import messaging.AbstractMessage;

public class RemoteBrowserQueryMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private String command;
	private List<Object> arguments;
	private List<Filetype> filetypes;

	/**
	 * @param source
	 * @param sink
	 * @param command
	 * @param arguments
	 * @param filetypes
	 */
	public RemoteBrowserQueryMessage(final String source, final String sink, final String command,
			final List<Object> arguments, final List<Filetype> filetypes) {
		super(source, sink, "remoteBrowserQuery");
		this.command = command;
		this.arguments = arguments;
		this.filetypes = filetypes;
	}

	public RemoteBrowserQueryMessage(final String source, final String sink, final String command,
			final List<Object> arguments) {
		super(source, sink, "remoteBrowserQuery");
		this.command = command;
		this.arguments = arguments;
		// Without filetypes, an empty list is used, so getFiletypes never returns null from this
		// constructor. The other constructor stores whatever it is given, including null.
		this.filetypes = new LinkedList<Filetype>();
	}

	/**
	 * @return the command
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * @return the arguments
	 */
	public List<Object> getArguments() {
		return arguments;
	}

	/**
	 * @return the filetypes
	 */
	public List<Filetype> getFiletypes() {
		return filetypes;
	}

	/** Use this message to instruct a remote file browser to exit */
	public static class RemoteFileServerShutdownMessage extends RemoteBrowserQueryMessage {

		public RemoteFileServerShutdownMessage() {
			// Empty source and sink, with null command and arguments; filetypes is still an empty
			// list. Only the subclass type marks this as a shutdown request.
			super("","",null,null);
		}

	}

}
