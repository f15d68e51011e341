/*
 * Maps a player from JSON to the "Participant" table and carries its scalar fields between Android
 * components as a Parcelable. The team is kept twice: as the int TEAM_ID column and as a foreign
 * link in "team_id" that setTeam fills. Neither the linked team nor the inherited images go into
 * the parcel, so after unparcelling the team is null and getImages returns an empty list.
 */
package pt.aldalor.backend.database.tables.classification;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.jetbrains.annotations.Nullable;

/**
 * A player, linked to its stored team.
 */
@DatabaseTable(tableName = "Participant")
public class Participant extends ClassificationItem implements Parcelable {
    @DatabaseField @SerializedName("NAME") private String name;
    /**
     * Gson reads either COUNTRY or NATIONALITY into this one string column.
     */
    @DatabaseField @SerializedName(value = "COUNTRY", alternate = {"NATIONALITY"}) private String country;
    /**
     * Boxed, so a missing frontal or dorsal number stays null rather than becoming 0.
     */
    @DatabaseField @SerializedName("FRONTAL") private Integer frontal;
    @DatabaseField @SerializedName("DORSAL") private Integer dorsal;
    @DatabaseField @SerializedName("OPTION1") private String option1;
    @DatabaseField @SerializedName("OPTION2") private String option2;
    @DatabaseField @SerializedName("OPTION3") private String option3;
    @DatabaseField @SerializedName("OPTION4") private String option4;
    @DatabaseField @SerializedName("OPTION5") private String option5;
    @DatabaseField @SerializedName("PLAYERDATA") private String playerdata;
    @DatabaseField @SerializedName("DESCRIPTION") private String description;
    @DatabaseField @SerializedName("TEAM_ID") private int teamId;
    /**
     * When this row is read, ORMLite fills only the team's id here unless the team is refreshed.
     */
    @DatabaseField(foreign = true, columnName = "team_id") private Team team;

    public Participant() {
    }

    protected Participant(Parcel in) {
        setId(in.readInt());
        name = in.readString();
        country = in.readString();
        // readValue returns the boxed value that writeValue stored, so null comes back as null.
        frontal = (Integer) in.readValue(Integer.class.getClassLoader());
        dorsal = (Integer) in.readValue(Integer.class.getClassLoader());
        option1 = in.readString();
        option2 = in.readString();
        option3 = in.readString();
        option4 = in.readString();
        option5 = in.readString();
        playerdata = in.readString();
        description = in.readString();
        // writeToParcel boxes the int before writing it, so this cast gets a non-null Integer,
        // which is then unboxed into teamId.
        teamId = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<Participant> CREATOR = new Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel in) {
            return new Participant(in);
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getId());
        dest.writeString(name);
        dest.writeString(country);
        dest.writeValue(frontal);
        dest.writeValue(dorsal);
        dest.writeString(option1);
        dest.writeString(option2);
        dest.writeString(option3);
        dest.writeString(option4);
        dest.writeString(option5);
        dest.writeString(playerdata);
        dest.writeString(description);
        dest.writeValue(teamId);
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    public Integer getFrontal() {
        return frontal;
    }

    public Integer getDorsal() {
        return dorsal;
    }

    public String getOption1() {
        return option1;
    }

    public String getOption2() {
        return option2;
    }

    public String getOption3() {
        return option3;
    }

    public String getOption4() {
        return option4;
    }

    public String getOption5() {
        return option5;
    }

    public String getPlayerdata() {
        return playerdata;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Boxes the int, so it never returns null, and a missing TEAM_ID reads as 0.
     */
    public Integer getTeamId() {
        return teamId;
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(@Nullable Team team) {
        this.team = team;
    }
}
