// Stand-in for the SourceTranslationListener interface of the outside Debabeler translation library.
package edu.ucla.loni.dataflow.source;

import edu.ucla.loni.flow.Module;

import java.net.URI;

/**
 * Receives the progress of a DebabelerEngine: identification of each source, assignment of the
 * sources to groups (one image volume each), and translation of each group to the target format.
 * Source names and target names are format names ("analyze", "dicom", "ge", "minc", "nifti").
 */
public interface SourceTranslationListener {

    void multipleSourceIdentificationBegun();

    void sourceIdentified(String sourceName, URI[] uris);

    void sourceMisidentified(String sourceName, Exception e, URI[] uris);

    void sourceNotIdentified(Exception e, URI[] uris);

    void multipleSourceIdentificationEnded(int successNumber);

    void multipleGroupAssignmentBegun();

    void groupIdAssigned(String groupId, URI[] uris);

    void groupIdNotAssigned(Exception e, URI[] uris);

    void multipleGroupAssignmentEnded(int successNumber);

    void multipleTranslationBegun();

    void translationGroupsFormed(int numberOfGroups);

    void sourceDataLoaded(String sourceName, URI[] uris);

    void sourceDataNotLoaded(Exception e, String sourceName, URI[] uris);

    void targetDataWritten(String targetName, String[] target);

    void targetDataNotWritten(Exception e, String targetName);

    void groupTranslated(String[] sourceNames, String[] targetNames);

    void groupNotTranslated(Exception e, URI[] uris, String[] sourceNames, String[] targetNames);

    void multipleTranslationEnded(int successNumber);

    void flowStarted(Module module);

    void flowFinished(Module module);
}
