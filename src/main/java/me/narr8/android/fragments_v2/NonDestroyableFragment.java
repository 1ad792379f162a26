package me.narr8.android.fragments_v2;

/**
 * Marker interface for fragments.
 */
public interface NonDestroyableFragment
{
	
}
