/*
 * Builds a modeless two-tab about dialog over the main frame: one tab shows a logo, the version,
 * the update status and credits, and the other lists bundled libraries with their licenses. The
 * constructor builds both tabs through initComponents, where each tab builder first creates its
 * labels and then pins them in place with SpringLayout constraints. Afterwards it attaches
 * Escape-to-close and update-button listeners, which needs those components to exist already.
 * showDialog makes the dialog visible and then starts a background thread that reads a remote feed
 * and rewrites the update label and the update button's visibility. The logo image is loaded
 * before the inner logo panel is built, because that panel sizes itself from the image.
 */
package ui.gui.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.FontManager;
import ui.gui.PipelineFrame;
import ui.gui.URLLabel;
import ui.gui.javazui.ImageManager;

import util.UpdateChecker;

/**
 * Every Swing component is a field, so the layout methods and the update check can reach the
 * widgets that the builder methods created earlier.
 */
public class AboutBoxDialog extends JDialog {

    /**
     * Layout of the first tab, created in initLoniTabLayout; the license tab uses a local layout
     * instead.
     */
    private SpringLayout layout;
    private JPanel panel;
    
    /**
     * Order matters: initListeners registers a listener on updateButton, which only exists once
     * initComponents has run loniTab.
     */
    public AboutBoxDialog() {
        super(PipelineFrame.getPipelineFrame());
        initComponents();
        initListeners();
        // Runs after pack(), so the dialog already has its final size and can be centered over the
        // main frame.
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    }

