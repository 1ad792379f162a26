/*
 * ORMLite data access object for UserModel rows keyed by Integer, built on the given connection
 * source; getUsers treats the table as holding one user.
 */
package me.narr8.database;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import me.narr8.models.UserModel;

public class UserDAO extends BaseDaoImpl<UserModel, Integer> {

	public UserDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, UserModel.class);
	}
	
	public UserModel getUsers(UserModel def) throws SQLException {
		List<UserModel> l = queryForAll();
		// With no rows the caller's default comes back unchanged; with several, only the first in
		// query order is used.
		if(l == null || l.size() == 0)
			return def;
		return l.get(0);
	}

}
