/*
 * Carries one order's details, including an optional WorkerInfo, across a Parcel. writeToParcel
 * emits fourteen strings, two ints and the nested worker in a fixed order, and the Parcel
 * constructor reads them back in that order. The worker is written with writeParcelable, so it
 * carries its own class name and is rebuilt through WorkerInfo's CREATOR.
 */
package com.dormeno.client.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormeno.client.utils.ParcelUtils;

@SuppressWarnings("serial")
public class OrderItem implements BaseType, Parcelable {
	public String orderId;
	public String catId;
	public String workerId;
	public String couponCode;
	public String itemServiceTypeDesc;
	public String itemWorker;
	/**
	 * orderStatus and itemTotalConsumption are the only int fields; every other scalar value,
	 * prices included, travels as a string.
	 */
	public int orderStatus;
	public String itemAddr;
	public String itemPhone;
	public String itemSalaryUnitId;
	public String itemAgreedPrice;
	public String itemPayType;
	public String serviceDateStr;
	public int itemTotalConsumption;
	public String itemWorkBeginTime;
	public String itemWorkEndTime;
	public WorkerInfo worker;
	public OrderItem() {
	};

	public OrderItem(Parcel source) {
		this.orderId = ParcelUtils.readStringFromParcel(source);
		this.catId = ParcelUtils.readStringFromParcel(source);
		this.workerId = ParcelUtils.readStringFromParcel(source);
		this.couponCode = ParcelUtils.readStringFromParcel(source);
		this.itemServiceTypeDesc = ParcelUtils.readStringFromParcel(source);
		this.itemWorker = ParcelUtils.readStringFromParcel(source);
		// This int must be read right after the sixth string, because the Parcel stores values
		// back to back without field names.
		this.orderStatus = source.readInt();
		this.itemAddr = ParcelUtils.readStringFromParcel(source);
		this.itemPhone = ParcelUtils.readStringFromParcel(source);
		this.itemSalaryUnitId = ParcelUtils.readStringFromParcel(source);
		this.itemAgreedPrice = ParcelUtils.readStringFromParcel(source);
		this.itemPayType = ParcelUtils.readStringFromParcel(source);
		this.serviceDateStr = ParcelUtils.readStringFromParcel(source);
		this.itemTotalConsumption = source.readInt();
		this.itemWorkBeginTime = ParcelUtils.readStringFromParcel(source);
		this.itemWorkEndTime = ParcelUtils.readStringFromParcel(source);
		// A null worker written by writeToParcel comes back as null here; a non-null one is
		// rebuilt using WorkerInfo's class loader.
		this.worker = source.readParcelable(WorkerInfo.class
				.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeStringToParcel(dest, this.orderId);
		ParcelUtils.writeStringToParcel(dest, this.catId);
		ParcelUtils.writeStringToParcel(dest, this.workerId);
		ParcelUtils.writeStringToParcel(dest, this.couponCode);
		ParcelUtils.writeStringToParcel(dest, this.itemServiceTypeDesc);
		ParcelUtils.writeStringToParcel(dest, this.itemWorker);
		dest.writeInt(this.orderStatus);
		ParcelUtils.writeStringToParcel(dest, this.itemAddr);
		ParcelUtils.writeStringToParcel(dest, this.itemPhone);
		ParcelUtils.writeStringToParcel(dest, this.itemSalaryUnitId);
		ParcelUtils.writeStringToParcel(dest, this.itemAgreedPrice);
		ParcelUtils.writeStringToParcel(dest, this.itemPayType);
		ParcelUtils.writeStringToParcel(dest, this.serviceDateStr);
		dest.writeInt(this.itemTotalConsumption);
		ParcelUtils.writeStringToParcel(dest, this.itemWorkBeginTime);
		ParcelUtils.writeStringToParcel(dest, this.itemWorkEndTime);
		// Written last, so any field added after worker must also be read after it in the
		// constructor.
		dest.writeParcelable(worker, flags);
	}

	public static final Parcelable.Creator<OrderItem> CREATOR = new Parcelable.Creator<OrderItem>() {

		@Override
		public OrderItem createFromParcel(Parcel source) {
			return new OrderItem(source);
		}

		@Override
		public OrderItem[] newArray(int size) {
			return new OrderItem[size];
		}
	};
}
