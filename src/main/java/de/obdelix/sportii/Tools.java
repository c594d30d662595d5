/*
 * A lazily created shared instance offering file helpers: serializing one object to a path and
 * back, finding a file by name ignoring case in a public external storage directory, and reading a
 * file into lines in a charset taken from program settings. I/O failures are printed, not thrown,
 * so callers get null or an empty list instead.
 */
package de.obdelix.sportii;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Scanner;

public class Tools implements SportyConstants
{

	private static Tools instance;

	public static Tools getInstance()
	{
		if (instance == null)
		{
			instance = new Tools();
		}
		return instance;
	}

	public void writeObject(Object object, String file)
	{
		try
		{
			// The finally closes the file stream even if serialization fails; out.close() flushes
			// the object data first.
			FileOutputStream fileOut = new FileOutputStream(new File(file));
			try
			{
				ObjectOutputStream out = new ObjectOutputStream(fileOut);
				out.writeObject(object);
				out.close();
			} finally
			{
				fileOut.close();
			}
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if the file is missing or unreadable; ClassNotFoundException still reaches the
	 * caller.
	 */
	public Object readObject(String file) throws ClassNotFoundException {
		Object object = null;
		try
		{
			FileInputStream fileIn = new FileInputStream(new File(file));
			ObjectInputStream in = new ObjectInputStream(fileIn);
			object = in.readObject();
			in.close();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return object;
	}

	public File getFile(String type, final String searchFile)
	{
		File folder = Environment.getExternalStoragePublicDirectory(type);
		folder.mkdirs();
		File file = null;
		// New Filename filter
		FilenameFilter fnFilter = new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return searchFile.equalsIgnoreCase(name);
			}
		};
		// Create List of files
		String[] list = folder.list(fnFilter);
		// No match gives null; with several matches the first name listed wins.
		if (list == null || list.length == 0) file = null;
		else
		{
			// Create file
			file = new File(folder + "/" + list[0]);
			if (!file.exists())
			{
				file = null;
			}
		}
		return file;
	}

	public ArrayList<String> readLines(File file) 
	{
		Program bufProgram = SportyApplication.getInstance().selectedProgram();
		String backupKey = bufProgram.getProperty().getStringProperty("key","");
		Charset csvCharset = null;
		try
		{
			SportyApplication.getInstance();
			// A global setting prop6.v.<program key> overrides the program's own prop6.v; any
			// failure here leaves csvCharset null.
			String charsetName = SportyApplication.globalProperty.getStringProperty("prop6.v." + backupKey,bufProgram.getProperty().getStringProperty("prop6.v",null));
			csvCharset = Charset.forName(charsetName);
		} catch(Throwable t)
		{
			
		}
		ArrayList<String> lines = new ArrayList<>();
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				// With csvCharset null this call fails, and the catch below returns the list
				// empty.
				Scanner scanner = new Scanner(fis, csvCharset.name());
				while (scanner.hasNextLine()) {
					String s = scanner.nextLine();
					lines.add(s);
				}
			} finally {
				fis.close();
			}
		} catch (Throwable ioe) {
			ioe.printStackTrace();
		}
		return lines;
	}

}
