/*
 * Activity that lists the PDF files returned by Pdf.getAListOfPdf and lets the user open or delete
 * them. It is its own PdfAdapter listener: tapping a name opens the file in an external viewer
 * through a FileProvider content URI, and tapping the row's button asks for confirmation before
 * erasing the file and rebuilding the list. Files are located under the directory resolved once,
 * when the activity object is constructed.
 */
package com.milatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class DvpList3 extends Activity implements PdfAdapter.PdfAdapterListener

{    
	private ArrayList<Pdf> listP;
	private CreateDataStorageDirectory createDataStorageDirectory= new CreateDataStorageDirectory();
	/**
	 * Evaluated during field initialisation, before onCreate, so the directory is resolved and
	 * possibly created once per activity instance.
	 */
	private String dirFilePathPdf=createDataStorageDirectory.getDirPath();	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		// Nothing is loaded here, because onResume always follows onCreate and fills the list.
		setContentView(R.layout.listview);	

	}
	@Override 
	protected void onRestart() 
	{
		Log.d("DvpList3", "onRestart:Entering");
		super.onRestart();
		displayAllPdf();
		Log.d("DvpList3", "onRestart:Exiting");
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState ) 
	{
		Log.d("DvpList3", "onRestoreInstanceState:Entering");
		super.onRestoreInstanceState(savedInstanceState);
		displayAllPdf();
	} 
	@Override 
	protected void onResume() 
	{
		Log.d("DvpList3", "onResume:Entering");
		super.onResume();
		// Also runs right after onRestart or onRestoreInstanceState, so the list is rebuilt twice
		// on those paths; each rebuild picks up files added or deleted meanwhile.
		displayAllPdf();
		Log.d("DvpList3", "onResume:Exiting");
	} 

	/**
	 * real Listener for the text: "click" and "touch" 
	 */

	@Override
	public void onClickNom(Pdf pPdf,int position) {
		ListView lv01 = (ListView) findViewById(R.id.ListView01);
		// Logs Pdf.dirFilePathPdf, while openPDF builds the path from this activity's own
		// dirFilePathPdf.
		Log.d("DvpList3", "onClickNom:Entering "+ Pdf.dirFilePathPdf+pPdf.nom);	
		Log.d("DvpList3", "onClickNom:idPdf2131165192:position dans la liste"+ position+"ItemIdAtPosition "+lv01.getItemIdAtPosition(position));
		openPDF(pPdf.nom);
		Log.d("DvpList3", "onClickNom:Exiting");	

	}

	@Override
	public void onClickButton(final Pdf item,int position) {
		Log.d("DvpList3", "onClickButton:Entering");
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Suppression");
		alertDialog.setMessage("êtes vous sûr de vouloir supprimer ce fichier ?  "+ item.nom);	
		alertDialog.setPositiveButton("Oui", new DialogInterface.OnClickListener() 
		{  
			public void onClick(DialogInterface dialog, int which) 
			{   		
				Log.d("DvPList3alerte", "Entering");
				try 
				{   
					// Any exception from the delete skips the refresh and shows a toast; a
					// successful delete rebuilds the adapter so the row disappears.
					Pdf.eraseFile(dirFilePathPdf+"/"+item.nom);
					Log.d("DvPList3alerte", "eraseFile:pdf effacé");	
					Log.d("DvPList3alerte", "rafraichir:Rafraichissement de la liste de pdf");	
					displayAllPdf();
					Log.d("DvPList3alerte ", "Exiting");					

				}         
				catch(Exception e) 
				{
					Toast.makeText(DvpList3.this, "Echec de supression de fichier", Toast.LENGTH_LONG).show(); 
					Log.e("DvPList3alerte ", "Echec de supression de fichier:" +dirFilePathPdf+ item.nom+": "+ e.getMessage());
				}
			}
		});              	
		// A null listener still closes the dialog and leaves the file untouched.
		alertDialog.setNegativeButton("Non", null);                
		alertDialog.show();
		Log.d("DvpList3", "onClickButton:Exiting");

	}

	public void displayAllPdf()
	{   
		Log.d("DvpList3", "displayAllPdf:Entering");
		Log.d("DvpList3", "displayAllPdf:fond blanc");

		listP=Pdf.getAListOfPdf();
		// A new adapter is built on every refresh, and this activity is registered for both name
		// and button clicks.
		PdfAdapter pdfAdapter =new PdfAdapter(this,listP);
		pdfAdapter.addListener(this);
		pdfAdapter.addListenerBT(this);
		ListView lv = (ListView) findViewById(R.id.ListView01); 
		lv.setAdapter(pdfAdapter); 
		Log.d("DvpList3", "displayAllPdf:Exiting");

	} 

	private void openPDF(String namePdf) 

	{    
		Log.d("DvpList3", "openPDF:Entering");

		File file= new File(dirFilePathPdf+"/"+namePdf);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// getUriForFile throws IllegalArgumentException when no provider with the authority
		// package name plus ".provider" covers the file, and that exception is not caught here.
		Uri uri = FileProvider.getUriForFile(DvpList3.this,
				getApplicationContext().getPackageName() + ".provider", file);
		// Without this grant the receiving viewer cannot read the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
		intent.setDataAndType(uri, "application/pdf");	
		try 
		{
			startActivity(intent);		
			Log.d("DvpList3", "openPDF:Exiting");
		}  
		catch(ActivityNotFoundException e) 
		{
			Log.e("DvpList3", "openPDF:Echec de lecture du fichier "+ e.getMessage());
			Toast.makeText(this, "Echec de lecture du fichier", Toast.LENGTH_LONG).show();
			// Reached when no installed activity handles ACTION_VIEW for application/pdf.
			displayAllPdf();
		}

	} 
}
