/*
 * Checks page sharing across real connections to the world Alice hosts. Alice acts through the
 * window, and the other players are raw connections that send payloads and collect what the server
 * sends them. Each await renders frames while it polls, so client-side packets are handled between
 * checks. Received pages live in state held by QuickNoteClientNetwork, so each test ends by
 * removing every received page and closing its peers.
 */
package net.torretix.quicknote.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;
import net.minecraft.class_4844;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_8710;
import net.torretix.quicknote.GameHarness;
import net.torretix.quicknote.client.gui.QuickNoteScreen;
import net.torretix.quicknote.client.gui.ShareScreen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Alice plays in the window and hosts the world; the other players are plain connections to her server. */
class SharingTest extends GameHarness {
    /**
     * The button index that opens the Share screen, or toggles the shared panel once a page is
     * shared.
     */
    private static final int SHARE = 5;
    /**
     * UUIDs derived from player names, so that expected packets can name their author in advance.
     */
    private static final UUID ALICE = class_4844.getOfflinePlayerUuid("Alice");
    private static final UUID BOB = class_4844.getOfflinePlayerUuid("Bob");
    private static final UUID CAROL = class_4844.getOfflinePlayerUuid("Carol");
    /**
     * Every connection opened by join, closed after each test.
     */
    private final List<class_634> peers = new ArrayList<>();

    /** A player joining Alice's world; what the server sends it lands in its inbox. */
    private class_634 join(String name, List<class_8710> inbox) throws IOException {
        // The third argument receives each payload the server sends to this peer.
        class_634 peer = new class_634("127.0.0.1:" + port, name, inbox::add);
        peers.add(peer);
        return peer;
    }

