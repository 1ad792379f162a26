/*
 * ORMLite data-access object for Category rows keyed by Integer, built on a caller-supplied
 * connection source; getAllCategories reads every row via queryForAll.
 */
package me.narr8.database;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import me.narr8.models.Category;

public class CategoryDAO extends BaseDaoImpl<Category, Integer> {

    public CategoryDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Category.class);
    }

    public List<Category> getAllCategories() throws SQLException {
        return queryForAll();
    }
}
