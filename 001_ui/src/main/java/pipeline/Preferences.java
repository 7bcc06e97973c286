/*
 * Keeps application settings in a JDOM tree whose root children are named by preference keys,
 * backed by an XML file whose location sits in a static field. Static getters create one shared
 * instance lazily with double-checked locking. The constructor parses the file if it exists, or
 * else starts an empty "preferences" root, and then fills an in-memory table of defaults. Reads
 * fall back to that table when no element is stored, and for most keys a write that matches the
 * default removes the element, so the file holds only overrides. Changes stay in memory until
 * flushToDisk rewrites the whole document.
 */
package pipeline;

import data.PreferencesConstants;
import data.URL;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import server.util.DirAccessRestriction;

/**
 * Singleton class that keeps track of the application preferences 
 */
public class Preferences
{
	/**
	 * Creates the preferences, loading them from the given location if that file exists
	 */
	protected Preferences(String preferencesLocation, boolean createFile)
	{
		// A null location fails here, before the static file field or any tree is touched.
		if (preferencesLocation == null)
			throw new NullPointerException();

		// The file is stored statically, so later reloads and flushes use the location from the
		// last constructor call or setPreferencesFile, not a per-instance path.
		Preferences.prefsFile = new File(preferencesLocation);
		// A directory or a missing path goes to the else branch and produces an empty tree.
		if (Preferences.prefsFile.exists() && Preferences.prefsFile.isFile())
		{
			try
			{
				SAXBuilder builder = new SAXBuilder();
				// build both parses and validates the XML shape JDOM needs; the root element is
				// then used for every lookup.
				this.document = builder.build(Preferences.prefsFile);
				this.root = this.document.getRootElement();
			}
			catch (Exception e)
			{
				// A file that cannot be read or parsed is logged, not rethrown, and the instance
				// continues with a fresh empty root so the rest of the constructor has a tree to
				// work with.
				logger.log(Level.SEVERE, "Unable to create the Preferences object (by loading)", e);
				this.root = new Element("preferences");
				this.document = new Document(this.root);
			}
		}
		else
		{
			try
			{
				// Parent directories are created only when the caller asks for it and the path has
				// a parent; a bare file name has none.
				if (createFile && Preferences.prefsFile.getParentFile() != null)
					Preferences.prefsFile.getParentFile().mkdirs();
				this.root = new Element("preferences");
				this.document = new Document(this.root);
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Unable to create the Preferences object (from scratch)", e);
			}
		}

		// If both temp preferences are set, keep only secure temp for server
		// and only regular temp for client; the configurer, which edits a server's file, keeps both
		Element tempElement = this.root.getChild(PreferencesConstants.KEY_TempFileLocation);
		Element securetempElement = this.root.getChild(PreferencesConstants.KEY_SecureTempFileLocation);
		// The pruning changes only the in-memory tree; the file reflects it only after the next
		// flushToDisk.
		if (securetempElement != null && tempElement != null && !Constants.serverConfig.equals(System.getProperty("pipeline.interface")))
		{
			if (Constants.isServer())
				this.root.removeChild(PreferencesConstants.KEY_TempFileLocation);
			else
				this.root.removeChild(PreferencesConstants.KEY_SecureTempFileLocation);
		}

		// The defaults table is rebuilt for each instance and is never written to the file. A key
		// missing from it makes getPref return null when nothing is stored. Some defaults are
		// computed at construction time, for example the thread pool size from the processor
		// count, so a machine with 8 processors gets "8", and the temp location from the
		// java.io.tmpdir system property.
		this.defaultValues = new HashMap<>();
		this.defaultValues.put(PreferencesConstants.KEY_Hostname,                                   "");
		this.defaultValues.put(PreferencesConstants.KEY_ServerPort,                                 String.valueOf(URL.DEFAULT_PORT));
		this.defaultValues.put(PreferencesConstants.KEY_WarnLowDiskSpacePercent,                    "-1");
		this.defaultValues.put(PreferencesConstants.KEY_TempFileLocation,                           System.getProperty("java.io.tmpdir"));
		this.defaultValues.put(PreferencesConstants.KEY_SecureTempFileLocation,                     "");
		// Paths under the pipeline home are built by plain string concatenation, with no separator
		// added here.
		this.defaultValues.put(PreferencesConstants.KEY_LogFileLocation,                            Constants.pipelineHome() + "pipeline.log");
		this.defaultValues.put(PreferencesConstants.KEY_MaximumThreadPoolSize,                      String.valueOf(Runtime.getRuntime().availableProcessors()));
		this.defaultValues.put(PreferencesConstants.KEY_MaximumActiveWorkflowsPerUser,              String.valueOf(-1));
		this.defaultValues.put(PreferencesConstants.KEY_UsePrivilegeEscalation,                     "false");
		this.defaultValues.put(PreferencesConstants.KEY_ServerAdmins,                               "");
		// The library location defaults come from the platform-specific helpers further down in
		// this class.
		this.defaultValues.put(PreferencesConstants.KEY_ServerLibraryLocation,                      Preferences.defaultServerLibraryLocation());
		this.defaultValues.put(PreferencesConstants.KEY_ServerLibrarySameDirMonitor,                "true");
		this.defaultValues.put(PreferencesConstants.KEY_ServerLibraryMonitorFile,                   "");
		this.defaultValues.put(PreferencesConstants.KEY_PersistenceURL,                             "");
		this.defaultValues.put(PreferencesConstants.KEY_PersistenceUsername,                        "sa");
		this.defaultValues.put(PreferencesConstants.KEY_PersistencePassword,                        "");
		this.defaultValues.put(PreferencesConstants.KEY_DaysToPersistStatus,                        "30");
		this.defaultValues.put(PreferencesConstants.KEY_HistoryLogPath,                             "");
		this.defaultValues.put(PreferencesConstants.KEY_EnableCrawler,                              "false");
		this.defaultValues.put(PreferencesConstants.KEY_GridEnabled,                                "false");
		this.defaultValues.put(PreferencesConstants.KEY_GridEngineNativeSpecification,              "");
		this.defaultValues.put(PreferencesConstants.KEY_GridLimitNumErroredJobResubmissions,        "3");
		this.defaultValues.put(PreferencesConstants.KEY_GridJobNamePrefix,                          "");
		this.defaultValues.put(PreferencesConstants.KEY_GridComplexResourceAttributes,              "");
		this.defaultValues.put(PreferencesConstants.KEY_GridMaxSubmitThreads,                       "50");
		this.defaultValues.put(PreferencesConstants.KEY_GridUserIsAdmin,                            "false");
		this.defaultValues.put(PreferencesConstants.KEY_GridPluginJARFiles,                         "");
		this.defaultValues.put(PreferencesConstants.KEY_GridPluginClass,                            "");
		this.defaultValues.put(PreferencesConstants.KEY_GridPluginUseRestartableService,            "false");
		// This default depends on the working directory when the instance is built and always uses
		// forward slashes.
		this.defaultValues.put(PreferencesConstants.KEY_GridPluginRestartableServiceFile,           System.getProperty("user.dir") + "/dist/gridplugins/PipelineGridService.jar");
		this.defaultValues.put(PreferencesConstants.KEY_GridPluginRestartableServicePort,           "8111");
		this.defaultValues.put(PreferencesConstants.KEY_GridPluginRestartableServiceMemory,         "");
		this.defaultValues.put(PreferencesConstants.KEY_GridUseArrayJobs,                           "false");
		this.defaultValues.put(PreferencesConstants.KEY_GridArrayJobsMinCardinality4Chunks,         "200");
		this.defaultValues.put(PreferencesConstants.KEY_GridArrayJobsChunkSize,                     "50");
		this.defaultValues.put(PreferencesConstants.KEY_GridArrayJobsDynamicIncrease,               "false");
		this.defaultValues.put(PreferencesConstants.KEY_GridArrayJobsMaxArraySize,                  "400");
		this.defaultValues.put(PreferencesConstants.KEY_GridUseFileStatWithTimeout,                 "0");
		this.defaultValues.put(PreferencesConstants.KEY_GridTotalSlots,                             "");
		this.defaultValues.put(PreferencesConstants.KEY_GridTotalSlotsCmd,                          "");
		this.defaultValues.put(PreferencesConstants.KEY_GridVariablesPrefix,                        "");
		this.defaultValues.put(PreferencesConstants.KEY_GridEnableMonitoredJobVerification,         "true");
		this.defaultValues.put(PreferencesConstants.KEY_GridAllowedVariables,                       "");
		this.defaultValues.put(PreferencesConstants.KEY_GridDisallowedVariables,                    "");
		this.defaultValues.put(PreferencesConstants.KEY_GridSubmissionQueue,                        "");
		this.defaultValues.put(PreferencesConstants.KEY_GridReportMemoryUsage,                      "false");
		this.defaultValues.put(PreferencesConstants.KEY_GridJobAccountingURL,                       "");
		this.defaultValues.put(PreferencesConstants.KEY_GridJobAccountingUsername,                  "");
		this.defaultValues.put(PreferencesConstants.KEY_GridJobAccountingPassword,                  "");
		this.defaultValues.put(PreferencesConstants.KEY_EnableUserManagement,                       "false");
		this.defaultValues.put(PreferencesConstants.KEY_UserManagementLimitPercent,                 "50");
		this.defaultValues.put(PreferencesConstants.KEY_UserManagementGuestsCapPercent,             "20");
		this.defaultValues.put(PreferencesConstants.KEY_UserManagementGuestLimitPercent,            "30");
		this.defaultValues.put(PreferencesConstants.KEY_EmailerRecipients,                          "");
		this.defaultValues.put(PreferencesConstants.KEY_EmailerSender,                              "");
		this.defaultValues.put(PreferencesConstants.KEY_EmailerSMTPHost,                            "");
		this.defaultValues.put(PreferencesConstants.KEY_FailoverEnabled,                            "false");
		this.defaultValues.put(PreferencesConstants.KEY_FailoverCheckIntervalSec,                   "5");
		this.defaultValues.put(PreferencesConstants.KEY_FailoverRetries,                            "3");
		this.defaultValues.put(PreferencesConstants.KEY_FailoverAliasInterface,                     "");
		this.defaultValues.put(PreferencesConstants.KEY_FailoverAliasSubInterfaceNum,               "0");
		this.defaultValues.put(PreferencesConstants.KEY_FailoverPostScript,                         "");
		this.defaultValues.put(PreferencesConstants.KEY_HTTPServerPort,                             "");
		this.defaultValues.put(PreferencesConstants.KEY_NetworkPacketSize,                          "32768");
		this.defaultValues.put(PreferencesConstants.KEY_ConnectTimeoutSec,                          "3");
		this.defaultValues.put(PreferencesConstants.KEY_ClearOldTempFilesEnabled,                   "false");
		this.defaultValues.put(PreferencesConstants.KEY_MaxConcurrentMetadataGenerator,             "5");
		this.defaultValues.put(PreferencesConstants.KEY_MaxConcurrentStringExtractor,               "5");
		this.defaultValues.put(PreferencesConstants.KEY_ServerStatIntervalSec,                      "10");
		this.defaultValues.put(PreferencesConstants.KEY_ConnectionTimeoutAfterNumInterval,          "3");
		this.defaultValues.put(PreferencesConstants.KEY_EnableEncryption,                           "true");
		// Both key locations are derived from the pipeline home the same way as the log file.
		this.defaultValues.put(PreferencesConstants.KEY_PrivateKeyLocation,                         Constants.pipelineHome() + "privateKey");
		this.defaultValues.put(PreferencesConstants.KEY_PublicKeyLocation,                          Constants.pipelineHome() + "publicKey");
		this.defaultValues.put(PreferencesConstants.KEY_DirListRecTimeoutSec,                       "120");
		this.defaultValues.put(PreferencesConstants.KEY_NetworkAccessQueue,                         "");
		this.defaultValues.put(PreferencesConstants.KEY_MPIQueue,                                   "");
		this.defaultValues.put(PreferencesConstants.KEY_GuestsEnabled,                              "false");
		this.defaultValues.put(PreferencesConstants.KEY_GuestsEnabled_Old,                          "false");
		this.defaultValues.put(PreferencesConstants.KEY_MappedGuestUser,                            "");
		this.defaultValues.put(PreferencesConstants.KEY_ExecutableRuntimeCount,                     "20");
		this.defaultValues.put(PreferencesConstants.KEY_PipelineUtilitiesPath,                      "");
		this.defaultValues.put(PreferencesConstants.KEY_WarningForExecutableNotFound,               "false");
		this.defaultValues.put(PreferencesConstants.KEY_WarningForParameterFileNotFound,            "false");
		this.defaultValues.put(PreferencesConstants.KEY_EnableShareWorkflowGuest,                   "false");
		this.defaultValues.put(PreferencesConstants.KEY_ShareWorkflowFromUsers,                     "");
		this.defaultValues.put(PreferencesConstants.KEY_DirAccessRestrictions,                      "");
		this.defaultValues.put(PreferencesConstants.KEY_NFSValidationPaths,                         "");
		this.defaultValues.put(PreferencesConstants.KEY_EnableOutputFileCheck,                      "false");
		this.defaultValues.put(PreferencesConstants.KEY_RecentItemsSize,                            "4");
		this.defaultValues.put(PreferencesConstants.KEY_PersonalLibraryLocation,                    Preferences.defaultPersonalLibraryLocation());
		this.defaultValues.put(PreferencesConstants.KEY_CheckForUpdatesOnStartUp,                   "true");
		this.defaultValues.put(PreferencesConstants.KEY_CheckForBetaUpdatesOnStartUp,               "true");
		this.defaultValues.put(PreferencesConstants.KEY_SortLibraryModulesBy,                       "address");
		this.defaultValues.put(PreferencesConstants.KEY_EnableLibraryAnimation,                     "false");
		this.defaultValues.put(PreferencesConstants.KEY_WorkflowNotificationEmail,                  "");
		this.defaultValues.put(PreferencesConstants.KEY_ModuleAuthorFullName,                       "");
		this.defaultValues.put(PreferencesConstants.KEY_ModuleAuthorEmail,                          "");
		this.defaultValues.put(PreferencesConstants.KEY_ModuleAuthorWebsite,                        "");
		this.defaultValues.put(PreferencesConstants.KEY_SmartlineCompositionEnabled,                "true");
		this.defaultValues.put(PreferencesConstants.KEY_GUIAllowXMLEdit,                            "false");
		this.defaultValues.put(PreferencesConstants.KEY_SendingUsageStatsOption,                    "");
		this.defaultValues.put(PreferencesConstants.KEY_ModuleSuggestResponseSize,                  "10");
		this.defaultValues.put(PreferencesConstants.KEY_UploadDirLocation,                          "");
	}
	
