package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A beacon row; the database only creates its table and DAO.
 */
@DatabaseTable(tableName = "Beacon")
public class Beacon {
    @DatabaseField(id = true) private int id;

    public Beacon() {
    }

    public int getId() {
        return id;
    }
}
