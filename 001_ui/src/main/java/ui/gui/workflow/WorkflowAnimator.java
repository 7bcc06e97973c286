package ui.gui.workflow;

import data.module.ModuleGroup;

import entity.ExecutionStatus;
import entity.ram.ConcreteInstanceRAM;
import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;
import entity.ram.SessionRAM;

import execution.status.ExecutionError;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ui.common.ModuleExecutionStatus;
import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.PopupDescriptionBox;
import ui.gui.dialogs.ExecutionLogDialog;
import ui.gui.module.ConditionalModuleGUI;
import ui.gui.module.DataModuleGUI;
import ui.gui.module.ModuleConnectLine;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.module.StudyModuleGUI;
import ui.gui.module.WebServiceModuleGUI;

import util.TimeCalculator;
import util.aggregator.WorkflowUpdateListener;

import validation.ValidationEvent;
import validation.ValidationListener;
import validation.exceptions.MultipleServerException;
import validation.exceptions.ServerNotFoundException;
import validation.exceptions.ValidationException;
import validation.exceptions.WorkflowCycleException;

/**
 *	This is the core class that animates the workflow's state of execution.
 * 
 */
public class WorkflowAnimator implements ValidationListener, WorkflowUpdateListener, ActionListener
{		
	// Maintain a reference to the workflow and frame
	private WorkflowGUI workflow;
	private Timer timer;
	private PipelineFrame mainFrame;
		
	// Maintain a reference to the session basepath for validation status bar display
	private String basepath;

	////////////////////////////////////
	// execution refresh and status   //
	////////////////////////////////////
	// ----- Execution start time
	private long execution_start_time = 0;
	// ----- Execution stopped time
	private long execution_stop_time = 0;
	// ----- Execution sync time
	private long executionLocalSyncTime = 0;
	private long executionServerSyncTime = 0;
	// ----- Workflow percent_done
	private int workflowPercentDone = 0;

	// ----- Execution status enumeration
	public static enum Count{NONE,SOME,ALL}

	
	// Sets the delay (in milliseconds) between animation step frames
	private int animation_refresh_period = 450;

	
	/////////////////////////
	// Workflow validation //
	/////////////////////////
	// ----- Latest validation status message
	private String latestValidationStatusMsg; //one status string 
	// ----- Latest secondary validation status message
	private String latestValidationStatusMsg2;
	// ----- Set of validation exceptions from a Validation attempt
	private List<ValidationException> validation_exceptions;
	// ----- Private copy of the list of ModuleGUIs
	private List<ModuleGUI> allModuleGUIs;

	///////////////////////////////////
	// Execution status booleans //
	///////////////////////////////////
	private boolean validation_error = false;
	private boolean validation_complete = false;
	private boolean execution_finished;
	private Count execution_error_count = Count.NONE;
	private boolean execution_stopped = false;
	private boolean execution_running = false;
	private boolean workflowBacklogged;
	private boolean execution_initializing = false;
	private boolean execution_paused = false;
	private boolean execution_pausing = false;
	
	/**
	 * Constructor for this class
	 */
	public WorkflowAnimator(WorkflowGUI _workflow)
	{
		// Store a reference to the workflow
		workflow = _workflow;

		// Set-up the validation exceptions list
		validation_exceptions = workflow.getValidationExceptions();
		latestValidationStatusMsg = new String();
		latestValidationStatusMsg2 = new String();
		
		// Store a copy of the list of ModuleGUIs
		allModuleGUIs = workflow.getAllModuleGUIsList();
	    		
		// Create the timer and save reference to main frame
		timer = new Timer(animation_refresh_period,this);
		// The frame is looked up once and reused by every later event.
		mainFrame = PipelineFrame.getPipelineFrame();
	}
	
	public String getBasePath() { return basepath; }
	
