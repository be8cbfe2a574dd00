/*
 * Holds a parsed contact options document and turns it into displayable ContactService entries for
 * one country. getContactOptions keeps the rows for that country and groups them by service code.
 * For each group it keeps the row in the UI language if there is one; otherwise it keeps every
 * language variant and adds the language name to each title. createContactOption builds each
 * entry: it joins the row with its Service record, applies the warranty, support-link and platform
 * checks, and looks up text tags in Localizations. Services and Localizations must be non-null
 * before entries are built, because the lookups loop over them directly.
 */
package com.hp.hpsa.Contact;

import android.content.Context;
import android.text.TextUtils;

import com.hp.hpsa.Common.ProductInformation;
import com.hp.hpsa.Common.ProductInformationUtil;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;
import com.hp.hpsa.Warranty.HPWarranty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class represents parsed contact options data.
 */
public class ContactOptions
{
    public String Sequence;
    public String LastUpdate;
    public String noUpdateNeeded;
    /**
     * Rows are filtered by countryCd and grouped by serviceCd, and both fields are read without
     * null checks.
     */
    public List<ContactOption> ContactOptions;
    public List<Service> Services;
    /**
     * A table of tags and their texts, read by getLocalization; the first matching tag wins.
     */
    public List<Localization> Localizations;
    public List<Resource> Resources;
    /**
     * May be null; getWorkingHour then returns null.
     */
    public List<WorkingHour> WorkingHours;

    /**
     * Get contact options.
     * @param context Calling context
     * @param countryCode Country code
     * @return List of ContactService objects.
     */
    public List<ContactService> getContactOptions(Context context, String countryCode)
    {
        // getCountryOptions returns a new list, so removing rows from it below leaves
        // ContactOptions unchanged.
        List<ContactOption> countryServices = getCountryOptions(countryCode);
        if (countryServices == null)
        {
            return null;
        }
        else if (countryServices.size() == 0)
        {
            return null;
        }
        
        List<ContactService> contactServices = new ArrayList<ContactService>();  
        // The mapped default-locale string is compared with each row's languageCd, ignoring case.
        String uiLanguage = Utils.GetMappedLocale(Locale.getDefault().toString());	
        
        // Each pass takes the first remaining row and removes every other row with the same
        // serviceCd, so the list shrinks until it is empty. Services keep the order in which they
        // first appear.
        while (countryServices.size() > 0)
        {
            List<ContactOption> languageOptions = new ArrayList<ContactOption>();
                        
            ContactOption countryService = countryServices.get(0);
            String serviceCode = countryService.serviceCd;
            
            languageOptions.add(countryService);
            countryServices.remove(0);
            
            ContactOption uiLanguageOption = null;
            if(uiLanguage.equalsIgnoreCase(countryService.languageCd))
            {
            	uiLanguageOption = countryService;
            }
            
            // Decrementing i after a removal stops the loop from skipping the element that shifts
            // into slot i. Example: with rows [A-en, B-en, A-fr], taking A-en leaves [B-en, A-fr].
            // The loop then removes A-fr at index 1, which leaves [B-en] for the next pass.
            for (int i = 0; i < countryServices.size(); i++)
            {
                ContactOption cs = countryServices.get(i);               
                if (cs.serviceCd.equals(serviceCode))
                {
                    languageOptions.add(cs);
                    countryServices.remove(i);
                    i--;
                    
                    // If several rows in one group match the UI language, the last one found wins.
                    if(uiLanguage.equalsIgnoreCase(cs.languageCd))
                    {
                    	uiLanguageOption = cs;
                    }
                }
            }
            
            // When a row in the UI language exists, only that variant is listed and its
            // DisplayName is kept as it is.
            if (uiLanguageOption != null)
            {
            	ContactService cso = createContactOption(context, uiLanguageOption);
            	if (cso != null){
            		contactServices.add(cso);
            	}
            }
            else
            {
	            // Otherwise every variant is listed, marked by its localized language name.
	            // Example: a DisplayName of "Chat" with LanguageName "Français" becomes
	            // "Chat(Français)".
	            for(ContactOption languageOption : languageOptions)
	            {
	                ContactService cso = createContactOption(context, languageOption);
	                if (cso != null)
	                {
	                	if(!TextUtils.isEmpty(cso.LanguageName)){
	                		cso.DisplayName = cso.DisplayName + "("+cso.LanguageName+")";
	                	}
	                	else{
	                		cso.DisplayName = cso.DisplayName;
	                	}
	                    contactServices.add(cso);
	                }
	            }
            }

        }
        
        // The result is non-null once the country has rows, but it can be empty if
        // createContactOption rejects all of them.
        return contactServices;
    }

