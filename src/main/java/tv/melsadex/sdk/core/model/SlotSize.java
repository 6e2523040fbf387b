/*
 * An immutable slot size: both dimensions are public final fields set once in the constructor.
 */
package tv.melsadex.sdk.core.model;

/**
 * The ad slot's size in dp. A Java class, so a plain Moshi serialises it.
 */
public final class SlotSize {
    public final int width;
    public final int height;

    public SlotSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
