/*
 * Drives the notes window end to end on the running game the harness starts. Keys, typed
 * characters, clicks and drags go in through the client's input callbacks, and results are read
 * back from three places: the screen's private fields, the files under the temporary home, and the
 * pixels of the last frame. Every test calls open() first, because it sets the screen field that
 * the reflective helpers read. The layout numbers are fixed here: the tab strip at guiY + 50,
 * editor text from guiX + 14 and guiY + 72, and the second row 11 pixels lower. A layout change in
 * the screen must be repeated in this test. File checks come straight after an edit, so they rely
 * on the save happening inside that input call.
 */
package net.torretix.quicknote.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_327;
import net.torretix.quicknote.GameHarness;
import net.torretix.quicknote.QuickNoteClient;
import net.torretix.quicknote.network.QuickNotePackets;
import org.junit.jupiter.api.Test;

class QuickNoteScreenTest extends GameHarness {
    /**
     * Indices into the screen's btnRect array, which clickButton reads. They must follow the
     * screen's button order.
     */
    private static final int COORDS = 0, ADD = 1, DEL = 2, PIN = 3, GLOBAL = 4, IMPORT = 6, EXPORT = 7;
    private static final class_327 FONT = new class_327();
    /**
     * Returns the line list of the page at activePage inside pageLines, which is the page the
     * editor shows.
     */
    private List<String> lines() {
        return this.<List<List<String>>>get(screen, "pageLines").get(get(screen, "activePage"));
    }

    /**
     * Returns a pair of the form {line, column}, read in that order.
     */
    private int[] cursor() {
        return new int[]{get(screen, "cursorLine"), get(screen, "cursorCol")};
    }

    /**
     * The x where editor text starts. A click here lands at column 0, and adding the offset
     * FONT.method_1727 gives for a prefix lands just after that prefix.
     */
    private int editorX() {
        return this.<Integer>get(screen, "guiX") + 14;
    }

    /**
     * The y of the first editor row. Row 1 is drawn 11 pixels lower, so editorY() + 14 hits row 1.
     */
    private int editorY() {
        return this.<Integer>get(screen, "guiY") + 72;
    }

    /**
     * The tab strip is 478 wide and split evenly, and this clicks the centre of the given slot.
     * With 2 tabs, tabW is 239, so slot 1 is clicked at guiX + 1 + 239 + 119.
     */
    private void clickTab(int slot, int tabs) {
        int tabW = 478 / tabs;
        click(this.<Integer>get(screen, "guiX") + 1 + slot * tabW + tabW / 2, this.<Integer>get(screen, "guiY") + 50);
    }

    /**
     * Creates the world or global folder first, because a fresh game directory has neither.
     */
    private void writeNotes(Path file, String json) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    @Test
    void startingTheGameLoadsTheModOnBothSides() {
        // The captured standard-error text from the one-time mod load shared by all tests.
        assertTrue(startLog.contains("QuickNoteMax initialized"));
        assertNotNull(QuickNoteClient.openKey);
        assertEquals(10, PayloadTypeRegistry.playC2S().encode(new QuickNotePackets.LiveUpdateC2S(List.of("ab"))).length);
        assertEquals(16, PayloadTypeRegistry.playS2C().encode(new QuickNotePackets.RemoveSharedS2C(UUID.randomUUID())).length);
        // Fabric's registerGlobalReceiver returns false when a receiver already exists for the ID,
        // so this shows the mod registered its own receivers on both sides.
        assertFalse(ServerPlayNetworking.registerGlobalReceiver(QuickNotePackets.UnshareC2S.ID, (payload, ctx) -> {}));
        assertFalse(ClientPlayNetworking.registerGlobalReceiver(QuickNotePackets.RemoveSharedS2C.ID, (payload, ctx) -> {}));
    }

    @Test
    void nOpensTheWorldsPagesAndEscapeClosesAndSaves() throws IOException {
        Path notes = worldDir().resolve("notes.json");
        // Two pages whose contents arrays line up with the pages array by index.
        writeNotes(notes, "{\"pages\":[\"Ideas\",\"Base\"],\"contents\":[[\"build a farm\"],[\"\"]]}");
        open();
        assertEquals(List.of("Ideas", "Base"), get(screen, "pageNames"));
        assertEquals(List.of("build a farm"), lines());
        // The file is deleted so that its reappearance proves Escape wrote it again.
        Files.delete(notes);
        key(GLFW_KEY_ESCAPE);
        assertNull(client.field_1755);
        assertTrue(Files.readString(notes).contains("build a farm"));
    }

