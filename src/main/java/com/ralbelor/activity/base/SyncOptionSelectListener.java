/*
 * Records the chosen sync network option on the activity: index 0 means wifi only and any other
 * index means any network. Nothing is saved until confirm.
 */
package com.ralbelor.activity.base;

import android.content.DialogInterface;

class SyncOptionSelectListener implements DialogInterface.OnClickListener
{
	final BaseHomeActivity activity;
	
	SyncOptionSelectListener(BaseHomeActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.syncPatientNetworkOption = which == 0 ? "wifi_only" : "any_network";
	}
}
