package aldelio.company.freemusicdownloads.enums;

/**
 * Keys of the Intent extras passed between MainActivity and MusicService.
 */
public enum ExtraType {
    SONGS("songs"),
    INDEX("index"),
    CONTROL_TYPE("control_type"),
    SERVICE_MESSAGE("service_message"),
    SONG_POSITION("song_position"),
    SONG_DURATION("song_duration"),
    SONG_PROGRESS("song_progress");

    private String name;

    ExtraType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