	/**
	 * Returns a new or existing instance of the Preferences singleton class.
	 * This method is threadsafe and can be invoked anywhere in the code
	 * to obtain an initialized Preferences object.
	 * 
	 * @return a reference to the Preferences singleton object
	 */
	public static Preferences getPreferences()
	{
		// The unlocked first check lets calls after creation return without locking; the field is
		// volatile, so a thread that sees it non-null also sees a fully constructed object.
		if (Preferences.preferences == null)
		{
			synchronized(Preferences.class) 
			{
				// The second check inside the lock stops two threads that both passed the first
				// check from building two instances.
				if (Preferences.preferences == null)
				{
					// In command-line mode no parent directories are created, and flushToDisk also
					// returns without writing in that mode.
					boolean createFile = true;
					if (Constants.isCLI())
						createFile = false;

					// Whichever getter runs first decides the file; every later call to any of the
					// getters returns that instance and ignores its own arguments.
					Preferences.preferences =  new Preferences(Constants.pipelineHome() + "preferences.xml", createFile);
				}
			}
		}
		return Preferences.preferences;
	}

	/**
	 * Builds the singleton without creating any directories, unless another getter has already
	 * created it.
	 */
	public static Preferences getPreferencesNoFile()
	{
		if (Preferences.preferences == null)
		{
			synchronized(Preferences.class) 
			{
				if (Preferences.preferences == null)
					Preferences.preferences =  new Preferences("", false);
			}
		}
		return Preferences.preferences;
	}

