/*
 * Forwards every broadcast it receives to Specials.scheduleAfterBoot with the receiving context,
 * without looking at the intent's action.
 */
package com.galronor.android.library.photostudio.cards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

////////////////////////////////////////////////////////////////////////////////////////
public class BootReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent){
		Specials.scheduleAfterBoot(context);
	}
	
}
