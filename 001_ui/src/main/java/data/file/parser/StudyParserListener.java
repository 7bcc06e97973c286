package data.file.parser;

/**
 * Receives the result of a study parser.
 */
public interface StudyParserListener {

	/**
	 * @param from the manager to reply to
	 * @param webid the web client, or null
	 * @param response the parsed study
	 * @param commId the connection of the requester
	 */
	void handleParseStudyResponse(String from, String webid, ParseStudyResponse response, String commId);
}
