package translation.matrix;

import data.parameter.Parameter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import translation.ParameterArgument;

/**
 * <code>ParameterArgumentMatrixGenerator</code> generates an ordered set of <code>ParameterArgumentMatrixes</code> for multi-execution instances
 */
public class ParameterArgumentMatrixGenerator extends MatrixGenerator
{
	/** The number of consecutive execution instances that share one row of arguments */
	private int repeat;
	
	/** The ordered set of <code>ParameterArgumentMatrix</code>es for the workflow */
	private List<ParameterArgumentMatrix> matrixes;
	
	/**
	 * Creates a <code>ParameterArgumentMatrixGenerator</code>
	 * @param cardinality the base cardinality
	 */
	public ParameterArgumentMatrixGenerator(int cardinality)
	{
		super(cardinality);
		
		// repeat starts at the full cardinality and only shrinks as multi-row parameters are
		// appended, so the order of appendParameter calls decides how argument rows are combined
		// across instances.
		this.repeat = cardinality;
		this.matrixes = new LinkedList<ParameterArgumentMatrix>();
		for (int i=0; i<cardinality; i++)
		{
			this.matrixes.add(new ParameterArgumentMatrix());
		}
	}
	
	/**
	 * Adds a <code>ParameterArgument</code> to the matrix
	 * @param arguments the list of <code>ParameterArgument</code>s
	 * @param parameter the parameter to which the <code>ParameterArgument</code> belongs
	 */
	public void appendParameter(List<ParameterArgument> arguments, Parameter parameter)
	{
		if((arguments != null && !arguments.isEmpty())) {
			String paramID = parameter.getID();
			
			ParameterArgument[][] matrix = createMatrix(arguments, parameter.getCardinality());//put the arguments in a matrix structure
			if(matrix == null || matrix.length == 0) {//parameter cardinality is not positive, or too few arguments for one row
				return;
			}
			if (matrix.length == 1)											// handle the case where there is only one instance
			{
				for (int c=0; c<matrix[0].length; c++)
				{
					ParameterArgument paramArg = matrix[0][c];				// get the argument
					for (int i=0; i<this.cardinality; i++)					// for each execution instance
					{
						ParameterArgumentMatrix paMatrix = this.matrixes.get(i);	// get the instance matrix
						paMatrix.appendArgument(paramID, paramArg);			// append the argument to the specified parameter
					}
				}
			}
			else															// handle the multi-instance case
			{
				// With cardinality 6, a 2-row parameter sets repeat to 3, so instances 0-2 get row
				// 0 and 3-5 get row 1. A following 3-row parameter sets repeat to 1, and two
				// passes give rows 0,1,2,0,1,2.
				this.repeat /= matrix.length;
				if (this.repeat == 0) this.repeat = 1;
				// Instances beyond numPasses * rows * repeat get no argument for this parameter.
				// Cardinality 5 with 2 rows gives repeat 2 and one pass, and instance 4 is
				// skipped.
				int numPasses = this.cardinality / (matrix.length * this.repeat);
				int command = 0;
				for (int i=0; i<numPasses; i++)								// for each pass
				{
					for (int row=0; row<matrix.length; row++)				// for each execution instance
					{
						Map<String, ParameterArgument> paArgsMap = new HashMap<String, ParameterArgument>();
						List<ParameterArgument> paramArgs = new LinkedList<ParameterArgument>(); // append all arguments to be added from this row to one list
						for (int col=0; col<matrix[0].length; col++)
						{
							ParameterArgument paramArg = matrix[row][col];	// get next parameter argument for this instance
							paramArgs.add(paramArg);						// append parameter argument to list for this instance
						}
						// Runs at least once and stops when command reaches a multiple of repeat,
						// giving each row to repeat consecutive instances.
						do
						{
							ParameterArgumentMatrix paMatrix = this.matrixes.get(command++);	// get the instance matrix
							paMatrix.appendArguments(paramID, paramArgs);
						} while (command % this.repeat != 0);
					}
				}
			}
		}
	}
	
	/**
	 * Gets the <code>ParameterArgumentMatrix</code> at the given index
	 * @param idx the index of the execution instance
	 * @return the <code>ParameterArgumentMatrix</code> at the given index
	 */
	public ParameterArgumentMatrix getParameterArgumentMatrix(int idx) {
		return this.matrixes.get(idx);
	}
} // end of class ParameterArgumentMatrixGenerator