	/** 
	 * Return whether or not the exection is finished 
	 */
	public boolean executionIsFinished() {
		return execution_finished;
	}
	public boolean executionHasError() {
		// SOME and ALL both count as an error; only ALL counts as a failed module.
		return (execution_error_count.equals(Count.SOME) || execution_error_count.equals(Count.ALL));
	}
	public boolean executionHasFailedModule() {
		return execution_error_count.equals(Count.ALL);
	}
	public boolean executionIsRunning() {
		return execution_running;
	}
	public boolean executionIsPaused() {
		return execution_paused;
	}
	public boolean executionIsPausing() {
		return execution_pausing;
	}	
	public boolean executionIsStopped() {
		return execution_stopped;
	}
	public boolean executionIsBacklogged(){
		return workflowBacklogged;
	}
	public boolean executionIsInitializing(){
		return execution_initializing;
	}
	public boolean validationHasError(){
		return validation_error;
	}
	public boolean validationIsComplete() {
		return validation_complete;
	}
	// this should probably be a more "finalized" kind of mutator
	// as it implies an important functional state of the workflow
	public void setExecutionStopped(boolean stopped)
	{
		this.execution_stopped = stopped;
	}	
	public void setExecutionPaused(boolean paused)
	{
		this.execution_paused = paused;
	}
	public void setExecutionPausing(boolean pausing)
	{
		this.execution_pausing = pausing;
	}
	public List<ValidationException> getValidationExceptions(){
		return validation_exceptions;
	}
	public String getValidationStatus(){
		return latestValidationStatusMsg;
	}
	
	public void reset()
	{
		validation_error = false;
		validation_complete = false;
		execution_finished = false;
		execution_error_count = Count.NONE;
		execution_stopped =false;
		execution_running = false;
		execution_initializing = false;
		execution_paused = false;
		execution_pausing = false;
		validation_exceptions.clear();
		execution_start_time = 0;
		execution_stop_time = 0;
		executionLocalSyncTime = 0;
		executionServerSyncTime = 0;
		workflowPercentDone = 0;
		PipelineFrame.getPipelineFrame().getErrorsPanel().clearValidationExceptions();
	}
	
	/////////////////
	// Functional	
	/////////////////
	
	public void start()
	{
		// reset() also clears the errors panel and the validation exceptions before the timer
		// starts.
		this.reset();
		execution_finished = false;
		execution_start_time = new Date().getTime();
		execution_stop_time = 0;
		execution_running = true;
		allModuleGUIs = workflow.getAllModuleGUIsList();
		timer.start();
	}

	/**
	 * Unlike start(), this keeps execution_start_time, so the elapsed time continues from the
	 * original start.
	 */
	public void restart()
	{
		// ----- Reset the flags on the animator
		validation_error = false;
		validation_complete = false;
		execution_finished = false;
		execution_error_count = Count.NONE;
		execution_stopped =false;
		execution_running = true;
		execution_initializing = false;
		execution_paused = false;
		execution_pausing = false;
		validation_exceptions.clear();
	
		// ----- Reset the timers
		execution_stop_time = 0;
		executionLocalSyncTime = 0;
		executionServerSyncTime = 0;
		workflowPercentDone = 0;

		timer.restart();
	}
	
	/**
	 * This method is called to stop the workflow animation
	 */
	public void stop() {
		// Only the first stop time is kept, so calling stop() again does not move it. complete()
		// sets finished first, so the elapsed time freezes at this value.
		if (execution_stop_time == 0) execution_stop_time = new Date().getTime();
		execution_running = false;
		timer.stop();
	}
	
	/**
	 * Completes the workflow animation process
	 */
	public void complete() {
		execution_finished = true;
		stop();
	}
	
