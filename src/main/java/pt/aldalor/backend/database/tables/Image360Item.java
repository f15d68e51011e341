/*
 * Read-only mapping of an "Image360" row: ORMLite fills the id and the nullable order_value column
 * through the no-argument constructor, and no setters exist.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A 360-degree image, listed in order_value order.
 */
@DatabaseTable(tableName = "Image360")
public class Image360Item {
    @DatabaseField(id = true) private int id;
    @DatabaseField(columnName = "order_value") private Integer orderValue;

    public Image360Item() {
    }

    public int getId() {
        return id;
    }

    public Integer getOrderValue() {
        return orderValue;
    }
}
