/*
 * Builds a Swing window for editing server preferences, with six tabbed editing panels that all
 * read and write one shared preference map. The constructor creates the components, lays them out
 * and wires the listeners, in that order, because each step uses what the one before made. The
 * panels are kept in tab order, and the help and tab-change handlers depend on that order. Load
 * and Restore replace the shared map and push it into every panel. Save asks each panel to check
 * its data, then to write into the map, then copies the map into Preferences and flushes it to
 * disk.
 */
package server.config;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pipeline.Constants;
import pipeline.Preferences;
import pipeline.Userdata;

import server.terminal.gui.ServerUtilPanel;

import ui.gui.ComponentFactory;
import ui.gui.filters.DynamicFileFilter;

import util.NativeCalls;

public class ServerConfigureFrame extends JFrame 
{
    static final long serialVersionUID = 1L;
	/**
	 * Static, so they hold the preferences of the most recently built frame; each panel gets
	 * prefMap through its constructor or setPreferences.
	 */
	private static Preferences pref;
	private static Map<String, String> prefMap;
	/**
	 * Short aliases for the SpringLayout edge names used throughout initLayout.
	 */
	private String 
		north = SpringLayout.NORTH, 
		south = SpringLayout.SOUTH,
		west = SpringLayout.WEST, 
		east = SpringLayout.EAST;
	
	public static final int DEFAULT_WIDTH = 1150;
	public static final int DEFAULT_HEIGHT = 740;
	
	private JLabel statusLabel;
	private JTabbedPane tabbedPane;
	/**
	 * Holds the panels in the same order as their tabs, so that load, restore and save reach every
	 * panel.
	 */
	private List<ServerConfigurer> editingPanels = new LinkedList<ServerConfigurer>();
	private AccessPanel ap;
	private JButton helpButton;
	private JButton restoreButton;
	private JButton loadPreferenceButton;
	private JButton savePreferenceButton;
	private static final Logger logger = Logger.getLogger(ServerConfigureFrame.class.getName());
	private ServerUtilPanel panel;
	private SpringLayout layout;
	/**
	 * Trimmed path of the current preference file; empty means no file, and the next save then
	 * asks for one.
	 */
	private String preferenceFile;
	/**
	 * Set to the newest instance in initComponents; checkNumberTextField uses it as its dialog
	 * parent.
	 */
	private static ServerConfigureFrame defaultFrame;
    private JFileChooser fileChooser; 
    private FileDialog fileDialogOSX;
    private JFileChooser saveFileChooser;
    private DynamicFileFilter dff;
    
	public ServerConfigureFrame(String preferenceFile)
	{
		super("LONI Pipeline - Server Configuration");
		this.preferenceFile = preferenceFile.trim();
		initComponents();
		initLayout();
		initListeners();
		setVisible(true);
	}
	
