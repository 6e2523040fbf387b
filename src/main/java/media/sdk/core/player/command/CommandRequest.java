/*
 * Holder for a player command, its data bundle and an extra object. PlayerHost.enqueue builds it
 * with a copied bundle and queues it for the worker.
 */
package media.sdk.core.player.command;

import android.os.Bundle;

import player.impl.CommandWorker;

/**
 * One queued player command with its data and its playback options (or null).
 */
public class CommandRequest {

    public final CommandWorker.PlayerCommand command;
    public final Bundle data;
    public final Object extra;

    public CommandRequest(CommandWorker.PlayerCommand command, Bundle data, Object extra) {
        this.command = command;
        this.data = data;
        this.extra = extra;
    }
}
