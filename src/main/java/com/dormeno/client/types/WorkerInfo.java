/*
 * Holds a worker's profile, location and two nested lists, and moves them across a Parcel.
 * writeToParcel emits the scalar fields in a fixed order, then the service item count and items,
 * then the certification count and certifications. The Parcel constructor reads the same sequence
 * and always ends with two non-null lists. OrderItem, ServiceResponseInfo and AllWorkerInfo nest
 * WorkerInfo values and rely on this layout through its CREATOR.
 */
package com.dormeno.client.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormeno.client.utils.ParcelUtils;

@SuppressWarnings("serial")
public class WorkerInfo implements BaseType, Parcelable {
	/**
	 * 家政人员ID
	 */
	public String workerId;

	/**
	 * 家政人员姓名
	 */
	public String workerName;

	public String mobile;

	public String sex;

	/**
	 * age and score are the only int fields, and lon and lat the only doubles; every other scalar
	 * field is a string written through ParcelUtils.
	 */
	public int age;

	public String education;

	/**
	 * 籍贯
	 */
	public String nativePlaceName;

	/**
	 * 住址
	 */
	public String address;

	/**
	 * 工作年限
	 */
	public String experience;

	/**
	 * 专长
	 */
	public String specialty;

	/**
	 * 评价分数
	 */
	public int score;

	public String headshot;

	/**
	 * 家政人员当前位置经度
	 */
	public double lon;
	/**
	 * 家政人员当前位置纬度
	 */
	public double lat;

	/**
	 * 服务项目：见ServiceItem
	 */
	public Group<ServiceItem> serviceItems;

	/**
	 * 证件：见WorkerCertification
	 */
	public Group<WorkerCertification> workerCertifications;

	public WorkerInfo() {
	};

	@SuppressWarnings("unchecked")
	public WorkerInfo(Parcel source) {
		this.workerId = ParcelUtils.readStringFromParcel(source);
		this.workerName = ParcelUtils.readStringFromParcel(source);
		this.mobile = ParcelUtils.readStringFromParcel(source);
		this.sex = ParcelUtils.readStringFromParcel(source);
		this.age = source.readInt();
		this.education = ParcelUtils.readStringFromParcel(source);
		this.nativePlaceName = ParcelUtils.readStringFromParcel(source);
		this.address = ParcelUtils.readStringFromParcel(source);
		this.experience = ParcelUtils.readStringFromParcel(source);
		this.specialty = ParcelUtils.readStringFromParcel(source);
		this.score = source.readInt();
		this.headshot = ParcelUtils.readStringFromParcel(source);
		// Longitude is read before latitude, matching writeToParcel; swapping them would exchange
		// the coordinates without any error.
		this.lon = source.readDouble();
		this.lat = source.readDouble();

		// The size variable is reused for the second list below. The first loop must consume all
		// service items before the certification count can be read.
		int size = source.readInt();

		serviceItems = new Group<ServiceItem>();
		for (int i = 0; i < size; i++) {
			ServiceItem si = source.readParcelable(ServiceItem.class
					.getClassLoader());
			serviceItems.add(si);
		}

		// A worker with 2 service items and 1 certification is parcelled as scalars, 2, item,
		// item, 1, cert. This read sees 1 only after both items are consumed.
		size = source.readInt();

		workerCertifications = new Group<WorkerCertification>();
		for (int i = 0; i < size; i++) {
			WorkerCertification wc = source
					.readParcelable(WorkerCertification.class.getClassLoader());
			workerCertifications.add(wc);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeStringToParcel(dest, workerId);
		ParcelUtils.writeStringToParcel(dest, workerName);
		ParcelUtils.writeStringToParcel(dest, mobile);
		ParcelUtils.writeStringToParcel(dest, sex);
		dest.writeInt(age);
		ParcelUtils.writeStringToParcel(dest, education);
		ParcelUtils.writeStringToParcel(dest, nativePlaceName);
		ParcelUtils.writeStringToParcel(dest, address);
		ParcelUtils.writeStringToParcel(dest, experience);
		ParcelUtils.writeStringToParcel(dest, specialty);
		dest.writeInt(score);
		ParcelUtils.writeStringToParcel(dest, headshot);
		dest.writeDouble(lon);
		dest.writeDouble(lat);

		if (serviceItems != null) {
			int size = serviceItems.size();
			dest.writeInt(size);
			for (int i = 0; i < size; i++) {
				dest.writeParcelable(serviceItems.get(i), flags);
			}
		} else {
			// the reader always expects a count
			dest.writeInt(0);
		}

		// A null certification list is written as count 0, like the service items, so it reads
		// back as an empty Group, not null.
		if (workerCertifications != null) {
			int size = workerCertifications.size();
			dest.writeInt(size);
			for (int i = 0; i < size; i++) {
				dest.writeParcelable(workerCertifications.get(i), flags);
			}
		} else {
			dest.writeInt(0);
		}

	}

	public static final Parcelable.Creator<WorkerInfo> CREATOR = new Parcelable.Creator<WorkerInfo>() {

		@Override
		public WorkerInfo createFromParcel(Parcel source) {
			return new WorkerInfo(source);
		}

		@Override
		public WorkerInfo[] newArray(int size) {
			return new WorkerInfo[size];
		}
	};
}
