/*
 * Joins a team to an image under a key made from both ids, with the image's order copied when the
 * link is built.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.classification.Team;

/**
 * Links a team to one of its images, in the image's order.
 */
@DatabaseTable(tableName = "ImageTeam")
public class ImageTeam {
    @DatabaseField(id = true) private String id;
    /**
     * When read back, only the team's id is set here.
     */
    @DatabaseField(foreign = true, columnName = "team_id") private Team team;
    @DatabaseField(foreign = true, columnName = "image_id") private Image image;
    @DatabaseField(columnName = "order") private int order;

    public ImageTeam() {
    }

    public ImageTeam(Team team, Image image) {
        // Team 6 with image 14 gives "6_14".
        this.id = team.getId() + "_" + image.getId();
        this.team = team;
        this.image = image;
        this.order = image.getOrder();
    }

    public Image getImage() {
        return image;
    }
}
