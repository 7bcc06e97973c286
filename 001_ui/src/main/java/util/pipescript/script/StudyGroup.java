/*
 * A mutable pair of a study group's name and its query; toString prints both under labelled lines,
 * after two blank lines.
 */
package util.pipescript.script;

public class StudyGroup{

    private String name;
    private String query;

    StudyGroup(String name, String query){
        this.name = name;
        this.query = query;
    }

    public String getStudyGroupName(){
        return name;
    }

    public String getStudyGroupQuery(){
        return query;
    }

    public void setStudyGroupName(String newName){
        this.name = newName;
    }

    public void setStudyGroupQuery(String newQuery){
        this.query = newQuery;
    }

    /**
     * A null name or query prints as "null", since StringBuilder.append accepts null.
     */
    public String toString() {
        StringBuilder output = new StringBuilder("\n\n");
        output.append("Printing Study Group\n");
        output.append("'studyGroup.name'\n");
        output.append(name).append("\n");
        output.append("'studyGroup.query'\n");
        output.append(query).append("\n");
        output.append("\n");
        return output.toString();
    }

}
