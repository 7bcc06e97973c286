/*
 * Carries one cloud-storage request or its result between parts of the program, and is
 * serializable so it can cross that boundary. A vendor code and a command code choose the service
 * and the operation. The other fields hold that operation's arguments and results: paths, file
 * lists, link URL, credentials, status map and error. Static lookups turn a vendor code into
 * display text, an id, an icon, a help URL, credential labels and capability flags. An unknown
 * code gets a fallback from each lookup instead of an exception.
 */
package ui.common;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CloudInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Vendor codes run from 1 to 11 with no gaps; each static lookup below switches on them, and
	 * any other value falls through to its default branch.
	 */
	public static final int SOURCE_PLCLOUD = 1;
	public static final int SOURCE_SERVER = 2;
	public static final int SOURCE_DROPBOX = 3;
	public static final int SOURCE_BOX = 4;
	public static final int SOURCE_AMAZON_S3 = 5;
	public static final int SOURCE_GOOGLE_DRIVE = 6;
	public static final int SOURCE_ONEDRIVE = 7;
	public static final int SOURCE_IDA = 8;
	public static final int SOURCE_NDAR = 9;
	public static final int SOURCE_XNAT = 10;
	public static final int SOURCE_TRANSMART = 11;

	/**
	 * Command codes are stored in command; codes 4 to 8 are the ones isContentChangeCommand
	 * reports as changing content.
	 */
	public static final int CMD_GET_LINK_URL = 1;
	public static final int CMD_LINK = 2;
	public static final int CMD_LIST_FILES = 3;
	public static final int CMD_RENAME = 4;
	public static final int CMD_COPY = 5;
	public static final int CMD_MOVE = 6;
	public static final int CMD_DELETE = 7;
	public static final int CMD_MKDIR = 8;
	public static final int CMD_GENERATE_METADATA = 9;

	public static final String REGEX_URL = "^([a-z0-9]+)://[-a-zA-Z@]*[-a-zA-Z0-9+&@#/%?=~_|!:,.;\\s]*[-a-zA-Z0-9+&@#/%=~_|\\s]";

	private String error;
	private int vendor;
	private int command;

	private String linkURL;

	private List<String> filePaths;
	private List<FileInfo> fileList;
	private String argument2;
	private Map<String, String> statusMap;

	private String parentId;
	private String path;

	private String userKey;
	/**
	 * Filled in under the label from getVendorUserSecretName, as userKey is under
	 * getVendorUserKeyName.
	 */
	private String userSecret;
	private boolean isLinked;

	private String webClientID;
	private String communicatorId;

	public CloudInfo() {
	};

	/**
	 * Every field besides vendor and command keeps its Java default (null or false) until a setter
	 * is called.
	 */
	public CloudInfo(int vendor, int command) {
		this.vendor = vendor;
		this.command = command;
	}

	/**
	 * An unknown code yields text like "Unknown Vendor 12" rather than null, so callers cannot
	 * detect an unknown vendor by a null check.
	 */
	public static String getVendorName(int vendor) {
		switch (vendor) {
			case SOURCE_PLCLOUD:
				return "Pipeline Cloud";
			case SOURCE_SERVER:
				return "Remote Server";
			case SOURCE_DROPBOX:
				return "Dropbox";
			case SOURCE_BOX:
				return "Box";
			case SOURCE_AMAZON_S3:
				return "Amazon S3";
			case SOURCE_GOOGLE_DRIVE:
				return "Google Drive";
			case SOURCE_ONEDRIVE:
				return "Microsoft OneDrive";
			case SOURCE_IDA:
				return "LONI IDA";
			case SOURCE_NDAR:
				return "NDAR";
			case SOURCE_XNAT:
				return "XNAT";
			case SOURCE_TRANSMART:
				return "Transmart";
			default:
				return "Unknown Vendor " + vendor;
		}
	}

	/**
	 * Uses the same fallback as getVendorName, so for code 0 the result "Unknown Vendor 0" is not
	 * one of the lowercase ids.
	 */
	public static String getVendorID(int vendor) {
		switch (vendor) {
			case SOURCE_PLCLOUD:
				return "plcloud";
			case SOURCE_SERVER:
				return "server";
			case SOURCE_DROPBOX:
				return "dropbox";
			case SOURCE_BOX:
				return "box";
			case SOURCE_AMAZON_S3:
				return "amazons3";
			case SOURCE_GOOGLE_DRIVE:
				return "googledrive";
			case SOURCE_ONEDRIVE:
				return "onedrive";
			case SOURCE_IDA:
				return "ida";
			case SOURCE_NDAR:
				return "ndar";
			case SOURCE_XNAT:
				return "xnat";
			case SOURCE_TRANSMART:
				return "transmart";
			default:
				return "Unknown Vendor " + vendor;
		}
	}

	/**
	 * The fallback text is not an image file name, so an unknown vendor leads to a missing icon,
	 * not an error here.
	 */
	public static String getVendorIcon(int vendor) {
		switch (vendor) {
			case SOURCE_PLCLOUD:
				return "faucet.png";
			case SOURCE_SERVER:
				return "server.png";
			case SOURCE_DROPBOX:
				return "dropbox.png";
			case SOURCE_BOX:
				return "boxnet.png";
			case SOURCE_AMAZON_S3:
				return "amazons3.png";
			case SOURCE_GOOGLE_DRIVE:
				return "gdrive.png";
			case SOURCE_ONEDRIVE:
				return "onedrive.png";
			case SOURCE_IDA:
				return "ida.gif";
			case SOURCE_NDAR:
				return "ndar.png";
			case SOURCE_XNAT:
				return "xnat.png";
			case SOURCE_TRANSMART:
				return "transmart.png";
			default:
				return "Unknown Vendor " + vendor;
		}
	}

	/**
	 * Only five vendors have a help URL; every other code, including valid ones such as Dropbox,
	 * returns null and must be null-checked.
	 */
	public static String getVendorMoreInfoURL(int vendor) {
		switch (vendor) {
		case SOURCE_AMAZON_S3:
			return "http://aws.amazon.com/developers/access-keys/";
		case SOURCE_IDA:
			return "https://ida.loni.usc.edu/";
		case SOURCE_NDAR:
			return "http://ndar.nih.gov/";
		case SOURCE_XNAT:
			return "http://www.xnat.org/";
		case SOURCE_TRANSMART:
			return "http://www.transmartfoundation.org/";
		default:
			return null;
		}
	}

	/**
	 * Only Amazon S3 gets its own label; every other vendor, known or not, shows "User ID".
	 */
	public static String getVendorUserKeyName(int vendor) {
		switch (vendor) {
		case SOURCE_AMAZON_S3:
			return "Access Key ID";
		default:
			return "User ID";
		}
	}

	/**
	 * Mirrors getVendorUserKeyName: the S3-specific label for S3, "Password" for everything else.
	 */
	public static String getVendorUserSecretName(int vendor) {
		switch (vendor) {
		case SOURCE_AMAZON_S3:
			return "Secret Access Key";
		default:
			return "Password";
		}
	}

	public int getVendor() {
		return vendor;
	}

	public void setVendor(int vendor) {
		this.vendor = vendor;
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	/**
	 * Transmart is the only vendor for which this returns true.
	 */
	public static boolean isMetadata(int vendor) {
		switch (vendor) {
			case SOURCE_TRANSMART:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns true for exactly four vendors: Box, Google Drive, OneDrive and Transmart. The
	 * instance method isUsingFileID() applies this to the stored vendor.
	 */
	public static boolean isUsingFileID(int vendor) {
		switch (vendor) {
			case SOURCE_BOX:
			case SOURCE_GOOGLE_DRIVE:
			case SOURCE_ONEDRIVE:
			case SOURCE_TRANSMART:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Remote Server is the only code that returns false; unknown codes return true.
	 */
	public static boolean isUsingProtocol(int vendor) {
	    switch (vendor) {
	        case SOURCE_SERVER:
	            return false;
	        default:
	            return true;
	    }
	}

	/**
	 * Is the home folder the root of the source (TRUE) or
	 * is the source not tied to a singular root folder (FALSE)?
	 */
	public static boolean isHomeRoot(int vendor) {
	    // Uses the same split as isUsingProtocol: only Remote Server answers false.
	    switch (vendor) {
	        case SOURCE_SERVER:
	            return false;
	        default:
	            return true;
	    }
	}

	public boolean isUsingFileID() {
		return isUsingFileID(vendor);
	}

	public String getLinkURL() {
		return linkURL;
	}

	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}

	public List<String> getFilePaths() {
		return filePaths;
	}

	public void setFilePaths(List<String> filePaths) {
		this.filePaths = filePaths;
	}

	public String getArgument2() {
		return argument2;
	}

	public void setArgument2(String argument2) {
		this.argument2 = argument2;
	}

	public Map<String, String> getStatusMap() {
		return statusMap;
	}

	public void setStatusMap(Map<String, String> statusMap) {
		this.statusMap = statusMap;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getUserSecret() {
		return userSecret;
	}

	public void setUserSecret(String userSecret) {
		this.userSecret = userSecret;
	}

	public boolean isLinked() {
		return isLinked;
	}

	public void setLinked(boolean isLinked) {
		this.isLinked = isLinked;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public List<FileInfo> getFileList() {
		return fileList;
	}

	public void setFileList(List<FileInfo> fileList) {
		this.fileList = fileList;
	}

	public String getWebClientID() {
		return webClientID;
	}

	public void setWebClientID(String webClientID) {
		this.webClientID = webClientID;
	}

	public String getCommunicatorId() {
		return communicatorId;
	}

	public void setCommunicatorId(String communicatorId) {
		this.communicatorId = communicatorId;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	/**
	 * Rename, delete, copy, move and mkdir count as content changes. Linking, listing, fetching a
	 * link URL, generating metadata and unknown codes do not.
	 */
	public boolean isContentChangeCommand() {
		switch (command) {
			case CMD_RENAME:
			case CMD_DELETE:
			case CMD_COPY:
			case CMD_MOVE:
			case CMD_MKDIR:
				return true;
			default:
				return false;
		}
	}
}
