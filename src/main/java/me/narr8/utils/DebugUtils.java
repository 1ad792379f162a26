/*
 * Resolves resource names for views or resource IDs through ExActivity.lastActivity's resources.
 * Each lookup returns null instead of throwing when it fails, for example for View.NO_ID or a null
 * view.
 */
package me.narr8.utils;

import android.content.res.Resources;
import android.view.View;

import me.narr8.extended.classes.ExActivity;

public class DebugUtils
{
    /**
     * Returns the full "package:type/entry" form of the view's ID.
     */
    public static String getResourceName(View view)
    {
        String result = null;
        try
        {
            result = getResources().getResourceName(view.getId());
        }
        catch (Exception e)
        {}

        return result;
    }
    
    public static String getResourceName(int resId)
    {
        String result = null;
        try
        {
            result = getResources().getResourceName(resId);
        }
        catch (Exception e)
        {}
        
        return result;
    }
    
    /**
     * Returns only the entry part of the name, without package or type.
     */
    public static String getResourceEntryName(int resId)
    {
        String result = null;
        try
        {
            result = getResources().getResourceEntryName(resId);
        }
        catch (Exception e)
        {}

        return result;
    }
    
    public static String getResourceEntryName(View view)
    {
        String result = null;
        try
        {
            result = getResources().getResourceEntryName(view.getId());
        }
        catch (Exception e)
        {}

        return result;
    }
    
    private static Resources getResources()
    {
        return ExActivity.lastActivity.getResources();
    }
}
