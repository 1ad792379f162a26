/*
 * Presents the free preview part of an episode as an Episode of its own. It parses only the
 * "preview" JSON into its content and keeps its files under previews/. Identity, numbering, read
 * state and sharing are forwarded to the wrapped full episode. The constructor links the two both
 * ways by setting the full episode's episodePreview to this wrapper.
 */
package me.narr8.models;

import me.narr8.utils.images.FileCache;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodePreview extends Episode {

	private Episode episode = null;
	
	/**
	 * The getters below dereference episode, so it must be non-null.
	 */
	public EpisodePreview(final Episode episode, JSONObject json) throws JSONException {
		isEpisodePreview = true;
		isFreeForMe = true;
		this.episode = episode;
		episode.episodePreview = this;
		setData(json);
	}
	
	@Override
	public Episode setData(JSONObject json) throws JSONException {
		if (json.has("preview")) {
			if(content == null)
				content = new EpisodeContent(this, json.getJSONObject("preview"));
			else
				content.setData(json.getJSONObject("preview"));
		}
		return this;
	}
	
	@Override
	public String getSerialFolder() {
		return String.format("%s/previews/%s", FileCache.PATH, getSerialId());
	}
	
	//////////////////// GETTERS ////////////////////////////
	
	
	public Episode getEpisode() {
		return episode;
	}
	
	@Override
	public String getId() {
		return episode.getId();
	}
	
	@Override
	public String getName() {
		return episode.getName();
	}
	
	@Override
	public String getFormatedTitle() {
		return episode.getFormatedTitle();
	}
	
	@Override
	public Serial getSerial() {
		return episode.getSerial();
	}
	
	@Override
	public String getSerialId() {
		return episode.getSerialId();
	}
	
	
	@Override
	public int getPrice() {
		return 0;
	}
	
	@Override
	public Integer getEpisodeNumber() {
		return episode.getEpisodeNumber();
	}
	
	@Override
	public Integer getSeasonNumber() {
		return episode.getSeasonNumber();
	}
	
	@Override
	public boolean isRead() {
		return episode.isRead();
	}
	
	@Override
	public void markAsRead() {
		episode.markAsRead();
	}
	
	@Override
	public String getShareLink() {
		return episode.getShareLink();
	}
	
	/**
	 * Returns the full episode, so reading moves on from the preview into it.
	 */
	@Override
	public Episode getNextEpisode() {
		return episode;
	}
	
}
