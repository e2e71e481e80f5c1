package app.overlay;

public abstract class TextConcat {
    public static String concat(String first, String second) {
        return first + second;
    }
}