    /**
     * Get all location codes in the contact options.
     * @return List of country codes.
     */
    public List<String> getLocations()
    {
        // Returns null, not an empty list, when there are no rows.
        if (ContactOptions == null)
        {
            return null;
        }
        else if (ContactOptions.size() == 0)
        {
            return null;
        }

        List<String> locations = new ArrayList<String>();

        // Keeps codes in the order first seen and skips duplicates. contains compares with
        // case-sensitive equals, whereas getCountryOptions ignores case.
        for (ContactOption contactOption : ContactOptions)
        {            	
            if (!locations.contains(contactOption.countryCd))
            {
                locations.add(contactOption.countryCd);
            }
        }

        return locations;
    }

    /**
     * Get all the contact options of a country.
     * @param countryCode Given country code
     * @return List of ContactOption objects.
     */
    private List<ContactOption> getCountryOptions(String countryCode)
    {
        if (ContactOptions == null)
        {
            return null;
        }
        else if (ContactOptions.size() == 0)
        {
            return null;
        }

        List<ContactOption> countryOptions = new ArrayList<ContactOption>();

        for (ContactOption contactOption : ContactOptions)
        {
            // Matches ignoring case, so "us" and "US" pick the same rows. Each row's countryCd
            // must be non-null.
            if (contactOption.countryCd.equalsIgnoreCase(countryCode))
            {
                countryOptions.add(contactOption);
            }
        }

        return countryOptions;
    }

    /**
     * Create a ContactService object from the parsed ContactOption information.
     * @param context Calling context
     * @param contactOption Parsed ContactOption object
     * @return Parsed ContactService object
     */
    private ContactService createContactOption(Context context, ContactOption contactOption)
    {
        ContactService contactService = null;
        // Returns null, so the row is skipped, at the first failed check. The checks run in this
        // order: no matching Service, the warranty rule, a missing product support link, a
        // disallowed platform, and an empty or untranslated title.
        Service service = getService(contactOption.serviceCd);
        if (service == null)
        {
            return null;
        }

        if (!serviceIsValid(context, service))
        {
            return null;
        }

        if (service.type.equals(ContactService.PRODUCT_PAGE))
        {
            // A product page service needs a support link Uri already held in the static
            // ProductInformationUtil field; otherwise it is hidden.
            ProductInformation pi = ProductInformationUtil.ProductInformation;
            if (pi == null || pi.SupportLink == null || pi.SupportLink.Uri.isEmpty())
            {
                return null;
            }
        }

        /*
         * Is contactService support by the device platform
         * 
         */
        if (!checkID(HPSystemInfo.SysId, contactOption.platformIdGroup))
            return null;
        
        if (TextUtils.isEmpty(service.serviceTitleTag))
            return null;

        // The title is looked up first only to test it; an empty translation hides the service.
        String serviceName = getLocalization(service.serviceTitleTag);
        if(TextUtils.isEmpty(serviceName)){
        	return null;
        }
        
        contactService = new ContactService();
        contactService.ServiceName = service.serviceCd;
        // Looked up again here and trimmed for display.
        contactService.DisplayName = getLocalization(service.serviceTitleTag).trim();
        // Uses the same <br>-to-CRLF rewrite as ChatContactOptions.parseData, then trims. An
        // unknown tag yields "", which gives an empty Description.
        contactService.Description = getLocalization(service.serviceDescTag).replace("<br> ", "<br>").replace("<br>",		"\r\n").replace("\r\n\r\n", "\r\n").trim();
        contactService.Description2 = getLocalization(service.serviceDesc2Tag).replace("<br> ", "<br>").replace("<br>",	"\r\n").replace("\r\n\r\n", "\r\n").trim();
        contactService.Command = service.command;
        contactService.Type = service.type;
        contactService.RAServiceURL = service.RAServiceURL;
        contactService.Zone = contactOption.supportCenterTimezoneId;
        contactService.SessionTimeout = service.sessionTimeout;
        contactService.Section = service.section;
        contactService.Sort = service.sort;
        contactService.IconLocation = service.iconCd;
        contactService.Path = service.path;
        contactService.LanguageCode = contactOption.languageCd;
        contactService.LanguageName = getLocalization(contactOption.languageCd);
        // formatPhones pairs each number with its localized label, and the result then gets the
        // same line-break rewrite.
        contactService.Phones = formatPhones(contactOption.phoneGroup, contactOption.phoneTextTagGroup).replace("<br> ", "<br>").replace("<br>", "\r\n").replace("\r\n\r\n", "\r\n").trim();
        contactService.LanguageCode = contactOption.languageCd;
        contactService.LanguageName = getLocalization(contactOption.languageCd);  
        // The row's holidayGroup becomes ExclusionsGroup, which ContactService.Run passes on to
        // the screens it launches.
        contactService.ExclusionsGroup = contactOption.holidayGroup;

        
        // Internet stays false for an empty value and for any value other than "true" or "1". This
        // check is case-sensitive, unlike the dispExpired check.
        if(TextUtils.isEmpty(service.internet))
        {
        	contactService.Internet = false;
        }
        else if (service.internet.equals("true") || service.internet.equals("1"))
        {
            contactService.Internet = true;
        }
        
        // Time and WorkingHoursGroup are set only when the row has a working-hour tag. Time is the
        // localized text; WorkingHoursGroup comes from the matching WorkingHour record and stays
        // null if none matches.
        if(!TextUtils.isEmpty(contactOption.workingHourTag))
        {
        	contactService.Time = getLocalization(contactOption.workingHourTag).replace("<br> ", "<br>").replace("<br>",	"\r\n").replace("\r\n\r\n", "\r\n").trim();
        	WorkingHour wh = getWorkingHour(contactOption.workingHourTag);
	        if(wh != null)
	        {
	        	contactService.WorkingHoursGroup = wh.workingHoursGroup;
	        }
        }
        
        return contactService;
    }      