    @Test
    void typingAndMovingEditTheTextAtTheCursor() {
        open();
        type("hello big world");
        key(GLFW_KEY_ENTER);
        type("second");
        key(GLFW_KEY_BACKSPACE);
        key(GLFW_KEY_LEFT, CTRL);
        key(GLFW_KEY_DELETE);
        key(GLFW_KEY_UP);
        key(GLFW_KEY_END);
        key(GLFW_KEY_BACKSPACE, CTRL);
        assertEquals(List.of("hello big ", "econ"), lines());
        key(GLFW_KEY_HOME);
        // From column 0 of "hello big ", a word jump stops at 6, the start of "big".
        key(GLFW_KEY_RIGHT, CTRL);
        assertEquals(6, cursor()[1]);
        // With only two lines, Page Down stops on the last line and Page Up on the first.
        key(GLFW_KEY_PAGE_DOWN);
        assertEquals(1, cursor()[0]);
        key(GLFW_KEY_PAGE_UP);
        assertEquals(0, cursor()[0]);
        click(editorX() + FONT.method_1727("ec"), editorY() + 14);
        assertEquals(List.of(1, 2), List.of(cursor()[0], cursor()[1]));
        // Enough breaks to push the cursor below the view, so scrollLine becomes large enough for
        // a scroll of 4 to take it back by 4.
        for (int i = 0; i < 30; i++) key(GLFW_KEY_ENTER);
        int scroll = get(screen, "scrollLine");
        client.onScroll(0, 4);
        assertEquals(scroll - 4, (int) get(screen, "scrollLine"));
    }

    @Test
    void aSelectionIsReplacedByWhatIsTyped() {
        open();
        type("one two");
        key(GLFW_KEY_HOME);
        // Three Shift+Right presses select "one", which the typed "1" replaces.
        for (int i = 0; i < 3; i++) key(GLFW_KEY_RIGHT, SHIFT);
        type("1");
        assertEquals(List.of("1 two"), lines());
        // A press, a move and a release drag from column 0 to just after "1 t", so Backspace
        // leaves "wo".
        press(editorX(), editorY() + 3);
        client.onCursorPos(editorX() + FONT.method_1727("1 t"), editorY() + 3);
        release(editorX() + FONT.method_1727("1 t"), editorY() + 3);
        key(GLFW_KEY_BACKSPACE);
        assertEquals(List.of("wo"), lines());
        key(GLFW_KEY_A, CTRL);
        key(GLFW_KEY_DELETE);
        // Deleting everything leaves one empty line, not an empty list.
        assertEquals(List.of(""), lines());
    }

    @Test
    void copyCutAndPasteGoThroughTheClipboard() {
        open();
        type("alpha beta");
        key(GLFW_KEY_A, CTRL);
        key(GLFW_KEY_C, CTRL);
        assertEquals("alpha beta", client.field_1774.method_1460());
        key(GLFW_KEY_X, CTRL);
        assertEquals(List.of(""), lines());
        // The pasted newline splits the text into two lines.
        client.field_1774.method_1455("x\ny");
        key(GLFW_KEY_V, CTRL);
        assertEquals(List.of("x", "y"), lines());
    }

    @Test
    void undoAndRedoKeepFiftyStepsPerPage() {
        open();
        // Each typed character is a separate undo step, so one undo removes only the "b".
        type("ab");
        key(GLFW_KEY_Z, CTRL);
        assertEquals(List.of("a"), lines());
        key(GLFW_KEY_Y, CTRL);
        assertEquals(List.of("ab"), lines());
        key(GLFW_KEY_Y, CTRL);
        assertEquals("Nothing to redo", toast());
        // A new page starts with its own empty history.
        clickButton(ADD);
        key(GLFW_KEY_Z, CTRL);
        assertEquals("Nothing to undo", toast());
        type("x".repeat(55));
        // Typing 55 characters gives 55 steps, but only the newest 50 are kept. Fifty undos leave
        // "xxxxx", and the 51st reports there is nothing to undo.
        for (int i = 0; i < 51; i++) key(GLFW_KEY_Z, CTRL);
        assertEquals("Nothing to undo", toast());
        assertEquals(List.of("xxxxx"), lines());
    }