    /**
     * Polls for up to 5000 ms and renders one frame per check, so incoming packets are processed
     * while the loop waits.
     */
    private void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            frames(1);
        }
    }

    /** Alice opens the Share screen and shares her page with the player in the given row. */
    private void shareWith(int players, int row) {
        // The player list includes Alice, so two players means one peer is visible.
        await(() -> client.method_1562().method_2880().size() == players);
        clickButton(SHARE);
        // Picks a row (rows are 13 pixels apart from y 324), then the button at 430,465 sends the
        // page and returns to the notes screen.
        click(450, 324 + 13 * row);
        click(430, 465);
    }

    @AfterEach
    void leave() {
        // The keys are copied first, so the loop does not depend on whether sendRemoveShared
        // changes the map.
        for (UUID author : new ArrayList<>(QuickNoteClientNetwork.getReceivedPages().keySet())) QuickNoteClientNetwork.sendRemoveShared(author);
        peers.forEach(class_634::disconnect);
    }

    @Test
    void sharingSendsThePageToThePickedPlayer() throws IOException {
        open();
        type("Raid plan");
        clickButton(SHARE);
        assertTrue(this.<List<?>>get(client.field_1755, "players").isEmpty());
        // With no other player listed, the button at 592,465 goes back to the notes screen.
        click(592, 465);
        assertEquals(screen, client.field_1755);
        List<class_8710> bob = new CopyOnWriteArrayList<>(), carol = new CopyOnWriteArrayList<>();
        join("Carol", carol);
        join("Bob", bob);
        await(() -> client.method_1562().method_2880().size() == 3);
        clickButton(SHARE);
        List<class_640> listed = get(client.field_1755, "players");
        // Alice is left out of the list, and it is in name order even though Carol joined first.
        // Row 1 is therefore Carol.
        assertEquals(List.of("Bob", "Carol"), listed.stream().map(p -> p.method_2966().getName()).toList());
        click(450, 324 + 13);
        click(430, 465);
        assertEquals(screen, client.field_1755);
        assertEquals("Page shared!", toast());
        assertTrue(this.<Boolean>get(screen, "isSharing"));
        await(() -> !carol.isEmpty());
        assertEquals(new QuickNotePackets.SharePageS2C(ALICE, "Alice", "Page 1", List.of("Raid plan")), carol.get(0));
        assertTrue(bob.isEmpty());
    }

    @Test
    void aReceivedPageShowsInTheSharedPanel() throws IOException {
        open();
        // The first field is the recipient, here Alice.
        join("Bob", new ArrayList<>()).send(new QuickNotePackets.SharePageC2S(ALICE, "Trades", List.of("", "emerald", "", "diamond", "gold", "iron")));
        await(() -> "Bob shared a page with you!".equals(toast()));
        assertEquals(List.of(BOB), List.copyOf(QuickNoteClientNetwork.getReceivedPages().keySet()));
        clickButton(SHARE);
        assertTrue(this.<Boolean>get(screen, "showSharedPanel"));
        frames(1);
        int lineX = 362 + 8, firstLine = 554 + 18 + 16;
        // Six lines are sent, but the shared colour is found on the third row and not on the
        // fourth.
        assertTrue(drawn(0xCCEECC, lineX, firstLine + 22, 100, 8));
        assertFalse(drawn(0xCCEECC, lineX, firstLine + 33, 100, 8));
    }

    @Test
    void liveUpdatesReachTheRecipientsAboutTwentyFramesLater() throws IOException, InterruptedException {
        List<class_8710> bob = new CopyOnWriteArrayList<>();
        join("Bob", bob);
        class_634 carol = join("Carol", new ArrayList<>());
        open();
        shareWith(3, 0);
        await(() -> !bob.isEmpty());
        type("!");
        frames(19);
        // After 19 frames and a pause, Bob still has only the share. The edit has not been sent
        // yet, and it arrives only on a later frame.
        Thread.sleep(300);
        assertEquals(1, bob.size());
        await(() -> bob.size() == 2);
        assertEquals(new QuickNotePackets.LiveUpdateS2C(ALICE, List.of("!")), bob.get(1));
        key(GLFW.GLFW_KEY_BACKSPACE);
        await(() -> bob.size() == 3);
        assertEquals(new QuickNotePackets.LiveUpdateS2C(ALICE, List.of("")), bob.get(2));

        // Carol shares with Alice, and her live update then replaces the lines Alice holds for
        // her.
        carol.send(new QuickNotePackets.SharePageC2S(ALICE, "Mine", List.of("old")));
        await(() -> QuickNoteClientNetwork.getReceivedPages().containsKey(CAROL));
        carol.send(new QuickNotePackets.LiveUpdateC2S(List.of("new")));
        await(() -> QuickNoteClientNetwork.getReceivedPages().get(CAROL).lines.equals(List.of("new")));
    }

    @Test
    void stopSharingRemovesTheRecipientsCopy() throws IOException {
        List<class_8710> bob = new CopyOnWriteArrayList<>();
        join("Bob", bob);
        open();
        shareWith(2, 0);
        clickButton(SHARE);
        frames(1);
        // The red button sits near the top of the shared panel, and the click below lands inside
        // it.
        assertTrue(drawn(0xFF7777, 362 + 85, 554 + 16 - 20, 130, 16));
        click(362 + 150, 554 + 16 - 12);
        assertEquals("Stopped sharing", toast());
        assertFalse(this.<Boolean>get(screen, "isSharing"));
        await(() -> bob.size() == 2);
        assertEquals(new QuickNotePackets.RemoveSharedS2C(ALICE), bob.get(1));
    }

    @Test
    void removingAReceivedPageStopsItsUpdates() throws IOException {
        List<class_8710> bob = new CopyOnWriteArrayList<>();
        class_634 bobConnection = join("Bob", bob);
        open();
        bobConnection.send(new QuickNotePackets.SharePageC2S(ALICE, "Mine", List.of("x")));
        await(() -> !QuickNoteClientNetwork.getReceivedPages().isEmpty());
        clickButton(SHARE);
        frames(1);
        int removeWidth = new net.minecraft.class_327().method_1727("✕ Remove") + 8;
        // The remove button is right-aligned 8 pixels in from the edge of the 300-wide panel, and
        // the click lands 4 pixels inside it.
        click(362 + 300 - removeWidth - 8 + 4, 554 + 18 + 62 - 14 + 5);
        assertEquals("Removed shared page from Bob", toast());
        assertTrue(QuickNoteClientNetwork.getReceivedPages().isEmpty());
        // After removal, Bob's live update adds nothing. Only a fresh share brings his page back,
        // with "y" rather than "later".
        bobConnection.send(new QuickNotePackets.LiveUpdateC2S(List.of("later")));
        bobConnection.send(new QuickNotePackets.SharePageC2S(ALICE, "Again", List.of("y")));
        await(() -> !QuickNoteClientNetwork.getReceivedPages().isEmpty());
        assertEquals(List.of("y"), QuickNoteClientNetwork.getReceivedPages().get(BOB).lines);
    }

    @Test
    void theServerRelaysOnlyToTheCurrentRecipients() throws IOException {
        List<class_8710> bob = new CopyOnWriteArrayList<>(), carol = new CopyOnWriteArrayList<>(), dave = new CopyOnWriteArrayList<>();
        class_634 bobConnection = join("Bob", bob), carolConnection = join("Carol", carol);
        join("Dave", dave);
        await(() -> client.method_1562().method_2880().size() == 4);
        // A share to a UUID no one holds produces no packet at all.
        bobConnection.send(new QuickNotePackets.SharePageC2S(UUID.randomUUID(), "Nobody", List.of()));
        bobConnection.send(new QuickNotePackets.SharePageC2S(CAROL, "Plan", List.of("a")));
        bobConnection.send(new QuickNotePackets.LiveUpdateC2S(List.of("b")));
        await(() -> carol.size() == 2);
        assertEquals(List.of(new QuickNotePackets.SharePageS2C(BOB, "Bob", "Plan", List.of("a")),
                new QuickNotePackets.LiveUpdateS2C(BOB, List.of("b"))), carol);

        carolConnection.send(new QuickNotePackets.RemoveSharedC2S(BOB));
        // Bob receiving this share shows the server has handled Carol's removal sent before it.
        carolConnection.send(new QuickNotePackets.SharePageC2S(BOB, "Ack", List.of()));
        await(() -> bob.size() == 1);
        bobConnection.send(new QuickNotePackets.LiveUpdateC2S(List.of("c")));
        // Carol had removed Bob's page, so "c" never reaches her. The new share adds her back, and
        // Unshare then sends her the remove.
        bobConnection.send(new QuickNotePackets.SharePageC2S(CAROL, "Plan", List.of("d")));
        bobConnection.send(new QuickNotePackets.UnshareC2S());
        await(() -> carol.size() == 4);
        assertEquals(List.of(new QuickNotePackets.SharePageS2C(BOB, "Bob", "Plan", List.of("d")),
                new QuickNotePackets.RemoveSharedS2C(BOB)), carol.subList(2, 4));
        assertTrue(dave.isEmpty());
    }

    @Test
    void aJoinedGameKeepsItsNotesUnderTheServerAddress() throws IOException {
        class_310 bob = new class_310(home.resolve("bob").toFile(), "Bob", 0, 64, 0);
        try {
            bob.joinServer("127.0.0.1:" + port);
            assertFalse(bob.method_1496());
            bob.onKey(GLFW.GLFW_KEY_N, 0, GLFW.GLFW_PRESS, 0);
            bob.tick();
            assertTrue(bob.field_1755 instanceof QuickNoteScreen);
            bob.onChar('b');
            // The colon in the server address becomes an underscore in the folder name. The file
            // is written on the keystroke.
            assertTrue(Files.readString(home.resolve("bob/quicknote/127.0.0.1_" + port + "/notes.json")).contains("\"b\""));
        } finally {
            bob.close();
        }
    }
}
