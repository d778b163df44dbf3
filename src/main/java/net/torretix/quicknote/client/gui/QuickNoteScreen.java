/*
 * Implements a multi-page note editor panel that draws every part by hand and keeps each page's
 * name, lines, pinned flag, global flag and undo and redo stacks in parallel lists indexed by
 * page, with activePage choosing the page being edited. Each call of method_25394 recomputes the
 * size from field_22789 and field_22790, rebuilds the button rectangles and then draws the layers
 * in a fixed order, so the mouse methods hit-test against the last drawn layout. Most text edits
 * take an undo snapshot first and call saveNotesSilent afterwards, which writes a per-world JSON
 * file and a global JSON file and rotates backups. Sharing goes through QuickNoteClientNetwork,
 * and edits made while sharing are sent as one delayed live update.
 */
package net.torretix.quicknote.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.torretix.quicknote.QuickNote;
import net.torretix.quicknote.network.QuickNoteClientNetwork;
import org.lwjgl.glfw.GLFW;

/**
 * Main QuickNote GUI.
 *
 * Layout:
 *  Header (42px): title, world name, page and cursor position
 *  Tab bar (22px): pinned pages with gold block icon, global pages with lapis block icon
 *  Editor: colored lines and coordinates, selection, search highlight
 *  Search bar (20px): appears on Ctrl+F
 *  Footer (36px): Coords, +Page, ×Page, Pin, Global, Share, Import, Export
 *  Shared panel: toggled with Share while pages are shared
 */
public class QuickNoteScreen extends net.minecraft.class_437 {
    /**
     * Used both to write and to read the notes files; pretty printing puts each list entry on its
     * own line in the saved JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Fixed band heights in GUI units; editorH subtracts them from GUI_HEIGHT, so changing any one
     * of them resizes the editor area.
     */
    private static final int HEADER_H    = 42;
    private static final int TAB_H       = 22;
    private static final int FOOTER_H    = 36;
    private static final int LINE_H      = 11;
    private static final int PADDING     = 14;
    private static final int SEARCH_H    = 18;

    /**
     * Recomputed from field_22789 and field_22790 by method_25426 and on every method_25394 call;
     * 400 and 300 apply only before the first of those calls.
     */
    private int GUI_WIDTH  = 400;
    private int GUI_HEIGHT = 300;

    /**
     * Colours are ARGB with alpha in the top byte, so a value such as COL_EDITOR_BG with alpha
     * 0xBB draws partly see-through.
     */
    private static final int COL_ACCENT      = 0xFF3ED97A;
    private static final int COL_ACCENT_DIM  = 0xFF1A6635;
    private static final int COL_TAB_ACTIVE  = 0xEE142814;
    private static final int COL_TAB_HOVER   = 0x881A3020;
    private static final int COL_TAB_IDLE    = 0x440D180D;
    private static final int COL_EDITOR_BG   = 0xBB08100A;
    private static final int COL_EDITOR_BDR  = 0x55336633;
    private static final int COL_SEL         = 0x5522CC66;
    private static final int COL_CURSOR      = 0xFF66FFAA;
    private static final int COL_SEARCH_HL   = 0x55FFCC00;
    private static final int COL_SEARCH_CUR  = 0xAAFF8800;
    private static final int COL_TEXT        = 0xFFCCEECC;
    private static final int COL_TEXT_COORDS = 0xFFFFDD44;
    private static final int COL_SCROLL_BG   = 0x22FFFFFF;
    private static final int COL_SCROLL_FG   = 0x883ED97A;
    private static final int COL_WORLD_TEXT  = 0xFF447755;
    private static final int COL_INFO_TEXT   = 0xFF2D5540;
    private static final int COL_TITLE       = 0xFF66FFAA;
    private static final int COL_BTN_BG      = 0xFF0F1F0F;
    private static final int COL_BTN_HOVER   = 0xFF163316;
    private static final int COL_BTN_BORDER  = 0xFF264426;
    private static final int COL_BTN_TEXT    = 0xFF88EEA0;
    private static final int COL_BTN_DEL_BG  = 0xFF1A0808;
    private static final int COL_BTN_DEL_HV  = 0xFF2A1010;
    private static final int COL_BTN_DEL_BD  = 0xFF441818;
    private static final int COL_BTN_DEL_TX  = 0xFFFF7777;
    // Block icon colors
    private static final int COL_GOLD_BLK    = 0xFFFFCC00;
    private static final int COL_GOLD_BDR    = 0xFF997700;
    private static final int COL_LAPIS_BLK   = 0xFF2266CC;
    private static final int COL_LAPIS_BDR   = 0xFF0A3A88;

    /**
     * Matches exactly the "[x, y, z]" text that insertCoords writes: three integers with optional
     * minus signs and one space after each comma, so "[1,2,3]" without spaces is not highlighted.
     */
    private static final Pattern COORDS_PAT = Pattern.compile("\\[-?\\d+, -?\\d+, -?\\d+]");
    /**
     * Insertion-ordered so lineColorInfo tests prefixes in the order listed; every key ends in a
     * space, so a line must start with "/red " rather than just "/red", and the prefix length
     * returned includes that space.
     */
    private static final Map<String, Integer> COLOR_CMDS = new java.util.LinkedHashMap<>();
    static {
        COLOR_CMDS.put("/red ",    0xFFFF5555);
        COLOR_CMDS.put("/green ",  0xFF55FF55);
        COLOR_CMDS.put("/blue ",   0xFF55AAFF);
        COLOR_CMDS.put("/yellow ", 0xFFFFFF55);
        COLOR_CMDS.put("/aqua ",   0xFF55FFFF);
        COLOR_CMDS.put("/purple ", 0xFFFF55FF);
        COLOR_CMDS.put("/orange ", 0xFFFFAA00);
        COLOR_CMDS.put("/gray ",   0xFFAAAAAA);
        COLOR_CMDS.put("/white ",  0xFFFFFFFF);
        COLOR_CMDS.put("/gold ",   0xFFFFAA00);
    }

    // State
    private List<String> pageNames = new ArrayList<>();
    /**
     * Index i in pageNames, pageLines, pagePinned, pageGlobal and the undo and redo stacks all
     * describe the same page, so every add, remove, swap and clear has to touch all of them
     * together. Each pageLines entry holds one String per text line, and newLines gives an empty
     * page as a single "" line.
     */
    private List<List<String>> pageLines = new ArrayList<>();
    private List<Boolean> pagePinned = new ArrayList<>();
    private List<Boolean> pageGlobal = new ArrayList<>();

    /**
     * Index into the page lists, not a tab position; tabOrder maps tab positions to these indices.
     */
    private int activePage = 0;

    // Undo/redo
    private static final int MAX_UNDO = 50;
    /**
     * One stack per page with the newest snapshot at the head (push and pop), each entry a full
     * copy of that page's line list; pushUndo keeps at most MAX_UNDO entries.
     */
    private List<ArrayDeque<List<String>>> pageUndoStack = new ArrayList<>();
    private List<ArrayDeque<List<String>>> pageRedoStack  = new ArrayList<>();

    private int cursorLine = 0, cursorCol = 0;
    /**
     * scrollLine is the index of the first visible line; scrollX is a pixel offset subtracted from
     * every line's x position.
     */
    private int scrollLine = 0, scrollX = 0;
    /**
     * Counts method_25394 calls; blink phases come from its remainder, for example the cursor
     * shows while cursorBlink % 40 < 22.
     */
    private long cursorBlink = 0;

    // Selection
    private int selStartLine = -1, selStartCol = -1;
    /**
     * A selection runs from the anchor (selStartLine, selStartCol) to the end (selEndLine,
     * selEndCol), which follows the cursor; either end may come first, so readers go through
     * selMin and selMax. selStartLine of -1 means no selection, and two equal ends also count as
     * none in hasSel.
     */
    private int selEndLine   = -1, selEndCol   = -1;

    /**
     * Set when a press lands in the editor; the anchor is the press position and becomes the
     * selection start on every drag event until release.
     */
    private boolean mouseDragging  = false;
    private int dragAnchorLine = -1, dragAnchorCol = -1;

    // Tab drag visual
    private int dragTabStartIdx = -1;
    /**
     * dragTabStartIdx is a position in tabOrder, not a page index. dragTabActive turns true only
     * after the pointer moves more than 5 pixels horizontally from dragTabAnchorX, so a plain
     * click never reorders pages.
     */
    private int dragTabCurrentX = 0;
    private int dragTabAnchorX  = 0;
    private boolean dragTabActive = false;

    /**
     * toastTimer counts down once per drawToast call; toastErr picks the red or green style.
     */
    private String toastMsg = null;
    private int    toastTimer = 0;
    private boolean toastErr = false;

    /**
     * Indices into btnRect and the values onBtn switches on; BTN_COUNT must equal the number of
     * ids because the hit-test loops run up to it.
     */
    private static final int BTN_COORDS = 0, BTN_ADD = 1, BTN_DEL = 2;
    private static final int BTN_PIN    = 3, BTN_GLOBAL = 4, BTN_SHARE = 5;
    private static final int BTN_IMPORT = 6, BTN_EXPORT = 7;
    private static final int BTN_COUNT  = 8;

    /**
     * Rows hold {x, y, width, height} and are rebuilt by computeButtonRects on every draw. Before
     * the first draw all rows are zero-sized, and the half-open hit tests match nothing.
     */
    private final int[][] btnRect = new int[BTN_COUNT][4];
    private int hoveredBtn = -1;
    private int guiX, guiY;

    /**
     * Countdown, in draw calls, until the current lines are sent as a live update; 0 means nothing
     * is pending.
     */
    private int liveUpdateTick = 0;
    private static final int LIVE_UPDATE_DELAY = 20;

    private boolean isSharing = false;
    private boolean showSharedPanel = false;
    private boolean showSearch = false;
    private String searchQuery = "";
    private int searchMatchIdx = 0;
    /**
     * Each entry is {line, startCol, endCol} for one case-insensitive hit in the current page;
     * searchMatchIdx points at the one drawn in the stronger colour.
     */
    private final List<int[]> searchMatches = new ArrayList<>();

    /**
     * Page index whose tab is being renamed, or -1; while it is set, every key and typed character
     * goes to renameBuffer.
     */
    private int renamingTab = -1;
    private String renameBuffer = "";

    /**
     * Time and page of the last tab press, used to detect a second press on the same tab within
     * 400 ms.
     */
    private long lastTabClickMs = 0;
    private int lastTabClickIdx = -1;

    /**
     * Counts saves made by this screen object; every BACKUP_INTERVAL-th save also copies
     * notes.json into the backup folder, which keeps MAX_BACKUPS copies.
     */
    private int saveCount = 0;
    private static final int BACKUP_INTERVAL = 10;
    private static final int MAX_BACKUPS = 5;

    // =========================================================================

    public QuickNoteScreen() {
        super(net.minecraft.class_2561.method_43470("QuickNote"));
        // Loading comes first because all drawing and editing index pageLines by activePage; if
        // loading yields no pages, a blank one is created so that index 0 exists.
        loadNotes();
        if (pageNames.isEmpty()) addPage("Page 1");
    }

    /**
     * Appends one entry to every parallel list, which keeps their sizes equal.
     */
    private void addPage(String name) {
        pageNames.add(name); pageLines.add(newLines());
        pagePinned.add(false); pageGlobal.add(false);
        pageUndoStack.add(new ArrayDeque<>());
        pageRedoStack.add(new ArrayDeque<>());
    }

    /**
     * A fresh page body is one empty line, so cursor position (0, 0) is valid on it.
     */
    private List<String> newLines() { List<String> l = new ArrayList<>(); l.add(""); return l; }
    /**
     * Returns the live list held in pageLines, so edits made through it change the page directly.
     */
    private List<String> currentLines() { return pageLines.get(activePage); }

