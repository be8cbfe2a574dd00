/*
 * Finds the device's product information, using a cached copy in app-private storage when it can
 * and otherwise querying a remote product identification service. That service is queried at most
 * once per day, or again when the location code changes. GetProductInformation drives the flow:
 * IsProductInfoAvailable loads the cached JSON, IsPDSCheckNeeded decides whether a query is due,
 * and getProductInfoFromPDS tries serial number, then product number, then product name before
 * saving the chosen response and the product image. All state is static and shared, and small
 * read-write locks guard the query-in-progress, no-response, location-changed and image-downloaded
 * flags. SetContext must run first, because file access and the stored location baseline depend on
 * it.
 */
package com.hp.hpsa.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.util.ByteArrayBuffer;

public class ProductInformationUtil
{
    /**
     * Application context used for openFileOutput, openFileInput and getFileStreamPath; it stays
     * null until SetContext runs.
     */
    private static Context context;
    /**
     * Shared product info, filled from the internal file or from the service;
     * GetProductInformation returns it directly as long as no location change is pending.
     */
    public static ProductInformation ProductInformation;
    /**
     * Location code stored under PDS_CURRENT_LOCATION, compared with the system's current code to
     * detect a move.
     */
    private static String currentLocation;

    /**
     * True while a service query is in flight, so a concurrent caller gets null instead of
     * starting a second query.
     */
    private static boolean isQueryingPDS;

    private final static ReadWriteLock pdsQueryStatusLock = new ReentrantReadWriteLock();
    private final static Lock pdsQueryStatusReadLock = pdsQueryStatusLock.readLock();
    private final static Lock pdsQueryStatusWriteLock = pdsQueryStatusLock.writeLock();

    /**
     * Set when the first service call returns an empty response and cleared after any query that
     * got a response; callers read it through noResponseFromPDS.
     */
    private static boolean noResponse;

    private final static ReadWriteLock pdsNoResponseLock = new ReentrantReadWriteLock();
    private final static Lock pdsNoResponseReadLock = pdsNoResponseLock.readLock();
    private final static Lock pdsNoResponseWriteLock = pdsNoResponseLock.writeLock();

    /**
     * This lock guards the PRODUCT_IMAGE_DOWNLOADED preference rather than a field.
     */
    private final static ReadWriteLock productImageLock = new ReentrantReadWriteLock();
    private final static Lock productImageStatusReadLock = productImageLock.readLock();
    private final static Lock productImageStatusWriteLock = productImageLock.writeLock();

    /**
     * Latched true once a location change is seen; only a successful query in
     * getProductInfoFromPDS sets it back to false.
     */
    private static boolean locationChanged;
    private final static ReadWriteLock locationChangeLock = new ReentrantReadWriteLock();
    private final static Lock locationChangeReadLock = locationChangeLock.readLock();
    private final static Lock locationChangeWriteLock = locationChangeLock.writeLock();

    /**
     * Decoded image kept in memory; once it is non-null it is returned without reading the file
     * again.
     */
    private static Bitmap ProductImage;

    /**
     * Loads the stored location so checkIfLocationChanged has a baseline; a missing key gives an
     * empty string, which that method treats as no change.
     */
    public static void SetContext(Context appContext)
    {
        context = appContext;
        currentLocation = Utils.GetDefaultSharedPreferences().getString("PDS_CURRENT_LOCATION", "");
    }

    /**
     * Can return null when a query is already running, when the service gives no answer, or when
     * nothing is cached and a check already ran today with an unchanged location.
     */
    public static ProductInformation GetProductInformation()
    {
        if (IsProductInfoAvailable())
        {
            return ProductInformation;
        }

        if (IsPDSCheckNeeded())
        {
            ProductInformation = getProductInfoFromPDS();
        }

        return ProductInformation;
    }

