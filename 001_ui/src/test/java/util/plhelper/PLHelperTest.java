/*
 * Calls PLHelper.main in the test JVM with System.out swapped for a buffer, so each printed result
 * can be compared as a string. DS extracts values between a start and an end string, DL takes a
 * cell by row and column, and XA writes a copy of an XML file with a new element under an XPath.
 */
package util.plhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs PLHelper's main in its two data extraction modes on a module's output, and adds an
 * element to an XML file by XPath.
 */
public class PLHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The previous stream is restored in finally, so a throwing main does not leave System.out
     * captured for later tests.
     */
    private String runMain(String... args) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            PLHelper.main(args);
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    public void extractsByStringAndByLocation() throws Exception {
        File output = tmp.newFile("module.out");
        Files.write(output.toPath(), "Volume: 12.5 mm and VOLUME: 13 mm\n\nid,size,label\nbrain,1490,gray\n"
                .getBytes(StandardCharsets.UTF_8));

        // Without -mc the start string matches both Volume: and VOLUME:, so both numbers print;
        // with -mc only the exact case matches.
        assertEquals("12.5\n13\n", runMain("DS", output.getPath(), "-s=volume:", "-e=mm"));
        assertEquals("12.5\n", runMain("DS", output.getPath(), "-s=Volume:", "-e=mm", "-mc"));
        // Row 4, counting the blank line, is brain,1490,gray, and its second comma-separated field
        // is 1490.
        assertEquals("1490\n", runMain("DL", output.getPath(), "-r=4", "-c=2", "-d=,"));

        File xml = tmp.newFile("metadata.xml");
        Files.write(xml.toPath(), "<subject><id>7</id></subject>".getBytes(StandardCharsets.UTF_8));
        File edited = new File(tmp.getRoot(), "edited.xml");
        runMain("XA", xml.getPath(), "-xpath=//subject", "-n=volume", "-v=1490", edited.getPath());
        String result = new String(Files.readAllBytes(edited.toPath()), StandardCharsets.UTF_8);
        // Whitespace is stripped so the writer's indentation and line breaks do not affect the
        // comparison.
        assertTrue(result, result.replaceAll("\\s", "").equals("<subject><id>7</id><volume>1490</volume></subject>"));
    }
}
