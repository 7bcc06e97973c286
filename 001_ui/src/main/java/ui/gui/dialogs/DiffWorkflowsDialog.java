/*
 * Compares two pipeline workflows side by side and colors each module by whether it stayed the
 * same, changed, was added or was removed. Loading a file (Enter in a path field, Browse, or
 * lazily in runDiffAction) builds a WorkflowGUI, ungroups nested groups, flattens the group into
 * an ExecutionGraph and fills the per-side module lists and module-to-node maps. Run Diff matches
 * modules with runSimilarityFloodingAlgorithm, turns the pairs into an edit script through
 * mappingToEditScript and its edit-distance helpers, then marks the module GUIs. Change flags, set
 * by loading and by setters that compare old and new values, decide whether a rerun recomputes
 * anything.
 */
package ui.gui.dialogs;

import static javax.swing.Spring.constant;
import static javax.swing.Spring.sum;
import static javax.swing.SpringLayout.EAST;
import static javax.swing.SpringLayout.HORIZONTAL_CENTER;
import static javax.swing.SpringLayout.NORTH;
import static javax.swing.SpringLayout.SOUTH;
import static javax.swing.SpringLayout.WEST;

import data.Author;
import data.Variable;
import data.loaders.Loader;
import data.module.ConcreteModule;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.SmartlineModule;
import data.module.ViewerModule;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import execution.ExecutionGraph;
import execution.node.ExecutableNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.styles.RoundedBalloonStyle;

import pipeline.Constants;

import translation.WorkflowFlattener;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.actions.ZoomInAction;
import ui.gui.actions.ZoomOutAction;
import ui.gui.commands.HideAnnotationsCommand;
import ui.gui.commands.UngroupModuleGroupCommand;
import ui.gui.filters.DynamicFileFilter;
import ui.gui.filters.DynamicMultiFileFilter;
import ui.gui.filters.PipelineFileFilter;
import ui.gui.filters.PipelineFileFilterOSX;
import ui.gui.module.AbstractModuleGUI;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

import util.NativeCalls;
import util.graph.Node;

/**
 * Non-modal dialog that is also its own key, focus and mouse listener, so keys pressed while it
 * has focus reach the workflow painters through keyPressed.
 */
public class DiffWorkflowsDialog extends JDialog implements KeyListener, FocusListener, MouseListener {

  // common variables
  private DiffWorkflowsDialog dwd;
  private JPanel panel;
  private JLabel firstWorkflowLabel, firstWorkflowPathLabel;
  private JTextField firstWorkflowPathTextField;
  private JButton firstWorkflowBrowseButton;
  private JLabel secondWorkflowLabel, secondWorkflowPathLabel;
  private JTextField secondWorkflowPathTextField;
  private JButton secondWorkflowBrowseButton;
  /**
   * Painters of the two loaded workflows; both start null and are replaced on every load, and
   * runDiffAction searches their module GUIs when coloring results.
   */
  private ModuleGroupPainter firstWorkflowPainter, secondWorkflowPainter;

  /**
   * Top-level groups returned by Loader for each side; the path and Browse listeners flatten these
   * into firstGraph and secondGraph.
   */
  private ModuleGroup firstModuleGroup, secondModuleGroup;
  private WorkflowGUI firstWorkflow;
  private WorkflowGUI secondWorkflow;
  /**
   * Flattened graphs built from the module groups; runDiffAction loads a side from its path field
   * only while that side's graph is still null.
   */
  private ExecutionGraph firstGraph, secondGraph;
  /**
   * Modules of each graph's ExecutableNode nodes in node order; this order fixes the order of the
   * cross-product scores and of the edit script.
   */
  private List<Module> firstGraphModules, secondGraphModules;
  /**
   * Module counts per side, used to stop greedy matching once either side has no unmatched module
   * left.
   */
  private int firstGraphModuleCount, secondGraphModuleCount;
  /**
   * Leads from each module back to its graph node, so the matching loop can reach that module's
   * parents and children.
   */
  private HashMap<Module, Node> firstModuleToNode, secondModuleToNode;
  /**
   * Share of a matched pair's score passed on to each compatible pair of parents during a flooding
   * round; default 0.1.
   */
  private Double parentPropagationConstant;
  /**
   * Same share for compatible pairs of children; default 0.1.
   */
  private Double childPropagationConstant;
  /**
   * Multiplier for the name score in compareModules, while the paired flag decides whether the
   * name is scored at all; the author, tag and package weights and flags below follow the same
   * pattern.
   */
  private int nameWeight;
  private boolean nameSelected;
  private int authorNamesWeight;
  private boolean authorNamesSelected;
  private int tagsWeight;
  private boolean tagsSelected;
  private int packageNameWeight;
  private boolean packageNameSelected;
  /**
   * The flooding loop repeats only while a round moves more pairs than this; default 0.
   */
  private int minChanges;
  /**
   * Smallest relative gain in aggregate similarity that earns another flooding round; default
   * 0.05.
   */
  private Double minImprovement;
  /**
   * Module edit distance above which a matched pair is shown as a removal plus an addition instead
   * of a modification; default 50.
   */
  private int moduleEditDistanceThreshold;
  /**
   * A parameter pair whose edit distance is below this counts as the same parameter; default 5.
   */
  private int parameterEditDistanceThreshold;

  // mapping of first workflow modules to second workflow modules
  private HashMap<Module, Mapping> firstModuleToMapping;

  // mapping of second workflow modules to first workflow modules
  private HashMap<Module, Mapping> secondModuleToMapping;

  // the list of edit operations
  private List<EditOperation> editScript;

  // Swing components and layout specific variables
  private JButton runDiffButton;
  private JButton configButton;
  private JButton helpButton;
  private JSplitPane splitPane;
  private SpringLayout layout;
  private final String west = "West";
  private final String east = "East";
  private final String north = "North";
  private final String south = "South";
  /**
   * Legend shown inside the balloon that opens after a diff; built once in initComponents and
   * reused by every balloon.
   */
  JPanel legendPanel;
  JLabel title;
  JLabel unchangedRing, modifiedRing, addedRing, removedRing;
  JLabel unchangedText, modifiedText, addedText, removedText;
  /**
   * Current color for each operation, read by getColorByOperation when marking modules and shown
   * on the legend rings.
   */
  private Color unchangedColor, modifiedColor, addedColor, removedColor;
  /**
   * Balloon style built once and reused; balloonTip holds the open balloon so the next run can
   * close it before opening a new one.
   */
  RoundedBalloonStyle roundedBalloonStyle;
  BalloonTip balloonTip;

  /**
   * A run recomputes only when newWorkflowLoaded or coefficientsChanged is raised;
   * visualizationOptionsChanged decides a repaint, and areWorkflowsIdentical turns a run into a
   * message.
   */
  private boolean newWorkflowLoaded;
  private boolean coefficientsChanged;
  private boolean visualizationOptionsChanged;
  private boolean areWorkflowsIdentical;

  /**
   * Zoom actions for each pane, rebuilt on every load and fired by the painters' = and - key
   * handlers.
   */
  public ZoomInAction firstZoomInAction;
  public ZoomOutAction firstZoomOutAction;
  public ZoomInAction secondZoomInAction;
  public ZoomOutAction secondZoomOutAction;

  /** this is here to get rid of the warning. */
  private static final long serialVersionUID = 1L;

  /**
   * Components must exist before initLayout pins them and before listeners are attached; the
   * dialog is placed relative to the main frame only after it has been made visible.
   */
  public DiffWorkflowsDialog() {
    super(PipelineFrame.getPipelineFrame(), false);
    // Kept so anonymous listeners can hand the dialog itself to ConfigureDiffDialog, since this
    // inside a listener is the listener.
    this.dwd = this;

    initComponents();
    initLayout();
    initListeners();

    setVisible(true);
    setFocusable(true);
    setLocationRelativeTo(PipelineFrame.getPipelineFrame());
  }

  /**
   * Rebuilds one side's module list and module-to-node map from its graph, then empties both
   * mapping tables, so any earlier match result is dropped whichever side was reloaded; the graph
   * for that side must already be built.
   */
  private void initializeDataStructures(boolean first) {

    // list of modules that can be part of the initial mapping
    if (first) {
      firstGraphModules = new LinkedList<>();

      firstModuleToNode = new HashMap<>();

      for (Node firstGraphNode : firstGraph.getNodes()) {
        // Only ExecutableNode nodes carry a module; other node kinds in the flattened graph are
        // skipped and take no part in matching.
        if (firstGraphNode instanceof ExecutableNode) {
          Module firstModule = ((ExecutableNode) firstGraphNode).getModule();
          firstGraphModules.add(firstModule);
          firstGraphModuleCount++;
          firstModuleToNode.put(firstModule, firstGraphNode);
        }
      }

    } else {
      secondGraphModules = new LinkedList<>();
      secondModuleToNode = new HashMap<>();

      for (Node secondGraphNode : secondGraph.getNodes()) {
        if (secondGraphNode instanceof ExecutableNode) {
          Module secondModule = ((ExecutableNode) secondGraphNode).getModule();
          secondGraphModules.add(secondModule);
          secondGraphModuleCount++;
          secondModuleToNode.put(secondModule, secondGraphNode);
        }
      }
    }

    // variables for storing the Diff mappings
    firstModuleToMapping = new HashMap<>();
    secondModuleToMapping = new HashMap<>();
  }

