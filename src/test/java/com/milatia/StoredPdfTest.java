/*
 * Checks the screens that work without the network: the Info version, the button and list for PDFs
 * stored in the card's data folder, the creation of that folder, and Login's refusal when no card
 * is mounted. Each test starts from an emptied card and writes its files with store before
 * building the activity, because the activities read the folder as they start. One test swaps in
 * PhoneEnvironment, whose public-folder lookup makes no folder, so that the app's own folder
 * creation and its failure are what gets tested.
 */
package com.milatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The jobs that need no server: the version, and the PDFs stored on the phone. */
@RunWith(RobolectricTestRunner.class)
public class StoredPdfTest
{
	private File dataDirectory;

	@Before
	public void mountSdCard() throws Exception
	{
		dataDirectory = SdCard.mount();
	}

	/**
	 * mkdirs is needed because SdCard.mount leaves the data folder uncreated; it is harmless when
	 * the folder already exists.
	 */
	private void store(String name, String content) throws Exception
	{
		dataDirectory.mkdirs();
		Files.write(new File(dataDirectory, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Takes the next intent from the activity shadow's queue of started activities, or null when
	 * none is left; ServerJobsTest uses it too.
	 */
	static Intent nextStarted(Activity activity)
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void infoShowsTheManifestVersion()
	{
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.buttonInfo).performClick();
		Info info = Robolectric.buildActivity(Info.class, nextStarted(login)).setup().get();
		assertEquals("1.0", ((TextView) info.findViewById(R.id.versionNumber)).getText().toString());
	}

	@Test
	public void allPdfButtonShowsOnlyWithStoredPdfAndOpensTheList() throws Exception
	{
		// A folder holding only the temporary result.pdf must count as having no stored PDF.
		store("result.pdf", "temporary");
		ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
		View allPdf = controller.get().findViewById(R.id.buttonAllPdf);
		assertEquals(View.INVISIBLE, allPdf.getVisibility());

		store("2026-01-02_10-00-00-analyses.pdf", "pdf");
		// Takes the same Login through stop, restart and resume, as returning to it would, so the
		// later file is found without building a new activity.
		controller.pause().stop().restart().start().resume();
		assertEquals(View.VISIBLE, allPdf.getVisibility());
		allPdf.performClick();
		assertEquals(DvpList3.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
	}

	@Test
	public void listShowsNewestFirstOpensAndDeletes() throws Exception
	{
		store("2025-12-31_09-00-00-analyses.pdf", "old");
		store("2026-01-02_10-00-00-analyses.pdf", "new");
		store("result.pdf", "temporary");
		DvpList3 list = Robolectric.buildActivity(DvpList3.class).setup().get();
		// Runs work posted to the main looper so that the list is filled before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView listView = list.findViewById(R.id.ListView01);
		// Two rows for the two timestamped files; result.pdf is left out, and the newer name comes
		// first.
		assertEquals(2, listView.getAdapter().getCount());
		TextView newest = listView.getChildAt(0).findViewById(R.id.TV_Nom);
		assertEquals("2026-01-02_10-00-00-analyses.pdf", newest.getText().toString());

		newest.performClick();
		Intent view = nextStarted(list);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("new", new String(ServerJobsTest.read(list, view.getData()), StandardCharsets.UTF_8));

		// Deleting asks for confirmation first; only the dialog's positive button removes the
		// file, and the idle lets the list refresh before the count is checked.
		listView.getChildAt(0).findViewById(R.id.bt_supprimer).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(dataDirectory, "2026-01-02_10-00-00-analyses.pdf").exists());
		assertEquals(1, listView.getAdapter().getCount());
	}

	/** The storage as a phone has it, where looking up a public folder does not make it. */
	@Implements(Environment.class)
	public static class PhoneEnvironment extends ShadowEnvironment
	{
		/**
		 * The folder is read on every call, so changing the storage directory later in a test also
		 * moves the public folders.
		 */
		@Implementation
		protected static File getExternalStoragePublicDirectory(String type)
		{
			return new File(Environment.getExternalStorageDirectory(), type);
		}
	}

	@Test
	@Config(shadows = PhoneEnvironment.class)
	public void dataFolderIsMadeOrItsErrorGiven() throws Exception
	{
		// An empty message means the folder was made, which the next assertion checks on disk.
		assertEquals("", new CreateDataStorageDirectory().getErrorMessage());
		assertTrue(dataDirectory.isDirectory());

		// A card where no folder can be made.
		ShadowEnvironment.setExternalStorageDirectory(Files.createFile(dataDirectory.toPath().resolveSibling("card")));
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// The failure also hides the stored-PDF button on Login.
		assertEquals(View.INVISIBLE, login.findViewById(R.id.buttonAllPdf).getVisibility());
		assertEquals("Il est impossible d'enregistrer votre résultat", new CreateDataStorageDirectory().getErrorMessage());
	}

	@Test
	public void loginWithoutSdCardSaysSo()
	{
		// The card is mounted by the @Before step, so it is unmounted here, just before Login is
		// built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.buttonLogin).performClick();
		assertEquals(login.getString(R.string.no_Card_Sd), ServerJobsTest.dialogMessage());
	}
}
