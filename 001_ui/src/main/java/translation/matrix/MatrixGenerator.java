package translation.matrix;

import java.util.Iterator;
import java.util.List;

import translation.ParameterArgument;

/**
 * <code>MatrixGenerator</code> takes a list of <code>ParameterArgument</code>s and creates a two-dimensional array from them
 * based on the maximum cardinality of the parameter to which the arguments belong and with each row represents the arguments
 * of one execution instance and every column represents one process
 */
public class MatrixGenerator
{
	/** The base cardinality */
	protected final int cardinality;
	
	protected MatrixGenerator(int cardinality)
	{
		// Subclasses treat this as the number of execution instances, and build one entry per
		// instance from it.
		this.cardinality = cardinality;
	}
	
	/**
	 * Creates the matrix from the given list of <code>ParameterArgument</code>s
	 * @param elements the list of <code>ParameterArgument</code>s
	 * @param numCols the number of columns
	 * @return the <code>ParameterArgument</code> matrix, or null if <code>numCols</code> is 0 or below -1
	 * (-1, an unknown number of arguments, puts all the elements in one row)<br>
	 * Note: The matrix has a length (number of rows) of <code>(elements.size()/numCols)</code> and a height (number of columns) of <code>numCols</code>
	 */
	protected ParameterArgument[][] createMatrix(List<ParameterArgument> elements, int numCols) {
		if (numCols > 0 || numCols == -1) {
			// Integer division drops the remainder: 7 elements with 3 columns give 2 rows, and the
			// 7th element is neither placed nor ordered.
			int numRows = elements.size() / numCols;
			if(numCols == -1) {
				numCols = elements.size();
				numRows = 1;
			}
			
			Iterator<ParameterArgument> iter = elements.iterator();
			ParameterArgument[][] matrix = new ParameterArgument[numRows][numCols];
			for (int row=0; row<numRows; row++) {
				for (int col=0; col<numCols; col++) {
					// The iterator is never exhausted, since numRows * numCols is at most
					// elements.size().
					ParameterArgument pa = iter.next();
					matrix[row][col] = pa;
					// Row-major position; with 3 columns, row 1 column 2 gets order 5.
					pa.setOrder(row*numCols + col);
				}
			}
			return matrix;
		}
		return (ParameterArgument[][])null;
	}
	
} // end of class MatrixGenerator
