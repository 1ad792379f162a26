/*
 * ORMLite data access object for UserNotify rows keyed by Integer, built on the given connection
 * source; getAllNotify returns every stored row through queryForAll.
 */
package me.narr8.database;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import me.narr8.models.UserNotify;

public class UserNotifyDAO extends BaseDaoImpl<UserNotify, Integer> {

	public UserNotifyDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, UserNotify.class);
	}
	
	public List<UserNotify> getAllNotify() throws SQLException {
		return queryForAll();
	}

}
