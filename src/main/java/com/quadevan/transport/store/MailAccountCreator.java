/*
 * Parcelable creator that rebuilds MailAccount objects from a Parcel and allocates typed
 * MailAccount arrays.
 */
package com.quadevan.transport.store;

import android.os.Parcel;

final class MailAccountCreator implements
		android.os.Parcelable.Creator {

	public final Object createFromParcel(Parcel parcel) {
		return new MailAccount(parcel);
	}
	
	public final Object[] newArray(int size)
	{
		return new MailAccount[size];
	}
}
