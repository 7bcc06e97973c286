/*
 * Carries a map of preference names to values under a command type chosen by the caller, so one
 * class serves both reading and writing preferences. The six-argument constructor also stores
 * default values and a version token. The four-argument constructor leaves both of them null, so
 * readers must allow for null when the message was built that way.
 */
package server.terminal.message;

import java.util.Map;

import messaging.AbstractMessage;

public class PreferencesMessage extends AbstractMessage
{
	public PreferencesMessage(String source, String sink, String operation, Map<String, String> prefs)
	{
		super(source, sink, operation);
		this.preferences = prefs;
	}

	public PreferencesMessage(String source, String sink, String operation, Map<String, String> prefs,
			Map<String, String> defaultValues, String token)
	{
		super(source, sink, operation);
		this.preferences = prefs;
		setDefaultValues(defaultValues);
		versionToken = token;
	}

	public Map<String, String> getPreferences() { return preferences; }

	public void setPreferences(Map<String, String> prefs) { this.preferences = prefs; }

	private Map<String, String> preferences;

	public String getVersionToken() { return versionToken; }

	public void setVersionToken(String versionToken) { this.versionToken = versionToken; }

	/**
	 * The token is passed through unchanged. Nothing in this class reads or checks it.
	 */
	private String versionToken;
	private Map<String, String> defaultValues;

	static final long serialVersionUID = 1;

	public Map<String, String> getDefaultValues() { return defaultValues; }

	public void setDefaultValues(Map<String, String> defaultValues) { this.defaultValues = defaultValues; }
}
