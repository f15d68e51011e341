/*
 * Holds one ad as parsed from JSON plus four locally kept columns: the auto-close flag, the print
 * and click counts and a file path, which have no JSON names and are set through their setters.
 * Identity is the server ID, so an ad with the same ID maps to the same row.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An ad (banner or interstitial) with its local print and click counters.
 */
@DatabaseTable(tableName = "Publicity")
public class Publicity {
    @DatabaseField(id = true) @SerializedName("ID") private int id;
    /**
     * Gson accepts the image source under any of three keys; the table keeps it in a single
     * sourceLink column.
     */
    @DatabaseField @SerializedName(value = "SOURCE", alternate = {"SOURCE_LINK", "IMAGE"}) private String sourceLink;
    @DatabaseField @SerializedName("LINK") private String link;
    @DatabaseField @SerializedName("URL") private String url;
    @DatabaseField @SerializedName("TYPE") private Integer type;
    @DatabaseField @SerializedName("ACTIVE") private boolean active;
    /**
     * Read from ORDER or ORDER_VALUE; the int stays 0 when neither key is sent.
     */
    @DatabaseField(columnName = "order") @SerializedName(value = "ORDER", alternate = {"ORDER_VALUE"}) private int order;
    @DatabaseField @SerializedName("START_DATE") private String startDate;
    @DatabaseField @SerializedName("END_DATE") private String endDate;
    @DatabaseField @SerializedName("WEIGHT") private int weight;
    /**
     * Nullable, so an ad with no close time in JSON can be told apart from one with a zero time.
     */
    @DatabaseField @SerializedName(value = "AUTO_CLOSE_TIME", alternate = {"IS_AUTO_CLOSE_TIME"}) private Integer isAutoCloseTime;
    @DatabaseField private boolean autoClose;
    /**
     * Starts at 0 on each newly built object; the stored count is whatever was last written to the
     * row.
     */
    @DatabaseField private int numberOfPrints;
    @DatabaseField private int numberOfClicks;
    @DatabaseField private String pathToFile;

    public Publicity() {
    }

    public int getId() {
        return id;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    public String getLink() {
        return link;
    }

    public String getUrl() {
        return url;
    }

    public Integer getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public int getOrder() {
        return order;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getWeight() {
        return weight;
    }

    public Integer getIsAutoCloseTime() {
        return isAutoCloseTime;
    }

    /**
     * Returns the same field as isAutoClose.
     */
    public boolean getAutoClose() {
        return autoClose;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public int getNumberOfPrints() {
        return numberOfPrints;
    }

    public void setNumberOfPrints(int numberOfPrints) {
        this.numberOfPrints = numberOfPrints;
    }

    public int getNumberOfClicks() {
        return numberOfClicks;
    }

    public void setNumberOfClicks(int numberOfClicks) {
        this.numberOfClicks = numberOfClicks;
    }

    public String getPathToFile() {
        return pathToFile;
    }

    public void setPathToFile(String pathToFile) {
        this.pathToFile = pathToFile;
    }
}
