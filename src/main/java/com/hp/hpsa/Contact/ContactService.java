/*
 * Holds one ready-to-show contact entry and launches the matching screen when Run is called. Run
 * first calls ContactUtils.checkDataBeforeOpenContactOption with the entry's internet flag, hours,
 * exclusions and zone. It then branches on Type: it opens the product support link, starts the
 * phone, chat, call-me or call screen with the hours data as intent extras, or opens a URL built
 * from Command. The fields are public and set from outside, for example by
 * ContactOptions.createContactOption. Type must be non-null for Run, and so must Command for the
 * OTHER type.
 */
package com.hp.hpsa.Contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.hp.hpsa.CallHPActivity;
import com.hp.hpsa.CallMeActivity;
import com.hp.hpsa.Common.ProductInformation;
import com.hp.hpsa.Common.ProductInformationUtil;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.ContactOptionsCallActivity;
import com.hp.hpsa.InstantChatActivity;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Represents a contact service such as CallMe, Chat, Phone or URL.
 */
public class ContactService
{
    /**
     * Run compares Type with these codes using equals; a value that matches none of them starts
     * nothing.
     */
    public static final String CALL_HP			= "3";
    public static final String CALL_ME 			= "6";
    public static final String CHAT 			= "2";
    public static final String PHONE 			= "1";
    public static final String PRODUCT_PAGE 	= "4";
    public static final String OTHER 			= "0";

    public String ServiceName;
    public String DisplayName;
    public String Description;
    public String Description2;
    public String Time;
    public String Command;
    public String RAServiceURL;
    public String Zone;
    public String CountryCode;
    public String LanguageCode;
    public String LanguageName;
    /**
     * <pre>
     * 		OTHER				0		
     * 		PHONE				1
	 * 		CHAT				2 
	 * 		CALL HP				3		
	 * 		PRODUCT PAGE		4
	 * 		CALL ME				6
	 * </pre>
     */
    public String Type;
    public String Queue;
    public String Expiration;
    public String SessionTimeout;
    public String Section;
    public String Sort;
    public String Phones;
    public String ExclusionsGroup;
    public String IconLocation;
    public String DiscFileLocation;
    public String Path; 
    
    public String WorkingHoursGroup;
    public boolean InWorkingHours;
    /**
     * Defaults to false and is passed to every launched screen as INTERNET_NEEDED.
     */
    public boolean Internet;

