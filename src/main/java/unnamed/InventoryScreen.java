/*
 * Runs the in-game pause menu for the party: status, equipment, bag items, spells, save and load,
 * volume, help and exit. An ItemListView keeps a stack of open lists over the vectors held here,
 * and update reacts to whichever list sits at the current depth and to the action its key handling
 * returns. The paint callbacks paintLevel, paintRow, decorateRow and accepts are handed to the
 * menu through menu.paint and draw the extra content for each list. The list vectors are refilled
 * in place just before or just after the menu shows them, so the menu always reads the current
 * contents. onActiveChanged(true) must run before painting, because it loads the face and button
 * images that paint and paintLevel fetch by name.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InventoryScreen extends Panel {

    /**
     * Panel size in panel coordinates; paint translates by (32, 50) before drawing, so (0, 0) here
     * is the panel's top-left corner.
     */
    private int panelWidth = 176;
    private int panelHeight = 220;

    /**
     * These vectors are handed to the menu in the constructor, and each one's position in that
     * array is the list number that update and the paint callbacks switch on (tabs 0, equipped 1,
     * bag 2, spells 3 and so on). They are never reassigned, only cleared and refilled.
     */
    private Vector tabs = new Vector();
    private Vector optionList = new Vector();
    private Vector equipped = new Vector();
    private Vector bagItems = new Vector();
    private Vector spellItems = new Vector();
    private Vector archiveSlots = new Vector();
    private Vector filterItems = new Vector();
    private Vector characters = new Vector();
    private Vector confirmButtons = new Vector();
    /**
     * Four separate party cursors: charIndex for the status page, selectedChar for equipment,
     * casterIndex for spells. itemSlot is not a hero index but an index into slotRows, so it runs
     * 0 to 2.
     */
    private int charIndex;
    private int selectedChar;
    private int itemSlot;
    private int casterIndex;
    private Vector volumeOptions = new Vector();
    private Vector extraList = new Vector();
    private ItemListView menu;
    /**
     * One category group per bag page. itemSlot chooses the row, and paintLevel draws one face
     * frame for each of the three pages.
     */
    private short[][] slotRows = new short[][] { { 0, 1, 2, 3 }, { 10, 11, 12, 13, 14 }, { 30 } };
    /**
     * Indexed by equipSlot, which is only ever 0, 2, 3 or 4. Index 1 is never selected, because
     * the equipment list skips hero slot 1.
     */
    private short[][] slotCategories = new short[][] { { 10 }, { 11 }, { 12 }, { 13 }, { 14 } };
    /**
     * A single shared object stands in for every empty equipment slot, so its menuIndex is
     * overwritten each time it is listed.
     */
    private IconItem emptyItem = new IconItem(0, (byte)0, "", "", (short)0, null, null);
    /**
     * Inserted at the head of the candidate list, so cursor 0 in list 5 means unequip. decorateRow
     * recognises it by this exact name.
     */
    private IconItem unequipItem = new IconItem(0, (byte)0, "卸下当前的装备", "", (short)0, null, null);
    private String[] slotNames = new String[] { "武器", "身体", "手部", "饰品" };
    /**
     * Stat page scrolling: scrollOffset is the first visible row (0 to totalRows - visibleRows),
     * scrollDir is -1, 0 or 1, and scrollHold counts frames for auto-repeat.
     */
    private int scrollOffset;
    private int scrollDir;
    private int scrollHold;
    /**
     * True while the back buffer holds a current party overview. Any other list's paint clears it,
     * because the help page draws into the same buffer.
     */
    private boolean overviewDrawn = false;
    /**
     * Height returned by the last wrapped-text draw of an equipment description. It is read on the
     * next paint to pull back an out-of-range text scroll.
     */
    private int descHeight;
    private int equipSlot = 0;
    private String scrollText;
    /**
     * Help page redraw countdown. Opening help sets it to 1 and scrolling sets it to 2. Each paint
     * lowers it by one, and only the paint that sees 1 redraws the help text and scroll bar into
     * the buffer.
     */
    private int textScrollMode;
    private int holdTimer;
    /**
     * Help scroll offset in lines. It is always 0 or negative, and the paint code clamps it
     * between visibleLines - lineCount and 0.
     */
    private int textOffset;
    private int scrollSpeed;
    private int frameCounter;
    /**
     * Eleven labels, one per stat page row, matching totalRows. Rows 6 to 10 also serve directly
     * as stat indices.
     */
    private static final String[] STAT_LABELS = new String[] { "名　称", "职　业", "等　级", "经验值", "生命值", "魔法值", "物　攻", "魔　攻", "物　防", "魔　防", "速　度" };
    /**
     * With 8 of 11 rows visible, scrollOffset can reach at most 3.
     */
    private int visibleRows;
    private int totalRows;

    public InventoryScreen(ScriptEngine engine) {
        super(engine);
        this.descHeight = 0;
        this.scrollText = GameData.versionName;
        this.frameCounter = 0;
        this.visibleRows = 8;
        this.totalRows = 11;
        // The second argument gives one row of seven numbers per list, in the same order as the
        // vector array. The first vector becomes list 0 and the last becomes list 10.
        this.menu = new ItemListView(new Vector[] { this.tabs, this.equipped, this.bagItems, this.spellItems, this.archiveSlots, this.filterItems, this.characters, this.optionList, this.confirmButtons, this.volumeOptions, this.extraList }, new short[][] { { 40, 9, 0, 1, 1, 4, 4 }, { 168, 5, 2, 1, 0, -1, -1 }, { 168, 6, 2, 1, 0, -1, -1 }, { 168, 5, 2, 1, 0, -1, -1 }, { 104, 3, 0, 1, 0, -1, -1 }, { 168, 7, 2, 0, 0, -1, -1 }, { 80, 4, 0, 0, 0, -1, -1 }, { 0, 1, 0, 0, 0, -1, -1 }, { 48, 2, 0, 0, 1, -1, -1 }, { 48, 3, 0, 1, 1, -1, -1 }, { 0, 1, 0, 0, 0, -1, -1 } });
        this.menu.padding = 2;
        // The number paired with each tab equals the list index whose handling in update matches
        // that tab: 1 equipment, 2 bag, 3 spells, 4 for both save and load, 7 status, 8 exit
        // confirmation, 9 volume and 10 help.
        Utils.fillItems(this.tabs, new String[] { "属性", "装备", "物品", "魔法", "存档", "读档", "音量", "帮助", "退出" }, null, new int[] { 7, 1, 2, 3, 4, 4, 9, 10, 8 });
        Utils.fillItems(this.archiveSlots, new String[] { "存档一", "存档二", "存档三" }, null, null);
        // List 7 holds a single blank entry paired with -1. The status page is drawn entirely by
        // paintLevel.
        Utils.fillItems(this.optionList, new String[] { "" }, null, new int[] { -1 });
        Utils.fillItems(this.confirmButtons, new String[] { "确定", "取消" }, null, null);
        Utils.fillItems(this.volumeOptions, new String[] { "关闭", "较小", "较大" }, null, null);
        // The panel starts disabled.
        this.enabled = false;
    }

    /**
     * Activation resets the menu and reloads images; deactivation frees them again.
     */
    public final void onActiveChanged(boolean active) {
        if (active) {
            this.menu.reset();
            this.menu.fixedScreen = true;
            // Forces the cached overview to be redrawn, since the buffer may hold another screen.
            this.overviewDrawn = false;
            // The party may have shrunk since the last visit, so each cursor is clamped to the
            // last hero. With an empty party the cursors become -1.
            int size = this.owner.players.size();
            if (this.charIndex >= size) {
                this.charIndex = size - 1;
            }

            if (this.selectedChar >= size) {
                this.selectedChar = size - 1;
            }

            if (this.itemSlot >= size) {
                this.itemSlot = size - 1;
            }

            if (this.casterIndex >= size) {
                this.casterIndex = size - 1;
            }

            // Both images are released again in the inactive branch, so this call must run on
            // every activation.
            Assets.loadFrames("/other/51.png", "itemface", 36, 35);
            Assets.loadStrip("/other/12.png", "okcancel", 2);
            this.frameCounter = 0;
        } else {
            this.menu.fixedScreen = false;
            Assets.unloadImage("itemface");
            Assets.unloadImage("okcancel");
        }

    }

    /**
     * Rebuilds list 1 from the hero's slots, with one row per slot other than 1. Each row is a
     * catalog item, or emptyItem when the slot id is 0 or less.
     */
    private void refreshEquipped(Hero hero) {
        this.equipped.removeAllElements();

        // slot 1 is not listed on the equipment page
        for(int slot = 0; slot < hero.equipSlots.length; ++slot) {
            if (slot != 1) {
                IconItem item = this.emptyItem;
                if (hero.equipSlots[slot] > 0) {
                    item = Assets.getItem(hero.equipSlots[slot]);
                }

                // The 5 matches the candidate list index opened when a slot is confirmed. Since
                // getItem results are written to directly, the mark stays on that catalog entry.
                item.menuIndex = 5;
                this.equipped.addElement(item);
            }
        }

    }

    private void loadBagSlot(int slot) {
        // The bag is rebuilt from the category group of the current page, then entries whose
        // `count` equals `reservedCount` are dropped.
        Assets.collectItems(this.slotRows[slot], this.bagItems, 6);

        // After a removal the index is stepped back, so the element that slides into this position
        // is still checked. Example: removing index 2 of 5 moves the old index 3 into 2, and the
        // loop tests 2 again.
        for(int index = 0; index < this.bagItems.size(); ++index) {
            IconItem item;
            if ((item = Assets.getItem(((ItemRef)this.bagItems.elementAt(index)).id)).count == item.reservedCount) {
                this.bagItems.removeElementAt(index--);
            } else if (item.kind > 4) {
                // Entries of kind above 4 get -1, the same value tabs and heroes use when they
                // open no further list. Other entries keep whatever collectItems set.
                item.menuIndex = -1;
            }
        }

    }

    /**
     * Rebuilds list 3 from the hero's skills. It drops every skill whose stats[2] exceeds the
     * hero's current stat 5, the value case 6 lowers when a spell is cast.
     */
    private void loadSpells(Hero hero) {
        Assets.fillList(hero.skills, this.spellItems, 6);

        for(int index = 0; index < this.spellItems.size(); ++index) {
            IconItem item;
            // Example: a skill with stats[2] = 12 is dropped for a hero whose current stat 5 is
            // 10.
            if ((item = Assets.getItem(((ItemRef)this.spellItems.elementAt(index)).id)).stats[2] > hero.getStat(5, 0)) {
                this.spellItems.removeElementAt(index--);
            } else if (hero.dead || item.kind > 23) {
                item.menuIndex = -1;
            }
        }

    }

    /**
     * Mode 0 lists every hero, mode 1 only heroes without `dead`, mode 2 only heroes with
     * `dead`. `menuIndex` is reset on each listed hero.
     */
    private void filterCharacters(int mode) {
        this.characters.removeAllElements();

        for(int index = 0; index < this.owner.players.size(); ++index) {
            Hero hero = (Hero)this.owner.players.elementAt(index);
            if (mode == 0 || mode == 1 && !hero.dead || mode == 2 && hero.dead) {
                // Listed heroes get -1, so confirming a hero triggers the action in case 6 instead
                // of opening another list.
                hero.menuIndex = -1;
                this.characters.addElement(hero);
            }
        }

    }

    public final void update() {
        // Menu input is ignored while a message dialog is open. The frame counter still advances
        // below.
        if (this.owner.dialog.isClosed()) {
            // Action 2 confirms the entry under the cursor. At the root, action 3 leaves the menu.
            int action = this.menu.handleKeys();
            int list = this.menu.getStackList(this.menu.depth);
            int cursor = this.menu.getStackCursor(this.menu.depth);
            Object item = this.menu.getStackItem(this.menu.depth);
            switch(list) {
            case 0:
                if (action == 2) {
                    // Each sub-list is filled before the menu opens it, using the tab cursor: 1
                    // equipment, 2 bag, 3 spells, 4 save, 5 load, 7 help.
                    switch(cursor) {
                    case 1:
                        this.refreshEquipped((Hero)this.owner.players.elementAt(this.selectedChar));
                        break;
                    case 2:
                        this.loadBagSlot(this.itemSlot);
                        break;
                    case 3:
                        this.loadSpells((Hero)this.owner.players.elementAt(this.casterIndex));
                        break;
                    case 4:
                    case 5:
                        // `timeStamps[0]` is taken as a 1-based slot number, so the cursor starts
                        // on that slot. A value of 0 gives -1.
                        this.menu.setSelected(4, (int)this.owner.timeStamps[0] - 1);
                        break;
                    case 7:
                        // Mode 1 makes the next help paint render the text into the buffer from
                        // the top.
                        this.textScrollMode = 1;
                        this.textOffset = 0;
                        this.scrollSpeed = 0;
                        break;
                    default:
                        break;
                    }
                }

                if (action == 3) {
                    // Backing out of the root list hands control to subsystem 4.
                    this.owner.switchSubsystem(4, 0);
                }
                break;
            case 1: {
                boolean changed = false;
                // Keys 4 and 5 cycle the hero with wrap-around. Input.clear makes one press move
                // exactly one hero.
                if (Input.isPressed(4)) {
                    if (--this.selectedChar < 0) {
                        this.selectedChar = this.owner.players.size() - 1;
                    }

                    changed = true;
                } else if (Input.isPressed(5)) {
                    if (++this.selectedChar >= this.owner.players.size()) {
                        this.selectedChar = 0;
                    }

                    changed = true;
                }

                if (changed) {
                    Input.clear();
                    this.refreshEquipped((Hero)this.owner.players.elementAt(this.selectedChar));
                }

                if (action == 2) {
                    // Maps the list row back to the hero slot by skipping slot 1. Example: cursor
                    // 0 gives slot 0, cursor 2 gives slot 3 and category 13.
                    this.equipSlot = cursor == 0 ? 0 : cursor + 1;
                    Hero hero = (Hero)this.owner.players.elementAt(this.selectedChar);
                    Assets.collectItems(this.slotCategories[this.equipSlot], this.filterItems, -1);

                    // keep only items this hero's class may wear and that are still available
                    for(int index = 0; index < this.filterItems.size(); ++index) {
                        IconItem candidate;
                        short requiredType;
                        // stats[1] is a required hero type, where 0 means any type. Items with no
                        // copies above reservedCount are dropped too.
                        if ((requiredType = (candidate = Assets.getItem(((ItemRef)this.filterItems.elementAt(index)).id)).stats[1]) != 0 && requiredType != hero.typeIndex || candidate.count == candidate.reservedCount) {
                            this.filterItems.removeElementAt(index--);
                        }
                    }

                    this.filterItems.insertElementAt(this.unequipItem, 0);
                }
                break;
            }
            case 2: {
                boolean changed = false;
                if (Input.isPressed(4)) {
                    if (--this.itemSlot < 0) {
                        // Wraps across the three bag pages. The list cursor is reset below because
                        // the new page may be shorter.
                        this.itemSlot = this.slotRows.length - 1;
                    }

                    changed = true;
                } else if (Input.isPressed(5)) {
                    if (++this.itemSlot >= this.slotRows.length) {
                        this.itemSlot = 0;
                    }

                    changed = true;
                }

                if (changed) {
                    Input.clear();
                    this.menu.setSelected(list, 0);
                    this.loadBagSlot(this.itemSlot);
                }

                if (action == 2) {
                    IconItem selected = (IconItem)item;
                    // An odd category marks the item as hitting every listed character at once.
                    // When `kind % 4` is 2 or 3, the target list holds only `dead` heroes;
                    // otherwise it holds the rest.
                    this.menu.highlighted[this.menu.depth + 1] = selected.kind % 2 > 0;
                    if (selected.kind % 4 > 1) {
                        this.filterCharacters(2);
                    } else {
                        this.filterCharacters(1);
                    }
                }
                break;
            }
            case 3: {
                boolean changed = false;
                if (Input.isPressed(4)) {
                    if (--this.casterIndex < 0) {
                        this.casterIndex = this.owner.players.size() - 1;
                    }

                    changed = true;
                } else if (Input.isPressed(5)) {
                    if (++this.casterIndex >= this.owner.players.size()) {
                        this.casterIndex = 0;
                    }

                    changed = true;
                }

                if (changed) {
                    Input.clear();
                    this.menu.setSelected(list, 0);
                    this.loadSpells((Hero)this.owner.players.elementAt(this.casterIndex));
                }

                if (action == 2) {
                    IconItem selected = (IconItem)item;
                    // Same target rules as the bag. The highlighted flag goes to the level that
                    // will show the hero list.
                    this.menu.highlighted[this.menu.depth + 1] = selected.kind % 2 > 0;
                    if (selected.kind % 4 > 1) {
                        this.filterCharacters(2);
                    } else {
                        this.filterCharacters(1);
                    }
                }
                break;
            }
            case 4:
                if (action == 2) {
                    // Save and load share list 4, so the tab cursor one level up decides the
                    // operation: 4 saves and anything else loads. Slot numbers are 1-based.
                    if (this.menu.getStackCursor(this.menu.depth - 1) == 4) {
                        String message;
                        // saveGame returns null on success and an error message otherwise.
                        if ((message = this.owner.saveGame(cursor + 1, null)) == null) {
                            this.owner.showMessage(-1, "成功 site.example破解", null, true);
                            this.owner.pushValues(new String[]{"stage", "4", "0"}, true);
                        } else {
                            this.owner.showMessage(-1, message, null, true);
                        }
                    } else {
                        String message;
                        // Only a non-null result from loadGame is handled here. A null result
                        // changes nothing on this screen.
                        if ((message = this.owner.loadGame(cursor + 1, null)) != null) {
                            this.owner.showMessage(-1, message, null, true);
                            // For an invalid save the menu just steps back one level. Any other
                            // message is followed by the reset push.
                            if (message.equals("无效存档")) {
                                this.menu.pendingBack = 1;
                                break;
                            }

                            this.owner.pushValues(new String[]{"reset"}, false);
                        }
                    }
                }
                break;
            case 5: {
                Hero hero = (Hero)this.owner.players.elementAt(this.selectedChar);
                if (action == 2) {
                    IconItem chosen = (IconItem)item;
                    // Cursor 0 is unequipItem. It removes whatever is in equipSlot, and does
                    // nothing when that slot is empty.
                    if (cursor > 0) {
                        hero.equip(chosen, true);
                    } else if (hero.equipSlots[this.equipSlot] > 0) {
                        hero.equip(Assets.getItem(hero.equipSlots[this.equipSlot]), false);
                    }

                    // The list is rebuilt and the menu told to step back, so the slot rows show
                    // the new gear.
                    this.refreshEquipped(hero);
                    this.menu.pendingBack = 1;
                }

                if (action == 3) {
                    this.refreshEquipped(hero);
                }
                break;
            }
            case 6:
                if (action == 2) {
                    int parentList = this.menu.getStackList(this.menu.depth - 1);
                    // The entry confirmed one level up, either a bag item or a spell, is what gets
                    // applied to the heroes.
                    IconItem used = (IconItem)this.menu.getStackItem(this.menu.depth - 1);
                    if (parentList == 2) {
                        // An odd kind is applied to every hero in the filtered list; otherwise
                        // only to the hero under the cursor.
                        if (used.kind % 2 > 0) {
                            for(int index = 0; index < this.characters.size(); ++index) {
                                ((Hero)this.characters.elementAt(index)).applyItem(used);
                            }
                        } else {
                            ((Hero)item).applyItem(used);
                        }

                        // One copy is consumed per use, even when it hits several heroes. The page
                        // is then rebuilt, since the item may now be gone.
                        Assets.addItem(used.id, -1);
                        this.loadBagSlot(this.itemSlot);
                    } else {
                        Hero caster;
                        (caster = (Hero)this.owner.players.elementAt(this.casterIndex)).setStat(5, 0, -used.stats[2], false);
                        if (used.kind % 2 > 0) {
                            for(int index = 0; index < this.characters.size(); ++index) {
                                ((Hero)this.characters.elementAt(index)).applyItem(caster, used);
                            }
                        } else {
                            ((Hero)item).applyItem(caster, used);
                        }

                        this.loadSpells(caster);
                    }

                    this.menu.pendingBack = 1;
                }
                break;
            case 7:
                if (Input.isPressed(4)) {
                    if (--this.charIndex < 0) {
                        this.charIndex = this.owner.players.size() - 1;
                    }

                    Input.clear();
                } else if (Input.isPressed(5)) {
                    if (++this.charIndex >= this.owner.players.size()) {
                        this.charIndex = 0;
                    }

                    Input.clear();
                }

                // Keys 2 and 3 scroll the stat rows up and down. The logic below gives an
                // immediate first step, then one step per three held frames.
                this.scrollDir = 0;
                if (Input.isPressed(2)) {
                    this.scrollDir = -1;
                } else if (Input.isPressed(3)) {
                    this.scrollDir = 1;
                }

                if (this.scrollDir != 0) {
                    if (this.scrollHold == 0) {
                        // On a fresh press scrollHold goes from 3 to 4 in this frame, so the first
                        // step happens at once. After each step it restarts at 1 and needs three
                        // more frames to pass 3.
                        this.scrollHold = 3;
                    }

                    ++this.scrollHold;
                } else {
                    this.scrollHold = 0;
                }

                if (this.scrollHold > 3) {
                    this.scrollOffset += this.scrollDir;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }

                    // Clamps to the last full page: 11 - 8 = 3.
                    if (this.scrollOffset > this.totalRows - this.visibleRows) {
                        this.scrollOffset = this.totalRows - this.visibleRows;
                    }

                    this.scrollHold = 1;
                }
                break;
            case 8:
                if (action == 2) {
                    // Cursor 0 saves the config; the other button steps back to the tabs.
                    if (cursor == 0) {
                        this.owner.host.saveConfig();
                    } else {
                        this.menu.pendingBack = 1;
                    }
                }
                break;
            case 9:
                if (action == 2) {
                    // The cursor sets volume 0, 33 or 66. The music restarts so the new level is
                    // heard, and the same cursor is also written to `GameCanvas.volumeLevel`.
                    Audio.getInstance().setVolume(cursor * 33);
                    Audio.getInstance().stop();
                    Audio.getInstance().play(this.owner.soundName, -1);
                    GameCanvas.volumeLevel = cursor;
                    this.menu.pendingBack = 1;
                }
                break;
            case 10:
                // A press only takes effect when holdTimer is 0. A held key therefore alternates:
                // one frame sets speed and a timer of 4, paint applies the step and sets the timer
                // to 1, and the next frame finds the timer non-zero, zeroes the speed and clears
                // the timer again.
                if (Input.isPressed(2) && this.holdTimer == 0) {
                    // A positive speed raises textOffset towards 0, which scrolls the help text
                    // back up.
                    this.scrollSpeed = 1;
                    this.holdTimer = 3;
                } else if (Input.isPressed(3) && this.holdTimer == 0) {
                    this.scrollSpeed = -1;
                    this.holdTimer = 3;
                } else {
                    this.scrollSpeed = 0;
                }

                if (this.scrollSpeed != 0) {
                    ++this.holdTimer;
                    // Mode 2 delays the full help redraw to the paint after the one that applies
                    // the step.
                    this.textScrollMode = 2;
                } else {
                    this.holdTimer = 0;
                }

                if (action == 2) {
                    this.menu.pendingBack = 1;
                }
                break;
            default:
                break;
            }
        }

        // Counts every frame and drives the background stripe animation.
        ++this.frameCounter;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        // The stripe offset cycles from -52 to -1 as frames pass.
        Utils.drawStripes(g, this.frameCounter % 52 - 52);
        // Panel drawing happens in panel coordinates; the translation is undone before the
        // screen-corner buttons are drawn.
        g.translate(32, 50);
        g.setColor(4787235);
        g.fillRect(0, 0, this.panelWidth, this.panelHeight);
        this.menu.paint(this, g);
        g.translate(-32, -50);
        TileImage buttons = Assets.getImage("okcancel");
        // Mirrored layouts swap which button frame goes in the left and right bottom corners.
        if (Config.mirrored) {
            buttons.drawFrame(g, 0, 0, Config.screenHeight - buttons.getFrameHeight());
            buttons.drawFrame(g, 1, Config.screenWidth - buttons.getFrameWidth(), Config.screenHeight - buttons.getFrameHeight());
        } else {
            buttons.drawFrame(g, 1, 0, Config.screenHeight - buttons.getFrameHeight());
            buttons.drawFrame(g, 0, Config.screenWidth - buttons.getFrameWidth(), Config.screenHeight - buttons.getFrameHeight());
        }

    }

    /**
     * Called by the menu for each stack level. It returns true only for lists 7 and 10, and false
     * for the rest.
     */
    public final boolean paintLevel(Graphics g, int level) {
        int list;
        if ((list = this.menu.getStackList(level)) == 0) {
            // the party overview is rendered once into the back buffer and then reused
            if (!this.overviewDrawn && level == this.menu.depth) {
                this.overviewDrawn = true;
                Graphics buffer;
                (buffer = Utils.graphicsCtx[0]).setClip(0, 0, this.panelWidth, this.panelHeight);
                buffer.setColor(0);
                buffer.fillRect(0, 0, this.panelWidth, this.panelHeight);
                // The frame fills the panel to the right of the tab column: the item width plus
                // four paddings plus 6 pixels.
                int frameWidth = this.panelWidth - this.menu.itemWidth - (this.menu.padding << 2) - 10;
                ItemListView.drawFocusFrame(buffer, this.menu.itemWidth + (this.menu.padding << 2) + 6, 2 + this.menu.padding, frameWidth, this.panelHeight - 4 - (this.menu.padding << 1), 2);

                for(int index = 0; index < this.owner.players.size(); ++index) {
                    Hero hero = (Hero)this.owner.players.elementAt(index);
                    // Heroes alternate sides: even rows put the face at x 60 and the text at x
                    // 107, odd rows swap them. Rows are 54 pixels apart, so four rows fit in 220.
                    int textX = index % 2 == 0 ? 107 : 60;
                    int faceX = index % 2 == 0 ? 60 : 128;
                    int rowY = 6 + index * 54;
                    Assets.getImage("charface").drawFrame(buffer, hero.portrait, faceX, rowY + 4);
                    buffer.setClip(0, 0, this.panelWidth, this.panelHeight);
                    buffer.setColor(16773250);
                    buffer.drawString(hero.name, textX - 1, rowY - 1, 0);
                    rowY += 17;
                    TileImage digits = Assets.getImage("statenum");
                    TileImage flags;
                    (flags = Assets.getImage("flag")).drawFrame(buffer, 0, textX, rowY);
                    Utils.drawNumber(hero.getStat(0, 0), 0, digits, buffer, textX + 12, rowY);
                    flags.drawFrame(buffer, 1, textX + 25, rowY);
                    // Stat 1 at index 0 minus stat 1 at index 4 is the same experience figure the
                    // status page shows.
                    Utils.drawNumber(hero.getStat(1, 0) - hero.getStat(1, 4), 0, digits, buffer, textX + 37, rowY);
                    rowY += 9;
                    Utils.drawStatBars(hero, true, true, false, buffer, textX, rowY, 59, 2);
                    rowY += 11;
                    Utils.drawStatBars(hero, false, true, false, buffer, textX, rowY, 59, 2);
                    // Separator lines are drawn under the first three rows only.
                    if (index < 3) {
                        buffer.setColor(7630661);
                        buffer.drawLine(52, rowY + 12, this.panelWidth - 3, rowY + 12);
                    }
                }

                ItemListView.drawBorder(buffer, this.menu.itemWidth + (this.menu.padding << 2) + 6, 2 + this.menu.padding, frameWidth, this.panelHeight - 4 - (this.menu.padding << 1), 2);
                // Money is drawn two text lines above the panel bottom: the label first, the
                // number one line lower.
                int moneyY = this.panelHeight - (Config.lineHeight << 1);
                buffer.setColor(16773250);
                buffer.drawString("银币", 25 - Config.charWidth, moneyY + 3, 0);
                Utils.drawNumberAscii(this.owner.money, false, 1, buffer, 25, moneyY + Config.lineHeight);
                buffer.setClip(0, 0, this.panelWidth, this.panelHeight);
            }

            g.setClip(0, 0, this.panelWidth, this.panelHeight);
            g.drawImage(Utils.images[0], 0, 0, 0);
            return false;
        }

        // Any other list invalidates the cached overview, since list 10 reuses the same back
        // buffer.
        this.overviewDrawn = false;
        if (list == 7) {
            // The stat table sits at the panel bottom and the hero portraits fill the frame above
            // it.
            int listHeight = this.visibleRows * Config.lineHeight;
            int listY = this.panelHeight - listHeight - (this.menu.padding << 1);
            int frameWidth = this.panelWidth - 4 - (this.menu.padding << 1);
            int frameX = 2 + this.menu.padding;
            ItemListView.drawFocusFrame(g, frameX, 2 + this.menu.padding, frameWidth, listY - 10 - (this.menu.padding << 1), 2);
            ItemListView.drawFocusFrame(g, frameX, listY, frameWidth, listHeight, 2);
            Hero hero = (Hero)this.owner.players.elementAt(this.charIndex);
            int labelX = frameX + 3;
            // The value column starts after three label characters plus one digit width. The slash
            // and the maximum follow two characters further on.
            int valueX = labelX + Config.charWidth * 3 + Config.digitWidth;
            int slashX = valueX + (Config.charWidth << 1) + Config.digitWidth;
            int maxX = slashX + Config.charWidth;
            this.drawCharacterRow(g, this.charIndex, false, 11);
            TileImage ascii = Assets.getImage("ascii");
            int rowY = listY;
            g.setColor(16777215);

            for(int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; ++row) {
                if (row == 0) {
                    g.drawString(STAT_LABELS[row], labelX, rowY, 0);
                    g.drawString(hero.name, valueX, rowY, 0);
                } else if (row == 1) {
                    g.drawString(STAT_LABELS[row], labelX, rowY, 0);
                    g.drawString(GameData.stringTable[hero.typeIndex], valueX, rowY, 0);
                } else if (row == 2) {
                    g.drawString(STAT_LABELS[row], labelX, rowY, 0);
                    Utils.drawNumberAscii(hero.getStat(0, 0), false, 0, g, valueX, rowY);
                } else if (row == 3) {
                    g.drawString(STAT_LABELS[row], labelX, rowY, 0);
                    // Shown as the difference of two stat 1 readings, like the overview.
                    int experience = hero.getStat(1, 0) - hero.getStat(1, 4);
                    Utils.drawNumberAscii(experience, false, 0, g, valueX, rowY);
                } else if (row == 4) {
                    g.drawString(STAT_LABELS[row], labelX, rowY, 0);
                    // Current stat 3, a slash, then stat 2 at index 3. Row 5 does the same with
                    // stats 5 and 4.
                    Utils.drawNumberAscii(hero.getStat(3, 0), false, 0, g, valueX, rowY);
                    ascii.drawFrame(g, 14, slashX + 4, rowY + 1);
                    Utils.drawNumberAscii(hero.getStat(2, 3), false, 0, g, maxX, rowY);
                } else if (row == 5) {
                    g.drawString(STAT_LABELS[row], labelX, rowY, 0);
                    Utils.drawNumberAscii(hero.getStat(5, 0), false, 0, g, valueX, rowY);
                    ascii.drawFrame(g, 14, slashX + 4, rowY + 1);
                    Utils.drawNumberAscii(hero.getStat(4, 3), false, 0, g, maxX, rowY);
                } else {
                    g.drawString(STAT_LABELS[row], labelX, rowY, 0);
                    // Rows 6 to 10 read the stat with the same number as the row, at index 3.
                    Utils.drawNumberAscii(hero.getStat(row, 3), false, 0, g, valueX, rowY);
                }

                rowY += Config.lineHeight;
            }

            if (this.visibleRows < this.totalRows) {
                g.setColor(6710886);
                g.fillRect(frameWidth + 1, listY, 3, listHeight);
                g.setColor(11184810);
                // The thumb is scaled from rows to pixels. Example with a line height of 12:
                // listHeight 96, offset 3 gives barY 26 and barHeight 69, which ends 1 pixel
                // short, so it is stretched to 70 to meet the bottom.
                int barY = this.scrollOffset * listHeight / this.totalRows;
                int barHeight = this.visibleRows * listHeight / this.totalRows;
                if (Math.abs(barY + barHeight - listHeight) < 2) {
                    barHeight = listHeight - barY;
                }

                g.fillRect(frameWidth + 1, listY + barY, 3, barHeight);
            }

            ItemListView.drawBorder(g, frameX, 2 + this.menu.padding, frameWidth, listY - 10 - (this.menu.padding << 1), 2);
            ItemListView.drawBorder(g, frameX, listY, frameWidth, listHeight, 2);
            return true;
        }

        if (list == 1) {
            // The item list is pinned to the panel bottom, and the description or stat frame takes
            // the space above it.
            this.menu.itemY = this.panelHeight - this.menu.itemHeight - 4;
            int frameHeight = this.menu.itemY - (this.menu.padding << 1) - 10;
            ItemListView.drawFocusFrame(g, this.menu.itemX, 4, this.menu.itemWidth, frameHeight, 2);
            Hero hero = (Hero)this.owner.players.elementAt(this.selectedChar);
            this.drawCharacterRow(g, this.selectedChar, false, 9);
            TileImage digits = Assets.getImage("statenum");
            TileImage flags = Assets.getImage("flag");
            g.setColor(7630661);
            g.drawLine(1, 58, this.panelWidth - 2, 58);
            // Five stat icons with their values, stats 6 to 10 at index 3, placed 34 pixels apart.
            flags.drawFrame(g, 4, 5, 63);
            Utils.drawNumber(hero.getStat(6, 3), 0, digits, g, 16, 64);
            flags.drawFrame(g, 5, 39, 63);
            Utils.drawNumber(hero.getStat(7, 3), 0, digits, g, 50, 64);
            flags.drawFrame(g, 6, 73, 63);
            Utils.drawNumber(hero.getStat(8, 3), 0, digits, g, 84, 64);
            flags.drawFrame(g, 7, 107, 63);
            Utils.drawNumber(hero.getStat(9, 3), 0, digits, g, 118, 64);
            flags.drawFrame(g, 8, 141, 63);
            Utils.drawNumber(hero.getStat(10, 3), 0, digits, g, 152, 64);
            ItemListView.drawBorder(g, this.menu.itemX, 4, this.menu.itemWidth, frameHeight, 2);
            return false;
        }

        if (list == 2) {
            this.menu.itemY = this.panelHeight - this.menu.itemHeight - 4;
            int frameHeight = this.menu.itemY - (this.menu.padding << 1) - 10;
            ItemListView.drawFocusFrame(g, this.menu.itemX, 4, this.menu.itemWidth, frameHeight, 2);
            TileImage faces = Assets.getImage("itemface");

            for(int index = 0; index < 3; ++index) {
                int x = 5 + index * 42;
                // Highlights the current bag page among the three category faces.
                if (index == this.itemSlot) {
                    g.setColor(10053188);
                    Utils.drawBox(g, x, 11, 39, 39);
                }

                faces.drawFrame(g, index, x, 12);
                g.setClip(0, 0, this.panelWidth, this.panelHeight);
            }

            ItemListView.drawBorder(g, this.menu.itemX, 4, this.menu.itemWidth, frameHeight, 2);
            return false;
        }

        if (list == 3) {
            this.menu.itemY = this.panelHeight - this.menu.itemHeight - 4;
            int frameHeight = this.menu.itemY - (this.menu.padding << 1) - 10;
            ItemListView.drawFocusFrame(g, this.menu.itemX, 4, this.menu.itemWidth, frameHeight, 2);
            this.drawCharacterRow(g, this.casterIndex, true, 12);
            ItemListView.drawBorder(g, this.menu.itemX, 4, this.menu.itemWidth, frameHeight, 2);
            return false;
        }

        if (list == 5) {
            this.menu.itemY = this.panelHeight - this.menu.itemHeight - 4;
            Hero hero = (Hero)this.owner.players.elementAt(this.selectedChar);
            String description = null;
            short equippedId;
            // Shows the description of what the hero now wears in the chosen slot, or a
            // placeholder when the slot id is 0.
            if ((equippedId = hero.equipSlots[this.equipSlot]) != 0) {
                description = Assets.getItem(equippedId).description;
            }

            int frameHeight = this.menu.itemY - (this.menu.padding << 1) - 10;
            int textX = this.menu.itemX + 3;
            ItemListView.drawFocusFrame(g, this.menu.itemX, 4, this.menu.itemWidth, frameHeight, 2);
            if (description != null) {
                // A text scroll beyond the height measured on the previous paint restarts at 0.
                int scroll = this.menu.textScroll > this.descHeight ? 0 : this.menu.textScroll;
                this.descHeight = Utils.drawWrappedText(description, this.menu.itemWidth, scroll, 2, g, textX, 6);
            } else {
                g.drawString("当前位置为空", textX, 6, 0);
            }

            ItemListView.drawBorder(g, this.menu.itemX, 4, this.menu.itemWidth, frameHeight, 2);
            return false;
        }

        if (list == 10) {
            // Help covers the whole screen, so the panel translation is undone here and restored
            // before returning.
            g.translate(-32, -50);
            int boxWidth = Config.screenWidth - 4 - (this.menu.padding << 1);
            int boxHeight = Config.screenHeight - 4 - (this.menu.padding << 1);
            int boxX = this.menu.padding + 2;
            int boxY = this.menu.padding + 2;
            int barX = boxX + boxWidth - 3;
            int visibleLines = boxHeight / Config.lineHeight;
            Graphics buffer = Utils.graphicsCtx[0];
            int lineCount;
            if (this.textScrollMode == 1) {
                buffer.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                buffer.setColor(0);
                buffer.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                ItemListView.drawFocusFrame(buffer, boxX, boxY, boxWidth, boxHeight, this.menu.padding);
                // Only in mode 1 is the buffer cleared and the text drawn at the current offset.
                // The other branch calls the same routine with 99 and uses only the returned line
                // count.
                lineCount = Utils.drawWrappedText(this.scrollText, boxWidth - 4, -this.textOffset, 17, buffer, boxX, boxY + 1);
                ItemListView.drawBorder(buffer, boxX, boxY, boxWidth, boxHeight, this.menu.padding);
            } else {
                lineCount = Utils.drawWrappedText(this.scrollText, boxWidth - 4, 99, 17, buffer, boxX, boxY + 1);
            }

            if (this.holdTimer > 3) {
                this.textOffset += this.scrollSpeed;
                // Keeps the offset between visibleLines - lineCount and 0. Example: 16 visible
                // lines and 20 text lines allow -4 to 0. If the text is shorter than the box, the
                // second check pins the offset to 0.
                if (this.textOffset < visibleLines - lineCount) {
                    this.textOffset = visibleLines - lineCount;
                }

                if (this.textOffset > 0) {
                    this.textOffset = 0;
                }

                this.holdTimer = 1;
            }

            if (this.textScrollMode == 1) {
                buffer.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                buffer.setColor(6710886);
                buffer.fillRect(barX, boxY, 3, boxHeight);
                buffer.setColor(11184810);
                // The thumb position and size are scaled by lineCount, with the same 2-pixel snap
                // to the bottom as the stat page.
                int barY = -this.textOffset * boxHeight / lineCount;
                int barHeight = visibleLines * boxHeight / lineCount;
                if (Math.abs(barY + barHeight - boxHeight) < 2) {
                    barHeight = boxHeight - barY;
                }

                buffer.fillRect(barX, boxY + barY, 3, barHeight);
            }

            if (this.textScrollMode > 0) {
                --this.textScrollMode;
            }

            g.drawImage(Utils.images[0], 0, 0, 0);
            g.translate(32, 50);
            return true;
        }

        return false;
    }

    /**
     * Draws every party portrait in 42-pixel steps and boxes the selected one. With showBars, the
     * two stat bars and their icons go under each 44-pixel box.
     */
    private void drawCharacterRow(Graphics g, int selected, boolean showBars, int y) {
        TileImage faces = Assets.getImage("charface");
        TileImage flags = Assets.getImage("flag");

        for(int index = 0; index < this.owner.players.size(); ++index) {
            int x = 5 + index * 42;
            Hero hero = (Hero)this.owner.players.elementAt(index);
            if (index == selected) {
                g.setColor(10053188);
                Utils.drawBox(g, x, y, 39, 44);
            }

            faces.drawFrame(g, hero.portrait, x, y + 1);
            g.setClip(0, 0, this.panelWidth, this.panelHeight);
            if (showBars) {
                flags.drawFrame(g, 9, x - 1, y + 44 + 2);
                flags.drawFrame(g, 10, x - 1, y + 44 + 7);
                g.setClip(0, 0, this.panelWidth, this.panelHeight);
                Utils.drawStatBars(hero, true, false, false, g, x + 6, y + 44 + 3, 33, 2);
                Utils.drawStatBars(hero, false, false, false, g, x + 6, y + 44 + 8, 33, 2);
            }
        }

    }

    /**
     * Returns true only for the equipment list, where this method draws the whole row: slot name,
     * item name and stars. For the hero list it only adds bars and returns false.
     */
    public final boolean paintRow(Graphics g, int level, Object item, int row, int x, int y) {
        int list;
        if ((list = this.menu.getStackList(level)) == 1) {
            IconItem equip = (IconItem)item;
            g.setColor(16777215);
            // Row r is labelled slotNames[r]. The four names line up with slots 0, 2, 3 and 4 as
            // listed by refreshEquipped.
            g.drawString(this.slotNames[row], x, y, 0);
            int nameOffset = (Config.charWidth << 1) + 6;
            g.drawString(equip.name, x + nameOffset, y, 0);
            Utils.drawStars(equip, g, x + this.menu.itemWidth - this.menu.padding - this.menu.scrollBarWidth - 2, y);
            g.setClip(0, 0, this.panelWidth, this.panelHeight);
            return true;
        } else {
            if (list == 6) {
                Hero hero = (Hero)item;
                Utils.drawStatBars(hero, true, false, false, g, x + Config.charWidth * 3 + 4, y + 5, 20, 2);
                Utils.drawStatBars(hero, false, false, false, g, x + Config.charWidth * 3 + 4, y + 10, 20, 2);
                g.setColor(16777215);
                g.setClip(0, 0, this.panelWidth, this.panelHeight);
            }

            return false;
        }
    }

    public final void decorateRow(Graphics g, int level, Object item, int row, int x, int y) {
        int list;
        // Adds extras after a row is drawn: play time for save slots, and counts, stars or costs
        // for item, spell and candidate rows.
        if ((list = this.menu.getStackList(level)) != 2 && list != 3 && list != 5) {
            if (list == 4) {
                // play time of the save slot, shown as hours:minutes
                long seconds = this.owner.timeStamps[row + 1] / 1000L;
                // Hours are capped at 99 so they fit the two-digit field. Slot N reads
                // `timeStamps[N]` as milliseconds.
                int hours = Math.min((int)(seconds / 3600L), 99);
                int minutes = (int)(seconds % 3600L / 60L);
                TileImage ascii = Assets.getImage("ascii");
                // The time field starts after three label characters and three digit widths.
                int timeX = x + Config.charWidth * 3 + Config.digitWidth * 3;
                Utils.drawNumberAscii(hours, false, 2, g, timeX, y);
                ascii.drawFrame(g, 25, timeX, y + 1);
                Utils.drawNumberAscii(minutes, false, 2, g, timeX + Config.digitWidth * 3, y);
            }

        } else {
            IconItem entry = (IconItem)item;
            // `extra` is how far `count` is above `reservedCount`. A badge is drawn only when the
            // difference is 2 or more, using frame `extra - 1`.
            int extra = entry.count - entry.reservedCount;
            int valueOffset = this.menu.itemWidth - this.menu.scrollBarWidth - 6;
            // Spell rows get stats[2], the cast cost, at the right edge. Bag and candidate rows
            // get the count badge and stars instead.
            if (list != 2 && list != 5) {
                Utils.drawNumberAscii(entry.stats[2], false, 2, g, x + valueOffset, y);
            } else if (!entry.name.equals("卸下当前的装备")) {
                if (extra > 1) {
                    Assets.getImage("goodsnum").drawFrame(g, extra - 1, x + 8, y + 6);
                }

                Utils.drawStars(entry, g, x + this.menu.itemWidth - this.menu.padding - this.menu.scrollBarWidth - 2, y);
                g.setClip(0, 0, this.panelWidth, this.panelHeight);
            }

        }
    }

    /**
     * Returns true for the bag or spell level while the hero list is on top, and for the root
     * while list 4, 8 or 9 is on top. Otherwise it is true only for the top level itself.
     */
    public final boolean accepts(int level) {
        int current = this.menu.getStackList(this.menu.depth);
        int list;
        if (((list = this.menu.getStackList(level)) == 2 || list == 3) && current == 6) {
            return true;
        } else {
            return list == 0 && (current == 4 || current == 8 || current == 9) ? true : level == this.menu.depth;
        }
    }
}
