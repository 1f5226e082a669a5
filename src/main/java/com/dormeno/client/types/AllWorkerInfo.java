/*
 * Carries a worker count and a list of WorkerInfo entries across an Android Parcel. The Parcel
 * constructor reads back what writeToParcel writes, in the same order: the count, then the list
 * length, then each entry.
 */
package com.dormeno.client.types;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("serial")
public class AllWorkerInfo implements BaseType,Parcelable {
	public int workerCount;
	public Group<WorkerInfo> workerInfos;
	public AllWorkerInfo(){};

	public static final Parcelable.Creator<AllWorkerInfo> CREATOR = new Parcelable.Creator<AllWorkerInfo>() {


		@Override
		public AllWorkerInfo createFromParcel(Parcel source) {
			return new AllWorkerInfo(source);
		}

		@Override
		public AllWorkerInfo[] newArray(int size) {
			return new AllWorkerInfo[size];
		}
	};
	public AllWorkerInfo(Parcel source) {
		// workerCount is parcelled on its own and is not taken from the list size. A value of 5
		// with two entries reads back as 5 and two entries.
		workerCount = source.readInt();
		int size = source.readInt();
		workerInfos = new Group<WorkerInfo>();
		for (int i=0; i<size; i++) {
			WorkerInfo wi = source.readParcelable(WorkerInfo.class.getClassLoader());
			workerInfos.add(wi);
		}
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(workerCount);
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
