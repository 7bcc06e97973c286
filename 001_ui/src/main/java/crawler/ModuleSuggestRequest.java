package crawler;

import java.io.Serializable;

/**
 * A client asks which modules usually follow a module in the workflows run on the server.
 */
public class ModuleSuggestRequest implements Serializable {
	static final long serialVersionUID = 1L;

	/** The name of the module to find followers of. */
	public String moduleName;
}
