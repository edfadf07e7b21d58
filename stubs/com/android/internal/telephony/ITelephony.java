/*
 * Stand-in for Android's hidden ITelephony, with only the method ReportPhone's handler calls.
 * android-all 15's ITelephony no longer has silenceRinger(); this file lets the code compile.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
	void silenceRinger() throws RemoteException;
}
