package util.plhelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Extracts the value at a row and column of a text file, both counted from 1. With a delimiter
 * the column is the field number in the row split by that delimiter; without one the column is a
 * character position, and the value runs from there to the next blank or the end of the line.
 */
public class ExtractorLocationBased {

	private String inputPath;
	private int row;
	private int col;
	private String delimiter;

	public ExtractorLocationBased(String inputPath, int row, int col,
			String delimiter) {
		this.inputPath = inputPath;
		this.row = row;
		this.col = col;
		this.delimiter = delimiter == null ? "" : delimiter;
	}

	/**
	 * A one-element list with the trimmed value.
	 * 
	 * @throws Exception when the file cannot be read, or it has no such row or column
	 */
	public List<String> getExtractedData() throws Exception {
		if (row < 1 || col < 1)
			throw new Exception("Row and column are counted from 1: row " + row + ", column " + col);
		String line = null;
		BufferedReader in = new BufferedReader(new FileReader(inputPath));
		try {
			for (int i = 0; i < row; i++) {
				line = in.readLine();
				if (line == null)
					throw new Exception("Row " + row + " is beyond the end of " + inputPath);
			}
		} finally {
			in.close();
		}

		String value;
		if (delimiter.length() > 0) {
			String[] fields = line.split(Pattern.quote(delimiter), -1);
			if (col > fields.length)
				throw new Exception("Row " + row + " of " + inputPath + " has no column " + col);
			value = fields[col - 1];
		} else {
			if (col > line.length())
				throw new Exception("Row " + row + " of " + inputPath + " has no column " + col);
			value = line.substring(col - 1).split("\\s", 2)[0];
		}

		List<String> data = new LinkedList<String>();
		data.add(value.trim());
		return data;
	}
}
