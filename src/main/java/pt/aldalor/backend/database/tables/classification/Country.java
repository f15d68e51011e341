package pt.aldalor.backend.database.tables.classification;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A country that teams belong to.
 */
@DatabaseTable(tableName = "Country")
public class Country extends ClassificationItem {

    public Country() {
    }
}
