package ui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;

import execution.message.ServerStatMessage;

/**
 * Control bar button summing up the load of the connected servers: free slots over all slots.
 * It keeps the latest statistics message of each server; a click opens the statistics window.
 */
public class ServerStatButton extends JButton {

	static final long serialVersionUID = 1L;

	private final Map<String, ServerStatMessage> messages;

	public ServerStatButton() {
		messages = new HashMap<String, ServerStatMessage>();
		setFocusable(false);
		setVisible(false);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PipelineFrame frame = PipelineFrame.getPipelineFrame();
				frame.getServerStatsDialog().setLocationRelativeTo(frame);
				frame.getServerStatsDialog().setVisible(true);
			}
		});
	}

	/**
	 * Keeps the message as the latest of its server. Returns the server's position among the
	 * servers sorted by name, or -1 when the message names no server.
	 */
	public synchronized int addServerStatMessage(ServerStatMessage ssm) {
		if (ssm == null || ssm.getFrom() == null) {
			return -1;
		}
		messages.put(ssm.getFrom(), ssm);
		List<String> names = new ArrayList<String>(messages.keySet());
		Collections.sort(names);
		return names.indexOf(ssm.getFrom());
	}

	/**
	 * Forgets the messages that came through the connection.
	 */
	public synchronized void removeServerStatMessages(String communicatorID) {
		messages.values().removeIf(ssm -> communicatorID.equals(ssm.getCommunicatorID()));
	}

	public synchronized ServerStatMessage getServerStatMessage(String hostname) {
		return messages.get(hostname);
	}

	/**
	 * Free execution slots of each server: its slots less its running jobs.
	 */
	public synchronized Map<String, Integer> getServerAvailableSlots() {
		Map<String, Integer> slots = new HashMap<String, Integer>();
		for (Map.Entry<String, ServerStatMessage> e : messages.entrySet()) {
			ServerStatMessage m = e.getValue();
			slots.put(e.getKey(), Math.max(0, m.getTotalSlotCount() - m.getRunningJobCount()));
		}
		return slots;
	}

	public synchronized void updateButtonContent() {
		if (messages.isEmpty()) {
			setVisible(false);
			return;
		}
		int total = 0, running = 0, queued = 0;
		for (ServerStatMessage m : messages.values()) {
			total += Math.max(0, m.getTotalSlotCount());
			running += m.getRunningJobCount();
			queued += m.getQueuedJobCount();
		}
		setText(Math.max(0, total - running) + "/" + total + " free");
		setToolTipText(messages.size() + " server(s): " + running + " running, " + queued + " queued");
		setVisible(true);
	}
}
