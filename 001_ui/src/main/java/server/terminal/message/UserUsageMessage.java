/*
 * Carries a list of UserUsageItem entries under the fixed command type "userUsage".
 */
package server.terminal.message;

import execution.userManagement.UserUsageItem;

import java.util.List;

import messaging.AbstractMessage;

public class UserUsageMessage extends AbstractMessage
{
	public UserUsageMessage(String source, String sink, List<UserUsageItem> uuil)
	{
		super(source, sink, "userUsage");
		setUserUsageItems(uuil);
	}

	public List<UserUsageItem> getUserUsageItems() { return userUsageItemList; }

	/**
	 * Declared final so the constructor's call cannot reach a subclass override before that
	 * subclass has been initialised.
	 */
	public final void setUserUsageItems(List<UserUsageItem> uuil) { this.userUsageItemList = uuil; }

	private List<UserUsageItem> userUsageItemList;
	static final long serialVersionUID = 1;
}