	/** Uses the last known preferences location to reload preferences from disk */
	public void reloadPreferencesFromDisk()
	{
		// The reload replaces the document and root but keeps the defaults table. On success any
		// unsaved in-memory changes are lost; if the file is missing or fails to parse, the
		// current tree is left as it was.
		if (Preferences.prefsFile.exists() && Preferences.prefsFile.isFile())
		{
			try
			{
				SAXBuilder builder = new SAXBuilder();
				this.document = builder.build(Preferences.prefsFile);
				this.root = this.document.getRootElement();
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Unable to reload preferences from disk", e);
			}
		}
	}

	/**
	 * Changes only the static location used by later reloads and flushes; the current tree is not
	 * reread. The file must have a parent path, and that directory is created if missing.
	 */
	public static void setPreferencesFile(File prefFile)
	{
		if (!prefFile.getParentFile().exists())
			prefFile.getParentFile().mkdirs();

		Preferences.prefsFile = prefFile;
	}

	/**
	 * Unlike the other getters, this one also records the server port, but only when it is the
	 * call that creates the instance.
	 */
	public static Preferences getPreferencesFromFile(String fileLocation)
	{
		if (Preferences.preferences == null)
		{
			synchronized(Preferences.class) 
			{
				if (Preferences.preferences == null)
				{
					Preferences.preferences =  new Preferences(fileLocation, true);
					// Through getPref an unset port falls back to URL.DEFAULT_PORT; if another
					// getter created the singleton first, serverPort keeps its initial value.
					Preferences.serverPort = Preferences.preferences.getPref(PreferencesConstants.KEY_ServerPort);
				}
			}
		}
		return Preferences.preferences;
	}

