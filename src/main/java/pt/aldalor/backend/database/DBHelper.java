/*
 * Opens the app's SQLite database through a single shared ORMLite helper and runs all of its table
 * setup, lookups and deletions. The helper creates every table on first open, rebuilds only the
 * rounds table on upgrade, and caches one DAO per table the first time its getter runs. Images
 * reach their owners through the link tables ImageInfo, ImageCalendar, ImageParticipant and
 * ImageInterestPoint, whose image_id column is joined to Image.id. Image lookup, link clearing and
 * orphan removal all walk those same four tables. Most query methods catch SQLException, print it
 * and return an empty list, null or nothing, so callers see a failure as an empty result. The
 * constructor is private, so getHelper must run before any other member can be reached.
 */
package pt.aldalor.backend.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import pt.aldalor.backend.database.tables.Beacon;
import pt.aldalor.backend.database.tables.CalendarItem;
import pt.aldalor.backend.database.tables.Image360Item;
import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.InterestPoint;
import pt.aldalor.backend.database.tables.Item;
import pt.aldalor.backend.database.tables.Publicity;
import pt.aldalor.backend.database.tables.RoundItem;
import pt.aldalor.backend.database.tables.SubCategoryItem;
import pt.aldalor.backend.database.tables.UserLike;
import pt.aldalor.backend.database.tables.classification.Classification;
import pt.aldalor.backend.database.tables.classification.ClassificationItem;
import pt.aldalor.backend.database.tables.classification.Country;
import pt.aldalor.backend.database.tables.classification.Participant;
import pt.aldalor.backend.database.tables.classification.Team;
import pt.aldalor.backend.database.tables.classification.TrialItem;
import pt.aldalor.backend.database.tables.classification.categories.Category;
import pt.aldalor.backend.database.tables.classification.categories.CategoryTrial;
import pt.aldalor.backend.database.tables.image.Image;
import pt.aldalor.backend.database.tables.image.ImageCalendar;
import pt.aldalor.backend.database.tables.image.ImageCategory;
import pt.aldalor.backend.database.tables.image.ImageClassification;
import pt.aldalor.backend.database.tables.image.ImageCountry;
import pt.aldalor.backend.database.tables.image.ImageDao;
import pt.aldalor.backend.database.tables.image.ImageInfo;
import pt.aldalor.backend.database.tables.image.ImageInterestPoint;
import pt.aldalor.backend.database.tables.image.ImageParticipant;
import pt.aldalor.backend.database.tables.image.ImageTeam;
import pt.aldalor.backend.database.tables.option.Option;
import pt.aldalor.backend.services.BackOffice;

