/*
 * Lists files on the server as a given user by running ls under sudo -u, and turns each output
 * line into a FileCheck. Read and write flags come from the permission string, the user's groups
 * and the server's restriction rules. getFileInfo parses only the first ls line; getDirContent
 * parses every line and returns FileChecks, or a single String message. getFileCheckFromLS keeps
 * state between calls: it sets requestedFileIsDir on "." or "..", which changes how later entries
 * build absolute paths, and it caches the user's groups in userGroups, so one instance serves one
 * path and one user.
 */
package server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import network.net.FileCheck;

import pipeline.Constants;

import server.ServerManager;

import util.NativeCalls;

/**
 * Executes group commands and ls command and interprets the outputs. Converts 
 * the output to a list of FileChecks that could be consumed by a remote 
 * client.
 */
public class ServerFile {

    /**
     * The account the commands run as; it is also compared with the owner column of ls to grant
     * owner permissions.
     */
    private String username;
    private String file;
    private final static Logger logger =
            Logger.getLogger(ServerFile.class.getName());
    private boolean requestedFileIsDir;    // set once the listing contains "." or ".."
    /**
     * Stays null until the first permission check that needs group membership, then holds the
     * result of the groups command for every later line.
     */
    private List<String> userGroups;

    /**
     * dir may name a file or a directory; no command runs until getFileInfo or getDirContent is
     * called.
     */
    public ServerFile(final String dir, final String user) {

        // When running as the server, execute the command as the mapped user.
        if (Constants.isServer()) {
            this.username = Constants.getMappedUser(user);
        } else {
            this.username = user;
        }
        this.file = dir;
    }

    public FileCheck getFileInfo() {

        Process p = null;
        FileCheck fc = null;

        try {
            // "--" ends the ls options, so a path starting with "-" is read as a name;
            // --time-style=long-iso prints the date and time as two columns that
            // getFileCheckFromLS parses with "yyyy-MM-dd HH:mm".
            final String[] command = { "sudo", "-u", username,
                    "ls", "-al", "--time-style=long-iso", "--", file };
            p = Runtime.getRuntime().exec(command);

            final BufferedReader stdInput = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));

            // For a plain file ls prints a single line. For a directory the first line is "total
            // N", which getFileCheckFromLS rejects, so fc stays null.
            final String s = stdInput.readLine();
            stdInput.close();

