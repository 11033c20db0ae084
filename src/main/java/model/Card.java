package model;

/**
 * A list or grid entry. icon is a drawable name (such as a mantra slug) or an iconics key such as
 * "faw_check".
 */
public class Card {
    private String title;
    private String subtitle;
    private Object object;
    private String icon;

    public Card(String title, String icon) {
        this(title, null, null, icon);
    }

    public Card(String title, String subtitle, Object object, String icon) {
        this.title = title;
        this.subtitle = subtitle;
        this.object = object;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getIcon() {
        return icon;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
