/*
 * Holds the editable list of study files in a list model, plus a map from each file to its
 * metadata file, and writes both back into the module when the dialog's OK goes through. The
 * constructor seeds the list and the map from the module's values; local picks, typed paths and a
 * server reply then change them, and getStudyFiles hands the Matrix panel a copy of the list. A
 * server load runs in two steps: loadFromServer builds a CSV or directory request and opens a
 * connection, passing the request and this panel to the GUI manager, and studyParsed replaces the
 * list and map with the reply. preOkEditAction must pass before okEditAction rebuilds the module's
 * values.
 */
package ui.gui.panels;

import data.URL;
import data.Variable;
import data.file.parser.ParseCSVStudyRequest;
import data.file.parser.ParseMetadataStudyRequest;
import data.file.parser.ParseStudyResponse;
import data.module.DataModule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import network.ConnectionManager;
import network.NetworkAdapter;
import network.net.CommunicatorInfo;
import network.net.ProblemReply;
import ui.gui.ComponentFactory;
import ui.gui.EditParameterValue;
import ui.gui.GUIManager;
import ui.gui.ModuleEditor;
import ui.gui.dialogs.EditModuleDialog;

/**
 * The Inputs tab of a study: the files of the study, one per line as pipeline:// URLs or paths,
 * and whether its output hands on whole groups. The Grouping and Matrix tabs read the files
 * listed here. "Load from Server" reads the study that the path field names on a server
 * (pipeline://host[:port]/path): a CSV file, or a directory of data files with their metadata
 * files. "Remove Study" turns the study back into a plain data source. A study needs at least
 * one file.
 */
public class EditStudyModulePanel extends JPanel implements ModuleEditor {

    private EditModuleDialog owner;
    private DataModule module;
    private SpringLayout layout;
    /** the metadata file of each file listed that has one */
    private final Map<String, String> metadata = new HashMap<String, String>();

    public EditStudyModulePanel(EditModuleDialog owner, DataModule module, SpringLayout layout, boolean isSwitchFromData) {
        this.owner = owner;
        this.module = module;
        this.layout = layout;
        // The components must exist before the loop below fills listModel and the constructor sets
        // the check box.
        initComponents();
        initLayout();
        initListeners();
        // Each existing value seeds one list line and one metadata entry, keyed by the raw value
        // string; a null metadata is stored as is, and okEditAction treats it as none.
        for (Variable v : module.getValues()) {
            listModel.addElement(v.getRawValue());
            metadata.put(v.getRawValue(), v.getMetadata());
        }
        // Ticked only when the module has study properties and they ask for groups as output; with
        // no properties it stays clear.
        groupCheckBox.setSelected(module.getStudyProperties() != null && module.getStudyProperties().isGroupAsOutput());
        if (isSwitchFromData) {
            statusLabel.setText("The data source became a study; its files are kept.");
        }
    }

    /**
     * The files listed now, before OK.
     */
    public List<String> getStudyFiles() {
        // A fresh list on each call, in display order, so callers cannot change the list model
        // through it.
        List<String> files = new LinkedList<String>();
        for (int i = 0; i < listModel.size(); i++) {
            files.add(listModel.get(i));
        }
        return files;
    }

    private void initComponents() {
        filesLabel = ComponentFactory.label("Study files:");
        listModel = new DefaultListModel<String>();
        fileList = new JList<String>(listModel);
        listScrollPane = new JScrollPane(fileList);
        listScrollPane.setPreferredSize(new Dimension(560, 300));
        addButton = ComponentFactory.button("Add Local...");
        removeButton = ComponentFactory.button("Remove");
        pathField = ComponentFactory.textfield(30);
        addPathButton = ComponentFactory.button("Add");
        loadButton = ComponentFactory.button("Load from Server");
        groupCheckBox = ComponentFactory.checkbox("Hand on each group as one list");
        removeStudyButton = ComponentFactory.button("Remove Study");
        statusLabel = ComponentFactory.label(" ");
        statusLabel.setForeground(Color.RED);
    }

