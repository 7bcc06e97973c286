/*
 * Shows a breadcrumb bar of nested module groups, one image button per level from the root down to
 * the current group. setCurrentModuleGroupPainter walks from a painter up through its parents and
 * stores the chain root-first in crumbLevels. updateCrumbBar builds buttons for the levels between
 * crumbWindowStart and crumbWindowEnd, then adds or removes the left and right scroll buttons and
 * the dropdown list button through SpringLayout constraints. resizeButtons runs after level
 * changes, scroll clicks and resizes; when the crumbs overflow, it shrinks them to fit the panel
 * or moves the window. Clicking a crumb or a list entry hands that level back to the WorkflowGUI.
 */
package ui.gui.workflow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.FontManager;
import ui.gui.module.ModuleGroupPainter;

/**
 * Listens to its own resize events so the crumbs are fitted again whenever the toolbar width
 * changes.
 */
public class WorkflowToolbar extends JPanel implements ComponentListener {

	static final long serialVersionUID = 1L;

	/**
	 * Height in pixels of every crumb image, and the vertical period of the gradient paints.
	 */
	static int crumbButtonHeight = 16;
	
	static Font crumbFont = FontManager.getInstance().getFont("Helvetica",Font.BOLD,12);

	/**
	 * Static, so every toolbar shares these paints; each constructor call replaces them with equal
	 * values.
	 */
	static Paint crumbButtonPaint_inactive_even;
	static Paint crumbButtonPaint_inactive_odd;
	static Paint crumbButtonPaint_hover;
	static Paint crumbButtonPaint_active;
	
	/**
	 * Static and reassigned by initComponents, so the most recently built toolbar's buttons and
	 * menu are the ones held here.
	 */
	static JButton rightScrollButton;
	static JButton leftScrollButton;
	static JPopupMenu crumbListMenu;
	static JButton crumbListButton;
	
	/**
	 * Inclusive indices into crumbLevels of the levels currently shown as buttons; start 0 means
	 * the root is visible.
	 */
	private int crumbWindowStart;
	private int crumbWindowEnd;
	
	private JPanel  	 crumbPanel;
	private SpringLayout springLayout;
	private WorkflowGUI  workflow;
	private JLabel 		barLabel;
	private JSeparator 	addSeparator;
	
	/**
	 * The buttons currently in crumbPanel, kept so clearCrumbsSelected removes exactly those and
	 * nothing else.
	 */
	private List<JButton> crumbButtons;
	/**
	 * The chain of groups, root first and the current (deepest) group last.
	 */
	private List<ModuleGroupPainter> crumbLevels;
	
	private int horizontalGap = 0;
	
	/**
	 * Record whether the matching scroll button is currently added, so resizeButtons does not add
	 * it twice or remove it needlessly.
	 */
	private boolean leftScrollable;
	private boolean rightScrollable;
	/**
	 * crumbPanel width at the end of the last resizeButtons call; a larger current width is read
	 * as the toolbar having grown.
	 */
	private int previousToolbarWidth;
	
	/**
	 * Smallest width a crumb is shrunk to before the window has to scroll.
	 */
	private int minCrumbWidth = 100;
	private int padding_x = 10;
	
	private static int scrollButtonSize = 18;
	
	/**
	 * Crumbs pinned at minCrumbWidth during proportional shrinking, which are left out of later
	 * rescaling passes.
	 */
	private HashSet<ModuleGroupPainter> fixedCrumbs;
	
	/**
	 * Width of the arrow tip added to the right of each crumb image, and depth of the notch cut
	 * into the left of every crumb but the first.
	 */
	private int arrowSize = 6;
	
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	
	/**
	 * Builds the paints, then the components, the layout and the listeners in that order, because
	 * the layout and listeners use the components made first.
	 */
	public WorkflowToolbar(WorkflowGUI _workflow) {
		workflow = _workflow;
		// The cyclic gradients repeat every crumbButtonHeight pixels; odd and even swap their end
		// colours so neighbouring crumbs alternate in shade.
		crumbButtonPaint_inactive_odd = new GradientPaint(0,0,new Color(0.8f,0.8f,0.8f,0.6f),0,crumbButtonHeight,new Color(0.5f,0.5f,0.5f,0.6f),true);
		crumbButtonPaint_inactive_even = new GradientPaint(0,0,new Color(0.5f,0.5f,0.5f,0.6f),0,crumbButtonHeight,new Color(0.8f,0.8f,0.8f,0.6f),true);
		crumbButtonPaint_hover = new GradientPaint(0,0,new Color(0.4f,0.4f,0.6f,0.6f),0,crumbButtonHeight,new Color(0.4f,0.4f,0.8f,0.6f),true);
		crumbButtonPaint_active = new GradientPaint(0,0,new Color(0.25f,0.25f,0.5f,0.6f),0,crumbButtonHeight,new Color(0.4f,0.4f,0.8f,0.6f),true);
		
		initComponents();
		initLayout();
		initListeners();
		
	}
	
