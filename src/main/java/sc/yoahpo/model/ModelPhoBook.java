/*
 * Holds one phone-book entry, made of a type code, an id, a name and a qrcode string, and flattens
 * it into a Parcel so a list of entries can be rebuilt later. writeToParcel and the Parcel
 * constructor must handle the fields in the same order: the int first, then id, name and qrcode.
 * If either side changes that order, a restored entry gets its strings in the wrong fields.
 */
package sc.yoahpo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One phone-book row of the pay screen. contentType 1 is a real entry, 2 the single "no names"
 * row. Parcelable so the list survives in saved state.
 */
public class ModelPhoBook implements Parcelable {
    /**
     * Starts at the int default of 0 until setContentType is called; the three strings start as
     * "".
     */
    private int contentType;
    private String id = "", name = "", qrcode = "";

    public ModelPhoBook() {
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them.
     */
    protected ModelPhoBook(Parcel in) {
        contentType = in.readInt();
        id = in.readString();
        name = in.readString();
        qrcode = in.readString();
    }

    /**
     * Android uses this to rebuild entries, and arrays of them, from a Parcel.
     */
    public static final Creator<ModelPhoBook> CREATOR = new Creator<ModelPhoBook>() {
        @Override
        public ModelPhoBook createFromParcel(Parcel in) {
            return new ModelPhoBook(in);
        }

        @Override
        public ModelPhoBook[] newArray(int size) {
            return new ModelPhoBook[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in the Parcel constructor.
        dest.writeInt(contentType);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(qrcode);
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }
}
