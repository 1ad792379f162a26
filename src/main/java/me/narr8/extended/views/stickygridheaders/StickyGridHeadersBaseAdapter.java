package me.narr8.extended.views.stickygridheaders;

/**
 * The adapter of a grid with section headers (com.tonicartos stickygridheaders): how many
 * headers there are, how many items each has, and each header's view.
 */
public interface StickyGridHeadersBaseAdapter extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter {
}