    /**
     * A service passes when dispExpired is "true" in any case or is "1". Otherwise it passes only
     * if HPWarranty reports InWarranty. dispExpired must be non-null.
     */
    private boolean serviceIsValid(Context context, Service service)
    {
        boolean isvalid = true;
        if (!(service.dispExpired.toLowerCase(Locale.US).equals("true") || service.dispExpired.equals("1")))
        {

            HPWarranty warranty = new HPWarranty();
            if (warranty.getWarrantyStatus() != HPWarranty.WarrantyStatus.InWarranty)
            {
                isvalid = false;
            }

        }

        return isvalid;
    }

    /**
     * Get Service object from ServiceCode.
     * @param serviceCode Service code
     * @return Service object
     */
    private Service getService(String serviceCode)
    {
        // Linear search in which the first Service with an equal serviceCd wins. A null result
        // makes createContactOption drop the row.
        for (Service service : Services)
        {
            if (service.serviceCd.equals(serviceCode))
            {
                return service;
            }
        }

        return null;
    }

    /**
     * Check if the making/model is allowed/exclude an array.
     * @param testID A number that represents the making/model
     * @param IDGroup 
     * <pre>
     * 		";" separates IDs. '-' means "not".
     * 
     * 		-205;-207
     * 		Not allowed 205, not allowed 207, allowed others (like 203, 204...)
     * 		
     * 		202;204
     * 		Allowed 202. Allowed 204. Others are not allowed.
     * 
     * 		empty 
     * 		Allowed for all. 
     * 
     * </pre>
     * @return True if allowed. False if excluded.
     */
      private boolean checkID(String testID, String IDGroup)
    {
      
      // IDGroup must be non-null, and an empty group allows every platform.
      if (IDGroup.isEmpty())
          return true;
        
        List<String> exclusionIDs = new ArrayList<String>();
      List<String> allowedIDs = new ArrayList<String>();
      
      // An ID with a leading '-' goes to the exclusion list and the rest go to the allow list. IDs
      // are compared as exact strings, so spaces around them would prevent a match.
      String[] IDs = IDGroup.split(";");
      for(String ID : IDs)
      {
          boolean isExclusion = (ID.indexOf("-") == 0);
          if (isExclusion)
          {
              ID = ID.substring(1);
              exclusionIDs.add(ID);
          }
          else
          {
              allowedIDs.add(ID);
          }    
      }
      
      boolean bAllowed = true;
      
      // Exclusions are checked first and reject at once.
      if(exclusionIDs.size()>0)
      {
          bAllowed = !exclusionIDs.contains(testID);
          if(!bAllowed)
              return bAllowed;
      }
      
      // A non-empty allow list then requires a match. Example: testID "204" with "-205;202;204" is
      // not excluded and is allowed, so the result is true. With "-204;204" the exclusion wins and
      // the result is false. With "-205;202" the ID "203" is rejected because the allow list lacks
      // it.
      if(allowedIDs.size()>0)
      {
          bAllowed = allowedIDs.contains(testID);
          if(!bAllowed)
              return bAllowed;
      }

        return bAllowed;
    }


