package translation.matrix;

import data.URL;
import data.parameter.Parameter;

import execution.util.NodeInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import translation.ParameterArgument;
import translation.ValueMetadata;
import translation.clObject.CLObject;
import translation.clObject.CLProcess;

/**
 * <code>ProcessMatrixGenerator</code> generates an ordered set of <code>CLProcess</code>s for multi-execution instances
 */
public class ProcessMatrixGenerator extends MatrixGenerator
{
	/** The number of consecutive execution instances that share one row of arguments */
	private int repeat;
	
	/** The processes to execute the workflow */
	private ArrayList<CLProcess> processes;
	
	/** A map of the input files for each process */
	private Map<Integer, Map<String, List<ValueMetadata>>> fileInputs;

	/** Predecessor node instances for each execution instance (1-based) */
	private Map<Integer, Set<NodeInstance>> predecessorMap = new HashMap<Integer, Set<NodeInstance>>();
	
	/**
	 * Creates a <code>ProcessMatrixGenerator</code>
	 * @param cardinality the base cardinality
	 */
	public ProcessMatrixGenerator(int cardinality)
	{
		super(cardinality);
		
		this.repeat = cardinality;
		// processes and fileInputs are indexed 0 to cardinality-1, while predecessorMap keys are
		// 1-based instance numbers.
		this.processes = new ArrayList<CLProcess>(cardinality);
		for (int i=0; i<cardinality; i++)
		{
			this.processes.add(new CLProcess());
		}
		
		this.fileInputs = new HashMap<Integer, Map<String, List<ValueMetadata>>>();
		for (int i=0; i<cardinality; i++)
		{
			this.fileInputs.put(i, new HashMap<String, List<ValueMetadata>>());
		}
	}
	
	/**
	 * Adds the executable command to the matrix
	 * @param process the binary module location
	 */
	public void appendCommand(URL process)
	{
		// One CLObject instance is shared by every process.
		CLObject binaryObject = new CLObject(process);
		for (int i=0; i<this.cardinality; i++)
		{
			this.processes.get(i).addObject(binaryObject);
		}
	}
	
