/*
 * A data module that also collects, from its XML node, one metadata file for each value node that
 * has a metadata attribute and one study group for each named studygroup child of studyGroups.
 * getMetadataForPath finds a value's metadata by path. toString prints the ID, values, ports,
 * workflow variables, metadata paths and groups.
 */
package util.pipescript.script;

import data.file.MetadataFile;

import java.util.ArrayList;
import java.util.List;

import nu.xom.Node;

import util.pipescript.util.StringUtils;
import util.pipescript.util.XOMUtils;

public class StudyModule extends DataModule {


    private List<MetadataFile> metadata = new ArrayList<MetadataFile>();

    private List<StudyGroup> studyGroupList;

    StudyModule(Node module, Variables workflowVariables, Script scripter) {
        super(module, workflowVariables, scripter);

        /* metadata for individual files */
        List<Node> dataNodes = getValues();
        for (Node n : dataNodes) {
            // Value nodes without a metadata attribute are skipped, so this list can be shorter
            // than getValues() and its positions need not line up with it.
            if (XOMUtils.hasAttribute(n, "metadata")) {
                /* strip any url part of the name */
                MetadataFile newMetadata = new MetadataFile(
                        StringUtils.urlFreePath(
                        XOMUtils.getAttributeValue(n, "metadata")));
                metadata.add(newMetadata);
            }
        }

        /* study groups */
        studyGroupList = new ArrayList<StudyGroup>();
        Node studyGroupsNode = null;
        if (XOMUtils.hasChild(module, "studyGroups")) {
            studyGroupsNode = XOMUtils.getFirstChildWithName(module, "studyGroups");
        }
        List<Node> studyGroups = new ArrayList<Node>();
        if (XOMUtils.hasChild(studyGroupsNode, "studygroup")) {
            studyGroups = XOMUtils.getChildrenWithName(studyGroupsNode, "studygroup");
        }

        for (Node n : studyGroups) {
            // Only studygroup elements with a name attribute become StudyGroup objects; the query
            // attribute is read without a presence check.
            if(XOMUtils.hasAttribute(n, "name")) {
                StudyGroup sg = new StudyGroup(XOMUtils.getAttributeValue(n,"name"),
                        XOMUtils.getAttributeValue(n,"query"));
                studyGroupList.add(sg);
            }
        }

    }

    /**
     * Compares each stored metadata path, exactly and case-sensitively, with the given path after
     * StringUtils.stripFileExtension plus ".xml". Returns the first equal entry, or null when none
     * matches.
     */
    public MetadataFile getMetadataForPath(String path) {
        for (MetadataFile m : this.metadata) {
            if (m.getMetadataPath().equals(
                    StringUtils.stripFileExtension(path) + ".xml")) {
                return m;
            }
        }
        return null;
    }

    /**
     * Returns the field's own list, not a copy, so callers share it with this module; the same
     * holds for getMetadataList.
     */
    public List<StudyGroup> getStudyGroups() {
        return studyGroupList;
    }

    public List<MetadataFile> getMetadataList() {
        return metadata;
    }

    public String toString() {
        StringBuilder output = new StringBuilder("\n\n");
        output.append("Printing StudyModule\n");
        output.append("'studyModule.id'\n");
        output.append(getModuleID()).append("\n");
        output.append("'studyModule.values'\n");
        output.append(StringUtils.printNodeList(getValues()));
        output.append("'studyModule.input_ports'\n");


        List<Port> portList = getInputPorts();
        for (Port i : portList) {
            output.append(i.toString());
        }

        output.append("'studyModule.workflow_variables'\n");
        output.append(getWorkflowVariables().toString());

        output.append("'studyModule.output_ports'\n");
        portList = getOutputPorts();
        for (Port i : portList) {
            output.append(i.toString());
        }

        output.append("\n");

        output.append("'studyModule.metadata'\n");

        List<MetadataFile> mdata = getMetadataList();
        for (MetadataFile m : mdata) {
            output.append(m.getMetadataPath());
            output.append("\n");
        }

        output.append("\n");

        output.append("'studyModule.study_groups and studyModule.study_queries'\n");

        List<StudyGroup> studyGroups = getStudyGroups();
        for (StudyGroup s : studyGroups) {
            output.append(s.getStudyGroupName());
            output.append(" : ");
            output.append(s.getStudyGroupQuery());
            output.append("\n");
        }

        return output.toString();
    }

    public boolean isStudyModule(){
        return true;
    }
}
