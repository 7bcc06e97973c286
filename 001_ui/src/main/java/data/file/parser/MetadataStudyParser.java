package data.file.parser;

import data.file.MetadataFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;

import pipeline.Constants;

import server.ServerManager;
import server.util.ServerFile;

/**
 * Reads a study from a directory in which each data file has a metadata XML of the same base name.
 * Each pair becomes a row whose values are the text of the XML's leaf elements; the rows go back
 * to the requester as a ParseStudyResponse.
 */
public class MetadataStudyParser extends Thread {
	private static final Logger logger = Logger.getLogger(MetadataStudyParser.class.getName());

	private final ParseMetadataStudyRequest request;
	private final String commId;
	private final StudyParserListener listener;
	/** whether the directory and its metadata are read as the request's user */
	private final boolean asUser;

	public MetadataStudyParser(ParseMetadataStudyRequest request, String commId, ServerManager listener) {
		this.request = request;
		this.commId = commId;
		this.listener = listener;
		this.asUser = listener != null && listener.isUsePrivilegeEscalation();
		setName("MetadataStudyParser::" + request.directory);
	}

	@Override
	public void run() {
		ParseStudyResponse response = parse();
		if (listener != null)
			listener.handleParseStudyResponse(commId == null ? "GUIManager" : network.NetworkSourceStruct.toSource("GUIManager", commId), null, response, commId);
	}

	/** Reads the study; a failure is given in the response's error. */
	ParseStudyResponse parse() {
		ParseStudyResponse response = new ParseStudyResponse();
		response.request = request;
		try {
			File dir = new File(request.directory);
			// Under privilege escalation the request's user must be able to list the directory.
			if (asUser && new ServerFile(request.directory, request.username).getDirContent().stream().anyMatch(o -> o instanceof String))
				throw new IllegalArgumentException("Unable to read the directory " + request.directory + ".");
			File[] children = dir.listFiles();
			if (children == null)
				throw new IllegalArgumentException("Unable to read the directory " + request.directory + ".");
			Arrays.sort(children);

			// base name -> metadata XML
			Map<String, File> metadata = new LinkedHashMap<String, File>();
			for (File f : children)
				if (f.isFile() && f.getName().toLowerCase().endsWith(MetadataFile.EXTENSION))
					metadata.put(baseName(f.getName()), f);

			List<Map<String, String>> values = new LinkedList<Map<String, String>>();
			for (File f : children) {
				if (!f.isFile() || f.getName().toLowerCase().endsWith(MetadataFile.EXTENSION))
					continue;
				File xml = metadata.get(baseName(f.getName()));
				if (xml == null)
					continue;
				Map<String, String> row = new LinkedHashMap<String, String>();
				try (InputStream in = openMetadata(xml)) {
					readLeaves(new Builder().build(in).getRootElement(), "", row);
				}
				for (String name : row.keySet())
					if (!response.columns.contains(name))
						response.columns.add(name);
				values.add(row);
				response.files.add(f.getAbsolutePath());
				response.metadataFiles.add(xml.getAbsolutePath());
			}
			for (Map<String, String> row : values) {
				List<String> line = new LinkedList<String>();
				for (String name : response.columns)
					line.add(row.containsKey(name) ? row.get(name) : "");
				response.rows.add(line);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Unable to parse metadata study " + request.directory, ex);
			response.error = ex.getMessage() == null ? ex.toString() : ex.getMessage();
		}
		return response;
	}

	/** The metadata XML, read as the request's user when the server escalates privileges. */
	private InputStream openMetadata(File xml) throws IOException {
		if (asUser) {
			String[] command = { "sudo", "-u", Constants.getMappedUser(request.username), "cat", "--", xml.getAbsolutePath() };
			Process p = Runtime.getRuntime().exec(command);
			p.getOutputStream().close();
			return p.getInputStream();
		}
		return new FileInputStream(xml);
	}

	/** Puts each leaf element's text under its path below the root, e.g. subject/age. */
	private static void readLeaves(Element e, String path, Map<String, String> row) {
		Elements children = e.getChildElements();
		for (int i = 0; i < children.size(); i++) {
			Element c = children.get(i);
			String p = path.isEmpty() ? c.getLocalName() : path + "/" + c.getLocalName();
			if (c.getChildElements().size() == 0)
				row.put(p, c.getValue().trim());
			else
				readLeaves(c, p, row);
		}
	}

	/** The name up to its first dot, so s1.nii.gz and s1.xml pair up. */
	private static String baseName(String name) {
		int at = name.indexOf('.');
		return at <= 0 ? name : name.substring(0, at);
	}
}
