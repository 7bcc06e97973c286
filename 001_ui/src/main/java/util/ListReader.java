package util;

import data.InvalidURLException;
import data.URL;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@code ListReader} class takes in a file of list contents and returns a
 * LinkedList of the contents contained within
 */
public class ListReader {

    /**
     * Reads the file at the specified file name, and returns a LinkedList of
     * the files contained within.
     *
     * @param fileName file name of list
     * @param makeURLCompatable if true, every item in this list that is not a
     * valid pipeline URL will be converted to a pipeline URL.
     * @return contents of the file name
     * @throws IOException
     */
    public static List<String> readList(String fileName,
            boolean makeURLCompatable) throws IOException {
        // Every line is trimmed and blank lines are skipped. I/O failures are logged and rethrown
        // as a new IOException carrying only the message.
        try {
            List<String> listContents = new LinkedList<String>();
            BufferedReader buffer = null;
            try {
                // Read from the URL format
                URL fileNameURL = new URL(fileName);
                // The name is first read as a URL and its path opened. If it is not a valid URL,
                // it is opened as a plain path.
                buffer = new BufferedReader(new FileReader(fileNameURL.getPath()));
            } catch (InvalidURLException ex) {
                // Read from the inputed path
                buffer = new BufferedReader(new FileReader(fileName));
            }
            String fromFile = "";
            try {
            while ((fromFile = buffer.readLine()) != null) {
                fromFile = fromFile.trim();
                if (!fromFile.equals("")) {
                    if (makeURLCompatable && !URL.isValidPipelineURL(fromFile)) {
                        URL fromFileURL = null;
                        try {
                            // A non-pipeline line becomes a pipeline URL on localhost with the
                            // line as its path. A line for which this fails is dropped.
                            fromFileURL = new URL("");
                            fromFileURL.setHost("localhost");
                            fromFileURL.setProtocol("pipeline");
                            fromFileURL.setPath(fromFile);
                        } catch (InvalidURLException ex) {
                            // Do nothing
                        }
                        if (fromFileURL != null) {
                            listContents.add(fromFileURL.toString());
                        }
                    } else {
                        listContents.add(fromFile);
                    } // if(makeURLCompatable)
                }
            } // while
            } finally {
                buffer.close();
            }
            return listContents;
        } catch (IOException ex) {
            Logger.getLogger("ListReader").log(Level.WARNING, "Unable to read from " + fileName, ex);
            throw new IOException("Unable to read from " + fileName);
        }
    } // public static List<String> readList(String, boolean)

    /**
     * Reads the file the same way, but every line becomes a URL. An I/O failure returns an empty
     * list, so an unreadable file looks the same as an empty one.
     */
    public static List<URL> readList(String listLocation) {
        try {
            List<URL> listContents = new LinkedList<URL>();
            BufferedReader buffer = null;
            try {
                // Read from the URL format
                URL fileNameURL = new URL(listLocation);
                buffer = new BufferedReader(new FileReader(fileNameURL.getPath()));
            } catch (InvalidURLException ex) {
                // Read from the inputed path
                buffer = new BufferedReader(new FileReader(listLocation));
            }
            String fromFile = "";
            try {
            while ((fromFile = buffer.readLine()) != null) {
                fromFile = fromFile.trim();
                if (!fromFile.equals("")) {
                    listContents.add(makeURLformat(fromFile));
                }
            } // while
            } finally {
                buffer.close();
            }
            return listContents;
        } catch (IOException ex) {
            Logger.getLogger("ListReader").log(Level.WARNING, "Unable to read from " + listLocation, ex);
            return new LinkedList<URL>();
        }
    } // readList(String)    

    /**
     * Text that does not parse as a URL is taken as a path on localhost under the pipeline
     * protocol.
     */
    private static URL makeURLformat(String string) {
        URL url = null;
        try {
            url = new URL(string);
        } catch (InvalidURLException ex) {
            url = new URL();
            url.setHost("localhost");
            url.setProtocol("pipeline");
            url.setPath(string);
        }
        return url;
    }//makeURLformat(String)
} // public class ListReader
