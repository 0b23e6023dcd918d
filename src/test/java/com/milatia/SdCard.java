package com.milatia;

import android.os.Environment;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The phone's SD card, for the tests and the start: mounted, with the external storage and its
 * public folders at one folder, as a phone has them.
 */
final class SdCard
{
	/** Mounts root as the SD card and returns its "Mes analyses" folder. */
	static File mount(File root)
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
		return new File(root, "Mes analyses");
	}
}
