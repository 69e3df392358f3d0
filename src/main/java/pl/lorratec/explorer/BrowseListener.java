/*
 * Callback contract for one browse run: it reports start, interruption, completion with found
 * items, or failure, and asks the user through a ResultReceiver.
 */
package pl.lorratec.explorer;

import java.util.ArrayList;

public interface BrowseListener {
	void askUser(String message, ResultReceiver rec);

	void requestInput(String message, ResultReceiver rec);

	void showMessage(String message);

	void browseStarted(Explorer explorer);

	void browseInterrupted(Explorer explorer);

	void browseComplete(Explorer explorer, ArrayList<CBItem> result);

	void browseFailed(Explorer explorer, String reason);

	interface ResultReceiver {
		void result(boolean success, String value);
	}
}
