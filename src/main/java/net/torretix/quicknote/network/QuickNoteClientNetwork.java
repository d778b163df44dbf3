/*
 * Client side of page sharing: sends share, live-update, unshare and removal requests, and keeps
 * the pages other players have shared with this client. An incoming share queues a toast message
 * and stores one SharedPageView per author; live updates replace that view's lines and removals
 * drop it. Screens read stored pages through a read-only map view and drain toast messages one at
 * a time.
 */
package net.torretix.quicknote.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

@Environment(EnvType.CLIENT)
public class QuickNoteClientNetwork {

    /**
     * Keyed by author UUID, so a second share from the same author replaces the first;
     * LinkedHashMap keeps the order authors first appeared, since re-putting an existing key does
     * not move it.
     */
    private static final Map<UUID, SharedPageView> receivedPages = new LinkedHashMap<>();
    private static final ConcurrentLinkedQueue<String> pendingToasts = new ConcurrentLinkedQueue<>();

    public static Map<UUID, SharedPageView> getReceivedPages() {
        // A live read-only view: later puts and removes show through, but callers cannot change
        // the map.
        return Collections.unmodifiableMap(receivedPages);
    }

    /**
     * Returns null once every queued message has been taken.
     */
    public static String pollToast() {
        return pendingToasts.poll();
    }

    public static void register() {

        ClientPlayNetworking.registerGlobalReceiver(
                QuickNotePackets.SharePageS2C.ID,
                (payload, ctx) -> {
                    pendingToasts.add(payload.authorName() + " shared a page with you!");
                    receivedPages.put(payload.authorUUID(),
                            new SharedPageView(payload.authorUUID(),
                                    payload.authorName(),
                                    payload.pageName(),
                                    payload.lines()));
                });

        ClientPlayNetworking.registerGlobalReceiver(
                QuickNotePackets.LiveUpdateS2C.ID,
                (payload, ctx) -> {
                    SharedPageView view = receivedPages.get(payload.authorUUID());
                    // Updates from an author with no stored page are ignored; the list is copied
                    // so the view does not hold the packet's list.
                    if (view != null) view.lines = new ArrayList<>(payload.lines());
                });

        ClientPlayNetworking.registerGlobalReceiver(
                QuickNotePackets.RemoveSharedS2C.ID,
                (payload, ctx) ->
                        receivedPages.remove(payload.authorUUID()));
    }

    public static void sendSharePage(UUID target, String pageName, List<String> lines) {
        ClientPlayNetworking.send(new QuickNotePackets.SharePageC2S(target, pageName, lines));
    }

    public static void sendLiveUpdate(List<String> lines) {
        ClientPlayNetworking.send(new QuickNotePackets.LiveUpdateC2S(new ArrayList<>(lines)));
    }

    public static void sendUnshare() {
        ClientPlayNetworking.send(new QuickNotePackets.UnshareC2S());
    }

    public static void sendRemoveShared(UUID authorUUID) {
        // Removes the page locally before notifying the server, so it disappears without waiting
        // for any reply.
        receivedPages.remove(authorUUID);
        ClientPlayNetworking.send(new QuickNotePackets.RemoveSharedC2S(authorUUID));
    }

    @Environment(EnvType.CLIENT)
    public static class SharedPageView {
        public final UUID authorUUID;
        public final String authorName;
        public final String pageName;
        public List<String> lines;

        public SharedPageView(UUID authorUUID, String authorName, String pageName, List<String> lines) {
            this.authorUUID = authorUUID;
            this.authorName = authorName;
            this.pageName = pageName;
            // Copied so later changes to the caller's list do not reach the stored view.
            this.lines = new ArrayList<>(lines);
        }
    }
}
