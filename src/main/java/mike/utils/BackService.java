package mike.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

/**
 * Fetches the URL in each start intent's data in the background and replies through the intent's
 * "MESSENGER" extra: arg1 is Activity.RESULT_OK with the body as obj, or Activity.RESULT_CANCELED
 * when nothing came back. Each start stops itself once it has replied.
 */
public class BackService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final Messenger messenger = intent.getParcelableExtra("MESSENGER");
		new mikeHTTP(new MikeHTTPInterface() {
			@Override
			public void onResponse(String body) {
				Message msg = Message.obtain();
				msg.arg1 = body != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
				msg.obj = body;
				try {
					if (messenger != null) messenger.send(msg);
				} catch (RemoteException e) {
					MikeUtils.mikeHandleError(e, "back service : reply fail");
				}
				stopSelf(startId);
			}
		}).execute(intent.getDataString());
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
