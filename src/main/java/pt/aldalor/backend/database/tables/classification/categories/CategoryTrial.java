/*
 * Stores one category–trial pair under an int key derived from both ids.
 */
package pt.aldalor.backend.database.tables.classification.categories;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.classification.TrialItem;

/**
 * Links a category to one of its trials.
 */
@DatabaseTable(tableName = "CategoryTrial")
public class CategoryTrial {
    @DatabaseField(id = true) private int id;
    @DatabaseField(foreign = true, columnName = "category_id") private Category category;
    @DatabaseField(foreign = true, columnName = "trialItem_id") private TrialItem trialItem;

    public CategoryTrial() {
    }

    public CategoryTrial(Category category, TrialItem trialItem) {
        // The pairing formula gives distinct keys for distinct non-negative id pairs, and the sum
        // is a long so the product is computed in 64 bits before the int cast. Category 3 with
        // trial 4: sum 7, 7*8/2 = 28, plus 4 gives 32.
        long sum = (long) category.getId() + trialItem.getId();
        this.id = (int) (sum * (sum + 1) / 2 + trialItem.getId());
        this.category = category;
        this.trialItem = trialItem;
    }

    public int getId() {
        return id;
    }

    public Category getCategory() {
        return category;
    }

    public TrialItem getTrialItem() {
        return trialItem;
    }
}