	/**
	 * Clearing the reference lets the next getter build a fresh instance; threads already holding
	 * the old one keep using it, and the static file location is not reset.
	 */
	public static void destroySingleton()
	{
		if (Preferences.preferences != null)
		{
			synchronized(Preferences.class) 
			{
				if (Preferences.preferences != null)
				{
					Preferences.preferences = null;
				}
			}
		}
	}

	/**
	 * Returns a map of all preferences in this class
	 * @return all preferences in this class
	 */
	public Map<String, String> getAllPreferences()
	{
		// Only stored overrides appear here, not defaults; callers needing effective values must
		// merge with getAllDefaultPreferences.
		Map<String, String> allPrefs = new HashMap<>();
		List<Element> childPrefs = this.root.getChildren();
		for (Element e : childPrefs)
		{
			// The restriction entry holds nested elements, so it is serialized whole as XML
			// including its own tag, while every other key gives the concatenated text of its
			// element.
			if (e.getName().equals(PreferencesConstants.KEY_DirAccessRestrictions))
			{
				XMLOutputter outp = new XMLOutputter();
				StringBuilder sb = new StringBuilder();
				sb.append(outp.outputString(e));
				allPrefs.put(e.getName(), sb.toString());
			}
			else
			{
				allPrefs.put(e.getName(), e.getValue());
			}
		}

		return allPrefs;
	}

