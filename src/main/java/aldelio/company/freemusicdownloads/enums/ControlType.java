/*
 * Lists the player control commands, each with a lowercase name. getTypeByName matches names
 * ignoring case and returns null when none match, and setName changes a constant for every user,
 * which also changes later lookups.
 */
package aldelio.company.freemusicdownloads.enums;

public enum ControlType {
    PLAY("play"),
    STOP("stop"),
    PAUSE("pause"),
    NEXT("next"),
    PREV("prev");

    private String name;

    ControlType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static ControlType getTypeByName(String name) {
        for (ControlType type : values()) {
            if (type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
