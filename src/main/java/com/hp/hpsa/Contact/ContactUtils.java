/*
 * Builds the contact options shown to the user from a JSON cache of contact-center data, and
 * decides whether a contact channel is open right now. The cache is refreshed from a web service
 * at most once per day per cache key. GetContactOptions drives the main path: QueryCCLS calls
 * loadCacheFile, which posts device, product and locale details and writes a valid response to a
 * private file named after the locale; that file, or a preinstalled asset of the same name, is
 * then parsed with Gson and filtered by location. The first chat option in the sorted list is kept
 * in static fields, so chatIsAvailable, startChat and chatInfoIsLatest read state left by the
 * latest GetContactOptions call. Working-hours and holiday strings are matched against the current
 * time in the contact center's time zone, and getWorkingHoursOptions makes a separate request for
 * one service type.
 */
package com.hp.hpsa.Contact;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hp.hpsa.Common.ProductInformation;
import com.hp.hpsa.Common.ProductInformationUtil;
import com.hp.hpsa.Common.TestMode;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.Common.WebService;
import com.hp.hpsa.NoConnectionFragment;
import com.hp.hpsa.OutsideWorkingHoursFragment;
import com.hp.hpsa.R;
import com.hp.hpsa.SystemInfo.HPSystemInfo;
import com.hp.hpsa.Warranty.HPWarranty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

// All members of this class are static.
// The CCLS cache file provides the list of contact options for the current
//      system and UI locale.


public class ContactUtils {
    /**
     * Product line sent to the server when product information is missing or has an empty product
     * line code; loadCacheFile and getWorkingHoursOptions both fall back to it.
     */
    public static final String DEFAULT_CONTACT_PRODUCTLINECODE = "4T";
    /**
     * GetContactOptions holds this lock for its whole run, network refresh included, so concurrent
     * callers run one at a time and the fields below change together; the getters that read those
     * fields do not take it.
     */
    private static ReentrantLock mLock = new ReentrantLock();
    /**
     * Location code and mapped UI locale captured by the last GetContactOptions call;
     * chatInfoIsLatest compares current values against them, and both stay null until that first
     * call.
     */
    private static String mLocation;
    private static String mUILanguage;
    /**
     * Chat option from the last sorted option list and whether one was found; both are reset when
     * a list is produced or when no cache can be read at all.
     */
    private static ContactService mChatOption;
    private static boolean mChatIsAvailable = false;

    public static List<ContactService> GetContactOptions(Context ctx) {
        // Always lets the server refresh the cache first, the same as passing isLocal false.
        return GetContactOptions(ctx, false);
    }


    /// user open the contact option page, we load the ccls data.

    public static void QueryCCLS(Context ctx) {
        // only load CCLS from the server if we haven't already updated it
        //      today... also don't bother if the network connection isn't up

        loadCacheFile(ctx);

    }


    /**
     * Returns the contact options for the current location, sorted with ComparatorContactService,
     * or null when no cache can be read or the cache yields none, so callers must handle null.
     * Unless isLocal is true it first lets loadCacheFile refresh the private file; that refresh's
     * return value is not used here, the file is read back from disk instead.
     */
    public static List<ContactService> GetContactOptions(Context ctx, boolean isLocal) {
        mLock.lock();
        // Captured before reading so chatInfoIsLatest can later tell whether locale or location
        // changed since these options were built.
        mLocation = HPSystemInfo.GetCurrentLocationCode();
        mUILanguage = Utils.GetMappedLocale(Locale.getDefault().toString());
        List<ContactService> options = null;

        try {

            ContactOptions co = null;
            // With isLocal true no server query is made; only what is already on disk or in the
            // assets is read.
            if (!isLocal) {
                QueryCCLS(ctx);
            }
            // co is still null here, so the private cache file is always tried before the
            // preinstalled asset.
            if (co == null) {
                co = openCacheFile(ctx);
            }
            if (co == null) {
                // Fallback when the private file is missing or unreadable, for example on first
                // launch without network: the asset bundled with the app under the same file name.
                co = openPreinstallCacheFile(ctx);
            }
            if (co != null) {
                // returns List<ContactService>
                options = co.getContactOptions(ctx, mLocation);

                // Sorting happens before the chat scan, so the option kept is the first CHAT entry
                // in sorted order; the break stops at that first match.
                if (options != null) {
                    ComparatorContactService comp = new ComparatorContactService();
                    Collections.sort(options, comp);

                    // scan for Chat option and save it for later in separate friendly
                    //  member functions
                    mChatIsAvailable = false;
                    // Both chat fields are cleared before scanning so a list without chat does not
                    // leave an option from an earlier run in place.
                    mChatOption = null;
                    for (ContactService opt : options) {
                        // Only the Type string decides whether an option is chat.
                        if (opt.Type.equals(ContactService.CHAT)) {
                            // found chat
                            mChatOption = opt;
                            mChatIsAvailable = true;
                            break;
                        }
                    }
                }
            } else {
                // With neither a cache file nor an asset, chat is reported unavailable and
                // startChat has no option to run.
                mChatIsAvailable = false;
                mChatOption = null;
            }
        } finally {
            // Unlocking in finally keeps an exception from the network or parsing path from
            // leaving the lock held and blocking every later caller.
            mLock.unlock();
        }
        return options;
    }