    /**
     * Example: with no cache, a stored check date equal to today and an unchanged location the
     * result is false; if the stored date is yesterday it is true.
     */
    public static boolean IsPDSCheckNeeded()
    {
        boolean needed = false;

        if (!IsProductInfoAvailable())
        {
            needed = !IsPDSCheckedToday() || checkIfLocationChanged();
            Log.d("HPSA", "isPDSCheckNeeded:" + needed);
        }
        else
        {
            Log.d("HPSA", "isPDSCheckNeeded: false");
        }

        return needed;
    }

    /**
     * Compares the stored yyyy-MM-dd string with today's date formatted the same way in the US
     * locale. An empty stored date or a parse error gives false, so a check is needed. In test
     * mode with always-work enabled it always returns false.
     */
    private static boolean IsPDSCheckedToday()
    {
        boolean updatedToday = false;

        if (!TestMode.IsTestMode() || !TestMode.IsAlwaysWork())
        {
            String lastCheckDate = getLastUpdateDate();

            if (!TextUtils.isEmpty(lastCheckDate))
            {
                String curDateStr;
                try
                {
                    // get current date as string
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    Date curDate = f.parse(lastCheckDate);
                    curDate = new Date(System.currentTimeMillis());
                    curDateStr = f.format(curDate);
                    if (lastCheckDate.equalsIgnoreCase(curDateStr))
                    {
                        updatedToday = true;
                    }
                }
                catch (ParseException e)
                {
                    Log.e("HPSA", "error in IsPDSCheckedToday:" + e.getMessage());
                }
            }
        }

        return updatedToday;
    }

    private static String getLastUpdateDate()
    {
        return Utils.GetDefaultSharedPreferences().getString("PDS_LASTCHECKDATE", "");
    }

    /**
     * Called only once the serial number query returns at least one entry, so an empty or failed
     * response still allows a retry the same day; commit writes synchronously.
     */
    private static void setLastUpdateDate()
    {
        SharedPreferences.Editor editor = Utils.GetDefaultSharedPreferences().edit();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date date = new Date(System.currentTimeMillis());

        editor.putString("PDS_LASTCHECKDATE", sdf.format(date));
        editor.commit();
    }

    private static boolean isLocationChanged()
    {
        boolean isLocationChanged;
        locationChangeReadLock.lock();
        isLocationChanged = locationChanged;
        locationChangeReadLock.unlock();

        return isLocationChanged;
    }

    private static void setLocationChangeStatus(boolean appLocationChanged)
    {
        locationChangeWriteLock.lock();
        locationChanged = appLocationChanged;
        Log.d("HPSA", "in setLocationChangeStatus: location change status is set to " + locationChanged);

        locationChangeWriteLock.unlock();
    }

    /**
     * The caller in getProductInfoFromPDS also holds the class monitor, so reading and then
     * setting the flag happen as one step.
     */
    private static boolean isQueryingPDS()
    {
        boolean pdsQueryRunning;
        pdsQueryStatusReadLock.lock();
        pdsQueryRunning = isQueryingPDS;
        pdsQueryStatusReadLock.unlock();

        return pdsQueryRunning;
    }

    private static void setPDSQueryStatus(boolean queryStatus)
    {
        pdsQueryStatusWriteLock.lock();
        isQueryingPDS = queryStatus;
        Log.d("HPSA", "in SetPDSQueryStatus: PDS query status is set to " + isQueryingPDS);

        pdsQueryStatusWriteLock.unlock();
    }

    /**
     * Lets callers tell an empty service response apart from "no check needed" when
     * GetProductInformation returns null.
     */
    public static boolean noResponseFromPDS()
    {
        boolean noResponseFromPDS;
        pdsNoResponseReadLock.lock();
        noResponseFromPDS = noResponse;
        pdsNoResponseReadLock.unlock();

        return noResponseFromPDS;
    }

    private static void setNoResponseStatus(boolean noResponseStatus)
    {
        pdsNoResponseWriteLock.lock();
        noResponse = noResponseStatus;
        Log.d("HPSA", "in seNoResponseStatus: PDS No Response status is set to " + noResponse);

        pdsNoResponseWriteLock.unlock();
    }

