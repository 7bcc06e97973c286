/*
 * Renders the control strip of the workflow window: a play/pause button, a reset button, status
 * labels for the current workflow, a connection summary button and a server-stats button. The
 * updateBar methods recompute all of it from the current WorkflowGUI: button states first, then
 * the connection text, then the execution or validation status text. Network events arrive through
 * MyNetworkListener, which keeps the connectionStatus list that both the connection summary and
 * the connections popup read. Hover handlers swap icons by comparing them with the icon fields, so
 * every state change must set one of those exact instances.
 */
package ui.gui;

import data.PreferencesConstants;
import data.URL;

import execution.message.ServerStatMessage;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import network.ConnectionInfo;
import network.ConnectionManager;
import network.NetworkAdapter;
import network.net.ConnectionStatus;

import pipeline.Constants;
import pipeline.Preferences;
import pipeline.Userdata;

import ui.gui.actions.ExecuteWorkflowAction;
import ui.gui.actions.PauseExecutionAction;
import ui.gui.actions.ResetExecutionAction;
import ui.gui.actions.ResumeExecutionAction;
import ui.gui.actions.ShowConnectionsDialogAction;
import ui.gui.dialogs.PasswordPromptDialog;
import ui.gui.javazui.ImageManager;
import ui.gui.module.AbstractModuleGUI;
import ui.gui.workflow.WorkflowGUI;

import util.TimeCalculator;

import validation.ValidationConstants;
import validation.exceptions.ValidationException;

/**
 * Panel held at a fixed height of 48 pixels; it reads the singleton PipelineFrame for the current
 * workflow and its dialogs.
 */
public class PipelineControlBar extends JPanel
{
	static final long serialVersionUID = 1;
	
	private PipelineFrame mainFrame;
	
	/**
	 * Each button state comes in up to four variants: normal, disabled, pressed and hover.
	 * ImageIcon does not override equals, so the comparisons below match these exact field
	 * instances.
	 */
	Icon play_icon;
	Icon pause_icon;
	Icon clear_icon;
	
	Icon play_disabled_icon;
	Icon pause_disabled_icon;
	Icon clear_disabled_icon;
	
	Icon play_pressed_icon;
	Icon pause_pressed_icon;
	Icon clear_pressed_icon;
	
	Icon play_hover_icon;
	Icon pause_hover_icon;
	Icon clear_hover_icon;
	
	/**
	 * One button acts as both play and pause. Which action a click triggers depends only on which
	 * icon instance it currently shows.
	 */
	JButton playButton;
	JButton resetButton;
	
	/**
	 * The first status label holds the main message. The second label and the clickable detail
	 * label share the row below it.
	 */
	JLabel workflowStatusLabel;
	JLabel workflowStatusLabel2;
	JLabel workflowDetailLabel;
	
	private JButton connectionStatusButton;
	private ReconnectWorkflowsButton reconnectWorkflowButton;
	
	private ServerStatButton serverStatButton;
	
	private ExecuteWorkflowAction executeWorkflowAction;
	
	Icon network_connected_icon;
	Icon network_disconnected_icon;
	Icon network_connected_hover_icon;
	Icon network_disconnected_hover_icon;
	
	private static final String exeError = "Errors Found ";
	private static final String exeCompleted = "Execution Completed. ";
	/**
	 * Shared by every QuickConnectListener in the process. It counts how many guest logins to the
	 * try-it-now server were sent with the "*" password instead of a prompt.
	 */
	public static int tryItNowNumRequests = 0;
	
	/**
	 * Set on each validation-error refresh to the number of validation exceptions that are not
	 * errors.
	 */
	private int validationWarningCount;
	
	/**
	 * Holds one entry per address, username and port seen from network events. Entries reporting
	 * "Not Connected" are removed when matched.
	 */
	private List<ConnectionStatus> connectionStatus;
	
	/** Creates new form PipelineControlBar */
	public PipelineControlBar()
	{
        // The three init steps must run in this order: layout adds the components that
        // initComponents creates, and the listeners attach to those same components.
        mainFrame = PipelineFrame.getPipelineFrame();
        
		this.setBorder(null);
		// Width may stretch freely, but both minimum and maximum height are 48, so the bar never
		// grows vertically.
		this.setMinimumSize(new Dimension(100, 48));
		this.setMaximumSize(new Dimension(Short.MAX_VALUE, 48));
		initComponents();
		initLayout();
		initListeners();
		connectionStatus = new ArrayList<ConnectionStatus>();
	}
	
