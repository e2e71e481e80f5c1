package util;

public abstract class EnumOrdinals {
    public static int ordinal(Enum<?> value) {
        return value.ordinal();
    }
}
