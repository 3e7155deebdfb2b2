/*
 * Holds the app's folder layout as File objects built under external storage, and lets callers
 * move the project folder and the pdb folder or file. The constructor sets the defaults.
 * setProjectName rebuilds the project, log and cnf folders. setPdbPath and setPath both switch
 * between a pdb folder and a current .jscx file; they differ only in whether the string is
 * resolved against external storage. Getters return the stored objects.
 */
package com.Quasalix.Indooroopilly;

import android.os.Environment;

import java.io.File;

/**
 * Builds File objects only and creates no directories. Default layout under external storage:
 * .Acme/.nao, .Acme/pdbs, .Acme/Indooroopilly/logs and .Acme/Indooroopilly/cnf.
 */
public final class StoragePaths
{
	private File  appDir, naoDir, projectDir, logDir, pdbDir, cnfDir;
	/**
	 * Set by setPdbPath and setPath from whether the last string contained ".jscx" anywhere, so
	 * "a.jscx.bak" also counts as a file.
	 */
	private boolean  isJscxFile = false;
	private File     currentFile;
	
	//***************************************************************************************************************************************************
	public StoragePaths()
	{
		currentFile = null;
		// The external storage root is read once, here, and appDir is never reassigned afterwards.
		appDir = new File(Environment.getExternalStorageDirectory(), ".Acme"); //-- manage SD card path
		naoDir = new File(appDir, ".nao");
		projectDir = new File (appDir, "Indooroopilly");
		pdbDir = new File(appDir,"pdbs");
		logDir = new File (projectDir, "logs");
		cnfDir = new File(projectDir, "cnf");
	}
	
	//***************************************************************************************************************************************************
	public final File getNaoKmlFile()
	{
		// Builds a new File on each call, always under .Acme/.nao, because no setter ever changes
		// naoDir.
		return new File(naoDir, "nao.kml");
	}
	
	public final String getCurrentFileName()
	{
		// Returns only the file's name, without its folder. It is null before any file is set and
		// after a folder path.
		return (currentFile == null)?null:currentFile.getName();
	}
	
	/**
	 * Relative to external storage. A string containing ".jscx" is a file. A bare name goes into
	 * the current pdbDir, e.g. "a.jscx". A path moves pdbDir to its parent, e.g. "maps/a.jscx"
	 * gives pdbDir <ext>/maps. Anything else is the new pdbDir, and the current file is cleared.
	 */
	public final void setPdbPath(String s)
	{
		if (s != null)
		{
			if (s.contains(".jscx")) isJscxFile = true;
			else isJscxFile = false;
			
		    if (!isJscxFile)
		    {
		    	pdbDir = new File(Environment.getExternalStorageDirectory(), s);
		    	currentFile = null;
		    }
		    else 
		    {
		    	File dummy  = new File(s);
		    	if (dummy.getParent() == null) 
		    	{
		    		// A bare name keeps pdbDir and joins the name to it.
		    		dummy = new File(pdbDir, dummy.getName());
		    	    currentFile = dummy;
		    	}
		    	else
		    	{
		    		dummy = new File(Environment.getExternalStorageDirectory(), s);
		    	    pdbDir = new File(dummy.getParent());
		    	    currentFile = dummy;
		    	}
		    }
		}
	}
	
	//***************************************************************************************************************************************************
	public final File getAppDir()
	{
		return appDir;
	}
	
	//***************************************************************************************************************************************************
	public final void setProjectName(String projectName)
	{
		if (projectName != null)
		if (!projectName.equals(""))
		{
			// Null or empty names are ignored. Only the project, log and cnf folders move, while
			// appDir, naoDir and pdbDir stay put; for example, "Site" gives .Acme/Site/logs.
			projectDir = new File (appDir, projectName);
			logDir = new File (projectDir, "logs");
			cnfDir = new File(projectDir, "cnf");
		}
	}
	
	//***************************************************************************************************************************************************
	public final File getLogDir()
	{
		return logDir;
	}
	
	//***************************************************************************************************************************************************
	public final void setPath(String path)
	{
		if (path != null)
		{
			if (path.contains(".jscx")) isJscxFile = true;
			else isJscxFile = false;
			
		    if (!isJscxFile)
		    {
		    	// Unlike setPdbPath, the string is used as given, so a relative path resolves
		    	// against the process working folder rather than external storage.
		    	pdbDir = new File(path);
		    	currentFile = null;
		    }
		    else 
		    {
		    	File dummy  = new File(path);
		    	if (dummy.getParent() == null) 
		    	{
		    		// A bare file name joins the current pdbDir. For example, "b.jscx" with pdbDir
		    		// /x gives /x/b.jscx.
		    		dummy = new File(pdbDir, dummy.getName());
		    	    currentFile = dummy;
		    	}
		    	else
		    	{
		    		dummy = new File(path);
		    	    // A file with a folder, such as "/sd/maps/a.jscx", makes /sd/maps the pdbDir
		    	    // and that file the current one.
		    	    pdbDir = new File(dummy.getParent());
		    	    currentFile = dummy;
		    	}
		    }
		}
	}
	
	//***************************************************************************************************************************************************
	public final File getCnfDir()
	{
		return cnfDir;
	}
	
	//***************************************************************************************************************************************************
	public final File getPdbDir()
	{
		return pdbDir;
	}
}
