/*
 * Writes small CSV texts to a temporary file and checks what CSVStudyParser returns for them. The
 * checks cover header columns, parsed rows, the file column and per-row metadata XML, or an error
 * when the file is empty.
 */
package data.file.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVStudyParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every call writes to the same name, study.csv, and TemporaryFolder.newFile fails if that
	 * file already exists, so each test calls this only once. The parser gets the file by its
	 * absolute path.
	 */
	private ParseStudyResponse parse(String csv) throws Exception {
		File f = tmp.newFile("study.csv");
		Files.write(f.toPath(), csv.getBytes(StandardCharsets.UTF_8));
		ParseCSVStudyRequest request = new ParseCSVStudyRequest();
		request.csvPath = f.getAbsolutePath();
		return new CSVStudyParser("GUIManager", null, request, "comm", null, false).parse();
	}

	@Test
	public void rowsWithQuotedFieldsAndMetadata() throws Exception {
		// Line endings are mixed (\n and \r\n). The quoted comma stays inside one field, and
		// doubled quotes collapse to one, so row 2's note reads says "hi".
		ParseStudyResponse r = parse("file,subject,note\n"
			+ "/data/s1.nii,s1,\"young, healthy\"\r\n"
			+ "/data/s2.nii,s2,\"says \"\"hi\"\"\"\n");

		assertNull(r.error);
		assertEquals(Arrays.asList("file", "subject", "note"), r.columns);
		assertEquals(2, r.rows.size());
		assertEquals(Arrays.asList("/data/s1.nii", "s1", "young, healthy"), r.rows.get(0));
		assertEquals(Arrays.asList("/data/s2.nii", "s2", "says \"hi\""), r.rows.get(1));
		// Only the first column of each row goes into files.
		assertEquals(Arrays.asList("/data/s1.nii", "/data/s2.nii"), r.files);

		String xml = new String(Files.readAllBytes(new File(r.metadataFiles.get(0)).toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<note>young, healthy</note>"));
		assertTrue(xml, xml.contains("<subject>s1</subject>"));
	}

	@Test
	public void emptyFileIsAnError() throws Exception {
		ParseStudyResponse r = parse("");
		assertNotNull(r.error);
		assertTrue(r.rows.isEmpty());
	}
}
