/*
 * Sets up the caller's web service module from a WSDL document in a modal dialog. loadWSDL reads
 * the URL in a SwingWorker and, on the event thread, fills the interface list. fillOperations
 * fills the operation list for the selected interface and enables OK only when the list has
 * entries. okButtonAction writes the service, the interface, the operation, the name and the
 * parameters into the module, then returns it through showDialog. Cancel, Escape and closing the
 * window leave result null, and in those cases the module is not changed.
 */
package ui.gui.dialogs;

import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingWorker;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;

import web.webservices.WebServiceUI;

/**
 * Makes a web service module from a WSDL document: the WSDL is read from the URL given, then one
 * of its interfaces and operations is chosen. The module gets the operation's name and its
 * parameters. The WSDL is read in the background, so the dialog stays responsive.
 */
public class NewWebServiceFromWSDL extends JDialog {

    /**
     * Changed only in okButtonAction, so a cancelled dialog leaves the caller's module as it was.
     */
    private WebServiceModule module;
    /**
     * Holds the service from the latest successful load, or null after a failed one.
     * fillOperations and okButtonAction both check it.
     */
    private WebServiceUI webService;
    private WebServiceModule result;

    public NewWebServiceFromWSDL(WebServiceModule module) {
        super(PipelineFrame.getPipelineFrame(), true);
        // The module must not be null because okButtonAction writes into it.
        if (module == null)
            throw new NullPointerException("Null parameter passed to NewWebServiceFromWSDL constructor");
        this.module = module;
        initComponents();
        initLayout();
        initListeners();
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    }

    /**
     * @return the module set up for the chosen operation, or null if the dialog was cancelled.
     */
    public Object showDialog() {
        // The dialog is modal, so this call blocks until dispose runs.
        setVisible(true);
        return result;
    }

    private void initComponents() {
        setTitle("New Web Service");
        panel = new JPanel();
        wsdlLabel = ComponentFactory.label("WSDL URL:");
        wsdlField = ComponentFactory.textfield(32);
        loadButton = ComponentFactory.button("Load");
        interfaceLabel = ComponentFactory.label("Interface:");
        interfaceComboBox = ComponentFactory.combobox();
        operationLabel = ComponentFactory.label("Operation:");
        operationComboBox = ComponentFactory.combobox();
        interfaceComboBox.setEnabled(false);
        operationComboBox.setEnabled(false);
        errorLabel = ComponentFactory.label(" ");
        errorLabel.setForeground(Color.RED);
        okButton = ComponentFactory.button("OK");
        okButton.setEnabled(false);
        cancelButton = ComponentFactory.button("Cancel");
    }

    private void initLayout() {
        layout = new SpringLayout();
        panel.setLayout(layout);
        getContentPane().add(panel);
        for (Component c : new Component[] { wsdlLabel, wsdlField, loadButton, interfaceLabel, interfaceComboBox,
            operationLabel, operationComboBox, errorLabel, okButton, cancelButton }) {
            panel.add(c);
        }
        // Every field starts at the width of the widest label, so the three fields share a left
        // edge and each label is right-aligned against its field.
        int labelWidth = Math.max(wsdlLabel.getPreferredSize().width, Math.max(interfaceLabel.getPreferredSize().width,
                operationLabel.getPreferredSize().width));
        JLabel[] labels = { wsdlLabel, interfaceLabel, operationLabel };
        Component[] fields = { wsdlField, interfaceComboBox, operationComboBox };
        Component above = null;
        for (int i = 0; i < 3; i++) {
            if (above == null) {
                layout.putConstraint(north, fields[i], panelMargin, north, panel);
            } else {
                layout.putConstraint(north, fields[i], vDist, south, above);
            }
            layout.putConstraint(west, fields[i], panelMargin + labelWidth + dist, west, panel);
            layout.putConstraint(north, labels[i], 3, north, fields[i]);
            layout.putConstraint(east, labels[i], -dist, west, fields[i]);
            if (i > 0) {
                // The two combo boxes end where the URL field ends, and the Load button sits to
                // the right of that field.
                layout.putConstraint(east, fields[i], 0, east, wsdlField);
            }
            above = fields[i];
        }
        layout.putConstraint(north, loadButton, 0, north, wsdlField);
        layout.putConstraint(west, loadButton, dist, east, wsdlField);

        layout.putConstraint(north, errorLabel, vDist, south, operationComboBox);
        layout.putConstraint(west, errorLabel, panelMargin, west, panel);
        layout.putConstraint(north, okButton, vDist, south, errorLabel);
        layout.putConstraint(north, cancelButton, vDist, south, errorLabel);
        if (Constants.isWindows) {
            layout.putConstraint(east, cancelButton, 0, east, loadButton);
            layout.putConstraint(east, okButton, -dist, west, cancelButton);
        } else {
            layout.putConstraint(east, okButton, 0, east, loadButton);
            layout.putConstraint(east, cancelButton, -dist, west, okButton);
        }
        layout.putConstraint(south, panel, panelMargin, south, okButton);
        layout.putConstraint(east, panel, panelMargin, east, loadButton);
        pack();
    }

