package network.net.sender;

/**
 * The main interface which all Senders must implement.
 */
public interface Sender extends Runnable {
	/**
	 * Runs this sender.
	 */
	@Override
	public void run();
}
