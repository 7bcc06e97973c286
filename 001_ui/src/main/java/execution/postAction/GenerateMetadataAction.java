/*
 * Produces the XML metadata file for an output parameter of a finished node instance and then
 * applies the node's metadata actions to it. execute finds the first output metadata parameter
 * whose destination ends in .xml, collects the distinct metadata files of its file inputs through
 * getSourcePaths, and copies or merges them into the destination. executeMetadataActions then
 * opens the destination as a MetadataFile and runs each MetadataAction in order, appending,
 * modifying or removing elements, with getInterpretedValue and getParameterValue supplying names
 * and values. Each step is written to a .meta log beside the node's stream files.
 */
package execution.postAction;

import data.MetadataAction;
import data.StringExtract;
import data.URL;
import data.file.MetadataFile;
import data.parameter.Parameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import translation.ParameterArgument;
import translation.ValueMetadata;
import translation.clObject.CLObject;
import translation.clObject.CLProcess;

import util.NativeCalls;

public class GenerateMetadataAction extends PostAction {

    /**
     * Size limit in bytes for merging; once the destination reaches it, no more source files are
     * merged in.
     */
    public static final long MAX_FILE_SIZE = 10000000; // 10 MB
    
    private static final Logger logger = Logger.getLogger(GenerateMetadataAction.class.getName());

