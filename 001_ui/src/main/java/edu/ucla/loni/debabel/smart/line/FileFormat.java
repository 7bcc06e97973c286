/*
 * Maps file suffixes to a small set of image formats, and maps a format to the matching Filetype
 * records held by the Datastore. The input lookup also accepts "dcm" and "ge", but the output
 * lookup does not, so DICOM and GE can only be sources. getFiletype reads the full filetype list
 * on each call and filters it per format. Each format carries a lowercase name that
 * SmartLineTranslator passes to the engine as the target and compares with identified source
 * names.
 */
package edu.ucla.loni.debabel.smart.line;

import data.Datastore;
import data.Filetype;

import java.util.LinkedList;
import java.util.List;

public enum FileFormat {    
    ANALYZE("analyze"),
    DICOM("dicom"),
    GE("ge"),
    MINC("minc"),
    NIFTI("nifti");
    
    /**
     * Lowercase format name, e.g. "nifti"; it must equal the engine's source name for "no
     * translation needed" to be detected.
     */
    private String _name;
    
    private FileFormat(String name) {
        _name = name;
    }
    
    public String getName() {
        return _name;
    }
    
    /**
     * The suffix is given without a leading dot and matched case-insensitively, e.g. "NII.GZ"
     * gives NIFTI; an unknown or null suffix falls through to null.
     */
    public static FileFormat getInputFileFormat(String fileSuffix) {
        if ("hdr".equalsIgnoreCase(fileSuffix))
            return ANALYZE;
        else if ("img".equalsIgnoreCase(fileSuffix))
            return ANALYZE;
        else if ("dcm".equalsIgnoreCase(fileSuffix))
            return DICOM;
        else if ("ge".equalsIgnoreCase(fileSuffix))
            return GE;    
        else if ("nii".equalsIgnoreCase(fileSuffix))
            return NIFTI;
        else if ("nii.gz".equalsIgnoreCase(fileSuffix))
            return NIFTI;
        else if ("mnc".equalsIgnoreCase(fileSuffix))
            return MINC;       
        
        return null;
    }
    
    /**
     * Same table without "dcm" and "ge", so getOutputFileFormat("dcm") returns null and
     * SmartConversion reports the format as unsupported.
     */
    public static FileFormat getOutputFileFormat(String fileSuffix) {
        if ("hdr".equalsIgnoreCase(fileSuffix))
            return ANALYZE;
        else if ("img".equalsIgnoreCase(fileSuffix))
            return ANALYZE;
        else if ("nii".equalsIgnoreCase(fileSuffix))
            return NIFTI;
        else if ("nii.gz".equalsIgnoreCase(fileSuffix))
            return NIFTI;
        else if ("mnc".equalsIgnoreCase(fileSuffix))
            return MINC;
        
        return null;
    }
    
    public static List<Filetype> getFiletype(FileFormat ff) {
        List<Filetype> allFiletypes = Datastore.getAllFiletypes();
        List<Filetype> matchedFiletypes = new LinkedList<Filetype>();
        
        // A null format yields an empty list rather than null.
        if (ff == null)
            return matchedFiletypes;
        
        if (ff.equals(FileFormat.ANALYZE)) {
            
            // Keeps the first filetype whose extension is a suffix of ".img" and whose needs
            // string is a suffix of ".hdr", e.g. extension "img" with needs "hdr". Blank values
            // are skipped because "" would match any name through endsWith.
            final String filename = ".img";
            final String needs = ".hdr";
            
            for (Filetype ft : allFiletypes) {
                String ext = ft.getExtension().trim();
                if (ext.length() == 0)
                    continue;
                
                String needext = ft.getNeedsString().trim();
                if (needext.length() == 0)
                    continue;
                
                if (filename.endsWith(ext) && needs.endsWith(needext)) {
                    matchedFiletypes.add(ft);
                    // Only the first match is kept, so the ANALYZE result has at most one entry.
                    break;
                }
            }
            
        } else if (ff.equals(FileFormat.DICOM)) {
            
            // The result of matchFiletype is added as returned.
            Filetype ft = Filetype.matchFiletype(".dcm", allFiletypes);
            matchedFiletypes.add(ft);
        
        } else if (ff.equals(FileFormat.GE)) {
            
            Filetype ft = Filetype.matchFiletype(".ge", allFiletypes);
            matchedFiletypes.add(ft);
            
        } else if (ff.equals(FileFormat.MINC)) {
            
            Filetype ft = Filetype.matchFiletype(".mnc", allFiletypes);
            matchedFiletypes.add(ft);
            
        } else if (ff.equals(FileFormat.NIFTI)) {
            
            // NIFTI adds one entry for ".nii" and one for ".nii.gz", so its list has two elements.
            Filetype ft = Filetype.matchFiletype(".nii", allFiletypes);
            matchedFiletypes.add(ft);
            
            ft = Filetype.matchFiletype(".nii.gz", allFiletypes);
            matchedFiletypes.add(ft);
            
        }
        
        return matchedFiletypes;
    }
    
}
