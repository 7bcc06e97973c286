package messaging;

/**
 * The keys of the attachment maps that travel as the object of a Message.
 */
public enum MessageKeys {
    CommunicatorID,
    CommunicatorInfo,
    CommunicatorInfoList,
    ConnectionStatus,
    DirListing,
    EditServerLibraryAction,
    EditServerLibraryShowHistory,
    EditServerLibraryUserActionList,
    EncryptedCertificate,
    FileCheck,
    FileTransferProgress,
    Force,
    IssuerIP,
    LoadDefaultValues,
    LocalUploadTempDir,
    LocalUploadTempPrefix,
    LocalUploadTempToken,
    NetworkListener,
    OriginalMessage,
    Password,
    Path,
    Permission,
    Port,
    Preferences,
    ProblemReply,
    RunningJobsOnly,
    ServerName,
    SessionKey,
    Token,
    Username
}
