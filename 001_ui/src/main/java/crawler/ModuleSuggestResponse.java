package crawler;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * The modules that followed the requested one, most frequent first; empty when the crawler has
 * nothing to say.
 */
public class ModuleSuggestResponse implements Serializable {
	static final long serialVersionUID = 1L;

	public final ModuleSuggestRequest request;
	/** The names of the suggested modules. */
	public final List<String> moduleNames = new LinkedList<String>();
	/** The location (executable) last seen for each suggested module. */
	public final List<String> locations = new LinkedList<String>();
	/** How often each suggested module followed the requested one. */
	public final List<Integer> counts = new LinkedList<Integer>();

	public ModuleSuggestResponse(ModuleSuggestRequest request) {
		this.request = request;
	}
}