    /**
     * The flag lives in shared preferences, so it survives restarts. It is cleared when the stored
     * image fails to decode or when a download throws.
     */
    public static boolean isProductImageDownloaded()
    {
        boolean imageDownloaded;
        productImageStatusReadLock.lock();
        imageDownloaded = Utils.GetDefaultSharedPreferences().getBoolean("PRODUCT_IMAGE_DOWNLOADED", false);
        productImageStatusReadLock.unlock();
        return imageDownloaded;
    }

    private static void setProductImageDownloadedStatus(boolean imageDownloaded)
    {
        productImageStatusWriteLock.lock();
        SharedPreferences preferences = Utils.GetDefaultSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PRODUCT_IMAGE_DOWNLOADED", imageDownloaded).commit();
        productImageStatusWriteLock.unlock();
    }

    /**
     * Tries serial number first. If the first entry has a null, empty or "-N/A-" ProductNumber, it
     * queries by the system product number. It then queries by product name when there is no
     * product number or when that result lacks a ProductName. Each later query replaces
     * productInfo only when it returns a non-empty list, so the best earlier answer survives a
     * failed fallback.
     */
    private static ProductInformation getProductInfoFromPDS()
    {
        String webUri = "http://productinfo.example/ediags/solutions/ProductIdentification";
        String query = "";
        String response = null;
        String productResponse = null;

        ProductInformation productInfo = null;
        WebService webService = null;

        boolean productNameQueryNeeded = false;

        // Synchronizing on the class makes the check and the set one step; without it two threads
        // could both see false and both query.
        synchronized (ProductInformationUtil.class)
        {
            if (isQueryingPDS())
            {
                Log.d("HPSA", "currently querying PDS");
                return null;
            }

            setPDSQueryStatus(true);
        }

        if (TestMode.IsTestMode())
        {
            webUri = TestMode.GetPIDUrl();
        }

        webService = new WebService(webUri, 6, 6);

        // The same location code goes into every query and is later used to validate the h_cc
        // value in the support link.
        String location = HPSystemInfo.GetCurrentLocationCode();

        // first check if we can find product information based on the serial number
        query = "{\"lc\":\"" + HPSystemInfo.Language + "\",\"cc\":\"" + location + "\",\"pk\": [{\"serialNumber\":\""
                + HPSystemInfo.SerialNumber + "\", \"detectMethod\":1}]}";

        response = webService.webInvoke("", query, "application/json");

        // This return comes before the try block, so the finally cleanup does not run; both flags
        // must be reset here or later calls would see a query still running.
        if (TextUtils.isEmpty(response))
        {
            setNoResponseStatus(true);
            setPDSQueryStatus(false);
            return null;
        }

        try
        {
            ProductInformation[] productInfoList = null;
            Gson gson = new Gson();
            productInfoList = gson.fromJson(response, ProductInformation[].class);

            if (productInfoList != null && productInfoList.length > 0)
            {
                // The date is recorded as soon as the serial number query gives an entry, even if
                // the later fallbacks fail.
                setLastUpdateDate();
                productInfo = productInfoList[0];
                // productResponse always holds the raw JSON that produced productInfo, so the
                // saved file matches the entry chosen.
                productResponse = response;

                // failed to find product information from PDS based on serial number ;
                // we will try to find based on product number
                if (productInfo != null
                        && (productInfo.ProductNumber == null || TextUtils.isEmpty(productInfo.ProductNumber) || productInfo.ProductNumber
                                .equalsIgnoreCase("-N/A-")))
                {
                    String productNumber = HPSystemInfo.getProductNumber();
                    if (!TextUtils.isEmpty(productNumber))
                    {
                        query = "{\"lc\":\"" + HPSystemInfo.Language + "\",\"cc\":\"" + location + "\",\"pk\": [{\"ProductNumber\":\""
                                + productNumber + "\", \"detectMethod\":1}]}";
                        response = webService.webInvoke("", query, "application/json");

                        if (!TextUtils.isEmpty(response))
                        {
                            ProductInformation[] productInfoList2 = null;
                            Gson gson2 = new Gson();
                            productInfoList2 = gson2.fromJson(response, ProductInformation[].class);
                            if (productInfoList2 != null && productInfoList2.length > 0)
                            {
                                productInfo = productInfoList2[0];
                                productResponse = response;
                                if (productInfo != null && (productInfo.ProductName == null || TextUtils.isEmpty(productInfo.ProductName)))
                                {
                                    productNameQueryNeeded = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        productNameQueryNeeded = true;
                    }

                    if (productNameQueryNeeded)
                    {
                        query = "{\"lc\":\"" + HPSystemInfo.Language + "\",\"cc\":\"" + location + "\",\"pk\": [{\"ProductName\":\""
                                + HPSystemInfo.getCurrentProductName() + "\", \"detectMethod\":1}]}";
                        response = webService.webInvoke("", query, "application/json");

                        if (!TextUtils.isEmpty(response))
                        {
                            ProductInformation[] productInfoList3 = null;
                            productInfoList3 = new Gson()
                                    .fromJson(response, ProductInformation[].class);
                            if (productInfoList3 != null && productInfoList3.length > 0)
                            {
                                productInfo = productInfoList3[0];
                                productResponse = response;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A parse or other error returns whatever entry was chosen so far; the finally block
            // still runs, so that entry is saved and the flags are cleared.
            Log.e("HPSA", "error occurred in method getProductInfoFromPDS: " + e.getMessage());
            return productInfo;
        }
        finally
        {
            // save product information to the file for future usage
            if (!TextUtils.isEmpty(productResponse) && productInfo != null)
            {
                // Overwrites the cache file with the whole JSON array of the chosen response;
                // getProductInfoFromInternalFile later takes its first element.
                saveProductInfoToFile(productResponse);

                if (productInfo.ProductNumber != null)
                {
                    TextUtils.isEmpty(productInfo.ProductNumber);
                }
                // The persisted flag stops later queries from downloading the image again once a
                // download has succeeded.
                if (!isProductImageDownloaded() && productInfo.LgImgUri != null && !TextUtils.isEmpty(productInfo.LgImgUri))
                {
                    saveProductImages("tablet_large_image.jpg", productInfo.LgImgUri);
                }

                // By now checkIfLocationChanged has already stored the new code as
                // currentLocation, so clearing the latch makes the next check compare against it.
                if (checkIfLocationChanged())
                {
                    setLocationChangeStatus(false);
                }

                // Keeps SupportLink only when its h_lang and h_cc values match the current
                // language and location, ignoring case. Example: "...?h_lang=en&h_cc=us" is kept
                // for language "en" and location "us", but location "gb" nulls it. A link missing
                // either tag is also nulled, and the index > 0 test treats a tag at position 0 as
                // missing.
                if (productInfo.SupportLink != null && !TextUtils.isEmpty(productInfo.SupportLink.Uri))
                {
                    String supportLinkString = productInfo.SupportLink.Uri;
                    String langTagInSupportLink = "h_lang=";
                    String locationTagInSupportLink = "h_cc=";

                    int langTagIndexInSupportLink = supportLinkString.indexOf(langTagInSupportLink);
                    int locationTagIndexInSupportLink = supportLinkString.indexOf(locationTagInSupportLink);

                    if (langTagIndexInSupportLink > 0 && locationTagIndexInSupportLink > 0)
                    {
                        int langCodeIndexInSupportLink = langTagIndexInSupportLink + langTagInSupportLink.length();
                        // Exactly two characters after each tag are taken as the code.
                        String langCodeInSupportLink = supportLinkString.substring(langCodeIndexInSupportLink, langCodeIndexInSupportLink + 2);
                        int locationCodeIndexInSupportLink = locationTagIndexInSupportLink + locationTagInSupportLink.length();
                        String locationCodeInSupportLink = supportLinkString.substring(locationCodeIndexInSupportLink,
                                locationCodeIndexInSupportLink + 2);

                        if (!TextUtils.isEmpty(langCodeInSupportLink) && !TextUtils.isEmpty(locationCodeInSupportLink)
                                && (!langCodeInSupportLink.equalsIgnoreCase(HPSystemInfo.Language) || !locationCodeInSupportLink.equalsIgnoreCase(location)))
                        {
                            // Only the in-memory object changes; the file saved above keeps the
                            // original link, so a reload from the file validates it again only if
                            // another query runs.
                            productInfo.SupportLink = null;
                        }
                    }
                    else
                    {
                        // invalid support link, thus set it null
                        productInfo.SupportLink = null;
                    }
                }
            }
            // Runs on every path once a first response arrived, including the exception path, so
            // the in-progress flag is always released.
            setNoResponseStatus(false);
            setPDSQueryStatus(false);
        }

        return productInfo;
    }

    /**
     * Writes the string's bytes in the platform default charset to productInformation.dat in
     * private mode; errors are logged and not rethrown.
     */
    private static void saveProductInfoToFile(String jsonString)
    {
        try
        {
            FileOutputStream outputStream = context.openFileOutput("productInformation.dat", Context.MODE_PRIVATE);
            outputStream.write(jsonString.getBytes());

            outputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("HPSA", "SaveProductInfoToFile : " + e.getMessage());
        }
    }

    // Download product image from the url and save it to local storage
    private static void saveProductImages(String fileName, String imageUrlString)
    {
        URL imageurl = null;
        try
        {
            imageurl = new URL(imageUrlString);
        }
        catch (MalformedURLException e1)
        {
            Log.e("HPSA", "error saving image: " + e1.getMessage());
        }
        // Initial capacity of the byte buffer; ByteArrayBuffer grows as bytes are appended, so
        // this does not cap the image size.
        int FILE_SIZE = 1024;
        URLConnection ucon;
        FileOutputStream outputStream = null;
        try
        {
            // openFileOutput creates or truncates the file before the connection opens. If the
            // download then fails the file is left empty, so internalGetProductImage fails to
            // decode it and clears the downloaded flag.
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ucon = imageurl.openConnection();
            // Connect timeout of 5 s and read timeout of 8 s, in milliseconds.
            ucon.setConnectTimeout(5000);
            ucon.setReadTimeout(8000);
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayBuffer baf = new ByteArrayBuffer(FILE_SIZE);
            int current = 0;
            // Reads one byte at a time through the buffered stream until read returns -1 at end of
            // stream.
            while ((current = bis.read()) != -1)
            {
                baf.append((byte) current);
            }
            bis.close();

            // Only a non-empty body marks the image as downloaded; an empty body logs and leaves
            // the flag as it was.
            if (!baf.isEmpty())
            {
                Log.d("HPSA", "successfully downloaded picture, the size is: " + baf.length());
                outputStream.write(baf.toByteArray());
                outputStream.flush();
                setProductImageDownloadedStatus(true);
            }
            else
            {
                Log.d("HPSA", "download picture failed");
            }
        }
        catch (Exception e)
        {
            // Any failure marks the image as not downloaded, so the next successful query or a
            // DownloadProductImage call fetches it again.
            setProductImageDownloadedStatus(false);
            e.printStackTrace();
            Log.e("HPSA", "error saving image: " + e.getMessage());
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    Log.e("HPSA", "error closing the outputstream when downloading image: " + e.getMessage());
                }
            }
        }
    }

    /**
     * A file that exists but does not decode clears the downloaded flag so it gets fetched again.
     * A missing file throws into the catch and returns null without touching the flag.
     */
    private static Bitmap internalGetProductImage(String name)
    {
        Bitmap bm = null;
        InputStream fis = null;
        try
        {
            fis = context.openFileInput(name);
            if (fis != null)
            {
                bm = BitmapFactory.decodeStream(fis);
                if (bm == null)
                {
                    setProductImageDownloadedStatus(false);
                }
                fis.close();
            }
        }
        catch (Exception e)
        {
            Log.e("HPSA", "error getting product image: " + e.getMessage());
            bm = null;
        }
        return bm;
    }

    /**
     * Downloads regardless of the downloaded flag, loading info from the file first if memory is
     * empty. It does not reset ProductImage, so GetLocalProductImage keeps returning a bitmap
     * decoded earlier.
     */
    public static void DownloadProductImage()
    {
        if (ProductInformation == null)
        {
            ProductInformation = getProductInfoFromInternalFile();
        }

        if (ProductInformation != null && ProductInformation.LgImgUri != null && !TextUtils.isEmpty(ProductInformation.LgImgUri))
        {
            saveProductImages("tablet_large_image.jpg", ProductInformation.LgImgUri);
        }
    }

    /**
     * A null result is not kept, so each call tries the file again until one decodes.
     */
    public static Bitmap GetLocalProductImage()
    {
        if (ProductImage != null)
        {
            return ProductImage;
        }

        ProductImage = internalGetProductImage("tablet_large_image.jpg");

        return ProductImage;
    }

    /**
     * Reads the whole file as UTF-8, one char at a time. Read errors return null, and a JSON parse
     * error or an empty array also gives null. Only the first array element is used.
     */
    private static ProductInformation getProductInfoFromInternalFile()
    {
        ProductInformation productInfo = null;
        File file = context.getFileStreamPath("productInformation.dat");

        if (file.exists())
        {
            StringBuffer strContent = new StringBuffer("");
            FileInputStream fin = null;
            int ch;
            try
            {
                fin = new FileInputStream(file);
                InputStreamReader reader = new InputStreamReader(fin, "UTF-8");
                while ((ch = reader.read()) != -1)
                {
                    strContent.append((char) ch);
                }

                fin.close();
            }
            catch (FileNotFoundException e)
            {
                Log.e("HPSA", "getProductLookupFromInternalFile : " + e.getMessage());
                return null;
            }
            catch (IOException ioe)
            {
                Log.e("HPSA", "getProductLookupFromInternalFile : " + ioe.getMessage());
                return null;
            }

            ProductInformation[] productInfoList = null;
            Gson gson = new Gson();
            try
            {
                productInfoList = gson.fromJson(strContent.toString(), ProductInformation[].class);
            }
            catch (JsonParseException e)
            {
                Log.e("HPSA", "getProductLookupFromInternalFile : " + e.getMessage());
            }

            if (productInfoList != null && productInfoList.length > 0)
            {
                productInfo = productInfoList[0];
            }
        }

        return productInfo;
    }

    /**
     * Returns false while a location change is pending, even if an object is cached, which pushes
     * callers toward a new query. When memory is empty it loads lazily from the file.
     */
    public static boolean IsProductInfoAvailable()
    {
        boolean available = false;

        if (!checkIfLocationChanged())
        {
            if (ProductInformation == null)
            {
                ProductInformation = getProductInfoFromInternalFile();
            }

            if (ProductInformation != null)
            {
                available = true;
            }
        }

        return available;
    }

    /**
     * Once the latch is set it returns true without comparing codes again. Otherwise it compares
     * the stored and system codes and stores any new non-empty system code. Example: stored "us"
     * and system "gb" sets the latch and makes "gb" the baseline; later calls stay true through
     * the latch until a successful query clears it.
     */
    private static boolean checkIfLocationChanged()
    {
        boolean changed = false;

        if (isLocationChanged())
        {
            changed = true;
        }
        else
        {
            String appLocation = HPSystemInfo.GetCurrentLocationCode();

            // First run: with no stored code no change is reported, but the block below still
            // stores the system code as the baseline.
            if (TextUtils.isEmpty(currentLocation))
            {
                setLocationChangeStatus(false);
                changed = false;
            }
            else if (!currentLocation.equalsIgnoreCase(appLocation))
            {
                setLocationChangeStatus(true);
                changed = true;
            }

            if (!TextUtils.isEmpty(appLocation) && (!currentLocation.equalsIgnoreCase(appLocation)))
            {
                currentLocation = appLocation;
                SharedPreferences.Editor editor = Utils.GetDefaultSharedPreferences().edit();
                editor.putString("PDS_CURRENT_LOCATION", currentLocation);
                editor.commit();
            }
        }

        return changed;
    }
}
