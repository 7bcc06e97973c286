package ui.gui.runnables;

import javax.swing.JOptionPane;

/**
 * Shows a message that a server administrator sent to this user. Run on the Swing event thread.
 */
public class PopupUserMessageRunnable implements Runnable {

    private String adminUsername;
    private String message;
    private String serverAddress;
    private String communicatorID;

    public PopupUserMessageRunnable(String adminUsername, String message, String serverAddress, String communicatorID) {
        this.adminUsername = adminUsername;
        this.message = message;
        this.serverAddress = serverAddress;
        this.communicatorID = communicatorID;
    }

    public void run() {
        String title = "Message from " + adminUsername + " (" + serverAddress + ")";
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
