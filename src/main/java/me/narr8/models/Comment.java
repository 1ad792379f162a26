/*
 * An ORMLite entity with no setters: its fields are filled from the "comments" table through the
 * annotations, and the class exposes only read access. Rows are tied to the item they belong to
 * through the indexed parent column.
 */
package me.narr8.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user's comment with its rating, cached in the "comments" table and grouped by the id of the
 * item it belongs to (the "parent" column that CommentDAO matches on).
 */
@DatabaseTable(tableName = "comments")
public class Comment {

    /**
     * generatedId makes the database assign the key on insert; a Comment not yet stored has a null
     * id.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;
    /**
     * The index speeds up lookups of all comments for one parent.
     */
    @DatabaseField(columnName = "parent", index = true)
    private String parent;
    @DatabaseField(columnName = "userName")
    private String userName;
    @DatabaseField(columnName = "userImage")
    private String userImage;
    @DatabaseField(columnName = "date")
    private long date;
    @DatabaseField(columnName = "title")
    private String title;
    @DatabaseField(columnName = "text")
    private String text;
    @DatabaseField(columnName = "value")
    private String value;

    /**
     * ORMLite needs a no-argument constructor to create objects from rows.
     */
    public Comment() { }

    public String getUserName() { return userName; }

    public String getUserImage() { return userImage; }

    public long getDate() { return date; }

    public String getTitle() { return title; }

    public String getText() { return text; }

    public String getValue() { return value; }
}
