/*
 * Models a row of the Subcategory table, adding a theme, an update stamp, an order value and a
 * collection of related InfoItem rows to the shared Item fields. Gson fills it from JSON, ORMLite
 * stores and loads it, and the Parcelable methods carry it between Android components.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import org.jetbrains.annotations.Nullable;

@DatabaseTable(tableName = "Subcategory")
public class SubCategoryItem extends Item implements Parcelable {
    @DatabaseField @SerializedName("PARENT_NAME") private String theme;
    @DatabaseField @SerializedName("LAST_UPDATE_ON") private String lastUpdate;
    /**
     * Boxed Integer, so a missing order value stays null rather than becoming zero; writeValue and
     * readValue carry that null through a parcel.
     */
    @DatabaseField @SerializedName("ORDER_VALUE") private Integer orderValue;

    /**
     * ORMLite fills this from InfoItem rows whose foreign field points at this subcategory. It is
     * not parcelled, so it is null after unparcelling.
     */
    @ForeignCollectionField private ForeignCollection<InfoItem> infosStored;

    public final static String THEME = "theme";
    /**
     * Matches the orderValue field name, the default ORMLite column name, so queries can refer to
     * that column.
     */
    public final static String ORDER_VALUE = "orderValue";

    public SubCategoryItem(){}

    /**
     * Id, title, link, description, order value, lastUpdate and theme survive parcelling, read in
     * the same order writeToParcel writes them.
     */
    protected SubCategoryItem(Parcel in) {
        setId(in.readInt());
        setTitle(in.readString());
        setLink(in.readString());
        setDescription(in.readString());
        orderValue = (Integer) in.readValue(Integer.class.getClassLoader());
        lastUpdate = in.readString();
        theme = in.readString();
    }

    public static final Creator<SubCategoryItem> CREATOR = new Creator<SubCategoryItem>() {
        @Override
        public SubCategoryItem createFromParcel(Parcel in) {
            return new SubCategoryItem(in);
        }

        @Override
        public SubCategoryItem[] newArray(int size) {
            return new SubCategoryItem[size];
        }
    };

    public String getTheme()
    {
        return theme;
    }

    public void setTheme(@Nullable String theme) { this.theme = theme; }

    public Integer getOrderValue() {
        return orderValue;
    }

    public void setOrderValue(Integer orderValue) {
        this.orderValue = orderValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getId());
        dest.writeString(getTitle());
        dest.writeString(getLink());
        dest.writeString(getDescription());
        // writeValue tags the value with its type, which lets the reader get back either null or
        // an Integer, using the Integer class loader to resolve it.
        dest.writeValue(orderValue);
        dest.writeString(lastUpdate);
        dest.writeString(theme);
    }

    public ForeignCollection<InfoItem> getInfosStored() {
        return infosStored;
    }

    public void setInfosStored(ForeignCollection<InfoItem> infosStored) {
        this.infosStored = infosStored;
    }
}
