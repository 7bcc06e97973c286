/*
 * Shows a table of packages (name, version, location, variables, sources) that is loaded from an
 * XML string in the preference map and written back to it. The constructor runs initComponents,
 * initLayout, initListeners and populateData in that order. populateData parses the XML into the
 * packages list, and updatePackageTable copies that list into the table model. Clicking one of the
 * first three column headers rebuilds the list from the current rows, sorts it, flips the
 * direction on each repeat click and marks the header with an arrow. Double-clicking a variables
 * or sources cell opens EditPackageDialog for that row, and updatePackageInfo later replaces the
 * row stored in selectedRowToEdit. When the parent frame is not a ServerUtilFrame, the table and
 * buttons are hidden and saving does nothing.
 */
package server.config;

import data.PreferencesConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.StringReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;

import pipeline.Constants;
import pipeline.Userdata;

import server.terminal.gui.ServerUtilFrame;

import ui.gui.ComponentFactory;

public class PackagesPanel extends JPanel implements ServerConfigurer
{
	static final long serialVersionUID = 1L;
	private final String west = "West";
	private final String east = "East";
	private final String north = "North";
	private final String south = "South";
	/**
	 * Pixel gaps used only by the SpringLayout constraints in initLayout.
	 */
	private final int panelMargin = 20;
	private final int dist = 5;
	private final int vDist = 8;

	/**
	 * Counts clicks on the current sort column, and its parity chooses the direction in
	 * sortByColumn and the header arrow; it resets to 0 when a different column is clicked.
	 */
	private int numClicks = 0;
	private int colClicked = -1;
	
	/**
	 * Working list used only for loading and sorting; once loaded, the table model holds the data,
	 * and savePreferences reads rows, not this list.
	 */
	private List<data.Package> packages;
	
	private Frame parent;
	private boolean isServerTerminal;// true if the parent is the Server Terminal frame
	private Map<String,String> prefMap;
	/**
	 * Row index captured by editAdvancedPackageInfo before the dialog opens; updatePackageInfo
	 * writes to this row.
	 */
	private int selectedRowToEdit;
		
	private JLabel packagesMappingLabel;
	private JTable packageTable;
	private PackageTableModel packageTableModel;
	private JScrollPane packageTableScrollPane;
	private JButton addPackageButton;
	private JButton removePackageButton;

	public PackagesPanel(Frame parent, Map<String,String> prefMap)
	{
		this.parent = parent;
		if (parent instanceof ServerUtilFrame)
		{
			isServerTerminal = true;
		}
		else
		{
			isServerTerminal = false;
		}
		this.prefMap = prefMap;
		// initLayout anchors the scroll pane to addPackageButton, so components must exist first;
		// populateData runs last because it fills the model and may relabel or hide components.
		initComponents();
		initLayout();
		initListeners();
		populateData();
	}

