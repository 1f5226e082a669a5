/*
 * Describes a service request with counts of worker responses and a list of ServiceResponseInfo
 * entries, and moves it across a Parcel. writeToParcel emits the scalar fields, the log date as
 * text, the two counts, then the list length and each response. The Parcel constructor reads the
 * same sequence back and always builds a non-null list.
 */
package com.dormeno.client.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormeno.client.utils.DateUtils;
import com.dormeno.client.utils.ParcelUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

@SuppressWarnings("serial")
public class ShoutInfo implements BaseType, Parcelable {
	public int id;
	
	public String requestId;
	
	public int serviceType;
	
	public String serviceName;
	
	public long serviceTime;
	
	public String serviceAddr;
	public String otherRequired;
	
	public String addressId;
	
	/**
	 * Unlike AllWorkerInfo, workerCount here is a string and travels through ParcelUtils.
	 */
	public String workerCount;
	
	public Date logdate;
	
	/**
	 * 回应呼叫的家政人员数目
	 */
	public int responseCount = 0;
	
	/**
	 * Kept apart from responseCount and parcelled right after it. Neither count is derived from
	 * workerInfos.size().
	 */
	public int newResponseCount = 0;
	/**
	 * 响应本次请求家政人员列表
	 */
	public List<ServiceResponseInfo> workerInfos;
	
	public ShoutInfo(){};

	@SuppressWarnings("unchecked")
	public ShoutInfo(Parcel source) {
		this.id = source.readInt();
		this.requestId = ParcelUtils.readStringFromParcel(source);
		this.serviceType = source.readInt();
		this.serviceName = ParcelUtils.readStringFromParcel(source);
		this.serviceTime = source.readLong();
		this.serviceAddr = ParcelUtils.readStringFromParcel(source);
		this.otherRequired = ParcelUtils.readStringFromParcel(source);
		this.addressId = ParcelUtils.readStringFromParcel(source);
		this.workerCount = ParcelUtils.readStringFromParcel(source);
		try {
			// An unparseable date string does not stop the read. logdate becomes the current time
			// and the remaining fields still follow.
			this.logdate = DateUtils.parse(ParcelUtils.readStringFromParcel(source));
		} catch (ParseException e) {
			this.logdate = new Date();
		}
		this.responseCount = source.readInt();
		this.newResponseCount = source.readInt();
		int size = source.readInt();
		// Declared as a List but rebuilt as a Group, whatever List type was written.
		workerInfos = new Group<ServiceResponseInfo>();
		for (int i=0; i<size; i++) {
			// Each entry is rebuilt as a ServiceResponseInfo through that class's CREATOR, found
			// from the class name writeParcelable stored with it.
			ServiceResponseInfo response = source.readParcelable(WorkerInfo.class.getClassLoader());
			workerInfos.add(response);
		}
	}
	
	public static final Parcelable.Creator<ShoutInfo> CREATOR = new Parcelable.Creator<ShoutInfo>() {
		
		@Override
		public ShoutInfo createFromParcel(Parcel source) {
			return new ShoutInfo(source);
		}

		@Override
		public ShoutInfo[] newArray(int size) {
			return new ShoutInfo[size];
		}
		
	};
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		ParcelUtils.writeStringToParcel(dest, this.requestId);
		dest.writeInt(this.serviceType);
		ParcelUtils.writeStringToParcel(dest, this.serviceName);
		dest.writeLong(serviceTime);
		ParcelUtils.writeStringToParcel(dest, serviceAddr);
		ParcelUtils.writeStringToParcel(dest, this.otherRequired);
		ParcelUtils.writeStringToParcel(dest, this.addressId);
		ParcelUtils.writeStringToParcel(dest, this.workerCount);
		// The date goes out as formatted text, so its round trip depends on DateUtils.parse
		// accepting what DateUtils.dateFormat produces.
		ParcelUtils.writeStringToParcel(dest, DateUtils.dateFormat(this.logdate));
		dest.writeInt(this.responseCount);
		dest.writeInt(this.newResponseCount);
		if (workerInfos != null) {
			int size = workerInfos.size();
			dest.writeInt(size);
			for (int i=0; i<size; i++) {
				dest.writeParcelable(workerInfos.get(i), flags);
			}
		} else {
			// the reader always expects a count
			dest.writeInt(0);
		}
	}
}
