/*
 * Lists the target software, each paired with a preferred output FileFormat; GENERAL and
 * FREESURFER carry null, meaning no preference.
 */
package edu.ucla.loni.debabel.smart.line;

public enum Software {
    GENERAL(null),
    AIR(FileFormat.ANALYZE),
    BRAINSUITE(FileFormat.ANALYZE),
    FREESURFER(null),
    FSL_3_3(FileFormat.ANALYZE), 
    FSL_4_0(FileFormat.ANALYZE), 
    FSL_4_1(FileFormat.ANALYZE),
    MNI(FileFormat.MINC);
    
    private FileFormat _format;
    
    // takes in main output file format
    private Software (FileFormat format) {
        _format = format;
    }
    
    /**
     * May return null, for GENERAL and FREESURFER.
     */
    public FileFormat getPreferredFileFormat() {
        return _format;
    }
}