    private void initListeners() {
        for (Component comp : panel.getComponents()) {
            comp.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        result = null;
                        dispose();
                    }
                }
            });
        }
        ActionListener load = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loadWSDL();
            }
        };
        loadButton.addActionListener(load);
        // Pressing Enter in the URL field starts a load in the same way as the Load button.
        wsdlField.addActionListener(load);
        interfaceComboBox.addActionListener(new ActionListener() {
            // Re-lists the operations whenever the selected interface changes.
            public void actionPerformed(ActionEvent e) {
                fillOperations();
            }
        });
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okButtonAction();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                result = null;
                dispose();
            }
        });
    }

    private void loadWSDL() {
        final String location = wsdlField.getText().trim();
        // The URL is trimmed before this check, so input made only of spaces counts as empty and
        // no worker is started.
        if (location.length() == 0) {
            errorLabel.setText("Please enter the URL of a WSDL document.");
            return;
        }
        errorLabel.setText("Reading the WSDL...");
        // The Load button is disabled while a read is running, but Enter in the field can still
        // start another worker.
        loadButton.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        loader = new SwingWorker<WebServiceUI, Void>() {
            protected WebServiceUI doInBackground() {
                WebServiceUI ws = new WebServiceUI(location);
                // Runs off the event thread. A failed init gives null, which done treats as a read
                // failure.
                return ws.init() ? ws : null;
            }

            protected void done() {
                // Only the most recent worker updates the dialog, so a slower, older read cannot
                // overwrite the result of a newer one.
                if (this != loader)
                    return;
                setCursor(Cursor.getDefaultCursor());
                loadButton.setEnabled(true);
                try {
                    // An exception thrown during the background read surfaces here and is treated
                    // like a failed read.
                    webService = get();
                } catch (Exception e) {
                    webService = null;
                }
                // Both lists are cleared on success and failure alike, so entries from an earlier
                // WSDL never remain.
                interfaceComboBox.removeAllItems();
                operationComboBox.removeAllItems();
                if (webService == null) {
                    errorLabel.setText("The WSDL at this URL could not be read.");
                    interfaceComboBox.setEnabled(false);
                    operationComboBox.setEnabled(false);
                    okButton.setEnabled(false);
                    return;
                }
                errorLabel.setText(" ");
                for (String name : webService.getInterfaceNames()) {
                    interfaceComboBox.addItem(name);
                }
                interfaceComboBox.setEnabled(true);
                // Called explicitly so the operations match whichever interface is selected after
                // the list is filled.
                fillOperations();
            }
        };
        loader.execute();
    }

    private void fillOperations() {
        operationComboBox.removeAllItems();
        Object iface = interfaceComboBox.getSelectedItem();
        if (webService != null && iface != null) {
            for (String name : webService.getOperationNames((String) iface)) {
                operationComboBox.addItem(name);
            }
        }
        // With no interface or no operations the list stays disabled and OK cannot be pressed.
        operationComboBox.setEnabled(operationComboBox.getItemCount() > 0);
        okButton.setEnabled(operationComboBox.getItemCount() > 0);
    }

    private void okButtonAction() {
        String iface = (String) interfaceComboBox.getSelectedItem();
        String operation = (String) operationComboBox.getSelectedItem();
        // These checks repeat the conditions under which OK is enabled, as a second guard against
        // an empty choice.
        if (webService == null || iface == null || operation == null) {
            errorLabel.setText("Please load a WSDL and choose an operation.");
            return;
        }
        module.setWebService(webService);
        module.setSelectedInterface(iface);
        module.setSelectedOperation(operation);
        module.setName(operation);
        // Old parameters are removed first so they do not pile up with the new operation's
        // parameters. If the service returns null, the module is left with no parameters.
        module.removeAllParameters();
        List<ConcreteParameter> parameters = webService.getAllParameters(iface, operation);
        if (parameters != null) {
            for (ConcreteParameter cp : parameters) {
                module.addParameter(cp);
            }
        }
        result = module;
        dispose();
    }

    private int panelMargin = 20;
    private int dist = 5;
    private int vDist = 8;

    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private JPanel panel;
    private SpringLayout layout;
    private JLabel wsdlLabel, interfaceLabel, operationLabel, errorLabel;
    private JTextField wsdlField;
    private JComboBox interfaceComboBox, operationComboBox;
    private JButton loadButton, okButton, cancelButton;
    /**
     * The latest worker started; done compares against it to drop the results of older loads.
     */
    private SwingWorker<WebServiceUI, Void> loader;

    static final long serialVersionUID = 1L;
}