    /**
     * Format phone groups. Put phone tags to proper positions.
     * For example: 
     * <pre>
     * 		phoneGroup:  				5550100;5550101
     * 		phoneTextTagGroup: tagA;tagB
     * 		===>   5550100 tagA / 5550101 tagB
     * 
     * </pre>		
     * @param phoneGroup Phone numbers
     * @param phoneTextGroup Phone text tags
     * @return Formatted phone string
     */
    private String formatPhones(String phoneGroup, String phoneTextGroup)
    {
        // Returns "" only when both groups are empty; otherwise a null side is treated as empty.
        if (TextUtils.isEmpty(phoneGroup)&&TextUtils.isEmpty(phoneTextGroup))
        {
            return "";
        }

        // Decides below whether the label comes before or after each number.
        String lang = HPSystemInfo.Language;
        phoneGroup = phoneGroup == null ? "" : phoneGroup;
        phoneTextGroup = phoneTextGroup == null ? "" : phoneTextGroup;

        // The ';' counts of both groups are compared, and the shorter group is padded with ';' so
        // that both split into the same number of parts.
        int phoneGroupCharactorCount = getCharactorCount(phoneGroup, ';');
        int phoneTextGroupCharactorCount = getCharactorCount(phoneTextGroup, ';');
        /**
         * 都表示只有一个电话号码。
         */
        if (phoneGroupCharactorCount == 0 && phoneTextGroupCharactorCount == 0){
            // A single number: "5550100" with tag "tagA" gives the number, a space and tagA's
            // localized text. An unknown tag leaves only the number once the result is trimmed.
            String result = phoneGroup + " " + getLocalization(phoneTextGroup.trim());
            return result.trim();
        }
        
        // Example: phones "1;2;3" have two separators and texts "tagA" have none, so texts become
        // "tagA;;" and both split into three parts.
        if (phoneTextGroupCharactorCount < phoneGroupCharactorCount)
        {
            int c = phoneGroupCharactorCount - phoneTextGroupCharactorCount;
            for (int i = 0; i < c; i++)
            {
                phoneTextGroup = phoneTextGroup + ";";
            }
        }
        else if (phoneGroupCharactorCount < phoneTextGroupCharactorCount)
        {
            int c = phoneTextGroupCharactorCount - phoneGroupCharactorCount;
            for (int i = 0; i < c; i++)
            {
                phoneGroup = phoneGroup + ";";
            }
        }

        String[] phones = null;
        String[] texts = null;

        if (!TextUtils.isEmpty(phoneGroup))
        {
            // A limit of -1 keeps trailing empty pieces, so the padding ';' turn into empty parts
            // instead of being dropped.
            phones = phoneGroup.split(";", -1);
        }

        if (!TextUtils.isEmpty(phoneTextGroup))
        {
            texts = phoneTextGroup.split(";", -1);
        }

        String result = "";
        // For Arabic and Hebrew each part puts the label before the number; for other languages
        // the number comes first. Parts are joined with " / ". Example: "5550100;5550101" with
        // "tagA;tagB" gives "5550100 A / 5550101 B", where A and B are the localized texts.
        if ("ar".equals(lang) || "he".equals(lang))
        {
            for (int i = 0; i < phones.length; i++)
            {
                if (i == 0)
                {
                    result = result + getLocalization(texts[i].trim()) + " " + phones[i].trim();
                }
                else
                {
                    /**
                     * ar and he
                     */
                    result = result + " / " + getLocalization(texts[i].trim()) + " " + phones[i].trim();
                }
                // Trimming after each part removes the extra space left by an empty label or
                // number.
                result = result.trim();
            }
        }
        else
        {
            for (int i = 0; i < phones.length; i++)
            {
                if (i == 0)
                {
                    result = result + phones[i].trim() + " " + getLocalization(texts[i].trim());
                }
                else
                {
                    result = result + " / " + phones[i].trim() + " " + getLocalization(texts[i].trim());
                }
                result = result.trim();
            }
        }

        return result.trim();
    }

