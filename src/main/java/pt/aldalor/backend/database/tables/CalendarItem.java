/*
 * Models one calendar entry that Gson reads from JSON, ORMLite stores as a row of the Calendar
 * table, and Android passes between components as a Parcelable. It adds location, time, update,
 * video, likes and highlight fields to the id, title and other shared fields it inherits from
 * Item. Parcelling carries only a subset of the fields, so an unparcelled instance is not a full
 * copy of a stored row.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Calendar")
public class CalendarItem extends Item implements Parcelable{
    @DatabaseField @SerializedName("DATE") private String startDateFromJson;
    @DatabaseField @SerializedName("LOCATION") private String location;
    @DatabaseField @SerializedName("TIME") private String time;
    @DatabaseField @SerializedName("LAST_UPDATE_ON") private String lastUpdate;
    @DatabaseField @SerializedName("VIDEO_LINK") private String videoLink;
    @DatabaseField @SerializedName("LIKES") private int likes;
    @DatabaseField @SerializedName("HIGHLIGHTED") private String highlighted;
    /**
     * Boxed Long, so both getters return null until a time is set; both are stored columns without
     * a SerializedName key.
     */
    @DatabaseField private Long  beginTimeInMillis, endTimeInMillis;
    @DatabaseField private int calendarEventId;

    public final static String LOCATION = "LOCATION";
    /**
     * Matches the beginTimeInMillis field name, which ORMLite uses as the column name by default,
     * so it can name that column in queries.
     */
    public final static String TIME_IN_MILIS = "beginTimeInMillis";

    public CalendarItem(){

    }

    /**
     * Reads must follow the order writeToParcel writes: id, title, lastUpdate, startDateFromJson,
     * location, time. Every other field keeps its default after unparcelling.
     */
    protected CalendarItem(Parcel in) {
        setId(in.readInt());
        setTitle(in.readString());
        lastUpdate = in.readString();
        startDateFromJson = in.readString();
        location = in.readString();
        time = in.readString();
    }

    public String getStartDateFromJson() {
        return startDateFromJson;
    }

    /**
     * Rebuilds instances through the Parcel constructor; newArray only allocates an array of
     * nulls.
     */
    public static final Creator<CalendarItem> CREATOR = new Creator<CalendarItem>() {
        @Override
        public CalendarItem createFromParcel(Parcel in) {
            return new CalendarItem(in);
        }

        @Override
        public CalendarItem[] newArray(int size) {
            return new CalendarItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes six values. beginTimeInMillis, endTimeInMillis, calendarEventId, likes,
        // videoLink, highlighted, and Item's link and description are not sent, so the receiver
        // sees them as null or zero.
        dest.writeInt(getId());
        dest.writeString(getTitle());
        dest.writeString(lastUpdate);
        dest.writeString(startDateFromJson);
        dest.writeString(location);
        dest.writeString(time);
    }

    public int getCalendarEventId() {
        return calendarEventId;
    }

    public void setCalendarEventId(int calendarEventId) {
        this.calendarEventId = calendarEventId;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getLocation() {
        return location;
    }

    public String getTime() {
        return time;
    }

    public Long getBeginTimeInMillis()
    {
        return beginTimeInMillis;
    }
    public void setBeginTimeInMillis(Long beginTime) {this.beginTimeInMillis = beginTime;}

    public Long getEndTimeInMillis()
    {
        return endTimeInMillis;
    }
    public void setEndTimeInMillis(Long endTime)
    {
        this.endTimeInMillis = endTime;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public String getVideoLink() {
        return videoLink;
    }

    public void setVideoLink(String videoLink) {
        this.videoLink = videoLink;
    }
}
