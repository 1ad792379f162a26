/*
 * Reads resources through the generated R class under a plain Application, with no app start. It
 * checks the package name, the build-type strings, a format string filled with two arguments, and
 * a string looked up by name through getIdentifier, as code that knows only the name would look it
 * up.
 */
package me.narr8.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import me.narr8.android.dev.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's resources reach the code through aapt's R, as Narr8App and the catalog read them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void buildSettingsAndFormatsResolve() {
        Context cx = RuntimeEnvironment.getApplication();
        assertEquals("me.narr8.android.dev", cx.getPackageName());
        assertEquals("FULL", cx.getString(R.string.APP_TYPE));
        assertEquals("MARKET", cx.getString(R.string.INSTALL_TYPE));
        // The format takes the filter first and the sort second: all and name fill it to the
        // expected sentence.
        assertEquals("Showing all sorted by name",
                String.format(cx.getString(R.string.CATALOG_FILTER_FORMAT), "all", "name"));
        // getIdentifier returns 0 when no string of that name exists, and getString would then
        // throw.
        int id = cx.getResources().getIdentifier("ERROR_WRONG_PASSWORD", "string", cx.getPackageName());
        assertEquals("Wrong password", cx.getString(id));
    }
}
