package pt.aldalor.backend.database.tables.classification;

import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.Item;

/**
 * A trial (event of the tournament); its id and title come from Item.
 */
@DatabaseTable(tableName = "Trial")
public class TrialItem extends Item {

    public TrialItem() {
    }
}
