/*
 * Declares abstract hooks for sending named or valued events and for opening a URL.
 */
package unnamed;

import android.app.Activity;

public abstract class EventTracker {
	public abstract void sendEvent (Activity activity, String id);
	public abstract void openUrl(Activity activity, String url);
	public abstract void sendValueEvent (String id, String type, String label, long value);
}
