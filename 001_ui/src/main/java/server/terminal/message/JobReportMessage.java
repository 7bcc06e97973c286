package server.terminal.message;

import java.util.List;
import java.util.Set;

import messaging.AbstractMessage;

/**
 * Job report gathered from three sources, typed "jobReport".
 */
public class JobReportMessage extends AbstractMessage
{
	public JobReportMessage(String source, String sink, List<String> pluginJobs, List<String> gridManagerJobs, Set<String> dbJobs)
	{
		super(source, sink, "jobReport");
		this.pluginJobs = pluginJobs;
		this.gridManagerJobs = gridManagerJobs;
		// All three collections are kept as passed in; any may be null.
		this.dbJobs = dbJobs;
	}

	/**
	 * @return the dbJobs
	 */
	public Set<String> getDbJobs() { return dbJobs; }

	/**
	 * @param dbJobs
	 *            the dbJobs to set
	 */
	public void setDbJobs(Set<String> dbJobs) { this.dbJobs = dbJobs; }

	/**
	 * @return the gridManagerJobs
	 */
	public List<String> getGridManagerJobs() { return gridManagerJobs; }

	/**
	 * @param gridManagerJobs
	 *            the gridManagerJobs to set
	 */
	public void setGridManagerJobs(List<String> gridManagerJobs) { this.gridManagerJobs = gridManagerJobs; }

	/**
	 * @return the pluginJobs
	 */
	public List<String> getPluginJobs() { return pluginJobs; }

	/**
	 * @param pluginJobs
	 *            the pluginJobs to set
	 */
	public void setPluginJobs(List<String> pluginJobs) { this.pluginJobs = pluginJobs; }

	private List<String> pluginJobs;
	private List<String> gridManagerJobs;
	/**
	 * A Set, so duplicate job names collapse here, unlike the two lists.
	 */
	private Set<String> dbJobs;
	static final long serialVersionUID = 1;
}