    @Test
    void searchHighlightsCountsAndScrollsToMatches() {
        open();
        type("Apple");
        for (int i = 0; i < 30; i++) key(GLFW_KEY_ENTER);
        type("pineAPPLE");
        key(GLFW_KEY_F, CTRL);
        type("apple");
        assertEquals(2, this.<List<?>>get(screen, "searchMatches").size());
        assertEquals(0, (int) get(screen, "scrollLine"));
        key(GLFW_KEY_ENTER);
        assertEquals(1, (int) get(screen, "searchMatchIdx"));
        assertEquals(30 - 19 + 1, (int) get(screen, "scrollLine"));
        // F3 steps on from the last match, and with 2 matches it wraps to 0.
        key(GLFW_KEY_F3);
        assertEquals(0, (int) get(screen, "searchMatchIdx"));
        type("z");
        assertTrue(this.<List<?>>get(screen, "searchMatches").isEmpty());
        // Escape first closes only the search bar, and the notes screen stays open.
        key(GLFW_KEY_ESCAPE);
        assertFalse(this.<Boolean>get(screen, "showSearch"));
        assertEquals(screen, client.field_1755);
    }

    @Test
    void colourLinesAndCoordinatesAreDrawnInTheirColours() {
        open();
        type("/red alert");
        key(GLFW_KEY_ENTER);
        type("base [10, 64, -3]");
        frames(2);
        // A line starting with /red is drawn in 0xFF5555 and none of it in 0xCCEECC. The next line
        // shows both 0xCCEECC and a separate 0xFFDD44 for the bracketed coordinates.
        assertTrue(drawn(0xFF5555, editorX(), editorY(), 200, 8));
        assertFalse(drawn(0xCCEECC, editorX(), editorY(), 200, 8));
        assertTrue(drawn(0xCCEECC, editorX(), editorY() + 11, 200, 8));
        assertTrue(drawn(0xFFDD44, editorX(), editorY() + 11, 200, 8));
    }

    @Test
    void coordsInsertsWhereThePlayerStands() {
        open();
        type("home ");
        clickButton(COORDS);
        // The harness places Alice at 12.7, 64, -5.2. The expected [12, 64, -5] shows each part is
        // cut toward zero: -5.2 becomes -5, not -6.
        assertEquals(List.of("home [12, 64, -5]"), lines());
    }

    @Test
    void pagesAreAddedSwitchedRenamedSwappedAndRemoved() {
        open();
        clickButton(ADD);
        type("second");
        clickTab(0, 2);
        assertEquals(0, (int) get(screen, "activePage"));
        // Clicking the tab that is already active starts a rename. Six backspaces clear "Page 1"
        // before the new name is typed.
        clickTab(0, 2);
        for (int i = 0; i < 6; i++) key(GLFW_KEY_BACKSPACE);
        type("Ideas");
        key(GLFW_KEY_ENTER);
        assertEquals(List.of("Ideas", "Page 2"), get(screen, "pageNames"));
        int tabW = 478 / 2, tabX = this.<Integer>get(screen, "guiX") + 1, tabY = this.<Integer>get(screen, "guiY") + 50;
        // Pressing tab 0, moving to the border and releasing on tab 1 swaps the two pages. The
        // page content moves with its name.
        press(tabX + tabW / 2, tabY);
        client.onCursorPos(tabX + tabW, tabY);
        release(tabX + tabW + tabW / 2, tabY);
        assertEquals(List.of("Page 2", "Ideas"), get(screen, "pageNames"));
        assertEquals(List.of("second"), this.<List<List<String>>>get(screen, "pageLines").get(0));
        clickButton(ADD);
        tabW = 478 / 3;
        press(tabX + tabW / 2, tabY);
        client.onCursorPos(tabX + tabW, tabY);
        // With 3 tabs, dropping slot 0 on slot 2 moves the page rather than swapping. ["Page
        // 2","Ideas","Page 3"] becomes ["Ideas","Page 3","Page 2"]. DEL then removes "Page 2", so
        // the dragged tab was the active one.
        release(tabX + 2 * tabW + tabW / 2, tabY);
        assertEquals(List.of("Ideas", "Page 3", "Page 2"), get(screen, "pageNames"));
        clickButton(DEL);
        assertEquals(List.of("Ideas", "Page 3"), get(screen, "pageNames"));
    }

