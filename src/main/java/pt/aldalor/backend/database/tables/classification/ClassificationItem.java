package pt.aldalor.backend.database.tables.classification;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

import pt.aldalor.backend.database.tables.image.Image;

/**
 * Base of the classification rows: the id and the images sent with it.
 */
public class ClassificationItem {
    @DatabaseField(id = true) @SerializedName("ID") private int id;
    @SerializedName("Images_many") private ArrayList<Image> images;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<Image> getImages() {
        return images != null ? images : new ArrayList<Image>();
    }
}
