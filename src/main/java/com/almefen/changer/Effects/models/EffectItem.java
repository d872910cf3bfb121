package com.almefen.changer.Effects.models;

/**
 * One row of an effect or recording list: its icon (0 for none), its title and the effect number
 * or recording index that clicks hand on.
 */
public class EffectItem {

    /**
     * Drawable resource id of the row's icon; 0 for recordings, which have none.
     */
    private int resourceId;
    private String title;
    /**
     * An index into MyRecordingsActivity's files array for recordings, otherwise the effect
     * number.
     */
    private int effectPosition;
    /**
     * Tests poll this flag until the library's setStop clears it.
     */
    private boolean playing;

    public EffectItem(int resourceId, String title, int effectPosition) {
        this.resourceId = resourceId;
        this.title = title;
        this.effectPosition = effectPosition;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getTitle() {
        return title;
    }

    public int getEffectPosition() {
        return effectPosition;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
