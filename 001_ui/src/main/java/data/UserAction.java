/*
 * Holds one user request about a workflow as a serializable record: the kind of action, who asked
 * and who moderated, when, and which file, workflow path and workflow ids it concerns. The
 * constructors preset the action, RENAME with a new name or UPDATE_WITH linking an original and a
 * changed workflow id. Everything else is plain field access with no checks.
 */
package data;

import java.io.Serializable;
import java.util.Date;

public class UserAction implements Serializable {

	public static enum Status {
		WAITNG, APPROVED, DECLINED, NO_ACTION_NEEDED
	}

	public static enum Action {
		RENAME, UPDATE_WITH, RENAME_PACKAGE, DELETE, ADD, APPROVE, DECLINE
	}

	public static enum Result {
		OK, ERROR
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setId assigns it, since no constructor sets it.
	 */
	private Integer id;
	/**
	 * This initializer runs under every constructor, so each new request starts as WAITNG until
	 * setStatus moves it on.
	 */
	private Status status = Status.WAITNG;
	private Action action;
	private Date requestDate, moderationDate;
	private String filePath, workflowPath, requestorName, moderatorName;
	private String originalWorkflowId, changedWorkflowId, newWorkflowName;

	/**
	 * Only this constructor stamps requestDate with the current time; the other two leave it null
	 * unless setRequestDate is called.
	 */
	public UserAction() {
		requestDate = new Date();
	}

	/**
	 * Stores only the new workflow name and the RENAME action; paths, ids, names and dates stay
	 * null.
	 */
	public UserAction(String newWfName) {
		setNewWorkflowName(newWfName);
		setAction(Action.RENAME);
	}

	/**
	 * Marks the request UPDATE_WITH and records where the file and workflow live plus both
	 * workflow ids; requestor, moderator and dates stay unset.
	 */
	public UserAction(String filePath, String workflowPath, String originalWorkflowId, String changedWorkflowId) {
		this.filePath = filePath;
		this.workflowPath = workflowPath;
		this.originalWorkflowId = originalWorkflowId;
		this.changedWorkflowId = changedWorkflowId;
		setAction(Action.UPDATE_WITH);
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Date getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}

	public Date getModerationDate() {
		return moderationDate;
	}

	public void setModerationDate(Date moderationDate) {
		this.moderationDate = moderationDate;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getWorkflowPath() {
		return workflowPath;
	}

	public void setWorkflowPath(String workflowPath) {
		this.workflowPath = workflowPath;
	}

	public String getRequestorName() {
		return requestorName;
	}

	public void setRequestorName(String requestorName) {
		this.requestorName = requestorName;
	}

	public String getModeratorName() {
		return moderatorName;
	}

	public void setModeratorName(String moderatorName) {
		this.moderatorName = moderatorName;
	}

	public String getOriginalWorkflowId() {
		return originalWorkflowId;
	}

	public void setOriginalWorkflowId(String oldView) {
		this.originalWorkflowId = oldView;
	}

	public String getChangedWorkgflowId() {
		return changedWorkflowId;
	}

	public void setChangedWorkflowId(String newView) {
		this.changedWorkflowId = newView;
	}

	public String getNewWorkflowName() {
		return newWorkflowName;
	}

	public void setNewWorkflowName(String newWorkflowName) {
		this.newWorkflowName = newWorkflowName;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	/**
	 * Prints only the two workflow ids, so requests that differ in status, action or names can
	 * print identically.
	 */
	@Override
	public String toString() {
		return "UserAction [originalWorkflowId=" + originalWorkflowId + ", changedWorkflowId=" + changedWorkflowId
				+ "]";
	}

}
