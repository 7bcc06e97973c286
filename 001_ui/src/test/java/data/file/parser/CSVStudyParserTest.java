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

	private ParseStudyResponse parse(String csv, String fileColumn) throws Exception {
		File f = tmp.newFile("study.csv");
		Files.write(f.toPath(), csv.getBytes(StandardCharsets.UTF_8));
		ParseCSVStudyRequest request = new ParseCSVStudyRequest();
		request.csvPath = f.getAbsolutePath();
		request.fileColumn = fileColumn;
		return new CSVStudyParser("GUIManager", null, request, "comm", null, false).parse();
	}

	@Test
	public void rowsWithQuotedFieldsAndMetadata() throws Exception {
		ParseStudyResponse r = parse("subject,file,note\n"
			+ "s1,/data/s1.nii,\"young, healthy\"\r\n"
			+ "s2,/data/s2.nii,\"says \"\"hi\"\"\"\n", "file");

		assertNull(r.error);
		assertEquals(Arrays.asList("subject", "file", "note"), r.columns);
		assertEquals(2, r.rows.size());
		assertEquals(Arrays.asList("s1", "/data/s1.nii", "young, healthy"), r.rows.get(0));
		assertEquals(Arrays.asList("s2", "/data/s2.nii", "says \"hi\""), r.rows.get(1));
		assertEquals(Arrays.asList("/data/s1.nii", "/data/s2.nii"), r.files);

		String xml = new String(Files.readAllBytes(new File(r.metadataFiles.get(0)).toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<note>young, healthy</note>"));
		assertTrue(xml, xml.contains("<subject>s1</subject>"));
	}

	@Test
	public void unknownFileColumnIsAnError() throws Exception {
		ParseStudyResponse r = parse("subject,file\ns1,/data/s1.nii\n", "image");
		assertNotNull(r.error);
		assertTrue(r.rows.isEmpty());
	}
}