    /**
     * Lists the locations in the private cache file or, when that cannot be read, the preinstalled
     * asset; returns null when neither parses. No server query is made and the lock is not taken.
     */
    public static List<String> getLocations(Context ctx) {
        ContactOptions cacheFile = openCacheFile(ctx);
        if (cacheFile == null) {
            cacheFile = openPreinstallCacheFile(ctx);
        }
        return cacheFile != null ? cacheFile.getLocations() : null;
    }

    /**
     * Appends the cache's Sequence and LastUpdate values to the caller's builders; when no cache
     * can be read the builders are left untouched, so an empty builder means no data. A null field
     * is appended by StringBuilder as the text null.
     */
    public static void getSequenceAndLastUpdate(Context ctx, StringBuilder sequence, StringBuilder lastUpdateDateTime) {
        ContactOptions cacheFile = openCacheFile(ctx);
        if (cacheFile == null) {
            cacheFile = openPreinstallCacheFile(ctx);
        }

        if (cacheFile != null) {
            sequence.append(cacheFile.Sequence);
            lastUpdateDateTime.append(cacheFile.LastUpdate);
        }
    }

    // The chat info is current when the cache file was loaded today and neither the
    //  UI language nor the location changed since the contact options were read.
    public static boolean chatInfoIsLatest(Context ctx) {
        boolean isLatest = false;
        // The query date is stored per cache file name, and that name contains the mapped UI
        // locale, so switching language also fails this check until a query for the new locale
        // succeeds.
        if (cacheFileLoadedToday(ctx)) {
            String uiLang = Utils.GetMappedLocale(Locale.getDefault().toString());
            // mUILanguage is null before the first GetContactOptions call, so equals returns false
            // and the chat info counts as out of date.
            if (uiLang.equals(mUILanguage)) {
                String uiLoc = HPSystemInfo.GetCurrentLocationCode();
                if (uiLoc.equals(mLocation)) {
                    isLatest = true;
                }
            }
        }
        return isLatest;
    }

    public static boolean chatIsAvailable() {
        // Value left by the last GetContactOptions run; false before any run.
        return mChatIsAvailable;
    }

    /**
     * Does nothing when no chat option was found. The option is the one kept by the last
     * GetContactOptions run, which may come from another locale or location unless
     * chatInfoIsLatest was checked first.
     */
    public static void startChat(Context ctx) {
        if (mChatOption != null) {
            mChatOption.Run(ctx);
        }
    }

    /**
     * Open only when the current time matches some working-hours segment and today is not a listed
     * holiday, both judged in the zone given by timeZoneID. An empty working-hours string counts
     * as always open and an empty holiday string as no holidays, so both empty give true.
     */
    public static boolean getInWorkingHours(String timeZoneID, String workingHoursString, String holidayString) {
        boolean inWorkingHours = inWorkingHours(timeZoneID, workingHoursString);
        boolean inHoliday = inHoliday(timeZoneID, holidayString);
        return inWorkingHours && !inHoliday;
    }

    /**
     * Determine whether the cache file is today's file or an old one
     */
    public static boolean cacheFileLoadedToday(Context ctx) {
        // In test mode with the always-work flag the cache is always treated as stale, forcing a
        // server query on every refresh.
        if (TestMode.IsTestMode() && TestMode.IsAlwaysWork()) {
            return false;
        }
        Time now = new Time();
        now.setToNow();
        String lastQueryDate = getCCLSQueryDate(ctx);
        // %F gives year-month-day, the form setCCLSQueryDateToNow stores, so equal strings mean
        // the last successful query for this locale happened on the current local date.
        if (lastQueryDate != null && lastQueryDate.equals(now.format("%F"))) {
            return true;
        }

        return false;
    }

    /**
     * Check some data before open the preview page
     *
     * @param needInternet     true represent this contact option will open the preview page in WebView, false represent this
     *                         contact option will call an phone application to open the contact option, also false represent
     *                         this page will not need an internet connection
     */
    public static boolean checkDataBeforeOpenContactOption(Context ctx, boolean needInternet, String workingHours, String workingHourGroup, String exclusionGroup, String timeZoneId) {
        // Shows at most one dialog and returns true only when neither check fails. ctx is cast to
        // Activity to reach its fragment manager, so it must be an Activity.
        boolean contactOptionIsValid = false;
        // The hours check runs only when a working-hours display text is given, and it comes
        // first, so a closed channel shows the outside-hours dialog even when the network is also
        // down.
        if(workingHours != null && !getInWorkingHours(timeZoneId, workingHourGroup, exclusionGroup)){
            OutsideWorkingHoursFragment outsideWorkingHoursFragment = OutsideWorkingHoursFragment.newInstance(workingHours);
            outsideWorkingHoursFragment.show(((Activity)ctx).getFragmentManager(), "dialog");
        } else if(needInternet && !Utils.IsInternetConnected()){
            NoConnectionFragment noConnectionFragment = new NoConnectionFragment();
            Bundle bundle = new Bundle();
            // The fragment reads its message resource from the NO_CONNECTION_DESCRIPTION argument.
            bundle.putInt("NO_CONNECTION_DESCRIPTION", R.string.contact_option_connection);
            noConnectionFragment.setArguments(bundle);
            noConnectionFragment.show(((Activity)ctx).getFragmentManager(), "NO_CONNECTION_FRAGMENT_TAG");
        } else {
            contactOptionIsValid = true;
        }
        return contactOptionIsValid;
    }

