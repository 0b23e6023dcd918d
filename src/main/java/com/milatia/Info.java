/*
 * Shows the installed app's versionName in the version field of the info layout.
 */
package com.milatia;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class Info extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Info", "onCreate:Entering");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		TextView tvNumber = (TextView) findViewById(R.id.versionNumber);

		// Any lookup failure is only printed, leaving the field's layout text unchanged.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			tvNumber.setText( pInfo.versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("Info", "onCreate:Leaving");
	}
}
