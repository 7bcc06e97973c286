/*
 * Lets the user paste a program's help text, a manual page or tab-separated parameter rows, and
 * turns that text into the parameter list of a module supplied by the caller. Every key release in
 * the text area reruns populateParameters. It clears the module's name, description and
 * parameters, empties the table, and refills the table through addParam or addPicardStyleParam;
 * the user may then edit the table. Create copies each table row into a ConcreteParameter on the
 * module and closes the dialog, while Cancel or closing the window sets the module to null. The
 * dialog is modal, so showDialog blocks until one of these happens and then returns the module or
 * null.
 */
package ui.gui.dialogs;

import data.module.ConcreteModule;
import data.module.Module;
import data.parameter.ConcreteParameter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.table.ModuleFromHelpParameterModel;

import util.ModuleUtils;
import util.NativeCalls;

public class NewModuleFromHelpFileDialog extends JDialog implements WindowListener {
    
    /**
     * Builds a modal dialog over the pipeline frame for the given module. The component, layout
     * and listener steps must run in this order, because the layout places the components that
     * initComponents creates and the listeners attach to them.
     */
    public NewModuleFromHelpFileDialog(Module m) {
        super(PipelineFrame.getPipelineFrame(),true);
        this.module = m;
        this.initComponents();
        this.initLayout();
        this.initListeners();
        // The close box does nothing by itself; windowClosing sends it to cancelButtonAction, so
        // closing the window returns null just as Cancel does.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.getRootPane().setDefaultButton(createButton);
        // Focus starts on Create rather than the text area, so the focus listener does not clear
        // the gray placeholder until the user clicks into the text.
        this.createButton.requestFocusInWindow();
        this.setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    }
    
    /** Initializes all components */
    private void initComponents() {
        // Initialize panel
        this.panel = new JPanel();
        
        // Initialize buttons
        this.createButton = ComponentFactory.button("Create");
        this.cancelButton = ComponentFactory.button("Cancel");
        this.helpButton = ComponentFactory.button("Help");
        
        // Initialize parameter table
        this.parameterTableModel = new ModuleFromHelpParameterModel();
        // Every method here indexes the model's columns in the same order: 0 name, 1 description,
        // 2 type, 3 state, 4 cardinality, 5 prefix, 6 required and 7 input, with the last two
        // holding Boolean values.
        this.parameterTable = new JTable(this.parameterTableModel);
        
        TableColumnModel parameterColumnModel = this.parameterTable.getColumnModel();
        TableColumn nameColumn = parameterColumnModel.getColumn(0);
        TableColumn descriptionColumn = parameterColumnModel.getColumn(1);
        TableColumn typeColumn = parameterColumnModel.getColumn(2);
        TableColumn stateColumn = parameterColumnModel.getColumn(3);
        TableColumn cardinalityColumn = parameterColumnModel.getColumn(4);
        TableColumn prefixColumn = parameterColumnModel.getColumn(5);
        TableColumn requiredColumn = parameterColumnModel.getColumn(6);
        TableColumn inputColumn = parameterColumnModel.getColumn(7);
        
        nameColumn.setPreferredWidth(160);
        nameColumn.setMaxWidth(160);
        // Only the name column is capped. The description column's maximum is raised to
        // Short.MAX_VALUE so it can take up extra width.
        descriptionColumn.setMaxWidth(Short.MAX_VALUE);
        typeColumn.setPreferredWidth(80);
        stateColumn.setPreferredWidth(60);
        cardinalityColumn.setPreferredWidth(80);
        prefixColumn.setPreferredWidth(80);
        requiredColumn.setPreferredWidth(60);
        inputColumn.setPreferredWidth(60);
        
        // The type editor offers the same six type names that the tab-separated reader normalises
        // to, so edited cells keep to values the parsers also write.
        JComboBox combo = new JComboBox();
        combo.addItem("File");
        combo.addItem("Directory");
        combo.addItem("Number");
        combo.addItem("String");
        combo.addItem("Enumerated");
        combo.addItem("Flow Control");

        TableColumnModel model = this.parameterTable.getColumnModel();
        model.getColumn(2).setCellEditor(new DefaultCellEditor(combo));   
        
        // The state editor offers the same "Enabled" and "Disabled" strings that the parsers write
        // into column 3.
        JComboBox combo2 = new JComboBox();
        combo2.addItem("Enabled");
        combo2.addItem("Disabled");

        model.getColumn(3).setCellEditor(new DefaultCellEditor(combo2));
        
        this.parameterTableScrollPane = new JScrollPane(this.parameterTable);
        // Only the height of 200 matters here. The width is whatever the new pane currently
        // reports, and the SpringLayout west and east constraints set in initLayout decide the
        // real width.
        this.parameterTableScrollPane.setPreferredSize(new Dimension(this.parameterTableScrollPane.getWidth(),200));
        this.parameterTableScrollPane.setSize(new Dimension(this.parameterTableScrollPane.getWidth(),200));
        
        this.textArea = ComponentFactory.textarea();
        this.textArea.setText(DEFAULT_TEXT);
        // Painting the caret in the background colour hides it while the gray placeholder is
        // shown. The focus listener restores a black caret when the placeholder is cleared.
        this.textArea.setCaretColor(this.textArea.getBackground());
        this.textArea.setLineWrap(true);
        this.textArea.setWrapStyleWord(true);
        this.textArea.setForeground(Color.GRAY);
        this.helpFileScrollPane = new JScrollPane(this.textArea);
        // Set dialog name
        this.setTitle("Create a new module from help file");
    }
    
