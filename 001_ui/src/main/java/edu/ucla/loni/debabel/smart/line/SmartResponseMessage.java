/*
 * Fixed status texts for translation outcomes. SmartConversion matches TOO_MANY_VOLUMES and
 * NO_TRANSLATION_NEEDED by text prefix, so rewording them changes what it prints.
 */
package edu.ucla.loni.debabel.smart.line;

public enum SmartResponseMessage {
    SUCCESS("Successful translation."),
    NO_TRANSLATION_NEEDED("No translation is needed."),
    FAILED("A translation error has occurred."),
    UNRECOGNIZED_INPUT("Unable to recognize the files."),
    DOWN_SAMPLE_IMAGES("Down-sample these image files."),
    TOO_MANY_VOLUMES("Too many files to combine into 1 image volume");
    
    private String _msg;
    
    private SmartResponseMessage(String msg) {
        _msg = msg;
    }
    
    public String getMessage() {
        return _msg;
    }
}
