/*
 * Joins a participant to an image, keyed by both ids and ordered by the image's order as copied at
 * construction.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.classification.Participant;

/**
 * Links a participant to one of its images, in the image's order.
 */
@DatabaseTable(tableName = "ImageParticipant")
public class ImageParticipant {
    @DatabaseField(id = true) private String id;
    @DatabaseField(foreign = true, columnName = "participant_id") private Participant participant;
    @DatabaseField(foreign = true, columnName = "image_id") private Image image;
    @DatabaseField(columnName = "order") private int order;

    public ImageParticipant() {
    }

    public ImageParticipant(Participant participant, Image image) {
        // Participant 10 with image 8 gives "10_8"; linking the same pair again produces the same
        // key.
        this.id = participant.getId() + "_" + image.getId();
        this.participant = participant;
        this.image = image;
        // A snapshot: a later setOrder on the image leaves this value unchanged.
        this.order = image.getOrder();
    }

    public Image getImage() {
        return image;
    }
}
