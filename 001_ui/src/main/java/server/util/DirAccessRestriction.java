package server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

import pipeline.Constants;
import pipeline.Preferences;

/**
 * A directory access restriction of the server. Of type user, it keeps the listed users inside the
 * listed directories; of type directory, it keeps the listed directories to the listed users.
 * Users may be names or the tokens {guests}, {shell} (accounts with a login shell) and {noshell}.
 */
public class DirAccessRestriction implements Serializable {
	static final long serialVersionUID = 1L;

	public static final String DAR_TYPE_USER = "User";
	public static final String DAR_TYPE_DIR = "Directory";

	private static final String TOKEN_GUESTS = "{guests}";
	private static final String TOKEN_SHELL = "{shell}";
	private static final String TOKEN_NOSHELL = "{noshell}";

	private String name;
	private String type;
	private List<String> users;
	private List<String> dirs;

	public DirAccessRestriction(String name, String type) {
		this.name = name;
		this.type = type;
		this.users = new LinkedList<String>();
		this.dirs = new LinkedList<String>();
	}

	public String getName() { return name; }

	public String getType() { return type; }

	public List<String> getUsers() { return users; }

	public void setUsers(List<String> users) { this.users = users == null ? new LinkedList<String>() : users; }

	public List<String> getDirs() { return dirs; }

	public void setDirs(List<String> dirs) { this.dirs = dirs == null ? new LinkedList<String>() : dirs; }

	/**
	 * &lt;restriction name=".." type=".."&gt;&lt;user&gt;..&lt;/user&gt;&lt;dir&gt;..&lt;/dir&gt;&lt;/restriction&gt;
	 */
	public static Element toXML(DirAccessRestriction dar) {
		Element e = new Element("restriction");
		e.setAttribute("name", dar.name == null ? "" : dar.name);
		e.setAttribute("type", dar.type == null ? DAR_TYPE_USER : dar.type);
		for (String u : dar.users) {
			e.addContent(new Element("user").setText(u));
		}
		for (String d : dar.dirs) {
			e.addContent(new Element("dir").setText(d));
		}
		return e;
	}

	public static DirAccessRestriction fromXML(Element e) {
		String type = e.getAttributeValue("type");
		DirAccessRestriction dar = new DirAccessRestriction(e.getAttributeValue("name"),
			DAR_TYPE_DIR.equals(type) ? DAR_TYPE_DIR : DAR_TYPE_USER);
		for (Object o : e.getChildren("user")) {
			dar.users.add(((Element) o).getTextTrim());
		}
		for (Object o : e.getChildren("dir")) {
			dar.dirs.add(((Element) o).getTextTrim());
		}
		return dar;
	}

	/**
	 * Whether the restrictions in prefs keep username out of dirPath. A user matched by user-type
	 * restrictions may reach only the directories they list (and what is below them); a path below
	 * a directory of a directory-type restriction is reachable only by the users it lists.
	 * @param mappedGuestUser the account guests run as; it counts as a guest too.
	 */
	public static boolean isRestricted(String username, String dirPath, String mappedGuestUser, Preferences prefs) {
		if (prefs == null || dirPath == null)
			return false;
		List<DirAccessRestriction> dars = prefs.getDirAccessRestrictions();
		if (dars == null || dars.isEmpty())
			return false;

		String path = canonical(dirPath);
		boolean userRuleFound = false;
		boolean insideAllowed = false;
		for (DirAccessRestriction dar : dars) {
			boolean userMatches = dar.matchesUser(username, mappedGuestUser);
			if (DAR_TYPE_DIR.equals(dar.type)) {
				if (!userMatches && dar.covers(path))
					return true;
			} else if (userMatches) {
				userRuleFound = true;
				if (dar.covers(path))
					insideAllowed = true;
			}
		}
		return userRuleFound && !insideAllowed;
	}

	/** Whether path is one of the directories or lies below one. */
	private boolean covers(String path) {
		for (String d : dirs) {
			if (d == null || d.trim().isEmpty())
				continue;
			String dir = canonical(d.trim());
			if (path.equals(dir) || path.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator))
				return true;
		}
		return false;
	}

	private boolean matchesUser(String username, String mappedGuestUser) {
		if (username == null)
			return false;
		boolean isGuest = Constants.isGuestUsername(username)
			|| (mappedGuestUser != null && !mappedGuestUser.isEmpty() && username.equals(mappedGuestUser));
		Boolean hasShell = null;
		for (String u : users) {
			if (u == null)
				continue;
			String s = u.trim().toLowerCase();
			if (s.isEmpty())
				continue;
			if (s.equals(TOKEN_GUESTS)) {
				if (isGuest)
					return true;
			} else if (s.equals(TOKEN_SHELL) || s.equals(TOKEN_NOSHELL)) {
				if (hasShell == null)
					hasShell = hasLoginShell(Constants.getMappedUser(username));
				if (hasShell == s.equals(TOKEN_SHELL))
					return true;
			} else if (s.equals(username.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/** Whether the account has a login shell in /etc/passwd; an unknown account has none. */
	private static boolean hasLoginShell(String account) {
		File passwd = new File("/etc/passwd");
		if (account == null || !passwd.canRead())
			return false;
		try (BufferedReader br = new BufferedReader(new FileReader(passwd))) {
			String line;
			while ((line = br.readLine()) != null) {
				String[] parts = line.split(":");
				if (parts.length >= 7 && parts[0].equals(account)) {
					String shell = parts[6].trim();
					return !shell.isEmpty() && !shell.endsWith("nologin") && !shell.endsWith("/false");
				}
			}
		} catch (IOException ex) {
			return false;
		}
		return false;
	}

	/** The path with links, "." and ".." resolved; the absolute path where that fails. */
	private static String canonical(String path) {
		File f = new File(path);
		try {
			return f.getCanonicalPath();
		} catch (IOException ex) {
			return f.getAbsoluteFile().toPath().normalize().toString();
		}
	}
}
