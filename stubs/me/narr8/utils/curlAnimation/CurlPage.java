package me.narr8.utils.curlAnimation;

import android.graphics.Bitmap;

/**
 * Stand-in for a page of the page-curl renderer (not rebuilt here): it keeps nothing, as
 * no curl is drawn.
 */
public class CurlPage {

    public void setTexture(Bitmap texture, int side) {
    }

    public void setColor(int color, int side) {
    }
}
