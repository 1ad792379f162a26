/*
 * Parses the version check answer: "id" into versionCode, "name" into versionName and "apk" into
 * installURI.
 */
package com.elravo.market.versionsdk;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionObject {
	private static final String FIELD_CODE = "id";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_APK = "apk";
	
    private int versionCode; 		// (id)
    private String versionName;		// (name)
    
    private String installURI;		// (apk)

    public VersionObject(String jsonStr) throws JSONException {

        JSONObject jObj = new JSONObject(jsonStr);
    	if (jObj.has(FIELD_CODE)){
    		try {
    			// getString accepts a numeric or string id. A non-numeric id leaves versionCode at
    			// 0, and absent name or apk fields leave those getters returning null.
    			String verCodeStr = jObj.getString(FIELD_CODE);
    			versionCode = Integer.parseInt(verCodeStr);
    		} catch (NumberFormatException e){
    			e.printStackTrace();
    		}
    	}
    	if (jObj.has(FIELD_NAME)){
    		versionName = jObj.getString(FIELD_NAME);
    	}
    	if (jObj.has(FIELD_APK)){
    		installURI = jObj.getString(FIELD_APK);
    	}
    }

	public int getVersionCode() {
		return versionCode;
	}
	public String getVersionName() {
		return versionName;
	}
	public String getInstallURI() {
		return installURI;
	}
}