    @Test
    void pageRulesLimitEightAndResetTheLast() {
        open();
        // From one page, seven adds reach the limit of 8, and the eighth click only shows the
        // toast.
        for (int i = 0; i < 8; i++) clickButton(ADD);
        assertEquals(8, this.<List<?>>get(screen, "pageNames").size());
        assertEquals("Maximum 8 pages!", toast());
        clickButton(PIN);
        clickButton(GLOBAL);
        // Redraws so that btnRect holds current rectangles before the DEL clicks.
        frames(1);
        for (int i = 0; i < 7; i++) clickButton(DEL);
        type("keep?");
        clickTab(0, 1);
        clickTab(0, 1);
        type("X");
        // Escape drops the half-typed rename, so the name stays "Page 1".
        key(GLFW_KEY_ESCAPE);
        clickTab(0, 1);
        clickTab(0, 1);
        for (int i = 0; i < 6; i++) key(GLFW_KEY_BACKSPACE);
        // A name of only spaces is rejected and the old name is kept.
        type("   ");
        key(GLFW_KEY_ENTER);
        assertEquals(List.of("Page 1"), get(screen, "pageNames"));
        clickTab(0, 1);
        clickTab(0, 1);
        type("!");
        key(GLFW_KEY_ENTER);
        assertEquals(List.of("Page 1!"), get(screen, "pageNames"));
        // Deleting the only page resets it: the name goes back to "Page 1" and the text is
        // cleared.
        clickButton(DEL);
        assertEquals("Page reset", toast());
        assertEquals(List.of("Page 1"), get(screen, "pageNames"));
        assertEquals(List.of(""), lines());
    }

    @Test
    void pinnedPagesComeFirstWithAGoldIcon() {
        open();
        clickButton(ADD);
        clickButton(PIN);
        assertEquals("Page pinned", toast());
        frames(1);
        // The gold icon is looked for in the left 240 pixels of the tab row, which is slot 0.
        assertTrue(drawn(0xFFCC00, this.<Integer>get(screen, "guiX"), this.<Integer>get(screen, "guiY") + 44, 240, 22));
        // Pinned pages are drawn first. Slot 1 therefore holds page index 0, and slot 0 holds the
        // pinned page at index 1.
        clickTab(1, 2);
        assertEquals(0, (int) get(screen, "activePage"));
        clickTab(0, 2);
        assertEquals(1, (int) get(screen, "activePage"));
        clickButton(PIN);
        assertEquals("Page unpinned", toast());
    }

    @Test
    void aGlobalPageIsWrittenToTheGlobalNotes() throws IOException {
        open();
        type("everywhere");
        clickButton(GLOBAL);
        assertEquals("Page is now global", toast());
        String global = Files.readString(home.resolve("game/quicknote/global/notes.json"));
        // The global file holds the text and a true flag.
        assertTrue(global.contains("everywhere") && global.contains("true"));
        clickButton(GLOBAL);
        assertEquals("Page is now local", toast());
        assertFalse(Files.readString(home.resolve("game/quicknote/global/notes.json")).contains("everywhere"));
    }

    @Test
    void globalPagesAreMergedIntoTheWorldsPagesOnLoad() throws IOException {
        writeNotes(worldDir().resolve("notes.json"), "{\"pages\":[\"Local\",\"List\"],\"contents\":[[\"a\"],[\"old\"]],\"global\":[false,true]}");
        writeNotes(home.resolve("game/quicknote/global/notes.json"), "{\"pages\":[\"List\",\"Trades\"],\"contents\":[[\"new\"],[\"emerald\"]]}");
        open();
        // Pages are matched by name. "List" takes its content from the global file ("new" replaces
        // "old"), "Trades" is added at the end, and both are flagged global.
        assertEquals(List.of("Local", "List", "Trades"), get(screen, "pageNames"));
        assertEquals(List.of(List.of("a"), List.of("new"), List.of("emerald")), get(screen, "pageLines"));
        assertEquals(List.of(false, true, true), get(screen, "pageGlobal"));
    }

    @Test
    void aNewWorldShowsTheGlobalPagesOnItsFirstOpening() throws IOException {
        writeNotes(home.resolve("game/quicknote/global/notes.json"), "{\"pages\":[\"Trades\"],\"contents\":[[\"emerald\"]]}");
        open();
        assertEquals(List.of("Trades"), get(screen, "pageNames"));
        assertEquals(List.of("emerald"), lines());
    }

