package server.config;

import java.util.Map;

/**
 * The frame calls setPreferences before populateData, and preSavePreferences on every panel before
 * any savePreferences.
 */
public interface ServerConfigurer 
{
	// call this when showing this panel : you need to retrieve data from Preferences
	public void populateData();
	public boolean preSavePreferences(); // if anything check or override here
	public void savePreferences(); // ready to save, put Preferences on Map
	public Map<String, String> getPreferences();  // return Map
	public void setPreferences(Map<String,String> prefMap);
}
