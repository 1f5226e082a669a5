/*
 * Parcelable pair of a certificate name and an int type, kept in WorkerInfo's
 * workerCertifications.
 */
package com.dormeno.client.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormeno.client.utils.ParcelUtils;

@SuppressWarnings("serial")
public class WorkerCertification implements BaseType, Parcelable {
	public String certName;
	public int certType;

	public WorkerCertification() {
	};

	/**
	 * Reads the name first and the type second, the order writeToParcel uses. An int read in the
	 * string's place would misread the data.
	 */
	public WorkerCertification(Parcel source) {
		this.certName = ParcelUtils.readStringFromParcel(source);
		this.certType = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeStringToParcel(dest, this.certName);
		dest.writeInt(this.certType);
	}

	/**
	 * Needed by readParcelable, which WorkerInfo's Parcel constructor calls once per
	 * certification.
	 */
	public static final Parcelable.Creator<WorkerCertification> CREATOR = new Parcelable.Creator<WorkerCertification>() {

		@Override
		public WorkerCertification createFromParcel(Parcel source) {
			return new WorkerCertification(source);
		}

		@Override
		public WorkerCertification[] newArray(int size) {
			return new WorkerCertification[size];
		}
	};
}
