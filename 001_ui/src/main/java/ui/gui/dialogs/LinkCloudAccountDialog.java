/*
 * Modal dialog that links a Dropbox or Box account through the vendor's web authorization page.
 * After the widgets are built and laid out, populateData queues work on the Swing event thread.
 * That work fetches an authorization URL into url and urlField, and for Dropbox it also keeps the
 * session and request-token info that the Done handler needs. Open Link Page opens that URL in a
 * browser and reveals Done, plus the code field for Box. Done exchanges the Dropbox request token
 * or the typed Box code for an AccessToken, closes the dialog, hands the token to the
 * CloudStoragePanel and records the outcome in the client's isLinked flag.
 */
package ui.gui.dialogs;

import cloud.AccessToken;
import cloud.CloudStorage;
import cloud.com.box.BoxClient;
import cloud.com.dropbox.DropboxClient;
import cloud.com.dropbox.client2.DropboxAPI;
import cloud.com.dropbox.client2.session.AccessTokenPair;
import cloud.com.dropbox.client2.session.AppKeyPair;
import cloud.com.dropbox.client2.session.Session;
import cloud.com.dropbox.client2.session.WebAuthSession;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import pipeline.Constants;
import ui.gui.ComponentFactory;
import ui.gui.panels.CloudStoragePanel;

import util.NativeCalls;

public class LinkCloudAccountDialog extends JDialog {

    static final long serialVersionUID = 1L;

    /**
     * Points at this dialog once initComponents runs, and serves as the parent of the link-failed
     * message box.
     */
    private JDialog self;
    /**
     * Receives the AccessToken through linkSuccessful once a link succeeds.
     */
    private CloudStoragePanel cspanel;

    /// PRIVATE INSTANCE VARIABLES
    private SpringLayout layout;

    /// PRIVATE GUI COMPONENTS
    private JLabel infoLabel;
    private JTextField urlField;
    private JLabel codeLabel;
    private JTextField codeField;
    private JButton okButton;
    private JButton cancelButton;
    private JButton linkButton;

    /// CONSTANTS
    private final int dist = 5;
    /**
     * Vertical gap in pixels between stacked rows; the Done button sits twice this (16 px) below
     * the code field, and the buttons are this far apart horizontally.
     */
    private final int vDist = 8;
    /**
     * Inset in pixels from the dialog's left, top and right edges to its content.
     */
    private final int panelMargin = 20;

    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    /**
     * Selects every vendor-specific branch; only DROPBOX and BOX have behaviour, so any other
     * vendor leaves url unset and both Open Link Page and Done do nothing.
     */
    private CloudStorage.Vendor vendor;
    /**
     * Authorization page address, written by the queued work in populateData and read by the Open
     * Link Page handler; it stays null if the lookup throws, so that button then does nothing.
     */
    private String url;

    /**
     * Dropbox-only state created in populateData and reused by the Done handler: the API wrapper
     * over the web session, and the auth info whose request token pair is exchanged for an access
     * token.
     */
    private DropboxAPI<WebAuthSession> mDBApi;
    private WebAuthSession.WebAuthInfo info;
    private AppKeyPair appKeys;

    private String boxTicket;

    /**
     * Same instance as this, assigned at the end of the constructor and used as the parent for the
     * missing-code message.
     */
    private LinkCloudAccountDialog dialog;

    public LinkCloudAccountDialog(JDialog parentDialog, CloudStoragePanel cspanel, CloudStorage.Vendor vendor) {
        // Passing true makes the dialog modal over parentDialog.
        super(parentDialog, true);

        this.cspanel = cspanel;

        this.vendor = vendor;

        // Components must exist before the layout adds them and before listeners attach; vendor
        // must already be set because the title and label text use it.
        initComponents();
        initLayout();
        initListeners();

        // Set location
        setLocationRelativeTo(parentDialog);

        // Returns at once: the URL lookup is queued on the event thread and runs after the
        // constructor ends, so urlField shows its placeholder until then.
        populateData();

        dialog = this;
    }

