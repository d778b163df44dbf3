/*
 * Encodes each payload record into a fresh buffer with its own codec and decodes it again.
 * Equality of the two values shows that the write order matches the read order.
 */
package net.torretix.quicknote.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_9139;
import org.junit.jupiter.api.Test;

class QuickNotePacketsTest {
    /**
     * A fixed UUID, so the same values are encoded on every run.
     */
    private static final UUID ID = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e");
    /**
     * The lines include an empty string and non-ASCII characters, which the string encoding must
     * carry unchanged.
     */
    private static final List<String> LINES = List.of("/red first line", "", "[1, 64, -3] ünïcode ✦");

    private static <T> void assertRoundTrip(class_9139<class_2540, T> codec, T value) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        codec.encode(buf, value);
        assertEquals(value, codec.decode(buf));
    }

    @Test
    void everyPayloadSurvivesItsCodec() {
        // Empty page names are included to cover zero-length strings.
        assertRoundTrip(QuickNotePackets.SharePageC2S.CODEC, new QuickNotePackets.SharePageC2S(ID, "", LINES));
        assertRoundTrip(QuickNotePackets.LiveUpdateC2S.CODEC, new QuickNotePackets.LiveUpdateC2S(LINES));
        assertRoundTrip(QuickNotePackets.UnshareC2S.CODEC, new QuickNotePackets.UnshareC2S());
        assertRoundTrip(QuickNotePackets.RemoveSharedC2S.CODEC, new QuickNotePackets.RemoveSharedC2S(ID));
        assertRoundTrip(QuickNotePackets.SharePageS2C.CODEC, new QuickNotePackets.SharePageS2C(ID, "Alice", "", LINES));
        assertRoundTrip(QuickNotePackets.LiveUpdateS2C.CODEC, new QuickNotePackets.LiveUpdateS2C(ID, LINES));
        assertRoundTrip(QuickNotePackets.RemoveSharedS2C.CODEC, new QuickNotePackets.RemoveSharedS2C(ID));
    }
}
