/*
 * An immutable pair of references set once by the constructor. The list is stored without a copy,
 * so the caller's later changes to it show through.
 */
package com.jalvilix.androidsdk.util;

import com.jalvilix.androidsdk.player.Playable;

import java.util.ArrayList;

/**
 * A fetched playlist and its primary item (the content the playlist was asked for).
 */
public class PlaylistResult {

    public final ArrayList<Playable> playlist;
    public final Playable playable;

    public PlaylistResult(ArrayList<Playable> playlist, Playable playable) {
        this.playlist = playlist;
        this.playable = playable;
    }
}
