/*
 * Orders two signed longs, giving -1, 0 or 1 as Long.compare does.
 */
package app.math;

public abstract class LongCompare {
    public static int compare(long j, long j2) {
        if (j < j2) {
            return -1;
        }
        return j > j2 ? 1 : 0;
    }
}
