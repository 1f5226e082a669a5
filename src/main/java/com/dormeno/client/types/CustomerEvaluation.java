/*
 * Groups three summary strings with a list of CustomerEvaluationItem entries and parcels them.
 * Writing sends the three strings, then the item count, then each item. The Parcel constructor
 * reads them back in that order and always builds a fresh, possibly empty, list.
 */
package com.dormeno.client.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormeno.client.utils.ParcelUtils;

@SuppressWarnings("serial")
public class CustomerEvaluation implements BaseType, Parcelable {
	public String praise;
	public String general;
	public String badReview;
	
	public Group<CustomerEvaluationItem> customerEvaluationItems;

	/**
	 * Starts with an empty list so items can be added right away without a null check.
	 */
	public CustomerEvaluation() {
		customerEvaluationItems = new Group<CustomerEvaluationItem>();
	}

	public CustomerEvaluation(Parcel source) {
		praise = ParcelUtils.readStringFromParcel(source);
		general = ParcelUtils.readStringFromParcel(source);
		badReview = ParcelUtils.readStringFromParcel(source);
		
		// This count decides how many parcelables follow. With 0 the loop is skipped and the list
		// stays empty.
		int size = source.readInt();

		customerEvaluationItems = new Group<CustomerEvaluationItem>();
		for (int i = 0; i < size; i++) {
			CustomerEvaluationItem item = source
					.readParcelable(CustomerEvaluationItem.class.getClassLoader());
			customerEvaluationItems.add(item);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeStringToParcel(dest, praise);
		ParcelUtils.writeStringToParcel(dest, general);
		ParcelUtils.writeStringToParcel(dest, badReview);
		if (customerEvaluationItems != null) {
			int size = customerEvaluationItems.size();
			dest.writeInt(size);
			for (int i = 0; i < size; i++) {
				// writeParcelable stores each item's class name with it, which is why the reader
				// supplies a class loader.
				dest.writeParcelable(customerEvaluationItems.get(i), flags);
			}
		} else {
			// the reader always expects a count
			dest.writeInt(0);
		}

	}

	public static final Parcelable.Creator<CustomerEvaluation> CREATOR = new Parcelable.Creator<CustomerEvaluation>() {

		@Override
		public CustomerEvaluation createFromParcel(Parcel source) {
			return new CustomerEvaluation(source);
		}

		@Override
		public CustomerEvaluation[] newArray(int size) {
			return new CustomerEvaluation[size];
		}
	};
}
