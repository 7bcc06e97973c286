/*
 * Serializable holder of an email address and two flags, one for a finished session and one for a
 * deleted session; the fields are public, so they can be read or changed without the getters.
 */
package server.util;

import java.io.Serializable;

/**
 * The notification preferences for a particular user, identified by their email.
 */
public class UserEmailConfig implements Serializable
{
	public String email;
	public boolean notifySessionDone;
	public boolean notifySessionDelete;
	
	static final long serialVersionUID = 1l;
	
	public UserEmailConfig(String email, boolean notifySessionDone, boolean notifySessionDelete)
	{
		this.email = email;
		this.notifySessionDone = notifySessionDone;
		this.notifySessionDelete = notifySessionDelete;
	}
	
	/**
	 * Both flags keep the default false.
	 */
	public UserEmailConfig()
	{
		this.email = null;
	}
	
	public String getEmail()
	{
		return this.email;
	}
	
	public boolean isNotifySessionDone()
	{
		return this.notifySessionDone;
	}
	
	public boolean isNotifySessionDelete()
	{
		return this.notifySessionDelete;
	}
	
}