	private void initComponents()
	{
		packages=new LinkedList<>();
		packagesMappingLabel = ComponentFactory.label("<html>Please specify package name and version, the location, " +
								"and optionally sources and variables.<P>Double-click any cell to edit.</html>");
		packageTableModel = new PackageTableModel();
		// Overrides header creation so the header carries the sort-on-click listener.
		packageTable = new JTable(packageTableModel) {
			static final long serialVersionUID = 1L;
			@Override
			protected JTableHeader createDefaultTableHeader() {
				JTableHeader th=new JTableHeader(columnModel);
				th.addMouseListener(new MouseListener(){
					public void mouseClicked(MouseEvent e) {
						Point p = e.getPoint();
						// Converts the click's x position to a model column; columns 3 and 4
						// (variables, sources) are not sortable and are ignored.
						int index = columnModel.getColumnIndexAtX(p.x);
						int realIndex=columnModel.getColumn(index).getModelIndex();
						if(realIndex>2){
						    return;
						}else{
						    TableColumnModel colModel=packageTable.getColumnModel();
						    // Strips arrows from every header first so only the clicked column
						    // shows one.
						    removeArrowIcon(colModel);
						    
						    // Example: two clicks on Name give numClicks 1 then 2; a following
						    // click on Version resets it to 0, then increments it to 1.
						    if(colClicked!=realIndex){
						    	numClicks=0;
						        colClicked=realIndex;
						    }
						    numClicks++;
						    
						    // Rebuilds the list from the rows so that edits, additions and
						    // removals made since loading are included in the sort.
						    packages.clear();
						    for(int row=0; row<packageTableModel.getRowCount(); row++){
						    	packages.add(getPackage(row));
						    }
						    updatePackageTable(realIndex);
						    
						    // Odd counts mean comparator order and an up arrow; even counts mean
						    // reversed order and a down arrow, matching sortByColumn.
						    String arrowIcon="";
						    // Letters are used on Windows and triangle characters elsewhere;
						    // removeArrowIcon recognises exactly these forms.
						    if(Constants.isWindows){
						        if(numClicks%2==0)
						            arrowIcon="v";
						        else
						            arrowIcon="^";
						    }else{
						        if(numClicks%2==0)
						            arrowIcon="\u25BD";
						        else
						            arrowIcon="\u25B3";
							}
							String s = colModel.getColumn(index).getHeaderValue().toString();
							// The arrow follows two spaces, e.g. "Name  ^"; removeArrowIcon drops
							// the last character and trims back to "Name".
							colModel.getColumn(index).setHeaderValue(s+"  "+arrowIcon);
                            packageTable.getTableHeader().repaint();
						}
					}

					public void mousePressed(MouseEvent e) {

					}

					public void mouseReleased(MouseEvent e) {
					}

					public void mouseEntered(MouseEvent e) {
					}

					public void mouseExited(MouseEvent e) {
					}
				});					
				return th;
			}
		};
		// Five columns, in the same order as the rows built in updatePackageTable.
		packageTable.getColumnModel().getColumn(0).setPreferredWidth(100);
		packageTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		packageTable.getColumnModel().getColumn(2).setPreferredWidth(100);
		packageTable.getColumnModel().getColumn(3).setPreferredWidth(100);
		packageTable.getColumnModel().getColumn(4).setPreferredWidth(100);
		PackageTableCellRenderer renderer = new PackageTableCellRenderer();
		// The renderer also rewrites columns 3 and 4 by reading their map and list straight from
		// the model.
		packageTable.setDefaultRenderer(String.class, renderer);
		// Reordering is disabled so view column numbers equal model numbers, which mousePressed
		// (col 3/4), the renderer and getPackage depend on.
		packageTable.getTableHeader().setReorderingAllowed(false);
		packageTableScrollPane = new JScrollPane(packageTable);
		// The small preferred height is overridden by the SpringLayout constraints that stretch
		// the pane.
		packageTableScrollPane.setPreferredSize(new Dimension(300, 20));
		packageTableScrollPane.setSize(new Dimension(300, 200));
		removePackageButton = ComponentFactory.button("Remove");
		removePackageButton.setEnabled(false);
		addPackageButton = ComponentFactory.button("Add");
		// The Add button takes the Remove button's size so both buttons match.
		addPackageButton.setPreferredSize(removePackageButton
				.getPreferredSize());
	}

