/*
 * A mutable record of one backend server entry that moves between components as a Parcelable and
 * is built either from a row of the backend table or from a BackendPreset. The cursor constructor
 * and BackendAddressDb.toValues use the same column mapping: the active flag lives in originy and
 * the editable flag in originx. A preset-built object has id 0 and is inactive until
 * BackendAddressDb inserts it and sets its id. toString yields only the title.
 */
package app.db;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class BackendAddress implements Parcelable {


    /**
     * Holds the row's _id. A value of 0 marks an object that has never been stored, and
     * BackendAddressDb.activateAddress ignores such objects.
     */
    private long id;
    private String title;

    private String hub;
    private String luc;
    private boolean editable;
    private boolean active;

    /**
     * Fields are read back in exactly the order writeToParcel writes them, active before editable;
     * changing either side alone shifts every later field.
     */
    private BackendAddress(Parcel in) {
        id = in.readLong();
        this.title = in.readString();
        this.hub = in.readString();
        this.luc = in.readString();
        // Flags travel as ints, and only the value 1 reads back as true.
        this.active = in.readInt() == 1;
        this.editable = in.readInt() == 1;
    }

    public static final Creator<BackendAddress> CREATOR = new Creator<BackendAddress>() {
        @Override
        public BackendAddress createFromParcel(Parcel in) {
            return new BackendAddress(in);
        }

        @Override
        public BackendAddress[] newArray(int size) {
            return new BackendAddress[size];
        }
    };

    public BackendAddress() {
    }

    public String getHub() {
        return hub;
    }

    public long getId() {
        return id;
    }

    public String getLuc() {
        return luc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isActive() {
        return active;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setHub(String hub) {
        this.hub = hub;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setLuc(String luc) {
        this.luc = luc;
    }

    public void setTitle(String name) {
        this.title = name;
    }


    @Override
    public String toString() {
        // Returns just the title, so anything that renders this object as text shows the title. A
        // null title gives null.
        return title;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(this.title);
        out.writeString(this.hub);
        out.writeString(this.luc);
        out.writeInt(active ? 1 : 0);
        out.writeInt(editable ? 1 : 0);
    }

    /**
     * The cursor must already sit on a row. Each column is looked up by name with
     * getColumnIndexOrThrow, so a cursor that lacks any of the six columns throws
     * IllegalArgumentException. A stored 1 in originy becomes active and a stored 1 in originx
     * becomes editable; any other value becomes false.
     */
    public BackendAddress(Cursor c) {
        setId(c.getLong(c.getColumnIndexOrThrow(BackendAddressDb.ID)));
        setTitle(c.getString(c.getColumnIndexOrThrow(BackendAddressDb.TITLE)));
        setHub(c.getString(c.getColumnIndexOrThrow(BackendAddressDb.HUB)));
        setLuc(c.getString(c.getColumnIndexOrThrow(BackendAddressDb.LUC)));
        setActive(c.getInt(c.getColumnIndexOrThrow(BackendAddressDb.ORIGIN_Y)) == 1);
        setEditable(c.getInt(c.getColumnIndexOrThrow(BackendAddressDb.ORIGIN_X)) == 1);
    }

    /**
     * Leaves id at 0 and active false, so the result is not yet a stored row; the preset's
     * enabled flag becomes editable.
     */
    public BackendAddress(BackendPreset preset) {
        this.title = preset.name;
        this.hub = preset.hubs;
        this.luc = preset.url;
        this.editable = preset.enabled;
    }
}
