/*
 * Builds a modal Swing dialog in which the user chooses how text is pulled from a process's output
 * stream, error stream or both, and returns the choice as a new StringExtract. The constructor
 * runs initComponents, initLayout, initListner and populateData in that order and then shows the
 * dialog, which blocks the caller until it is disposed. populateData copies an existing
 * StringExtract into the widgets, and dataExtractionComboBoxAction shows only the controls for the
 * chosen mode: string matching, exact location or whole stream. On OK, preOkButtonAction checks
 * the inputs and reports every problem in one message box; only then does okButtonAction build the
 * StringExtract, pass it to the listener and close. The fields lineStr and colStr hold the row and
 * column text that the "All lines" and "All columns" boxes replace with "*".
 */
package ui.gui.dialogs;

import data.StringExtract;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.listeners.DataExtractionListener;

import util.NativeCalls;

/**
 * Each instance is single-use: the constructor shows it, and OK or Cancel disposes it.
 */
public class EditDataExtractionDialog extends JDialog
{

    static final long serialVersionUID = 1L;

    /**
     * Receives the finished StringExtract in okButtonAction. When it is also a Component, the
     * constructor centres the dialog on it.
     */
    private DataExtractionListener listener;

    /**
     * The only layout of the panel; initLayout places every component by adding edge constraints
     * to it.
     */
    private final SpringLayout layout;
    private JPanel panel;

    /**
     * Labels shown in the delimiter combo box. okButtonAction maps the first four to " ", "\t",
     * "," and ";". populateData maps those characters back by the same literal words. Any other
     * delimiter selects DELIMETER_OTHER, and its text lives in dEDelimiterField.
     */
    public static final String DELIMETER_SPACE = "Space";
    public static final String DELIMETER_TAB = "Tab";
    public static final String DELIMETER_COMMA = "Comma";
    public static final String DELIMETER_SEMICOLON = "Semicolon";
    public static final String DELIMETER_OTHER = "Other:";

    /**
     * Pixel gaps for the layout: dist is the horizontal gap between a label and its control, vDist
     * the gap below a row of controls, lvDist the gap below a label row, and panelMargin the inset
     * from the panel edges. The four strings shorten the SpringLayout edge names in the constraint
     * calls.
     */
    private final int dist = 5;
    private final int vDist = 8;
    private final int lvDist = 10;
    private final int panelMargin = 20;
    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;



    // section data extraction
    private JLabel dELabel;
    private JLabel dEFromLabel;
    private JCheckBox dEFromOutputCheckBox;
    private JCheckBox dEFromErrorCheckBox;
    private JCheckBox dESkipLinesCheckBox;
    private SpinnerNumberModel dESkipLinesModel;
    private JSpinner  dESkipLinesSpinner;
    private JCheckBox dESkilLinesTrimCheckBox;
    private JLabel   dEUseLabel;
    /**
     * Mode selector whose item order fixes the indices used everywhere else: 0 is string matching,
     * 1 is exact location and 2 is whole stream.
     */
    private JComboBox dEComboBox;
    private JLabel     dEStartLabel;
    private JTextField dEStartField;
    private JLabel     dEEndLabel;
    private JTextField dEEndField;
    private JCheckBox  dECaseCheckBox;
    private JLabel     dEDelimiterLabel;
    private JComboBox  dEDelimiterComboBox;
    private JTextField dEDelimiterField;
    private JLabel     dERowLabel;
    /**
     * Holds a positive line number, or "*" for all lines. okButtonAction turns "*" into -1.
     */
    private JTextField dERowField;
    private JLabel     dEColLabel;
    private JTextField dEColField;
    private JCheckBox  dERowCheckBox;
    private JCheckBox  dEColCheckBox;

    // bottom buttons
    private JButton cancelButton;
    private JButton okButton;
    private JButton helpButton;


    /**
     * The settings shown when the dialog opens. When it is null, populateData leaves the widget
     * defaults in place.
     */
    private StringExtract stringExtract;


    /**
     * Text that was in the row or column field before its "All" box replaced it with "*".
     * Unticking the box restores it.
     */
    private String lineStr = "";
    private String colStr = "";


