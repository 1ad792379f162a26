/*
 * Each override checks whether the instance also implements IFragment. If it does not, the call
 * falls through to the platform Activity. If it does, intent, resources and application context
 * are read from ExActivity.lastActivity, and configuration, startActivity, setContentView and
 * lifecycle calls are dropped without effect.
 */
package me.narr8.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import me.narr8.extended.classes.ExActivity;

/**
 * Activity base; subclasses that are IFragment delegate to the last shown activity
 * and skip the activity lifecycle.
 */
public class BaseActivity extends Activity {

    @Override
    public Intent getIntent() {
        // For IFragment instances this and the next two getters dereference
        // ExActivity.lastActivity, so it must be set before they are called.
        return this instanceof IFragment ? ExActivity.lastActivity.getIntent() : super.getIntent();
    }

    @Override
    public Resources getResources() {
        return this instanceof IFragment ? ExActivity.lastActivity.getResources() : super.getResources();
    }

    @Override
    public Context getApplicationContext() {
        return this instanceof IFragment ? ExActivity.lastActivity.getApplicationContext() : super.getApplicationContext();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (!(this instanceof IFragment)) {
            super.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        if (!(this instanceof IFragment)) {
            // For an IFragment instance the intent is ignored without any error, so nothing is
            // launched.
            super.startActivity(intent);
        }
    }

    @Override
    public View findViewById(int id) {
        View view;
        if (this instanceof IFragment) {
            // The view is looked up first in the hosting fragment's view, if that view exists. If
            // it is not found there, the last activity's own views are searched.
            view = ((IFragment) this).getFragment().getView() == null ? null : ((IFragment) this).getFragment().getView().findViewById(id);
            if (view == null) {
                view = ExActivity.lastActivity.findViewById(id);
            }
        } else {
            view = super.findViewById(id);
        }

        return view;
    }

    @Override
    public void setContentView(int layoutResID) {
        if (!(this instanceof IFragment)) {
            super.setContentView(layoutResID);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Skipping super here and in the lifecycle methods below means the platform's activity
        // setup and teardown never run for IFragment instances.
        if (!(this instanceof IFragment)) {
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        if (!(this instanceof IFragment)) {
            super.onResume();
        }
    }

    @Override
    public void onPause() {
        if (!(this instanceof IFragment)) {
            super.onPause();
        }
    }

    @Override
    public void onStart() {
        if (!(this instanceof IFragment)) {
            super.onStart();
        }
    }

    @Override
    public void onStop() {
        if (!(this instanceof IFragment)) {
            super.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (!(this instanceof IFragment)) {
            super.onDestroy();
        }
    }
}
