/*
 * Runs a consumer loop over the host's command queue. It waits on the queue's monitor until a
 * command arrives or the host stops, then removes and handles every queued CommandRequest in
 * order. Playback commands fetch a playlist through McpClient and hand it to the host's
 * VideoSession. Adobe commands are forwarded as HANDLE_ADOBE_COMMAND internal events, and the feed
 * command posts one MCP_FEED_READY event per resolved URL. VideoPlayerImpl relies on this queue
 * order: it places STOP and PAL_GENERATE_NONCE ahead of the play command they prepare.
 */
package player.impl;

import android.os.Bundle;

import com.jalvilix.androidsdk.player.PalNonceManager;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.PlaylistResult;
import com.jalvilix.androidsdk.util.UrlUtils;

import media.sdk.core.api.DataEvent;
import media.sdk.core.api.EventBus;
import media.sdk.core.player.PlaybackOptions;
import media.sdk.core.player.PlayerHost;
import media.sdk.core.player.command.CommandRequest;
import media.sdk.core.service.McpClient;
import media.sdk.core.events.InternalBus.InternalEvent;

import java.util.List;

/**
 * Processes the host's queued player commands while the host is running.
 */
public class CommandWorker implements java.lang.Runnable {

    /**
     * Log lines from this class are tagged with EventBus's simple name, not this class's.
     */
    private final static String logTag = EventBus.class.getSimpleName();
    private final PlayerHost owner;

    public CommandWorker(PlayerHost owner) {
        this.owner = owner;
    }

    /**
     * Resolves each URL in the "urls" list with UrlUtils.resolveMcpFeed and posts one
     * MCP_FEED_READY event per URL that resolves, carrying both the feed and the source URL. URLs
     * that resolve to null are skipped, so three URLs with one failure yield two events.
     */
    private void postMcpFeedReady(Bundle data) {
        List<String> urls = data.getStringArrayList("urls");
        String mcpFeed;

        for (String url : urls) {
            mcpFeed = UrlUtils.resolveMcpFeed(url, 3);
            if (mcpFeed == null)
                continue;

            Bundle bundle = new Bundle();
            bundle.putString("mcpFeed", mcpFeed);
            bundle.putString("url", url);
            owner.postEvent(DataEvent.MCP_FEED_READY, "MCP Feed is ready", bundle);
        }

    }

    /**
     * Packs the command name and its extra bundle, which may be null, into one bundle and
     * dispatches it through the host as HANDLE_ADOBE_COMMAND.
     */
    private void postAdobeCommand(String command, Bundle commandExtra) {
        Bundle bundle = new Bundle();
        bundle.putString("command", command);
        bundle.putBundle("commandExtra", commandExtra);
        this.owner.dispatchEvent(InternalEvent.HANDLE_ADOBE_COMMAND, bundle);
    }


