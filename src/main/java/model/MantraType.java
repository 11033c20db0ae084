/*
 * A named group of Mantra objects that crosses Parcels together with its array. The array is
 * written with writeTypedArray and read back with createTypedArray using Mantra.CREATOR, so each
 * element goes through Mantra's own parcel format.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A group of mantras as read from assets/mantra.json.
 */
public class MantraType implements Parcelable {
    private String name;
    private Mantra[] mantras;

    protected MantraType(Parcel in) {
        name = in.readString();
        // createTypedArray returns null when a null array was written, so getMantras can return
        // null.
        mantras = in.createTypedArray(Mantra.CREATOR);
    }

    public static final Creator<MantraType> CREATOR = new Creator<MantraType>() {
        @Override
        public MantraType createFromParcel(Parcel in) {
            return new MantraType(in);
        }

        @Override
        public MantraType[] newArray(int size) {
            return new MantraType[size];
        }
    };

    public String getName() {
        return name;
    }

    public Mantra[] getMantras() {
        return mantras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedArray(mantras, flags);
    }
}
