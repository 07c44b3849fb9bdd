/*
 * Builds a fixed table that maps each recording status number from 1 to 8 to the same number,
 * which the status text lookup switches on.
 */
package unnamed;

final class StatusIndexMap {

    static final int[] statusIndexMap;

    static {
        // Calling values() makes RecordingState load and initialize before the table is filled.
        RecordingState.values();
        // The table has nine slots, and slot 0 is never set, so it stays 0, a value that no status
        // text case matches.
        statusIndexMap = new int[9];
        try {
            StatusIndexMap.statusIndexMap[1] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try {
            StatusIndexMap.statusIndexMap[2] = 2;
        }
        catch (NoSuchFieldError ex2) {}
        try {
            StatusIndexMap.statusIndexMap[3] = 3;
        }
        catch (NoSuchFieldError ex3) {}
        try {
            StatusIndexMap.statusIndexMap[4] = 4;
        }
        catch (NoSuchFieldError ex4) {}
        try {
            StatusIndexMap.statusIndexMap[5] = 5;
        }
        catch (NoSuchFieldError ex5) {}
        try {
            StatusIndexMap.statusIndexMap[6] = 6;
        }
        catch (NoSuchFieldError ex6) {}
        try {
            StatusIndexMap.statusIndexMap[7] = 7;
        }
        catch (NoSuchFieldError ex7) {}
        try {
            StatusIndexMap.statusIndexMap[8] = 8;
        }
        catch (NoSuchFieldError ex8) {}
    }
}
