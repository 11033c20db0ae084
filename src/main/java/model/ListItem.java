/*
 * Describes one settings row, and the constructor used decides what kind of row it is. The
 * action-text constructor leaves checked null, and the switch constructor leaves actionText null.
 * hasSwitch and isChecked read the nullable checked field, and setChecked gives any item a switch
 * state.
 */
package model;

/**
 * A settings row: plain, with an action button (actionText) or with a switch (checked).
 */
public class ListItem {
    private String id;
    private String title;
    private String subtitle;
    /**
     * Stays true for items built with the two-argument constructor.
     */
    private boolean enabled = true;
    private String actionText;
    /**
     * Null when the row has no switch.
     */
    private Boolean checked;

    public ListItem(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public ListItem(String id, String title, String subtitle, boolean enabled, String actionText) {
        // Both full constructors chain to the basic one to set id and title.
        this(id, title);
        this.subtitle = subtitle;
        this.enabled = enabled;
        this.actionText = actionText;
    }

    public ListItem(String id, String title, String subtitle, boolean enabled, boolean checked) {
        this(id, title);
        this.subtitle = subtitle;
        this.enabled = enabled;
        this.checked = checked;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getActionText() {
        return actionText;
    }

    public boolean hasSwitch() {
        return checked != null;
    }

    public boolean isChecked() {
        // Null means the row has no switch, and it reads as unchecked.
        return checked != null && checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
