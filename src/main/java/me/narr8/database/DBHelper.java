/*
 * Owns the app's SQLite database through ORMLite. setHelper stores one shared helper, of a class
 * IGetObjectController chooses, and the static DAO getters build and cache one DAO per table on
 * that instance. On a fresh file onCreate builds every table from getModels; on a file with a
 * lower version onUpgrade runs cumulative schema steps. The file name includes the token and mode
 * values, so each combination gets its own database. setHelper must run before any getter or
 * update method.
 */
package me.narr8.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Banner;
import me.narr8.models.Category;
import me.narr8.models.Comment;
import me.narr8.models.Episode;
import me.narr8.models.PartnersApp;
import me.narr8.models.Serial;
import me.narr8.models.UserModel;
import me.narr8.models.UserNotify;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;

public class DBHelper extends OrmLiteSqliteOpenHelper {

    public static final String TAG = "NARR8_DB";
    /**
     * Set only by setHelper and cleared by releaseHelper; every static getter dereferences it, so
     * calls made while it is null throw NullPointerException.
     */
    private static DBHelper databaseHelper;
    private static final String DATABASE_NAME = "narr8.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, and onUpgrade changes
     * the schema only through its oldVersion blocks.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * DAOs cached per helper instance; each stays null until its static getter first runs.
     */
    private EpisodeDAO episodeDAO = null;
    private SerialDAO serialDAO = null;
    private PackageDAO packageDAO = null;
    private CategoryDAO categoryDAO = null;
    private BannerDAO bannerDAO = null;
    private CommentDAO commentDAO = null;
    private UserNotifyDAO userNotifyDAO = null;
    private UserDAO userDAO = null;
    private PartnersAppDAO appsDAO = null;

    public static DBHelper getHelper() {
        return databaseHelper;
    }

    /**
     * Tables onCreate builds, in list order. A class missing here gets no table on fresh files,
     * and upgrades only add what onUpgrade adds.
     */
    protected ArrayList<Class> getModels()
    {
        ArrayList<Class> classes = new ArrayList();
        classes.add(Episode.class);
        classes.add(Serial.class);
        classes.add(Comment.class);
        classes.add(Category.class);
        classes.add(Banner.class);
        classes.add(UserNotify.class);
        classes.add(PartnersApp.class);
        classes.add(UserModel.class);
        classes.add(me.narr8.models.Package.class);
        return classes;
    }

    /**
     * OpenHelperManager counts each getHelper call and creates the helper from the class
     * IGetObjectController supplies; releaseHelper decrements that count.
     */
    public static void setHelper(Context context) {
        Log.d(TAG, "set DBHelper " + getDataBasePath());
        databaseHelper = OpenHelperManager.getHelper(context, IGetObjectController.getInstance().getDBHelperClass());
    }

    public static void releaseHelper() {
        OpenHelperManager.releaseHelper();
        // From here until the next setHelper, getHelper returns null.
        databaseHelper = null;
    }

    public DBHelper(Context context) {
        // A null cursor factory uses the platform default, and a bare file name is placed by
        // SQLiteOpenHelper in the app's database directory.
        super(context, getDataBasePath(), null, DATABASE_VERSION);
        Log.d(TAG, "Create DBHelper" + getDataBasePath());
    }

    protected static String getDataBasePath() {
        // Name, token and both mode values are concatenated with no separators, so changing any of
        // them opens a different database file instead of migrating the old one.
        return (DATABASE_NAME + Constants.TOKEN + ExActivity.GOD_MODE.toString() + ExActivity.DEV_MODE.toString());
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            ArrayList<Class> models = getModels();
            // One failing table stops the loop and is rethrown unchecked, leaving later models
            // without tables.
            for (Class model : models) {
                Log.d(TAG, "Create table " + model.getSimpleName());
                TableUtils.createTable(connectionSource, model);
            }
        } catch (SQLException e) {
            Log.e(TAG, "error creating DB " + DATABASE_NAME);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.d(TAG, String.format(" --- onUpgrade database from %d to %d version --- ", oldVersion, newVersion));
        // Steps are cumulative and run in ascending order: from version 2 all five blocks run,
        // from version 5 only the v.6 and v.7 blocks. Each block catches its own failure, so the
        // next still runs, and its finally logs success even after an error.
        if (oldVersion < 3) {
            try {
                // Reaches the table through the static DAO getter, not the connectionSource
                // argument.
                getSerialDAO().executeRaw("ALTER TABLE `serials` ADD COLUMN encrypted BOOLEAN DEFAULT 0;");
            } catch (Exception e) {
                Log.e(TAG, " --- Error upgrade to v.3: " + e.getMessage() + " ---");
            } finally {
                Log.d(TAG, " --- Database upgraded to v.3 --- ");
            }
        }
        if (oldVersion < 4) {
            try {
                getEpisodeDAO().executeRaw("ALTER TABLE `episodes` ADD COLUMN isAudioBook BOOLEAN DEFAULT 0;");
            } catch (Exception e) {
                Log.e(TAG, " --- Error upgrade to v.4: " + e.getMessage() + " ---");
            } finally {
                Log.d(TAG, " --- Database upgraded to v.4 --- ");
            }
        }
        if (oldVersion < 5) {
            try {
                getBannerDAO().executeRaw("ALTER TABLE `banners` ADD COLUMN packageId INTEGER DEFAULT 0;");
                // Sharing one try means a failing ALTER also skips creating the Package table.
                TableUtils.createTable(connectionSource, me.narr8.models.Package.class);
            } catch (Exception e) {
                Log.e(TAG, " --- Error upgrade to v.5: " + e.getMessage() + " ---");
            } finally {
                Log.d(TAG, " --- Database upgraded to v.5 --- ");
            }
        }
        if (oldVersion < 6) {
            try {
                // The inner try keeps a failed drop from stopping the table being recreated below.
                try {
                    // Uses the database argument, which is already open during the upgrade.
                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS 'Package'");

                    // The true flag makes ORMLite ignore drop errors, such as a missing table.
                    TableUtils.dropTable(connectionSource, me.narr8.models.Package.class, true);
                } catch (Exception e) {
                    Log.e(TAG, " --- Error upgrade to v.6: Can't drop old table 'Package'" + e.getMessage() + " ---");
                }
                TableUtils.createTable(connectionSource, me.narr8.models.Package.class);
            } catch (Exception e) {
                Log.e(TAG, " --- Error upgrade to v.6: " + e.getMessage() + " ---");
            } finally {
                Log.d(TAG, " --- Database upgraded to v.6 --- ");
            }
        }
        if (oldVersion < 7) {
            try {
                getSerialDAO().executeRaw("ALTER TABLE `serials` ADD COLUMN genreId INTEGER DEFAULT 0;");
            } catch (Exception e) {
                Log.e(TAG, " --- Error upgrade to v.7: " + e.getMessage() + " ---");
            } finally {
                Log.d(TAG, " --- Database upgraded to v.7 --- ");
            }
        }
    }

