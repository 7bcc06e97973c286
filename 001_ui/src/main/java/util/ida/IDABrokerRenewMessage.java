package util.ida;

import java.io.Serializable;

/**
 * Sent by a client so the server keeps the user's IDA login alive.
 */
public class IDABrokerRenewMessage implements Serializable {
	static final long serialVersionUID = 1L;

	public String idaUseremail;
	public String idaPassword;
	/** Replace the renewer even if the user has one. */
	public boolean forceRenewBroker = false;
}
