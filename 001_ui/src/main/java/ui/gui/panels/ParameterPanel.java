package ui.gui.panels;

import data.parameter.ConcreteParameter;

/**
 * Interface for panels that depends on selected parameter in parameter table
 * 
 */
public interface ParameterPanel {
	
	/**
	 * Called when the parameter has changed
	 * 
	 * @param parameter the parameter
	 */
	public void parameterTableRowChanged(ConcreteParameter parameter);
	
}
