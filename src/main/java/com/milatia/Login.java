/*
 * Login screen that sends the identifier and password to the server's login endpoint and acts on
 * the JSON reply. Success opens ManageResults with the session key, a token demand opens
 * SubmitToken with the credentials, and anything else shows the server message. Login works only
 * while external storage is mounted. displayButton shows the button to the saved PDF list only
 * when that storage holds PDFs, and it runs on create, on restart and around each login. The
 * request runs synchronously inside postLogin, and every failure becomes a centred toast.
 */
package com.milatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity 
{
	Spanned messageToken= null;


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		displayButton();
	}

	@Override 
	protected void onRestart()
	{
		Log.d("Login", "onRestart:Entering");
		super.onRestart();		
		((EditText) findViewById(R.id.loginIdentInput)).requestFocus();
		// Refreshes the PDF button after the identifier field regains focus, as files may have
		// been deleted from DvpList3 meanwhile.
		displayButton();
		Log.d("Login", "onRestart:Leaving");
	}

	@Override 
	protected void onDestroy() 
	{
		Log.d("Login", "onDestroy:Entering");
		super.onDestroy();    
		Log.d("Login", "onDestroy:Leaving");
	}

	public void postLogin(View v)  
	{
		// Without mounted external storage no request is sent; the else branch shows no_Card_Sd
		// and finishes the activity on Ok.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Log.d("Login", "postLogin:Entering");	
			EditText txtLogincode = (EditText) findViewById(R.id.loginIdentInput);
			EditText txtPassword = (EditText) findViewById(R.id.loginPasswordInput);
			String loginCode = txtLogincode.getText().toString();
			String password;
			// matches needs the whole input to match, so the surrounding .* make this true for any
			// identifier containing test in any case, e.g. "MyTest2". Such logins are sent with
			// the fixed test credentials, and the typed password is ignored.
			Pattern pattern = Pattern.compile(".*test.*", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(loginCode);
			if (matcher.matches())
			{
				Log.d("Login", "postLogin:access of test analysis");
				loginCode="TEST_LOGINCODE";
				password= "TEST_PASSWORD" ;
			}
			else
			{
				password = txtPassword.getText().toString();
			}
			String clientApp=identifyString();
			Log.d("Login", "postLogin:User submitted " + loginCode);
			// Refreshes the PDF button before the request; it is refreshed again once the request
			// finishes.
			displayButton();
			try 
			{ 			
				// Create a new HttpClient and Post Header
				HttpPost httppost = new HttpPost(getApplicationContext().getResources().getString(R.string.SERVER_URL) +"/access/login.json");   			   
				// Construct parameters values
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("logincode", loginCode));
				nameValuePairs.add(new BasicNameValuePair("password", password));
				nameValuePairs.add(new BasicNameValuePair("client_type", clientApp));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Lifts the thread policy so the network call below is allowed on the UI thread,
				// where Android otherwise throws NetworkOnMainThreadException; the screen waits
				// until the server answers.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy); 
				// Create the request. Execute it. Fetch response; they are all inside a try/catch for handling exceptions
				HttpResponse response = new DefaultHttpClient().execute(httppost);
				HttpEntity jsonResponse= response.getEntity();
				// With no response body nothing happens, and the method goes on to clear the
				// fields.
				if(jsonResponse != null) 
				{
					JSONObject json_data = new JSONObject(EntityUtils.toString(jsonResponse));
					// getInt throws JSONException when success is missing or not a number, which
					// ends in the JSON error toast.
					int success=json_data.getInt("success");
					if(success==1) 
					{								
						String sessionKey = json_data.getString("session_key");
						Log.d("Login", "postLogin:Session key received");							
						Intent intent = new Intent(this,ManageResults.class);
						intent.putExtra("SESSION_KEY",sessionKey);
						startActivity(intent); 										
					}
					else
					{
						// need_token is optional: has guards the lookup, so a reply without it
						// falls through to the plain message dialog.
						if ((json_data.has("need_token")) && (json_data.getInt("need_token")==1))
						{
							// Go to the token require Activity
							messageToken = Html.fromHtml(json_data.getString("message"));
							Intent intentToken = new Intent(this,SubmitToken.class);
							intentToken.putExtra("LOGINCODE",loginCode);
							intentToken.putExtra("PASSWORD",password);
							// The extra carries the message as plain text: fromHtml parses the
							// markup and toString drops the styling.
							intentToken.putExtra("messageToken", Html.fromHtml(json_data.getString("message")).toString());
							startActivity(intentToken);
						}
						else
						{
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
							alertDialog.setMessage(Html.fromHtml(json_data.getString("message")));
							alertDialog.setPositiveButton("Ok", 
									null);
							alertDialog.show();
						}
					} 
				}
			} 
			catch (ClientProtocolException e) 
			{
				// ClientProtocolException extends IOException, so its catch has to precede the
				// IOException one, which would otherwise make it unreachable and fail to compile.
				Log.e("Login", "postLogin:Protocol exception: " + e.getMessage());
				e.printStackTrace();
				Toast toastLoginProtocolError = Toast.makeText(getApplicationContext(), 
						getApplicationContext().getResources().getString(R.string.login_protocol_exception), Toast.LENGTH_LONG);
				toastLoginProtocolError.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
				toastLoginProtocolError.show();
			} 
			catch (IOException e) 
			{
				Log.e("Login", "postLogin:IO exception: " +e.getMessage());
				e.printStackTrace();
				Toast toastLoginIoError = Toast.makeText(getApplicationContext(), 
						getApplicationContext().getResources().getString(R.string.login_io_exception), Toast.LENGTH_LONG);
				toastLoginIoError.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
				toastLoginIoError.show();
			} 
			catch (JSONException e) 
			{
				Log.e("Login", "postLogin:JSON parse error: " +e.getMessage());
				e.printStackTrace();
				Toast toastLoginJsonError = Toast.makeText(getApplicationContext(), 
						getApplicationContext().getResources().getString(R.string.login_json_error), Toast.LENGTH_LONG);
				toastLoginJsonError.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
				toastLoginJsonError.show();
			}
			catch (Exception e) {
				// Catches the remaining runtime failures, such as HttpPost rejecting a malformed
				// server URL, and reuses the IO error text.
				Log.e("Login", "Erreur globale");
				e.printStackTrace();
				Toast toastLoginError = Toast.makeText(getApplicationContext(),
						getApplicationContext().getResources().getString(R.string.login_io_exception), Toast.LENGTH_LONG);
				toastLoginError.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
				toastLoginError.show();
			}
			displayButton();

			// Both fields are cleared whatever the outcome, including after a successful login has
			// started the next activity.
			txtLogincode.setText("");
			txtPassword.setText("");
			Log.d("Login", "postLogin:Leaving");
		}
		else

		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(R.string.no_Card_Sd);
			alertDialog.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					try { finish(); } catch (Throwable e) { e.printStackTrace(); }
				}});
			alertDialog.show();

		}

	}

	public void showInfo(View v)
	{
		Log.d("Login", "showInfo:Entering");
		Intent i=new Intent(this,Info.class);
		startActivity(i);
		Log.d("Login", "showInfo:Leaving");
	}

	public String identifyString()
	{
		Log.d("Login", "identifyString:Entering");
		PackageManager pm = getPackageManager();
		String clientType=null;
		try {
			PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
			// Joins activity_id, a space and the versionName, e.g. "X" and "2.1" give "X 2.1";
			// when the package lookup fails the method returns null.
			clientType=getApplicationContext().getResources().getString(R.string.activity_id)+ " "+ pInfo.versionName;
			Log.d("Login", "identifyString:Leaving"+clientType);	
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return clientType;
	}

	public void displayButton()
	{
		Log.d("Login", "displayButton:Entering");
		Button buttonRes=(Button) findViewById(R.id.buttonAllPdf);
		// The button becomes visible, with a handler opening DvpList3, only when storage is
		// mounted and Pdf.getAListOfPdf returns a non-empty list; INVISIBLE keeps its space in the
		// layout.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))

		{		
			ArrayList<Pdf>ListPdf=Pdf.getAListOfPdf();
			if ((ListPdf!= null) && (!ListPdf.isEmpty()))
			{
				buttonRes.setVisibility(View.VISIBLE);
				// Each call replaces the previous listener with a new one.
				buttonRes.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v) 
					{   
						Log.d("ManageResult::btSeePdf", "Entering");
						Intent i = new Intent (Login.this,DvpList3.class);
						startActivity(i);		
					}
				});

			}
			else
			{
				buttonRes.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			buttonRes.setVisibility(View.INVISIBLE);
		}

		Log.d("Login", "displayButton:Leaving");	

	}

	public void razLogin()
	{
		EditText txtLogincode = (EditText) findViewById(R.id.loginIdentInput);
		EditText txtPassword = (EditText) findViewById(R.id.loginPasswordInput);

	}


}
