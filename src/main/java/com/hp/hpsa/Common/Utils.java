/*
 * Static helpers used across the app for resource lookup, locale mapping, device and network
 * checks, case-number formatting, and building outbound URLs for redirection and usage reports.
 * Helpers that use resources, preferences or the package manager go through the static context
 * field, so SetContext must run before them. SendIISReportTask is the exception and uses the
 * context passed to its constructor. One private preferences file holds the opt-in flag, a cached
 * device-producer verdict and a chosen location code. GetMappedLocale turns the default locale
 * into a language-region tag that feeds both the collator used to sort locations and the language
 * parameter of the report task.
 */
package com.hp.hpsa.Common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.hp.hpsa.Contact.ContactUtils;
import com.hp.hpsa.Customers.Customer;
import com.hp.hpsa.Customers.CustomerUtils;
import com.hp.hpsa.HPSAApp;
import com.hp.hpsa.R;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils{
	/**
	 * Shared by every static helper here; it stays null until SetContext is called, so the helpers
	 * that read it fail with a NullPointerException if called first.
	 */
	public static Context context;
	public static void SetContext(Context context){
		Utils.context = context;
	}
	/**
	 * Resolves a string resource by its name rather than its id, searching the app's own package,
	 * so the tag must equal the name of an existing string resource.
	 */
	public static String GetStringByTag(String tag){
		Resources resources = Utils.context.getResources();
		int resourceId = Utils.context.getResources().getIdentifier(tag, "string", Utils.context.getPackageName());
		return resources.getString(resourceId);
	}
	/**
	 * Counts as connected only when there is an active network that reports both available and
	 * connected; no active network gives false.
	 */
	public static Boolean IsInternetConnected(){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo(); 
		return activeNetwork != null &&   activeNetwork.isAvailable() &&   activeNetwork.isConnected(); 
	}
	/**
	 * Maps a locale string to a language-region tag using only its first two letters, compared
	 * case-insensitively. A non-empty input must have at least two characters for substring(0, 2).
	 * Only pt and zh look at the full string, in the underscore form Locale.toString() gives. For
	 * example, "de_AT" gives "de-DE", "zh_HK" and "zh_TW_#Hant" give "zh-TW", "zh_SG" gives
	 * "zh-CN", and an empty or unlisted value gives "en-US".
	 */
	public static String GetMappedLocale(String localeString){
		// TextUtils.isEmpty treats null like "", so a null locale also falls through to "en-US".
		// Several languages fold onto one tag: "ca", "gl" and "eu" all give "es-ES", and "nb",
		// "no" and "nn" all give "nb-NO".
		if(!TextUtils.isEmpty(localeString)){
			if(localeString.substring(0, 2).equalsIgnoreCase("bg"))
				localeString = "bg-BG";
			else if(localeString.substring(0, 2).equalsIgnoreCase("ca"))
				localeString = "es-ES";
			else if(localeString.substring(0, 2).equalsIgnoreCase("gl"))
				localeString = "es-ES";
			else if(localeString.substring(0, 2).equalsIgnoreCase("eu"))
				localeString = "es-ES";
			else if(localeString.substring(0, 2).equalsIgnoreCase("pt"))
				localeString = localeString.equalsIgnoreCase("pt_BR") ? "pt-BR" :  "pt-PT";
			else if(localeString.substring(0, 2).equalsIgnoreCase("cs"))
				localeString = "cs-CZ";
			else if(localeString.substring(0, 2).equalsIgnoreCase("da"))
				localeString = "da-DK";
			else if(localeString.substring(0, 2).equalsIgnoreCase("et"))
				localeString = "et-EE";
			else if(localeString.substring(0, 2).equalsIgnoreCase("nl"))
				localeString = "nl-NL";
			else if(localeString.substring(0, 2).equalsIgnoreCase("en"))
				localeString = "en-US";
			else if(localeString.substring(0, 2).equalsIgnoreCase("fi"))
				localeString = "fi-FI";
			else if(localeString.substring(0, 2).equalsIgnoreCase("fr"))
				localeString = "fr-FR";
			else if(localeString.substring(0, 2).equalsIgnoreCase("de"))
				localeString = "de-DE";
			else if(localeString.substring(0, 2).equalsIgnoreCase("el"))
				localeString = "el-GR";
			else if(localeString.substring(0, 2).equalsIgnoreCase("hr"))
				localeString = "hr-HR";
			else if(localeString.substring(0, 2).equalsIgnoreCase("hu"))
				localeString = "hu-HU";
			else if(localeString.substring(0, 2).equalsIgnoreCase("it"))
				localeString = "it-IT";
			else if(localeString.substring(0, 2).equalsIgnoreCase("ja"))
				localeString = "ja-JP";
			else if(localeString.substring(0, 2).equalsIgnoreCase("ko"))
				localeString = "ko-KR";
			else if(localeString.substring(0, 2).equalsIgnoreCase("lt"))
				localeString = "lt-LT";
			else if(localeString.substring(0, 2).equalsIgnoreCase("lv"))
				localeString = "lv-LV";
			else if(localeString.substring(0, 2).equalsIgnoreCase("nb"))
				localeString = "nb-NO";
			else if(localeString.substring(0, 2).equalsIgnoreCase("no"))
				localeString = "nb-NO";
			else if(localeString.substring(0, 2).equalsIgnoreCase("nn"))
				localeString = "nb-NO";
			else if(localeString.substring(0, 2).equalsIgnoreCase("pl"))
				localeString = "pl-PL";
			else if(localeString.substring(0, 2).equalsIgnoreCase("ro"))
				localeString = "ro-RO";
			else if(localeString.substring(0, 2).equalsIgnoreCase("ru"))
				localeString = "ru-RU";
			else if(localeString.substring(0, 2).equalsIgnoreCase("sk"))
				localeString = "sk-SK";
			else if(localeString.substring(0, 2).equalsIgnoreCase("sl"))
				localeString = "sl-SI";
			else if(localeString.substring(0, 2).equalsIgnoreCase("sr"))
				localeString = "sr-BA";
			else if(localeString.substring(0, 2).equalsIgnoreCase("zh"))
				localeString = localeString.equalsIgnoreCase("zh_CN") ? "zh-CN" : localeString.regionMatches(true, 0, "zh_HK", 0, 5) || localeString.regionMatches(true, 0, "zh_TW", 0, 5) ? "zh-TW" : "zh-CN";
			else if(localeString.substring(0, 2).equalsIgnoreCase("es"))
				localeString = "es-ES";
			else if(localeString.substring(0, 2).equalsIgnoreCase("sv"))
				localeString = "sv-SE";
			else if(localeString.substring(0, 2).equalsIgnoreCase("th"))
				localeString = "th-TH";
			else if(localeString.substring(0, 2).equalsIgnoreCase("tr"))
				localeString = "tr-TR";
			else if(localeString.substring(0, 2).equalsIgnoreCase("uk"))
				localeString = "uk-UA";
			else 
				localeString = "en-US";
		}else
			localeString = "en-US";
		return localeString;
	}
	
	
	/**
	 * Only the read side of this lock is taken in the code shown, and read locks do not block each
	 * other.
	 */
	private static ReadWriteLock lock = new ReentrantReadWriteLock();
	private static Lock readLock = lock.readLock();
	
	/**
	 * Keeps each configured location code found in ContactUtils.getLocations, matching it in
	 * either all-lowercase or all-uppercase form, and pairs it with the name at the same index of
	 * location_name_list. The name array therefore needs at least as many entries as the code
	 * array.
	 */
	public static ArrayList<LocationInfo> GetLocationInfoList(){
		readLock.lock();
		ArrayList<LocationInfo> locationInfoList = new ArrayList<LocationInfo>();
		List<String> locations = ContactUtils.getLocations(context);
		String[] locationArray = context.getResources().getStringArray(R.array.location_code_list);
		String[] locationNameArray = context.getResources().getStringArray(R.array.location_name_list);
		
		String defaultLocaleString = GetMappedLocale(Locale.getDefault().toString());
		
		for(int i=0; i<locationArray.length; i++){
			if( locations.contains(locationArray[i].toLowerCase())
					|| locations.contains(locationArray[i].toUpperCase())){
				String localeName = locationNameArray[i];
				locationInfoList.add(new LocationInfo(localeName, locationArray[i]));
			}
		}
		
		// An empty list skips building a collator. GetMappedLocale always returns a two-letter
		// language, a hyphen and a region, so characters 0–1 and 3 onward split it cleanly:
		// "fr_FR" maps to "fr-FR", which gives Locale("fr", "FR"). Names are then ordered by that
		// locale's collation rules rather than by raw character codes.
		if(locationInfoList.size() > 0){
			final Locale currentLocale = new Locale(defaultLocaleString.substring(0, 2), defaultLocaleString.substring(3));
			final Collator collator = Collator.getInstance(currentLocale);
			Collections.sort(locationInfoList,new Comparator<LocationInfo>() {
				public int compare(LocationInfo location1, LocationInfo location2) {
					return collator.compare(location1.getLocationName(), location2.getLocationName());
				}
			});
		}
		
		readLock.unlock();
		return locationInfoList;
	}
	
	/**
	 * The preferences behind the opt-in flag, the cached producer verdict and
	 * CURRENT_LOCATION_CODE, opened in private mode.
	 */
	public static SharedPreferences GetDefaultSharedPreferences(){
		return context.getSharedPreferences("PREF_DEFAULT_FILE", Context.MODE_PRIVATE);
	}
	
	/**
	 * False until SEND_DATA_SETTING has been stored as true.
	 */
	public static boolean IsUserOptedin(){
		SharedPreferences settings = GetDefaultSharedPreferences();
		return settings.getBoolean("SEND_DATA_SETTING", false);
	}
	
	/**
	 * Test mode always answers true. Otherwise a stored "true" or "false" is reused, ignoring
	 * case. On the first call the manufacturer is trimmed and its hyphens turned into spaces, so a
	 * hyphenated spelling of the first producer name still matches it. Comparison ignores case.
	 * The verdict is written with commit, a synchronous write, so later calls skip the
	 * manufacturer check.
	 */
	public static boolean IsHpProduct(){
		if(TestMode.IsTestMode()){
			return true;
		}
		else{
			String productProducer1 = "Hewlett Packard";
			String productProducer2 = "HP";
			String productProducer3 = "HPI";
			SharedPreferences settings = GetDefaultSharedPreferences();
			String storedIsHpTablet = settings.getString("IS_HP_TABLET", "");
			if(storedIsHpTablet.equalsIgnoreCase("true")){
		      return true;
			} else if(storedIsHpTablet.equalsIgnoreCase("false")) {
			  return false;
			} else {
				String productProducer = HPSystemInfo.Manufacturer.trim().replace("-", " ");
				if(productProducer.equalsIgnoreCase(productProducer1) || productProducer.equalsIgnoreCase(productProducer2) || productProducer.equalsIgnoreCase(productProducer3) ) {
					  SharedPreferences.Editor editor = settings.edit();
					  editor.putString("IS_HP_TABLET", "true");
					  editor.commit();
					  return true;
				} else {
					 SharedPreferences.Editor editor = settings.edit();
					 editor.putString("IS_HP_TABLET", "false");
					 editor.commit();
					 return false;
				}
			}
		}
	}
	
	/**
	 * Groups digits in threes counted from the right, with any remainder leading. For "12345678",
	 * leftCount is 2 and groupCount is 2, giving "12 345 678". For "123456", leftCount is 0, so
	 * the leading space is removed by trim, giving "123 456".
	 */
	public static String formatCasenumber(String caseNumber) { 
		if(caseNumber == null || TextUtils.isEmpty(caseNumber)) return ""; 
		
		StringBuilder formatString = new StringBuilder(); 
				
		char[] strChar = caseNumber.toCharArray();
		int numberLength = strChar.length;
		int groupCount = numberLength / 3;
		int leftCount = numberLength % 3;

		Log.v("Utils", "groupCount is:" + groupCount);
		Log.v("Utils", "leftCount is:" + leftCount);
		
		for(int i = 0; i < leftCount; i++) { 
			formatString.append(strChar[i]); 
		}
		formatString.append(" "); 
		
		for(int i = 0; i < groupCount; i++) { 				
			formatString.append(strChar[leftCount + i*3])
						.append(strChar[leftCount + 1 + i*3])
						.append(strChar[leftCount + 2 + i*3])
						.append(" ");
						
		} 
		
		return formatString.toString().trim(); 
	}
	
	//check whether the division number pattern is format like +N(ZZZ)XXX-YYYY
	//here is to follow the rules to check the pattern without the number range.
	public static boolean isDivisionPattern(String number) {		
		Pattern divisionNumberPattern = Pattern.compile("\\+\\d{1}\\(\\d{3}\\)\\d{3}-\\d{4}");
		
		Log.v("Utils", "divisionNumberPattern is: " + divisionNumberPattern.matcher(number).matches());
	    
		return divisionNumberPattern.matcher(number).matches();
	}
	
	/**
	 * Compares the current location code exactly and case-sensitively against "US" and "CA".
	 */
	public static boolean isUSorCA(){
		if (HPSystemInfo.GetCurrentLocationCode().equals("US")
				|| HPSystemInfo.GetCurrentLocationCode().equals("CA")){
			return true;
		}
		return false;
	}

	/**
	 * The parameter named context shadows the static field in this method and is used only as the
	 * Context query value. The country comes from the first non-empty source in this order: the
	 * stored CURRENT_LOCATION_CODE; then a cached customer's CountryCode, when the OOBE program is
	 * installed and customer data is cached; then the system locale string from index 3 on.
	 */
	public static String GetRedirectionUrl(String context){
		String queryString = null;
	    String baseUrl = "http://redirect.example/helpandsupport/npc/npcredirectorpage.asp" ;
	    // default country is taken from the system locale string
	    String country = HPSAApp.CurrentSystemLocaleString.substring(3);
	    String locationCode = null;
	    
	    locationCode = GetDefaultSharedPreferences().getString("CURRENT_LOCATION_CODE", "");
	    
	    if(TextUtils.isEmpty(locationCode)){
	    	if(CustomerUtils.IsOOBEProgramInstalled() && CustomerUtils.IsCustomerDataCached()){//OOBE enrolled, get the locationcode from cached data
	    		Customer customer = CustomerUtils.GetCustomer();
	    		if(customer != null){
	    			locationCode = customer.CountryCode;
	    		}
	    	}
	    }
        
	    if(!TextUtils.isEmpty(locationCode)){
	    	country = locationCode;
	    }
	    
	    // The "hpprivacy" context leaves out the product number and name. Of the values added to
	    // the query, only the product name is URL-encoded.
	    if (context.equalsIgnoreCase("hpprivacy"))	{ 
	    	queryString = "?Country="
	            	+ country 
	            	+ "&Lang=" 
	            	+ HPSystemInfo.Language 
	            	+ "&Context=" 
	            	+ context ;
	    }	else	{
	    	queryString = "?PNumber=" 
	            	+ HPSystemInfo.getProductNumber()
	            	+ "&PName=" 
	            	+ Uri.encode(HPSystemInfo.getCurrentProductName())
	            	+ "&Country="
	            	+ country 
	            	+ "&Lang=" 
	            	+ HPSystemInfo.Language 
	            	+ "&Context=" 
	            	+ context ;
	    }
	    return baseUrl + queryString;      
	}
	
	/**
	 * A null or empty serial number, or "unknown" in any letter case, counts as unknown.
	 */
	public static boolean IsSerialNumberUnknown(){
		return TextUtils.isEmpty(HPSystemInfo.SerialNumber) || HPSystemInfo.SerialNumber.equalsIgnoreCase("unknown");
	}
	
	/**
	 * Treats the package as installed when the package manager returns a launch intent for it. Any
	 * exception is swallowed, leaving the result false.
	 */
	public static boolean IsLMIInstalled(){
		final String APPNAME = "com.lmi.hp.rescue"; 
		boolean result = false; 
		try {
		    Intent intent = context.getPackageManager().getLaunchIntentForPackage(APPNAME); 
		    if (intent != null) { 
		        result = true;   
		    }         
		} catch (Exception e){ 
		             
		} 
		return result;
	}
	
	/**
	 * Formats the version as "name (code)", so versionName "2.1" with versionCode 5 gives "2.1
	 * (5)". A missing package returns "".
	 */
	public static String getAppVersion() {
        String versionNumber = "";
        PackageInfo pInfo;
        try{
            pInfo = Utils.context.getPackageManager().getPackageInfo(Utils.context.getPackageName(), 0);
            if(pInfo != null)
                versionNumber = String.format("%s (%s)", pInfo.versionName, pInfo.versionCode);
        }catch (PackageManager.NameNotFoundException e){
        	Log.e("HPSA","get package information failed in Utils class: " + e.getMessage());
        }
        return versionNumber;
    }
	
	/**
	 * Each optional field stays null unless a constructor sets it, and null fields are left out of
	 * the report URL.
	 */
	public static class SendIISReportTask extends AsyncTask<String, Void, String>{
		private Context mContext;
		private String mType;
		private String mcfStatus = null;
		private String mPerf = null;
		private String mChatStatus = null;
		private String mMessage = null;
		
		public SendIISReportTask(Context mContext, String mType) {
			super();
			this.mContext = mContext;
			this.mType = mType;
		}
		
		public SendIISReportTask(Context mContext, String mType, String mcfStatus, String mPerf) {
			super();
			this.mContext = mContext;
			this.mType = mType;
			this.mcfStatus = mcfStatus;
			this.mPerf = mPerf;
		}
		
		public SendIISReportTask(Context mContext, String mType, String mcfStatus, String mPerf, String mMessage) {
			super();
			this.mContext = mContext;
			this.mType = mType;
			this.mcfStatus = mcfStatus;
			this.mPerf = mPerf;
			this.mMessage = mMessage;
		}
		
		/**
		 * The Boolean is never read. It only gives this constructor a signature distinct from the
		 * five-argument one that takes mMessage, since both would otherwise take a Context and
		 * four Strings.
		 */
		public SendIISReportTask(Context mContext, String mType, String mcfStatus, String mPerf, String mChatStatus, Boolean bool) {
			super();
			this.mContext = mContext;
			this.mType = mType;
			this.mcfStatus = mcfStatus;
			this.mPerf = mPerf;
			this.mChatStatus = mChatStatus;
		}
		
		public SendIISReportTask(Context mContext, String mType, String mcfStatus, String mPerf, String mChatStatus, String mMessage, Boolean bool) {
			super();
			this.mContext = mContext;
			this.mType = mType;
			this.mcfStatus = mcfStatus;
			this.mPerf = mPerf;
			this.mChatStatus = mChatStatus;
			this.mMessage = mMessage;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String url = "http://report.example/helpandsupport/HPSFCts.html?";
			url += "Type=" + mType;
			String locationCode = HPSystemInfo.GetCurrentLocationCode().toUpperCase();
			
			if(!TextUtils.isEmpty(locationCode)){
				url += "&Cc=" + locationCode;
			}
			url += "&Ll=" + Utils.GetMappedLocale(Locale.getDefault().toString());
		
			PackageInfo pInfo = null ;
			try {
				pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			}catch (PackageManager.NameNotFoundException e){
	        	Log.e("HPSA","get package information failed when send IIS report:  " + e.getMessage());
	        }
			if ( pInfo != null ) {
				 url += "&HPSAVer=" + pInfo.versionName + "." + String.valueOf(pInfo.versionCode);
			}
			
			if(mcfStatus != null){
				url += "&CFStatus=" + mcfStatus;
			}
			
			if(mPerf != null){
				url += "&CFPerf=" + mPerf;
			}
			
			if(mChatStatus != null){
				url += "&ChatStatus=" + mChatStatus;
			}
			
			if(mMessage != null){
				url += "&errMsg=" + mMessage;
			}
			
			url += "&end";				
			
			// The request is sent once and its response is not read. Failures are only logged, and
			// the connection manager is shut down whether or not the request succeeded. The task
			// always returns null.
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			try {
				client.execute(httpGet);
				Log.d("HPSA", "Sending IIS report: " + url);
			} catch (Exception e) {
				Log.e("HPSA", "error trying to send IIS report " + e.getMessage());
			}
			client.getConnectionManager().shutdown();
			
			return null;
		}
    }
	
	/**
	 * Checks only the language part of the default locale against nine codes. "it" gives false
	 * here even though GetMappedLocale maps it to "it-IT".
	 */
	public static boolean isSystemLanguageSupported(){
		 String[] supportLanguageArray = new String[]{"en","pt","es","de","fr","zh","ja","ko","th"};
		                                            
		 String systemLanguage = Locale.getDefault().getLanguage();
		 
		 List<String> tempList = Arrays.asList(supportLanguageArray);
		 
		 return tempList.contains(systemLanguage);
	}
}
