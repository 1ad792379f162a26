/*
 * ORMLite data access object for Package rows keyed by Integer, built on the given connection
 * source; getAllPackages returns every stored row through queryForAll.
 */
package me.narr8.database;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import me.narr8.models.Package;

public class PackageDAO extends BaseDaoImpl<Package, Integer> {

	public PackageDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Package.class);
	}
	
	public List<Package> getAllPackages() throws SQLException {
		return queryForAll();
	}

}
