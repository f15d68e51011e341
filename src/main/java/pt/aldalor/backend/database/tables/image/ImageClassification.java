/*
 * Joins a classification row to an image, keyed by both ids and carrying the image's order as it
 * stood when the link was built.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.classification.Classification;

/**
 * Links a classification row to one of its images, in the image's order.
 */
@DatabaseTable(tableName = "ImageClassification")
public class ImageClassification {
    @DatabaseField(id = true) private String id;
    /**
     * When read back, this holds only the classification's id unless it is refreshed.
     */
    @DatabaseField(foreign = true, columnName = "classification_id") private Classification classification;
    @DatabaseField(foreign = true, columnName = "image_id") private Image image;
    @DatabaseField(columnName = "order") private int order;

    public ImageClassification() {
    }

    public ImageClassification(Classification classification, Image image) {
        // Classification 9 with image 3 yields "9_3"; the same pair always gives the same key.
        this.id = classification.getId() + "_" + image.getId();
        this.classification = classification;
        this.image = image;
        this.order = image.getOrder();
    }

    public Image getImage() {
        return image;
    }
}
