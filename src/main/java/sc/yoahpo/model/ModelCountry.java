package sc.yoahpo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One country of the pickers: id is the dial code sent as txt_country, name the shown
 * "name (id)" text and pic the flag image URL. Parcelable so the lists survive in saved state.
 */
public class ModelCountry implements Parcelable {
    private String id = "", name = "", pic = "";

    public ModelCountry() {
    }

    protected ModelCountry(Parcel in) {
        id = in.readString();
        name = in.readString();
        pic = in.readString();
    }

    public static final Creator<ModelCountry> CREATOR = new Creator<ModelCountry>() {
        @Override
        public ModelCountry createFromParcel(Parcel in) {
            return new ModelCountry(in);
        }

        @Override
        public ModelCountry[] newArray(int size) {
            return new ModelCountry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(pic);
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

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }
}