	private void initLayout()
	{
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		
		add(packagesMappingLabel);
		layout.putConstraint(north, packagesMappingLabel, panelMargin, north,
				this);
		layout.putConstraint(west, packagesMappingLabel, 30, west, this);
		
		add(packageTableScrollPane);
		// The table's right edge stays 30 px inside the panel and its bottom stays vDist above the
		// Add button, so it grows with the panel.
		layout.getConstraints(packageTableScrollPane).setConstraint(
				"East",
				Spring.sum(Spring.constant(-30),
						layout.getConstraint("East", this)));
        layout.getConstraints(packageTableScrollPane).setConstraint(
		    "South", 
		    Spring.sum(Spring.constant(-vDist),layout.getConstraint("North", this.addPackageButton)));

		layout.putConstraint(north, packageTableScrollPane, 16, south,
				packagesMappingLabel);
		layout.putConstraint(west, packageTableScrollPane, 0, west,
				packagesMappingLabel);
		
		add(addPackageButton);
		layout.putConstraint(east, addPackageButton, 0, east,
				packageTableScrollPane);
		// Add sits panelMargin above the bottom; Remove sits dist to its left on the same
		// baseline.
		layout.putConstraint(south, addPackageButton, -panelMargin, south,
				this);
		
		add(removePackageButton);
		layout.putConstraint(east, removePackageButton, -dist, west, addPackageButton);
		layout.putConstraint(south, removePackageButton, 0, south, addPackageButton);
		
		validate();
	}

