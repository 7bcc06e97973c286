/*
 * Shows one output of a web service module and edits where in the service's response that output
 * is found. setParameter loads the output's name, description and stored path. When the module's
 * service is a WebServiceUI, it also pretty-prints the response layout of the chosen interface and
 * operation. Each edit of the path field calls store, which writes the trimmed path into the
 * module's output preferences map under the output's name, or removes the entry when the field is
 * blank. parameterRenamed keeps that map keyed by the current name.
 */
package ui.gui.panels;

import data.module.Module;
import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;

import java.awt.Dimension;
import java.awt.Font;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import ui.gui.ComponentFactory;
import ui.gui.FontManager;

import web.webservices.WebServiceUI;

/**
 * General tab of a web service output (a string or number the service returns). It tells where
 * in the service's response the output is found: a path, kept in the module's output preferences
 * under the output's name. The response layout of the operation is shown for reference.
 */
public class ParameterWSGeneralPanel extends JPanel implements ParameterPanel {

    /**
     * Null while setParameter fills the fields, so store ignores the document events that filling
     * causes.
     */
    private ConcreteParameter parameter;
    /**
     * The map returned by the module's getOutputPreferencesMap, keyed by output name; store and
     * parameterRenamed update this map.
     */
    private Map<String, String> outputPreferences;

    public ParameterWSGeneralPanel(JDialog owner) {
        initComponents();
        initLayout();
        initListeners();
    }

    public void parameterTableRowChanged(ConcreteParameter parameter) {
        // The editor calls setParameter with the operation; nothing is shown before that.
    }

    /**
     * Shows the output and the response layout of the operation.
     */
    public void setParameter(ConcreteParameter cp, String selectedInterface, String selectedOperation) {
        // Cleared before pathField.setText, which fires remove and insert events that would
        // otherwise store the field's text under an output's name.
        parameter = null;
        Module m = cp.getModule();
        if (m instanceof WebServiceModule) {
            WebServiceModule wsm = (WebServiceModule) m;
            outputPreferences = wsm.getOutputPreferencesMap();
            String layoutText = "";
            // The layout needs a WebServiceUI service and both an interface and an operation;
            // otherwise the area is emptied.
            if (wsm.getWebService() instanceof WebServiceUI && selectedInterface != null && selectedOperation != null) {
                Element outputs = ((WebServiceUI) wsm.getWebService()).getOutputs(selectedInterface, selectedOperation);
                if (outputs != null) {
                    // JDOM's pretty format indents the outputs element so the layout reads as
                    // nested XML.
                    layoutText = new XMLOutputter(Format.getPrettyFormat()).outputString(outputs);
                }
            }
            responseArea.setText(layoutText);
            // Moves the view back to the first line of the layout.
            responseArea.setCaretPosition(0);
        }
        nameValue.setText(cp.getName());
        descriptionValue.setText(cp.getDescription() == null ? "" : cp.getDescription());
        // No map, or no entry for this name, gives an empty path field.
        String path = outputPreferences == null ? null : outputPreferences.get(cp.getName());
        pathField.setText(path == null ? "" : path);
        parameter = cp;
    }

    /**
     * The output preference moves with the output's new name.
     */
    public void parameterRenamed(String oldName, String newName) {
        // remove returns the stored path, so the entry moves to the new key in one step; an entry
        // already under the new name is replaced.
        if (outputPreferences != null && outputPreferences.containsKey(oldName)) {
            outputPreferences.put(newName, outputPreferences.remove(oldName));
        }
        // The label changes only if the shown output already carries the new name.
        if (parameter != null && newName.equals(parameter.getName())) {
            nameValue.setText(newName);
        }
    }

    private void store() {
        // Nothing to write while loading, or when no preferences map has been taken from a web
        // service module.
        if (parameter == null || outputPreferences == null) {
            return;
        }
        String path = pathField.getText().trim();
        // A blank path removes the entry rather than storing an empty one; "  out/value " is
        // stored as "out/value".
        if (path.length() == 0) {
            outputPreferences.remove(parameter.getName());
        } else {
            outputPreferences.put(parameter.getName(), path);
        }
    }

    private void initComponents() {
        nameLabel = ComponentFactory.label("Output:");
        nameValue = ComponentFactory.label(" ");
        Font font = nameValue.getFont();
        // A bold copy of the label's own font, at the same size.
        nameValue.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        descriptionLabel = ComponentFactory.label("Description:");
        descriptionValue = ComponentFactory.label(" ");
        pathLabel = ComponentFactory.label("Path in the response:");
        pathField = ComponentFactory.textfield(24);
        responseArea = ComponentFactory.textarea();
        responseArea.setEditable(false);
        // A monospaced font keeps the XML indentation aligned.
        responseArea.setFont(FontManager.getInstance().getFont("Courier", Font.PLAIN, 11));
        responseScrollPane = new JScrollPane(responseArea);
        responseScrollPane.setPreferredSize(new Dimension(300, 80));
    }

    private void initLayout() {
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        add(nameLabel);
        add(nameValue);
        add(descriptionLabel);
        add(descriptionValue);
        add(pathLabel);
        add(pathField);
        add(responseScrollPane);
        layout.putConstraint(north, nameLabel, dist, north, this);
        layout.putConstraint(west, nameLabel, dist, west, this);
        layout.putConstraint(north, nameValue, 0, north, nameLabel);
        layout.putConstraint(west, nameValue, dist, east, nameLabel);
        layout.putConstraint(north, descriptionLabel, dist, south, nameLabel);
        layout.putConstraint(west, descriptionLabel, dist, west, this);
        layout.putConstraint(north, descriptionValue, 0, north, descriptionLabel);
        layout.putConstraint(west, descriptionValue, dist, east, descriptionLabel);
        layout.putConstraint(north, pathField, dist, south, descriptionLabel);
        layout.putConstraint(west, pathLabel, dist, west, this);
        layout.putConstraint(north, pathLabel, 3, north, pathField);
        layout.putConstraint(west, pathField, dist, east, pathLabel);
        layout.putConstraint(east, pathField, -dist, east, this);
        layout.putConstraint(north, responseScrollPane, dist, south, pathField);
        layout.putConstraint(west, responseScrollPane, dist, west, this);
        layout.putConstraint(east, responseScrollPane, -dist, east, this);
        layout.putConstraint(south, responseScrollPane, -dist, south, this);
    }

    private void initListeners() {
        // Stores on every insert, removal or attribute change, so the map follows the field
        // keystroke by keystroke.
        pathField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { store(); }
            public void removeUpdate(DocumentEvent e) { store(); }
            public void changedUpdate(DocumentEvent e) { store(); }
        });
    }

    private int dist = 5;

    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private JLabel nameLabel, nameValue, descriptionLabel, descriptionValue, pathLabel;
    private JTextField pathField;
    private JTextArea responseArea;
    private JScrollPane responseScrollPane;

    static final long serialVersionUID = 1L;
}
