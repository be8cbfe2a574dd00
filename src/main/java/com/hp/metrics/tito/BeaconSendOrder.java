package com.hp.metrics.tito;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * An order to send a beacon, handed to an IntentService as a Parcelable.
 * 
 */

public class BeaconSendOrder implements Parcelable {
	private String fullUrl;
	private String keyUrl;
	private int metricCnt;
	/**
	 * The flag is stored as an int, 1 or 0, so it can be written to a Parcel with writeInt.
	 */
	private int onlyOneTryInt;
	

	public BeaconSendOrder (String keyUrl, int count, String fullUrl, boolean oneTryFlag)
	{
		this.fullUrl = fullUrl;
		this.keyUrl = keyUrl;
		this.metricCnt = count;
		if(oneTryFlag) onlyOneTryInt = 1;
		else onlyOneTryInt = 0;
	}
	
	/**
	 * Fields must be read in the same order writeToParcel writes them: fullUrl, keyUrl, metricCnt,
	 * onlyOneTryInt.
	 */
	public BeaconSendOrder(Parcel in) {
		this.fullUrl = in.readString();
		this.keyUrl = in.readString();
		this.metricCnt = in.readInt();
		this.onlyOneTryInt = in.readInt();
	}

	/* retrieve the full URL to request */
	public String getFullUrl() {
		return fullUrl;
	}
	/* retrieve the URL used as the key of the batched beacons */
	public String getKeyUrl() {
		return keyUrl;
	}
	public int getCount() {
		return metricCnt;
	}
	public boolean getOnlyOneTryFlag() {
		// Only the value 1 counts as true.
		if(onlyOneTryInt == 1) return true;
		else return false;
	}
	
	
	public int describeContents()
	{
		return 0;
	}
		
	public static final Parcelable.Creator<BeaconSendOrder> CREATOR = new Parcelable.Creator<BeaconSendOrder>() {
		
		public BeaconSendOrder createFromParcel(Parcel in) {
			
			return new BeaconSendOrder(in);
		}
		
		public BeaconSendOrder[] newArray(int size) {
			
			return new BeaconSendOrder[size];
		}
	};
	

	/**
	 * Changing this order requires the same change in the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fullUrl);
		dest.writeString(keyUrl);
		dest.writeInt(metricCnt);
		dest.writeInt(onlyOneTryInt);
	}
}
