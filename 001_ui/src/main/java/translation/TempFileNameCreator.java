package translation;

/**
 * Makes the names of the temporary files that hold a node's outputs.
 */
public class TempFileNameCreator {

    /**
     * Builds the name of an output file from the parameter ID, with the characters that are not
     * safe in file names replaced by '_', and the file's number padded with zeros to the given
     * width. makeName("Smooth_1.Output", 3, 2, ".nii") gives "Smooth_1.Output_03.nii".
     *
     * @param parameterID ID of the output parameter
     * @param number number of the file, from 1
     * @param width number of digits of the largest number
     * @param ext extension with its leading dot, or ""
     * @return the file name
     */
    public static String makeName(String parameterID, int number, int width, String ext) {
        String safeID = parameterID.replaceAll("[^A-Za-z0-9._-]", "_");
        StringBuilder num = new StringBuilder(Integer.toString(number));
        while (num.length() < width) {
            num.insert(0, '0');
        }
        return safeID + "_" + num + ext;
    }
}
