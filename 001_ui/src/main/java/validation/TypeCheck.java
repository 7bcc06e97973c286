package validation;

import data.Filetype;

/**
 * Checks whether file types can be connected to each other.
 */
public class TypeCheck {

    /**
     * Two file types are compatible when either is the generic File type, which stands for any
     * file, or when they have the same name or the same extension (case ignored).
     */
    public static boolean isCompatibleTypes(Filetype type1, Filetype type2) {
        if (type1 == null || type2 == null) {
            return false;
        }
        String fileName = Filetype.FILE.getName();
        if (type1.getName().equals(fileName) || type2.getName().equals(fileName)) {
            return true;
        }
        if (type1.getName().equalsIgnoreCase(type2.getName())) {
            return true;
        }
        String ext1 = type1.getExtension();
        String ext2 = type2.getExtension();
        return ext1 != null && ext1.length() > 0 && ext1.equalsIgnoreCase(ext2);
    }
}
