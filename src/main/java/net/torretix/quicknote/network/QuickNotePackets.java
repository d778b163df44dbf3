/*
 * Defines the payloads exchanged between client and server for note sharing, each a record paired
 * with a type id and a codec. The client-to-server records cover sharing a page with a target,
 * live line updates, unsharing, and removing a received page; the server-to-client records carry
 * the author's UUID, and the share also carries the author's name. In every codec the encoder and
 * decoder must handle fields in the same order, and string lists travel as a count followed by
 * that many strings.
 */
package net.torretix.quicknote.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.torretix.quicknote.QuickNote;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public class QuickNotePackets {

    public record SharePageC2S(UUID target, String pageName, List<String> lines) implements class_8710 {
        /**
         * Id built from MOD_ID and a path; each payload, the _s2c ones included, has its own path
         * so the two directions stay distinct.
         */
        public static final class_8710.class_9154<SharePageC2S> ID =
                new class_8710.class_9154<>(class_2960.method_60655(QuickNote.MOD_ID, "share_page"));

        public static final class_9139<class_2540, SharePageC2S> CODEC =
                class_9139.method_56438((v, buf) -> {
                    buf.method_10797(v.target());
                    buf.method_10814(v.pageName());
                    buf.method_53002(v.lines().size());
                    for (String s : v.lines()) buf.method_10814(s);
                }, buf -> {
                    UUID tgt = buf.method_10790();
                    String name = buf.method_19772();
                    // A count of zero or less skips the read loop and yields an empty list.
                    int n = buf.readInt();
                    List<String> ls = new ArrayList<>();
                    for (int i = 0; i < n; i++) ls.add(buf.method_19772());
                    return new SharePageC2S(tgt, name, ls);
                });

        /**
         * Links each instance to its type id.
         */
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Carries only lines, with no page name or author; LiveUpdateS2C adds authorUUID for the
     * receiving client.
     */
    public record LiveUpdateC2S(List<String> lines) implements class_8710 {
        public static final class_8710.class_9154<LiveUpdateC2S> ID =
                new class_8710.class_9154<>(class_2960.method_60655(QuickNote.MOD_ID, "live_update"));

        public static final class_9139<class_2540, LiveUpdateC2S> CODEC =
                class_9139.method_56438((v, buf) -> {
                    buf.method_53002(v.lines().size());
                    for (String s : v.lines()) buf.method_10814(s);
                }, buf -> {
                    int n = buf.readInt();
                    List<String> ls = new ArrayList<>();
                    for (int i = 0; i < n; i++) ls.add(buf.method_19772());
                    return new LiveUpdateC2S(ls);
                });

        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record UnshareC2S() implements class_8710 {
        public static final class_8710.class_9154<UnshareC2S> ID =
                new class_8710.class_9154<>(class_2960.method_60655(QuickNote.MOD_ID, "unshare"));

        /**
         * No fields: the encoder writes nothing and the decoder ignores the buffer and builds a
         * fresh record.
         */
        public static final class_9139<class_2540, UnshareC2S> CODEC =
                class_9139.method_56438((v, buf) -> {}, buf -> new UnshareC2S());

        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Names the author whose shared page the client wants removed; QuickNoteClientNetwork drops it
     * locally before sending this.
     */
    public record RemoveSharedC2S(UUID authorUUID) implements class_8710 {
        public static final class_8710.class_9154<RemoveSharedC2S> ID =
                new class_8710.class_9154<>(class_2960.method_60655(QuickNote.MOD_ID, "remove_shared"));

        public static final class_9139<class_2540, RemoveSharedC2S> CODEC =
                class_9139.method_56438((v, buf) -> buf.method_10797(v.authorUUID()),
                        buf -> new RemoveSharedC2S(buf.method_10790()));

        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * authorUUID is the key the client receiver stores the page under, and authorName feeds the
     * toast text.
     */
    public record SharePageS2C(UUID authorUUID, String authorName, String pageName, List<String> lines) implements class_8710 {
        public static final class_8710.class_9154<SharePageS2C> ID =
                new class_8710.class_9154<>(class_2960.method_60655(QuickNote.MOD_ID, "share_page_s2c"));

        public static final class_9139<class_2540, SharePageS2C> CODEC =
                class_9139.method_56438((v, buf) -> {
                    buf.method_10797(v.authorUUID());
                    buf.method_10814(v.authorName());
                    buf.method_10814(v.pageName());
                    buf.method_53002(v.lines().size());
                    for (String s : v.lines()) buf.method_10814(s);
                }, buf -> {
                    UUID uuid = buf.method_10790();
                    String authorName = buf.method_19772();
                    String pageName = buf.method_19772();
                    int n = buf.readInt();
                    List<String> ls = new ArrayList<>();
                    for (int i = 0; i < n; i++) ls.add(buf.method_19772());
                    return new SharePageS2C(uuid, authorName, pageName, ls);
                });

        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Applied on the client only if a page from authorUUID is already stored.
     */
    public record LiveUpdateS2C(UUID authorUUID, List<String> lines) implements class_8710 {
        public static final class_8710.class_9154<LiveUpdateS2C> ID =
                new class_8710.class_9154<>(class_2960.method_60655(QuickNote.MOD_ID, "live_update_s2c"));

        public static final class_9139<class_2540, LiveUpdateS2C> CODEC =
                class_9139.method_56438((v, buf) -> {
                    buf.method_10797(v.authorUUID());
                    buf.method_53002(v.lines().size());
                    for (String s : v.lines()) buf.method_10814(s);
                }, buf -> {
                    UUID uuid = buf.method_10790();
                    int n = buf.readInt();
                    List<String> ls = new ArrayList<>();
                    for (int i = 0; i < n; i++) ls.add(buf.method_19772());
                    return new LiveUpdateS2C(uuid, ls);
                });

        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * On receipt the client drops the stored page for this author.
     */
    public record RemoveSharedS2C(UUID authorUUID) implements class_8710 {
        public static final class_8710.class_9154<RemoveSharedS2C> ID =
                new class_8710.class_9154<>(class_2960.method_60655(QuickNote.MOD_ID, "remove_shared_s2c"));

        public static final class_9139<class_2540, RemoveSharedS2C> CODEC =
                class_9139.method_56438((v, buf) -> buf.method_10797(v.authorUUID()),
                        buf -> new RemoveSharedS2C(buf.method_10790()));

        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }
}
