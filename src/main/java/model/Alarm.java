/*
 * Holds one alarm's hour, minute, mantra slug, active flag and creation time, and moves it through
 * a Parcel. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them: hours, minutes, mantra, active as a byte, then createdOn. Changing the order on one side
 * without the other misreads every field after the change.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * A daily alarm for one mantra (by slug). createdOn doubles as the alarm's PendingIntent request
 * code.
 */
public class Alarm implements Parcelable {
    private int hours;
    private int minutes;
    private String mantra;
    /**
     * New alarms start active.
     */
    private boolean active = true;
    /**
     * Taken from the wall clock at construction and carried through the Parcel, so an Alarm read
     * back keeps the same request code.
     */
    private long createdOn = System.currentTimeMillis();

    public Alarm(int hour, int minute, String mantra) {
        this.hours = hour;
        this.minutes = minute;
        this.mantra = mantra;
    }

    protected Alarm(Parcel in) {
        hours = in.readInt();
        minutes = in.readInt();
        mantra = in.readString();
        // active travels as a byte, 1 for true and 0 for false; any nonzero value reads back as
        // true.
        active = in.readByte() != 0;
        createdOn = in.readLong();
    }

    public static final Creator<Alarm> CREATOR = new Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel in) {
            return new Alarm(in);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    /**
     * 12-hour time as the picker shows it, e.g. 18:00 gives "06:00 PM" and 0:05 gives "12:05 AM".
     */
    public static String formatTime(int hour, int minute) {
        // hour % 12 maps both 0 and 12 to 12; for example, 12:30 gives "12:30 PM" because 12 is
        // not below 12.
        return String.format(Locale.ENGLISH, "%02d:%02d %s", hour % 12 == 0 ? 12 : hour % 12, minute, hour < 12 ? "AM" : "PM");
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public String getMantra() {
        return mantra;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hours);
        dest.writeInt(minutes);
        dest.writeString(mantra);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeLong(createdOn);
    }
}
