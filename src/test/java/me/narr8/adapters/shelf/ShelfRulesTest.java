/*
 * Fills the shared static CatalogData.serialsMap, which ShelfSetting reads, with serials built
 * from JSON, then checks shelves configured by JSON rules and the CatalogAdapter.Sort comparators.
 * Tests that expect an exact item set clear the map first; orderSortsBothWays does not and looks
 * only at the episodes of its own serial. The comparator checks cover both directions of the order
 * sort and the sign contract of the date sort.
 */
package me.narr8.adapters.shelf;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.narr8.adapters.CatalogAdapter;
import me.narr8.android.catalog.CatalogData;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;

/** The rules the featured shelves (ShelfSetting from the settings' shelf_scheme) and the grid's order sorts rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShelfRulesTest {

    /**
     * Gives every serial genre 1 and numbers its episodes 1, 2, ... in argument order, so the last
     * one has the highest number; it also registers the serial, replacing any earlier one with the
     * same id.
     */
    private static Serial serial(String id, double rating, boolean subscribed, String... episodes) throws Exception {
        Serial s = new Serial(new JSONObject().put("id", id).put("name", id).put("rating", rating)
                .put("genre_id", 1).put("subscribed", subscribed));
        for (int i = 0; i < episodes.length; i++)
            s.addEpisode(new Episode(new JSONObject().put("id", episodes[i]).put("name", episodes[i])
                    .put("serial_id", id).put("number", i + 1)));
        CatalogData.serialsMap.put(id, s);
        return s;
    }

    /**
     * The items' names in list order, so assertions check order as well as content.
     */
    private static List<String> names(List<? extends NarrMedia> items) {
        List<String> names = new ArrayList<String>();
        for (NarrMedia item : items)
            names.add(item.getName());
        return names;
    }

    @Test
    public void shelfExcludesFiltersGroupsSortsAndLimits() throws Exception {
        // Leaves only this test's serials in the shared map.
        CatalogData.serialsMap.clear();
        serial("Alpha", 4.5, false, "A1", "A2");
        serial("Beta", 4.9, true, "B1");
        serial("Cedar", 4.8, false, "C1");
        // Rated 3.0 and without episodes, so the filter and the episode shelf must both skip it.
        serial("Delta", 3.0, false);

        // Subscribed serials out, rating >= 4 kept, by name descending, two at most; "fanBook" is a known type.
        ShelfSetting serials = new ShelfSetting(new JSONObject("{\"name\":\"S\",\"itemsType\":[\"serial\",\"fanBook\"],"
                + "\"exclude\":[\"subscribed\"],\"filter\":{\"rating\":[\">=4\"]},\"sortBy\":\"name\",\"sortOrder\":-1,\"limit\":2}"));
        // Beta drops out as subscribed and Delta as rated 3.0 < 4; Cedar and Alpha remain, by name
        // descending Cedar then Alpha, and the limit of 2 keeps both.
        assertEquals(Arrays.asList("Cedar", "Alpha"), names(serials.getItems()));

        // The newest episode of each serial, shelf sorted by name.
        ShelfSetting latest = new ShelfSetting(new JSONObject("{\"itemsType\":[\"EPISODE\"],\"groupBy\":\"serial\","
                + "\"groupSortBy\":\"number\",\"groupSortOrder\":-1,\"groupLimit\":1,\"sortBy\":\"name\"}"));
        // Grouped by serial with number descending and one kept per group: A2 (number 2 beats 1),
        // B1, C1, Delta having none; the shelf is then ascending by name, as no sortOrder is
        // given.
        assertEquals(Arrays.asList("A2", "B1", "C1"), names(latest.getItems()));
    }

    @Test
    public void orderSortsBothWays() throws Exception {
        // A copy, so the sorts below do not reorder the serial's own episode list.
        List<NarrMedia> eps = new ArrayList<NarrMedia>(serial("Alpha", 4.5, false, "A1", "A2", "A3").getEpisodes());
        Collections.sort(eps, CatalogAdapter.Sort.ORDER_DESC.getComparator());
        assertEquals(Arrays.asList("A3", "A2", "A1"), names(eps));
        Collections.sort(eps, CatalogAdapter.Sort.ORDER.getComparator());
        assertEquals(Arrays.asList("A1", "A2", "A3"), names(eps));
    }

    @Test
    public void sortsKeepTheirContract() throws Exception {
        // A random shelf sorts a long list without breaking the sort, and keeps one order.
        CatalogData.serialsMap.clear();
        for (int i = 0; i < 100; i++)
            serial("S" + i, 4.0, false);
        // 100 serials with equal ratings make a list long enough for the sort to check its
        // comparator's contract.
        ShelfSetting random = new ShelfSetting(new JSONObject("{\"itemsType\":[\"serial\"],\"sortBy\":\"random\"}"));
        List<String> order = names(random.getItems());
        assertEquals(100, order.size());
        // A second getItems must give the same order, so the random order is fixed for the shelf.
        assertEquals(order, names(random.getItems()));

        // Two coming-soon serials give one answer whichever comes first.
        Serial a = new Serial(new JSONObject().put("id", "a").put("name", "a").put("status", "comingSoon"));
        Serial b = new Serial(new JSONObject().put("id", "b").put("name", "b").put("status", "comingSoon"));
        Comparator<NarrMedia> pub = CatalogAdapter.Sort.DATE_PUB.getComparator();
        // Antisymmetry: compare(a, b) and compare(b, a) must have opposite signs, or both be 0,
        // for two items with equal status and no date.
        assertEquals(Integer.signum(pub.compare(a, b)), -Integer.signum(pub.compare(b, a)));
    }
}
