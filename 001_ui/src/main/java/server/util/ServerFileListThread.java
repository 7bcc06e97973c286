/*
 * Collects the files under a directory on a worker thread and sends them to the requesting client.
 * run takes the path from the first argument and walks the tree with getFilesRecursive. It appends
 * the FileChecks found, or a timeout message, to the same argument list and broadcasts it through
 * ServerManager unless stopped. It then removes the entry "path;username" from the remote file
 * server. Directories are listed through ServerFile under sudo when privilege escalation is on,
 * and through java.io.File otherwise. setContinueToRun(false) from another thread ends the walk
 * and suppresses the reply.
 */
package server.util;

import data.Filetype;
import data.PreferencesConstants;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import messaging.Message;

import network.net.FileCheck;

import pipeline.Preferences;

import server.ServerManager;

/**
 * This is a convenience class that handles recursion if the directory contents
 * will contain sub-directories. Upon completion, sends a reply to the client
 * with the contents of the directory.
 */
public class ServerFileListThread extends Thread {
    private List<Object> arguments;
    private List<Filetype> filetypes;
    private String username;
    private String homeDir;
    private String command;
    private String from;
    private ServerManager serverManager;
    private long startTime;
    /**
     * The limit in seconds is read from preferences when the object is created and applies to the
     * whole walk, measured from the start of run.
     */
    private long timeOutSec = new Long(Preferences.getPreferences().getPref(PreferencesConstants.KEY_DirListRecTimeoutSec));
    /**
     * volatile so a stop requested from another thread is seen by the walking loop.
     */
    private volatile boolean continueToRun;
    
    public ServerFileListThread(final List<Object> arguments, final List<Filetype> filetypes, final String username, final String homeDir,
                        final String command, final String from, final ServerManager serverManager) {
        this.arguments = arguments;
        this.filetypes = filetypes;
        this.username = username;
        this.homeDir = homeDir;
        this.command = command;
        this.from = from;
        this.serverManager = serverManager;

        continueToRun = true;
    }

    public void setContinueToRun(final boolean b) {
        continueToRun = b;
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();

        // The first argument must be the path string; the same list becomes the reply payload,
        // with results appended after the original arguments.
        final  String filename = (String) arguments.get(0);
        final File f = new File(filename);
         boolean isValidation = false;

        // In validation mode the listing of a directory ends at its first matching file.
        if (command.equals("serverDirRecursiveValidation")) {
            isValidation = true;
        }

        final List<Object> results = getFilesRecursive(f, username, homeDir, filetypes, isValidation);
        // null means the time limit passed or a stop was requested; in the stop case the reply
        // below is not sent at all.
        if (results == null) {
            arguments.add("Operation Timeout.\nThe directory may contain lots of files.");
        } else {
            arguments.addAll(results);
        }

        if (continueToRun) {
            final Message m = serverManager.getExecutionMessageFactory().
                    generateRemoteBrowserQueryMessage(from, command, arguments, filetypes);
            serverManager.broadcastMessage(m);
        }

        // The request entry is removed whether or not a reply was sent.
        final String key = filename + ";" + username;

        serverManager.getRemoteFileServer().removeDirListRequestThread(key);
    }

    /**
     * Returns the matching files under f, an empty list for restricted paths, non-directories or
     * failed listings, and null on timeout or stop. A null from any level is passed straight up,
     * so a partial tree is never returned. Time is checked only on entry to each call, and stop is
     * also checked per entry.
     */
    private List<Object> getFilesRecursive(
            final File f, final String username, final String homeDir,
            final List<Filetype> filetypes, final boolean isValidation ) {

        final long currTime = System.currentTimeMillis();

        // Example: with timeOutSec 30, any call made more than 30000 ms after run started returns
        // null.
        if (!continueToRun || (currTime - startTime > 1000 * timeOutSec)) {
            return null;
        }

        final List<Object> argumentList = new LinkedList<>();

        final String filename = f.getAbsolutePath();
        
        // A restricted path is skipped with everything beneath it.
        if (serverManager.isRestricted(username, filename)) {
            return argumentList;
        }
        
        if (!f.isDirectory()) {
            return argumentList;
        }

        if ( serverManager.isUsePrivilegeEscalation() ) {
            final ServerFile sf = new ServerFile(f.getAbsolutePath(), username);
            List<Object> fcheckList = null;

            try {
                fcheckList = sf.getDirContent();
            }
            catch ( Exception e ) {
                // treated as an empty listing below
            }

            // getDirContent reports errors as a String in the first position, so a String there
            // means there are no usable entries.
            if ( fcheckList == null || fcheckList.isEmpty() ||
                    (fcheckList.get(0) instanceof String) ){
                // Return empty list since there is not file in the directory,
                // or the error message is obtained from sf.getDirContent()
                // due to interruption or error.
                return argumentList;
            }

            for ( Object o: fcheckList ) {

                if (!continueToRun) {
                    return null;
                }
                if ( o instanceof FileCheck ){

                    final FileCheck fc = (FileCheck) o;

                    if ( fc.isDirectory() ){
                        // Recursion uses the absolute path that ServerFile built for the entry.
                        final List<Object> results = getFilesRecursive(new File(((FileCheck) o).getAbsolutePath()), username, homeDir, filetypes, isValidation);

                        if (results == null) {
                            return null;
                        }

                        argumentList.addAll(results);
                    }
                    else {

                        if  ( filetypes != null && !filetypes.isEmpty() ){

                            // Filetype.FILE matches any file; otherwise the name must end with the
                            // type's extension. Outside validation, a file matching several types
                            // is added once per match.
                            for (Filetype ft : filetypes) {
                                if ((ft.getName().equals(Filetype.FILE.getName()))
                                        || (fc.getName().endsWith(ft.getExtension()))) {
                                    argumentList.add( o );
                                    if ( isValidation ) {   // validation only needs one matching file.
                                        return argumentList;
                                    }
                                }
                            }
                        }
                        else {
                            argumentList.add( o );
                        }
                    }
                }
            }
        }
        else {
            // listFiles gives null on an I/O error, and then this directory contributes nothing.
            final File[] subfiles = f.listFiles();
            if (subfiles != null) {

                FileCheck fcheck = null;

                for (File file : subfiles) {

                    if (!continueToRun) {
                        return null;
                    }

                    if (file.isDirectory()) {
                        final List<Object> results = getFilesRecursive(file, username, homeDir, filetypes, isValidation);
                        if (results == null) {
                            return null;
                        }
                        argumentList.addAll(results);
                    } else {
                        // Entries are built from the File itself with the remote file server's
                        // options, so no sudo command runs on this branch.
                        fcheck = new FileCheck(file,
                                serverManager.getRemoteFileServer().getFileCheckOptions());

                        if (filetypes != null && !filetypes.isEmpty()) {
                            for (Filetype ft : filetypes) {
                                if ((ft.getName().equals(Filetype.FILE.getName())) || (fcheck.getName().endsWith(ft.getExtension()))) {
                                    argumentList.add(fcheck);
                                    if (isValidation) {
                                        return argumentList;
                                    }
                                }
                            }
                        } else {
                            argumentList.add(fcheck);
                        }
                    }
                }
            }
        }
        return argumentList;
    }
}
