/*
 * Calls the entitlement server on a new background thread, optionally after waiting for another
 * thread, and records the last update date from the result code. It then clears
 * HPSAApp.warrantyTask while holding HPSAApp.warrantyLock. The result code is finally handed to
 * the registered listener on the main thread through a Handler that all instances share.
 */
package com.hp.hpsa.Warranty;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hp.hpsa.HPSAApp;

public class WarrantyTask {
    HPWarranty warranty = new HPWarranty();

    //below is to run on ui thread
    static Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    // Post execute listener
    private PostExecuteListener listener;
	/**
	 * Written on the background thread in doInBackground and read on the main thread in
	 * onPostExecute, which is posted only after the write.
	 */
	HPWarranty.ErrorCode mReturnCode;

    public void SetPostExecuteListener(PostExecuteListener l) {
        this.listener = l;
    }

    public interface PostExecuteListener {
        void onPostExecute(HPWarranty.ErrorCode result);
    }

    /**
     * Each call starts a new thread, which first gives pidThread, when given, up to 10 seconds to
     * finish. The listener runs on the main looper only after doInBackground has returned.
     */
    public void execute(final Thread pidThread)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A wait that times out or is interrupted is not treated as an error; the server
                // call goes ahead either way.
                if (pidThread != null && pidThread.isAlive()) {
                    try {
                        Log.d("WarrantyDebug", "Wait for pid thread");
                        pidThread.join(10000L);
                    } catch (InterruptedException e) {
                    }
                }
                doInBackground();

                uiThreadHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        onPostExecute();
                    }});
            }}).start();

    }

    private void doInBackground() {
        Log.i("WarrantyDebug", "LongOperation : doInBackground");
        mReturnCode = warranty.CallEntitlementServer();
        warranty.setLastUpdateDate(mReturnCode);

        Log.i("WarrantyDebug","Server return code:" + mReturnCode.toString());

        // The shared field is cleared before the listener is notified, so HPSAApp.warrantyTask is
        // already null when onPostExecute runs.
        try {
            HPSAApp.warrantyLock.lock();
            Log.d("WarrantyDebug","Warranty task : lock");
            HPSAApp.warrantyTask = null;
        }
        finally {
            HPSAApp.warrantyLock.unlock();
            Log.d("WarrantyDebug", "Warranty task : unlock");
        }
    }

    private void onPostExecute() {
        Log.d("WarrantyDebug", "Warranty task finished");

        // With no listener set, the result code is only logged.
        if(listener != null) {
            Log.d("WarrantyDebug", "update warranty UI" );
            listener.onPostExecute(mReturnCode);
        }
    }
}
