package util;

import data.PreferencesConstants;

import execution.ExecutionManager;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.iv.RandomIvGenerator;

import pipeline.Constants;
import pipeline.Preferences;

/**
 * This class contains utility functions for native commands, files and
 * processes.
 */
public class NativeCalls {

    private static final Logger logger = Logger.getLogger(NativeCalls.class.getName());
    /* The password-based cipher of encrypt() and decrypt(), with a random salt and IV each time */
    private static final String PBE_ALGORITHM = "PBEWITHHMACSHA512ANDAES_256";
    /* The files to be deleted using the deleteFile() function */
    private static LinkedBlockingQueue<FileAndUser> filesToDelete;

    public static boolean fileExists(String path, String user) {
        user = Constants.getMappedUser(user);
        String[] lsCommand = {"sudo", "-u", user, "stat", path};

        Process lsProcess = null;
        boolean exists = false;

        try {
            lsProcess = Runtime.getRuntime().exec(lsCommand);
            lsProcess.waitFor();

            byte[] errBuff = new byte[255];

            lsProcess.getErrorStream().read(errBuff);

            String error = new String(errBuff);
            if (error.indexOf("No such file or directory")== -1) {
                exists = true;
            }
            releaseProcess(lsProcess);
            lsProcess = null;
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Unable to ls " + path+"\n", ex);
        }
        finally {
            if(lsProcess!=null) {
                releaseProcess(lsProcess);
            }
        }

        return exists;
    }

    /**
     * Execute "mkdir" command to make a directory
     * @return a string error. "" is success
     */
    public static String makeDir(String path, String username) {
        return makeDir(path, username, null);
    }

    /**
     * Execute "mkdir" command to make a directory
     * @param path The path of the directory to create
     * @param username The OS username we're running as
     * @param mode See chmod syntax
     * @return a string error. "" is success
     */
    public static String makeDir(String path, String username, String mode) {
        List<String> cmdParts = new LinkedList<String>();
        cmdParts.add("mkdir");
        if (mode != null) {
            cmdParts.add("-m");
            cmdParts.add(mode);
        }
        cmdParts.add("-p");
        cmdParts.add(path);
        String output = exec(cmdParts, username);
        if (output.length() == 0) {
            return output;
        }
        return output.substring(output.indexOf(":") + 1);
    }

    public static String copy(List<String> paths, String destPath, String username) {
        return copy_move(paths, destPath, username, true);
    }

    public static String move(List<String> paths, String destPath, String username) {
        return copy_move(paths, destPath, username, false);
    }

    private static String copy_move(List<String> paths, String destPath, String username, boolean isCopy) {
        List<String> cmdParts = new LinkedList<String>();
        if (isCopy) {
            cmdParts.add("cp");
            cmdParts.add("-R");
        } else {
            cmdParts.add("mv");
        }
        cmdParts.addAll(paths);
        cmdParts.add(destPath);
        String output = exec(cmdParts, username);
        if (output.length() == 0) {
            return output;
        }
        return output.substring(output.indexOf(":") + 1);
    }

