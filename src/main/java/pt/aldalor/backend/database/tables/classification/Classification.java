/*
 * Keeps each linked id twice: as a plain int column filled from JSON, and as an ORMLite foreign
 * field in a separate column such as "category_id", which the setters fill with stored objects.
 */
package pt.aldalor.backend.database.tables.classification;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.jetbrains.annotations.Nullable;

import pt.aldalor.backend.database.tables.classification.categories.Category;

/**
 * A classification row, linked to its stored category, trial, participant and team.
 */
@DatabaseTable(tableName = "Classification")
public class Classification extends ClassificationItem {
    /**
     * These JSON ids default to 0 when a key is missing, and each is a column distinct from the
     * matching foreign column below.
     */
    @DatabaseField @SerializedName("CATEGORY_ID") private int categoryId;
    @DatabaseField @SerializedName("TRIAL_ID") private int trialId;
    @DatabaseField @SerializedName("PARTICIPANT_ID") private int participantId;
    @DatabaseField @SerializedName("TEAM_ID") private int teamId;
    /**
     * Without foreignAutoRefresh, ORMLite fills only the id of the linked object when this row is
     * read; its other fields need a refresh.
     */
    @DatabaseField(foreign = true, columnName = "category_id") private Category category;
    @DatabaseField(foreign = true, columnName = "trial_id") private TrialItem trial;
    @DatabaseField(foreign = true, columnName = "participant_id") private Participant participant;
    @DatabaseField(foreign = true, columnName = "team_id") private Team team;

    public Classification() {
    }

    /**
     * Boxes the int, so these getters never return null.
     */
    public Integer getCategoryId() {
        return categoryId;
    }

    public Integer getTrialId() {
        return trialId;
    }

    public Integer getParticipantId() {
        return participantId;
    }

    public Integer getTeamId() {
        return teamId;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Passing null leaves no link in category_id.
     */
    public void setCategory(@Nullable Category category) {
        this.category = category;
    }

    public TrialItem getTrial() {
        return trial;
    }

    public void setTrial(@Nullable TrialItem trial) {
        this.trial = trial;
    }

    public Participant getParticipant() {
        return participant;
    }

    public void setParticipant(@Nullable Participant participant) {
        this.participant = participant;
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(@Nullable Team team) {
        this.team = team;
    }
}
