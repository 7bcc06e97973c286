package data.file.parser;

import data.PreferencesConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.IllegalNameException;
import nu.xom.Serializer;

import pipeline.Constants;
import pipeline.Preferences;

import server.ServerManager;

import util.NativeCalls;

/**
 * Reads a study from a CSV file: the header line names the metadata, each further line is one
 * data file (in the first column) with its values. A metadata XML is written for every row, and the rows go back to
 * the requester as a ParseStudyResponse.
 */
public class CSVStudyParser extends Thread {
	private static final Logger logger = Logger.getLogger(CSVStudyParser.class.getName());

	private final String from;
	private final String webid;
	private final ParseCSVStudyRequest request;
	private final String commId;
	private final StudyParserListener listener;
	private final boolean isServer;

	/**
	 * @param isServer whether this runs on a server: then the CSV is read as the request's user
	 *        under privilege escalation and the metadata go to the server's temp location.
	 */
	public CSVStudyParser(String from, String webid, ParseCSVStudyRequest request, String commId,
			ServerManager listener, boolean isServer) {
		this.from = from;
		this.webid = webid;
		this.request = request;
		this.commId = commId;
		this.listener = listener;
		this.isServer = isServer;
		setName("CSVStudyParser::" + request.csvPath);
	}

	@Override
	public void run() {
		ParseStudyResponse response = parse();
		if (listener != null)
			listener.handleParseStudyResponse(from, webid, response, commId);
	}

	/** Reads the study; a failure is given in the response's error. */
	ParseStudyResponse parse() {
		ParseStudyResponse response = new ParseStudyResponse();
		response.request = request;
		try {
			List<List<String>> lines = readCSV(openCSV());
			if (lines.isEmpty())
				throw new IOException("The file " + request.csvPath + " is empty.");
			List<String> header = lines.remove(0);
			response.columns.addAll(header);

			List<String> names = new LinkedList<String>();
			for (String name : header)
				names.add(name.trim().replaceAll("[^a-zA-Z0-9,.]", "_"));
			File metadataDir = metadataDirectory();
			int row = 0;
			for (List<String> line : lines) {
				if (line.size() == 1 && line.get(0).trim().isEmpty())
					continue; // blank line
				while (line.size() < header.size())
					line.add("");
				row++;
				String file = line.get(0).trim();
				String metadataPath = new File(metadataDir, row + "_" + new File(file).getName() + ".xml").getAbsolutePath();
				saveMetadata(names, line.subList(0, header.size()).toArray(new String[0]), metadataPath);
				response.rows.add(new ArrayList<String>(line.subList(0, header.size())));
				response.files.add(file);
				response.metadataFiles.add(metadataPath);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Unable to parse CSV study " + request.csvPath, ex);
			response.error = ex.getMessage() == null ? ex.toString() : ex.getMessage();
		}
		return response;
	}

	/**
	 * Writes &lt;metadata&gt;&lt;name&gt;value&lt;/name&gt;...&lt;/metadata&gt; to filepath, one
	 * element per name in order; a name that is no XML name gets a "_" in front.
	 */
	public static void saveMetadata(List<String> names, String[] entries, String filepath) {
		Element root = new Element("metadata");
		int i = 0;
		for (String name : names) {
			Element e;
			try {
				e = new Element(name);
			} catch (IllegalNameException ex) {
				e = new Element("_" + name.replaceAll("[^a-zA-Z0-9._-]", "_"));
			}
			e.appendChild(i < entries.length && entries[i] != null ? entries[i] : "");
			root.appendChild(e);
			i++;
		}
		try (OutputStream out = new FileOutputStream(filepath)) {
			Serializer serializer = new Serializer(out, "UTF-8");
			serializer.setIndent(2);
			serializer.write(new Document(root));
			serializer.flush();
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Unable to write metadata " + filepath, ex);
			throw new UncheckedIOException("Unable to write metadata " + filepath, ex);
		}
	}

	/** The CSV, read as the request's user when the server escalates privileges. */
	private Reader openCSV() throws IOException {
		if (isServer && listener instanceof ServerManager && ((ServerManager) listener).isUsePrivilegeEscalation()) {
			String[] command = { "sudo", "-u", Constants.getMappedUser(request.username), "cat", "--", request.csvPath };
			Process p = Runtime.getRuntime().exec(command);
			p.getOutputStream().close();
			return new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8);
		}
		return new InputStreamReader(new FileInputStream(request.csvPath), StandardCharsets.UTF_8);
	}

	/** Where the rows' metadata XML go: a new server temp directory, else a new local one. */
	private File metadataDirectory() throws IOException {
		if (isServer) {
			String tempDir = Preferences.getPreferences().getPref(PreferencesConstants.KEY_TempFileLocation);
			String dir = NativeCalls.generateTempDirServer(tempDir, false, request.username);
			if (dir != null && !dir.isEmpty())
				return new File(dir);
		}
		return Files.createTempDirectory("study").toFile();
	}

	/**
	 * Splits CSV text into lines of comma separated fields. Fields may be quoted with "; a quote inside a quoted
	 * field is written twice; quoted fields may hold commas and line breaks.
	 */
	static List<List<String>> readCSV(Reader reader) throws IOException {
		List<List<String>> lines = new LinkedList<List<String>>();
		try (BufferedReader br = new BufferedReader(reader)) {
			List<String> line = new ArrayList<String>();
			StringBuilder field = new StringBuilder();
			boolean quoted = false, any = false;
			int c;
			while ((c = br.read()) != -1) {
				any = true;
				char ch = (char) c;
				if (quoted) {
					if (ch == '"') {
						br.mark(1);
						int next = br.read();
						if (next == '"') {
							field.append('"');
						} else {
							quoted = false;
							if (next != -1)
								br.reset();
						}
					} else {
						field.append(ch);
					}
				} else if (ch == '"' && field.length() == 0) {
					quoted = true;
				} else if (ch == ',') {
					line.add(field.toString());
					field.setLength(0);
				} else if (ch == '\n' || ch == '\r') {
					if (ch == '\r') {
						br.mark(1);
						if (br.read() != '\n')
							br.reset();
					}
					line.add(field.toString());
					field.setLength(0);
					lines.add(line);
					line = new ArrayList<String>();
					any = false;
				} else {
					field.append(ch);
				}
			}
			if (any) {
				line.add(field.toString());
				lines.add(line);
			}
		}
		return lines;
	}
}
