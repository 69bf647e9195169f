/*
 * Holds one row of the Home payment history and carries it through a Parcel, so the list can be
 * rebuilt from saved state. The Parcel constructor and writeToParcel must move the same fields in
 * the same order: two ints, one byte for the flag, then eight strings. CREATOR is the entry point
 * that Parcel uses to rebuild rows from that stream.
 */
package sc.yoahpo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the Home payment history. contentType 1 is a payment, 2 the single "no history"
 * row and 3 the load-more footer; status 1 is a non-negative total, 2 a negative one. Every
 * String starts as "", so placeholder rows never return null. Parcelable for saved state.
 */
public class ModelHisPay implements Parcelable {
    private int contentType, status;
    /**
     * Parcel has no boolean slot here, so this flag travels as a single byte.
     */
    private boolean hideMoney;
    private String date = "", time = "", txtToFrom = "", coin = "", yod = "", phone = "", name = "", id = "";

    public ModelHisPay() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding, removing or swapping a field on one
     * side only shifts every later value into the wrong field without any error.
     */
    protected ModelHisPay(Parcel in) {
        contentType = in.readInt();
        status = in.readInt();
        // Any non-zero byte reads as true, matching the 1 or 0 written below.
        hideMoney = in.readByte() != 0;
        date = in.readString();
        time = in.readString();
        txtToFrom = in.readString();
        coin = in.readString();
        yod = in.readString();
        phone = in.readString();
        name = in.readString();
        id = in.readString();
    }

    /**
     * newArray returns an array of nulls for Parcel to fill, one row per slot.
     */
    public static final Creator<ModelHisPay> CREATOR = new Creator<ModelHisPay>() {
        @Override
        public ModelHisPay createFromParcel(Parcel in) {
            return new ModelHisPay(in);
        }

        @Override
        public ModelHisPay[] newArray(int size) {
            return new ModelHisPay[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because a row holds no file descriptors, only ints, a flag and strings.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(contentType);
        dest.writeInt(status);
        dest.writeByte((byte) (hideMoney ? 1 : 0));
        // A null passed to a setter is written as null and comes back as null, so the "" defaults
        // hold only while setters get non-null text.
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(txtToFrom);
        dest.writeString(coin);
        dest.writeString(yod);
        dest.writeString(phone);
        dest.writeString(name);
        dest.writeString(id);
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTxtToFrom() {
        return txtToFrom;
    }

    public void setTxtToFrom(String txtToFrom) {
        this.txtToFrom = txtToFrom;
    }

    public String getCoin() {
        return coin;
    }

    public void setCoin(String coin) {
        this.coin = coin;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getYod() {
        return yod;
    }

    public void setYod(String yod) {
        this.yod = yod;
    }

    public boolean isHideMoney() {
        return hideMoney;
    }

    public void setHideMoney(boolean hideMoney) {
        this.hideMoney = hideMoney;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