    @Override
    protected void execute(int instance) {

        for (Parameter p : allParameters) {
            if (p.isMetadata() && !p.isInput()) {
                // Index instance-1 selects this instance's argument; PostAction only calls this
                // with instances of 1 or more.
                ParameterArgument pa = execNode.getParameterArguments(p.getID()).get(instance-1);
                String destPath = pa.getURL().getPath();
                // A non-XML destination is skipped without running actions, and the loop keeps
                // looking for another metadata parameter.
                if (!destPath.endsWith(".xml")){
                    continue;
                }
                List<String> sourcePaths = getSourcePaths(pa);
                // A single source is copied unchanged; with no source nothing is written and
                // executeMetadataActions logs the missing input.
                if (sourcePaths.size() == 1) {
                    try {
                        NativeCalls.copyFile(new File(sourcePaths.get(0)), new File(destPath));
                    } catch (IOException e) {
                        logger.log(Level.WARNING,"MetadataGenerator err: " + e.toString());
                    }
                } else if (sourcePaths.size() > 1) {
                    try {
                        File destFile = new File(destPath);
                        // The first source seeds the destination; every later source is merged
                        // into its root element.
                        NativeCalls.copyFile(new File(sourcePaths.get(0)), destFile);
                        // If the first copy alone reaches the limit, no other source is merged and
                        // the destination holds only the first file.
                        if (destFile.length() < MAX_FILE_SIZE) {
                            SAXBuilder parser = new SAXBuilder();
                            // do not resolve external entities or DTDs of the merged files
                            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                            XMLOutputter xmlo = new XMLOutputter(Format.getPrettyFormat().setIndent("  "));
                            // Each pass re-parses the destination written by the previous pass,
                            // appends the cloned root content of the next source and rewrites the
                            // file, so with sources A, B, C the root ends up holding A's content,
                            // then B's, then C's.
                            for (int i = 1; i < sourcePaths.size(); i++) {
                                String source = sourcePaths.get(i);
                                Document srcDoc = parser.build(new File(source));
                                Document destDoc = parser.build(destFile);
                                List clonechildren = srcDoc.getRootElement().cloneContent();
                                if (clonechildren != null && clonechildren.size() > 0) {
                                    destDoc.getRootElement().addContent(clonechildren);
                                }
                                FileOutputStream fs = new FileOutputStream(destFile);
                                xmlo.output(destDoc, fs);
                                fs.close();
                                // The check runs after writing, so the last merged file can push
                                // the destination past the limit.
                                if (destFile.length() >= MAX_FILE_SIZE) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.WARNING,"MetadataGenerator err: " + e.toString());
                    }
                }
                // The break means only the first qualifying metadata parameter is handled for an
                // instance.
                executeMetadataActions(instance, allParameters, sourcePaths,destPath);
                break;
                
            }
        }
        
    }

    /**
     * Runs the node's metadata actions against destPath and records a readable log of them. When
     * the node has no actions nothing happens, not even a log. With no source paths the log holds
     * only an error. Otherwise each action adds a numbered section, and an exception from any
     * action ends the whole sequence and is appended to the log.
     */
    private void executeMetadataActions(int instance, List<Parameter> allParameters, List<String> sourcePaths, String destPath) {
        List<MetadataAction> metadataActions = execNode.getMetadataActions();
        if (metadataActions != null && !metadataActions.isEmpty()) {
            StringBuilder outputs = new StringBuilder();
            if (sourcePaths.isEmpty()) {
                outputs.append("Error: no input metadata file found for this instance.\n");
                outputs.append(" Metadata action failed.\n");
            } else {
                try {
                    // The actions work on the destination, which already holds the first source
                    // file or the merge of all of them.
                    MetadataFile mf = new MetadataFile(destPath);

                    for (int i = 0; i < metadataActions.size(); i++) {
                        MetadataAction ma = metadataActions.get(i);
                        // e.g. the third action opens with "-----[Action 3]-----".
                        outputs.append("\n-----[Action ").append(i+1).append("]-----\nLog: ");
                        String xpath = ma.getXPath();
                        if (ma.getAction().equals(MetadataAction.Action.APPEND)){
                            // Auto append reads a delimited table from a file and turns every cell
                            // into an element.
                            if (ma.isAuto()){
                                String tableSource = ma.getTableSource();
                                // The streams directory is taken from the metadata file's
                                // directory, not from the node's base path.
                                String streamBase = new File(mf.getPath()).getParent();
                                if(!streamBase.endsWith(File.separator)){
                                    streamBase += File.separator;
                                }
                                streamBase += "streams" + File.separator + execNode.getName() + "_" + instance;
                                File tableFile = new File(streamBase + ".out");
                                // The table defaults to the .out stream; "error stream" picks
                                // .error, and any other value except "output stream" is matched
                                // against parameter names, where the last match wins and no match
                                // keeps .out.
                                if (tableSource.equals("error stream")){
                                    tableFile = new File(streamBase + ".error");
                                } else if (!tableSource.equals("output stream")){
                                    for (Parameter param: allParameters){
                                        if (param.getName().equals(tableSource)){
                                            URL paramURL = execNode.getParameterArguments(param.getID()).get(instance-1).getURL();
                                            tableFile = new File(paramURL.getPathWithFile());
                                        }
                                    }
                                }

                                String delimiter = ma.getDelimiter();
                                ArrayList<ArrayList<String>> table = new ArrayList<ArrayList<String>>();

                                if(tableFile.exists()){
                                    BufferedReader tableReader = new BufferedReader(new FileReader(tableFile));
                                    try {
                                    String line = tableReader.readLine();
                                    while(line != null){
                                        StringTokenizer lineTokenizer;
                                        // An empty delimiter makes StringTokenizer split on
                                        // whitespace; otherwise each character of delimiter is a
                                        // separator, and runs of separators produce no empty
                                        // tokens.
                                        if(delimiter.equals(""))
                                            lineTokenizer = new StringTokenizer(line);
                                        else
                                            lineTokenizer = new StringTokenizer(line,delimiter);
                                        String token = "";
                                        ArrayList<String> row = new ArrayList<String>();
                                        while(lineTokenizer.hasMoreTokens()){
                                            token = lineTokenizer.nextToken();
                                            row.add(token);
                                        }
                                        // Blank lines are kept as empty rows.
                                        table.add(row);

                                        line = tableReader.readLine();
                                    }
                                    } finally {
                                        tableReader.close();
                                    }
                                } 

                                boolean columnHeaders = ma.isColumnHeaders();
                                boolean rowHeaders = ma.isRowHeaders();
                                int startColumn = 0;
                                int startRow = 0;
                                // With column headers the first row holds names and data starts at
                                // row 1; with row headers the first column holds names and data
                                // starts at column 1.
                                if(columnHeaders)
                                    startRow++;
                                if(rowHeaders)
                                    startColumn++;

                                String name, value;
                                
                                ArrayList<String> columnHeaderList = new ArrayList<String>();
                                ArrayList<String> rowHeaderList = new ArrayList<String>();
                                // A missing table file leaves table empty, so this get throws and
                                // the outer catch logs the failure and ends the remaining actions.
                                // Each row is read up to the first row's width; a shorter row
                                // makes a later get throw the same way.
                                ArrayList<String> firstRow = table.get(0);

                                int columnCount =  firstRow.size();
                                int rowCount = table.size();

                                // Names are built for every column, the row-header column
                                // included, so colNum indexes both lists alike. A header starting
                                // with a digit gets a "_" prefix because XML element names cannot
                                // begin with a digit, e.g. "2020" becomes "_2020"; without headers
                                // names are "col_0", "col_1" and so on.
                                for (int colNum = 0; colNum < columnCount; colNum++){
                                    if (columnHeaders){
                                        name = firstRow.get(colNum);
                                        if(Character.isDigit(name.charAt(0)))
                                            name = "_" + name;
                                        columnHeaderList.add(name);
                                    }
                                    else{
                                        columnHeaderList.add("col_" + colNum);
                                    }
                                }

                                // Only data rows get names, so rowHeaderList is indexed by
                                // rowNum-startRow; generated names keep the table row number, e.g.
                                // with column headers the first data row is "row_1".
                                for (int rowNum = startRow; rowNum < rowCount; rowNum++){
                                    if(rowHeaders){
                                        name = table.get(rowNum).get(0);
                                        if(Character.isDigit(name.charAt(0)))
                                            name = "_" + name;
                                        rowHeaderList.add(name);
                                    }
                                    else{
                                        rowHeaderList.add("row_" + rowNum);
                                    }
                                }

                                MetadataAction.Hierarchy hierarchy = ma.getHierarchy();

                                // COLUMNS_AS_PARENTS adds one empty element per column under
                                // xpath, each holding one child per row; e.g. column "temp" with
                                // rows "a" and "b" gives xpath/temp/a and xpath/temp/b.
                                if(hierarchy == MetadataAction.Hierarchy.COLUMNS_AS_PARENTS){
                                    for (int colNum = startColumn; colNum < columnCount; colNum++){
                                        String columnHeader = columnHeaderList.get(colNum);

                                        name = columnHeader;
                                        value = "";
                                        mf.addElement(xpath, name, value, null);
                                        outputs.append("Appended element at ").append(xpath).append("; Name=").append(name).append("; Value=").append(value).append("\n");

                                        for (int rowNum = startRow; rowNum < rowCount; rowNum++){
                                            name = rowHeaderList.get(rowNum-startRow);
                                            value = table.get(rowNum).get(colNum);
                                            String actualXpath = xpath + "/" + columnHeader;
                                            mf.addElement(actualXpath, name, value, null);
                                            outputs.append("Appended element at ").append(actualXpath).append("; Name=").append(name).append("; Value=").append(value).append("\n");

                                        }
                                    }
                                }
                                else if (hierarchy == MetadataAction.Hierarchy.ROWS_AS_PARENTS){
                                    // ROWS_AS_PARENTS mirrors the column case, with one parent per
                                    // row and one child per column.
                                    for (int rowNum = startRow; rowNum < rowCount; rowNum++){
                                        String rowHeader = rowHeaderList.get(rowNum-startRow);

                                        name = rowHeader;
                                        value = "";
                                        mf.addElement(xpath, name, value, null);
                                        outputs.append("Appended element at ").append(xpath).append("; Name=").append(name).append("; Value=").append(value).append("\n");

                                        for (int colNum = startColumn; colNum < columnCount; colNum++){
                                            name = columnHeaderList.get(colNum);
                                            value = table.get(rowNum).get(colNum);
                                            String actualXpath = xpath + "/" + rowHeader;
                                            mf.addElement(actualXpath, name, value, null);
                                            outputs.append("Appended element at ").append(actualXpath).append("; Name=").append(name).append("; Value=").append(value).append("\n");
                                        }
                                    }
                                } else{
                                    // Otherwise every cell becomes a sibling directly under xpath
                                    // named column_row, e.g. "temp" and "row_1" give "temp_row_1";
                                    // when the row name already starts with "_", such as "_3", the
                                    // separator is dropped to give "temp_3".
                                    for (int rowNum = startRow; rowNum < rowCount; rowNum++){
                                        for (int colNum = startColumn; colNum < columnCount; colNum++){
                                            String separator = "_";
                                            if(rowHeaderList.get(rowNum-startRow).charAt(0) == '_')
                                                separator = "";                                            
                                            name = columnHeaderList.get(colNum) + separator + rowHeaderList.get(rowNum-startRow);
                                            value = table.get(rowNum).get(colNum);
                                            mf.addElement(xpath, name, value, null);
                                            outputs.append("Appended element at ").append(xpath).append("; Name=").append(name).append("; Value=").append(value).append("\n");
                                        }
                                    }

                                }



                            } else {
                                // Manual append resolves names and values separately and pairs
                                // them by position.
                                List<String> nameList = getInterpretedValue(mf, ma, instance, true);
                                List<String> valueList = getInterpretedValue(mf, ma, instance, false);
                                int valuesize = valueList.size();
                                int namesize = nameList.size();
                                // With fewer values than names, empty strings pad the values so
                                // every name still gets an element.
                                if (valuesize < namesize) {
                                    for (int diff = namesize - valuesize; diff > 0; diff--) {
                                        valueList.add("");
                                    }
                                } else if (valuesize > namesize) {
                                    if (namesize == 0) {
                                        outputs.append("Error: no name found.\n");
                                        // continue moves on to the next action; its header is
                                        // already in the log.
                                        continue;
                                    }
                                    int diff = valuesize - namesize;
                                    String base = nameList.get(namesize - 1);
                                    for (int j = 0; j < diff; j++) {
                                        nameList.add(base + "-" + j);
                                    }
                                }

                                for (int j = 0; j < valueList.size(); j++) {
                                    String name = nameList.get(j);
                                    String value = valueList.get(j);
                                    mf.addElement(xpath, name, value, null);
                                    outputs.append("Appended element at ").append(xpath).append("; Name=").append(name).append("; Value=").append(value).append("\n");
                                }
                            }
                        } else if (ma.getAction().equals(MetadataAction.Action.MODIFY)) {
                            // MODIFY uses only the first resolved value.
                            List<String> valueList = getInterpretedValue(mf, ma, instance, false);
                            if (valueList != null && !valueList.isEmpty()) {
                                String value = valueList.get(0);
                                mf.updateElement(xpath, value, null);
                                outputs.append("Updated element at ").append(xpath).append("; New Value=").append(value).append("\n");
                            } else {
                                outputs.append("Error: no value found.");
                            }
                        } else {
                            // Any action other than APPEND or MODIFY removes the element at xpath.
                            mf.removeElement(xpath, null);
                            outputs.append("Removed element at ").append(xpath).append("\n");
                        }
                    }
                } catch (Exception e) {
                    outputs.append(" Error: ").append(e.toString()).append("\n");
                    outputs.append(" Metadata action failed.\n");
                }
            }
            // The log goes to <destination directory>/streams/<node>_<instance>.meta; a failed
            // write is ignored.
            String metalog = new File(destPath).getParent();
            
            if(!metalog.endsWith(File.separator)){
                metalog += File.separator;
            }
            metalog += "streams" + File.separator + execNode.getName() + "_" + instance + ".meta";
            try {
                NativeCalls.writeToFile(outputs.toString(), new File(metalog));
            } catch (Exception e) {
            }

        }
    }

    /**
     * Collects the metadata file paths attached to the argument's file inputs, skipping empty
     * paths and any file that NativeCalls.sameFile matches against a path already kept, so
     * identical metadata from several inputs enters the merge once. An IOException while comparing
     * ends the comparison for that entry, and its path is kept.
     */
    private List<String> getSourcePaths(ParameterArgument pa) {
        List<String> sourcePaths = new LinkedList<String>();
        for (List<ValueMetadata> metadatalist : pa.getFileInputs().values()) {
            for (ValueMetadata vm : metadatalist) {
                if (vm.getMetadata() != null && vm.getMetadata().length() > 0) {
                    boolean hasSameFile = false;
                    try {
                        for (String path : sourcePaths) {
                            InputStream is1 = new FileInputStream(new File(vm.getMetadata()));
                            InputStream is2 = new FileInputStream(new File(path));
                            if (NativeCalls.sameFile(is1, is2)) {
                                hasSameFile = true;
                                is1.close();
                                is2.close();
                                break;
                            }
                            is1.close();
                            is2.close();
                        }
                    } catch (IOException e) {
                    }
                    if (hasSameFile) {
                        continue;
                    } else {
                        sourcePaths.add(vm.getMetadata());
                    }
                }
            }
        }
        return sourcePaths;
    }

    /**
     * Resolves the name list when isName is true, otherwise the value list, from the action's
     * option: "Specified" gives the configured text, "From metadata" reads from the destination
     * MetadataFile using the configured text, "From input parameter" gives that input's argument
     * values, and "Extract out/err stream" runs the StringExtract on this instance's streams. An
     * unrecognized option gives an empty list.
     */
    private List<String> getInterpretedValue(MetadataFile mf, MetadataAction ma, int instance, boolean isName) throws Exception {
        List<String> values = new LinkedList<String>();
        if (isName) {
            if (ma.getNameOption().equals("Specified")) {
                values.add(ma.getNameValue());
            } else if (ma.getNameOption().equals("From metadata")) {
                values.add(mf.getElementVaule(ma.getNameValue()));
            } else if (ma.getNameOption().equals("From input parameter")) {
                values.addAll(getParameterValue(ma.getNameValue(), instance));
            } else if (ma.getNameOption().equals("Extract out/err stream")) {
                StringExtract se = ma.getNameStringExtract();
                // Streams resolve against the metadata file's directory, as in auto append.
                String streamBase = new File(mf.getPath()).getParent();
                if (!streamBase.endsWith(File.separator)) {
                    streamBase += File.separator;
                }
                streamBase += "streams" + File.separator + execNode.getName() + "_" + instance;
                values.addAll(ExtractDataAction.getStringExtractValue(se, streamBase));
            }
        } else {
            if (ma.getValueOption().equals("Specified")) {
                values.add(ma.getValueValue());
            } else if (ma.getValueOption().equals("From metadata")) {
                values.add(mf.getElementVaule(ma.getValueValue()));
            } else if (ma.getValueOption().equals("From input parameter")) {
                values.addAll(getParameterValue(ma.getValueValue(), instance));
            } else if (ma.getValueOption().equals("Extract out/err stream")) {
                StringExtract se = ma.getValueStringExtract();
                String streamBase = new File(mf.getPath()).getParent();
                if (!streamBase.endsWith(File.separator)) {
                    streamBase += File.separator;
                }
                streamBase += "streams" + File.separator + execNode.getName() + "_" + instance;
                values.addAll(ExtractDataAction.getStringExtractValue(se, streamBase));
            }
        }

        return values;
    }

    /**
     * Finds the input parameter with the given name among this instance's command parts, ignoring
     * Conditional and Flow Control types, and returns each of its arguments' string, or the URL
     * path when the string is null. Throws when no such parameter exists, which
     * executeMetadataActions' catch turns into a logged failure.
     */
    private List<String> getParameterValue(String parameterName, int instance) throws Exception{
        Parameter parameter = null;
        List<ParameterArgument> palist = null;
        List<String> values = new LinkedList<String>();
        CLProcess process = execNode.getProcess(instance-1);
        for (CLObject arg: process.getCommandParts()){
            Parameter p = arg.getParameter();
            if (p != null && p.isInput() && !p.getParameterType().equals("Conditional") && !p.getParameterType().equals("Flow Control")){
                if (p.getName().equals(parameterName)){
                    parameter = p;
                    palist = arg.getParameterArguments();
                    // The first matching command part wins.
                    break;
                }
            }
        }
        if (parameter != null && palist != null){
            if (palist.size() == 1){
                ParameterArgument pa = palist.get(0);
                if (pa.getString() != null){
                    values.add(pa.getString());
                }else{
                    values.add(pa.getURL().getPath());
                }
            } else{
                for (ParameterArgument pa: palist){
                    if (pa.getString() != null){
                        values.add(pa.getString());
                    } else {
                        values.add(pa.getURL().getPath());
                    }
                }
            }
        } else {
            throw new Exception("Unknown parameter: " + parameterName);
        }
        return values;
    }
}
