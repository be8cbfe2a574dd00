/*
 * Writes log lines off the main thread. onPreExecute fetches the TitoLogger before doInBackground
 * runs, and then each message is appended to its writer and flushed separately.
 */
package com.hp.metrics.tito;

import android.os.AsyncTask;
import android.util.Log;

import java.io.FileWriter;

public class TitoWriteLogAsyncTask   extends AsyncTask<String, Integer, String> {

    TitoLogger tl = null;

    @Override
    protected void onPreExecute() {
        tl = TitoLogger.getTitoLogger();
    }

    @Override
    protected String doInBackground(String... msgs) {
        for (String lmsg :msgs) {
                try {
                    FileWriter f = tl.getLogFileWriter();
                    f.append(lmsg);
                    f.flush();
                } catch (Exception e) {
                    Log.e(TitoStatics.METRICS_TITO_TAG, "In TitoWriteLogAsyncTask, unable to append a log file line. Got an exception.", e);
            }
        }
        return ("OK");
    }

}
