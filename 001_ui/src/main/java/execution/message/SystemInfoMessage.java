/*
 * Describes the release and host of one side of a connection in public fields, tagged
 * "systemInfo". The first constructor fills them from local Constants. The second sends the
 * release numbers plus the server's user email settings, with interface and OS left null. The
 * third copies values the caller supplies.
 */
package execution.message;

import messaging.AbstractMessage;

import pipeline.Constants;

import server.util.UserEmailConfig;

public class SystemInfoMessage extends AbstractMessage{
	public int majorReleaseNumber;
	public int minorReleaseNumber;
	public int pointReleaseNumber;
	public int buildNumber;
	public String pipelineInterface;
	public String osName;
	public String osVersion;
	public UserEmailConfig emailConfigInfo; //User email configuration on the server side.
	static final long serialVersionUID =1;

	public SystemInfoMessage(String from, String to){
		super(from, to, "systemInfo");

		// Release numbers are fixed at 6.0.1 in this constructor and the next; only the third
		// constructor lets a caller set them.
		majorReleaseNumber = 6;
		minorReleaseNumber = 0;
		pointReleaseNumber = 1;
		buildNumber = Constants.buildNumber;
		pipelineInterface = Constants.pipelineInterface();
		osName	= Constants.OSName;
		osVersion = Constants.OSVersion;
		emailConfigInfo = null;
	}
	
	public SystemInfoMessage(String from, String to, UserEmailConfig config){
		super(from, to, "systemInfo");

		majorReleaseNumber = 6;
		minorReleaseNumber = 0;
		pointReleaseNumber = 1;
		buildNumber = Constants.buildNumber;
		pipelineInterface = null;
		osName	= null;
		osVersion = null;
		emailConfigInfo = config;
	}
	
	public SystemInfoMessage(String from,
							 String to, 
							 int majorReleaseNumber,
							 int minorReleaseNumber,
							 int pointReleaseNumber,
							 int buildNumber,
							 String pipelineInterface,
							 String osName,
							 String osVersion){
		
		super(from, to, "systemInfo");

		this.majorReleaseNumber = majorReleaseNumber;
		this.minorReleaseNumber = minorReleaseNumber;
		this.pointReleaseNumber = pointReleaseNumber;
		this.buildNumber = buildNumber;
		this.pipelineInterface = pipelineInterface;
		this.osName	= osName;
		this.osVersion = osVersion;
		// No email settings travel with a message built this way.
		this.emailConfigInfo = null;
	}
}
