/*
 * Runs the second login step: it receives a login code, a password and a message from the
 * launching intent and shows the message. When postToken is tapped, it sends the code and password
 * together with the token the user typed as a form POST to login.json. A JSON reply with success 1
 * supplies a session key, which is passed to ManageResults under SESSION_KEY before this screen
 * finishes; any other value shows the server's message in a dialog. Network and parse failures
 * each show their own toast and leave the screen open for another try.
 */
package com.milatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitToken extends Activity 
{
	/**
	 * Filled in onCreate and kept only so postToken can send them again together with the typed
	 * token.
	 */
	String logincode;
	String password;
	String messageToken;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("SubmitToken", "onCreate:Entering");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submittoken);
		
	    TextView token = (TextView) findViewById(R.id.textView1);
	    
	    Bundle bundle;
	
	    bundle = getIntent().getExtras();  	    	
		// Keys are matched exactly, case included; a missing key leaves the field null.
		logincode = bundle.getString("LOGINCODE");
		password = bundle.getString("PASSWORD");
		messageToken = bundle.getString("messageToken");

		Log.d("SubmitToken", "onCreate:Submitted info is " + logincode);
		Log.d("SubmitToken", "onCreate:messageToken " + messageToken);
	    
	    // This text is shown as plain text, whereas the rejection message in postToken is rendered
	    // from HTML.
	    token.setText(messageToken);
	    
	    Log.d("SubmitToken", "onCreate:Exiting");
	}
	
	public void postToken(View view)
	{
		Log.d("SubmitToken", "postToken:Entering");
		
		EditText userToken = (EditText) findViewById(R.id.tokenInput);
		String token = userToken.getText().toString();
		
		String session_key;
		int success;
		
		Log.d("SubmitToken", "postToken:User submited " + logincode);
		
		try 
		{
			// Create HTTP POST request
			HttpPost post = new HttpPost(
					getApplicationContext().
							getResources().getString(R.string.SERVER_URL)
							+ "/access/login.json");
			// Create a set of key/value pairs to be sent with the HTTP request
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3); 
			// Login code   
			nameValuePairs.add(new BasicNameValuePair("logincode", logincode));
			// Password
			nameValuePairs.add(new BasicNameValuePair("password", password)); 
			// Token
			nameValuePairs.add(new BasicNameValuePair("token", token));
			// Add all parameters to the request
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
			// Create new HTTP client
			HttpClient client = new DefaultHttpClient(); 
			// The request runs on the main thread, as in Login, which has not run in this process
			// when the screen is restored after the process was killed.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			// Execute the request
			HttpResponse response = client.execute(post);
			// Get the response entity
			HttpEntity entity = response.getEntity();
			
			// With no entity nothing is shown, and the screen stays as it was.
			if (entity != null)
			{
				// Server response in the form of a JSON object
				String json = EntityUtils.toString(entity);
				JSONObject jobj = new JSONObject(json);
					
		      	// getInt throws JSONException when success is missing or not numeric, which shows
		      	// the submitToken_json_error toast.
		      	success = jobj.getInt("success");
		      	
		      	// Session is authorized to begin
		      	if (success == 1) 
		      	{
		      	    session_key = jobj.getString("session_key");				
		      	    Log.d("Session key", "received");
				      
					// Calling finish after startActivity removes this screen from the back stack,
					// so Back from the results screen does not return to token entry.
					Intent intent = new Intent(SubmitToken.this, ManageResults.class);
					// Inintialize intent extra
					intent.putExtra("SESSION_KEY", session_key);
					// Call activity
					startActivity(intent);
					// Finish SubmitToken activity
					finish();
					}
		      	// Session was denied
		      	else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// Html.fromHtml renders any markup in the server's message; the Ok button has
					// no listener and only dismisses the dialog.
					builder.setMessage(Html.fromHtml(jobj.getString("message")));
					builder.setPositiveButton("Ok", null);
					builder.show();
				}
			}			
		}
		
		catch (ClientProtocolException ex)
		{
			Log.e("SubmitToken", "postToken:Protocol exception: "
					+ ex.getMessage());
			ex.printStackTrace();

			Toast toast = Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getResources().
							getString(R.string.submitToken_protocol_exception),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
			toast.show();
		} 
		
		catch (IOException ex)
		{
			Log.e("SubmitToken", "postToken:IO exception: "
					+ ex.getMessage());
			ex.printStackTrace();
			Toast toast = Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getResources().
							getString(R.string.submitToken_io_exception),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
			toast.show();
		}

		catch (JSONException ex)
		{
			Log.e("SubmitToken", "postToken:JSON parse error: "
					+ ex.getMessage());
			ex.printStackTrace();
			Toast toast = Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getResources().
							getString(R.string.submitToken_json_error),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
}// end class SubmitToken
