/*
 * Static helpers for files in the app's folder on external storage: building paths from the
 * package name, creating or deleting single files, and naming passbook files by message id.
 */
package com.evdeto.general;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class FileManager {

	public static boolean deleteFileAtPath(String filePath)
	{
		boolean result = false;
		if (!TextUtils.isEmpty(filePath))
		{
			File f = new File(filePath);
			
			if (f != null)
			{
				// delete returns false when the file is absent or cannot be removed.
				result = f.delete();
			}
		}
		
		return result;
	}

	public static File getFileForPath(String path) 
	{
		File file = new File(path);
		// Any existing file at the path is removed first, so the caller gets a new empty file.
		file.delete();

		// For "/a/b/c.txt", filename is "c.txt" and dirPath is "/a/b/". mkdirs then creates any
		// missing parent directories.
		String filename = path.substring(path.lastIndexOf('/')+1);
		String dirPath = path.substring(0, path.length() - filename.length());

		File notesDirectory = new File(dirPath);

		notesDirectory.mkdirs();

		file = new File(notesDirectory, filename);

		if(!file.exists())
		{
			try 
			{
				file.createNewFile();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return file;
	}

	public static String getRootDirectoryPath()
	{
		// Needs AcApplication.onCreate to have run, since GetApplicationContext returns null
		// before that.
		return String.format("%s/Android/data/%s/Files", Environment.getExternalStorageDirectory(), AcApplication.GetApplicationContext().getPackageName());
	}

	public static boolean isFileExist(String filePath) {
		return new File(filePath).exists();
	}

	public static String extractFilename(String path)
	{
		String[] tokenized = path.split("/");
		return tokenized[tokenized.length - 1].replace("?file=", "");
	}

	public static String pathToPassbookFile(String mid)
	{
		return String.format("%s%s%s", getRootDirectoryPath(), File.separator, getPassbookFileName(mid));
	}

	public static String getPassbookFileName(String mid)
	{
		return String.format("passbook-%s.pkpass", mid);
	}

	public static String pathToFileWithName(String name)
	{
		return String.format("%s%s%s", getRootDirectoryPath(), File.separator, name);
	}
}
