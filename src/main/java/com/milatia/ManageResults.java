/*
 * Shows the screen where a logged-in user views, stores or deletes a result PDF fetched from the
 * server with the session key taken from the launching intent. onView and onStore both go through
 * downloadPdf. It fetches the PDF once into result.pdf in the storage directory and keeps it in
 * tmpfile, so later taps in the same activity reuse the local copy; tmpfile and statusPDFEmpty are
 * the state these methods share. onDelete asks the server to delete the result. logout ends the
 * server session, removes the temporary file and closes the screen, and runs from both the logout
 * button and onDestroy. displayButton must follow every setContentView, since it looks the button
 * up in the freshly inflated layout and shows it only when Pdf.getAListOfPdf finds a stored file.
 */
package com.milatia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageResults extends Activity
{
	/**
	 * Static, so every instance of this screen shares it; each onCreate overwrites it, and
	 * downloadPdf, deletePdf and logout all append it to their URLs as the session_key query
	 * parameter.
	 */
	static String session_key;
	/*
	 * Temporary file to be manipulated
	 */
	private File tmpfile = null;
	/**
	 * Object to manipulate a directory in the SdCard of the
	 * App user device
	 */
	CreateDataStorageDirectory storageDirectory
			= new CreateDataStorageDirectory();
	/**
	 * Set by the IOException branch of downloadPdf, and set back when a new download starts.
	 */
	boolean statusPDFEmpty = false;

	/**
	 * displayButton can run before the session key is read because it only inspects files on disk,
	 * not the server.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("ManageResults", "onCreate:Entering");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manageresults);
		displayButton();
		
	    Bundle bundle = getIntent().getExtras();
	    // Read from the "SESSION_KEY" extra, the name SubmitToken puts it under; Bundle.getString
	    // gives null for a missing key.
	    session_key = bundle.getString("SESSION_KEY");
		Log.d("ManageResults", "onCreate:Session key received");
		// The requests run on the main thread. Login permits that in postLogin, but a screen
		// restored after the process was killed starts without it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
			    
	    Log.d("ManageResults", "onCreate:Exiting");
	}

	/**
	 * Runs when the user comes back after another screen, such as the stored-PDF list or Info,
	 * covered this one; the layout is inflated again and the button recomputed because stored
	 * files may have changed meanwhile.
	 */
	@Override
	protected void onRestart()
	{
		Log.d("ManageResults", "onRestart:Entering");
		
		super.onRestart();
		setContentView(R.layout.manageresults);
		displayButton();	    
		Log.d("ManageResults", "onRestart:Exiting");
	}
	
	/**
	 * Android calls this, instead of recreating the activity, only for configuration changes the
	 * activity declares it handles; reinflating picks the layout for the new configuration, and
	 * displayButton must follow so the new button gets its visibility and listener.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d("ManageResults", "onConfigurationChanged:Entering");
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.manageresults);
		displayButton();
		Log.d("ManageResults", "onConfigurationChanged:Exiting");
	}
	
	/**
	 * Three outcomes: a failed download shows download_failed, after any toast downloadPdf already
	 * showed, so an expired session yields two messages; a ready file is handed to an external
	 * viewer; and with no installed viewer the user sees no_pdf_viewer.
	 */
	public void onView(View view)
	{
		Log.d("ManageResults", "onView:Entering");

		if (downloadPdf())
		{

		    // downloadPdf sets statusPDFEmpty only when it also returns false, and a failed download
		    // leaves tmpfile null, so the next call downloads again and sets the flag back.
		    if (statusPDFEmpty)
			{

		    	Toast toast = Toast.makeText(
						getApplicationContext(),
						getApplicationContext().getResources().
								getString(R.string.cannot_store_pdf),
						Toast.LENGTH_LONG);
				toast.setGravity(
						Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
				toast.show();

			}

			else

			{

				// Perform action on activation
				// Create file to display pdf
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// FileProvider builds a content URI for tmpfile under the authority packageName +
				// ".provider"; the call throws IllegalArgumentException if no provider has that
				// authority or the file lies outside its configured paths.
				Uri uri = FileProvider.getUriForFile(this,
						getApplicationContext().getPackageName()
								+ ".provider", tmpfile);
				// Grants the receiving viewer temporary read access to the content URI; without it
				// the viewer cannot open the file through the provider.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(uri, "application/pdf");

				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException appex)
				{
					Toast toast = Toast.makeText(
							getApplicationContext(),
							getApplicationContext().getResources().
									getString(R.string.no_pdf_viewer),
							Toast.LENGTH_LONG);
					toast.setGravity(
							Gravity.CENTER_HORIZONTAL | Gravity.CENTER,
							0, 0);
					toast.show();
				}

		    }

		}

		else

		{
			Toast toast = Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getResources().
							getString(R.string.download_failed),
					Toast.LENGTH_LONG);
			toast.setGravity(
					Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
			toast.show();
		}

		Log.d("ManageResults", "onView:Exiting");
	}

	/**
	 * Needs mounted external storage, then copies the cached download to a new dated file in the
	 * same directory, leaving tmpfile in place so later views or stores reuse it; displayButton at
	 * the end makes the list button appear once the first file is stored.
	 */
	public void onStore(View view)
	{
		Log.d("ManageResults", "onStore:Entering");
		// Check for SD Card
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// Download PDF
			if (!(downloadPdf()))

			{

				Toast toast = Toast.makeText(
						getApplicationContext(),
						getApplicationContext().getResources().
								getString(R.string.download_failed),
						Toast.LENGTH_LONG);
				toast.setGravity(
						Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
				toast.show();

			}

			else

			{
				if (statusPDFEmpty)

				{

					if (tmpfile.delete())
						Log.d("ManageResults", "onStore:temp file deleted");

					Toast toast = Toast.makeText(
							getApplicationContext(),
							getApplicationContext().getResources().
									getString(R.string.cannot_store_pdf),
							Toast.LENGTH_LONG);
					toast.setGravity(
							Gravity.CENTER_HORIZONTAL | Gravity.CENTER,
							0, 0);
					toast.show();

				}
				else
				{
					// Create date object
					Date date = new Date();
					// Create date format
					String pattern = getApplicationContext().getResources().
							getString(R.string.DATE_FORMAT);
					// The pattern comes from resources and is formatted with the French locale, so
					// any month or day names come out in French; a formatted date D gives the path
					// dir/D-FILE_NAME.
					SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.FRANCE);
					// Build the destination path in the data directory
					String pathname = storageDirectory.getDirPath()
							+ "/"
							+ dateFormat.format(date)
							+ "-"
							+ getApplicationContext().getResources().
							getString(R.string.FILE_NAME);

					Log.d("ManageResults::onStore", "Storing file to " + pathname);
					// Save file in pdf format to default data directory

					int c;
					try
					{
						FileInputStream inputStream = new FileInputStream(tmpfile);
						File outputFile = new File(pathname);
						FileOutputStream fileOutputStream = new FileOutputStream(outputFile);

						// Copies in 16 KiB chunks and writes only the c bytes each read returned:
						// a 40,000-byte file is read as 16384, 16384 and 7232 bytes, then read
						// returns -1.
						byte[] buffer = new byte[1024 * 16];
						while ((c = inputStream.read(buffer)) != -1)
							fileOutputStream.write(buffer, 0, c);

						inputStream.close();
						fileOutputStream.close();

						String message = getApplicationContext().
								getResources().getString(R.string.file_stored);
						// replaceAll treats its first argument as a regular expression; this one
						// has no special characters, so each literal DATA_DIRECTORY_NAME in the
						// message becomes the directory name from resources.
						message = message.replaceAll("DATA_DIRECTORY_NAME",
								getApplicationContext().getResources().
										getString(R.string.DATA_DIRECTORY_NAME));

						Toast toast = Toast.makeText(
								getApplicationContext(),
								message,
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER,
										 0, 0);
						toast.show();

					}

					catch (FileNotFoundException ex)
					{
						// FileNotFoundException is a subclass of IOException, so it has to be
						// caught first; this branch shows two toasts in turn, the storage
						// directory's own error message and then cannot_found_pdf.
						internalError(storageDirectory.getErrorMessage());
						Log.e("ManageResults", "onStore:File not found: "
								+ ex.getMessage());
						ex.printStackTrace();
						internalError(getApplicationContext().getResources().
								getString(R.string.cannot_found_pdf));
					}

					catch (IOException ex)
					{
						Log.e("ManageResults", "onStore:I/O Error: "
								+ ex.getMessage());
						ex.printStackTrace();
						internalError(getApplicationContext().getResources().
								getString(R.string.cannot_store_pdf));
					}

				}

			}

		}

		else
		{

			Toast toast = Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getResources().
							getString(R.string.cannot_store_pdf),
					Toast.LENGTH_LONG);
			toast.setGravity(
					Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
			toast.show();

		}

        displayButton();
        Log.d("ManageResults", "onStore:Exiting");
	}

	/**
	 * Only the server-side result is deleted; tmpfile and stored copies are untouched, and any
	 * failure shows a single deletion_failed toast because deletePdf only logs its exceptions.
	 */
	public void onDelete(View view)
	{
		Log.d("ManageResults", "onDelete:Entering");
		
		if (!(deletePdf()))
		{

			Toast toast = Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getResources().
							getString(R.string.deletion_failed),
					Toast.LENGTH_LONG);
			toast.setGravity(
					Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
			toast.show();

		}

		Log.d("ManageResults", "onDelete:Exiting");
	}

	public void onLogout(View view)
	{
		Log.d("ManageResults", "onLogout:Entering");
		logout();
		Log.d("ManageResults", "onLogout:Exiting");		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Runs logout every time the activity is destroyed, so the session end and the temporary file
	 * removal also happen when the user leaves with Back instead of the logout button.
	 */
	@Override
	public void onDestroy()
	{
		Log.d("ManageResults", "onDestroy:Entering");
		
		logout();
		super.onDestroy();
        
        Log.d("ManageResults", "onDestroy:Exiting");
	}

	/**
	 * Downloads the result PDF into the temporary file, unless it is
	 * already there.
	 * @return true if the PDF is available, false otherwise
	 */
	private boolean downloadPdf ()
	{
		// Returns false when the server answers with JSON (taken as an expired session, and the
		// activity finishes), with any other unsupported type, or on a network or copy error; each
		// of these shows its own toast except ClientProtocolException, which is only logged.
		Log.d("ManageResults", "downloadPdf:Entering");
		boolean status = true;

		try 
		{
			// The request is made only while tmpfile is null, so once a copy exists the method
			// returns true without touching the network.
			if (tmpfile == null)
			{
				statusPDFEmpty = false;
				// Create HTTP GET request
				HttpGet get = new HttpGet(
						getApplicationContext().getResources().
								getString(R.string.SERVER_URL) + 
							  "/accessctrl/cptrbody.json?mode=display" +
							  "&session_key=" + session_key); 
			    HttpClient client = new DefaultHttpClient();
			    // Execute the request
				HttpResponse response = client.execute(get);
			    // Get the response entity
			    HttpEntity entity = response.getEntity();

			    Header contentType = entity.getContentType();
			    // The content type decides the outcome, and the comparison is exact, so a value
			    // carrying parameters such as a charset falls into the final unsupported branch.
			    if (contentType.getValue().equals("application/pdf"))
			    {
				    // Initialize and fill temporary file to display pdf
				    tmpfile = new File (
				    		storageDirectory.getDirPath() + "/" + "result.pdf");

					Log.d("ManageResults", "downloadPdf:create new file: "
							+ tmpfile.getAbsolutePath());

					// createNewFile returns false when result.pdf already exists, and
					// FileOutputStream then truncates it, so an old copy is overwritten either
					// way.
					if (tmpfile.createNewFile())
						Log.d("ManageResults", "downloadPdf:temp file created");

				    FileOutputStream fos = new FileOutputStream (tmpfile);
				    InputStream is = entity.getContent();

				    int c;
				    byte[] buffer = new byte[1024 * 16];
				    while ((c = is.read(buffer)) != -1)
				    	fos.write(buffer, 0, c);
				    fos.close();
			    }

			    else if (contentType.getValue().equals("application/json"))
			    {
					Toast toast = Toast.makeText(getApplicationContext(),
							getApplicationContext().getResources().
									getString(R.string.session_expired),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER,
							0, 0);
					toast.show();
				    status = false;
				    // finish only schedules the close; this method still goes on to displayButton
				    // and returns false, so onView adds download_failed after the session_expired
				    // toast.
				    finish();
			    }

			    else
			    {
					Log.e("ManageResults",
										"downloadPdf:Server response is of type "
											+ contentType.getValue()
											+ " which is not supported.");
				    internalError(getApplicationContext().
										 getResources().
										 	getString(R.string.no_server_response));
				    status = false;
			    }

			}

		}

		catch (ClientProtocolException ex)
		{
			Log.e("ManageResults", "downloadPdf:Protocol exception: "
					+ ex.getMessage());
			ex.printStackTrace();
			status = false;
		}

		catch (IOException ex)
		{
			// The failure can come from the request, before tmpfile exists, or from the copy. In
			// the second case the partial file is deleted and the field set back to null, so the
			// next call downloads again.
			Log.e("ManageResults", "downloadPdf:IO exception: " + ex.getMessage());

			// Delete the incomplete temporary file
			if (tmpfile != null && tmpfile.delete())
				Log.d("ManageResults", "downloadPdf:temp file deleted");
			tmpfile = null;

			// Notify the user the file is empty

			Toast toast = Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getResources().
							getString(R.string.cannot_store_pdf),
					Toast.LENGTH_LONG);
			toast.setGravity(
					Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
			toast.show();

			ex.printStackTrace();
			statusPDFEmpty = true;
			status = false;
		}

		// Refreshes the list button after every attempt; result.pdf itself never counts, because
		// Pdf.getAListOfPdf skips that name.
		displayButton();

		Log.d("ManageResults", "downloadPdf:Leaving. Status " + status);
		return status;
	}

	/**
	 * Asks the server to delete the current result and returns true only when the JSON reply has
	 * success equal to 1; a value of 0 or anything else, an empty entity or any caught exception
	 * leaves status false.
	 */
	private boolean deletePdf()
	{
		Log.d("ManageResults", "deletePdf:Entering");
		
		boolean status = false;

		try
		{
			// Create HTTP GET request
			HttpGet get = new HttpGet(
					getApplicationContext().getResources().
							getString(R.string.SERVER_URL) +
							"/accessctrl/supprimer.json?" +
							"session_key=" + session_key);
		    // Create new HTTP client
		    HttpClient client = new DefaultHttpClient();
		    //Execute the request
			HttpResponse response = client.execute(get);
		    // Get the response entity
		    HttpEntity entity = response.getEntity();
		    
		    if (entity != null)
		    {
			    // Server response in the form of a JSON object
			    String json = EntityUtils.toString(entity);
			    JSONObject jobj = new JSONObject(json);
			    // getInt throws JSONException when the key is missing or not numeric, which lands
			    // in the JSON catch below and leaves the result false.
			    int success = jobj.getInt("success");

			    switch (success)
			    {
			        case 0 : 
			        	break;
			        case 1 : 
						Toast toast = Toast.makeText(
								getApplicationContext(),
								getApplicationContext().getResources().
										getString(R.string.pdf_deleted),
								Toast.LENGTH_LONG);
						toast.setGravity(
								Gravity.CENTER_HORIZONTAL | Gravity.CENTER,
								0, 0);
						toast.show();

			        	status = true;
			        	break;
			    }
			}
		}
		
		catch (ClientProtocolException ex)
		{
			Log.e("ManageResults", "deletePdf:Protocol exception: "
					+ ex.getMessage());
			ex.printStackTrace();
		}
		
		catch (IOException ex)
		{
			Log.e("ManageResults", "deletePdf:IO exception: "
					+ ex.getMessage());
			ex.printStackTrace();
		}

		catch (ParseException ex)
		{
			Log.e("ManageResults", "deletePdf:JSON parse exception: "
					+ ex.getMessage());
			ex.printStackTrace();
		}

		catch (JSONException ex)
		{
			Log.e("ManageResults", "deletePdf:JSON exception: "
					+ ex.getMessage());
			ex.printStackTrace();
		}

		Log.d("ManageResults:", "deletePdf:Leaving. Status " + status);
		return status;
	}
	
	/**
	 * Any parsable JSON reply counts as a completed logout: the success value is only logged, the
	 * temporary file is deleted and the activity finishes. A null entity or a caught exception
	 * shows a toast and keeps the screen open.
	 */
	private void logout() 
	{
		Log.d("ManageResults", "logout:Entering");
		
		String session_state = "";		
		try
		{
			// Create HTTP GET request
			HttpGet get = new HttpGet(
					getApplicationContext().getResources().
							getString(R.string.SERVER_URL) +
							"/accessctrl/quitter.json?" +
							"session_key=" + session_key);
		    // Create new HTTP client
		    HttpClient client = new DefaultHttpClient(); 
		    // Execute the request
		    HttpResponse response = client.execute(get);
		    // Get the response entity
		    HttpEntity entity = response.getEntity();
		    
		    if (entity != null)
		    {
			    // Server response in the form of a JSON object
			    String json = EntityUtils.toString(entity);
			    JSONObject jobj = new JSONObject(json);
			    session_state = jobj.getString("success");
			    // Delete opened pdf
				if (tmpfile != null)
				{
					if (tmpfile.delete())
						Log.d("ManageResults", "logout:temp file deleted");
				}
			    Log.d("ManageResults", "logout:status " + session_state);
				finish();
		    }

		    else
			{
		    	Toast toast = Toast.makeText(
						getApplicationContext(),
						getApplicationContext().getResources().
								getString(R.string.logout_failed),
						Toast.LENGTH_LONG);
				toast.setGravity(
						Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		
		catch (ClientProtocolException ex)
		{
			Log.e("ManageResults", "logout:Protocol exception: "
					+ ex.getMessage());
			ex.printStackTrace();
			internalError(getApplicationContext().getResources().
								 getString(R.string.manageResults_protocol_exception));
		}
		
		catch (IOException ex)
		{
			Log.e("ManageResults", "logout:IO exception: "
					+ ex.getMessage());
			ex.printStackTrace();
			internalError(getApplicationContext().getResources().
								 getString(R.string.manageResults_io_exception));
		}

		catch (JSONException ex)
		{
			Log.e("ManageResults", "logout:JSON parse error: "
					+ ex.getMessage());
			ex.printStackTrace();
			internalError(getApplicationContext().getResources().
								 getString(R.string.manageResults_json_error));
		}

		Log.d("ManageResults", "logout:Exiting");
	}
	
	/**
	 * Shared helper for a long, centred toast; it takes an already resolved message, so callers
	 * pass either resource text or a message from elsewhere.
	 */
	public void internalError(String str)
	{		
		Toast toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Opens the Info screen on top of this one; coming back triggers onRestart, which refreshes
	 * the layout.
	 */
	public void showInfo(View view) 
	{
		Log.d("ManageResults", "showInfo:Entering");
			
		Intent intent = new Intent(this, Info.class);
        startActivity(intent);
        
        Log.d("ManageResults", "showInfo:Leaving");
	}

	/**
	 * Shows the button leading to the list of stored PDFs only when
	 * there is at least one stored PDF.
	 */
	public void displayButton()
	{
		Log.d("ManageResults", "displayButton:Entering");

		// findViewById only finds the button in the current layout, so this must run after
		// setContentView; a fresh listener is attached each time the button is made visible.
		Button buttonAll = (Button) findViewById(R.id.buttonAllPdf);
		
		// The list is rebuilt from the files on disk at every call, so visibility reflects files
		// stored by onStore as well as files removed from other screens.
		ArrayList<Pdf> aListOfPdf = Pdf.getAListOfPdf();
		// Test the collection empty or not
		if (aListOfPdf.isEmpty())
		{
			// INVISIBLE keeps the button's space in the layout, unlike GONE, so the other controls
			// do not shift.
			buttonAll.setVisibility(View.INVISIBLE);
		}

		else
		{
			buttonAll.setVisibility(View.VISIBLE);

			buttonAll.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					Log.d("ManageResult", "displayButton:btSeePdf");

					// Display the page containing the list of PDFs
					Intent intent = new Intent(ManageResults.this, DvpList3.class);
					// Call activity
					startActivity(intent);
				}

			});
		}

		Log.d("ManageResults", "displayButton:Leaving");
	}

}
