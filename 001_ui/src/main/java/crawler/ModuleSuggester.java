package crawler;

import java.util.logging.Level;
import java.util.logging.Logger;

import server.ServerManager;

/**
 * Answers a module suggestion request from the crawler's database.
 */
public class ModuleSuggester extends Thread {
	private static final Logger logger = Logger.getLogger(ModuleSuggester.class.getName());

	private final ModuleSuggestRequest request;
	private final String commId;

	public ModuleSuggester(ModuleSuggestRequest request, String commId) {
		this.request = request;
		this.commId = commId;
		setName("ModuleSuggester");
	}

	@Override
	public void run() {
		ModuleSuggestResponse response = new ModuleSuggestResponse(request);
		try {
			PersistenceUtil.getInstance().suggest(request, response);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Unable to suggest modules", ex);
		}
		ServerManager.getServerManager().handleModuleSuggestResponse(response, commId);
	}
}
