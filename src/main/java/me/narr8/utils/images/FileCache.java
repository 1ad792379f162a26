/*
 * Picks and creates the on-disk image cache directory and maps URLs to files inside it. initDirs
 * chooses external or internal storage from a saved setting and keeps the result in static fields.
 * Every instance therefore shares one directory, and the latest initDirs call decides which one it
 * is.
 */
package me.narr8.utils.images;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import me.narr8.utils.Log;

public class FileCache {
	private static File cacheDir;
	public static String PATH = "";
	public static String PATH_SECURED = "";
	public static final String PREF_SAVE_ON_SD_CARD = "saveDataOnSDCard";

	    public FileCache(Context context){
	    	initDirs(context);
	    }
	    
	    public static void initDirs(Context context) {
			boolean flSaveOnSDCard = me.narr8.utils.Utils.getSettingByKey(PREF_SAVE_ON_SD_CARD);
			// The saved flag is narrowed to false when external storage is not mounted, and then
			// written back, so the next run starts from the narrowed value.
			flSaveOnSDCard = flSaveOnSDCard && isSDMounted();
			me.narr8.utils.Utils.setSettingByKey(PREF_SAVE_ON_SD_CARD, flSaveOnSDCard);
			
			if (flSaveOnSDCard) cacheDir = context.getExternalFilesDir("imgCache");
			else cacheDir =new File(context.getFilesDir(), "imgCache");
			
			try{
				File f = context.getDir("secured", Context.MODE_PRIVATE);
				f.mkdirs();
				PATH_SECURED = f.getAbsolutePath();
			}catch (Exception e) {}
			
			if(!cacheDir.exists()) cacheDir.mkdirs();
			
			// PATH is the folder that holds imgCache, not imgCache itself.
			PATH = cacheDir.getParent();
			
		    Log.d("NARR8", "INIT FILE CACHE FOR DIRECTORY: " + cacheDir.getAbsolutePath());
	    }

	    
	    public File getFile(String url){
		        // The name is the decimal hashCode of the URL, so a given URL string always maps
		        // to the same file in cacheDir.
		        String filename=String.valueOf(url.hashCode());
		        return new File(cacheDir, filename);
		    }
	    
	    public File getFile(String url, String extension){
	        String filename=String.valueOf(url.hashCode());
	        return new File(cacheDir, filename + "." + extension);
	    }
	    
	    public void clear(){
	        // listFiles gives null when the directory is missing or unreadable; only its direct
	        // children are deleted.
	        File[] files=cacheDir.listFiles();
	        if(files==null)
	            return;
	        for(File f:files)
	            f.delete();
	    }
	    
	    public static boolean isSDMounted(){  
	    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);  
	    }  
}
