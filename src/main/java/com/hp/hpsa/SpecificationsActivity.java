/*
 * Shows a device specifications screen. onCreate fills the fixed rows once: serial number,
 * manufacturer, OS release, total memory, storage size and screen resolution. Battery and Wi‑Fi
 * rows are refilled by two broadcast receivers that are registered in onCreate and unregistered in
 * onDestroy. When the device is online and product data or its image is still missing, onResume
 * starts SpecAsyncTask, which fetches them off the UI thread behind a shared wait dialog. Static
 * flags guarded by one read-write lock record whether that task is running and whether a rotation
 * happened. Across a rotation the task object is handed to the next activity instance and
 * re-attached there.
 */
package com.hp.hpsa;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.hpsa.Common.ProductInformation;
import com.hp.hpsa.Common.ProductInformationUtil;
import com.hp.hpsa.Common.SpinProgressDialog;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.ExtLibSrc.HpsaPower;
import com.hp.hpsa.ExtLibSrc.HpsaWifi;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SpecificationsActivity extends BaseActivity implements SpinProgressDialog.ProgressDialogCancelListener {
    
    /**
     * Static so the value outlives the activity being recreated on rotation. Read and write it
     * only through the locked accessors below.
     */
    private static boolean backgroundTaskRunning = false;
    /**
     * Static so the activity and the task share it. Each onCreate replaces it with a dialog bound
     * to the newest activity, so the task's later show and dismiss calls reach the screen that is
     * currently visible.
     */
    private static SpinProgressDialog waitDialog;
    /**
     * One read-write lock guards both static flags. The running flag is set in onPreExecute and
     * doInBackground, cleared at the end of doInBackground or on the UI thread when the wait is
     * cancelled, and read on the UI thread.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock();
    private static Lock readLock = lock.readLock();
    private static Lock writeLock = lock.writeLock();
    /**
     * Set to true in onRetainNonConfigurationInstance just before the activity is recreated. The
     * new instance's onResume reads it to avoid starting a second task, then clears it.
     */
    private static boolean orientationChanged = false;
    private static String TAG = "HPSASpec";
    /**
     * Compared with String.valueOf of the supplicant state, which yields the enum constant's name.
     */
    private static String COMPLETED = "COMPLETED";
    private static String MBPS = "Mbps";
    
    private ImageView productImageView;
    private TextView productNameTextView;
    
    /**
     * Either created in onResume or recovered in onCreate from the instance retained across a
     * configuration change.
     */
    private SpecAsyncTask specAsyncTask;

    private TextView specMemoryTextView, specInternalStorageTextView, specSdCardTextView;
    private TextView specResolutionTextView;
    private TextView specBatteryDetectionTextView, specPowerSourceTextView, specChargeStatusTextView, specBatteryLevelTextView;
    private TextView specWifiAdapterTextView, specWifiEnableStatusTextView, specWifiConnectionStatusTextView, specWifiLinkSpeedTextView;

    /**
     * Hold the last display strings chosen by the receivers' switches before they are written to
     * their views.
     */
    private String specPowerSource;
    private String specChargeStatus;
    private String specWifiEnableStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any of the findViewById lookups below, or they return
        // null.
        setContentView(R.layout.activity_specifications);     
        
        // The old activity's dialog was dismissed in onRetainNonConfigurationInstance. A task
        // still running from that instance therefore gets its dialog shown again here, on the new
        // window.
        waitDialog = new SpinProgressDialog(this);
        if (IsBackgroundTaskRunning()) {
            waitDialog.showDialog();
        }
                    
        // product Image
        productNameTextView = (TextView) findViewById(R.id.prod_name_text);
        productImageView = (ImageView) findViewById(R.id.spec_product_image);

        specMemoryTextView = (TextView) findViewById(R.id.performance_memory_value);
        specInternalStorageTextView = (TextView) findViewById(R.id.performance_internal_storage_value);
        specResolutionTextView = (TextView) findViewById(R.id.display_resolution_value);
        specBatteryDetectionTextView = (TextView) findViewById(R.id.power_battery_detection_value);
        specPowerSourceTextView = (TextView) findViewById(R.id.power_source_value);
        specChargeStatusTextView = (TextView) findViewById(R.id.power_charge_status_value);
        specBatteryLevelTextView = (TextView) findViewById(R.id.power_battery_level_value);
        specWifiAdapterTextView = (TextView) findViewById(R.id.wifi_adapter_value);
        specWifiEnableStatusTextView = (TextView) findViewById(R.id.wifi_enable_status_value);
        specWifiConnectionStatusTextView = (TextView) findViewById(R.id.wifi_connection_status_value);
        specWifiLinkSpeedTextView = (TextView) findViewById(R.id.wifi_speed_value);
        
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state at
        // once and the power rows fill without waiting for a change.
        registerReceiver(mPowerInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The same receiver is registered under four separate filters. Any one of these actions
        // refreshes every Wi‑Fi row, and the single unregisterReceiver call in onDestroy removes
        // all four registrations.
        registerReceiver(mWifiInfoReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        registerReceiver(mWifiInfoReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        registerReceiver(mWifiInfoReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        registerReceiver(mWifiInfoReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        
        // filter for eject or mount actions of external storage
        final IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        
        // Media mount and eject broadcasts carry file: URIs, so the filter only matches them once
        // the file scheme is added.
        iFilter.addDataScheme("file");       
        
        //Get serial number and set Serial number
        TextView SN_text = (TextView) findViewById(R.id.sn_spec_text);
        // Each identity row falls back to the shared unknown string when its source value is null
        // or empty.
        if (!TextUtils.isEmpty(HPSystemInfo.SerialNumber)) {
            SN_text.setText(HPSystemInfo.SerialNumber);
        } else {
            SN_text.setText(getResources().getString(R.string.string_unknown));
        }
        
        // Get manufacturer name
        TextView Manufacturer_text = (TextView) findViewById(R.id.manufacturer_text);
        if (!TextUtils.isEmpty(HPSystemInfo.Manufacturer)) {
            Manufacturer_text.setText(HPSystemInfo.Manufacturer);
        } else {
            Manufacturer_text.setText(getResources().getString(R.string.string_unknown));
        }
        
        // Get Build version
        TextView Build_text = (TextView) findViewById(R.id.build_text);
        if (!TextUtils.isEmpty(android.os.Build.VERSION.RELEASE)) {
            Build_text.setText(android.os.Build.VERSION.RELEASE);
        } else {
            Build_text.setText(getResources().getString(R.string.string_unknown));
        }
        
        //Get Memory details
        String totalSize = "";
        // totalMem is the total RAM in bytes; formatFileSize turns it into a readable size for the
        // current locale.
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        totalSize = Formatter.formatFileSize(getBaseContext(), mi.totalMem);
        if (!TextUtils.isEmpty(totalSize)) {    
            specMemoryTextView.setText(totalSize);
        } else {
            specMemoryTextView.setText(getResources().getString(R.string.string_unknown));
        }
        
        // Get storage for Build-in
        long blockSize = 0;
        long blockCount = 0;
        String totalStorageSize = "";
        
        // The storage row is filled only when external storage is mounted; any other state shows
        // the unknown string.
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED))
        {   
            StatFs statFs = null;
            // If StatFs on the external storage path throws, the statistics fall back to the data
            // directory instead.
            try {
                statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            } catch (Exception e) {
                Log.w(TAG, "Problem in container service", e);
                statFs = new StatFs(Environment.getDataDirectory().getPath());
            }
            
            // Both values are widened to long before multiplying, so large volumes do not
            // overflow. For example, 4096-byte blocks × 7,812,500 blocks = 32,000,000,000 bytes.
            blockSize = statFs.getBlockSize();
            blockCount = statFs.getBlockCount();
            totalStorageSize = Formatter.formatFileSize(getBaseContext(), blockSize * blockCount);
            specInternalStorageTextView.setText(totalStorageSize);
        } else {
            specInternalStorageTextView.setText(getResources().getString(R.string.string_unknown));
        }
        
        //Get display details
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        
        //in platform API 14 to 16, use reflection
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Method mt = display.getClass().getMethod("getRawHeight");
                height = (Integer) mt.invoke(display);
                Method mt1 = display.getClass().getMethod("getRawWidth");
                width = (Integer) mt1.invoke(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        //in platform 4.2 (API 17) and above, use Display.getRealSize
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point mPoint = new Point();                
                Method mt = Display.class.getMethod("getRealSize", Point.class);
                mt.invoke(display, mPoint);
                height = mPoint.y;
                width = mPoint.x;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
             
        Log.v(TAG, "height is: " + height);
        Log.v(TAG, "width is: " + width);
        // The longer side is always printed first, whatever the orientation. For example, a
        // 800‑wide, 1280‑high portrait screen shows "1280 X 800".
        if (height > width) {
            specResolutionTextView.setText( String.valueOf(height) + " X " + String.valueOf(width));
        }
        else
            specResolutionTextView.setText( String.valueOf(width) + " X " + String.valueOf(height));   
        
        // In a fresh instance the field is still null here, so it picks up the task returned by
        // onRetainNonConfigurationInstance. attach points that task at this activity, so its
        // onPostExecute updates the new views.
        if (specAsyncTask == null) {
            specAsyncTask = (SpecAsyncTask)getLastNonConfigurationInstance();
        }
        if(specAsyncTask != null)
            specAsyncTask.attach(this);
    } // end of oncreate()
    
    
    @Override
    protected void onResume() {
        
        // Both checks are taken before deciding whether to start the task. isPDSCallNeeded is also
        // reused below to choose the product-name placeholder.
        boolean isPDSCallNeeded = ProductInformationUtil.IsPDSCheckNeeded();
        boolean isProductImageDownloadNeeded = !ProductInformationUtil.isProductImageDownloaded();
        
        // A task starts only when none is running, the device is online and product data or the
        // image is still missing. Right after a rotation no task is started, because the retained
        // task or earlier results already cover it.
        if (!IsBackgroundTaskRunning() && Utils.IsInternetConnected() && (isPDSCallNeeded || isProductImageDownloadNeeded)) {
            if (!IsOrientationChanged()) {
                specAsyncTask = new SpecAsyncTask(this);
                specAsyncTask.execute("");
            }
        } 
        
        // The flag is cleared here so that a later ordinary resume can start a task again.
        if (IsOrientationChanged()) {
            SetOrientationChangeStatus(false);
        }
        
        // A previously downloaded image is shown at once, without waiting for any network call.
        if (ProductInformationUtil.isProductImageDownloaded())
        {
            Bitmap localImage = ProductInformationUtil.GetLocalProductImage();
            if (localImage != null) {
                productImageView.setImageBitmap(localImage);
            }
        }
        
        // A known product name is shown directly. Otherwise the unknown string is shown when
        // product info is already available or the device is offline, since no fetch will fill the
        // row. If a fetch is pending the row is left blank, and onPostExecute later replaces a
        // blank or unknown row.
        String productName = HPSystemInfo.getCurrentProductName();
            if (!TextUtils.isEmpty(productName)) {
                productNameTextView.setText(productName);
            } else {
                // if the old product name is not yet set
                if (ProductInformationUtil.IsProductInfoAvailable() || !Utils.IsInternetConnected()) {
                    productNameTextView.setText(getResources().getString(R.string.string_unknown));
                } else if (isPDSCallNeeded) {
                    productNameTextView.setText("");
                }
            }
            
        super.onResume();           
    }

    @Override
    protected void onDestroy() {
        // Each receiver object is unregistered once, matching the registrations made in onCreate.
        unregisterReceiver(mPowerInfoReceiver);
        unregisterReceiver(mWifiInfoReceiver);
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    /**
     * Check if a background task is in progress.
     * 
     * @return true if a background task is in progress; otherwise false.
     */
    public static boolean IsBackgroundTaskRunning() {
        boolean isTaskStillRunning = false;

        readLock.lock();

        isTaskStillRunning = backgroundTaskRunning;

        readLock.unlock();

        return isTaskStillRunning;
    }

    /**
     * Set flag to indicate if a background task is in progress.
     * 
     * @param taskStatus
     *            A value to indicate if a background task is in progress.
     */
    public static void SetBackgroundTaskRunningStatus(boolean taskStatus) {
        writeLock.lock();

        backgroundTaskRunning = taskStatus;

        writeLock.unlock();
    }

    /**
     * Check if this device's screen orientation been changed.
     * 
     * @return true if this device's screen orientation been changed; otherwise
     *         false.
     */
    public static boolean IsOrientationChanged() {
        boolean isOrientationChanged = false;

        readLock.lock();

        isOrientationChanged = orientationChanged;

        readLock.unlock();

        return isOrientationChanged;
    }

    /**
     * Set flag to indicate if this device's screen orientation been changed.
     * 
     * @param orientationChangedStatus
     *            A value to indicate if this device's screen orientation been changed.
     */
    public static void SetOrientationChangeStatus(boolean orientationChangedStatus) {
        writeLock.lock();

        orientationChanged = orientationChangedStatus;

        writeLock.unlock();
    }
    
    @Override
    public void OnProgressDialogCancelled() {
        
        // cancel(true) may interrupt the worker thread. finish then closes this screen, because
        // the data it was waiting for will not arrive.
        if(specAsyncTask != null)
            specAsyncTask.cancel(true);
        // A cancelled task skips onPostExecute and closes no dialog, so the screen opened next
        // must not count it as running and wait for it.
        SetBackgroundTaskRunningStatus(false);
        finish();
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        SetOrientationChangeStatus(true);
        
        // If the product info call is executing when the orientation changes,
        // dismiss the wait dialog.
        if (IsBackgroundTaskRunning()) {
            // The old activity's window is going away, so its dialog is dismissed here; the new
            // onCreate shows a fresh one.
            waitDialog.dismissDialog();
        }
        
        // The returned task is what getLastNonConfigurationInstance gives back in the new
        // instance's onCreate.
        if(specAsyncTask != null)
            return(specAsyncTask);
        
        return null;
    }
    
    /**
     * On each battery broadcast, builds a new HpsaPower from this activity and rewrites all four
     * power rows from its readings.
     */
    private BroadcastReceiver mPowerInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                HpsaPower hpsaPower = new HpsaPower(SpecificationsActivity.this);

                boolean isBatteryDetection = hpsaPower.isBatteryPresent();
                Log.v(TAG, "isBatteryDetection is: " + String.valueOf(isBatteryDetection));
                specBatteryDetectionTextView.setText(isBatteryDetection ? getResources().getString(
                        R.string.string_power_battery_detection_present) : getResources().getString(
                        R.string.string_power_battery_detection_not_present));

                int powerSource = hpsaPower.getBatteryPlugged();
                Log.v(TAG, "powerSource is: " + String.valueOf(powerSource));
                // A value of 0 means not plugged in and shows the battery string. Values not
                // matched by any case also fall back to the battery string.
                switch (powerSource) {
                case 0:
                    specPowerSource = getResources().getString(R.string.string_power_battery);
                    break;
                case BatteryManager.BATTERY_PLUGGED_AC:
                    specPowerSource = getResources().getString(R.string.string_power_AC);
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    specPowerSource = getResources().getString(R.string.string_power_USB);
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    specPowerSource = getResources().getString(R.string.string_power_WIRELESS);
                    break;
                default:
                    specPowerSource = getResources().getString(R.string.string_power_battery);
                }
                specPowerSourceTextView.setText(specPowerSource);

                int chargeStatus = hpsaPower.getBatteryStatus();
                Log.v(TAG, "chargeStatus is: " + String.valueOf(chargeStatus));
                // Only BATTERY_STATUS_CHARGING shows the charging string. Full, discharging, not
                // charging, unknown and any other value all show not charging.
                switch (chargeStatus) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    specChargeStatus = getResources().getString(R.string.string_power_charge_status_charging);
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    specChargeStatus = getResources().getString(R.string.string_power_charge_status_not_charging);
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    specChargeStatus = getResources().getString(R.string.string_power_charge_status_not_charging);
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    specChargeStatus = getResources().getString(R.string.string_power_charge_status_not_charging);
                    break;
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    specChargeStatus = getResources().getString(R.string.string_power_charge_status_not_charging);
                    break;
                default:
                    specChargeStatus = getResources().getString(R.string.string_power_charge_status_not_charging);
                }
                specChargeStatusTextView.setText(specChargeStatus);

                int batteryLevel = hpsaPower.getBatteryLevel();
                int batteryScale = hpsaPower.getBatteryScale();
                Log.v(TAG, "batteryLevel is: " + String.valueOf(batteryLevel));
                Log.v(TAG, "batteryScale is: " + String.valueOf(batteryScale));
                // The level is clamped to the range 0 to scale; for example, -1 becomes 0, and 120
                // with a scale of 100 becomes 100. The clamped raw level is then printed with a
                // percent sign, so a level of 57 shows "57%".
                if (batteryLevel < 0) {
                    batteryLevel = 0;
                }
                if (batteryLevel > batteryScale) {
                    batteryLevel = batteryScale;
                }
                specBatteryLevelTextView.setText(String.valueOf(batteryLevel) + "%");
            }
        }
    };

    /**
     * BroadcastReceiver for WiFi state, connection and signal changes
     */
    private BroadcastReceiver mWifiInfoReceiver = new BroadcastReceiver() {
        // The action is not checked: every matching broadcast rebuilds HpsaWifi and recomputes the
        // adapter, enable, connection and speed rows together.
        @Override
        public void onReceive(Context context, Intent intent) {
            
                HpsaWifi hpsaWifi = new HpsaWifi(SpecificationsActivity.this);
                boolean isWifiAdapterDetection = hpsaWifi.getPresent();
                Log.v(TAG, "isWifiAdapterDetection is: " + String.valueOf(isWifiAdapterDetection));
                specWifiAdapterTextView.setText(isWifiAdapterDetection ? getResources().getString(
                        R.string.string_wifi_adapter_detected) : getResources().getString(
                        R.string.string_wifi_adapter_not_detected));
                
                int wifiEnableStatus = hpsaWifi.getState();
                Log.v(TAG, "wifiEnableStatus is: " + String.valueOf(wifiEnableStatus));
                // Only WIFI_STATE_ENABLED shows enabled. Enabling, disabling, disabled, unknown
                // and any other value all show disabled.
                switch (wifiEnableStatus) {
                case WifiManager.WIFI_STATE_DISABLED:
                    specWifiEnableStatus = getResources().getString(R.string.string_wifi_enable_status_disabled);
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    specWifiEnableStatus = getResources().getString(R.string.string_wifi_enable_status_disabled);
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    specWifiEnableStatus = getResources().getString(R.string.string_wifi_enable_status_disabled);
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    specWifiEnableStatus = getResources().getString(R.string.string_wifi_enable_status_enabled);
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    specWifiEnableStatus = getResources().getString(R.string.string_wifi_enable_status_disabled);
                    break;
                default:
                    specWifiEnableStatus = getResources().getString(R.string.string_wifi_enable_status_disabled);
                }
                specWifiEnableStatusTextView.setText(specWifiEnableStatus);
                
                SupplicantState wifiStatus = hpsaWifi.getSupplicantState();
                Log.v(TAG, "wifiStatus is: " + wifiStatus);
                // The row reads connected only when the supplicant state's name is COMPLETED. A
                // null state turns into the string "null" and reads not connected.
                if (String.valueOf(wifiStatus).equals(COMPLETED))
                    specWifiConnectionStatusTextView.setText(getResources().getString(R.string.string_wifi_status_connected));
                else
                    specWifiConnectionStatusTextView.setText(getResources().getString(R.string.string_wifi_status_not_connected));
                
                // A negative link-speed reading is shown as 0, giving "0 Mbps". A non-negative
                // reading such as 72 shows "72 Mbps".
                int linkSpeedValue = 0;
                if(hpsaWifi.getLinkSpeed() >= 0){
                    linkSpeedValue = hpsaWifi.getLinkSpeed();
                } 
                Log.v(TAG, "linkSpeedValue is: " + String.valueOf(linkSpeedValue));
                specWifiLinkSpeedTextView.setText(String.valueOf(linkSpeedValue) + " " + MBPS);
        }
    };
    
    /**
     * Fetches product information and the product image off the UI thread. Because it outlives the
     * activity across a rotation, it reaches the views through parentActivity, which attach
     * re-points at the current instance.
     */
    private class SpecAsyncTask extends AsyncTask<String, Void, String> {
        private SpecificationsActivity parentActivity;

        public SpecAsyncTask(SpecificationsActivity activity) {
            attach(activity);
        }

        /**
         * Called from the constructor and again from onCreate after a rotation, so that
         * onPostExecute writes into the views of the live activity.
         */
        public void attach(SpecificationsActivity activity) {
            this.parentActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            if (!isCancelled()) {
                // Show a wait dialog while we make the product information
                // call. The task counts as running from here, so a rotation before
                // doInBackground starts still closes and shows the dialog again.
                SpecificationsActivity.SetBackgroundTaskRunningStatus(true);
                waitDialog.showDialog();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // The running flag, set in onPreExecute, is reset at the end on every normal return,
            // including when offline or detached, so IsBackgroundTaskRunning reads false afterwards.
            if (Utils.IsInternetConnected() && parentActivity != null) {
                // If we need to call PDS to check the product information.
                SpecificationsActivity.SetBackgroundTaskRunningStatus(true);
                // Product information is fetched first, and only when a check is needed. The image
                // is then downloaded only if it is not already stored locally.
                if (ProductInformationUtil.IsPDSCheckNeeded()) {
                    ProductInformationUtil.GetProductInformation();
                }
                if (!ProductInformationUtil.isProductImageDownloaded()) {
                    ProductInformationUtil.DownloadProductImage();
                }
            }
            SpecificationsActivity.SetBackgroundTaskRunningStatus(false);
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // A cancelled task does no UI work here. The Handler is created on the UI thread,
            // where onPostExecute runs, so the posted runnable also runs there after the current
            // message finishes.
            if (!isCancelled()){
                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // The image is shown only if it was downloaded and loads as a non-null
                        // Bitmap.
                        if (parentActivity != null) {
                            if(ProductInformationUtil.isProductImageDownloaded())
                            {
                                Bitmap localImage = ProductInformationUtil.GetLocalProductImage();
                                if (localImage != null) {
                                    parentActivity.productImageView.setImageBitmap(localImage);
                                }
                            }

                            // Reads the product data stored by ProductInformationUtil; it can be
                            // null if no fetch succeeded.
                            ProductInformation productInformation = ProductInformationUtil.ProductInformation;

                            // if the old product name is not yet set
                            if (productInformation != null && !TextUtils.isEmpty(productInformation.ProductName)) {
                                // A fetched name replaces the row only when the row is blank or
                                // holds the unknown string. A name already set from system info in
                                // onResume keeps priority.
                                if(TextUtils.isEmpty(parentActivity.productNameTextView.getText()) || TextUtils.equals(parentActivity.productNameTextView.getText(), getResources().getString(R.string.string_unknown)))
                                {
                                    parentActivity.productNameTextView.setText(productInformation.ProductName);
                                }
                            } else if (TextUtils.isEmpty(parentActivity.productNameTextView.getText())) {
                                // With no fetched name, a row left blank by onResume becomes
                                // unknown, so the screen never stays empty once the task ends.
                                parentActivity.productNameTextView.setText(getResources().getString(R.string.string_unknown));
                            }

                            // Dismiss the wait dialog.
                            waitDialog.dismissDialog();
                        }
                    }
                });

            }
        }
    }

    /**
     * Reads the volume paths through the hidden StorageManager.getVolumePaths method and treats
     * the second path as the SD card. The row then shows that volume's total size, or the
     * not-present string when no usable volume is found.
     */
    private void updateSdCard() {
        StorageManager mStorageManager =  (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        Method mMethodGetPaths = null;
        
        try {
            mMethodGetPaths = mStorageManager.getClass().getMethod("getVolumePaths");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        
        try {
            String[] paths = (String[])mMethodGetPaths.invoke(mStorageManager);
            for (int i=0; i<paths.length; i++) {
                Log.v(TAG, "paths: " + paths[i]);
            }
            
            // With fewer than two paths, or a null second path, the row shows the not-present
            // string.
            if(paths.length > 1 && paths[1] != null) {
                // sdcard exists, getVolumePaths()[1] is sdcard path
                StatFs statFsSDCard = new StatFs(paths[1]);
                
                long blockSizeSDCard = statFsSDCard.getBlockSize();
                long blockCountSDCard = statFsSDCard.getBlockCount();
                // When the second volume reports zero blocks and a third path exists, the third
                // volume's statistics are used instead.
                if (blockCountSDCard == 0 && paths.length > 2 && paths[2] != null) {
                    // first volume is empty, try getVolumePaths()[2]
                    StatFs statFsSDCard1 = new StatFs(paths[2]);
                    blockSizeSDCard = statFsSDCard1.getBlockSize();
                    blockCountSDCard = statFsSDCard1.getBlockCount();
                }
                
                String totalStorageSizeSDCard = Formatter.formatFileSize(getBaseContext(), blockSizeSDCard * blockCountSDCard);
                Log.v(TAG, "blockCountSDCard: " + blockCountSDCard);
                
                // A volume with no blocks shows the not-present string; otherwise the row shows
                // the formatted size, computed as block size times block count in long.
                if(0 < blockCountSDCard) 
                    specSdCardTextView.setText(totalStorageSizeSDCard);
                else
                    specSdCardTextView.setText(getResources().getString(R.string.string_power_battery_detection_not_present));
            } else {
                specSdCardTextView.setText(getResources().getString(R.string.string_power_battery_detection_not_present));
            }
            
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
    
}
