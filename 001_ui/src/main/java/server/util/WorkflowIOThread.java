package server.util;

import entity.dao.SessionDAO;
import entity.ram.SessionRAM;

import execution.ExecutionManager;
import execution.message.GetReconnectWorkflowXMLReplyMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This thread saves the pipe file or loads the pipe file that contains the workflow xml from disk
 */
public class WorkflowIOThread extends Thread {
	private String databaseLogPath;   //the path to the folder that contains the pipe files
	private String sessionxml;        //xml representation of the pipe file
	private long resettime;           //the reset time of the pipe, used to generate the sub folder to store the pipe file
	private String sessionId;         //the session id.
	private GetReconnectWorkflowXMLReplyMessage replyMessage; //the reply message, used to assign the loaded workflow xml
	private String from;                                      //the recipient of the reply
	private boolean isSave;                                   //whether to save a pipe or to load a pipe
	private static final Logger logger = Logger.getLogger(WorkflowIOThread.class.getName());
	/**
	 * Constructor to save a pipe
	 * @param databaseLogPath
	 * @param resettime
	 * @param sessionid
	 * @param sessionxml
	 */
	public WorkflowIOThread(String databaseLogPath, long resettime, String sessionid, String sessionxml)
	{
		if(databaseLogPath==null || databaseLogPath.trim().length()==0)
		{
			throw new IllegalArgumentException("Database log path can't be empty");
		}
		if(sessionxml==null || sessionxml.trim().length()==0)
		{
			throw new IllegalArgumentException("session xml can't be empty");
		}
		this.databaseLogPath = databaseLogPath;
		this.resettime = resettime;
		this.sessionId = sessionid;
		this.sessionxml = sessionxml;
		this.isSave = true;
		this.setName("WorkflowIOThread");
	}
	
	/**
	 * constructor to load a pipe
	 * @param databaseLogPath
	 * @param sessionid
	 * @param reply
	 * @param from
	 */
	public WorkflowIOThread(String databaseLogPath, String sessionid, GetReconnectWorkflowXMLReplyMessage reply, String from)
	{
		if(databaseLogPath==null || databaseLogPath.trim().length()==0)
		{
			throw new IllegalArgumentException("Database log path can't be empty");
		}
		if(sessionid==null || sessionid.trim().length()==0)
		{
			throw new IllegalArgumentException("session id can't be empty");
		}
		this.databaseLogPath = databaseLogPath;
		this.sessionId = sessionid;
		this.replyMessage = reply;
		this.from=from;
		this.isSave = false;
		this.setName("WorkflowIOThread");
	}
	@Override
	public void run(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		
		
		//load a pipe
		if(!isSave)
		{
			//if it is loading a pipe, but yet it can't find the reset time, then find the reset time from the session history using the session id.
			if(resettime==0){
				SessionRAM session = SessionDAO.getFromHistory(sessionId);
				if(session==null) return;
				this.resettime = session.getTime_reset();
			}
		}
		String monthDir = sdf.format(new Date(this.resettime));
		//this is the call to save the pipe
		if(isSave)
		{
			BufferedWriter pipeOut=null;
			try {
				//locate the path to store the pipe files
				File workflowDir = new File(this.databaseLogPath, "workflows");
				if(!workflowDir.exists())
					workflowDir.mkdirs();
				//find the sub folder that with name as yyyy-MM
				File workflowMonthDir = new File(workflowDir.getAbsolutePath(), monthDir);
				if(!workflowMonthDir.exists())
					workflowMonthDir.mkdir();
				//builds the pipe file with name sessionId.pipe
				File pipeFile = new File(workflowMonthDir.getAbsolutePath(), sessionId + ".pipe");
				FileWriter fstreampipe = new FileWriter(pipeFile);
				pipeOut = new BufferedWriter(fstreampipe);
				//write the xml to the pipe file
				pipeOut.write(sessionxml);
				pipeOut.close();
			}catch(Exception e){
				logger.log(Level.SEVERE, "WorkflowIOThread encountered an error\n", e);
			}finally{
				if(pipeOut!=null) try { pipeOut.close(); } catch(Exception e) { }
			}
		}
		//this is the code to load the pipe
		else
		{
			//find the path
			File workflowDir = new File(this.databaseLogPath, "workflows");
			if(!workflowDir.exists()) return;
			File workflowMonthDir = new File(workflowDir.getAbsolutePath(), monthDir);
			if(!workflowMonthDir.exists()) return;
			File pipeFile = new File(workflowMonthDir.getAbsolutePath(), sessionId + ".pipe");
			if(!pipeFile.exists()) return;
			System.out.println("read " + pipeFile.getAbsolutePath());
			FileReader fr = null;
			try{
				//read the xml from the pipe file
				fr = new FileReader(pipeFile);
				BufferedReader br = new BufferedReader(fr);
				String s;
				StringBuilder sb = new StringBuilder();
				while((s=br.readLine())!=null) {
					sb.append(s).append("\n");
				}
				fr.close();
				//assigned the loaded xml to the reply
				replyMessage.setWorkflowXML(sb.toString());
				//and send it to the recipient
				ExecutionManager.getExecutionManager().sendReconnectWorkflowXML(replyMessage, from);
			}catch(Exception e){
				logger.log(Level.SEVERE, "WorkflowIOThread encountered an error\n", e);
			}finally{
				if(fr!=null) try { fr.close(); } catch(Exception e) { }
			}
		}
	}

}
