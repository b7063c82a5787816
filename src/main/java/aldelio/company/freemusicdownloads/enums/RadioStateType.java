package aldelio.company.freemusicdownloads.enums;

import aldelio.company.freemusicdownloads.R;

/**
 * Playback states that MusicService reports, each with the message shown for it.
 */
public enum RadioStateType {
    PREPARING(R.string.state_preparing),
    PLAYING(R.string.state_playing),
    STOPPED(R.string.state_stopped),
    ERROR(R.string.state_error);

    private int resourceId;

    RadioStateType(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
