/*
 * Routes messages from a scene's web page to native controller code and relays the page's load,
 * error, console and dialog events to the log and to its SceneWrapper. A page navigates to a
 * "native..." URL, WebClient intercepts it, and handleNativeFunction parses the class, method and
 * JSON arguments and invokes a matching static controller method reflectively. After each call the
 * client asks the page's Native module for its next queued command, so commands are consumed one
 * at a time. splitStringToArray is a separate helper that turns a comma list into a sorted numeric
 * list.
 */
package me.narr8.engines.utils;

import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;

import me.narr8.utils.Log;

import org.json.JSONArray;

public class SceneWrapperUtils
{
	private static final String TAG = "NARR8_EP";
	
	public enum SourceType
	{
		Page,
		Cover,
		Preview,	
	}
	
	public interface OnTogglePanel
	{		
		public void onPanelOpened(Runnable defaultMethod);
		
		public void onPanelClosed(Runnable defaultMethod);
		
		public boolean onPanelOpening(int panelId);
		
		public boolean onPanelClosing(int panelId);
	}
	
	// Message format: "native://ClassName.methodName/?[json params]"; the method is
	// looked up as a static method of me.narr8.controllers.ClassName taking the wrapper first.
	public static void handleNativeFunction(SceneWrapper wrapper, String rendererMessage)
	{
		String functionCall = rendererMessage.substring(9);
		int methodSeparator = functionCall.indexOf(".");
		String className = functionCall.substring(0, methodSeparator);
		int paramsSeparator = functionCall.indexOf("/?");
		String methodName = functionCall.substring(methodSeparator + 1, paramsSeparator);
		
		// A single trailing underscore is stripped, so "play_" and "play" resolve to the same Java
		// method.
		if (methodName.endsWith("_"))
		{
			methodName = methodName.substring(0, methodName.length() - 1);
		}
		
		JSONArray params;
		try
		{
			 // Everything after "/?" must be a JSON array; any parse failure logs and abandons the
			 // call without invoking anything.
			 params = new JSONArray(functionCall.substring(functionCall.indexOf("/?") + 2) );
		}
		catch (Exception e)
		{
			Log.e(TAG, "!! ERROR PARSING PARAMS");
			
			return;
		}
		
		Class<?> c;
		try
		{
			c = Class.forName("me.narr8.controllers." + className);
		}
		catch (ClassNotFoundException e1)
		{
			Log.w(TAG, "!! CLASS not found: " + className);
			return;
		}
		
        // The signature is the wrapper followed by one type per JSON value. For example, params
        // [1, "a"] give (SceneWrapper, Number, String).
        Class<?>[] partypes = new Class[params.length() + 1];
        Object[] arglist = new Object[params.length() + 1];
        partypes[0] = SceneWrapper.class;
        arglist[0] = wrapper;
        try
        {
            for (int i = 1; i <= params.length(); i++)
            {
                Object param = params.get(i - 1);
                arglist[i] = param;
                if (param == null)
                	partypes[i] = String.class;
                else
                	partypes[i] = param.getClass();
                
                // Integer, Long and Double all have Number as direct superclass and are widened to
                // Number, so controller methods must declare numeric parameters as Number.
                if (partypes[i].getSuperclass() == Number.class)
                	partypes[i] = Number.class;
            }
        }
        catch (Exception ex1)
        {
        	Log.e(TAG, "!! ERROR PARSING PARAMS");
        	
        	return;
        }
        
        Method finalMethod = null;
        try
        {
        	// getMethod needs an exact public match on these types, so a controller declaring int
        	// or Object here is reported as not found.
        	finalMethod = c.getMethod(methodName, partypes);
        }
        catch (SecurityException e)
        {
        	Log.e(TAG, "Error: ", e);
        	return;
        }
        catch (NoSuchMethodException e)
        {
        	String types = "";
        	for (Class<?> param : partypes)
        	{
        		types+= param.getSimpleName() + ", ";
        	}
        	
			Log.w(TAG, "!! METHOD not found: " + className + "." + methodName + "; params= " + types);
        	return;
        }
        
        try
        {
            // The null receiver requires the target method to be static.
            finalMethod.invoke(null, arglist);
        }
        catch (Exception e) 
        {
			Log.w(TAG, "!! Can't call METHOD: " + className + "." + methodName + "; params= " + params);
			Log.e(TAG, "Error: ", e);
        }
	}

	/**
	 * Clears the list, then appends each comma-separated piece parsed as arg's type, then sorts
	 * ascending. Pieces that fail to parse are logged and skipped, and an arg other than Integer
	 * or Float adds nothing. For example, "3,1,x" with Integer.class yields [1, 3].
	 */
	static public void splitStringToArray(String data, ArrayList list, Class arg)
	{
		list.clear();
		String[] vals = data.split(",");
		for(String s : vals)
		{
			try
			{
				if (arg.equals(Integer.class))
					list.add(Integer.parseInt(s));
				if (arg.equals(Float.class))
					list.add(Float.parseFloat(s));
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error: ", e);
			}
		}
		
		Collections.sort(list);
	}
	
	public static class WebClient extends WebViewClient
	{
		public SceneWrapper wrapper;
		
		public WebClient(SceneWrapper newWrapper)
		{
			wrapper = newWrapper;
		}	

		@Override
		public void onPageFinished(WebView view, String url)
		{	
			super.onPageFinished(view, url);
			
			// Lets the wrapper react once the WebView has finished loading a page.
			wrapper.onPageLoaded();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{			
			try
			{
				// Logging and dispatch use the decoded URL, while the "native" prefix test below
				// checks the raw URL.
				String decoded = URLDecoder.decode(url, "UTF-8");
				
				Log.i(decoded.contains("AudioController")?"NARR8_Audio":TAG, decoded);
				
				if (url.startsWith("native"))
				{				
					SceneWrapperUtils.handleNativeFunction(wrapper, decoded);
					// Pulls the page's next queued command; without this the page's queue would
					// stall after the first call.
					wrapper.getWebView().loadUrl("javascript:require(\"Native\").runNextCommand();");					
					
					// Returning true stops the WebView from navigating to the native URL.
					return true;
				}
			}
			catch (UnsupportedEncodingException e){
				Log.e(TAG, "Error: ", e);
			}			
			
			// Non-native URLs, or URLs that could not be decoded, fall back to the WebView's
			// default handling.
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)	
		{		
			Log.e(TAG, "ERR " + description);
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
			super.onLoadResource(view, url);
		}
	}
	
	/**
	 * Logs console messages and JavaScript dialogs, then leaves the default WebChromeClient
	 * behaviour in place.
	 */
	public static class WebChromeClient1 extends WebChromeClient
	{
		public SceneWrapper wrapper;

		public WebChromeClient1(SceneWrapper newWrapper)
		{
			wrapper = newWrapper;
		}	

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage)
		{
			Log.e(TAG, String.format("CM %s in %s : %d", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber()));
			return super.onConsoleMessage(consoleMessage);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result)
		{
			Log.e(TAG, url+":"+message);
			return super.onJsAlert(view, url, message, result);
		}
		
		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result)
		{
			Log.e(TAG, url+":"+message);
			return super.onJsBeforeUnload(view, url, message, result);
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
		{
			Log.e(TAG, url+":"+message);
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
		{
			Log.e(TAG, url+":"+message);
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
	}
}
