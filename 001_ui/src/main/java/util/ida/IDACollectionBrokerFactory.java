package util.ida;

import edu.ucla.loni.ida.satellite.client.IdaCollectionBroker;

import pipeline.Constants;

/**
 * Makes the brokers that talk to the IDA Satellite service. Its URL is the setting
 * {@value #URL_PROPERTY} (a system property), by default Constants.IDA_UTILS_URL.
 */
public class IDACollectionBrokerFactory {

	/** The setting that holds the Satellite service URL (https). */
	public static final String URL_PROPERTY = "pipeline.ida.url";

	private static String getSatelliteURL() {
		String url = System.getProperty(URL_PROPERTY);
		return url == null || url.trim().isEmpty() ? Constants.IDA_UTILS_URL : url.trim();
	}

	/**
	 * @param useremail the IDA account
	 * @param password its password
	 */
	public static IdaCollectionBroker getIDACollectionBroker(String useremail, String password) {
		return new IdaCollectionBroker(getSatelliteURL(), useremail, password);
	}
}
