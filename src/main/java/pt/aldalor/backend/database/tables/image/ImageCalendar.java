/*
 * Joins a calendar item to an image under a string key made from both ids.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.CalendarItem;

/**
 * Links a calendar item to one of its images, in the image's order.
 */
@DatabaseTable(tableName = "ImageCalendar")
public class ImageCalendar {
    @DatabaseField(id = true) private String id;
    @DatabaseField(foreign = true, columnName = "calendarItem_id") private CalendarItem calendarItem;
    @DatabaseField(foreign = true, columnName = "image_id") private Image image;
    @DatabaseField(columnName = "order") private int order;

    public ImageCalendar() {
    }

    public ImageCalendar(CalendarItem calendarItem, Image image) {
        // Calendar item 7 with image 15 gives "7_15", so linking the same pair twice reuses one
        // key.
        this.id = calendarItem.getId() + "_" + image.getId();
        this.calendarItem = calendarItem;
        this.image = image;
        // Copied once here; changing the image's order later does not update this row.
        this.order = image.getOrder();
    }

    public Image getImage() {
        return image;
    }
}
