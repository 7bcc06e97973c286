package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.XMLProtocolGenerator;

/**
 * A {@link Sender} which replies to a problem message received
 */
public class ProblemReplySender extends AbstractSender {
	private Communicator communicator = null;
	private Acceptor acceptor = null;
	private DataOutputStream dataOutputStream = null;
	private String uuid = null;
	private String problem = null;
	private String detail = null;

	/**
	 * Class constructor
	 * 
	 * @param communicator the communicator using the sender
	 * @param acceptor the associated acceptor
	 * @param dataOutputStream the stream to write on
	 * @param uuid the uuid
	 * @param problem the problem
	 * @param detail problem details
	 */
	public ProblemReplySender(Communicator communicator, Acceptor acceptor,
			DataOutputStream dataOutputStream, String uuid,
			String problem, String detail) {
		this.communicator = communicator;
		this.acceptor = acceptor;
		this.dataOutputStream = dataOutputStream;
		this.uuid = uuid;
		this.problem = problem;
		this.detail = detail;
	}
	
	@Override
	public void send() {
		try {

			// create the xml message
			String xml = generateXML();
			// The length prefix is the byte count in the platform default charset, which the
			// reader must also use to decode.
			byte[] xmlBytes = xml.getBytes();

			// send it
			dataOutputStream.writeInt(xmlBytes.length);
			dataOutputStream.flush();
			dataOutputStream.write(xmlBytes);
			dataOutputStream.flush();
		} catch (IOException ex) {
			// Failures are only printed; send returns normally and the caller is not told the
			// reply was lost.
			ex.printStackTrace();
		}
	}
	
	@Override
	public String generateXML() throws IOException {
		// Fields go out in the order uuid, problem, detail; each value is passed as given, even if
		// null.
		List<DataObject> dataObjects = new LinkedList<DataObject>();
		
		dataObjects.add(new DataObject("uuid", uuid));
		dataObjects.add(new DataObject("problem", problem));
		dataObjects.add(new DataObject("detail", detail));
		
		return XMLProtocolGenerator.generate("problemReply", dataObjects);
	}
	
	@Override
	public String getSenderType() {
		// Matches the message type given to generate.
		return "problemReply";
	}
}