    /** Initializes component layout */
    private void initLayout() {
        this.layout = new SpringLayout();
        this.panel.setLayout(this.layout);
        this.getContentPane().add(this.panel);
        
        // Add "Help File" text area
        this.panel.add(this.helpFileScrollPane);
        // The help text area fills the space above the table. Its bottom is tied to the table's
        // top, and its right edge to the Create button's right edge, which lies panelMargin from
        // the panel's edge, the same as the table's right edge.
        this.layout.getConstraints(this.helpFileScrollPane).setConstraint(south,this.layout.getConstraint(north,this.parameterTableScrollPane));
        this.layout.getConstraints(this.helpFileScrollPane).setConstraint(east,this.layout.getConstraint(east,this.createButton));
        this.layout.putConstraint(north,this.helpFileScrollPane,panelMargin,north,this.panel);
        this.layout.putConstraint(west,this.helpFileScrollPane,panelMargin,west,this.panel);
            
        // Add the parameters table
        this.panel.add(this.parameterTableScrollPane);
        this.layout.getConstraints(this.parameterTableScrollPane).setConstraint(east,Spring.sum(Spring.constant(-panelMargin),this.layout.getConstraint(east,this.panel)));
        // The table's top is left unconstrained, so it keeps its 200 pixel preferred height vDist
        // above the buttons. When the dialog is resized, only the help text area changes height.
        this.layout.putConstraint(south,this.parameterTableScrollPane,-vDist,north,createButton);
        this.layout.putConstraint(west,this.parameterTableScrollPane,panelMargin,west,this.panel);
        
        // Add "Create" button
        this.panel.add(this.createButton);
        this.layout.putConstraint(south,this.createButton,-panelMargin,south,this.panel);
        this.layout.putConstraint(east,this.createButton,-panelMargin,east,this.panel);
        
        // Add "Cancel" button
        this.panel.add(this.cancelButton);
        this.layout.putConstraint(south,this.cancelButton,0,south,this.createButton);
        this.layout.putConstraint(east,this.cancelButton,-dist,west,this.createButton);
        
        // Add "Help" button
        this.panel.add(this.helpButton);
        this.layout.putConstraint(south,this.helpButton,-panelMargin,south,this.panel);
        this.layout.putConstraint(west,this.helpButton,panelMargin,west,this.panel);
        
        // Set size of dialog
        this.setPreferredSize(new Dimension(800,600));
        this.setMinimumSize(new Dimension(800,600));
        
        // Validate layout and pack
        this.panel.validate();
        this.validate();
        this.pack();
    }
    
