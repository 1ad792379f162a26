/*
 * A trampoline activity with no UI of its own: it starts the next screen and finishes at once.
 */
package me.narr8.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.narr8.android.fragment.ContainerActivity;
import me.narr8.extended.classes.ExActivity;

/**
 * Opened by a tap on a local notification: brings the app up the way LinkHandler does for a
 * link, to the container when the app is running and through its start activity otherwise.
 */
public class PushActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null ExActivity.mainActivity is taken to mean the app is running, so this goes
        // straight to ContainerActivity; otherwise TargetManager chooses the start activity.
        Class<?> nextClass = ExActivity.mainActivity != null ? ContainerActivity.class : TargetManager.getStartActivity();
        startActivity(new Intent(this, nextClass));
        // Finishing right away keeps this activity off the back stack.
        finish();
    }
}
