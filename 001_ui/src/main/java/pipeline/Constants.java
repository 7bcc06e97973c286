package pipeline;

import data.PreferencesConstants;

import java.io.File;
import java.net.URL;
import java.security.CodeSource;
import java.util.LinkedList;
import java.util.List;

/**
 * All constants are declared here. If you want to add a change global variable value, it should be declared here.
 */
public class Constants {

  // these are the various interfaces that we support
  public static final String gui = "ui.gui.GUIManager";
  /**
   * These class names are what isServer, isGUI and the other checks compare the pipeline.interface
   * property against.
   */
  public static final String serverUtil = "server.terminal.gui.Main";
  public static final String serverConfig = "server.config.Main";
  public static final String server = "server.ServerManager";
  public static final String cli = "ui.cli.CLIManager";
  public static final String webInterface = "ui.web.WIManager";

  // default values for the runtime flags, set before the fields below are initialized
  static {
    // Only unset properties are filled, so a value set on the command line or by Main before this
    // class loads is kept; if unset, the interface defaults to server.
    if (System.getProperty("pipeline.interface") == null) {
      System.setProperty("pipeline.interface", Constants.server);
    }

    if (System.getProperty("pipeline.isWebStart") == null) {
      System.setProperty("pipeline.isWebStart", "false");
    }

    if (System.getProperty("pipeline.isTryItNow") == null) {
      System.setProperty("pipeline.isTryItNow", "false");
    }

    if (System.getProperty("pipeline.guestsEnabled") == null) {
      System.setProperty("pipeline.guestsEnabled", "false");
    }
  }

  // some useful global variables
  public static final String OSName = System.getProperty("os.name");
  public static final String OSVersion = System.getProperty("os.version");
  public static final String HomeDir = System.getProperty("user.home");
  public static final String UserName = System.getProperty("user.name");

  // these variables indicate the flavors of OSes
  public static final boolean isOSX = OSName.equalsIgnoreCase("Mac OS X");
  /**
   * Version tests are plain prefix matches on os.version, e.g. "10.5.8" matches "10.5". isLeopard
   * is also true for 10.6.
   */
  public static final boolean isTiger = isOSX && OSVersion.startsWith("10.4");
  public static final boolean isLeopard = isOSX && (OSVersion.startsWith("10.5") || OSVersion.startsWith("10.6"));
  public static final boolean isLinux = OSName.equalsIgnoreCase("Linux");
  public static final boolean isSolaris = OSName.equalsIgnoreCase("SunOS");
  public static final boolean isVista = OSName.equalsIgnoreCase("Windows Vista");
  public static final boolean isWinSeven = OSName.equalsIgnoreCase("Windows 7");
  public static final boolean isWinEight = OSName.equalsIgnoreCase("Windows 8");
  public static final boolean isWindows = OSName.toLowerCase().startsWith("windows");

  // this is the path to the java on the server
  public static final String serverJavaPath = "/usr/local/java/bin/java";

  public static final String serverIdaGetJarPath = "idaget/IDAGet.jar";

  public static final String serverSmartlineJarPath = "smartline/Smartline.jar";

  public static final String serverXnatGetJarPath = "xnat/XNATGet.jar";
  public static final String serverXnatCreateUSJarPath = "xnat/xdat-createUserSession-1.jar";

  public static final String serverXnatCreateUSJarPathDefault = "/usr/local/jars/user/xnat/xdat-createUserSession-1.jar";

  public static final String serverNdarGetJarPath = "ndar/NDARGet.jar";

  public static final String serverCloudStorageJarPath = "cloudstorage/CloudStorageUtil.jar";

  // ********** General Constants
  public static final String utilitiesPackageName = "Pipeline Utilities";

  /**
   * Not final, so it can be reassigned at runtime.
   */
  public static String tryItNowServer = "trial.lab.example";

  public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
  public static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

  public static final String DROPBOX_KEY_STRING = "DROPBOX_KEY";
  public static final String DROPBOX_SECRET_STRING = "DROPBOX_SECRET";

  public static final String AMAZON_KEY_STRING = "AMAZON_KEY";
  public static final String AMAZON_SECRET_STRING = "AMAZON_SECRET";

  public static final String BOX_TOKEN_STRING = "BOX_TOKEN";

