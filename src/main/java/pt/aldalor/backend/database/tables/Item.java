/*
 * Base class for the table rows in this package, holding the id, title, dates, link, description,
 * HTML text and tag that the subclasses share. Gson fills the fields from JSON keys, and alternate
 * names let one field accept differently named keys. ORMLite stores the annotated fields as
 * columns of each subclass's table. Identity rests on the id together with the concrete class.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

import pt.aldalor.backend.database.tables.image.Image;

public class Item  {
    /**
     * Primary key taken from the data rather than generated; Gson reads it from either the ID or
     * the TRIALID key.
     */
    @DatabaseField(id = true) @SerializedName(value = "ID", alternate = "TRIALID") private int id;
    @DatabaseField @SerializedName(value = "TITLE", alternate = "NAME") private String title;
    @DatabaseField private String start_date;
    @DatabaseField private String start_hour;
    /**
     * Not a DatabaseField, so images arrive only from JSON and are absent from a row loaded from
     * the database.
     */
    @SerializedName("Images_many") private ArrayList<Image> images;

    @DatabaseField @SerializedName("CREATED_ON") private String createdOn;
    @DatabaseField @SerializedName("LINK") private String link;
    @DatabaseField @SerializedName("DESCRIPTION") private String description;
    @DatabaseField @SerializedName(value = "HTML_EDITOR", alternate = {"HTML_DESCRIPTION", "HTML"}) private String htmlEditor;
    @DatabaseField @SerializedName("TAG") private String tag;

    public final static String TAG = "tag";

    /**
     * These strings match field names that ORMLite uses as default column names; lastUpdate is
     * declared in subclasses, not here.
     */
    public final static String CREATED = "createdOn";
    public final static String LAST_UPDT = "lastUpdate";

    public final static String START_DATE = "start_date";
    public final static String START_HOUR = "start_hour";

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getStartDate() {
        return start_date;
    }
    public String getStartHour() {
        return start_hour;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getFormatedDate() {
        // A null start date throws NullPointerException here, while a null hour is appended as the
        // text null. One fixed substring is removed from the date before the separator and hour
        // are added.
        return getStartDate().replace(" 2019", "") + " - " + getStartHour();
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public String getLink() {
        return link;
    }

    public void setTitle(@Nullable String title) { this.title = title; }

    public void setLink(@Nullable String link) { this.link = link; }

    public void setDescription(@Nullable String description) { this.description = description; }

    public String getDescription() {
        return description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStartDate(@Nullable String start_date) {
        this.start_date = start_date;
    }

    public void setStartHour(@Nullable String start_hour) {
        this.start_hour = start_hour;
    }

    /**
     * Two items are equal only when they have the same id and the same concrete class; null or
     * any other object is not equal.
     */
    @Override
    public boolean equals(Object other) {
        return (other instanceof Item && getId() == ((Item) other).getId() &&
                getClass().equals(other.getClass()));
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, since equal items always share
        // an id.
        return getId();
    }

    public String getTag() {
        return tag;
    }

    public String getHtml() {
        return htmlEditor;
    }
}