	/**
	 * Returns all default values of preferences defined in this class
	 * @return all default values of preferences defined in this class
	 */
	public Map<String, String> getAllDefaultPreferences()
	{
		Map<String, String> allPrefs = new HashMap<>();
		// The defaults are copied into a new map, so callers can change the result without
		// affecting getPref or setPref.
		allPrefs.putAll(this.defaultValues);

		return allPrefs;
	}

	/**
	 * Returns null when no restriction element is stored and an empty list when it exists without
	 * children; only children named "restriction" are parsed.
	 */
	public List<DirAccessRestriction> getDirAccessRestrictions()
	{
		Element element = this.root.getChild(PreferencesConstants.KEY_DirAccessRestrictions);
		if (element != null)
		{
			@SuppressWarnings("unchecked")
			List<Element> children = element.getChildren("restriction");
			List<DirAccessRestriction> ret = new LinkedList<>();
			for (Element e : children)
			{
				ret.add(DirAccessRestriction.fromXML(e));
			}
			return ret;
		}
		else
		{
			return null;
		}
	}

	/**
	 * There are three cases: an existing element with a null or empty list is removed, a missing
	 * element with a non-empty list is created, and an existing element with a non-empty list has
	 * its children replaced. A missing element with an empty list changes nothing.
	 */
	public void setDirAccessRestrictions(Element prefElement, List<DirAccessRestriction> darlist)
	{
		if (prefElement != null && (darlist == null || darlist.isEmpty()))
		{
			// remove all settings
			this.root.removeChild(PreferencesConstants.KEY_DirAccessRestrictions);
		}
		else if (prefElement == null && darlist != null && !darlist.isEmpty())
		{
			// new one
			prefElement = new Element(PreferencesConstants.KEY_DirAccessRestrictions);
			this.root.addContent(prefElement);
			for (DirAccessRestriction dar : darlist)
			{
				Element ele = DirAccessRestriction.toXML(dar);
				prefElement.addContent(ele);
			}
		}
		else if (prefElement != null)
		{
			// override
			prefElement.removeContent();
			// The list here is non-empty, because the first branch already took the null and empty
			// cases.
			for (DirAccessRestriction dar : darlist)
			{
				Element ele = DirAccessRestriction.toXML(dar);
				prefElement.addContent(ele);
			}
		}
	}

