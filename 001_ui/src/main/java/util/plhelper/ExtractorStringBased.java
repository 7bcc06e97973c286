package util.plhelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Extracts the text that follows a start string, up to an end string or, when the end string is
 * empty, up to the end of the line. Every occurrence on every line is taken, in file order, and
 * each value is trimmed. The match ignores case unless matchCase is set.
 */
public class ExtractorStringBased {

	private String inputPath;
	private int skipLines;
	private boolean countEmpty;
	private String startStr;
	private String endStr;
	private boolean matchCase;

	public ExtractorStringBased(String inputPath, String startStr,
			String endStr, boolean matchCase) {
		this(inputPath, 0, true, startStr, endStr, matchCase);
	}

	/**
	 * The first skipLines lines are not searched; empty lines count towards them only when
	 * countEmpty is set.
	 */
	public ExtractorStringBased(String inputPath, int skipLines,
			boolean countEmpty, String startStr, String endStr,
			boolean matchCase) {
		this.inputPath = inputPath;
		this.skipLines = skipLines;
		this.countEmpty = countEmpty;
		this.startStr = startStr == null ? "" : startStr;
		this.endStr = endStr == null ? "" : endStr;
		this.matchCase = matchCase;
	}

	/**
	 * The extracted values; empty when nothing matches or the file cannot be read (a module that
	 * wrote nothing to a stream leaves no file).
	 */
	public List<String> getOutput() {
		List<String> output = new LinkedList<String>();
		String start = matchCase ? startStr : startStr.toLowerCase();
		String end = matchCase ? endStr : endStr.toLowerCase();
		try {
			BufferedReader in = new BufferedReader(new FileReader(inputPath));
			try {
				int skipped = 0;
				String line;
				while ((line = in.readLine()) != null) {
					if (skipped < skipLines) {
						if (countEmpty || line.trim().length() > 0)
							skipped++;
						continue;
					}
					String searched = matchCase ? line : line.toLowerCase();
					int from = 0;
					while (true) {
						int s = searched.indexOf(start, from);
						if (s < 0)
							break;
						int valueStart = s + start.length();
						int valueEnd = end.length() == 0 ? -1 : searched.indexOf(end, valueStart);
						if (end.length() == 0) {
							output.add(line.substring(valueStart).trim());
							break;
						}
						// an end string that does not follow on the line gives no value
						if (valueEnd < 0)
							break;
						output.add(line.substring(valueStart, valueEnd).trim());
						from = valueEnd + end.length();
						// an empty start string would match at the same place again
						if (start.length() == 0 && from == valueStart)
							from++;
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// no stream file, no values
		}
		return output;
	}
}
