/*
 * Checks the assets for every language, info page and screen variant. Each of five
 * CategoryFragment pages, in a plain and a _phone form, must exist for every LanguageManager.Lang
 * value, open, and begin with a non-zero byte. For the social page, a _tstore.html form of the
 * same name only has to open.
 */
package me.narr8.android.fragments_v2;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.AssetManager;

import java.io.InputStream;

import me.narr8.utils.LanguageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each info page CategoryFragment opens (file:///android_asset/<name>_<lang>[_phone].html, and
 * the T-Store social page) is in the assets for every language LanguageManager offers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InfoPagesTest {

    @Test
    public void everyInfoPageExistsInEveryLanguage() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        CategoryFragment[] pages = { new TermsFragment(), new PrivacyFragment(), new DevelopersFragment(),
                new SocialFragment(), new TechnologyFragment() };
        for (LanguageManager.Lang lang : LanguageManager.Lang.values())
            for (CategoryFragment page : pages)
                for (String suffix : new String[] { "", "_phone" }) {
                    // getUrl supplies the base name and getValue the language part, so with suffix
                    // "_phone" the name ends in "_phone.html".
                    String name = String.format("%s_%s%s.html", page.getUrl(), lang.getValue(), suffix);
                    InputStream in = assets.open(name);
                    // read returns -1 for an empty asset, so an empty file fails here as well; a
                    // missing file already fails at open with an exception.
                    assertTrue(name, in.read() > 0);
                    in.close();
                    if (page instanceof SocialFragment)
                        assets.open(name.replace(".html", "_tstore.html")).close();
                }
    }
}
