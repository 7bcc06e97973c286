package ui.cli.util;

import java.util.List;

/**
 * <code>CLIWorkflowEntry</code> implements an entry in the CLI workflow stack.
 */
public class CLIWorkflowEntry {
	/**
	 * Fields are public and mutable. Changing them after the entry is stored in a hash set or map
	 * changes its hash, and the entry can no longer be found.
	 */
	public String path;
	public List<String> arguments;
	
	public CLIWorkflowEntry(String path, List<String> arguments) {
		this.path = path;
		this.arguments = arguments;
	}
	
	public CLIWorkflowEntry(String path) {
		this.path = path;
		this.arguments = null;
	}
	
	/**
	 * Compares CLIWorkflowEntry to obj
	 * @param obj Object to be compared
	 * @return Whether the two objects equal
	 */
	@Override
    public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         
         //If both are null or both are equal only then return equals()
         if (obj instanceof CLIWorkflowEntry) {
            CLIWorkflowEntry that = (CLIWorkflowEntry)obj;
            // path must be non-null; null arguments match only null arguments.
            if (that.path.equals(this.path)) {
               if (that.arguments == null && this.arguments == null) {
                  return true;
               }
               else if (that.arguments != null && this.arguments != null
                                        && that.arguments.equals(this.arguments))
                  return true;
            }
         }
         return false;
      }

	   
	   public int hashCode(){
	      int hash = 0;
	      if(arguments != null) {
	    	  hash = arguments.hashCode();
	      }
	      // Null arguments contribute 0, keeping hashCode consistent with equals.
	      hash += path.hashCode();
	      
	      return hash;
	   }
}
