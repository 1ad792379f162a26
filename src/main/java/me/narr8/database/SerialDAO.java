/*
 * ORMLite data access object for Serial rows keyed by Integer, built on the given connection
 * source; getAllSerials returns every stored row through queryForAll.
 */
package me.narr8.database;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import me.narr8.models.Serial;

public class SerialDAO extends BaseDaoImpl<Serial, Integer> {

	public SerialDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Serial.class);
	}
	
	public List<Serial> getAllSerials() throws SQLException {
		return queryForAll();
	}

}
