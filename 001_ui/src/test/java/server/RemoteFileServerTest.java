/*
 * Builds a temporary tree with an "open" directory holding one file and an empty "secret"
 * directory. It stores two restrictions in the Preferences object, then builds a ServerManager
 * whose RemoteFileServer lists directories for named users. A listing reply starts with the listed
 * path, followed by FileCheck entries or by a denial text. The @After hook removes the
 * restrictions, so later tests that read the same Preferences do not see them.
 */
package server;

import static org.junit.Assert.assertEquals;

import data.PreferencesConstants;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import network.net.FileCheck;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pipeline.Preferences;

import server.util.DirAccessRestriction;

/**
 * The remote file browser's directory listing under the server's directory access restrictions.
 */
public class RemoteFileServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Preferences prefs;

	@After
	public void dropRestrictions() {
		if (prefs != null)
			prefs.removePref(PreferencesConstants.KEY_DirAccessRestrictions);
	}

	/**
	 * Skips element 0, which is the listed path, and sorts the names, so the checks do not depend
	 * on listing order.
	 */
	private static Set<String> names(List<Object> reply) {
		Set<String> names = new TreeSet<String>();
		for (Object o : reply.subList(1, reply.size()))
			names.add(((FileCheck) o).getName());
		return names;
	}

	@Test
	public void listingHonoursRestrictions() throws Exception {
		// Uses the canonical path, so it compares equal to the path the server reports when the
		// temporary folder lies under a symbolic link.
		File root = tmp.getRoot().getCanonicalFile();
		File open = new File(root, "open");
		open.mkdir();
		new File(open, "a.txt").createNewFile();
		File secret = new File(root, "secret");
		secret.mkdir();

		DirAccessRestriction onlyJohn = new DirAccessRestriction("secret", DirAccessRestriction.DAR_TYPE_DIR);
		onlyJohn.setUsers(Arrays.asList("john"));
		onlyJohn.setDirs(Arrays.asList(secret.getPath()));
		DirAccessRestriction guestsInOpen = new DirAccessRestriction("guests", DirAccessRestriction.DAR_TYPE_USER);
		guestsInOpen.setUsers(Arrays.asList("{guests}"));
		guestsInOpen.setDirs(Arrays.asList(open.getPath()));
		prefs = Preferences.getPreferences();
		prefs.setDirAccessRestrictions(null, Arrays.asList(onlyJohn, guestsInOpen));

		// The server manager reads the restrictions from the preferences and owns the file server.
		ServerManager sm = new ServerManager(new String[0]);
		RemoteFileServer rfs = sm.getRemoteFileServer();

		// A directory-type rule hides its directory from everyone else.
		List<Object> jane = rfs.listDirectory(sm, root.getPath() + "/open/..", "jane");
		assertEquals(root.getPath(), jane.get(0));
		assertEquals(new TreeSet<String>(Arrays.asList("open")), names(jane));
		// john is named in the directory rule, so he sees "secret" as well.
		assertEquals(new TreeSet<String>(Arrays.asList("open", "secret")), names(rfs.listDirectory(sm, root.getPath(), "john")));

		// A user-type rule keeps guests inside their directory.
		String guest = "guest-12345678";
		// Outside its directory a guest gets the path and "Permission denied", with no entries.
		assertEquals(Arrays.asList(root.getPath(), "Permission denied"), rfs.listDirectory(sm, root.getPath(), guest));
		// Inside its own directory the guest gets a normal listing.
		assertEquals(new TreeSet<String>(Arrays.asList("a.txt")), names(rfs.listDirectory(sm, open.getPath(), guest)));
	}
}