            if (s != null) {
                fc = getFileCheckFromLS(s);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            logger.log(Level.WARNING, "Unable to run sudo ls", ioe);
            // Failures give back whatever fc holds (null here) instead of throwing.
            return fc;
        } catch (ParseException ex) {
            ex.printStackTrace();
            return fc;
        } finally {
            if (p != null) {
                NativeCalls.releaseProcess(p);
            }
        }
        return fc;
    }

    /**
     * @return a list of FileChecks.
     */
    public List<Object> getDirContent()
    throws ParseException, InterruptedException {

        // Holds FileCheck objects on success, or is replaced by one String message when the path
        // is not a directory or ls reported an error.
        final List<Object> allFiles = new LinkedList<Object>();
        Process p = null;
        try {

            final String[] command = { "sudo", "-u", username,
                    "ls", "-al", "--time-style=long-iso", "--", file };
            p = Runtime.getRuntime().exec(command);

            final BufferedReader stdInput = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));

            String s = null;
            FileCheck fc;
            // The "total" line and the "." and ".." entries give null and are skipped, but the dot
            // entries still set requestedFileIsDir as a side effect.
            while ((s = stdInput.readLine()) != null) {
                fc = getFileCheckFromLS(s);
                if (fc != null) {
                    allFiles.add(fc);
                }
            }

            // The flag is set only when "." or ".." was listed, which ls -a does for directories
            // but not for a plain file. Nothing listed means ls failed, and stderr tells why.
            if ( !requestedFileIsDir && !allFiles.isEmpty() ) {
                allFiles.clear();
                // Example: for "/tmp/a.txt" the one parsed entry is dropped and the list becomes
                // ["/tmp/a.txt is not a directory"].
                allFiles.add( file + " is not a directory" );
            }
            else if ( allFiles.isEmpty() ) {

                final BufferedReader stdError = new BufferedReader(
                        new InputStreamReader(p.getErrorStream()));

                // Only the first stderr line is inspected; any other message leaves the list
                // empty.
                if ( (s = stdError.readLine()) != null ){

                    if ( s.contains( "No such file or directory" ) ){
                        allFiles.add( "File not found" );
                    }
                    else if ( s.contains( "Permission denied") ){
                        allFiles.add( "Permission denied" );
                    }
                }
                stdError.close();
            }
            stdInput.close();

        } catch (IOException ioe) {
            ioe.printStackTrace();
            logger.log(Level.WARNING, "Unable to run sudo ls", ioe);
            return allFiles;
        } finally {
            if (p != null) {
                NativeCalls.releaseProcess(p);
            }
        }

        return allFiles;
    }

    /**
     * Runs "groups -- username" and parses output of the form "name : g1 g2" by dropping
     * everything up to the first colon and splitting on spaces. Any failure, including a nonzero
     * exit or no output, yields an empty list.
     */
    private List<String> getUserGroups() {

        Process p = null;
        final List<String> groups = new LinkedList<String>();

        try {
            final String[] command = { "groups", "--", username };

            p = Runtime.getRuntime().exec(command);

            final BufferedReader stdInput = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));

            String s = null;
            if ((s = stdInput.readLine()) != null) {
            }
            stdInput.close();

            // Waits only after stdout has been read, and the groups are parsed only when the
            // command exits with 0.
            final int code = p.waitFor();
            if (code == 0) {
                // Example: "user1 : user1 staff" becomes " user1 staff" and is tokenised into
                // ["user1", "staff"].
                s = s.substring(s.indexOf(":") + 1);
                final StringTokenizer st = new StringTokenizer(s, " ");
                while (st.hasMoreTokens()) {
                    groups.add(st.nextToken().trim());
                }
            }
        } catch (Exception ioe) {
            logger.log( Level.WARNING, "Unable to run group command", ioe );
            return groups;
        } finally {
            if (p != null) {
                NativeCalls.releaseProcess(p);
            }
        }
        return groups;
    }

    /**
     * Interprets the output from " sudo -u <username> ls -al --time-style=long-iso <filename> "
     * command and returns a FileCheck object.
     */
    private FileCheck getFileCheckFromLS(final String s)
    throws ParseException {

        // Only regular files ('-'), directories ('d') and links ('l') are parsed; "total" lines,
        // blank lines and other entry types return null.
        if (s == null || s.length() == 0 || !(s.startsWith("-") ||
                s.startsWith("d") || s.startsWith("l"))) {
            return null;
        }

        String parent_directory = file;
        boolean canRead = false;
        boolean canWrite = false;
        boolean exists = true;
        String absolutePath = "";
        String name = "";
        String parent = "";
        String path = "";
        boolean absolute = true;
        boolean directory = false;
        boolean link = false;
        boolean isFile = false;
        boolean hidden = false;
        long lastModified = 0;
        long length = 0;
        final String[] list = null;
        int nfs = 0;

        // Split the string resulted from the ls command by space characters.
        final String[] parts_spaced = s.split(" ");
        // Empty strings from runs of spaces are dropped so the columns index cleanly: 0
        // permissions, 1 link count, 2 owner, 3 group, 4 size, 5 date, 6 time, 7 onward the name.
        final ArrayList<String> parts = new ArrayList<String>();
        for (String part : parts_spaced) {
            if (part.length() > 0) {
                parts.add(part);
            }
        }

        final String permission = parts.get(0);
        final String owner = parts.get(2);
        final String owner_group = parts.get(3);
        final String size = parts.get(4);
        final String date = parts.get(5) + " " + parts.get(6);

        // The name is rejoined with single spaces, so runs of spaces inside a name collapse.
        for (int i = 7; i < parts.size(); i++) {
            if (name.length() != 0) {
                name += " ";
            }
            name += parts.get(i);
        }

        if (permission.startsWith("d")) {
            directory = true;
        } else if (permission.startsWith("l")) {
            link = true;
            // ls prints a link as "name -> target": the name is the link's own
            if (name.contains(" -> ")) {
                name = name.substring(0, name.indexOf(" -> "));
            }
        }

        // Links count as files here, because only directories are excluded.
        isFile = !directory;

        // check if others may read, if user is owner,
        // or if user is in owner's group
        if (permission.charAt(7) == 'r') {
            canRead = true;
        } else if (permission.charAt(1) == 'r' && owner.equals(username)) {
            canRead = true;
        } else {
            // The groups command runs at most once per instance, on the first entry that needs it.
            if (userGroups == null) {
                userGroups = getUserGroups();
            }
            if (userGroups.size() > 0) {
                for (String myGroups : userGroups) {
                    if (myGroups.equals(owner_group) && permission.charAt(4) == 'r') {
                        canRead = true;
                        break;
                    }
                }

            }
        }

        // Write is checked in the same order: others at index 8, owner at 2, group at 5.
        if (permission.charAt(8) == 'w') {
            canWrite = true;
        } else if (permission.charAt(2) == 'w' && owner.equals(username)) {
            canWrite = true;
        } else {
            if (userGroups == null) {
                userGroups = getUserGroups();
            }
            if (userGroups.size() > 0) {
                for (String myGroups : userGroups) {
                    if (myGroups.equals(owner_group) && permission.charAt(5) == 'w') {
                        canWrite = true;
                        break;
                    }
                }

            }
        }

        // The size column becomes the length. The long-iso date and time are parsed in the JVM's
        // default time zone, to minute precision.
        length = Long.valueOf(size);
        lastModified = (new SimpleDateFormat("yyyy-MM-dd HH:mm")).parse(date).getTime();
        hidden = name.startsWith(".");

        // "." and ".." only mark the listing as a directory and are never returned as entries.
        if (name.equals(".") || name.equals("..")) {
            requestedFileIsDir = true;
            return null;
        }

        path = name;

        // Once the listing is known to be a directory, an entry's absolute path is the requested
        // path plus a separator plus the name. Before that, the requested path itself is used,
        // which is correct for a single file.
        if ( requestedFileIsDir ) {
            if (!parent_directory.endsWith(File.separator)) {
                parent_directory += File.separator;
            }
            absolutePath = parent_directory + name;
        }
        else {
            absolutePath = file;
        }

        // Determine whether the requested file lies on an NFS path.
        final ServerManager sm = ServerManager.getServerManager();
        // The NFS check uses the requested path, not the entry's own path, so every entry of one
        // listing gets the same nfs value.
        nfs = FileCheck.checkNFS( new File(file), sm.getNFSValidationPaths() );

        if (canRead) {
            // Read access is also withdrawn when the server restricts this user from the entry's
            // absolute path; write access is not affected by this check.
            canRead = !sm.isRestricted(username, absolutePath);
        }

        // parent stays empty, list stays null and absolute is always true for entries built here.
        final FileCheck fc = new FileCheck(canRead, canWrite, exists, absolutePath,
                name, parent, path, absolute, directory, link, isFile, hidden,
                lastModified, length, list, nfs );

        return fc;
    }
}
