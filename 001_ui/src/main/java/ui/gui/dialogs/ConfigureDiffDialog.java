/*
 * Builds a modal dialog for editing the settings a DiffWorkflowsDialog uses to compare workflows.
 * These settings are the propagation constants, which attributes feed the similarity metric and
 * their weights, the iteration and edit-distance thresholds, and a color for each edit operation.
 * The constructor runs initComponents, initLayout and populateData in that order and then shows
 * the dialog, which blocks until the dialog is disposed. populateData loads the parent's values
 * into the widgets, and okButtonAction parses them back, gathers parse errors into one message and
 * closes the dialog. Checkbox listeners show or hide the weight rows, and color swatches open a
 * chooser whose result stays on the swatch until OK.
 */
package ui.gui.dialogs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;

import util.NativeCalls;

/**
 * Provides a dialog for configuring the parameters used to diff workflows.
 *
 */
public class ConfigureDiffDialog
		extends JDialog {

	/**
	 * Parent dialog that supplies the starting values in populateData and receives the edited ones
	 * in okButtonAction; the listeners and both of those methods dereference it, so it must be set
	 * before they run.
	 */
	DiffWorkflowsDialog diffWorkflows;

	JLabel						childPropagationConstantLabel;
	JLabel						parentPropagationConstantLabel;
	/**
	 * The four weight labels all read "Weight:" and are told apart only by which checkbox row
	 * initLayout pins them to; each starts hidden and is shown only while its attribute checkbox
	 * is selected.
	 */
	JLabel						moduleNameWeightLabel;
	JLabel						authorNamesWeightLabel;
	JLabel						packageNameWeightLabel;
	JLabel						tagsWeightLabel;
	JLabel						attributesToCompareLabel;
	JLabel						convergenceCriteriaLabel;
	JLabel						minChangesLabel;
    JLabel                      minImprovementLabel;
    JLabel                      moduleEditDistanceLabel;
    JLabel                      parameterEditDistanceLabel;
	JLabel						setEditOperationColors;
	/**
	 * Each edit operation has a text label plus a blank swatch label whose background is the color
	 * currently chosen for that operation; okButtonAction reads these backgrounds, so the swatch
	 * is the only holder of a pending color choice.
	 */
	JLabel						unchangedLabel;
	JLabel						unchangedColorLabel;
	JLabel						modifiedLabel;
	JLabel						modifiedColorLabel;
	JLabel						addedLabel;
	JLabel						addedColorLabel;
	JLabel						removedLabel;
	JLabel						removedColorLabel;

	/**
	 * Sole child added to the content pane; every widget goes into it and is positioned by layout.
	 */
	JPanel						mainPanel;

	JButton						okButton;
	JButton						helpButton;

	/**
	 * A checkbox's selection is both the include flag written back to the parent and the trigger
	 * that shows or hides the matching weight field.
	 */
	JCheckBox					moduleNameCheckbox;
	JCheckBox					authorNamesCheckbox;
	JCheckBox					packageNameCheckbox;
	JCheckBox					tagsCheckbox;

	/**
	 * Plain text inputs with no input filter, so any text can be typed; parsing and error
	 * reporting happen only in okButtonAction.
	 */
	JTextField					childPropagationConstant;
	JTextField					parentPropagationConstant;
	JTextField					moduleNameWeight;
	JTextField					authorNamesWeight;
	JTextField					packageNameWeight;
	JTextField					tagsWeight;
	JTextField					minChanges;
    JTextField                  minImprovement;
    JTextField                  moduleEditDistanceThreshold;
    JTextField                  parameterEditDistanceThreshold;

	SpringLayout				layout;

	// layout constants
	private final String west  = "West";
	/**
	 * These strings equal SpringLayout.WEST, EAST, NORTH and SOUTH, so they can be passed directly
	 * as edge names to putConstraint.
	 */
	private final String east  = "East";
	private final String north = "North";
	private final String south = "South";
	/**
	 * Pixel gaps between stacked rows and between a component and its left neighbour; block breaks
	 * use twice the vertical gap.
	 */
	private final int verticalSpacing   = 10;
	private final int horizontalSpacing = 10;

	/**
	 * JDialog is Serializable, and this fixes the stream version id for this subclass.
	 */
	static final long serialVersionUID = 1;


	/**
	 * Creates a ConfigureDiffDialog object.
	 */
	public ConfigureDiffDialog(DiffWorkflowsDialog dwd) {
		super();
		diffWorkflows = dwd;
		// Modality must be set before the setVisible call at the end, so that call blocks the
		// caller until the dialog is disposed by OK or hidden by the window's close button;
		// closing the window writes nothing back.
		setModal(true);
		// initLayout adds the widgets made here, so it must come second; populateData comes last
		// because setSelected then fires the checkbox listeners, revealing weight rows that
		// initLayout has just hidden.
		initComponents();
		initLayout();
		populateData();
		// Centres the dialog over the main frame; this must precede setVisible so the dialog first
		// appears in place.
		setLocationRelativeTo(PipelineFrame.getPipelineFrame());

		setVisible(true);

	}


	/**
	 * Creates every widget and attaches its listener but adds nothing to mainPanel, which
	 * initLayout does; weight labels and fields are created visible here and hidden later in
	 * initLayout.
	 */
	public void initComponents() {

		setTitle("Configure Diff");

		childPropagationConstantLabel  = ComponentFactory.label("Child Propagation Constant");
		parentPropagationConstantLabel = ComponentFactory.label("Parent Propagation Constant");
		moduleNameWeightLabel          = ComponentFactory.label("Weight:");
		authorNamesWeightLabel         = ComponentFactory.label("Weight:");
		packageNameWeightLabel         = ComponentFactory.label("Weight:");
		tagsWeightLabel                = ComponentFactory.label("Weight:");
		minChangesLabel                = ComponentFactory.label("Minimum Changes Required Between Iterations:");
        minImprovementLabel            = ComponentFactory.label("Minimum Improvement Ratio Between Iterations:");
        moduleEditDistanceLabel        = ComponentFactory.label("Module Edit Distance Threshold");
        parameterEditDistanceLabel     = ComponentFactory.label("Parameter Edit Distance Threshold");

		mainPanel                      = new JPanel();

		attributesToCompareLabel       = ComponentFactory.label("Select the attributes to include in the computation of the " +
																"similarity metric");
		okButton                       = ComponentFactory.button("OK");
		// OK is the only control that writes settings back; see okButtonAction.
		okButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						okButtonAction();
					}
				});

		helpButton = ComponentFactory.button("Help");
		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				helpButtonAction();
			}
		});

		moduleNameCheckbox = ComponentFactory.checkbox("Module Name");
		moduleNameCheckbox.addItemListener(
				new ItemListener() {
					public void itemStateChanged(final ItemEvent e) {
						// All four checkbox listeners call the same handler, passing the Attribute
						// that names the weight row to toggle and whether the event is SELECTED
						// rather than DESELECTED.
						moduleNameCheckBoxStateChanged(Attribute.MODULE_NAME, e.getStateChange() == ItemEvent.SELECTED);
					}
				});

		authorNamesCheckbox = ComponentFactory.checkbox("Author Name");
		authorNamesCheckbox.addItemListener(
				new ItemListener() {
					public void itemStateChanged(final ItemEvent e) {
						moduleNameCheckBoxStateChanged(Attribute.AUTHOR_NAMES, e.getStateChange() == ItemEvent.SELECTED);
					}
				});


		packageNameCheckbox = ComponentFactory.checkbox("Package Name");
		packageNameCheckbox.addItemListener(
				new ItemListener() {
					public void itemStateChanged(final ItemEvent e) {
						moduleNameCheckBoxStateChanged(Attribute.PACKAGE_NAME, e.getStateChange() == ItemEvent.SELECTED);
					}
				});


		tagsCheckbox = ComponentFactory.checkbox("Tags");
		tagsCheckbox.addItemListener(
				new ItemListener() {
					public void itemStateChanged(final ItemEvent e) {
						moduleNameCheckBoxStateChanged(Attribute.TAGS, e.getStateChange() == ItemEvent.SELECTED);
					}
				});

		childPropagationConstant = ComponentFactory.textfield();
		// setColumns(3) sets the preferred width to roughly three characters; longer text is still
		// accepted and scrolls inside the field.
		childPropagationConstant.setColumns(3);

		parentPropagationConstant = ComponentFactory.textfield();
		parentPropagationConstant.setColumns(3);

		moduleNameWeight = ComponentFactory.textfield();
		moduleNameWeight.setColumns(3);

		authorNamesWeight = ComponentFactory.textfield();
		authorNamesWeight.setColumns(3);

		packageNameWeight = ComponentFactory.textfield();
		packageNameWeight.setColumns(3);

		tagsWeight = ComponentFactory.textfield();
		tagsWeight.setColumns(3);

		minChanges = ComponentFactory.textfield();
		minChanges.setColumns(3);

        minImprovement = ComponentFactory.textfield();
        minImprovement.setColumns(3);

        moduleEditDistanceThreshold = ComponentFactory.textfield();
        moduleEditDistanceThreshold.setColumns(3);

        parameterEditDistanceThreshold = ComponentFactory.textfield();
        parameterEditDistanceThreshold.setColumns(3);

		setEditOperationColors =  ComponentFactory.label( "Set Edit Operation Colors");

		unchangedLabel = ComponentFactory.label("Unchanged");
		// Five spaces give the swatch width without visible text; setOpaque is needed because a
		// JLabel is non-opaque by default, and setBackground would otherwise show nothing.
		unchangedColorLabel = ComponentFactory.label("     ");
		unchangedColorLabel.setOpaque(true);
		// Only mouseReleased acts, so a press that starts on the swatch opens the chooser when
		// released; the other MouseListener methods are empty because the interface requires all
		// five.
		unchangedColorLabel.addMouseListener(
				new MouseListener() {
					@Override
					public void mouseClicked(final MouseEvent event) {

					}

					@Override
					public void mousePressed(final MouseEvent event) {

					}

					@Override
					public void mouseReleased(final MouseEvent event) {
						changeEditOperationColor(DiffWorkflowsDialog.Operation.UNCHANGED);
					}

					@Override
					public void mouseEntered(final MouseEvent event) {

					}

					@Override
					public void mouseExited(final MouseEvent event) {

					}
				});

		modifiedLabel = ComponentFactory.label("Modified");
		// Same swatch pattern as the Unchanged row, routed to MODIFIED.
		modifiedColorLabel = ComponentFactory.label("     ");
		modifiedColorLabel.setOpaque(true);
		modifiedColorLabel.addMouseListener(
				new MouseListener() {
					@Override
					public void mouseClicked(final MouseEvent event) {

					}

					@Override
					public void mousePressed(final MouseEvent event) {

					}

					@Override
					public void mouseReleased(final MouseEvent event) {
						changeEditOperationColor(DiffWorkflowsDialog.Operation.MODIFIED);
					}

					@Override
					public void mouseEntered(final MouseEvent event) {

					}

					@Override
					public void mouseExited(final MouseEvent event) {

					}
				});

		addedLabel = ComponentFactory.label("Added");
		// Same swatch pattern, routed to ADDED.
		addedColorLabel = ComponentFactory.label("     ");
		addedColorLabel.setOpaque(true);
		addedColorLabel.addMouseListener(
				new MouseListener() {
					@Override
					public void mouseClicked(final MouseEvent event) {

					}

					@Override
					public void mousePressed(final MouseEvent event) {

					}

					@Override
					public void mouseReleased(final MouseEvent event) {
						changeEditOperationColor(DiffWorkflowsDialog.Operation.ADDED);
					}

					@Override
					public void mouseEntered(final MouseEvent event) {

					}

					@Override
					public void mouseExited(final MouseEvent event) {

					}
				});

		removedLabel = ComponentFactory.label("Removed");
		// Same swatch pattern, routed to REMOVED.
		removedColorLabel = ComponentFactory.label("     ");
		removedColorLabel.setOpaque(true);
		removedColorLabel.addMouseListener(
				new MouseListener() {
					@Override
					public void mouseClicked(final MouseEvent event) {

					}

					@Override
					public void mousePressed(final MouseEvent event) {

					}

					@Override
					public void mouseReleased(final MouseEvent event) {
						changeEditOperationColor(DiffWorkflowsDialog.Operation.REMOVED);
					}

					@Override
					public void mouseEntered(final MouseEvent event) {

					}

					@Override
					public void mouseExited(final MouseEvent event) {

					}
				});
	}


	/**
	 * Opens a modal color chooser seeded with the color the parent currently stores for op, not
	 * the swatch's pending color. JColorChooser.showDialog returns null on Cancel or close, so the
	 * swatch then keeps its color. A chosen color only repaints the swatch; it reaches the parent
	 * only when okButtonAction copies the swatch backgrounds.
	 */
	private void changeEditOperationColor(DiffWorkflowsDialog.Operation op) {
		Color newColor = JColorChooser.showDialog(this, "Choose Edit Operation Color", diffWorkflows.getColorByOperation(op));
		if (newColor != null) {
			// There is no default branch, so an Operation value not listed here leaves every
			// swatch unchanged.
			switch (op) {
				case UNCHANGED:
					unchangedColorLabel.setBackground(newColor);
					break;
				case MODIFIED:
					modifiedColorLabel.setBackground(newColor);
					break;
				case ADDED:
					addedColorLabel.setBackground(newColor);
					break;
				case REMOVED:
					removedColorLabel.setBackground(newColor);
					break;
			}
		}
	}

	/**
	 * Toggles one label-and-field pair: attribute picks the pair and selected picks visibility.
	 * For example, deselecting Tags passes TAGS and false, which hides tagsWeightLabel and
	 * tagsWeight while the other rows keep their state. Hiding keeps the field's text.
	 */
	private void moduleNameCheckBoxStateChanged(Attribute attribute, boolean selected) {
		if (selected) {
			if (attribute == Attribute.MODULE_NAME) {
				moduleNameWeightLabel.setVisible(true);
				moduleNameWeight.setVisible(true);
			} else if (attribute == Attribute.AUTHOR_NAMES) {
				authorNamesWeightLabel.setVisible(true);
				authorNamesWeight.setVisible(true);
			} else if (attribute == Attribute.PACKAGE_NAME) {
				packageNameWeightLabel.setVisible(true);
				packageNameWeight.setVisible(true);
			} else if (attribute == Attribute.TAGS) {
				tagsWeightLabel.setVisible(true);
				tagsWeight.setVisible(true);
			}
		} else {
			if (attribute == Attribute.MODULE_NAME) {
				moduleNameWeightLabel.setVisible(false);
				moduleNameWeight.setVisible(false);
			} else if (attribute == Attribute.AUTHOR_NAMES) {
				authorNamesWeightLabel.setVisible(false);
				authorNamesWeight.setVisible(false);
			} else if (attribute == Attribute.PACKAGE_NAME) {
				packageNameWeightLabel.setVisible(false);
				packageNameWeight.setVisible(false);
			} else if (attribute == Attribute.TAGS) {
				tagsWeightLabel.setVisible(false);
				tagsWeight.setVisible(false);
			}
		}
	}

	/**
	 * Passed from each checkbox listener to name the weight row to toggle; values are only
	 * compared with ==, so their order has no effect here.
	 */
	public static enum Attribute {
		MODULE_NAME,
		PACKAGE_NAME,
		TAGS,
		AUTHOR_NAMES
	}

	/**
	 * Adds every component to mainPanel and pins it with SpringLayout. Each putConstraint(e1, c1,
	 * pad, e2, c2) places edge e1 of c1 pad pixels from edge e2 of c2, so rows stack by tying a
	 * component's north to the south of the row above. Blocks run: propagation constants,
	 * attribute checkboxes with weights, iteration thresholds, edit-distance thresholds, color
	 * swatches, then buttons.
	 */
	public void initLayout() {

		layout = new SpringLayout();
		mainPanel.setLayout(layout);

		getContentPane().add(mainPanel);

		mainPanel.add(childPropagationConstantLabel);
		layout.putConstraint(north, childPropagationConstantLabel, verticalSpacing, north, mainPanel);
		layout.putConstraint(west,  childPropagationConstantLabel, horizontalSpacing, west, mainPanel);
		childPropagationConstantLabel.setVisible(true);

		mainPanel.add(childPropagationConstant);
		// Both propagation fields hang off the parent label's east edge, the longer of the two
		// label texts, so they share one column; referring to that label before it is added works
		// because SpringLayout resolves constraints at layout time.
		layout.putConstraint(west,  childPropagationConstant, horizontalSpacing, east,  parentPropagationConstantLabel);
		// The -3 offset lifts the field three pixels above its label's top so the text in both
		// lines up on one row.
		layout.putConstraint(north, childPropagationConstant, -3, north, childPropagationConstantLabel);
		childPropagationConstant.setVisible(true);

		mainPanel.add(parentPropagationConstantLabel);
		layout.putConstraint(north, parentPropagationConstantLabel, verticalSpacing, south, childPropagationConstantLabel);
		layout.putConstraint(west,  parentPropagationConstantLabel, horizontalSpacing, west, mainPanel);
		parentPropagationConstantLabel.setVisible(true);

		mainPanel.add(parentPropagationConstant);
		layout.putConstraint(west,  parentPropagationConstant, horizontalSpacing, east,  parentPropagationConstantLabel);
		layout.putConstraint(north, parentPropagationConstant, -3, north, parentPropagationConstantLabel);
		parentPropagationConstant.setVisible(true);

		mainPanel.add(new JSeparator(SwingConstants.HORIZONTAL));

		mainPanel.add(attributesToCompareLabel);
		// A double gap separates the propagation block from the attribute block.
		layout.putConstraint(north, attributesToCompareLabel, 2*verticalSpacing, south, parentPropagationConstant);
		layout.putConstraint(west,  attributesToCompareLabel, horizontalSpacing, west, mainPanel);
		attributesToCompareLabel.setVisible(true);

		mainPanel.add(moduleNameCheckbox);
		layout.putConstraint(north, moduleNameCheckbox, verticalSpacing, south, attributesToCompareLabel);
		layout.putConstraint(west,  moduleNameCheckbox, horizontalSpacing, west, mainPanel);
		moduleNameCheckbox.setVisible(true);

		mainPanel.add(authorNamesCheckbox);
		layout.putConstraint(north, authorNamesCheckbox, verticalSpacing, south, moduleNameCheckbox);
		layout.putConstraint(west,  authorNamesCheckbox, horizontalSpacing, west, mainPanel);
		authorNamesCheckbox.setVisible(true);

		mainPanel.add(packageNameCheckbox);
		layout.putConstraint(north, packageNameCheckbox, verticalSpacing, south, authorNamesCheckbox);
		layout.putConstraint(west,  packageNameCheckbox, horizontalSpacing, west, mainPanel);
		packageNameCheckbox.setVisible(true);

		mainPanel.add(tagsCheckbox);
		layout.putConstraint(north, tagsCheckbox, verticalSpacing, south, packageNameCheckbox);
		layout.putConstraint(west,  tagsCheckbox, horizontalSpacing, west, mainPanel);
		tagsCheckbox.setVisible(true);

		mainPanel.add(moduleNameWeightLabel);
		// Every weight label starts just right of the Package Name checkbox, so that checkbox's
		// width sets the weight column's left edge; the +4 offset drops the label four pixels
		// below its checkbox's top.
		layout.putConstraint(west,  moduleNameWeightLabel, horizontalSpacing, east,  packageNameCheckbox);
		layout.putConstraint(north, moduleNameWeightLabel, 4, north, moduleNameCheckbox);
		// Hidden until populateData or a click selects the matching checkbox.
		moduleNameWeightLabel.setVisible(false);

		mainPanel.add(authorNamesWeightLabel);
		layout.putConstraint(west,  authorNamesWeightLabel, horizontalSpacing, east,  packageNameCheckbox);
		layout.putConstraint(north, authorNamesWeightLabel, 4, north, authorNamesCheckbox);
		authorNamesWeightLabel.setVisible(false);

		mainPanel.add(packageNameWeightLabel);
		layout.putConstraint(west,  packageNameWeightLabel, horizontalSpacing, east,  packageNameCheckbox);
		layout.putConstraint(north, packageNameWeightLabel, 4, north, packageNameCheckbox);
		packageNameWeightLabel.setVisible(false);

		mainPanel.add(tagsWeightLabel);
		layout.putConstraint(west,  tagsWeightLabel, horizontalSpacing, east,  packageNameCheckbox);
		layout.putConstraint(north, tagsWeightLabel, 4, north, tagsCheckbox);
		tagsWeightLabel.setVisible(false);

		mainPanel.add(moduleNameWeight);
		// Each weight field follows its own label and sits level with its checkbox's top.
		layout.putConstraint(west,  moduleNameWeight, horizontalSpacing, east,  moduleNameWeightLabel);
		layout.putConstraint(north, moduleNameWeight, 0, north, moduleNameCheckbox);
		moduleNameWeight.setVisible(false);

		mainPanel.add(authorNamesWeight);
		layout.putConstraint(west,  authorNamesWeight, horizontalSpacing, east,  authorNamesWeightLabel);
		layout.putConstraint(north, authorNamesWeight, 0, north, authorNamesCheckbox);
		authorNamesWeight.setVisible(false);

		mainPanel.add(packageNameWeight);
		layout.putConstraint(west,  packageNameWeight, horizontalSpacing, east,  packageNameWeightLabel);
		layout.putConstraint(north, packageNameWeight, 0, north, packageNameCheckbox);
		packageNameWeight.setVisible(false);

		mainPanel.add(tagsWeight);
		layout.putConstraint(west,  tagsWeight, horizontalSpacing, east,  tagsWeightLabel);
		layout.putConstraint(north, tagsWeight, 0, north, tagsCheckbox);
		tagsWeight.setVisible(false);

		mainPanel.add(new JSeparator(SwingConstants.HORIZONTAL));

		mainPanel.add(minChangesLabel);
		layout.putConstraint(west,  minChangesLabel, horizontalSpacing, west, mainPanel);
		// Anchored two gaps below the Tags checkbox; the weight rows sit beside the checkboxes, so
		// showing or hiding them never moves this row.
		layout.putConstraint(north, minChangesLabel, 2 * verticalSpacing, south, tagsCheckbox);
		minChangesLabel.setVisible(true);

		mainPanel.add(minChanges);
		// All four threshold fields use the east edge of the minimum-improvement label, the
		// longest label text in this block, so they share one left edge.
		layout.putConstraint(west,  minChanges, horizontalSpacing, east,  minImprovementLabel);
		layout.putConstraint(north, minChanges, -3, north, minChangesLabel);
		minChanges.setVisible(true);

        mainPanel.add(minImprovementLabel);
        layout.putConstraint(west,  minImprovementLabel, horizontalSpacing, west, mainPanel);
        layout.putConstraint(north, minImprovementLabel, verticalSpacing, south, minChangesLabel);
        minChangesLabel.setVisible(true);

        mainPanel.add(minImprovement);
        layout.putConstraint(west,  minImprovement, horizontalSpacing, east,  minImprovementLabel);
        layout.putConstraint(north, minImprovement, -3, north, minImprovementLabel);
        minChangesLabel.setVisible(true);

        mainPanel.add(moduleEditDistanceLabel);
        layout.putConstraint(west,  moduleEditDistanceLabel, horizontalSpacing, west, mainPanel);
        layout.putConstraint(north, moduleEditDistanceLabel, verticalSpacing, south, minImprovementLabel);
        moduleEditDistanceLabel.setVisible(true);

        mainPanel.add(moduleEditDistanceThreshold);
        layout.putConstraint(west,  moduleEditDistanceThreshold, horizontalSpacing, east,  minImprovementLabel);
        layout.putConstraint(north, moduleEditDistanceThreshold, -3, north, moduleEditDistanceLabel);
        moduleEditDistanceThreshold.setVisible(true);

        mainPanel.add(parameterEditDistanceLabel);
        layout.putConstraint(west,  parameterEditDistanceLabel, horizontalSpacing, west, mainPanel);
        layout.putConstraint(north, parameterEditDistanceLabel, verticalSpacing, south, moduleEditDistanceLabel);
        parameterEditDistanceLabel.setVisible(true);

        mainPanel.add(parameterEditDistanceThreshold);
        layout.putConstraint(west,  parameterEditDistanceThreshold, horizontalSpacing, east,  minImprovementLabel);
        layout.putConstraint(north, parameterEditDistanceThreshold, -3, north, parameterEditDistanceLabel);
        parameterEditDistanceThreshold.setVisible(true);

		mainPanel.add(new JSeparator(SwingConstants.HORIZONTAL));

		mainPanel.add(setEditOperationColors);
		layout.putConstraint(west,  setEditOperationColors, horizontalSpacing, west, mainPanel);
		// Heading for the color block, two gaps below the last threshold row.
		layout.putConstraint(north, setEditOperationColors, 2 * verticalSpacing, south, parameterEditDistanceLabel);
		setEditOperationColors.setVisible(true);

		mainPanel.add(unchangedColorLabel);
		// Swatches sit at the left margin with their text label immediately to the right and level
		// with the swatch's top.
		layout.putConstraint(west,  unchangedColorLabel, horizontalSpacing, west, mainPanel);
		layout.putConstraint(north, unchangedColorLabel, verticalSpacing, south, setEditOperationColors);
		unchangedColorLabel.setVisible(true);

		mainPanel.add(unchangedLabel);
		layout.putConstraint(west,  unchangedLabel, horizontalSpacing, east, unchangedColorLabel);
		layout.putConstraint(north, unchangedLabel, 0, north, unchangedColorLabel);
		unchangedLabel.setVisible(true);

		mainPanel.add(modifiedColorLabel);
		layout.putConstraint(west,  modifiedColorLabel, horizontalSpacing, west, mainPanel);
		layout.putConstraint(north, modifiedColorLabel, verticalSpacing, south, unchangedColorLabel);
		modifiedColorLabel.setVisible(true);

		mainPanel.add(modifiedLabel);
		layout.putConstraint(west,  modifiedLabel, horizontalSpacing, east, modifiedColorLabel);
		layout.putConstraint(north, modifiedLabel, 0, north, modifiedColorLabel);
		modifiedLabel.setVisible(true);

		mainPanel.add(addedColorLabel);
		layout.putConstraint(west,  addedColorLabel, horizontalSpacing, west, mainPanel);
		layout.putConstraint(north, addedColorLabel, verticalSpacing, south, modifiedColorLabel);
		addedColorLabel.setVisible(true);

		mainPanel.add(addedLabel);
		layout.putConstraint(west,  addedLabel, horizontalSpacing, east, addedColorLabel);
		layout.putConstraint(north, addedLabel, 0, north, addedColorLabel);
		addedLabel.setVisible(true);

		mainPanel.add(removedColorLabel);
		layout.putConstraint(west,  removedColorLabel, horizontalSpacing, west, mainPanel);
		layout.putConstraint(north, removedColorLabel, verticalSpacing, south, addedColorLabel);
		removedColorLabel.setVisible(true);

		mainPanel.add(removedLabel);
		layout.putConstraint(west,  removedLabel, horizontalSpacing, east, removedColorLabel);
		layout.putConstraint(north, removedLabel, 0, north, removedColorLabel);
		removedLabel.setVisible(true);

		mainPanel.add(okButton);
		// OK is pinned five pixels from the panel's right edge and Help five from its left, both
		// one gap below the last swatch row.
		layout.putConstraint(north, okButton, verticalSpacing, south, removedColorLabel);
		layout.putConstraint(east,  okButton, -5, east, mainPanel);
		okButton.setVisible(true);

		mainPanel.add( helpButton );
        layout.putConstraint( north, helpButton, verticalSpacing, south, removedColorLabel );
        layout.putConstraint( west, helpButton, 5, west, mainPanel );
        helpButton.setVisible( true );

		// No constraint ties the panel's east or south edge to its contents, so the window size
		// comes from this fixed 400 by 520 preferred size, which pack() applies;
		// setResizable(false) keeps it there.
		setPreferredSize( new Dimension( 400, 520 ) );
		setResizable(false);
		mainPanel.validate();
		validate();
		pack();

	}

	/**
	 * Copies each current setting from the parent into its widget: numbers become text via
	 * toString or Integer.toString, and colors become swatch backgrounds. Checkboxes are set last,
	 * and setSelected fires the item listener only on a change of state, so true reveals the
	 * weight row while false leaves it hidden from initLayout.
	 */
	@SuppressWarnings("ConstantConditions")
	public void populateData() {

		childPropagationConstant.setText(diffWorkflows.getChildPropagationConstant().toString());
		parentPropagationConstant.setText(diffWorkflows.getParentPropagationConstant().toString());
		moduleNameWeight.setText(Integer.toString(diffWorkflows.getNameWeight()));
		authorNamesWeight.setText(Integer.toString(diffWorkflows.getAuthorNamesWeight()));
		packageNameWeight.setText(Integer.toString(diffWorkflows.getPackageNameWeight()));
		tagsWeight.setText(Integer.toString(diffWorkflows.getTagsWeight()));
		minChanges.setText(Integer.toString(diffWorkflows.getMinChanges()));
        minImprovement.setText(diffWorkflows.getMinImprovement().toString());
        moduleEditDistanceThreshold.setText(Integer.toString(diffWorkflows.getModuleEditDistanceThreshold()));
        parameterEditDistanceThreshold.setText(Integer.toString(diffWorkflows.getParameterEditDistanceThreshold()));

		unchangedColorLabel.setBackground(diffWorkflows.getUnchangedColor());
		modifiedColorLabel.setBackground(diffWorkflows.getModifiedColor());
		addedColorLabel.setBackground(diffWorkflows.getAddedColor());
		removedColorLabel.setBackground(diffWorkflows.getRemovedColor());

		moduleNameCheckbox.setSelected(diffWorkflows.isNameSelected());
		authorNamesCheckbox.setSelected(diffWorkflows.isAuthorNamesSelected());
		packageNameCheckbox.setSelected(diffWorkflows.isPackageNameSelected());
		tagsCheckbox.setSelected(diffWorkflows.isTagsSelected());

	}

	/**
	 * Writes every widget back to the parent and then closes. A blank field is skipped and the
	 * parent keeps its old value; a field that fails to parse adds one line to msg while the rest
	 * are still applied. For example, a child constant of "abc" and a tags weight of "2.5" leave
	 * those two settings as they were, apply the others, and show a two-line error.
	 */
	@SuppressWarnings("ConstantConditions")
	public void okButtonAction() {

		String msg = "";

		// Retrieve the child propagation text
		String text = childPropagationConstant.getText();
		// Double.valueOf ignores leading and trailing whitespace, so " 0.5 " is accepted; catching
		// Exception covers the NumberFormatException from bad text.
		if (text != null && !text.trim().equals("")) {

			try {
				diffWorkflows.setChildPropagationConstant(Double.valueOf(text));
			} catch (Exception e) {
				msg += "Please enter a valid floating point value for the Child Propagation Constant field\n";
			}
		}

		// Retrieve the parent propagation text
		text = parentPropagationConstant.getText();
		if (text != null && !text.trim().equals("")) {

			try {
				diffWorkflows.setParentPropagationConstant(Double.valueOf(text));
			} catch (Exception e) {
				msg += "Please enter a valid floating point value for the Parent Propagation Constant field\n";
			}
		}

		// Retrieve the module name weight
		diffWorkflows.setNameSelected(moduleNameCheckbox.isSelected());
		// The include flag is stored whether or not the box is ticked, but the weight is read only
		// while it is, so unticking keeps the last stored weight for when the attribute is
		// re-enabled.
		if (moduleNameCheckbox.isSelected()) {
			text = moduleNameWeight.getText();
			if (text != null && !text.trim().equals("")) {

				try {
					// Integer.valueOf rejects decimals, so a weight of "2.5" is reported as an
					// error rather than truncated to 2.
					diffWorkflows.setNameWeight(Integer.valueOf(text));
				} catch (Exception e) {
					msg += "Please enter a valid integer value for the Module Name Weight field\n";
				}
			}
		}

		// Retrieve the author names weight
		diffWorkflows.setAuthorNamesSelected(authorNamesCheckbox.isSelected());
		if (authorNamesCheckbox.isSelected()) {
			text = authorNamesWeight.getText();
			if (text != null && !text.trim().equals("")) {

				try {
					diffWorkflows.setAuthorNamesWeight(Integer.valueOf(text));
				} catch (Exception e) {
					msg += "Please enter a valid integer value for the Author Names Weight field\n";
				}
			}
		}

		// Retrieve the package name weight
		diffWorkflows.setPackageNameSelected(packageNameCheckbox.isSelected());
		if (packageNameCheckbox.isSelected()) {
			text = packageNameWeight.getText();
			if (text != null && !text.trim().equals("")) {

				try {
					diffWorkflows.setPackageNameWeight(Integer.valueOf(text));
				} catch (Exception e) {
					msg += "Please enter a valid integer value for the Package Name Weight field\n";
				}
			}
		}

		// Retrieve the tags weight
		diffWorkflows.setTagsSelected(tagsCheckbox.isSelected());
		if (tagsCheckbox.isSelected()) {
			text = tagsWeight.getText();
			if (text != null && !text.trim().equals("")) {

				try {
					diffWorkflows.setTagsWeight(Integer.valueOf(text));
				} catch (Exception e) {
					msg += "Please enter a valid integer value for the Tags Weight field\n";
				}
			}
		}

		// Retrieve the min changes text
		text = minChanges.getText();
		// Same blank-skip and error pattern, parsed as an integer.
		if (text != null && !text.trim().equals("")) {

			try {
				diffWorkflows.setMinChanges(Integer.valueOf(text));
			} catch (Exception e) {
				msg += "Please enter a valid integer value for the Minimum Changes field\n";
			}
		}

        // Retrieve the improvement text
        text = minImprovement.getText();
        // Parsed as a double like the propagation constants, so "0.05" is valid here but would
        // fail in the integer fields.
        if (text != null && !text.trim().equals("")) {

            try {
                diffWorkflows.setMinImprovement(Double.valueOf(text));
            } catch (Exception e) {
                msg += "Please enter a valid floating point value for the Minimum Improvement field\n";
            }
        }

        // Both edit-distance thresholds parse as integers and follow the same blank-skip and error
        // pattern.
        text = moduleEditDistanceThreshold.getText();
        if (text != null && !text.trim().equals("")) {
            try {
                diffWorkflows.setModuleEditDistanceThreshold(Integer.valueOf(text));
            } catch (Exception e) {
                msg += "Please enter a valid integer value for the Module Edit Distance Threshold field\n";
            }
        }

        text = parameterEditDistanceThreshold.getText();
        if (text != null && !text.trim().equals("")) {
            try {
                diffWorkflows.setParameterEditDistanceThreshold(Integer.valueOf(text));
            } catch (Exception e) {
                msg += "Please enter a valid integer value for the Parameter Edit Distance Threshold field\n";
            }
        }

		// Retrieve the operation colors
		diffWorkflows.setOperationColor(DiffWorkflowsDialog.Operation.UNCHANGED, unchangedColorLabel.getBackground());
		// All four colors are copied on every OK, changed or not; swatches the user never clicked
		// still hold the colors populateData loaded.
		diffWorkflows.setOperationColor(DiffWorkflowsDialog.Operation.MODIFIED, modifiedColorLabel.getBackground());
		diffWorkflows.setOperationColor(DiffWorkflowsDialog.Operation.ADDED, addedColorLabel.getBackground());
		diffWorkflows.setOperationColor(DiffWorkflowsDialog.Operation.REMOVED, removedColorLabel.getBackground());

		// msg starts as "" and is only appended to, so it is never null here; an empty string
		// means every non-blank field parsed.
		if (msg != null && ! msg.equals("")) {
			JOptionPane.showMessageDialog(this, msg, "Invalid number detected", JOptionPane.ERROR_MESSAGE);
		}

		// showMessageDialog is modal, so this runs only after the error box is dismissed;
		// disposing ends the modal loop and lets the constructor's setVisible call return.
		dispose();
	}

    /**
     * Opens the help URL that Constants builds for this dialog in a browser through NativeCalls;
     * no dialog state changes.
     */
    private void helpButtonAction() {

    	NativeCalls.openBrowser(Constants.getHelpURL(this));
    }






}
