/*
 * Resolves a public external-storage folder named by DATA_DIRECTORY_NAME and reports its path or a
 * failure message. Both public getters run externalStorageState. That method checks the mount
 * state, reuses the folder if it is present, and otherwise tries to create it at the top level and
 * then inside Downloads. It records the outcome in the shared list, message and dirExtPath fields,
 * and the list lives as long as the object, so every getter call adds more entries to it.
 */
package com.milatia;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class CreateDataStorageDirectory
{
	private String dirStoragePath="";
	/**
	 * Copies dirStoragePath's value at construction, so it starts as the empty string and stays so
	 * when storage is not mounted, making getDirPath return an empty path; later changes to
	 * dirStoragePath do not affect it.
	 */
	private String dirExtPath=dirStoragePath;
	private String DATA_DIRECTORY_NAME="Mes analyses";
	private String message="";
	/**
	 * Insertion position in list: a message goes in first and bumps this to 1 so the path lands
	 * after it; the public getters reset it to 0 after each call.
	 */
	private int index=0;
	private ArrayList<String> list =new ArrayList<String>();

	// Inner method
	// Return true if we can create the DATA_DIRECTORY_NAME 
	private boolean createDataDirectory(String pPath)
	{
		boolean result=false;
		Log.d("CreateDataStorageDir", "createDataDirectory:Entering");
		//Dans la mémoire de stockage externe
		dirStoragePath= Environment.getExternalStoragePublicDirectory(
				pPath).getAbsolutePath();
		File dirStorage= new File (dirStoragePath);
		// mkdirs also creates missing parent folders, which the Downloads attempt relies on;
		// result is false only when the folder is absent and cannot be made.
		result=(dirStorage.exists())||(dirStorage.mkdirs());
		Log.d("CreateDataStorageDir", "createDataDirectory:Leaving");
		return (result);
	}

	// Inner method
	// Return an arrayList<String> containing the diretory path if this one exists or can be created and
	// a message in case we can write or read on this directory
	private ArrayList<String> externalStorageState()
	{
		boolean certified=false;
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		Log.d("CreateDataStorageDir", "externalStorageState:Entering");
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (Environment.getExternalStoragePublicDirectory(
					DATA_DIRECTORY_NAME).exists())
			{	
				dirExtPath=Environment.getExternalStoragePublicDirectory(
						DATA_DIRECTORY_NAME).getAbsolutePath();	
				// On this branch message still holds whatever an earlier call left, normally the
				// empty string, so an empty entry precedes the path.
				list.add(index,message);
				//Test the next element in the list
				index++;	
			}
			else  if  (createDataDirectory(DATA_DIRECTORY_NAME))
			{
				dirExtPath=Environment.getExternalStoragePublicDirectory(
						DATA_DIRECTORY_NAME).getAbsolutePath(); 
			}
			else if  (createDataDirectory(Environment.DIRECTORY_DOWNLOADS+"/"+DATA_DIRECTORY_NAME))		
			{	
				// Reached only when the top-level folder could neither be found nor created;
				// createDataDirectory has already made this Downloads subfolder.
				dirExtPath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS+"/"+DATA_DIRECTORY_NAME).getAbsolutePath(); 					
			}

			else 
			{
				Log.e("CreateDataStorageDir", "externalStorageState:We can not write the media");
				message= "Il est impossible d'enregistrer votre résultat";
				list.add(index,message);
				//Test the next element in the list
				index++;
			}

			Log.d("CreateDataStorageDir", "externalStorageState:We can read and write the media"); 
			mExternalStorageAvailable =true;
			certified=true;            
		} 
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{    
			// We can only read the media        
			Log.d("CreateDataStorageDir", "externalStorageState:We can only read the media"); 
			mExternalStorageAvailable =true;
			certified=false; 
		}

		else 
		{      
			// Something else is wrong. It may be one of many other states, but all we need to  know is we can neither read nor write  
			mExternalStorageAvailable=false;
			certified=false;  	
		}     

		if((!mExternalStorageAvailable)||(!certified))
		{       
			// We can not read or write on the SD card
			Log.e("CreateDataStorageDir", "externalStorageState:we can neither read nor write "); 
		}

		if (dirExtPath!=null)
		{
			list.add(index, dirExtPath);
		}

		return list;
	}

	// public method
	// Return the directory path
	public String getDirPath()
	{  
		String path="";
		ArrayList<String> list=externalStorageState();
		index=0;
		if ((list!=null) && (!list.isEmpty()))
		{
			// indexOf returns the first entry equal to dirExtPath; e.g. after a first call where
			// the folder existed, list is ["", path] and this returns path.
			path=list.get(list.indexOf(dirExtPath));	
		}
		return path;
	}

	// public method
	// Return the error message
	public String getErrorMessage()
	{   
		String eMessage="";
		ArrayList<String> list=externalStorageState();
		index=0;
		// Running externalStorageState again appends more entries; unless every creation attempt
		// failed, message is the empty string, so the result is empty either way.
		if ((list!=null) && (list.contains(message)))
		{	
			eMessage=list.get(list.indexOf(message));	
		}

		return eMessage;
	}
}