    /**
     * Get specified charactor count int a string.
     * @param text Given string.
     * @param character Given charactor.
     * @return The count of the given charactor in teh given text.
     */
    private int getCharactorCount(String text, char character)
    {
        // Null or empty text counts as zero.
        if (TextUtils.isEmpty(text))
            return 0;
        char[] chars = new char[text.length()];
        chars = text.toCharArray();
        int count = 0;
        for (char ch : chars)
        {
            if (character == ch)
                count++;
        }

        return count;
    }

    /**
     * Get localized tag based on the tag.
     * @param tag Text tag
     * @return Localized string, or an empty string if the tag is not found
     */
    private String getLocalization(String tag)
    {
        // Linear search in which the first equal tag wins. No match returns "", so callers can
        // chain String methods. A null tag also gives "", provided the stored tags are non-null.
        for (Localization localization : Localizations)
        {
            if (localization.tag.equals(tag))
            {
                return localization.text;
            }
        }

        return "";
    }

    /**
     * Get working hours based on tag.
     * @param workingHoursTag Given tag
     * @return WorkingHour object which contains the tag
     */
    private WorkingHour getWorkingHour(String workingHoursTag)
    {
    	// A null WorkingHours list is allowed and gives null.
    	if(WorkingHours!=null)
    	{
	        for (WorkingHour workingHour : WorkingHours)
	        {
	            if (workingHour.workingHoursTag.equals(workingHoursTag))
	            {
	                return workingHour;
	            }
	        }
    	}

        return null;
    }

    /**
     * Parsed ContactOption information.
     *
     */
    public class ContactOption
    {
        /**
         * Groups rows in getContactOptions and selects the Service in createContactOption.
         */
        public String serviceCd;
        public String countryCd;
        public String languageCd;
        public String supportType;
        public String phoneGroup;
        public String workingHourTag;
        public String productIdGroup;
        /**
         * A ';'-separated list read by checkID, where a leading '-' excludes an ID.
         */
        public String platformIdGroup;
        public String holidayGroup;
        public String supportCenterTimezoneId;
        /**
         * A ';'-separated list of tags, matched by position with phoneGroup in formatPhones.
         */
        public String phoneTextTagGroup;
    }
    
    /**
     * Parsed Working Hour information.
     *
     */
    public class WorkingHour
    {
    	/**
    	 * Matched exactly against ContactOption.workingHourTag.
    	 */
    	public String workingHoursTag;
    	public String workingHoursGroup;
    	public String exclusionsGroup;
    }

    /**
     * Parsed Service information.
     *
     */
    public class Service
    {
        public String serviceCd;
        public String serviceTitleTag;
        public String serviceDescTag;
        public String serviceDesc2Tag;
        public String iconCd;
        public String path;
        public String type;
        public String refurb;
        public String expiration;
        public String warranty;
        public String grace;
        public String RAServiceURL;
        public String prodId;
        public String childGroup;
        public String sessionTimeout;
        public String section;
        /**
         * Copied to ContactService.Sort and parsed as an integer by ComparatorContactService.
         */
        public String sort;
        public String command;
        public String duration;
        /**
         * "true" in any case, or "1", lets the service show whatever the warranty status is.
         */
        public String dispExpired;
        /**
         * "true" or "1", case-sensitive, sets ContactService.Internet.
         */
        public String internet;

    }

    /**
     * Parsed localized string.
     * @see {@link #getLocalization getLocalization} 
     *
     */
    public class Localization
    {
        public String tag;
        public String text;
    }

    /**
     * Parsed resource information.
     *
     */
    public class Resource
    {
        public String Name;
        public String filename;
        public String cabFileSize;
        public String cabFilename;
        public String latestVersion;
        public String needRefresh;
        public String productLineGroup;
    }
}
