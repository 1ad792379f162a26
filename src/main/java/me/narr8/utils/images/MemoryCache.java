/*
 * Holds decoded bitmaps by key in a concurrent map of soft references. The garbage collector may
 * reclaim a bitmap under memory pressure, and get then returns null for that key.
 */
package me.narr8.utils.images;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryCache {
	private final Map<String, SoftReference<Bitmap>> cache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

	public Bitmap get(String id){
        Bitmap bm =  null;
        // Gives null both for an unknown key and for a reference that has already been cleared.
        if (!cache.containsKey(id)) bm = null;
        else {
        	SoftReference<Bitmap> rf = cache.get(id);
        	bm = rf.get();
        }
        return bm;
    }
    
    public void put(String id, Bitmap bitmap){
        cache.put(id, new SoftReference<Bitmap>(bitmap));
    }

    public void clear() {
    	// Recycles each bitmap that is still referenced, then empties the map and requests a
    	// collection.
    	for (SoftReference<Bitmap> refBm : cache.values()) {
    		Bitmap bm = refBm.get();
    		ImageLoader.recycleBitmap(bm);
    	}
        cache.clear();
        System.gc();
    }

	public boolean contains(String id) {
		return cache.containsKey(id);
	}
}
