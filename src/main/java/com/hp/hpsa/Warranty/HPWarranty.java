/*
 * Tracks a device's warranty dates. It asks a remote entitlement service for them, stores the
 * result in the private HPSAWarranty preferences, and derives a warranty status from what is
 * stored. A caller first sets the static context, can use IsWarrantyCheckNeeded to decide whether
 * to call CallEntitlementServer, and afterwards must pass the returned ErrorCode to
 * setLastUpdateDate, which clears the shared isChecking flag and records the day of the check. The
 * request goes out as Gson JSON through AWSUtil.WebPost, and WarrantyResults parses the XML
 * carried in the reply. The getters read preferences on every call, so the instance fields only
 * mirror them.
 */
package com.hp.hpsa.Warranty;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.hp.hpsa.Common.TestMode;
import com.hp.hpsa.SystemInfo.HPSystemInfo;
import com.hp.metrics.tito.TitoDroid;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class HPWarranty {


    public enum WarrantyStatus {
        InWarranty, OutWarranty, Unknown
    }

    public enum ErrorCode {
        Success, ParseError, EIAError, NoResponse, IsChecking
    }

    /**
     * Application context shared by all instances; the constructor and every preference access
     * dereference it, so SetContext must run before any of them.
     */
    private static Context context;
    /**
     * Dates are handled as yyyy-MM-dd strings, and an empty string means the date is not yet
     * known.
     */
    private String WarrantyStartDate;
    private String WarrantyEndDate;
    private String WarrantyContractEndDate;

    /**
     * Static so that at most one check is flagged across all instances; CallEntitlementServer sets
     * it and only the setLastUpdateDate overloads clear it.
     */
    private static boolean isChecking = false;

    public static void SetContext(Context appContext) {
        context = appContext;
    }


    /**
     * Reformats a yyyy-MM-dd date into the device's short date format; if parsing or formatting
     * throws, the input string is returned unchanged.
     */
    public String ConvertToSystemDate(String strDate) {
        String ret = strDate;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date dateObj = formatter.parse(strDate);
            DateFormat df2 = android.text.format.DateFormat
                    .getDateFormat(context.getApplicationContext());
            ret = df2.format(dateObj);
        } catch (Exception ex) {
            // Keep the original string if it can't be converted
        }
        return ret;
    }

    /**
     * Reports whether the stored last-check date equals today's date formatted as yyyy-MM-dd. In
     * auto-test mode the test setting decides, and in always-work test mode it is false, so a
     * check is always allowed. An empty stored date gives false, and so does one that fails to
     * parse, because the comparison is then skipped.
     */
    public boolean HasCheckedToday() {
        boolean ret = false;

        if (TestMode.IsTestMode()) {
            if (TestMode.IsAutoTest()) {
                return TestMode.IsWarrantyChecked();
            } else if (TestMode.IsAlwaysWork()) {
                return false;
            }
        }
        String lastCheckedDate = getLastUpdateDate();
        if (!TextUtils.isEmpty(lastCheckedDate)) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                // The parse only validates the stored string; the comparison below works on the
                // text.
                formatter.parse(lastCheckedDate);
                Date curDate = new Date(System.currentTimeMillis());
                ret = lastCheckedDate.equalsIgnoreCase(formatter.format(curDate));
            } catch (ParseException ex) {
                Log.e("HPSA", ex.getMessage());
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * A check is needed only while the start or end date is missing and no check has been recorded
     * today; while both dates stay stored it returns false. It also refreshes the two cached
     * fields from preferences.
     */
    public boolean IsWarrantyCheckNeeded() {
        boolean ret = false;

        WarrantyStartDate = getWarrantyStartDate();
        WarrantyEndDate = getWarrantyEndDate();
        if (TextUtils.isEmpty(WarrantyStartDate) || TextUtils.isEmpty(WarrantyEndDate)) {
            ret = HasCheckedToday() ? false : true;
            Log.d("WarrantyDebug", "Warranty is unknown, isWarrantyCheckNeeded:" + ret);
        } else {
            ret = false;
            Log.d("WarrantyDebug", "IsWarrantyCheckNeeded:" + ret);
        }
        return ret;

    }

    /**
     * Loads the cached dates from preferences; this throws NullPointerException if SetContext has
     * not been called.
     */
    public HPWarranty() {
        SharedPreferences mySharedPreferences = context.getSharedPreferences("HPSAWarranty", Context.MODE_PRIVATE);
        WarrantyStartDate = mySharedPreferences.getString("warrantyStartDate", "");
        WarrantyEndDate = mySharedPreferences.getString("warrantyEndDate", "");
        WarrantyContractEndDate = mySharedPreferences.getString("warrantyContractEndDate", "");
    }

    /**
     * Builds a one-device request from the system info (serial, product number and location code)
     * with client id DROID, posts it as JSON, and turns the Response text of a fault-free reply
     * into a UTF-8 byte stream. Returns null when the reply is null or empty, when it lists any
     * fault, or when any exception is thrown, for example a reply without a fault list.
     */
    private InputStream SendServerRequest() {
        InputStream strm = null;
        try {
            List<ProductInfo> deviceList = new ArrayList<ProductInfo>();
            ProductInfo pro = new ProductInfo();
            pro.SerialNumber = HPSystemInfo.SerialNumber;
            pro.ProductNumber = HPSystemInfo.getProductNumber();
            pro.CountryCode = HPSystemInfo.GetCurrentLocationCode();

            deviceList.add(pro);
            OSRequest os = new OSRequest();
            os.ClientId = "DROID";
            os.Devices = deviceList;
            Gson gson = new Gson();
            String jsonString = gson.toJson(os, OSRequest.class);
            String res = AWSUtil.WebPost(jsonString, "GetOSResponse");
            if (res != null && !TextUtils.isEmpty(res)) {
                GetOSResponse osRes = new Gson().fromJson(res, GetOSResponse.class);
                if (osRes != null && osRes.FaultItemList.size() == 0) {
                    strm = new ByteArrayInputStream(osRes.Response.getBytes("UTF-8"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return strm;
    }

    /**
     * Runs one entitlement lookup and stores the dates of the first parsed device. It returns
     * IsChecking without doing any work if a check is already flagged. Otherwise it sets the flag
     * and leaves it set on every path, so the caller must pass the returned code to
     * setLastUpdateDate. NoResponse means no stream came back, EIAError means the reply parsed to
     * no devices, and any exception is reported as ParseError. Each outcome also queues a metrics
     * beacon.
     */
    public ErrorCode CallEntitlementServer() {
        try {
            if (isChecking) {
                Log.d("WarrantyDebug", "ErrorCode:isChecking");
                return ErrorCode.IsChecking;
            } else {
                isChecking = true;
                Log.d("WarrantyDebug", "isChecking:true");
            }

            TitoDroid.getInstance().queueItemBeaconAsync("<TITO_APP_ID>", "Warranty", "", "CallServer");
            InputStream strm = SendServerRequest();
            if (strm == null) {
                TitoDroid.getInstance().queueItemBeaconAsync("<TITO_APP_ID>", "Warranty", "", "NoResponse");
                return ErrorCode.NoResponse;
            }
            // parse xml response
            WarrantyResults warResults = new WarrantyResults();
            List<WarrantyResults.DeviceWarranty> warList = warResults.parse(strm);
            if (warList.isEmpty()) {
                TitoDroid.getInstance().queueItemBeaconAsync("<TITO_APP_ID>", "Warranty", "", "EIAError");
                return ErrorCode.EIAError;
            } else {
                // Only the first entry is used; the request carries a single device.
                WarrantyEndDate = warList.get(0).WarrantyEndDate;
                WarrantyStartDate = warList.get(0).WarrantyStartDate;
                WarrantyContractEndDate = warList.get(0).WarrantyContractEndDate;
            }
            Log.v("HPSA", "WarrantyEndDate is  : " + WarrantyEndDate);
            Log.v("HPSA", "WarrantyStartDate is  : " + WarrantyStartDate);
            Log.v("HPSA", "WarrantyContractEndDate is  : " + WarrantyContractEndDate);

            SharedPreferences mySharedPreferences = context.getSharedPreferences("HPSAWarranty",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putString("warrantyStartDate", WarrantyStartDate);
            editor.putString("warrantyEndDate", WarrantyEndDate);
            editor.putString("warrantyContractEndDate", WarrantyContractEndDate);
            // commit writes synchronously, so getWarrantyStartDate and getWarrantyEndDate called right
            // after this return the new values.
            editor.commit();

        } catch (IOException e) {
            Log.e("HPSA", "CallEntitlementServer : " + e.getMessage());
            e.printStackTrace();
            TitoDroid.getInstance().queueItemBeaconAsync("<TITO_APP_ID>", "Warranty", "", "ParseError");
            return ErrorCode.ParseError;
        } catch (XmlPullParserException e) {
            Log.e("HPSA", "CallEntitlementServer : " + e.getMessage());
            e.printStackTrace();
            TitoDroid.getInstance().queueItemBeaconAsync("<TITO_APP_ID>", "Warranty", "", "ParseError");
            return ErrorCode.ParseError;
        } catch (Exception e) {
            Log.e("HPSA", "CallEntitlementServer : " + e.getMessage());
            e.printStackTrace();
            TitoDroid.getInstance().queueItemBeaconAsync("<TITO_APP_ID>", "Warranty", "", "ParseError");
            return ErrorCode.ParseError;
        }
        return ErrorCode.Success;
    }

    public String getWarrantyStartDate() {
        SharedPreferences mySharedPreferences = context.getSharedPreferences("HPSAWarranty", Context.MODE_PRIVATE);
        return mySharedPreferences.getString("warrantyStartDate", "");
    }

    public String getWarrantyEndDate() {
        SharedPreferences mySharedPreferences = context.getSharedPreferences("HPSAWarranty", Context.MODE_PRIVATE);
        return mySharedPreferences.getString("warrantyEndDate", "");
    }

    public String getWarrantyContractEndDate() {
        SharedPreferences mySharedPreferences = context.getSharedPreferences("HPSAWarranty", Context.MODE_PRIVATE);
        return mySharedPreferences.getString("warrantyContractEndDate", "");
    }

    /**
     * Derives the status from the stored dates. It is Unknown if the start or end date is empty or
     * the chosen end date fails to parse; otherwise the current time is compared with the
     * effective end date.
     */
    public WarrantyStatus getWarrantyStatus() {
        String effectiveEndDate;
        Date curDate;
        WarrantyStartDate = getWarrantyStartDate();
        WarrantyEndDate = getWarrantyEndDate();
        WarrantyContractEndDate = getWarrantyContractEndDate();
        WarrantyStatus ret;
        if (TextUtils.isEmpty(WarrantyStartDate) || TextUtils.isEmpty(WarrantyEndDate)) {
            ret = WarrantyStatus.Unknown;
        } else {
            effectiveEndDate = WarrantyEndDate;
            if (!TextUtils.isEmpty(WarrantyContractEndDate)) {
                // Plain string comparison orders these correctly because zero-padded yyyy-MM-dd
                // text sorts in date order, so the later of the warranty and contract end dates
                // wins.
                if (WarrantyContractEndDate.compareTo(WarrantyEndDate) > 0) {
                    effectiveEndDate = WarrantyContractEndDate;
                }
            }
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                Date endDate = formatter.parse(effectiveEndDate);
                Calendar c = Calendar.getInstance();
                c.setTime(endDate);
                // Adding one day makes the whole final day count: for an end date on the 10th the
                // limit becomes midnight starting the 11th, so 23:00 on the 10th is InWarranty and
                // any time on the 11th is OutWarranty.
                c.add(Calendar.DATE, 1);
                endDate = c.getTime();
                curDate = new Date(System.currentTimeMillis());
                if (curDate.after(endDate)) {
                    ret = WarrantyStatus.OutWarranty;
                } else {
                    ret = WarrantyStatus.InWarranty;
                }
            } catch (Exception ex) {
                ret = WarrantyStatus.Unknown;
            }
        }
        return ret;
    }

    public String getLastUpdateDate() {
        SharedPreferences mySharedPreferences = context.getSharedPreferences("HPSAWarranty", Context.MODE_PRIVATE);
        return mySharedPreferences.getString("warrantyLastUpdateDate", "");
    }

    /**
     * Stores the given date as the last check and clears isChecking, which ends the check begun by
     * CallEntitlementServer.
     */
    public void setLastUpdateDate(String date) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences("HPSAWarranty", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("warrantyLastUpdateDate", date);
        editor.commit();

        isChecking = false;
        Log.d("WarrantyDebug", "isChecking:false");
    }

    /**
     * Always clears isChecking, but records today as checked only for Success and EIAError.
     * NoResponse and ParseError keep the old date, so IsWarrantyCheckNeeded allows another try the
     * same day. An EIAError stops retries until the next day.
     */
    public void setLastUpdateDate(ErrorCode returnCode) {
        isChecking = false;

        if (returnCode != ErrorCode.NoResponse && returnCode != ErrorCode.ParseError
                && returnCode != ErrorCode.IsChecking) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date curDate = new Date(System.currentTimeMillis());
            setLastUpdateDate(formatter.format(curDate));
        }
    }

    /**
     * Gson maps these field names directly to JSON keys, so renaming a field changes the request
     * or reply format.
     */
    private class ProductInfo {
        public String ProductNumber;
        public String SerialNumber;
        public String CountryCode;
    }

    private class OSRequest {
        public String ClientId;
        public List<ProductInfo> Devices;
    }

    private class Fault {
        public String DebugMessage;
        public String DebugStackTrace;
        public String Origin;
        public String ReturnCode;
        public String StatusText;
    }

    /**
     * Response holds the XML text that WarrantyResults parses, and a non-empty FaultItemList makes
     * SendServerRequest return null.
     */
    private class GetOSResponse {
        public String Response;
        public List<Fault> FaultItemList;
    }
}
