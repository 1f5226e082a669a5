/*
 * Parcelable holder for one evaluation entry, kept in CustomerEvaluation's item list.
 */
package com.dormeno.client.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormeno.client.utils.ParcelUtils;

/**
 * Three string fields, parcelled in the order userMobile, itemDesc, itemDate. itemDate stays as text
 * and is not parsed into a Date.
 */
@SuppressWarnings("serial")
public class CustomerEvaluationItem implements BaseType, Parcelable {
	public String userMobile;
	public String itemDesc;
	public String itemDate;

	/**
	 * Leaves all three strings null.
	 */
	public CustomerEvaluationItem() {
	};

	/**
	 * Reads the strings in the order writeToParcel emits them. Changing one side alone leaves the
	 * fields holding each other's text.
	 */
	public CustomerEvaluationItem(Parcel source) {
		this.userMobile = ParcelUtils.readStringFromParcel(source);
		this.itemDesc = ParcelUtils.readStringFromParcel(source);
		this.itemDate = ParcelUtils.readStringFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeStringToParcel(dest, this.userMobile);
		ParcelUtils.writeStringToParcel(dest, this.itemDesc);
		ParcelUtils.writeStringToParcel(dest, this.itemDate);
	}

	/**
	 * CREATOR is the static field Android looks up when readParcelable rebuilds an item, as
	 * CustomerEvaluation's Parcel constructor does for each entry.
	 */
	public static final Parcelable.Creator<CustomerEvaluationItem> CREATOR = new Parcelable.Creator<CustomerEvaluationItem>() {

		@Override
		public CustomerEvaluationItem createFromParcel(Parcel source) {
			return new CustomerEvaluationItem(source);
		}

		@Override
		public CustomerEvaluationItem[] newArray(int size) {
			return new CustomerEvaluationItem[size];
		}
	};
}
