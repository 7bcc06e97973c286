/*
 * Runs after a node instance finishes and pulls values for output parameters out of the captured
 * stdout and stderr files under the node's streams directory. execute picks output
 * ConcreteParameters of type Number or String that carry a StringExtract, builds the stream base
 * path streams/<node>_<instance> under the node's base path, and asks getStringExtractValue for
 * matches. Matches are written onto the instance's ParameterArguments through setStringValue and
 * then stored with NodeDAO. getStringExtractValue is static, so GenerateMetadataAction reuses the
 * same extraction against its own stream base path.
 */
package execution.postAction;

import data.StringExtract;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import entity.dao.NodeDAO;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import translation.ParameterArgument;

import util.plhelper.PLHelper;

public class ExtractDataAction extends PostAction{

    /**Searches for data on the out and err stream using the settings defined by the parameter.
     * The found values are placed on the corresponding ParameterArguments, so that they may be output.
     * @param instance The instance to search
     */
    @Override
    protected void execute(int instance) {
        
        String basePath = execNode.getBasePath();
        // The separator is appended only when missing, so "/runs/a" and "/runs/a/" both lead to
        // "/runs/a/streams/<node>_<instance>".
        if (!basePath.endsWith(File.separator)){
            basePath += File.separator;
        }
        for (Parameter p: allParameters){
            if (!p.isInput() && p instanceof ConcreteParameter && ((ConcreteParameter) p).getStringExtract() != null && (p.getParameterType().equals("Number") || p.getParameterType().equals("String"))){
                StringExtract se = ((ConcreteParameter) p).getStringExtract();
                List<ParameterArgument> list = execNode.getParameterArguments(p.getID());
                String streamBase = basePath;
                streamBase += "streams" + File.separator + execNode.getName() + "_" + instance;
                try{
                    List<String> results = getStringExtractValue(se, streamBase);
                    List<String> values = new LinkedList<String>();
                    if(results != null && !results.isEmpty()){
                        // Arguments are laid out per instance, so with cardinality 1 instance n
                        // uses list index n-1.
                        if (p.getCardinality() == 1){
                            ParameterArgument pa = list.get(instance-1);
                            setStringValue(pa, p, results.get(0));
                            values.add(results.get(0));
                        } else {
                            int j = 0;
                            // With cardinality c, instance n owns indices (n-1)*c up to n*c-1;
                            // e.g. instance 2 with c=3 covers indices 3, 4, 5 and takes results 0,
                            // 1, 2. Arguments beyond the number of results keep their earlier
                            // value.
                            for (int i = (instance-1) * p.getCardinality(); i < instance*p.getCardinality(); i++){
                                ParameterArgument pa = list.get(i);
                                if (j < results.size()){
                                    setStringValue(pa, p, results.get(j));
                                    // values gets each result handed to setStringValue, whether or
                                    // not that call stored it on the argument.
                                    values.add(results.get(j));
                                }
                                j++;
                            }
                        }
                    }

                    // Nothing is persisted when no result matched.
                    if(!values.isEmpty()){
                        NodeDAO.setOutputStrings(execNode, p.getID(), instance, values);
                    }
                } catch (Exception e){
                    System.err.println("Could not extract or store output for parameter " + p.getID() + " of " + execNode.getName() + " instance " + instance);
                    e.printStackTrace();
                }
            }
        }

        
    }

    private void setStringValue(ParameterArgument pa, Parameter p, String value){
        // Number parameters accept only text Double.parseDouble can read, e.g. "3.5e2"; anything
        // else, such as "n/a", leaves the argument untouched.
        if(p.getParameterType().equals("Number")){
            try{
                Double.parseDouble(value);
                pa.setString(value);
            }catch (Exception e){}
        } else {
            pa.setString(value);
        }
    }

    /**Uses the PLHelper to extract data from stdout and stderr using the given StringExtract
     *
     * @param se The list of rules for extracting data
     * @param streamBase The base path of the output stream
     * @return List of data extracted using the StringExtract
     * @throws Exception
     */
    public static List<String> getStringExtractValue(StringExtract se, String streamBase) throws Exception{
        List<String> values = new LinkedList<String>();
                
        File outfile = new File(streamBase + ".out");
        File errfile = new File(streamBase + ".error");

        // With source BOTH, stdout matches come before stderr matches in the list; exceptions from
        // this branch reach execute's catch.
        if(se.getRule().equals(StringExtract.Rule.STRING_MATCH)){
            if(se.getSource().equals(StringExtract.Source.BOTH) || se.getSource().equals(StringExtract.Source.STDOUT))
                values.addAll(PLHelper.extractDataString(outfile, se.getSkipLines(), se.isSkipLinesCountEmpty(), se.getStartString(), se.getEndString(), se.isCaseSensitive()));
            if(se.getSource().equals(StringExtract.Source.BOTH) || se.getSource().equals(StringExtract.Source.STDERR))
                values.addAll(PLHelper.extractDataString(errfile, se.getSkipLines(), se.isSkipLinesCountEmpty(), se.getStartString(), se.getEndString(), se.isCaseSensitive()));
        } else {
            // For the location rule each read swallows its own exception, so a missing or short
            // stream gives an empty list rather than an error.
            try{
                if(se.getSource().equals(StringExtract.Source.BOTH) || se.getSource().equals(StringExtract.Source.STDOUT))
                    values.addAll(PLHelper.extractDataLocation(outfile, getRelativeRow(se), se.getColumn(), se.getDelimiter()));
            }catch (Exception e){}
            try{
                // stderr is read only when stdout produced nothing, so with BOTH a stdout hit
                // wins.
                if(values.isEmpty() && (se.getSource().equals(StringExtract.Source.BOTH) || se.getSource().equals(StringExtract.Source.STDERR)))
                    values.addAll(PLHelper.extractDataLocation(errfile, getRelativeRow(se), se.getColumn(), se.getDelimiter()));
            }catch (Exception e){}  
        }
        return values;
    }

    /**
     * Moves the configured row back by the skip-line count and clamps it at 1: row 10 with 3
     * skipped lines gives 7, row 2 with 5 skipped gives 1. With no skipped lines the row is
     * returned as configured.
     */
    private static int getRelativeRow(StringExtract se){
        int row = se.getRow();
        if (se.getSkipLines() > 0){
            row -= se.getSkipLines();
            if (row <= 1)
                row = 1;
        }
        return row;
    }
}
