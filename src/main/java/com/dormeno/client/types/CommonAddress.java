/*
 * Holds a saved address with its coordinates, log date and location id, and moves it across a
 * Parcel. Fields are written and read in one fixed order, with the date sent as text through
 * DateUtils and parsed back on read.
 */
package com.dormeno.client.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormeno.client.utils.DateUtils;
import com.dormeno.client.utils.ParcelUtils;

import java.text.ParseException;
import java.util.Date;

@SuppressWarnings("serial")
public class CommonAddress implements BaseType, Parcelable{
	public int id;
	/**
	 * 常用地址
	 */
	public String address;
	/**
	 * 纬度
	 */
	public double latitude;
	
	/**
	 * 经度
	 */
	public double longitude;
	
	public Date logdate;
	
	public String locationId;
	
	public CommonAddress(){}
	
	public CommonAddress(Parcel source){
		this.id = source.readInt();
		this.address = ParcelUtils.readStringFromParcel(source);
		this.latitude = source.readDouble();
		this.longitude = source.readDouble();
		try {
			// If the date text cannot be parsed, logdate falls back to the moment of unparcelling
			// rather than failing the whole read.
			this.logdate = DateUtils.parse(ParcelUtils.readStringFromParcel(source));
		} catch (ParseException e) {
			this.logdate = new Date();
		}
		this.locationId = ParcelUtils.readStringFromParcel(source);
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		ParcelUtils.writeStringToParcel(dest, address);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		// Must stay between longitude and locationId, matching the read order in the Parcel
		// constructor.
		ParcelUtils.writeStringToParcel(dest, DateUtils.dateFormat(logdate));
		ParcelUtils.writeStringToParcel(dest, locationId);
	}
	
	public static final Parcelable.Creator<CommonAddress> CREATOR = new Parcelable.Creator<CommonAddress>(){

		@Override
		public CommonAddress createFromParcel(Parcel source) {
			return new CommonAddress(source);
		}

		@Override
		public CommonAddress[] newArray(int size) {
			return new CommonAddress[size];
		}
	};
}