  public static final String NDAR_KEY_STRING = "NDAR_KEY";
  public static final String NDAR_SECRET_STRING = "NDAR_SECRET";
  public static final String NDAR_SECRET_PASS_STRING = "YOUR_NDAR_SECRET_PASS";

  public static final int MAX_ALLOWED_CARDINALITY = 3000;

  /**
   * True only for non-null names of exactly 14 characters starting with "guest-", i.e. the prefix
   * plus 8 more characters.
   */
  public static boolean isGuestUsername(String username) {
    if (username != null && username.startsWith("guest-") && username.length() == 14) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the mapped guest user only when guests are enabled under either preference key,
   * privilege escalation is on, the mapped name is non-empty and username looks like a guest name.
   * Otherwise, or on any exception such as a null mapped name, the input is returned unchanged.
   */
  public static String getMappedUser(String username) {
    try {
      Preferences prefs = Preferences.getPreferences();
      String tryitnowUser = prefs.getPref(PreferencesConstants.KEY_MappedGuestUser);
      if (Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_GuestsEnabled)) || Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_GuestsEnabled_Old))) {
        if (Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_UsePrivilegeEscalation)) && !tryitnowUser.isEmpty() && isGuestUsername(username)) {
          return tryitnowUser;
        }
      }
    } catch (Exception e) {
    }
    return username;
  }

  // ********** Help
  public static final String SUPPORT_EMAIL = "support@lab.example";
  public static final String SOFTWARE_PAGE_URL = "http://www.lab.example/Software/";
  public static final String FACEBOOK_PAGE_URL = "http://www.facebook.com/pages/example-page/000000000000000";
  public static final String TWITTER_PAGE_URL = "http://twitter.com/exampleaccount";
  public static final String FORUM_URL = "http://forum.lab.example";

  // ********** Network
  public static final String WEB_ROOT_URL = "http://app.lab.example";
  public static final String FILES_ROOT_URL = "http://app.lab.example/files";
  public static final String DPS_ROOT_URL = "http://app.lab.example/files/dps";
  public static final String IDA_UTILS_URL = "https://ida.lab.example/ida/collection";
  // ********** AppCast
  public static final String defaultAppCastLocation = "http://app.lab.example/files/pipelineAppCast.xml";
  public static final String defaultAppCastBetaLocation = "http://app.lab.example/files/pipelineAppCastBeta.xml";
  public static final String defaultServerAppCastLocation = "http://app.lab.example/files/pipelineAppCastDPS.xml";
  // ********** Tools Updates
  public static final String toolsURL = "http://app.lab.example/files/tools/tools.zip";
  public static final String toolsMD5URL = "http://app.lab.example/files/tools/tools.md5";

  // ********** Product Constants
  public static final int majorReleaseNumber = 6;
  public static final int minorReleaseNumber = 0;
  public static final int pointReleaseNumber = 1;
  /**
   * With 6, 0 and 1 this gives "6.0.1".
   */
  public static final String pipelineVersion = majorReleaseNumber + "." + minorReleaseNumber + "." + pointReleaseNumber;
  /**
   * Read once at class load, relative to the current working directory.
   */
  public static final int buildNumber = SVNRecordsReader.readBuildNumber("./");

  // ********** Versioning Constants
  public static final int systemVersion = 110;
  public static final int libraryDBVersion = 8;
  /**
   * Gives "6.0.1 (110.8.N)", where N is the build number read above.
   */
  public static final String completeVersion = pipelineVersion + " (" + systemVersion + "." + libraryDBVersion + "." + buildNumber + ")";
  public static final String copyrightText = "2015 Example Institute";
  public static final String PipelineProtocol = "pipeline";
  public static final String DiskImageMounter = "/System/Library/CoreServices/DiskImageMounter.app/Contents/MacOS/DiskImageMounter";

  /**
   * Matches http, https, ftp or ftps, then "://", then at least one non-whitespace character.
   */
  public static final String REGEX_VALID_URL = "((((ht|f)tp(s?))\\://){1}\\S+)";
  public static final int UPLOAD_REASON_OPEN_WORKFLOW = 1;
  public static final int UPLOAD_REASON_IMAGE_ANNOTATION = 2;
  public static final int UPLOAD_REASON_XNAT_CATALOG = 3;
  public static final int UPLOAD_REASON_MODULE_ICON = 4;
  public static final int UPLOAD_REASON_DATA_SOURCE = 5;
  public static final int UPLOAD_REASON_OPEN_WORKFLOW_URL = 6;

  // ********** Methods

  /**
   * Checks if this instance is server.
   *
   * @return true if it is the main pipeline server
   */
  public static boolean isServer() {
    // Relies on the static block having set pipeline.interface; if it is later cleared, this and
    // the checks below throw NullPointerException.
    return System.getProperty("pipeline.interface").equals(Constants.server);
  }

  /**
   * Checks if this instance is GUI.
   *
   * @return true if it is the GUI interface
   */
  public static boolean isGUI() {
    return System.getProperty("pipeline.interface").equals(Constants.gui);
  }

  /**
   * Checks if this instance is the CLI client.
   *
   * @return true if it is the CLI client
   */
  public static boolean isCLI() {
    return System.getProperty("pipeline.interface").equals(Constants.cli);
  }

  public static boolean isWebInterface() {
    return System.getProperty("pipeline.interface").equals(Constants.webInterface);
  }

  /**
   * Checks if this instance is the server terminal interface.
   *
   * @return true if it is the server terminal interface
   */
  public static boolean isServerTerminal() {
    return System.getProperty("pipeline.interface").equals(Constants.serverUtil);
  }

  public static boolean isWebStart() {
    // Case-sensitive: only the exact string "true" counts.
    return System.getProperty("pipeline.isWebStart").equals("true");
  }

  public static boolean guestsEnabled() {
    // Either flag set to exactly "true" enables guests.
    return System.getProperty("pipeline.isTryItNow").equals("true") || System.getProperty("pipeline.guestsEnabled").equals("true");
  }

  public static String pipelineInterface() {
    String pli = "";

    // Any interface not listed here, including the GUI, is labelled "Client".
    if (isServerTerminal()) {
      pli = "Server Terminal";
    } else if (isServer()) {
      pli = "Server";
    } else if (isCLI()) {
      pli = "Client CLI";
    } else if (isWebInterface()) {
      pli = "Web Interface";
    } else {
      pli = "Client";
    }

    return pli;
  }

  /**
   * Returns the path for the pipeline home directory. On OS X it is ~/Library/Preferences/Pipeline, on Windows Vista and later it is
   * ~/AppData/Local/LONI/Pipeline, and on Linux it is ~/.pipeline. On a server the port is appended.
   *
   * @return the path to the home directory for pipeline
   */

  public static String pipelineHome() {
    // Example: home /home/u on Linux gives "/home/u/.pipeline/", and a server on port 8020 gives
    // "/home/u/.pipeline/8020/".
    StringBuilder homePath = new StringBuilder();
    homePath.append(HomeDir);
    homePath.append(File.separator);

    if (isOSX) {
      homePath.append("Library");
      homePath.append(File.separator);
      homePath.append("Preferences");
    } else if (isVista || isWinSeven || isWinEight) {
      homePath.append("AppData");
      homePath.append(File.separator);
      homePath.append("Local");
      homePath.append(File.separator);
      homePath.append("LONI");
    } else if (isWindows) {
      homePath.append("Application Data");
      homePath.append(File.separator);
      homePath.append("LONI");
      homePath.append(File.separator);
    }

    // Linux and Solaris get a hidden directory directly under the home path; every other system
    // gets a "Pipeline" folder.
    if (isLinux || isSolaris) {
      homePath.append(".pipeline"); // Linux
    } else {
      homePath.append(File.separator);
      homePath.append("Pipeline"); // Windows/Mac OS X
    }

    if (isServer()) {
      // the port is used to distinguish between servers
      homePath.append(File.separator);
      homePath.append(Preferences.getServerPort());
    }

    // The result always ends with a separator, so callers append file names directly, as
    // PipelineLock does.
    homePath.append(File.separator);
    return homePath.toString();
  }

  public static List<String> pipelineNeedsFiles() {
    List<String> files = new LinkedList<String>();
    String runningPath = Constants.pipelineRunningPath() + File.separator;
    String libPath = "lib" + File.separator;

    // The first entry is the lib directory itself; the rest are jars inside it.
    files.add(runningPath + libPath); // lib dir
    files.add(runningPath + libPath + "jfreechart-1.0.13.jar");
    files.add(runningPath + libPath + "jcommon-1.0.16.jar");
    files.add(runningPath + libPath + "FiletoProvenance_11Sep2007.jar");
    files.add(runningPath + libPath + "hsqldb.jar");
    files.add(runningPath + libPath + "jdom.jar");
    files.add(runningPath + libPath + "loniIdaBroker_31Jan2013.jar");
    files.add(runningPath + libPath + "mail.jar");
    files.add(runningPath + libPath + "xom-1.1.jar");
    return files;
  }

  /**
   * returns the path to the bin dir in the current running java. very useful for servers, since the java path is a location where pipeline
   * is installed and might not be in the environment PATH.
   *
   * @return the java bin directory
   */
  public static String javaHomeDir() {
    return System.getProperty("java.home") + File.separator + "bin";
  }

  /**
   * Get the path to where the Pipeline jar/class files are located.
   *
   * @return path to Pipeline installation
   */
  public static String pipelineRunningPath() {
    // Stays null if the code source is missing or looking it up throws.
    String path = null;

    if (!runningFromJar()) {
      // not running from a jar, use the working directory
      path = System.getProperty("user.dir");
    } else {
      try {
        Class qc = Class.forName(Constants.class.getName());
        CodeSource source = qc.getProtectionDomain().getCodeSource();
        if (source != null) {
          URL location = source.getLocation();
          path = location.toURI().getPath();
          // Drops the jar name: "/opt/pl/Pipeline.jar" becomes "/opt/pl", with no trailing slash.
          path = path.substring(0, path.lastIndexOf("/"));
        }
      } catch (Exception e) {
      }
    }

    return path;
  }

  /**
   * Checks if this instance is running from a jar or class files. Running WebStart would return false.
   *
   * @return true if running from a jar
   */
  public static boolean runningFromJar() {
    // WebStart counts as not running from a jar, whatever the class URL says.
    if (isWebStart()) {
      return false;
    }
    String resource = ClassLoader.getSystemClassLoader().getResource("pipeline/Constants.class").toString();
    // A class loaded from a jar has a "jar:file:..." URL; from a directory it starts with "file:".
    if (resource.startsWith("jar")) {
      return true;
    } else {
      return false;
    }
  }

  // Collects the entries of the system path, looking the variable up
  // under the spellings PATH, Path and path. Each entry gets a trailing
  // file separator.
  public static List<String> getEnvPathList() {
    List<String> envpathlist = new LinkedList<String>();
    String env_paths = "";
    String paths;
    // On Windows, environment lookups ignore case, so the same value can be appended up to three
    // times; duplicate entries are kept.
    paths = System.getenv("PATH");
    if (null != paths && paths.trim().length() > 0) {
      env_paths = env_paths + paths.trim() + File.pathSeparator;
    }
    paths = System.getenv("Path");
    if (null != paths && paths.trim().length() > 0) {
      env_paths = env_paths + paths.trim() + File.pathSeparator;
    }
    paths = System.getenv("path");
    if (null != paths && paths.trim().length() > 0) {
      env_paths = env_paths + paths.trim() + File.pathSeparator;
    }

    // Same characters as File.pathSeparator on these platforms; both are literal in split's regex.
    String itemsep = ":";
    if (Constants.isWindows) {
      itemsep = ";";
    }


    // Example on Linux: "/usr/bin:/bin:" yields "/usr/bin/" and "/bin/"; empty pieces are skipped.
    String pathsarr[] = env_paths.split(itemsep);
    String path;
    for (String pathstring : pathsarr) {
      path = pathstring;
      if (null == path || path.trim().length() == 0)
        continue;
      if (!path.endsWith(File.separator)) {
        path += File.separator;
      }
      envpathlist.add(path);
    }
    return envpathlist;
  }

  public static String getHelpURL(Object o) {
    // Uses the simple class name, so an anonymous class gives an empty subject; a null o throws.
    return getHelpURLString(o.getClass().getSimpleName());
  }

  public static String getHelpURLString(String subject) {
    String url =  "http://app.lab.example/files/help/redirect.php?subject=" + subject;
   return url;
  }

  /**
   * Is the current Java 6 or 7 ?
   * 
   * @return flag
   */
  public static boolean isJava6OrAbove() {
    String version = System.getProperty("java.version");
    // Only versions starting 1.6 or 1.7 return true; "1.5", "1.8" and "11" all return false.
    if (version.startsWith("1.6") || version.startsWith("1.7")) {
      return true;
    }
    return false;
  }
}
