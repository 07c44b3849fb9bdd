/*
 * Maps each ID3v1 genre name to a constant whose code is its position in the declaration, and
 * finds a constant from a display name by a case-insensitive linear scan. Only fromName reads the
 * display names; code is fixed once, when each constant is built.
 */
package unnamed;

/**
 * The standard ID3v1 genres; a genre's code is its ID3v1 number, its ordinal here.
 */
enum Genre {
    /**
     * Declaration order sets every code: BLUES is 0, CLASSIC_ROCK 1, HIP_HOP 7, so inserting or
     * moving a constant renumbers every constant after it.
     */
    BLUES("Blues"),
    CLASSIC_ROCK("Classic Rock"),
    COUNTRY("Country"),
    DANCE("Dance"),
    DISCO("Disco"),
    FUNK("Funk"),
    GRUNGE("Grunge"),
    HIP_HOP("Hip-Hop"),
    JAZZ("Jazz"),
    METAL("Metal"),
    NEW_AGE("New Age"),
    OLDIES("Oldies"),
    OTHER("Other"),
    POP("Pop"),
    R_AND_B("R&B"),
    RAP("Rap"),
    REGGAE("Reggae"),
    ROCK("Rock"),
    TECHNO("Techno"),
    INDUSTRIAL("Industrial"),
    ALTERNATIVE("Alternative"),
    SKA("Ska"),
    DEATH_METAL("Death Metal"),
    PRANKS("Pranks"),
    SOUNDTRACK("Soundtrack"),
    EURO_TECHNO("Euro-Techno"),
    AMBIENT("Ambient"),
    TRIP_HOP("Trip-Hop"),
    VOCAL("Vocal"),
    JAZZ_AND_FUNK("Jazz+Funk"),
    FUSION("Fusion"),
    TRANCE("Trance"),
    CLASSICAL("Classical"),
    INSTRUMENTAL("Instrumental"),
    ACID("Acid"),
    HOUSE("House"),
    GAME("Game"),
    SOUND_CLIP("Sound Clip"),
    GOSPEL("Gospel"),
    NOISE("Noise"),
    ALTERNROCK("AlternRock"),
    BASS("Bass"),
    SOUL("Soul"),
    PUNK("Punk"),
    SPACE("Space"),
    MEDITATIVE("Meditative"),
    INSTRUMENTAL_POP("Instrumental Pop"),
    INSTRUMENTAL_ROCK("Instrumental Rock"),
    ETHNIC("Ethnic"),
    GOTHIC("Gothic"),
    DARKWAVE("Darkwave"),
    TECHNO_INDUSTRIAL("Techno-Industrial"),
    ELECTRONIC("Electronic"),
    POP_FOLK("Pop-Folk"),
    EURODANCE("Eurodance"),
    DREAM("Dream"),
    SOUTHERN_ROCK("Southern Rock"),
    COMEDY("Comedy"),
    CULT("Cult"),
    GANGSTA("Gangsta"),
    TOP_40("Top 40"),
    CHRISTIAN_RAP("Christian Rap"),
    POP_FUNK("Pop/Funk"),
    JUNGLE("Jungle"),
    NATIVE_AMERICAN("Native American"),
    CABARET("Cabaret"),
    NEW_WAVE("New Wave"),
    PSYCHADELIC("Psychadelic"),
    RAVE("Rave"),
    SHOWTUNES("Showtunes"),
    TRAILER("Trailer"),
    LO_FI("Lo-Fi"),
    TRIBAL("Tribal"),
    ACID_PUNK("Acid Punk"),
    ACID_JAZZ("Acid Jazz"),
    POLKA("Polka"),
    RETRO("Retro"),
    MUSICAL("Musical"),
    ROCK_AND_ROLL("Rock & Roll"),
    /**
     * HARD_ROCK is the 80th and last constant, so its code is 79; no constant has a higher code.
     */
    HARD_ROCK("Hard Rock");

    /**
     * Taken from ordinal() in the constructor, which works because the enum base constructor has
     * already stored the ordinal before this body runs.
     */
    final int code;
    /**
     * The text fromName compares against; for names with spaces or punctuation, such as "Hip-Hop",
     * the constant name itself will not match.
     */
    private final String displayName;

    Genre(String displayName) {
        this.code = this.ordinal();
        this.displayName = displayName;
    }

    /**
     * Returns null when no genre has that name; case is ignored.
     */
    static Genre fromName(String name) {
        // Scans in code order and returns the first match, e.g. fromName("hip-hop") gives HIP_HOP,
        // code 7; values() makes a new array on each call.
        for (Genre genre : values()) {
            if (genre.displayName.equalsIgnoreCase(name)) {
                return genre;
            }
        }
        // Also reached for a null name, since equalsIgnoreCase(null) is false for every display
        // name.
        return null;
    }
}
