package ui.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Vertical list in which at most one clicked item is focused. Items implementing APListItem get
 * index and focus updates. Other components are laid out but get neither.
 */
public class APList extends JPanel {

	private ArrayList<Component> children;
	private int selectedIndex;
	private Component selectedComponent;
	
	/**
	 * Construct a new ActionPanelList object.
	 */
	public APList() {
		initComponents();
		initLayout();
	}
	
	private void initComponents() {
		children = new ArrayList<Component>();
		setBackground(Color.WHITE);
	}
	
	private void initLayout() {
		BoxLayout boxLayout = new BoxLayout(this, BoxLayout.Y_AXIS);
		setLayout(boxLayout);
	}
	
	/**
	 * Adds the element to the end of this list.
	 * 
	 * @param element - the element to add to this list
	 */
	public void addElement(Component element) {
		// Null elements are ignored.
		if (element == null) {
			return;
		}
		
		children.add(element);
		add(element);
		element.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				Object source = e.getSource();
				
				// Nothing to do if the selected component is clicked on again
				if (source == selectedComponent) {
					return;
				}
				
				// Unfocus the previous selection before focusing the new one, so only one item
				// shows focus.
				if (selectedComponent instanceof APListItem) {
					((APListItem) selectedComponent).setFocus(false);
				}
				
				if (source instanceof APListItem) {
					((APListItem) source).setFocus(true);
				}
				
				selectedComponent = (Component) source;
			}
		});
		// The index is the position at the time of adding, so the third element added gets 2.
		if (element instanceof APListItem) {
			((APListItem) element).setIndex(children.size() - 1);
		}
		validate();
	}
	
	/**
	 * Removes all of the elements from this list.
	 */
	public void removeAllElements() {
		removeAll();
		children.clear();
		selectedIndex = -1;
		selectedComponent = null;
		validate();
		repaint();
	}
	
	/**
	 * Removes the component from this list.
	 * 
	 * @param item - the item to remove from this list
	 */
	public void removeItem(Component item) {
		// Clears the selection and unfocuses the previously selected item.
		remove(item);
		children.remove(item);
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof APListItem) {
				((APListItem) children.get(i)).setIndex(i);
			}
		}
		if (selectedComponent instanceof APListItem) {
			((APListItem) selectedComponent).setFocus(false);
		}
		selectedIndex = -1;
		selectedComponent = null;
		validate();
		repaint();
	}
	
	/**
	 * Returns a copy of the list of the items in this list,
	 * with the first item being the first one added.
	 * 
	 * @return a copy of the items in this APL
	 */
	public List<Component> getItems() {
		// Returns a copy, so callers cannot change the list through it.
		ArrayList<Component> items = new ArrayList<Component>();
		items.addAll(children);
		return items;
	}
	
	/**
	 * @return the number of elements in this list
	 */
	public int getNumItems() {
		return children.size();
	}
	
	static final long serialVersionUID = 1L;
	
}
