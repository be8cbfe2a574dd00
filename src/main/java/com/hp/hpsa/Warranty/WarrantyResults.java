/*
 * Parses an XML warranty response into at most one DeviceWarranty holding a warranty start date, a
 * warranty end date and a care pack end date. A single pull-parser pass collects two lists of
 * string maps. One list holds header offers, which link an obligation identifier to a product type
 * code. The other holds service obligations, which carry dates and type codes. A second pass pairs
 * each obligation with the header offers of equal identifier and classifies it, using the offer's
 * product type code if present and otherwise the obligation's own type codes; dates from later
 * classified obligations overwrite earlier ones.
 */
package com.hp.hpsa.Warranty;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WarrantyResults {

    /**
     * Immutable holder of the three date strings as read from the XML; any of them may be null or
     * empty, since the values come straight from map lookups.
     */
    public static class DeviceWarranty
    {
        public final String WarrantyStartDate;
        public final String WarrantyEndDate;
        public final String WarrantyContractEndDate;

        private DeviceWarranty(String WarrantyStartDate, String WarrantyEndDate, String WarrantyContractEndDate)
        {
            this.WarrantyStartDate = WarrantyStartDate;
            this.WarrantyEndDate = WarrantyEndDate;
            this.WarrantyContractEndDate = WarrantyContractEndDate;
        }
    }

    /**
     * The given stream is closed in the finally block whether parsing succeeds or throws, so the
     * caller must not use it afterwards. Returns an empty list when no obligation yields a date.
     */
    public List<DeviceWarranty> parse(InputStream in) throws XmlPullParserException, IOException
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in,  "UTF-8");

            return readFeed(parser);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Tags are matched by name wherever they occur, without checking nesting. Each row map is
     * created at its opening container tag and appended at its closing tag, and a flag marks that
     * the row is open and may receive child values.
     */
    private List<DeviceWarranty> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        List<DeviceWarranty> entries= new ArrayList<DeviceWarranty>();;

        int eventType = parser.getEventType();

        // One map per service obligation, with keys for start date, end date, identifier, warranty
        // type code and obligation type code; a key whose tag never appeared is absent and reads
        // back as null.
        List<HashMap<String, String>> obligationsMapList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> rowObligationsMap = null;

        // One map per header offer, keyed by serviceObligationIdentifier and
        // serviceProductTypeCode.
        List<HashMap<String, String>> obligationsHeaderOfferMapList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> rowObligationsHeaderOfferMap = null;

        String warrantyStartDate = "";
        String warrantyEndDate = "";
        String carePackEndDate = "";

        // These two flags describe the obligation being classified. Once set inside the inner loop
        // they stay true for the remaining header offers and are cleared only after all offers
        // have been checked for that obligation.
        boolean isWarranty = false;
        boolean isHardwareCarePack = false;
        boolean isObligationsCanAddToMap = false;
        boolean isHeadOfferCanAddToMap = false;

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {

                case XmlPullParser.START_TAG:
                    String nodeName = parser.getName();
                    if ("lnkServiceObligationHeaderOffer".equals(nodeName))
                    {
                        isHeadOfferCanAddToMap = true;
                        rowObligationsHeaderOfferMap = new HashMap<String, String>();
                        Log.v("HPSA", "nodeName is: " + nodeName);
                    }

                    if (isHeadOfferCanAddToMap && "serviceObligationIdentifier".equals(nodeName))
                    {
                        // nextText returns the element's text and leaves the parser on its
                        // END_TAG, so the parser.next() at the end of the loop moves past this
                        // element.
                        String temp = parser.nextText();
                        rowObligationsHeaderOfferMap.put("serviceObligationIdentifier", temp);
                    }

                    if (isHeadOfferCanAddToMap && "serviceProductTypeCode".equals(nodeName))
                    {
                        String temp = parser.nextText();
                        rowObligationsHeaderOfferMap.put("serviceProductTypeCode", temp);
                    }

                    if ("lnkServiceObligations".equals(nodeName))
                    {
                        isObligationsCanAddToMap = true;
                        rowObligationsMap = new HashMap<String, String>();
                        Log.v("HPSA", "nodeName is: " + nodeName);
                    }

                    if (isObligationsCanAddToMap && "serviceObligationStartDate".equals(nodeName))
                    {
                        String temp = parser.nextText();
                        rowObligationsMap.put("serviceObligationStartDate", temp);
                    }

                    if (isObligationsCanAddToMap && "serviceObligationEndDate".equals(nodeName))
                    {
                        String temp = parser.nextText();
                        rowObligationsMap.put("serviceObligationEndDate", temp);
                    }

                    // serviceObligationIdentifier is stored in every row that is open at that
                    // moment, so one tag can fill both maps; an open header offer has read its text.
                    if (isObligationsCanAddToMap && "serviceObligationIdentifier".equals(nodeName))
                    {
                        String temp = isHeadOfferCanAddToMap ? rowObligationsHeaderOfferMap.get("serviceObligationIdentifier") : parser.nextText();
                        rowObligationsMap.put("serviceObligationIdentifier", temp);
                    }

                    if (isObligationsCanAddToMap && "warrantyTypeCode".equals(nodeName))
                    {
                        String temp = parser.nextText();
                        rowObligationsMap.put("warrantyTypeCode", temp);
                    }

                    if (isObligationsCanAddToMap && "serviceObligationTypeCode".equals(nodeName))
                    {
                        String temp = parser.nextText();
                        rowObligationsMap.put("serviceObligationTypeCode", temp);
                    }

                    break;

                case XmlPullParser.END_TAG:

                    // The row is appended at its end tag even if no child value was read, so an
                    // obligation without recognised children becomes an empty map.
                    if ("lnkServiceObligations".equals(parser.getName()))
                    {
                        obligationsMapList.add(rowObligationsMap);
                        isObligationsCanAddToMap = false;
                    }

                    if ("lnkServiceObligationHeaderOffer".equals(parser.getName()))
                    {
                        obligationsHeaderOfferMapList.add(rowObligationsHeaderOfferMap);
                        isHeadOfferCanAddToMap = false;
                    }
                    break;

                default:
                    break;
            }
            eventType = parser.next();
        }


        Log.v("HPSA", "obligationsMapList.size() is: " + obligationsMapList.size());

        // Example: obligation A has id "1" and dates S1 to E1, obligation B has id "2" and end
        // date E2, and the offers map "1" to "FR" and "2" to "HS2". A sets the warranty dates to
        // S1 and E1, and B sets the care pack end to E2, giving one entry (S1, E1, E2). With no
        // header offers the inner loop never runs, no date is set and the list stays empty.
        for (int i=0;i<obligationsMapList.size();i++)
        {
            Log.v("HPSA", "obligationsMapList serviceObligationStartDate is: " + obligationsMapList.get(i).get("serviceObligationStartDate"));
            Log.v("HPSA", "obligationsMapList serviceObligationEndDate is: " + obligationsMapList.get(i).get("serviceObligationEndDate"));
            Log.v("HPSA", "obligationsMapList serviceObligationIdentifier is: " + obligationsMapList.get(i).get("serviceObligationIdentifier"));
            Log.v("HPSA", "obligationsMapList warrantyTypeCode is: " + obligationsMapList.get(i).get("warrantyTypeCode"));
            Log.v("HPSA", "obligationsMapList serviceObligationTypeCode is: " + obligationsMapList.get(i).get("serviceObligationTypeCode"));

            String serviceObligationIdentifier = obligationsMapList.get(i).get("serviceObligationIdentifier");

            for (int j=0; j<obligationsHeaderOfferMapList.size(); j++) {
                Log.v("HPSA", "obligationsHeaderOfferMapList serviceObligationIdentifier is:" + obligationsHeaderOfferMapList.get(j).get("serviceObligationIdentifier"));
                Log.v("HPSA", "obligationsHeaderOfferMapList serviceProductTypeCode is:" + obligationsHeaderOfferMapList.get(j).get("serviceProductTypeCode"));

                String headerServiceObligationIdentifier = obligationsHeaderOfferMapList.get(j).get("serviceObligationIdentifier");

                // TextUtils.equals also treats two nulls as equal, so an obligation and a header
                // offer that both lack an identifier count as a match.
                if(TextUtils.equals(serviceObligationIdentifier, headerServiceObligationIdentifier))
                {
                    String serviceProductTypeCode = obligationsHeaderOfferMapList.get(j).get("serviceProductTypeCode");

                    // A non-empty product type code decides on its own: "FR" marks a warranty and
                    // a code starting with "HS" marks a hardware care pack. The obligation's own
                    // codes are consulted only when the offer's code is missing or empty.
                    if(serviceProductTypeCode != null && !serviceProductTypeCode.isEmpty())
                    {
                        if(serviceProductTypeCode.equals("FR")) isWarranty = true;
                        else if(serviceProductTypeCode.startsWith("SS")) {}
                        else if(serviceProductTypeCode.startsWith("HS")) isHardwareCarePack = true;
                    }
                    else
                    {
                        String serviceObligationTypeCode = obligationsMapList.get(i).get("serviceObligationTypeCode");
                        String warrantyTypeCode = obligationsMapList.get(i).get("warrantyTypeCode");

                        // Checked in order, and the first match wins: obligation type "W", then
                        // "C" or "P", then warranty type "FR", then "BW". "C", "P" and "BW" set
                        // both flags, so an obligation of type "C" with end date E supplies E as
                        // both the warranty end date and the care pack end date.
                        if ("W".equals(serviceObligationTypeCode)) // hw warranty
                            isWarranty = true;
                        else if ("C".equals(serviceObligationTypeCode) || "P".equals(serviceObligationTypeCode)) // hw carepack...
                        {
                            isWarranty = true;
                            isHardwareCarePack = true;
                        }
                        else if ("FR".equals(warrantyTypeCode)) // hw warranty
                            isWarranty = true;
                        else if ("BW".equals(warrantyTypeCode))
                        {
                            isWarranty = true;
                            isHardwareCarePack = true;
                        }
                    }
                }

                Log.v("HPSA", "isWarranty is: " + isWarranty);
                Log.v("HPSA", "isHardwareCarePack is: " + isHardwareCarePack);

                // These checks run after every header offer, so once the flags are set the same
                // dates from obligation i are written again on each later offer.
                if(isWarranty)
                {
                    warrantyStartDate = obligationsMapList.get(i).get("serviceObligationStartDate");
                    warrantyEndDate = obligationsMapList.get(i).get("serviceObligationEndDate");
                }

                if(isHardwareCarePack) carePackEndDate = obligationsMapList.get(i).get("serviceObligationEndDate");
            }

            // Reset so that the next obligation starts unclassified.
            isWarranty = false;
            isHardwareCarePack = false;
        }

        Log.v("HPSA", "WSD is: " + warrantyStartDate);
        Log.v("HPSA", "WED is: " + warrantyEndDate);
        Log.v("HPSA", "HED is: " + carePackEndDate);

        // TextUtils.isEmpty treats null as empty, so a date missing from its map does not by
        // itself create an entry; one non-empty date among the three is enough.
        if(!TextUtils.isEmpty(warrantyStartDate) || !TextUtils.isEmpty(warrantyEndDate) || !TextUtils.isEmpty(carePackEndDate)) {
            DeviceWarranty entry = new DeviceWarranty(warrantyStartDate, warrantyEndDate, carePackEndDate);
            if (entry != null) entries.add(entry);
        }

        return entries;
    }

}
