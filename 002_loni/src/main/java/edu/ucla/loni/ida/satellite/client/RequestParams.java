package edu.ucla.loni.ida.satellite.client;

/**
 * These are the param strings used to make requests to the server.
 */
public interface RequestParams {
	
	String TYPE = "type";
	String SERIES_ID = "seriesId";
	
	// For logging in.
	String USER_EMAIL = "userEmail";
	String USER_PWD = "userPassword";
	String USER_KEY = "userKey";
	
	String GET_AUTHOR_KEY = "getAuthorizationKey";
	String GET_COLLECTIONS = "getCollections";
	String GET_SHARED_COLLECTIONS = "getSharedCollections";
	String GET_LISA_IDS = "getLisaIds";
	String GET_LISA_URL = "getLisaUrl";
	String GET_METADATA_XML = "getMetadataXml";
	String GET_METADATA_XMLS = "getMetadataXmls";

}
