/*
 * Turns a schedule broadcast into an index-all start of IndexingService, first taking the
 * service's static wake lock so the device stays awake until the service releases it.
 */
package pl.lorratec.explorer.search.indexing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScheduleReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent){
		Log.d("Explorer", "Schedule event");
		Intent in = new Intent(context, IndexingService.class);
		in.setAction(IndexingService.ACTION_INDEX_ALL);
		IndexingService.acquireWakeLock(context);
		context.startService(in);
	}
}
