/*
 * Holds the preference names as string constants, with no state and no methods. Each value is the
 * identifier without its KEY_ prefix, and the constants are sorted by that value in plain
 * character order.
 */
package data;

/**
 * Names of the preferences: each is the element name under which pipeline.Preferences keeps the
 * value in its preferences.xml (and the key of its default value).
 */
public class PreferencesConstants {

    /**
     * The private constructor keeps the class from being instantiated, so the constants are only
     * reached statically, as PreferencesConstants.KEY_…
     */
    private PreferencesConstants() {
    }

    /**
     * Every value is a compile-time constant, so Java copies it into each class that uses it.
     * Changing a value needs those classes recompiled too. The value is also the element name in
     * preferences.xml, so renaming it leaves values saved under the old name unread.
     */
    public static final String KEY_CheckForBetaUpdatesOnStartUp = "CheckForBetaUpdatesOnStartUp";
    public static final String KEY_CheckForUpdatesOnStartUp = "CheckForUpdatesOnStartUp";
    public static final String KEY_ClearOldTempFilesEnabled = "ClearOldTempFilesEnabled";
    public static final String KEY_ConnectTimeoutSec = "ConnectTimeoutSec";
    /**
     * ConnectTimeoutSec sorts before ConnectionTimeoutAfterNumInterval because the order compares
     * character codes, and 'T' comes before 'i'.
     */
    public static final String KEY_ConnectionTimeoutAfterNumInterval = "ConnectionTimeoutAfterNumInterval";
    public static final String KEY_CrawlerPersistenceURL = "CrawlerPersistenceURL";
    public static final String KEY_DaysToPersistStatus = "DaysToPersistStatus";
    public static final String KEY_DirAccessRestrictions = "DirAccessRestrictions";
    public static final String KEY_DirListRecTimeoutSec = "DirListRecTimeoutSec";
    public static final String KEY_EmailerRecipients = "EmailerRecipients";
    public static final String KEY_EmailerSMTPHost = "EmailerSMTPHost";
    public static final String KEY_EmailerSender = "EmailerSender";
    public static final String KEY_EnableCrawler = "EnableCrawler";
    public static final String KEY_EnableEncryption = "EnableEncryption";
    public static final String KEY_EnableLibraryAnimation = "EnableLibraryAnimation";
    public static final String KEY_EnableOutputFileCheck = "EnableOutputFileCheck";
    public static final String KEY_EnableShareWorkflowGuest = "EnableShareWorkflowGuest";
    public static final String KEY_EnableUserManagement = "EnableUserManagement";
    public static final String KEY_ExecutableRuntimeCount = "ExecutableRuntimeCount";
    public static final String KEY_FailoverAliasInterface = "FailoverAliasInterface";
    public static final String KEY_FailoverAliasSubInterfaceNum = "FailoverAliasSubInterfaceNum";
    public static final String KEY_FailoverCheckIntervalSec = "FailoverCheckIntervalSec";
    public static final String KEY_FailoverEnabled = "FailoverEnabled";
    public static final String KEY_FailoverPostScript = "FailoverPostScript";
    public static final String KEY_FailoverRetries = "FailoverRetries";
    /**
     * Uppercase letters sort before lowercase ones, so GUIAllowXMLEdit ('U') precedes
     * GridAllowedVariables ('r'). A new key goes at the place its value takes in that order.
     */
    public static final String KEY_GUIAllowXMLEdit = "GUIAllowXMLEdit";
    public static final String KEY_GridAllowedVariables = "GridAllowedVariables";
    public static final String KEY_GridArrayJobsChunkSize = "GridArrayJobsChunkSize";
    public static final String KEY_GridArrayJobsDynamicIncrease = "GridArrayJobsDynamicIncrease";
    public static final String KEY_GridArrayJobsMaxArraySize = "GridArrayJobsMaxArraySize";
    public static final String KEY_GridArrayJobsMinCardinality4Chunks = "GridArrayJobsMinCardinality4Chunks";
    public static final String KEY_GridComplexResourceAttributes = "GridComplexResourceAttributes";
    public static final String KEY_GridDisallowedVariables = "GridDisallowedVariables";
    public static final String KEY_GridEnableMonitoredJobVerification = "GridEnableMonitoredJobVerification";
    /**
     * GridEnableMonitoredJobVerification sorts before GridEnabled because 'M' comes before 'd'.
     */
    public static final String KEY_GridEnabled = "GridEnabled";
    public static final String KEY_GridEngineNativeSpecification = "GridEngineNativeSpecification";
    public static final String KEY_GridJobAccountingPassword = "GridJobAccountingPassword";
    public static final String KEY_GridJobAccountingURL = "GridJobAccountingURL";
    /**
     * GridJobAccountingURL sorts before GridJobAccountingUsername by the same rule, since 'R'
     * comes before 's'.
     */
    public static final String KEY_GridJobAccountingUsername = "GridJobAccountingUsername";
    public static final String KEY_GridJobNamePrefix = "GridJobNamePrefix";
    public static final String KEY_GridLimitNumErroredJobResubmissions = "GridLimitNumErroredJobResubmissions";
    public static final String KEY_GridMaxSubmitThreads = "GridMaxSubmitThreads";
    public static final String KEY_GridPluginClass = "GridPluginClass";
    public static final String KEY_GridPluginJARFiles = "GridPluginJARFiles";
    public static final String KEY_GridPluginRestartableServiceFile = "GridPluginRestartableServiceFile";
    public static final String KEY_GridPluginRestartableServiceMemory = "GridPluginRestartableServiceMemory";
    public static final String KEY_GridPluginRestartableServicePort = "GridPluginRestartableServicePort";
    public static final String KEY_GridPluginUseRestartableService = "GridPluginUseRestartableService";
    public static final String KEY_GridReportMemoryUsage = "GridReportMemoryUsage";
    public static final String KEY_GridSubmissionQueue = "GridSubmissionQueue";
    public static final String KEY_GridTotalSlots = "GridTotalSlots";
    public static final String KEY_GridTotalSlotsCmd = "GridTotalSlotsCmd";
    public static final String KEY_GridUseArrayJobs = "GridUseArrayJobs";
    public static final String KEY_GridUseFileStatWithTimeout = "GridUseFileStatWithTimeout";
    /**
     * GridUserIsAdmin follows GridUseFileStatWithTimeout because lowercase 'r' comes after
     * uppercase 'F'.
     */
    public static final String KEY_GridUserIsAdmin = "GridUserIsAdmin";
    public static final String KEY_GridVariablesPrefix = "GridVariablesPrefix";
    public static final String KEY_GuestsEnabled = "GuestsEnabled";
    /**
     * The underscore is a legal character in an XML element name, so this value can serve as an
     * element name like the others.
     */
    public static final String KEY_GuestsEnabled_Old = "GuestsEnabled_Old";
    /**
     * HTTPServerPort precedes HistoryLogPath ('T' before 'i'). Likewise MPIQueue precedes
     * MappedGuestUser, and NFSValidationPaths precedes NetworkAccessQueue.
     */
    public static final String KEY_HTTPServerPort = "HTTPServerPort";
    public static final String KEY_HistoryLogPath = "HistoryLogPath";
    public static final String KEY_Hostname = "Hostname";
    public static final String KEY_LogFileLocation = "LogFileLocation";
    public static final String KEY_MPIQueue = "MPIQueue";
    public static final String KEY_MappedGuestUser = "MappedGuestUser";
    public static final String KEY_MaxConcurrentMetadataGenerator = "MaxConcurrentMetadataGenerator";
    public static final String KEY_MaxConcurrentStringExtractor = "MaxConcurrentStringExtractor";
    /**
     * MaxConcurrentStringExtractor sorts before MaximumActiveWorkflowsPerUser because 'C' comes
     * before 'i' in the fourth character.
     */
    public static final String KEY_MaximumActiveWorkflowsPerUser = "MaximumActiveWorkflowsPerUser";
    public static final String KEY_MaximumThreadPoolSize = "MaximumThreadPoolSize";
    public static final String KEY_ModuleAuthorEmail = "ModuleAuthorEmail";
    public static final String KEY_ModuleAuthorFullName = "ModuleAuthorFullName";
    public static final String KEY_ModuleAuthorWebsite = "ModuleAuthorWebsite";
    public static final String KEY_ModuleSuggestResponseSize = "ModuleSuggestResponseSize";
    public static final String KEY_NFSValidationPaths = "NFSValidationPaths";
    public static final String KEY_NetworkAccessQueue = "NetworkAccessQueue";
    public static final String KEY_NetworkPacketSize = "NetworkPacketSize";
    public static final String KEY_PersistencePassword = "PersistencePassword";
    public static final String KEY_PersistenceURL = "PersistenceURL";
    public static final String KEY_PersistenceUsername = "PersistenceUsername";
    public static final String KEY_PersonalLibraryLocation = "PersonalLibraryLocation";
    public static final String KEY_PipelineUtilitiesPath = "PipelineUtilitiesPath";
    public static final String KEY_PrivateKeyLocation = "PrivateKeyLocation";
    public static final String KEY_PublicKeyLocation = "PublicKeyLocation";
    public static final String KEY_RecentItemsSize = "RecentItemsSize";
    public static final String KEY_SecureTempFileLocation = "SecureTempFileLocation";
    public static final String KEY_SendingUsageStatsOption = "SendingUsageStatsOption";
    public static final String KEY_ServerAdmins = "ServerAdmins";
    public static final String KEY_ServerExecutableMappingInfo = "ServerExecutableMappingInfo";
    public static final String KEY_ServerLibraryLocation = "ServerLibraryLocation";
    public static final String KEY_ServerLibraryMonitorFile = "ServerLibraryMonitorFile";
    public static final String KEY_ServerLibrarySameDirMonitor = "ServerLibrarySameDirMonitor";
    public static final String KEY_ServerPackageMappingInfo = "ServerPackageMappingInfo";
    public static final String KEY_ServerPort = "ServerPort";
    public static final String KEY_ServerStatIntervalSec = "ServerStatIntervalSec";
    public static final String KEY_ServerWorkflowScratchdirInfo = "ServerWorkflowScratchdirInfo";
    public static final String KEY_ShareWorkflowFromUsers = "ShareWorkflowFromUsers";
    public static final String KEY_SmartlineCompositionEnabled = "SmartlineCompositionEnabled";
    public static final String KEY_SortLibraryModulesBy = "SortLibraryModulesBy";
    /**
     * On a server, CSVStudyParser reads this preference and passes it to
     * NativeCalls.generateTempDirServer as the base for each study's metadata directory. When that
     * call gives null or an empty path, the parser falls back to a local temp directory.
     */
    public static final String KEY_TempFileLocation = "TempFileLocation";
    public static final String KEY_UploadDirLocation = "UploadDirLocation";
    public static final String KEY_UsePrivilegeEscalation = "UsePrivilegeEscalation";
    public static final String KEY_UserManagementGuestLimitPercent = "UserManagementGuestLimitPercent";
    /**
     * UserManagementGuestLimitPercent sorts before UserManagementGuestsCapPercent because 'L'
     * comes before 's'.
     */
    public static final String KEY_UserManagementGuestsCapPercent = "UserManagementGuestsCapPercent";
    public static final String KEY_UserManagementLimitPercent = "UserManagementLimitPercent";
    /**
     * WarnLowDiskSpacePercent precedes WarningForExecutableNotFound because 'L' comes before 'i'.
     */
    public static final String KEY_WarnLowDiskSpacePercent = "WarnLowDiskSpacePercent";
    public static final String KEY_WarningForExecutableNotFound = "WarningForExecutableNotFound";
    public static final String KEY_WarningForParameterFileNotFound = "WarningForParameterFileNotFound";
    public static final String KEY_WorkflowNotificationEmail = "WorkflowNotificationEmail";
}