public class DBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, and onUpgrade here
     * only rebuilds the rounds table.
     */
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "azapp.db";
    /**
     * Limit sentinel. Methods that compare against NO_LIMIT pass any other value, including 0, to
     * the query. Methods that test limit > 0 treat both -1 and 0 as unbounded.
     */
    public static final long NO_LIMIT = -1;
    /**
     * Column name for the boolean flag that getHighlights filters on in both the info and calendar
     * tables.
     */
    private static String HIGHLIGHTED = "HIGHLIGHTED";
    /**
     * Raw sort key that puts positive orderValue rows first, NULL second, and zero or negative
     * last. It is placed ahead of the plain orderValue sort. For example, values 3, NULL, 1 and 0
     * get ranks 1, 2, 1 and 3, so they come out as 1, 3, NULL, 0 instead of SQLite's usual NULL
     * first.
     */
    private static String caseOrderBy = "CASE WHEN orderValue > 0 THEN 1 WHEN orderValue IS NULL THEN 2 ELSE 3 end";
    private SharedPreferences preferences;
    /**
     * The one helper shared by all callers, set on the first getHelper call and never cleared in
     * this class.
     */
    private static DBHelper instance;
    /**
     * Each DAO field stays null until its getter first runs; after that the same DAO object is
     * returned on every call.
     */
    private Dao<SubCategoryItem, Integer> subcategoryDao;
    private Dao<CalendarItem, Integer> calendarDao;
    private Dao<InfoItem, Integer> infoDao;
    private Dao<Option, Integer> extraOptionDao;
    /**
     * Typed as ImageDao, so the cast in getImageDao only works while the Image mapping yields a
     * DAO of that class. Otherwise the cast throws ClassCastException.
     */
    private ImageDao<Image, Integer> imageDao;
    private Dao<ImageCalendar, String> imageCalendarDao;
    private Dao<ImageInfo, String> imageInfoDao;
    private Dao<Beacon, Integer> beaconDao;
    private Dao<Image360Item, Integer> image360Dao;
    private Dao<UserLike, String> userLikesDao;
    private Dao<InterestPoint, Integer> interestPointDao;
    private Dao<ImageInterestPoint, String> imageInterestPointDao;
    private Dao<Publicity, Integer> publicityDao;
    private Dao<Participant, Integer> participantDao;
    private Dao<RoundItem, Integer> roundDao;
    private Dao<Category, Integer> categoryDao;
    private Dao<ImageCategory, String> imageCategoryDao;

    private Dao<Classification, Integer> classificationDao;
    private Dao<CategoryTrial, Integer> categoryTrialDao;
    private Dao<TrialItem, Integer> trialDao;

    private Dao<ImageParticipant, String> imageParticipantDao;
    private Dao<ImageClassification, String> imageClassificationDao;
    private Dao<Team, Integer> teamDao;
    private Dao<Country, Integer> countryDao;
    private Dao<ImageTeam, String> imageTeamDao;
    private Dao<ImageCountry, String> imageCountryDao;

    /**
     * Passes a null cursor factory and DB_VERSION to the base helper, which decides between
     * onCreate and onUpgrade when the file is first opened.
     */
    private DBHelper(Context context, SharedPreferences preferences) {
        super(context, DB_NAME, null, DB_VERSION);
        this.preferences = preferences;
    }

    /**
     * Synchronized lazy singleton. Only the first call's context and preferences are used; later
     * arguments are ignored and the existing instance is returned.
     */
    public synchronized static DBHelper getHelper(Context context, SharedPreferences preferences) {
        if (instance == null) {
            instance = new DBHelper(context, preferences);
        }
        return instance;
    }

    /**
     * Runs only when the database file does not exist yet. createTableIfNotExists makes each call
     * a no-op when its table is already present, so repeating a class does nothing.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

        try {
            Log.i(DBHelper.class.getName(), "onCreate");
            TableUtils.createTableIfNotExists(connectionSource, CalendarItem.class);
            TableUtils.createTableIfNotExists(connectionSource, InfoItem.class);
            TableUtils.createTableIfNotExists(connectionSource, SubCategoryItem.class);
            TableUtils.createTableIfNotExists(connectionSource, Option.class);
            TableUtils.createTableIfNotExists(connectionSource, Image.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageCalendar.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, Beacon.class);
            TableUtils.createTableIfNotExists(connectionSource, Image360Item.class);
            TableUtils.createTableIfNotExists(connectionSource, UserLike.class);
            TableUtils.createTableIfNotExists(connectionSource, InterestPoint.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageInterestPoint.class);
            TableUtils.createTableIfNotExists(connectionSource, Publicity.class);

            TableUtils.createTableIfNotExists(connectionSource, RoundItem.class);

            TableUtils.createTableIfNotExists(connectionSource, Category.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageCategory.class);
            TableUtils.createTableIfNotExists(connectionSource, CategoryTrial.class);
            TableUtils.createTableIfNotExists(connectionSource, Classification.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageClassification.class);
            TableUtils.createTableIfNotExists(connectionSource, TrialItem.class);
            TableUtils.createTableIfNotExists(connectionSource, Country.class);

            TableUtils.createTableIfNotExists(connectionSource, ImageCountry.class);
            TableUtils.createTableIfNotExists(connectionSource, Team.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageTeam.class);
            TableUtils.createTableIfNotExists(connectionSource, Participant.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageParticipant.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageTeam.class);

        } catch (SQLException e) {
            // Rethrowing as RuntimeException makes opening the database fail outright instead of
            // going on with a partial schema.
            Log.e(DBHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Whatever the old and new versions are, only the rounds table is dropped and recreated empty.
     * Every other table keeps its schema and rows, so a schema change to those classes needs its
     * own upgrade steps here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        try {
            Log.i(DBHelper.class.getName(), "onUpgrade + olderVersion: " + oldVersion + " newVersion: " + newVersion);
            // The true flag tells dropTable to ignore errors, so a missing rounds table does not
            // stop the recreate that follows.
            TableUtils.dropTable(connectionSource, RoundItem.class, true);
            TableUtils.createTableIfNotExists(connectionSource, RoundItem.class);
        } catch (Exception e) {
            Log.e(DBHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Empties the rounds table by dropping and recreating it. Unlike most methods here, a failure
     * is rethrown as RuntimeException rather than swallowed.
     */
    public void clearRounds() {
        try {
            TableUtils.dropTable(connectionSource, RoundItem.class, true);
            TableUtils.createTableIfNotExists(connectionSource, RoundItem.class);
        } catch (Exception e) {
            Log.e(DBHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * All DAO getters follow this pattern: fetch the DAO through getDao once and reuse the cached
     * field. They are not synchronized, so two threads racing on a first call may each call
     * getDao.
     */
    public Dao<CalendarItem, Integer> getCalendarDao() throws SQLException {
        if(calendarDao == null) {
            calendarDao = getDao(CalendarItem.class);
        }
        return calendarDao;
    }

    public Dao<Participant, Integer> getParticipantDao() throws SQLException {
        if(participantDao == null) {
            participantDao = getDao(Participant.class);
        }
        return participantDao;
    }

    public Dao<InterestPoint, Integer> getInterestPointsDao() throws SQLException {
        if(interestPointDao == null) {
            interestPointDao = getDao(InterestPoint.class);
        }
        return interestPointDao;
    }

    public Dao<Publicity, Integer> getPublicityDao() throws SQLException {
        if(publicityDao == null) {
            publicityDao = getDao(Publicity.class);
        }
        return publicityDao;
    }

    public Dao<InfoItem, Integer> getInfoDao() throws SQLException {
        if(infoDao == null) {
            infoDao = getDao(InfoItem.class);
        }
        return infoDao;
    }

    public Dao<RoundItem, Integer> getRoundDao() throws SQLException {
        if(roundDao == null) {
            roundDao = getDao(RoundItem.class);
        }
        return roundDao;
    }


    public Dao<SubCategoryItem, Integer> getSubcategoryDao() throws SQLException {
        if(subcategoryDao == null) {
            subcategoryDao = getDao(SubCategoryItem.class);
        }
        return subcategoryDao;
    }

    /**
     * Matches the theme column against the accent-stripped argument, so stored themes only match
     * if they are stored in the same stripped form. Rows come back ascending by orderValue. An
     * SQLException from the query returns an empty list even though the method declares it.
     */
    public List<SubCategoryItem> getSubcategoryDaoThemeFiltered(String theme) throws SQLException {
        try {
            Dao<SubCategoryItem, Integer> dao = getSubcategoryDao();
            QueryBuilder<SubCategoryItem, Integer> qb = dao.queryBuilder();
            qb.orderBy("orderValue", true);
            qb.where().eq("theme", BackOffice.Companion.stripAccents(theme));
            return dao.query(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Compares the id column with the accent-stripped title argument and sorts ascending by
     * orderValue. A query error gives an empty list.
     */
    public List<SubCategoryItem> getSubcategoryDaoThemeFilteredTitle(String title) throws SQLException {
        try {
            Dao<SubCategoryItem, Integer> dao = getSubcategoryDao();
            QueryBuilder<SubCategoryItem, Integer> qb = dao.queryBuilder();
            qb.orderBy("orderValue", true);
            qb.where().eq("id", BackOffice.Companion.stripAccents(title));
            return dao.query(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public Dao<Option, Integer> getExtraOptionDao() throws SQLException {
        if(extraOptionDao == null) {
            extraOptionDao = getDao(Option.class);
        }
        return extraOptionDao;
    }

    public Dao<Image, Integer> getImageDao() throws SQLException {
        if(imageDao == null) {
            // The unchecked cast relies on the Image entity being mapped to ImageDao; getDao
            // itself only promises a Dao.
            imageDao = ((ImageDao<Image, Integer>) getDao(Image.class));
        }
        return imageDao;
    }

    public Dao<ImageInfo, String> getImageInfoDao() throws SQLException {
        if(imageInfoDao == null) {
            imageInfoDao = getDao(ImageInfo.class);
        }
        return imageInfoDao;
    }

    public Dao<ImageCalendar, String> getImageCalendarDao() throws SQLException {
        if(imageCalendarDao == null) {
            imageCalendarDao = getDao(ImageCalendar.class);
        }
        return imageCalendarDao;
    }

    public Dao<ImageInterestPoint, String> getImageInterestPointsDao() throws SQLException {
        if(imageInterestPointDao == null) {
            imageInterestPointDao = getDao(ImageInterestPoint.class);
        }
        return imageInterestPointDao;
    }

    public Dao<Beacon, Integer> getBeaconDao() throws SQLException {
        if(beaconDao == null) {
            beaconDao = getDao(Beacon.class);
        }
        return beaconDao;
    }

    public Dao<Image360Item, Integer> getImage360Dao() throws SQLException {
        if(image360Dao == null) {
            image360Dao = getDao(Image360Item.class);
        }
        return image360Dao;
    }

    public Dao<UserLike, String> getUserLikesDao() throws SQLException {
        if(userLikesDao == null) {
            userLikesDao = getDao(UserLike.class);
        }
        return userLikesDao;
    }

    /**
     * SQLite turns foreign-key enforcement off for each new connection, so it is switched on at
     * every open. A read-only open is skipped, since it cannot write through a cascade anyway.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if(!db.isReadOnly()) {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * Chooses the link table by the owner's runtime type and filters it on the owner's id column.
     * It asks for ascending order on the link's order column, then joins Image.id to the link's
     * image_id. Any other type, including null (instanceof is false for null), leaves the builder
     * null and returns an empty list.
     */
    public List<Image> lookupImagesFor(Object obj) throws SQLException {

        QueryBuilder<Image, Integer> imageQueryBuilder = getImageDao().queryBuilder();
        // Raw type, because each branch assigns a builder for a different link entity.
        QueryBuilder linkPairsBuilder = null;

        if (obj instanceof CalendarItem) {
            linkPairsBuilder = getImageCalendarDao().queryBuilder();
            linkPairsBuilder.where().eq("calendarItem_id", ((CalendarItem)obj).getId());
            linkPairsBuilder.orderBy("order", true);
        }
        else  if (obj instanceof InfoItem) {
            linkPairsBuilder = getImageInfoDao().queryBuilder();
            linkPairsBuilder.where().eq("infoItem_id", ((InfoItem)obj).getId());
            linkPairsBuilder.orderBy("order", true);
        }
        else if (obj instanceof Participant) {
            linkPairsBuilder = getImageParticipantDao().queryBuilder();
            linkPairsBuilder.where().eq("participant_id", ((Participant)obj).getId());
            linkPairsBuilder.orderBy("order", true);
        }
        else if (obj instanceof InterestPoint) {
            linkPairsBuilder = getImageInterestPointsDao().queryBuilder();
            linkPairsBuilder.where().eq("interestPoint_id", ((InterestPoint) obj).getId());
            linkPairsBuilder.orderBy("order", true);
        }

        if (linkPairsBuilder != null) {
            // join("id", "image_id", …) keeps only images whose id appears in the filtered link
            // rows for this owner.
            return imageQueryBuilder.join("id", "image_id", linkPairsBuilder).query();
        }
        return new ArrayList<>();
    }

    /**
     * Same type dispatch as lookupImagesFor, but the image query is limited to one row. It returns
     * null for a null owner, an unsupported type, or an owner with no linked images.
     */
    public Image lookupFirstImageFor(Object obj) throws SQLException {

        QueryBuilder<Image, Integer> imageQueryBuilder = getImageDao().queryBuilder();
        // The limit is set on the outer image query, so the joined result holds at most one Image.
        imageQueryBuilder.limit(1L);
        QueryBuilder linkPairsBuilder = null;

        if (obj != null) {

            if (obj instanceof CalendarItem) {
                linkPairsBuilder = getImageCalendarDao().queryBuilder();
                linkPairsBuilder.where().eq("calendarItem_id", ((CalendarItem) obj).getId());
                linkPairsBuilder.orderBy("order", true);
            } else if (obj instanceof InfoItem) {
                linkPairsBuilder = getImageInfoDao().queryBuilder();
                linkPairsBuilder.where().eq("infoItem_id", ((InfoItem) obj).getId());
                linkPairsBuilder.orderBy("order", true);
            }
            else if (obj instanceof Participant) {
                linkPairsBuilder = getImageParticipantDao().queryBuilder();
                linkPairsBuilder.where().eq("participant_id", ((Participant)obj).getId());
                linkPairsBuilder.orderBy("order", true);
            }
            else if (obj instanceof InterestPoint) {
                linkPairsBuilder = getImageInterestPointsDao().queryBuilder();
                linkPairsBuilder.where().eq("interestPoint_id", ((InterestPoint)obj).getId());
                linkPairsBuilder.orderBy("order", true);
            }

        }

        if (linkPairsBuilder != null) {
            List<Image> items = imageQueryBuilder.join("id", "image_id", linkPairsBuilder)
                    .query();
            // Guards against an empty result, because a limit of one can still return zero rows.
            return !items.isEmpty()? items.get(0) : null;
        }
        return null;
    }

    /**
     * Deletes every Option row tied to this info item's id. Only SQLException is caught, so a null
     * infoItem throws NullPointerException to the caller.
     */
    public void clearItemExtraOptions(InfoItem infoItem) {
        try {
            Dao<Option, Integer> dao = getExtraOptionDao();
            DeleteBuilder<Option, Integer> qb = dao.deleteBuilder();
            qb.where().eq("infoItem_id", infoItem.getId());
            qb.delete();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Removes this owner's link rows whose image_id is not among items, keeping links for the
     * images still listed. The Image rows themselves stay until clearUnusedImages runs. Types
     * other than the four handled ones do nothing.
     */
    public void clearItemImages(Object obj, ArrayList<Image> items) {
        try {
            if (obj instanceof InfoItem && getImageInfoDao() != null) {
                DeleteBuilder db = getImageInfoDao().deleteBuilder();
                Where where = db.where();
                where.eq("infoItem_id", ((Item) obj).getId()).and().notIn("image_id",items);
                int result = db.delete();
                Log.d("Info","Deleted ids: " + result);
            }
            else if (obj instanceof CalendarItem && getImageCalendarDao() != null) {
                DeleteBuilder<ImageCalendar, String> db = getImageCalendarDao().deleteBuilder();
                Where where = db.where();
                where.eq("calendarItem_id", ((Item) obj).getId()).and().notIn("image_id", items);
                db.delete();
            }
            else if (obj instanceof Participant && getImageParticipantDao() != null) {
                DeleteBuilder<ImageParticipant, String> db = getImageParticipantDao().deleteBuilder();
                Where where = db.where();
                where.eq("participant_id", ((ClassificationItem) obj).getId()).and().notIn("image_id", items);
                db.delete();
            }
            else if (obj instanceof InterestPoint && getImageInterestPointsDao() != null) {
                DeleteBuilder<ImageInterestPoint, String> db = getImageInterestPointsDao().deleteBuilder();
                Where where = db.where();
                where.eq("interestPoint_id", ((InterestPoint) obj).getId()).and().notIn("image_id", items);
                db.delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Collects the image id of every row in the four link tables, then deletes each Image whose id
     * is not in that list. Images referenced only from ImageTeam, ImageCountry, ImageCategory or
     * ImageClassification are not collected, so they count as unused here. Any Exception,
     * including a link row whose image is null, is caught before the delete runs, leaving all
     * images in place.
     */
    public void clearUnusedImages() {
        List<Integer> list = new ArrayList<Integer>();

        try {

            List<ImageInfo> imageInfos = getImageInfoDao().queryForAll();
            for (ImageInfo rel : imageInfos) {
                // Repeated ids are harmless, since the list is only used for a NOT IN test.
                list.add(rel.getImage().getId());
            }

            List<ImageCalendar> imageCalendars = getImageCalendarDao().queryForAll();
            for (ImageCalendar rel : imageCalendars) {
                list.add(rel.getImage().getId());
            }

            List<ImageInterestPoint> imagePOIs = getImageInterestPointsDao().queryForAll();
            for (ImageInterestPoint rel : imagePOIs) {
                list.add(rel.getImage().getId());
            }

            List<ImageParticipant> imageParticipants = getImageParticipantDao().queryForAll();
            for (ImageParticipant rel : imageParticipants) {
                list.add(rel.getImage().getId());
            }

            DeleteBuilder<Image, Integer> deleteBuilder = getImageDao().deleteBuilder();
            deleteBuilder.where().notIn("id", list);
            deleteBuilder.prepare();
            int deleted = deleteBuilder.delete();
            Log.i("Deleted ", deleted + " unused imaged");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns all 360° image rows ascending by order_value. On an SQLException it returns null,
     * unlike the other list queries, which return empty lists.
     */
    public List<Image360Item> getImages360() {
        try {
            QueryBuilder<Image360Item, Integer> queryBuilder = getImage360Dao().queryBuilder();
            queryBuilder.orderBy("order_value", true);
            PreparedQuery<Image360Item> preparedQuery = queryBuilder.prepare();
            return getImage360Dao().query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Here category is a column name and subcategory the value to match; either one being null
     * drops the filter entirely. Only when the column is literally "category" is the value
     * accent-stripped. orderby must not be null, because equals is called on it outside the
     * SQLException catch.
     */
    public List<InfoItem> getInfoItemsFiltered(String category, String subcategory, long limit, String orderby, boolean ascending) {
        try {
            Dao<InfoItem, Integer> dao = getInfoDao();
            QueryBuilder<InfoItem, Integer> qb = dao.queryBuilder();

            if ( category != null && subcategory != null ) {
                if ( category.equals("category") ) {
                    qb.where().eq(category, BackOffice.Companion.stripAccents(subcategory));
                }
                else {
                    qb.where().eq(category, subcategory);
                }
            }

            // When sorting by orderValue, the CASE rank is applied first, so non-positive values
            // sink below NULLs as described for caseOrderBy.
            if (orderby.equals("orderValue")) {
                qb.orderByRaw(caseOrderBy);
            }
            qb.orderBy(orderby, ascending);
            // A limit of 0 is passed through and returns no rows; only NO_LIMIT leaves the query
            // unbounded.
            if (limit != NO_LIMIT) {
                qb.limit(limit);
            }
            return getInfoDao().query(qb.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<InfoItem>();
        }
    }

    /**
     * Requires a non-null subcategoryId as well as the column match. No accent stripping or limit
     * is applied, and no null guard exists, so a null category column name reaches ORMLite as is.
     */
    public List<InfoItem> getInfoItemsFilteredWithSubcat(String category, String subcategory, String orderby, boolean ascending) {
        try {
            Dao<InfoItem, Integer> dao = getInfoDao();
            QueryBuilder<InfoItem, Integer> qb = dao.queryBuilder();
            Where whereClause = qb.where();
            whereClause.eq(category, subcategory).and().isNotNull("subcategoryId");

            if (orderby.equals("orderValue")) {
                qb.orderByRaw(caseOrderBy);
            }
            qb.orderBy(orderby, ascending);
            return getInfoDao().query(qb.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<InfoItem>();
        }
    }

    /**
     * Merges highlighted info items and highlighted calendar items, then re-sorts the whole list
     * newest first. Each table is limited separately, so a limit of 3 can return up to 6 items.
     * The SQL ordering only decides which rows each limit keeps. An SQLException leaves whatever
     * was added before it in the result.
     */
    @NotNull
    public List<Item> getHighlights(long limit) {
        List<Item> result = new ArrayList<>();
        try {
            QueryBuilder<InfoItem, Integer> infoQb = getInfoDao().queryBuilder();
            infoQb.where().eq(HIGHLIGHTED, true);
            infoQb.orderBy("start_date", false);
            infoQb.orderBy("start_hour", false);
            // The info query uses the NO_LIMIT test, while the calendar query below uses limit >
            // 0. So a limit of 0 returns no info items but all highlighted calendar items.
            if (limit != NO_LIMIT) {
                infoQb.limit(limit);
            }
            result.addAll(getInfoDao().query(infoQb.prepare()));

            QueryBuilder<CalendarItem, Integer> calendarQb = getCalendarDao().queryBuilder();
            calendarQb.where().eq(HIGHLIGHTED, true);
            calendarQb.orderBy("beginTimeInMillis", false);
            if (limit > 0) {
                calendarQb.limit(limit);
            }
            result.addAll(getCalendarDao().query(calendarQb.prepare()));

            // Info items sort by createdOn and calendar items by getStartDateFromJson, both parsed
            // with the same pattern. Mixed pairs are compared across the two fields. Only InfoItem
            // and CalendarItem rows are added to the list, so one of the four branches always sets
            // both dates.
            Collections.sort(result, new Comparator<Item>() {
                @Override
                public int compare(Item o1, Item o2) {

                    // A new formatter is built on every comparison. parse reads the leading
                    // yyyy-MM-dd'T'HH:mm:ss part and ignores any trailing text, such as fractional
                    // seconds.
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

                    Date date1 = null;
                    Date date2 = null;

                    if (o1 instanceof InfoItem && o2 instanceof  InfoItem) {
                         date1 = highlightDate(format, ((InfoItem)o1).getCreatedOn());
                         date2 = highlightDate(format, ((InfoItem)o2).getCreatedOn());
                    }
                    else if (o1 instanceof CalendarItem && o2 instanceof  CalendarItem) {
                        date1 = highlightDate(format, ((CalendarItem)o1).getStartDateFromJson());
                        date2 = highlightDate(format, ((CalendarItem)o2).getStartDateFromJson());
                    }
                    else if (o1 instanceof InfoItem && o2 instanceof  CalendarItem) {
                        date1 = highlightDate(format, ((InfoItem)o1).getCreatedOn());
                        date2 = highlightDate(format, ((CalendarItem)o2).getStartDateFromJson());
                    }
                    else if (o1 instanceof CalendarItem && o2 instanceof  InfoItem) {
                        date1 = highlightDate(format, ((CalendarItem)o1).getStartDateFromJson());
                        date2 = highlightDate(format, ((InfoItem)o2).getCreatedOn());
                    }

                    // Comparing date2 to date1 reverses the natural order, so newer dates come
                    // first and items with missing or unparsable dates end up last.
                    return date2.compareTo(date1);
                }

            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  result;
    }

    /** The date a highlight sorts by; a missing or unparsable one sorts as the oldest. */
    private static Date highlightDate(SimpleDateFormat format, String text) {
        try {
            return text == null ? new Date(0) : format.parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date(0);
        }
    }

    /**
     * Empties the five tables whose rows hold translated content, so they can be reloaded in
     * another language. Link tables and Image rows are not touched here. An error stops at the
     * failing table and leaves the later ones unchanged.
     */
    public void deleteLanguageDependentContent() {
        try {
            TableUtils.clearTable(getConnectionSource(), InfoItem.class);
            TableUtils.clearTable(getConnectionSource(), CalendarItem.class);
            TableUtils.clearTable(getConnectionSource(), Option.class);
            TableUtils.clearTable(getConnectionSource(), InterestPoint.class);
            TableUtils.clearTable(getConnectionSource(), Participant.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tags any CalendarItem as "Calendar" and every other Item as "Info". It returns true when at
     * least one like row matches item id, user and tag, and returns false on an SQLException.
     */
    public boolean userLikesItem(Item item, int userId) {
        boolean result = false;
        String itemType = item instanceof CalendarItem ? "Calendar" : "Info";
        try {
            Dao<UserLike, String> dao = getUserLikesDao();
            QueryBuilder<UserLike, String> qb = dao.queryBuilder();
            qb.where().eq("itemId", item.getId()).and().eq("userId", userId).and().eq("itemType", itemType);
            if (dao.query(qb.prepare()).size() > 0) {
                result = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes back changes only for InfoItem and CalendarItem; any other Item subclass is silently
     * ignored.
     */
    public void updateItem(Item item) {
        try {
            if (item instanceof InfoItem) {
                getInfoDao().update((InfoItem) item);
            } else if (item instanceof CalendarItem) {
                getCalendarDao().update((CalendarItem) item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * createOrUpdate updates the existing row when one with the new UserLike's id is already
     * stored, and inserts otherwise.
     */
    public void likeItem(Item item, int userId) {
        try {
            Dao<UserLike, String> dao = getUserLikesDao();
            dao.createOrUpdate(new UserLike(item, userId));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same "Calendar"/"Info" tag rule as userLikesItem and removes every matching like
     * row for this user and item.
     */
    public void dislikeItem(Item item, int userId) {
        String itemType = item instanceof CalendarItem ? "Calendar" : "Info";
        try {
            DeleteBuilder<UserLike, String> db = getUserLikesDao().deleteBuilder();
            db.where().eq("itemId", item.getId()).and().eq("userId", userId).and().eq("itemType", itemType);
            getUserLikesDao().delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Distance is the primary sort, so the CASE rank and orderValue only break ties between points
     * at equal distance. A limit of 0 or less returns all rows, and any Exception gives whatever
     * was collected, normally an empty list.
     */
    public List<InterestPoint> getPOIs(long limit) {
        List<InterestPoint> result = new ArrayList<>();
        try {
            QueryBuilder<InterestPoint, Integer> qb = getInterestPointsDao().queryBuilder();
            qb.orderBy("distance", true);
            qb.orderByRaw(caseOrderBy);
            qb.orderBy("orderValue", true);
            if (limit > 0) {
                qb.limit(limit);
            }
            result.addAll(getInterestPointsDao().query(qb.prepare()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * With main set, only events starting at or after a fixed epoch-millisecond cutoff are
     * returned. Rows are ordered by LOCATION, then by start time. limit must not be null, since it
     * is unboxed for the > 0 test outside the catch.
     */
    public List<CalendarItem> getCurrentCalendarEvents(Long limit, boolean main) {
        try {
            QueryBuilder<CalendarItem, Integer> qb = getCalendarDao().queryBuilder();
            if ( main ) {
                qb.where().ge("beginTimeInMillis", 1556319600000L);
            }
            qb.orderBy("LOCATION",true);
            qb.orderBy("beginTimeInMillis",true);
            if (limit > 0) {
                qb.limit(limit);
            }
            return getCalendarDao().query(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Returns active rows of the given type whose date window contains today. A null startDate or
     * endDate leaves that side of the window open.
     */
    public List<Publicity> queryForActivePublicityWithType(Integer typePublicity, Long limit) {
        // Today is formatted as yyyy-MM-dd, the same text SQLite's date() returns. Comparing the
        // two strings therefore orders by calendar day, and both window ends are inclusive, so a
        // row whose start and end fall on today is returned.
        @SuppressLint("SimpleDateFormat")
        String formatedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        try {
            QueryBuilder<Publicity, Integer> builder = getPublicityDao().queryBuilder();
            // Rows come back ascending by their order column. The raw clause embeds today's date
            // as a quoted literal, and it is combined with the type and active tests using AND.
            builder.orderBy("order", true)
                    .where()
                    .eq("type", typePublicity)
                    .and()
                    .eq("active", true)
                    .and()
                    .raw("( startDate is null OR  '" + formatedDate + "' >= date(startDate)) and ( endDate is null OR  '" + formatedDate + "' <= date(endDate))" );
            if (limit > 0L) {
                builder.limit(limit);
            }
            return getPublicityDao().query(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * The distance bound is inclusive: a distance of 500 keeps a point stored at exactly 500.
     * Results are nearest first, and a limit of 0 or less returns every match.
     */
    public List<InterestPoint> getNearestPOIs(long distance, long limit) {
        try {
            QueryBuilder<InterestPoint, Integer> qb = getInterestPointsDao().queryBuilder();
            qb.where().le("distance", distance);
            qb.orderBy("distance", true);
            if (limit > 0) {
                qb.limit(limit);
            }
            return getInterestPointsDao().query(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Returns only participants whose frontal value is set, ascending by frontal. A limit of 0 is
     * passed through, while NO_LIMIT leaves the query unbounded.
     */
    @NotNull
    public List<Participant> getParticipants(long limit) {
        try {
            Dao<Participant, Integer> dao = getParticipantDao();
            QueryBuilder<Participant, Integer> qb = dao.queryBuilder();
            qb.orderBy("frontal", true);

            Where whereClause = qb.where();
            whereClause.isNotNull("frontal");
            if (limit != NO_LIMIT) {
                qb.limit(limit);
            }
            return getParticipantDao().query(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Same as getParticipants but also excludes dorsal 1. Under SQL rules, ne also drops rows
     * whose dorsal is NULL.
     */
    @NotNull
    public List<Participant> getParticipantsMain(long limit) {
        try {
            Dao<Participant, Integer> dao = getParticipantDao();
            QueryBuilder<Participant, Integer> qb = dao.queryBuilder();
            qb.orderBy("frontal", true);

            Where whereClause = qb.where();
            whereClause.isNotNull("frontal").and().ne("dorsal",1);
            if (limit != NO_LIMIT) {
                qb.limit(limit);
            }
            return getParticipantDao().query(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Returns a list holding the rows whose id matches, which is empty when none do or when the
     * query fails.
     */
    @NotNull
    public List<Participant> getParticipant(int participantId) {
        try {
            Dao<Participant, Integer> dao = getParticipantDao();
            QueryBuilder<Participant, Integer> qb = dao.queryBuilder();
            Where whereClause = qb.where();
            whereClause.eq("id", participantId);
            return getParticipantDao().query(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Looks up trials by id the same way getParticipant does, giving an empty list on no match or
     * on error.
     */
    @NotNull
    public List<TrialItem> getTrial(int id) {
        try {
            Dao<TrialItem, Integer> dao = getTrialDao();
            QueryBuilder<TrialItem, Integer> qb = dao.queryBuilder();
            Where whereClause = qb.where();
            whereClause.eq("id", id);
            return getTrialDao().query(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public Dao<Classification, Integer> getClassificationDao() throws SQLException {
        if (classificationDao == null) {
            classificationDao = getDao(Classification.class);
        }
        return classificationDao;
    }

    public Dao<CategoryTrial, Integer> getCategoryTrialDao() throws SQLException {
        if (categoryTrialDao == null) {
            categoryTrialDao = getDao(CategoryTrial.class);
        }
        return categoryTrialDao;
    }

    public Dao<TrialItem, Integer> getTrialDao() throws SQLException {
        if (trialDao == null) {
            trialDao = getDao(TrialItem.class);
        }
        return trialDao;
    }

    public Dao<ImageCategory, String> getImageCategoryDao() throws SQLException {

        if(imageCategoryDao == null) {
            imageCategoryDao = getDao(ImageCategory.class);
        }
        return imageCategoryDao;
    }

    public Dao<Category, Integer> getCategoryDao() throws SQLException {
        if (categoryDao == null) {
            categoryDao = getDao(Category.class);
        }
        return categoryDao;
    }
    /**
     * Removes this category's CategoryTrial link rows whose trialItem_id is not among items,
     * keeping links to the trials still listed. The TrialItem rows themselves are not deleted.
     */
    public void clearTrialsCategories(Category category, ArrayList<TrialItem> items) {
        try {
            if (getCategoryTrialDao() != null) {
                DeleteBuilder db = getCategoryTrialDao().deleteBuilder();
                Where where = db.where();
                where.eq("category_id", category.getId()).and().notIn("trialItem_id",items);
                db.delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return;
    }

    public Dao<ImageParticipant, String> getImageParticipantDao() throws SQLException {
        if (imageParticipantDao == null) {
            imageParticipantDao = getDao(ImageParticipant.class);
        }
        return imageParticipantDao;
    }

    public Dao<ImageClassification, String> getImageClassificationDao() throws SQLException {
        if (imageClassificationDao == null) {
            imageClassificationDao = getDao(ImageClassification.class);
        }
        return imageClassificationDao;
    }

    public Dao<Team, Integer> getTeamDao() throws SQLException {
        if (teamDao == null) {
            teamDao = getDao(Team.class);
        }
        return teamDao;
    }

    public Dao<Country, Integer> getCountryDao() throws SQLException {
        if (countryDao == null) {
            countryDao = getDao(Country.class);
        }
        return countryDao;
    }

    public Dao<ImageTeam, String> getImageTeamDao() throws SQLException {
        if (imageTeamDao == null) {
            imageTeamDao = getDao(ImageTeam.class);
        }
        return imageTeamDao;
    }

    public Dao<ImageCountry, String> getImageCountryDao() throws SQLException {
        if (imageCountryDao == null) {
            imageCountryDao = getDao(ImageCountry.class);
        }
        return imageCountryDao;
    }

    /**
     * The theme is accent-stripped before matching but the title is compared exactly, so both must
     * match for a row to be returned.
     */
    public List<SubCategoryItem> getSubcategoryDaoThemeAndTitleFiltered(String theme, String title) throws SQLException {
        try {
            Dao<SubCategoryItem, Integer> dao = getSubcategoryDao();
            QueryBuilder<SubCategoryItem, Integer> qb = dao.queryBuilder();
            Where whereClause = qb.where();
            whereClause.eq("theme", BackOffice.Companion.stripAccents(theme)).and().eq("title", title);
            return dao.query(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * An agendaID of 0 skips the filter and returns every round. Any other value, for example 7,
     * returns only the rounds whose agenda_id is 7.
     */
    public List<RoundItem> getRoundByAgendaId(int agendaID) {
        try {
            QueryBuilder<RoundItem, Integer> queryBuilder = getRoundDao().queryBuilder();
            if (agendaID != 0) {
                Where where = queryBuilder.where();
                where.eq("agenda_id", agendaID);
            }
            return getRoundDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();

        }
        return new ArrayList<>();
    }

    /**
     * Returns rounds whose tag equals type, shallowest round_depth first. A null type is passed to
     * eq as is.
     */
    public List<RoundItem> getRounds(String type) {
        try {

            QueryBuilder<RoundItem, Integer> queryBuilder = getRoundDao().queryBuilder();
            queryBuilder.where().eq("tag", type);
            queryBuilder.orderBy("round_depth", true);
            return getRoundDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();

        }
        return new ArrayList<>();
    }
}