    private void initLayout() {
        setLayout(layout);
        add(filesLabel);
        add(listScrollPane);
        add(addButton);
        add(removeButton);
        add(pathField);
        add(addPathButton);
        add(loadButton);
        add(groupCheckBox);
        add(removeStudyButton);
        add(statusLabel);
        // The layout is a bottom-up chain: status at the bottom margin, the check box row above
        // it, the button row above that, and the list stretching from under its label down to the
        // button row. The other row controls copy addButton's top edge.
        layout.putConstraint(north, filesLabel, panelMargin, north, this);
        layout.putConstraint(west, filesLabel, panelMargin, west, this);
        layout.putConstraint(north, listScrollPane, dist, south, filesLabel);
        layout.putConstraint(west, listScrollPane, panelMargin, west, this);
        layout.putConstraint(east, listScrollPane, -panelMargin, east, this);
        layout.putConstraint(south, listScrollPane, -vDist, north, addButton);
        layout.putConstraint(south, addButton, -vDist, north, groupCheckBox);
        layout.putConstraint(west, addButton, panelMargin, west, this);
        layout.putConstraint(north, removeButton, 0, north, addButton);
        layout.putConstraint(west, removeButton, dist, east, addButton);
        layout.putConstraint(north, pathField, 0, north, addButton);
        layout.putConstraint(west, pathField, 3 * dist, east, removeButton);
        layout.putConstraint(north, addPathButton, 0, north, addButton);
        layout.putConstraint(west, addPathButton, dist, east, pathField);
        layout.putConstraint(north, loadButton, 0, north, addButton);
        layout.putConstraint(west, loadButton, dist, east, addPathButton);
        layout.putConstraint(south, groupCheckBox, -vDist, north, statusLabel);
        layout.putConstraint(west, groupCheckBox, panelMargin, west, this);
        layout.putConstraint(north, removeStudyButton, 0, north, groupCheckBox);
        // Remove Study sits on the check box row, pinned to the right edge.
        layout.putConstraint(east, removeStudyButton, -panelMargin, east, this);
        layout.putConstraint(south, statusLabel, -panelMargin, south, this);
        layout.putConstraint(west, statusLabel, panelMargin, west, this);
    }

