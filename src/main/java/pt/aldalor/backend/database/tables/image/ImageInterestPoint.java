/*
 * Joins a point of interest to an image under a string key built from both ids, with the image's
 * order copied at construction.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InterestPoint;

/**
 * Links a point of interest to one of its images, in the image's order.
 */
@DatabaseTable(tableName = "ImageInterestPoint")
public class ImageInterestPoint {
    @DatabaseField(id = true) private String id;
    @DatabaseField(foreign = true, columnName = "interestPoint_id") private InterestPoint interestPoint;
    @DatabaseField(foreign = true, columnName = "image_id") private Image image;
    @DatabaseField(columnName = "order") private int order;

    public ImageInterestPoint() {
    }

    public ImageInterestPoint(InterestPoint interestPoint, Image image) {
        // Point 4 with image 31 gives "4_31"; the underscore keeps that pair apart from point 43
        // with image 1, which gives "43_1".
        this.id = interestPoint.getId() + "_" + image.getId();
        this.interestPoint = interestPoint;
        this.image = image;
        this.order = image.getOrder();
    }

    public Image getImage() {
        return image;
    }
}
