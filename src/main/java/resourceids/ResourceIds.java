/*
 * Two fixed int ids, assigned once in the static initializer.
 */
package resourceids;

public final class ResourceIds {
    public static final int firstResourceId;
    public static final int secondResourceId;

    static {
        firstResourceId = 2131165272;
        secondResourceId = 2131165273;
    }
}
