/*
 * Adds the parsed trial list to a category. That list has no column, so storing a Category keeps
 * only the inherited columns; CategoryTrial is the table that pairs a category with a trial.
 */
package pt.aldalor.backend.database.tables.classification.categories;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

import pt.aldalor.backend.database.tables.classification.ClassificationItem;
import pt.aldalor.backend.database.tables.classification.TrialItem;

/**
 * A category, with the trials the server lists for it.
 */
@DatabaseTable(tableName = "Category")
public class Category extends ClassificationItem {
    @SerializedName(value = "TRIALS", alternate = {"Trials_many"}) private ArrayList<TrialItem> trials;

    public Category() {
    }

    public ArrayList<TrialItem> getTrials() {
        return trials != null ? trials : new ArrayList<TrialItem>();
    }
}