    /**
     * Returns true if any semicolon-separated segment matches. Each segment holds three
     * comma-separated fields for months, weekdays and times, each in the isInRange format; a
     * segment with fewer than three fields throws ArrayIndexOutOfBoundsException. Example: segment
     * 1-12,1-5,800-1700 on a Wednesday at 09:30 in March checks month 3 in 1-12, weekday 3 in 1-5
     * and 930 in 800-1700, so it matches.
     */
    private static boolean inWorkingHours(String timeZoneID, String workingHoursString) {
        if (!TextUtils.isEmpty(workingHoursString)) {
            // The current time is taken once, so every segment is tested against the same instant.
            Time time = getCurrentTimeOfTimeZone(timeZoneID);

            String[] dateRangeString = workingHoursString.split(";", -1);
            for (int i = 0; i < dateRangeString.length; i++) {
                String[] dateRangeEach = dateRangeString[i].trim().split(",", -1);
                String monthsRange = dateRangeEach[0];
                String weeklyDayRange = dateRangeEach[1];
                String timeRange = dateRangeEach[2];

                // Time.month is zero-based, so one is added to match the 1 to 12 numbering in the
                // string.
                boolean isInMonthRange = isInRange(monthsRange, time.month + 1);
                int weekDay = time.weekDay;
                // Time.weekDay is 0 for Sunday; moving Sunday to 7 gives Monday 1 through Sunday
                // 7, so a range 1-5 means Monday to Friday.
                if(weekDay == 0){
                    weekDay = 7;
                }
                boolean isInWeeklyDayRange = isInRange(weeklyDayRange, weekDay);
                // Time of day is encoded as hour*100+minute: 17:45 becomes 1745 and 09:05 becomes
                // 905. A bound written as 0800 parses to the same 800.
                boolean isInHourRange = isInRange(timeRange, time.hour * 100 + time.minute);
                if (isInMonthRange && isInWeeklyDayRange && isInHourRange)
                    return true;
            }
        } else {
            // No working-hours data means no restriction.
            return true;
        }

        return false;
    }

    /**
     * Entries are separated by semicolons, each a month/day pair with an optional comma and year.
     * Month and day are compared with the current date in the contact center's zone, the month
     * shifted from Time's zero-based value; a year of 0 or no year matches every year, otherwise
     * it must equal the current year. Any matching entry makes the result true.
     */
    private static boolean inHoliday(String timeZoneID, String holidayRangeString) {
        boolean inHoliday = false;
        if (!TextUtils.isEmpty(holidayRangeString)) {
            Time time = getCurrentTimeOfTimeZone(timeZoneID);
            String[] holidayArray = holidayRangeString.split(";", -1);
            for (int i = 0; i < holidayArray.length; i++) {
                String[] fullDate = holidayArray[i].split(",", -1);
                int year = 0;
                // Without a year field the entry keeps year 0 and so recurs every year.
                if (1 < fullDate.length) {
                    year = Integer.parseInt(fullDate[1]);
                }

                // The month/day part must contain a slash; month and day are trimmed before
                // parsing.
                String[] date = fullDate[0].split("/", -1);
                String month = date[0].trim();
                String day = date[1].trim();
                int m = Integer.parseInt(month);
                int d = Integer.parseInt(day);
                if (m == time.month + 1 && d == time.monthDay) {
                    if (year == 0 || year == time.year) {
                        inHoliday = true;
                    }
                }
            }
        }

        return inHoliday;
    }


    // save the cache file for contactOptions and associated localization info
    private static void saveCacheFile(String data, Context ctx) {
        // Any exception is logged and not rethrown, and loadCacheFile stamps today's query date
        // after this call either way.
        try {
            String cacheFileName = getCacheFileName();
            Writer output = null;
            try {
                // MODE_PRIVATE replaces any existing file of this name in the app's private files
                // directory.
                FileOutputStream fo = ctx.openFileOutput(cacheFileName, ctx.MODE_PRIVATE);
                output = new OutputStreamWriter(fo);
                output.write(data);

            } finally {
                output.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HPSA", "ContactUtils : SaveCacheFile : " + e);
        }
    }

    // loads the cache file for contactOptions and associated localization info
    private static ContactOptions openCacheFile(Context ctx) {
        String Result = "";

        // Same name loadCacheFile writes to, so which file is read depends on the current UI
        // locale.
        String cacheFileName = getCacheFileName();
        Log.i("HPSA", "ContactUtils : OpenCacheFile : Opening " + cacheFileName);

        // try to open file... if it isn't there then none saved yet
        File f = ctx.getFileStreamPath(cacheFileName);
        // A missing file is the normal state before the first successful query and yields null.
        if (f.exists()) {
            try {
                InputStream inputStream = ctx.openFileInput(cacheFileName);

                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    // readLine drops line breaks; JSON parsing does not need them between tokens.
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }

                    inputStream.close();
                    Result = stringBuilder.toString();

                    // parse the JSON
                    Gson gs = new Gson();
                    // Gson fills ContactOptions by field name; malformed JSON raises
                    // JsonSyntaxException, which is logged below and turned into null.
                    return gs.fromJson(Result, ContactOptions.class);
                }
            } catch (FileNotFoundException e) {
                Log.e("HPSA", "ContactUtils : OpenCacheFile : " + e);
            } catch (IOException ioe) {
                Log.e("HPSA", "ContactUtils : OpenCacheFile : " + ioe);
            } catch (JsonSyntaxException x) {
                Log.e("HPSA", "ContactUtils : OpenCacheFile : " + x);
            }
        }

