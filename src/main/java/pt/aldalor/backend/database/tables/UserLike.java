/*
 * Records one like as a row whose string key joins item type, item id and user id.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A like by a user on a calendar ("Calendar") or info ("Info") item.
 */
@DatabaseTable(tableName = "UserLike")
public class UserLike {
    @DatabaseField(id = true) private String id;
    @DatabaseField private int itemId;
    @DatabaseField private int userId;
    @DatabaseField private String itemType;

    public UserLike() {
    }

    public UserLike(Item item, int userId) {
        // Any Item that is not a CalendarItem is tagged "Info".
        this(item.getId(), item instanceof CalendarItem ? "Calendar" : "Info", userId);
    }

    public UserLike(int itemId, String itemType, int userId) {
        // For example, user 5 liking info item 12 gives "Info_12_5", so repeating the same like
        // yields the same key.
        this.id = itemType + "_" + itemId + "_" + userId;
        this.itemId = itemId;
        this.itemType = itemType;
        this.userId = userId;
    }

    public String getId() {
        return id;
    }

    public int getItemId() {
        return itemId;
    }

    public int getUserId() {
        return userId;
    }

    public String getItemType() {
        return itemType;
    }
}
