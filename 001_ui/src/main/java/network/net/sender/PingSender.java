package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;

import network.net.XMLProtocolGenerator;

/**
 * Sends a ping to a client/server who is expecting a reply
 */
public class PingSender extends AbstractSender {
	private DataOutputStream dataOutputStream = null;

	/**
	 * Class constructor
	 * 
	 * @param dataOutputStream
	 *            the output stream to write on
	 */
	public PingSender(DataOutputStream dataOutputStream) {
		this.dataOutputStream = dataOutputStream;
	}

	@Override
	public void send() {
		// Errors are swallowed; if the connection is gone the ping is simply not sent and no
		// exception reaches the caller.
		try {

			// create the XML message and get its byte array equivalent
			String xml = generateXML();
			// Default-charset bytes; the int written before them is this byte count, so the reader
			// can read exactly the payload.
			byte[] xmlBytes = xml.getBytes();

			// tell the reader the length of the message and send the xml
			dataOutputStream.writeInt(xmlBytes.length);
			dataOutputStream.flush();
			dataOutputStream.write(xmlBytes);
			dataOutputStream.flush();
		} catch (SocketException ex) {
			// connection failed
		} catch (IOException ex) {
			// io exception
		}
	}

	@Override
	public String generateXML() throws IOException {
		// will only contain 'msgtype'
		return XMLProtocolGenerator.generate("ping", null);
	}

	@Override
	public String getSenderType() {
		return "ping";
	}
}
