/*
 * Carries a mantra's name, slug, type and Text through Parcels. The class has only the Parcel
 * constructor and no setters, so its fields are set either by CREATOR or by a reader that fills
 * private fields directly. The Parcel layout is name, slug, type, then the Text's own fields
 * written inline.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One mantra as read from assets/mantra.json; the slug also names its drawable and raw audio.
 */
public class Mantra implements Parcelable {
    private String name;
    private String slug;
    private String type;
    private Text text;

    protected Mantra(Parcel in) {
        name = in.readString();
        slug = in.readString();
        type = in.readString();
        // Text is read inline rather than through readParcelable, so no class name is stored. This
        // works only because writeToParcel writes text the same way, at the same place.
        text = Text.CREATOR.createFromParcel(in);
    }

    public static final Creator<Mantra> CREATOR = new Creator<Mantra>() {
        @Override
        public Mantra createFromParcel(Parcel in) {
            return new Mantra(in);
        }

        @Override
        public Mantra[] newArray(int size) {
            return new Mantra[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public String getType() {
        return type;
    }

    public Text getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(slug);
        dest.writeString(type);
        // text must be non-null here, or the call throws a NullPointerException.
        text.writeToParcel(dest, flags);
    }

    /**
     * The mantra's first line and its full verse.
     */
    public static class Text implements Parcelable {
        /**
         * line is the mantra's first line and verse is the full text; they are parcelled in that
         * order.
         */
        private String line;
        private String verse;

        protected Text(Parcel in) {
            // The read order matches Text.writeToParcel: line first, then verse.
            line = in.readString();
            verse = in.readString();
        }

        public static final Creator<Text> CREATOR = new Creator<Text>() {
            @Override
            public Text createFromParcel(Parcel in) {
                return new Text(in);
            }

            @Override
            public Text[] newArray(int size) {
                return new Text[size];
            }
        };

        public String getLine() {
            return line;
        }

        public String getVerse() {
            return verse;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(line);
            dest.writeString(verse);
        }
    }
}