    @Test
    void anUnreadableNotesFileIsKeptAsideInsteadOfOverwritten() throws IOException {
        // The contents array is left unclosed, so the file cannot be parsed.
        writeNotes(worldDir().resolve("notes.json"), "{\"pages\":[\"Base\"],\"contents\":[[\"iron farm\"]");
        writeNotes(home.resolve("game/quicknote/global/notes.json"), "{\"pages\":[\"Trades\"],\"contents\":[[\"emerald\"]]}");
        open();
        assertTrue(toast().startsWith("Load failed, kept as notes_unreadable_"));
        assertEquals(List.of("Trades"), get(screen, "pageNames"));
        // An edit triggers a save. The renamed copy must still hold the old text afterwards.
        type("x");
        try (Stream<Path> files = Files.list(worldDir())) {
            Path kept = files.filter(p -> p.getFileName().toString().startsWith("notes_unreadable_")).findFirst().orElseThrow();
            assertTrue(Files.readString(kept).contains("iron farm"));
        }
    }

    @Test
    void everyEditIsSavedUnderTheLevelName() throws IOException {
        open();
        clickButton(PIN);
        type("saved");
        String json = Files.readString(worldDir().resolve("notes.json"));
        // Whitespace is stripped before comparing, which is why "Page 1" appears as "Page1". The
        // four arrays run in parallel, one entry per page.
        assertTrue(json.replaceAll("\\s", "").contains("\"pages\":[\"Page1\"],\"contents\":[[\"saved\"]],\"pinned\":[true],\"global\":[false]"), json);
    }

    @Test
    void everyTenthSaveKeepsTheNewestFiveBackups() throws IOException {
        Path backups = worldDir().resolve("backups");
        Files.createDirectories(backups);
        // Six old backups whose dates sort them oldest first.
        for (int i = 1; i <= 6; i++) Files.writeString(backups.resolve("notes_2000-01-0" + i + "_00-00-00.json"), "{}");
        open();
        type("123456789");
        // Nine keystrokes leave the folder at six files. The tenth save writes a new backup and
        // prunes to five, which drops the 01 and 02 files. The new file sorts last, after the 2000
        // dates.
        assertEquals(6, Files.list(backups).count());
        type("0");
        try (Stream<Path> files = Files.list(backups)) {
            List<String> names = files.map(p -> p.getFileName().toString()).sorted().toList();
            assertEquals(5, names.size());
            assertEquals("notes_2000-01-03_00-00-00.json", names.get(0));
            assertTrue(Files.readString(backups.resolve(names.get(4))).contains("1234567890"));
        }
    }

    @Test
    void exportWritesTheWorldsPagesToTheDesktop() throws IOException {
        open();
        clickButton(EXPORT);
        // user.home points to the temporary home, which has no Desktop folder yet, so the export
        // fails.
        assertTrue(toast().startsWith("Export failed: "));
        Files.createDirectories(home.resolve("Desktop"));
        type("first line");
        clickButton(PIN);
        clickButton(EXPORT);
        assertEquals("Exported to Desktop!", toast());
        try (Stream<Path> files = Files.list(home.resolve("Desktop"))) {
            Path file = files.findFirst().orElseThrow();
            assertTrue(file.getFileName().toString().startsWith("quicknote_Test World_"));
            // Each page is written under a "=== name ===" header, with [PIN] marking a pinned
            // page.
            assertTrue(Files.readString(file).contains("=== Page 1 [PIN] ===\nfirst line\n"));
        }
    }

    @Test
    void importReplacesThePagesWithTheNewestDesktopFile() throws IOException {
        Path desktop = Files.createDirectories(home.resolve("Desktop"));
        open();
        clickButton(IMPORT);
        assertEquals("No quicknote file on Desktop", toast());
        // This file has no "=== " header, so it is rejected.
        Files.writeString(desktop.resolve("quicknote_old.txt"), "no headers here\n");
        clickButton(IMPORT);
        assertEquals("Invalid format", toast());
        Files.writeString(desktop.resolve("quicknote_new.txt"), "QuickNote Export\n\n=== Ideas [PIN] ===\nfarm\nmore\n\n=== Base [GLOBAL] ===\nx\n");
        // The newer modification time makes this file the one imported over quicknote_old.txt.
        desktop.resolve("quicknote_new.txt").toFile().setLastModified(System.currentTimeMillis() + 5000);
        clickButton(IMPORT);
        assertEquals(List.of("Ideas", "Base"), get(screen, "pageNames"));
        // The text before the first header is dropped, and so are the blank lines that end each
        // section. [PIN] and [GLOBAL] set the flags.
        assertEquals(List.of(List.of("farm", "more"), List.of("x")), get(screen, "pageLines"));
        assertEquals(List.of(true, false), get(screen, "pagePinned"));
        assertEquals(List.of(false, true), get(screen, "pageGlobal"));
    }
}