	/**
	 * Wraps each restriction's XML in an element named by the key, the same shape getPref returns
	 * and fromDARXMLString reads back; a null or empty list gives null.
	 */
	public static String toDARXMLString(List<DirAccessRestriction> darlist)
	{
		if (darlist != null && !darlist.isEmpty())
		{
			XMLOutputter outp = new XMLOutputter();
			StringBuilder sb = new StringBuilder();
			sb.append("<").append(PreferencesConstants.KEY_DirAccessRestrictions).append(">");
			for (DirAccessRestriction dar : darlist)
			{
				sb.append(outp.outputString(DirAccessRestriction.toXML(dar)));
			}
			sb.append("</").append(PreferencesConstants.KEY_DirAccessRestrictions).append(">");
			return sb.toString();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Every child of the parsed root becomes one restriction, whatever its name. Null or empty
	 * input gives null. A parse failure is swallowed and returns whatever entries were added
	 * before it, which is none if the string itself does not parse.
	 */
	@SuppressWarnings("unchecked")
	public static List<DirAccessRestriction> fromDARXMLString(String s)
	{
		if (s != null && !s.isEmpty())
		{
			List<DirAccessRestriction> list = new LinkedList<>();

			try
			{
				SAXBuilder builder = new SAXBuilder();
				// do not resolve external entities from the given string
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document doc = builder.build(new StringReader(s));
				Element root = doc.getRootElement();
				List<Element> l = root.getChildren();
				for (Element element : l)
				{
					DirAccessRestriction dar = DirAccessRestriction.fromXML(element);
					list.add(dar);
				}
			}
			catch (Exception e)
			{
			}

			return list;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the preference value given its key.  If the preference is not set, then
	 * a default is returned.
	 * @param prefKey Preference Key
	 * @return Preference value
	 */
	public String getPref(String prefKey)
	{
		// A non-empty secure temp value overrides both the stored and the default temp location;
		// for example, if the secure temp is set to a path, that path is returned for the temp
		// key. Its default is empty, so this applies only when it is stored.
		if (prefKey.equals(PreferencesConstants.KEY_TempFileLocation))
		{
			String secureTmp = this.getPref(PreferencesConstants.KEY_SecureTempFileLocation);
			if (secureTmp.length() > 0)
				return secureTmp;
		}

		Element prefElement = this.root.getChild(prefKey);
		if (prefElement == null)
		{
			// An unset GridEnabled is derived from two other preferences and then stored, so
			// reading this key can change the in-memory tree, though not the file.
			if (prefKey.equals(PreferencesConstants.KEY_GridEnabled))
			{
				// if both grid plugin jar files and native spec are set, enable grid
				String gridPluginJARFiles = this.getPref(PreferencesConstants.KEY_GridPluginJARFiles);
				String gridNativeSpec = this.getPref(PreferencesConstants.KEY_GridEngineNativeSpecification);
				String gridEnabled;
				if (gridPluginJARFiles.isEmpty() || gridNativeSpec.isEmpty())
					gridEnabled = Boolean.toString(false);
				else
					gridEnabled = Boolean.toString(true);

				// Because setPref ignores the default for this key, the derived value is always
				// stored as an element, and the next read returns it without deriving it again.
				this.setPref(PreferencesConstants.KEY_GridEnabled, gridEnabled);

				return gridEnabled;
			}

			// A key with neither a stored element nor a default returns null.
			return this.defaultValues.get(prefKey);
		}
		else
		{
			// This mirrors toDARXMLString: the child content is wrapped in a tag named by the key,
			// so the string can be passed back to setPref.
			if (prefKey.equals(PreferencesConstants.KEY_DirAccessRestrictions))
			{
				XMLOutputter outp = new XMLOutputter();
				StringBuilder sb = new StringBuilder();
				sb.append("<").append(PreferencesConstants.KEY_DirAccessRestrictions).append(">");
				sb.append(outp.outputString(prefElement.getContent()));
				sb.append("</").append(PreferencesConstants.KEY_DirAccessRestrictions).append(">");
				return sb.toString();
			}
			else
			{

				// getValue joins the text of the element and its descendants; an empty stored
				// element gives an empty string, not the default.
				return prefElement.getValue();
			}
		}
	}

	public boolean hasPref(String prefKey)
	{
		// Defaults do not count; this is true only when an element is stored.
		Element prefElement = this.root.getChild(prefKey);

		return prefElement != null;
	}

	public String getPrefWithoutDefault(String prefKey)
	{
		// Unlike getPref, this skips the temp override, the grid derivation and the restriction
		// XML form, and returns null when nothing is stored.
		Element prefElement = this.root.getChild(prefKey);
		if (prefElement == null)
			return null;
		else
			return prefElement.getValue();
	}

	public String getPrefDefault(String prefKey)
	{
		return this.defaultValues.get(prefKey);
	}

	public void setPref(String prefKey, String value)
	{
		// The change stays in memory until a flush.
		setPref(prefKey, value, false);
	}

	/**
	 * Sets a preference with to be a specific value.  Only writes this to disk if flush is true.
	 * NOTE: It is strongly recommended to set this to false and call flushToDisk() once you
	 * are done adding all preferences.
	 * @param prefKey The key to write under for this value
	 * @param value The value to write
	 * @param flush Whether to write to disk immediately
	 */
	public void setPref(String prefKey, String value, boolean flush)
	{
		Element prefElement = this.root.getChild(prefKey);
		String defaultValue = this.defaultValues.get(prefKey);
		// The restriction value is parsed as XML; a string that cannot be parsed becomes an empty
		// list, which removes any stored restrictions.
		if (prefKey.equals(PreferencesConstants.KEY_DirAccessRestrictions))
		{
			List<DirAccessRestriction> list = fromDARXMLString(value);
			setDirAccessRestrictions(prefElement, list);
		}
		else
		{
			if (prefKey.equals(PreferencesConstants.KEY_GridEnabled))
			{
				// GridEnabled is stored explicitly, even when it equals its default
				defaultValue = "";
			}

			// Setting a value equal to the default removes the element, so the key falls back to
			// the table; for example, setting the server port to the default port number deletes
			// its element.
			if (prefElement != null && defaultValue != null && value.equals(defaultValue))
			{
				this.root.removeChild(prefKey);
			}
			else if (prefElement == null && defaultValue != null && !value.equals(defaultValue))
			{
				prefElement = new Element(prefKey);
				this.root.addContent(prefElement);
				prefElement.setText(value);
			}
			else if (prefElement != null)
			{
				prefElement.setText(value);
			}
		}

		// Writing the whole document is done at most once per call and only when asked.
		if (flush)
			flushToDisk();
	}

	/** Sets a map of key-values, optionally writing them to disk */
	public void setPrefs(Map<String, String> keyValues, boolean flush)
	{
		// Each entry is applied without flushing, so the whole map causes at most one write.
		for (String prefKey : keyValues.keySet())
		{
			setPref(prefKey, keyValues.get(prefKey), false);
		}

		if (flush)
			flushToDisk();
	}

	public void removePref(String prefKey)
	{
		// The removal affects only the in-memory tree until the next flush.
		if (this.root.getChild(prefKey) != null)
			this.root.removeChild(prefKey);
	}

	/**
	 * Flushes the current state of the XML file onto disk.  Also used to write changes to a preference that is already in the file
	 */
	public synchronized void flushToDisk()
	{
		// In command-line mode nothing is ever written to disk.
		if (Constants.isCLI())
			return;

		BufferedOutputStream outstream = null;
		try
		{
			// Opening the stream truncates the existing file, and the whole document is then
			// written out again.
			outstream = new BufferedOutputStream(new FileOutputStream(Preferences.prefsFile));
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			logger.log(Level.SEVERE, "Unable to create an outputstream for preferences.xml", ex);
			return;
		}

		// Pretty format with five-space indentation.
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setIndent("     "));
		try
		{
			outputter.output(this.document, outstream);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			logger.log(Level.SEVERE, "Unable to output to preferences.xml", ex);
		}

		try
		{
			// Closing pushes out the buffered bytes; it runs even when the output step failed.
			outstream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			logger.log(Level.WARNING, "Unable to close preferences.xml after writing", e);
		}
	}

	private static String defaultPersonalLibraryLocation()
	{
		StringWriter path = new StringWriter();
		// The documents folder name depends on the platform flags, checked in order, and the
		// result always ends with a separator.
		if (Constants.isOSX || Constants.isVista || Constants.isWinSeven || Constants.isWinEight)
			path.append(Constants.HomeDir).append(File.separator).append("Documents").append(File.separator).append("Pipeline").append(File.separator);
		else if (Constants.isWindows)
			path.append(Constants.HomeDir).append(File.separator).append("My Documents").append(File.separator).append("Pipeline").append(File.separator);
		else
			path.append(Constants.HomeDir).append(File.separator).append("documents").append(File.separator).append("Pipeline").append(File.separator);

		return path.toString();
	}

	private static String defaultHostname()
	{
		InetAddress localhost = null;
		try
		{
			localhost = InetAddress.getLocalHost();
		}
		catch (UnknownHostException ex)
		{
			ex.printStackTrace();
		}

		if (localhost != null)
			return localhost.getHostName();
		else
			return "";
	}

	/**
	 * Uses the same platform rules as the personal library, with a ServerLib directory appended.
	 */
	private static String defaultServerLibraryLocation()
	{
		StringWriter location = new StringWriter();
		if (Constants.isOSX || Constants.isVista || Constants.isWinSeven || Constants.isWinEight)
			location.append(Constants.HomeDir).append(File.separator).append("Documents").append(File.separator).append("Pipeline").append(File.separator).append("ServerLib").append(File.separator);
		else if (Constants.isWindows)
			location.append(Constants.HomeDir).append(File.separator).append("My Documents").append(File.separator).append("Pipeline").append(File.separator).append("ServerLib").append(File.separator);
		else
			location.append(Constants.HomeDir).append(File.separator).append("documents").append(File.separator).append("Pipeline").append(File.separator).append("ServerLib").append(File.separator);

		return location.toString();
	}

	public static String getServerPort()
	{
		// This is the value captured by getPreferencesFromFile, or the default port otherwise;
		// later setPref calls do not update it.
		return Preferences.serverPort;
	}

	/** Basic reference to this class's Logger */
	private static final Logger logger = Logger.getLogger(Preferences.class.getName());
	/** Server port read when loading preferences from a file */
	private static String serverPort = Integer.toString(URL.DEFAULT_PORT);
	/** Reference to the File object for the preferences */
	private static File prefsFile;
	/** Singleton object of Preferences */
	private static volatile Preferences preferences;
	/** Actual reference to the JDOM object we're manipulating */
	private Document document;
	/** Convenience reference to the root element of preferences.xml */
	private Element root;
	/** Map for default values */
	private Map<String, String> defaultValues;
}
