package util;

import data.PreferencesConstants;

import pipeline.Preferences;

/**
 * Settings of directory data sources, whose files are found by listing a directory.
 */
public class DirectorySource {

    /** How long a recursive listing of a directory source may take, in seconds */
    private static volatile int timeOutSec = 120;

    /**
     * Reads the time allowed for a recursive directory listing again from the preferences.
     * A value that is not a positive number leaves the time as it was.
     */
    public static void reloadTimeOut() {
        String pref = Preferences.getPreferences().getPref(PreferencesConstants.KEY_DirListRecTimeoutSec);
        try {
            int sec = Integer.parseInt(pref.trim());
            if (sec > 0) {
                timeOutSec = sec;
            }
        } catch (RuntimeException ex) {
            System.err.println("Invalid directory listing timeout: " + pref);
        }
    }
}