        // if we got here then something is wrong... null means nothing to see here...
        return null;
    }


    // loads the preinstalled cache file for contactOptions from the app assets
    private static ContactOptions openPreinstallCacheFile(Context ctx) {
        String Result = "";
        try {
            // serve up the preinstall file
            String fileName = getPreinstallCacheFileName();
            // AssetManager.open throws FileNotFoundException, a subclass of IOException, when no
            // asset exists for this name, so a locale without a bundled file gives null.
            InputStream inputStream = ctx.getAssets().open(fileName);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                Result = stringBuilder.toString();
            }
            // parse the JSON
            Gson gs = new Gson();
            // The JSON is parsed the same way as the private file, so both sources must follow the
            // same ContactOptions shape.
            return gs.fromJson(Result, ContactOptions.class);
        } catch (FileNotFoundException e) {
            Log.e("HPSA", "ContactUtils : OpenCacheFile : " + e);
        } catch (IOException ioe) {
            Log.e("HPSA", "ContactUtils : openPreinstallCacheFile : " + ioe);
        } catch (JsonSyntaxException x) {
            Log.e("HPSA", "ContactUtils : openPreinstallCacheFile : " + x);
        }
        // if we got here then something is wrong... null means nothing to see here...
        return null;
    }

    // get the cache file name and query the server looking for updated info
    private static ContactOptions loadCacheFile(Context ctx) {
        // Queries only when no query succeeded today for this cache name and the device is online;
        // otherwise it returns null without touching the file, and GetContactOptions reads
        // whatever is on disk.
        if (!cacheFileLoadedToday(ctx) && Utils.IsInternetConnected()) {
            Map<String, Object> jObj = new HashMap<String, Object>();
            // Request body: mapped locale, system id, use case, product identifiers, OS and app
            // version, plus the last-update values already known.
            jObj.put("Language", Utils.GetMappedLocale(Locale.getDefault().toString()));
            jObj.put("SysId", HPSystemInfo.SysId);
            jObj.put("useCase", "AND4");
            jObj.put("ProductBigSeriesOid", 0);
            jObj.put("ProductSeriesOid", 0);

            ProductInformation pinfo = ProductInformationUtil.GetProductInformation();
            if (pinfo != null) {
                jObj.put("ProductNumber", pinfo.ProductNumber);
                // Empty product name oid or product line code are replaced by 0 and the default
                // product line.
                jObj.put("ProductNameOid", TextUtils.isEmpty(pinfo.ProductNameOid) ? Integer.valueOf(0) : pinfo.ProductNameOid);
                jObj.put("ProductLine", TextUtils.isEmpty(pinfo.ProductLineCode) ? ContactUtils.DEFAULT_CONTACT_PRODUCTLINECODE : pinfo.ProductLineCode);
            } else {
                jObj.put("ProductNameOid", 0);
                jObj.put("ProductLine", DEFAULT_CONTACT_PRODUCTLINECODE);
            }

            // OS is sent as the release number followed by the build display string in
            // parentheses.
            jObj.put("OS", Build.VERSION.RELEASE + " (" + Build.DISPLAY + ")");

            PackageInfo info = null;
            try {
                info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("HPSA", "get package information failed in about page:  " + e.getMessage());
            }
            if (info != null) {
                // Version is versionName followed by versionCode in parentheses; the field is left
                // out when the package lookup fails.
                String version = String.format("%s (%s)", info.versionName, info.versionCode);
                jObj.put("HPSAVersion", version);
            }

            SharedPreferences sharedPreferences = Utils.GetDefaultSharedPreferences();
            Set<String> localeSet = new HashSet<String>();
            // Sends the stored LastUpdate value of every locale saveLastCheckDateInfo has
            // recorded, each as a Key/Value pair; on first use the set is absent and an empty list
            // is sent.
            if (sharedPreferences.contains("LastUpdateKeySet")) {
                // Read only after contains succeeds, so the null default does not apply here.
                localeSet = sharedPreferences.getStringSet("LastUpdateKeySet", null);
            }
            List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
            for (String key : localeSet) {
                String lastUpdate = sharedPreferences.getString(key, "");
                Map<String, String> map = new HashMap<String, String>();
                map.put("Value", lastUpdate);
                map.put("Key", key);
                maps.add(map);
            }
            jObj.put("LastUpdate", maps);

            String url = null;
            // Test mode redirects the request to an endpoint configured in TestMode.
            if (TestMode.IsTestMode()) {
                url = TestMode.GetCCLSUrl();
            } else {
                url = "https://support-center.example/helpandsupport/ContactCenters/ContactCenters.svc/GetContactOptions";
            }

            WebService webService = new WebService(url, 10, 10);
            String response = webService.webInvoke("", jObj);

            // An empty response leaves the existing file and query date unchanged, so the next
            // call tries the server again.
            if (!TextUtils.isEmpty(response)) {
                // only re-write the cache file if we got data from the server...
                try {
                    // parse the JSON
                    ContactOptions rd;
                    Gson gs = new Gson();
                    rd = gs.fromJson(response, ContactOptions.class);
                    // Only a response with services, contact options and localizations is written
                    // and stamps today; the raw response text is saved, so the file matches what
                    // the server sent.
                    if (cacheFileIsValid(rd)) {
                        // save the cache file
                        saveCacheFile(response, ctx);
                        // changed the last load time
                        setCCLSQueryDateToNow(ctx);
                        // Stores the server's LastUpdate under the current locale so later
                        // requests report it back.
                        saveLastCheckDateInfo(rd.LastUpdate);
                        return rd;
                    } else {
                        /**
                         * The cache file is not saved; if the server reports that no update is needed,
                         * still record today's query date.
                         */
                        if (rd.noUpdateNeeded.equalsIgnoreCase("True")) {
                            // Any other invalid response leaves the date unstamped, so the next
                            // GetContactOptions call queries again.
                            setCCLSQueryDateToNow(ctx);
                        }
                    }

                } catch (JsonSyntaxException x) {
                    Log.e("HPSA", "ContactUtils : loadCacheFile : " + x);
                }
            }
        }
        return null;
    }

    /**
     * Get the working hours options for the given service type, chat is "2"
     */
    public static ChatContactOptions getWorkingHoursOptions(String serviceType){

        // Request body for the working-hours service: country, locale, product, warranty, device
        // time and UTC offset. Unlike loadCacheFile this checks neither connectivity nor the daily
        // limit, so every call goes to the server.
        Map<String, Object> jObj = new HashMap<String, Object>();

        jObj.put("Country", HPSystemInfo.GetCurrentLocationCode());
        jObj.put("Language", Utils.GetMappedLocale(Locale.getDefault().toString()));
        jObj.put("Modifier", "D");
        jObj.put("ProductBigSeriesOid", 0);
        jObj.put("ProductSeriesOid", 0);
        jObj.put("ServiceType", serviceType);
        jObj.put("Slc", "");

        Calendar cal = Calendar.getInstance();
        TimeZone timeZone = cal.getTimeZone();
        // Offset is sent as sign, two-digit hours and two-digit minutes. Hours come from the raw
        // offset plus one during daylight time; minutes are the remainder of the raw offset, made
        // positive. Example: raw offset -12600 s gives hours -3, since toHours truncates toward
        // zero, and minutes |-210 - (-180)| = 30, sent as -0330; 19800 s gives +0530.
        int offset = timeZone.getRawOffset() / 1000;
        long hours = TimeUnit.SECONDS.toHours(offset);
        if (timeZone.inDaylightTime(new Date())) {
            hours += 1;
        }

        long minute = Math.abs(TimeUnit.SECONDS.toMinutes(offset) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(offset)));
        DecimalFormat df = new DecimalFormat("00");
        // Zero counts as positive so a UTC device sends +0000; negative hours already carry the
        // minus sign from DecimalFormat, as in -05.
        if (hours > 0 || hours == 0) {
            jObj.put("Offset", "+" + df.format(hours) + df.format(minute));
        } else {
            jObj.put("Offset", df.format(hours) + df.format(minute));
        }
        // Device local time with the time part written as HH-mm, so 14:30 appears as 14-30, with
        // no seconds or offset.
        SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm");
        String date = dateFormatLocal.format(new Date());
        jObj.put("DateTime", date); //local time

        HPWarranty warranty = new HPWarranty();
        jObj.put("BoD", warranty.getWarrantyStartDate());

        // Warranty status maps to IW for in warranty, OW for out of warranty and UN otherwise; UN
        // stays for any status not listed.
        String warrantyLevel = "UN";
        if(warranty.getWarrantyStatus() == HPWarranty.WarrantyStatus.InWarranty){
            warrantyLevel = "IW";
        }
        if(warranty.getWarrantyStatus() == HPWarranty.WarrantyStatus.OutWarranty){
            warrantyLevel = "OW";
        }
        if(warranty.getWarrantyStatus() == HPWarranty.WarrantyStatus.Unknown){
            warrantyLevel = "UN";
        }
        jObj.put("WarrantyLevel", warrantyLevel);

        // Real product values are sent only for a recognised product with a known serial number;
        // otherwise fixed generic values go out. Unlike loadCacheFile, empty fields from pinfo are
        // sent as they are.
        if(Utils.IsHpProduct() && !Utils.IsSerialNumberUnknown()){
            ProductInformation pinfo = ProductInformationUtil.GetProductInformation();
            if(pinfo != null) {
                jObj.put("ProductNameOid", pinfo.ProductNameOid);
                jObj.put("ProductLine", pinfo.ProductLineCode);
            } else {
                jObj.put("ProductNameOid", 0);
                jObj.put("ProductLine", ContactUtils.DEFAULT_CONTACT_PRODUCTLINECODE);

            }
        } else{
            // send generic product values when the product is not identified
            jObj.put("ProductNameOid",99999999); //Fake product oid
            jObj.put("ProductLine","ZZ");
        }

        jObj.put("UseCase", "AND4");
        jObj.put("UseLocalTime", "0");
        jObj.put("AppVersion", Utils.getAppVersion());

        jObj.put("Install", 0);
        jObj.put("PrevSeq", 0);
        jObj.put("ResponseFmt", 0);

        String url = null;
        // Test mode swaps in its own working-hours endpoint.
        if (TestMode.IsTestMode()) {
            url = TestMode.GetCCLSGetWorkingHoursUrl();
        } else{
            url = "https://support-center.example/helpandsupport/ContactCenters/ContactCenters.svc/GetWorkingHours";
        }
        WebService webService = new WebService(url, 10, 10);
        String response = webService.webInvoke("", jObj);

        // Returns null on an empty response, malformed JSON or a response that fails
        // chatContactOptionIsValid; otherwise the result of ChatContactOptions.parseData.
        if(!TextUtils.isEmpty(response)){
            try{
                ChatContactOptions contactOptionsEntity;
                Gson gs = new Gson();
                contactOptionsEntity = gs.fromJson(response, ChatContactOptions.class);
                if(chatContactOptionIsValid(contactOptionsEntity, serviceType)){
                    return ChatContactOptions.parseData(contactOptionsEntity);
                }
            }catch(JsonSyntaxException x){
                Log.e("HPSA", "ContactUtils : loadCacheFile : " + x);
            }
        }
        return null;
    }

    //NOt add any action if check fail.
    private static boolean chatContactOptionIsValid(ChatContactOptions chatContactOptions, String serviceType){
        //contactOptions not null and size > 0
        if(chatContactOptions == null || chatContactOptions.ContactOptions == null)
            return false;
        // An empty list is rejected in every mode, including test mode.
        if(chatContactOptions.ContactOptions.isEmpty())
            return false;

        // Test mode accepts any non-empty list and skips the chat-specific check below.
        if(TestMode.IsTestMode())
            return true;
        // Only the first entry is checked for chat; other service types pass once the list is
        // non-empty.
        if(serviceType.equals("2")){//chat
            //the first entry must have a company id and a chat queue
            if(TextUtils.isEmpty(chatContactOptions.ContactOptions.get(0).companyId) ||
                    TextUtils.isEmpty(chatContactOptions.ContactOptions.get(0).chatQueue))
                return false;
        }

        return true;
    }

    /**
     * A response saying no update is needed is never valid, so it is neither saved nor reported.
     * Otherwise each missing or empty section (services, contact options, localizations) sends its
     * own error report before the flags are combined, so one bad response can send up to three
     * reports.
     */
    private static boolean cacheFileIsValid(ContactOptions rd) {
        boolean isValid = false;
        if (rd != null && !rd.noUpdateNeeded.equalsIgnoreCase("True")) {
            boolean hasServices = false, hasContactOptions = false, hasLocalizations = false;
            if (rd.Services != null && rd.Services.size() > 0) {
                hasServices = true;
            }
            if (!hasServices) {
                sendErrorReport(rd.Sequence, ErrorCode.NO_SERVICES_IN_CACHE_FILE);
            }
            if (rd.ContactOptions != null && rd.ContactOptions.size() > 0) {
                hasContactOptions = true;
            }
            if (!hasContactOptions) {
                sendErrorReport(rd.Sequence, ErrorCode.NO_CONTACT_OPTIONS_IN_CACHE_FILE);
            }

            if (rd.Localizations != null && rd.Localizations.size() > 0) {
                hasLocalizations = true;
            }
            if (!hasLocalizations) {
                sendErrorReport(rd.Sequence, ErrorCode.NO_LOCALIZATION_IN_CACHE_FILE);
            }

            // All three sections must be present; any one missing keeps the previous cache file in
            // use.
            isValid = hasServices && hasContactOptions && hasLocalizations;
        }
        return isValid;
    }

    /**
     * Posts the response sequence and an error code to the contact-options endpoint, or the
     * test-mode one; the reply is ignored.
     */
    private static void sendErrorReport(String sequence, String errorCode) {
        Map<String, Object> jParameters = new HashMap<String, Object>();
        jParameters.put("sequence", sequence);
        jParameters.put("errorCode", errorCode);

        String url = null;
        if (TestMode.IsTestMode()) {
            url = TestMode.GetCCLSUrl();
        } else {
            url = "https://support-center.example/helpandsupport/ContactCenters/ContactCenters.svc/GetContactOptions";
        }

        WebService webService = new WebService(url, 10, 10);
        webService.webInvoke("", jParameters);
    }

    /**
     * Builds CO, the product-line code, an underscore, the mapped locale and .dat, exactly as
     * getCacheFileName does, so the asset and the private file share one name. productLineMap
     * returns the same code for any system id, so only the locale changes the name.
     */
    private static String getPreinstallCacheFileName() {
        String sysId = productLineMap(HPSystemInfo.SysId);
        String sysLocale = Locale.getDefault().toString(); //user set it on phone/pad
        sysLocale = Utils.GetMappedLocale(sysLocale);

        //file dir our cache
        return "CO" + sysId + "_" + sysLocale + ".dat";
    }

    /**
     * Also serves as the SharedPreferences key for the query date, which ties the once-a-day limit
     * to the locale.
     */
    private static String getCacheFileName() {
        String sysLocale = Locale.getDefault().toString(); //user set it on phone/pad
        String sysId = productLineMap(HPSystemInfo.SysId);

        sysLocale = Utils.GetMappedLocale(sysLocale);

        //file dir our cache
        return "CO" + sysId + "_" + sysLocale + ".dat";
    }

    /**
     * Writes LastUpdate_ plus the mapped locale with the server's timestamp and adds that key to
     * LastUpdateKeySet; loadCacheFile reads the set to send each locale's value back.
     */
    private static void saveLastCheckDateInfo(String dateTime) {
        String sysLocale = Locale.getDefault().toString(); //user set it on phone/pad
        sysLocale = Utils.GetMappedLocale(sysLocale);
        String key = "LastUpdate_" + sysLocale;
        SharedPreferences sp = Utils.GetDefaultSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        Set<String> values = new HashSet<String>();
        if(sp.contains("LastUpdateKeySet")){
            // copy the stored set, the instance returned by the preferences must not be modified
            values = new HashSet<String>(sp.getStringSet("LastUpdateKeySet", new HashSet<String>()));
        }
        if(!values.contains(key)){
            values.add(key);
        }

        editor.putString(key, dateTime);
        editor.putStringSet("LastUpdateKeySet", values);
        // commit writes synchronously, so both values are stored before loadCacheFile returns.
        editor.commit();
    }

    /**
     * Stamps today's local date in %F form under the cache file name; cacheFileLoadedToday
     * compares against this value.
     */
    private static void setCCLSQueryDateToNow(Context ctx) {
        String keyName = getCacheFileName();

        Time now = new Time();
        now.setToNow();

        SharedPreferences syncPref = Utils.GetDefaultSharedPreferences();
        SharedPreferences.Editor editor = syncPref.edit();
        editor.putString(keyName, now.format("%F"));
        editor.commit();
    }

    /**
     * Returns null when no query was stamped for the current locale, which cacheFileLoadedToday
     * treats as not loaded today.
     */
    private static String getCCLSQueryDate(Context ctx) {
        String keyName = getCacheFileName();
        SharedPreferences syncPref = Utils.GetDefaultSharedPreferences();
        return syncPref.getString(keyName, null);
    }

    /**
     * Space-separated tokens, each a single number or an inclusive first-last range; true if
     * number matches any token. Example: 1-5 7 with 6 checks 1 to 5 and then 7, so false; with 7
     * it is true. An empty string or a non-numeric token makes parseInt throw
     * NumberFormatException.
     */
    private static boolean isInRange(String rangeString, int number) {
        String[] ranges = rangeString.split(" ", -1);
        for (int i = 0; i < ranges.length; i++) {
            String[] range = ranges[i].split("-", -1);
            if (range.length == 1) {
                int singleNumber = Integer.parseInt(range[0]);
                if (number == singleNumber) {
                    return true;
                }
            } else {
                int first = Integer.parseInt(range[0]);
                int last = Integer.parseInt(range[1]);

                if (first <= number && number <= last) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns a Time whose fields read as the wall-clock time of the contact center's zone, though
     * the Time itself uses the device zone. The UTC millis lose the device offset, raw plus DST
     * when active, and gain the contact zone's raw offset plus its DST, because that DST is
     * subtracted from deviceOffset. Example: device UTC+1 without DST, contact zone UTC-5 in DST:
     * deviceOffset 1h-1h=0, millis = UTC-5h, shown in the device zone as UTC-4h, the contact
     * zone's local time.
     */
    private static Time getCurrentTimeOfTimeZone(String timeZoneID) {

        Time now = new Time();

        // TimeZone.getTimeZone returns GMT for a name the platform does not know.
        TimeZone contactDC = TimeZone.getTimeZone(timeZoneMap(timeZoneID));
        Calendar cal = Calendar.getInstance();
        TimeZone deviceDC = cal.getTimeZone();
        int deviceOffset = deviceDC.getRawOffset();
        if (deviceDC.inDaylightTime(new Date())) {
            deviceOffset += deviceDC.getDSTSavings();
        }
        if (contactDC.inDaylightTime(new Date())) {
            deviceOffset -= contactDC.getDSTSavings();
        }

        long miliSeconds = cal.getTimeInMillis();
        miliSeconds = miliSeconds - deviceOffset;
        miliSeconds = miliSeconds + contactDC.getRawOffset();

        // set reads the millis in the Time's own zone, the device default, which is why the device
        // offset was removed above.
        now.set(miliSeconds);
        return now;
    }

    private static String timeZoneMap(String timeZoneID) {
        // maps the numeric time zone id to an Olson time zone name,
        //  unknown or invalid ids fall back to America/New_York

        String olson = "";
        try {
            // A null or non-numeric id makes parseInt throw, and the catch gives the fallback
            // zone; a number outside 1 to 98 reaches default. For example, 16 maps to
            // America/New_York and 82 to Asia/Tokyo.
            int id = Integer.parseInt(timeZoneID);
            switch (id) {
                case 1:
                    olson = "Etc/GMT+12";
                    break;
                case 2:
                    olson = "Pacific/Apia";
                    break;
                case 3:
                    olson = "Etc/GMT+11";
                    break;
                case 4:
                    olson = "Pacific/Honolulu";
                    break;
                case 5:
                    olson = "America/Anchorage";
                    break;
                case 6:
                    olson = "America/Los_Angeles";
                    break;
                case 7:
                    olson = "America/Santa_Isabel";
                    break;
                case 8:
                    olson = "America/Denver";
                    break;
                case 9:
                    olson = "America/Chihuahua";
                    break;
                case 10:
                    olson = "America/Phoenix";
                    break;
                case 11:
                    olson = "America/Regina";
                    break;
                case 12:
                    olson = "America/Mexico_City";
                    break;
                case 13:
                    olson = "America/Chicago";
                    break;
                case 14:
                    olson = "America/Guatemala";
                    break;
                case 15:
                    olson = "America/Indianapolis";
                    break;
                case 16:
                    olson = "America/New_York";
                    break;
                case 17:
                    olson = "America/Bogota";
                    break;
                case 18:
                    olson = "America/Caracas";
                    break;
                case 19:
                    olson = "America/Santiago";
                    break;
                case 20:
                    olson = "America/La_Paz";
                    break;
                case 21:
                    olson = "America/Cuiaba";
                    break;
                case 22:
                    olson = "America/Halifax";
                    break;
                case 23:
                    olson = "America/Asuncion";
                    break;
                case 24:
                    olson = "America/St_Johns";
                    break;
                case 25:
                    olson = "America/Montevideo";
                    break;
                case 26:
                    olson = "America/Godthab";
                    break;
                case 27:
                    olson = "America/Cayenne";
                    break;
                case 28:
                    olson = "America/Buenos_Aires";
                    break;
                case 29:
                    olson = "America/Sao_Paulo";
                    break;
                case 30:
                    olson = "America/Noronha";
                    break;
                case 31:
                    olson = "Etc/GMT+2";
                    break;

                case 32:
                    olson = "Atlantic/Cape_Verde";
                    break;
                case 33:
                    olson = "Atlantic/Azores";
                    break;
                case 34:
                    olson = "Africa/Casablanca";
                    break;
                case 35:
                    olson = "Etc/GMT";
                    break;
                case 36:
                    olson = "Europe/London";
                    break;
                case 37:
                    olson = "Atlantic/Reykjavik";
                    break;
                case 38:
                    olson = "Europe/Berlin";
                    break;
                case 39:
                    olson = "Europe/Budapest";
                    break;
                case 40:
                    olson = "Europe/Paris";
                    break;
                case 41:
                    olson = "Europe/Warsaw";
                    break;
                case 42:
                    olson = "Africa/Lagos";
                    break;
                case 43:
                    olson = "Africa/Windhoek";
                    break;
                case 44:
                    olson = "Asia/Amman";
                    break;
                case 45:
                    olson = "Europe/Bucharest";
                    break;
                case 46:
                    olson = "Asia/Beirut";
                    break;
                case 47:
                    olson = "Africa/Cairo";
                    break;
                case 48:
                    olson = "Asia/Damascus";
                    break;
                case 49:
                    olson = "Africa/Johannesburg";
                    break;
                case 50:
                    olson = "Europe/Kiev";
                    break;
                case 51:
                    olson = "Asia/Jerusalem";
                    break;
                case 52:
                    olson = "Asia/Nicosia";
                    break;
                case 53:
                    olson = "Asia/Baghdad";
                    break;
                case 54:
                    olson = "Asia/Riyadh";
                    break;
                case 55:
                    olson = "Europe/Moscow";
                    break;
                case 56:
                    olson = "Africa/Nairobi";
                    break;
                case 57:
                    olson = "Asia/Tehran";
                    break;
                case 58:
                    olson = "Asia/Dubai";
                    break;
                case 59:
                    olson = "Asia/Baku";
                    break;
                case 60:
                    olson = "Indian/Mauritius";
                    break;
                case 61:
                    olson = "Asia/Tbilisi";
                    break;
                case 62:
                    olson = "Asia/Yerevan";
                    break;
                case 63:
                    olson = "Asia/Kabul";
                    break;
                case 64:
                    olson = "Asia/Yekaterinburg";
                    break;
                case 65:
                    olson = "Asia/Karachi";
                    break;
                case 66:
                    olson = "Asia/Tashkent";
                    break;
                case 67:
                    olson = "Asia/Calcutta";
                    break;
                case 68:
                    olson = "Asia/Colombo";
                    break;
                case 69:
                    olson = "Asia/Katmandu";
                    break;
                case 70:
                    olson = "Asia/Almaty";
                    break;
                case 71:
                    olson = "Asia/Dhaka";
                    break;
                case 72:
                    olson = "Asia/Novosibirsk";
                    break;
                case 73:
                    olson = "Asia/Rangoon";
                    break;
                case 74:
                    olson = "Asia/Bangkok";
                    break;
                case 75:
                    olson = "Asia/Krasnoyarsk";
                    break;
                case 76:
                    olson = "Asia/Shanghai";
                    break;
                case 77:
                    olson = "Asia/Irkutsk";
                    break;
                case 78:
                    olson = "Asia/Singapore";
                    break;
                case 79:
                    olson = "Australia/Perth";
                    break;
                case 80:
                    olson = "Asia/Taipei";
                    break;
                case 81:
                    olson = "Asia/Ulaanbaatar";
                    break;
                case 82:
                    olson = "Asia/Tokyo";
                    break;
                case 83:
                    olson = "Asia/Seoul";
                    break;
                case 84:
                    olson = "Asia/Yakutsk";
                    break;
                case 85:
                    olson = "Australia/Adelaide";
                    break;
                case 86:
                    olson = "Australia/Darwin";
                    break;
                case 87:
                    olson = "Australia/Brisbane";
                    break;
                case 88:
                    olson = "Australia/Sydney";
                    break;
                case 89:
                    olson = "Pacific/Port_Moresby";
                    break;
                case 90:
                    olson = "Australia/Hobart";
                    break;
                case 91:
                    olson = "Asia/Vladivostok";
                    break;
                case 92:
                    olson = "Asia/Magadan";
                    break;
                case 93:
                    olson = "Pacific/Guadalcanal";
                    break;
                case 94:
                    olson = "Pacific/Auckland";
                    break;
                case 95:
                    olson = "Etc/GMT-12";
                    break;
                case 96:
                    olson = "Pacific/Fiji";
                    break;
                case 97:
                    olson = "Asia/Kamchatka";
                    break;
                case 98:
                    olson = "Pacific/Tongatapu";
                    break;
                default:
                    olson = "America/New_York";
                    break;
            }
        } catch (Exception ex) {
            Log.e("HPSA", ex.getMessage());
            olson = "America/New_York";
        }

        return olson;
    }

    private static String productLineMap(String sysid) {
        // every system id currently maps to the same product line code

        return "KV";
    }

}
