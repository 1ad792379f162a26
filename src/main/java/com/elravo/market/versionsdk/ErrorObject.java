/*
 * Parses a server error body with "code" and "message" fields. hasError treats a body as an error
 * only when both keys are present.
 */
package com.elravo.market.versionsdk;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorObject {
	private static final String FIELD_CODE = "code";
	private static final String FIELD_MESSAGE = "message";

	private int errorCode = 0;
	private String errorMessage = "";
	public ErrorObject(String jsonStr) throws JSONException {
		JSONObject jObj = new JSONObject(jsonStr);
		if (jObj.has(FIELD_CODE)){
			// The code may be a number or a numeric string. A string such as "abc" leaves
			// errorCode at 0, while a value getInt can't convert raises JSONException.
			Object codeObj = jObj.get(FIELD_CODE);
			if (codeObj instanceof String){
				try{
		    		errorCode = Integer.parseInt(jObj.getString(FIELD_CODE));
		    	} catch (NumberFormatException e) {
                }
			} else {
				errorCode = jObj.getInt(FIELD_CODE);
			}
		}
		if (jObj.has(FIELD_MESSAGE)){
			errorMessage = jObj.getString(FIELD_MESSAGE);
		}
	}
	
    public String getErrorMessage() {
		return errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String toString(){
		return "#" + errorCode + ": " + errorMessage;
	}
	
	public static boolean hasError(String jsonStr) throws JSONException {
		JSONObject jObj = new JSONObject(jsonStr);
		return (jObj.has(FIELD_CODE) && jObj.has(FIELD_MESSAGE));
	}
}
