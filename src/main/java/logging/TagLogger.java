/*
 * Tag-bound wrapper over android.util.Log that joins its arguments with spaces and writes them at
 * info priority, gated by a static minimum level.
 */
package logging;

import android.util.Log;

public final class TagLogger {
    /**
     * This value is shared by every instance. With 3, levels 0 and 1 both fail isLoggable, so
     * neither info nor logAlways reaches Log.i.
     */
    private static int minLevel = 3;
    private String tag;

    private TagLogger(String tag) {
        this.tag = tag;
    }

    static TagLogger create(String tag) {
        return new TagLogger(tag);
    }

    private boolean isLoggable(int level) {
        return minLevel <= level;
    }

    private String joinMessage(int level, Object... parts) {
        String str = "";
        if (isLoggable(level)) {
            // Each part is followed by one space, and trim then drops the last space. A null part
            // becomes the text null.
            for (Object obj : parts) {
                str = str + obj + " ";
            }
        }
        return str.trim();
    }

    void writeLog(String message) {
        if (isLoggable(1)) {
            Log.i(this.tag, message);
        }
    }

    void info(Object... parts) {
        writeLog(joinMessage(1, parts));
    }

    void logAlways(Object... parts) {
        writeLog(joinMessage(0, parts));
    }
}