    /**
     * Opens the Contact Service handler by service Type.
     * 
     * @exception android.content.ActivityNotFoundException Activity is not found.
     * 
     */
    public void Run(Context context)
    {	
    	// A false result ends Run before any screen starts.
    	if ( !ContactUtils.checkDataBeforeOpenContactOption(context, Internet, Time, WorkingHoursGroup, ExclusionsGroup, Zone) )
    		return;

    	if (Type.equals(PRODUCT_PAGE))
        {
            // Unlike the check in createContactOption, this call fetches the product info through
            // GetProductInformation. A null result starts nothing.
            ProductInformation pi = ProductInformationUtil.GetProductInformation();
            if (pi != null)
            {
            	Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(pi.SupportLink.Uri));                
                context.startActivity(it);    
            }
        }
        else if (Type.equals(PHONE))
        {
            Intent intent = new Intent(context, ContactOptionsCallActivity.class);
            // Each branch uses the same extra key strings, spelling included. They must match the
            // keys the target activities read.
            intent.putExtra("INTERNET_NEEDED", Internet);
            intent.putExtra("PHONE_NUMBER", Phones);
            intent.putExtra("WORKING_HOURS_GROUP", WorkingHoursGroup);
            intent.putExtra("WORKING_HOURS", Time);
            intent.putExtra("WORKNG_HOURS_EXCLUSTION_GROUP", ExclusionsGroup);  
            intent.putExtra("WORKING_HOURS_ZONE", Zone);
            context.startActivity(intent);
        }
        else if (Type.equals(CHAT))
        {
            Intent intent = new Intent(context, InstantChatActivity.class);
            intent.putExtra("WORKING_HOURS", Time);
            intent.putExtra("WORKING_HOURS_GROUP", WorkingHoursGroup); 
            intent.putExtra("WORKNG_HOURS_EXCLUSTION_GROUP", ExclusionsGroup); 
            intent.putExtra("INTERNET_NEEDED", Internet);
            intent.putExtra("WORKING_HOURS_ZONE", Zone);
            try
            {
                // The channel is the text from seven characters after the start of "title" up to,
                // but not including, the last character of Command. Example: "chat?title=[Sales
                // Chat]" gives "Sales Chat", which is URL-encoded to "Sales+Chat". Any exception
                // is caught and logged, and the screen still starts without incomingChannel.
                int titleIndex = Command.indexOf("title");
                if(-1 != titleIndex)
                {
                    String channel = Command.substring(titleIndex+7, Command.length()-1);
                    String urlEncoded = URLEncoder.encode(channel, "UTF-8");
                    intent.putExtra("incomingChannel", urlEncoded);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            context.startActivity(intent);
        }
        else if (Type.equals(CALL_ME))
        {
            Intent intent = new Intent(context, CallMeActivity.class);
            // The call-me and call screens also receive DisplayName as Title.
            intent.putExtra("Title", DisplayName);
            intent.putExtra("WORKING_HOURS", Time);
            intent.putExtra("WORKING_HOURS_GROUP", WorkingHoursGroup); 
            intent.putExtra("WORKNG_HOURS_EXCLUSTION_GROUP", ExclusionsGroup); 
            intent.putExtra("INTERNET_NEEDED", Internet);
            intent.putExtra("WORKING_HOURS_ZONE", Zone);
            try
            {
                // Uses the same channel extraction as the chat branch.
                int titleIndex = Command.indexOf("title");
                if(-1 != titleIndex)
                {
                    String channel = Command.substring(titleIndex+7, Command.length()-1);
                    String urlEncoded = URLEncoder.encode(channel, "UTF-8");
                    intent.putExtra("incomingChannel", urlEncoded);
                }
            }
            catch(Exception ex)
            {
            	ex.printStackTrace();
            }
            context.startActivity(intent);
        }
        else if (Type.equals(CALL_HP))
        {
            Intent intent = new Intent(context, CallHPActivity.class);
            intent.putExtra("Title", DisplayName);
            intent.putExtra("WORKING_HOURS", Time);
            intent.putExtra("WORKING_HOURS_GROUP", WorkingHoursGroup); 
            intent.putExtra("WORKNG_HOURS_EXCLUSTION_GROUP", ExclusionsGroup); 
            intent.putExtra("INTERNET_NEEDED", Internet);
            intent.putExtra("WORKING_HOURS_ZONE", Zone);
            try
            {
                // Uses the same channel extraction as the chat branch.
                int titleIndex = Command.indexOf("title");
                if(-1 != titleIndex)
                {
                    String channel = Command.substring(titleIndex+7, Command.length()-1);
                    String urlEncoded = URLEncoder.encode(channel, "UTF-8");
                    intent.putExtra("incomingChannel", urlEncoded);
                }
            }
            catch(Exception ex)
            {
            	ex.printStackTrace();
            }
            context.startActivity(intent);
        }
        else if (Type.equals(OTHER))
        {
            // Only a Command starting with "http", which includes "https", opens a browser; any
            // other Command does nothing.
            if (!Command.isEmpty() && Command.startsWith("http"))
            {
                String url = setURLParameters(Command);           
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(it);
            }
        }
    }

    /**
     * Set parameters that need to be passed to the URL.
     * 
     * @param url
     * 
     * @return String with the URL's %...% placeholders replaced by parameter values.
     * 
     */
    private String setURLParameters(String url)
    {
    	// Falls back to US and en when the mapped locale is empty. Otherwise the locale must have
    	// at least five characters: "fr_FR" gives the language "fr" and the country "FR".
    	String countryCode = "US";
        String langCode = "en";
    	
    	String locale = Utils.GetMappedLocale(Locale.getDefault().toString());	
    	if(!locale.isEmpty())
    	{
    		langCode = locale.substring(0, 2);
    		countryCode = locale.substring(3, 5);
    	}
 	
        ProductInformation pi = ProductInformationUtil.GetProductInformation();
      
        // Keys and values alternate in one flat array, and the loop steps by two. Missing product
        // info fills the product values with "".
        String[] param = new String[] 
        {
          "PNumber", pi == null ? "" : pi.ProductNumber,
          "PName", pi == null ? "" : pi.ProductName, 
          "Country", countryCode, 
          "Lang", langCode 
        };
           
        String rtnurl = url;
        for (int i = 0; i < param.length; i += 2)
        {
            String key = param[i];
            String value = param[i+1];
                
            // For each key present, the span from the first '%' at or after the key through the
            // next '%' is replaced by the value wherever it appears. Example: "x?PNumber=%p%" has
            // the span "%p%", so product number ABC gives "x?PNumber=ABC".
            if (rtnurl.contains(key))
            {
                int keyindex = rtnurl.indexOf(key);
                int pos1 = rtnurl.indexOf("%", keyindex);
                int pos2 = rtnurl.indexOf("%", pos1 + 1);
                String formatstr = rtnurl.substring(pos1, pos2 + 1);
                rtnurl = rtnurl.replace(formatstr, value);
            }
        }
        return rtnurl;
    }
}