	private void initComponents()
	{
		// Must happen before the panels are built, since they may call the static helpers that
		// read defaultFrame.
		defaultFrame = this;
		panel = new ServerUtilPanel();

        if(Constants.isOSX){
            fileDialogOSX = new java.awt.FileDialog(this);
        }
        else{
            fileChooser = new JFileChooser();
        }
		statusLabel = ComponentFactory.label("");
		statusLabel.setForeground(Color.DARK_GRAY);

		// A non-empty path loads that file's values; otherwise the panels start from default
		// values.
		if(preferenceFile.length()!=0){
			pref = Preferences.getPreferencesFromFile(preferenceFile);
			prefMap = pref.getAllPreferences();
			statusLabel.setText("Preference file  \""+preferenceFile+"\"  loaded.");
		}else{
			pref = Preferences.getPreferencesNoFile();
			prefMap = pref.getAllDefaultPreferences();
		}
		
		dff = new DynamicFileFilter("xml", "XML Files (*.xml)");
			
		getContentPane().add(panel);
		setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        Dimension screenSize = getToolkit().getScreenSize();
        // Centers the window, then lifts it 15 px; on a 1920x1080 screen this gives
        // x=(1920-1150)/2=385 and y=(1080-740)/2-15=155.
        setLocation((screenSize.width - DEFAULT_WIDTH)/2, (screenSize.height - DEFAULT_HEIGHT)/2 - 15);
		setVisible(true);
    
        ImageIcon icon = new ImageIcon(getClass().getResource("/ui/gui/graphics/icons/green_plus.png"));
        tabbedPane = new JTabbedPane();
        tabbedPane.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT-85));
            // Tab order 0 General through 5 Advanced must match the switch in helpButtonAction and
            // the index 5 check in the tab change listener.
            GeneralPanel gp = new GeneralPanel(this, prefMap);
            tabbedPane.addTab("General", icon, gp, "General");
            editingPanels.add(gp);
            GridPanel gridp = new GridPanel(false, prefMap);
            tabbedPane.addTab("Grid", icon, gridp, "Grid");
            editingPanels.add(gridp);
            ap = new AccessPanel(this, prefMap);
            tabbedPane.addTab("Access", icon, ap, "Access");
            editingPanels.add(ap);
            PackagesPanel pp = new PackagesPanel(this, prefMap);
            tabbedPane.addTab("Packages", icon, pp, "Packages");
            editingPanels.add(pp);
            ExecutablesPanel ep = new ExecutablesPanel(this, prefMap);
            tabbedPane.addTab("Executables", null, ep, "Executables");
            editingPanels.add(ep);
            
            MiscPanel mp = new MiscPanel(this, prefMap);
            tabbedPane.addTab("Advanced", icon, mp, "Advanced");
            editingPanels.add(mp);
                
        helpButton = ComponentFactory.button("Help");
        
        restoreButton = ComponentFactory.button("Restore to Default");
        
        loadPreferenceButton = ComponentFactory.button("Load");
        
        savePreferenceButton = ComponentFactory.button("Save");
	}
	
	private void initLayout()
	{
		layout = new SpringLayout();
		panel.setLayout(layout);
		panel.add(tabbedPane);
		// The tab pane fills the panel from its top-left corner down to 8 px above the status
		// label.
		layout.getConstraints(tabbedPane).setConstraint(east, layout.getConstraint(east, panel));
                layout.getConstraints(tabbedPane).setConstraint(south, Spring.sum(Spring.constant(-8), layout.getConstraint(north, statusLabel)));
                layout.putConstraint(north, tabbedPane, 0, north, panel);
                layout.putConstraint(west, tabbedPane, 0, west, panel);
        
        panel.add(statusLabel);
        // The status label sits 5 px above the Help button, which sits 10 px above the panel's
        // bottom edge.
        layout.putConstraint(south, statusLabel, -5, north, helpButton);
        layout.putConstraint(west, statusLabel, 20, west, panel);
               
		panel.add(helpButton);
		layout.putConstraint(south, helpButton, -10, south, panel);
		layout.putConstraint(west, helpButton, 20, west, panel);
		
		// The right-side buttons chain from right to left: Save is 20 px from the right edge, Load
		// is 5 px left of Save, and Restore is 20 px left of Load.
		panel.add(restoreButton);
		layout.putConstraint(south, restoreButton, 0, south, helpButton);
		layout.putConstraint(east, restoreButton, -20, west, loadPreferenceButton);
		
		panel.add(loadPreferenceButton);
		layout.putConstraint(south, loadPreferenceButton, 0, south, helpButton);
		layout.putConstraint(east, loadPreferenceButton, -5, west, savePreferenceButton);
		
		panel.add(savePreferenceButton);
		layout.putConstraint(south, savePreferenceButton, 0, south, helpButton);
		layout.putConstraint(east, savePreferenceButton, -20, east, panel);
	}
	
	private void initListeners()
	{
		// Closing the window ends the whole program, not just this frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		helpButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
				helpButtonAction();
			}
		});
	
		restoreButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				restoreButtonAction();
			}
		});
		
		loadPreferenceButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				loadPreferenceButtonAction();
			}
		});
		
		savePreferenceButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				savePreferenceButtonAction();
			}
		});
		
		tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int selected = tabbedPane.getSelectedIndex();
                // Each time the Advanced tab is selected, the MiscPanel gets the access panel so
                // it can use that panel's current state.
                if(e.getSource() instanceof JTabbedPane && selected == 5){ // advanced
                    Component c = tabbedPane.getComponentAt(selected);
                    if(c instanceof MiscPanel){
                        MiscPanel mp = (MiscPanel) c;
                        mp.tabActivated(ap);
                    }
                }
            }
        });
	}

	private void helpButtonAction()
	{
		// Maps the selected tab to a help topic name; with no selection the index is -1 and the
		// general frame topic is used.
		int selected = tabbedPane.getSelectedIndex();
		String tabname = "";
		switch(selected){
			case 0: tabname="ServerConfigGeneral"; break;
			case 1: tabname="ServerConfigGrid"; break;
			case 2: tabname="ServerConfigAccess"; break;
			case 3: tabname="ServerConfigPackages"; break;
			case 4: tabname="ServerConfigExecutables"; break;
			case 5: tabname="ServerConfigAdvanced"; break;
			default: tabname="ServerConfigurerFrame"; break;
		}
		NativeCalls.openBrowser(Constants.getHelpURLString(tabname));
	}

	private void restoreButtonAction()
	{
		Object[] options = {"Restore", "Cancel"};
		// Restore is option 0, which equals YES_OPTION; Cancel and closing the dialog leave
		// everything as it was.
		int n = JOptionPane.showOptionDialog(this,
                                  "All information will be cleared and restored to default. \nDo you want to continue?",
                                  "Restore to Default",
                                  JOptionPane.YES_NO_OPTION,
                                  JOptionPane.QUESTION_MESSAGE,
                                  new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")),
                                  options,
                                  options[1]);
		if(n==JOptionPane.YES_OPTION){
			//reset all preferences
			preferenceFile = "";
			
			// The old Preferences singleton is discarded first, so getPreferencesNoFile builds a
			// new one with no file.
			Preferences.destroySingleton();
			ServerConfigureFrame.pref = Preferences.getPreferencesNoFile();
			prefMap = ServerConfigureFrame.pref.getAllDefaultPreferences();
			// Every panel gets the new default map and redraws its fields from it.
			for(ServerConfigurer sc : editingPanels){
				sc.setPreferences(prefMap);
				sc.populateData();
				
			}
			statusLabel.setText("Preferences restored to default.");
		}
	}
	
	private void loadPreferenceButtonAction(){
		File file = null;
		// Picks the directory the dialog opens in; for "/home/u/prefs.xml" it is "/home/u", and
		// for a bare "prefs.xml" with no separator it is the home directory.
		String path = preferenceFile.trim();
		if(path.length()!=0){
			File f = new File(path);
			if(f==null || !f.isDirectory()){
				int sep = path.lastIndexOf(File.separator);
				path = sep >= 0 ? path.substring(0, sep) : Constants.HomeDir;
			}
		}
		else
			path = Constants.HomeDir;
		if(Constants.isOSX){
		    fileDialogOSX.setMode(FileDialog.LOAD);
		    fileDialogOSX.setDirectory(path);
		    // The macOS dialog leaves getFile null on cancel, so file stays null and nothing is
		    // loaded.
		    fileDialogOSX.setVisible(true); //blocks here until selected or cancel
		    if (fileDialogOSX.getFile() != null)
			file = new File(fileDialogOSX.getDirectory() + fileDialogOSX.getFile());
		    
		}else{
		    fileChooser.setFileHidingEnabled(false);
		    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		    fileChooser.setCurrentDirectory(new File(path));
		    if (fileChooser.showOpenDialog(ServerConfigureFrame.this) ==  JFileChooser.APPROVE_OPTION){
			file = fileChooser.getSelectedFile();
		    }
		}
		if(file!=null){
		    // A file that can't be read is ignored without any message, and the current
		    // preferences stay in place.
		    if(file.canRead()){
			preferenceFile = file.getAbsolutePath();
			Preferences.destroySingleton();
			pref = Preferences.getPreferencesFromFile(preferenceFile);
			prefMap = pref.getAllPreferences();
			for(ServerConfigurer sc : editingPanels){
			    sc.setPreferences(prefMap);
			    sc.populateData();
			}
			statusLabel.setText("Preference file  \""+preferenceFile+"\"  loaded.");
		    }
		}
	}
	
	private void savePreferenceButtonAction(){
		
		// Checks run in tab order; the first panel that fails gets its tab selected and the save
		// stops before anything is written.
		for(ServerConfigurer sc : editingPanels)
		{
			if(!sc.preSavePreferences())
			{
				for(Component c : tabbedPane.getComponents())
				{
					// The panels are the tab components themselves, so equals finds the tab that
					// belongs to the failing panel.
					if(sc.equals(c))
					{
						tabbedPane.setSelectedComponent(c);
						break;
					}
				}
				return;
			}
		}
		
		File file = new File(preferenceFile);
		boolean newfile =false;
		// A missing file, including the empty path left by Restore, makes the user choose a save
		// location.
		if(file==null || !file.exists()){
			initFileChooser();
			int retVal = saveFileChooser.showSaveDialog(this);
			if (retVal == JFileChooser.APPROVE_OPTION){
				file = saveFileChooser.getSelectedFile();
				newfile = true;
			}else
				file=null;
		}
		if(file==null)
			return;
		// The extension check ignores case: "conf" becomes "conf.xml", while "A.XML" is kept as it
		// is.
		if(!file.getPath().toLowerCase().endsWith(".xml"))
			file = new File(file.getPath()+".xml");
		
		// Only a newly chosen file replaces the stored path and sets the file that Preferences
		// will write to.
		if(newfile){
			preferenceFile = file.getAbsolutePath();
			Preferences.setPreferencesFile(file);
		}
		// Panels write their field values into the shared prefMap before it is copied into
		// Preferences.
		for(ServerConfigurer sc : editingPanels){
			sc.savePreferences();
		}
		
		pref = Preferences.getPreferences();
        for(String key : prefMap.keySet())
		{
        	String value = prefMap.get(key);
        	// Blank or null values remove the key, so emptied fields are left out of the saved
        	// file instead of being saved as empty text.
        	if(value!=null && value.trim().length()!=0)
			{
	        	pref.setPref(key, prefMap.get(key));
	        } else {
	        	pref.removePref(key);
	               	}
		}
		
		pref.flushToDisk();
		// Records the saved path so it can be found again later.
		Userdata.getUserdata().setLastServerPrefFile(preferenceFile);
		statusLabel.setText("Preference file  \""+preferenceFile+"\"  saved.");
		
	}
	
	public void exitProgramAction()
	{
		System.exit(0);
	}
	
	public static ServerConfigureFrame getServerUtilFrame()
	{
		// Returns the newest frame, or null if none has been built yet.
		return defaultFrame;
	}
	
	public static boolean checkNumberTextField(JTextField textField)
	{
		// The default range is 1 to 99999, inclusive at both ends.
		return checkNumberTextField(textField, 1, 99999);
	}

	public static boolean checkNumberTextField(JTextField textField, int min, int max)
	{
		// Empty or all-space text counts as valid, so optional fields may be left blank.
		if(textField.getText().trim().length()==0)
			return true;
		
		try {
                        // With the default range, "42" passes, "0" is out of range, and "abc"
                        // throws NumberFormatException; both of the last two fall through to the
                        // error dialog.
                        int num = Integer.parseInt(textField.getText().trim());
                        if(num >= min && num <= max) {
				return true;
			}
		} catch (Exception e) {
				// not a number: report it below
		}

		JOptionPane.showMessageDialog(defaultFrame, "Please specify valid number", "Invalid Entry", JOptionPane.ERROR_MESSAGE);
		// Puts focus back on the bad field so the user can correct it right away.
		textField.requestFocus();
		return false;
	}
	
	private void initFileChooser()
	{
		// The save chooser is created once and reused, so later saves keep its filter and last
		// directory.
		if(saveFileChooser==null){
			saveFileChooser = new JFileChooser(){
                                static final long serialVersionUID = 1L;
				@Override
				public void approveSelection() 
				{
					File f = getSelectedFile(); 
					// With the XML filter selected, ".xml" is added before the exists check, so
					// the overwrite question is about the name that will actually be written.
					if(saveFileChooser.getFileFilter()instanceof DynamicFileFilter) {
						// This check ignores case, like the one in
						// savePreferenceButtonAction.
						if(!f.getPath().toLowerCase().endsWith(".xml")) {
							f = new File(f.getPath()+".xml");
						}
					}
					
					if(f.exists() && getDialogType() != OPEN_DIALOG) {
						int result = JOptionPane.showConfirmDialog(getTopLevelAncestor(), "The selected file already exists. Do you want to overwrite it?", "The file already exists", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")));
						switch(result) {
						case JOptionPane.YES_OPTION:
							// After Yes, the selection is approved and the existing file is
							// deleted.
							super.approveSelection();
							f.delete();
							return;
						case JOptionPane.NO_OPTION:
							return;
						// Closing the confirm box keeps the dialog open, as No does.
						default:
							return;
						}
					}
					super.approveSelection();
				}
			};
			saveFileChooser.addChoosableFileFilter(dff);
			saveFileChooser.setFileHidingEnabled(false);
			saveFileChooser.setCurrentDirectory(new File(Constants.HomeDir));
		}
	}

}
