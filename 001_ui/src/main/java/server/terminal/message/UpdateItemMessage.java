/*
 * Carries a list of UpdateItem entries under a command type chosen by the caller. The factory uses
 * that type to tell checking, installing and in-progress updates apart.
 */
package server.terminal.message;

import java.util.List;

import messaging.AbstractMessage;

import server.util.UpdateItem;

public class UpdateItemMessage extends AbstractMessage
{
	public UpdateItemMessage(String source, String sink, List<UpdateItem> list, String commandType)
	{
		super(source, sink, commandType);
		setUpdateItemList(list);
	}

	public List<UpdateItem> getUpdateItemList() { return updateItemList; }

	/**
	 * Declared final so the call from the constructor cannot dispatch to an override in a
	 * subclass.
	 */
	public final void setUpdateItemList(List<UpdateItem> list) { this.updateItemList = list; }

	private List<UpdateItem> updateItemList;
	static final long serialVersionUID = 1;
}
