/*
 * Runs an in-game shop panel that lists goods to buy or the player's sellable items, lets the
 * player pick one and confirm, and adjusts money and item counts. Each activation rebuilds
 * slotItems from goodsIds or from the player's items, depending on buying, so both must be set
 * before the panel is shown. Each update reads the grid's action code and its selection stack:
 * list 0 is the goods grid, and lists 1 and 2 are the confirm rows for buying and selling.
 * Painting clears the screen and hands drawing to the grid, while paintLevel and decorateRow add
 * the price panel and the row decorations.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/// <summary>
/// 游戏内的商店
/// 可以买卖物品
/// </summary>
public final class ShopScreen extends Panel{

    /**
     * Ids of the goods on offer; read only on activation in buying mode, so it must be non-null
     * then.
     */
    int[] goodsIds;

    /// <summary>
    /// true=买入,false=卖出
    /// </summary>
    public boolean buying = true;
    /// <summary>
    /// 可以移动的部分
    /// </summary>
    private Vector slotItems = new Vector();
    /// <summary>
    /// 底部操作
    /// </summary>
    private Vector buyOptions = new Vector();
    private Vector sellOptions = new Vector();
    /**
     * The three lists are indexed 0 for slotItems, 1 for buyOptions and 2 for sellOptions,
     * matching the list numbers checked in update and paintLevel.
     */
    private ItemListView grid;
    private short[] listIndexes = new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14 };

    public ShopScreen(ScriptEngine engine) {
        super(engine);
        // Each short row configures one list, in the same order as the Vector array.
        this.grid = new ItemListView(new Vector[] { this.slotItems, this.buyOptions, this.sellOptions }, 
            new short[][] {
            new short[]{ (short)(Config.screenWidth - 8), 12, 2, 1, 0, 4, 4 },
            new short[]{ 51, 2, 0, 0, 1, -1, -1 },
            new short[]{ 51, 2, 0, 0, 1, -1, -1 }});
        Utils.fillItems(buyOptions, new String[] { "\u8d2d\u4e70", "\u53d6\u6d88" }, null, null);
        Utils.fillItems(sellOptions, new String[] { "\u5356\u51fa", "\u53d6\u6d88" }, null, null);
        grid.padding = 2;
    }

    @Override
    public final void onActiveChanged(boolean active) {
        if (active) {
            // The view is reset and the list rebuilt on every activation, so it reflects the
            // current inventory and mode.
            grid.reset();
            if (buying) {
                slotItems.removeAllElements();
                for (int i = 0; i < goodsIds.length; i++) {
                    IconItem item = Assets.getItem(goodsIds[i]);
                    item.menuIndex = 1;
                    slotItems.addElement(new ItemRef(item.id));
                }
            } else {
                filterSellable();
            }
            grid.setSelected(0, 0);
        }
    }

    /**
     * Rebuilds slotItems from the player's items and drops each entry whose count equals its
     * reservedCount.
     */
    private void filterSellable() {
        Assets.collectItems(listIndexes, slotItems, 2);
        for (int i = 0; i < slotItems.size(); i++) {
            IconItem item = Assets.getItem(((ItemRef)slotItems.elementAt(i)).id);
            if (item.count == item.reservedCount) { // nothing left to sell
                // The i-- re-checks the element that shifts into this index; without it the
                // following entry would be skipped.
                slotItems.removeElementAt(i--);
            }
        }
    }

    @Override
    public final void update() {
        if (!owner.dialog.isClosed()) {
            return;
        }

        // Only action codes 2 and 3 are handled here; code 3 in the grid leaves the shop through
        // switchSubsystem.
        int action = grid.handleKeys();
        int list = grid.getStackList(grid.depth);
        int cursor = grid.getStackCursor(grid.depth);
        // The item is read from stack level 0, the grid selection, so it is still the chosen item
        // while the cursor is in the option rows.
        IconItem item = (IconItem) grid.getStackItem(0);
        switch (list) {
            case 0: // grid
                if (action == 2 && buying) {
                    // Picking an item the player cannot afford, or one already held more than 8
                    // times, sets pendingBack and shows a message.
                    if (owner.money < item.price) {
                        grid.pendingBack = 1;
                        owner.showMessage(-1, "\u94f6\u5e01\u4e0d\u8db3", null, true);
                    }
                    else {
                        if(item.count > 8){
                            grid.pendingBack = 1;
                            owner.showMessage(-1, "\u5df2\u8fbe\u8be5\u7269\u54c1\u4e0a\u9650", null, true);
                        }
                    }
                }
                if (action == 3) {
                    owner.switchSubsystem(4, 0);
                }
                break;
            case 1:
            case 2:// options
                if (action == 2) {
                    if (cursor == 0) { // confirmed
                        if (buying) {
                            // Example: price 50 with 120 money leaves 70 and adds one unit.
                            owner.money -= item.price;
                            Assets.addItem(item.id, 1);

                        }
                        else {
                            // 卖出60%价格
                            owner.money += item.price * 60 / 100;
                            Assets.addItem(item.id, -1);
                            // The list is rebuilt so an item with no free units left disappears.
                            filterSellable();
                        }
                    }
                    // Both confirm and cancel set pendingBack, so the view steps back one level.
                    grid.pendingBack = 1;
                }
                break;
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        grid.paint(this, graphics);
    }

    @Override
    public final boolean paintLevel(Graphics g, int depth) {
        // draw item info
        int itemListIndex = grid.getStackList(depth);
        // Only the goods grid level gets the info panel; the option levels draw nothing extra.
        if (itemListIndex > 0) {
            return false;
        }
        IconItem item;
        // Any exception from the lookup skips the panel instead of propagating.
        try {
            item = (IconItem) grid.getStackItem(depth);
        }
        catch (Exception e) {
            return false;
        }
        int w = grid.itemWidth;
        // The panel sits below the item row: with padding 2, y is itemHeight + 14 and the height
        // is the screen height minus itemHeight minus 18.
        int h = Config.screenHeight - grid.itemHeight - (grid.padding << 2) - 10;
        int x = grid.itemX;
        int y = grid.itemHeight + (grid.padding << 1) + 10;
        ItemListView.drawFocusFrame(g, x, y, w, h, grid.padding);
        int textY = y + 6;
        if (item != null) {
            g.setColor(0xFFFFFF);
            String priceText;
            int price;
            if (buying) {
                priceText = "\u4e70\u5165\u4ef7\u683c";
                price = item.price;
            }
            else {
                priceText = "\u5356\u51fa\u4ef7\u683c";
                price = item.price * 60 / 100;
            }

            g.drawString(priceText, x + 3, textY, 0);
            // (charWidth << 3) + charWidth places the number nine character widths right of x.
            Utils.drawNumberAscii(price, false, 0, g, x + (Config.charWidth << 3) + Config.charWidth,
                textY);
        }
        textY += (Config.lineHeight + 2);
        g.setColor(0x746F45);
        g.drawLine(grid.itemX - grid.padding, textY,
            grid.itemX + grid.itemWidth + grid.padding, textY);
        textY += 4;
        g.setColor(0xFFFFFF);
        g.drawString("\u5269\u4f59\u94f6\u5e01", x + 3, textY, 0);
        Utils.drawNumberAscii(owner.money, false, 0, g, x + (Config.charWidth << 3) + Config.charWidth, textY);
        ItemListView.drawBorder(g, x, y, w, h, grid.padding);
        return false;
    }

    @Override
    public final void decorateRow(Graphics g, int level, Object item, int row, int x, int y) {
        int itemListIndex = grid.getStackList(level);
        if (itemListIndex == 0) { // for props
            IconItem _item = (IconItem) item;
            Utils.drawStars(_item, g, x + grid.itemWidth - grid.padding
                - grid.scrollBarWidth - 2, y);
            if (!buying) {
                int sellable = _item.count - _item.reservedCount;
                // A count badge is drawn only for two or more sellable units. Frame sellable - 1 is
                // used, so 3 units shows frame 2.
                if (sellable > 1) {
                    Assets.getImage("goodsnum").drawFrame(g, sellable - 1, x + 8, y + 6);
                    // A full-screen clip is restored after the frame is drawn, before any later
                    // drawing.
                    g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                }
            }
        }
    }

}
