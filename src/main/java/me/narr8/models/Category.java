/*
 * Maps a catalog category between server JSON and the "categories" table. It keeps a cover URL
 * chosen for the app's image quality and also the raw image JSON, so a cover of another quality
 * can be picked later.
 */
package me.narr8.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

import me.narr8.extended.classes.ExActivity;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "categories")
public class Category {

	@DatabaseField(columnName = "id", id=true)
	protected Integer		id;
	@DatabaseField(columnName = "name")
	protected String		name;
	@DatabaseField(columnName = "desc")
	protected String		description;
	@DatabaseField(columnName = "coverURL")
	protected String		coverURL;
	@DatabaseField(columnName = "images")
	protected String		images;
	@DatabaseField(columnName = "sort")
	protected Integer		sort;

	/**
	 * Orders by sort in descending order, so sort 5 comes before sort 2. Both sort values must be
	 * non-null, because compareTo is called on them.
	 */
	public static Comparator<Category>	sortCopmarer	= new Comparator<Category>() {
		@Override
		public int compare(Category lhs, Category rhs) {
			return rhs.sort.compareTo(lhs.sort);
		}
	};

	public Category() {
		
	}
	
	public Category(JSONObject json) throws JSONException {
		setData(json);
	}

	/**
	 * Keys absent from json leave their fields unchanged, and the method returns this for
	 * chaining.
	 */
	public Category setData(JSONObject json) throws JSONException {

		if (json.has("id")) 
			this.id = json.getInt("id");
		if (json.has("name")) 
			this.name = json.getString("name");
		if (json.has("description")) 
			this.description = json.getString("description");
		if (json.has("sort")) 
			this.sort = json.getInt("sort");

		if (json.has("image")) {
			// Stored as text in the images column, so getCoverURL(String) can parse it again after
			// the row is loaded from the database.
			images = json.getString("image");
			JSONObject images = json.getJSONObject("image");
			if (images.has(ExActivity.IMAGE_QUALITY))
				this.coverURL = images.getString(ExActivity.IMAGE_QUALITY);
			else if (images.has(ExActivity.IMAGE_QUALITY_DEFAULT))
				this.coverURL = images.getString(ExActivity.IMAGE_QUALITY_DEFAULT);
		}
		return this;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCoverURL() {
		return coverURL;
	}
	
	/**
	 * Returns the URL for the given quality key when the stored image JSON has it. A null quality,
	 * a missing key or unparsable text falls back to the cover chosen in setData.
	 */
	public String getCoverURL(String quality) {
		try {
			if (quality != null) {
				JSONObject images = new JSONObject(this.images);
				if (images.has(quality))
					return images.getString(quality);
			}
		} catch (Exception e) {
			// fall back to the default cover
		}
		return coverURL;
	}

	public Integer getSort() {
		return sort;
	}

	@Override
	public String toString() {
		return name;
	}

}
