package util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import nu.xom.Element;

/**
 * Sends a bug report, as an XML document in an HTTP POST, to the bug server named by the system
 * property "pipeline.bugReportURL", telling a listener how much has been sent. Without that
 * property, or when the server cannot be reached or does not answer 2xx, the listener is told that
 * the report could not be sent.
 */
public class BugReporter implements Runnable {

    private static final int CHUNK = 4096;

    private final Report report;
    private final BugProgressListener listener;

    public BugReporter(Report report, BugProgressListener listener) {
        this.report = report;
        this.listener = listener;
    }

    @Override
    public void run() {
        String target = System.getProperty("pipeline.bugReportURL");
        try {
            if (target == null || target.trim().length() == 0) {
                throw new IllegalStateException("No bug report server is set (pipeline.bugReportURL)");
            }
            byte[] body = report.toXML().toXML().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection conn = (HttpURLConnection) new URL(target.trim()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                for (int sent = 0; sent < body.length; ) {
                    int n = Math.min(CHUNK, body.length - sent);
                    out.write(body, sent, n);
                    sent += n;
                    if (sent < body.length) {
                        listener.bugProgressEvent(new BugProgressEvent(sent, body.length));
                    }
                }
            }
            int code = conn.getResponseCode();
            try (InputStream in = conn.getInputStream()) {
                while (in.read() >= 0) {
                    // drain the reply
                }
            }
            if (code / 100 != 2) {
                throw new IllegalStateException("The bug server answered " + code);
            }
            listener.bugProgressEvent(new BugProgressEvent(body.length, body.length));
        } catch (Exception ex) {
            System.err.println("Unable to send the bug report: " + ex.getMessage());
            listener.unableToSendBugEvent(new BugReporterProblemEvent(ex));
        }
    }

    /**
     * What a bug report holds.
     */
    public static class Report {
        private String realName = "";
        private String email = "";
        private String pipelineUserName = "";
        private String description = "";
        private String pipelineOutStream = "";
        private String pipelineErrStream = "";
        private String pipelineLogFile = "";
        private String currentWorkflow = "";
        private List<String> workflows = new LinkedList<String>();

        public Report() {
        }

        public void setRealName(String realName) {
            this.realName = realName;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPipelineUserName(String pipelineUserName) {
            this.pipelineUserName = pipelineUserName;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setPipelineOutStream(String pipelineOutStream) {
            this.pipelineOutStream = pipelineOutStream;
        }

        public void setPipelineErrStream(String pipelineErrStream) {
            this.pipelineErrStream = pipelineErrStream;
        }

        public void setPipelineLogFile(String pipelineLogFile) {
            this.pipelineLogFile = pipelineLogFile;
        }

        /** The workflow open in front, as .pipe XML */
        public void setCurrentWorkflow(String currentWorkflow) {
            this.currentWorkflow = currentWorkflow;
        }

        /** Another open workflow, as .pipe XML */
        public void addWorkflow(String workflow) {
            this.workflows.add(workflow);
        }

        Element toXML() {
            Element root = new Element("bugReport");
            add(root, "realName", realName);
            add(root, "email", email);
            add(root, "pipelineUserName", pipelineUserName);
            add(root, "description", description);
            add(root, "outStream", pipelineOutStream);
            add(root, "errStream", pipelineErrStream);
            add(root, "logFile", pipelineLogFile);
            add(root, "currentWorkflow", currentWorkflow);
            for (String w : workflows) {
                add(root, "workflow", w);
            }
            return root;
        }

        private static void add(Element parent, String name, String value) {
            Element e = new Element(name);
            e.appendChild(value == null ? "" : value);
            parent.appendChild(e);
        }
    }

    /**
     * How much of the report has been sent.
     */
    public static class BugProgressEvent {
        public int bytesSent;
        public int totalBytes;

        public BugProgressEvent(int bytesSent, int totalBytes) {
            this.bytesSent = bytesSent;
            this.totalBytes = totalBytes;
        }
    }

    /**
     * The report could not be sent.
     */
    public static class BugReporterProblemEvent {
        public Exception cause;

        public BugReporterProblemEvent(Exception cause) {
            this.cause = cause;
        }
    }

    /**
     * Told of the progress of sending a report.
     */
    public interface BugProgressListener {
        public void bugProgressEvent(BugProgressEvent event);

        public void unableToSendBugEvent(BugReporterProblemEvent event);
    }
}
