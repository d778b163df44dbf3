/*
 * Keeps a server-side record of which players each author has shared a note page with, and relays
 * note traffic between them. A share packet adds the target to the author's recipient set and
 * forwards the page. Later live-update packets from that author fan out to every recipient in the
 * set. Unshare drops the author's whole set and notifies the recipients, while remove-shared lets
 * one recipient leave an author's set. All four handlers read or change the same static map, so
 * they depend on register() having run once before any packet arrives.
 */
package net.torretix.quicknote.network;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;

public class QuickNoteServerNetwork {
    // author UUID -> UUIDs of the players the author's page is shared with
    private static final Map<UUID, Set<UUID>> sharingMap = new HashMap<>();

    public static void register() {
        // The client-to-server payload types are registered here, ahead of the receivers below
        // that handle them.
        PayloadTypeRegistry.playC2S().register(
                QuickNotePackets.SharePageC2S.ID,
                QuickNotePackets.SharePageC2S.CODEC
        );
        PayloadTypeRegistry.playC2S().register(
                QuickNotePackets.LiveUpdateC2S.ID,
                QuickNotePackets.LiveUpdateC2S.CODEC
        );
        PayloadTypeRegistry.playC2S().register(
                QuickNotePackets.UnshareC2S.ID,
                QuickNotePackets.UnshareC2S.CODEC
        );
        PayloadTypeRegistry.playC2S().register(
                QuickNotePackets.RemoveSharedC2S.ID,
                QuickNotePackets.RemoveSharedC2S.CODEC
        );

        // These are the server-to-client types the handlers send back.
        PayloadTypeRegistry.playS2C().register(
                QuickNotePackets.SharePageS2C.ID,
                QuickNotePackets.SharePageS2C.CODEC
        );
        PayloadTypeRegistry.playS2C().register(
                QuickNotePackets.LiveUpdateS2C.ID,
                QuickNotePackets.LiveUpdateS2C.CODEC
        );
        PayloadTypeRegistry.playS2C().register(
                QuickNotePackets.RemoveSharedS2C.ID,
                QuickNotePackets.RemoveSharedS2C.CODEC
        );

        ServerPlayNetworking.registerGlobalReceiver(
                QuickNotePackets.SharePageC2S.ID,
                (payload, ctx) -> {
                    class_3222 author = ctx.player();
                    class_3222 target = ctx.player().method_5682()
                            .method_3760().method_14602(payload.target());

                    // If the lookup yields null, nothing is recorded or sent, so the sharing map
                    // only gains entries for a target that could be sent the page.
                    if (target == null) {
                        return;
                    }

                    // Because this is a set, sharing again with the same target adds nothing.
                    // Sharing a second page reuses the same set, so with targets A and B the set
                    // stays {A, B}.
                    sharingMap.computeIfAbsent(author.method_5667(), k -> new HashSet<>())
                            .add(payload.target());

                    ServerPlayNetworking.send(target, new QuickNotePackets.SharePageS2C(
                            author.method_5667(),
                            author.method_5477().getString(),
                            payload.pageName(),
                            payload.lines()
                    ));
                }
        );

        ServerPlayNetworking.registerGlobalReceiver(
                QuickNotePackets.LiveUpdateC2S.ID,
                (payload, ctx) -> {
                    class_3222 author = ctx.player();

                    // For an author who never shared, this returns an empty set and no update is
                    // sent.
                    Set<UUID> recipients = sharingMap.getOrDefault(author.method_5667(), Collections.emptySet());

                    for (UUID recipientId : recipients) {
                        class_3222 recipient = ctx.player().method_5682()
                                .method_3760().method_14602(recipientId);

                        // A recipient whose lookup fails is skipped but stays in the set, so later
                        // updates reach them once the lookup succeeds again.
                        if (recipient != null) {
                            ServerPlayNetworking.send(recipient,
                                    new QuickNotePackets.LiveUpdateS2C(
                                            author.method_5667(),
                                            payload.lines()
                                    ));
                        }
                    }
                }
        );

        ServerPlayNetworking.registerGlobalReceiver(
                QuickNotePackets.UnshareC2S.ID,
                (payload, ctx) -> {
                    class_3222 author = ctx.player();

                    // The set is taken out of the map before notifying, so a following live update
                    // from this author finds no recipients.
                    Set<UUID> recipients = sharingMap.remove(author.method_5667());

                    if (recipients == null) {
                        return;
                    }

                    for (UUID recipientId : recipients) {
                        class_3222 recipient = ctx.player().method_5682()
                                .method_3760().method_14602(recipientId);

                        // Only recipients that are found receive the removal notice. Others get
                        // nothing, and their IDs are already gone from the map.
                        if (recipient != null) {
                            ServerPlayNetworking.send(recipient,
                                    new QuickNotePackets.RemoveSharedS2C(author.method_5667()));
                        }
                    }
                }
        );

        ServerPlayNetworking.registerGlobalReceiver(
                QuickNotePackets.RemoveSharedC2S.ID,
                (payload, ctx) -> {
                    UUID remover = ctx.player().method_5667();

                    // The author UUID comes from the payload, while the removed ID is always the
                    // sender's own.
                    Set<UUID> authorRecipients = sharingMap.get(payload.authorUUID());
                    if (authorRecipients != null) {
                        // The author is not told, and an emptied set stays in the map until the
                        // author unshares.
                        authorRecipients.remove(remover);
                    }
                }
        );
    }
}
