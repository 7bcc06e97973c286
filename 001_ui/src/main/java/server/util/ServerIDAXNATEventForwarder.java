package server.util;

import data.file.parser.ParseXNATCatalogResponse;

import server.ServerManager;

import util.ida.IDAEvent;
import util.ida.IDATransferRequest;
import util.xnat.XNATParsingRequest;

/**
 * Passes the events of one IDA download or XNAT request back to the client that asked for it, and
 * tells the server manager when it is over.
 */
public class ServerIDAXNATEventForwarder {
	private final ServerManager serverManager;
	private final String from;
	private final String webClientID;
	private final String commId;
	private final IDATransferRequest idaRequest;
	private final XNATParsingRequest xnatRequest;

	/** For an IDA download. */
	public ServerIDAXNATEventForwarder(ServerManager serverManager, String from, String webClientID,
			String commId, IDATransferRequest idaRequest) {
		this.serverManager = serverManager;
		this.from = from;
		this.webClientID = webClientID;
		this.commId = commId;
		this.idaRequest = idaRequest;
		this.xnatRequest = null;
	}

	/** For an XNAT request. */
	public ServerIDAXNATEventForwarder(ServerManager serverManager, String commId, XNATParsingRequest xnatRequest) {
		this.serverManager = serverManager;
		this.from = "GUIManager";
		this.webClientID = null;
		this.commId = commId;
		this.idaRequest = null;
		this.xnatRequest = xnatRequest;
	}

	public void sendIDAEvent(IDAEvent event) {
		serverManager.sendIDAEvent(event, from, webClientID, commId);
	}

	public void sendXNATEvent(ParseXNATCatalogResponse response) {
		serverManager.sendXNATEvent(response, commId);
	}

	/** The IDA download ended, done, failed or cancelled. */
	public void idaFinished() {
		if (idaRequest != null)
			serverManager.finishedIDATransferRequest(idaRequest);
	}

	/** The XNAT request ended, done, failed or cancelled. */
	public void xnatFinished() {
		if (xnatRequest != null)
			serverManager.finishedXNATParsingRequest(xnatRequest);
	}
}
