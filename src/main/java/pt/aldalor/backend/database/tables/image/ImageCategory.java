/*
 * Joins a category to an image; both the key and the order are taken from the pair at
 * construction.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.classification.categories.Category;

/**
 * Links a category to one of its images, in the image's order.
 */
@DatabaseTable(tableName = "ImageCategory")
public class ImageCategory {
    @DatabaseField(id = true) private String id;
    @DatabaseField(foreign = true, columnName = "category_id") private Category category;
    @DatabaseField(foreign = true, columnName = "image_id") private Image image;
    @DatabaseField(columnName = "order") private int order;

    public ImageCategory() {
    }

    public ImageCategory(Category category, Image image) {
        // Category 2 with image 40 gives "2_40"; the key depends only on the pair, so a repeated
        // pair shares it.
        this.id = category.getId() + "_" + image.getId();
        this.category = category;
        this.image = image;
        // A snapshot of the image's order that does not follow later setOrder calls.
        this.order = image.getOrder();
    }

    public Image getImage() {
        return image;
    }
}
