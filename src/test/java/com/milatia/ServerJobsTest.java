/*
 * Drives the login, token, view, store, delete and logout screens against a ResultsServer
 * listening on the loopback port taken from SERVER_URL. Each test gets an emptied card and a new
 * server, so sessions and deletions never carry over from one test to the next. login submits the
 * Login form and returns the intent it started, and results checks that this intent targets
 * ManageResults and builds that activity from it. The tests then click buttons and check the
 * toasts, dialogs, started intents and stored files that follow.
 */
package com.milatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ResultsServer;

/** The jobs that talk to the results server, against its stand-in on SERVER_URL's port. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest
{
	/**
	 * The card's data folder from SdCard.mount, where stored PDFs are expected.
	 */
	private File dataDirectory;
	private ResultsServer server;

	@Before
	public void startServer() throws Exception
	{
		dataDirectory = SdCard.mount();
		String url = RuntimeEnvironment.getApplication().getString(R.string.SERVER_URL);
		// The data folder is resolved from the working directory, so the tests must run from the
		// project root, where stubs holds accounts.tsv and the PDFs.
		server = new ResultsServer(Uri.parse(url).getPort(), new File("stubs"));
		server.start();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/**
	 * Returns null when the click started no activity, as on a refused login.
	 */
	private static Intent login(String loginCode, String password)
	{
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.loginIdentInput)).setText(loginCode);
		((EditText) login.findViewById(R.id.loginPasswordInput)).setText(password);
		login.findViewById(R.id.buttonLogin).performClick();
		return StoredPdfTest.nextStarted(login);
	}

	/**
	 * The assertion comes first so a login that went to SubmitToken or nowhere fails here, instead
	 * of building the wrong screen.
	 */
	private static ManageResults results(Intent intent)
	{
		assertEquals(ManageResults.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ManageResults.class, intent).setup().get();
	}

	private static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
	}

	/**
	 * Also used by StoredPdfTest; it reads the most recently shown alert dialog, whichever screen
	 * showed it.
	 */
	static String dialogMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static byte[] read(Activity activity, Uri uri) throws Exception
	{
		try (InputStream in = activity.getContentResolver().openInputStream(uri))
		{
			return in.readAllBytes();
		}
	}

	@Test
	public void passwordLoginViewsAndStoresThePdf() throws Exception
	{
		ManageResults results = results(login("dupont", "motdepasse1"));
		byte[] pdf = Files.readAllBytes(new File("stubs/dupont.pdf").toPath());

		click(results, R.id.buttonView);
		Intent view = StoredPdfTest.nextStarted(results);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertArrayEquals(pdf, read(results, view.getData()));

		click(results, R.id.buttonStore);
		// Only timestamped names match, so a temporary result.pdf in the same folder is not
		// counted as stored.
		File[] stored = dataDirectory.listFiles((folder, name) -> name.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d-analyses\\.pdf"));
		assertEquals(1, stored.length);
		assertArrayEquals(pdf, Files.readAllBytes(stored[0].toPath()));
		assertEquals(View.VISIBLE, results.findViewById(R.id.buttonAllPdf).getVisibility());
	}

	@Test
	public void loginCodeWithTestOpensTheSampleAccount()
	{
		results(login("Mon TEST", "any password"));
	}

	@Test
	public void refusedLoginShowsTheServersMessage()
	{
		// A null intent shows that the refusal kept the user on Login.
		assertNull(login("dupont", "wrong"));
		assertEquals("Code d'accès ou mot de passe incorrect.", dialogMessage());
	}

	@Test
	public void tokenStepShowsTheMessageRefusesAWrongTokenAndOpensResults()
	{
		Intent intent = login("martin", "motdepasse2");
		SubmitToken submitToken = Robolectric.buildActivity(SubmitToken.class, intent).setup().get();
		assertEquals("Un code vous a été envoyé. Saisissez-le pour voir vos résultats.",
				((TextView) submitToken.findViewById(R.id.textView1)).getText().toString());
		EditText token = submitToken.findViewById(R.id.tokenInput);

		token.setText("000000");
		click(submitToken, R.id.buttonToken);
		assertEquals("Le code saisi est incorrect.", dialogMessage());

		token.setText("482913");
		click(submitToken, R.id.buttonToken);
		results(StoredPdfTest.nextStarted(submitToken));
		// Once results open, the token screen finishes, so it is not left below them.
		assertTrue(submitToken.isFinishing());
	}

	@Test
	public void deleteOnTheServerThenAgainFails()
	{
		ManageResults results = results(login("dupont", "motdepasse1"));
		click(results, R.id.buttonDelete);
		assertEquals(results.getString(R.string.pdf_deleted), ShadowToast.getTextOfLatestToast());
		// The server marks the account's result removed on the first delete, so the second one is
		// answered with success 0.
		click(results, R.id.buttonDelete);
		assertEquals(results.getString(R.string.deletion_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutClosesTheSessionSoAViewExpires()
	{
		Intent session = login("dupont", "motdepasse1");
		ManageResults results = results(session);
		click(results, R.id.buttonLogout);
		assertTrue(results.isFinishing());

		// The same intent carries the session that logout closed on the server, so viewing gets a
		// refusal, and the screen reports session_expired and finishes.
		ManageResults closed = results(session);
		click(closed, R.id.buttonView);
		assertTrue(ShadowToast.showedToast(closed.getString(R.string.session_expired)));
		assertTrue(closed.isFinishing());
	}

	@Test
	public void viewAfterAFailedDownloadOpensThePdf() throws Exception
	{
		ManageResults results = results(login("dupont", "motdepasse1"));
		// With nothing listening on the port, the download fails before any file is written.
		server.stop();
		click(results, R.id.buttonView);
		assertEquals(results.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());

		server.start();
		// A folder in the temporary file's place makes the copy fail.
		assertTrue(new File(dataDirectory, "result.pdf").mkdirs());
		click(results, R.id.buttonView);
		assertEquals(results.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());

		// Nothing is changed before this third click, so it passes only if the failed attempts
		// left nothing that blocks a later view.
		click(results, R.id.buttonView);
		assertEquals(Intent.ACTION_VIEW, StoredPdfTest.nextStarted(results).getAction());
	}
}
