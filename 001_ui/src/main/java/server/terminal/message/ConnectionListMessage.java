/*
 * Carries a list of CommunicatorInfo entries from a source to a sink under the fixed command type
 * "serverConnectionList". The constructor stores the list reference it is given, and only the
 * getter is public.
 */
package server.terminal.message;

import java.util.List;

import messaging.AbstractMessage;

import network.net.CommunicatorInfo;

public class ConnectionListMessage extends AbstractMessage
{
	public ConnectionListMessage(String source, String sink, List<CommunicatorInfo> cil)
	{
		super(source, sink, "serverConnectionList");
		setCommunicatorInfoList(cil);
	}
	
	public List<CommunicatorInfo> getCommunicatorInfoList() { return communicatorInfoList; }

	private void setCommunicatorInfoList(List<CommunicatorInfo> cil) { communicatorInfoList = cil; }

	private List<CommunicatorInfo> communicatorInfoList;
	static final long serialVersionUID = 1;
}
