/*
 * Joins a country to an image, with a string key made from both ids and a copy of the image's
 * order.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.classification.Country;

/**
 * Links a country to one of its images, in the image's order.
 */
@DatabaseTable(tableName = "ImageCountry")
public class ImageCountry {
    @DatabaseField(id = true) private String id;
    @DatabaseField(foreign = true, columnName = "country_id") private Country country;
    @DatabaseField(foreign = true, columnName = "image_id") private Image image;
    @DatabaseField(columnName = "order") private int order;

    public ImageCountry() {
    }

    public ImageCountry(Country country, Image image) {
        // Country 1 with image 22 gives "1_22".
        this.id = country.getId() + "_" + image.getId();
        this.country = country;
        this.image = image;
        // Later changes to the image's order are not reflected in this stored value.
        this.order = image.getOrder();
    }

    public Image getImage() {
        return image;
    }
}
