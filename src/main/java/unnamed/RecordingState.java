package unnamed;

/**
 * The states a recording request reports through setState, in status-code order: a state's code
 * is its ordinal + 1.
 */
enum RecordingState {
    /**
     * NONE is code 1 and TOO_SHORT 9; a new state goes at the end to keep the others' codes.
     */
    NONE,
    RECORDING,
    ALREADY_RECORDED,
    NO_START_PACKET,
    PACKETS_LOST,
    BAD_LENGTH,
    CANCELLED,
    MID_TRACK,
    TOO_SHORT
}
