package com.milatia;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * Name of one stored PDF in the data directory.
 */
public class Pdf
{
	public final String nom;

	/**
	 * Overwritten with the directory path on every getAListOfPdf call.
	 */
	public static String dirFilePathPdf = null;

	private Pdf(String nom)

	{
		this.nom= nom;
	}

	/**
	 * This static method returns an array list of Pdf
	 * found in the data directory, the temporary file excepted
	 *
	 * @return the list of stored Pdf, in reverse alphabetical order
	 */
	public static ArrayList<Pdf> getAListOfPdf ()
	{
		//Array List to be returned
		ArrayList<Pdf> aL = new ArrayList<Pdf>();
		// Create data directory to be fill with pdf
		CreateDataStorageDirectory dir = new CreateDataStorageDirectory();
		// Get access to the created directory
		dirFilePathPdf = dir.getDirPath();
		File baseDirectory = new File(dirFilePathPdf);

		if (baseDirectory.isDirectory())
		{
			try
			{
				// The path is already a directory here, so createNewFile finds it existing and
				// returns false.
				if (baseDirectory.createNewFile())
					Log.d("Pdf", "ArrayList:Storage directory created");
			}

			catch (IOException ex)
			{
				ex.printStackTrace();
			}

			File[] listPdf= baseDirectory.listFiles();

			// Tree set are always sorted alphabetically, this is safer to manipulate
			// result.pdf file
			Set<String> setFil = new TreeSet<String>();

			for (int i =0; i< listPdf.length; i++)
			{
				// Keeps only the file name, for example "/d/x.pdf" with parent "/d" gives "x.pdf".
				setFil.add(listPdf[i].getPath().substring(listPdf[i].getParent().length() + 1));
			}
			// An array of String was created from tree set
			String[] arrayFil = setFil.toArray(new String[setFil.size()]);
			// Browse array of fil to create pdf
			for (int i = (arrayFil.length - 1); i>=0; i--)
			{
				// matches() compares the whole name as a regex, where '.' is any character. This
				// excludes "result.pdf" and also names such as "result_pdf".
				if (!arrayFil[i].matches("result.pdf"))
				{
					aL.add(new Pdf(arrayFil[i]));
				}
			}

		}

		return aL;

	} // end getAListOfPdf

	/**
	 * Deletes the given file.
	 *
	 * @param filePath
	 * @return true if the file was deleted
	 * @throws Exception if the file does not exist or is not writable
	 */
	public static boolean eraseFile (String filePath) throws Exception
	{
		File f = new File(filePath);

		if (!f.exists())
		{
			throw new Exception ("le fichier est introuvable !");
		}

		if (!f.canWrite())
		{
			throw new Exception ("Droit insuffisant pour acc\u00e9der au fichier");
		}
		// Returns false when the deletion itself fails.
		return f.delete();
	}

} // End Pdf
