package oceanic.utils;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * @return true for null, empty or whitespace only text
     */
    public static boolean isBlank(final String text) {
        return text == null || text.trim().isEmpty();
    }
}
