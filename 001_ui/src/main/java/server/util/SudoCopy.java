/*
 * Runs a file or directory copy as another user through sudo, and lets that copy be killed while
 * it runs. The constructor works out the destination path and builds three forms of the command:
 * an argument array that is actually executed, a quoted string used in log messages, and an
 * unquoted string used to find the process in ps output. doCopy creates the destination's parent,
 * starts cp, records its process ID and blocks until cp exits. stopCopy relies on that stored ID,
 * so it does nothing until doCopy has found it.
 */
package server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import util.NativeCalls;

public class SudoCopy {
    private final String cp = "cp";
    private final String mkdir = "mkdir";
    private String sudo;
    private String command;
    private String command2;
    private String processId;
    private String src;
    private String dst;
    private String username;
    private String[] copyArgs;
    
    public SudoCopy(String username, String src, String dst)
    {
        // The raw paths are kept because the argument array and the ps match need them unquoted;
        // quotes are added only for the logged command string.
        String src2 = src, dst2 = dst;
        if(src.contains(" "))
            src = '"' + src + '"';
        if(dst.contains(" "))
            dst = '"' + dst + '"';
        
        //A destination without a parent is placed in the source's parent directory
        File dstFile = new File(dst);
        File dstParent = dstFile.getParentFile();
        File srcFile = new File(src2);
        if(dstParent == null)
        {
            File srcParent = srcFile.getParentFile();
            if(srcParent != null)
                dst = srcParent.getPath() + File.separator + dst;
        }
        
        // This repeats the parent fallback on the unquoted path; e.g. src /data/a.txt with dst
        // b.txt gives dstPath /data/b.txt, while src a.txt leaves it as b.txt.
        String dstPath = dst2;
        if(new File(dst2).getParentFile() == null)
        {
            File srcPathParent = new File(src2).getParentFile();
            if(srcPathParent != null)
                dstPath = srcPathParent.getPath() + File.separator + dst2;
        }
        
        sudo = "sudo -u "+ username;
        String cpFlags;
        if(srcFile.isDirectory()) {
            cpFlags = "-r";
            command = "cp -r " + src + " " + dst;
            command2 = "cp -r " + src2 + " " + dstPath;
        }
        else {
            cpFlags = "-rp";
            command = "cp -rp " + src + " " + dst;
            command2 = "cp -rp " + src2 + " " + dstPath;
        }
        // Each path is a single array element, so spaces need no quoting; the last element is the
        // destination that doCopy reads back.
        copyArgs = new String[] { "sudo", "-u", username, "cp", cpFlags, src2, dstPath };
        this.src = src;
        this.dst = dst;
        this.username = username;
        processId = null;
    }

    /*
     * returns the exit code of the copy command, or -1 if any errors encountered
     */
    public int doCopy()
    {
        File dstFile = new File(copyArgs[copyArgs.length - 1]), dstParent = dstFile.getParentFile();
        // This happens only when neither dst nor src had a parent directory, e.g. src a.txt and
        // dst b.txt, and then no copy is attempted.
        if(dstParent == null) {
            System.err.println("SudoCopy: Error source ("+src+") and destination ("+dst+") files do not have parent files.");
            return -1;
        }
        //Need to make all parent directories of the destination exist before executing the copy command
        if(!dstParent.exists()) {
            NativeCalls.makeDir(dstParent.getPath(), username);
        }

        Process psProcess = null;
        Process cpProcess = null;
        try
        {
            cpProcess = Runtime.getRuntime().exec(copyArgs);
            Logger.getLogger(SudoCopy.class.getName()).log(Level.INFO, ">> sudoCopy: {0}", command);
            //Now retrieve the process ID
            String[] cmd = {"ps", "-ef"};
            psProcess = Runtime.getRuntime().exec(cmd);
            BufferedReader psReader = new BufferedReader(new InputStreamReader(psProcess.getInputStream()));
            String line;
            String pid = null;
            // The first ps line whose text contains the unquoted command is taken, and its second
            // column is the PID in ps -ef output; if nothing matches, processId stays null.
            while((line = psReader.readLine()) != null) {
                if(line.contains(command2)) {
                    String[] cols = line.trim().split("\\s+");
                    if(cols.length > 1) {
                        pid = cols[1];
                        break;
                    }
                }
            }
            // The ID is stored before waitFor blocks, so stopCopy has it while the copy is still
            // running.
            processId = pid; //Store the process ID

            NativeCalls.releaseProcess(psProcess);
            psProcess = null;

            int rv = cpProcess.waitFor();
            if(rv == 0)
                Logger.getLogger(SudoCopy.class.getName()).log(Level.INFO, "<< sudoCopy DONE: {0}", command);
            else
                Logger.getLogger(SudoCopy.class.getName()).log(Level.WARNING, "<< sudoCopy FAILED: {0}", command);
            return rv;
        }
        catch(Exception ex)
        {
            Logger.getLogger(SudoCopy.class.getName()).log(Level.SEVERE, "Unable to sudo copy: "+command+'\n', ex);
            return -1;
        }
        finally {
            // Releasing here covers the exception path; psProcess was set to null once released
            // above, so it is not released twice.
            if(psProcess != null)
                NativeCalls.releaseProcess(psProcess);
            if(cpProcess != null)
                NativeCalls.releaseProcess(cpProcess);
        }
    }

    /*
     * Stops the copy when it has already started
     */
    public void stopCopy()
    {
        if(processId == null) //At this point, the copy process is not running
            return;

        Process killProcess = null;
        try
        {
            // The kill runs as the same user that owns the copy.
            String[] cmd = {"sudo", "-u", username, "kill", processId};
            killProcess = Runtime.getRuntime().exec(cmd);
            killProcess.waitFor();
        }
        catch(Exception ex)
        {
            Logger.getLogger(SudoCopy.class.getName()).log(Level.SEVERE, "Unable to kill process "+processId+" ( Command: "+sudo+' '+command+")\n", ex);
            return;
        }
        finally {
            if(killProcess != null) //release the process
                NativeCalls.releaseProcess(killProcess);
        }
    }

    public String getCommand() {
        return command;
    }
}
