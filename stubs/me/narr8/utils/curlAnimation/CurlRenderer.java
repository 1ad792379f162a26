package me.narr8.utils.curlAnimation;

/**
 * Stand-in for the page-curl renderer of the curl transitions (a page-curl renderer is not rebuilt
 * here). It draws no frames, so the frame listener it is given (a RenderListener, which is a
 * Runnable) is never run.
 */
public class CurlRenderer {

    public void setOnRederedLinener(Runnable listener) {
    }
}