	public void stopWithValidationExceptions(final List<ValidationException> exceptions)
	{		
		// This runs on the event dispatch thread because it changes Swing components. The list
		// argument is captured and copied inside the Runnable.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Clear the existing Validation Exceptions
				validation_exceptions.clear();
				validation_exceptions.addAll(exceptions);

				// Get list of ModuleGUI's from the workflow
				allModuleGUIs = workflow.getAllModuleGUIsList();
		
				for (ValidationException ve : validation_exceptions)
				{	
					if (ve instanceof WorkflowCycleException)
					{
						List<String> module_list = ((WorkflowCycleException)ve).getPath();
						List<ModuleConnectLine> connection_lines = new ArrayList<ModuleConnectLine>();
						ModuleGUI last_module = null;

						for (String s: module_list)
						{
							ModuleGUI module = workflow.getModuleGUIByID(s);
						
							if (module != null)
							{
								if (last_module != null)
								{
									connection_lines.addAll(workflow.getConnectionsBetweenModules(last_module, module));
								}
							
								// Final state is to set the component to be in state of ERROR
								if (!module.getProgressAnimation().isError())
								{									
									module.setState(ModuleExecutionStatus.MODULE_ERROR);
									module.setStatus(2, "Part of Cycle", "");
								}
							}

							// This is assigned even when no module was found. A missing ID
							// therefore breaks the chain, and no connection is looked up across
							// it.
							last_module = module;
						}

						// Set all the connection lines to be bad
						for (ModuleConnectLine line : connection_lines) 
						{
							line.setBadConnection(true);
						}
					
						// Each handled subclass skips the per-module-ID handling at the bottom of
						// the loop.
						continue;
					}
					else if (ve instanceof ServerNotFoundException)
					{						
						List<String> module_list = ((ServerNotFoundException)ve).getModuleIDList();

						for (String s: module_list)
						{
							ModuleGUI module = workflow.getModuleGUIByID(s);
						
							if (module != null)
							{
								// Final state is to set the component to be in state of ERROR
								if (!module.getProgressAnimation().isError())
								{									
									module.setState(ModuleExecutionStatus.MODULE_ERROR);
									module.setStatus(2, "Validation Error", "");
									
									// Recursively paint all ModuleGroups as error
									ModuleGroupPainter parentMGP = module.getParentModuleGroupPainter();
									if(parentMGP != null){
										paintMGErrors(parentMGP);
									}

									// Set the error colors of DataModuleGUI
									if(module instanceof DataModuleGUI){
										DataModuleGUI dmgui = (DataModuleGUI)module;
										dmgui.updateDataSourceErrorColor();
									} else if(module instanceof StudyModuleGUI){
										StudyModuleGUI smgui = (StudyModuleGUI) module;
										smgui.updateStudyErrorColor();
									}
								}
							}
						}

						continue;
					}
					else if (ve instanceof MultipleServerException)
					{						
						// A MultipleServerException marks every module, not just the ones it
						// names.
						for(ModuleGUI module : allModuleGUIs){
							// Final state is to set the component to be in state of ERROR
							module.setState(ModuleExecutionStatus.MODULE_ERROR);
							module.setStatus(2, "Validation Error", "");
							
							// Set the error colors of DataModuleGUI
							if(module instanceof DataModuleGUI){
								DataModuleGUI dmgui = (DataModuleGUI)module;
								dmgui.updateDataSourceErrorColor();
							} else if(module instanceof StudyModuleGUI){
								StudyModuleGUI smgui = (StudyModuleGUI) module;
								smgui.updateStudyErrorColor();
							}
						}

						continue;

					}

					//Base Validation Exception - Set as error and move on
					for (ModuleGUI module : allModuleGUIs)
					{
						// A base exception is matched to modules by ID. An ID with no matching
						// module marks nothing.
						if (module.getModule().getID().equals(ve.getModuleID()))
						{
							// Recursively paint ModuleGroups as error
							ModuleGroupPainter parentMGP = module.getParentModuleGroupPainter();
							if(parentMGP != null){
								paintMGErrors(parentMGP);
							}

							// Final state is to set the component to be in state of ERROR
							module.setState(ModuleExecutionStatus.MODULE_ERROR);
							module.setStatus(2, "Validation Error", "");
							
							// Set the error colors of DataModuleGUI
							if(module instanceof DataModuleGUI){
								DataModuleGUI dmgui = (DataModuleGUI)module;
								dmgui.updateDataSourceErrorColor();
							} else if(module instanceof StudyModuleGUI){
								StudyModuleGUI smgui = (StudyModuleGUI) module;
								smgui.updateStudyErrorColor();
							}
						}
					}
				}
				
				// ----- Show as an error in all the status bars
				 validation_error = true;
				// ----- Stop button switches to reset button for workflow
				workflow.executionStopped();
				// ----- Disable the Execution Log Dialog
				workflow.getExecutionLogDialog().setState(ExecutionLogDialog.State.DISABLED);

				// ----- Add validation exceptions to workflow 
				workflow.clearValidationExceptions();

				for(ValidationException e : exceptions){
					workflow.addValidationException(e);
				}

				mainFrame.showErrorsBalloonAction();
				stop();
			}
		});
	}
	
	/** ----- Methods for handling AWT Events
	 * This method is called by the timer to update the status of 
	 *  the animating modules in the workflow at specified intervals
	 */	
	public void actionPerformed(ActionEvent e) 
	{
		// While the frame is minimised, ticks are skipped but the timer keeps running, so
		// animation resumes on restore without a restart.
		if (mainFrame.isIconified())
		{
			return;
		}
		
		// ----- Make sure this workflow is loaded to prevent NPE
		if (!workflow.isCurrentWorkflow())
		{
			return;
		}	
			
		//Try to update modules that are being animated
		List<ModuleGUI> currModGUIs = workflow.getCurrentModuleGroupPainter().getModuleGUIs();
		// Only modules in the currently displayed group are stepped. Modules in other groups do
		// not advance until that group is shown.
		for (ModuleGUI m : currModGUIs)
		{
			if (m.isAnimating())
			{
				// Make sure that the component has a popup description box
				PopupDescriptionBox popup_dbox = m.getPopupDescriptionBox();
				if (popup_dbox != null)
				{
					popup_dbox.setDescription(m.getStatusDescription());
					popup_dbox.setFillColor(m.getStatusColor());
				}
				m.getProgressAnimation().step();
				m.updateStatusLabel();
				Rectangle r = workflow.getCurrentModuleGroupPainter().zoomAdjustment(m.getAnimationBounds());
				workflow.getCurrentModuleGroupPainter().repaint(r);
			}
		}

		workflow.updateControlBar();
		
	}
	
	/**
	*	Updates the execution status of the module and its parent groups
	*	based on the instance event that has occurred
	*/
	public void instanceEvent(InstanceRAM instance, long timestamp){
		String nodeName = instance.getNodeName();

		ModuleGUI m = workflow.getModuleGUIByID(nodeName);
		if(m == null)
		{
			return;
		}

		// we can be sure InstanceRAM represents ConcreteInstanceRAM
		// as we filter out modules of type ConditionalModuleGUI and WebServiceModuleGUI
		if(!(m instanceof ConditionalModuleGUI) && !(m instanceof WebServiceModuleGUI)){
			// The cast relies on the type filter above. Any other module type whose instance is
			// not a ConcreteInstanceRAM would throw ClassCastException here.
			ConcreteInstanceRAM concreteInstance = (ConcreteInstanceRAM) instance;
			setWorkflowTiming(concreteInstance.getTime_queued(), timestamp, concreteInstance.getTime_completed());
		}

		m.getExecutionStatus().setInstance(instance, timestamp); //setInstance manages Instances at one-level below.
		ModuleGUI parentMG = m.getParentModuleGroupPainter().getModuleGUISelf();
		// This walks up through every enclosing group, so each level's counts include the
		// instance. The loop ends at the group with no ModuleGUI of its own.
		while(parentMG != null){
			parentMG.getExecutionStatus().setInstance(instance, timestamp);
			parentMG = parentMG.getParentModuleGroupPainter().getModuleGUISelf();
		}
		
		// Print out updates to the Execution Log
		int status = instance.getStatus();
		// The instance status is overwritten by the module's state, but the last test below still
		// reads the instance status directly.
		status = m.getState(); // from the module's state instead

		//Attempt to update only the current row
		if(workflow.getExecutionLogDialog().isVisible() ||
			status == ModuleExecutionStatus.MODULE_INITIALIZING ||
			status == ModuleExecutionStatus.MODULE_SUBMITTING ||
			status == ModuleExecutionStatus.MODULE_QUEUED ||
			instance.getStatus() == 8){

			workflow.getExecutionLogDialog().updateInstance(m, instance.getNumber());
		}
	}
	
	/**
	*	Copies the node's execution information to the module's
	*	execution status and updates the module's state
	*/
	public ModuleGroup nodeEvent( NodeRAM node, long timestamp)
	{
		String nodeName = node.getName();
		ExecutionStatus nodeExecStatus = node.getExecStatus();

		ModuleGUI m = workflow.getModuleGUIByID(nodeName);
		//Secondarily, update the workflow % for ModuleGroupGUI
		if(node.getCardinality() != 0 && nodeName.equals(workflow.getModuleGroup().getID()))
		{
			// This is integer division, guarded against zero cardinality, and only done for the
			// workflow's own top-level group. Example: 7 completed of 9 gives 700 / 9 = 77.
			workflowPercentDone = (nodeExecStatus.getNumCompleted() * 100) / node.getCardinality();
		}

		// update NodeRAM to ModuleExecutionStatus
		ModuleExecutionStatus execStatus = m.getExecutionStatus();
		execStatus.setCardinality(node.getCardinality());
		execStatus.setNodeExecStatus(nodeExecStatus);
		execStatus.setCancelled(node.isCancelled());
		execStatus.setStaging(node.isStaging());
		execStatus.setTransferTotalBytes(node.getTransfer_total_size());
		execStatus.setTransferredBytes(node.getTransferred_size());
		if(node.getErrors() != null){
			Set<String> errors = new HashSet<>();
			for(ExecutionError err : node.getErrors())
				errors.add(err.getMessage());
			execStatus.setNodeErrors(errors);
		}

		updateStatus(m);

		return m.getModule().getParentModule();
	}

	public void groupEvent(ModuleGroup mg){
		ModuleGUI m = workflow.getModuleGUIByID(mg.getID());
		if(m == null) return;
		ModuleExecutionStatus execStatus = m.getExecutionStatus();

		//re-calculate numbers
		execStatus.clear();
		// Only leaf modules are summed. The recursive list already reaches the children of nested
		// groups, so adding nested groups too would count their instances twice.
		for(ModuleGUI mgui : ((ModuleGroupGUI)m).getChildrenModuleGUIsRecursive()){
			if(mgui instanceof ModuleGroupGUI){
				continue;
			} else {
				execStatus.add(mgui.getExecutionStatus());
			}
		}

		updateStatus(m);
	}

	private void updateStatus(ModuleGUI m){
		ModuleExecutionStatus execStatus = m.getExecutionStatus();
		// Make sure that the component has a popup description box
		PopupDescriptionBox popup_dbox = m.getPopupDescriptionBox();
		if (popup_dbox != null)
		{
			popup_dbox.setDescription(m.getStatusDescription());
			popup_dbox.setFillColor(m.getStatusColor());
		}
		
		// The order of these checks sets priority. Any running instance wins over queued, queued
		// over submitting, and so on, so a module showing several counts takes the first state
		// that matches. Modules already restarting are never changed here.
		if(m.getState() != ModuleExecutionStatus.MODULE_RESTARTING)
		{
			// After a stop that is not a pause, module states are left as they were and only the
			// running flag is cleared.
			if (execution_stopped && !execution_paused && !execution_pausing)
			{
				// to update upon stopped execution
				execution_running = false;
			}
			else if (execStatus.getNumRunning() > 0)
			{
				m.setState(ModuleExecutionStatus.MODULE_RUNNING);
			} 
			else if (execStatus.getNumQueued() > 0)
			{
				m.setState(ModuleExecutionStatus.MODULE_QUEUED);
			} 
			else if(execStatus.getNumSubmitting() > 0)
			{
				m.setState(ModuleExecutionStatus.MODULE_SUBMITTING);
			} 
			else if(execStatus.getNumBacklogged() > 0)
			{
				m.setState(ModuleExecutionStatus.MODULE_BACKLOGGED);
			} 
			else if(execStatus.getNumInitialized() > 0)
			{
				m.setState(ModuleExecutionStatus.MODULE_INITIALIZING);
			} 
			else if(execStatus.isCancelled() || (execStatus.getNumCancelledInstances() > 0 
				             && execStatus.getNumCancelledInstances() == execStatus.getCardinality()))
			{
				m.setState(ModuleExecutionStatus.MODULE_CANCELLED);
			}	
			else if(execStatus.getNumFailed() > 0 && execStatus.getNumFailed() == execStatus.getCardinality()) //special case: the whole module (group) has error 
			{
				// A later module with only some failures does not lower this to SOME, so the count
				// reflects the worst module evaluated.
				m.setState(ModuleExecutionStatus.MODULE_ERROR);
				execution_error_count = Count.ALL;
			} 
			else if(execStatus.getNumFailed() > 0) //special case for partial status: it does not trigger "ALL"
			{
				m.setState(ModuleExecutionStatus.MODULE_INCOMPLETE);
				if(execution_error_count != Count.ALL)
					execution_error_count = Count.SOME;
			} 
			else if(!execStatus.getNodeErrors().isEmpty()) //special case for error that does not come from instance
			{
				m.setState(ModuleExecutionStatus.MODULE_ERROR);
				execution_error_count = Count.ALL;
			}
			else if( execStatus.getNumAll() > 0 && 
				(execStatus.getNumSuccess() == execStatus.getCardinality() ||
				execStatus.getNumTrue() + execStatus.getNumFalse() == execStatus.getCardinality() ||
				execStatus.getNumFinished() == execStatus.getCardinality()) )
			{
				m.setState(ModuleExecutionStatus.MODULE_SUCCESS);
			}
			else if(execStatus.isStaging())
			{
				m.setState(ModuleExecutionStatus.MODULE_PRESTAGING);
			} 
			else if(execStatus.getTransferredBytes() == execStatus.getTransferTotalBytes() && m instanceof DataModuleGUI)
			{
				// data module whose transfer is complete
				m.setState(ModuleExecutionStatus.MODULE_SUCCESS);
				execution_running = true;				
			} 
			else if( execStatus.getNumTrue() + execStatus.getNumFalse() > 0)
			{
				//used to notify "True" (either all of them are true, or some are true and some are false)
				m.setState(ModuleExecutionStatus.MODULE_RUNNING);
			} 
			else if(execStatus.getNumAll() == 0 && execStatus.getNumCancelledNodes() > 0) 	//0 instances 0 jobs, 
			{																			//but some disabled subnodes
				m.setState(ModuleExecutionStatus.MODULE_CANCELLED);
			}
			else 
			{
				m.setState(ModuleExecutionStatus.MODULE_WAITING);
			}
		}
		workflow.getCurrentModuleGroupPainter().repaint();
	}
	
	/**
	*	Calculates the start and finish times of this workflow
	*/
	public void sessionEvent(SessionRAM session, long timestamp)
	{
		basepath = session.getBasepath();
		long idleTime = session.getTime_idle();
		// Idle time is added to the server start. The "not started" checks below see zero only
		// when both the start and the idle time are zero.
		long startTime = session.getTime_started() + idleTime;
		long finishTime = session.getTime_completed();
		long pauseTime = session.getTime_paused();
		long backlogTime = session.getTime_backlogged();
		
		execution_start_time = startTime;
		executionLocalSyncTime = System.currentTimeMillis();
		executionServerSyncTime = timestamp;
		
		// if finish time, not stopped, executionIsFinished.
		if(finishTime != 0L && !execution_stopped)
		{
			execution_stop_time = finishTime;
			workflow.executionCompleted();
		}
		
		//If workflow is paused after it has started and not finished, set all modules to paused
		if(pauseTime != 0L && startTime != 0L && finishTime == 0L)
		{
			setAllExecutionStatus(ModuleExecutionStatus.MODULE_PAUSED);
			execution_running = false;
			workflow.getWorkflowAnimator().setExecutionPaused(true);
			workflow.executionPaused();
			mainFrame.getControlBar().updateBar();
			if(workflow == mainFrame.getWorkflowArea().getCurrentWorkflow())
				mainFrame.getControlBar().setPlayButtonEnabled(true);
		}
				
		//If workflow is backlogged and has not started, update the state of all modules
		if(backlogTime != 0L && startTime == 0L)
		{
			workflowBacklogged = true;

			// workflow finished without having started
			if(finishTime != 0L)	
				setAllExecutionStatus(ModuleExecutionStatus.MODULE_STOPPED);
			else
				setAllExecutionStatus(ModuleExecutionStatus.MODULE_WAITING);
		}
		else
			workflowBacklogged = false;
	}

	public void resetEvent(){
		workflow.executionCleared();
		
		// remove session id in GUIManager
		GUIManager.getGUIManager().removeReconnectSession(workflow.getSessionId());
	}
	/**
	*	Sets the state of all the module to the given state.
	*	When pausing, modules that are already finished, partial,
	*	failed or paused keep their state.
	*	This must be called on the event dispatch thread.
	*	@param state The ModuleGUI state int to set all ModuleGUIs to
	*/
	private void setAllExecutionStatus(int state)
	{						
		for (ModuleGUI m : allModuleGUIs)
		{
			int mState = m.getState();
			if(state == ModuleExecutionStatus.MODULE_PAUSED)
			{
				if (mState != ModuleExecutionStatus.MODULE_SUCCESS 
						&& mState != ModuleExecutionStatus.MODULE_INCOMPLETE
						&& mState != ModuleExecutionStatus.MODULE_ERROR
						&& mState != ModuleExecutionStatus.MODULE_PAUSED)
				{
					m.setState(state);
					m.getExecutionStatus().setWorkflowBacklogged(workflowBacklogged);
					m.updateStatusLabel();
				}
			}
			else
			{
				m.setState(state);
				m.getExecutionStatus().setWorkflowBacklogged(workflowBacklogged);
				m.updateStatusLabel();
			}
		}
		
		workflow.getCurrentModuleGroupPainter().repaint();
	}
	
	/**
	*	Sets the state of all the module to "not run". 
	*/
	private void executionFirstStartedRunning()
	{				
		setAllExecutionStatus(ModuleExecutionStatus.MODULE_WAITING);
	}
		
	
	////////////////////
	// Access Methods
	////////////////////
	
	public int getWorkflowPercentDone() {
		return workflowPercentDone;
	}
	
	public String getElapsedTimeString() {
		// With no start time, the elapsed time is zero.
		if(execution_start_time == 0) return TimeCalculator.getDuration(0);
		// Once finished, stopped or paused, the elapsed time is fixed at stop minus start. It
		// reads negative if the stop time is still 0.
		if(executionIsFinished() || executionIsStopped() || executionIsPaused())
			return TimeCalculator.getDuration(execution_stop_time-execution_start_time);
		else {

			// The server and local clocks can differ, so the offset recorded at the last sync
			// shifts the server start time onto the local clock. Example: server start 1000,
			// server timestamp 5000 received at local 5200, so diff is 200; at local 6200 the
			// running time is 6200 - (1000 + 200) = 5000.
			long diff = executionLocalSyncTime - executionServerSyncTime;
			long runningTime = System.currentTimeMillis() - (execution_start_time +diff);
			return TimeCalculator.getDuration(runningTime);
		}		
	}
	
	/*
	 * Set the Workflow execution time
	 */
	public void setWorkflowTiming(long startTime, long serverTime, long endTime)
	{
		// The start time only moves earlier, and a zero start is ignored. While
		// execution_start_time is still 0, no positive start can be smaller, so this has no effect
		// until start() or sessionEvent has set one.
		if (startTime != 0 && startTime < execution_start_time)
		{
			execution_start_time = startTime;
			executionLocalSyncTime = System.currentTimeMillis();
			executionServerSyncTime = serverTime;			
		}
	}

	////////////////////////////////////////
	// ValidationListener methods
	///////////////////////////////////////
	@Override
	public void validationStarted(){
		// Show that validation is happening
        latestValidationStatusMsg = "";
        workflow.validationStarted();

	}

	@Override
	public void validationStatusMessage(String status){

		latestValidationStatusMsg = status;
		
		if(workflow.isCurrentWorkflow()){
			// Set the status label to tell the user what it is doing
	    	mainFrame.getControlBar().setStatusLabelText(latestValidationStatusMsg);  
            workflow.getCurrentModuleGroupPainter().repaint();
		}
	}

	@Override
	public void validationStatusMessage2(String status) {
		this.latestValidationStatusMsg2 = status;

		if(workflow.isCurrentWorkflow()){
			mainFrame.getControlBar().setStatusLabelText2(latestValidationStatusMsg2);
			workflow.getCurrentModuleGroupPainter().repaint();
		}
	}

	@Override
	public void validationModule(String moduleId){
		ModuleGUI mgui = workflow.getModuleGUIByID(moduleId);
		mgui.setState(ModuleExecutionStatus.MODULE_VALIDATING);
		
		// Mark every enclosing group up to the workflow's top-level group
		ModuleGroup parent = mgui.getModule().getParentModule();
		// This marks every enclosing group except the workflow's top-level group itself.
		while(!parent.getID().equals(workflow.getModuleGroup().getID())){
			ModuleGUI pgui = workflow.getModuleGUIByID(parent.getID());
			pgui.setState(ModuleExecutionStatus.MODULE_VALIDATING);
			parent = parent.getParentModule();
		}
	}

	@Override
	public void validationExceptions(List<ValidationException> valEx){
		// An empty list does nothing; the animation is not stopped.
		if(valEx.size() > 0){
			stopWithValidationExceptions(valEx);
		}
	}

	@Override
	public void validationComplete(ValidationEvent event){
		validation_complete = true;

		// Repaint
        allModuleGUIs = workflow.getAllModuleGUIsList();
        workflow.getCurrentModuleGroupPainter().repaint();
        
        // ----- If this was a standalone validation, show the validation results
        if (event.standaloneVal)
        {
        	workflow.executionStopped();
        	stop();   	
        }
	}	
	
    /**
     * User cancelled the validation; clear the workflow's execution state.
     */
	@Override
    public void validationCancel(){
        workflow.executionCleared();
    }
	
	/**
	 * Method to loop through to paint a parent modulegroup
	 */
	
	public void paintMGErrors(ModuleGroupPainter parentMGP){
		ModuleGUI parentGUI = parentMGP.getModuleGUISelf();
		
		if(parentGUI != null){
			parentGUI.setState(ModuleExecutionStatus.MODULE_ERROR);
			parentGUI.setStatus(2, "Validation Error", "");
			ModuleGroupPainter potentialParentMGP = parentGUI.getParentModuleGroupPainter();
			
			if(potentialParentMGP != null){
				paintMGErrors(potentialParentMGP);
			}
		}
	}


    /**
     * Release any resources created by main objects.
     *
     * Do not throw any exceptions. Instead of adding resources only destroy them.
     */
    public void release()
    {
        stop();
        // After release, start(), restart() and stop() would all fail on the null timer, so this
        // must be the last call.
        timer = null;
    }
	
}