    /** Initializes component listeners */
    private void initListeners() {
        // Listen to window closing
        this.addWindowListener(this);
        
        // Listen to "Help" button
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                helpButtonAction();
            }
        });
        
        // Listen to "Create" button
        this.createButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                createButtonAction();
            }
        });
        
        // Listen to "Cancel" button
        this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelButtonAction();
            }
        });
        
        // Any key release, including arrow or modifier keys, reparses the whole text and rebuilds
        // the table from scratch. Edits made in the table since then are lost on the next
        // keystroke in the text area.
        this.textArea.addKeyListener(new KeyListener() {
           
            @Override
            public void keyTyped(KeyEvent ke) {
                
            }

            @Override
            public void keyPressed(KeyEvent ke) {
                
            }

            @Override
            public void keyReleased(KeyEvent ke) {
                populateParameters();
            }
            
        });
        
        this.textArea.addFocusListener(new FocusListener() {
           
            @Override
            public void focusGained(FocusEvent fe) {
                // The text is cleared only when it still equals DEFAULT_TEXT exactly, so user text
                // is never erased on focus. Turning wrapping off shows each line of pasted help
                // text on one row.
                if(textArea.getText().equals(DEFAULT_TEXT)) {
                    textArea.setText("");
                    textArea.setLineWrap(false);
                    textArea.setWrapStyleWord(false);
                    textArea.setCaretColor(Color.BLACK);
                    textArea.setForeground(Color.BLACK);
                }
            }

            @Override
            public void focusLost(FocusEvent fe) {
                // Text that is empty or only whitespace brings back the gray, wrapped placeholder
                // with a hidden caret. The table is not touched here.
                if(textArea.getText().trim().length() == 0){
                    textArea.setText(DEFAULT_TEXT);
                    textArea.setLineWrap(true);
                    textArea.setWrapStyleWord(true);
                    textArea.setCaretColor(textArea.getBackground());
                    textArea.setForeground(Color.GRAY);
                }
            }
            
        });
    }
    
    /** Opens web browser with the proper help page */
    private void helpButtonAction() {
        NativeCalls.openBrowser(Constants.getHelpURL(this));
    }
    
    /** Discards the module and disposes of the dialog */
    private void cancelButtonAction() {
        // A null module is how showDialog reports cancellation. Both the Cancel button and the
        // close box lead here.
        this.module = null;
        this.dispose();
    }
    
    /**
     * Copies every table row, in table order, into a new ConcreteParameter added to the module,
     * then sets the module's execution location. It does not clear the module's parameters first,
     * because populateParameters does that on each reparse. The module must be a ConcreteModule,
     * or the cast at the end throws ClassCastException.
     */
    private void createModule() {
        
        // Reset on each attempt, so a failure from an earlier click does not block this one.
        createFailed = false;
        for(int i=0;i<parameterTableModel.getRowCount();i++) {
            
            ConcreteParameter cp =  new ConcreteParameter();
            
            cp.setName((String)parameterTableModel.getValueAt(i, 0));
            
            cp.setDescription((String)parameterTableModel.getValueAt(i, 1));
            
            cp.setParameterType((String)parameterTableModel.getValueAt(i, 2));
            
            cp.setName((String)parameterTableModel.getValueAt(i, 0));
                        
            String state = (String)parameterTableModel.getValueAt(i, 3);
            // Any state other than "enabled", in any case, disables the parameter.
            cp.setEnabled(state.toLowerCase().equals("enabled"));
            
            String cardinality = (String)parameterTableModel.getValueAt(i, 4);
            // "Unknown" in any case is stored as -1. Otherwise the cell must parse as an int, so
            // "2" gives 2 while "0.5", "many" or an empty cell stop the loop.
            if(cardinality.toLowerCase().equals("unknown"))
                cp.setCardinality(-1);
            else {
                // The first row whose cardinality is not an integer stops the loop with an error
                // message. The parameters added so far are removed again.
                try {
                    cp.setCardinality(Integer.parseInt(cardinality));                    
                } catch(Exception ex) {
                    
                    JOptionPane.showMessageDialog(null, "Please fix cardinality for parameter " +cp.getName() +"\nCardinality must be an integer or \"Unknown\".", "Error", JOptionPane.ERROR_MESSAGE);
                    module.removeAllParameters();
                    // createButtonAction checks this flag and keeps the dialog open, so the user
                    // can correct the cell and press Create again.
                    createFailed = true;
                    return;
                }
            }
            
            // A prefix ending in "=", as written for Picard-style rows such as "INPUT=", marks the
            // value as joined to the prefix without a space. Other prefixes keep the parameter's
            // default spacing.
            String prefix = ((String)parameterTableModel.getValueAt(i, 5)).trim();
            cp.setCLPrefix(prefix);
            if(prefix.endsWith("="))
                cp.setCLPrefixSpaced(false);
            
            // Columns 6 and 7 must hold Boolean objects for these casts; every row the parsers add
            // puts Boolean values there.
            cp.setRequired((Boolean)parameterTableModel.getValueAt(i, 6));
            
            cp.setInput((Boolean)parameterTableModel.getValueAt(i, 7));
            
            module.addParameter(cp);
        }
        
        ((ConcreteModule)module).setExecLocation("pipeline://localhost/");
    }
    
    /** Builds the module from the parameter table and disposes */
    private void createButtonAction() {
                
        // On a cardinality error the dialog stays open and the module's parameters are removed.
        // Only a full pass over the table reaches idWorkflow and disposal, after which showDialog
        // returns the module.
        this.createModule();
        if(createFailed)
            return;
        ModuleUtils.idWorkflow(module.getWorkflow());
                
        this.dispose();
    }
        
    /**
     * Adds one row for a Picard-style "NAME=Type description" entry. The row is required, and so
     * enabled, when the description contains "required" in any case, and it is an output when the
     * name contains "output". Example: OUTPUT_FILE with type File gives name "Output file", prefix
     * "OUTPUT_FILE=", cardinality "1" and input false. Any null argument adds nothing.
     */
    private void addPicardStyleParam(String paramName, String paramDescription, String paramType) {
        if(paramName == null || paramDescription == null || paramType == null)
            return;
        
        boolean required = paramDescription.toLowerCase().contains("required");
        boolean input = !paramName.toLowerCase().contains("output");

        // The underscore-separated words are lowercased and only the first is capitalised. Because
        // upperFirstLetter leaves one-letter strings alone, a single-letter first word such as "I"
        // is shown as "i".
        String[] nameTokens = paramName.split("_");

        String name = null;
        for(String t : nameTokens) {
            if(name == null)
                name = this.upperFirstLetter(t.toLowerCase());
            else
                name = name + " " + t.toLowerCase();
        }

        Object[] paramObj = {
                                 name,
                                 paramDescription,
                                 paramType,
                                 required ? "Enabled" : "Disabled",
                                 "1",
                                 paramName + "=",
                                 required,
                                 input
                            };
        parameterTableModel.addRow(paramObj);
    }
    
    /**
     * Adds a table row for one option read from a usage line or an option list, guessing its
     * display name, prefix, type and direction from the raw name and description. An existing
     * required row with the same display name is replaced. A same-named row that is not required
     * stays, and the new row gets a numbered name instead. A null name or description adds
     * nothing.
     */
    private void addParam(String paramName, String paramLongName, String paramDescription, String cardinality, boolean required) {
        
        if(paramName == null || paramDescription == null)
            return;
        
        String description = paramDescription;
        String type = "String";
        String prefix = "";
             
        // For comma-separated aliases the longest trimmed alias wins, and the first one wins on
        // ties, so "-o, --output" becomes "--output".
        if(paramName.contains(",")) {
            
            String oldParamName = paramName;
            
            paramName = "";
            for(String s : oldParamName.split(",")) {
                
                if(s.trim().length() > paramName.length())
                    paramName = s.trim();
                
            }
        }
        
        // The prefix is taken before paramLongName replaces the name. With name "-o" and long name
        // "--output", the command-line prefix stays "-o" while the row is named "Output".
        if(paramName.startsWith("-"))
            prefix = paramName;
        
        if(paramLongName!=null)
            paramName = paramLongName;
        
        
        if(description.equals(paramName))
            description = upperFirstLetter(removeSpecialCharacters(description));
                        
        // Each run of characters other than letters, digits and spaces becomes one space and the
        // ends are trimmed, so "--output-dir" gives "Output dir".
        paramName = upperFirstLetter(removeSpecialCharacters(paramName));
        
        if(prefix.endsWith(","))
            prefix=prefix.substring(0, prefix.length()-1);

        // The first matching keyword decides, in this order, so a description that mentions both
        // "file" and "directory" gives File.
        if(description.toLowerCase().contains("file"))
            type = "File";
        else if(description.toLowerCase().contains("number"))
            type = "Number";
        else if(description.toLowerCase().contains("directory") || description.toLowerCase().contains("directories") || description.toLowerCase().contains("folder"))
            type = "Directory";
        
        // A one-character description is left unchanged, matching upperFirstLetter.
        if(description.length() > 1)
            description = description.substring(0, 1).toUpperCase() + description.substring(1);
                
        // Determine whether parameter is input or output
        boolean isInput = true;
        if(paramName.toLowerCase().contains("output"))
            isInput = false;
        
        if(!isInput && type.equals("String"))
            type = "File";
        
        // Scans for a row with the same display name. If that row is required, the new row
        // replaces it and inherits its required flag, prefix, cardinality and direction. Otherwise
        // a counter is added to the name and the scan restarts from row 0 through i = -1. Example:
        // rows "Output" and "Output (1)", both not required, make the new row "Output (2)".
        int index = 0;
        String tmpParamName = paramName;
        
        for(int i=0;i<parameterTableModel.getRowCount();i++) {
            
            String name = (String) parameterTableModel.getValueAt(i, 0);
            String pfx = (String) parameterTableModel.getValueAt(i, 5);
            String card = (String) parameterTableModel.getValueAt(i, 4);
            Boolean isRequired = (Boolean) parameterTableModel.getValueAt(i, 6);
            Boolean input = (Boolean) parameterTableModel.getValueAt(i, 7);
            
            if(name.equals(tmpParamName)) {
                if(isRequired) {
                    required = true;
                    prefix = pfx;
                    cardinality = card;
                    isInput = input;
                    // Breaking right after the removal keeps the loop from reading shifted
                    // indices. The replacement row is appended at the end of the table, not at the
                    // old position.
                    parameterTableModel.removeRow(i);
                    break;
                } else {
                    index++;
                    i=-1;
                    tmpParamName = paramName + " (" + index + ")";
                }
            }
        }
        
        paramName = tmpParamName;
        
        Object[] paramObj = {
                                paramName,
                                description,
                                type,
                                required ? "Enabled" : "Disabled",
                                cardinality,
                                prefix,
                                required,
                                isInput
                            };
        parameterTableModel.addRow(paramObj);
    
    }
    
    /**
     * Returns null for null and leaves strings of zero or one character unchanged, so "a" stays
     * "a"; otherwise only the first character is upper-cased.
     */
    private String upperFirstLetter(String str) {
        if(str == null)
            return null;
        
        if(str.length() <= 1)
            return str;
        
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
    
    private String removeSpecialCharacters(String str) {
        if(str == null)
            return null;
        
        return str.replaceAll("[^a-zA-Z 0-9]+"," ").trim();
    }
    
    /**
     * Rebuilds the table, and the module's name and description, from the text area. All of them
     * are cleared first, so each call starts from nothing; parameters reach the module only later,
     * through createModule. If every line has exactly eight tab-separated fields, the lines are
     * read directly as table rows. Otherwise the text is split into tokens and handled by the
     * header, Picard or option-list parsing below.
     */
    private void populateParameters() {
        
        this.module.setName("");
        this.module.setDescription("");
        this.module.removeAllParameters();
        
        // Set once the first non-blank token has been checked, so the style tests run only once
        // per parse.
        boolean styleKnown = false;
        
        while(parameterTableModel.getRowCount()!=0)
            parameterTableModel.removeRow(0);
        
        String text = this.textArea.getText();
        
        // Check if table row values
        String[] lines = text.split("\\n");
        // Empty text gives one empty line with a single field, so it fails the eight-field test;
        // the token parser below then adds nothing for it.
        boolean tabSeparated = true;
        for(String line : lines) {
            String[] tabs = line.split("\\t");
            if(tabs.length != 8) {
                tabSeparated = false;
                break;
            }

            String name = tabs[0];
            String desc = tabs[1];
            String type = tabs[2];
            String state = tabs[3];
            String card = tabs[4];
            String prefix = tabs[5];
            // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" give
            // false.
            Boolean req = Boolean.parseBoolean(tabs[6]);
            Boolean input = Boolean.parseBoolean(tabs[7]);

            // Type names are matched ignoring case, and anything unrecognised becomes "String", so
            // "FILE" gives "File" and "path" gives "String".
            if(type.toLowerCase().equals("Directory".toLowerCase()))
               type = "Directory";
            else if(type.toLowerCase().equals("File".toLowerCase()))
                type = "File";
            else if(type.toLowerCase().equals("Number".toLowerCase()))
                type = "Number";
            else if(type.toLowerCase().equals("Flow Control".toLowerCase()))
                type = "Flow Control";
            else if(type.toLowerCase().equals("Enumerated".toLowerCase()))
                type = "Enumerated";
            else
                type = "String";
            
            if(state.toLowerCase().equals("enabled"))
                state = "Enabled";
            else
                state = "Disabled";
            
            // "unknown" in any case becomes "Unknown", and any value containing a non-digit
            // becomes "0". An empty field matches \d* and stays empty, which createModule later
            // rejects.
            if(card.toLowerCase().equals("unknown"))
                card = "Unknown";
            else if(!Pattern.matches("^\\d*$", card))
                card = "0";
            
            Object[] paramObj = {
                                    name,
                                    desc,
                                    type,
                                    state,
                                    card,
                                    prefix,
                                    req,
                                    input
                                };
            parameterTableModel.addRow(paramObj);
            
        }
        
        // Pure tab-separated input leaves the module's name and description empty.
        if(tabSeparated)
            return;
        
        
        // Splitting only on spaces and tabs keeps newlines inside tokens, which is how line ends
        // are detected. A run of n blanks yields n-1 empty tokens, and these are counted in spaces
        // to measure indentation and column gaps.
        String[] tokens = text.split("\\p{Blank}");
                
        String paramLongName=null;
        String paramName=null;
        String paramType=null;
        String paramDescription=null;
        // Empty tokens seen since the last reset. At the start of a line, fewer than 10 marks a
        // new option, while a larger count marks an indented continuation.
        int spaces = 0;
        // isUsage and isManualPage collect one header line. isPicardStyle selects NAME=Type
        // parsing. isName, isValue and isDescription tell the option-list parser whether a token
        // belongs to an option's name, its value placeholder or its description.
        boolean isUsage = false;
        boolean isName = false;
        boolean isValue = false;
        boolean isDescription = false;
        boolean isNewLine = false;
        boolean isPicardStyle = false;
        boolean isManualPage = false;
        // Set for stray text once the module description is known; tokens are then dropped up to
        // the next newline.
        boolean skipLine = false;
        // Collects header text. Once it is non-empty it also turns off the style checks below.
        String usage = "";
        String moduleDescription = "";
        // Counts value placeholders and "=value" forms for the current option, and is passed to
        // addParam as its cardinality string.
        int cardinality = 0;
        
        
        for(String s : tokens) {
            
            if(skipLine) {     

                // Keep skipping until a newline marks the end of the skipped line
                if(!s.contains("\n"))
                    continue;
                
                // Only the text after the token's last newline is kept and parsed as the start of
                // the next line.
                s=s.substring(s.lastIndexOf("\n")+1);
                skipLine = false;                
            }
            
            // Collects the line after NAME up to the first token with a newline, and drops the
            // rest of that token. For "\nNAME\n" followed by an indented "ls - list directory
            // contents", the name becomes "Ls" from the text before the first "-". The description
            // becomes "List directory contents" from the text after the space that follows it.
            // Without a "-", nothing is set.
            if(isManualPage) {
                if(!s.contains("\n")) {
                    if(usage.length() == 0)
                        usage = s;
                    else
                        usage+=" "+s;
                } else {
                    usage += " " + s.substring(0,s.indexOf("\n"));
                    
                    int index = usage.indexOf("-");
                    int index2 = usage.indexOf(" ", index);
                                        
                    if(index != -1) {
                        module.setName(this.upperFirstLetter(usage.substring(0, index).trim()));
                        
                        module.setDescription(this.upperFirstLetter(usage.substring(index2).trim()));
                    }
                    isManualPage = false;                    
                }
            } else {
                
                if(isUsage) {
                    if(!s.contains("\n")) {
                        if(usage.length() == 0)
                            usage = s;
                        else
                            usage+=" "+s;                                                        
                        continue;
                    } else {
                        int index = s.lastIndexOf("\n");
                        String str = s.substring(0, index);
                        
                        // A token whose only newline is its first character keeps usage mode on,
                        // through the continue below. The whole usage text is then read again with
                        // the next line, and rows added again replace their required twins in
                        // addParam.
                        if(index == 0)
                            str = s.substring(1);
                        
                        if(usage.length() == 0)
                            usage = str;
                        else
                            usage += " " + str;
                        
                        // Work in usage
                        String[] usageTokens = usage.split(" ");
                                                
                        for(int i=0;i<usageTokens.length;i++) {
                            
                            String ut  = usageTokens[i];
                                                        
                            if(ut.trim().length() == 0)
                                continue;
                            
                            if(i == 0) {
                                // First word == module name
                                module.setName(this.upperFirstLetter(ut));
                            } else {
                                                                
                                if(ut.startsWith("["))
                                    continue;
                                                                
                                String prefix = ut;
                                if(ut.contains("<")) {
                                    
                                    // For a placeholder split over several tokens, such as "<input
                                    // file>", i is moved to the token with ">" so its pieces are
                                    // not read again. The row uses only the first piece, and a
                                    // first piece ending in "s", such as "<files", gets
                                    // cardinality "Unknown".
                                    int ltIndex = ut.indexOf("<");
                                    if(ltIndex!=0)
                                        prefix = ut.substring(0,ut.indexOf("<"));
                                    
                                    // Need to loop until ">" is found
                                    while(i<usageTokens.length && !usageTokens[i].contains(">"))
                                        i++;
                                    
                                    if(ltIndex!=0)
                                        ut = ut.substring(0,ut.indexOf("<"));
                                                                        
                                    this.addParam(ut, null, ut, ut.toLowerCase().endsWith("s") ? "Unknown" : "1", true);
                                }
                            }
                        }
                        
                        if(index == 0)
                            continue;
                        
                        isUsage = false;
                        
                        // Otherwise usage mode ends, and the token is cut to start at its last
                        // newline before it goes on to the checks below.
                        s = s.substring(index);
                    } 
                }

                if(s.trim().length() == 0)
                    spaces++;
                else {
                    
                    // The style checks run only on the first non-blank token, since styleKnown is
                    // set whichever branch is taken. The usage and NAME tokens are consumed here,
                    // while a token containing "=" selects Picard style and is then parsed as an
                    // entry itself.
                    if(usage.trim().length() == 0 && !isManualPage && !isPicardStyle && !styleKnown) {
                        if(s.toLowerCase().trim().startsWith("usage")) {
                            isUsage = true;
                            styleKnown = true;
                            continue;
                        }
                        
                        if(s.contains("\nNAME\n")) {
                            isManualPage = true;
                            styleKnown = true;
                            continue;
                        }
                        
                        if(s.contains("=")) {
                            isPicardStyle = true;
                            styleKnown = true;
                        }
                        
                        styleKnown = true;
                    }

                    // For "INPUT=File   Input SAM file. Required.\n", INPUT=File sets the name and
                    // the type File, and the following words build the description. The newline in
                    // the last token then adds a required input row "Input" with prefix "INPUT=".
                    // Text after a newline is parsed as the start of the next entry.
                    if(isPicardStyle) {

                        if(s.contains("\n")) {
                            String desc = s.substring(0,s.indexOf("\n"));
                            if(paramDescription == null)
                                paramDescription = desc;
                            else
                                paramDescription += " " + desc; 

                            if(paramName != null && paramDescription!=null) {
                                this.addPicardStyleParam(paramName, paramDescription, paramType);
                                paramName = null;
                                paramDescription = null;
                            }
                            s = s.substring(s.indexOf("\n")+1);
                        }

                        if(s.contains("=")) {
                            // parameter name, add and figure out type
                            String[] p = s.split("=");

                            if(p.length == 2) {
                                paramName = p[0];
                                String origParamType = p[1].toLowerCase().trim();

                                // Numeric type names map to Number. A "file" type whose name
                                // mentions "dir", such as OUTPUT_DIR=File, becomes Directory.
                                // Anything else, such as String or Boolean, becomes String.
                                if(origParamType.equals("integer") || 
                                   origParamType.equals("double") ||
                                   origParamType.equals("float") ||
                                   origParamType.equals("long")
                                   )
                                   paramType = "Number";
                                else if(origParamType.equals("file")) {
                                    if(paramName.toLowerCase().contains("dir"))
                                        paramType = "Directory";
                                    else
                                        paramType = "File";
                                }
                                else if(origParamType.equals("directory") || origParamType.equals("dir"))
                                    paramType = "Directory";
                                else
                                    paramType = "String";
                            } else {
                               // A token with "=" that does not split into exactly two parts, such
                               // as "A=B=C" or "NAME=", is treated as description text.
                               if(paramDescription == null)
                                    paramDescription = s;
                                else
                                    paramDescription += " " + s; 
                            }
                        } else {
                            if(paramDescription == null)
                                paramDescription = s;
                            else
                                paramDescription += " " + s; 
                        }                    
                    } else {


                        // At the first non-blank token of a new line, fewer than 10 counted
                        // blanks, or a leading "-" after any blank, closes the pending option and
                        // adds its row. More deeply indented lines continue the description.
                        if(isNewLine) {
                            if(spaces < 10 || s.startsWith("-") && spaces > 0) {
                                // Next parameter
                                isDescription=false;

                                if(paramName != null && paramDescription != null) {
                                    // For the text "  -o FILE      Output file\n  -v  Verbose",
                                    // the "-v" token adds "-o" with description "Output file".
                                    // That gives a row named "o" (a single letter, so not
                                    // capitalised), type File from the description, prefix "-o",
                                    // cardinality "0" and state Disabled. FILE is skipped because
                                    // it follows the name with no column gap.
                                    this.addParam(paramName,paramLongName,paramDescription,String.valueOf(cardinality), false);
                                    cardinality = 0;
                                    paramName=null;
                                    paramLongName=null;
                                    paramDescription=null;
                                }
                            }
                            isNewLine = false;
                        }

                        // Check if new parameter
                        if(spaces > 1) {
                           // A gap of more than one empty token, that is three or more blanks,
                           // moves between columns. A "-" token after a description starts a new
                           // name. After a value, a token is a name if it starts with "-" and a
                           // description otherwise. A gap after a name ends the name state, so the
                           // next checks classify the token.
                           if(isDescription && s.startsWith("-")) {
                                isValue = false;
                                isDescription = false;
                                isName = true;
                            } else if(isValue) {
                                isValue = false;

                                // parameters might not be documented properly: --param1 --param2 description
                                if(s.startsWith("-")) {
                                    isName = true;
                                    isDescription = false;
                                } else {
                                    isName = false;
                                    isDescription = true;
                                }

                            } else if(isName) {
                                isName = false;
                                isDescription=false;
                            }
                        }    

                        // A token ending in a newline loses all its newlines. A token containing a
                        // blank line is cut at its first newline, and the rest is dropped. Either
                        // way the next non-blank token is handled as the start of a line, while a
                        // single newline in the middle of a token stays in it.
                        if(s.endsWith("\n")) {
                            s = s.replaceAll("\n", "");
                            isNewLine = true;
                        } else if(s.contains("\n\n")) {
                            s=s.substring(0,s.indexOf("\n"));
                            isNewLine=true;
                        }

                        if(!isName && !isValue && !isDescription) {
                            // The first option of an entry drops any text after "=" and counts it
                            // as one value. It also copies the text gathered so far into the
                            // module description if none is set yet. Later, when an option already
                            // has a name, the longer token goes to paramLongName and the shorter
                            // stays paramName.
                            if(s.trim().startsWith("-")) {
                                if(paramName == null)                        {
                                     // Trim out variables after =
                                     if(s.contains("=")){
                                         String[] nameValue = s.split("=");
                                         paramName = nameValue[0];

                                         // Minor hack
                                         cardinality++;
                                    } else
                                         paramName = s;

                                    isName = true;

                                    // If description is still blank, place the first line in it
                                    if(module.getDescription().length() == 0 && moduleDescription!=null)
                                            module.setDescription(moduleDescription.trim());

                                } else if(paramName!=null && s.length() >= paramName.length()) {
                                    paramLongName = s;
                                } else if(paramName!=null && s.length() < paramName.length()) {
                                    paramLongName = paramName;
                                    paramName = s;
                                }

                                if(spaces > 0)
                                    spaces=0;

                                continue;
                            }                                      
                            else {                        

                                // Text before the first option is gathered as the module
                                // description until one is set. After that, stray text outside an
                                // option skips the rest of its line.
                                if(paramName == null) {
                                            // collect it into the description
                                    if(module.getDescription().length() == 0) {
                                        if(moduleDescription == null)
                                            moduleDescription = s;
                                        else
                                            moduleDescription += " " + s;
                                    } else {
                                        skipLine = true;
                                    }

                                    if(spaces > 0)
                                        spaces = 0;

                                    continue;
                                } else {

                                    // After an option name, a token starting with "<" or having no
                                    // lowercase letters, such as FILE or <path>, is read as a
                                    // value placeholder. Anything else starts the description,
                                    // though tokens without letters, such as "10", also count as
                                    // uppercase here.
                                    isName = false;
                                    if(s.startsWith("<") || s.toUpperCase().equals(s)) {
                                       isValue=true;
                                       isDescription = false;
                                       } 
                                    else{

                                        isValue = false;
                                        isDescription=true;
                                    }

                                    if(spaces > 0) {
                                        spaces=0;
                                    }

                                }
                            }                            
                        }

                        // If we have a name, do the following
                        if(isName) {

                            // If the paramDescription != null in this case, reset param name only
                            if(paramDescription != null) {

                                // Doing parameter minor correction
                                if(s.contains("="))
                                    cardinality++;

                                // In the name state, an earlier description is dropped when
                                // another "-" token follows, and the name state continues; any
                                // other token replaces the description.
                                if(s.startsWith("-")) {
                                    paramDescription=null;
                                    isName = true;
                                    isValue = false;
                                    isDescription=false;
                                    continue;
                                } else {
                                    paramDescription=s;
                                    isName = false;
                                    isValue = false;
                                    isDescription=false;
                                }
                            }

                            // A "<" token ending in ">" is a complete placeholder. Otherwise the
                            // value state runs until a token ends in ">" or has no lowercase
                            // letters, and each token of the placeholder adds one, so "<in file>"
                            // counts 2.
                            if(s.startsWith("<")) {

                                if(!s.endsWith(">")) {
                                    isValue = true;
                                    isName = false;
                                    isDescription = false;
                                } else {
                                    isName = false;
                                    isValue = false;
                                }

                                // Adding cardinality
                                cardinality++;

                                continue;
                            }

                        }

                        if(isValue) {

                            if(s.endsWith(">") || s.toUpperCase().equals(s)) {
                                isValue=false;
                                isName = false;
                            }
                            cardinality++;

                        } else if(isDescription) {
                            if(paramDescription == null)
                                paramDescription = s;
                            else {
                                paramDescription += " " + s;
                            }
                        }    
                    }
                }
            }
            
        }
        
        // The last pending entry has no following line to close it, so it is added here. Both add
        // methods ignore a null name or description, so text that produced no option adds nothing.
        if(isPicardStyle)
            this.addPicardStyleParam(paramName, paramDescription, paramType);
        else
            this.addParam(paramName,paramLongName,paramDescription,String.valueOf(cardinality), false);
    }

    /** Show dialog */
    public Module showDialog() {
        // setVisible blocks because the dialog is modal. When it returns, Create, Cancel or the
        // close box has disposed the dialog, and module is either the filled module or null.
        setVisible(true);
        return module;
    }
    
    /** Horizontal distance between components (when placed next to each other) within the panel*/
    private final int dist=5;
    
    /** Vertical distance between components (when placed above/below each other) within the panel*/
    private final int vDist=8;
    
    /** Margin from window to other components */
    private final int panelMargin=20;
    
    /** West constraint */
    private final String west="West";
    
    /** East constraint */
    private final String east="East";
    
    /** North constraint */
    private final String north="North";
    
    /** South constraint */
    private final String south="South";
    
    /** Default text */
    private String DEFAULT_TEXT = "In this text area you can paste in a help file, a manual page, or a web-based documentation page and Pipeline will attempt semi-automatically to convert this textual description of the tool execution syntax to a module definition.\n\nAs there is a considerable amount of variation between help/man/doc file formats, this conversion can be incomplete or inaccurate and must always be manually/visually inspected at the end. \n\nIf you don't have a help file or simply want to define module and its parameters manually, then click \"Switch to Manual Mode\" button located at the bottom of this window.\n\nFor more details, click \"Help\" button.";
    
    /** Table to hold all parameter information */
    private JScrollPane parameterTableScrollPane;
    /**
     * Edits made in this table are read back only through parameterTableModel, in createModule.
     */
    private JTable parameterTable;
    
    //Model for the parameter table
    private ModuleFromHelpParameterModel parameterTableModel;
    
    /** Module */
    private Module module;
    
    /** Set when the last createModule call stopped on an invalid cardinality */
    private boolean createFailed = false;
    
    /** panel the layout is applied to */
    private JPanel panel;
    
    /** layout */
    private SpringLayout layout;
    
    /** Text area for help file */
    private JTextArea textArea;
    
    /** Scroll pane for help file text area */
    private JScrollPane helpFileScrollPane;
        
    /** Create button */
    private JButton createButton;
    
    /** Cancel button */
    private JButton cancelButton;
    
    /** Help button */
    private JButton helpButton;
    
    /** Necessary since this implements Serializable from JDialog */
    static final long serialVersionUID = 1;
    

    // <editor-fold defaultstate="collapsed" desc="Window events">
    /** Window opened */
    @Override
    public void windowOpened(WindowEvent we) {}
    
    /** Window closing */
    @Override
    public void windowClosing(WindowEvent we) {
        cancelButtonAction();
    }
    
    /** Window closed */
    @Override
    public void windowClosed(WindowEvent we) {}
    
    /** Window iconified */
    @Override
    public void windowIconified(WindowEvent we) {}
    
    /** Window deiconified */
    @Override
    public void windowDeiconified(WindowEvent we) {}
    
    /** Window activated */
    @Override
    public void windowActivated(WindowEvent we) {}
    
    /** Window deactivated */
    @Override
    public void windowDeactivated(WindowEvent we) {}
    // </editor-fold>
}
