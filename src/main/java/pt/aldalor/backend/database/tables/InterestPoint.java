/*
 * Maps a point of interest from JSON and to its table. Coordinates stay as the server's strings,
 * and distance is a stored column with no JSON name that callers fill through setDistance.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A point of interest on the map, stored in the "InterestPoint" table.
 */
@DatabaseTable(tableName = "InterestPoint")
public class InterestPoint extends Item {
    @DatabaseField @SerializedName("LATITUDE") private String latitude;
    @DatabaseField @SerializedName("LONGITUDE") private String longitude;
    /**
     * Nullable, so a point whose distance was never set reads back as null rather than zero.
     */
    @DatabaseField private Double distance;
    @DatabaseField @SerializedName("ORDER_VALUE") private Integer orderValue;

    public InterestPoint() {
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Integer getOrderValue() {
        return orderValue;
    }
}
