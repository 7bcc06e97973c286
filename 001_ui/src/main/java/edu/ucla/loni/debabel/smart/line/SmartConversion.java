/*
 * Command-line entry that checks that the input path is readable and resolves the output suffix to
 * a FileFormat. It then maps the software name to a Software value, runs a SmartLineTranslator
 * over the input, and prints the outcome to standard output. Failures print a line starting with
 * "ERROR:". On success each output file path is printed on its own line. Any exception, including
 * too few arguments, is caught and its stack trace is printed.
 */
package edu.ucla.loni.debabel.smart.line;

import java.io.File;

public class SmartConversion {

    /**
     * Arguments: input path, software name, output file suffix, output directory.
     */
    public static void main(String[] args) {
        
        try {
            File input = new File (args[0]);
            // Directories are accepted here; the translator expands them recursively.
            if(!input.exists() || !input.canRead()) {
                System.out.println("ERROR:  Input does not exist or is invalid: "+args[0]);
                return;
            }
            
            // args[2] is a suffix without a dot, such as "nii" or "nii.gz".
            FileFormat format = FileFormat.getOutputFileFormat(args[2]);
            if (format == null) {
                System.out.println("ERROR:  Output file format "+args[2]+" is not supported.");
                return;
            }
            
            File outputDir = new File(args[3]);
            
            String softwareName = args[1];
            // Never rejected: an unmatched name becomes Software.GENERAL.
            Software software = getSoftware(softwareName);
            
            doSmartConversion(input, software, format, outputDir);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private static void doSmartConversion(File input, Software software, FileFormat outputFormat, File output) {
        
        // constructor
        File[] inputs = { input };
        // The single input is wrapped in an array; if it is a directory, every file beneath it
        // becomes a source.
        SmartLineTranslator translator = new SmartLineTranslator(inputs, output);
        
        // start translation
        SmartResponse response = translator.translate(software, outputFormat);
        // Null means no listener callback recorded a response.
        if (response == null) {
            System.out.println("ERROR: No translation response was produced.");
            return;
        }
        // Error responses print their message followed by the affected files, each prefixed with
        // "--".
        if (response instanceof SmartResponseError) {
            System.out.println("ERROR: "+response);
            return;
        }
        
        // process response
        String responseMessage = response.getMessage().getMessage();
        // Matches the TOO_MANY_VOLUMES text by prefix.
        if (responseMessage.startsWith("Too many files to combine into 1 image volume")){
            System.out.println("ERROR: "+"Too many files to combine into 1 image volume");
            return;
        } 
        // Misidentified inputs are not converted, so their paths are not printed as output files.
        if (response.getMessage() == SmartResponseMessage.UNRECOGNIZED_INPUT
                || response.getMessage() == SmartResponseMessage.DOWN_SAMPLE_IMAGES) {
            System.out.println("ERROR: "+responseMessage);
            return;
        }
        if (responseMessage.startsWith("No translation is needed")) {
            // Printed without a newline, so the first path shares its line, e.g.
            // "NOTRANS/data/a.nii".
            System.out.print("NOTRANS");
        }
        // For SUCCESS these are the written target files; for NO_TRANSLATION_NEEDED they are the
        // input files.
        for (File f : response.getFiles())
            System.out.println(f.getPath());
    }
    
    /**
     * Lowercases the name and takes the first substring match, so order matters. "FSL 4.0" hits
     * the "fsl 4.0" test before the bare "fsl" test, while "fsl5" falls to FSL_4_1.
     */
    public static Software getSoftware(String softwareName) {
        
        Software software = null;
        
        if (softwareName.toLowerCase().contains("air")) {
            software = Software.AIR;
        } else if (softwareName.toLowerCase().contains("brainsuite") || softwareName.toLowerCase().contains("brain suite")) {
            software = Software.BRAINSUITE;
        } else if (softwareName.toLowerCase().contains("freesurfer") || softwareName.toLowerCase().contains("free surfer")) {
            software = Software.FREESURFER;
        } else if (softwareName.toLowerCase().contains("fsl 3.3") || softwareName.toLowerCase().contains("fsl3.3")) {
            software = Software.FSL_3_3;
        } else if (softwareName.toLowerCase().contains("fsl 4.0") || softwareName.toLowerCase().contains("fsl4.0")) {
            software = Software.FSL_4_0;
        } else if (softwareName.toLowerCase().contains("fsl") || softwareName.toLowerCase().contains("fsl 4.1") || softwareName.toLowerCase().contains("fsl4.1")) {
            software = Software.FSL_4_1;
        } else if (softwareName.toLowerCase().contains("mni")) {
            software = Software.MNI;
        } else {
            software = Software.GENERAL;
        }
        
        return software;
    }
}
