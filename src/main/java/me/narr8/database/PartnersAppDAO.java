/*
 * ORMLite data access object for PartnersApp rows keyed by Integer, built on the given connection
 * source; getAllApps returns every stored row through queryForAll.
 */
package me.narr8.database;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import me.narr8.models.PartnersApp;

public class PartnersAppDAO extends BaseDaoImpl<PartnersApp, Integer> {

	public PartnersAppDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, PartnersApp.class);
	}
	
	public List<PartnersApp> getAllApps() throws SQLException {
		return queryForAll();
	}

}