	private void initComponents()
	{
		Dimension play_button_dimension = new Dimension(68, 36);

		// A failed image load is only printed. Any icon not yet assigned stays null, and later
		// icon comparisons and setIcon calls rely on these fields.
		try
		{
			play_icon = new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/play.png"));
			play_disabled_icon = new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/play_disabled.png"));
			play_pressed_icon = new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/play_pressed.png"));
			play_hover_icon = new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/play_hover.png"));
			
			pause_icon = new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/pause.png"));
			pause_disabled_icon = new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/pause_disabled.png"));
			pause_pressed_icon = new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/pause_pressed.png"));
			pause_hover_icon = new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/pause_hover.png"));
				
			clear_icon = new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/clear.png"));
			clear_disabled_icon = new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/clear_disabled.png"));
			clear_pressed_icon = new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/clear_pressed.png"));
			clear_hover_icon = new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/clear_hover.png"));
			
			network_connected_icon = new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/network_connected.png"));
			network_connected_hover_icon = new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/network_connected_hover.png"));
			network_disconnected_icon = new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/network_disconnected.png"));
			network_disconnected_hover_icon = new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/network_disconnected_hover.png"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Border empty_border = BorderFactory.createEmptyBorder();
						
		playButton = new JButton(play_icon);
		playButton.setToolTipText("Run Workflow");
		playButton.setPreferredSize(play_button_dimension);
		playButton.setMinimumSize(play_button_dimension);
		playButton.setMaximumSize(play_button_dimension);
		playButton.setBorder(empty_border);
		playButton.setFocusable(false);
		// Starts disabled; updateButtons enables it once a workflow is open and editable.
		playButton.setEnabled(false);
		playButton.setContentAreaFilled(false);
		playButton.setOpaque(true);
		// Also sets the pressed and disabled play variants and the tooltip.
		showPlayButton();
		
		resetButton = new JButton(clear_icon);
		resetButton.setToolTipText("Reset Workflow");
		resetButton.setPreferredSize(play_button_dimension);
		resetButton.setMinimumSize(play_button_dimension);
		resetButton.setMaximumSize(play_button_dimension);
		resetButton.setBorder(empty_border);
		resetButton.setFocusable(false);
		resetButton.setEnabled(false);
		resetButton.setContentAreaFilled(false);
		resetButton.setOpaque(true);
		showClearButton();
		
		// Starts in the disconnected look; updateConnectionStatus replaces the text and icon once
		// network events arrive.
		connectionStatusButton = ComponentFactory.button("Not Connected");
		connectionStatusButton.setIcon(network_disconnected_icon);
		connectionStatusButton.setFocusable(false);
		connectionStatusButton.setContentAreaFilled(false);
		connectionStatusButton.setOpaque(true);
		connectionStatusButton.setBorder(empty_border);
		connectionStatusButton.setForeground(Color.GRAY);
		connectionStatusButton.setRolloverEnabled(true);
		connectionStatusButton.setHorizontalAlignment(SwingConstants.RIGHT);
		connectionStatusButton.setHorizontalTextPosition(SwingConstants.LEFT);
		connectionStatusButton.setIconTextGap(10);
		
		reconnectWorkflowButton = new ReconnectWorkflowsButton();
		
		serverStatButton = new ServerStatButton();
		
		workflowStatusLabel = ComponentFactory.label();
		workflowStatusLabel.setFocusable(false);
		
		workflowStatusLabel2 = ComponentFactory.label();
		workflowStatusLabel2.setFont(FontManager.getInstance().getFont("Gill Sans", Font.BOLD, 11));
		workflowStatusLabel2.setForeground(Color.DARK_GRAY);
		workflowStatusLabel2.setHorizontalTextPosition(SwingConstants.LEFT);
		workflowStatusLabel2.setFocusable(false);
		
		workflowDetailLabel = ComponentFactory.label();
		workflowDetailLabel.setPreferredSize(new Dimension(200, 16));
		workflowDetailLabel.setMinimumSize(new Dimension(1, 16));
		workflowDetailLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 16));
		workflowDetailLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		workflowDetailLabel.setFocusable(false);
		
