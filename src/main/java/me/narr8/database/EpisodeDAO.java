/*
 * ORMLite data access object for Episode rows keyed by Integer, built on the given connection
 * source; it reads every row, or only the rows tied to one serial.
 */
package me.narr8.database;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import me.narr8.models.Episode;
import me.narr8.models.Serial;

public class EpisodeDAO extends BaseDaoImpl<Episode, Integer> {

	public EpisodeDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Episode.class);
	}
	
	public List<Episode> getAllEpisodes() throws SQLException {
		return queryForAll();
	}
	
	public List<Episode> getEpisodesForSerial(String serialId) throws SQLException {
		// Matches the serialId column by equality; an id that no row holds gives an empty list.
		return queryForEq("serialId", serialId);
	}
	
	public List<Episode> getEpisodesForSerial(Serial serial) throws SQLException {
		// Unwraps the serial to its id and reuses the string lookup.
		return getEpisodesForSerial(serial.getId());
	}

}
