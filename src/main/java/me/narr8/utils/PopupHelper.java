/*
 * Builds PopupWindow objects sized to wrap their content, from a layout resource, a ready view or
 * a clickable image. None of these methods shows the popup; callers position and show it.
 */
package me.narr8.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import me.narr8.android.dev.R;

public class PopupHelper {
    public static PopupWindow create(LayoutInflater layoutInflater, int resourceId){
        // Inflated with no parent, so the root element's layout_ attributes are not applied.
        View popupView = layoutInflater.inflate(resourceId, null);
        PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        return popupWindow;
    }

    public static PopupWindow create(View popupView){
        PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        return popupWindow;
    }

    /**
     * The action receives the popup as well, so it can dismiss it.
     */
    public interface PopupAction {
        void invoke(PopupWindow popup, View v);
    }

    public static PopupWindow createImagePopup(Context context, int resId, final PopupAction action) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        // The popup is final so that the click listener can hand it to the action; with a null
        // action, clicks do nothing.
        final PopupWindow popup = new PopupWindow(image, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action != null)  action.invoke(popup, v);
            }
        });

        return popup;
    }

    public static PopupWindow createSwipeTutorialPopup(LayoutInflater layoutInflater) {
        View layout = layoutInflater.inflate(R.layout.swipe_tutorial, null);
        return new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

}
