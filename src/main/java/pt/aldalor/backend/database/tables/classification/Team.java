/*
 * Maps a team whose country is held twice: as the int COUNTRY_ID column from JSON, and as a
 * foreign link in "country_id" that setCountry fills.
 */
package pt.aldalor.backend.database.tables.classification;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.jetbrains.annotations.Nullable;

/**
 * A team, linked to its stored country.
 */
@DatabaseTable(tableName = "Team")
public class Team extends ClassificationItem {
    @DatabaseField @SerializedName("COUNTRY_ID") private int countryId;
    /**
     * When a team is read, ORMLite fills only the country's id here.
     */
    @DatabaseField(foreign = true, columnName = "country_id") private Country country;

    public Team() {
    }

    public Integer getCountryId() {
        return countryId;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(@Nullable Country country) {
        this.country = country;
    }
}
