/*
 * Wraps a single WorkerInfo so it can be parcelled. The Parcel constructor and writeToParcel each
 * handle only that one nested value.
 */
package com.dormeno.client.types;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("serial")
public class ServiceResponseInfo implements BaseType, Parcelable {
	public WorkerInfo worker;
	public ServiceResponseInfo(){};

	public static final Parcelable.Creator<ServiceResponseInfo> CREATOR = new Parcelable.Creator<ServiceResponseInfo>() {


		@Override
		public ServiceResponseInfo createFromParcel(Parcel source) {
			return new ServiceResponseInfo(source);
		}

		@Override
		public ServiceResponseInfo[] newArray(int size) {
			return new ServiceResponseInfo[size];
		}
	};
	public ServiceResponseInfo(Parcel source) {
		// Uses WorkerInfo's class loader to rebuild the nested worker. A worker written as null
		// reads back as null.
		WorkerInfo wi = source.readParcelable(WorkerInfo.class.getClassLoader());
		worker = wi;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(worker, flags);
	}

}
