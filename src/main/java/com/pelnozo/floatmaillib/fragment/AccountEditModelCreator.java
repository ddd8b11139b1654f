/*
 * Parcelable creator that rebuilds AccountEditFragment.Model through its Parcel constructor; the
 * two interface methods delegate to createModel and createModelArray.
 */
package com.pelnozo.floatmaillib.fragment;

import android.os.Parcel;
import android.os.Parcelable;

class AccountEditModelCreator implements Parcelable.Creator<AccountEditFragment.Model> {

	public AccountEditFragment.Model createFromParcel(Parcel parcel) {
		return createModel(parcel);
	}

	public AccountEditFragment.Model[] newArray(int size) {
		return createModelArray(size);
	}
	
	public AccountEditFragment.Model createModel(Parcel parcel) {
		return new AccountEditFragment.Model(parcel);
	}
	
	/**
	 * Returns an array of the requested size whose slots are all null.
	 */
	public AccountEditFragment.Model[] createModelArray(int size) {
		return new AccountEditFragment.Model[size];
	}
}