    // =========================================================================
    // UNDO / REDO
    // =========================================================================

    private void pushUndo() {
        // Snapshots the page before a change. A shallow copy of the list is enough because Strings
        // are immutable. Entries beyond MAX_UNDO are dropped from the tail, which holds the
        // oldest, and redo is cleared because a new edit ends the redo chain.
        if (activePage >= pageUndoStack.size()) return;
        ArrayDeque<List<String>> stack = pageUndoStack.get(activePage);
        stack.push(new ArrayList<>(currentLines()));
        while (stack.size() > MAX_UNDO) stack.pollLast();
        pageRedoStack.get(activePage).clear();
    }

    /**
     * Moves the current lines onto the redo stack and restores the newest snapshot. clampCursor
     * follows because the restored text may have fewer or shorter lines than the cursor points
     * into. The result is saved and, while sharing, queued as a live update.
     */
    private void undo() {
        if (activePage >= pageUndoStack.size()) return;
        ArrayDeque<List<String>> us = pageUndoStack.get(activePage);
        if (us.isEmpty()) { showToast("Nothing to undo", true); return; }
        pageRedoStack.get(activePage).push(new ArrayList<>(currentLines()));
        pageLines.set(activePage, new ArrayList<>(us.pop()));
        clampCursor(); saveNotesSilent(); onTextChanged();
        showToast("Undo", false);
    }

    /**
     * Mirror of undo. Current lines go onto the undo stack directly instead of through pushUndo,
     * so redo is not cleared and successive redos can continue.
     */
    private void redo() {
        if (activePage >= pageRedoStack.size()) return;
        ArrayDeque<List<String>> rs = pageRedoStack.get(activePage);
        if (rs.isEmpty()) { showToast("Nothing to redo", true); return; }
        pageUndoStack.get(activePage).push(new ArrayList<>(currentLines()));
        pageLines.set(activePage, new ArrayList<>(rs.pop()));
        clampCursor(); saveNotesSilent(); onTextChanged();
        showToast("Redo", false);
    }

    // =========================================================================
    // TAB ORDER — pinned first
    // =========================================================================

    private List<Integer> tabOrder() {
        // Builds display order: indices of pinned pages first, then the rest, each group in list
        // order. For example pinned flags [false, true, false, true] give [1, 3, 0, 2], so tab
        // position 0 shows page 1.
        List<Integer> p = new ArrayList<>(), n = new ArrayList<>();
        for (int i = 0; i < pageNames.size(); i++) {
            if (pagePinned.get(i)) p.add(i); else n.add(i);
        }
        p.addAll(n); return p;
    }

    // =========================================================================
    // RENDER
    // =========================================================================

    @Override protected void method_25426() {
        // 80% of field_22789 and of field_22790, clamped to 300..480 and to 220..340; for example
        // 854 gives 683, which is clamped to 480.
        GUI_WIDTH  = Math.max(300, Math.min(480, (int)(field_22789 * 0.80)));
        GUI_HEIGHT = Math.max(220, Math.min(340, (int)(field_22790 * 0.80)));
    }

    /**
     * Recomputes size, centred position and button rectangles before drawing, so later mouse hit
     * tests use this geometry. Layers are drawn back to front, with the toast and shared panel
     * last so they sit over the rest. The call count also drives blinking and the live-update
     * countdown.
     */
    @Override
    public void method_25394(net.minecraft.class_332 ctx, int mouseX, int mouseY, float delta) {
        GUI_WIDTH  = Math.max(300, Math.min(480, (int)(field_22789 * 0.80)));
        GUI_HEIGHT = Math.max(220, Math.min(340, (int)(field_22790 * 0.80)));
        guiX = (field_22789 - GUI_WIDTH) / 2;
        guiY = (field_22790 - GUI_HEIGHT) / 2;
        computeButtonRects();
        hoveredBtn = getHoveredBtn(mouseX, mouseY);
        this.method_25420(ctx, mouseX, mouseY, delta);

        // At most one network message per call is turned into a toast.
        String netToast = QuickNoteClientNetwork.pollToast();
        if (netToast != null) showToast(netToast, false);

        drawBg(ctx);
        drawHeader(ctx);
        drawTabs(ctx, mouseX, mouseY);
        drawEditor(ctx);
        drawSearchBar(ctx);
        drawFooter(ctx);
        drawButtons(ctx);
        drawScrollBar(ctx);
        drawToast(ctx);
        drawSharedPanel(ctx, mouseX, mouseY);

        cursorBlink++;
        // onTextChanged sets liveUpdateTick, and it counts down here and sends once on reaching
        // zero. Each new edit resets it to LIVE_UPDATE_DELAY, so a burst of typing sends a single
        // update 20 calls after the last key.
        if (liveUpdateTick > 0 && --liveUpdateTick == 0)
            QuickNoteClientNetwork.sendLiveUpdate(currentLines());
    }

    /**
     * Fills the panel one row at a time with a vertical gradient. At row i, t = i / GUI_HEIGHT,
     * and red, green and blue grow from (10, 15, 10) at the top toward (17, 24, 17) at the bottom,
     * with alpha 0xF2. A faint outer rectangle, a dim border and a bright top line follow.
     */
    private void drawBg(net.minecraft.class_332 ctx) {
        int x = guiX, y = guiY;
        for (int i = 0; i < GUI_HEIGHT; i++) {
            float t = (float) i / GUI_HEIGHT;
            int r = (int)(10 + t*7), g = (int)(15 + t*9), b = (int)(10 + t*7);
            ctx.method_25294(x, y+i, x+GUI_WIDTH, y+i+1, 0xF2000000|(r<<16)|(g<<8)|b);
        }
        ctx.method_25294(x-1, y-1, x+GUI_WIDTH+1, y+GUI_HEIGHT+1, 0x22336633);
        drawRect(ctx, x, y, GUI_WIDTH, GUI_HEIGHT, COL_ACCENT_DIM);
        ctx.method_25294(x+1, y+1, x+GUI_WIDTH-1, y+2, COL_ACCENT);
    }