	/**
	 * Adds a <code>ParameterArgument</code> to the matrix
	 * @param arguments the list of <code>ParameterArgument</code>s
	 * @param parameter the parameter to which the <code>ParameterArgument</code> belongs
	 */
	public void appendParameter(List<ParameterArgument> arguments, Parameter parameter) {
		if(arguments != null && !arguments.isEmpty()) {
			
			// Only input parameters whose type starts with File or Directory contribute their URLs
			// as file inputs. Other inputs contribute only string values that carry metadata.
			boolean isInputFileDirType = (parameter.getParameterType().startsWith("File") ||
								parameter.getParameterType().startsWith("Directory")) && parameter.isInput();
			
			ParameterArgument[][] matrix = createMatrix(arguments, parameter.getCardinality());  //put the arguments in a matrix structure
			// Unlike empty arguments, a non-positive cardinality adds nothing at all to the
			// processes.
			if(matrix == null) {//parameter cardinality is not positive
				return;
			}
			
			if (matrix.length == 1)											// handle the case where there is only one instance
			{
				// In the single-row case, one CLObject, predecessor set and input list are built
				// once and shared by all processes.
				CLObject clo = new CLObject(parameter);
				Set<NodeInstance> predecessorSet = new HashSet<NodeInstance>();
				Map<String, List<ValueMetadata>> fi = new HashMap<String, List<ValueMetadata>>();
				List<ValueMetadata> inputList = new LinkedList<ValueMetadata>();
				for (int c=0; c<matrix[0].length; c++)
				{
					ParameterArgument paramArg = matrix[0][c];				// get the argument
					
					if (isInputFileDirType)								// get input files if any
					{
						URL url = paramArg.getURL();
						URL metadataUrl = paramArg.getMetadataURL();
						
						// An argument without a URL adds no file input but is still added to the
						// CLObject.
						if(url != null)
						{
							if(metadataUrl != null) {
								inputList.add(new ValueMetadata(url.getPath(), metadataUrl.getPath()));
							} else {
								inputList.add(new ValueMetadata(url.getPath()));
							}
						}
					} else {											// save multi metadata and possibly the strings headed out for the command line
						if( parameter.isInput() && (paramArg.getMetadataURL() != null && paramArg.getString() != null) )
						{// got a parameter argument for a multi-object so add it
							inputList.add(new ValueMetadata(paramArg.getString(), paramArg.getMetadataURL().getPath()));
						}
					}
					
					if(paramArg.getPredecessorNodeId() != null && parameter.isInput()) {//check if this input comes from a predecessor and create NodeInstance
						NodeInstance ni = new NodeInstance(paramArg.getPredecessorNodeId(), parameter.getModule().getType(), paramArg.getPredecessorInstance());
						predecessorSet.add(ni);
					}
					clo.addArgument(paramArg);							// append parameter argument to arguments for this parameter
				}
				// The parameter ID is only recorded when at least one input was found, so
				// fileInputs holds no empty lists.
				if(inputList.size() > 0) {
					fi.put(parameter.getID(), inputList);
				}
				
				for (int i=0; i<this.cardinality; i++)					// for each execution instance
				{
					// predecessorMap is 1-based, unlike processes and fileInputs.
					int instance = i + 1;
					Set<NodeInstance> predSet = predecessorMap.get(instance);
					if(predSet == null) {
						Set<NodeInstance> s = new HashSet<NodeInstance>();
						// Copies the set, so later parameters add to this instance's own set
						// without touching the shared one.
						s.addAll(predecessorSet);
						predecessorMap.put(instance, s);
					} else {
						predSet.addAll(predecessorSet);
						predecessorMap.put(instance, predSet);
					}
					this.processes.get(i).addObject(clo);				// append CLObject to the instance's process
					fileInputs.get(i).putAll(fi);						// set the file input map
				}
			}
			else															// handle the multi-instance case
			{
				// Fewer arguments than the cardinality give zero rows. In that case repeat stays
				// unchanged, numPasses is 0 and nothing is added.
				if(matrix.length != 0) {
					this.repeat /= matrix.length;
				}
				// Clamped to 1 so the modulo below and the numPasses division never divide by
				// zero. This happens when a parameter has more rows than the remaining repeat.
				if (this.repeat == 0) this.repeat = 1;
				int numPasses = 0;
				if(matrix.length * repeat != 0) {
					numPasses = this.cardinality / (matrix.length * this.repeat);
				}
				int command = 0;
				for (int i=0; i<numPasses; i++)								// for each pass
				{
					for (int row=0; row<matrix.length; row++)				// for each execution instance
					{
						Map<String, List<ValueMetadata>> fi = new HashMap<String, List<ValueMetadata>>();
						List<ValueMetadata> inputList = new LinkedList<ValueMetadata>();
						// Each row gets its own CLObject, shared by the repeat consecutive
						// instances that receive this row.
						CLObject clo = new CLObject(parameter);
						Set<NodeInstance> predecessorSet = new HashSet<NodeInstance>();
						for (int col=0; col<matrix[row].length; col++)
						{
							ParameterArgument paramArg = matrix[row][col];	// get next parameter argument for this instance
							
							if (isInputFileDirType)								// get input files if any
							{
								URL url = paramArg.getURL();
								URL metadataUrl = paramArg.getMetadataURL();
								if(url != null)
								{
									if(metadataUrl != null) {
										inputList.add(new ValueMetadata(url.getPath(), metadataUrl.getPath()));
									} else {
										inputList.add(new ValueMetadata(url.getPath()));
									}
								}
							} else {											// save multi metadata
								if( parameter.isInput() && (paramArg.getMetadataURL() != null && paramArg.getString() != null) )
								{
									inputList.add(new ValueMetadata(paramArg.getString(), paramArg.getMetadataURL().getPath()));
								}
							}
							
							if(paramArg.getPredecessorNodeId() != null && parameter.isInput()) {//create NodeInstance if this input comes from a predecessor
								NodeInstance ni = new NodeInstance(paramArg.getPredecessorNodeId(), parameter.getModule().getType(), paramArg.getPredecessorInstance());
								predecessorSet.add(ni);
							}
							
							clo.addArgument(paramArg);						// append parameter argument to arguments for this parameter
						}
						if(inputList != null && inputList.size() > 0) {
							fi.put(parameter.getID(), inputList);
						}
						
						// Same distribution as ParameterArgumentMatrixGenerator: each row goes to
						// repeat consecutive instances, numPasses times over.
						do
						{
							int instance = command + 1;
							Set<NodeInstance> predSet = predecessorMap.get(instance);
							if(predSet == null) {
								Set<NodeInstance> s = new HashSet<NodeInstance>();
								s.addAll(predecessorSet);
								predecessorMap.put(instance, s);
							} else {
								predSet.addAll(predecessorSet);
								predecessorMap.put(instance, predSet);
							}
							
							fileInputs.get(command).putAll(fi);				// set the file input map
							this.processes.get(command++).addObject(clo);	// append CLObject to the instance's process
						} while (command % this.repeat != 0);
					}
				}
			}
		}
		else {
			//no arguments given; add the bare parameter to every process
			CLObject clobject = new CLObject(parameter);
			// This branch is also taken for null arguments; one CLObject is shared by all
			// processes.
			for (int i=0; i<this.cardinality; i++)
			{
				this.processes.get(i).addObject(clobject);
			}
		}
	}
	
	/**
	 * Returns the predecessor mapping
	 * @return map of the predecessors
	 */
	public Map<Integer, Set<NodeInstance>> getPredecessorMap()
	{ 
		// Returns the live map, keyed by 1-based instance number.
		return this.predecessorMap;	 
	}
	
	/**
	 * Returns the file inputs for a specified process 
	 * @param index of the process file inputs to disseminate
	 * @return file inputs <Parameter ID, list of file URLs>
	 */
	public Map<String, List<ValueMetadata>> getFileInputs(int index)
	{ 
		// index is 0-based; returns null outside 0 to cardinality-1.
		return this.fileInputs.get(index); 
	}

	public ArrayList<CLProcess> getProcesses() {
		// Returns the live list, not a copy.
		return processes;
	}
	
} // end of class ProcessMatrixGenerator