  /**
   * Sets default scoring options, wires the input controls and builds the legend; initLayout runs
   * afterwards to place these components.
   */
  private void initComponents() {

    // set default options
    this.parentPropagationConstant = 0.1;
    this.childPropagationConstant = 0.1;
    // Unlike the propagation constants above and minImprovement below, which are assigned directly
    // because their setters unbox the current and still null value, these go through setters that
    // raise coefficientsChanged so the first run computes.
    this.setNameWeight(50);
    this.setAuthorNamesWeight(1);
    this.setTagsWeight(10);
    this.setPackageNameWeight(5);
    this.setMinChanges(0);
    this.minImprovement = 0.05;
    this.setModuleEditDistanceThreshold(50);
    this.setParameterEditDistanceThreshold(5);

    // configure the options
    this.setNameSelected(true);
    this.setAuthorNamesSelected(true);
    this.setPackageNameSelected(true);
    this.setTagsSelected(true);
    // Both flags start raised so the first Run Diff computes and repaints.
    this.setCoefficientsChanged(true);
    this.setVisualizationOptionsChanged(true);

    // intialize the GUI components

    // the main panel
    panel = new JPanel();
    panel.setFocusable(true);

    // the split panel for containing the two workflows
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    splitPane.setFocusable(true);

    // the name labels for each workflow
    firstWorkflowLabel = ComponentFactory.label("Name: ");
    firstWorkflowPathLabel = ComponentFactory.label("Path: ");
    firstWorkflowPathTextField = ComponentFactory.textfield(15);
    firstWorkflowBrowseButton = ComponentFactory.button("Browse... ");
    secondWorkflowLabel = ComponentFactory.label("Name: ");
    secondWorkflowPathLabel = ComponentFactory.label("Path: ");
    secondWorkflowPathTextField = ComponentFactory.textfield(15);
    secondWorkflowBrowseButton = ComponentFactory.button("Browse... ");

    // event handling for the path text fields of the two workflows
    firstWorkflowPathTextField.addKeyListener(
        new KeyListener() {

          @Override
          public void keyTyped(KeyEvent e) {}

          @Override
          public void keyPressed(KeyEvent e) {
            int key = e.getKeyCode();
            // Enter loads the typed path only if that file exists; otherwise nothing happens and
            // no message is shown.
            if (key == KeyEvent.VK_ENTER) {
              String filePath = firstWorkflowPathTextField.getText();
              File pipeFile = new File(filePath);
              if (pipeFile != null && pipeFile.exists()) {
                loadWorkflow(pipeFile, true);
                // On a successful load the group is flattened into the graph used by matching, and
                // the module lists are rebuilt for this side.
                if (firstModuleGroup != null) {
                  firstGraph = WorkflowFlattener.flattenWorkflow(firstModuleGroup, false);
                  initializeDataStructures(true);
                }
                // Returns focus to the dialog so later key presses reach its keyPressed, which
                // forwards them to both painters.
                requestFocusInWindow();
              }
            }
          }

          @Override
          public void keyReleased(KeyEvent e) {}
        });

    // event handling for the file browser actions of the two workflows
    firstWorkflowBrowseButton.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            // If the chooser is cancelled nothing is loaded, yet a group loaded earlier for this
            // side is still flattened again below.
            loadWorkflowAction(true);
            if (firstModuleGroup != null) {
              firstGraph = WorkflowFlattener.flattenWorkflow(firstModuleGroup, false);
              initializeDataStructures(true);
            }
            requestFocusInWindow();
          }
        });

    // Mirrors the first path field for the right pane.
    secondWorkflowPathTextField.addKeyListener(
        new KeyListener() {

          @Override
          public void keyTyped(KeyEvent e) {}

          @Override
          public void keyPressed(KeyEvent e) {
            int key = e.getKeyCode();
            if (key == KeyEvent.VK_ENTER) {
              String filePath = secondWorkflowPathTextField.getText();
              File pipeFile = new File(filePath);
              if (pipeFile != null && pipeFile.exists()) {
                loadWorkflow(pipeFile, false);
                if (secondModuleGroup != null) {
                  secondGraph = WorkflowFlattener.flattenWorkflow(secondModuleGroup, false);
                  initializeDataStructures(false);
                }
                requestFocusInWindow();
              }
            }
          }

          @Override
          public void keyReleased(KeyEvent e) {}
        });

    // Mirrors the first Browse button for the right pane.
    secondWorkflowBrowseButton.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            loadWorkflowAction(false);
            if (secondModuleGroup != null) {
              secondGraph = WorkflowFlattener.flattenWorkflow(secondModuleGroup, false);
              initializeDataStructures(false);
            }
            requestFocusInWindow();
          }
        });

    // the Run Diff button
    runDiffButton = ComponentFactory.button("Run Diff");
    runDiffButton.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            runDiffAction();
          }
        });

    configButton = ComponentFactory.button("Configure");
    configButton.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            new ConfigureDiffDialog(dwd);
          }
        });

    helpButton = ComponentFactory.button("Help");
    helpButton.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            helpButtonAction();
          }
        });

    setTitle("Compare Two Pipeline Workflows");
    legendPanel = new JPanel();
    // The legend has its own SpringLayout: the title centered at the top, then one colored ring
    // per operation, each under the previous one, with its text label to the right.
    SpringLayout springLayout = new SpringLayout();
    legendPanel.setLayout(springLayout);

    title = new JLabel(LEGEND_LABEL_STRING);
    Font f = title.getFont();
    // deriveFont with an int argument takes a style, and XOR with 1 flips the bold bit of the
    // current style.
    title.setFont(f.deriveFont(f.getStyle() ^ TITLE_LABEL_FONT_DERIVATION_STYLE));
    legendPanel.add(title);
    springLayout.putConstraint(NORTH, title, PAD_TOP, NORTH, legendPanel);
    springLayout.putConstraint(HORIZONTAL_CENTER, title, CENTER_OFFSET, HORIZONTAL_CENTER, legendPanel);
    title.setVisible(true);

    unchangedColor = Color.GREEN;
    unchangedRing = new JLabel(MARKER_LABEL_STRING);
    // The same value is passed as a style here too, so the ring glyph has bold toggled rather than
    // a new size.
    unchangedRing.setFont(f.deriveFont(f.getStyle() ^ MARKER_LABEL_FONT_SIZE_DERIVATION_STYLE));
    unchangedRing.setForeground(getUnchangedColor());
    legendPanel.add(unchangedRing);
    springLayout.putConstraint(WEST, unchangedRing, MARKER_LEFT_MARGIN, WEST, legendPanel);
    springLayout.putConstraint(NORTH, unchangedRing, MARKER_TOP_MARGIN, SOUTH, title);
    unchangedRing.setVisible(true);

    unchangedText = new JLabel(UNCHANGED_TEXT);
    legendPanel.add(unchangedText);
    springLayout.putConstraint(WEST, unchangedText, TEXT_LEFT_MARGIN, EAST, unchangedRing);
    // A zero offset between the two NORTH edges puts the top of the text level with its ring.
    springLayout.putConstraint(NORTH, unchangedText, CENTER_TO_CENTER, NORTH, unchangedRing);
    unchangedText.setVisible(true);

    modifiedColor = Color.YELLOW;
    modifiedRing = new JLabel(MARKER_LABEL_STRING);
    modifiedRing.setFont(f.deriveFont(f.getStyle() ^ MARKER_LABEL_FONT_SIZE_DERIVATION_STYLE));
    modifiedRing.setForeground(getModifiedColor());
    legendPanel.add(modifiedRing);
    springLayout.putConstraint(WEST, modifiedRing, MARKER_LEFT_MARGIN, WEST, legendPanel);
    springLayout.putConstraint(NORTH, modifiedRing, MARKER_TOP_MARGIN, SOUTH, unchangedRing);
    modifiedRing.setVisible(true);

    modifiedText = new JLabel(MODIFIED_TEXT);
    legendPanel.add(modifiedText);
    springLayout.putConstraint(WEST, modifiedText, TEXT_LEFT_MARGIN, EAST, modifiedRing);
    springLayout.putConstraint(NORTH, modifiedText, CENTER_TO_CENTER, NORTH, modifiedRing);
    modifiedText.setVisible(true);

    addedColor = Color.BLUE;
    addedRing = new JLabel(MARKER_LABEL_STRING);
    addedRing.setFont(f.deriveFont(f.getStyle() ^ MARKER_LABEL_FONT_SIZE_DERIVATION_STYLE));
    addedRing.setForeground(getAddedColor());
    legendPanel.add(addedRing);
    springLayout.putConstraint(WEST, addedRing, MARKER_LEFT_MARGIN, WEST, legendPanel);
    springLayout.putConstraint(NORTH, addedRing, MARKER_TOP_MARGIN, SOUTH, modifiedRing);
    addedRing.setVisible(true);

    addedText = new JLabel(ADDED_TEXT);
    legendPanel.add(addedText);
    springLayout.putConstraint(WEST, addedText, TEXT_LEFT_MARGIN, EAST, addedRing);
    springLayout.putConstraint(NORTH, addedText, CENTER_TO_CENTER, NORTH, addedRing);
    addedText.setVisible(true);

    removedColor = Color.RED;
    removedRing = new JLabel(MARKER_LABEL_STRING);
    removedRing.setFont(f.deriveFont(f.getStyle() ^ MARKER_LABEL_FONT_SIZE_DERIVATION_STYLE));
    removedRing.setForeground(getRemovedColor());
    legendPanel.add(removedRing);
    springLayout.putConstraint(WEST, removedRing, MARKER_LEFT_MARGIN, WEST, legendPanel);
    springLayout.putConstraint(NORTH, removedRing, MARKER_TOP_MARGIN, SOUTH, addedRing);
    removedRing.setVisible(true);

    removedText = new JLabel(REMOVED_TEXT);
    legendPanel.add(removedText);
    springLayout.putConstraint(WEST, removedText, TEXT_LEFT_MARGIN, EAST, removedRing);
    springLayout.putConstraint(NORTH, removedText, CENTER_TO_CENTER, NORTH, removedRing);
    removedText.setVisible(true);

    // Fixed preferred size used when the panel appears inside the balloon.
    legendPanel.setPreferredSize(new Dimension(LEGEND_PANEL_WIDTH, LEGEND_PANEL_HEIGHT));

    // Rounded balloon filled with the legend panel's own background and outlined in red.
    roundedBalloonStyle =
        new RoundedBalloonStyle(
            BALLOON_ARC_WIDTH,
            BALLOON_ARC_HEIGHT,
            legendPanel.getBackground(),
            BALLOON_COLOR_OUTLINE);
  }

  /**
   * Pins components with SpringLayout: path rows at the top, the split pane filling the space
   * between the first Browse button and Run Diff, and three buttons along the bottom; the
   * right-side row is chained leftwards from the panel's east edge.
   */
  private void initLayout() {
    layout = new SpringLayout();
    panel.setLayout(layout);
    getContentPane().add(panel);

    // add the JPanel containing the two workflow panels
    splitPane.add(new JScrollPane(), JSplitPane.LEFT);
    splitPane.add(new JScrollPane(), JSplitPane.RIGHT);
    // Empty scroll panes hold both sides until loadWorkflow swaps in painters; resize weight 0.5
    // shares extra width equally.
    splitPane.setResizeWeight(0.5);
    splitPane.setDividerSize(5);

    // add the split view panel to the main panel
    panel.add(splitPane);
    layout.putConstraint(WEST, splitPane, 2, WEST, panel);
    layout.putConstraint(NORTH, splitPane, 2, SOUTH, firstWorkflowBrowseButton);
    // East edge 2 pixels inside the panel and south edge 2 pixels above Run Diff, so the split
    // pane stretches as the dialog is resized.
    layout.getConstraints(splitPane).setConstraint(EAST, sum(constant(-2), layout.getConstraint(EAST, panel)));
    layout.getConstraints(splitPane).setConstraint(SOUTH, sum(constant(-2), layout.getConstraint(NORTH, runDiffButton)));

    // left workflow
    panel.add(firstWorkflowLabel);
    layout.putConstraint(WEST, firstWorkflowLabel, 5, WEST, splitPane);
    layout.putConstraint(NORTH, firstWorkflowLabel, 5, NORTH, panel);

    panel.add(firstWorkflowPathLabel);
    layout.putConstraint(WEST, firstWorkflowPathLabel, 0, WEST, firstWorkflowLabel);
    layout.putConstraint(NORTH, firstWorkflowPathLabel, 8, SOUTH, firstWorkflowLabel);

    panel.add(firstWorkflowPathTextField);
    layout.putConstraint(WEST, firstWorkflowPathTextField, 2, EAST, firstWorkflowPathLabel);
    layout.putConstraint(NORTH, firstWorkflowPathTextField, 5, SOUTH, firstWorkflowLabel);

    panel.add(firstWorkflowBrowseButton);
    layout.putConstraint(WEST, firstWorkflowBrowseButton, 2, EAST, firstWorkflowPathTextField);
    layout.putConstraint(NORTH, firstWorkflowBrowseButton, 4, SOUTH, firstWorkflowLabel);

    // right workflow
    panel.add(secondWorkflowLabel);
    // The label shares its west edge with the path label below it, whose place comes from the
    // right-anchored chain further down.
    layout.putConstraint(WEST, secondWorkflowLabel, 0, WEST, secondWorkflowPathLabel);
    layout.putConstraint(NORTH, secondWorkflowLabel, 5, NORTH, panel);

    panel.add(secondWorkflowBrowseButton);
    // Right-side controls are chained from the panel's east edge: the button, then the text field
    // 2 pixels to its west, then the path label 2 pixels to the field's west.
    layout.getConstraints(secondWorkflowBrowseButton).setConstraint(EAST,
        sum(constant(-2), layout.getConstraint(EAST, panel)));
    layout.putConstraint(NORTH, secondWorkflowBrowseButton, 4, SOUTH, secondWorkflowLabel);

    panel.add(secondWorkflowPathTextField);
    layout.getConstraints(secondWorkflowPathTextField).setConstraint(EAST,
        sum(constant(-2), layout.getConstraint(WEST, secondWorkflowBrowseButton)));
    layout.putConstraint(NORTH, secondWorkflowPathTextField, 5, SOUTH, secondWorkflowLabel);

    panel.add(secondWorkflowPathLabel);
    layout.getConstraints(secondWorkflowPathLabel).setConstraint(EAST,
        sum(constant(-2), layout.getConstraint(WEST, secondWorkflowPathTextField)));
    layout.putConstraint(NORTH, secondWorkflowPathLabel, 8, SOUTH, secondWorkflowLabel);

    panel.add(runDiffButton);
    // The three buttons share a bottom edge 2 pixels above the panel's bottom; Run Diff is
    // centered, Help sits at the left and Configure at the right.
    layout.getConstraints(runDiffButton).setConstraint(SOUTH, sum(constant(-2), layout.getConstraint(SOUTH, panel)));
    layout.putConstraint(HORIZONTAL_CENTER, runDiffButton, 0, HORIZONTAL_CENTER, panel);

    panel.add(configButton);
    layout.getConstraints(configButton).setConstraint(SOUTH, sum(constant(-2), layout.getConstraint(SOUTH, panel)));
    layout.putConstraint(EAST, configButton, -5, EAST, panel);

    panel.add(helpButton);
    layout.getConstraints(helpButton).setConstraint(SOUTH, sum(constant(-2), layout.getConstraint(SOUTH, panel)));
    layout.putConstraint(WEST, helpButton, 5, WEST, panel);

    // 800 by 600 preferred and 400 by 300 minimum; pack then sizes the dialog to the preferred
    // size.
    setPreferredSize(new java.awt.Dimension(800, 600));
    setMinimumSize(new java.awt.Dimension(400, 300));
    panel.validate();
    validate();
    pack();
  }

  /**
   * Maps an operation to its current color; INVALID and any other value fall back to black.
   */
  public Color getColorByOperation(Operation op) {
    Color color;
    switch (op) {
      case UNCHANGED:
        color = getUnchangedColor();
        break;
      case MODIFIED:
        color = getModifiedColor();
        break;
      case ADDED:
        color = getAddedColor();
        break;
      case REMOVED:
        color = getRemovedColor();
        break;
      default:
        color = Color.black;
        break;
    }

    return color;
  }

  /**
   * Updates both the stored color and its legend ring; unlike setModifiedColor and the other color
   * setters it leaves visualizationOptionsChanged alone, and INVALID is ignored.
   */
  public void setOperationColor(Operation op, Color color) {
    switch (op) {
      case UNCHANGED:
        unchangedColor = color;
        unchangedRing.setForeground(color);
        break;
      case MODIFIED:
        modifiedColor = color;
        modifiedRing.setForeground(color);
        break;
      case ADDED:
        addedColor = color;
        addedRing.setForeground(color);
        break;
      case REMOVED:
        removedColor = color;
        removedRing.setForeground(color);
        break;
    }
  }

  /**
   * The dialog registers itself so key, mouse and focus events on it reach its own handlers below.
   */
  private void initListeners() {
    this.addKeyListener(this);
    this.addMouseListener(this);
    this.addFocusListener(this);
  }

  @Override
  public void keyTyped(KeyEvent e) {}

  @Override
  public void keyPressed(KeyEvent e) {
    // The painter is assigned in the same loadWorkflow branch as the workflow, so a non-null
    // workflow means its painter is there; each key goes to both panes, acting on both at once.
    if (firstWorkflow != null) {
      firstWorkflowPainter.getModuleGroupPainterListener().keyPressed(e);
    }

    if (secondWorkflow != null) {
      secondWorkflowPainter.getModuleGroupPainterListener().keyPressed(e);
    }
  }

  @Override
  public void keyReleased(KeyEvent e) {}

  /**
   * Loads any side whose graph is missing from its path field, then shows the identical message,
   * recomputes and marks modules after a load or an option change, or does nothing when neither
   * happened; a side still missing after that produces an error dialog.
   */
  private void runDiffAction() {
    if (firstGraph == null) {
      String filePath = firstWorkflowPathTextField.getText();
      File pipeFile = new File(filePath);
      if (pipeFile != null && pipeFile.exists()) {
        loadWorkflow(pipeFile, true);
        if (firstModuleGroup != null) {
          firstGraph = WorkflowFlattener.flattenWorkflow(firstModuleGroup, false);
          initializeDataStructures(true);
        }
      }
    }

    if (secondGraph == null) {
      String filePath = secondWorkflowPathTextField.getText();
      File pipeFile = new File(filePath);
      if (pipeFile != null && pipeFile.exists()) {
        loadWorkflow(pipeFile, false);
        if (secondModuleGroup != null) {
          secondGraph = WorkflowFlattener.flattenWorkflow(secondModuleGroup, false);
          initializeDataStructures(false);
        }
      }
    }

    // Both graphs exist only after each side was loaded and flattened.
    if (firstGraph != null && secondGraph != null) {
      // Set when an earlier run found no differences; it stays set until the next load, so
      // changing options alone still shows this message.
      if (areWorkflowsIdentical) {
        JOptionPane.showMessageDialog(
            this,
            "The two workflows are identical.\n",
            "No Changes",
            JOptionPane.WARNING_MESSAGE);

      } else if (isNewWorkflowLoaded() || isCoefficientsChanged()) {

        // Flags are lowered before computing so that a later click with nothing changed does
        // nothing; the visualization flag is raised so the painters repaint after marking.
        setNewWorkflowLoaded(false);
        setCoefficientsChanged(false);
        setVisualizationOptionsChanged(true);

        // run similarity flooding algorithm to get
        // the initial mapping between the modules
        runSimilarityFloodingAlgorithm();

        // compute the edit script
        if (mappingToEditScript()) {

          // mark each module of both workflows with its diff status
          for (EditOperation editOperation : editScript) {
            // Each operation names up to two modules; the loops below find their GUIs in each
            // painter by reference equality.
            Module sourceModule = editOperation.getSourceModule();
            Module destinationModule = editOperation.getDestinationModule();
            List<ModuleGUI> firstModuleGUIs = firstWorkflowPainter.getModuleGUIs();
            List<ModuleGUI> secondModuleGUIs = secondWorkflowPainter.getModuleGUIs();

            Operation op = editOperation.getOperation();

            ModuleGUI firstModuleGUI = null;
            // Only operations involving the first side look there; a REMOVED entry from the
            // threshold case also carries a destination module but colors only the source GUI.
            if (op == Operation.UNCHANGED || op == Operation.MODIFIED || op == Operation.REMOVED) {
              for (ModuleGUI m : firstModuleGUIs) {
                if (m.getModule() == editOperation.getSourceModule()) {
                  firstModuleGUI = m;
                  break;
                }
              }
            }

            ModuleGUI secondModuleGUI = null;
            // Likewise ADDED colors only the second side, so a distance above the threshold shows
            // the pair red on the left and blue on the right with the default colors.
            if (op == Operation.UNCHANGED || op == Operation.MODIFIED || op == Operation.ADDED) {
              for (ModuleGUI m : secondModuleGUIs) {
                if (m.getModule() == editOperation.getDestinationModule()) {
                  secondModuleGUI = m;
                  break;
                }
              }
            }

            // A marked module is linked to its counterpart's ID when there is one; a plain removal
            // has no destination and gets only the color.
            if (firstModuleGUI != null && firstModuleGUI instanceof AbstractModuleGUI) {
              AbstractModuleGUI firstAbstractModuleGUI = (AbstractModuleGUI) firstModuleGUI;
              firstAbstractModuleGUI.setShowDiff(true);
              if (destinationModule != null) {
                firstAbstractModuleGUI.setCorrespondingModuleID(destinationModule.getID());
              }
              firstAbstractModuleGUI.getDiffStatus().setColor(this.getColorByOperation(op));
            }

            if (secondModuleGUI != null && secondModuleGUI instanceof AbstractModuleGUI) {
              AbstractModuleGUI secondAbstractModuleGUI = (AbstractModuleGUI) secondModuleGUI;
              secondAbstractModuleGUI.setShowDiff(true);
              if (sourceModule != null) {
                secondAbstractModuleGUI.setCorrespondingModuleID(sourceModule.getID());
              }
              secondAbstractModuleGUI.getDiffStatus().setColor(this.getColorByOperation(op));
            }
          }

          // Diff display is switched on for both painters and both graphs are laid out again
          // before any repaint.
          firstWorkflowPainter.setShowDiff(true);
          secondWorkflowPainter.setShowDiff(true);
          firstWorkflow.graphLayout(true);
          secondWorkflow.graphLayout(true);

          // The flag raised before computing causes the repaint here, and it is lowered again.
          if (isVisualizationOptionsChanged()) {
            setVisualizationOptionsChanged(false);
            firstWorkflowPainter.repaint();
            secondWorkflowPainter.repaint();
          }

          // Closing the previous balloon keeps repeated runs from stacking legends.
          if (balloonTip != null) {
            balloonTip.closeBalloon();
          }

          // Shows the legend panel in a balloon attached to the top of Run Diff, opening toward
          // the upper left.
          balloonTip =
              new BalloonTip(
                  runDiffButton,
                  legendPanel,
                  roundedBalloonStyle,
                  BalloonTip.Orientation.LEFT_ABOVE,
                  BalloonTip.AttachLocation.NORTH,
                  NEW_BALLOON_WIDTH,
                  NEW_BALLOON_HEIGHT,
                  true);

          // Focus goes back to the dialog so key presses are forwarded to the painters again.
          this.requestFocusInWindow();

        } else {
          // if the workflows are identical, do nothing
          areWorkflowsIdentical = true;
        }
      }

    } else {
      JOptionPane.showMessageDialog(
          this,
          "Please load two Pipeline workflows, then hit the Run Diff button\n",
          "Workflow(s) Missing",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Builds editScript from the current mappings in first-graph order: each matched first module
   * becomes UNCHANGED at distance 0, MODIFIED up to the threshold, or a REMOVED plus ADDED pair
   * above it; unmatched first modules become REMOVED and unmatched second modules ADDED. Returns
   * false, after telling the user, when the summed distance is 0 and nothing was added.
   */
  private boolean mappingToEditScript() {
    // converts the module mappings to a list of edit operations
    editScript = new LinkedList<>();

    int totalEditDistance = 0;
    Set<Module> sourceModules = this.getFirstModuleToMapping().keySet();
    for (Module m : firstGraphModules) {
      if (sourceModules.contains(m)) {
        Mapping mapping = this.getFirstModuleToMapping().get(m);
        Module secondModule = mapping.getDest();

        // Fills the mapping's list of differences as a side effect; a distance of -1 for
        // incompatible kinds is neither 0 nor above the threshold, so it lands in MODIFIED and
        // lowers the total by one.
        int editDistance = moduleEditDistance(mapping);
        mapping.setEditDistance(editDistance);
        totalEditDistance += editDistance;

        if (editDistance == 0) {
          editScript.add(new EditOperation(m, secondModule, Operation.UNCHANGED));
        } else if (editDistance > getModuleEditDistanceThreshold()) {
          // Example with the default threshold 50: a distance of 51 yields these two entries for
          // one pair, while 50 would yield a single MODIFIED.
          editScript.add(new EditOperation(m, secondModule, Operation.REMOVED));
          editScript.add(new EditOperation(m, secondModule, Operation.ADDED));
        } else {
          editScript.add(new EditOperation(m, secondModule, Operation.MODIFIED));
        }
      } else {
        // The two-argument form infers REMOVED because the destination is null.
        editScript.add(new EditOperation(m, null));
      }
    }

    Set<Module> destModules = this.getSecondModuleToMapping().keySet();
    boolean areModulesAdded = false;
    for (Module m : secondGraphModules) {
      if (!destModules.contains(m)) {
        // Infers ADDED because the source is null; only these entries raise areModulesAdded.
        editScript.add(new EditOperation(null, m));
        areModulesAdded = true;
      }
    }

    // Only matched pairs' distances and added modules enter this check; REMOVED entries for
    // unmatched first modules do not.
    if (totalEditDistance == 0 && !areModulesAdded) {
      JOptionPane.showMessageDialog(
          this,
          "The two workflows are identical.\n",
          "No Changes",
          JOptionPane.WARNING_MESSAGE);
      return false;
    }

    return true;
  }

  /**
   * Scores how far a matched pair differs, appending a Difference per change to the mapping's
   * list. Costs: icon 1, name 2, package 1, each first-side parameter with no close counterpart 1,
   * each leftover second-side parameter 5, plus each matched parameter's distance; concrete
   * modules add 1 each for location and version, non-source data modules 2 for type, 2 per surplus
   * value and 1 per differing value. Returns -1 for incompatible kinds.
   */
  private int moduleEditDistance(Mapping mapping) {
    // compute edit distance

    Module moduleOne = mapping.getSource();
    Module moduleTwo = mapping.getDest();
    List<Difference> listOfDifferences = mapping.getListOfDifferences();

    // Starts from the mapping's stored distance, which is 0 for the fresh Mapping objects that
    // runSimilarityFloodingAlgorithm creates.
    int editDistance = mapping.getEditDistance();

    // Compare the icons
    String iconDataOne = moduleOne.getIconData();
    String iconDataTwo = moduleTwo.getIconData();
    // A difference is recorded when exactly one icon is null or both are set and unequal; two null
    // icons count as equal.
    if (iconDataOne != null) {
      if (!iconDataOne.equals(iconDataTwo)) {
        listOfDifferences.add(new Difference(Type.ICON, iconDataOne, iconDataTwo));
        editDistance += 1;
      }
    } else {
      if (iconDataTwo != null) {
        listOfDifferences.add(new Difference(Type.ICON, iconDataOne, iconDataTwo));
        editDistance += 1;
      }
    }

    // Compare the module names
    String moduleNameOne = moduleOne.getName();
    String moduleNameTwo = moduleTwo.getName();
    if (!moduleNameOne.equals(moduleNameTwo)) {
      listOfDifferences.add(new Difference(Type.MODULE_NAME, moduleNameOne, moduleNameTwo));
      editDistance += 2;
    }

    // Compare the package names
    String modulePackageOne = moduleOne.getPackageName();
    String modulePackageTwo = moduleTwo.getPackageName();
    if (!modulePackageOne.equals(modulePackageTwo)) {
      listOfDifferences.add(new Difference(Type.PACKAGE, modulePackageOne, modulePackageTwo));
      editDistance += 1;
    }

    // Compare the parameters
    List<Parameter> parameters1 = moduleOne.getParameters();
    List<Parameter> parameters2 = moduleTwo.getParameters();

    // Check for removed parameters
    for (Parameter p1 : parameters1) {
      // Greedy matching: each first-side parameter takes the first remaining second-side parameter
      // whose distance is below the threshold, not the closest one.
      boolean matched = false;
      int paramEditDistance = 0;

      List<Difference> paramLevelDifferences = new LinkedList<>();

      for (Parameter p2 : parameters2) {
        // Cleared for each candidate so only the accepted candidate's differences survive the
        // loop.
        paramLevelDifferences.clear();
        paramEditDistance = parameterEditDistance(p1, p2, paramLevelDifferences);
        if (paramEditDistance < getParameterEditDistanceThreshold()) {
          // Removing the match keeps it from pairing twice and from being counted as added below;
          // the break right after the removal keeps the for-each from stepping on through the
          // altered list.
          parameters2.remove(p2);
          matched = true;
          break;
        }
      }

      // Example with threshold 5: a pair differing only in one value scores 1 and is absorbed
      // here, and a renamed parameter with a new type scores 3 and still matches.
      if (matched) {
        editDistance += paramEditDistance;
        listOfDifferences.addAll(paramLevelDifferences);
      } else {
        editDistance += 1;
        listOfDifferences.add(new Difference(Type.PARAM_REMOVED, p1.getName(), null));
      }
    }

    // Check for added parameters
    for (Parameter p : parameters2) {
      // Each second-side parameter left unmatched costs 5.
      editDistance += 5;
      listOfDifferences.add(new Difference(Type.PARAM_ADDED, null, p.getName()));
    }

    // Compare creation date
    String dateOne = moduleOne.getCreationDate();
    String dateTwo = moduleTwo.getCreationDate();
    // Creation dates are listed as a difference but add nothing to the distance, so a pair can be
    // UNCHANGED while still having recorded differences.
    if (!dateOne.equals(dateTwo)) {
      listOfDifferences.add(new Difference(Type.CREATION_DATE, dateOne, dateTwo));
    }

    // A group found here is only reported on standard error, and scoring continues.
    if (moduleOne instanceof ModuleGroup) {
      System.err.println("error: found ModuleGroup in flattened workflow 1");
    }
    if (moduleTwo instanceof ModuleGroup) {
      System.err.println("error: found ModuleGroup in flattened workflow 2");
    }

    // check for the different types of modules
    if (moduleOne instanceof ConcreteModule) {

      // Only another concrete module can be measured against a concrete one, so -1 is returned
      // before the cast below.
      if (!(moduleTwo instanceof ConcreteModule)) {
        // should be impossible
        return -1;
      }

      ConcreteModule cm1 = (ConcreteModule) moduleOne;
      ConcreteModule cm2 = (ConcreteModule) moduleTwo;

      // Check for changes in location
      String execLocationOne = cm1.getExecLocation();
      String execLocationTwo = cm2.getExecLocation();
      if (!execLocationOne.equals(execLocationTwo)) {
        editDistance += 1;
        listOfDifferences.add(new Difference(Type.EXEC_LOCATION, execLocationOne, execLocationTwo));
      }

      // Check for changes in the executable version
      String execVersionOne = cm1.getExecutableVersion();
      String execVersionTwo = cm2.getExecutableVersion();
      if (!execVersionOne.equals(execVersionTwo)) {
        editDistance += 1;
        listOfDifferences.add(new Difference(Type.EXEC_VERSION, execVersionOne, execVersionTwo));
      }

    } else if (moduleOne instanceof DataModule) {

      // if we are dealing with data modules, make sure
      // they are of the same type
      if (!(moduleTwo instanceof DataModule)) {
        // should be impossible
        return -1;
      }

      // Source and non-source data modules never match; only non-source ones have their type and
      // values compared.
      DataModule dm1 = (DataModule) moduleOne;
      DataModule dm2 = (DataModule) moduleTwo;

      if (dm1.isSource()) {
        if (!dm2.isSource()) {
          // a source module only matches another source module
          return -1;
        }
      } else {
        if (dm2.isSource()) {
          // a non-source module only matches another non-source module
          return -1;
        }

        // Check for differences in the parameter type
        String dataTypeOne = dm1.getParameterType();
        String dataTypeTwo = dm2.getParameterType();
        if (!dataTypeOne.equals(dataTypeTwo)) {
          editDistance += 2;
          listOfDifferences.add(new Difference(Type.DATATYPE, dataTypeOne, dataTypeTwo));
        }

        // Check for differences in the values
        // Determine which list has less values, and compare until you run out
        // of values in the smaller list
        List<Variable> vars1 = dm1.getValues();
        List<Variable> vars2 = dm2.getValues();

        List<Variable> smallerVarsList = vars1;
        // Example: 3 values against 1 gives a count difference of 2, adds 4, lists the names of
        // the first side's values at indexes 1 and 2, then compares only index 0.
        int dataValueCountDifference = vars1.size() - vars2.size();
        if (dataValueCountDifference != 0) {
          editDistance += 2 * Math.abs(dataValueCountDifference);
          List<String> extraDataValues = new LinkedList<>();
          if (dataValueCountDifference > 0) {
            smallerVarsList = vars2;
            for (int i = vars2.size(); i < vars1.size(); i++) {
              extraDataValues.add(vars1.get(i).getName());
            }
            listOfDifferences.add(
                new Difference(Type.DATA_VALUE_COUNT, extraDataValues, null));
          } else {
            smallerVarsList = vars1;
            for (int i = vars1.size(); i < vars2.size(); i++) {
              extraDataValues.add(vars2.get(i).getName());
            }
            listOfDifferences.add(
                new Difference(Type.DATA_VALUE_COUNT, null, extraDataValues));
          }
        }

        // Values are compared by position over the shorter list, using their interpreted values.
        for (int j = 0; j < smallerVarsList.size(); j++) {
          Variable v1 = vars1.get(j);
          Variable v2 = vars2.get(j);

          String dataValueOne = v1.getInterpretedValue();
          String dataValueTwo = v2.getInterpretedValue();

          if (!dataValueOne.equals(dataValueTwo)) {
            editDistance += 1;
            listOfDifferences.add(new Difference(Type.DATA_VALUES, dataValueOne, dataValueTwo));
          }
        }
      }
    }
    return editDistance;
  }

  /**
   * Scores two parameters: name 1, cardinality 2, type 2, one per surplus value, one per differing
   * value at the same index, and 1 if a ConcreteParameter pair differs in enabled state.
   * Differences go into the caller's list, which moduleEditDistance clears before each candidate.
   */
  public int parameterEditDistance(
      Parameter p1, Parameter p2, List<Difference> listOfDifferences) {

    int editDistance = 0;

    // compare parameter names
    String nameOne = p1.getName();
    String nameTwo = p2.getName();
    if (!nameOne.equals(nameTwo)) {
      editDistance += 1;
      listOfDifferences.add(new Difference(Type.PARAM_NAME, nameOne, nameTwo));
    }

    // compare cardinality
    int cardinalityOne = p1.getCardinality();
    int cardinalityTwo = p2.getCardinality();
    if (cardinalityOne != cardinalityTwo) {
      editDistance += 2;
      listOfDifferences.add(
          new Difference(
              Type.PARAM_CARDINALITY,
              "Parameter: " + nameOne + " - Cardinality: " + cardinalityOne,
              "Parameter: " + nameTwo + " - Cardinality: " + cardinalityTwo));
    }

    // compare parameter types
    String typeOne = p1.getParameterType();
    String typeTwo = p2.getParameterType();
    if (!typeOne.equals(typeTwo)) {
      editDistance += 2;
      listOfDifferences.add(
          new Difference(
              Type.PARAM_TYPE,
              "Parameter: " + nameOne + " - Type: " + typeOne,
              "Parameter: " + nameTwo + " - Type: " + typeTwo));
    }

    // compare parameter values
    List<Variable> values1 = p1.getValues();
    List<Variable> values2 = p2.getValues();
    List<Variable> smallerValuesList = values1;
    // Example: values [a, b] against [a, c, d] give a count difference of -1, adding 1, then index
    // 1 differs, adding 1, for a total of 2 plus any name, cardinality or type costs.
    int valueCountDifference = values1.size() - values2.size();
    if (valueCountDifference != 0) {
      editDistance += Math.abs(valueCountDifference);
      listOfDifferences.add(
          new Difference(
              Type.PARAM_VALUE_COUNT,
              "Parameter: " + nameOne + " - Value Count: " + values1.size(),
              "Parameter: " + nameTwo + " - Value Count: " + values2.size()));
      List<String> extraParamValues = new LinkedList<>();
      if (valueCountDifference > 0) {
        smallerValuesList = values2;
        for (int j = values2.size(); j < values1.size(); j++) {
          extraParamValues.add(nameOne + "," + values1.get(j).getName());
        }
      } else {
        smallerValuesList = values1;
        for (int j = values1.size(); j < values2.size(); j++) {
          extraParamValues.add(nameTwo + "," + values2.get(j).getName());
        }
      }
    }

    for (int j = 0; j < smallerValuesList.size(); j++) {
      Variable v1 = values1.get(j);
      Variable v2 = values2.get(j);

      String valueOne = v1.getInterpretedValue();
      String valueTwo = v2.getInterpretedValue();

      if (!valueOne.equals(valueTwo)) {
        editDistance += 1;
        listOfDifferences.add(
            new Difference(
                Type.PARAM_VALUE,
                "Parameter: " + nameOne + " - Value: " + valueOne,
                "Parameter: " + nameTwo + " - Value: " + valueTwo));
      }
    }

    // Enabled state counts only when both are ConcreteParameter; a switch in either direction
    // costs 1 and is recorded as disabled or enabled.
    if (p1 instanceof ConcreteParameter && p2 instanceof ConcreteParameter) {
      if (p1.isEnabled()) {
        if (!p2.isEnabled()) {
          editDistance += 1;
          listOfDifferences.add(new Difference(Type.PARAM_DISABLED, nameOne, "[Disabled]"));
        }
      } else {
        if (p2.isEnabled()) {
          editDistance += 1;
          listOfDifferences.add(new Difference(Type.PARAM_ENABLED, "[Disabled]", nameTwo));
        }
      }
    }

    return editDistance;
  }

  /**
   * Lets the user pick a workflow file, loads it into the chosen side and writes the path into
   * that side's field; it does not build the graph, which the Browse listeners do afterwards.
   */
  private void loadWorkflowAction(boolean first) {
    PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();
    // When Constants.isOSX is set the AWT FileDialog is used with its filename filter; otherwise a
    // JFileChooser offers the pipeline filter, an .rdf filter and a combined .pipe and .rdf
    // filter.
    if (Constants.isOSX) {
      FileDialog fileDialog = new FileDialog(mainFrame);
      fileDialog.setFilenameFilter(new PipelineFileFilterOSX());
      fileDialog.setDirectory(Constants.HomeDir);
      fileDialog.setMode(FileDialog.LOAD);
      fileDialog.setVisible(true);
      if (fileDialog.getFile() != null) {
        // FileDialog reports directory and file name separately, so they are joined into one path.
        String filepath = fileDialog.getDirectory() + fileDialog.getFile();
        File pipeFile = new File(filepath);
        loadWorkflow(pipeFile, first);
        JTextField pathTextField = firstWorkflowPathTextField;
        if (!first) {
          pathTextField = secondWorkflowPathTextField;
        }
        pathTextField.setText(filepath);
      }
    } else {
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.addChoosableFileFilter(new PipelineFileFilter());
      fileChooser.addChoosableFileFilter(
          new DynamicFileFilter("rdf", "Resource description framework files (*.rdf)"));
      List<String> extensions = new LinkedList<>();
      extensions.add("pipe");
      extensions.add("rdf");
      fileChooser.addChoosableFileFilter(
          new DynamicMultiFileFilter(extensions, "Pipeline Workflows (*.pipe, *.rdf)"));
      fileChooser.setCurrentDirectory(new File(Constants.HomeDir));

      int retVal = fileChooser.showOpenDialog(mainFrame);
      // Only an approved selection loads; cancelling leaves both panes as they were.
      if (retVal == JFileChooser.APPROVE_OPTION) {
        File pipeFile = fileChooser.getSelectedFile();
        if (pipeFile != null) {
          loadWorkflow(pipeFile, first);
          JTextField pathTextField = firstWorkflowPathTextField;
          if (!first) {
            pathTextField = secondWorkflowPathTextField;
          }
          pathTextField.setText(pipeFile.getPath());
        }
      }
    }
  }

  /**
   * Loads a workflow into the left or the right pane.
   *
   * @param singleFile the workflow file
   * @param first true for the left pane, false for the right pane
   */
  public void loadWorkflow(File singleFile, boolean first) {

    // Load workflow file and update GUI
    if (singleFile != null) {
      // Any load marks the diff stale and clears the identical flag, so the next Run Diff
      // recomputes.
      setNewWorkflowLoaded(true);
      areWorkflowsIdentical = false;

      // construct ZoomActions and workflowGUI
      if (first) {
        // A new WorkflowGUI with fresh zoom actions is built on each load; the pane's previous
        // painter and listeners are replaced, not reused.
        firstModuleGroup = Loader.loadWorkflow(singleFile);
        firstWorkflowLabel.setText("Name: " + firstModuleGroup.getName());

        firstWorkflow = new WorkflowGUI(firstModuleGroup, singleFile.getName(), this);
        firstZoomInAction = new ZoomInAction(firstWorkflow, true);
        firstZoomOutAction = new ZoomOutAction(firstWorkflow, true);

        // Opens every nested group in the painter so the modules runDiffAction looks up appear
        // among its top-level module GUIs, then lays the graph out.
        flattenModuleGroup(firstWorkflow.getCurrentModuleGroupPainter(), null);
        firstWorkflow.graphLayout(false);

        // close all annotations when loading a new workflow
        firstWorkflow
            .getCommandManager()
            .addCommand(new HideAnnotationsCommand(firstWorkflow.getCurrentModuleGroupPainter()));

        // The painter is read after flattening and hiding annotations, so it is the one holding
        // the ungrouped modules.
        firstWorkflowPainter = firstWorkflow.getCurrentModuleGroupPainter();

        // Clicking the pane gives it focus so its own key listener below handles = and - for zoom.
        firstWorkflowPainter.addMouseListener(
            new MouseListener() {

              @Override
              public void mouseClicked(MouseEvent e) {
                firstWorkflowPainter.requestFocusInWindow();
              }

              @Override
              public void mousePressed(MouseEvent e) {}

              @Override
              public void mouseReleased(MouseEvent e) {}

              @Override
              public void mouseEntered(MouseEvent e) {}

              @Override
              public void mouseExited(MouseEvent e) {}
            });

        firstWorkflowPainter.addKeyListener(
            new KeyListener() {

              @Override
              public void keyTyped(KeyEvent e) {}

              @Override
              public void keyPressed(KeyEvent e) {
                // = zooms in and - zooms out; the ActionEvent carries this listener as source, id
                // 0 and no command.
                if (e.getKeyCode() == KeyEvent.VK_EQUALS) {
                  firstZoomInAction.actionPerformed(
                      new ActionEvent(this, 0, null));
                } else if (e.getKeyCode() == KeyEvent.VK_MINUS) {
                  firstZoomOutAction.actionPerformed(
                      new ActionEvent(this, 0, null));
                }
              }

              @Override
              public void keyReleased(KeyEvent e) {}
            });
        // The minimum width is half the split pane's current width less 5 pixels; for example a
        // 796-pixel split pane gives 393.
        Dimension splitPaneSize = splitPane.getSize();
        int width = (int) (splitPaneSize.getWidth() / 2.0) - 5;
        int height = (int) splitPaneSize.getHeight();
        firstWorkflowPainter.setMinimumSize(new Dimension(width, height));
        splitPane.setLeftComponent(firstWorkflowPainter);
        firstWorkflowPainter.setZoomLevel(1.0f);

        // Loading one side drops any diff shown on the other and resets both zooms to 1.0, since
        // the old marking no longer fits.
        if (secondWorkflowPainter != null) {
          if (secondWorkflowPainter.isShowDiff()) {
            secondWorkflowPainter.setShowDiff(false);
            secondWorkflowPainter.repaint();
          }
          secondWorkflowPainter.setZoomLevel(1.0f);
        }

      } else {
        secondModuleGroup = Loader.loadWorkflow(singleFile);
        secondWorkflowLabel.setText("Name: " + secondModuleGroup.getName());

        secondWorkflow = new WorkflowGUI(secondModuleGroup, singleFile.getName(), this);
        secondZoomInAction = new ZoomInAction(secondWorkflow, true);
        secondZoomOutAction = new ZoomOutAction(secondWorkflow, true);
        flattenModuleGroup(secondWorkflow.getCurrentModuleGroupPainter(), null);
        secondWorkflow.graphLayout(false);
        // close all annotations when loading a new workflow
        secondWorkflow
            .getCommandManager()
            .addCommand(new HideAnnotationsCommand(secondWorkflow.getCurrentModuleGroupPainter()));

        secondWorkflowPainter = secondWorkflow.getCurrentModuleGroupPainter();

        secondWorkflowPainter.addMouseListener(
            new MouseListener() {

              @Override
              public void mouseClicked(MouseEvent e) {
                secondWorkflowPainter.requestFocusInWindow();
              }

              @Override
              public void mousePressed(MouseEvent e) {}

              @Override
              public void mouseReleased(MouseEvent e) {}

              @Override
              public void mouseEntered(MouseEvent e) {}

              @Override
              public void mouseExited(MouseEvent e) {}
            });
        secondWorkflowPainter.addKeyListener(
            new KeyListener() {

              @Override
              public void keyTyped(KeyEvent e) {}

              @Override
              public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_EQUALS) {
                  secondZoomInAction.actionPerformed(
                      new ActionEvent(this, 0, null));
                } else if (e.getKeyCode() == KeyEvent.VK_MINUS) {
                  secondZoomOutAction.actionPerformed(
                      new ActionEvent(this, 0, null));
                }
              }

              @Override
              public void keyReleased(KeyEvent e) {}
            });
        Dimension splitPaneSize = splitPane.getSize();
        int width = (int) (splitPaneSize.getWidth() / 2.0) - 5;
        int height = (int) splitPaneSize.getHeight();

        secondWorkflowPainter.setMinimumSize(new Dimension(width, height));
        splitPane.setRightComponent(secondWorkflowPainter);

        // Once a workflow is shown, the right name label also gets an east edge 2 pixels inside
        // the panel.
        layout
            .getConstraints(secondWorkflowLabel)
            .setConstraint(EAST, sum(constant(-2), layout.getConstraint(EAST, panel)));

        secondWorkflowPainter.setZoomLevel(1.0f);

        if (firstWorkflowPainter != null) {
          if (firstWorkflowPainter.isShowDiff()) {
            firstWorkflowPainter.setShowDiff(false);
            firstWorkflowPainter.repaint();
          }
          firstWorkflowPainter.setZoomLevel(1.0f);
        }
      }
    }
  }

  /**
   * Recursively open up all ModuleGroups
   *
   * @param mgp ModuleGroupPainter whose ModuleGroup to flatten
   * @param mgGUI the group GUI to ungroup afterwards, or null
   */
  public void flattenModuleGroup(ModuleGroupPainter mgp, ModuleGroupGUI mgGUI) {
    // Group GUIs are first copied into a separate list, so ungrouping during recursion does not
    // change the list being walked.
    LinkedList<ModuleGroupGUI> subGroups = new LinkedList<>();
    for (ModuleGUI moduleGUI : mgp.getModuleGUIs()) {
      if (moduleGUI instanceof ModuleGroupGUI) {
        ModuleGroupGUI modGroupGUI = (ModuleGroupGUI) moduleGUI;
        subGroups.add(modGroupGUI);
      }
    }
    // Post-order: nested groups are opened before their parent, so each ungroup lifts already
    // flattened content; the top-level call passes null, which leaves the root group in place.
    for (ModuleGroupGUI moduleGroupGUI : subGroups) {
      flattenModuleGroup(moduleGroupGUI.getModuleGroupPainter(), moduleGroupGUI);
    }

    if (mgGUI != null) {
      new UngroupModuleGroupCommand(mgGUI).execute();
    }
  }

  /**
   * runs the similarity flooding algorithm for attempting to match modules between workflows
   */
  public void runSimilarityFloodingAlgorithm() {

    // calculate initial similarity scores
    // A HashMap where the keys are a list of two modules,
    // with the first being a module from the first workflow
    // and the second being a module from the second workflow
    // and the values are the corresponding similarity scores
    HashMap<List<Module>, Double> initialSimilarityScores = computeInitialSimilarityScores();

    // store an order based on descending similarity scores
    LinkedHashMap<List<Module>, Double> sortedSimilarityScores =
        sortByValue(initialSimilarityScores);

    // store which sets of modules have already been mapped
    List<Module> firstMapped = new LinkedList<>();
    // firstMapped and secondMapped are parallel lists: entry i of each forms one matched pair.
    List<Module> secondMapped = new LinkedList<>();

    // initial mapping of modules between workflows
    // use the most similar pairings of modules
    Iterator<List<Module>> sortedPairIterator = sortedSimilarityScores.keySet().iterator();
    // Greedy one-to-one assignment: pairs are taken from the highest score down, skipping any
    // whose first or second module is already used, until either side is fully used or the pairs
    // run out; zero-score pairs can still be taken when nothing better is left.
    while (firstMapped.size() < firstGraphModuleCount
        && secondMapped.size() < secondGraphModuleCount
        && sortedPairIterator.hasNext()) {
      List<Module> mostSimilar = sortedPairIterator.next();
      Module first = mostSimilar.get(0);

      if (!firstMapped.contains(first)) {
        Module second = mostSimilar.get(1);
        if (!secondMapped.contains(second)) {
          firstMapped.add(first);
          secondMapped.add(second);
        }
      }
    }

    // compute the aggregate similarity
    int aggregateSimilarity = 0;
    // The baseline aggregate sums the raw compareModules scores of the initial pairs.
    Iterator<Module> secondMappedIterator = secondMapped.iterator();
    for (Module m : firstMapped) {
      if (secondMappedIterator.hasNext()) {
        Module next = secondMappedIterator.next();
        aggregateSimilarity += compareModules(m, next);
      }
    }

    int changeCount = 0;
    double percentImprovement = 0.0;

    // Do iterations as needed to calculate similarity scores
    Double similarityMaxScore = 1.0;
    // similarityMaxScore is 1.0 at the start of each round, so normalizing only ever scales scores
    // down.
    boolean badMapping = false;
    // Each round floods scores along graph edges, normalizes, reassigns greedily and measures how
    // far the assignment moved and how much it improved.
    do {

      // compute the new similarity scores
      Iterator<Module> moduleIterator = secondMapped.iterator();
      // Propagation uses the previous assignment's pairs; a score raised earlier in this pass is
      // what a later pair passes on, so pair order affects the outcome.
      for (Module m1 : firstMapped) {
        if (!moduleIterator.hasNext()) {
          break;
        }

        Module m2 = moduleIterator.next();

        // get the score of this current pair for propagation
        List<Module> propagationSource = new LinkedList<>();
        propagationSource.add(m1);
        propagationSource.add(m2);
        // List keys compare by content, so a freshly built two-element list finds the stored
        // entry.
        Double propagationSourceScore = sortedSimilarityScores.get(propagationSource);

        // find parents or children with similar modules as well
        Node n1 = firstModuleToNode.get(m1);
        Node n2 = secondModuleToNode.get(m2);

        // For every pair of executable parents, one from each side, the parent pair gains this
        // pair's score times the parent constant; for example a score of 0.8 with constant 0.1
        // adds 0.08 to each compatible parent pair.
        for (Node parentNode1 : (Collection<Node>) n1.getParents()) {
          if (parentNode1 instanceof ExecutableNode) {
            Module parentModule1 = ((ExecutableNode) parentNode1).getModule();

            for (Node parentNode2 : (Collection<Node>) n2.getParents()) {
              if (parentNode2 instanceof ExecutableNode) {
                Module parentModule2 = ((ExecutableNode) parentNode2).getModule();

                // A data module pairs only with a data module of the same source kind, and a
                // concrete or viewer module only with one of its own kind; other kinds pass
                // unchecked.
                if (parentModule1 instanceof DataModule) {
                  if (!(parentModule2 instanceof DataModule)) {
                    continue;
                  }

                  DataModule dm1 = (DataModule) parentModule1;
                  DataModule dm2 = (DataModule) parentModule2;

                  if ((dm1.isSource() && !dm2.isSource())
                      || (!dm1.isSource() && dm2.isSource())) {
                    continue;
                  }
                } else if ((parentModule1 instanceof ConcreteModule
                        && !(parentModule2 instanceof ConcreteModule))
                    || (parentModule1 instanceof ViewerModule
                        && !(parentModule2 instanceof ViewerModule))) {
                  continue;
                }

                List<Module> mappedPair = new LinkedList<>();
                mappedPair.add(parentModule1);
                mappedPair.add(parentModule2);
                // The lookup relies on every cross pair having an entry, which
                // computeInitialSimilarityScores creates for all modules in both module lists.
                Double updatedScore =
                    sortedSimilarityScores.get(mappedPair)
                        + propagationSourceScore * getParentPropagationConstant();
                sortedSimilarityScores.put(mappedPair, updatedScore);
                if (updatedScore > similarityMaxScore) {
                  similarityMaxScore = updatedScore;
                }
              }
            }
          }
        }

        // Children are flooded the same way, using the child constant.
        for (Node childNode1 : (Collection<Node>) n1.getChildren()) {
          if (childNode1 instanceof ExecutableNode) {
            Module childModule1 = ((ExecutableNode) childNode1).getModule();

            for (Node childNode2 : (Collection<Node>) n2.getChildren()) {
              if (childNode2 instanceof ExecutableNode) {
                Module childModule2 = ((ExecutableNode) childNode2).getModule();

                if (childModule1 instanceof DataModule) {
                  if (!(childModule2 instanceof DataModule)) {
                    continue;
                  }

                  DataModule dm1 = (DataModule) childModule1;
                  DataModule dm2 = (DataModule) childModule2;

                  if ((dm1.isSource() && !dm2.isSource())
                      || (!dm1.isSource() && dm2.isSource())) {
                    continue;
                  }
                } else if ((childModule1 instanceof ConcreteModule
                        && !(childModule2 instanceof ConcreteModule))
                    || (childModule1 instanceof ViewerModule
                        && !(childModule2 instanceof ViewerModule))) {
                  continue;
                }

                List<Module> mappedPair = new LinkedList<>();
                mappedPair.add(childModule1);
                mappedPair.add(childModule2);

                Double updatedScore =
                    sortedSimilarityScores.get(mappedPair)
                        + propagationSourceScore * getChildPropagationConstant();
                sortedSimilarityScores.put(mappedPair, updatedScore);
                if (updatedScore > similarityMaxScore) {
                  similarityMaxScore = updatedScore;
                }
              }
            }
          }
        }
      }

      // Normalize
      for (List<Module> modulePair : sortedSimilarityScores.keySet()) {
        // Putting a new value under an existing key leaves a LinkedHashMap's structure unchanged,
        // so updating while iterating its key set is allowed; for example with a maximum of 1.25 a
        // score of 1.0 becomes 0.8.
        Double value = sortedSimilarityScores.get(modulePair);
        sortedSimilarityScores.put(modulePair, value / similarityMaxScore);
      }
      similarityMaxScore = 1.0;

      // reorder the scores based on descending scores
      sortedSimilarityScores = sortByValue(sortedSimilarityScores);

      // Update the mappings
      LinkedList<Module> firstMappedOld = (LinkedList<Module>) ((LinkedList) firstMapped).clone();
      // These copies of the previous assignment are kept to count how many pairs move in this
      // round.
      LinkedList<Module> secondMappedOld = (LinkedList<Module>) ((LinkedList) secondMapped).clone();

      // The new assignment repeats the greedy pass over the re-sorted scores.
      firstMapped = new LinkedList<>();
      secondMapped = new LinkedList<>();

      sortedPairIterator = sortedSimilarityScores.keySet().iterator();
      while (firstMapped.size() < firstGraphModuleCount
          && secondMapped.size() < secondGraphModuleCount
          && sortedPairIterator.hasNext()) {

        List<Module> mostSimilar = sortedPairIterator.next();
        Module first = mostSimilar.get(0);

        if (!firstMapped.contains(first)) {
          Module second = mostSimilar.get(1);
          if (!secondMapped.contains(second)) {
            firstMapped.add(first);
            secondMapped.add(second);
          }
        }
      }

      // Compare the mappings, compute the new aggregate similarity,
      // and compute the % improvement
      Iterator<Module> secondMappedOldIterator = secondMappedOld.iterator();
      changeCount = 0;
      int newAggregateSimilarity = 0;
      badMapping = false;
      for (Module m : firstMappedOld) {
        if (secondMappedOldIterator.hasNext()) {
          Module next = secondMappedOldIterator.next();
          int moduleIndex = firstMapped.indexOf(m);
          // A pair counts as changed when its first module is no longer matched or now sits beside
          // a different module, compared by reference.
          if (moduleIndex == -1 || !(secondMapped.get(moduleIndex) == next)) {
            changeCount++;
          }
          // A zero compareModules score means one of the previous pairs had nothing in common or
          // mixed kinds of module, and that ends the loop.
          int similarity = compareModules(m, next);
          if (similarity == 0) {
            badMapping = true;
          }
        }
      }

      // The aggregate is taken over the new pairs using raw compareModules scores, not the
      // normalized ones, so propagated score never enters it.
      Iterator<Module> secondMappedNewIterator = secondMapped.iterator();
      for (Module m : firstMapped) {
        if (secondMappedNewIterator.hasNext()) {
          newAggregateSimilarity += compareModules(m, secondMappedNewIterator.next());
        }
      }

      // With a zero baseline the improvement is forced to 1.0 so the loop can go on. Example: 200
      // rising to 230 gives 0.15, above the default 0.05, so another round runs; 230 to 235 gives
      // about 0.022 and the loop stops.
      if (aggregateSimilarity == 0) {
        percentImprovement = 1.0;
      } else {
        percentImprovement = (double) (newAggregateSimilarity - aggregateSimilarity) / aggregateSimilarity;
      }
      // The new aggregate is the next round's baseline; the loop repeats only while more than
      // minChanges pairs moved, the gain exceeds minImprovement and no zero-score old pair was
      // seen.
      aggregateSimilarity = newAggregateSimilarity;

    } while (changeCount > getMinChanges() && percentImprovement > getMinImprovement() && badMapping == false);

    // store the final mappings
    getFirstModuleToMapping().clear();
    getSecondModuleToMapping().clear();
    // One Mapping per final pair goes into both tables, so distance and differences written
    // through either side are seen from the other.
    for (int i = 0; i < firstMapped.size(); i++) {
      Module first = firstMapped.get(i);
      Module second = secondMapped.get(i);

      Mapping mapping = new Mapping(first, second);

      getFirstModuleToMapping().put(first, mapping);
      getSecondModuleToMapping().put(second, mapping);
    }
  }

  /**
   * Returns the entries of the map ordered by descending value.
   */
  static LinkedHashMap sortByValue(HashMap map) {
    // Sorts the entries by value with the comparator's arguments swapped, giving descending order;
    // Collections.sort is stable, so equal scores keep their previous order.
    List list = new LinkedList<>(map.entrySet());

    Collections.sort(
        list,
        new Comparator() {
          @Override
          @SuppressWarnings("unchecked")
          public int compare(Object o1, Object o2) {
            return ((Comparable) ((Map.Entry) (o2)).getValue()).compareTo(((Map.Entry) (o1)).getValue());
          }
        });

    // A LinkedHashMap keeps insertion order, so iterating the result walks pairs from best to
    // worst.
    LinkedHashMap result = new LinkedHashMap<>();
    for (Iterator it = list.iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      result.put(entry.getKey(), entry.getValue());
    }

    return result;
  }

  /**
   * Scores every first-side module against every second-side module with compareModules and
   * divides each score by the highest one, so values fall between 0 and 1; for example raw scores
   * 130, 65 and 0 become 1.0, 0.5 and 0.0.
   */
  public HashMap<List<Module>, Double> computeInitialSimilarityScores() {
    // compute initial similarity scores
    HashMap<List<Module>, Double> initialSimilarityScores = new HashMap<>();

    // Get the maximum Score
    Double initialSimilarityMaxScore = 0.0;

    for (Module firstModule : firstGraphModules) {
      for (Module secondModule : secondGraphModules) {
        // Key is a two-element list: first-side module, then second-side module.
        List<Module> key = new LinkedList<>();
        key.add(firstModule);
        key.add(secondModule);
        Double value = (double) compareModules(firstModule, secondModule);
        initialSimilarityScores.put(key, value);

        if (value > initialSimilarityMaxScore) {
          initialSimilarityMaxScore = value;
        }
      }
    }

    // Normalize the scores
    for (List<Module> modulePair : initialSimilarityScores.keySet()) {
      Double value = initialSimilarityScores.get(modulePair);
      initialSimilarityScores.put(modulePair, value / initialSimilarityMaxScore);
    }

    return initialSimilarityScores;
  }

  /**
   * Raw similarity as a weighted sum of string matches on name, each author pair, each tag pair
   * and package, each counted only when its flag is on. Incompatible kinds score 0: data only with
   * data of the same source kind, concrete only with concrete and Smartline only with Smartline,
   * viewer only with viewer.
   */
  public int compareModules(Module firstModule, Module secondModule) {

    // Do not match different types of modules
    if (firstModule instanceof DataModule) {
      if (!(secondModule instanceof DataModule)) {
        return 0;
      }
      if ((((DataModule) firstModule).isSource()
              && !((DataModule) secondModule).isSource())
          || (!((DataModule) firstModule).isSource()
              && ((DataModule) secondModule).isSource())) {
        return 0;
      }
    } else if (firstModule instanceof ConcreteModule) {
      if (!(secondModule instanceof ConcreteModule)) {
        return 0;
      }
      if ((firstModule instanceof SmartlineModule && !(secondModule instanceof SmartlineModule))
          || (!(firstModule instanceof SmartlineModule) && secondModule instanceof SmartlineModule)) {
        return 0;
      }
    } else if (firstModule instanceof ViewerModule) {
      if (!(secondModule instanceof ViewerModule)) {
        return 0;
      }
    }

    String firstName = firstModule.getName();
    String secondName = secondModule.getName();

    List<Author> firstAuthors = firstModule.getModuleAuthors();
    List<String> firstAuthorNames = new LinkedList<>();
    for (Author a : firstAuthors) {
      firstAuthorNames.add(a.getFullName());
    }

    List<Author> secondAuthors = secondModule.getModuleAuthors();
    List<String> secondAuthorNames = new LinkedList<>();
    for (Author a : secondAuthors) {
      secondAuthorNames.add(a.getFullName());
    }

    List<String> firstTags = firstModule.getTags();
    List<String> secondTags = secondModule.getTags();

    String firstPackageName = firstModule.getPackageName();
    String secondPackageName = secondModule.getPackageName();

    int nameScore = 0;
    if (isNameSelected()) {
      nameScore = stringComparison(firstName, secondName);
    }

    int authorNamesScore = 0;
    if (isAuthorNamesSelected()) {
      // Every author of one module is compared with every author of the other, so two shared
      // authors contribute 4 before weighting.
      for (String one : firstAuthorNames) {
        for (String two : secondAuthorNames) {
          authorNamesScore += stringComparison(one, two);
        }
      }
    }

    int tagsScore = 0;
    if (isTagsSelected()) {
      for (String one : firstTags) {
        for (String two : secondTags) {
          tagsScore += stringComparison(one, two);
        }
      }
    }

    int packageNameScore = 0;
    if (isPackageNameSelected()) {
      packageNameScore = stringComparison(firstPackageName, secondPackageName);
    }

    // Example with default weights: equal names give 2 times 50, equal packages 2 times 5, and one
    // equal tag pair with no other tag matches 2 times 10; with no authors the score is 130.
    int similarityScore =
        (getNameWeight() * nameScore
            + getAuthorNamesWeight() * authorNamesScore
            + getTagsWeight() * tagsScore
            + getPackageNameWeight() * packageNameScore);

    return similarityScore;
  }

  /**
   * Opens the help address that Constants gives for this dialog in the system browser.
   */
  private void helpButtonAction() {
    NativeCalls.openBrowser(Constants.getHelpURL(this));
  }

  /**
   * Compares two strings
   *
   * @param one the first string
   * @param two the second string
   * @return an integer value for the similarity between two strings
   */
  public int stringComparison(String one, String two) {
    // Scores 2 for equal strings and 1 when either contains the other; for example "Align" against
    // "AlignWarp" scores 1.
    if (one.equals(two)) return 2;
    if (one.indexOf(two) != -1) return 1;
    if (two.indexOf(one) != -1) return 1;
    return 0;
  }

  /**
   * Values closer than 1e-10 to the current one count as unchanged, so only a real change raises
   * coefficientsChanged; the current value must already be set.
   */
  public void setParentPropagationConstant(Double parentPropagationConstant) {
    if (Math.abs(this.parentPropagationConstant.doubleValue() - parentPropagationConstant.doubleValue())>1e-10) {
      this.parentPropagationConstant = parentPropagationConstant;
      this.setCoefficientsChanged(true);
    }
  }

  public void setChildPropagationConstant(Double childPropagationConstant) {
    if (Math.abs(this.childPropagationConstant.doubleValue() - childPropagationConstant.doubleValue())>1e-10) {
      this.childPropagationConstant = childPropagationConstant;
      this.setCoefficientsChanged(true);
    }
  }

  /**
   * Integer and boolean setters likewise raise coefficientsChanged only on an actual change, so
   * reapplying the same settings does not force a recompute.
   */
  public void setNameWeight(int nameWeight) {
    if (this.nameWeight != nameWeight) {
      this.nameWeight = nameWeight;
      this.setCoefficientsChanged(true);
    }
  }

  public void setAuthorNamesWeight(int authorNamesWeight) {
    if (this.authorNamesWeight != authorNamesWeight) {
      this.authorNamesWeight = authorNamesWeight;
      this.setCoefficientsChanged(true);
    }
  }

  public void setTagsWeight(int tagsWeight) {
    if (this.tagsWeight != tagsWeight) {
      this.tagsWeight = tagsWeight;
      this.setCoefficientsChanged(true);
    }
  }

  public void setPackageNameWeight(int packageNameWeight) {
    if (this.packageNameWeight != packageNameWeight) {
      this.packageNameWeight = packageNameWeight;
      this.setCoefficientsChanged(true);
    }
  }

  public void setMinChanges(int minChanges) {
    if (this.minChanges != minChanges) {
      this.minChanges = minChanges;
      this.setCoefficientsChanged(true);
    }
  }

  public void setMinImprovement(Double minImprovement) {
    if (Math.abs(this.minImprovement.doubleValue() - minImprovement.doubleValue())>1e-10) {
      this.minImprovement = minImprovement;
      this.setCoefficientsChanged(true);
    }
  }

  /**
   * Returns the live table, which runSimilarityFloodingAlgorithm clears and refills.
   */
  public HashMap<Module, Mapping> getFirstModuleToMapping() {
    return firstModuleToMapping;
  }

  public HashMap<Module, Mapping> getSecondModuleToMapping() {
    return secondModuleToMapping;
  }

  /**
   * Color setters raise visualizationOptionsChanged only on a real change and, unlike
   * setOperationColor, leave the legend rings untouched; the current color must already be set.
   */
  public void setunchangedColor(Color unchangedColor) {
    if (!this.unchangedColor.equals(unchangedColor)) {
      this.unchangedColor = unchangedColor;
      this.setVisualizationOptionsChanged(true);
    }
  }

  public void setModifiedColor(Color modifiedColor) {
    if (!this.modifiedColor.equals(modifiedColor)) {
      this.modifiedColor = modifiedColor;
      this.setVisualizationOptionsChanged(true);
    }
  }

  public void setAddedColor(Color addedColor) {
    if (!this.addedColor.equals(addedColor)) {
      this.addedColor = addedColor;
      this.setVisualizationOptionsChanged(true);
    }
  }

  public void setRemovedColor(Color removedColor) {
    if (!this.removedColor.equals(removedColor)) {
      this.removedColor = removedColor;
      this.setVisualizationOptionsChanged(true);
    }
  }

  public void setModuleEditDistanceThreshold(int moduleEditDistanceThreshold) {
    if (this.moduleEditDistanceThreshold != moduleEditDistanceThreshold) {
      this.moduleEditDistanceThreshold = moduleEditDistanceThreshold;
      this.setCoefficientsChanged(true);
    }
  }

  public void setParameterEditDistanceThreshold(int parameterEditDistanceThreshold) {
    if (this.parameterEditDistanceThreshold != parameterEditDistanceThreshold) {
      this.parameterEditDistanceThreshold = parameterEditDistanceThreshold;
      this.setCoefficientsChanged(true);
    }
  }

  public Double getParentPropagationConstant() {
    return parentPropagationConstant;
  }

  public Double getChildPropagationConstant() {
    return childPropagationConstant;
  }

  public int getNameWeight() {
    return nameWeight;
  }

  public int getAuthorNamesWeight() {
    return authorNamesWeight;
  }

  public int getTagsWeight() {
    return tagsWeight;
  }

  public int getPackageNameWeight() {
    return packageNameWeight;
  }

  public int getMinChanges() {
    return minChanges;
  }

  public Double getMinImprovement() {
    return minImprovement;
  }

  public int getModuleEditDistanceThreshold() {
    return moduleEditDistanceThreshold;
  }

  public int getParameterEditDistanceThreshold() {
    return parameterEditDistanceThreshold;
  }

  public Color getUnchangedColor() {
    return unchangedColor;
  }

  public Color getModifiedColor() {
    return modifiedColor;
  }

  public Color getAddedColor() {
    return addedColor;
  }

  public Color getRemovedColor() {
    return removedColor;
  }

  public boolean isNameSelected() {
    return nameSelected;
  }

  public void setNameSelected(boolean nameSelected) {
    if (this.nameSelected != nameSelected) {
      this.nameSelected = nameSelected;
      this.setCoefficientsChanged(true);
    }
  }

  public boolean isAuthorNamesSelected() {
    return authorNamesSelected;
  }

  public void setAuthorNamesSelected(boolean authorNamesSelected) {
    if (this.authorNamesSelected != authorNamesSelected) {
      this.authorNamesSelected = authorNamesSelected;
      this.setCoefficientsChanged(true);
    }
  }

  public boolean isTagsSelected() {
    return tagsSelected;
  }

  public void setTagsSelected(boolean tagsSelected) {
    if (this.tagsSelected != tagsSelected) {
      this.tagsSelected = tagsSelected;
      this.setCoefficientsChanged(true);
    }
  }

  public boolean isPackageNameSelected() {
    return packageNameSelected;
  }

  public void setPackageNameSelected(boolean packageNameSelected) {
    if (this.packageNameSelected != packageNameSelected) {
      this.packageNameSelected = packageNameSelected;
      this.setCoefficientsChanged(true);
    }
  }

  public boolean isCoefficientsChanged() {
    return coefficientsChanged;
  }

  public void setCoefficientsChanged(boolean coefficientsChanged) {
    this.coefficientsChanged = coefficientsChanged;
  }

  public boolean isVisualizationOptionsChanged() {
    return visualizationOptionsChanged;
  }

  public void setVisualizationOptionsChanged(boolean visualizationOptionsChanged) {
    this.visualizationOptionsChanged = visualizationOptionsChanged;
  }

  public boolean isNewWorkflowLoaded() {
    return newWorkflowLoaded;
  }

  public void setNewWorkflowLoaded(boolean newWorkflowLoaded) {
    this.newWorkflowLoaded = newWorkflowLoaded;
  }

  @Override
  public void focusGained(FocusEvent e) {}

  @Override
  public void focusLost(FocusEvent e) {}

  /**
   * Clicking the dialog's background takes focus back so keyPressed receives keys again.
   */
  @Override
  public void mouseClicked(MouseEvent e) {
    this.requestFocusInWindow();
  }

  @Override
  public void mousePressed(MouseEvent e) {}

  @Override
  public void mouseReleased(MouseEvent e) {}

  @Override
  public void mouseEntered(MouseEvent e) {}

  @Override
  public void mouseExited(MouseEvent e) {}

  public ModuleGroupPainter getFirstWorkflowPainter() {
    return firstWorkflowPainter;
  }

  public ModuleGroupPainter getSecondWorkflowPainter() {
    return secondWorkflowPainter;
  }

  /**
   * Diff status of a module; INVALID comes only from the two-argument EditOperation constructor
   * when both modules are null.
   */
  public enum Operation {
    UNCHANGED,
    MODIFIED,
    ADDED,
    REMOVED,
    INVALID;
  }

  /**
   * Kind of change recorded in a Difference by moduleEditDistance and parameterEditDistance.
   */
  public enum Type {
    ICON,
    MODULE_NAME,
    PACKAGE,
    PARAM_COUNT,
    PARAM_REMOVED,
    PARAM_ADDED,
    PARAM_CARDINALITY,
    PARAM_NAME,
    PARAM_TYPE,
    PARAM_VALUE,
    PARAM_VALUE_COUNT,
    PARAM_ENABLED,
    PARAM_DISABLED,
    CREATION_DATE,
    EXEC_LOCATION,
    EXEC_VERSION,
    DATATYPE,
    DATA_VALUES,
    DATA_VALUE_COUNT;
  }

  /**
   * One recorded change; source and dest are mostly strings, null for a side lacking the item, and
   * a list of value names for DATA_VALUE_COUNT.
   */
  public class Difference {

    private Type type;
    private Object source, dest;

    public Difference(Type type, Object source, Object dest) {
      this.type = type;
      this.source = source;
      this.dest = dest;
    }

    public Type getType() {
      return type;
    }

    public Object getSource() {
      return source;
    }

    public Object getDest() {
      return dest;
    }
  }

  /**
   * One entry of the edit script, tying a first-side module, a second-side module or both to an
   * operation.
   */
  public class EditOperation {

    private Operation operation;
    private Module sourceModule;
    private Module destinationModule;

    /**
     * Takes the operation as given; mappingToEditScript uses this form for matched pairs, whose
     * operation comes from the edit distance.
     */
    public EditOperation(Module source, Module dest, Operation op) {
      this.sourceModule = source;
      this.destinationModule = dest;
      this.operation = op;
    }

    /**
     * Infers the operation: only a destination means ADDED, only a source REMOVED, neither
     * INVALID, and both UNCHANGED or MODIFIED by isSameAs.
     */
    public EditOperation(Module source, Module dest) {

      if (source == null) {
        if (dest == null) {
          operation = Operation.INVALID;
        } else {
          operation = Operation.ADDED;
        }
      } else if (dest == null) {
        if (source == null) {
          operation = Operation.INVALID;
        } else {
          operation = Operation.REMOVED;
        }
      } else {
        if (source.isSameAs(dest)) {
          operation = Operation.UNCHANGED;
        } else {
          operation = Operation.MODIFIED;
        }
      }

      this.sourceModule = source;
      this.destinationModule = dest;
    }

    public Operation getOperation() {
      return operation;
    }

    public Module getSourceModule() {
      return sourceModule;
    }

    public Module getDestinationModule() {
      return destinationModule;
    }
  }

  /**
   * A matched pair with its edit distance and differences; both start empty and are filled by
   * mappingToEditScript through moduleEditDistance.
   */
  public class Mapping {

    private int editDistance;
    private List<Difference> listOfDifferences;
    private Module source, dest;

    public Mapping(Module source, Module dest) {
      this.source = source;
      this.dest = dest;

      listOfDifferences = new LinkedList<>();
      editDistance = 0;
    }

    public int getEditDistance() {
      return editDistance;
    }

    public void setEditDistance(int editDistance) {
      this.editDistance = editDistance;
    }

    public List<Difference> getListOfDifferences() {
      return listOfDifferences;
    }

    public void setListOfDifferences(List<Difference> listOfDifferences) {
      this.listOfDifferences = listOfDifferences;
    }

    public Module getSource() {
      return source;
    }

    public void setSource(Module source) {
      this.source = source;
    }

    public Module getDest() {
      return dest;
    }

    public void setDest(Module dest) {
      this.dest = dest;
    }
  }

  /**
   * Holds the two module GUIs at the ends of an edge.
   */
  public class Edge {
    public ModuleGUI vertexOne, vertexTwo;

    public Edge(ModuleGUI one, ModuleGUI two) {
      this.vertexOne = one;
      this.vertexTwo = two;
    }
  }

  // Static swing constants
  private static final int CENTER_TO_CENTER = 0;
  /**
   * A zero offset keeps the legend title centered; the margins below are pixel gaps in the
   * legend's SpringLayout.
   */
  private static final int CENTER_OFFSET = 0;
  private static final int MARKER_LEFT_MARGIN = 2;
  private static final int TEXT_LEFT_MARGIN = 10;
  private static final int MARKER_TOP_MARGIN = 2;
  private static final int LEGEND_PANEL_WIDTH = 90;
  private static final int LEGEND_PANEL_HEIGHT = 100;
  private static final int PAD_TOP = 10;

  // Static swing strings
  private static final String LEGEND_LABEL_STRING = "LEGEND";
  /**
   * Letter drawn in each operation's color as the legend marker.
   */
  private static final String MARKER_LABEL_STRING = "O";
  private static final String UNCHANGED_TEXT = "Unchanged";
  private static final String MODIFIED_TEXT = "Modified";
  private static final String ADDED_TEXT = "Added";
  private static final String REMOVED_TEXT = "Removed";

  // Static swing misc.
  private static final int BALLOON_ARC_WIDTH = 3;
  /**
   * Corner arc height of the rounded balloon, paired with the arc width above.
   */
  private static final int BALLOON_ARC_HEIGHT = 3;
  private static final Color BALLOON_COLOR_OUTLINE = Color.red;
  private static final int NEW_BALLOON_WIDTH = 15;
  private static final int NEW_BALLOON_HEIGHT = 15;
  /**
   * Both derivation values are passed to deriveFont as styles, toggling bold.
   */
  private static final int TITLE_LABEL_FONT_DERIVATION_STYLE = 1;
  private static final int MARKER_LABEL_FONT_SIZE_DERIVATION_STYLE = 1;
}