    private void drawHeader(net.minecraft.class_332 ctx) {
        int x = guiX, y = guiY;
        // Alpha falls from 0xEE toward 0xAA across HEADER_H rows (0xEE - t * 0x44), fading the
        // header into the tabs.
        for (int i = 0; i < HEADER_H; i++) {
            float t = i / (float) HEADER_H;
            int a = (int)(0xEE - t*0x44);
            ctx.method_25294(x+1, y+1+i, x+GUI_WIDTH-1, y+2+i, (a<<24)|0x0D140D);
        }
        ctx.method_25294(x+1, y+HEADER_H, x+GUI_WIDTH-1, y+HEADER_H+1, COL_EDITOR_BDR);

        ctx.method_27535(field_22793,
                net.minecraft.class_2561.method_43470("✦ QuickNote")
                        .method_27694(s -> s.method_10982(true)
                                .method_27703(net.minecraft.class_5251.method_27717(0x66FFAA))),
                x + PADDING, y + 9, COL_TITLE);

        // World/server name
        ctx.method_27535(field_22793,
                net.minecraft.class_2561.method_43470("⬡ " + worldName()),
                x + PADDING, y + 24, COL_WORLD_TEXT);

        // Numbers are shown 1-based; activePage 0 with the cursor at (4, 0) on three pages gives
        // "Page 1/3  L5 C1".
        String info = "Page " + (activePage+1) + "/" + pageNames.size()
                + "  L" + (cursorLine+1) + " C" + (cursorCol+1);
        // Right-aligned by subtracting the text width measured with method_1727 and PADDING from
        // the panel's right edge.
        ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(info),
                x + GUI_WIDTH - field_22793.method_1727(info) - PADDING, y + 24, COL_INFO_TEXT);
    }

    /** Draws a tiny pixel block icon — used for gold block (pin) and lapis block (global). */
    private void drawBlockIcon(net.minecraft.class_332 ctx, int x, int y, int fg, int bdr) {
        // A 7x7 square: a border colour, a 5x5 fill inside it, then two translucent white strips
        // along the top and left as a highlight.
        ctx.method_25294(x, y, x+7, y+7, bdr);
        ctx.method_25294(x+1, y+1, x+6, y+6, fg);
        ctx.method_25294(x+1, y+1, x+4, y+2, 0x44FFFFFF);
        ctx.method_25294(x+1, y+1, x+2, y+5, 0x22FFFFFF);
    }

    /**
     * Only the first 8 entries of tabOrder get tabs, each (GUI_WIDTH - 2) / n wide; GUI_WIDTH 400
     * with 4 pages gives 99.
     */
    private void drawTabs(net.minecraft.class_332 ctx, int mx, int my) {
        int x = guiX, y = guiY;
        int tabY = y + HEADER_H + 2;
        List<Integer> order = tabOrder();
        int n = Math.min(order.size(), 8);
        int tabW = (GUI_WIDTH - 2) / Math.max(n, 1);

        // Compute drop position only when actively dragging
        int dropSlot = -1;
        if (dragTabActive) {
            // Rounds the pointer offset from the tab row's left edge to the nearest slot boundary
            // and clamps it to 0..n-1; with tabW 99, an offset of 150 gives (150 + 49) / 99 = 2.
            dropSlot = Math.max(0, Math.min(n - 1, (dragTabCurrentX - (x + 1) + tabW / 2) / tabW));
        }

        // Draw non-dragged tabs with dynamic shift
        for (int di = 0; di < n; di++) {
            // The dragged tab is left out of the row here and drawn afterwards as a floating copy.
            if (dragTabActive && di == dragTabStartIdx) continue; // skip dragged tab in flow
            int pi = order.get(di);

            // Calculate display slot (shift if dragged tab moved past this one)
            int drawDi = di;
            // Tabs between the drag start and the drop slot move one slot toward the start, which
            // opens a gap at the drop slot; dragging from slot 1 to slot 3 draws tabs 2 and 3 in
            // slots 1 and 2.
            if (dragTabActive && dropSlot >= 0) {
                if (dragTabStartIdx < dropSlot && di > dragTabStartIdx && di <= dropSlot)
                    drawDi = di - 1; // shift left
                else if (dragTabStartIdx > dropSlot && di < dragTabStartIdx && di >= dropSlot)
                    drawDi = di + 1; // shift right
            }

            int dtx = x + 1 + drawDi * tabW;
            boolean active = (pi == activePage);
            // Hover is tested against the tab's unshifted slot di and is switched off during a
            // drag.
            boolean hov = !active && !dragTabActive
                    && mx >= x+1+di*tabW && mx < x+1+di*tabW+tabW && my >= tabY && my < tabY+TAB_H;

            ctx.method_25294(dtx, tabY, dtx+tabW-1, tabY+TAB_H,
                    active ? COL_TAB_ACTIVE : hov ? COL_TAB_HOVER : COL_TAB_IDLE);
            if (active) ctx.method_25294(dtx, tabY, dtx+tabW-1, tabY+2, COL_ACCENT);
            drawTabContent(ctx, pi, dtx, tabY, tabW, active, hov);
        }

        // Floating dragged tab ghost — follows the mouse
        if (dragTabActive && dragTabStartIdx >= 0 && dragTabStartIdx < n) {
            // The floating copy is centred on the pointer and clamped inside the panel width; its
            // text and icons reuse drawTabContent.
            int pi = order.get(dragTabStartIdx);
            int ftx = Math.max(x+1, Math.min(x+GUI_WIDTH-tabW, dragTabCurrentX - tabW/2));

            // Ghost background
            ctx.method_25294(ftx, tabY-2, ftx+tabW-1, tabY+TAB_H+2, 0xDD1A3A1A);
            // Accent border
            drawRect(ctx, ftx, tabY-2, tabW-1, TAB_H+4, COL_ACCENT);
            ctx.method_25294(ftx, tabY-2, ftx+tabW-1, tabY, COL_ACCENT);

            drawTabContent(ctx, pi, ftx, tabY, tabW, pi == activePage, false);

            // Drop indicator — vertical line at drop slot
            int dlx = x + 1 + dropSlot * tabW;
            // Drop marker: a 3-pixel bar at the left edge of dropSlot.
            ctx.method_25294(dlx-1, tabY-2, dlx+2, tabY+TAB_H+2, COL_ACCENT);
        }

        ctx.method_25294(x+1, tabY+TAB_H, x+GUI_WIDTH-1, tabY+TAB_H+1, 0x33FFFFFF);
    }

    /**
     * Each icon takes 10 pixels before the text, gold for pinned and lapis for global. While the
     * tab is being renamed, the buffer is shown with a bar that appears for 15 of every 30 calls.
     */
    private void drawTabContent(net.minecraft.class_332 ctx, int pi, int tx, int tabY, int tabW, boolean active, boolean hov) {
        int iconX = tx + 3;
        // Pin: gold block icon
        if (pagePinned.get(pi)) {
            drawBlockIcon(ctx, iconX, tabY + 7, COL_GOLD_BLK, COL_GOLD_BDR);
            iconX += 10;
        }
        // Global: lapis block icon
        if (pageGlobal.get(pi)) {
            drawBlockIcon(ctx, iconX, tabY + 7, COL_LAPIS_BLK, COL_LAPIS_BDR);
            iconX += 10;
        }

        if (renamingTab == pi) {
            String shown = renameBuffer + (cursorBlink % 30 < 15 ? "|" : "");
            ctx.method_25294(iconX, tabY+3, tx+tabW-2, tabY+TAB_H-3, 0x44FFFFFF);
            ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(shown),
                    iconX, tabY + 7, 0x3ED97A);
        } else {
            String name = pageNames.get(pi);
            // Width left after the icons. The loop below shortens the name until it fits: each
            // pass removes one character, or the ellipsis plus one character, and appends "…", so
            // "Mining" becomes "Minin…" and then "Mini…". It stops at one character, which may be
            // "…" alone.
            int avail = tabW - (iconX - tx) - 2;
            while (name.length() > 1 && field_22793.method_1727(name) > avail)
                name = name.substring(0, name.length()-(name.endsWith("…")?2:1)) + "…";
            int col = active ? 0x3ED97A : hov ? 0xAABBAA : 0x4D664D;
            ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(name), iconX, tabY + 7, col);
        }
    }

    /**
     * The editor starts 8 pixels below the tab bar.
     */
    private int editorTop()  { return guiY + HEADER_H + TAB_H + 8; }
    /**
     * Space left after header, tabs, footer and 10 pixels of gaps, minus the search bar when it is
     * shown. GUI_HEIGHT 300 gives 190, or 170 with search, so visLines gives 17 or 15 whole lines
     * of LINE_H.
     */
    private int editorH()    { return GUI_HEIGHT - HEADER_H - TAB_H - FOOTER_H - 10 - (showSearch ? SEARCH_H + 2 : 0); }
    private int visLines()   { return editorH() / LINE_H; }

    /**
     * Returns {prefix length, ARGB colour} for the first colour command the line starts with, or
     * null; "/red Base" gives {5, 0xFFFF5555}.
     */
    private int[] lineColorInfo(String line) {
        for (Map.Entry<String, Integer> e : COLOR_CMDS.entrySet())
            if (line.startsWith(e.getKey())) return new int[]{e.getKey().length(), e.getValue()};
        return null;
    }

    /**
     * Draws lines scrollLine to scrollLine + vis - 1, each in layers: selection, search hits, text
     * with coordinate highlights, then the cursor. The scissor clips text shifted sideways by
     * scrollX and is switched off at the end so later layers are not clipped.
     */
    private void drawEditor(net.minecraft.class_332 ctx) {
        int x = guiX, edX = x + PADDING;
        int edY = editorTop();
        int edW = GUI_WIDTH - PADDING*2 - 8;
        int edH = editorH(), vis = edH / LINE_H;

        ctx.method_25294(edX-3, edY-3, edX+edW+11, edY+edH+3, COL_EDITOR_BDR);
        ctx.method_25294(edX-2, edY-2, edX+edW+10, edY+edH+2, COL_EDITOR_BG);

        List<String> lines = currentLines();
        // The placeholder is drawn before the scissor is set, when the page is a single empty
        // line.
        if (lines.size() == 1 && lines.get(0).isEmpty())
            ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470("Start typing…"), edX, edY, 0x33446644);

        enableScissor(edX, edY - 1, edX + edW, edY + edH + 1);

        int[] sMin = hasSel() ? selMin() : null;
        int[] sMax = hasSel() ? selMax() : null;

        for (int i = 0; i < vis; i++) {
            int li = scrollLine + i;
            if (li >= lines.size()) break;
            String line  = lines.get(li);
            int    ly    = edY + i * LINE_H;
            int    drawX = edX - scrollX;

            // Selection highlight
            if (sMin != null && li >= sMin[0] && li <= sMax[0]) {
                // The highlight starts at the selection column on the first selected line and ends
                // at the selection column on the last. On other lines it runs the text width plus
                // edW, so it reaches the editor's right edge.
                int sx1 = li == sMin[0] ? field_22793.method_1727(line.substring(0, Math.min(sMin[1], line.length()))) : 0;
                int sx2 = li == sMax[0] ? field_22793.method_1727(line.substring(0, Math.min(sMax[1], line.length()))) : field_22793.method_1727(line) + edW;
                ctx.method_25294(drawX+sx1, ly-1, drawX+sx2, ly+LINE_H-1, COL_SEL);
            }

            // Search highlights
            for (int mi = 0; mi < searchMatches.size(); mi++) {
                // Each match on this line is filled from its start to its end column; the match at
                // searchMatchIdx gets the stronger orange.
                int[] m = searchMatches.get(mi);
                if (m[0] != li) continue;
                int hx1 = field_22793.method_1727(line.substring(0, Math.min(m[1], line.length())));
                int hx2 = field_22793.method_1727(line.substring(0, Math.min(m[2], line.length())));
                ctx.method_25294(drawX+hx1, ly-1, drawX+hx2, ly+LINE_H-1,
                        mi == searchMatchIdx ? COL_SEARCH_CUR : COL_SEARCH_HL);
            }

            // A colour command prefix is drawn dim grey and the rest of the line in the command's
            // colour; & 0x00FFFFFF drops the alpha byte, matching the other text colours passed to
            // drawLineCoords.
            int[] ci = lineColorInfo(line);
            if (ci != null) {
                String prefix = line.substring(0, ci[0]);
                ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(prefix), drawX, ly, 0x44999999);
                drawLineCoords(ctx, line.substring(ci[0]), drawX + field_22793.method_1727(prefix), ly, ci[1]&0x00FFFFFF);
            } else {
                drawLineCoords(ctx, line, drawX, ly, 0x00CCEECC);
            }

            // The cursor shows for 22 of every 40 calls, one pixel wide, at the width of the
            // line's prefix up to cursorCol.
            if (li == cursorLine && cursorBlink % 40 < 22) {
                int cx = drawX + field_22793.method_1727(line.substring(0, Math.min(cursorCol, line.length())));
                ctx.method_25294(cx, ly-1, cx+1, ly+LINE_H-1, COL_CURSOR);
            }
        }
        org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_SCISSOR_TEST);
    }

    /**
     * Draws the line in segments: plain runs in baseColor and each "[x, y, z]" match in yellow
     * over a faint box, advancing ox by each segment's measured width. "Base [10, 64, -20] here"
     * draws "Base ", then the boxed "[10, 64, -20]", then " here".
     */
    private void drawLineCoords(net.minecraft.class_332 ctx, String line, int drawX, int ly, int baseColor) {
        Matcher m = COORDS_PAT.matcher(line);
        int last = 0, ox = 0;
        while (m.find()) {
            if (m.start() > last) {
                String b = line.substring(last, m.start());
                ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(b), drawX+ox, ly, baseColor);
                ox += field_22793.method_1727(b);
            }
            String c = m.group();
            int cw = field_22793.method_1727(c);
            ctx.method_25294(drawX+ox-1, ly-1, drawX+ox+cw+1, ly+LINE_H-1, 0x22FFCC00);
            ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(c), drawX+ox, ly, 0xFFDD44);
            ox += cw; last = m.end();
        }
        if (last < line.length())
            ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(line.substring(last)), drawX+ox, ly, baseColor);
    }

    // =========================================================================
    // SEARCH BAR
    // =========================================================================

    private void drawSearchBar(net.minecraft.class_332 ctx) {
        // Placed 2 pixels below the editor, whose height editorH already reduces by SEARCH_H while
        // search is shown. The right side shows the current match and the total 1-based, or "No
        // results" when a non-empty query has no hits.
        if (!showSearch) return;
        int x = guiX;
        int barY = editorTop() + editorH() + 2;
        int barW = GUI_WIDTH - PADDING*2 - 8;

        ctx.method_25294(x+PADDING-2, barY-1, x+PADDING+barW+2, barY+SEARCH_H+1, COL_ACCENT_DIM);
        ctx.method_25294(x+PADDING-1, barY, x+PADDING+barW+1, barY+SEARCH_H, 0xFF0A1A0A);

        String label = "Search: " + searchQuery + (cursorBlink % 30 < 15 ? "|" : "");
        ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(label),
                x+PADDING+2, barY+5, 0x3ED97A);

        if (!searchMatches.isEmpty()) {
            String cnt = (searchMatchIdx+1) + "/" + searchMatches.size();
            ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(cnt),
                    x+PADDING+barW - field_22793.method_1727(cnt)-2, barY+5, 0xCCEECC);
        } else if (!searchQuery.isEmpty()) {
            ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470("No results"),
                    x+PADDING+barW-58, barY+5, 0xFF7777);
        }
    }

    // =========================================================================
    // FOOTER
    // =========================================================================

    private void drawFooter(net.minecraft.class_332 ctx) {
        // Background alpha rises from 0xCC toward 0xEE over FOOTER_H rows below a 1-pixel
        // separator; the key hint sits in the top strip, above the buttons, which start 9 pixels
        // down.
        int x = guiX, fy = guiY + GUI_HEIGHT - FOOTER_H;
        ctx.method_25294(x+1, fy, x+GUI_WIDTH-1, fy+1, 0x44336633);
        for (int i = 2; i < FOOTER_H; i++) {
            float t = i / (float) FOOTER_H;
            int a = (int)(0xCC + t*0x22);
            ctx.method_25294(x+1, fy+i, x+GUI_WIDTH-1, fy+i+1, (a<<24)|0x0A100A);
        }
        String hint = "Ctrl+Z Undo  Ctrl+Y Redo  /red /green /blue…";
        ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(hint),
                x+PADDING, fy+1, 0x22446644);
    }

    // =========================================================================
    // BUTTONS
    // =========================================================================

    private void setBtn(int id, int x, int y, int w, int h) {
        btnRect[id] = new int[]{x, y, w, h};
    }

    /**
     * Left group, relative to guiX: Coords at 14, +Page at 90, ×Page at 140, Pin at 190 and Global
     * at 216. The right group is laid out leftward from the right padding: Export at GUI_WIDTH -
     * 60, Import at GUI_WIDTH - 110 and Share at GUI_WIDTH - 166. Every button is 18 tall.
     */
    private void computeButtonRects() {
        int btnY = guiY + GUI_HEIGHT - FOOTER_H + 9, bh = 18;
        int curX  = guiX + PADDING;
        setBtn(BTN_COORDS, curX, btnY, 72, bh); curX += 76;
        setBtn(BTN_ADD,    curX, btnY, 46, bh); curX += 50;
        setBtn(BTN_DEL,    curX, btnY, 46, bh); curX += 50;
        setBtn(BTN_PIN,    curX, btnY, 22, bh); curX += 26;
        setBtn(BTN_GLOBAL, curX, btnY, 22, bh);

        int rx = guiX + GUI_WIDTH - PADDING - 46;
        setBtn(BTN_EXPORT, rx, btnY, 46, bh); rx -= 50;
        setBtn(BTN_IMPORT, rx, btnY, 46, bh); rx -= 56;
        setBtn(BTN_SHARE,  rx, btnY, 52, bh);
    }

    /**
     * Half-open test, x in [r0, r0 + w) and y in [r1, r1 + h); the lowest id wins if two
     * rectangles share a point, and -1 means none.
     */
    private int getHoveredBtn(int mx, int my) {
        for (int i = 0; i < BTN_COUNT; i++) {
            int[] r = btnRect[i];
            if (mx >= r[0] && mx < r[0]+r[2] && my >= r[1] && my < r[1]+r[3]) return i;
        }
        return -1;
    }

    /**
     * Pin and Global show the active page's flags, independent of hover; Share changes its label
     * and colours while isSharing is true.
     */
    private void drawButtons(net.minecraft.class_332 ctx) {
        drawBtn(ctx, BTN_COORDS, "📍 Coords", false);
        drawBtn(ctx, BTN_ADD,    "+ Page",     false);
        drawBtn(ctx, BTN_DEL,    "✕ Page",     true);

        // Pin/Global: active state tracked independently of hover
        boolean pinOn  = !pageNames.isEmpty() && pagePinned.get(activePage);
        boolean globOn = !pageNames.isEmpty() && pageGlobal.get(activePage);
        drawBtnBlock(ctx, BTN_PIN,    COL_GOLD_BLK, COL_GOLD_BDR, pinOn);
        drawBtnBlock(ctx, BTN_GLOBAL, COL_LAPIS_BLK, COL_LAPIS_BDR, globOn);

        String shareLabel = isSharing ? "⬡ Sharing" : "⬡ Share";
        drawBtnColored(ctx, BTN_SHARE,  shareLabel,
                isSharing ? 0xFF0A2A1A : 0xFF0A1A2A,
                isSharing ? COL_ACCENT_DIM : 0xFF1A3355,
                isSharing ? 0x3ED97A : 0xFF66AAFF);
        drawBtn(ctx, BTN_IMPORT, "Import", false);
        drawBtn(ctx, BTN_EXPORT, "Export", false);

        drawSharedIndicator(ctx);
    }

    /** Draws a pin/global toggle button with a pixel block icon. */
    private void drawBtnBlock(net.minecraft.class_332 ctx, int id, int fg, int bdr, boolean active) {
        // Active state takes precedence over hover: the border takes the icon colour at full
        // alpha, and a highlight strip is added along the top.
        int[] r = btnRect[id];
        int bx = r[0], by = r[1], bw = r[2], bh = r[3];
        boolean hov = hoveredBtn == id;
        int bg = active ? 0xFF1A180A : hov ? COL_BTN_HOVER : COL_BTN_BG;
        int bd = active ? (fg | 0xFF000000) : hov ? COL_ACCENT_DIM : COL_BTN_BORDER;
        ctx.method_25294(bx, by, bx+bw, by+bh, bg);
        drawRect(ctx, bx, by, bw, bh, bd);
        if (active) ctx.method_25294(bx+1, by+1, bx+bw-1, by+2, 0x33FFFFFF);
        drawBlockIcon(ctx, bx + (bw-7)/2, by + (bh-7)/2, fg, bdr);
    }

    /**
     * danger selects the red palette, used by ×Page; the label is centred horizontally by its
     * measured width and vertically at (bh - 8) / 2.
     */
    private void drawBtn(net.minecraft.class_332 ctx, int id, String label, boolean danger) {
        int[] r = btnRect[id]; int bx=r[0],by=r[1],bw=r[2],bh=r[3];
        boolean hov = hoveredBtn == id;
        int bg = danger?(hov?COL_BTN_DEL_HV:COL_BTN_DEL_BG):(hov?COL_BTN_HOVER:COL_BTN_BG);
        int bd = danger?COL_BTN_DEL_BD:(hov?COL_ACCENT_DIM:COL_BTN_BORDER);
        int tx = danger?0xFF7777:(hov?0x3ED97A:0x88EEA0);
        ctx.method_25294(bx, by, bx+bw, by+bh, bg); drawRect(ctx, bx, by, bw, bh, bd);
        ctx.method_25294(bx+1, by+1, bx+bw-1, by+2, hov?0x33FFFFFF:0x11FFFFFF);
        int lw = field_22793.method_1727(label);
        ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(label), bx+(bw-lw)/2, by+(bh-8)/2, tx);
    }

    /**
     * The caller supplies idle colours; hover swaps background and border for the standard hover
     * pair and keeps the text colour.
     */
    private void drawBtnColored(net.minecraft.class_332 ctx, int id, String label, int bg, int bd, int tx) {
        int[] r = btnRect[id]; int bx=r[0],by=r[1],bw=r[2],bh=r[3];
        boolean hov = hoveredBtn == id;
        ctx.method_25294(bx, by, bx+bw, by+bh, hov?COL_BTN_HOVER:bg);
        drawRect(ctx, bx, by, bw, bh, hov?COL_ACCENT_DIM:bd);
        ctx.method_25294(bx+1, by+1, bx+bw-1, by+2, hov?0x33FFFFFF:0x11FFFFFF);
        int lw = field_22793.method_1727(label);
        ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(label), bx+(bw-lw)/2, by+(bh-8)/2, tx);
    }

    /**
     * Drawn only when there are more lines than fit. The thumb height is the visible fraction of
     * edH, at least 12 pixels, and its top moves with scrollLine / (total - vis). With 40 lines,
     * 17 visible and edH 190, the thumb is 80 pixels tall and at scrollLine 23 sits at edY + 110.
     */
    private void drawScrollBar(net.minecraft.class_332 ctx) {
        int edY = editorTop(), edH = editorH();
        int sbX = guiX+GUI_WIDTH-PADDING-4;
        List<String> lines = currentLines();
        int total = lines.size(), vis = edH / LINE_H;
        if (total <= vis) return;
        ctx.method_25294(sbX, edY, sbX+4, edY+edH, COL_SCROLL_BG);
        float ratio = (float) scrollLine / Math.max(1, total-vis);
        int tH = Math.max(12, (int)((float)vis/total*edH));
        int tY = edY + (int)(ratio*(edH-tH));
        ctx.method_25294(sbX, tY, sbX+4, tY+tH, COL_SCROLL_FG);
    }

    /**
     * Replaces any toast already showing; a toast lasts 80 draw calls.
     */
    private void showToast(String msg, boolean err) {
        toastMsg = msg; toastTimer = 80; toastErr = err;
    }

    /**
     * Counts down on each draw. Over the last 20 calls alpha fades as toastTimer / 20 * 220, so a
     * timer of 10 gives 110. The toast is centred 6 pixels below the panel.
     */
    private void drawToast(net.minecraft.class_332 ctx) {
        if (toastMsg == null || toastTimer <= 0) return;
        toastTimer--;
        float alpha = toastTimer < 20 ? toastTimer/20f : 1f;
        int a = (int)(alpha*220);
        int tw = field_22793.method_1727(toastMsg)+14, th = 16;
        int tx = guiX + (GUI_WIDTH-tw)/2, ty = guiY + GUI_HEIGHT + 6;
        int bgC = toastErr ? 0xFF1A0808 : 0xFF081A0F;
        int bdC = toastErr ? 0xFF882222 : 0xFF228822;
        ctx.method_25294(tx-1, ty-1, tx+tw+1, ty+th+1, (a<<24)|(bdC&0x00FFFFFF));
        ctx.method_25294(tx, ty, tx+tw, ty+th, (a<<24)|(bgC&0x00FFFFFF));
        ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(toastMsg), tx+7, ty+4,
                toastErr ? 0xFFFF6666 : 0x3ED97A);
        if (toastTimer <= 0) toastMsg = null;
    }

    // =========================================================================
    // INPUT
    // =========================================================================

    @Override
    public boolean method_25404(int keyCode, int scanCode, int mods) {
        // Handles keys in priority order: rename mode, search mode, Ctrl shortcuts, the select-all
        // binding, then editing and navigation keys. Only keys none of these handle reach super.
        boolean ctrl  = (mods & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (mods & GLFW.GLFW_MOD_SHIFT) != 0;

        // Rename mode swallows every key, listed or not, so typing a name cannot set off editor
        // shortcuts; Enter commits and Escape discards.
        if (renamingTab >= 0) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) { commitRename(); return true; }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { renamingTab = -1; renameBuffer = ""; return true; }
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !renameBuffer.isEmpty()) { renameBuffer = renameBuffer.substring(0, renameBuffer.length()-1); return true; }
            return true;
        }
        // Search mode also swallows every key: Escape closes and clears the matches, Enter or F3
        // steps to the next match, and Backspace shortens the query and searches again.
        if (showSearch) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { showSearch = false; searchQuery = ""; searchMatches.clear(); return true; }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_F3) { nextMatch(); return true; }
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !searchQuery.isEmpty()) { searchQuery = searchQuery.substring(0, searchQuery.length()-1); updateSearch(); return true; }
            return true;
        }
        if (ctrl && keyCode == GLFW.GLFW_KEY_Z) { undo(); return true; }
        if (ctrl && keyCode == GLFW.GLFW_KEY_Y) { redo(); return true; }
        if (ctrl && keyCode == GLFW.GLFW_KEY_F) { showSearch = true; searchQuery = ""; searchMatches.clear(); return true; }
        if (ctrl && keyCode == GLFW.GLFW_KEY_C) { copySelection(); return true; }
        if (ctrl && keyCode == GLFW.GLFW_KEY_V) { pasteClipboard(); return true; }
        if (ctrl && keyCode == GLFW.GLFW_KEY_X) { cutSelection();  return true; }

        if (ctrl) {
            // Checked only while Ctrl is held; keyCode is compared with the key taken from
            // selectAllKey, and the check is skipped while that binding is null.
            net.minecraft.class_304 sa = net.torretix.quicknote.QuickNoteClient.selectAllKey;
            if (sa != null) {
                net.minecraft.class_3675.class_306 b = net.minecraft.class_3675.method_15981(sa.method_1428());
                if (b.method_1444() == keyCode) { selectAll(); return true; }
            }
        }

        List<String> lines = currentLines();

        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) { handleBackspace(ctrl); return true; }
        if (keyCode == GLFW.GLFW_KEY_DELETE) { handleDelete(); return true; }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) { handleEnter(); return true; }
        if (keyCode == GLFW.GLFW_KEY_LEFT) { moveCursor(-1, 0, shift, ctrl); return true; }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) { moveCursor(1, 0, shift, ctrl);  return true; }
        if (keyCode == GLFW.GLFW_KEY_DOWN) { moveCursor(0, 1, shift, false); return true; }
        if (keyCode == GLFW.GLFW_KEY_UP) { moveCursor(0,-1, shift, false); return true; }
        // Home and End follow the same order as moveCursor: anchor the selection when Shift is
        // held or clear it otherwise, move, then extend the selection end.
        if (keyCode == GLFW.GLFW_KEY_HOME) { if (!shift) clearSel(); else startSel(); cursorCol=0; clampCursor(); if (shift) updateSelEnd(); scrollToCursor(); return true; }
        if (keyCode == GLFW.GLFW_KEY_END) { if (!shift) clearSel(); else startSel(); cursorCol=lines.get(cursorLine).length(); clampCursor(); if (shift) updateSelEnd(); scrollToCursor(); return true; }
        // Page Up and Page Down move by the number of whole visible lines.
        if (keyCode == GLFW.GLFW_KEY_PAGE_UP) { moveCursor(0,-visLines(),shift,false); return true; }
        if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) { moveCursor(0, visLines(),shift,false); return true; }
        // Escape closes the shared panel only when it is shown; otherwise it falls through to
        // super.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && showSharedPanel) { showSharedPanel = false; return true; }
        return super.method_25404(keyCode, scanCode, mods);
    }

    /**
     * Characters below 32 are ignored. In rename mode the buffer is capped at 32 characters, and
     * in search mode each character re-runs the search. Otherwise the character replaces any
     * selection at the cursor as one undo step, and the cursor moves past it.
     */
    @Override
    public boolean method_25400(char chr, int mods) {
        if (renamingTab >= 0) {
            if (chr >= 32 && renameBuffer.length() < 32) renameBuffer += chr;
            return true;
        }
        if (showSearch) {
            if (chr >= 32) { searchQuery += chr; updateSearch(); }
            return true;
        }
        if (chr < 32) return false;
        pushUndo(); deleteSel();
        List<String> lines = currentLines();
        String line = lines.get(cursorLine);
        // The column is clamped to the line length before slicing.
        int col = Math.min(cursorCol, line.length());
        lines.set(cursorLine, line.substring(0, col) + chr + line.substring(col));
        cursorCol++;
        scrollToCursor(); saveNotesSilent(); onTextChanged();
        return true;
    }

    /**
     * Click routing order matters: the shared panel, which hangs over the area below the panel,
     * gets the first chance, then the footer buttons, then the tabs, then the editor. A click
     * outside the shared panel closes it but still goes on to the checks below.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (handleSharedPanelClick((int)mx, (int)my)) return true;

        int x = guiX, y = guiY;
        for (int i = 0; i < BTN_COUNT; i++) {
            int[] r = btnRect[i];
            if (mx >= r[0] && mx < r[0]+r[2] && my >= r[1] && my < r[1]+r[3]) { onBtn(i); return true; }
        }

        // Tab geometry repeats drawTabs (first 8 of tabOrder, width (GUI_WIDTH - 2) / n) and has
        // to stay in step with it; the last pixel column of each tab is a gap and does not hit.
        int tabY = y + HEADER_H + 2;
        List<Integer> order = tabOrder();
        int n = Math.min(order.size(), 8), tabW = (GUI_WIDTH-2) / Math.max(n,1);
        for (int di = 0; di < n; di++) {
            int pi = order.get(di);
            int tx = x+1+di*tabW;
            if (mx >= tx && mx < tx+tabW-1 && my >= tabY && my < tabY+TAB_H) {
                long now = System.currentTimeMillis();
                // A second press on the already active tab within 400 ms starts renaming. The
                // first press has already made the page active, so a double press on an inactive
                // tab also works. Zeroing lastTabClickMs keeps a third quick press from restarting
                // it.
                if (pi == lastTabClickIdx && now-lastTabClickMs < 400 && pi == activePage) {
                    renamingTab = pi; renameBuffer = pageNames.get(pi);
                    lastTabClickMs = 0; return true;
                }
                lastTabClickMs = now; lastTabClickIdx = pi;
                // Any other press selects the page, resets the cursor and vertical scroll, and
                // arms a possible drag from this slot; method_25403 activates it only after more
                // than 5 pixels of movement.
                activePage = pi; cursorLine = 0; cursorCol = 0; scrollLine = 0; clearSel();
                dragTabStartIdx = di; dragTabAnchorX = (int)mx; dragTabCurrentX = (int)mx; dragTabActive = false;
                return true;
            }
        }
        // A press outside the tabs cancels any armed tab drag.
        dragTabStartIdx = -1; dragTabActive = false;

        int edX = x+PADDING, edY = editorTop(), edW = GUI_WIDTH-PADDING*2-8, edH = editorH();
        if (mx >= edX && mx <= edX+edW && my >= edY && my <= edY+edH) {
            // A press in the editor places the cursor, clears the selection and records the anchor
            // for drag selection.
            int[] pos = screenToText((int)mx, (int)my, edX, edY);
            cursorLine = pos[0]; cursorCol = pos[1]; clearSel();
            mouseDragging = true; dragAnchorLine = cursorLine; dragAnchorCol = cursorCol;
            return true;
        }
        return super.method_25402(mx, my, button);
    }

    /**
     * An armed tab drag becomes active past a 5-pixel horizontal threshold and from then on only
     * tracks x. Otherwise, during an editor drag, the pointer is clamped into the editor box, so
     * dragging above or below it selects to the nearest visible row, and the selection runs from
     * the press anchor to the pointer.
     */
    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (dragTabStartIdx >= 0) {
            if (!dragTabActive && Math.abs(mx - dragTabAnchorX) > 5) dragTabActive = true;
            if (dragTabActive) { dragTabCurrentX = (int)mx; return true; }
        }
        if (!mouseDragging) return super.method_25403(mx, my, button, dx, dy);
        int edX = guiX+PADDING, edY = editorTop(), edW = GUI_WIDTH-PADDING*2-8, edH = editorH();
        int cx = (int)Math.max(edX, Math.min(edX+edW, mx));
        int cy = (int)Math.max(edY, Math.min(edY+edH-1, my));
        int[] pos = screenToText(cx, cy, edX, edY);
        selStartLine = dragAnchorLine; selStartCol = dragAnchorCol;
        selEndLine = pos[0]; selEndCol = pos[1];
        cursorLine = pos[0]; cursorCol = pos[1];
        scrollToCursor(); return true;
    }

    /**
     * On release of an active tab drag, dropSlot is worked out as in drawTabs, and activePage then
     * follows the dragged page, which the press had already made active.
     */
    @Override
    public boolean method_25406(double mx, double my, int button) {
        if (dragTabActive) {
            List<Integer> order = tabOrder();
            int n = Math.min(order.size(), 8), tabW = (GUI_WIDTH-2)/Math.max(n,1);
            int dropSlot = Math.max(0, Math.min(n-1, (int)((mx-(guiX+1)+tabW/2)/tabW)));
            if (dropSlot != dragTabStartIdx && dragTabStartIdx < n) {
                // from and to are page indices at the start and drop slots. Adjacent swaps walk
                // the dragged page from index from to index to, each page in between moving one
                // index toward from: from 1 to 3 runs swap(1, 2) and swap(2, 3), leaving the page
                // at 3 and the old pages 2 and 3 at 1 and 2.
                int from = order.get(dragTabStartIdx), to = order.get(dropSlot), step = from < to ? 1 : -1;
                // Move the dragged page to the drop slot, shifting the pages between, as the preview shows
                for (int i = from; i != to; i += step) swapPages(i, i + step);
                activePage = to;
            }
            dragTabActive = false; dragTabStartIdx = -1;
        }
        // Editor drag selection ends on any release.
        mouseDragging = false;
        return super.method_25406(mx, my, button);
    }

    /**
     * Swaps one index pair in every parallel list, undo and redo included, so each page keeps its
     * own history; each swap is saved.
     */
    private void swapPages(int a, int b) {
        java.util.Collections.swap(pageNames, a, b);
        java.util.Collections.swap(pageLines, a, b);
        java.util.Collections.swap(pagePinned, a, b);
        java.util.Collections.swap(pageGlobal, a, b);
        if (a < pageUndoStack.size() && b < pageUndoStack.size()) {
            java.util.Collections.swap(pageUndoStack, a, b);
            java.util.Collections.swap(pageRedoStack, a, b);
        }
        saveNotesSilent();
    }

    /**
     * Scrolls by whole lines, one per unit of amount with any fraction dropped, and a positive
     * amount moves up. scrollLine is clamped to 0..line count - 1, so the last line can be
     * scrolled to the top.
     */
    @Override
    public boolean method_25401(double mx, double my, double horizontal, double amount) {
        scrollLine = Math.max(0, Math.min(currentLines().size()-1, scrollLine-(int)amount));
        return true;
    }

    /**
     * Maps a point to {line, column}. The line is scrollLine + (py - edY) / LINE_H, clamped to
     * existing lines; the column is the first prefix length whose drawn width reaches px,
     * otherwise the line end. With 6-pixel characters and scrollX 0, px 8 past edX gives column 2,
     * since the prefix widths are 0, 6 and 12.
     */
    private int[] screenToText(int px, int py, int edX, int edY) {
        List<String> lines = currentLines();
        int li = Math.max(0, Math.min(lines.size()-1, scrollLine+(py-edY)/LINE_H));
        String line = lines.get(li); int col = line.length(); int drawX = edX-scrollX;
        for (int i = 0; i <= line.length(); i++) {
            if (drawX + field_22793.method_1727(line.substring(0,i)) >= px) { col = i; break; }
        }
        return new int[]{li, col};
    }

    private void onBtn(int id) {
        switch (id) {
            case BTN_COORDS -> insertCoords();
            case BTN_ADD    -> addPageAction();
            case BTN_DEL    -> deletePageAction();
            case BTN_PIN    -> togglePin();
            case BTN_GLOBAL -> toggleGlobal();
            case BTN_SHARE  -> openShare();
            case BTN_IMPORT -> importTxt();
            case BTN_EXPORT -> exportTxt();
        }
    }

    /**
     * Pinning changes tabOrder, so the page's tab moves into or out of the pinned group on the
     * next draw.
     */
    private void togglePin() {
        if (pageNames.isEmpty()) return;
        pagePinned.set(activePage, !pagePinned.get(activePage));
        showToast(pagePinned.get(activePage) ? "Page pinned" : "Page unpinned", false);
        saveNotesSilent();
    }
    /**
     * The flag decides whether saveNotesSilent also writes this page to the global file.
     */
    private void toggleGlobal() {
        if (pageNames.isEmpty()) return;
        pageGlobal.set(activePage, !pageGlobal.get(activePage));
        showToast(pageGlobal.get(activePage) ? "Page is now global" : "Page is now local", false);
        saveNotesSilent();
    }
    /**
     * A blank or all-space name is dropped and the old name kept; otherwise the trimmed text is
     * stored and saved.
     */
    private void commitRename() {
        if (renamingTab >= 0 && !renameBuffer.trim().isEmpty()) { pageNames.set(renamingTab, renameBuffer.trim()); saveNotesSilent(); }
        renamingTab = -1; renameBuffer = "";
    }

    /**
     * Case-insensitive through lowercasing both sides. idx advances by one after each hit, so
     * matches can overlap: "aa" in "aaa" yields columns 0 and 1. searchMatchIdx is kept while
     * still in range, otherwise it restarts at 0, and the current match is scrolled into view.
     */
    private void updateSearch() {
        searchMatches.clear(); if (searchQuery.isEmpty()) return;
        String q = searchQuery.toLowerCase(); List<String> lines = currentLines();
        for (int li = 0; li < lines.size(); li++) {
            String l = lines.get(li).toLowerCase(); int idx = 0;
            while ((idx = l.indexOf(q, idx)) >= 0) { searchMatches.add(new int[]{li, idx, idx+q.length()}); idx++; }
        }
        if (searchMatchIdx >= searchMatches.size()) searchMatchIdx = 0;
        if (!searchMatches.isEmpty()) scrollToMatch();
    }
    /**
     * Wraps from the last match to the first.
     */
    private void nextMatch() { if (!searchMatches.isEmpty()) { searchMatchIdx = (searchMatchIdx+1)%searchMatches.size(); scrollToMatch(); } }
    /**
     * Scrolls only as far as needed: up to the match line, or down until it is the last visible
     * line.
     */
    private void scrollToMatch() {
        if (searchMatchIdx >= searchMatches.size()) return;
        int li = searchMatches.get(searchMatchIdx)[0]; int vis = visLines();
        if (li < scrollLine) scrollLine = li;
        if (li >= scrollLine+vis) scrollLine = li-vis+1;
    }

    // =========================================================================
    // SHARE / NETWORK
    // =========================================================================

    private void drawSharedIndicator(net.minecraft.class_332 ctx) {
        // Badge in the header's top right while any shared pages have been received, with a dot
        // that blinks for 20 of every 40 calls.
        Map<UUID, QuickNoteClientNetwork.SharedPageView> received = QuickNoteClientNetwork.getReceivedPages();
        if (received.isEmpty()) return;
        int x = guiX, y = guiY;
        String txt = received.size() + " shared";
        int tw = field_22793.method_1727(txt)+10, px = x+GUI_WIDTH-tw-PADDING, py = y+8;
        ctx.method_25294(px-1, py-1, px+tw+1, py+11, 0xFF0A2A1A);
        ctx.method_25294(px, py, px+tw, py+10, 0xFF0F3A22);
        ctx.method_25294(px, py, px+tw, py+1, COL_ACCENT);
        ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(txt), px+5, py+1, 0x3ED97A);
        if (cursorBlink % 40 < 20) ctx.method_25294(px-5, py+2, px-2, py+8, COL_ACCENT);
    }

    /**
     * With nothing shared either way, Share opens ShareScreen on a copy of the active page's lines
     * and passes this screen along; once sharing, or after pages have been received, the button
     * only toggles the panel.
     */
    private void openShare() {
        Map<UUID, QuickNoteClientNetwork.SharedPageView> received = QuickNoteClientNetwork.getReceivedPages();
        if (!isSharing && received.isEmpty()) {
            field_22787.method_1507(new ShareScreen(this, pageNames.get(activePage), new ArrayList<>(currentLines())));
        } else {
            showSharedPanel = !showSharedPanel;
        }
    }

    /**
     * Arms the live-update countdown that method_25394 runs down; it has no effect unless
     * isSharing is true.
     */
    private void onTextChanged() { if (isSharing) liveUpdateTick = LIVE_UPDATE_DELAY; }

    /**
     * The panel hangs below the main panel at py = guiY + GUI_HEIGHT, at most 300 wide and
     * min(200, 80 per received page + 16) tall. Each entry is 62 pixels tall plus 4 of spacing and
     * previews up to 3 non-empty lines, cut to 44 characters plus "…" when longer than 45. Entries
     * past the panel's height are clipped by the scissor.
     */
    private void drawSharedPanel(net.minecraft.class_332 ctx, int mx, int my) {
        Map<UUID, QuickNoteClientNetwork.SharedPageView> received = QuickNoteClientNetwork.getReceivedPages();
        if (!showSharedPanel || (received.isEmpty() && !isSharing)) return;
        int panelW = Math.min(GUI_WIDTH-20, 300), panelH = Math.min(200, received.size()*80+16);
        int px = guiX+(GUI_WIDTH-panelW)/2, py = guiY+GUI_HEIGHT;
        ctx.method_25294(px-1, py-1, px+panelW+1, py+panelH+1, COL_ACCENT_DIM);
        for (int i = 0; i < panelH; i++) {
            float t = (float) i/panelH;
            int r = (int)(8+t*5), g = (int)(18+t*8), b = (int)(8+t*5);
            ctx.method_25294(px, py+i, px+panelW, py+i+1, 0xF0000000|(r<<16)|(g<<8)|b);
        }
        ctx.method_25294(px, py, px+panelW, py+1, COL_ACCENT);
        String title = "Shared pages";
        int tw = field_22793.method_1727(title);
        ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(title).method_10862(
                net.minecraft.class_2583.field_24360.method_10982(true).method_27703(net.minecraft.class_5251.method_27717(0x3ED97A))),
                px+(panelW-tw)/2, py+4, COL_ACCENT);
        ctx.method_25294(px, py+14, px+panelW, py+15, 0x33FFFFFF);

        int entryY = py+18;
        enableScissor(px, py+16, px+panelW, py+panelH);
        for (QuickNoteClientNetwork.SharedPageView view : received.values()) {
            int eH = 62;
            ctx.method_25294(px+4, entryY, px+panelW-4, entryY+eH-2, 0x22FFFFFF);
            ctx.method_25294(px+4, entryY, px+5, entryY+eH-2, COL_ACCENT);
            ctx.method_27535(field_22793,
                    net.minecraft.class_2561.method_43470("✦ " + view.authorName + " › " + view.pageName)
                            .method_10862(net.minecraft.class_2583.field_24360.method_10982(true)
                                    .method_27703(net.minecraft.class_5251.method_27717(0x3ED97A))),
                    px+8, entryY+3, COL_ACCENT);
            ctx.method_25294(px+4, entryY+13, px+panelW-4, entryY+14, 0x22FFFFFF);
            int lY = entryY+16, shown = 0;
            for (int i = 0; i < view.lines.size() && shown < 3; i++) {
                String l = view.lines.get(i);
                if (!l.isEmpty()) {
                    if (l.length()>45) l = l.substring(0,44)+"…";
                    ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(l), px+8, lY, 0xCCEECC);
                    lY += 11; shown++;
                }
            }
            String dis = "✕ Remove";
            int dw = field_22793.method_1727(dis)+8, dx = px+panelW-dw-8, dy = entryY+eH-14;
            boolean hd = mx >= dx && mx < dx+dw && my >= dy && my < dy+10;
            ctx.method_25294(dx-1, dy-1, dx+dw+1, dy+11, hd?COL_BTN_DEL_BD:COL_BTN_DEL_BG);
            drawRect(ctx, dx-1, dy-1, dw+2, 12, COL_BTN_DEL_BD);
            ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470(dis), dx+4, dy+1, hd?0xFFFF9999:0xFFFF6666);
            entryY += eH+4;
        }
        org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_SCISSOR_TEST);

        if (isSharing) {
            int sw = 130, sh = 16, sx = px+(panelW-sw)/2, sy = py+panelH-sh-4;
            ctx.method_25294(sx, sy, sx+sw, sy+sh, COL_BTN_DEL_BG);
            drawRect(ctx, sx, sy, sw, sh, COL_BTN_DEL_BD);
            int stw = field_22793.method_1727("⬡ Stop Sharing");
            ctx.method_27535(field_22793, net.minecraft.class_2561.method_43470("⬡ Stop Sharing"), sx+(sw-stw)/2, sy+4, COL_BTN_DEL_TX);
        }
    }

    /**
     * Hit-testing repeats drawSharedPanel's layout (entries 62 + 4 apart, Remove 14 above each
     * entry's bottom, a 130x16 Stop button near the panel bottom) and has to stay in step with it.
     * A click outside closes the panel, and a click inside that hits nothing, both return false so
     * the click is handled elsewhere.
     */
    private boolean handleSharedPanelClick(int mx, int my) {
        Map<UUID, QuickNoteClientNetwork.SharedPageView> received = QuickNoteClientNetwork.getReceivedPages();
        if (!showSharedPanel || (received.isEmpty() && !isSharing)) return false;
        int panelW = Math.min(GUI_WIDTH-20, 300), panelH = Math.min(200, received.size()*80+16);
        int px = guiX+(GUI_WIDTH-panelW)/2, py = guiY+GUI_HEIGHT;
        if (mx < px || mx > px+panelW || my < py || my > py+panelH) { showSharedPanel = false; return false; }

        int entryY = py+18;
        for (QuickNoteClientNetwork.SharedPageView view : new ArrayList<>(received.values())) {
            int eH = 62, dw = field_22793.method_1727("✕ Remove")+8, dx = px+panelW-dw-8, dy = entryY+eH-14;
            if (mx >= dx && mx < dx+dw && my >= dy && my < dy+10) {
                // Removal is requested by the author's UUID.
                QuickNoteClientNetwork.sendRemoveShared(view.authorUUID);
                showToast("Removed shared page from "+view.authorName, false); return true;
            }
            entryY += eH+4;
        }
        if (isSharing) {
            int sw=130, sh=16, sx=px+(panelW-sw)/2, sy=py+panelH-sh-4;
            if (mx >= sx && mx < sx+sw && my >= sy && my < sy+sh) {
                QuickNoteClientNetwork.sendUnshare(); isSharing=false; showSharedPanel=false;
                showToast("Stopped sharing", false); return true;
            }
        }
        return false;
    }

    /**
     * Marks this screen as sharing; from then on, text edits arm live updates and Share toggles
     * the panel instead of opening ShareScreen.
     */
    public void onShareInitiated() { isSharing = true; showSharedPanel = false; showToast("Page shared!", false); }

    // =========================================================================
    // TEXT ACTIONS
    // =========================================================================

    private void insertCoords() {
        // Builds "[x, y, z]" from the method_23317, method_23318 and method_23321 values of
        // c.field_1724, truncated toward zero by the int casts so -20.7 becomes -20, in the exact
        // format COORDS_PAT highlights. It is inserted at the cursor as one undo step, replacing
        // any selection, and nothing happens while field_1724 is null.
        net.minecraft.class_310 c = net.minecraft.class_310.method_1551();
        if (c.field_1724 == null) return;
        String coords = "[" + (int)c.field_1724.method_23317() + ", " + (int)c.field_1724.method_23318() + ", " + (int)c.field_1724.method_23321() + "]";
        pushUndo(); deleteSel();
        List<String> lines = currentLines();
        String line = lines.get(cursorLine); int col = Math.min(cursorCol, line.length());
        lines.set(cursorLine, line.substring(0,col)+coords+line.substring(col));
        cursorCol += coords.length(); scrollToCursor(); saveNotesSilent(); onTextChanged();
    }

    private void addPageAction() {
        // Capped at 8 pages, the most that drawTabs shows; the new page is named after the new
        // count and made active.
        if (pageNames.size() >= 8) { showToast("Maximum 8 pages!", true); return; }
        addPage("Page " + (pageNames.size()+1));
        activePage = pageNames.size()-1; cursorLine=0; cursorCol=0; scrollLine=0; clearSel(); saveNotesSilent();
    }

    private void deletePageAction() {
        // The last remaining page is reset rather than removed, keeping its pinned and global
        // flags, so the page lists never become empty.
        if (pageNames.size() <= 1) {
            pushUndo(); pageLines.set(0, newLines()); pageNames.set(0, "Page 1");
            cursorLine=0; cursorCol=0; scrollLine=0; clearSel(); saveNotesSilent();
            showToast("Page reset", false); return;
        }
        // Removal from every parallel list, so the page's undo history goes with it; activePage is
        // pulled back when it was the last index.
        pageNames.remove(activePage); pageLines.remove(activePage);
        pagePinned.remove(activePage); pageGlobal.remove(activePage);
        if (activePage < pageUndoStack.size()) { pageUndoStack.remove(activePage); pageRedoStack.remove(activePage); }
        if (activePage >= pageNames.size()) activePage = pageNames.size()-1;
        cursorLine=0; cursorCol=0; scrollLine=0; clearSel(); saveNotesSilent();
    }

    // =========================================================================
    // EXPORT / IMPORT
    // =========================================================================

    private void exportTxt() {
        // Writes all pages to the Desktop folder under user.home as
        // quicknote_<world>_<yyyy-MM-dd_HH-mm>.txt. Each page starts with a "=== name [PIN]
        // [GLOBAL] ===" line, followed by its lines and a blank line, which is the layout
        // importTxt reads back. A second export in the same minute reuses the name and replaces
        // the file, and any failure, such as a missing Desktop folder, becomes a red toast.
        try {
            String w = worldName();
            String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm"));
            Path p = Path.of(System.getProperty("user.home"), "Desktop", "quicknote_"+w+"_"+ts+".txt");
            StringBuilder sb = new StringBuilder("QuickNote Export — " + w + "\nExported: " + ts + "\n\n");
            for (int i = 0; i < pageNames.size(); i++) {
                sb.append("=== ").append(pageNames.get(i))
                        .append(pagePinned.get(i)?" [PIN]":"").append(pageGlobal.get(i)?" [GLOBAL]":"").append(" ===\n");
                for (String l : pageLines.get(i)) sb.append(l).append("\n");
                sb.append("\n");
            }
            Files.writeString(p, sb.toString());
            showToast("Exported to Desktop!", false);
        } catch (Exception e) { showToast("Export failed: " + e.getMessage(), true); }
    }

    /**
     * Picks the most recently modified quicknote_*.txt on the Desktop and replaces every page with
     * its contents, clearing all undo history.
     */
    private void importTxt() {
        try {
            Path desktop = Path.of(System.getProperty("user.home"), "Desktop");
            Optional<Path> latest;
            try (Stream<Path> files = Files.list(desktop)) {
                latest = files
                    .filter(p -> p.getFileName().toString().startsWith("quicknote_") && p.toString().endsWith(".txt"))
                    .max(Comparator.comparing(p -> p.toFile().lastModified()));
            }
            if (latest.isEmpty()) { showToast("No quicknote file on Desktop", true); return; }
            String content = Files.readString(latest.get());
            List<String> headers = new ArrayList<>();
            // Header names run from after "=== " to the first " ===" after it, flags included, for
            // example "Ores [PIN]".
            for (String line : content.split("\n")) {
                if (line.startsWith("=== ") && line.contains(" ===")) {
                    headers.add(line.substring(4, line.indexOf(" ===", 4)));
                }
            }
            if (headers.isEmpty()) { showToast("Invalid format", true); return; }
            // Splitting on the header pattern leaves the export's title block at index 0, so page
            // i's body is rawPages[i + 1]; a missing body becomes one empty line.
            String[] rawPages = content.split("=== .+ ===\n");
            pageNames.clear(); pageLines.clear(); pagePinned.clear(); pageGlobal.clear();
            pageUndoStack.clear(); pageRedoStack.clear();
            for (int i = 0; i < headers.size(); i++) {
                String h = headers.get(i);
                // Flags come from the [PIN] and [GLOBAL] markers, which are then removed from the
                // name.
                boolean pin = h.contains("[PIN]"), glob = h.contains("[GLOBAL]");
                pageNames.add(h.replace("[PIN]","").replace("[GLOBAL]","").trim());
                pagePinned.add(pin); pageGlobal.add(glob);
                pageUndoStack.add(new ArrayDeque<>()); pageRedoStack.add(new ArrayDeque<>());
                // stripTrailing removes the blank separator line the export adds after each page;
                // the -1 limit keeps empty lines inside the body.
                String block = i+1 < rawPages.length ? rawPages[i+1].stripTrailing() : "";
                List<String> ls = new ArrayList<>(Arrays.asList(block.split("\n", -1)));
                if (ls.isEmpty()) ls.add("");
                pageLines.add(ls);
            }
            // The imported pages are saved at once, replacing the world's notes.json on disk.
            activePage=0; cursorLine=0; cursorCol=0; scrollLine=0; clearSel(); saveNotesSilent();
            showToast("Imported: "+latest.get().getFileName(), false);
        } catch (Exception e) { showToast("Import failed: " + e.getMessage(), true); }
    }

    // =========================================================================
    // EDITOR ACTIONS
    // =========================================================================

    private void handleEnter() {
        // Splits the line at the cursor and moves the cursor to the start of the new line: "abcd"
        // at column 2 becomes "ab" and "cd".
        pushUndo(); deleteSel();
        List<String> lines = currentLines();
        String line = lines.get(cursorLine); int col = Math.min(cursorCol, line.length());
        lines.set(cursorLine, line.substring(0,col)); lines.add(cursorLine+1, line.substring(col));
        cursorLine++; cursorCol=0; scrollToCursor(); saveNotesSilent(); onTextChanged();
    }

    /**
     * Same split as handleEnter without undo, save or scroll, so pasteClipboard can use it inside
     * its single undo step.
     */
    private void handleEnterNoPush() {
        List<String> lines = currentLines();
        String line = lines.get(cursorLine); int col = Math.min(cursorCol, line.length());
        lines.set(cursorLine, line.substring(0,col)); lines.add(cursorLine+1, line.substring(col));
        cursorLine++; cursorCol=0;
    }

    private void handleBackspace(boolean ctrl) {
        // With a selection, Backspace only deletes the selection.
        if (hasSel()) { pushUndo(); deleteSel(); return; }
        pushUndo();
        List<String> lines = currentLines();
        if (cursorCol > 0) {
            // Ctrl removes back to the start of the word through wordLeft; at column 0 the line is
            // joined onto the previous one, with the cursor at the join.
            String line = lines.get(cursorLine); int del = ctrl ? wordLeft(line, cursorCol) : 1;
            lines.set(cursorLine, line.substring(0,cursorCol-del)+line.substring(cursorCol)); cursorCol-=del;
        } else if (cursorLine > 0) {
            String prev = lines.get(cursorLine-1), curr = lines.get(cursorLine);
            cursorCol = prev.length(); lines.set(cursorLine-1, prev+curr); lines.remove(cursorLine); cursorLine--;
        }
        scrollToCursor(); saveNotesSilent(); onTextChanged();
    }

    private void handleDelete() {
        // Removes the character after the cursor, or at a line's end pulls the next line up; at
        // the very end of the page the text stays the same.
        if (hasSel()) { pushUndo(); deleteSel(); return; }
        pushUndo();
        List<String> lines = currentLines(); String line = lines.get(cursorLine);
        if (cursorCol < line.length()) { lines.set(cursorLine, line.substring(0,cursorCol)+line.substring(cursorCol+1)); }
        else if (cursorLine < lines.size()-1) { lines.set(cursorLine, line+lines.get(cursorLine+1)); lines.remove(cursorLine+1); }
        saveNotesSilent(); onTextChanged();
    }

    /**
     * Vertical moves keep the column, clamped to the target line. Plain horizontal moves wrap
     * across line ends, so Left at column 0 goes to the end of the previous line, while Ctrl moves
     * by words within the line only. With Shift the anchor is set before moving and the end after,
     * so repeated Shift moves grow one selection.
     */
    private void moveCursor(int dc, int dl, boolean shift, boolean ctrl) {
        if (!shift) clearSel(); else startSel();
        List<String> lines = currentLines();
        if (dl != 0) { cursorLine = Math.max(0, Math.min(lines.size()-1, cursorLine+dl)); cursorCol=Math.min(cursorCol, lines.get(cursorLine).length()); }
        else if (ctrl) { String line=lines.get(cursorLine); cursorCol=dc<0?wordLeftPos(line,cursorCol):wordRightPos(line,cursorCol); }
        else {
            cursorCol+=dc;
            if (cursorCol<0&&cursorLine>0) { cursorLine--; cursorCol=lines.get(cursorLine).length(); }
            else if (cursorCol>lines.get(cursorLine).length()&&cursorLine<lines.size()-1) { cursorLine++; cursorCol=0; }
            cursorCol=Math.max(0, Math.min(cursorCol, lines.get(cursorLine).length()));
        }
        if (shift) updateSelEnd();
        scrollToCursor();
    }

    /**
     * Selects from (0, 0) to the end of the last line and puts the cursor there, so a following
     * Shift move adjusts the end.
     */
    private void selectAll() {
        List<String> l = currentLines();
        selStartLine=0; selStartCol=0; selEndLine=l.size()-1; selEndCol=l.get(selEndLine).length();
        cursorLine=selEndLine; cursorCol=selEndCol;
    }

    /**
     * Joins the selected part of each line with "\n": the first line from its start column, the
     * last up to its end column, the middle lines whole. The result is passed to method_1455 of
     * field_1774.
     */
    private void copySelection() {
        if (!hasSel()) return;
        List<String> lines = currentLines(); int[] min=selMin(), max=selMax();
        StringBuilder sb = new StringBuilder();
        for (int i = min[0]; i <= max[0]; i++) {
            String l = lines.get(i); int s = i==min[0]?min[1]:0, e = i==max[0]?max[1]:l.length();
            sb.append(l, s, Math.min(e,l.length())); if (i<max[0]) sb.append("\n");
        }
        net.minecraft.class_310.method_1551().field_1774.method_1455(sb.toString());
    }

    /**
     * The undo snapshot is taken before copying and deleting, so the whole cut undoes in one step.
     */
    private void cutSelection()  { if (hasSel()) { pushUndo(); copySelection(); deleteSel(); } }

    /**
     * Inserts the text from method_1460 at the cursor as one undo step, replacing any selection.
     * The -1 split limit keeps a trailing empty part, so text ending in "\n" leaves the cursor at
     * the start of a new line. "a\nb" pasted into "XY" at column 1 gives "Xa" and "bY", with the
     * cursor on the second line at column 1.
     */
    private void pasteClipboard() {
        String clip = net.minecraft.class_310.method_1551().field_1774.method_1460();
        if (clip == null || clip.isEmpty()) return;
        pushUndo(); deleteSel();
        String[] parts = clip.split("\n", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i>0) handleEnterNoPush();
            List<String> lines = currentLines();
            String line = lines.get(cursorLine); int col = Math.min(cursorCol, line.length());
            lines.set(cursorLine, line.substring(0,col)+parts[i]+line.substring(col));
            cursorCol+=parts[i].length();
        }
        scrollToCursor(); saveNotesSilent(); onTextChanged();
    }

    /**
     * Joins the text before the selection start and after its end on the start line, removing the
     * lines between from the highest index down so lower indices stay valid, and puts the cursor
     * at the selection start. It saves and queues a live update itself; every caller takes the
     * undo snapshot first.
     */
    private void deleteSel() {
        if (!hasSel()) return;
        List<String> lines = currentLines(); int[] min=selMin(), max=selMax();
        String before = lines.get(min[0]).substring(0,min[1]);
        String after  = lines.get(max[0]).substring(Math.min(max[1],lines.get(max[0]).length()));
        for (int i = max[0]; i > min[0]; i--) lines.remove(i);
        lines.set(min[0], before+after); cursorLine=min[0]; cursorCol=min[1]; clearSel(); saveNotesSilent(); onTextChanged();
    }

    private boolean hasSel()    { return selStartLine>=0 && (selStartLine!=selEndLine||selStartCol!=selEndCol); }
    private void    clearSel()  { selStartLine=-1; selStartCol=-1; selEndLine=-1; selEndCol=-1; }
    /**
     * Sets the anchor only when there is none, so consecutive Shift moves keep the original
     * anchor.
     */
    private void    startSel()  { if (selStartLine<0) { selStartLine=cursorLine; selStartCol=cursorCol; } }
    private void    updateSelEnd() { selEndLine=cursorLine; selEndCol=cursorCol; }
    /**
     * Orders the two ends by line, then by column.
     */
    private int[]   selMin()    { return (selStartLine<selEndLine||(selStartLine==selEndLine&&selStartCol<=selEndCol))?new int[]{selStartLine,selStartCol}:new int[]{selEndLine,selEndCol}; }
    private int[]   selMax()    { return (selStartLine<selEndLine||(selStartLine==selEndLine&&selStartCol<=selEndCol))?new int[]{selEndLine,selEndCol}:new int[]{selStartLine,selStartCol}; }

    /**
     * Pulls the cursor back into the text after content changes such as undo: the line into
     * 0..size - 1 and the column into 0..that line's length.
     */
    private void clampCursor() {
        List<String> l = currentLines();
        cursorLine = Math.max(0, Math.min(l.size()-1, cursorLine));
        cursorCol  = Math.max(0, Math.min(l.get(cursorLine).length(), cursorCol));
    }

    /**
     * Scrolls vertically just enough to show the cursor line, and horizontally to keep the
     * cursor's x at least 4 pixels inside either edge of the editor width. With edW 364, scrollX 0
     * and the cursor at 400 pixels, scrollX becomes 40.
     */
    private void scrollToCursor() {
        int edW = GUI_WIDTH-PADDING*2-8, vis = visLines();
        if (cursorLine < scrollLine) scrollLine = cursorLine;
        if (cursorLine >= scrollLine+vis) scrollLine = cursorLine-vis+1;
        List<String> lines = currentLines();
        int cpx = field_22793.method_1727(lines.get(cursorLine).substring(0, Math.min(cursorCol, lines.get(cursorLine).length())));
        if (cpx < scrollX+4) scrollX = Math.max(0, cpx-4);
        if (cpx > scrollX+edW-4) scrollX = cpx-edW+4;
    }

    /**
     * Number of characters Ctrl+Backspace removes: from pos back to just after the nearest
     * whitespace before pos - 1. "go home" at 7 gives 4, removing "home"; "go " at 3 gives 3,
     * removing the space and the word.
     */
    private int wordLeft(String s, int pos) { int i=pos-1; while(i>0&&!Character.isWhitespace(s.charAt(i-1)))i--; return pos-i; }
    /**
     * Target column for Ctrl+Left: skips whitespace left of pos, then the word, landing on the
     * word's start; "go home" from 7 lands on 3.
     */
    private int wordLeftPos(String s, int pos) { int i=pos-1; while(i>0&&Character.isWhitespace(s.charAt(i)))i--; while(i>0&&!Character.isWhitespace(s.charAt(i-1)))i--; return Math.max(0, i); }
    /**
     * Target column for Ctrl+Right: skips the rest of the current word, then whitespace, landing
     * at the next word's start; "go home" from 0 lands on 3.
     */
    private int wordRightPos(String s, int pos) { int i=pos; while(i<s.length()&&!Character.isWhitespace(s.charAt(i)))i++; while(i<s.length()&&Character.isWhitespace(s.charAt(i)))i++; return i; }

    /**
     * Outline only: four 1-pixel strips along the edges of the w by h box.
     */
    private void drawRect(net.minecraft.class_332 ctx, int x, int y, int w, int h, int col) {
        ctx.method_25294(x, y, x+w, y+1, col); ctx.method_25294(x, y+h-1, x+w, y+h, col);
        ctx.method_25294(x, y, x+1, y+h, col); ctx.method_25294(x+w-1, y, x+w, y+h, col);
    }

    /**
     * Gives the folder segment for per-world files and the export name. It returns "unknown" when
     * c.field_1687 is null or neither branch applies, and in the method_1558 branch colons in
     * field_3761 become underscores before the value goes into paths.
     */
    private String worldName() {
        net.minecraft.class_310 c = net.minecraft.class_310.method_1551();
        if (c.field_1687 == null) return "unknown";
        if (c.method_1496() && c.method_1576() != null) return c.method_1576().method_27728().method_150();
        if (c.method_1558() != null) return c.method_1558().field_3761.replace(":", "_");
        return "unknown";
    }

    /**
     * The per-world file is <field_1697>/quicknote/<worldName>/notes.json; the global file and the
     * backup folder sit beside it under quicknote.
     */
    private Path getSavePath() {
        return Path.of(net.minecraft.class_310.method_1551().field_1697.getAbsolutePath(), "quicknote", worldName(), "notes.json");
    }
    private Path getGlobalPath() {
        return Path.of(net.minecraft.class_310.method_1551().field_1697.getAbsolutePath(), "quicknote", "global", "notes.json");
    }
    private Path getBackupDir() {
        return Path.of(net.minecraft.class_310.method_1551().field_1697.getAbsolutePath(), "quicknote", worldName(), "backups");
    }

    /**
     * Writes the full per-world data, then the global file with only the pages marked global. The
     * global file is rewritten even when no page is global, as long as it exists, and then holds
     * empty lists. Errors are logged rather than shown, and every 10th save by this object runs
     * backupNotes.
     */
    private void saveNotesSilent() {
        try {
            Path path = getSavePath(); Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(buildSaveData()));
            List<Integer> gIdx = new ArrayList<>();
            for (int i = 0; i < pageNames.size(); i++) if (pageGlobal.get(i)) gIdx.add(i);
            if (!gIdx.isEmpty() || Files.exists(getGlobalPath())) { Path gp = getGlobalPath(); Files.createDirectories(gp.getParent()); Files.writeString(gp, GSON.toJson(buildSaveDataFor(gIdx))); }
            if (++saveCount % BACKUP_INTERVAL == 0) backupNotes();
        } catch (Exception e) { QuickNote.LOGGER.error("Save failed: " + e.getMessage()); }
    }

    /**
     * Parallel JSON arrays "pages", "contents" (a list of lines per page), "pinned" and "global",
     * with index i being one page; parseData reads the same keys.
     */
    private Map<String, Object> buildSaveData() {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("pages", pageNames); d.put("contents", pageLines); d.put("pinned", pagePinned); d.put("global", pageGlobal);
        return d;
    }

    /**
     * Same layout restricted to the given indices, with every "global" entry true.
     */
    private Map<String, Object> buildSaveDataFor(List<Integer> idx) {
        List<String> n=new ArrayList<>(); List<List<String>> c=new ArrayList<>(); List<Boolean> p=new ArrayList<>();
        for (int i : idx) { n.add(pageNames.get(i)); c.add(pageLines.get(i)); p.add(pagePinned.get(i)); }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("pages", n); d.put("contents", c); d.put("pinned", p); d.put("global", Collections.nCopies(n.size(), true));
        return d;
    }

    /**
     * Copies notes.json to backups/notes_<yyyy-MM-dd_HH-mm-ss>.json, then deletes the oldest until
     * MAX_BACKUPS remain. The zero-padded timestamp makes name order match time order, which the
     * sorted list relies on; two backups in the same second share a name, and the later replaces
     * the earlier.
     */
    private void backupNotes() {
        try {
            Path src = getSavePath();
            if (!Files.exists(src)) return;
            Path bkDir = getBackupDir(); Files.createDirectories(bkDir);
            String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            Files.copy(src, bkDir.resolve("notes_"+ts+".json"), StandardCopyOption.REPLACE_EXISTING);
            List<Path> bks;
            try (Stream<Path> files = Files.list(bkDir)) { bks = new ArrayList<>(files.filter(p -> p.getFileName().toString().startsWith("notes_")).sorted().toList()); }
            while (bks.size() > MAX_BACKUPS) Files.deleteIfExists(bks.remove(0));
        } catch (Exception e) { QuickNote.LOGGER.error("Backup failed: " + e.getMessage()); }
    }

    /**
     * Loads the per-world file, then merges the global file into it; either file may be absent.
     */
    private void loadNotes() {
        Path path = getSavePath();
        try {
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            if (Files.exists(path)) parseData(GSON.fromJson(Files.readString(path), type));
            path = getGlobalPath();
            if (Files.exists(path)) mergeGlobal(GSON.fromJson(Files.readString(path), type));
        } catch (Exception e) {
            QuickNote.LOGGER.error("Load failed: " + e.getMessage());
            // Keep the unreadable file aside, so that the next save does not overwrite it, then load again without it
            Path kept = path.resolveSibling("notes_unreadable_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".json");
            showToast("Load failed, kept as " + kept.getFileName(), true);
            if (path.toFile().renameTo(kept.toFile())) { parseData(Map.of()); loadNotes(); }
        }
    }

    /**
     * Clears every list first, so data without "pages" leaves no pages. Missing or short
     * "contents", "pinned" and "global" entries default to one empty line and false. Contents may
     * be a list of lines or one string split on "\n", and flags go through toString and
     * Boolean.parseBoolean, so both true and "true" count.
     */
    private void parseData(Map<String, Object> data) {
        pageNames.clear(); pageLines.clear(); pagePinned.clear(); pageGlobal.clear();
        pageUndoStack.clear(); pageRedoStack.clear();
        if (!data.containsKey("pages")) return;
        List<?> rp=(List<?>)data.get("pages"), rc=(List<?>)data.get("contents");
        List<?> rpin=data.containsKey("pinned")?(List<?>)data.get("pinned"):null;
        List<?> rglob=data.containsKey("global")?(List<?>)data.get("global"):null;
        for (int i = 0; i < rp.size(); i++) {
            pageNames.add(rp.get(i).toString());
            if (rc != null && i < rc.size()) {
                Object c = rc.get(i);
                if (c instanceof List<?> lc) { List<String> ls=new ArrayList<>(); for (Object l:lc) ls.add(l.toString()); pageLines.add(ls); }
                else pageLines.add(new ArrayList<>(Arrays.asList(c.toString().split("\n",-1))));
            } else pageLines.add(newLines());
            pagePinned.add(rpin!=null&&i<rpin.size()&&Boolean.parseBoolean(rpin.get(i).toString()));
            pageGlobal.add(rglob!=null&&i<rglob.size()&&Boolean.parseBoolean(rglob.get(i).toString()));
            pageUndoStack.add(new ArrayDeque<>()); pageRedoStack.add(new ArrayDeque<>());
        }
    }

    /**
     * For each global page: if a local page with the same name is already marked global, its lines
     * are replaced by the global file's whenever those are a list; otherwise the page is appended,
     * unpinned and global. A same-named local page not marked global is left as is, and a separate
     * global copy is added.
     */
    private void mergeGlobal(Map<String, Object> gdata) {
        if (!gdata.containsKey("pages")) return;
        List<?> gp=(List<?>)gdata.get("pages"), gc=(List<?>)gdata.get("contents");
        for (int gi = 0; gi < gp.size(); gi++) {
            String gname = gp.get(gi).toString(); boolean found = false;
            for (int li = 0; li < pageNames.size(); li++) {
                if (!pageNames.get(li).equals(gname)||!pageGlobal.get(li)) continue;
                if (gc != null && gi < gc.size()) { Object c=gc.get(gi); if (c instanceof List<?> lc) { List<String> ls=new ArrayList<>(); for (Object l:lc) ls.add(l.toString()); pageLines.set(li,ls); } }
                found=true; break;
            }
            if (!found) {
                pageNames.add(gname);
                if (gc != null && gi < gc.size()) { Object c=gc.get(gi); if (c instanceof List<?> lc) { List<String> ls=new ArrayList<>(); for (Object l:lc) ls.add(l.toString()); pageLines.add(ls); } else pageLines.add(newLines()); }
                else pageLines.add(newLines());
                pagePinned.add(false); pageGlobal.add(true);
                pageUndoStack.add(new ArrayDeque<>()); pageRedoStack.add(new ArrayDeque<>());
            }
        }
    }

    /**
     * Converts GUI coordinates to framebuffer pixels by multiplying by w.method_4495(), and
     * measures y from w.method_4506() because glScissor counts y upward from the bottom edge.
     * Callers must disable GL_SCISSOR_TEST after drawing.
     */
    private void enableScissor(int x1, int y1, int x2, int y2) {
        net.minecraft.class_1041 w = net.minecraft.class_310.method_1551().method_22683();
        double sc = w.method_4495();
        org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_SCISSOR_TEST);
        org.lwjgl.opengl.GL11.glScissor((int)(x1*sc), (int)(w.method_4506()-y2*sc), (int)((x2-x1)*sc), (int)((y2-y1)*sc));
    }

    @Override public void method_25432() { saveNotesSilent(); }
    @Override public boolean method_25421() { return false; }
}