		// The base size is one point larger than the label default. The enter and exit handlers
		// below move it up and back down by one point from there.
		Font font =  workflowDetailLabel.getFont();
		Font newFont = new Font(font.getName(), Font.BOLD, font.getSize() + 1); 
		workflowDetailLabel.setFont(newFont);
		
		
		// Makes the detail label act like a link: it grows on hover, and on release it opens
		// either the validation errors or the execution log.
		workflowDetailLabel.addMouseListener(new MouseListener(){
		
			public void mouseClicked(MouseEvent me){}
			public void mousePressed(MouseEvent me) { }
			
			public void mouseReleased(MouseEvent me)
			{
				// An empty label means nothing is offered, for example after clearStatus or when
				// the connection is lost. A release then does nothing.
				if(workflowDetailLabel.getText().length() > 0){
					WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
					// A validation error takes precedence, opening the error balloon; otherwise
					// the execution log opens at its first module.
					if(workflow.getWorkflowAnimator().validationHasError()){
							mainFrame.showErrorsBalloonAction();
					}else{
						workflow.getExecutionLogDialog().displayFirstModuleGUI();
					}
				}
			}
			public void mouseExited(MouseEvent me)
			{
				// Undoes the one-point growth from mouseEntered, so a matched enter and exit
				// leaves the size unchanged.
				Font font =  workflowDetailLabel.getFont();
				Font newFont = new Font(font.getName(), Font.BOLD, font.getSize()-1); 
				workflowDetailLabel.setFont(newFont);
			}
			public void mouseEntered(MouseEvent me)
			{
				Font font =  workflowDetailLabel.getFont();
				Font newFont = new Font(font.getName(), Font.BOLD, font.getSize()+1); 
				workflowDetailLabel.setFont(newFont);
			}
		});
	}
	
	/**
	 * SpringLayout places each component by explicit edge constraints; anything left unconstrained
	 * defaults to the top-left corner.
	 */
	private void initLayout()
	{
		SpringLayout layout = new SpringLayout();
		this.setLayout(layout);
		
		add(workflowStatusLabel);
		add(workflowStatusLabel2);
		add(workflowDetailLabel);
		add(connectionStatusButton);
		add(reconnectWorkflowButton);
		add(serverStatButton);
		
		// Fixed 144 by 40 box that holds the reset and play buttons side by side in its default
		// layout.
		Dimension dimension = new Dimension(72 * 2, 40);
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setMinimumSize(dimension);
		buttonsPanel.setMaximumSize(dimension);
		buttonsPanel.setPreferredSize(dimension);
		
		buttonsPanel.add(resetButton);
		buttonsPanel.add(playButton);
		add(buttonsPanel);
		
		// Both horizontal edges of the fixed-size button box are tied to the bar's edges by
		// springs that can stretch from 0 up to 1024. The layout positions the box between them.
		Spring buttonsPanelEastSpring = Spring.constant(0, 0, 1024);
		
		layout.putConstraint(SpringLayout.EAST, buttonsPanel, buttonsPanelEastSpring, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.WEST, buttonsPanel, Spring.constant(0, 0, 1024), SpringLayout.WEST, this);
		
		// The first status label sits 10 pixels in from the left and 2 pixels below the top.
		layout.putConstraint(SpringLayout.WEST, workflowStatusLabel, 10, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, workflowStatusLabel, 2, SpringLayout.NORTH, this);
		
		layout.putConstraint(SpringLayout.WEST, workflowStatusLabel2, 10, SpringLayout.WEST, this);
		// The second status label and the detail label get identical constraints, 2 pixels below
		// the first label, so they overlap. Usually only one of them has text.
		layout.putConstraint(SpringLayout.NORTH, workflowStatusLabel2, 2, SpringLayout.SOUTH, workflowStatusLabel);
		
		layout.putConstraint(SpringLayout.WEST, workflowDetailLabel, 10, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, workflowDetailLabel, 2, SpringLayout.SOUTH, workflowStatusLabel);
		
		// Top-right corner, 1 pixel down and 10 pixels in from the right edge.
		layout.putConstraint(SpringLayout.NORTH, connectionStatusButton, 1, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.EAST, connectionStatusButton, -10, SpringLayout.EAST, this);
		
		layout.putConstraint(SpringLayout.NORTH, reconnectWorkflowButton, 5, SpringLayout.NORTH, this);
		// Its left edge sits 280 pixels to the left of the bar's right edge, regardless of bar
		// width.
		layout.putConstraint(SpringLayout.WEST, reconnectWorkflowButton, -280, SpringLayout.EAST, this);
		
		// Anchored 20 pixels down with its right edge 60 pixels in, below the connection summary
		// button.
		layout.putConstraint(SpringLayout.NORTH, serverStatButton, 20, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.EAST, serverStatButton, -60, SpringLayout.EAST, this);
		
		validate();
	}
	
	private void initListeners()
	{
		// swap between normal and hover icons of the connection status button
		connectionStatusButton.addMouseListener(new MouseAdapter(){
			// A click anywhere on the connection button opens the quick connect and disconnect
			// popup.
			public void mouseClicked(MouseEvent evt)
			{
				showConnectionsPopup();
			}
			
			public void mouseEntered(MouseEvent e)
			{
				// Swaps only when a known non-hover icon is shown. Transient text states set by
				// the network listener keep whatever icon is current.
				if(connectionStatusButton.getIcon().equals(network_connected_icon))
					connectionStatusButton.setIcon(network_connected_hover_icon);
				else if(connectionStatusButton.getIcon().equals(network_disconnected_icon))
					connectionStatusButton.setIcon(network_disconnected_hover_icon);
			}
			
			public void mouseExited(MouseEvent e)
			{
				if(connectionStatusButton.getIcon().equals(network_connected_hover_icon))
					connectionStatusButton.setIcon(network_connected_icon);
				else if(connectionStatusButton.getIcon().equals(network_disconnected_hover_icon))
					connectionStatusButton.setIcon(network_disconnected_icon);
			}
		});
		
		// One instance is shared: the play button runs it and the reset button calls stop on it.
		executeWorkflowAction = new ExecuteWorkflowAction();
		
		// the play button doubles as pause button, depending on its current icon
		playButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				WorkflowGUI workflow = mainFrame.getWorkflowArea().getCurrentWorkflow();
				if(workflow == null) return;
				
				// The pressed and disabled variants are never returned by getIcon, so only the
				// normal and hover icons of play or pause select an action.
				Icon icon = playButton.getIcon();
				if(icon.equals(play_hover_icon) || icon.equals(play_icon)) {
					if(!workflow.isPaused()) {
						executeWorkflowAction.actionPerformed(e);
					}
					else {
						// Play is disabled right after resuming; a later updateButtons call
						// decides when it comes back.
						new ResumeExecutionAction().actionPerformed(null);
						playButton.setEnabled(false);
					}
				}
				else if(icon.equals(pause_hover_icon) || icon.equals(pause_icon)) {
					new PauseExecutionAction().actionPerformed(null);
				}
			}
		});
		
		resetButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				WorkflowGUI workflow = mainFrame.getWorkflowArea().getCurrentWorkflow();
				// While the session key is temporary, reset is refused with a message, and nothing
				// is stopped.
				if(workflow != null && workflow.isSessionKeyTemp()) {
					JOptionPane.showMessageDialog(mainFrame, "The server is processing this workflow, \nplease try it again later.", "Message", JOptionPane.PLAIN_MESSAGE);
					return;
				}
				
				// Running execution and validation are stopped even when no workflow is open; only
				// the reset itself needs a workflow.
				executeWorkflowAction.stop();
				mainFrame.getMenus().getValidateWorkflowAction().stop();
				
				if(workflow == null) return;
				
				new ResetExecutionAction().actionPerformed(null);
			}
		});
		
		playButton.addMouseListener(new MouseAdapter(){
			public void mouseEntered(MouseEvent e)
			{
				Icon icon = playButton.getIcon();
				if(icon.equals(play_icon))
					playButton.setIcon(play_hover_icon);
				else if(icon.equals(pause_icon))
					playButton.setIcon(pause_hover_icon);
			}
			
			public void mouseExited(MouseEvent e)
			{
				Icon icon = playButton.getIcon();
				if(icon.equals(play_hover_icon))
					playButton.setIcon(play_icon);
				else if(icon.equals(pause_hover_icon))
					playButton.setIcon(pause_icon);
			}
		});
		
		resetButton.addMouseListener(new MouseAdapter(){
			public void mouseEntered(MouseEvent e)
			{
				// The clear button has just one icon state, so hover always swaps between the two
				// clear icons.
				resetButton.setIcon(clear_hover_icon);
			}
			
			public void mouseExited(MouseEvent e)
			{
				resetButton.setIcon(clear_icon);
			}
		});
		
		// Registers with the global ConnectionManager so connection state changes reach
		// MyNetworkListener.
		MyNetworkListener myNetworkListener = new MyNetworkListener();
		ConnectionManager.getConnectionManager().addNetworkListener(myNetworkListener);
	}
	
	public void updateSizeStatusLabels()
	{
		// The width is the reset button's x-coordinate within its parent minus 10, and the height
		// is 16. For example, x = 40 gives a 30 by 16 preferred size for both status labels.
		Dimension d = new Dimension(resetButton.getX() - 10, 16);
		workflowStatusLabel.setPreferredSize(d);
		workflowStatusLabel2.setPreferredSize(d);
	}
	
	/**
	 * The stats dialog receives every message. The button is redrawn only when its own add call
	 * returns something other than -1.
	 */
	public void setServerStatus(ServerStatMessage ssm){
		
		PipelineFrame.getPipelineFrame().getServerStatsDialog().addServerStatMessage(ssm);
		
        if(serverStatButton.addServerStatMessage(ssm)!=-1){
			serverStatButton.updateButtonContent();
		}
	}
	
	/**
	 * Drops the figures of the server behind the connection from the stats dialog and the button.
	 */
	public void removeServerStatus(String communicatorID){
		// Both the stats dialog and the button are cleared for the same communicator ID so the two
		// stay in step.
		PipelineFrame.getPipelineFrame().getServerStatsDialog().removeServerStatMessages(communicatorID);
		serverStatButton.removeServerStatMessages(communicatorID);
	}
	
	/**
	 * Returns null when the stats button does not exist; otherwise it delegates the lookup by
	 * hostname.
	 */
	public ServerStatMessage getServerStatus(String hostname){
		if(serverStatButton!=null){
			return serverStatButton.getServerStatMessage(hostname);
		} else{
			return null;
		}
	}
	
	/**
	 * Return a list of Server - Available Execution Slots
	 */
	public Map<String, Integer> getServerAvailableSlots() {
		// Takes the button's per-server slot map and adds a "localhost" entry for local execution.
		// If the button is null, it returns null.
		if(serverStatButton!=null){
			Map<String, Integer> rv = serverStatButton.getServerAvailableSlots();
			// Falls back to 1 slot when the preference is missing or not a number, because
			// Integer.parseInt throws and the exception is swallowed. A preference of "4" gives
			// localhost 4.
			int localcount = 1;
			try {
				localcount = Integer.parseInt(Preferences.getPreferences().getPref(PreferencesConstants.KEY_MaximumThreadPoolSize));
			} catch (Exception ex) {}
			rv.put("localhost", localcount);
			return rv;
		}
		return null;
	}
	
	public void updateServerStatus(){
		PipelineFrame.getPipelineFrame().getServerStatsDialog().updateStats();
		serverStatButton.updateButtonContent();
	}
	
	public void setStatusLabelText(String _text)
	{
		// Rejects null explicitly, before the label changes; an empty string is accepted.
		if(_text == null) throw new NullPointerException();
		
		workflowStatusLabel.setText(_text);
		updateSizeStatusLabels();
	}
	
	public void setStatusLabelText2(String _text)
	{
		if(_text == null) throw new NullPointerException();
		
		workflowStatusLabel2.setText(_text);
		updateSizeStatusLabels();
	}
	
	public void showPlayButton()
	{
		// Ends on play_icon in every case except when the play hover icon is already shown, which
		// is left as it is so hovering keeps its look.
		Icon icon = playButton.getIcon();
		
		if (icon.equals(pause_hover_icon))
		{
			playButton.setIcon(play_hover_icon);
			playButton.setPressedIcon(play_pressed_icon);
			playButton.setDisabledIcon(play_disabled_icon);
		}
		
		// Tests the icon captured on entry, not the one the first block may have just set.
		if (!icon.equals(play_hover_icon))
		{
			playButton.setIcon(play_icon);
			playButton.setPressedIcon(play_pressed_icon);
			playButton.setDisabledIcon(play_disabled_icon);
		}
		
		playButton.setToolTipText("Run Workflow");
	}
	
	public void showPauseButton()
	{
		// Mirror of showPlayButton: ends on pause_icon with pause pressed and disabled variants,
		// unless the pause hover icon is already shown.
		Icon icon = playButton.getIcon();
		
		if (icon.equals(play_hover_icon))
		{
			playButton.setIcon(pause_hover_icon);
			playButton.setPressedIcon(pause_pressed_icon);
			playButton.setDisabledIcon(pause_disabled_icon);
		}
		
		if (!icon.equals(pause_hover_icon))
		{
			playButton.setIcon(pause_icon);
			playButton.setPressedIcon(pause_pressed_icon);
			playButton.setDisabledIcon(pause_disabled_icon);
		}
		
		playButton.setToolTipText("Pause Workflow");
	}
	
	/**
	 * Restores the normal clear icon, which also drops any hover icon set by the mouse listener.
	 */
	public void showClearButton()
	{
		resetButton.setIcon(clear_icon);
		resetButton.setPressedIcon(clear_pressed_icon);
		resetButton.setDisabledIcon(clear_disabled_icon);
		resetButton.setToolTipText("Reset Workflow");
	}
	
	public void setPlayButtonEnabled(boolean b)
	{
		playButton.setEnabled(b);
	}
	
	public void showConnectionsPopup()
	{
		// Rebuilt on every click, so its entries reflect the saved connections and
		// connectionStatus at that moment.
		JPopupMenu popup = new JPopupMenu();
		
		popup.add(new ShowConnectionsDialogAction(false));
		popup.addSeparator();
		
		List<ConnectionInfo> allConnections = Userdata.getUserdata().getConnections();
		for(ConnectionInfo conn : allConnections)
			addConnection(popup, conn);
		
		// Coordinates are relative to this bar, placing the popup directly under the connection
		// button.
		int xx = connectionStatusButton.getX();
		int yy = connectionStatusButton.getY() + connectionStatusButton.getHeight();
		
		popup.show(this, xx, yy);
	}
	
	/**
	 * Adds a check item per saved connection. A connected one is green, checked and disconnects on
	 * click; any other connects on click.
	 */
	public void addConnection(JPopupMenu popup, ConnectionInfo connectionInfo)
	{
		JCheckBoxMenuItem connectionMI = new JCheckBoxMenuItem(connectionInfo.name);
		if(connectionIsConnected(connectionInfo)) {
			connectionMI.setForeground(new Color(0.2f, 0.6f, 0.2f));
			connectionMI.setSelected(true);
			connectionMI.addActionListener(new QuickDisconnectListener(this, connectionInfo, connectionMI));
		}
		else {
			connectionMI.addActionListener(new QuickConnectListener(this, connectionInfo, connectionMI));
		}
		
		popup.add(connectionMI);
	}
	
	/**
	 * Resets all labels to empty and default colors. updateExecutionStatus calls this first so no
	 * stale text survives a state change.
	 */
	public void clearStatus()
	{
		workflowStatusLabel.setText("");
		workflowStatusLabel.setToolTipText(null);
		workflowStatusLabel2.setText("");
		workflowStatusLabel.setForeground(Color.BLACK);
		workflowDetailLabel.setText("");
		workflowDetailLabel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Refreshes the bar for whatever workflow is current, which may be null when none is open.
	 */
	public void updateBar()
	{
		WorkflowGUI workflow = mainFrame.getWorkflowArea().getCurrentWorkflow();
		
		updateBar(workflow);
	}
	
	public void updateBar(WorkflowGUI workflow)
	{
		// Updates buttons, then the connection summary, then the status labels; each part reads
		// only its own state.
		updateButtons(workflow);
		updateConnectionStatus();
		updateExecutionStatus(workflow);
	}
	
	/**
	 * Goes through workflow states in priority order, and the first match decides the icon and
	 * enablement. Both buttons stay enabled unless a branch disables them.
	 */
	public void updateButtons(WorkflowGUI workflow)
	{
		boolean playButtonEnabled = true;
		boolean resetButtonEnabled = true;
		
		// workflow closed
		if(workflow == null) {
			playButtonEnabled = false;
			resetButtonEnabled = false;
			showPlayButton();
		}
		
		// workflow read-only
		else if(mainFrame.isReadOnlySession(workflow.getSessionId())) {
			playButtonEnabled = false;
			resetButtonEnabled = false;
		}
		
		// workflow is running
		else if(workflow.isExecuting() && workflow.getWorkflowAnimator().executionIsRunning())
			showPauseButton();
		
		// workflow is paused
		else if(workflow.isPaused())
			showPlayButton();
		
		// workflow connection is lost
		else if(workflow.isConnectionLost()) {
			playButtonEnabled = false;
			resetButtonEnabled = false;
			showPlayButton();
		}
		
		// execution ended
		else if(workflow.getWorkflowAnimator().executionIsFinished() || workflow.getWorkflowAnimator().executionIsStopped()) {
			showPlayButton();
			resetButtonEnabled = true;
		}
		
		// workflow validating or initializing
		else if(workflow.isValidating() || workflow.getWorkflowAnimator().executionIsInitializing()) {
			playButtonEnabled = false;
			showPauseButton();
		}
		
		// workflow in editing mode
		else {
			// Editing mode: nothing to reset yet, but the workflow can be played.
			resetButtonEnabled = false;
			showPlayButton();
		}
		
		// finally, enable/disable buttons
		playButton.setEnabled(playButtonEnabled);
		resetButton.setEnabled(resetButtonEnabled);
	}
	
	public void updateConnectionStatus()
	{
		// Entries whose status is "Not Connected" are not counted. Three entries with one of them
		// "Not Connected" show "2 Connections".
		int n_connections = 0;
		for(ConnectionStatus cs : connectionStatus)
			if(!cs.getCurrentStatus().equals("Not Connected"))
				n_connections++;
		
		if(n_connections == 0) {
			connectionStatusButton.setText("No Connections");
			connectionStatusButton.setForeground(Color.GRAY);
			// A hovered connected icon becomes the hovered disconnected one, so the hover look
			// survives a change while the pointer is over the button. Any other icon becomes the
			// plain disconnected icon.
			if(connectionStatusButton.getIcon().equals(network_connected_hover_icon))
				connectionStatusButton.setIcon(network_disconnected_hover_icon);
			else
				connectionStatusButton.setIcon(network_disconnected_icon);
		}
		
		else {
			// Singular or plural text: one connection shows "1 Connection", any higher count "n
			// Connections".
			if(n_connections == 1)
				connectionStatusButton.setText(n_connections+" Connection");
			else
				connectionStatusButton.setText(n_connections+" Connections");
			
			connectionStatusButton.setForeground(new Color(32,160,32));
			if(connectionStatusButton.getIcon().equals(network_disconnected_hover_icon))
				connectionStatusButton.setIcon(network_connected_hover_icon);
			else
				connectionStatusButton.setIcon(network_connected_icon);
		}
	}
	
	public JLabel getWorkflowStatusLabel()
	{
		return workflowStatusLabel;
	}
	
	/**
	 * Checks validation errors first, then execution error, finished, initializing or validated,
	 * and finally the finer running states. Lost-connection and tooltip adjustments apply at the
	 * end.
	 */
	public void updateExecutionStatus(WorkflowGUI workflow)
	{
		clearStatus();
		// With no workflow or status display turned off, the labels stay as clearStatus left them.
		if(workflow == null || !workflow.isShowingExecutionStatus()) return;
		
		boolean setTooltip = false;
		
		if(workflow.getWorkflowAnimator().validationHasError()){
			
			// Process errors counts
			
			List<ValidationException> validation_exceptions = workflow.getValidationExceptions();
			// Warnings are counted as the exceptions that are not errors: 5 exceptions with 3
			// errors give 2 warnings.
			int validationExceptionCount = validation_exceptions.size();
			int validationErrorCount = 0;
			for(ValidationException ve : validation_exceptions)
				if(ve.isError()) validationErrorCount++;
			this.validationWarningCount = validationExceptionCount - validationErrorCount;
			
			// Create summary message
			
			String summary = "";
			// Builds text such as "3 Errors and 1 Warning", "1 Error" or "2 Warnings"; the joining
			// " and " appears only when both kinds exist.
			boolean errors = false, warnings = false;
			if(validationErrorCount>=1){
				errors = true;
				summary+=validationErrorCount;
				if(validationErrorCount>1) summary+=" Errors";
				else summary+=" Error";
			}
			if(this.validationWarningCount>=1){
				warnings = true;
				if(errors) summary+=" and ";
				summary+=this.validationWarningCount;
				if(this.validationWarningCount>1) summary+=" Warnings";
				else summary+=" Warning";
			}
			workflowStatusLabel.setText(summary);
			workflowDetailLabel.setForeground(ValidationConstants.VALIDATION_ERROR_COLOR);
			workflowStatusLabel.setForeground(ValidationConstants.VALIDATION_ERROR_COLOR);
			
			// Create details message
			
			if(validationExceptionCount>1){
				if(errors && warnings) workflowDetailLabel.setText("Show all");
				else if(errors) workflowDetailLabel.setText("Show errors");
				else if(warnings){
					workflowDetailLabel.setText("Show warnings");
					workflowDetailLabel.setForeground(ValidationConstants.VALIDATION_WARNING_COLOR);
					workflowStatusLabel.setForeground(ValidationConstants.VALIDATION_WARNING_COLOR);
				}
				
			}else{
				if(errors) workflowDetailLabel.setText("Show error");
				else if(warnings){
					workflowDetailLabel.setText("Show warning");
					workflowDetailLabel.setForeground(ValidationConstants.VALIDATION_WARNING_COLOR);
					workflowStatusLabel.setForeground(ValidationConstants.VALIDATION_WARNING_COLOR);
				}
			}
			
			workflowDetailLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
			
			// Returns early, so the lost-connection and tooltip steps below never apply to
			// validation results.
			return;
		}
		if(workflow.getWorkflowAnimator().executionHasError()){
			
			int p = workflow.getWorkflowAnimator().getWorkflowPercentDone();
			// A percentage is shown only strictly between 0 and 100: p = 40 gives "Errors Found
			// (40% done, Duration: …)" and turns on the estimate tooltip; 0 or 100 shows only the
			// duration.
			if(p > 0 && p < 100){
				workflowStatusLabel.setText(exeError + "(" + p + "% done, Duration: " + workflow.getWorkflowAnimator().getElapsedTimeString() + ")");
				setTooltip = true;
			}else{
				workflowStatusLabel.setText(exeError + "(Duration: " + workflow.getWorkflowAnimator().getElapsedTimeString() + ")");
			}
			
			// Red marks a failed module; otherwise the incomplete-module color is used for both
			// labels.
			Color color = AbstractModuleGUI.MODULESTATUSCOLOR_INCOMPLETE;
			if(workflow.getWorkflowAnimator().executionHasFailedModule()) color = Color.RED;
			workflowStatusLabel2.setText("");
			workflowStatusLabel.setForeground(color);
			
			workflowDetailLabel.setText("Show details");
			workflowDetailLabel.setForeground(color);
			workflowDetailLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
			
		}else if(workflow.getWorkflowAnimator().executionIsFinished()){
			
			workflowStatusLabel.setText(exeCompleted + " (Duration: " + workflow.getWorkflowAnimator().getElapsedTimeString() + ")");
			workflowStatusLabel2.setText("");
			workflowStatusLabel.setForeground(Color.BLACK);
			
			workflowDetailLabel.setForeground(new Color(0.2f, 0.6f, 0.2f));
			workflowDetailLabel.setText("Show results");
			workflowDetailLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
			
		}else if(workflow.getWorkflowAnimator().executionIsInitializing() || workflow.getWorkflowAnimator().validationIsComplete()){
			
			workflowStatusLabel.setText("Validation Complete");
			workflowStatusLabel.setForeground(Color.BLACK);
			
		}else{
			
			if(workflow.getWorkflowAnimator().executionIsPaused()){
				
				workflowStatusLabel.setText("Execution Paused");
				workflowStatusLabel.setForeground(Color.BLACK);
				
			}else if(workflow.getWorkflowAnimator().executionIsPausing()){
				
				workflowStatusLabel.setText("Pausing");
				workflowStatusLabel.setForeground(Color.BLACK);
				
			}else if(workflow.getWorkflowAnimator().executionIsStopped()){
				
				workflowStatusLabel.setText("Execution Stopped");
				workflowStatusLabel.setForeground(Color.BLACK);
				workflowStatusLabel2.setText(workflow.getWorkflowAnimator().getElapsedTimeString());
				
			}else if(workflow.getWorkflowAnimator().executionIsBacklogged()){
				
				workflowStatusLabel.setText("Execution Backlogged");
				
			}else if(workflow.getWorkflowAnimator().executionIsRunning()){
				
				int p = workflow.getWorkflowAnimator().getWorkflowPercentDone();
				if(p > 0) workflowStatusLabel.setText("Executing Workflow (" + p + "% done)");
				else workflowStatusLabel.setText("Executing Workflow");
				
				String durationString = workflow.getWorkflowAnimator().getElapsedTimeString();
				// The elapsed-time line appears once the duration string no longer starts with "0
				// seconds", and it also turns on the estimate tooltip.
				if(!durationString.startsWith("0 seconds")){
					workflowStatusLabel2.setText("Time Elapsed: "+durationString);
					setTooltip = true;
				}
				
				workflowStatusLabel.setForeground(Color.BLACK);
				
			}else if(workflow.getPrestagingGUI().isPrestaging()){
				
				workflowStatusLabel.setForeground(Color.BLACK);
				workflowStatusLabel.setText("Staging files");
				
			}else if(workflow.isValidating()){
				
				workflowStatusLabel.setText(workflow.getWorkflowAnimator().getValidationStatus());
				workflowStatusLabel.setForeground(Color.BLACK);
				
			}else{
				workflowStatusLabel.setText("");
				workflowStatusLabel.setForeground(Color.BLACK);
			}
		}
		
		// Clearing the detail text also disables the link, since the release handler needs
		// non-empty text.
		if(workflow.isConnectionLost()){
			workflowDetailLabel.setText("");
			workflowDetailLabel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		
		if(setTooltip){
			// Shown only for partial-error or running states, and only when the estimate is
			// positive. The value is multiplied by 1000 before formatting, so 90 is passed as
			// 90000.
			long estRuntime = workflow.getAggregator().getTotalEstimateRuntime();
			if(estRuntime>0) {
				workflowStatusLabel.setToolTipText("Estimated workflow runtime: " + TimeCalculator.getDurationDetailed(estRuntime * 1000));
				
			}
		}
		
		return;
		
	}
	
	
	/**
	 * Base for the popup menu actions: it splits the connection address into host and port once,
	 * at construction, and its own action does nothing.
	 */
	public class QuickConnectionListener extends AbstractAction
	{
		PipelineControlBar controlBar;
		ConnectionInfo connectionInfo;
		JCheckBoxMenuItem menuItem;
		String address, hostname, username, password;
		int port;
		
		static final long serialVersionUID = 1;
		
		public QuickConnectionListener(PipelineControlBar _controlBar, ConnectionInfo _connectionInfo, JCheckBoxMenuItem _menuItem) {
			controlBar = _controlBar;
			connectionInfo = _connectionInfo;
			menuItem = _menuItem;
			port = URL.DEFAULT_PORT;

			// "host:9000" gives host "host" and port 9000. Without a colon, or with more than one,
			// the default port stays. A non-numeric port makes Integer.valueOf throw
			// NumberFormatException here.
			String[] addressParts = connectionInfo.address.split(":");
			hostname = addressParts[0];
			if( addressParts.length == 2 )
				port = Integer.valueOf(addressParts[1]);
			username = connectionInfo.username;
			password = connectionInfo.password;
			address = connectionInfo.address;
		}
		
		public void actionPerformed(ActionEvent action) {}
	}
	
	
	/**
	 * Connects to a saved connection, first obtaining a password when none is stored.
	 */
	public class QuickConnectListener extends QuickConnectionListener
	{
		static final long serialVersionUID = 1;
		
		public QuickConnectListener(PipelineControlBar _controlBar, ConnectionInfo _connectionInfo, JCheckBoxMenuItem _menuItem) {
			super(_controlBar, _connectionInfo, _menuItem);
		}
		
		public void actionPerformed(ActionEvent action)
		{
			// A stored password skips all prompting and goes straight to getConnection.
			if(!connectionInfo.hasPassword)
			{
				PasswordPromptDialog ppd = null;
				
				// The first two guest connections to the try-it-now server in this process use "*"
				// as the password with no prompt; later ones show the dialog.
				if(address.equals(Constants.tryItNowServer) && Constants.isGuestUsername(username) && tryItNowNumRequests < 2){
					password = "*";
					tryItNowNumRequests++;
				}else{
					ppd = new PasswordPromptDialog(PipelineFrame.getPipelineFrame(), address, username);
					password = ppd.showDialog();
				}
				
				// A null password from the dialog aborts without connecting or storing anything.
				if(password == null) return;
				
				// An empty username can only be filled from the dialog; the "*" path has no dialog
				// and keeps it empty.
				if(username == null || username.length() == 0)
				{
					if(ppd != null){
						username = ppd.getUsername();
						Userdata.getUserdata().updateConnectionInfoUsername(connectionInfo, username);
					}
				}
				
				// The password is written onto the shared ConnectionInfo before being remembered,
				// so later clicks find hasPassword handling via stored data.
				connectionInfo.password = password;
				
				Userdata.getUserdata().rememberConnectionPassword(connectionInfo);
			}
			
			// Uses the host and port parsed in the constructor, not the raw address string.
			ConnectionManager.getConnectionManager().getConnection(hostname, port, username, password, null);
		}
	}
	
	
	public class QuickDisconnectListener extends QuickConnectionListener
	{
		static final long serialVersionUID = 1;
		
		public QuickDisconnectListener(PipelineControlBar _controlBar, ConnectionInfo _connectionInfo, JCheckBoxMenuItem _menuItem) {
			super(_controlBar, _connectionInfo, _menuItem);
		}
		
		public void actionPerformed(ActionEvent action)
		{
			// The user can cancel when local modules are still waiting on this host; any other
			// answer continues to the disconnect.
			if(PipelineFrame.checkWaitingLocalModules(hostname)==JOptionPane.CANCEL_OPTION) return;

			ConnectionManager.getConnectionManager().disconnectConnection(hostname, port, username);
		}
	}
	
	
	@SuppressWarnings("serial")
	public class MyNetworkListener extends NetworkAdapter
	{
		public void netConnectionStatus(ConnectionStatus status)
		{
			String currentStatus = status.getCurrentStatus();
			
			// Intermediate states are shown as raw text in dark gray without touching the list.
			// Only "Connected" and "Not Connected" update the list and the count.
			if(!currentStatus.equals("Connected") && !currentStatus.equals("Not Connected")){
				connectionStatusButton.setText(currentStatus);
				connectionStatusButton.setForeground(Color.DARK_GRAY);
			}else{
				updateConnectionStatusList(status);
				
				updateConnectionStatus();
			}	
		}
	}
	
	/**
	 * Matches an entry by address, username and port. A match is replaced, or removed if the new
	 * state is "Not Connected"; otherwise the status is appended whatever its state.
	 */
	public void updateConnectionStatusList(ConnectionStatus new_status)
	{
		for(int i = 0; i < connectionStatus.size(); i++)
		{
			ConnectionStatus c = connectionStatus.get(i);
			
			if(	new_status.getAddress().equals(c.getAddress()) &&
				new_status.getUsername().equals(c.getUsername()) &&
				new_status.getPort().equals(c.getPort())
			)
			{
				if(new_status.getCurrentStatus().equals("Not Connected"))
					connectionStatus.remove(i);
				else
					connectionStatus.set(i, new_status);
				
				// At most one entry is changed per event, since the method returns after the first
				// match.
				return;
			}
		}
		
		connectionStatus.add(connectionStatus.size(), new_status);
	}
	
	
	public List<ConnectionStatus> getConnectionStatuses()
	{
		// Returns a new list, so callers can reorder or clear it without affecting the bar's own
		// entries.
		List<ConnectionStatus> ret = new ArrayList<>();
		ret.addAll(connectionStatus);
		return ret;
	}
	
	
	public void setConnectionStatuses(List<ConnectionStatus> connectionStatusList)
	{
		// Replaces the entries wholesale and recounts, so the button text matches the new list at
		// once.
		connectionStatus.clear();
		connectionStatus.addAll(connectionStatusList);
		updateConnectionStatus();
	}
	
	
	/**
	 * Parses the address exactly as QuickConnectionListener does, so "host:9000" is matched
	 * against entries on port 9000.
	 */
	public boolean connectionIsConnected(ConnectionInfo c)
	{
		int port = URL.DEFAULT_PORT;
		String address = "";
		String[] addressSplit = c.address.split(":");
		address = addressSplit[0];
		if( addressSplit.length == 2 )
			port = Integer.valueOf(addressSplit[1]);
		
		for(ConnectionStatus c2 : connectionStatus)
		{
			// The first matching entry decides: true only if its status is exactly "Connected". No
			// match gives false.
			if( c2.getAddress().equals(address) && c2.getPort() == port && c2.getUsername().equals(c.username)) {
				return c2.getCurrentStatus().equals("Connected");
			}
		}
		
		return false;
	}
	
}
