/*
 * Maps one image from JSON and to the "Image" table; ORMLite builds its DAO as ImageDao. The join
 * tables point to it through their image_id columns and copy its order.
 */
package pt.aldalor.backend.database.tables.image;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An image of an item, parsed from its "Images_many" list and stored in the "Image" table.
 */
@DatabaseTable(tableName = "Image", daoClass = ImageDao.class)
public class Image implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true) @SerializedName("ID") private int id;
    /**
     * Any of four JSON keys fills this field, which is stored in a column named "source".
     */
    @DatabaseField(columnName = "source") @SerializedName(value = "SOURCE", alternate = {"SOURCE_LINK", "LINK", "URL"}) private String sourceLink;
    /**
     * Has no JSON name; it is set through setPath.
     */
    @DatabaseField private String path;
    /**
     * Stays 0 when neither ORDER nor ORDER_VALUE is sent.
     */
    @DatabaseField @SerializedName(value = "ORDER", alternate = {"ORDER_VALUE"}) private int order;

    public Image() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    public void setSourceLink(String sourceLink) {
        this.sourceLink = sourceLink;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
