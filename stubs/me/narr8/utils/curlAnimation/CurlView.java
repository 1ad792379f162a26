package me.narr8.utils.curlAnimation;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the page-curl view of the curl transitions (a page-curl renderer is not rebuilt
 * here). It shows and curls nothing: a curl ends at once by running onAnimationEnds. Only the
 * members TransitionUtils calls.
 */
public class CurlView extends View {

    public interface PageProvider {
        int getPageCount();

        void updatePage(CurlPage page, int width, int height, int index);
    }

    public Runnable onAnimationEnds;

    private final CurlRenderer renderer = new CurlRenderer();

    public CurlView(Context context) {
        super(context);
    }

    public CurlRenderer getRenderer() {
        return renderer;
    }

    public void setPageProvider(PageProvider provider) {
    }

    public void setOnePageMode(int mode) {
    }

    public void setCurrentIndex(int index) {
    }

    /**
     * The duration is ignored and onAnimationEnds runs before this call returns, with no curl
     * drawn first.
     */
    public void curlOnePageLeftUp(long duration) {
        endCurl();
    }

    public void curlOnePageRightDown(long duration) {
        endCurl();
    }

    private void endCurl() {
        if (onAnimationEnds != null) {
            onAnimationEnds.run();
        }
    }
}