    private static String exec(List<String> cmdParts, String username) {
        List<String> fullcmdParts = new LinkedList<String>();
        if (username != null) {
            fullcmdParts.add("/usr/bin/sudo");
            fullcmdParts.add("-u");
            fullcmdParts.add(Constants.getMappedUser(username));
        }
        fullcmdParts.addAll(cmdParts);

        Process p = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(fullcmdParts);
            pb.redirectErrorStream(true);    // This ensures that output and error stream go to the same pipe
            p = pb.start();           // Start the process
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder outputBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (outputBuilder.length() > 0) {
                    outputBuilder.append("\n");
                }
                outputBuilder.append(line);
            }
            int rv = p.waitFor();    // Wait for the process to exit
            if (rv != 0) {
                logger.log(Level.WARNING, "Command {0} failed. Returned {1}", new Object[]{cmdParts.toString(), outputBuilder.toString()});
            }
            return outputBuilder.toString();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to run command " + cmdParts.toString(), e);
            return "Something went wrong. Please contact the server administrator.";
        } finally {
            releaseProcess(p);
        }
    }

    /**
     * Execute chmod to change the permissions of a file
     * @param path Path of the file
     * @param username Username with possible sudo permissions
     * @param mode See chmod
     */
    public static void chmodFile(String path, String username, String mode) {
        if (path.trim().length() == 0
                || username.trim().length() == 0
                || mode.trim().length() == 0) {
            return;
        }
        List<String> cmdParts = new LinkedList<String>();
        cmdParts.add("chmod");
        cmdParts.add(mode);
        cmdParts.add(path);
        exec(cmdParts, username);
    }
    
    /**
     * Queue a file for deletion. This process will attempt a delete using
     * java's delete, and if that fails it will perform a sudo rm using the
     * file's owner.
     * @param path Path of the file to delete
     */
    public static void deleteFile(File path) {
        if(filesToDelete==null) {
            initFilesToDelete();
        }

        FileAndUser fau = new FileAndUser(path, null);

        try {
            filesToDelete.put(fau);
        } catch(Exception ex) {
            logger.log(Level.WARNING, "Problem queueing file for delete request\n", ex);
        }
    }
    
    /**
     * Queue a file for deletion. This process will attempt a delete using
     * java's delete, and if that fails it will perform a sudo rm using the
     * user.
     * @param path Path of the file to delete
     * @param user The user that owns the file
     */
    public static void deleteFile(File path, String user) {
        if(filesToDelete==null) {
            initFilesToDelete();
        }

        user = Constants.getMappedUser(user);
        FileAndUser fau = new FileAndUser(path, user);

        try {
            filesToDelete.put(fau);
        } catch(Exception ex) {
            logger.log(Level.WARNING, "Problem queueing file and user for delete request\n", ex);
        }
    }
    
    public static String deleteFileSync(String filepath, String user) {
        List<String> paths = new LinkedList<String>();
        paths.add(filepath);
        return deleteFileSync(paths, user);
    }
    public static String deleteFileSync(List<String> paths, String user){
        StringBuilder argBuilder = new StringBuilder();
        if(!Constants.isWindows) {// If we're not on Windows
                        
            List<String> cmdParts = new LinkedList<String>();
            cmdParts.add("rm");
            cmdParts.add("-rf");
            cmdParts.addAll(paths);
            String output = exec(cmdParts, user);
            if (output.length() == 0) {
                return output;
            }
            return output.substring(output.indexOf(":") + 1);
        } else {
            for (String s:paths) {
                if (s.indexOf('"') != -1) {
                    logger.log(Level.WARNING, "Unable to delete file with invalid path {0}", s);
                    return "";
                }
                if (argBuilder.length() > 0) {
                    argBuilder.append(" ");
                } 
                argBuilder.append(quoteWindowsPath(s));
            }
            String [] cmd = {"cmd.exe", "/c", "del "+argBuilder.toString()+" /q"};
            Process p = null;
            try {
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.redirectErrorStream(true);    // This ensures that output and error stream go to the same pipe
                p = pb.start();           // Start the process
                p.waitFor();
            } catch(Exception execEx) {
                logger.log(Level.WARNING, "Unable to delete file using del " + argBuilder.toString() + " /q", execEx);
                return "";
            }
            finally {
                releaseProcess(p);
            }            
            
        }
        return "";

    }
    
    private static String quoteWindowsPath(String path) {
        return "\"" + path + "\"";
    }

    private static boolean deleteImpl(File file) {
        if(file.isDirectory()) {
            return deleteDirImpl(file);
        }
        else {
            return file.delete();
        }
    }

    private static boolean deleteDirImpl(File dir) {

        boolean success = true;

        // Get all files and directories in this directory
        // This could be null if we have a permissions problem
        File[] childFiles = dir.listFiles();

        if(childFiles != null) {
            // Go through all the files deleting them recursively
            for(File child : childFiles) {
                if(child.isDirectory()) {
                    try {
                        if(!child.getAbsolutePath().equals(child.getCanonicalPath())) {
                            // probably a symlink, so don't delete it
                            continue;
                        }
                    }
                    catch(IOException ex) {
                        // If we can't determine the canonical path, just skip
                        continue;
                    }

                    success = deleteDirImpl(child);
                }
                else {
                    success = child.delete();
                }

                // If one or more files fails to delete, then we can't remove
                // the directory, so stop
                if(!success) {
                    return success;
                }
            }
        }
        // Finally delete the directory
        return dir.delete();
    }




    
    
    public static void linkFile(String srcPath, String targetPath, String username) {
        List<String> cmdParts = new LinkedList<String>();
        cmdParts.add("ln");
        cmdParts.add("-s");
        cmdParts.add(srcPath);
        cmdParts.add(targetPath);
        exec(cmdParts, username);
    }

    private static String getOwner(File file) {

        String s = "";
        Process p = null;

        try {
            // The path is passed as a positional argument so the shell does not interpret it
            String[] cmd = {
                "/bin/sh",
                "-c",
                "ls -ld \"$1\" | awk '{print $3}'",
                "sh",
                file.getAbsolutePath()
            };

            p = Runtime.getRuntime().exec(cmd);
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

            // Read the ls output
            while ((s = stdInput.readLine()) != null) {
                if (s.trim().length() != 0) {
                    break;
                }
            }
        }
        catch (java.io.IOException ioe) {
            ioe.printStackTrace();
            logger.log(Level.WARNING, "Unable to get owner of " + file.getAbsolutePath(), ioe);
        }
        finally {
            if (p != null) {
                releaseProcess(p);
            }
        }

        return s == null ? "" : s.trim();

    }

    private static class FileAndUser {
        public FileAndUser(File file, String user) {
            this.file = file;
            this.user = user;
        }

        public File file;
        public String user;
    }
    
    private static synchronized void initFilesToDelete() {
        if(filesToDelete==null) {
            filesToDelete = new LinkedBlockingQueue<FileAndUser>();
            Thread thread = new Thread(new FileDeleterRunnable());
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    public static void copyFile(File in, File out) throws IOException {
        FileChannel inChannel = new FileInputStream(in).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(out).getChannel();
            long size = inChannel.size();
            long position = 0L;
            while (position < size) {
                position += inChannel.transferTo(position, size - position, outChannel);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    public static String readFile(String filePath) throws IOException {
        String s = "";
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(filePath));
            StringBuilder sb = new StringBuilder();
            String str;
            while ((str = in.readLine()) != null) {
                sb.append(str).append("\n");
            }
            s = sb.toString();
        } catch (IOException e) {
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return s;
    }

    public static void appendFile(String filePath, String s) throws IOException {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(filePath, true));
            out.write(s);
        } catch (IOException e) {
            throw e;
        } finally {
            if (out != null) {
                out.flush();
                out.close();
            }
        }
    }

    public static boolean sameFile(InputStream inputStream1, InputStream inputStream2) throws IOException {
        try {
            int a;
            do {
                a = inputStream1.read();
                int b = inputStream2.read();
                if (a != b) {
                    return false;
                }
            } while (a != -1);
            return true;
        } catch (IOException e) {
            throw e;
        }
    }
    
    private static class FileDeleterRunnable implements Runnable {
        public void run() {
            while(true) {
                try {
                    FileAndUser fau = filesToDelete.take();

                    boolean success = deleteImpl(fau.file);

                    if(!success) {
                        // Java's delete failed, so fall back to rm as the user
                        if(fau.user!=null && !Constants.isWindows) {
                            deleteFileSync(fau.file.getAbsolutePath(), fau.user);
                        }
                        else if(fau.user==null && !Constants.isWindows) {
                            String user = getOwner(fau.file);
                            if(user !=null && user.length()>0) { // just in case getOwner() is problematic
                                deleteFileSync(fau.file.getAbsolutePath(), user);
                            }
                        }
                        // On Windows there is no fallback
                        else {
                            System.err.println("Failed to delete file " + fau.file.getPath() +
                                " user=" + fau.user);
                        }
                    }
                }
                catch(Exception ex) {
                    Logger logger = Logger.getLogger(NativeCalls.class.getName());
                    logger.log(Level.WARNING, "Problem with a deleteFile() request in NativeCalls\n", ex);
                }
            }
        }
    }

    /**
     * Try to safely close all streams associated to a given process, and ensure that
     * the process gets destroyed. The parameter is ignored if null.
     * @param p The process whose streams have to be closed and that needs to be destroyed.
     */
    public static void releaseProcess(Process p) {
        Exception ex = null;
        if (p != null) {
            try {
                p.getInputStream().close();
            } catch (Exception iex) {
                ex = iex;
                logger.log(Level.WARNING, "NativeCalls: Failed to close input stream of process\n", ex);
            }
            try {
                p.getOutputStream().close();
            } catch (Exception oex) {
                ex = oex;
                logger.log(Level.WARNING, "NativeCalls: Failed to close output stream of process\n", ex);
            }
            try {
                p.getErrorStream().close();
            } catch (Exception eex) {
                ex = eex;
                logger.log(Level.WARNING, "NativeCalls: Failed to close error stream of process\n", ex);
            }
            try {
                p.destroy();
            } catch (Exception dex) {
                ex = dex;
                logger.log(Level.WARNING, "NativeCalls: Failed to destroy process\n", ex);
            }
        }
        if (ex != null) {
            ex.printStackTrace();
        }
    }

    /**
     * Tries to return the MD5 hash of the input string
     * @param input The string to get the hash of
     * @return The MD5 of the string, or null if unable to generate the string
     */
    public static String getMD5Hash(String input) {
        String ret = null;
        if(input==null) {
            return ret;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(input.getBytes());
            BigInteger hash = new BigInteger(1, md5.digest());
            ret = String.format("%032x", hash);
        }
        catch(NoSuchAlgorithmException nsae) {
        }
        return ret;
    }

    public static String getChecksum(String filename) {
        String md5 = "";
        try {
            InputStream fis = new FileInputStream(filename);

            byte[] buffer = new byte[1024];
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            int numRead;
            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    algorithm.update(buffer, 0, numRead);
                }
            } while (numRead != -1);
            fis.close();
            byte[] resultDigest = algorithm.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < resultDigest.length; i++) {
                String hex = Integer.toHexString(0xFF & resultDigest[i]);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            md5 = hexString.toString();
        } catch (Exception trapped) {
        }

        return md5;
    }

    public static String getContentFromURL(String urlAddress) {

        String s = "";
        BufferedReader br = null;
        try {
            URL url = new URL(urlAddress);
            InputStream src = url.openStream();
            br = new BufferedReader(new InputStreamReader(src));
            String str = "";
            while ((str = br.readLine()) != null) {
                if (str.trim().length() > 0) {
                    return str.trim();
                }
            }
        } catch (Exception ex) {
        } finally {
            closeQuietly(br);
        }
        return s;
    }

    public static void downloadFromURL(String urlAddress, String filePath) {
        InputStream src = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(urlAddress);
            src = url.openStream();
            fos = new FileOutputStream(filePath);
            byte[] temp = new byte[1024 * 32];
            int rc;
            while ((rc = src.read(temp)) > 0) {
                fos.write(temp, 0, rc);
            }
            fos.close();
            fos = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (fos != null) {
                // Do not leave a partial download behind
                closeQuietly(fos);
                fos = null;
                new File(filePath).delete();
            }
        } finally {
            closeQuietly(src);
            closeQuietly(fos);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void copyResourceToFile(String resourcePath, String filePath) {
        ClassLoader cl = NativeCalls.class.getClassLoader();
        InputStream src = cl.getResourceAsStream(resourcePath);
        if (src != null) {
            try {
                File file = new File(filePath);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }

                FileOutputStream out = new FileOutputStream(file);
                byte[] temp = new byte[1024 * 32];
                int rc;
                while ((rc = src.read(temp)) > 0) {
                    out.write(temp, 0, rc);
                }
                src.close();
                out.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public static void unpack(File zipFile, File rootDir) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        try {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                File f = new File(rootDir, entry.getName());
                // Skip entries that would be extracted outside of rootDir
                if (!f.getCanonicalPath().startsWith(rootDir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    continue;
                } else {
                    if (!f.exists()) {
                        f.getParentFile().mkdirs();
                        f.createNewFile();
                    }
                    InputStream is = zip.getInputStream(entry);
                    OutputStream os = new FileOutputStream(f);
                    byte[] buf = new byte[4096];
                    int r;
                    while ((r = is.read(buf)) != -1) {
                        os.write(buf, 0, r);
                    }
                    os.close();
                    is.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    public static void writeToFile(String content, File file) throws Exception {
        FileWriter fstream = new FileWriter(file);
        BufferedWriter out = new BufferedWriter(fstream);
        out.write(content);
        //Close the output stream
        out.close();
    }

    public static String readFromFile(File file) throws Exception {
        String str = "";

        FileInputStream fstream = new FileInputStream(file);
        // Get the object of DataInputStream
        DataInputStream in = new DataInputStream(fstream);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String strLine;
        try {
            //Read File Line By Line, returning the first non-empty one
            while ((strLine = br.readLine()) != null) {
                if (strLine.trim().length() > 0) {
                    return strLine.trim();
                }
            }
        } finally {
            //Close the input stream
            in.close();
        }
        return str;

    }

    public static String replaceFirst(String source, String oldString, String newString) {
        int idx = source.indexOf(oldString);
        if (idx != -1) {
            StringBuilder ret = new StringBuilder(source);
            ret.replace(idx, idx + oldString.length(), newString);
            source = ret.toString();
        }

        return source;
    }

    public static String encrypt(String value, String pass) throws Exception {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setAlgorithm(PBE_ALGORITHM);
        encryptor.setIvGenerator(new RandomIvGenerator());
        encryptor.setPassword(pass);
        String encryptedPassword = encryptor.encrypt(value);
        return encryptedPassword;
    }

    public static String decrypt(String hash, String pass) throws Exception {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setAlgorithm(PBE_ALGORITHM);
        encryptor.setIvGenerator(new RandomIvGenerator());
        encryptor.setPassword(pass);
        String decryptedPropertyValue = encryptor.decrypt(hash);
        return decryptedPropertyValue;
    }
    
    /**
     * Tries to determine if a file is a symlink or not. It does this by resolving
     * the file's parent directory canonically and comparing the canonical and
     * absolute forms of the file inside it. If they differ, the file is assumed
     * to be a symlink.
     *
     * @param file The possible symlink
     * @return true if the file is likely a symlink
     */
    public static boolean isSymlink(File file) {

        // If the file doesn't exist then it can't be a symlink
        if (file == null || !file.exists()) {
            return false;
        }
        boolean islink = false;

        try {
            // First get the canonical directory
            File canon;
            if (file.getParent() == null) {
                canon = file;
            } else {
                File canonDir = file.getParentFile().getCanonicalFile();

                canon = new File(canonDir, file.getName());
            }

            islink = !((canon.getCanonicalFile()).equals(canon.getAbsoluteFile()));
        } catch (Exception e) {
            // If we can't resolve the paths, treat it as not a symlink
        }

        return islink;
    }

    /**
     * Generate a unique metadata directory based on UserName and the current
     * time inside the temp file location, and create it. This is only valid
     * on clients.
     * @return null on server instances. Otherwise, the created directory
     * unique to the user and time
     */
    public static File generateMetadataDirClient() {
        if(Constants.isServer()) {
            return null;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMMMMdd_HH'h'mm'm'ss's'SSS'ms'");

        String dateFileName = simpleDateFormat.format(new Date());



        String cacheDir = Preferences.getPreferences().getPref(PreferencesConstants.KEY_TempFileLocation);
        if (!cacheDir.endsWith(File.separator)) {
            cacheDir += File.separator;
        }

        String metadataPath = cacheDir + Constants.UserName
                                  + File.separator + dateFileName
                                  + File.separator;

        File metadataCacheDir = new File(metadataPath);
        metadataCacheDir.mkdirs();

        return metadataCacheDir;
    }
    
    
    /**
     * Generate a unique directory name based on UserName and the current
     * time. This is only valid on a pipeline server, but is a central location
     * for generation, and return of empty string ensures unsupported uses of this
     * will not break
     * @param   username The system username that will own the session directory
     * @return An empty string on non-server instances. Otherwise, a directory
     * unique to the user and time
     */
 
    public static String generateTempDirServer(String username) {
        Preferences prefs = Preferences.getPreferences();
        // Get the temp file location pref, and use privilege escalation if indicated
        String tempDir = prefs.getPref(PreferencesConstants.KEY_TempFileLocation);
        boolean usePrivilegeEscalation = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_UsePrivilegeEscalation)) && !Constants.isWindows;
        boolean useSudo = usePrivilegeEscalation && ExecutionManager.getExecutionManager().isSecureCacheDir();
        return generateTempDirServer(tempDir, useSudo, username);
    }
    
    /**
     * Generate a unique directory name based on UserName and the current
     * time. This is only valid on a pipeline server, but is a central location
     * for generation, and return of empty string ensures unsupported uses of this
     * will not break
     * @param   cache The base temp directory path
     * @param   useSudo create the directories with sudo and explicit modes
     * @param   user The system username that will own the session directory
     * @return An empty string on non-server instances. Otherwise, a directory
     * unique to the user and time
     */
    public static String generateTempDirServer(String cache, boolean useSudo, String user) {
        if(!Constants.isServer()) {
            return "";
        }
        String sessionCachePath = "";
        SimpleDateFormat simpleDateFormat;
        if (!cache.endsWith(File.separator)) {
            cache += File.separator;
        }
        user = Constants.getMappedUser(user);
        simpleDateFormat = new SimpleDateFormat("yyyyMMMMMdd_HH'h'mm'm'ss's'SSS'ms'");
        String dateFileName = simpleDateFormat.format(new Date());
        sessionCachePath = cache + Constants.UserName
                + File.separator + dateFileName
                + File.separator;

        if (useSudo) {
            File parentDir = new File(cache);
            if (!parentDir.exists()) {
                makeDir(cache, Constants.UserName, "3777");
            }

            File userDir = new File(cache + Constants.UserName);
            if (!userDir.exists()) {
                makeDir(cache + Constants.UserName, Constants.UserName, "3777");
            }
            
            makeDir(sessionCachePath, user, "770");
        } else {
            File sessionCachePathFile = new File(sessionCachePath);
            sessionCachePathFile.mkdirs();
        }
        return sessionCachePath;
    }

    /**
     * This function will open the browser to a particular URL.
     *
     * @param url The full path to the URL, including the protocol (ie,
     * http:// should be included on web pages)
     */
    public static void openBrowser(final String url) {
        if (Constants.isOSX) {
            // Go straight to the OSX file manager through reflection
            try {
                Class<?> fileManagerClass = Class.forName("com.apple.eio.FileManager");
                Method openURLMethod = fileManagerClass.getMethod("openURL", new Class[]{String.class});
                openURLMethod.invoke(null, new Object[]{url});
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Runtime runtime = Runtime.getRuntime();
        String command = null;

        if (Constants.isWindows) {
            command = "cmd.exe /C start " + url;

            try {
                runtime.exec(command);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }

        // Try the Linux openers one after another on a separate thread
        Thread browserThread = new Thread(new Runnable() {
            public void run() {
                // Now, try to open the web browser
                Runtime runtime = Runtime.getRuntime();
                String command = "xdg-open " + url;
                Process process = null;

                try {
                    process = runtime.exec(command);
                    int exitValue = process.waitFor();  // make sure the process has exited

                    if (exitValue == 0) {
                        int avail = process.getErrorStream().available();

                        if (avail == 0) {  // make sure nothing is in the error stream
                            return;
                        }
                    }
                } catch (Exception e) {
                    // don't do anything since we will be trying something else anyways
                } finally {
                    releaseProcess(process);
                }

                // xdg-open didn't work, so try gnome-open
                command = "gnome-open " + url;

                try {
                    process = runtime.exec(command);
                    int exitValue = process.waitFor();  // make sure the process has exited

                    if (exitValue == 0) {
                        int avail = process.getErrorStream().available();

                        if (avail == 0) {  // make sure nothing is in the error stream
                            return;
                        }
                    }
                } catch (Exception e) {
                    // don't do anything since we will be trying something else anyways
                } finally {
                    releaseProcess(process);
                }

                // try with the kfmclient command
                command = "kfmclient exec " + url;

                try {
                    process = runtime.exec(command);
                    int exitValue = process.waitFor();  // make sure the process has exited

                    if (exitValue == 0) {
                        int avail = process.getErrorStream().available();

                        if (avail == 0) {  // make sure nothing is in the error stream
                            return;
                        }
                    }
                } catch (Exception e) {
                    // don't do anything since we will be trying something else anyways
                } finally {
                    releaseProcess(process);
                }

                // last ditch effort, try firefox
                command = "firefox " + url;

                try {
                    process = runtime.exec(command);
                    int exitValue = process.waitFor();  // make sure the process has exited

                    if (exitValue != 0) {
                        return;
                    }

                    int avail = process.getErrorStream().available();

                    if (avail != 0) {  // make sure nothing is in the error stream
                        return;
                    }
                } catch (Exception e) {
                    // nothing we can really do at this point
                    return;
                } finally {
                    releaseProcess(process);
                }
            }
        });

        browserThread.start();
    }

    /**
     * Open a file with its default application.
     * @param path Path of the file to open
     */
    public static void openFile(String path) {

        File file = new File(path);
        Desktop desktop = Desktop.getDesktop();

        try {
            desktop.open(file);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Show the given file in the Finder (OSX) or Explorer (Windows).
     * The file is selected so that it is fully visible.
     *
     * @param file The file to show
     */
    public static void showInFinder(String file) {

        Runtime runtime = Runtime.getRuntime(); // used as a standard interface to the command-prompt

        // Now, see if its OSX
        if (Constants.isOSX) {
            StringBuilder scriptContents = new StringBuilder();
            scriptContents.append("tell application \"Finder\"\n");
            scriptContents.append("\treveal POSIX file ");
            scriptContents.append("\"").append(file).append("\"\n");
            scriptContents.append("\tactivate\n");
            scriptContents.append("end tell\n");

            File scriptFile;

            try {

                scriptFile = File.createTempFile("pipeline", ".scpt", new File(Preferences.getPreferences().getPref(PreferencesConstants.KEY_TempFileLocation)));

                FileWriter fw = new FileWriter(scriptFile);
                fw.write(scriptContents.toString());
                fw.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }

            try {
                Process process = runtime.exec("osascript " + scriptFile.getPath());
                process.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }

            scriptFile.delete();

            return;
        }

        // If its Windows we can use explorer
        if (Constants.isWindows) {
            if (file.indexOf('"') != -1) {
                return;
            }
            StringBuilder command = new StringBuilder();
            command.append("cmd.exe /C ");
            command.append("explorer /select,").append(quoteWindowsPath(file));

            try {
                runtime.exec(command.toString());
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            return;
        }
    }
}
