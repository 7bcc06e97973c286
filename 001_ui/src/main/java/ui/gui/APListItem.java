package ui.gui;

/**
 * All items that are added to an APList must implement this interface.
 */
public interface APListItem {

	/**
	 * Sets the position of the item in its list.
	 * 
	 * @param index - the new index
	 */
	public void setIndex(int index);
	
	/**
	 * Selects or unselects this item.
	 * 
	 * @param focus - if true, selects this item, else unselects it
	 */
	public void setFocus(boolean focus);
	
}
