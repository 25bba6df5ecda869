// Stand-in for the platform's enum: the kinds of format.
package kd.bos.entity.format;

public enum FormatTypes {
    Date(1), Time(2);

    private final int value;

    FormatTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