    /**
     * Synchronized on the DBHelper class, so two threads racing the first call share one DAO. The
     * cache lives on the current helper, so a new helper after releaseHelper builds new DAOs; the
     * other getters below follow the same pattern.
     */
    public synchronized static EpisodeDAO getEpisodeDAO() throws SQLException {
        if (getHelper().episodeDAO == null) {
            getHelper().episodeDAO = new EpisodeDAO(getHelper().getConnectionSource());
        }
        return getHelper().episodeDAO;
    }

    public synchronized static PackageDAO getPackageDAO() throws SQLException {
        if (getHelper().packageDAO == null) {
            getHelper().packageDAO = new PackageDAO(getHelper().getConnectionSource());
        }
        return getHelper().packageDAO;
    }


    public synchronized static SerialDAO getSerialDAO() throws SQLException {
        if (getHelper().serialDAO == null) {
            getHelper().serialDAO = new SerialDAO(getHelper().getConnectionSource());
        }
        return getHelper().serialDAO;
    }

    public synchronized static CategoryDAO getCategoryDAO() throws SQLException {
        if (getHelper().categoryDAO == null) {
            getHelper().categoryDAO = new CategoryDAO(getHelper().getConnectionSource());
        }
        return getHelper().categoryDAO;
    }

    public synchronized static BannerDAO getBannerDAO() throws SQLException {
        if (getHelper().bannerDAO == null) {
            getHelper().bannerDAO = new BannerDAO(getHelper().getConnectionSource());
        }
        return getHelper().bannerDAO;
    }

    public synchronized static CommentDAO getCommentDAO() throws SQLException {
        if (getHelper().commentDAO == null) {
            getHelper().commentDAO = new CommentDAO(getHelper().getConnectionSource());
        }
        return getHelper().commentDAO;
    }

    public synchronized static UserNotifyDAO getUserNotifyDAO() throws SQLException {
        if (getHelper().userNotifyDAO == null) {
            getHelper().userNotifyDAO = new UserNotifyDAO(getHelper().getConnectionSource());
        }
        return getHelper().userNotifyDAO;
    }

    public synchronized static UserDAO getUserDAO() throws SQLException {
        if (getHelper().userDAO == null) {
            getHelper().userDAO = new UserDAO(getHelper().getConnectionSource());
        }
        return getHelper().userDAO;
    }


    public synchronized static PartnersAppDAO getAppsDAO() throws SQLException {
        if (getHelper().appsDAO == null) {
            getHelper().appsDAO = new PartnersAppDAO(getHelper().getConnectionSource());
        }
        return getHelper().appsDAO;
    }

    /**
     * SQLException is logged and swallowed, so callers get no signal of a failed update; ORMLite
     * updates the row matching the object's id, and updateEpisode and updateUser work the same
     * way.
     */
    public static void updateSerial(Serial serial) {
        try {
            Log.d(TAG, "Update serial " + serial);
            getSerialDAO().update(serial);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public static void updateEpisode(Episode episode) {
        try {
            Log.d(TAG, "Update episode " + episode);
            getEpisodeDAO().update(episode);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public static void updateUser(UserModel user) {
        try {
            Log.d(TAG, "Update user " + user.getId());
            getUserDAO().update(user);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The runnable runs inside one transaction, rolled back when run throws. The transaction
     * manager wraps anything else thrown from run in a SQLException, so every failure is logged here.
     */
    public static void startTransaction(final Runnable transaction) {
        try {
            TransactionManager.callInTransaction(
                    getHelper().connectionSource,
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            transaction.run();
                            return null;
                        }
                    }
            );
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Deletes every row of the class's table but keeps the table; unlike the update helpers,
     * SQLException reaches the caller.
     */
    public static void clearTable(Class<?> dataClass) throws SQLException {
        TableUtils.clearTable(getHelper().connectionSource, dataClass);
    }

}