    @Override
    public void run() {
        while (true) {
            // The loop ends only here, when the host's running flag is false at the start of a
            // pass.
            if(!owner.running)
                return;
            PalNonceManager palNonceManager;
            synchronized(owner.commandQueue) {
                // Waits in 50 ms slices rather than indefinitely, so a stop of the host is noticed
                // within about 50 ms even if no notify arrives. Interrupts are swallowed and the
                // wait resumes.
                while(owner.commandQueue.isEmpty() && owner.running) {
                    try {
                        owner.commandQueue.wait(50L);
                    } catch (InterruptedException interruptedexception) {
                        // keep polling until a command arrives or the host stops
                    }
                }
                // Drains the whole queue in FIFO order while still holding its monitor, so the
                // playlist fetches below run with the lock held.
                while(!owner.commandQueue.isEmpty()) {
                    CommandRequest commandItem = owner.commandQueue.removeFirst();
                    // Generating the nonce here, ahead of PLAY_MCP in the same queue, lets the
                    // later PLAY_MCP read it through getNonce.
                    if(commandItem.command == PlayerCommand.PAL_GENERATE_NONCE) {
                        ((PalNonceManager) owner.componentRegistry.get(PalNonceManager.class.getSimpleName())).generateNonce();
                    } else {
                        if(commandItem.command == PlayerCommand.PLAY_MCP) {
                            palNonceManager = (PalNonceManager)owner.componentRegistry.get(PalNonceManager.class.getSimpleName());
                            String nonce = null;
                            // A nonce is passed only when a PalNonceManager is registered and
                            // enabled; otherwise McpClient receives null.
                            if(palNonceManager != null && palNonceManager.isEnabled())
                                nonce = palNonceManager.getNonce();
                            PlaylistResult playlistResult = McpClient.getMcpPlaylist(commandItem.data.getString("mcpId"), commandItem.data.getBoolean("isFailover"), (PlaybackOptions)commandItem.extra, commandItem.data.getString("videoToken"), nonce);
                            // A null result or an empty playlist is logged and the command is
                            // dropped; the loop moves on to the next queued command.
                            if(playlistResult == null || playlistResult.playlist.size() <= 0) {
                                Logger.error(logTag, "Playlist to be played is empty.");
                                continue;
                            }

                            if(owner.videoPlayer.getPlayer() != null) {
                                owner.videoPlayer.getPlayer().playPlaylist(playlistResult.playlist, playlistResult.playable);
                            } else {
                                Logger.error(logTag, "Player is not initialized");
                                continue;
                            }

                            continue;

                        }

                        // Same flow as PLAY_MCP, but with no nonce lookup.
                        if(commandItem.command == PlayerCommand.PLAY_MCP_DIRECT) {
                            PlaylistResult playlistResult = McpClient.getMcpDirectPlaylist(commandItem.data.getString("mcpId"), commandItem.data.getBoolean("isFailover"), (PlaybackOptions)commandItem.extra, commandItem.data.getString("videoToken"));
                            if(playlistResult == null || playlistResult.playlist.size() <= 0) {
                                Logger.error(logTag, "Playlist to be played is empty.");
                                continue;
                            }

                            if(owner.videoPlayer.getPlayer() != null) {
                                owner.videoPlayer.getPlayer().playPlaylist(playlistResult.playlist, playlistResult.playable);
                            } else {
                                Logger.error(logTag, "Player is not initialized");
                                continue;
                            }

                        } else if(commandItem.command == PlayerCommand.PLAY_URL) {
                            // The URL arrives under the "mcpId" key, which loadWithToken fills
                            // with whatever id it was given.
                            PlaylistResult playlistResult = McpClient.getUrlPlaylist(commandItem.data.getString("mcpId"), (PlaybackOptions)commandItem.extra);
                            if(playlistResult == null || playlistResult.playlist.size() <= 0) {
                                Logger.error(logTag, "Playlist to be played is empty.");
                                continue;
                            }

                            if(owner.videoPlayer.getPlayer() != null) {
                                owner.videoPlayer.getPlayer().playPlaylist(playlistResult.playlist, playlistResult.playable);
                                continue;
                            }

                            Logger.error(logTag, "Player is not initialized");
                            continue;
                        }

                        if(commandItem.command == PlayerCommand.HANDLE_NEW_EVENT) {
                            String id = commandItem.data.getString("id");
                            String channelId = commandItem.data.getString("channelId");
                            // A missing "type" defaults to "mcpid". The match ignores case, so
                            // "MCPID" gives true and "url" gives false.
                            String idType = commandItem.data.getString("type", "mcpid");
                            boolean isMcpId = idType.equalsIgnoreCase("mcpid");
                            McpClient.handleNewEvent(id, channelId, isMcpId);
                        } else {
                            if(commandItem.command == PlayerCommand.STOP) {
                                if(owner.videoPlayer.getPlayer() != null) {
                                    // Stops through the session directly; VideoPlayerImpl.stop
                                    // only enqueues this command.
                                    owner.videoPlayer.getPlayer().stopVideo(true);
                                    continue;
                                }

                                Logger.error(logTag, "Player is not initialized");
                                continue;
                            }

                            if(commandItem.command == PlayerCommand.ADOBE_CHECK_AUTHN) {
                                postAdobeCommand("checkAuthN", null);
                            } else {
                                if(commandItem.command == PlayerCommand.ADOBE_LOGIN) {
                                    postAdobeCommand("login", null);
                                    continue;
                                }

                                if(commandItem.command == PlayerCommand.ADOBE_LOGIN_TEMPPASS) {
                                    postAdobeCommand("loginTempPass", commandItem.data);
                                    continue;
                                }

                                if(commandItem.command == PlayerCommand.ADOBE_LOGOUT) {
                                    // Logout first calls VideoPlayerImpl.stop, which enqueues a
                                    // STOP command rather than stopping the session itself.
                                    owner.videoPlayer.stop();
                                    postAdobeCommand("logout", null);
                                    continue;
                                }

                                if(commandItem.command == PlayerCommand.ADOBE_SET_SELECTED_MVPD) {
                                    postAdobeCommand("setSelectedMVPD", commandItem.data);
                                    continue;
                                }

                                if(commandItem.command == PlayerCommand.JALVILIX_GET_MCP_FEED) {
                                    postMcpFeedReady(commandItem.data);
                                    continue;
                                }
                            }

                        }

                    }
                }

            }


        }

    }

    /**
     * Commands the host can queue. VideoPlayerImpl enqueues STOP, PAL_GENERATE_NONCE and the three
     * PLAY_ variants, and run has a branch for every value listed.
     */
    public enum PlayerCommand {
        ADOBE_CHECK_AUTHN,
        ADOBE_LOGIN,
        ADOBE_LOGIN_TEMPPASS,
        ADOBE_LOGOUT,
        ADOBE_SET_SELECTED_MVPD,
        JALVILIX_GET_MCP_FEED,
        PAL_GENERATE_NONCE,
        PLAY_MCP,
        PLAY_MCP_DIRECT,
        PLAY_URL,
        STOP,
        HANDLE_NEW_EVENT;
    }
}
