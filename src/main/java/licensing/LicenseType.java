/*
 * Groups profile strings into licence types, with both "permanent" and "adhoc" counting as
 * REGULAR.
 */
package licensing;

public enum LicenseType {
    REGULAR("standard", new String[]{"permanent", "adhoc"}),
    GUEST_INTERVIEW("guest", new String[]{"guest"}),
    UNDEFINED("undefined", new String[]{"undefined"});

    String label;
    String[] aliases;

    LicenseType(String label, String[] aliases) {
        this.label = label;
        this.aliases = aliases;
    }

    /**
     * Exact, case-sensitive match over every alias: "guest" gives GUEST_INTERVIEW, while null or
     * an unlisted string gives UNDEFINED.
     */
    public static LicenseType fromAlias(String alias) {

        if (alias == null) {
            return UNDEFINED;
        }

        for (LicenseType type:values()) {
            for (String candidate : type.aliases) {
                if (alias.equals(candidate)) {
                    return type;
                }
            }
        }

        return UNDEFINED;
    }
}
