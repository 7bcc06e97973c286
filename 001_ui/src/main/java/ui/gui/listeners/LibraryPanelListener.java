package ui.gui.listeners;

import data.Datastore;
import data.PreferencesConstants;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import network.ConnectionManager;

import pipeline.Constants;
import pipeline.Preferences;

import ui.gui.actions.DeleteFromLibraryAction;
import ui.gui.actions.DownloadFromServerAction;
import ui.gui.actions.EmailWorkflowAction;
import ui.gui.actions.OpenAsCopyAction;
import ui.gui.actions.RemoveLibraryFromCacheAction;
import ui.gui.actions.ShowInFinderAction;
import ui.gui.actions.UpdateLibraryAction;
import ui.gui.panels.LibraryPanel;
import ui.gui.util.ModuleSQLReference;

/**
 * Mouse handler for a library panel showing modules as a tree or a list. Double-click opens a
 * module and right-click shows a context menu.
 */
public class LibraryPanelListener implements MouseListener {
	
	private LibraryPanel libPanel;
	private JTree tree;
	private JList list;
	
	/**
	 * Compared with Datastore.DB_PATH_PERSONALLIB to enable actions offered only in the personal
	 * library.
	 */
	private String database;
	
	/**
	 * Set only for server libraries, and the popup adds it only in that case.
	 */
	private UpdateLibraryAction updateAction;
	
	/**
	 * Creates a new instance with the given LibraryPanel.  No arguments can
	 * be null.  This also registers an UpdateLibraryAction if the
	 * given LibraryPanel is a server library
	 * @param libPanel
	 */
	public LibraryPanelListener(LibraryPanel libPanel, 
			JTree tree, JList list, String database) {
		if (libPanel == null || tree == null 
			|| list == null || database == null) {
			throw new IllegalArgumentException("Null arguments now allowed");
		}
		this.libPanel = libPanel;
		this.tree = tree;
		this.list = list;
		this.database = database;
		
		/* Possibly add a ref to the server libs */
		if (libPanel.isServerLibrary()) { 
			updateAction = new UpdateLibraryAction();
			ConnectionManager.getConnectionManager()
							 .addNetworkListener(updateAction);
		}
	}
	
