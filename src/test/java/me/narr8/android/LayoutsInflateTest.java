/*
 * Checks the app's resources under a plain Application, so no app start runs. inflateAll walks
 * every field of R.layout by reflection and inflates each layout into a throwaway FrameLayout,
 * once with default qualifiers and once on an xlarge screen. The asset test reads the two
 * first-start JSON lists and checks that every episode and banner names a serial from the content
 * list. It also compares the entry names in img.zip with the hash codes of the image URLs that
 * collectUrls gathers.
 */
package me.narr8.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.narr8.android.dev.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every layout the code inflates builds from the app's resources, and the first-start assets read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest {

    private void inflateAll() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The parent supplies the type of the layout params, but attachToRoot false keeps each
        // view out of it, so inflated layouts never pile up.
        FrameLayout parent = new FrameLayout(activity);
        int count = 0;
        for (Field f : R.layout.class.getFields()) {
            try {
                // getInt(null) reads the static id, and any failure is rethrown with the layout's
                // field name so the failing layout is named.
                assertNotNull(inflater.inflate(f.getInt(null), parent, false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + f.getName() + " does not inflate", e);
            }
            count++;
        }
        // Guards against an empty R.layout, where the loop would pass without checking anything.
        assertTrue(count > 0);
    }

    @Test
    public void everyLayoutInflatesOnPhones() throws Exception {
        inflateAll();
    }

    /** Small, large and xlarge screens count as tablets: they get the tablet variants. */
    @Test
    @Config(qualifiers = "xlarge")
    public void everyLayoutInflatesOnTablets() throws Exception {
        inflateAll();
    }

    private static byte[] read(AssetManager assets, String name) throws Exception {
        InputStream in = assets.open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Stops once read returns no bytes, and copies out only the n bytes that each read
            // filled.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }

    /**
     * Walks any JSON tree and adds every value found under a key that starts with image. For
     * example, an image object holding small and big URLs adds both. Other objects and arrays are
     * searched further, and plain values outside image keys are ignored.
     */
    private static void collectUrls(Object json, Set<String> urls) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // An image key must hold an object, because getJSONObject throws otherwise and
                // fails the test.
                if (key.startsWith("image"))
                    for (Iterator<String> q = o.getJSONObject(key).keys(); q.hasNext(); )
                        urls.add(o.getJSONObject(key).getString(q.next()));
                else
                    collectUrls(o.get(key), urls);
            }
        } else if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++)
                collectUrls(((JSONArray) json).get(i), urls);
        }
    }

    /**
     * The first-start catalog: every episode and banner points at a listed serial, and img.zip
     * holds each picture the lists name under the file name the image cache looks for.
     */
    @Test
    public void firstStartAssetsMatchEachOther() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        JSONObject content = new JSONObject(new String(read(assets, "content_list.json"), "UTF-8"));
        JSONObject banners = new JSONObject(new String(read(assets, "banner_list.json"), "UTF-8"));
        Set<String> serials = new HashSet<String>();
        // The set collects every serial id the content list declares, so the episode and banner
        // checks only need a contains.
        for (int i = 0; i < content.getJSONArray("serials").length(); i++)
            serials.add(content.getJSONArray("serials").getJSONObject(i).getString("id"));
        JSONArray episodes = content.getJSONArray("episodes");
        for (int i = 0; i < episodes.length(); i++)
            assertTrue(serials.contains(episodes.getJSONObject(i).getString("serial_id")));
        JSONArray list = banners.getJSONArray("banner");
        for (int i = 0; i < list.length(); i++)
            assertTrue(serials.contains(list.getJSONObject(i).getString("serial")));

        Set<String> urls = new HashSet<String>();
        collectUrls(content, urls);
        collectUrls(banners, urls);
        Set<String> cached = new HashSet<String>();
        ZipInputStream zip = new ZipInputStream(assets.open("img.zip"));
        // Only entry names are compared, and the picture bytes are never read.
        for (ZipEntry e; (e = zip.getNextEntry()) != null; )
            cached.add(e.getName());
        zip.close();
        Set<String> expected = new HashSet<String>();
        for (String url : urls)
            expected.add(String.valueOf(url.hashCode()));
        // Equality means that no named picture is missing and that no file in the zip goes unused.
        assertEquals(expected, cached);
        // Without this check, lists naming no pictures would pass against an empty zip.
        if (urls.isEmpty())
            fail("the lists name no pictures");
    }
}
