/*
 * Defines how a shelf stores, filters, groups, excludes and sorts media items. Group finds a
 * grouping key for an item, Exclude decides whether an item is left out, and Sort supplies a
 * comparator. Filter checks an item against the JSON array of values configured for one field.
 */
package me.narr8.adapters.shelf;

import java.util.Comparator;

import me.narr8.adapters.CatalogAdapter;
import me.narr8.utils.Log;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.utils.IGetObjectController;

import org.json.JSONArray;

public class ShelfEnums {
    enum StoreMode {
        Session
    }

    enum FilterFields {
        Id, Genre, Rating
    }

    enum Group {
        Serial, Genre;

        /**
         * For an Episode, Serial returns its serial and Genre returns its serial's genre id; a
         * Serial under Genre gives its own genre id. Any other type gives null.
         */
        public Object getGroup(NarrMedia item) {
            switch (this) {
                case Serial:
                    if (item instanceof Episode) {
                        return ((Episode) item).getSerial();
                    }
                case Genre:
                    if (item instanceof Episode) {
                        return ((Episode) item).getSerial().getGenreId();
                    } else if (item instanceof Serial) {
                        return ((Serial) item).getGenreId();
                    }
            }
            return null;
        }
    }

    enum Exclude {
        Owned, Subscribed, Read;

        /**
         * Owned asks the current user held by the IGetObjectController singleton about purchases.
         * Any item type that the chosen case does not handle falls through to true, so it counts
         * as excluded.
         */
        public boolean isExcluded(NarrMedia item) {
            switch (this) {
                case Subscribed:
                    if (item instanceof Serial) {
                        return ((Serial) item).isSubscribed();
                    } else if (item instanceof Episode) {
                        return ((Episode) item).getSerial().isSubscribed();
                    }
                    break;
                case Owned:
                    if (item instanceof Episode) {
                        return IGetObjectController.getInstance().getUser().isEpisodePurchased((Episode) item);
                    } else if (item instanceof me.narr8.models.Package) {
                        return IGetObjectController.getInstance().getUser().isPackagePurchased((me.narr8.models.Package) item);
                    } else if (item instanceof Serial) {
                        return IGetObjectController.getInstance().getUser().isSerialPurchased((Serial) item);
                    }
                    break;
                case Read:
                    if (item instanceof Episode) {
                        return ((Episode) item).isRead();
                    }
                    break;
            }
            return true;
        }
    }

    enum Sort {
        DateCreated, DateUpdated, Number, Sort, Name, Rating, Random;

        /**
         * A null sort value is treated as Integer.MAX_VALUE, and comparing rhs to lhs gives
         * descending order, so sort values 1, 5 and null order as null, 5, 1.
         */
        private static Comparator<NarrMedia> sortComparator = new Comparator<NarrMedia>() {
            private Integer getSort(NarrMedia item) {
                return item.getSort() == null ? Integer.MAX_VALUE : item.getSort();
            }

            @Override
            public int compare(NarrMedia lhs, NarrMedia rhs) {
                return getSort(rhs).compareTo(getSort(lhs));
            }
        };

        private static Comparator<NarrMedia> randomComparator = new Comparator<NarrMedia>() {
            // The seed is chosen once per process, so the shuffled order stays the same across
            // calls but changes between runs.
            private final long seed = new java.util.Random().nextLong();

            private long getKey(NarrMedia item) {
                // The key comes from object identity rather than content, so two equal but
                // distinct items can land in different places. Multiplying by an odd number and
                // folding in the high half spreads the keys.
                long h = (System.identityHashCode(item) ^ seed) * (seed | 1);
                return h ^ (h >>> 32);
            }

            @Override
            public int compare(NarrMedia lhs, NarrMedia rhs) {
                // Orders by a seeded per-item key, so the order is shuffled but each item
                // always compares the same way.
                long l = getKey(lhs), r = getKey(rhs);
                return l < r ? -1 : (l > r ? 1 : 0);
            }
        };

        public Comparator<NarrMedia> getComparator() {
            // Only Sort and Random use comparators defined here; the other constants reuse
            // CatalogAdapter.Sort comparators.
            switch (this) {
                case DateCreated:
                    return CatalogAdapter.Sort.dateComparator;
                case DateUpdated:
                    return CatalogAdapter.Sort.pubComparator;
                case Number:
                    return CatalogAdapter.Sort.orderComparator;
                case Name:
                    return CatalogAdapter.Sort.nameComparator;
                case Rating:
                    return CatalogAdapter.Sort.ratingComparator;
                case Sort:
                    return sortComparator;
                case Random:
                    return randomComparator;
            }
            return null;
        }

    }

    enum ItemType {
        Serial, Episode, Pack, Fanbook
    }

    static class Filter {
        private FilterFields field;
        private JSONArray values;

        public Filter(FilterFields filed, JSONArray values) {
            this.field = filed;
            this.values = values;
        }

        public boolean isProper(NarrMedia item) {
            switch (field) {
                case Id:
                    return isProperValue((Object) (item.getId()));
                case Genre:
                    if (item instanceof Episode) {
                        return isProperValue((Object) (((Episode) item).getSerial().getGenreId()));
                    } else if (item instanceof Serial) {
                        return isProperValue((Object) (((Serial) item).getGenreId()));
                    }
                case Rating:
                    // Each value is a condition with an optional operator prefix, and all the
                    // conditions must hold. For values [">=3", "<4,5"], a rating of 4.0 passes
                    // both. The two-character prefixes are tested first so that ">=3" is not read
                    // as ">" followed by "=3". A value that fails to parse is logged and leaves
                    // the previous result, and an empty array passes.
                    boolean isProper = true;
                    for (int i = 0; i < this.values.length(); i++) {
                        try {
                            String val = this.values.getString(i);
                            if (val.startsWith(">="))
                                isProper = item.getRating() >= getRatingFromString(val, 2);
                            else if (val.startsWith("<="))
                                isProper = item.getRating() <= getRatingFromString(val, 2);
                            else if (val.startsWith(">"))
                                isProper = item.getRating() > getRatingFromString(val, 1);
                            else if (val.startsWith("<"))
                                isProper = item.getRating() < getRatingFromString(val, 1);
                            else
                                isProper = item.getRating() == getRatingFromString(val, 0);
                        } catch (Exception ex) {
                            Log.e("NARR8", ex.getMessage(), ex);
                        }
                        if (!isProper)
                            return false;
                    }
                    return isProper;
            }
            return false;
        }

        private Float getRatingFromString(String val, int start) {
            // Commas become dots, so "4,5" parses as 4.5.
            return Float.parseFloat(val.substring(start).replace(",", "."));
        }

        /**
         * Items that are not NarrMedia can only match on Id, through toString; every other field
         * returns false for them.
         */
        public boolean isProper(Object item) {
            if (item instanceof NarrMedia)
                return isProper((NarrMedia) item);
            switch (field) {
                case Id:
                    return isProperValue((Object) (item.toString()));
            }
            return false;
        }

        private boolean isProperValue(Object objValue) {
            // Values are compared as strings, so id 7 matches "7" but not "07". A value that
            // cannot be read is logged and the next one is tried.
            String stringValue = objValue.toString();
            for (int i = 0; i < this.values.length(); i++) {
                try {
                    if (this.values.getString(i).equals(stringValue))
                        return true;
                } catch (Exception ex) {
                    Log.e("NARR8", ex.getMessage(), ex);
                }
            }
            return false;
        }
    }
}