	private void doubleClick(MouseEvent e) {
		/* if we double clicked a doc, then open it */
		ModuleSQLReference modRef = null;
		
		// Tree mode uses the node under the pointer, while list mode uses the current selection.
		if (libPanel.isTreeVisible()) {
			TreePath treePath = tree.getPathForLocation(e.getX(),
					e.getY());
			if (treePath == null) { return; }
			DefaultMutableTreeNode lastPathComp = (DefaultMutableTreeNode)
					treePath.getLastPathComponent();
			// Non-leaf nodes leave modRef null, so double-clicking a folder opens nothing.
			if (lastPathComp.isLeaf()) {
				/* only open this if it's a module node */
				if (! (lastPathComp.getUserObject() 
						instanceof ModuleSQLReference)) {
					return;
				}
				modRef = (ModuleSQLReference) lastPathComp.
						getUserObject();
			}
		} else {
			modRef = (ModuleSQLReference) list.getSelectedValue();
		}
		
		if (modRef != null) {
			modRef.openModule();
		}
	}
	
	
	public void mouseClicked(MouseEvent e) {	}
	public void mousePressed(MouseEvent e) {
		// Double-click and right-click are tested independently. On macOS a Ctrl+click also counts
		// as a right-click.
		if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
			doubleClick(e);
		}
		if (e.getButton() == MouseEvent.BUTTON3
			|| (Constants.isOSX && (e.getModifiers() & InputEvent.CTRL_MASK)
									== InputEvent.CTRL_MASK)) {
			rightClick(e);
		}
	}

	public void mouseReleased(MouseEvent e) { }
	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }
	
	/**
	 * Handles a right-click event by building a context menu and showing
	 * it.
	 * @param e
	 */
	private void rightClick(MouseEvent e) {
		
		/* build a context menu and show it below the selected file */
		JPopupMenu popup = new JPopupMenu();
		
		List<Action> actions = new LinkedList<Action>();
		
		if (libPanel.isTreeVisible()) {
			
			TreePath treePath = tree.getPathForLocation(e.getX(),
					e.getY());
			if (treePath != null) {
				DefaultMutableTreeNode lastPathComp = (DefaultMutableTreeNode)
						treePath.getLastPathComponent();
				/* leaf module node selected, so give it a popup */
				if (lastPathComp.isLeaf()) {
					// Any exception here, such as a leaf whose user object is not a
					// ModuleSQLReference, just leaves fewer actions in the menu.
					try {
						ModuleSQLReference modSQLRef = 
							(ModuleSQLReference) lastPathComp.getUserObject();
						
						File modFile = modSQLRef.getLocalFile();
						
						// With no local file, the module exists only on the server, so download is
						// the only action offered.
						if (modFile == null) {
							actions.add(new DownloadFromServerAction(modSQLRef));
						} else {
							if (modFile.exists() && !modFile.isDirectory()) {
								/* in the personal library, add the 'open as new copy'
								 * action */
								if (database.equals(Datastore.DB_PATH_PERSONALLIB)) {
									actions.add(new OpenAsCopyAction(modFile));
							/* delete from lib */
									actions.add(new DeleteFromLibraryAction(modFile, libPanel));
								}
							
								/* send via Finder */
								actions.add(new ShowInFinderAction(modFile));
	
								if (Constants.isOSX) {
									/* email via Finder */
									actions.add(new EmailWorkflowAction(modFile));
								}
							}
						}
					} catch (Exception ex) {
					}
				} else if (database.equals(Datastore.DB_PATH_PERSONALLIB)) {
					/* not a leaf node, so add a folder delete option */
					List<File> files = getChildrenFiles(lastPathComp);
					// Folder delete gathers the local files of every module below this node.
					actions.add(new DeleteFromLibraryAction(files, libPanel));
				}
				
			} // end if treepath wasn't null
			
		/* handle a right click in the list version */
		} else {
			int index = list.locationToIndex(e.getPoint());
			// locationToIndex returns the nearest cell even for points below the last one. The
			// bounds check keeps clicks on empty space from picking an item.
			if (index != -1
				&& list.getCellBounds(index, index).contains(e.getPoint())) {
				ModuleSQLReference modSQLRef = (ModuleSQLReference)
					list.getModel().getElementAt(index);
				File modFile = modSQLRef.getLocalFile();
				if (modFile != null && modFile.exists() && !modFile.isDirectory()) {
					if (database.equals(Datastore.DB_PATH_PERSONALLIB)) {
						actions.add(new OpenAsCopyAction(modFile));
					}

					/* send via Finder */
					actions.add(new ShowInFinderAction(modFile));
				}
			}
	
		}
		
		for (Action a : actions) {
			popup.add(a);
		}
		
		// Separator is added only when there are actions above the sort submenu.
		if (actions.size() > 0) { popup.addSeparator(); }
		
		/* append some radio buttons, one for each of the sort
		 * configuration options
		 */
		
		String sortBy = Preferences.getPreferences().getPref(
				PreferencesConstants.KEY_SortLibraryModulesBy);
		
		/* create the menu for the sort options and split them out into
		 * the two top-level menu items.  Then add a listener to each of
		 * them and update the preferences and refresh tree */
		final JMenu submenu = new JMenu("Sort modules by...");
		JRadioButtonMenuItem byServer = new JRadioButtonMenuItem("Server address");
		JRadioButtonMenuItem byType = new JRadioButtonMenuItem("Module type");
		
		// Any other stored value leaves neither option selected.
		if (sortBy.equals("address")) {
			byServer.setSelected(true);
		} else if (sortBy.equals("type")) {
			byType.setSelected(true);
		}
		
		byServer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				// The new order is stored first, then the tree is rebuilt so it takes effect at
				// once.
				Preferences.getPreferences().setPref(
						PreferencesConstants.KEY_SortLibraryModulesBy, 
						"address", true);
				libPanel.refreshTree();
			}
		});
		byType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				Preferences.getPreferences().setPref(
						PreferencesConstants.KEY_SortLibraryModulesBy, 
						"type", true);
				libPanel.refreshTree();
			}
		});
		
		submenu.add(byServer);
		submenu.add(byType);
		
		popup.add(submenu);
		
		if (libPanel.isServerLibrary()) {
			/* add an 'Update server libraries' option */
			popup.add(updateAction);
			
			if (tree != null) {
				/* get the currently selected node, and if it's an address
				 * (a non-leaf node whose name contains a '.'),
				 * then add the 'Remove server from cache' option */
				TreePath treePath = tree.getSelectionPath();
				// This uses the current tree selection, not the node under the pointer.
				if (treePath != null) {
					DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)
										treePath.getLastPathComponent();
					if (treeNode != null
						&& !treeNode.isLeaf()) {
						/* see if it's a server name */
						Object o = treeNode.getUserObject();
						if (o instanceof String) {
							String serverName = (String) o;
							// A non-leaf String node containing a dot is taken as a server
							// address.
							if (serverName.contains(".")) {
								popup.addSeparator();
								popup.add(
										new RemoveLibraryFromCacheAction(
												serverName));
							}
						}
					}
				}
			}
		}
		
		// Popup coordinates are relative to the visible component, so it is shown on whichever of
		// tree or list is displayed.
		if (libPanel.isTreeVisible()) {
			popup.show(tree, e.getX(), e.getY());
		} else {
			popup.show(list, e.getX(), e.getY());
		}
	}
	
	/**
	 * Recurses through subfolders. Leaves must hold ModuleSQLReference, and modules without a
	 * local file are skipped.
	 */
	private List<File> getChildrenFiles(DefaultMutableTreeNode node) {
		List<File> ret = new LinkedList<File>();
		for (int i=0 ; i<node.getChildCount() ; ++i) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)
					node.getChildAt(i);
			if (child.isLeaf()) {
				ModuleSQLReference modSQLRef = (ModuleSQLReference)
						child.getUserObject();
				File f = modSQLRef.getLocalFile();
				if (f != null) { ret.add(f); }
			} else {
				ret.addAll(getChildrenFiles(child));
			}
		}
		return ret;
	}

}
