/*
 * Reads one shelf's rules from a JSON object, then builds the shelf's item list from the shared
 * catalog. The constructor turns JSON strings into ShelfEnums constants through normalizeEnumName.
 * It stores -1 (no limit) and 1 (ascending) when numbers are absent. getItems gathers items of the
 * chosen types from CatalogData, drops excluded items and keeps filter matches. It can group them,
 * sorting and capping each group, and finally sorts and caps the whole list; nothing is cached, so
 * each call reads the catalog afresh.
 */
package me.narr8.adapters.shelf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import me.narr8.android.catalog.CatalogData;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ShelfSetting {
	
	/**
	 * Item types chosen by "itemsType"; an empty list makes getAllData, and so getItems, return
	 * nothing.
	 */
	private ArrayList<ShelfEnums.ItemType> itemsType;
	private ShelfEnums.Sort sortField;
	private int sortOrder;
	private int limit;
	private String nameKey;
	/**
	 * Boxed so that null can mean the JSON had no "authorized" key, apart from true or false.
	 */
	private Boolean authorized;
	private ArrayList<ShelfEnums.Exclude> exclude;
	private ArrayList<ShelfEnums.Exclude> groupExclude;
	private ShelfEnums.Group groupBy;
	private int groupLimit;
	private ShelfEnums.Sort groupSortField;
	private int groupSortOrder;
	private ArrayList<ShelfEnums.Filter> filters;
	/**
	 * The constructor never sets storeMode unless "store" is present, so it otherwise keeps the
	 * field default null.
	 */
	private ShelfEnums.StoreMode storeMode;
	
	public ShelfSetting(JSONObject data) throws JSONException {
		itemsType = new ArrayList<ShelfEnums.ItemType>();
		sortField = null;
		sortOrder = 1;
		limit = -1;
		nameKey = null;
		authorized = null;
		exclude = new ArrayList<ShelfEnums.Exclude>();
		groupExclude = new ArrayList<ShelfEnums.Exclude>();
		groupBy = null;
		groupLimit = -1;
		groupSortField = null;
		groupSortOrder = 1;
		filters = new ArrayList<ShelfEnums.Filter>();
		
		// optString with a null fallback leaves nameKey null when "name" is missing.
		nameKey = data.optString("name", null);
		
		if (data.has("authorized"))
			authorized = data.getBoolean("authorized");
		
		limit = data.optInt("limit", -1);
		
		if (data.has("sortBy")) {
			// valueOf throws IllegalArgumentException for a name with no matching constant, so an
			// unknown setting makes the whole constructor fail.
			sortField = ShelfEnums.Sort.valueOf(normalizeEnumName(data.getString("sortBy")));
		}
		
		// Only -1 reverses the sort in getItems; any other number, such as the default 1, keeps
		// comparator order.
		sortOrder = data.optInt("sortOrder", 1);
		
		if (data.has("itemsType")) {
			JSONArray arr = data.getJSONArray("itemsType");
			
			for (int i = 0; i < arr.length(); i++) {
				ShelfEnums.ItemType type = ShelfEnums.ItemType.valueOf(normalizeEnumName(arr.getString(i)));
				
				if (type != null)
					itemsType.add(type);
			}
		}
		
		if (data.has("exclude")) {
			JSONArray arr = data.getJSONArray("exclude");
			
			for (int i = 0; i < arr.length(); i++) {
				ShelfEnums.Exclude type = ShelfEnums.Exclude.valueOf(normalizeEnumName(arr.getString(i)));
				
				if (type != null)
					exclude.add(type);
			}
		}
		
		if (data.has("groupBy")) {
			groupBy = ShelfEnums.Group.valueOf(normalizeEnumName(data.getString("groupBy")));
		}

		if (data.has("groupExclude")) {
			JSONArray arr = data.getJSONArray("groupExclude");
			
			for (int i = 0; i < arr.length(); i++) {
				ShelfEnums.Exclude type = ShelfEnums.Exclude.valueOf(normalizeEnumName(arr.getString(i)));
				
				if (type != null)
					groupExclude.add(type);
			}
		}
		
		if (data.has("filter")) {
			JSONObject filters = data.getJSONObject("filter");
			
			// Each key of the "filter" object names a filter field, and its value must be a JSON
			// array, or getJSONArray throws JSONException.
			for (int i = 0; i < filters.names().length(); i++) {
				String key = filters.names().getString(i);
				
				ShelfEnums.FilterFields filter = ShelfEnums.FilterFields.valueOf(normalizeEnumName(key));
				
				if (filter != null) {
					this.filters.add(new ShelfEnums.Filter(filter, filters.getJSONArray(key)));
				}
			}
		}
		
		if (data.has("groupSortBy")) {
			groupSortField = ShelfEnums.Sort.valueOf(normalizeEnumName(data.getString("groupSortBy")));
		}
		
		if (data.has("store")) {
			storeMode = ShelfEnums.StoreMode.valueOf(normalizeEnumName(data.getString("store")));
		}
		
		groupLimit = data.optInt("groupLimit", -1);
		groupSortOrder = data.optInt("groupSortOrder", 1);
	}
	
	// Turns "SERIAL" or "serial" into the enum constant form "Serial"
	private String normalizeEnumName(String data) {
		if (data == null)
			return null;
		
		// All-caps input is lowered first so "SERIAL" becomes "Serial", and "fanBook" becomes
		// "Fanbook"; other mixed case such as "dateUpdated" keeps its inner capitals.
		if (data.toUpperCase().equals(data) || data.equalsIgnoreCase("fanBook"))
			data = data.toLowerCase();
		
		// Only the first character is raised, so "episode" becomes "Episode" and "dateUpdated"
		// becomes "DateUpdated".
		data = data.substring(0, 1).toUpperCase().concat(data.substring(1));
		
		return data;
	}
	
	/**
	 * The list getters hand out the live lists, so a caller that changes one changes what getItems
	 * uses.
	 */
	public ArrayList<ShelfEnums.ItemType> getItemsType() {
		return itemsType;
	}
	
	public ShelfEnums.Sort getSortField() {
		return sortField;
	}
	
	public int getSortOrder() {
		return this.sortOrder;
	}
	
	public int getLimit() {
		return this.limit;
	}
	
	public String getNameKey() {
		return this.nameKey;
	}
	
	public Boolean getAuthorized() {
		return this.authorized;
	}
	
	public ArrayList<ShelfEnums.Exclude> getExclude() {
		return this.exclude;
	}
	
	public ArrayList<ShelfEnums.Exclude> getGroupExclude() {
		return this.groupExclude;
	}
	
	public ShelfEnums.Group getGroupBy() {
		return this.groupBy;
	}
	
	public int getGroupLimit() {
		return this.groupLimit;
	}
	
	public ShelfEnums.Sort getGroupSortField() {
		return this.groupSortField;
	}
	
	public int getGroupSortOrder() {
		return this.groupSortOrder;
	}
	
	public ShelfEnums.StoreMode getStoreMode() {
		return this.storeMode;
	}
	
	public ArrayList<NarrMedia> getItems() {
		ArrayList<NarrMedia> raw = getAllData();
		
		// An item is dropped as soon as any one exclude rule matches it.
		if (this.exclude.size() > 0) {
			ArrayList<NarrMedia> rawExcluded = new ArrayList<NarrMedia>();
			
			for (NarrMedia item : raw) {
				boolean add = true;
				
				for (ShelfEnums.Exclude rule : this.exclude) {
					if (rule.isExcluded(item)) {
						add = false;
						break;
					}
				}
				
				if (add)
					rawExcluded.add(item);
			}
			
			raw = rawExcluded;
		}
		
		// Filters combine as AND: an item stays only if every filter accepts it.
		if (this.filters.size() > 0) {
			ArrayList<NarrMedia> rawFiltered = new ArrayList<NarrMedia>();
			
			for (NarrMedia item : raw) {
				boolean add = true;
				
				for (ShelfEnums.Filter rule : this.filters) {
					if (!rule.isProper(item)) {
						add = false;
						break;
					}
				}
				
				if (add)
					rawFiltered.add(item);
			}
			
			raw = rawFiltered;
		}
		
		if (this.groupBy != null) {
			HashMap<Object, ArrayList<NarrMedia>> groups = new HashMap<Object, ArrayList<NarrMedia>>();
			
			for (NarrMedia item : raw) {
				// Items whose group keys are equal under equals and hashCode share one bucket.
				Object group = this.groupBy.getGroup(item);
				
				if (!groups.containsKey(group)) {
					groups.put(group, new ArrayList<NarrMedia>());
				}
				
				groups.get(group).add(item);
			}
			
			if (this.groupSortField != null) {
				for (Object gorup : groups.keySet())
				{
					Collections.sort(groups.get(gorup), this.groupSortField.getComparator());

					// Each group is sorted and reversed before groupLimit cuts it, so the cut
					// keeps the first items in the chosen order.
					if (this.groupSortOrder == -1) {
						Collections.reverse(groups.get(gorup));
					}
				}
			}
			
			if (groupLimit != -1) {
				// Putting a new list under an existing key does not change the map's structure, so
				// replacing values while iterating keySet is allowed.
				for (Object group : groups.keySet()) {
					List<NarrMedia> list = groups.get(group);
					// Example: groupLimit 2 on a group of 5 keeps its first 2; on a group of 1,
					// min gives 1, so subList stays in range.
					groups.put(group, new ArrayList<NarrMedia>(list.subList(0, Math.min(this.groupLimit, list.size()))));
				}
			}
			
			ArrayList<NarrMedia> rawGrouped = new ArrayList<NarrMedia>();
			
			// HashMap has no fixed key order, so without a sortField the groups come out in an
			// unspecified order.
			for (Object group : groups.keySet()) {
				rawGrouped.addAll(groups.get(group));
			}
			
			raw = rawGrouped;
		}
		
		if (this.sortField != null) {
			Collections.sort(raw, this.sortField.getComparator());
			
			if (this.sortOrder == -1) {
				Collections.reverse(raw);
			}
		}
		
		if (this.limit != -1) {
			// subList is only a view, so it is copied into a new list; limit 0 yields an empty
			// shelf.
			raw = new ArrayList<NarrMedia>(raw.subList(0, Math.min(this.limit, raw.size())));
		}
		
		return raw;
	}
	
	/**
	 * Collects serials, episodes, packs and then fanbooks from the static CatalogData collections;
	 * the list is new, but its items are the catalog's own objects.
	 */
	private ArrayList<NarrMedia> getAllData() {
		ArrayList<NarrMedia> raw = new ArrayList<NarrMedia>();
		
		if (itemsType.contains(ShelfEnums.ItemType.Serial))
			raw.addAll(CatalogData.serialsMap.values());
		
		if (itemsType.contains(ShelfEnums.ItemType.Episode)) {
			for(Serial serial : CatalogData.serialsMap.values()) {
				raw.addAll(serial.getEpisodes());
			}
		}
		
		if (itemsType.contains(ShelfEnums.ItemType.Pack))
			raw.addAll(CatalogData.packagesMap.values());
		
		if (itemsType.contains(ShelfEnums.ItemType.Fanbook)) {
			// When the fanBooks section is absent, no fanbooks are added.
			if (CatalogData.getBooksSection("fanBooks") != null) {
				raw.addAll(CatalogData.getBooksSection("fanBooks"));
			}
		}
		
		return raw;
	}
}
