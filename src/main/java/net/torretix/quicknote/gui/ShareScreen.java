/*
 * Panel that lets the user pick another player from the connection's player list and send them the
 * page given at construction. method_25426 positions the panel and fills players, and method_25394
 * draws the list and two buttons. method_25402 repeats the same layout numbers to map clicks onto
 * rows and buttons, so the two must change together. selectedIdx and scrollOffset are indices into
 * players, shared by drawing, clicking and scrolling. Share calls sendSharePage, notifies the
 * parent and returns to it; Cancel only returns.
 */
package net.torretix.quicknote.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import net.torretix.quicknote.client.gui.QuickNoteScreen;
import net.torretix.quicknote.network.QuickNoteClientNetwork;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_5251;
import net.minecraft.class_640;

/**
 * Screen for sharing a note page with another online player.
 * Lists every player in the tab list except the local player.
 */
public class ShareScreen extends class_437 {

    /**
     * Screen returned to on Share or Cancel; it is told through onShareInitiated after a send.
     */
    private final QuickNoteScreen parent;
    private final String pageName;
    /**
     * Kept by reference, so whatever the list holds at click time is what gets sent.
     */
    private final List<String> lines;

    /**
     * Stays empty if method_25426 finds no connection.
     */
    private List<class_640> players = new ArrayList<>();
    /**
     * -1 means nothing is selected, which keeps the Share button disabled.
     */
    private int selectedIdx = -1;
    /**
     * Index of the first drawn row, kept within 0 to players.size() - 1 by method_25401.
     */
    private int scrollOffset = 0;

    private static final int W = 260, H = 200;

    private static final int COL_ACCENT     = 0xFF3ED97A;
    private static final int COL_ACCENT_DIM = 0xFF1A6635;
    private static final int COL_TEXT       = 0xFFCCEECC;
    private static final int COL_SEL        = 0xFF0F3A1E;
    private static final int COL_HOV        = 0xFF0A2A14;
    private static final int COL_BTN_BG     = 0xFF0F1F0F;
    private static final int COL_BTN_HV     = 0xFF163316;
    private static final int COL_BTN_BD     = 0xFF264426;
    private static final int COL_BTN_TX     = 0xFF88EEA0;

    private int guiX, guiY;

    private class_2561 t(String s)                  { return class_2561.method_43470(s); }
    /**
     * Bold text in colour c; the alpha byte is masked off because the colour takes only RGB, so
     * COL_ACCENT becomes 0x3ED97A.
     */
    private class_2561 tb(String s, int c)           { return class_2561.method_43470(s)
            .method_10862(class_2583.field_24360.method_10982(true)
            .method_27703(class_5251.method_27717(c & 0xFFFFFF))); }

    public ShareScreen(QuickNoteScreen parent, String pageName, List<String> lines) {
        super(class_2561.method_43470("Share Page"));
        this.parent   = parent;
        this.pageName = pageName;
        this.lines    = lines;
    }

    @Override
    protected void method_25426() {
        // Offsets the panel by half the spare space: field_22789 = 400 gives guiX = (400 - 260) /
        // 2 = 70.
        guiX = (field_22789  - W) / 2;
        guiY = (field_22790 - H) / 2;
        refreshPlayers();
    }

    private void refreshPlayers() {
        class_310 client = class_310.method_1551();
        // Without a connection the previous list is kept, and it is empty on first open.
        if (client.method_1562() == null) return;

        // Drops the entry whose getId matches the local player's method_5667, then sorts by
        // getName in case-sensitive String order, so "Zed" comes before "adam".
        players = client.method_1562().method_2880().stream()
                .filter(p -> !p.method_2966().getId().equals(client.field_1724.method_5667()))
                .sorted(Comparator.comparing(p -> p.method_2966().getName()))
                .collect(Collectors.toList());
    }

