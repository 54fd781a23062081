/*
 * Unpacks a zipped SQLite database, bundled as an app asset, into a data directory as rd.db.
 * extract runs extractAsset on a fixed asset name and reports whether rd.db exists afterwards.
 * extractAsset opens the asset as a zip, takes the first entry through openZipEntry, streams it
 * into rd.db with copyStream, and turns I/O failures into RoadDbException. Without a directory
 * argument the target is the app's databases directory, where RoadInfoDatabase.open looks for
 * rd.db.
 */
package com.fennotix.db;

import android.content.Context;

import com.fennotix.common.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DatabaseExtractor {
	private static final String TAG = DatabaseExtractor.class.getSimpleName() + "-";
	private static String fixDataPath="/sdcard/fixspeeddata.txt";
	private static String encryptPath="/sdcard/encrypt.txt";
	private static String encryptResultPath="/sdcard/encryptresult.txt";
    private Context context;
    private String dbPath; 
    private String resultPath;
    private String dataDir;

    private String assetName;
	/**
	 * @param context
	 * @param dataDir 如果使用非内置存储目录，通过此参数传入目录路径
	 */
	public DatabaseExtractor(Context context,String dataDir) {
        this.context = context;
        
        // A null dataDir selects the default databases directory. dbPath and resultPath are both
        // built from whichever directory is chosen.
        if(dataDir!=null){
        	this.dataDir=dataDir;
        }else{
        	this.dataDir=context.getApplicationInfo().dataDir+"/databases";
        }
        dbPath = this.dataDir+ "/rd.db";
        resultPath=this.dataDir+"/result";
    }

    /**
     * Only the first entry is positioned for reading. An archive with no entries yields null,
     * which extractAsset turns into a RoadDbException.
     */
    private ZipInputStream openZipEntry(InputStream in) throws IOException {
    	ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry = zip.getNextEntry();
        if (entry != null) {
        	Logger.error(TAG+"extracting file: '" + entry.getName() + "'...");
        } else {
            zip = null;
        }
    	return zip;
    }

    private void copyStream(ZipInputStream in, OutputStream out) throws IOException {
    	byte[] buffer = new byte[1024];
        int count;
 
        // read returns -1 at the end of the current entry, so only that entry's bytes are copied.
        // Both streams are closed here, so callers must not reuse them.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
 
        out.flush();
        out.close();
        in.close();
    }

    public void extractAsset(String assetName){
        try {
        	// copy packaged database file from assets (stripping off zip compression)
            InputStream in = context.getAssets().open(assetName);
            File fisource=new File(dataDir + "/");
        	// mkdir creates only the last directory level, so the parent must already exist. A
        	// failure here surfaces later as FileNotFoundException when opening the output file.
        	if(!fisource.exists()){
        		fisource.mkdir();
        	}
            ZipInputStream zip = openZipEntry(in);
            if (zip == null) {
                in.close();
                throw new RoadDbException("Archive is missing a SQLite database file");
            } else {
    	        copyStream(zip, new FileOutputStream(dbPath));
    	        Logger.error(TAG+"database copy complete");
            }
        }
        catch(FileNotFoundException e) {
            // Both wrappers copy the original stack trace, so the log points at the failing I/O
            // call while the message names the asset.
            RoadDbException wrapperException = new RoadDbException("Missing " + assetName + " file in assets or target folder not writable");
            wrapperException.setStackTrace(e.getStackTrace());
            throw wrapperException;
        }        
        catch (IOException e) {
            RoadDbException wrapperException = new RoadDbException("Unable to extract " + assetName + " to data directory");
            wrapperException.setStackTrace(e.getStackTrace());
            throw wrapperException;
        }
    }
    
    public boolean extract(){
    	boolean result=false;
    	assetName = "armeabi/tts.so";
    	File dbDir=new File(dataDir);
    	
    	// Any failure, including RoadDbException, is logged and reported as false rather than
    	// thrown.
    	try {
    		Logger.error(TAG+"解压预警zip文件");
    		extractAsset(assetName);
    	} catch (Exception e) {
    		Logger.logException(e);
    		return result;
    	}
    	if(new File(dbPath).exists()){
        		Logger.verbose("解压出数据库");
    			result=true;
    	}
    	
    	return result;
    }
  	
  	public String getEncryptResultPath(){
  		return encryptResultPath;
  	}
  	
  	public void deleteEncryptResult(){
  		File result=new File(getEncryptResultPath());
  		result.delete();
  	}
}
