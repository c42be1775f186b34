package kd.bd.mpdm.common.mftorder.enums;

/**
 * Replacement for the base manufacturing-data app's quantity types of a component: the regular type,
 * whose whole demand is used at once.
 */
public enum QtyTypeEnum {
    REGULAR("A");

    private final String value;

    QtyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
