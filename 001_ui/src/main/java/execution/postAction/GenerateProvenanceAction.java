/*
 * Writes provenance records for the output files of a finished node instance. For each output
 * parameter of a file type it fetches the instance's stored output URLs, keeps those ending in
 * .prov, and pairs each with the argument whose file path plus ".prov" equals it. The record joins
 * workflow details from the session with a parent entry for each file input, loaded through
 * getProvenanceFor, and is exported to the .prov path.
 */
package execution.postAction;

import data.URL;
import data.parameter.Parameter;
import data.provenance.Provenance;

import entity.EntityRequest;
import entity.dao.InstanceDAO;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

import translation.ParameterArgument;
import translation.ValueMetadata;

public class GenerateProvenanceAction extends PostAction{
    
    /**Generates provenance files for every output file for this node
     * 
     * @param instance the instance to generate provenance for
     */
    @Override
    protected void execute(int instance){
        //generate .prov
        String fileName = session.getFilename();
        // The workflow name is the part after the last "/" or, failing that, the last "\"; e.g.
        // "C:\wf\a.pipe" gives "a.pipe", and with neither separator index -1 keeps the whole name.
        int index = fileName.lastIndexOf("/");
        if (index == -1){
            index = fileName.lastIndexOf("\\");
        }
        long workflowStartTime = session.getTime_started();
        String workflowFileName = fileName.substring(index+1);

        for (Parameter p : allParameters) {
            if (!p.isInput() && p.getParameterType().startsWith("File")) {
                EntityRequest eReq = execNode.createEntityRequest(instance, 1);
                List<URL> outputFiles = InstanceDAO.getOutputURLs(eReq, p.getID());
                for (URL output : outputFiles){
                    String filePath = output.getPath();
                    if (!filePath.endsWith(".prov")) {
                        continue;
                    }
                    for (ParameterArgument pa: execNode.getParameterArguments(p.getID())){
                        String sourcePath = pa.getURL().getPath();
                        if (filePath.equals(sourcePath + ".prov")){
                            Provenance outputProvenance = new Provenance();
                            outputProvenance.addWorkflowProvenance(pa.getParameterId(), sourcePath, execNode.getName(), workflowFileName, workflowStartTime, session.getPipe_orig_xml());
                            Map<String, List<ValueMetadata>> fileInputs = pa.getFileInputs();
                            if(fileInputs != null){
                                for (String parentName: fileInputs.keySet()){
                                    // Only the first ValueMetadata of each parent input is used.
                                    ValueMetadata valueMetadata = fileInputs.get(parentName).get(0);
                                    String parentSourcePath = valueMetadata.getValue();
                                    Provenance parentProv = getProvenanceFor(parentSourcePath, parentName);
                                    outputProvenance.addParentProvenance(parentProv, parentName, workflowFileName, workflowStartTime);
                                }
                            }
                            outputProvenance.export(filePath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the parent's existing .prov file when it opens; a missing .prov builds a fresh
     * Provenance from the source path with flag true; other errors are printed and give null, as
     * does a null path.
     */
    private Provenance getProvenanceFor(String sourcePath, String name){
        if (sourcePath == null){
            return null;
        }
        Provenance provenance = null;
        try {
            try (FileInputStream fis = new FileInputStream(sourcePath + ".prov")) {
                provenance = new Provenance(sourcePath + ".prov", name, false);
            }
        } catch (FileNotFoundException ex){
            provenance = new Provenance(sourcePath, name, true);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return provenance;
    }

}