    /**
     * Runs on the thread started by showDialog, so the network read does not hold up the dialog.
     * Any exception from building the URL or from the check is caught, and the label then shows a
     * failure message; the button keeps whatever visibility it had, which is hidden unless an
     * earlier check showed it.
     */
    private void checkForUpdates() {
        try {
            URL appCast = new URL("http://pipeline.example/files/pipelineAppCast.xml");
            UpdateChecker updateChecker = new UpdateChecker(appCast);
            updateChecker.checkNow();

            // The button only appears when a newer version is reported; otherwise it is hidden
            // again, in case a previous check had shown it.
            if (updateChecker.isUpdated()) {
                updateLabel.setText("A new version is available");
                updateButton.setVisible(true);
            }
            else {
                updateLabel.setText("You have the latest version of Pipeline.");
                updateButton.setVisible(false);
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
            updateLabel.setText("Update check failed. Error 1");
        }
    }
    
    /**
     * The dialog is modeless, so setVisible returns at once, and the update check runs afterwards
     * on a thread of its own, so that the dialog paints while the feed is read.
     */
    public void showDialog() {
        setVisible(true);
        new Thread(this::checkForUpdates, "UpdateCheck").start();
    }

    /**
     * The tabbed pane's preferred 300 by 500 size sets the dialog's size through pack(), and every
     * SpringLayout in the tabs measures against the panel that this size produces.
     */
    private void initComponents() {
        tabbedPane = new JTabbedPane();
        tabbedPane.setPreferredSize(new Dimension(300, 500));
        tabbedPane.addTab("LONI Pipeline", null, loniTab());
        tabbedPane.addTab("Library Licenses", null, licenseCopyrightTab());
        getContentPane().add(tabbedPane);
        validate();
        pack();
    }

    /**
     * Creates one name label (bold) and one license label (plain) for each library, all in gray
     * 11-point Verdana, then passes them to initLicenseCopyrightTab to be placed.
     */
    private JPanel licenseCopyrightTab() {
	// init components
	licenseCopyrightPanel = new JPanel();
	
	// Background is copied from the panel so the labels blend in; the looks pair is created on
	// every platform but only added to the panel on Windows.
	looksLabel = new JLabel("Looks-2.0.4.Jar:");
	looksLabel.setBackground(licenseCopyrightPanel.getBackground());
	looksLabel.setForeground(Color.gray);
	looksLabel.setFont(FontManager.getInstance().getFont("Verdana", Font.BOLD, 11));

	swingxLabel = new JLabel("Swingx:");
	swingxLabel.setBackground(licenseCopyrightPanel.getBackground());
	swingxLabel.setForeground(Color.gray);
	swingxLabel.setFont(FontManager.getInstance().getFont("Verdana", Font.BOLD, 11));

	xomLabel = new JLabel("XOM 1.1:");
	xomLabel.setBackground(licenseCopyrightPanel.getBackground());
	xomLabel.setForeground(Color.gray);
	xomLabel.setFont(FontManager.getInstance().getFont("Verdana", Font.BOLD, 11));

	chart2DLabel = new JLabel("Chart2D 1.9.6j:");
	chart2DLabel.setBackground(licenseCopyrightPanel.getBackground());
	chart2DLabel.setForeground(Color.gray);
	chart2DLabel.setFont(FontManager.getInstance().getFont("Verdana", Font.BOLD, 11));

	jdomLabel = new JLabel("JDOM 1.0:");
	jdomLabel.setBackground(licenseCopyrightPanel.getBackground());
	jdomLabel.setForeground(Color.GRAY);
	jdomLabel.setFont(FontManager.getInstance().getFont("Verdana", Font.BOLD, 11));

	drmaaLabel = new JLabel("DRMAA:");
	drmaaLabel.setBackground(licenseCopyrightPanel.getBackground());
	drmaaLabel.setForeground(Color.gray);
	drmaaLabel.setFont(FontManager.getInstance().getFont("Verdana", Font.BOLD, 11));

	hsqldbLabel = new JLabel("HSQLDB 1.8.0.7:");
	hsqldbLabel.setBackground(licenseCopyrightPanel.getBackground());
	hsqldbLabel.setForeground(Color.gray);
	hsqldbLabel.setFont(FontManager.getInstance().getFont("Verdana", Font.BOLD, 11));

	// License labels are paired with the name labels above by position only, so changing one list
	// means changing the matching entry in the other.
	looksLicenseLabel = new JLabel("BSD");
	looksLicenseLabel.setBackground(licenseCopyrightPanel.getBackground());
	looksLicenseLabel.setForeground(Color.gray);
	looksLicenseLabel.setFont(FontManager.getInstance().getFont("Verdana", Font.PLAIN, 11));

	swingxLicenseLabel = new JLabel("LGPL 2.1");
	swingxLicenseLabel.setBackground(licenseCopyrightPanel.getBackground());
	swingxLicenseLabel.setForeground(Color.gray);
	swingxLicenseLabel.setFont(FontManager.getInstance().getFont("Verdana", Font.PLAIN, 11));

	xomLicenseLabel = new JLabel("LGPL 2.1");
	xomLicenseLabel.setBackground(licenseCopyrightPanel.getBackground());
	xomLicenseLabel.setForeground(Color.gray);
	xomLicenseLabel.setFont(FontManager.getInstance().getFont("Verdana", Font.PLAIN, 11));

	chart2DLicenseLabel = new JLabel("LGPL 2.1");
	chart2DLicenseLabel.setBackground(licenseCopyrightPanel.getBackground());
	chart2DLicenseLabel.setForeground(Color.gray);
	chart2DLicenseLabel.setFont(FontManager.getInstance().getFont("Verdana", Font.PLAIN, 11));

	jdomLicenseLabel = new JLabel("Apache 2.0");
	jdomLicenseLabel.setBackground(licenseCopyrightPanel.getBackground());
	jdomLicenseLabel.setForeground(Color.GRAY);
	jdomLicenseLabel.setFont(FontManager.getInstance().getFont("Verdana", Font.PLAIN, 11));

	drmaaLicenseLabel = new JLabel("Apache 2.0");
	drmaaLicenseLabel.setBackground(licenseCopyrightPanel.getBackground());
	drmaaLicenseLabel.setForeground(Color.gray);
	drmaaLicenseLabel.setFont(FontManager.getInstance().getFont("Verdana", Font.PLAIN, 11));

	hsqldbLicenseLabel = new JLabel("BSD");
	hsqldbLicenseLabel.setBackground(licenseCopyrightPanel.getBackground());
	hsqldbLicenseLabel.setForeground(Color.gray);
	hsqldbLicenseLabel.setFont(FontManager.getInstance().getFont("Verdana", Font.PLAIN, 11));

        // The labels must already be set, because initLicenseCopyrightTab reads these fields
        // directly.
        return initLicenseCopyrightTab();
    }

    /**
     * Lays the labels out as a two-column table: names at 5 px and licenses at 145 px from the
     * panel's west edge. The first row sits 8 px below the top, and each later row starts 5 px
     * below the south edge of a label in the row above, so rows must be added in this chain order.
     */
    private JPanel initLicenseCopyrightTab() {
	
	SpringLayout springlayout = new SpringLayout();
        licenseCopyrightPanel.setLayout(springlayout);

        /* xom */
        licenseCopyrightPanel.add(xomLabel);
        // Anchors the first row; every later row hangs off this one through the chain of SOUTH
        // edges.
        springlayout.putConstraint(SpringLayout.WEST, xomLabel, 5, SpringLayout.WEST, licenseCopyrightPanel);
        springlayout.putConstraint(SpringLayout.NORTH, xomLabel, 8, SpringLayout.NORTH, licenseCopyrightPanel);
        
        licenseCopyrightPanel.add(xomLicenseLabel);
        // Aligning the license's SOUTH edge with the name's SOUTH edge keeps the two texts on a
        // common baseline even if their heights differ.
        springlayout.putConstraint(SpringLayout.WEST, xomLicenseLabel, 145, SpringLayout.WEST, licenseCopyrightPanel);
        springlayout.putConstraint(SpringLayout.SOUTH, xomLicenseLabel, 0, SpringLayout.SOUTH, xomLabel);

    /* drmaa */
        licenseCopyrightPanel.add(drmaaLabel);
        springlayout.putConstraint(SpringLayout.WEST, drmaaLabel, 5, SpringLayout.WEST, licenseCopyrightPanel);
        // Example: with the first row at y=8 and a label about 14 px tall, this row starts at
        // 8+14+5=27.
        springlayout.putConstraint(SpringLayout.NORTH, drmaaLabel, 5, SpringLayout.SOUTH, xomLabel);
        
        licenseCopyrightPanel.add(drmaaLicenseLabel);
        springlayout.putConstraint(SpringLayout.WEST, drmaaLicenseLabel, 145, SpringLayout.WEST, licenseCopyrightPanel);
        springlayout.putConstraint(SpringLayout.NORTH, drmaaLicenseLabel, 5, SpringLayout.SOUTH, xomLicenseLabel);

    /* hsqldb */
        licenseCopyrightPanel.add(hsqldbLabel);
        springlayout.putConstraint(SpringLayout.WEST, hsqldbLabel, 5, SpringLayout.WEST, licenseCopyrightPanel);
        springlayout.putConstraint(SpringLayout.NORTH, hsqldbLabel, 5, SpringLayout.SOUTH, drmaaLabel);

        licenseCopyrightPanel.add(hsqldbLicenseLabel);
        springlayout.putConstraint(SpringLayout.WEST, hsqldbLicenseLabel, 145, SpringLayout.WEST, licenseCopyrightPanel);
        springlayout.putConstraint(SpringLayout.NORTH, hsqldbLicenseLabel, 5, SpringLayout.SOUTH, drmaaLicenseLabel);
        
    /* swingx */
        licenseCopyrightPanel.add(swingxLabel);
        springlayout.putConstraint(SpringLayout.WEST, swingxLabel, 5, SpringLayout.WEST, licenseCopyrightPanel);
        // From this row on, both columns hang off the license label of the previous row rather
        // than the name label, so both cells of a row start at the same y.
        springlayout.putConstraint(SpringLayout.NORTH, swingxLabel, 5, SpringLayout.SOUTH, hsqldbLicenseLabel);              
        
        licenseCopyrightPanel.add(swingxLicenseLabel);
        springlayout.putConstraint(SpringLayout.WEST, swingxLicenseLabel, 145, SpringLayout.WEST, licenseCopyrightPanel);
        springlayout.putConstraint(SpringLayout.NORTH, swingxLicenseLabel, 5, SpringLayout.SOUTH, hsqldbLicenseLabel);

      /* jdom */
        licenseCopyrightPanel.add(jdomLabel);
        springlayout.putConstraint(SpringLayout.WEST, jdomLabel, 5, SpringLayout.WEST, licenseCopyrightPanel);
        springlayout.putConstraint(SpringLayout.NORTH, jdomLabel, 5, SpringLayout.SOUTH, swingxLicenseLabel);

        licenseCopyrightPanel.add(jdomLicenseLabel);
        springlayout.putConstraint(SpringLayout.WEST, jdomLicenseLabel, 145, SpringLayout.WEST, licenseCopyrightPanel);
        springlayout.putConstraint(SpringLayout.NORTH, jdomLicenseLabel, 5, SpringLayout.SOUTH, swingxLicenseLabel);
        
        /* chart2D */
        licenseCopyrightPanel.add(chart2DLabel);
        springlayout.putConstraint(SpringLayout.WEST, chart2DLabel, 5, SpringLayout.WEST, licenseCopyrightPanel);
        springlayout.putConstraint(SpringLayout.NORTH, chart2DLabel, 5, SpringLayout.SOUTH, jdomLicenseLabel);
        
        licenseCopyrightPanel.add(chart2DLicenseLabel);
        springlayout.putConstraint(SpringLayout.WEST, chart2DLicenseLabel, 145, SpringLayout.WEST, licenseCopyrightPanel);
        springlayout.putConstraint(SpringLayout.NORTH, chart2DLicenseLabel, 5, SpringLayout.SOUTH, jdomLicenseLabel);

        // The extra row is appended only on Windows and chains off the last row, so leaving it out
        // on other platforms leaves no gap.
        if (Constants.isWindows) {
            /* looks */
            licenseCopyrightPanel.add(looksLabel);
            springlayout.putConstraint(SpringLayout.WEST, looksLabel, 5, SpringLayout.WEST, licenseCopyrightPanel);
            springlayout.putConstraint(SpringLayout.NORTH, looksLabel, 5, SpringLayout.SOUTH, chart2DLicenseLabel);
            
            licenseCopyrightPanel.add(looksLicenseLabel);
            springlayout.putConstraint(SpringLayout.WEST, looksLicenseLabel, 145, SpringLayout.WEST, licenseCopyrightPanel);
            springlayout.putConstraint(SpringLayout.NORTH, looksLicenseLabel, 5, SpringLayout.SOUTH, chart2DLicenseLabel);
        }
        
        // Validating lets the SpringLayout apply the constraints before the panel is returned and
        // added as a tab.
        licenseCopyrightPanel.validate();
        
        return licenseCopyrightPanel; 
    }
    
    /**
     * Besides building the first tab, this sets dialog-wide properties (fixed size, background,
     * title), so it must run before pack() in initComponents.
     */
    private JPanel loniTab() {
        setResizable(false);
        setBackground(Color.white);
        setTitle("About LONI Pipeline");

        panel = new JPanel();
        
        // Load logo image
        try {
	    // Failure is only logged, leaving faucetLogo null; LogoPanel then falls back to a zero
	    // size.
	    faucetLogo = ImageManager.getInstance().getImage("ui/gui/graphics/faucet.png");
        
        } catch (Exception e) {
        	logger.log(Level.WARNING, "Unable to load faucet logo\n", e);
        }
        
        // Must come after the image load, because the constructor reads faucetLogo to size itself.
        logoPanel = new LogoPanel();
        
        versionLabel = new JLabel("Version " + Constants.completeVersion);
        versionLabel.setBackground(panel.getBackground());
        versionLabel.setForeground(Color.gray);
        versionLabel.setFont(FontManager.getInstance().getFont("Verdana", 
                                                     Font.PLAIN, 11));
        
        // Placeholder text that checkForUpdates overwrites once the background check finishes.
        updateLabel = new JLabel("Checking for updates...");
        updateLabel.setBackground(panel.getBackground());
        updateLabel.setForeground(Color.gray);
        updateLabel.setFont(FontManager.getInstance().getFont("Verdana", 
                                                     Font.PLAIN, 11));
        
        // Hidden until a check reports a newer version.
        updateButton = ComponentFactory.button("Update now");
        updateButton.setVisible(false);

        copyrightLabel = new JLabel("2015 Sample Research Group");
        copyrightLabel.setBackground(panel.getBackground());
        copyrightLabel.setForeground(Color.gray);
        copyrightLabel.setFont(FontManager.getInstance().getFont("Verdana",
                                                       Font.PLAIN, 11));
        
        // The text area replaces a label so the long credits string can wrap at word boundaries
        // within the width set by the layout.
        developerTextArea = new JTextArea(developerString);
        developerTextArea.setBackground(panel.getBackground());
        developerTextArea.setForeground(Color.gray);
        developerTextArea.setFont(FontManager.getInstance().getFont("Verdana",
                                                         Font.PLAIN, 11));
        developerTextArea.setEditable(false);
        developerTextArea.setWrapStyleWord(true);
        developerTextArea.setLineWrap(true);

        initLoniTabLayout(panel);

        return panel;
    }

    /**
     * The parameter is not used; constraints are placed on the panel field directly. Elements
     * stack vertically with 8 px gaps, each anchored to the south edge of the one before it.
     */
    private void initLoniTabLayout(JPanel jp) {
        layout = new SpringLayout();
        panel.setLayout(layout);

        panel.add(logoPanel);
        // The logo is indented 35 px from the left edge, unlike the 5 px indent of the text rows
        // below it.
        layout.putConstraint(SpringLayout.WEST, logoPanel, 
                             35, SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.NORTH, logoPanel, 
                             5, SpringLayout.NORTH, panel);
        
        panel.add(versionLabel);
        layout.putConstraint(SpringLayout.WEST, versionLabel, 
                             5, SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.NORTH, versionLabel, 
                             8, SpringLayout.SOUTH, logoPanel);

        panel.add(updateLabel);
        layout.putConstraint(SpringLayout.WEST, updateLabel,
                             5, SpringLayout.WEST, panel );
        layout.putConstraint(SpringLayout.NORTH, updateLabel,
                             8, SpringLayout.SOUTH, versionLabel );

        panel.add(updateButton);
        // The button sits 5 px to the right of the update label, so it moves as the label's text
        // changes length.
        layout.putConstraint(SpringLayout.WEST, updateButton,
                             5, SpringLayout.EAST, updateLabel );
        // 3 px below the version label rather than 8, so the button's top starts 5 px above the
        // label's top.
        layout.putConstraint(SpringLayout.NORTH, updateButton,
                             3, SpringLayout.SOUTH, versionLabel );

        panel.add( copyrightLabel );
        layout.putConstraint(SpringLayout.WEST, copyrightLabel, 
                             5, SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.NORTH, copyrightLabel, 
                             8, SpringLayout.SOUTH, updateLabel);

        panel.add(developerTextArea);
        // Pins the text area's east edge 5 px inside the panel's east edge; with the west edge at
        // 5 px its width becomes the panel width minus 10 (about 290 px for a 300 px wide tab),
        // and that width is what the line wrap uses.
        layout.getConstraints(developerTextArea).setConstraint(SpringLayout.EAST, 
        Spring.sum(Spring.constant(- 5), layout.getConstraint(SpringLayout.EAST, panel)));
        layout.putConstraint(SpringLayout.WEST, developerTextArea, 
                             5, SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.NORTH, developerTextArea, 
                             8, SpringLayout.SOUTH, copyrightLabel);

        panel.validate();
    }

    /**
     * Escape closes the dialog by disposing it. Key events go only to the focused component, so
     * the same listener is also added to each direct child of the dialog as well as the dialog
     * itself.
     */
    private void initListeners() {
        addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    if(evt.getKeyCode() == KeyEvent.VK_ESCAPE)
                        AboutBoxDialog.this.dispose();
                }
            });
        
        // getComponents returns only the dialog's direct children, not the labels nested inside
        // the tabs.
        Component[] allComponents = getComponents();
        
        for(int i = 0; i < allComponents.length; i++)
            allComponents[i].addKeyListener(new KeyAdapter() {
                    public void keyPressed(KeyEvent evt) {
                        if(evt.getKeyCode() == KeyEvent.VK_ESCAPE)
                            AboutBoxDialog.this.dispose();
                    }
                });

        // The button hands the work to the main frame rather than to checkForUpdates here, passing
        // true to its check.
        updateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                PipelineFrame.getPipelineFrame().checkForUpdates(true);
            }
            
        });
    }

    private final int dist = 5, vDist = 8, panelMargin = 20;
    private final String west = "West";
    private final String east = "East";
    private final String north = "North";
    private final String south = "South";
    /**
     * Created in loniTab after faucetLogo has been set.
     */
    private LogoPanel logoPanel;
    /**
     * Null when the image failed to load; LogoPanel guards against that when sizing.
     */
    private BufferedImage faucetLogo;
    private JLabel versionLabel;
    private JLabel copyrightLabel;
    private JTextArea developerTextArea;

    /**
     * Shown as-is in the wrapping text area; the embedded newlines and leading spaces produce the
     * indented layout.
     */
    private String developerString = "Developers:" +
                                     "\n                  Alex Sample" + "\n                  Jordan Example"
                                     + "\n\n\nPast Developers:" + "\nA. Doe, B. Roe, C. Poe, " +
                                     "D. Moe, E. Loe, F. Koe, G. Joe, H. Hoe, I. Goe, J. Foe" + "\n";

    /**
     * Used only for the logo-loading warning; the update check prints its stack trace instead.
     */
    private Logger logger =
        Logger.getLogger(AboutBoxDialog.class.getName());
    
    static final long serialVersionUID = 1L;

    //Swing Objects
    private JTabbedPane tabbedPane;
    /**
     * Holds the two-column license table; created in licenseCopyrightTab and laid out in
     * initLicenseCopyrightTab.
     */
    private JPanel licenseCopyrightPanel;
    private JLabel looksLabel;
    /**
     * Written by checkForUpdates from the background thread started in showDialog.
     */
    private JLabel updateLabel;
    /**
     * Made visible or hidden by checkForUpdates depending on the check result.
     */
    private JButton updateButton;
    private JLabel swingxLabel;
    private JLabel xomLabel;
    private JLabel chart2DLabel;
    private JLabel jdomLabel;
    private JLabel drmaaLabel;
    private JLabel hsqldbLabel;
    private JLabel looksLicenseLabel;
    private JLabel swingxLicenseLabel;
    private JLabel xomLicenseLabel;
    private JLabel chart2DLicenseLabel;
    private JLabel jdomLicenseLabel;
    private JLabel drmaaLicenseLabel;
    private JLabel hsqldbLicenseLabel;
    private URLLabel chart2DURLLabel;
    
    /**
     * Inner class so it can read the enclosing dialog's faucetLogo when sizing and painting.
     */
    private class LogoPanel extends JPanel {
        static final long serialVersionUID = 1L;

        /**
         * Preferred, minimum and maximum size are all set to the image size, so the layout cannot
         * stretch or shrink the panel. Example: a 120 by 80 image yields a fixed 120 by 80 panel,
         * and a missing image yields 0 by 0.
         */
        public LogoPanel() {
            // The logo may have failed to load; fall back to an empty size
            Dimension faucetDims = new Dimension(faucetLogo != null ? faucetLogo.getWidth() : 0,
                                                 faucetLogo != null ? faucetLogo.getHeight() : 0);
            setPreferredSize(faucetDims);
            setMinimumSize(faucetDims);
            setMaximumSize(faucetDims);
            setBorder(null);
            setOpaque(true);
        }

        @Override
        public void paintComponent(Graphics g) {
            // Paints the image at its natural size at the top-left corner without calling the
            // superclass, so the background is not cleared first.
            g.drawImage(faucetLogo, 0, 0, null);
        }
    }

}
