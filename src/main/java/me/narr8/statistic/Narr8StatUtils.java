/*
 * Helpers for the statistics dump file: an MD5 hex digest used as its name, and appending or
 * reading strings in DataOutputStream's length-prefixed modified UTF-8 format.
 */
package me.narr8.statistic;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import me.narr8.utils.Log;

public class Narr8StatUtils {
	private static final String TAG = "NARR8";

	public static String md5(String s) {
		String digest = "";
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(s.getBytes());
			byte[] bts = m.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < bts.length; i++) {
				// Masking with 0xFF turns the signed byte into 0..255, and the padding keeps two
				// digits, so 0x0A becomes "0a" and the digest has 32 characters.
				String hex = Integer.toHexString((bts[i] & 0xFF));
				while (hex.length() < 2)
					hex = "0" + hex;
				sb.append(hex);
			}
			digest = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Error: ", e);
		}

		return digest;
	}
	    
	public static void writeLinesTofile(File file, ArrayList<String> lines) {
	    DataOutputStream os = null;
	    try {
	        // Opened in append mode, so these lines follow whatever the file already holds; each
	        // writeUTF writes a two-byte length before the text.
	        os = new DataOutputStream(new FileOutputStream(file, true));
	        for(String line:lines){
	        	os.writeUTF(line);
	        }
	    } catch (Exception e) {
	        Log.e(TAG, "Error: ", e);
	    } finally {
	    	if(os != null)
	    		try {
					os.close();
				} catch (IOException e) {
			        Log.e(TAG, "Error: ", e);
				}
	    }
	}

	public static void writeLineTofile(File file, String line) {
	    DataOutputStream os = null;
	    try {
	        // Each call opens and closes its own stream, so every event reaches the file before
	        // the method returns.
	        os = new DataOutputStream(new FileOutputStream(file, true));
	        os.writeUTF(line);
	    } catch (Exception e) {
	        Log.e(TAG, "Error: ", e);
	    } finally {
	    	if(os != null)
	    		try {
					os.close();
				} catch (IOException e) {
			        Log.e(TAG, "Error: ", e);
				}
	    }
	}

	public static ArrayList<String> readLinesFromFile(File file) {
	    DataInputStream is = null;
	    ArrayList<String> lines = new ArrayList<String>();
	    try {
	        is = new DataInputStream(new FileInputStream(file));
	        String line;
	        // readUTF throws at the end of the data instead of returning null; the entries read so
	        // far are kept, each trimmed.
	        while( (line = is.readUTF()) != null)
	        	lines.add(line.trim());
	        is.close();
	    } catch (Exception e) {
	    	// reaching the end of the file ends the read loop
	    } finally {
	    	if(is != null)
	    		try {
					is.close();
				} catch (IOException e) {
			        Log.e(TAG, "Error: ", e);
				}
	    }
	    return lines;
	}



}
