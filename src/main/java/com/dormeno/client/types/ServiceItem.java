/*
 * Holds one service item's category, salary range, unit and display text, and can travel in
 * Intents or Bundles as a Parcelable. writeToParcel and the Parcel constructor mirror each other,
 * and CREATOR rebuilds an item through that constructor.
 */
package com.dormeno.client.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormeno.client.utils.ParcelUtils;

/**
 * 家政人员的一个服务项目。Parcel layout is catId as an int, then catName, salaryMin, salaryMax,
 * salaryUnit and itemPriceDesc as strings; the constructor reads them in that order.
 */
public class ServiceItem implements BaseType, Parcelable {
	public int catId;
	public String catName;
	public String salaryMin;
	public String salaryMax;
	/**
	 * 工资单位名称，如“小时”、“月”
	 */
	public String salaryUnit;
	/**
	 * 用于显示的价格说明
	 */
	public String itemPriceDesc;

	/**
	 * Kept so items can be built field by field, because declaring the Parcel constructor removes
	 * the implicit no-argument one.
	 */
	public ServiceItem() {
	};

	public ServiceItem(Parcel source) {
		this.catId = source.readInt();
		// Each string is read with the same ParcelUtils helper that writeToParcel wrote it with,
		// so both sides agree on the encoding field by field.
		this.catName = ParcelUtils.readStringFromParcel(source);
		this.salaryMin = ParcelUtils.readStringFromParcel(source);
		this.salaryMax = ParcelUtils.readStringFromParcel(source);
		this.salaryUnit = ParcelUtils.readStringFromParcel(source);
		this.itemPriceDesc = ParcelUtils.readStringFromParcel(source);
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.catId);
		ParcelUtils.writeStringToParcel(dest, this.catName);
		ParcelUtils.writeStringToParcel(dest, this.salaryMin);
		ParcelUtils.writeStringToParcel(dest, this.salaryMax);
		ParcelUtils.writeStringToParcel(dest, this.salaryUnit);
		ParcelUtils.writeStringToParcel(dest, this.itemPriceDesc);
	}

	public static final Parcelable.Creator<ServiceItem> CREATOR = new Parcelable.Creator<ServiceItem>() {

		@Override
		public ServiceItem createFromParcel(Parcel source) {
			return new ServiceItem(source);
		}

		@Override
		public ServiceItem[] newArray(int size) {
			// Returns a typed array of nulls that the Parcel code fills in.
			return new ServiceItem[size];
		}
	};
}
