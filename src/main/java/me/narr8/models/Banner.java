/*
 * Maps a promo banner between server JSON and the ORMLite "banners" table. setData fills the
 * persisted columns and picks image URLs for the app's image quality, falling back to the default
 * quality. The linked serial, episode and package are stored in the table only as ids. getTitle
 * resolves them through CatalogData when first needed and caches the objects in fields that are
 * not persisted.
 */
package me.narr8.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import me.narr8.android.catalog.CatalogData;
import me.narr8.extended.classes.ExActivity;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "banners")
public class Banner {

	/**
	 * Позиция в обороте
	 */
	@DatabaseField(columnName = "position")
	private int position;
	
	/**
	 * Идентификатор баннера
	 */
	@DatabaseField(columnName = "id", id=true)
	private String id;
	
	/**
	 * Ссылка на сайт при клике
	 */
	@DatabaseField(columnName = "url")
	private String url;
	
	/**
	 * ID сериала
	 */
	@DatabaseField(columnName = "serialId")
	private String serialId;
	/**
	 * Not a database column, so it is null after a row is loaded until setSerial or getTitle fills
	 * it; the same holds for episode and pack.
	 */
	private Serial serial;
	/**
	 * ID эпизода
	 */
	@DatabaseField(columnName = "episodeId")
	private String episodeId;
	private Episode episode;
	/**
	 * ID пакета
	 */
	@DatabaseField(columnName = "packageId")
	private String packageId;
	private Package pack;
	
	/**
	 * Изображение по умолчанию
	 */
	@DatabaseField(columnName = "imageNormal")
	private String imageNormal;
	
	/**
	 * Изображение на весь экран
	 */
	@DatabaseField(columnName = "imageBig")
	private String imageBig;

	/**
	 * No-argument constructor, which ORMLite needs to build rows read from the table.
	 */
	public Banner() {
	}

	public Banner(JSONObject jso) throws JSONException {
		setData(jso);
	}

	/**
	 * Each key is read only when present, so absent keys keep their earlier values; calling this
	 * again on an existing banner merges rather than resets.
	 */
	public void setData(JSONObject jso) throws JSONException {

		if (jso.has("id"))
			id = jso.getString("id");
		if (jso.has("serial")) 
			serialId = jso.getString("serial");
		if (jso.has("package")) 
			packageId = jso.getString("package");
		if (jso.has("episode")) 
			episodeId = jso.getString("episode");

		if (jso.has("image")) {
			JSONObject jsoImage = jso.getJSONObject("image");

			// With quality Q and default D, an image object holding only "small_D" and "medium_Q"
			// sets imageNormal from small_D and imageBig from medium_Q. If neither key of a pair
			// exists, that field keeps its old value.
			if (jsoImage.has("small_" + ExActivity.IMAGE_QUALITY))
				imageNormal = jsoImage.getString("small_" + ExActivity.IMAGE_QUALITY);
			else if (jsoImage.has("small_" + ExActivity.IMAGE_QUALITY_DEFAULT))
				imageNormal = jsoImage.getString("small_" + ExActivity.IMAGE_QUALITY_DEFAULT);

			if (jsoImage.has("medium_" + ExActivity.IMAGE_QUALITY))
				imageBig = jsoImage.getString("medium_" + ExActivity.IMAGE_QUALITY);
			else if (jsoImage.has("medium_" + ExActivity.IMAGE_QUALITY_DEFAULT))
				imageBig = jsoImage.getString("medium_" + ExActivity.IMAGE_QUALITY_DEFAULT);

		}
		if (jso.has("url")) 
			url = jso.getString("url");
		if (jso.has("position")) 
			position = jso.getInt("position");
	}

	public Serial getSerial() {
		return serial;
	}
	
	public void setSerial(Serial serial) {
		this.serial = serial;
	}
	
	public Episode getEpisode() {
		return episode;
	}
	
	public Package getPackage() {
		return pack;
	}
	
	public void setPackage(Package pack) {
		this.pack = pack;
	}

	public void setEpisode(Episode episode) {
		this.episode = episode;
	}
	
	public String getEpisodeId() {
		return episodeId;
	}
	
	public String getSerialId() {
		return serialId;
	}

	public String getImageBig() {
		return imageBig;
	}

	public String getImageNormal() {
		return imageNormal;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public int getPosition() {
		return position;
	}
	
	/**
	 * The episode name wins over the serial name, which wins over the package name; the result is
	 * null when none of them resolves. A lookup that returns null is tried again on every call.
	 */
	public String getTitle() {
		if (getPackage() == null && packageId != null)
			setPackage(CatalogData.getPackageById(packageId));
		if (getSerial() == null && serialId != null)
			setSerial(CatalogData.getSerialById(serialId));
		if (getEpisode() == null && episodeId != null)
			setEpisode(CatalogData.getEpisodeByIds(getEpisodeId(),getSerialId()));
		
		String title = null;
		if (getEpisode() != null)
			title = getEpisode().getName();
		else if (getSerial() != null)
			title = getSerial().getName();
		else if (getPackage() != null)
			title = getPackage().getName();
		
		return title;
	}

	@Override
	public String toString() {
		// Shows only position, url and imageNormal; id and the linked ids are left out.
		StringBuilder s = new StringBuilder();
		s.append("Banner{");
		s.append("position=").append(position);
		s.append(", url='").append(url).append('\'');
		s.append(", imageNormal='").append(imageNormal).append('\'');
		s.append('}');
		return s.toString();
	}
}
