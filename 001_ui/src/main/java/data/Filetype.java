package data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A kind of file a parameter accepts: a name, an extension (kept without the leading dot), a
 * description and the extensions of the companion files it needs (an Analyze .img needs its .hdr).
 */
public class Filetype implements Comparable<Filetype> {

    /**
     * Any file at all; the file type every new parameter starts with.
     */
    public static final Filetype FILE = new Filetype("File", "", "Any type of data file");

    /**
     * Extensions of image volumes.
     */
    private static final Set<String> VOLUME_EXTENSIONS = new HashSet<String>(Arrays.asList(
            ".img", ".hdr", ".nii", ".nii.gz", ".mnc", ".mgz", ".mgh", ".dcm", ".ge", ".ima"));

    /**
     * Extensions of data files that can be shown as pictures: the volumes and common 2D images.
     */
    private static final Set<String> DATA_EXTENSIONS = new HashSet<String>(Arrays.asList(
            ".img", ".hdr", ".nii", ".nii.gz", ".mnc", ".mgz", ".mgh", ".dcm", ".ge", ".ima",
            ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tif", ".tiff"));

    public Filetype(String name, String extension, String description) {
        this.name = name == null ? "" : name;
        setExtension(extension);
        this.description = description == null ? "" : description;
        this.needs = new LinkedList<String>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * A leading dot is dropped, so ".nii" and "nii" are the same extension.
     */
    public void setExtension(String extension) {
        if (extension == null) {
            extension = "";
        }
        extension = extension.trim();
        while (extension.startsWith(".")) {
            extension = extension.substring(1);
        }
        this.extension = extension;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public List<String> getNeeds() {
        return new LinkedList<String>(needs);
    }

    public void addNeeds(List<String> needs) {
        for (String n : needs) {
            if (n != null && n.trim().length() > 0 && !this.needs.contains(n.trim())) {
                this.needs.add(n.trim());
            }
        }
    }

    public void clearNeeds() {
        needs.clear();
    }

    /**
     * The needed extensions joined by ", " ("" when there are none).
     */
    public String getNeedsString() {
        StringBuilder sb = new StringBuilder();
        for (String n : needs) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(n);
        }
        return sb.toString();
    }

    /**
     * True when the path or extension (".nii", "a/b.nii.gz") is of a data file that can be shown
     * as a picture.
     */
    public static boolean isDataFileType(String path) {
        return endsWithOneOf(path, DATA_EXTENSIONS);
    }

    /**
     * True when the file name is of an image volume.
     */
    public static boolean isVolume(String path) {
        return endsWithOneOf(path, VOLUME_EXTENSIONS);
    }

    private static boolean endsWithOneOf(String path, Set<String> extensions) {
        if (path == null) {
            return false;
        }
        String lower = path.toLowerCase();
        for (String ext : extensions) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file type whose extension the name ends with (".dcm", "scan.nii.gz"); the longest
     * extension wins. Null when none matches.
     */
    public static Filetype matchFiletype(String name, List<Filetype> filetypes) {
        return matchFiletype(name, filetypes, false);
    }

    /**
     * With exact true the name must be the extension itself (".nii" or "nii"), otherwise it may be
     * any name ending with "." and the extension. Case is ignored. Null when none matches.
     */
    public static Filetype matchFiletype(String name, List<Filetype> filetypes, boolean exact) {
        if (name == null || filetypes == null) {
            return null;
        }
        String lower = name.trim().toLowerCase();
        Filetype best = null;
        for (Filetype ft : filetypes) {
            String ext = ft.getExtension().toLowerCase();
            if (ext.length() == 0) {
                continue;
            }
            boolean matches = exact
                    ? (lower.equals("." + ext) || lower.equals(ext))
                    : lower.endsWith("." + ext);
            if (matches && (best == null || ext.length() > best.getExtension().length())) {
                best = ft;
            }
        }
        return best;
    }

    @Override
    public Filetype clone() {
        Filetype ft = new Filetype(name, extension, description);
        ft.addNeeds(needs);
        return ft;
    }

    @Override
    public int compareTo(Filetype other) {
        int c = name.compareToIgnoreCase(other.name);
        if (c == 0) {
            c = extension.compareToIgnoreCase(other.extension);
        }
        return c;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Filetype)) {
            return false;
        }
        Filetype f = (Filetype) obj;
        return f.name.equals(name) && f.extension.equals(extension);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + extension.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    private String name;
    private String extension;
    private String description;
    private List<String> needs;
}