	// initialize event listeners for gui components here
	private void initListeners()
	{
		// One listener enables Remove on selection changes and opens the editor on double-clicks.
		PackageTableListener listener = new PackageTableListener();
		packageTable.getSelectionModel().addListSelectionListener(listener);
		packageTable.addMouseListener(listener);
		packageTable.addMouseMotionListener(listener);
		
		this.removePackageButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				removePackageButtonAction();
			}
		});
		this.addPackageButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addPackageButtonAction();
			}
		});
	}
	
	public Frame getFrame()
	{
		return this.parent;
	}

	public void setPreferences(Map<String,String> prefMap)
	{
		this.prefMap = prefMap;
	}

	public final void populateData()
	{
		// Clears the list so that a repeated call does not duplicate packages.
		if (this.packages!=null && !this.packages.isEmpty()) {
			packages.clear();
		}
		if (this.isServerTerminal)
		{
			// The XML is expected to hold package elements under its root; if the key is absent,
			// the table is cleared by the updatePackageTable call below.
			String mappingInfo = this.prefMap.get(PreferencesConstants.KEY_ServerPackageMappingInfo);
			if (mappingInfo != null)
			{
				Element root = null;
				try{
					 root = new Builder().build(new StringReader(mappingInfo)).getRootElement();
				}catch(Exception ex){
					// A parse failure returns before updatePackageTable, so the table keeps
					// whatever rows it had.
					return;
				}

				Elements packageElements=root.getChildElements("package");
				for(int i=0; i<packageElements.size(); i++){
					data.Package p=data.Package.fromXML_XOM(packageElements.get(i));
					packages.add(p);
				}
			}
			// -1 skips sorting and keeps the XML order.
			updatePackageTable(-1);
			return;
		}
		this.packagesMappingLabel
			.setText("<html>Packages: Please use the Server Terminal tool to connect to server and edit. <br>For more information, click the Help button on lower left corner. </html> ");
		this.packageTableScrollPane.setVisible(false);
		this.addPackageButton.setVisible(false);
		this.removePackageButton.setVisible(false);
	}

    /**
     * Empties the model, sorts packages in place when sortedIndex is 0 to 2, then adds one row per
     * package in column order.
     */
    private void updatePackageTable(int sortedIndex){
        // update package table
        packageTable.removeAll();
        packageTableModel.clearAllRows();
        if(packages!=null){
            if(sortedIndex>=0)
                sortByColumn(sortedIndex);
                
            for (data.Package p : packages) {
                packageTableModel.addRow(new Object[]{
                            p.getName(),
                            p.getVersion(),
                            p.getLocation(),
                            p.getVariables(),
                            p.getSources()});
            }
		}
        packageTable.repaint();
    }
	
    // return true if no error
	public boolean preSavePreferences()
	{
		// Outside the Server Terminal nothing is editable, so validation always passes.
		if (!this.isServerTerminal)
		{
			return true;
		}
		int numPacks = this.packageTableModel.getRowCount();
		for (int i = 0; i < numPacks; i++)
		{
			// Only name (column 0) and location (column 2) must be non-blank; the first bad row is
			// selected and the check stops there. The casts rely on new rows starting with ""
			// rather than null.
			String name = (String) this.packageTableModel.getValueAt(i, 0);
			String location = (String) this.packageTableModel.getValueAt(i, 2);
			if (name.trim().length() == 0)
			{
				JOptionPane.showMessageDialog(this,
						"Please specify package name",
						"Invalid Entry",
						JOptionPane.ERROR_MESSAGE);
				this.packageTable.setRowSelectionInterval(i, i);
				return false;
			}
			if (location.trim().length() == 0)
			{
				JOptionPane.showMessageDialog(this,
						"Please specify package location",
						"Invalid Entry",
						JOptionPane.ERROR_MESSAGE);
				this.packageTable.setRowSelectionInterval(i, i);
				return false;
			}
		}
		return true;
	}

	public void savePreferences()
	{
		if (!this.isServerTerminal)
		{
			return;
		}
		
		// Rows are read in view order, so after a header sort the saved order is the sorted one.
		int numPacks = this.packageTableModel.getRowCount();
		List<data.Package> pkgs = new LinkedList<>();
		for (int i = 0; i < numPacks; i++)
		{
			pkgs.add(getPackage(i));
		}
		String hostname = this.prefMap.get(PreferencesConstants.KEY_Hostname);
		// Packages are also stored in Userdata, keyed by the hostname held in the preference map.
		Userdata.getUserdata().setPackages(hostname, pkgs);
		
		// Root "packageDefs" holds one element per package; populateData later reads children
		// named "package" back from this string.
		Element rootComplete=new Element("packageDefs");
        for (data.Package p : pkgs) {
            rootComplete.appendChild(p.toXML_XOM_Complete());
        }
        String packageMapping=rootComplete.toXML();
        
		this.prefMap.put(PreferencesConstants.KEY_ServerPackageMappingInfo, packageMapping);
	}

	public Map<String,String> getPreferences()
	{
		return this.prefMap;
	}

	@SuppressWarnings("unchecked")
    private data.Package getPackage(int row){
        String name=(String) this.packageTableModel.getValueAt(row, 0);
        String version=(String) this.packageTableModel.getValueAt(row, 1);
        String location=(String) this.packageTableModel.getValueAt(row, 2);
        Map<String,String> variables=(Map<String, String>) this.packageTableModel.getValueAt(row, 3);
        List<String> sources=(List<String>) this.packageTableModel.getValueAt(row, 4);
        data.Package p=new data.Package(name, version, location, variables, sources);
        return p;
    }
    
	private void removePackageButtonAction()
	{
		// getSelectedRow gives the lowest selected index; it is reused below to choose the next
		// selection.
		int selectedRow = this.packageTable.getSelectedRow();
		if (selectedRow == -1)
		{
			return;
		}
		// With rows 1 and 3 selected, 3 is removed before 1; removing 1 first would shift the old
		// row 3 to index 2.
		if(this.packageTable.getSelectedRowCount()>1) {
				List<Integer> selectedRows=new LinkedList<>();
				
				for(int row : this.packageTable.getSelectedRows())
					selectedRows.add(row);
				
				// remove from the bottom up so earlier indices stay valid
				Collections.sort(selectedRows);
				Collections.reverse(selectedRows);
				for(int row : selectedRows){
					this.packageTableModel.removeRow(row);
				}
		}
		else {
			this.packageTableModel.removeRow(selectedRow);
		}
		
		ListSelectionModel selectionModel = this.packageTable.getSelectionModel();
		int rowCount = this.packageTableModel.getRowCount();
		// Example: three rows, with row 2 removed, leaves rowCount 2, so row 1 (the new last row)
		// is selected.
		if (selectedRow >= rowCount)
		{
			selectionModel.setSelectionInterval(rowCount - 1, rowCount - 1);
		}
		else
		{
			selectionModel.setSelectionInterval(selectedRow, selectedRow);
		}
	}

	private void addPackageButtonAction()
	{
        // name the package "NewPackageN", using the first N not already taken
        String pack_name;
        boolean name_found=true;
        int i=0;
        // Tries NewPackage1, NewPackage2 and so on; with NewPackage1 and NewPackage3 present, the
        // loop stops at NewPackage2.
        do{
        	name_found=true;
            pack_name="NewPackage"+(++i);
            for(int j=0; j<packageTable.getRowCount(); j++){
                if( ((String) packageTable.getValueAt(j, 0)).equals(pack_name)){
                    name_found=false;
                }
            }
        }while(name_found==false);
        
        int selectedRow = this.packageTable.getSelectedRow();
        // With no selection, the new row is appended; otherwise it goes right after the selected
        // row. Both get an empty map and list so that the renderer and getPackage casts work.
        if (selectedRow == -1 || selectedRow >= this.packageTable.getRowCount())
        {// no row selected currently
            // add one row to packageTableModel
            this.packageTableModel.addRow(new Object[]
                            { pack_name, "", "", new LinkedHashMap<String, String>(), new LinkedList<String>() });
            
            int lastRow = this.packageTableModel.getRowCount() - 1;
            // select the newly added row
            this.packageTable.setRowSelectionInterval(lastRow, lastRow);
        } else
        {// a row has been selected currently
            // add a row after the selected row to packageTableModel
            this.packageTableModel.insertRow(selectedRow + 1, new Object[] 
                            { pack_name, "", "", new LinkedHashMap<String, String>(),
                             new LinkedList<String>() });
            // select the newly added row
            this.packageTable.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
        }
	}

	/**
	 * Remove is enabled only while some row is selected.
	 */
	private void packageTableRowChanged()
	{
		int selectedRow = this.packageTable.getSelectedRow();
		if (selectedRow == -1)
		{
			this.removePackageButton.setEnabled(false);
		}
		else
		{
			this.removePackageButton.setEnabled(true);
		}
	}

	private class PackageTableCellRenderer extends DefaultTableCellRenderer
	{
		static final long serialVersionUID = 1L;

		/**
		 * Returns the default table cell renderer.
		 * 
		 * @param table
		 *            the <code>JTable</code>
		 * @param value
		 *            the value to assign to the cell at
		 *            <code>[row, column]</code>
		 * @param isSelected
		 *            true if cell is selected
		 * @param hasFocus
		 *            true if cell has focus
		 * @param row
		 *            the row of the cell to render
		 * @param column
		 *            the column of the cell to render
		 * @return the default table cell renderer
		 */
		@SuppressWarnings("unchecked")
        public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			setEnabled(table == null || table.isEnabled());
			// On DefaultTableCellRenderer, setBackground records the unselected background, so
			// calling it before super gives unselected odd rows gray and lets selected rows keep
			// the selection color; null falls back to the table background.
			if (row % 2 == 1)
			{
				setBackground(new Color(230,230,230));
			}
			else
			{
				setBackground(null);
			}
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			// Sources are joined with ";" after stripping the trailing one, e.g. ["a","b"] becomes
			// "a;b"; a missing or non-list value keeps the default text.
			if (column == 4)
			{
				Object o = PackagesPanel.this.packageTableModel.getValueAt(row,4);
				if (o == null || !(o instanceof List))
				{
					return this;
				}
				StringBuilder text = new StringBuilder();
				List sources = (List) o;
				Iterator it = sources.iterator();
				while (it.hasNext())
				{
					Object s = it.next();
					text.append(s.toString());
					text.append(";");
				}
				if (text.toString().endsWith(";"))
				{
					text.deleteCharAt(text.length() - 1);
				}
				this.setText(text.toString());
			}
			else if (column == 3)
			{
				Object o = PackagesPanel.this.packageTableModel.getValueAt(row,3);
				if (o == null || !(o instanceof Map))
				{
					return this;
				}
				StringBuilder text = new StringBuilder();
				Map vars = (Map) o;
				Iterator it = vars.keySet().iterator();
				while (it.hasNext())
				{
					Object key = it.next();
					text.append(key.toString());
					text.append("=");
					text.append(vars.get(key).toString());
					text.append(";");
				}
				if (text.toString().endsWith(";"))
				{
					text.deleteCharAt(text.length() - 1);
				}
				this.setText(text.toString());
			}
			return this;
		}

	}

	private class PackageTableListener implements MouseInputListener, ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			// Waits until a selection change settles before updating the Remove button.
			if (!e.getValueIsAdjusting())
			{
				PackagesPanel.this.packageTableRowChanged();
			}
		}

		public void mouseClicked(MouseEvent e)
		{
		}

		public void mousePressed(MouseEvent e)
		{
			// Acts only on the second press of a double-click, and only for the variables and
			// sources columns; other columns are not handled here.
			if(e.getClickCount() != 2){//double click
				return;
			}
			Point p = e.getPoint();
			int row = PackagesPanel.this.packageTable.rowAtPoint(p);
			int col = PackagesPanel.this.packageTable.columnAtPoint(p);
			if (col == 3 || col == 4)
			{
				PackagesPanel.this.editAdvancedPackageInfo(row, col);
				return;
			}
		}

		public void mouseReleased(MouseEvent e)
		{
			PackagesPanel.this.packageTable.setCursor(
							Cursor.getDefaultCursor());
		}

		public void mouseEntered(MouseEvent e)
		{
		}

		public void mouseExited(MouseEvent e)
		{
		}

		public void mouseDragged(MouseEvent e)
		{
		}

		public void mouseMoved(MouseEvent e)
		{
		}
	}

	/**
	 * Replaces the row at selectedRowToEdit with the package's values and reselects it; an index
	 * outside the current rows (e.g. after the row was removed) is ignored.
	 */
	public void updatePackageInfo(data.Package pack)
	{
		if (selectedRowToEdit >= 0 && selectedRowToEdit < this.packageTableModel.getRowCount())
		{
			// update package table
			this.packageTableModel.removeRow(selectedRowToEdit);
			this.packageTableModel.insertRow(selectedRowToEdit,
					new Object[]
					{ pack.getName(), pack.getVersion(),
							pack.getLocation(), pack.getVariables(),
							pack.getSources() });
			this.packageTable.setRowSelectionInterval(selectedRowToEdit,
					selectedRowToEdit);
		}
	}

	@SuppressWarnings("unchecked")
	private void editAdvancedPackageInfo(int row, int col)
	{
		// editor for advanced package
		data.Package p = getPackage(row);
		// The row is stored before the dialog opens so that updatePackageInfo targets the row that
		// was clicked.
		selectedRowToEdit = row;
		EditPackageDialog epd = new EditPackageDialog(this, p, col);
		epd.setVisible(true);
	}
	
	@SuppressWarnings("deprecation")
    private void removeArrowIcon(TableColumnModel colModel){
        for(int i=0; i<colModel.getColumnCount(); i++){
            String s=colModel.getColumn(i).getHeaderValue().toString();
            if(Constants.isWindows){
                if(s.endsWith(" v")||s.endsWith(" ^")){
                    s=s.substring(0,s.length()-1).trim();
                }
            }else{
                s=s.replaceAll("\u25BD", "").trim();
                s=s.replaceAll("\u25B3", "").trim();
            }
            colModel.getColumn(i).setHeaderValue(s);
        }
    }

    /**
     * Sorts the list with the comparator for column 0, 1 or 2; any other index leaves the order
     * unchanged. It relies on numClicks having already been incremented: an odd count keeps
     * comparator order and an even count reverses it.
     */
    private void sortByColumn(int col_index){
        Comparator<data.Package> comparator=null;
        if(col_index==0)
            comparator=data.Package.NAME_SORT;
        else if(col_index==1)
            comparator=data.Package.VERSION_SORT;
        else if(col_index==2)
            comparator=data.Package.LOCATION_SORT;
        else
            return;
        
        Collections.sort(packages, comparator);
        if(numClicks%2==0)
            Collections.reverse(packages);
    }
}
