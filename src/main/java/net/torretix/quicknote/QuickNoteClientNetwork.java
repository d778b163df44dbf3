/*
 * Keeps the client's copies of pages that other players have shared with it, and builds the
 * outgoing share packets. register() installs three receivers: one stores a full page per author,
 * one swaps in new lines for an author already stored, and one drops an author's page. Each
 * receiver parses its buffer where it runs and defers the map change to client.execute. Screens
 * read the map through getReceivedPages and use the send methods; sendRemoveShared also drops the
 * local copy before telling the server.
 */
package net.torretix.quicknote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.torretix.quicknote.network.QuickNotePackets;
import net.minecraft.class_2540;

/**
 * Client-side network receiver for incoming shared pages.
 * Also handles forwarding share requests from screens.
 */
public class QuickNoteClientNetwork {

    /**
     * Snapshot of one author's shared page; the constructor copies the given list, and lines stays
     * non-final so a live update can replace it wholesale.
     */
    public static class SharedPageView {
        public final UUID authorUUID;
        public final String authorName;
        public final String pageName;
        public List<String> lines;

        public SharedPageView(UUID authorUUID, String authorName, String pageName, List<String> lines) {
            this.authorUUID = authorUUID;
            this.authorName = authorName;
            this.pageName = pageName;
            this.lines = new ArrayList<>(lines);
        }
    }

    // All received shared pages, keyed by author UUID
    private static final Map<UUID, SharedPageView> receivedPages = new LinkedHashMap<>();
    // Pending toast messages
    private static final ConcurrentLinkedQueue<String> pendingToasts = new ConcurrentLinkedQueue<>();

    /**
     * Returns null when no toast is queued; the concurrent queue lets one thread poll while
     * another adds.
     */
    public static String pollToast() { return pendingToasts.poll(); }

    /**
     * The wrapper is a read-only view rather than a copy, so callers see later puts and removes. A
     * second share from the same author replaces the entry, but LinkedHashMap keeps the entry's
     * original position.
     */
    public static Map<UUID, SharedPageView> getReceivedPages() {
        return Collections.unmodifiableMap(receivedPages);
    }

    public static void register() {
        // Receive a shared page (and keep a copy)
        ClientPlayNetworking.registerGlobalReceiver(QuickNotePackets.SHARE_PAGE_S2C,
                (client, handler, buf, responseSender) -> {
                    // Fields are read in wire order: author UUID, author name, page name, line
                    // count, then that many lines. The buffer is fully consumed here because it is
                    // not valid once the handler returns, so only the finished list reaches the
                    // deferred task.
                    UUID    authorUUID = buf.method_10790();
                    String  authorName = buf.method_19772();
                    String  pageName   = buf.method_19772();
                    int     count      = buf.readInt();
                    List<String> lines = new ArrayList<>();
                    for (int i = 0; i < count; i++) lines.add(buf.method_19772());

                    // Deferring to client.execute keeps every map change made by these receivers
                    // on the client thread.
                    client.execute(() -> receivedPages.put(authorUUID,
                            new SharedPageView(authorUUID, authorName, pageName, lines)));
                    });

        // Author edited their page -> update the received copy
        ClientPlayNetworking.registerGlobalReceiver(QuickNotePackets.LIVE_UPDATE_S2C,
                (client, handler, buf, responseSender) -> {
                    UUID    authorUUID = buf.method_10790();
                    int     count      = buf.readInt();
                    List<String> lines = new ArrayList<>();
                    for (int i = 0; i < count; i++) lines.add(buf.method_19772());

                    client.execute(() -> {
                        SharedPageView view = receivedPages.get(authorUUID);
                        // An update for an author with no stored page is dropped, and the incoming
                        // list is copied again rather than shared with the lambda.
                        if (view != null) view.lines = new ArrayList<>(lines);
                    });
                    });

        // Author removed their page -> evict from memory
        ClientPlayNetworking.registerGlobalReceiver(QuickNotePackets.REMOVE_SHARED_S2C,
                (client, handler, buf, responseSender) -> {
                    UUID authorUUID = buf.method_10790();
                    client.execute(() -> receivedPages.remove(authorUUID));
                    });
    }

    /**
     * Wire order is target UUID, page name, line count, then the lines; an empty list still sends
     * a count of zero.
     */
    public static void sendSharePage(UUID target, String pageName, java.util.List<String> lines) {
        net.minecraft.class_2540 buf = PacketByteBufs.create();
        buf.method_10797(target);
        buf.method_10814(pageName);
        buf.writeInt(lines.size());
        for (String l : lines) buf.method_10814(l);
        ClientPlayNetworking.send(QuickNotePackets.SHARE_PAGE_C2S, buf);
    }

    /**
     * Carries only the count and the lines, with no UUID or page name.
     */
    public static void sendLiveUpdate(java.util.List<String> lines) {
        net.minecraft.class_2540 buf = PacketByteBufs.create();
        buf.writeInt(lines.size());
        for (String l : lines) buf.method_10814(l);
        ClientPlayNetworking.send(QuickNotePackets.LIVE_UPDATE_C2S, buf);
    }

    public static void sendUnshare() {
        // The empty buffer carries no data, so the packet id alone conveys the request.
        ClientPlayNetworking.send(QuickNotePackets.UNSHARE_C2S, PacketByteBufs.empty());
    }

    /**
     * The local entry is removed before the packet is sent, so the page leaves getReceivedPages
     * even if no REMOVE_SHARED_S2C arrives. This removal runs on the caller's thread, not through
     * client.execute.
     */
    public static void sendRemoveShared(UUID authorUUID) {
        receivedPages.remove(authorUUID);
        net.minecraft.class_2540 buf = PacketByteBufs.create();
        buf.method_10797(authorUUID);
        ClientPlayNetworking.send(QuickNotePackets.REMOVE_SHARED_C2S, buf);
    }
}
