/*
 * ORMLite data-access object for Banner rows keyed by Integer, built on a caller-supplied
 * connection source; getAllBanner reads every row via queryForAll.
 */
package me.narr8.database;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import me.narr8.models.Banner;

public class BannerDAO extends BaseDaoImpl<Banner, Integer> {

    public BannerDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Banner.class);
    }

    public List<Banner> getAllBanner() throws SQLException {
        return queryForAll();
    }
    
}
