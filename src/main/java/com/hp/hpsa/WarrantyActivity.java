/*
 * Shows the device's warranty start, end and contract end dates and the last update date, and runs
 * a once-a-day online warranty check. A check runs in a WarrantyTask kept in HPSAApp.warrantyTask,
 * so a recreated activity can find it in onCreate, register itself as the listener and show the
 * progress dialog again. onResume may start a background thread that fetches product information,
 * and check_warranty passes that thread to the task. onPostExecute receives the result code,
 * updates the dates or shows a toast, and always closes the dialog.
 */
package com.hp.hpsa;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.hpsa.Common.ProductInformationUtil;
import com.hp.hpsa.Common.SpinProgressDialog;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;
import com.hp.hpsa.Warranty.HPWarranty;
import com.hp.hpsa.Warranty.WarrantyTask;
import com.hp.metrics.tito.TitoDroid;

public class WarrantyActivity extends BaseActivity implements SpinProgressDialog.ProgressDialogCancelListener,
        WarrantyTask.PostExecuteListener {
    /**
     * Source of every date and status shown; both RefreshWarrantyText and onPostExecute read from
     * it.
     */
    HPWarranty warranty;
    WarrantyTask task;
    /**
     * Created at most once per activity instance in onResume and kept until onDestroy. A thread
     * that has finished is therefore not started again on later resumes.
     */
    Thread pidThread;
    SpinProgressDialog waitingDialog;
    /**
     * Holds the last toast shown, so a new message can cancel it before showing another.
     */
    public Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warranty);

        TextView textViewPN = (TextView) findViewById(R.id.TextView_productname);
        textViewPN.setText(HPSystemInfo.getCurrentProductName());

        TextView textViewSN = (TextView) findViewById(R.id.serialNumber);
        textViewSN.setText(HPSystemInfo.SerialNumber);

        warranty = new HPWarranty();

        // The shared task is read under HPSAApp.warrantyLock. When a task is still stored, this
        // instance becomes its listener, so a result that arrives after the activity is recreated
        // updates this screen. When none is stored, no dialog is shown.
        try {
            HPSAApp.warrantyLock.lock();
            Log.d("WarrantyDebug", "Warranty Activity : lock");
            if (HPSAApp.warrantyTask != null) {
                task = HPSAApp.warrantyTask;
                task.SetPostExecuteListener(this);
                if (waitingDialog == null) {
                    waitingDialog = new SpinProgressDialog(this);
                }
                waitingDialog.showDialog();
                Log.d("WarrantyDebug", "Task is running, show progress dialog");
            }
        } finally {
            HPSAApp.warrantyLock.unlock();
            Log.d("WarrantyDebug", "Warranty Activity : unlock");

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh warranty last update date
        TextView textViewLastUpdateDate = (TextView) findViewById(R.id.TextView_LastUpdateDate);
        String lastUpdateDate = warranty.ConvertToSystemDate(warranty.getLastUpdateDate());
        // An empty converted date is shown as the "never" string resource.
        if (TextUtils.isEmpty(lastUpdateDate)) {
            textViewLastUpdateDate.setText(R.string.never);
        } else {
            textViewLastUpdateDate.setText(lastUpdateDate);
        }
        // Refresh warranty start/end date, status if needed
        RefreshWarrantyText();

        // Refresh product information if needed
        if (Utils.IsInternetConnected()) {
            if (!ProductInformationUtil.IsProductInfoAvailable()) {
                // Runs only when the device is connected and product information is not yet
                // available. The null check stops repeated resumes from starting more threads.
                if (pidThread == null) {
                    pidThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ProductInformationUtil.GetProductInformation();
                        }
                    });
                    pidThread.start();
                    Log.d("WarrantyDebug", "Start pid thread");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is detached so a task that finishes later does not call into this destroyed
        // activity. The task itself is not cancelled and stays in HPSAApp.warrantyTask.
        if (task != null) {
            task.SetPostExecuteListener(null);
            task = null;
        }
        if (waitingDialog != null) {
            waitingDialog.dismissDialog();
        }
        // The thread is interrupted only while it is alive, and the reference is cleared even if
        // interrupt() throws.
        if (pidThread != null && pidThread.isAlive()) {
            Log.d("WarrantyDebug", "Cancel pid thread");
            try {
                pidThread.interrupt();
            } finally {
                pidThread = null;
            }
        }
        if (toast != null) {
            toast.cancel();
        }
        super.onDestroy();
    }

    /**
     * Has three outcomes. If a check already ran today, it shows a toast. With no connection, it
     * shows a NoConnectionFragment whose argument is the description string id. Otherwise it shows
     * the dialog and starts a new task.
     */
    public void check_warranty(View view) {
        // Queues a beacon recording this check action before any other step.
        TitoDroid.getInstance().queueItemBeaconAsync("c404863f-b095-49f8-bdc4-562e8ba4c389", "Action", "",
                "check_warranty");
        if (warranty.HasCheckedToday()) {
            if (toast != null) {
                toast.cancel();
            }
            CharSequence text = this.getResources().getString(R.string.string_warranty_once);
            int duration = Toast.LENGTH_LONG;
            toast = Toast.makeText(this, text, duration);
            toast.show();
        } else {
            if (!Utils.IsInternetConnected()) {
                DialogFragment fragment = new NoConnectionFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("NO_CONNECTION_DESCRIPTION", R.string.string_warranty_need_connection);
                fragment.setArguments(bundle);
                fragment.show(getFragmentManager(), "NO_CONNECTION_FRAGMENT_TAG");
            } else {
                if (waitingDialog == null) {
                    waitingDialog = new SpinProgressDialog(this);
                }
                waitingDialog.showDialog();

                // The shared reference is replaced before execute, so an activity recreated
                // mid-check picks up this task in onCreate. The task's own thread gives the
                // GetProductInformation thread up to 10 seconds to finish.
                HPSAApp.warrantyTask = new WarrantyTask();
                task = HPSAApp.warrantyTask;
                task.SetPostExecuteListener(this);
                // pidThread is null here when onResume did not start a thread, for example offline
                // or when product information was already available.
                task.execute(pidThread);
            }
        }
    }

    @Override
    public void OnProgressDialogCancelled() {
        if (task != null) {
            task.SetPostExecuteListener(null);
        }
        finish();
    }

    private void RefreshWarrantyText() {
        // Refresh warranty start date/end date and status ui
        TextView warrantyStartView = (TextView) findViewById(R.id.warrantyStartDate);
        String warrantyStartDate = warranty.getWarrantyStartDate();

        TextView warrantyEndView = (TextView) findViewById(R.id.warrantyEndDate);
        String warrantyEndDate = warranty.getWarrantyEndDate();

        String warrantyCarepackDate = warranty.getWarrantyContractEndDate();

        // If either date is empty, both become the "unknown" string, and that string is then
        // passed through ConvertToSystemDate.
        if (TextUtils.isEmpty(warrantyStartDate) || TextUtils.isEmpty(warrantyEndDate)) {
            warrantyStartDate = warrantyEndDate = this.getResources().getString(R.string.string_unknown);
        }
        warrantyStartView.setText(warranty.ConvertToSystemDate(warrantyStartDate));

        // With no contract end date, the expiry marker goes on the end date and the contract row
        // is hidden. Otherwise it goes on the contract row. For example, an OutWarranty status
        // with end date "X" gives "X (expired text)" in red, through the "%s (%s)" format.
        if (TextUtils.isEmpty(warrantyCarepackDate)) {
            if (warranty.getWarrantyStatus() == HPWarranty.WarrantyStatus.OutWarranty) {
                warrantyEndView.setTextColor(this.getResources().getColor(R.color.hpred));
                String expiredString = this.getResources().getString(R.string.string_warranty_expired);
                warrantyEndView.setText(String.format("%s (%s)", warranty.ConvertToSystemDate(warrantyEndDate), expiredString));
            } else {
                warrantyEndView.setText(warranty.ConvertToSystemDate(warrantyEndDate));
                // The colour is reset to the start view's default, because an earlier refresh of
                // the same view may have turned it red.
                warrantyEndView.setTextColor(warrantyStartView.getTextColors().getDefaultColor());
            }
            LinearLayout carepackView = (LinearLayout) findViewById(R.id.W_Carepack_Date);
            carepackView.setVisibility(View.GONE);
        } else {
            warrantyEndView.setText(warranty.ConvertToSystemDate(warrantyEndDate));
            warrantyEndView.setTextColor(warrantyStartView.getTextColors().getDefaultColor());

            LinearLayout carepackView = (LinearLayout) findViewById(R.id.W_Carepack_Date);
            carepackView.setVisibility(View.VISIBLE);
            TextView warrantyCarepackView = (TextView) findViewById(R.id.warrantyCarepackDate);
            if (warranty.getWarrantyStatus() == HPWarranty.WarrantyStatus.OutWarranty) {
                warrantyCarepackView.setTextColor(this.getResources().getColor(R.color.hpred));
                String expiredString = this.getResources().getString(R.string.string_warranty_expired);
                warrantyCarepackView
                        .setText(String.format("%s (%s)", warranty.ConvertToSystemDate(warrantyCarepackDate), expiredString));
            } else {
                warrantyCarepackView.setText(warranty.ConvertToSystemDate(warrantyCarepackDate));
                warrantyCarepackView.setTextColor(warrantyStartView.getTextColors().getDefaultColor());
            }
        }

        Button btnRefresh = (Button) findViewById(R.id.check_warranty);
        // Gives focus back to the check button after each refresh.
        btnRefresh.requestFocus();
    }

    @Override
    public void onPostExecute(HPWarranty.ErrorCode errorCode) {
        Log.i("WarrantyDebug", "WarrantyActivity : onPostExecute");
        if (errorCode != HPWarranty.ErrorCode.NoResponse
                && errorCode != HPWarranty.ErrorCode.ParseError
                && errorCode != HPWarranty.ErrorCode.IsChecking) {
            // last update date will be changed, only for case NoResponse, ParseError or IsChecking we don't refresh
            TextView textViewLastUpdateDate = (TextView) findViewById(R.id.TextView_LastUpdateDate);
            textViewLastUpdateDate.setText(warranty.ConvertToSystemDate(warranty.getLastUpdateDate()));
        }
        // Only Success redraws the dates. NoResponse and ParseError share one message, and
        // EIAError has its own. Any other code, such as IsChecking, leaves the text empty, so no
        // toast appears.
        if (errorCode == HPWarranty.ErrorCode.Success) {
            Log.i("WarrantyDebug", "WarrantyActivity : refresh warranty text");
            RefreshWarrantyText();
        } else {
            Context context = getApplicationContext();
            CharSequence text = "";
            int duration = Toast.LENGTH_LONG;

            if (errorCode == HPWarranty.ErrorCode.NoResponse) {
                text = context.getResources().getString(R.string.string_warranty_no_response);
            } else if (errorCode == HPWarranty.ErrorCode.EIAError) {
                text = context.getResources().getString(R.string.string_warranty_error_message);
            } else if (errorCode == HPWarranty.ErrorCode.ParseError) {
                text = context.getResources().getString(R.string.string_warranty_no_response);
            }

            if (!TextUtils.isEmpty(text)) {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(this, text, duration);
                toast.show();
            }
        }
        // Reached for every result code, so the dialog closes whether the check succeeded or not.
        if (waitingDialog != null) {
            waitingDialog.dismissDialog();
            Log.i("WarrantyDebug", "WarrantyActivity : dismissDialog");
        }
    }
}
