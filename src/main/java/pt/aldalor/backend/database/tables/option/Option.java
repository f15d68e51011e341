/*
 * Holds one named value of an info item. Parsed options have no owner set, and the copying
 * constructor attaches one.
 */
package pt.aldalor.backend.database.tables.option;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * A named extra value of an info item, such as "Subtitle" or "Video Link".
 */
@DatabaseTable(tableName = "Option")
public class Option {
    /**
     * With allowGeneratedIdInsert, a nonzero id from JSON is inserted as given, while 0 lets the
     * database generate one.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true) @SerializedName("ID") private int id;
    @DatabaseField(foreign = true, columnName = "infoItem_id") private InfoItem infoItem;
    @DatabaseField @SerializedName("NAME") private String name;
    @DatabaseField @SerializedName("VALUE") private String value;

    public Option() {
    }

    /**
     * Copies id, name and value from element and sets infoItem, the foreign field that InfoItem's
     * eager optionsStored collection follows.
     */
    public Option(InfoItem infoItem, Option element) {
        this.id = element.id;
        this.infoItem = infoItem;
        this.name = element.name;
        this.value = element.value;
    }

    public int getId() {
        return id;
    }

    public InfoItem getInfoItem() {
        return infoItem;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
