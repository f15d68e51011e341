/*
 * Maps an info entry from server JSON through Gson names with alternates, stores it in the "Info"
 * table through ORMLite, and passes part of it between Android components as a Parcelable. Id and
 * title come from Item and go through its accessors. Options arrive in two forms: the parsed
 * options list, which has no column, and the stored optionsStored collection, which ORMLite loads
 * eagerly from Option rows pointing at this item. The parcel carries only scalar fields, so the
 * linked subcategory and both option lists are absent after unparcelling.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

import pt.aldalor.backend.database.tables.option.Option;

/**
 * An info entry of a theme, stored in the "Info" table.
 */
@DatabaseTable(tableName = "Info")
public class InfoItem extends Item implements Parcelable {
    @DatabaseField @SerializedName(value = "CATEGORY", alternate = {"THEME"}) public String category;
    @DatabaseField @SerializedName("ORDER_VALUE") public Integer orderValue;
    @DatabaseField @SerializedName(value = "SUBCATEGORY_ID", alternate = {"SUBCATEGORY"}) private Integer subcategoryId;
    @DatabaseField @SerializedName("HIGHLIGHTED") private boolean highlighted;
    @DatabaseField @SerializedName("LAST_UPDATE_ON") private String lastUpdate;
    /**
     * Unlike its neighbours it has no SerializedName and is set through setLastDate.
     */
    @DatabaseField private String lastDate;
    @DatabaseField @SerializedName("LIKES") private int likes;
    /**
     * Gson builds through the no-argument constructor, so a missing SHOW_TITLE key leaves this
     * true.
     */
    @DatabaseField @SerializedName("SHOW_TITLE") private boolean showTitle = true;
    /**
     * foreignAutoRefresh makes ORMLite load the whole subcategory row when this item is read, not
     * just its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true) private SubCategoryItem subCategoryItem;
    @ForeignCollectionField(eager = true) private ForeignCollection<Option> optionsStored;
    @SerializedName(value = "Options_many", alternate = {"OPTIONS"}) private ArrayList<Option> options;

    public InfoItem() {
    }

    protected InfoItem(Parcel in) {
        setId(in.readInt());
        setTitle(in.readString());
        category = in.readString();
        // readValue paired with writeValue keeps a null order value null instead of turning it
        // into zero.
        orderValue = (Integer) in.readValue(Integer.class.getClassLoader());
        subcategoryId = (Integer) in.readValue(Integer.class.getClassLoader());
        highlighted = in.readByte() != 0;
        lastUpdate = in.readString();
        lastDate = in.readString();
        likes = in.readInt();
        showTitle = in.readByte() != 0;
    }

    public static final Creator<InfoItem> CREATOR = new Creator<InfoItem>() {
        @Override
        public InfoItem createFromParcel(Parcel in) {
            return new InfoItem(in);
        }

        @Override
        public InfoItem[] newArray(int size) {
            return new InfoItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getId());
        dest.writeString(getTitle());
        dest.writeString(category);
        dest.writeValue(orderValue);
        dest.writeValue(subcategoryId);
        dest.writeByte((byte) (highlighted ? 1 : 0));
        dest.writeString(lastUpdate);
        dest.writeString(lastDate);
        dest.writeInt(likes);
        dest.writeByte((byte) (showTitle ? 1 : 0));
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(@Nullable String category) {
        this.category = category;
    }

    public Integer getOrderValue() {
        return orderValue;
    }

    public void setOrderValue(Integer orderValue) {
        this.orderValue = orderValue;
    }

    public Integer getSubcategoryId() {
        return subcategoryId;
    }

    public void setSubcategoryId(Integer subcategoryId) {
        this.subcategoryId = subcategoryId;
    }

    /**
     * Returns the same value as getSubcategoryId.
     */
    public Integer getSubcategory() {
        return subcategoryId;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getLastDate() {
        return lastDate;
    }

    public void setLastDate(@Nullable String lastDate) {
        this.lastDate = lastDate;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public SubCategoryItem getSubCategoryItem() {
        return subCategoryItem;
    }

    public void setSubCategoryItem(@Nullable SubCategoryItem subCategoryItem) {
        this.subCategoryItem = subCategoryItem;
    }

    public ForeignCollection<Option> getOptionsStored() {
        return optionsStored;
    }

    public ArrayList<Option> getOptions() {
        // A missing options list gives a new empty list on each call, so anything added to that
        // list is not kept.
        return options != null ? options : new ArrayList<Option>();
    }
}
