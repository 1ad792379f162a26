/*
 * ORMLite data-access object for Comment rows keyed by Integer, with lookup and bulk deletion by
 * the parent column's value.
 */
package me.narr8.database;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import me.narr8.models.Comment;

public class CommentDAO extends BaseDaoImpl<Comment, Integer> {

    public CommentDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Comment.class);
    }

    public int clearComments(String parentId) throws SQLException {
        // Loads the matching rows first, then deletes them in one call and returns the count
        // deleted.
        return delete(queryForEq("parent", parentId));
    }

    public List<Comment> findCommentsById(String parentId) throws SQLException {
        return queryForEq("parent", parentId);
    }
    
}
