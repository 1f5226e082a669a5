/*
 * Moves a region record across a Parcel: its ids, name, type and coordinates, held both as two
 * doubles and as one string. The Parcel constructor reads the fields in the order writeToParcel
 * writes them.
 */
package com.dormeno.client.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormeno.client.utils.ParcelUtils;

@SuppressWarnings("serial")
public class WorkerRegion implements BaseType, Parcelable {
	public String workerRegionId;
	public String regionId;
	public String regionName;
	public String regionType;
	public double lon;
	public double lat;
	/**
	 * regionLonLat is kept as separate text beside lon and lat; nothing here derives one from the
	 * other.
	 */
	public String regionLonLat;

	public WorkerRegion() {
	};

	public WorkerRegion(Parcel source) {
		this.workerRegionId = ParcelUtils.readStringFromParcel(source);
		this.regionId = ParcelUtils.readStringFromParcel(source);
		this.regionName = ParcelUtils.readStringFromParcel(source);
		this.regionType = ParcelUtils.readStringFromParcel(source);
		// The two doubles sit between regionType and regionLonLat in the stream. Reading them
		// anywhere else would misalign every later field.
		this.lon = source.readDouble();
		this.lat = source.readDouble();
		this.regionLonLat = ParcelUtils.readStringFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeStringToParcel(dest, this.workerRegionId);
		ParcelUtils.writeStringToParcel(dest, this.regionId);
		ParcelUtils.writeStringToParcel(dest, this.regionName);
		ParcelUtils.writeStringToParcel(dest, this.regionType);
		dest.writeDouble(this.lon);
		dest.writeDouble(this.lat);
		ParcelUtils.writeStringToParcel(dest, this.regionLonLat);
	}

	public static final Parcelable.Creator<WorkerRegion> CREATOR = new Parcelable.Creator<WorkerRegion>() {

		@Override
		public WorkerRegion createFromParcel(Parcel source) {
			return new WorkerRegion(source);
		}

		@Override
		public WorkerRegion[] newArray(int size) {
			return new WorkerRegion[size];
		}
	};
}
