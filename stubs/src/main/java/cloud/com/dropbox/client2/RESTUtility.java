// Stands in for the Dropbox client library's REST helper (com.dropbox.client2.RESTUtility), which no registry serves.
package cloud.com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that entries carry.
 */
public class RESTUtility {

	/** The form of entry dates, e.g. "Sat, 21 Aug 2010 22:31:20 +0000". */
	static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

	/** A date in DATE_FORMAT, or null when it does not parse. */
	public static Date parseDate(String date) {
		if (date == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	static String formatDate(Date date) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}
}