	private void initComponents() {
		crumbPanel = new JPanel();
		crumbLevels = new ArrayList<ModuleGroupPainter>();
		crumbButtons = new LinkedList<JButton>();
		fixedCrumbs = new HashSet<ModuleGroupPainter>();
		
		barLabel = new JLabel("Module Groupings:");
		barLabel.setFont(FontManager.getInstance().getFont("Helvetica",Font.BOLD,12));
		// Only on OS X does the label get an empty border, which insets it 5 px from the top, 10
		// px on the left and 5 px on the right.
		if (Constants.isOSX) 	{ barLabel.setBorder(BorderFactory.createEmptyBorder(5,10,0,5)); }

		addSeparator = new JSeparator(SwingConstants.VERTICAL);
		// All four sizes are set so that no layout can stretch or shrink the separator from 10 by
		// 15.
		Dimension dim = new Dimension(10,15);
		addSeparator.setPreferredSize(dim);
		addSeparator.setSize(dim);
		addSeparator.setMaximumSize(dim);
		addSeparator.setMinimumSize(dim);
		
		// The three control buttons are squares of scrollButtonSize, each drawn by a ButtonIcon of
		// its type.
		rightScrollButton = ComponentFactory.button("");
		rightScrollButton.setPreferredSize(new Dimension(scrollButtonSize,scrollButtonSize));
		rightScrollButton.setIcon(new ButtonIcon(ButtonIcon.RIGHT));
		
		leftScrollButton = ComponentFactory.button("");
		leftScrollButton.setPreferredSize(new Dimension(scrollButtonSize,scrollButtonSize));
		leftScrollButton.setIcon(new ButtonIcon(ButtonIcon.LEFT));
		
		crumbListButton = ComponentFactory.button("");
		crumbListButton.setPreferredSize(new Dimension(scrollButtonSize,scrollButtonSize));
		crumbListButton.setIcon(new ButtonIcon(ButtonIcon.DROPDOWN));
		crumbListMenu = new JPopupMenu();
		
		// The window end keeps its default of 0 until setCurrentModuleGroupPainter sets it to the
		// last level.
		crumbWindowStart = 0;
		leftScrollable = false;
		rightScrollable = false;
		
		crumbListMenu = new JPopupMenu();
		
	}
	
