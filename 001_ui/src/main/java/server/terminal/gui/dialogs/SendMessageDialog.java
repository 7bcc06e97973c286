/*
 * Modal dialog for typing a text message and sending it through the GUI terminal. The message goes
 * either to a list of usernames or, when the list is null, to every connected user. showDialog
 * lazily creates one shared instance and sets its recipients before each showing. The constructor
 * builds the components before laying them out and wiring listeners, because both later steps use
 * those components. Sending rejects blank text, asks for confirmation only when broadcasting, and
 * hides the dialog after a successful send without clearing the text.
 */
package server.terminal.gui.dialogs;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import server.terminal.gui.GUITerminal;

import ui.gui.ComponentFactory;

public class SendMessageDialog extends JDialog {
    /**
     * These strings equal SpringLayout's WEST, EAST, NORTH and SOUTH edge names, which
     * putConstraint and setConstraint expect.
     */
    private final String west = "West";
    private final String east = "East";
    private final String north = "North";
    private final String south = "South";
    /**
     * Gap in pixels between the panel's top, left and right edges and the scroll pane; dist is the
     * horizontal gap between Close and Clear.
     */
    private final int panelMargin = 20;
    private final int dist = 5;
    private final int vDist = 8;          //vertical distance

    /**
     * Shared instance created by showDialog on its first call and reused afterwards.
     */
    private static SendMessageDialog dialog;

    private JScrollPane textAreaScrollPane;
    private JTextArea textArea;
    private JButton closeButton;
    private JButton clearButton;
    private JButton sendButton;

    private List<String> recipients;   // if null the message is sent to ALL online
    static final long serialVersionUID = 1L;

    public SendMessageDialog(JFrame owner) {
        // Because the dialog is modal, the setVisible(true) call in showDialog does not return
        // until the dialog is hidden again.
        super(owner, true); //modal dialog
        setTitle("Send a message to online users");
        setSize(530, 500);
        initComponents();
        initLayout();
        initListeners();
        setLocationRelativeTo(owner);
    }
    private void initComponents() {
        textArea = ComponentFactory.textarea();

        textArea.setColumns(40);
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);
        textAreaScrollPane = new JScrollPane(textArea);
        // With setSize(530, 500) fixed just before, this preferred size only seeds the layout. The
        // east constraint in initLayout then sets the actual width.
        textAreaScrollPane.setPreferredSize(new Dimension(300, 400));

        closeButton = ComponentFactory.button("Close");
        clearButton = ComponentFactory.button("Clear");
        sendButton = ComponentFactory.button("Send");
    }

    private void initLayout() {
        SpringLayout layout = new SpringLayout();
        JPanel panel = new JPanel();
        panel.setLayout(layout);
        getContentPane().add(panel);

        panel.add(textAreaScrollPane);
        // stretch the scroll pane up to margin size
        layout.getConstraints(textAreaScrollPane).setConstraint(east,
                                                                Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, panel)));
        layout.putConstraint(north, textAreaScrollPane, panelMargin, north, panel);
        layout.putConstraint(west, textAreaScrollPane, panelMargin, west, panel);

        panel.add(closeButton);
        // All three buttons sit vDist pixels below the scroll pane. Close lines up with its left
        // edge, Clear sits dist pixels right of Close, and Send lines up with its right edge.
        layout.putConstraint(north, closeButton, vDist, south, textAreaScrollPane);
        layout.putConstraint(west, closeButton, 0, west, textAreaScrollPane);

        panel.add(clearButton);
        layout.putConstraint(north, clearButton, vDist, south, textAreaScrollPane);
        layout.putConstraint(west, clearButton, dist, east, closeButton);

        panel.add(sendButton);
        layout.putConstraint(north, sendButton, vDist, south, textAreaScrollPane);
        layout.putConstraint(east, sendButton, 0, east, textAreaScrollPane);

        panel.validate();
    }

    private void initListeners() {
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeButtonAction();
            }
        }) ;
        sendButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendButtonAction();
            }
        });
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearButtonAction();
            }
        });
    }
    /**
     * Clear asks for confirmation only when the text has non-whitespace content. A blank or
     * whitespace-only area is left as it is.
     */
    private void clearButtonAction() {
        String msg = textArea.getText();
        if(msg.trim().length() > 0) {    // message not empty, confirm
            int response = JOptionPane.showConfirmDialog(this, "Are you sure that you want to clear " +
                         "the existing message ? ", "Confirm",
                         JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                         new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")));
            if(response == JOptionPane.YES_OPTION) {
                textArea.setText("");
            }
        }
    }
    private void closeButtonAction() {
        setVisible(false);
    }

    /**
     * Flow: reject blank text, decide whether confirmation is needed, send, then report success or
     * failure.
     */
    private void sendButtonAction() {
        String msg = textArea.getText();
        if(msg.trim().length() == 0) {  // can't send an empty message
            JOptionPane.showMessageDialog(this, "Can't send an empty message. Please enter the message first",
                                          "Error", JOptionPane.ERROR_MESSAGE);
            return;
        } else {
            boolean yesSend = false;
            // A null recipient list means a broadcast, so the user must confirm. An empty but
            // non-null list skips the prompt and is passed on as is.
            if(recipients == null) { // will send to all users, need confirmation
                int response = JOptionPane.showConfirmDialog(this, "Are you sure that you want to send this message " +
                        "to ALL connected users ? ", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                        new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")));
                if(response == JOptionPane.YES_OPTION) {
                    yesSend = true;
                }
            } else {  // don't need confirmation
                yesSend = true;
            }
            if(yesSend) {
                // go ahead and send
                if(GUITerminal.getGUITerminal().sendUserMessage(msg, recipients)) {
                    JOptionPane.showMessageDialog(this, "Your message was successfully sent.", "Message sent",
                                                  JOptionPane.INFORMATION_MESSAGE,
                                                  new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")));
                    // close the dialog
                    setVisible(false);
                } else {
                    JOptionPane.showMessageDialog(this, "Failed to send the mesage", "Message not sent",
                                                  JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Copies the caller's names into the dialog's own list and reuses that list across calls, so
     * later changes to the caller's list do not alter the recipients.
     */
    public void setRecipients(List<String> recList) {
        if(recList != null) {
            if(this.recipients == null) {
                this.recipients = new ArrayList<>();
            } else {
                this.recipients.clear();
            }
            this.recipients.addAll(recList);
        } else {
            // null means the message goes to all online users
            this.recipients = null;
        }
    }
    /**
     * The dialog will be created only if it has never been created (is null),
     * so dialog creation is deferred until it is really needed.
     * @param owner the owner frame, used to set location of dialog
     * @param recipients who will receive this message. If null the message is sent to all
     */
    public static void showDialog(JFrame owner, List<String> recipients) {
        // The owner is used only when the first call creates the dialog. Later calls neither
        // reposition it nor change its owner.
        if(dialog == null) {    // create the dialog
            synchronized(SendMessageDialog.class) {
                if(dialog == null) {
                    dialog = new SendMessageDialog(owner);
                }
            }
        }
        // Recipients are reset on every call, so a list from an earlier showing does not carry
        // over to a broadcast.
        dialog.setRecipients(recipients);
        dialog.setVisible(true);
    }
}