    @Override
    public void method_25394(class_332 ms, int mouseX, int mouseY, float delta) {
        method_25420(ms, mouseX, mouseY, delta);
        int x = guiX, y = guiY;

        // Filled one pixel beyond the panel on each side; the panel fill below covers the middle
        // and leaves a one-pixel frame.
        ms.method_25294(x - 1, y - 1, x + W + 1, y + H + 1, COL_ACCENT_DIM);

        // Vertical gradient background
        for (int i = 0; i < H; i++) {
            // Row i blends from dark toward slightly lighter green with alpha 0xF2: at i = 100, tt
            // = 0.5 gives r = 10, g = 19 and b = 10.
            float tt = (float) i / H;
            int r = (int)(8  + tt * 5);
            int g = (int)(15 + tt * 8);
            int b = (int)(8  + tt * 5);
            ms.method_25294(x, y + i, x + W, y + i + 1, 0xF2000000 | (r << 16) | (g << 8) | b);
        }

        ms.method_25294(x, y, x + W, y + 1, COL_ACCENT);

        ms.method_27535(field_22793, tb("Share page: " + pageName, COL_ACCENT), x + 8, y + 8, COL_ACCENT);
        ms.method_27535(field_22793, t("Select a player:"), x + 8, y + 22, 0xCCEECC);

        int listY = y + 34;
        int listH = 130;
        int rowH  = 13;
        ms.method_25294(x + 6, listY - 2, x + W - 6, listY + listH + 2, 0x33FFFFFF);

        // 130 / 13 gives 10 rows, so players after index scrollOffset + 9 are not drawn.
        int visible = listH / rowH;
        for (int i = 0; i < visible; i++) {
            int idx = i + scrollOffset;
            if (idx >= players.size()) break;
            class_640 p = players.get(idx);
            String name = p.method_2966().getName();
            int ry = listY + i * rowH;

            boolean hov = mouseX >= x+6 && mouseX <= x+W-6 && mouseY >= ry && mouseY < ry+rowH;
            // Selection wins over hover, and the fill stops one pixel short of the next row to
            // leave a gap.
            ms.method_25294(x + 6, ry, x + W - 6, ry + rowH - 1,
                    idx == selectedIdx ? COL_SEL : hov ? COL_HOV : 0x00000000);

            if (idx == selectedIdx)
                ms.method_25294(x + 6, ry, x + 7, ry + rowH - 1, COL_ACCENT);

            ms.method_27535(field_22793, t(name), x + 10, ry + 2,
                    idx == selectedIdx ? 0x3ED97A : 0xCCEECC);
        }

        if (players.isEmpty())
            ms.method_27535(field_22793, t("No other players online"), x + 20, listY + 20, 0x55446644);

        int btnY = y + H - 28;
        // Share is drawn disabled until a row is selected; Cancel is always enabled.
        drawBtn(ms, x + 8,         btnY, 80, 18, "Share",  mouseX, mouseY, selectedIdx >= 0);
        drawBtn(ms, x + W - 90, btnY, 80, 18, "Cancel", mouseX, mouseY, true);

        super.method_25394(ms, mouseX, mouseY, delta);
    }

    private void drawBtn(class_332 ms, int bx, int by, int bw, int bh,
                         String label, int mx, int my, boolean enabled) {
        // Hover only counts for an enabled button, so a disabled one never highlights.
        boolean hov = enabled && mx >= bx && mx < bx+bw && my >= by && my < by+bh;
        ms.method_25294(bx, by, bx+bw, by+bh, enabled ? (hov ? COL_BTN_HV : COL_BTN_BG) : 0xFF0A0A0A);
        int bd = enabled ? (hov ? COL_ACCENT_DIM : COL_BTN_BD) : 0xFF222222;
        // Four one-pixel strips form the border: top, bottom, left, then right.
        ms.method_25294(bx,    by,    bx+bw, by+1,    bd);
        ms.method_25294(bx,    by+bh-1, bx+bw, by+bh, bd);
        ms.method_25294(bx,    by,    bx+1,  by+bh,   bd);
        ms.method_25294(bx+bw-1, by,  bx+bw, by+bh,   bd);
        int tx = enabled ? (hov ? 0x3ED97A : 0x88EEA0) : 0x33FFFFFF;
        int lw = field_22793.method_1727(label);
        // Centres the label: with bw = 80 and a 30-pixel label the x offset is 25. The vertical
        // offset (18 - 8) / 2 = 5 takes the text as 8 pixels high.
        ms.method_27535(field_22793, t(label), bx + (bw - lw) / 2, by + (bh - 8) / 2, tx);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // These layout numbers mirror method_25394 and must stay identical, or clicks would hit
        // rows or buttons other than the ones drawn.
        int x = guiX, y = guiY;
        int listY = y + 34;
        int listH = 130;
        int rowH  = 13;
        int visible = listH / rowH;

        for (int i = 0; i < visible; i++) {
            int idx = i + scrollOffset;
            if (idx >= players.size()) break;
            int ry = listY + i * rowH;
            // Rows are tested before the buttons; the right edge uses <= just as the hover test
            // does.
            if (mx >= x+6 && mx <= x+W-6 && my >= ry && my < ry+rowH) {
                selectedIdx = idx;
                return true;
            }
        }

        int btnY = y + H - 28;
        // Same rectangle as the drawn Share button; when nothing is selected the click falls
        // through to the later checks.
        if (selectedIdx >= 0 && mx >= x+8 && mx < x+8+80 && my >= btnY && my < btnY+18) {
            doShare();
            return true;
        }
        // The range x + W - 90 to x + W - 10 matches the 80-pixel-wide Cancel button.
        if (mx >= x+W-90 && mx < x+W-10 && my >= btnY && my < btnY+18) {
            field_22787.method_1507(parent);
            return true;
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontal, double amount) {
        // A positive amount lowers the offset, and the (int) cast truncates, so 0.5 does not move.
        // With 15 players, offset 3 and amount -2 give 5. The upper limit is 14, so the last
        // player can sit alone at the top. With no players the inner min gives -1, and max brings
        // that back to 0.
        scrollOffset = Math.max(0, Math.min(players.size() - 1, scrollOffset - (int) amount));
        return true;
    }

    @Override
    public boolean method_25421() { return false; }

    private void doShare() {
        // Returns quietly if selectedIdx no longer fits players, for example after a refill with
        // fewer entries.
        if (selectedIdx < 0 || selectedIdx >= players.size()) return;
        class_640 target = players.get(selectedIdx);
        // Sends the target's getId with the page, then tells the parent before switching back to
        // it.
        QuickNoteClientNetwork.sendSharePage(target.method_2966().getId(), pageName, lines);
        parent.onShareInitiated();
        field_22787.method_1507(parent);
    }
}
