/*
 * Opens the app's SQLite database through OrmLite, creating the item, album and instant upload
 * file tables on first use and stepping older schemas forward one version at a time on upgrade.
 * The getters build the three DAOs lazily and cache them in fields, and close drops them so the
 * next getter call builds fresh ones. The upgrade path uses these same getters to run raw ALTER
 * and CREATE INDEX statements. If any upgrade step fails, all three tables are dropped and
 * recreated empty, so stored data is lost rather than left half migrated.
 */
package com.ixlalor.mobile.android.sharebox.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.InstantUploadFile;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.SyncState;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "sharebox.db";
    // any time you make changes to your database objects, you may have to
    // increase the database version
    private static final int DATABASE_VERSION = 10;

    private Context context;

    /**
     * Cached DAOs, null until the matching getter first runs and reset to null by close.
     */
    private Dao<Item, Integer> itemDAO = null;

    private Dao<Album, Integer> albumDAO = null;

    private Dao<InstantUploadFile, Integer> instantUploadFileDAO = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Deletes every row from the three tables but keeps the tables, logging each deleted row
     * count. All three calls share one try, so if one clear fails the tables after it are left
     * untouched and the error is only logged, not thrown.
     */
    public void clearDatabase() {
        try {

            ShareBoxLogger.d(this, "clear db :" + TableUtils.clearTable(connectionSource, Item.class));
            ShareBoxLogger.d(this, "clear db :" + TableUtils.clearTable(connectionSource, Album.class));
            ShareBoxLogger.d(this,
                    "clear db :" + TableUtils.clearTable(connectionSource, InstantUploadFile.class));
        } catch (SQLException e) {
            ShareBoxLogger.e(this, "error while clearing db ", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#onCreate(android
     * .database.sqlite.SQLiteDatabase,
     * com.j256.ormlite.support.ConnectionSource)
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource source) {
        // Runs when the database has no tables yet and also from the upgrade fallback; a failed
        // create is rethrown unchecked because this override cannot declare SQLException.
        try {
            // create all tables
            TableUtils.createTable(source, Item.class);
            TableUtils.createTable(source, Album.class);
            TableUtils.createTable(source, InstantUploadFile.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#onUpgrade(android
     * .database.sqlite.SQLiteDatabase,
     * com.j256.ormlite.support.ConnectionSource, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource source, int oldVersion, int newVersion) {
        ShareBoxLogger.i(this, "oldVersion=" + oldVersion + " -> newVersion=" + newVersion);
        // The flag is read before the loop changes oldVersion and is true when this run passes
        // through case 4. From 3 to 10, case 4 builds instant_upload_file from the current entity,
        // so cases 9 and 10 must skip their ALTERs or they would add columns that already exist
        // and fail. From 5 to 10 the flag is false and both cases run.
        final boolean instantUploadFileCreated = oldVersion < 4; // case 4 creates it with the current columns
        while (++oldVersion <= newVersion) { // oldVersion starts having current
                                             // version, so we test with next
                                             // version

            try {
                ShareBoxLogger.i(this, "oldVersion=" + oldVersion + " -> newVersion=" + newVersion);

                // Each pass handles one target version, so a case holds only the change into that
                // version and breaks instead of falling through; a version with no case, such as
                // 1, does nothing.
                switch (oldVersion) {
                
                // This is the highest case and matches DATABASE_VERSION; raising that constant
                // needs a new case here or existing databases never get the new schema.
                case 10:

                    if (instantUploadFileCreated) break;
                    getInstantUploadFileDAO().executeRaw(
                            "ALTER TABLE `instant_upload_file` ADD COLUMN localId INTEGER DEFAULT NULL;");
                    break;
                case 9:

                    if (instantUploadFileCreated) break;
                    // The columns come first because the unique index on sha1 needs that column;
                    // existing rows all get NULL sha1, which a SQLite unique index allows more
                    // than once.
                    getInstantUploadFileDAO().executeRaw(
                            "ALTER TABLE `instant_upload_file` ADD COLUMN sha1 VARCHAR(128) DEFAULT NULL;");
                    getInstantUploadFileDAO().executeRaw(
                            "ALTER TABLE `instant_upload_file` ADD COLUMN status VARCHAR(128) DEFAULT NULL;");
                    getInstantUploadFileDAO().executeRaw(
                            "ALTER TABLE `instant_upload_file` ADD COLUMN thumbnail_path VARCHAR(256) DEFAULT NULL;");
                    getInstantUploadFileDAO().executeRaw(
                            "CREATE UNIQUE INDEX instant_upload_file_sha1_idx ON instant_upload_file(sha1);");
                    break;
                case 8:

                    getItemDAO().executeRaw(
                            "ALTER TABLE `item` ADD COLUMN is_shared_folder_child INTEGER DEFAULT NULL;");
                    getItemDAO().executeRaw("ALTER TABLE `item` ADD COLUMN creator_is_me INTEGER DEFAULT NULL;");
                    break;
                case 7:
                    getItemDAO().executeRaw("ALTER TABLE `item` ADD COLUMN is_shared_folder INTEGER DEFAULT NULL;");
                    break;
                case 6:
                    getItemDAO()
                            .executeRaw("ALTER TABLE `item` ADD COLUMN predominant_color VARCHAR(128) DEFAULT NULL;");
                    getItemDAO().executeRaw("ALTER TABLE `item` ADD COLUMN cover VARCHAR(128) DEFAULT NULL;");
                    getItemDAO().executeRaw(
                            "ALTER TABLE `album` ADD COLUMN predominant_color VARCHAR(128) DEFAULT NULL;");
                    break;
                case 5:
                    getItemDAO().executeRaw(
                            "ALTER TABLE `item` ADD COLUMN creator_firstname VARCHAR(128) DEFAULT NULL;");
                    getItemDAO().executeRaw(
                            "ALTER TABLE `item` ADD COLUMN creator_lasttname VARCHAR(128) DEFAULT NULL;");
                    getItemDAO()
                            .executeRaw("ALTER TABLE `item` ADD COLUMN creator_email VARCHAR(128) DEFAULT NULL;");
                    getItemDAO().executeRaw(
                            "ALTER TABLE `item` ADD COLUMN creator_initials VARCHAR(10) DEFAULT NULL;");
                    getItemDAO().executeRaw("ALTER TABLE `item` ADD COLUMN is_writable_share INTEGER DEFAULT NULL;");
                    break;
                case 4:
                    // Creates the table from the entity's current fields, which already include
                    // the columns that cases 9 and 10 add, hence the skip flag.
                    TableUtils.createTable(source, InstantUploadFile.class);
                    break;
                case 3:
                    getAlbumDAO().executeRaw("ALTER TABLE `album` ADD COLUMN read INTEGER DEFAULT NULL;");

                    break;
                case 2:
                    // ADD COLUMN fills existing item rows with the default, so they get the
                    // NO_SYNC enum name as syncState instead of NULL.
                    getItemDAO().executeRaw(
                            "ALTER TABLE `item` ADD COLUMN syncState VARCHAR(40) DEFAULT '"
                                    + SyncState.NO_SYNC.name() + "';");
                    getItemDAO().executeRaw("ALTER TABLE `item` ADD COLUMN sha1 VARCHAR(40) DEFAULT NULL;");
                    getItemDAO().executeRaw(
                            "ALTER TABLE `item` ADD COLUMN mediumLargeThumbnail VARCHAR(40) DEFAULT NULL;");
                    getAlbumDAO().executeRaw("ALTER TABLE `album` ADD COLUMN parentId INTEGER DEFAULT NULL;");

                    // add indexes after the schema changes
                    getItemDAO().executeRaw("CREATE INDEX item_parentId_idx ON item(parentId);");

                    // This must follow the album parentId column added above, otherwise CREATE
                    // INDEX fails on a missing column and the catch wipes the database.
                    getAlbumDAO().executeRaw("CREATE INDEX album_parentId_idx ON album(parentId);");
                    break;

                }

            } catch (SQLException e) {
                // Any failing step abandons migration: the tables are dropped with errors ignored
                // and recreated empty through onCreate. The break below exits the while loop, not
                // a switch, so no later versions are attempted.
                ShareBoxLogger.e(this, "Can't migrate databases, bootstrap database, data will be lost", e);
                // no migration, drop tables and recreate them
                try {

                    TableUtils.dropTable(source, Item.class, true);
                    TableUtils.dropTable(source, Album.class, true);
                    TableUtils.dropTable(source, InstantUploadFile.class, true);

                    onCreate(database, source);
                } catch (SQLException e1) {
                    // If even the rebuild fails, no usable schema exists, so the error is rethrown
                    // unchecked.
                    ShareBoxLogger.e(this, "Can't drop tables to recreate db", e);
                    throw new RuntimeException(e1);
                }
                // end migrate
                break;
            }
        }
    }

    /**
     * Returns the Database Access Object (DAO) for the Item class. It
     * will create it or just give the cached value.
     */
    public Dao<Item, Integer> getItemDAO() {
        // Built once through OrmLite's getDao and reused; a SQLException is rethrown unchecked so
        // callers need no try.
        if (itemDAO == null) {
            try {
                itemDAO = getDao(Item.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }

        }
        return itemDAO;
    }

    /**
     * Returns the Database Access Object (DAO) for the Album class. It
     * will create it or just give the cached value.
     */
    public Dao<Album, Integer> getAlbumDAO() {
        if (albumDAO == null) {
            try {
                albumDAO = getDao(Album.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }

        }
        return albumDAO;
    }

    /**
     * Returns the Database Access Object (DAO) for the InstantUploadFile class. It
     * will create it or just give the cached value.
     */
    public Dao<InstantUploadFile, Integer> getInstantUploadFileDAO() {
        try {
            // Unlike the other two getters, this one turns off OrmLite's object cache right after
            // creating the DAO, so each query maps rows into new objects instead of returning
            // earlier instances.
            if (instantUploadFileDAO == null) {
                instantUploadFileDAO = getDao(InstantUploadFile.class);
                instantUploadFileDAO.setObjectCache(false);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return instantUploadFileDAO;
    }

    /*
     * (non-Javadoc)
     * @see com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#close()
     */
    @Override
    public void close() {
        super.close();
        // clear cached DAO
        itemDAO = null;
        albumDAO = null;
        instantUploadFileDAO = null;
    }

}