    /**
     * super(parent, true) makes the dialog modal. Listeners are attached before populateData so
     * that selections made there trigger the same show/hide reactions as user clicks.
     */
    public EditDataExtractionDialog(JDialog parent,
                                    DataExtractionListener listener,
                                    StringExtract stringExtract)
    {
        super(parent, true);
        this.listener = listener;
        this.stringExtract = stringExtract;
        this.layout = new SpringLayout();

        initComponents();
        initLayout();
        initListner();
        populateData();

        // Without a Component listener, no relative location is set.
        if (listener != null && listener instanceof Component)
        {
            setLocationRelativeTo((Component)listener);
        }

        // Because the dialog is modal, this call does not return until okButtonAction or
        // cancelButtonAction disposes the dialog.
        setVisible(true);
    }


    /**
     * Creates every widget once with its default state. Which widgets are visible is decided later
     * by the action methods.
     */
    private void initComponents()
    {
        setTitle("Edit Data Extraction");
        // A fixed, non-resizable 400x300 size, which pack in initLayout uses as the window's
        // preferred size.
        setPreferredSize(new Dimension(400, 300));
        setResizable(false);

        panel = new JPanel();

        dELabel = ComponentFactory.label("Data extraction");
        dEFromLabel = ComponentFactory.label("From");
        // Both streams start selected, and that is the default source when no StringExtract is
        // given.
        dEFromOutputCheckBox = ComponentFactory.checkbox("Output stream");
        dEFromOutputCheckBox.setSelected(true);
        dEFromErrorCheckBox = ComponentFactory.checkbox("Error stream");
        dEFromErrorCheckBox.setSelected(true);
        dESkipLinesCheckBox = ComponentFactory.checkbox("Skip lines at the top");

        // Starts at 1 with a range of 0 to 99999 in steps of 1. The spinner stays hidden until
        // "Skip lines at the top" is ticked.
        dESkipLinesModel = new SpinnerNumberModel(1, 0, 99999, 1);
        dESkipLinesSpinner = ComponentFactory.spinner(dESkipLinesModel);
        dESkipLinesSpinner.setVisible(false);
        // Widens the spinner to 70 px but keeps its natural height so it lines up with the
        // checkbox row.
        dESkipLinesSpinner.setPreferredSize(new Dimension(70, dESkipLinesSpinner.getPreferredSize().height));

        // When ticked, empty lines do not count toward the skipped total. okButtonAction stores
        // the inverse as countEmpty.
        dESkilLinesTrimCheckBox = ComponentFactory.checkbox("Don't count empty lines");
        dESkilLinesTrimCheckBox.setVisible(false);

        dEUseLabel = ComponentFactory.label("Use");
        // The order of addElement calls fixes the indices 0, 1 and 2 that the code tests.
        DefaultComboBoxModel deComboBoxModel = new DefaultComboBoxModel();
        dEComboBox = ComponentFactory.combobox(deComboBoxModel);
        deComboBoxModel.addElement("String matching");
        deComboBoxModel.addElement("Exact location");
        deComboBoxModel.addElement("Whole stream");

        dEStartLabel = ComponentFactory.label("Start string");
        dEStartField = ComponentFactory.textfield(10);
        dEEndLabel = ComponentFactory.label("End string");
        dEEndField = ComponentFactory.textfield(10);
        dECaseCheckBox = ComponentFactory.checkbox("Case sensitive");

        dEDelimiterLabel = ComponentFactory.label("Delimiter");
        DefaultComboBoxModel deDelimiterComboBoxModel = new DefaultComboBoxModel();
        dEDelimiterComboBox = ComponentFactory.combobox(deDelimiterComboBoxModel);
        deDelimiterComboBoxModel.addElement(DELIMETER_SPACE);
        deDelimiterComboBoxModel.addElement(DELIMETER_TAB);
        deDelimiterComboBoxModel.addElement(DELIMETER_COMMA);
        deDelimiterComboBoxModel.addElement(DELIMETER_SEMICOLON);
        deDelimiterComboBoxModel.addElement(DELIMETER_OTHER);
        dEDelimiterField = ComponentFactory.textfield(5);

        // HTML lets the label wrap onto two lines inside a plain JLabel.
        dERowLabel = ComponentFactory.label("<html>Line number:<br>(starts at 1)</html>");
        dERowField = ComponentFactory.textfield(5);
        dEColLabel = ComponentFactory.label("<html>Column number:<br>(starts at 1)</html>");
        dEColField = ComponentFactory.textfield(5);
        dERowCheckBox = ComponentFactory.checkbox("All lines");
        dEColCheckBox = ComponentFactory.checkbox("All columns");


        cancelButton = ComponentFactory.button("Cancel");
        okButton = ComponentFactory.button("OK");
        // OK and Help copy Cancel's preferred size so all three buttons are the same width.
        okButton.setPreferredSize(cancelButton.getPreferredSize());
        helpButton = ComponentFactory.button("Help");
        helpButton.setPreferredSize(cancelButton.getPreferredSize());


        // Pressing Enter anywhere in the dialog triggers OK, and so runs validation.
        getRootPane().setDefaultButton(okButton);


    }

