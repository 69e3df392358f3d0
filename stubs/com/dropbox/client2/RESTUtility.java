// Stand-in for the unserved Dropbox SDK: the date format of Entry.modified (RFC 1123).
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RESTUtility {

	static SimpleDateFormat dateFormat() {
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	}

	public static Date parseDate(String date) {
		try {
			return dateFormat().parse(date);
		} catch (ParseException e) {
			// A date that cannot be parsed throws here, whereas the SDK returns null.
			throw new IllegalArgumentException(e);
		}
	}
}
