package server.terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads a password from the console while a background thread keeps
 * overwriting the typed characters.
 */
public class PasswordField {

    /**
     * Every millisecond it prints a backspace and a space, overwriting the last character echoed
     * on the line while the password is typed.
     */
    private static class MaskingThread extends Thread {

        /**
         * Volatile, so stopMasking's write from the reading thread is seen by the loop.
         */
        private volatile boolean continueToRun = true;
        private static final String maskingChar = " ";

        public MaskingThread(String prompt) {
            System.out.print(prompt);
            System.out.flush();
        }

        @Override
        public void run()

        {
            int priority = Thread.currentThread().getPriority();
            // The raised priority helps the overwriting keep up with typing. The original priority
            // is restored in finally, even after an interrupt.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            try {
                while (continueToRun) {
                    System.out.print("\b" + maskingChar);
                    System.out.flush();

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            } finally // restore the original priority
            {
                Thread.currentThread().setPriority(priority);
            }
        }

        public void stopMasking() {
            this.continueToRun = false;
        }
    }

    /**
     * The prompt is printed by the MaskingThread constructor, before masking starts. A read error
     * yields an empty string, and end of input yields null.
     */
    public static String readPassword(String prompt) {
        MaskingThread mt = new MaskingThread(prompt);
        String password = "";

        try {
            mt.start();
            password = readLineUnbuffered();
        } catch (IOException ex) {
            password = "";
        }

        // stop masking
        mt.stopMasking();

        // Masking stops only after the line is read, so one more backspace and space may still be
        // printed.
        return password;
    }

    /**
     * Reads one line from standard input a byte at a time, so no bytes past the line end are
     * taken from the stream. Returns null at end of input when nothing was read.
     */
    static String readLineUnbuffered() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = System.in.read()) != -1 && b != '\n') {
            buf.write(b);
        }
        if (b == -1 && buf.size() == 0) {
            return null;
        }
        String line = buf.toString();
        if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        return line;
    }
}
