/*
 * Contract for a screen that GlobalMode can switch to inside ContainerActivity, whether a
 * standalone ExFragment or the screen held in an ActivityFragment, mirroring fragment lifecycle
 * callbacks.
 */
package me.narr8.android.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

public interface IFragment {
    public void onCreate(Bundle savedInstanceState);

    public void onStop();

    public void onStart();

    public void onResume();

    public void onConfigurationChanged(Configuration newConfig);

    public void onDestroy();

    public void onHiddenChanged(boolean hidden);

    public int getLayoutId();

    /**
     * Called by GlobalMode.setMode instead of a fragment swap when the new mode uses this same
     * screen.
     */
    public void setMode(GlobalMode mode);

    public boolean handleBackEvent();

    public void show(ContainerActivity lastActivity);

    public void hide(ContainerActivity lastActivity);

    public void onPause();

    public boolean isMenuHide();

    public View findViewById(int buttonId);

    public Fragment getFragment();

    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data);
}
