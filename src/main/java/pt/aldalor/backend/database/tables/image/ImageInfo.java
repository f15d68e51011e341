/*
 * Joins an info item to an image under a key made from both ids, keeping the image's order from
 * construction time.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * Links an info item to one of its images, in the image's order.
 */
@DatabaseTable(tableName = "ImageInfo")
public class ImageInfo {
    @DatabaseField(id = true) private String id;
    /**
     * Only the info item's id is filled here when the row is read.
     */
    @DatabaseField(foreign = true, columnName = "infoItem_id") private InfoItem infoItem;
    @DatabaseField(foreign = true, columnName = "image_id") private Image image;
    @DatabaseField(columnName = "order") private int order;

    public ImageInfo() {
    }

    public ImageInfo(InfoItem infoItem, Image image) {
        // Info item 12 with image 5 gives "12_5", so a repeated pair maps to the same key.
        this.id = infoItem.getId() + "_" + image.getId();
        this.infoItem = infoItem;
        this.image = image;
        this.order = image.getOrder();
    }

    public Image getImage() {
        return image;
    }
}
