/*
 * Moves six string fields describing a coupon across a Parcel through ParcelUtils. The read order
 * in the Parcel constructor mirrors writeToParcel field for field.
 */
package com.dormeno.client.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormeno.client.utils.ParcelUtils;

public class CouponCode implements BaseType, Parcelable {
	
	
	public String couponId;
	public String couponDefineId;
	public String couponCode;
	public String defineName;
	public String value;
	public String couponDefineType;
	
	
	/**
	 * Leaves every field null.
	 */
	public CouponCode() {
	};

	/**
	 * Each read takes the next string in sequence. Adding, removing or reordering a field here
	 * without the same change in writeToParcel shifts every later value into the wrong field.
	 */
	public CouponCode(Parcel source) {
		this.couponId = ParcelUtils.readStringFromParcel(source);
		this.couponDefineId = ParcelUtils.readStringFromParcel(source);
		this.couponCode = ParcelUtils.readStringFromParcel(source);
		this.defineName = ParcelUtils.readStringFromParcel(source);
		this.value = ParcelUtils.readStringFromParcel(source);
		this.couponDefineType = ParcelUtils.readStringFromParcel(source);
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * All six values, value included, are written as text and none is converted.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeStringToParcel(dest, this.couponId);
		ParcelUtils.writeStringToParcel(dest, this.couponDefineId);
		ParcelUtils.writeStringToParcel(dest, this.couponCode);
		ParcelUtils.writeStringToParcel(dest, this.defineName);
		ParcelUtils.writeStringToParcel(dest, this.value);
		ParcelUtils.writeStringToParcel(dest, this.couponDefineType);
	}


	public static final Parcelable.Creator<CouponCode> CREATOR = new Parcelable.Creator<CouponCode>() {

		@Override
		public CouponCode createFromParcel(Parcel source) {
			return new CouponCode(source);
		}

		@Override
		public CouponCode[] newArray(int size) {
			return new CouponCode[size];
		}
	};
}
