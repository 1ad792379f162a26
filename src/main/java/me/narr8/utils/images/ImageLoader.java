/*
 * Loads images into ImageView objects in the background, using a memory cache, a file cache and
 * network download. DisplayImage binds each view to a key built by getUrl from the URL, the size
 * limits, the blur flag and the circle flag. It then shows a cached bitmap or a placeholder and
 * hands the work either to a ten-thread pool or to a numbered queue that ForceQueue releases.
 * Workers call getBitmap, store the result in MemoryCache and post BitmapDisplayer to the UI
 * thread. Before each display, imageViewReused compares the view's current key with the task's
 * key, so work for a view that has since been rebound is dropped.
 */
package me.narr8.utils.images;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.extended.views.CircleView;
import me.narr8.utils.Log;

public class ImageLoader {
    private static final String POSTFIX_VOID = "";
	private static final String POSTFIX_BLUR = "blured";
	/**
	 * Keyed by the full getUrl key, so one URL at different sizes, blur or shape is cached
	 * separately.
	 */
	MemoryCache memoryCache=new MemoryCache();
    /**
     * Holds the key each view currently wants; weak keys let discarded views drop out, and the
     * synchronized wrapper covers access from workers and the UI thread.
     */
    public Map<ImageView, String> imageViews=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Pending tasks for each queue id above zero, held until forceQueue submits them.
     */
    private Map<Integer, ArrayList<PhotoToLoad>> queues = Collections.synchronizedMap(new HashMap<Integer, ArrayList<PhotoToLoad>>());;
    ExecutorService executorService; 
    private Handler handler;
    FileCache fileCache;
    private static final String TAG = "NARR8";
	/**
	 * Shared instance created lazily by the static displayImage, with ExActivity.mainActivity as
	 * its context.
	 */
	public static ImageLoader loader = null;
	
    
    public ImageLoader(Context context){
        fileCache=new FileCache(context);
        // The Handler is tied to the looper of the constructing thread; PhotosLoader posts its
        // placeholder updates through it.
        handler=new Handler();
        // Ten worker threads, each set to minimum priority.
        executorService=Executors.newFixedThreadPool(10, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setPriority(Thread.MIN_PRIORITY);
				return t;
			}
		});
    }
    
	public static void removeImageView(ImageView imageView) {
		// Dropping the binding makes imageViewReused true for any pending task on that view, so
		// its result is never shown.
		if (loader != null && imageView != null) {
			if (loader.imageViews.containsKey(imageView))
				loader.imageViews.remove(imageView);
		}
	}
    
    public boolean DisplayImage(String url, ImageView imageView, int defaultResId, int queId, ImageOptions opts)
    {
    	// Returns true only for a null URL or a view already bound to the same key; a memory hit
    	// and a queued load both return false.
    	if (url == null) return true;
    	String urlFull = getUrl(url, opts, imageView instanceof CircleView);
    	// Returning here avoids restarting a load the view is already waiting for or showing.
    	if(imageViews.containsKey(imageView) && imageViews.get(imageView).equals(urlFull))
            return true;
        
    	imageViews.put(imageView, urlFull);
    	
    	// The blurred companion view is bound to the key its own task will compute later. blur is
    	// true only while that key is built, so the key matches the options from
    	// getOptionsForBluredPice and that task passes imageViewReused.
    	if (opts != null && opts.bluredCopyOfView != null) {
    		opts.blur = true;
			String urlFullBlured = getUrl(url, opts, opts.bluredCopyOfView instanceof CircleView);
			opts.blur = false;
    		imageViews.put(opts.bluredCopyOfView, urlFullBlured);
    	}
        
        Bitmap bitmap = memoryCache.get(urlFull);
        // Soft references can be cleared and clearImages recycles bitmaps, so both cases are
        // checked before reuse.
        if(bitmap != null && !bitmap.isRecycled())
            imageView.setImageBitmap(bitmap);
        else
        {
        	// With an id of zero or below no placeholder is set, and the previous image stays
        	// until the load finishes.
        	if(defaultResId > 0) {
            	imageView.setImageResource(defaultResId);
            	if (opts != null && opts.bluredCopyOfView != null) {
            		opts.bluredCopyOfView.setImageResource(defaultResId);
            	}
            }
            queuePhoto(url, imageView, queId, opts);
            return false;
        }
        return false;
    }

	private static String getUrl(String url, ImageOptions size, boolean circle) {
		// For url "a" with no options and no circle the key is "a_circle=false". With limits
		// 100x50, blur on and a circle view it is "a_100:50:blured:circle=true". With blur off the
		// blur field is empty, as in "a_100:50::circle=false".
		return size == null ? String.format("%s_%s", url, "circle=" + circle) 
				: String.format("%s_%d:%d:%s:%s", url, size.maxWidth, size.maxHeight, size.blur ? POSTFIX_BLUR : POSTFIX_VOID, "circle=" + circle);
	}
    
    public static void ForceQueue(Integer queId) {
		loader.forceQueue(queId);
	}
	
    private void forceQueue(Integer queId) {
		// All tasks queued under the id run in order as one MultiPhotosLoader; the list is removed
		// either way, so a repeated call with the same id does nothing.
		if (queues.get(queId) != null && queues.get(queId).size() != 0)
			executorService.submit(new MultiPhotosLoader(queues.get(queId)));
		queues.remove(queId);
	}
    
	public static void clearImages() {
		if (loader != null) {
			loader.memoryCache.clear();
		}
	}
    
    public static void setBitmap(ImageView img, Bitmap bm) {
    	// The new bitmap is set before the old one is recycled, so the view is never left drawing
    	// a recycled bitmap.
    	final Drawable d = img.getDrawable();
    	img.setImageBitmap(bm);
    	if (d != null && d instanceof BitmapDrawable) {
    		recycleBitmap(((BitmapDrawable)d).getBitmap());
    	}
    }
    
    public static void recycleBitmap(Bitmap bm) {
    	if (bm != null && !bm.isRecycled()) {
    		bm.recycle();
    	}
    }
    
    public static boolean displayImage(String url, ImageView imageView, int defaultResId, Integer queId, ImageOptions size) {
    	try {
	    	// Any exception from creating the loader or from the display is logged and reported as
	    	// false.
	    	if (loader == null) loader = new ImageLoader(ExActivity.mainActivity);
	    	return loader.DisplayImage(url, imageView, defaultResId, queId, size);
    	} catch (Exception e) {Log.e(TAG, "Error: ", e);}
    	return false;
    }
    
    public static void chacheImages(String urls) {
    	
    }
    
    public static boolean displayImage(String url, ImageView imageView, int defaultResId) {
		return displayImage(url, imageView, defaultResId, 0, null);
	}
    
    public static boolean displayImage(String url, ImageView imageView) {
		return displayImage(url, imageView, 0, 0, null);
	}
    
    public static boolean displayImage(String url, ImageView imageView, ImageOptions size) {
		return displayImage(url, imageView, 0, 0, size);
	}
    
    
    private void queuePhoto(String url, ImageView imageView, int queId, ImageOptions size)
    {
        PhotoToLoad p = new PhotoToLoad(url, imageView, size);
        // A positive id batches the task until forceQueue; otherwise it starts at once.
        if (queId > 0) {
        	if (queues.get(queId) == null) {
        		queues.put(queId, new ArrayList<PhotoToLoad>());
        	}
        	queues.get(queId).add(p);
        } else {
        	executorService.submit(new PhotosLoader(p, handler));
        }
    }
    
    private Bitmap getBitmap(PhotoToLoad img) {
        File fileSized = fileCache.getFile(img.getFullUrl());
        File fileOriginal = fileCache.getFile(img.url);
    	Bitmap bitmap;
    	if ( img.url.startsWith("file://") || img.url.startsWith("http://localhost:8473/")) {
    		bitmap = getImageBitmap(img.url);
    	} else	if (fileSized.exists()) {
    		bitmap = decodeFile(fileSized);
    		// The sized file holds the scaled or blurred picture without the mask, so circle views
    		// are masked again on each load.
    		if (img.imageView instanceof CircleView) bitmap = getCircleBitmapFromOriginal(img, bitmap);
    	}
    	else {
    		bitmap = decodeFile(fileOriginal);
    		if (bitmap != null) bitmap = getSizedBitmapFromOriginal(img, bitmap);
    		else {
		        try {  
		            URL imageUrl = new URL(img.url);  
		            HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();  
		            // These timeouts bound how long a worker thread can block, at 30 seconds each
		            // for connect and read.
		            conn.setConnectTimeout(30000);  
		            conn.setReadTimeout(30000);  
		            conn.setInstanceFollowRedirects(true);  
		            InputStream is = conn.getInputStream();  
		            OutputStream os = new FileOutputStream(fileOriginal);  
		            Utils.CopyStream(is, os);  
		            os.flush();
		            os.close();
		            if (fileOriginal.exists()){
		            	bitmap = decodeFile(fileOriginal);
		            	// The download is kept only when the X-AE-MD5 header equals the file's
		            	// MD5. A missing or different header deletes the file and returns null, so
		            	// the next attempt downloads again.
		            	String md5 = conn.getHeaderField("X-AE-MD5");
		            	if (md5 != null && md5.equals(me.narr8.utils.Utils.MD5forFile(fileOriginal.getAbsolutePath()))) {
		            		bitmap = getSizedBitmapFromOriginal(img, bitmap);
		            	}else {
		            		bitmap = null;
		            		fileOriginal.delete();
		            	}
		            }
		        } catch (Exception ex){  
		           ex.printStackTrace();
		           bitmap = null;
		        } 
    		}
		}
    	return bitmap;    
    }
    
    /**
     * Decodes straight from the connection stream; I/O errors are logged and give null.
     */
    private Bitmap getImageBitmap(String url) {		
		Bitmap bm = null;		
		try {			
			URL aURL = new URL(url);		
			URLConnection conn = aURL.openConnection();		
			conn.connect();		
			InputStream is = conn.getInputStream();		
			BufferedInputStream bis = new BufferedInputStream(is);		
			bm = BitmapFactory.decodeStream(bis);		
			bis.close();		
			is.close();		
		} catch (IOException e) {		
			Log.e(TAG, "Error getting bitmap", e);		
		} 		
		return bm;	
	}	

    
    
    
	private Bitmap getSizedBitmapFromOriginal(PhotoToLoad img,
			Bitmap originBitmap) {
		boolean circle = img.imageView instanceof CircleView;
		if (img.options != null && originBitmap != null) {
    		try {
		    	Bitmap prepared = originBitmap;
		    	// Scaling happens only when at least one limit is positive and the original is at
		    	// least as large as both limits. For example, 400x300 with limits 100x50 becomes
		    	// exactly 100x50, and the aspect ratio is not kept. The -1,-1 option sets never
		    	// scale.
		    	boolean isImageEdited = img.options.maxHeight > 0 || img.options.maxWidth > 0;
		    	if(isImageEdited)isImageEdited = originBitmap.getWidth() >= img.options.maxWidth && originBitmap.getHeight() >= img.options.maxHeight;
				if(isImageEdited) {
				    prepared = Bitmap.createScaledBitmap(originBitmap, img.options.maxWidth, img.options.maxHeight, true);
			    }
				// Only a scaled or blurred result is written to the sized file, so an untouched
				// original is not stored twice.
				isImageEdited = isImageEdited || img.options.blur;
				if (img.options.blur) {
					prepared = Blur.fastblur(img.imageView.getContext(), prepared, 25);
				}
				if (isImageEdited && prepared != null) {
		        	File fileSized = fileCache.getFile(img.getFullUrl());
		    		try {
		    			FileOutputStream out = new FileOutputStream(fileSized); 
		    		    // Written as JPEG at quality 100, so the sized file keeps no transparency.
		    		    prepared.compress(Bitmap.CompressFormat.JPEG, 100, out);
		    		} catch (Exception e) {Log.e(TAG, e.getMessage());}
		        	originBitmap = prepared;
		    	}
		    	if (circle) {
		    		originBitmap = getCircleBitmapFromOriginal(img, originBitmap);
		    	}
    		} catch (Exception e) {	Log.e(TAG, e.getMessage());	}
		} else {
        	// Without options the original comes back unchanged, masked only for circle views.
        	if (circle) {
            	originBitmap = getCircleBitmapFromOriginal(img, originBitmap);
            }
		}
		return originBitmap;
	}

	private Bitmap getCircleBitmapFromOriginal(PhotoToLoad img,
			Bitmap originBitmap) {
		// If masking fails, the unmasked bitmap is returned; on success the masked copy is also
		// written under the circle extension.
		if (originBitmap != null) {
			try {
				Bitmap circleBitmap = getCircleBitmap(originBitmap);
				
				File fileCircle = fileCache.getFile(img.getFullUrl(), "circle");
	    		try {
	    			FileOutputStream out = new FileOutputStream(fileCircle); 
	    		    circleBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	    		} catch (Exception e) {Log.e(TAG, e.getMessage());}
	    		originBitmap = circleBitmap;
			} catch (Exception e) {
			}
		}
		return originBitmap;
	}
    
    /**
     * Crops the centred square and masks it to a circle. For a 300x200 bitmap the output is
     * 200x200 and xWidth is 50, so the source rect runs from 50,0 to 250,200. The radius is 200/2
     * in integer math plus 0.1, which is 100.1, and the centre is at 100.7.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
		Bitmap output; int xWidth = 0; int xHeight = 0;
		if (bitmap.getWidth() >= bitmap.getHeight()) {
			output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
			xWidth = (bitmap.getWidth() - bitmap.getHeight())/2;
		} else {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
			xHeight = (bitmap.getHeight() - bitmap.getWidth())/2;
		}
		
		final Canvas canvas = new Canvas(output);
		
		final int srcX = xWidth, dstX = 0, srcY = xHeight, dstY = 0;
		
		float radius = (output.getWidth() <= output.getHeight()?output.getWidth():output.getHeight()) /2 + 0.1F;
		float x = output.getWidth()/2 + 0.7F;
		float y = output.getHeight()/2 + 0.7F;
		
		final Paint paint = new Paint();
		final Rect dst = new Rect(dstX, dstY, output.getWidth(), output.getHeight());
		final Rect src = new Rect(srcX, srcY, output.getWidth() + srcX,
				output.getHeight() + srcY);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawCircle(x, y, radius, paint);

		// SRC_IN keeps bitmap pixels only where the circle was drawn, so the corners stay
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

    public static Bitmap decodeFile(File f){
    	// Returns null for a missing file or any decode error; BitmapFactory also gives null for
    	// data it cannot decode.
    	if (!f.exists()) return null;
    	
	    try {
	        return BitmapFactory.decodeStream(new FileInputStream(f));
	    } catch (Exception e) {}
	    
		return null;
    }
    
    //Task for the queue
    public static class PhotoToLoad
    {
        public String url;
        public ImageView imageView;
        public Bitmap b;
        public ImageOptions options;
        
        public PhotoToLoad(String u, ImageView i) {
        	this(u, i, null);        	
        }
        
        public PhotoToLoad(String u, ImageView i, ImageOptions s){
            options = s;
            url=u; 
            imageView=i;
        }
        
        public String getFullUrl() {
        	// This must equal the key DisplayImage stored for the view, or imageViewReused treats
        	// the task as stale.
        	return getUrl(url, options, imageView instanceof CircleView);
        }
        
        public boolean dontUseAnimation() {
			return this.options != null && this.options.dontUseAnimation;
		}
    }
    
    public static class ImageOptions {
    	/**
    	 * Values of zero or below turn off scaling, since getSizedBitmapFromOriginal needs at
    	 * least one positive limit.
    	 */
    	public int maxWidth, maxHeight;
		public boolean deleteOriginal = false;
		public boolean dontUseAnimation = false;
		public boolean blur = false;
		public ImageView bluredCopyOfView = null;
		
		public ImageOptions(int mWidth, int mHeight, boolean isBlur, boolean original) {
    		this.maxWidth=mWidth;this.maxHeight = mHeight; this.deleteOriginal = original;
    		this.blur = isBlur;
    	}
    	
		public ImageOptions(int mWidth, int mHeight) {
    		this(mWidth, mHeight, false, false);
    	}
    	
    	public ImageOptions(int mWidth, int mHeight, boolean original) {
    		this(mWidth, mHeight, false, original);
    	}
    	
    	public static ImageOptions getNoAnimationConfig(){
    		ImageOptions imgOption = new ImageOptions(-1,-1);
    		imgOption.dontUseAnimation = true;
    		return imgOption;
    	}

    	public ImageOptions setNoAnimation(boolean value) {
    		this.dontUseAnimation = value;
    		return this;
    	}
    	

		/**
		 * Shows one image twice: normally in the target view and blurred in bluredView, with no
		 * animation and no resizing.
		 */
		public static ImageOptions getPairNormalBlurOptions(ImageView bluredView) {
    		ImageOptions imgOption = new ImageOptions(-1,-1);
    		imgOption.dontUseAnimation = true;
    		imgOption.bluredCopyOfView = bluredView;
    		imgOption.blur = false;
    		return imgOption;
    	}
    	
		/**
		 * Copies the limits, turns blur on and animation off, and throws when no blurred view is
		 * set.
		 */
		public ImageOptions getOptionsForBluredPice() throws Exception{
    		if (this.bluredCopyOfView == null) throw new Exception("wrong options, bluredCopyOfView = null");
    		ImageOptions options = new ImageOptions(this.maxWidth, this.maxHeight, true, this.deleteOriginal);
    		options.bluredCopyOfView = this.bluredCopyOfView;
    		options.dontUseAnimation = true;
    		return options;
    	}
    }
    
    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        private Bitmap bitmap;
        private PhotoToLoad photoToLoad;
        private Animation.AnimationListener listener;
        private Animation animFadeOut;
		private Animation animFadeIn;
        
        public BitmapDisplayer(Bitmap b, PhotoToLoad p){
        	bitmap=b;
        	photoToLoad=p;
        	
        	// The animations load only when they are needed, so animFadeOut and listener stay null
        	// when dontUseAnimation is true.
        	if (!photoToLoad.dontUseAnimation()) {
        		animFadeOut = AnimationUtils.loadAnimation(ExActivity.lastActivity, R.anim.image_fade_out);
        		animFadeIn = AnimationUtils.loadAnimation(ExActivity.lastActivity, R.anim.image_fade_in);
        		listener = new Animation.AnimationListener() {
        			@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						// The view may be rebound while it fades out, so reuse is checked again
						// before the new bitmap fades in.
						if(!imageViewReused(photoToLoad)) {
			        		photoToLoad.imageView.startAnimation(animFadeIn);
			        		if (!bitmap.isRecycled()){
			        			photoToLoad.imageView.setImageBitmap(bitmap);
			        		}
		        	    }
					}
		        };
        	}
        }
        
        @Override
        public void run()
        {
            // Runs on the UI thread; a stale task leaves the view as it is.
            if(imageViewReused(photoToLoad))
                return;
            if(bitmap != null && !bitmap.isRecycled()) {
            	if(photoToLoad.dontUseAnimation()) {
            		photoToLoad.imageView.setImageBitmap(bitmap);
                } else {
                	photoToLoad.imageView.clearAnimation();
                	animFadeOut.setAnimationListener(listener);
                	photoToLoad.imageView.startAnimation(animFadeOut);
                }
        	}
            else {
            	// A null or recycled bitmap shows the placeholder that matches the view's shape.
            	final int resourceID = photoToLoad.imageView instanceof CircleView ? R.drawable.cover_dummy_circle : R.drawable.cover_dummy;
            	photoToLoad.imageView.setImageResource(resourceID);  
            }
        }
    }
 
    
    //Responsible for loading the image
    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        Handler handler;
        PhotosLoader(PhotoToLoad photoToLoad, Handler handler){
            this.photoToLoad=photoToLoad;
            this.handler = handler;
        }
        
        private void loadPhoto(final PhotoToLoad photoInfo) {
        	Bitmap bmp = getBitmap(photoInfo);
            // On failure the placeholder is shown and the view unbound, so a later DisplayImage
            // with the same URL is not skipped as already bound.
            if(bmp == null || bmp.isRecycled() ){
            	handler.post(new Runnable() {
					@Override
					public void run() {
						if (photoInfo != null && photoInfo.imageView != null)
						photoInfo.imageView.setImageResource(photoInfo.imageView instanceof CircleView ? R.drawable.cover_dummy_circle : R.drawable.cover_dummy);
					}
				});
        		imageViews.remove(photoInfo.imageView);
        		return;
        	}
        	
        	// This reads the outer task's options, so for a pair request neither the normal nor
        	// the blurred bitmap goes into MemoryCache.
        	if (photoToLoad.options == null || photoToLoad.options.bluredCopyOfView == null) {
            	memoryCache.put(photoInfo.getFullUrl(), bmp);
        	}
        	
        	if(imageViewReused(photoInfo))
                return;
            
            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoInfo);
            
            // The view's context is cast to Activity so the display can be posted to the UI
            // thread.
            Activity a=(Activity)photoInfo.imageView.getContext();
            a.runOnUiThread(bd);
        }
        
        @Override
        public void run() {
        	// The blurred copy loads after the normal image on the same worker, and only while the
        	// normal view is still bound.
        	if (!imageViewReused(photoToLoad)) {
        		
	            loadPhoto(photoToLoad);
	            try{
		            if (photoToLoad.options != null && photoToLoad.options.bluredCopyOfView != null) {
		            	ImageOptions bluredOptions = photoToLoad.options.getOptionsForBluredPice();
		            	PhotoToLoad bluredPhoto = new PhotoToLoad(photoToLoad.url, photoToLoad.options.bluredCopyOfView, bluredOptions);
		            	loadPhoto(bluredPhoto);
		            }
	            }catch (Exception e) {
	            	Log.e(TAG, e.getMessage(), e);
				}
        	}
        }
    }
    
    class MultiPhotosLoader implements Runnable {
		ArrayList<PhotoToLoad> photosToLoad;
        MultiPhotosLoader(ArrayList<PhotoToLoad> photosToLoad){
            this.photosToLoad=photosToLoad;
        }
        
        @Override
        public void run() {
            // Loads in order and stops at the first stale or failed entry. The UI pass still
            // builds a displayer for every entry, so entries after the stop that are still bound
            // show the placeholder, because their bitmap field stays null.
            Context context = photosToLoad.get(0).imageView.getContext();
			for (PhotoToLoad p : photosToLoad) {
        		if (imageViewReused(p)) break;
        		Bitmap bmp = getBitmap(p);
        
        		if(bmp == null){
        			imageViews.remove(p.imageView);
        			break;
				}
        		memoryCache.put(p.getFullUrl(), bmp);
	            if(imageViewReused(p)) break;
	            p.b = bmp;
				// The UI post goes through the activity of the last view that loaded.
				context = p.imageView.getContext();
        	}
			Activity a = (Activity)context;
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (PhotoToLoad p : photosToLoad) {
						BitmapDisplayer bd = new BitmapDisplayer(p.b, p);
						bd.run();
					}
				}
			});
        }
    }
    
    /**
     * True when the view is unbound or now wants a different key, which tells workers and
     * displayers to drop their result.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad)
    {
        String tag = imageViews.get(photoToLoad.imageView);
        if (tag == null || !tag.equals(photoToLoad.getFullUrl()))
            return true;
        return false;
    }
    
    public void clearCache()
    {
        // Recycles the memory bitmaps and then deletes the cached files.
        memoryCache.clear();
        fileCache.clear();
    }
    
}