	/**
	 * Pins the label 5 px from the left and 4 px from the top, and places crumbPanel 10 px right
	 * of the label with its east edge on the toolbar's. The final updateCrumbBar, with no levels
	 * yet, adds no crumbs and removes all three control buttons.
	 */
	private void initLayout() {
		springLayout = new SpringLayout();
		setLayout(springLayout);
		
		// With a gap of 0, consecutive crumb images sit edge to edge, so each arrow tip runs into
		// the next crumb's notch.
		crumbPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		((FlowLayout)crumbPanel.getLayout()).setHgap(horizontalGap);
		
		add(barLabel);
		springLayout.putConstraint(west,  barLabel, 5, west,this);
		springLayout.putConstraint(north, barLabel, 4, north, this);
		
		add(crumbPanel);
		springLayout.putConstraint(west,  crumbPanel, 10,east, barLabel);
		// Ties crumbPanel's east edge to the toolbar's own east spring, so the panel stretches
		// with the toolbar until a scroll button takes that edge.
		springLayout.getConstraints(crumbPanel).setConstraint(east,  springLayout.getConstraint(east, this));
		springLayout.putConstraint(north, crumbPanel, 0,north, this);
		
		updateCrumbBar();
	}

	
	private void initListeners() {
		
		addComponentListener(this);
		
		// Slides the window one level deeper: the end grows until it reaches the last level, and
		// the start always advances.
		rightScrollButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (crumbWindowEnd < crumbLevels.size()-1) { crumbWindowEnd++; }
				else { crumbWindowEnd = crumbLevels.size()-1; }
				crumbWindowStart++; 
				
				// Raises the remembered width so the growth check at the top of resizeButtons does
				// not take this scroll for a widening and step the window straight back.
				previousToolbarWidth += 2*scrollButtonSize;
				updateCrumbBar();
				// false means an overflow adds the right scroll button rather than pushing the
				// window start forward.
				resizeButtons(false);
			}
		});
		
		// Slides the window one level toward the root; the start stops at 0 while the end always
		// drops by one.
		leftScrollButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (crumbWindowStart > 0) 	{ crumbWindowStart--; }
				else 						{ crumbWindowStart = 0; }
				previousToolbarWidth += 2*scrollButtonSize;
				crumbWindowEnd--;
				updateCrumbBar();
				resizeButtons(false);
			}
		});
		
		// Rebuilds the menu on every click from all levels, not just the visible window, and opens
		// it just below the clicked button.
		crumbListButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				crumbListMenu.removeAll();
				for (ModuleGroupPainter crumb : crumbLevels) { crumbListMenu.add(new SelectCrumbAction(crumb)); }
				Component c = (Component)e.getSource();
				crumbListMenu.show(c,-1,c.getHeight());
			}
		});
	}

	
	/**
	 * Only the crumb buttons are removed; callers validate and repaint afterwards.
	 */
	public void clearCrumbsSelected() {
		for (JButton crumb : crumbButtons) { crumbPanel.remove(crumb); }
		crumbButtons.clear();
	}
	
	/**
	 * Measures the text in crumbFont with the render context of the given graphics, truncating
	 * both sizes to whole pixels; on OS X the height is the bounds height plus one.
	 */
	private Dimension determineCrumbSize(Graphics2D g2d, String name) {
		Rectangle string_bounds = crumbFont.getStringBounds(name, g2d.getFontRenderContext()).getBounds();
		int string_width = (int)string_bounds.getWidth();
		int string_height = (int)string_bounds.getHeight()+1;
		
		// The bounds height is inaccurate off OS X, so average it with the font size there
		if (!Constants.isOSX) { string_height = (crumbFont.getSize() + (int)string_bounds.getHeight()) / 2; }
		return new Dimension(string_width,string_height);
	}
	
	/**
	 * Paints two images of the same crumb, normal and selected, and wraps them in a button. The
	 * body width is the text width plus padding_x on each side, capped at maxWidth, and the image
	 * is arrowSize wider. For example, text 60 px wide gives a body of 80 and an image of 86; with
	 * maxWidth 70, the body becomes 70 and the text is cut off at the image edge.
	 */
	private JButton createCrumbButton(String name, int maxWidth, boolean first, boolean even) {
		int width = 0;
		int height = crumbButtonHeight;
		// This scratch image only supplies a font render context for measuring.
		BufferedImage perfectly_normal_beast = new BufferedImage(240,20, BufferedImage.TYPE_4BYTE_ABGR); // just for getting font metrics
	    Graphics2D g2d = perfectly_normal_beast.createGraphics();
	    Dimension dim = determineCrumbSize(g2d,name);
	    int string_width = (int)dim.getWidth();
	    int string_height = (int)dim.getHeight();
	    width = string_width + 2*padding_x;
	    // A maxWidth of 0 or less means no cap, which is the case when updateCrumbBar passes the
	    // width of a toolbar not yet laid out.
	    if (maxWidth > 0 && width >= maxWidth) { width = maxWidth; }
	    // Crumbs after the first start their text 5 px further right to clear the notch cut into
	    // their left edge.
	    int leftPadding = padding_x+5;
	    if (first) { leftPadding = padding_x; }
	    
	    BufferedImage background = new BufferedImage(width+arrowSize, height, BufferedImage.TYPE_4BYTE_ABGR);
	    g2d = background.createGraphics();
	    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    
	    Paint crumbButtonPaint_inactive = crumbButtonPaint_inactive_odd;
	    if (even) { crumbButtonPaint_inactive = crumbButtonPaint_inactive_even; }
	    
	    g2d.setPaint(crumbButtonPaint_inactive);
		g2d.fill(drawButtonShape(width,height,first));
		
		g2d.setStroke(new BasicStroke(1));
		Color strokeColor = Color.GRAY;
		if (even) { strokeColor = strokeColor.darker(); }
		g2d.setColor(strokeColor);
		g2d.draw(drawButtonShape(width,height,first));
		
		g2d.setPaint(Color.DARK_GRAY);
		g2d.setFont(crumbFont);
		
		// Baseline y is the text height minus half the spare height, by integer division; with
		// height 16 and text height 14 it is 14 - 1 = 13.
		g2d.drawString(name, leftPadding, string_height-((height-string_height)/2));

		// The selected image has the same shape, filled with the active paint, with a white
		// outline and nearly opaque white text.
		BufferedImage selected_background = new BufferedImage(width+arrowSize, height, BufferedImage.TYPE_4BYTE_ABGR);
	    g2d = selected_background.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
	    g2d.setPaint(crumbButtonPaint_active);
		g2d.fill(drawButtonShape(width,height,first));
		
		g2d.setStroke(new BasicStroke(1));
		g2d.setColor(Color.WHITE);
		g2d.draw(drawButtonShape(width,height,first));
		
		g2d.setPaint(new Color(1.0f,1.0f,1.0f,0.95f));
		g2d.setFont(crumbFont);
		
		g2d.drawString(name, leftPadding, string_height-((height-string_height)/2));
		
		// The button shows the selected image whenever setSelected(true) is called; with the
		// content area unfilled, only the image is drawn.
		JButton button = new JButton(new ImageIcon(background));
		button.setSelectedIcon(new ImageIcon(selected_background));
		button.setContentAreaFilled(false);
		button.setOpaque(true);
	    return button;
	}
	
	/**
	 * Traces the crumb outline clockwise from the top left, with an arrow tip whose point is at
	 * width+arrowSize, half the height down. For width 80, height 16 and arrowSize 6, the first
	 * crumb is (0,0),(80,0),(86,8),(80,16),(0,16). Other crumbs add a last point (6,8), cutting a
	 * notch that takes in the previous crumb's tip.
	 */
	private GeneralPath drawButtonShape(int width, int height, boolean first) {
		GeneralPath polygon;
		if (first) {
			float x1Points[] = {0, width, width+arrowSize, width, 0};
			float y1Points[] = {0, 0, height/2, height, height};
			polygon = new GeneralPath(GeneralPath.WIND_EVEN_ODD,x1Points.length);
			polygon.moveTo(x1Points[0],y1Points[0]);
			for (int index = 1; index<x1Points.length; index++) { polygon.lineTo(x1Points[index],y1Points[index]); };
		}
		else {
			float x1Points[] = {0, width, width+arrowSize, width, 0, arrowSize};
			float y1Points[] = {0, 0, height/2, height, height, height/2};
			polygon = new GeneralPath(GeneralPath.WIND_EVEN_ODD,x1Points.length);
			polygon.moveTo(x1Points[0],y1Points[0]);
			for (int index = 1; index<x1Points.length; index++) { polygon.lineTo(x1Points[index],y1Points[index]); };
		}
		polygon.closePath();
		return polygon;
	}
	
	
	/**
	 * Rebuilds buttons at their natural width, capped at the toolbar width, for the levels in the
	 * window, then places the control buttons to match the window's position.
	 */
	public void updateCrumbBar() {
		clearCrumbsSelected();
		int index = 0;
		for (ModuleGroupPainter crumb : crumbLevels) {
			// Levels outside the window are skipped, but the index still advances, so the first
			// flag and the colour parity below use each level's absolute position.
			if (index < crumbWindowStart || index > crumbWindowEnd) { index++;continue; }
			
			// Parity from the absolute index means a level keeps its shade as the window scrolls.
			JButton crumbButton = createCrumbButton(crumb.getModuleGroup().getName(),this.getWidth(),index==crumbWindowStart,index%2==0);
			crumbButton.setFocusable(false);
			crumbButton.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
	
			crumbButton.addActionListener(new CrumbActionListener(crumb));
			crumbButtons.add(crumbButton);
			
			crumbPanel.add(crumbButton);
			
			// Only the deepest level is drawn selected; the match is by reference.
			if (crumb == crumbLevels.get(crumbLevels.size()-1)) { crumbButton.setSelected(true); }
			else 											{ crumbButton.setSelected(false); }
			index++;
		}
		
		// A left scroll button is shown only when the window starts after the root; it sits 1 px
		// right of the label, and crumbPanel moves to follow it.
		if (crumbWindowStart > 0) {
			add(leftScrollButton);
			springLayout.putConstraint(west, leftScrollButton, 1, east, barLabel);
			springLayout.putConstraint(west, crumbPanel, 1,east, leftScrollButton);
			springLayout.putConstraint(north, leftScrollButton, 4, north, this);
			leftScrollButton.setVisible(true);
			leftScrollable = true;
		}
		else {
			remove(leftScrollButton);
			springLayout.putConstraint(west,  crumbPanel,10,east,barLabel);
			leftScrollable = false;
		}
		
		// A right scroll button is shown only when the window ends before the deepest level, and
		// crumbPanel's east edge is then attached to that button's west edge.
		if (crumbWindowEnd < crumbLevels.size()-1) {
			add(rightScrollButton);
			springLayout.getConstraints(crumbPanel).setConstraint(east,  springLayout.getConstraint(west, rightScrollButton));
			springLayout.putConstraint(north, rightScrollButton, 4, north, crumbPanel);
			rightScrollButton.setVisible(true);
			rightScrollable = true;
		}
		else {
			remove(rightScrollButton);
			springLayout.getConstraints(crumbPanel).setConstraint(east,  springLayout.getConstraint(east, this));
			rightScrollable = false;
		}
		
		// The list button appears whenever either scroll button is shown: to the right of the
		// right scroll button if there is one, otherwise straight after crumbPanel.
		if (rightScrollable) {
			add(crumbListButton);
			springLayout.getConstraints(rightScrollButton).setConstraint(east,  springLayout.getConstraint(west, crumbListButton));
			springLayout.getConstraints(crumbListButton).setConstraint(east,  springLayout.getConstraint(east, this));
			springLayout.putConstraint(north, crumbListButton, 4, north, crumbPanel);
			crumbListButton.setVisible(true);
		}
		else if (leftScrollable) {
			add(crumbListButton);
			springLayout.getConstraints(crumbPanel).setConstraint(east,  springLayout.getConstraint(west, crumbListButton));
			springLayout.getConstraints(crumbListButton).setConstraint(east,  springLayout.getConstraint(east, this));
			springLayout.putConstraint(north, crumbListButton, 4, north, crumbPanel);
			crumbListButton.setVisible(true);
		}
		else {
			remove(crumbListButton);
			springLayout.getConstraints(crumbPanel).setConstraint(east,  springLayout.getConstraint(east, this));
		}
		
		// Components were added and removed after layout, so the toolbar is validated before it is
		// repainted.
		validate();
		repaint();
	}


	/**
	 * Rejects null, then rebuilds the chain and refits. For C whose parent is B whose parent is A,
	 * tempList is [C,B,A] and crumbLevels becomes [A,B,C].
	 */
	public void setCurrentModuleGroupPainter(ModuleGroupPainter currMGP) {
		if (currMGP == null) 
			throw new NullPointerException();

		LinkedList<ModuleGroupPainter> tempList = new LinkedList<ModuleGroupPainter>();
		while (currMGP != null) {
			tempList.add(currMGP); 
			currMGP=currMGP.getParentModuleGroupPainter(); 
		}

		crumbLevels.clear();
		while(tempList.size()>0) {
			crumbLevels.add(tempList.removeLast());
		}
		// difference is the new last index minus the old window end. Moving to an ancestor makes
		// it negative, and the start moves back by the same amount, never below 0: with old start
		// 3, old end 5 and a new chain of three levels, the difference is -3 and the start becomes
		// 0. Going deeper leaves the start alone and extends the end.
		int difference = (crumbLevels.size()-1)-crumbWindowEnd;
		crumbWindowEnd=crumbLevels.size()-1;
		
		if (difference < 0) { crumbWindowStart+=difference; }
		if (crumbWindowStart < 0) { crumbWindowStart = 0; }
		updateCrumbBar();
		// Pins are cleared, and true lets an overflow move the window start forward so the deepest
		// crumb stays in view.
		fixedCrumbs.clear();
		resizeButtons(true);
	}


	/**
	 * Refits on every resize without moving the window start forward.
	 */
	public void componentResized(ComponentEvent e) 			{ 
		this.resizeButtons(false);
	}

	/**
	 * Move, show and hide events need no refit.
	 */
	public void componentMoved(ComponentEvent e) 			{ return; }

	public void componentShown(ComponentEvent e) 			{ return; }

	public void componentHidden(ComponentEvent e) 			{ return; }

	/**
	 * Fits the crumbs to crumbPanel's width. It sums the natural widths of all levels; if they
	 * fit, or the panel has no width yet, the window end goes to the last level and
	 * updateCrumbBar's buttons stay. Otherwise it sizes the crumbs either by scrolling at minimum
	 * width or by proportional shrinking, then rebuilds only the sized buttons.
	 */
	public void resizeButtons(boolean drawLastCrumb) {
		// A 5 px margin is kept at the right of the panel.
		int toolbarWidth = crumbPanel.getWidth()-5;
		
		// The toolbar has grown: shift the crumb window back by one level.
		if (previousToolbarWidth < toolbarWidth && leftScrollable) {
			// When the step back reaches the root, the left scroll button goes, and crumbPanel
			// returns to 10 px from the label.
			if (crumbWindowStart == 1) { 
				remove(leftScrollButton);
				springLayout.putConstraint(west,  crumbPanel,10,east,barLabel);
				leftScrollable = false;
			}
			crumbWindowStart--;
		}
		
		int crumbLevelCount = crumbLevels.size();
		// Number of levels from the window start to the deepest level; with 6 levels and a start
		// of 2 it is 4, needing 400 px at minimum width.
		int crumbCount = (crumbLevelCount-crumbWindowStart);
		int crumbIndex;
		
		// Check to see whether the panel is overflowing the viewable area of the window..
		int occupiedWidth,totalCrumbWidth;
		// Indexed by absolute level; entries before the window start, or beyond the first crumb
		// that overflows, stay 0 and are skipped when building.
		int[] crumbSizes = new int[crumbLevelCount];
		totalCrumbWidth = 0;
		crumbIndex = 0;
		for (ModuleGroupPainter crumb : crumbLevels) {
			BufferedImage perfectly_normal_beast = new BufferedImage(240,20, BufferedImage.TYPE_4BYTE_ABGR);
		    Graphics2D g2d = perfectly_normal_beast.createGraphics();
			// Natural width is the text plus padding on both sides plus the arrow, so text 60 px
			// wide needs 86.
			int crumbWidth = (int)determineCrumbSize(g2d,crumb.getModuleGroup().getName()).getWidth()+2*padding_x+arrowSize;
			totalCrumbWidth += crumbWidth;
			crumbIndex++;
		}
		
		occupiedWidth = totalCrumbWidth;
		boolean overflow = false;
		
		// A width of 0 or less means the panel has not been laid out yet, so this is treated as
		// fitting.
		if (toolbarWidth <= 0 || occupiedWidth <= toolbarWidth) {
			crumbWindowEnd = crumbLevelCount-1;
		}
		else {		
			overflow = true;
			
			int minimumWidth = crumbCount*minCrumbWidth;
			// Do the crumbs still overflow at their minimum widths?
			if (minimumWidth > toolbarWidth) {
				// Lay out crumbs at minimum width from the window start, moving the start
				// forward and repeating while a shift is needed.
				boolean shift = false;
				// Each pass lays crumbs out at minCrumbWidth from the window start. The width is
				// read again because the branches below can add buttons and validate, which
				// narrows crumbPanel.
				do {
					shift = false;
					// The running width starts at the 5 px margin. With a width of 350 and start
					// 0, the totals are 105, 205, 305, then 405; the fourth crumb gets the
					// leftover 100 - 405 + 350 = 45.
					int cumulativeWidth = 5;
					toolbarWidth = crumbPanel.getWidth()-5;
					for (int i = crumbWindowStart; i < crumbLevelCount; i++) {
						cumulativeWidth+=minCrumbWidth;
						if (cumulativeWidth <= toolbarWidth) {
							crumbSizes[i] = minCrumbWidth;
						
						}
						else {
							crumbSizes[i] = minCrumbWidth-cumulativeWidth+toolbarWidth;
							// Is this window's final level the last crumb level? If so, remove the rightscrollbutton (if we have one),
							// and clear crumbListButton if it exists and there is no left scrollbutton
							
							if (crumbSizes[i] > 0 && i == crumbLevelCount-1) {
								remove(rightScrollButton);
								if (!leftScrollable) remove(crumbListButton);
								springLayout.getConstraints(crumbPanel).setConstraint(east,  springLayout.getConstraint(east, this));
								rightScrollable = false;
								toolbarWidth = crumbPanel.getWidth();
							}
							
							// A leftover wider than the two control buttons (36 px) is kept as a
							// partial crumb. If it is not the deepest level, drawLastCrumb moves
							// the start forward and repeats the layout so deeper crumbs get room;
							// otherwise the right scroll and list buttons are added and their 36
							// px are taken from this crumb.
							if (crumbSizes[i] > 2*scrollButtonSize) { 
								if (i < crumbLevelCount-1) {
									if (drawLastCrumb) {
										crumbWindowStart++;
										shift = true;
										if (!leftScrollable) {
											add(leftScrollButton);
											springLayout.putConstraint(west, leftScrollButton, 1, east, barLabel);
											springLayout.putConstraint(west, crumbPanel, 1,east, leftScrollButton);
											springLayout.putConstraint(north, leftScrollButton, 4, north, this);
											leftScrollButton.setVisible(true);
											leftScrollable = true;
											
											add(crumbListButton);
											springLayout.getConstraints(crumbPanel).setConstraint(east,  springLayout.getConstraint(west, crumbListButton));
											springLayout.getConstraints(crumbListButton).setConstraint(east,  springLayout.getConstraint(east, this));
											springLayout.putConstraint(north, crumbListButton, 4, north, crumbPanel);
											crumbListButton.setVisible(true);
											validate();
										}
									}
									else if (!rightScrollable) {
										add(rightScrollButton);
										rightScrollable = true;
										
										springLayout.getConstraints(crumbPanel).setConstraint(east,  springLayout.getConstraint(west, rightScrollButton));
										springLayout.getConstraints(rightScrollButton).setConstraint(east,  springLayout.getConstraint(east, this));
										springLayout.putConstraint(north, rightScrollButton, 4, north, crumbPanel);
										rightScrollButton.setVisible(true);
										
										add(crumbListButton);
										springLayout.getConstraints(rightScrollButton).setConstraint(east,  springLayout.getConstraint(west, crumbListButton));
										springLayout.getConstraints(crumbListButton).setConstraint(east,  springLayout.getConstraint(east, this));
										springLayout.putConstraint(north, crumbListButton, 4, north, crumbPanel);
										crumbListButton.setVisible(true);
										
										crumbSizes[i] -= 2*scrollButtonSize;
										if (crumbSizes[i] < 0) { crumbSizes[i-1] += crumbSizes[i]; crumbSizes[i] = 0; }
									}
								}
								// The window end grows to include the partial crumb, and reaching
								// the deepest level removes the right scroll button.
								if (i > crumbWindowEnd) { 
									crumbWindowEnd++;
									if (crumbWindowEnd == crumbLevelCount-1) {
										remove(rightScrollButton);
										springLayout.getConstraints(crumbPanel).setConstraint(east,  springLayout.getConstraint(east, this));
										rightScrollable = false;
									}
								}
								if (i < crumbWindowStart) { 
									crumbWindowStart--;
									if (crumbWindowStart == 0) {
										remove(leftScrollButton);
										springLayout.putConstraint(west,  crumbPanel,10,east,barLabel);
										leftScrollable = false;
									}
								}
								
							}
							else if (drawLastCrumb){
								crumbWindowStart++;
								shift = true;
								if (!leftScrollable) {
									add(leftScrollButton);
									springLayout.putConstraint(west, leftScrollButton, 1, east, barLabel);
									springLayout.putConstraint(west, crumbPanel, 1,east, leftScrollButton);
									springLayout.putConstraint(north, leftScrollButton, 4, north, this);
									leftScrollButton.setVisible(true);
									leftScrollable = true;
									
									add(crumbListButton);
									springLayout.getConstraints(crumbPanel).setConstraint(east,  springLayout.getConstraint(west, crumbListButton));
									springLayout.getConstraints(crumbListButton).setConstraint(east,  springLayout.getConstraint(east, this));
									springLayout.putConstraint(north, crumbListButton, 4, north, crumbPanel);
									crumbListButton.setVisible(true);
									validate();
								}
							}
							else {
								add(rightScrollButton);
								rightScrollable = true;
								springLayout.getConstraints(crumbPanel).setConstraint(east,  springLayout.getConstraint(west, rightScrollButton));
								springLayout.getConstraints(rightScrollButton).setConstraint(east,  springLayout.getConstraint(east, this));
								springLayout.putConstraint(north, rightScrollButton, 4, north, crumbPanel);
								rightScrollButton.setVisible(true);
								
								add(crumbListButton);
								springLayout.getConstraints(rightScrollButton).setConstraint(east,  springLayout.getConstraint(west, crumbListButton));
								springLayout.getConstraints(crumbListButton).setConstraint(east,  springLayout.getConstraint(east, this));
								springLayout.putConstraint(north, crumbListButton, 4, north, crumbPanel);
								crumbListButton.setVisible(true);
							}
								
							// Only the first crumb that overflows is sized in a pass; the ones
							// after it keep 0.
							break;

						}
					}
				} while (shift);
			}
			else {
				// The crumbs fit at minimum width, so each one in the window is scaled by the
				// panel width over the total natural width, and any that drop below the minimum
				// are pinned at it. With 400 over 500, the factor is 0.8: a crumb of 86 becomes 68
				// and is pinned at 100, and one of 200 becomes 160.
				double proportion = (double)toolbarWidth/totalCrumbWidth;
				
				fixedCrumbs.clear();
				
				int fixedCrumbCount = 0;
				int nonfixedCrumbWidth = 0;
				int availableWidth = toolbarWidth;
				int[] fullCrumbSizes = new int[crumbLevelCount];
				for (int i = crumbWindowStart; i < crumbLevelCount; i++) {
					ModuleGroupPainter crumb = crumbLevels.get(i);
					BufferedImage perfectly_normal_beast = new BufferedImage(240,20, BufferedImage.TYPE_4BYTE_ABGR);
				    Graphics2D g2d = perfectly_normal_beast.createGraphics();
					int crumbWidth = (int)determineCrumbSize(g2d,crumb.getModuleGroup().getName()).getWidth()+2*padding_x+arrowSize;
					int newWidth = (int)(proportion*crumbWidth);
					if (newWidth < minCrumbWidth) {
						newWidth = minCrumbWidth;
						fixedCrumbs.add(crumb);
					}
					else{ 
						nonfixedCrumbWidth+=crumbWidth;
						fullCrumbSizes[i] = crumbWidth;
					}
					crumbSizes[i] = newWidth;
				}
				
				// The width left after pinned crumbs is shared among the unpinned ones in
				// proportion to their natural widths, and passes repeat until one pins nothing
				// new.
				int fixedWidth = fixedCrumbs.size()*minCrumbWidth;
				availableWidth -= fixedWidth;
				while (fixedCrumbCount != fixedCrumbs.size()) {
					fixedCrumbCount = fixedCrumbs.size();
					for (int i = crumbWindowStart; i < crumbLevelCount; i++) {
						int crumbWidth = crumbSizes[i];
						ModuleGroupPainter crumb = crumbLevels.get(i);
						// Crumbs already at the minimum are skipped, as is the whole pass when
						// nothing was pinned, since the first scaling then stands.
						if (crumbWidth == minCrumbWidth || fixedCrumbs.size() <= 0) { continue; }
						proportion = (double)availableWidth/nonfixedCrumbWidth;
						int newWidth = (int)(proportion*fullCrumbSizes[i]);
						if (newWidth < minCrumbWidth) { 
							newWidth = minCrumbWidth;
							fixedCrumbs.add(crumb);
							nonfixedCrumbWidth-=fullCrumbSizes[i];
							availableWidth-=minCrumbWidth;
						}
						crumbSizes[i] = newWidth;
					}
				}
			}
		}
		
		// Buttons are rebuilt only after an overflow. maxWidth is the size minus arrowSize,
		// because the image adds the arrow back, so each image is crumbSizes[i] wide.
		if (overflow) {
			clearCrumbsSelected();
			for (int i = crumbWindowStart; i<=crumbWindowEnd; i++) {
				// Levels given no size in this layout, with a width of 0 or less, get no button.
				if (crumbSizes[i] <= 0) { continue; }
				
				ModuleGroupPainter crumb = crumbLevels.get(i);
				
				JButton crumbButton = createCrumbButton(crumb.getModuleGroup().getName(),crumbSizes[i]-arrowSize,i==crumbWindowStart,i%2==0);
				crumbButton.setFocusable(false);
				crumbButton.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		
				crumbButton.addActionListener(new CrumbActionListener(crumb));
				crumbButtons.add(crumbButton);
				
				crumbPanel.add(crumbButton);
				
				if (crumb == crumbLevels.get(crumbLevelCount-1)) { crumbButton.setSelected(true); }
				else 											{ crumbButton.setSelected(false); }
			}
		}
		// Stored for the next call's growth check, using whatever width was last read in this
		// call.
		previousToolbarWidth = toolbarWidth;
		validate();
		repaint();
	}
	
	
	/**
	 * Paints the scroll and dropdown chevrons in grey, inset 2 px into a square of
	 * scrollButtonSize.
	 */
	public static class ButtonIcon implements Icon {
	
		private int iconWidth = scrollButtonSize;
		private int iconHeight = scrollButtonSize;
		
	    private int type;
	    /**
	     * Type codes passed to the constructor; any other value paints nothing.
	     */
	    public static int RIGHT = 0, LEFT=1, DROPDOWN=2;
	    public ButtonIcon(int type) { this.type = type; }
		
		/**
		 * Each chevron arm is drawn as parallel one-pixel lines one pixel apart, giving a thicker
		 * stroke. The dropdown V has three lines per arm and its point at (x+7, y+10) after the
		 * inset.
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			x+=2;
			y+=2;
			
			g.setColor(Color.GRAY);
			if (type == DROPDOWN) {
				g.drawLine(x+3,y+4,x+7,y+8);
				g.drawLine(x+3,y+5,x+7,y+9);
				g.drawLine(x+3,y+6,x+7,y+10);
				g.drawLine(x+7,y+8,x+11,y+4);
				g.drawLine(x+7,y+9,x+11,y+5);
				g.drawLine(x+7,y+10,x+11,y+6);
			}
			else if (type == RIGHT) {
				g.drawLine(x+5,y+2,x+9,y+6);
				g.drawLine(x+5,y+3,x+9,y+7);
				g.drawLine(x+9,y+6,x+5,y+10);
				g.drawLine(x+9,y+7,x+5,y+11);
			}
			else if (type == LEFT) {
		    	g.drawLine(x+9,y+2,x+5,y+6);
		    	g.drawLine(x+9,y+3,x+5,y+7);
		    	g.drawLine(x+5,y+6,x+9,y+10);
		    	g.drawLine(x+5,y+7,x+9,y+11);
		    }
		}

		/**
		 * Both sizes equal scrollButtonSize, matching the square buttons that hold these icons.
		 */
		public int getIconWidth() 	{ return iconWidth; }

		public int getIconHeight() 	{ return iconHeight; }
	}
	
	/**
	 * Inner class, so it reaches the enclosing toolbar's workflow; a click hands this crumb's
	 * level to the WorkflowGUI.
	 */
	class CrumbActionListener implements ActionListener {
		private ModuleGroupPainter mgp;
		
		public CrumbActionListener(ModuleGroupPainter mgp) { this.mgp=mgp; }
		
		public void actionPerformed(ActionEvent e) { workflow.setCurrentModuleGroupPainter(mgp); }
	}
	
    /**
     * One dropdown entry per level, labelled with the group's name; choosing it has the same
     * effect as clicking that crumb.
     */
    class SelectCrumbAction extends AbstractAction {
        
    	private ModuleGroupPainter mgp;

    	static final long serialVersionUID = 1L;
    	
        public SelectCrumbAction(ModuleGroupPainter mgp) {
            this.mgp = mgp;
            // The Action's NAME value becomes the menu item's text.
            putValue(Action.NAME,mgp.getModuleGroup().getName());
        }

        public void actionPerformed(ActionEvent e) {
            workflow.setCurrentModuleGroupPainter(mgp);          
        }
    }
	
}