    private void initComponents() {
        self = this;

        // Set title
        setTitle("Link " + vendor.toString() + " Account");

        infoLabel = ComponentFactory.label("<html>Please click Open Link Page and allow access to link your <br>"
                + vendor.toString() + " account. Then come back and click Done. <br><br>"
                + "You can also copy the URL below:</html>");
        Font f = new Font("sans-serif", Font.PLAIN, 12);
        infoLabel.setFont(f);
        urlField = ComponentFactory.textfield(url);

        codeLabel = ComponentFactory.label("Box Code:");
        codeField = ComponentFactory.textfield(50);
        // The Box code row stays hidden until Open Link Page is clicked for a Box link.
        codeLabel.setVisible(false);
        codeField.setVisible(false);

        // Buttons at the bottom of the dialog
        linkButton = ComponentFactory.button("Open Link Page");
        cancelButton = ComponentFactory.button("Cancel");
        okButton = ComponentFactory.button("Done");
        // Done appears only after the link page has been opened, so the token exchange cannot be
        // started before the user had a chance to authorize.
        okButton.setVisible(false);

        // This is the urlField that initLayout adds; it shows the placeholder until populateData
        // writes the real URL.
        urlField = ComponentFactory.textfield("loading...");
    }

    private void initLayout() {
        layout = new SpringLayout();
        setLayout(layout);
        // Fixed size of 400 by 260 pixels that the user cannot change.
        setPreferredSize(new Dimension(400, 260));
        setResizable(false);

        add(infoLabel);
        layout.putConstraint(west, infoLabel, panelMargin, west, this);
        layout.putConstraint(north, infoLabel, panelMargin, north, this);

        add(urlField);
        // East edge equals the dialog's east edge plus -20, so the field runs from 20 px inside
        // the left edge to 20 px before the right edge.
        layout.getConstraints(urlField).setConstraint(east,
                Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, this)));
        layout.putConstraint(west, urlField, panelMargin, west, this);
        layout.putConstraint(north, urlField, vDist, south, infoLabel);

        add(codeLabel);
        layout.putConstraint(west, codeLabel, panelMargin, west, this);
        layout.putConstraint(north, codeLabel, vDist, south, urlField);

        add(codeField);
        layout.getConstraints(codeField).setConstraint(east,
                Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, this)));
        layout.putConstraint(west, codeField, panelMargin, west, this);
        layout.putConstraint(north, codeField, vDist, south, codeLabel);

        add(okButton);
        // Buttons form a right-aligned row: Done against the right margin, Cancel 8 px to its
        // left, Open Link Page 8 px left of Cancel, all sharing Done's bottom edge.
        layout.putConstraint(east, okButton, -panelMargin, east, this);
        layout.putConstraint(north, okButton, 2*vDist, south, codeField);

        add(cancelButton);
        layout.putConstraint(east, cancelButton, -vDist, west, okButton);
        layout.putConstraint(south, cancelButton, 0, south, okButton);

        add(linkButton);
        layout.putConstraint(east, linkButton, -vDist, west, cancelButton);
        layout.putConstraint(south, linkButton, 0, south, okButton);

        validate();
        pack();
    }

    private void populateData() {
        Runnable doWorkRunnable = new Runnable() {
            @Override
            public void run() {
                // If any step throws, the exception is dropped, url stays null and urlField keeps
                // its placeholder.
                try {
                    if (vendor.equals(CloudStorage.Vendor.DROPBOX)) {

                        // APP_FOLDER limits the link to the app's own folder in the user's
                        // Dropbox.
                        Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;

                        appKeys = new AppKeyPair(Constants.DROPBOX_APP_KEY, Constants.DROPBOX_APP_SECRET);
                        WebAuthSession session = new WebAuthSession(appKeys, ACCESS_TYPE);
                        mDBApi = new DropboxAPI<WebAuthSession>(session);

                        // getAuthInfo yields a request token pair plus the page URL; the callback
                        // address carries the vendor's short name as parameter v.
                        info = mDBApi.getSession().getAuthInfo("http://app.example/files/cloud/linked.php?&v="
                                + vendor.toSimpleString());

                        url = info.url;

                        urlField.setText(url);

                    } else if (vendor.equals(CloudStorage.Vendor.BOX)) {
                        // Box needs only a URL here; the code the user receives on that page is
                        // typed into codeField later.
                        url = BoxClient.getTicketURL();
                        urlField.setText(url);
                    }
                } catch (Exception err) {
                }
            }
        };
        // Runs the lookup later on the event thread, where Swing expects the urlField.setText
        // calls to happen.
        SwingUtilities.invokeLater(doWorkRunnable);
    }

    private void initListeners() {
        linkButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Nothing happens until populateData has produced a non-empty URL.
                if (url != null && url.length() > 0) {
                    NativeCalls.openBrowser(url);

                    if (vendor.equals(CloudStorage.Vendor.BOX)) {
                        codeLabel.setVisible(true);
                        codeField.setVisible(true);
                    }

                    okButton.setVisible(true);
                }
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (vendor.equals(CloudStorage.Vendor.DROPBOX)) {
                    try {
                        // Exchanges the request token pair kept from populateData for an access
                        // token pair; any exception here goes to the failure branch below.
                        mDBApi.getSession().retrieveWebAccessToken(info.requestTokenPair);
                        AccessTokenPair token = mDBApi.getSession().getAccessTokenPair();

                        // Initialize with returned token
                        AccessToken accessToken = new AccessToken(token);

                        // Provide Dropbox link info if successful
                        dispose();
                        // The dialog closes before the panel is notified; if linkSuccessful
                        // throws, the catch sets isLinked to false.
                        cspanel.linkSuccessful(accessToken);

                        DropboxClient.isLinked = true;
                    } catch (Exception err) {
                        err.printStackTrace();
                        showLinkFailedDialog(vendor);

                        DropboxClient.isLinked = false;
                    }
                } else if (vendor.equals(CloudStorage.Vendor.BOX)) {
                    try {
                        // Surrounding whitespace is trimmed; an empty code only shows "Missing Box
                        // code." and keeps the dialog open for another try.
                        String code = codeField.getText().trim();

                        if (!code.isEmpty()) {

                            // A null or empty token from this exchange is treated as a failed
                            // link, the same as an exception.
                            String token = BoxClient.getAuthToken(code);

                            if(token != null && !token.isEmpty()){

                                // Initialize with returned token
                                AccessToken accessToken = new AccessToken(token, CloudStorage.Vendor.BOX);

                                // Provide Box link info if successful
                                dispose();
                                cspanel.linkSuccessful(accessToken);

                                BoxClient.isLinked = true;
                            } else{
                                showLinkFailedDialog(vendor);
                                BoxClient.isLinked = false;
                            }
                        } else {
                            JOptionPane.showMessageDialog(dialog, "Missing Box code.");
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                        showLinkFailedDialog(vendor);
                    }
                }
            }
        });
    }

    /**
     * Adds a vendor hint to the message; any vendor other than Dropbox or Box gets an empty hint
     * line. The icon comes from a classpath resource.
     */
    private void showLinkFailedDialog(CloudStorage.Vendor v) {

        String s = "";
        if (v.equals(CloudStorage.Vendor.DROPBOX)) {
            s = "Make sure you click Allow Access on the web page";
        } else if (v.equals(CloudStorage.Vendor.BOX)) {
            s = "Make sure you log in your Box account";
        }

        JOptionPane.showMessageDialog(self, "Link failed. \n" + s + "\n", "Link Failed", JOptionPane.INFORMATION_MESSAGE,
                new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")));
    }
}