    /**
     * Adds every component up front, including ones that start hidden. The start/end group and the
     * delimiter/row/column group both hang lvDist below dEComboBox and share the same area.
     * dataExtractionComboBoxAction keeps only one group visible at a time.
     */
    private void initLayout()
    {
        panel.setLayout(layout);

        getContentPane().add(panel);

        panel.add(dELabel);
        panel.add(dEFromLabel);
        panel.add(dEFromOutputCheckBox);
        panel.add(dEFromErrorCheckBox);
        panel.add(dESkipLinesCheckBox);
        panel.add(dESkipLinesSpinner);
        panel.add(dESkilLinesTrimCheckBox);
        panel.add(dEUseLabel);
        panel.add(dEComboBox);
        panel.add(dEStartLabel);
        panel.add(dEStartField);
        panel.add(dEEndLabel);
        panel.add(dEEndField);
        panel.add(dECaseCheckBox);
        panel.add(dEDelimiterLabel);
        panel.add(dEDelimiterComboBox);
        panel.add(dEDelimiterField);
        panel.add(dERowLabel);
        panel.add(dERowField);
        panel.add(dERowCheckBox);
        panel.add(dEColLabel);
        panel.add(dEColField);
        panel.add(dEColCheckBox);




        // dELabel is the top-left anchor. Most later rows align their west edge with dEFromLabel,
        // which sits directly under it.
        layout.putConstraint(west, dELabel, panelMargin, west, panel);
        layout.putConstraint(north, dELabel, panelMargin, north, panel);

        layout.putConstraint(west,      dEFromLabel, 0, west, dELabel);
        layout.putConstraint(north,     dEFromLabel, lvDist, south, dELabel);

        layout.putConstraint(west,      dEFromOutputCheckBox, dist, east, dEFromLabel);
        // Offsets of 3 between the bottom edges make the taller checkbox or text field line up
        // with the text of the label beside it.
        layout.putConstraint(south,     dEFromOutputCheckBox, 3, south, dEFromLabel);

        layout.putConstraint(west,      dEFromErrorCheckBox, dist, east, dEFromOutputCheckBox);
        layout.putConstraint(south,     dEFromErrorCheckBox, 0, south, dEFromOutputCheckBox);

        layout.putConstraint(west,      dESkipLinesCheckBox, 0, west, dEFromLabel);
        layout.putConstraint(north,     dESkipLinesCheckBox, vDist, south, dEFromOutputCheckBox);

        layout.putConstraint(west,      dESkipLinesSpinner, dist, east, dESkipLinesCheckBox);
        layout.putConstraint(south,     dESkipLinesSpinner, 0, south, dESkipLinesCheckBox);
        layout.putConstraint(west,      dESkilLinesTrimCheckBox, dist, east, dESkipLinesSpinner);
        layout.putConstraint(south,     dESkilLinesTrimCheckBox, 0, south, dESkipLinesCheckBox);


        layout.putConstraint(west,      dEUseLabel, 0, west, dEFromLabel);
        // The label is tied to a combo box that is constrained only afterwards. SpringLayout
        // resolves springs when the layout is computed, so the call order does not matter.
        layout.putConstraint(south,     dEUseLabel, -(dist+1), south, dEComboBox);
        layout.putConstraint(west,      dEComboBox, 0, west, dEFromOutputCheckBox);
        layout.putConstraint(north,     dEComboBox, vDist, south, dESkipLinesSpinner);

        layout.putConstraint(west,      dEStartLabel, 0, west, dEFromLabel);
        layout.putConstraint(north,     dEStartLabel, lvDist, south, dEComboBox);

        layout.putConstraint(west,      dEStartField, dist, east, dEStartLabel);
        layout.putConstraint(south,     dEStartField, 3, south, dEStartLabel);
        // The start field stretches to panelMargin from the panel's right edge. The end field and
        // the OK/Cancel buttons reuse this east edge, so they all share one right margin.
        layout.getConstraints(dEStartField).setConstraint(east, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, panel)));

        layout.putConstraint(west,      dEEndLabel, 0, west, dEFromLabel);
        layout.putConstraint(north,     dEEndLabel, lvDist, south, dEStartField);

        layout.putConstraint(west,      dEEndField, 0, west, dEStartField);
        layout.putConstraint(south,     dEEndField, 3, south, dEEndLabel);
        layout.getConstraints(dEEndField).setConstraint(east, layout.getConstraint(east, dEStartField));
        layout.putConstraint(west,      dECaseCheckBox, 0, west, dEFromLabel);
        layout.putConstraint(north,     dECaseCheckBox, vDist, south, dEEndLabel);

        layout.putConstraint(west,      dEDelimiterLabel, 0, west, dEFromLabel);
        // Same spot as dEStartLabel. The two groups overlap and are never shown together.
        layout.putConstraint(north,     dEDelimiterLabel, lvDist, south, dEComboBox);
        // The combo box lines up with the row field, whose position depends on the width of the
        // two-line row label.
        layout.putConstraint(west,      dEDelimiterComboBox, 0, west, dERowField);
        layout.putConstraint(south,     dEDelimiterComboBox, 3, south, dEDelimiterLabel);

        layout.putConstraint(west,      dEDelimiterField, dist, east, dEDelimiterComboBox);
        layout.putConstraint(south,     dEDelimiterField, 3, south, dEDelimiterLabel);


        layout.putConstraint(west,      dERowLabel, 0, west, dEFromLabel);
        layout.putConstraint(north,     dERowLabel, lvDist, south, dEDelimiterField);

        layout.putConstraint(west,      dERowField, dist, east, dERowLabel);
        layout.putConstraint(south,     dERowField, 3, south, dERowLabel);
        // Shifted left by dist so the "All" checkbox sits beneath its field.
        layout.putConstraint(west,      dERowCheckBox, -dist, west, dERowField);
        layout.putConstraint(north,     dERowCheckBox, dist, south, dERowField);

        // The column group starts dist*3, which is 15 px, to the right of the row field.
        layout.putConstraint(west,      dEColLabel, dist*3, east, dERowField);
        layout.putConstraint(south,     dEColLabel, 0, south, dERowLabel);

        layout.putConstraint(west,      dEColField, dist, east, dEColLabel);
        layout.putConstraint(south,     dEColField, 3, south, dERowLabel);
        layout.putConstraint(west,      dEColCheckBox, -dist, west, dEColField);
        layout.putConstraint(south,      dEColCheckBox, 0, south, dERowCheckBox);




        panel.add(okButton);
        panel.add(cancelButton);


        // The buttons sit panelMargin above the bottom edge. The right-hand button aligns with the
        // start field's east edge.
        layout.putConstraint(south,      okButton, -panelMargin, south, panel);
        layout.putConstraint(south,      cancelButton, 0, south, okButton);
        // On Windows Cancel is the rightmost button with OK to its left. On other platforms the
        // order is reversed.
        if (Constants.isWindows)
        {
            layout.putConstraint(east,      cancelButton, 0, east, dEStartField);
            layout.putConstraint(east,      okButton, -dist, west, cancelButton);
        }
        else
        {
            layout.putConstraint(east,      okButton, 0, east, dEStartField);
            layout.putConstraint(east,      cancelButton, -dist, west, okButton);
        }

        panel.add(helpButton);
        layout.putConstraint(south,      helpButton, 0, south, okButton);
        // Help sits at the left margin, in line with dELabel.
        layout.putConstraint(west,      helpButton, 0, west, dELabel);

        // Packing after all constraints are set sizes the dialog before it is shown.
        panel.validate();
        this.validate();
        this.pack();
    }

    /**
     * The combo box listeners act only on SELECTED, because Swing also sends a DESELECTED event
     * for the item being left. Without the check the action would run twice per change. The
     * checkbox listeners act on both states, because their actions read isSelected themselves.
     */
    private void initListner()
    {
        dEComboBox.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    if (e.getStateChange() == ItemEvent.SELECTED)
                    {
                        dataExtractionComboBoxAction();
                    }
                }
            }
            );

        dEDelimiterComboBox.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    if (e.getStateChange() == ItemEvent.SELECTED)
                    {
                        dataExtractionDelimiterComboBoxAction();
                    }
                }
            }
            );

        dERowCheckBox.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    dataExtractionAllLinesAction();
                }
            }
            );

        dEColCheckBox.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    dataExtractionAllColsAction();
                }
            }
            );

        cancelButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    cancelButtonAction();
                }
            }
            );

        okButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    okButtonAction();
                }
            }
            );

        helpButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                helpButtonAction();
            }
        }
        );

        dESkipLinesCheckBox.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    skipLinesCheckBoxAction();
                }
            }
            );
    }



    /**
     * Example: the field holds "3" and the box is ticked, so lineStr becomes "3" and the field
     * shows a disabled "*". Unticking it brings back "3". When populateData ticks the box, the
     * field already shows "*", so lineStr becomes "*". Unticking it then clears the field instead
     * of restoring "*", which the user could not edit anyway.
     */
    private void dataExtractionAllLinesAction()
    {
        if (dERowCheckBox.isSelected())
        {
            this.lineStr = dERowField.getText();
            dERowField.setText("*");
            dERowField.setEnabled(false);
        }
        else
        {
            if (lineStr.equals("*"))
            {
                dERowField.setText("");
            }
            else
            {
                dERowField.setText(this.lineStr);
            }
            dERowField.setEnabled(true);
        }
    }

    /**
     * Same save-and-restore of the field text as dataExtractionAllLinesAction, applied to the
     * column field through colStr.
     */
    private void dataExtractionAllColsAction()
    {
        if (dEColCheckBox.isSelected())
        {
            this.colStr = dEColField.getText();
            dEColField.setText("*");
            dEColField.setEnabled(false);
        }
        else
        {
            if (colStr.equals("*"))
            {
                dEColField.setText("");
            }
            else
            {
                dEColField.setText(this.colStr);
            }
            dEColField.setEnabled(true);
        }
    }

    /**
     * The free-text delimiter field appears only while "Other:" is selected.
     */
    private void dataExtractionDelimiterComboBoxAction()
    {
        if (dEDelimiterComboBox.getSelectedItem().toString().startsWith(DELIMETER_OTHER))
        {
            dEDelimiterField.setVisible(true);
        }
        else
        {
            dEDelimiterField.setVisible(false);
        }
    }

    /**
     * The label gains a trailing colon while the spinner and the empty-line option are shown next
     * to it.
     */
    private void skipLinesCheckBoxAction()
    {
        if (dESkipLinesCheckBox.isSelected())
        {
            dESkipLinesCheckBox.setText("Skip lines at the top:");
            dESkipLinesSpinner.setVisible(true);
            dESkilLinesTrimCheckBox.setVisible(true);
        }
        else
        {
            dESkipLinesCheckBox.setText("Skip lines at the top");
            dESkipLinesSpinner.setVisible(false);
            dESkilLinesTrimCheckBox.setVisible(false);
        }

    }

    /**
     * Switches visibility between the two overlapping control groups. Indices outside 0 to 2, such
     * as -1 when nothing is selected, change nothing.
     */
    private void dataExtractionComboBoxAction()
    {
        int selected = dEComboBox.getSelectedIndex();
        if (selected == 0) //string matching
        {
            dEStartLabel.setVisible(true);
            dEStartField.setVisible(true);
            dEEndLabel.setVisible(true);
            dEEndField.setVisible(true);
            dECaseCheckBox.setVisible(true);

            dEDelimiterLabel.setVisible(false);
            // The whole-stream mode rewrites this label, so its text is reset here and in the
            // exact-location branch.
            dEDelimiterLabel.setText("Delimiter");
            dEDelimiterComboBox.setVisible(false);
            dEDelimiterField.setVisible(false);
            dERowLabel.setVisible(false);
            dERowField.setVisible(false);
            dERowCheckBox.setVisible(false);
            dEColLabel.setVisible(false);
            dEColField.setVisible(false);
            dEColCheckBox.setVisible(false);

            dEDelimiterField.setVisible(false);
        }
        else if (selected == 1) // exact location
        {
            dEStartLabel.setVisible(false);
            dEStartField.setVisible(false);
            dEEndLabel.setVisible(false);
            dEEndField.setVisible(false);
            dECaseCheckBox.setVisible(false);

            dEDelimiterLabel.setVisible(true);
            dEDelimiterLabel.setText("Delimiter");
            dEDelimiterComboBox.setVisible(true);
            dERowLabel.setVisible(true);
            dERowField.setVisible(true);
            dERowCheckBox.setVisible(true);
            dEColLabel.setVisible(true);
            dEColField.setVisible(true);
            dEColCheckBox.setVisible(true);
            // Showing the group does not say whether "Other:" is selected, so the delimiter
            // field's visibility is synced from the current choice.
            dataExtractionDelimiterComboBoxAction();
        }
        else if (selected == 2) //whole stream
        {
            dEStartLabel.setVisible(false);
            dEStartField.setVisible(false);
            dEEndLabel.setVisible(false);
            dEEndField.setVisible(false);
            dECaseCheckBox.setVisible(false);
            dEDelimiterLabel.setVisible(true);
            // No inputs are needed for this mode, so the delimiter label, which sits in the same
            // place, is reused as a note.
            dEDelimiterLabel.setText("Include the whole stream");
            dEDelimiterComboBox.setVisible(false);
            dERowLabel.setVisible(false);
            dERowField.setVisible(false);
            dERowCheckBox.setVisible(false);
            dEColLabel.setVisible(false);
            dEColField.setVisible(false);
            dEColCheckBox.setVisible(false);
            dEDelimiterField.setVisible(false);
        }
    }


    /**
     * Copies stringExtract into the widgets. When it is null, the defaults stay: both streams, no
     * skipped lines, string matching and empty fields.
     */
    private void populateData()
    {
        if (stringExtract != null)
        {
            if (stringExtract.getSource().equals(StringExtract.Source.STDOUT))
            {
                dEFromOutputCheckBox.setSelected(true);
                dEFromErrorCheckBox.setSelected(false);
            }
            else if (stringExtract.getSource().equals(StringExtract.Source.STDERR))
            {
                dEFromOutputCheckBox.setSelected(false);
                dEFromErrorCheckBox.setSelected(true);
            }
            else if (stringExtract.getSource().equals(StringExtract.Source.BOTH))
            {
                dEFromOutputCheckBox.setSelected(true);
                dEFromErrorCheckBox.setSelected(true);
            }


            // A skip count of 0 leaves the box unticked. Ticking it fires skipLinesCheckBoxAction,
            // which reveals the spinner and the empty-line option.
            if (stringExtract.getSkipLines() > 0)
            {
                dESkipLinesCheckBox.setSelected(true);
                dESkipLinesSpinner.setValue(stringExtract.getSkipLines());
                dESkilLinesTrimCheckBox.setSelected(!stringExtract.isSkipLinesCountEmpty());
            }


            // A STRING_MATCH rule with empty start and end strings is how whole-stream mode is
            // stored, because okButtonAction builds that mode with "" and "". This mapping sends
            // such a rule back to index 2.
            if (stringExtract.getRule().equals(StringExtract.Rule.STRING_MATCH))
            {
                if (stringExtract.getStartString().isEmpty() && stringExtract.getEndString().isEmpty())
                {
                    dEComboBox.setSelectedIndex(2);
                }
                else
                {
                    dEComboBox.setSelectedIndex(0);
                    dEStartField.setText(stringExtract.getStartString());
                    dEEndField.setText(stringExtract.getEndString());
                    dECaseCheckBox.setSelected(stringExtract.isCaseSensitive());
                }
            }
            else
            {
                // Every rule other than STRING_MATCH is shown as exact location.
                dEComboBox.setSelectedIndex(1);

                // -1 means all lines. The field is set to "*" before the box is ticked, and that
                // order is why lineStr ends up as "*" here.
                if (stringExtract.getRow() == -1)
                {
                    dERowField.setText("*");
                    dERowField.setEnabled(false);
                    dERowCheckBox.setSelected(true);
                }
                else
                {
                    dERowField.setText(Integer.toString(stringExtract.getRow()));
                    dERowField.setEnabled(true);
                    dERowCheckBox.setSelected(false);
                }

                if (stringExtract.getColumn() == -1)
                {
                    dEColField.setText("*");
                    dEColField.setEnabled(false);
                    dEColCheckBox.setSelected(true);
                }
                else
                {
                    dEColField.setText(Integer.toString(stringExtract.getColumn()));
                    dEColField.setEnabled(true);
                    dEColCheckBox.setSelected(false);
                }

                String delimiter = stringExtract.getDelimiter();

                // Maps known characters back to their combo labels. Any other string, including an
                // empty one, goes to "Other:" and shows in the free-text field.
                if (delimiter.equals(" "))
                {
                    dEDelimiterComboBox.setSelectedItem("Space");
                }
                else if (delimiter.equals("\t"))
                {
                    dEDelimiterComboBox.setSelectedItem("Tab");
                }
                else if (delimiter.equals(","))
                {
                    dEDelimiterComboBox.setSelectedItem("Comma");
                }
                else if (delimiter.equals(";"))
                {
                    dEDelimiterComboBox.setSelectedItem("Semicolon");
                }
                else
                {
                    dEDelimiterComboBox.setSelectedItem(DELIMETER_OTHER);
                    dEDelimiterField.setText(delimiter);
                }
            }
        }

        // Called directly because setSelectedIndex(0) on an already-selected item fires no event,
        // and a null stringExtract selects nothing at all. Without this call, the visibility of
        // the groups would not match the mode.
        dataExtractionComboBoxAction();
    }



    /**
     * Checks every input and collects all problems into one message, so the user sees every error
     * at once. Returns false after showing them. okButtonAction relies on a true result so that
     * its own number parsing cannot fail.
     */
    private boolean preOkButtonAction()
    {
        StringBuilder errors = new StringBuilder();

        StringExtract.Source source = null;

        // Source follows the same rules as okButtonAction: both boxes give BOTH, one box gives
        // that stream, and neither gives null, which is an error here.
        if (dEFromOutputCheckBox.isSelected() && dEFromErrorCheckBox.isSelected())
        {
            source = StringExtract.Source.BOTH;
        }
        else if (dEFromOutputCheckBox.isSelected())
        {
            source = StringExtract.Source.STDOUT;
        }
        else if (dEFromErrorCheckBox.isSelected())
        {
            source = StringExtract.Source.STDERR;
        }

        if (source == null)
        {
            errors.append("Please select at least one source from output and error stream.\n");
        }

        int index = dEComboBox.getSelectedIndex();
        if (index < 0 || index > 2)
        {
            errors.append("Invliad selection.\n");
        }

        if (index == 0)
        {
            String start = dEStartField.getText();
            String end = dEEndField.getText();
            // Only the case where both strings are empty is rejected. One empty string is
            // accepted.
            if (start.length() == 0 && end.length() == 0)
            {
                errors.append("Start string and end string cannot be empty.\n");
            }
        }
        else if (index == 1)
        {
            if (dEDelimiterComboBox.getSelectedItem().equals(DELIMETER_OTHER) && dEDelimiterField.getText().length() == 0)
            {
                errors.append("Please specify the delimeter.\n");
            }

            // The default of 1 means a failed parse leaves row at 1, so only the parse message is
            // added and the range check is skipped. Examples: "abc" gives one message, and "0" or
            // "-2" pass parsing and then fail row <= 0. The "*" test trims, but parsing does not,
            // so text such as " 3" is reported as invalid.
            int row = 1, col = 1;
            if (dERowField.getText().trim().equals("*"))
            {
                row = -1;
            }
            else
            {
                try
                {
                    row = Integer.valueOf(dERowField.getText());
                }
                catch (Exception e)
                {
                    errors.append("Invlaid line number given.\n");
                }
                if (row <= 0)
                {
                    errors.append("Invlaid line number given.\n");
                }
            }

            if (dEColField.getText().trim().equals("*"))
            {
                col = -1;
            }
            else
            {
                try
                {
                    col = Integer.valueOf(dEColField.getText());
                }
                catch (Exception e)
                {
                    errors.append("Invlaid column number given.\n");
                }
                if (col <= 0)
                {
                    errors.append("Invlaid column number given.\n");
                }
            }

        }

        // Whole-stream mode (index 2) adds no checks beyond the source.
        if (errors.length() > 0)
        {
            JOptionPane.showMessageDialog(this, errors.toString(),
                                          "Invalid inputs",
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Builds the result only after validation passes. The source, skip settings and mode-specific
     * fields are read again from the widgets rather than reused from preOkButtonAction.
     */
    private void okButtonAction()
    {
        if (!preOkButtonAction())
        {
            return;
        }

        StringExtract se;

        StringExtract.Source source = null;
        if (dEFromOutputCheckBox.isSelected() && dEFromErrorCheckBox.isSelected())
        {
            source = StringExtract.Source.BOTH;
        }
        else if (dEFromOutputCheckBox.isSelected())
        {
            source = StringExtract.Source.STDOUT;
        }
        else if (dEFromErrorCheckBox.isSelected())
        {
            source = StringExtract.Source.STDERR;
        }

        // When the skip box is unticked, the spinner value is ignored and the result uses 0 lines
        // and countEmpty true.
        int skipLines = 0;
        boolean countEmpty = true;
        if (dESkipLinesCheckBox.isSelected())
        {
            skipLines = (Integer)dESkipLinesSpinner.getValue();
            countEmpty = !dESkilLinesTrimCheckBox.isSelected();
        }

        if (dEComboBox.getSelectedIndex() == 0)
        {
            String start = dEStartField.getText();
            String end = dEEndField.getText();
            boolean caseSen = dECaseCheckBox.isSelected();

            se = new StringExtract(source, start, end, caseSen);
        }
        else if (dEComboBox.getSelectedIndex() == 2)
        {
            se = new StringExtract(source, "", "", false);
        }
        else
        {
            int row = 0;
            if (dERowField.getText().trim().equals("*"))
            {
                row = -1;
            }
            else
            {
                // Cannot throw here, because preOkButtonAction rejected any text that does not
                // parse to a positive number.
                row = Integer.valueOf(dERowField.getText());
            }

            int col = 0;
            if (dEColField.getText().trim().equals("*"))
            {
                col = -1;
            }
            else
            {
                col = Integer.valueOf(dEColField.getText());
            }


            // Starts from the free-text value and is then overwritten with the character matching
            // the selected label. Only "Other:" keeps the typed text.
            String delimiter = dEDelimiterField.getText();
            if (dEDelimiterComboBox.getSelectedItem().equals(DELIMETER_SPACE))
            {
                delimiter = " ";
            }
            else if (dEDelimiterComboBox.getSelectedItem().equals(DELIMETER_TAB))
            {
                delimiter = "\t";
            }
            else if (dEDelimiterComboBox.getSelectedItem().equals(DELIMETER_COMMA))
            {
                delimiter = ",";
            }
            else if (dEDelimiterComboBox.getSelectedItem().equals(DELIMETER_SEMICOLON))
            {
                delimiter = ";";
            }
            else if (dEDelimiterComboBox.getSelectedItem().equals(DELIMETER_OTHER))
            {
                delimiter = dEDelimiterField.getText();
            }

            se = new StringExtract(source, delimiter, row, col);
        }

        // The skip settings are applied after construction, so all three modes carry them.
        se.setSkipLines(skipLines);
        se.setSkipLinesCountEmpty(countEmpty);
        // Disposing ends the modal wait, so the constructor's setVisible call returns.
        listener.setStringExtract(se);
        this.dispose();
    }


    /**
     * Closes without calling the listener, so the caller keeps its previous StringExtract.
     */
    private void cancelButtonAction()
    {
        this.dispose();
    }


    /**
     * Opens in the system browser the help address that Constants gives for this dialog.
     */
    private void helpButtonAction()
    {
        NativeCalls.openBrowser(Constants.getHelpURL(this));
    }


}