    private void initListeners() {
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = EditParameterValue.getFileChooser();
                chooser.setMultiSelectionEnabled(true);
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                if (chooser.showDialog(owner, "Add") == JFileChooser.APPROVE_OPTION) {
                    for (File f : chooser.getSelectedFiles()) {
                        listModel.addElement("pipeline://localhost/" + f.getAbsolutePath());
                    }
                }
            }
        });
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] selected = fileList.getSelectedIndices();
                // Removes from the highest selected index down, because getSelectedIndices is
                // ascending and removing a lower index first would shift the later ones. With
                // {1,3}, removing 3 and then 1 removes both intended lines.
                for (int i = selected.length - 1; i >= 0; i--) {
                    listModel.remove(selected[i]);
                }
            }
        });
        // Shared by the Add button and by Enter in the path field; the text is trimmed, blank text
        // is ignored, and no duplicate check is made.
        ActionListener addPath = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String text = pathField.getText().trim();
                if (text.length() > 0) {
                    listModel.addElement(text);
                    pathField.setText("");
                }
            }
        };
        addPathButton.addActionListener(addPath);
        pathField.addActionListener(addPath);
        loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loadFromServer();
            }
        });
        removeStudyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                owner.metadataButtonAction(false);
            }
        });
    }

    /**
     * Asks the server that the path field names to read the study there: a .csv file, or else a
     * directory of data files with their metadata files.
     */
    private void loadFromServer() {
        URL url = pathField.getText().trim().startsWith("pipeline://") ? URL.makeURL(pathField.getText().trim()) : null;
        if (url == null || url.getPath() == null || url.getPath().length() == 0) {
            statusLabel.setText("Name the study on a server as pipeline://host[:port]/path.");
            return;
        }
        // Final so the anonymous adapter below can capture them.
        final String command;
        final Serializable request;
        // The suffix test ignores case, so .CSV also picks the CSV request; any other path is read
        // as a metadata directory.
        if (url.getPath().toLowerCase().endsWith(".csv")) {
            ParseCSVStudyRequest csv = new ParseCSVStudyRequest();
            csv.csvPath = url.getPath();
            command = "parseCsvStudyRqst";
            request = csv;
        } else {
            ParseMetadataStudyRequest meta = new ParseMetadataStudyRequest();
            meta.directory = url.getPath();
            command = "parseMetaStudyRqst";
            request = meta;
        }
        statusLabel.setText("Reading the study on " + url.getHostAndPort() + "...");
        // The outcome arrives through the adapter callbacks. On success, the GUI manager gets the
        // communicator ID, the chosen command and request, and this panel; on failure, only the
        // status line changes and the list stays as it was.
        ConnectionManager.getConnectionManager().getConnection(url.getHost(), url.getPort(), null, null, new NetworkAdapter() {
            @Override
            public void netFoundConnection(String commID, CommunicatorInfo commInfo) {
                GUIManager.getGUIManager().parseStudy(commID, command, request, EditStudyModulePanel.this);
            }

            @Override
            public void netOpFailed(ProblemReply prob) {
                statusLabel.setText("Unable to connect to the server of the study.");
            }
        });
    }

    /**
     * The server's answer: the study's files are its rows, each with the metadata file written
     * for it.
     */
    public void studyParsed(ParseStudyResponse response) {
        // On an error, the current list and metadata are left untouched.
        if (response.error != null) {
            statusLabel.setText(response.error);
            return;
        }
        // Both are cleared, so a load replaces the study rather than adding to it.
        listModel.clear();
        metadata.clear();
        for (int i = 0; i < response.files.size(); i++) {
            String file = "pipeline://" + response.host + "/" + response.files.get(i);
            listModel.addElement(file);
            metadata.put(file, "pipeline://" + response.host + "/" + response.metadataFiles.get(i));
        }
        // The counts come from the reply's rows and columns, not from the files just listed.
        statusLabel.setText(response.rows.size() + " rows read, with " + response.columns.size() + " metadata each.");
    }

    public boolean preOkEditAction() {
        // Returning false keeps the dialog open with the reason shown; when the check passes, the
        // status line is blanked.
        if (listModel.isEmpty()) {
            statusLabel.setText("A study needs at least one file.");
            return false;
        }
        statusLabel.setText(" ");
        return true;
    }

    public void okEditAction() {
        // New Variables are built rather than the old ones edited, so OK replaces the module's
        // value list wholesale.
        List<Variable> values = new LinkedList<Variable>();
        for (String f : getStudyFiles()) {
            Variable v = new Variable(module.getParentModule());
            v.setValue(f);
            // Files with no map entry, such as those added by hand, get no metadata. Entries for
            // files removed from the list are never read, since only listed files are walked.
            if (metadata.get(f) != null) {
                v.setMetadata(metadata.get(f), false);
            }
            values.add(v);
        }
        module.setValues(values);
        // Runs after setValues, once the new values are in place.
        module.setServerAddressFromValues();
        // With no study properties, the check box state is not stored.
        if (module.getStudyProperties() != null) {
            module.getStudyProperties().setGroupAsOutput(groupCheckBox.isSelected());
        }
    }

    public void cancelEditAction() {
    }

    public void tabActivated() {
    }

    private int panelMargin = 20;
    private int dist = 5;
    private int vDist = 8;

    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private JLabel filesLabel, statusLabel;
    private DefaultListModel<String> listModel;
    private JList<String> fileList;
    private JScrollPane listScrollPane;
    private JTextField pathField;
    private JButton addButton, removeButton, addPathButton, loadButton, removeStudyButton;
    private JCheckBox groupCheckBox;

    static final long serialVersionUID = 1L;
}
