package util.pipescript.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import nu.xom.Node;

/**
 * String helpers of the script generator: joining and quoting lists for make and bash, turning
 * port ids and values into names that make and the shell accept, and printing internal state.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * Joins the strings with the separator; an empty list gives "".
     */
    public static String joinList(List<String> list, String separator) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0)
                s.append(separator);
            s.append(list.get(i));
        }
        return s.toString();
    }

    /**
     * A make prerequisite (or target) list: the names separated by single spaces.
     */
    public static String dependencyList(List<String> list) {
        return joinList(list, " ");
    }

    /**
     * Lines of the execution ordering, one indented name a line, each after a newline.
     */
    public static String remarkList(List<String> list) {
        StringBuilder s = new StringBuilder();
        for (String item : list)
            s.append("\n   ").append(item);
        return s.toString();
    }

    /**
     * Each value in single quotes, an embedded quote written as '\'' so the shell reads it back
     * unchanged.
     */
    public static List<String> quoteList(List<String> list) {
        List<String> quoted = new ArrayList<String>(list.size());
        for (String value : list)
            quoted.add("'" + value.replace("'", "'\\''") + "'");
        return quoted;
    }

    /**
     * The indexes "0" to "n-1".
     */
    public static List<String> rangeString(int n) {
        List<String> range = new ArrayList<String>(n);
        for (int i = 0; i < n; i++)
            range.add(String.valueOf(i));
        return range;
    }

    /**
     * The variable name used in the script. Recursive scripts scope each list variable by its
     * module ("Sort_1" and "_A_" give "Sort_1__A_"); otherwise, or without a module, the name stays.
     */
    public static String safeName(String moduleID, String id, boolean recursive) {
        if (!recursive || moduleID == null || moduleID.equals(""))
            return id;
        return (moduleID + "_" + id).replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * A port or module id usable as a make target and a shell word: surrounding blanks dropped,
     * inner blanks and the characters make or the shell treat specially replaced by '_'. Paths
     * keep their '/' and '.', so a file value passes unchanged. Null stays null.
     */
    public static String reasonableIdentifier(String id) {
        if (id == null)
            return null;
        return id.trim().replaceAll("[\\s:;#|&<>\"'`\\\\*?=,!]+", "_");
    }

    /**
     * The path part of a pipeline URL: "pipeline://host//usr/bin/sort" gives "/usr/bin/sort",
     * "pipeline://host:8001/data/x" gives "data/x". A string without "://" is returned as it is.
     */
    public static String urlFreePath(String url) {
        if (url == null)
            return null;
        int protocolEnd = url.indexOf("://");
        if (protocolEnd < 0)
            return url;
        int hostSlash = url.indexOf('/', protocolEnd + 3);
        if (hostSlash < 0)
            return "";
        return url.substring(hostSlash + 1);
    }

    /**
     * A file value as it goes into the script: blanks around it dropped and any URL part removed.
     */
    public static String cleanedUpFilename(String filename) {
        return urlFreePath(filename.trim());
    }

    /**
     * The path without its last extension: "/a/b.nii" gives "/a/b"; a dot in a directory name is
     * not an extension.
     */
    public static String stripFileExtension(String path) {
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        if (dot <= slash + 1)
            return path;
        return path.substring(0, dot);
    }

    /**
     * One element a line.
     */
    public static String print(Collection<?> items) {
        StringBuilder s = new StringBuilder();
        for (Object item : items)
            s.append(item).append("\n");
        return s.toString();
    }

    /**
     * One "key : value" a line.
     */
    public static String print(Map<?, ?> map) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet())
            s.append(entry.getKey()).append(" : ").append(entry.getValue()).append("\n");
        return s.toString();
    }

    /**
     * One "key : v1 v2 ..." a line, for maps whose values are lists.
     */
    public static String printListAsValue(Map<String, List<String>> map) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : map.entrySet())
            s.append(entry.getKey()).append(" : ").append(joinList(entry.getValue(), " ")).append("\n");
        return s.toString();
    }

    /**
     * The XML of each node, one a line.
     */
    public static String printNodeList(List<Node> nodes) {
        StringBuilder s = new StringBuilder();
        for (Node node : nodes)
            s.append(node.toXML()).append("\n");
        return s.toString();
    }
}
