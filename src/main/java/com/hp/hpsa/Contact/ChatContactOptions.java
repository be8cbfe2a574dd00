/*
 * Rewrites HTML line breaks in Live Chat contact option text as CRLF line breaks. parseData walks
 * each option item and then each of its phone groups, and applies the same three replace steps to
 * every non-empty text field. The object passed in is changed in place and the same reference is
 * returned, so a caller may use either one. The nested item classes are non-static inner classes
 * that only hold public string fields.
 */
package com.hp.hpsa.Contact;

import android.text.TextUtils;

import java.util.List;

/**
 * All Live Chat options information.
 */
public class ChatContactOptions
{
    public List<ChatContactOptionItem> ContactOptions;
    public String Sequence;

    /**
     * A null argument, or one with a null or empty list, is returned untouched. For each field the
     * steps run in a fixed order: drop a space after <br>, turn <br> into CRLF, then collapse one
     * doubled CRLF. Example: "a<br> <br>b" becomes "a<br><br>b", then "a\r\n\r\nb", then "a\r\nb".
     * String.replace does not re-scan its own output, so three breaks in a row end as two.
     */
    public static ChatContactOptions parseData(ChatContactOptions data) {

    	if(data==null || data.ContactOptions==null || data.ContactOptions.isEmpty()){
    		return data;
    	}
    	
    	// Every item in ContactOptions must be non-null, because its fields are read without a
    	// check.
    	for(ChatContactOptionItem item:data.ContactOptions){
    		if(!TextUtils.isEmpty(item.serviceDesc)){
    			item.serviceDesc = item.serviceDesc.replace("<br> ", "<br>");
    			item.serviceDesc = item.serviceDesc.replace("<br>", "\r\n");
    			item.serviceDesc = item.serviceDesc.replace("\r\n\r\n", "\r\n");	
    		}
    		if(!TextUtils.isEmpty(item.countryServiceDesc)){
    			item.countryServiceDesc = item.countryServiceDesc.replace("<br> ", "<br>");
    			item.countryServiceDesc = item.countryServiceDesc.replace("<br>", "\r\n");
    			item.countryServiceDesc = item.countryServiceDesc.replace("\r\n\r\n", "\r\n");	
    		}
    		if(!TextUtils.isEmpty(item.whFee)){
    			item.whFee = item.whFee.replace("<br> ", "<br>");
    			item.whFee = item.whFee.replace("<br>", "\r\n");
    			item.whFee = item.whFee.replace("\r\n\r\n", "\r\n");
    		}
    		if(!TextUtils.isEmpty(item.whDesc)){
    			item.whDesc = item.whDesc.replace("<br> ", "<br>");
    			item.whDesc = item.whDesc.replace("<br>", "\r\n");
    			item.whDesc = item.whDesc.replace("\r\n\r\n", "\r\n");
    		}
    		// A null PhoneGroups skips only the phone fields; the item's other fields have already
    		// been rewritten.
    		if(item.PhoneGroups!=null){
    			// Every phone group entry must be non-null. Its Prefix, Phone and Suffix fields
    			// each get the same three-step rewrite.
    			for(ChatContactOptionItem.PhoneGroupsItem pItem:item.PhoneGroups){
		    		if(!TextUtils.isEmpty(pItem.Prefix)){
		    			pItem.Prefix = pItem.Prefix.replace("<br> ", "<br>");
		    			pItem.Prefix = pItem.Prefix.replace("<br>", "\r\n");
		    			pItem.Prefix = pItem.Prefix.replace("\r\n\r\n", "\r\n");
		    		}
		    		
		    		if(!TextUtils.isEmpty(pItem.Phone)){
		    			pItem.Phone = pItem.Phone.replace("<br> ", "<br>");
		    			pItem.Phone = pItem.Phone.replace("<br>", "\r\n");
		    			pItem.Phone = pItem.Phone.replace("\r\n\r\n", "\r\n");
		    		}
 
		    		if(!TextUtils.isEmpty(pItem.Suffix)){
		    			pItem.Suffix = pItem.Suffix.replace("<br> ", "<br>");
		    			pItem.Suffix = pItem.Suffix.replace("<br>", "\r\n");
		    			pItem.Suffix = pItem.Suffix.replace("\r\n\r\n", "\r\n");
		    		}
    		    }
    		}
    	}
    	
    	return data;
    }

    /**
     * Only serviceDesc, countryServiceDesc, whFee, whDesc and PhoneGroups are changed by
     * parseData; the other fields pass through as they are.
     */
    public class ChatContactOptionItem {
        public String countryCd;
        public String countryServiceDesc;
        public String serviceDesc;
        public String companyId;
        public String openStatus;
        public String remainingOpenTime;
        public String serviceType;
        public String timeZoneOffSet;
        public String chatQueue;
        public String whFee;
        public String whDesc;
        public String en;
        public String serviceUrl;
        public List<PhoneGroupsItem> PhoneGroups;

        public class PhoneGroupsItem{
            public String Prefix;
            public String Phone;
            public String Suffix;
        }
    }
}
