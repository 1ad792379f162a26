/*
 * Drives the app under Robolectric for the catalog tests and reads back what it shows. start,
 * launch and open send an intent and follow the started activities to ContainerActivity. byText,
 * find and deadButtons walk the decor view's tree and skip any subtree that is not visible.
 * tapText and tapId click and then idle, so the app's server calls and UI updates finish before
 * the next read. field reads private fields by reflection, which grid chains to reach the catalog
 * adapter that names lists; the helpers keep no state, and what they share is the app's static
 * GlobalMode and the running server.
 */
package me.narr8.android.catalog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

import me.narr8.adapters.CatalogAdapter;
import me.narr8.android.AccountScreens;
import me.narr8.android.AppStart;
import me.narr8.android.FullSplash;
import me.narr8.android.LinkHandler;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.models.NarrMedia;

/** The catalog tests' way through the app's screens: start it, tap what shows, read what shows. */
final class Screens {

    private Screens() {
    }

    /**
     * Starts the stand-in server and the app up to its catalog. The screen size is the test class's
     * {@code @Config(qualifiers)}: the Application reads it (phone or tablet) before a test runs.
     */
    static Activity start() throws Exception {
        // The server runs before the app starts. Tests that need startServer's return value, or
        // that change server settings first, call startServer and launch themselves.
        AppStart.startServer();
        return launch();
    }

    static Activity launch() throws Exception {
        // Starts at FullSplash as the launcher does; follow is given ContainerActivity as the
        // target and 60000 as its limit.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClassName(RuntimeEnvironment.getApplication(), FullSplash.class.getName());
        return AppStart.follow(intent, ContainerActivity.class, 60000);
    }

    /** Opens a link as another app does, through LinkHandler, up to the container. */
    static Activity open(String uri) throws Exception {
        // The explicit component sends the link straight to LinkHandler, so no intent filter is
        // needed to resolve it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setClassName(RuntimeEnvironment.getApplication(), LinkHandler.class.getName());
        return AppStart.follow(link, ContainerActivity.class, 60000);
    }

    /** Idles the main looper while the app's threads talk to the server. */
    static void idle(long ms) throws InterruptedException {
        AccountScreens.idle(ms);
    }

    static String screen(Activity a) {
        // Gives the whole window's texts as one string, used for contains checks and as assertion
        // messages.
        return AppStart.texts(a.getWindow().getDecorView());
    }

    /** The last visible text view showing exactly this text. */
    static View byText(View v, String text) {
        // A hidden or gone view is dropped with all its children, so text on a page left hidden
        // below another never matches.
        if (v.getVisibility() != View.VISIBLE)
            return null;
        // The match is exact, not a substring; contentEquals compares the characters of any
        // CharSequence, including styled text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        // Children are tried from last to first, and a plain ViewGroup draws later children over
        // earlier ones, so when two stacked pages both show "Rate" the one drawn on top is
        // returned.
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The first visible view of the tree that matches, e.g. by its tag. */
    static View find(View v, Predicate<View> match) {
        // Depth first, parent before children and first child first, so the topmost match in tree
        // order wins.
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (match.test(v))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The shown buttons (clickable views) of the tree that have no click listener: a tap does nothing. */
    static List<String> deadButtons(View v) {
        // Every call builds a fresh list, and each child's list is appended to it, which keeps the
        // tree order.
        List<String> dead = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE)
            return dead;
        // Any clickable view counts, and so does any Button even when it is not clickable. Each is
        // named by its resource entry name, or by toString when it has no id.
        if ((v instanceof Button || v.isClickable()) && !v.hasOnClickListeners())
            dead.add(v.getId() == View.NO_ID ? v.toString() : v.getResources().getResourceEntryName(v.getId()));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                dead.addAll(deadButtons(((ViewGroup) v).getChildAt(i)));
        return dead;
    }

    /** The page (or header) showing this text that holds the view of this id. */
    static View page(View root, String text, int id) {
        // Climbs from the text's view until its subtree holds the id, which gives the smallest
        // ancestor holding both. For example, a serial description plus btn_video stops at the
        // block that shows that serial.
        View v = byText(root, text);
        while (v.findViewById(id) == null)
            v = (View) v.getParent();
        return v;
    }

    /** Taps the text as a finger would: the nearest clickable view or list item holding it. */
    static void tapText(View root, String text) throws InterruptedException {
        // byText returns the view drawn on top, so a text shown twice is tapped where a user would
        // see it.
        View v = byText(root, text);
        if (v == null)
            throw new AssertionError("Not on screen: " + text + "\n" + AppStart.texts(root));
        // Stops at the first ancestor with a click listener, or at a direct child of a list, whose
        // taps go to the list's item listener rather than to the child.
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView))
            v = (View) v.getParent();
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            // Gives the list the item's position and id, the same arguments a real touch would
            // pass to its OnItemClickListener.
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int p = list.getPositionForView(v);
            list.performItemClick(v, p, list.getItemIdAtPosition(p));
        }
        // 1500 ms lets the click's server round trips and screen changes finish before the caller
        // reads the screen.
        idle(1500);
    }

    static void tapId(Activity a, String idName) throws InterruptedException {
        // Resolves the id by name at run time from the activity's own package. performClick
        // returns false when the view has no listener, and that fails here as well.
        View v = a.findViewById(a.getResources().getIdentifier(idName, "id", a.getPackageName()));
        if (v == null || !v.performClick())
            throw new AssertionError("No button @id/" + idName);
        idle(1500);
    }

    /** A field of the app's own objects that no screen reads out, e.g. the grid's adapter. */
    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the walk climbs superclasses. A
        // field of the runtime class hides a superclass field of the same name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        // Reached only after Object's superclass, which is null, ends the walk.
        throw new NoSuchFieldException(name);
    }

    /** The catalog grid's adapter of the running catalog. */
    static CatalogAdapter grid() throws Exception {
        // Two reflective hops: from the running catalog to its interfaceController, then to that
        // object's catalogAdapter.
        return (CatalogAdapter) field(field(GlobalMode.getCatalog(), "interfaceController"), "catalogAdapter");
    }

    static List<String> names(CatalogAdapter adapter) {
        List<String> names = new ArrayList<String>();
        // Only NarrMedia items are kept and other rows are skipped, so a name's index can differ
        // from its adapter position.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof NarrMedia)
                names.add(((NarrMedia) adapter.getItem(i)).getName());
        return names;
    }
}
