package aldelio.company.freemusicdownloads.enums;

/**
 * Keys of the values that the fragments keep in their saved instance state.
 */
public enum BundleType {
    SONGS("songs"),
    STATUS("status");

    private String name;

    BundleType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
