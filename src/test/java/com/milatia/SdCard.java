/*
 * Resets one external-storage folder under target and points Robolectric's Environment shadow at
 * it, so every test and the launch start from an empty, mounted card.
 */
package com.milatia;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The phone's SD card, for the tests and the start: mounted, with the external storage and its
 * public folders at one folder, as a phone has them. It is one folder for the whole run, emptied at
 * each mount, since FileProvider keeps the root it first found.
 */
final class SdCard
{
	/** Mounts the emptied target/sdcard and returns its "Mes analyses" folder. */
	static File mount() throws IOException
	{
		Path root = new File("target/sdcard").getAbsoluteFile().toPath();
		if (Files.exists(root))
			try (Stream<Path> files = Files.walk(root))
			{
				// Reverse order puts each file before the folder holding it, so folders are
				// already empty when deleted; File.delete on a non-empty folder just returns
				// false.
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		Files.createDirectories(root);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(root);
		ShadowEnvironment.setExternalStoragePublicDirectory(root);
		// Only root is created here; the returned folder is a bare path that the app or the test
		// has to make.
		return root.resolve("Mes analyses").toFile();
	}
}
