/*
 * Mutable pair of a time and a count, both starting at zero.
 */
package unnamed;

final class SyncState {
    long time;
    int count;

    SyncState() {
    }
};
