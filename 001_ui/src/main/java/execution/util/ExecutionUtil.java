package execution.util;

import data.PreferencesConstants;

import execution.ExecutionManager;

import java.io.File;

import pipeline.Constants;
import pipeline.Preferences;

import util.NativeCalls;

/**
 * Contains utility methods for setting up the execution directories a single
 * time.
 *
 */
public class ExecutionUtil {
    /**
     * Static utility method for creating streams directory with appropriate permissions.
     *
     * @param streamsDir the full path to streams directory
     * @param username
     */
    public static void createStreamsDir(String streamsDir, String username){
        Preferences prefs = Preferences.getPreferences();
        ExecutionManager execMgr = ExecutionManager.getExecutionManager();
        boolean privilegeEscalation = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_UsePrivilegeEscalation));
        username = Constants.getMappedUser(username);
        // The directory is created through native calls as the mapped user only when privilege
        // escalation is on and the cache directory is secure. Otherwise this process creates it
        // with default permissions.
        if (privilegeEscalation && execMgr.isSecureCacheDir()) {
            if(!NativeCalls.fileExists(streamsDir, username)){
                // Mode 770 gives the owner and group full access and other users none.
                NativeCalls.makeDir(streamsDir, username, "770");
            }
        } else {
            File streamsDirFile = new File(streamsDir);
            boolean streamsDirExists = streamsDirFile.exists();
            if(!streamsDirExists){
                // mkdirs also creates any missing parent directories.
                streamsDirFile.mkdirs();
            }
        }
    }

    /**
     * Static utility method for creating submitScript directory with appropriate permissions.
     *
     * @param submitScriptDir the full path to submitScript directory
     * @param username
     */
    public static void createSubmitScriptDir(String submitScriptDir, String username){
        Preferences prefs = Preferences.getPreferences();
        ExecutionManager execMgr = ExecutionManager.getExecutionManager();
        boolean privilegeEscalation = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_UsePrivilegeEscalation));
        username = Constants.getMappedUser(username);
        // Same rules as createStreamsDir, applied to the submit script directory.
        if(privilegeEscalation && execMgr.isSecureCacheDir()){
            if(!NativeCalls.fileExists(submitScriptDir, username)){
                NativeCalls.makeDir(submitScriptDir, username, "770");
            }
        } else {
            File submitScriptDirFile = new File(submitScriptDir);
            if(!submitScriptDirFile.exists()){
                submitScriptDirFile.mkdirs();
            }
        }
    }
}
