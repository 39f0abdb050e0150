package oceanic.utils;

import java.io.File;
import java.io.IOException;

public final class FilePathUtils {
    private FilePathUtils() {
    }

    /**
     * @return the canonical path of the file, or its absolute path when that cannot be resolved
     */
    public static String normalize(final File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
