/*
 * Runs the title sequence in three stages. While soundChosen is false, only the two-row sound menu
 * is handled and drawn, on black. After that, clouds scroll and the start image blinks until key 6
 * sets started. From then on, update and paint go to the nested list view menu: the list id at the
 * top of its stack picks what a key does. paintLevel draws lists 2 and 5 itself as scrollable text
 * panels, and decorateRow adds play time to each save-slot row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Title screen and main menu: start prompt, save slots, volume, sound options and scrollable text panels
public final class MenuScreen extends Panel {

    // Sub-panels (each is a Vector of menu items)
    private Vector mainItems = new Vector();
    /**
     * Three fixed rows; decorateRow reads the play time for row r from owner.timeStamps[r + 1].
     */
    private Vector saveSlots = new Vector();
    private Vector waitItems = new Vector();
    /**
     * Row index equals the volume level, so confirming row 3 sets the volume to 3 * 33 = 99 and
     * row 0 sets it to 0.
     */
    private Vector sizeItems = new Vector();
    /**
     * Row 0 confirms GameCanvas.soundOn as false and row 1 as true.
     */
    private Vector proxyItems = new Vector();
    private Vector trackItems = new Vector();

    /**
     * One shared placeholder fills the two text-panel lists; they are drawn by paintLevel rather
     * than as items.
     */
    private IconItem emptyItem = new IconItem(0, (byte) 0, "无", "", (short) 0, null, null);

    /**
     * The list order fixes the ids used in update and paintLevel: 0 main, 1 save slots, 2 and 5
     * text panels, 3 volume, 4 sound option.
     */
    private ItemListView menu = new ItemListView(
            new Vector[]{mainItems, saveSlots, waitItems, sizeItems, proxyItems, trackItems},
            new short[][]{
                    new short[]{86, 4, 0, 1, 1, -1, -1},
                    new short[]{104, 3, 0, 1, 0, -1, -1},
                    new short[]{0,   1, 0, 0, 0, -1, -1},
                    new short[]{48,  4, 0, 1, 1, -1, -1},
                    new short[]{48,  2, 0, 1, 1, -1, -1},
                    new short[]{0,   1, 0, 0, 0, -1, -1}
            });

    /**
     * Text of list 2's panel, wrapped to the panel width by Utils.drawWrappedText.
     */
    private String label = GameData.versionName;

    // Scroll state for the text panels
    private int scrollY;
    /**
     * scrollDir is -1, 0 or +1 and is added to scrollY, which stays between visibleLines -
     * totalLines and 0.
     */
    private int scrollDir;
    /**
     * scrollTicks counts up while a key is held; paintLevel moves the text only once it passes 3.
     */
    private int scrollTicks;
    /**
     * Counts down once per paintLevel, which fully repaints the panel only when this reaches 1.
     */
    private int scrollFrames;

    // Start screen animation
    private static int frameCount = 0;
    /**
     * Static, so the start press and sound choice are shared by every MenuScreen instance and stay
     * set while the class is loaded.
     */
    private static boolean started = false;
    private static boolean soundChosen = false;
    /**
     * Decremented each update; paint halves it and wraps it to 0 after one cloud width has passed.
     */
    private int cloudX = 0;

    // Sound choice shown before the title screen
    private Vector soundItems = new Vector();
    private ItemListView soundMenu = new ItemListView(new Vector[]{soundItems}, new short[][]{
            new short[]{80, 2, 0, 1, 1, -1, -1}
    });

    /**
     * The same scroll fields as scrollY and the rest, for list 5, which shows GameData.title.
     */
    private int subScrollY;
    private int subScrollDir;
    private int subScrollTicks;
    private int subScrollFrames;

    public MenuScreen(ScriptEngine engine) {
        super(engine);

        // The row labels come from GameData.entryNames. update picks a row's action from
        // GameData.entryLengths[row], not from its position.
        Utils.fillItems(mainItems, GameData.entryNames, null, GameData.entryOffsets);
        Utils.fillItems(saveSlots, new String[]{"存档一", "存档二", "存档三"}, null, null);
        emptyItem.menuIndex = -1;
        waitItems.addElement(emptyItem);
        trackItems.addElement(emptyItem);
        Utils.fillItems(sizeItems, new String[]{"关闭", "较小", "中等", "较大"}, null, null);
        Utils.fillItems(proxyItems, new String[]{"直连", "代理"}, null, null);
        Utils.fillItems(soundItems, new String[]{"开启声音", "关闭声音"}, null, null);

        // Starts the cursor on the off row when the stored volume is 0, and on the on row
        // otherwise.
        soundMenu.setSelected(0, GameCanvas.volumeLevel == 0 ? 1 : 0);
        // paintLevel subtracts twice this padding from the screen size to get the panel size.
        menu.padding = 2;
    }

    /**
     * Images are loaded on activation and unloaded under the same keys on deactivation. nightMode
     * is true only while this screen is active.
     */
    public final void onActiveChanged(boolean active) {
        if (active) {
            Assets.loadImage("/other/3.png", "title");
            Assets.loadImage("/other/4.png", "start");
            Assets.loadImage("/other/5.png", "tcloud");
            Assets.loadImage("/other/6.png", "bcloud");
            // Music only restarts here once the player has chosen; before that, update starts it
            // together with the choice.
            if (soundChosen) {
                Audio.getInstance().play("0.mid", -1);
            }
            if (Utils.loadRecord("record1") != null
                    || Utils.loadRecord("record2") != null
                    || Utils.loadRecord("record3") != null) {
                // When any of the three save records exists, the main list's cursor starts on row
                // 1.
                menu.setSelected(0, 1);
            }
            ItemListView.nightMode = true;
            // Clears input so a key still held from the previous screen is not read as a menu
            // press.
            Input.clear();
        } else {
            Audio.getInstance().stop();
            Assets.unloadImage("title");
            Assets.unloadImage("start");
            Assets.unloadImage("tcloud");
            Assets.unloadImage("bcloud");
            ItemListView.nightMode = false;
        }
    }

    public final void update() {
        // The clouds drift on every call, even before the start key is pressed.
        cloudX--;
        if (!started) {
            if (!soundChosen) {
                if (owner.dialog.isClosed()) {
                    int action = soundMenu.handleKeys();
                    int idx = soundMenu.getStackCursor(0);
                    // An action below 2 means nothing was chosen yet; returning also skips the
                    // start-key check for this frame.
                    if (action < 2) {
                        return;
                    }
                    // Only a confirm on row 0 turns sound on. Row 1, or any other action of 2 or
                    // more, sets the volume to 0.
                    if (action == 2 && idx == 0) {
                        // Turning sound on from a stored level 0 raises it to 2, so the volume
                        // becomes 66 instead of staying silent.
                        if (GameCanvas.volumeLevel == 0) {
                            GameCanvas.volumeLevel = 2;
                        }
                        Audio.getInstance().setVolume(GameCanvas.volumeLevel * 33);
                    } else {
                        Audio.getInstance().setVolume(0);
                    }
                    soundChosen = true;
                    Audio.getInstance().play("0.mid", -1);
                    Input.clear();
                }
            } else {
                // frameCount only drives the blink of the start image in paint.
                frameCount++;
            }
            if (Input.isPressed(6)) {
                started = true;
                Input.clear();
            }
        } else {
            if (owner.dialog.isClosed()) {
                int action = menu.handleKeys();
                // Both values are read at menu.depth, the list currently on top of the stack.
                int listId = menu.getStackList(menu.depth);
                int idx = menu.getStackCursor(menu.depth);
                switch (listId) {
                    case 0:
                        if (action == 2) {
                            // Codes 1 and 8 both reset the time base and push the trigger command.
                            // They differ only in the lastCount value, 0 or 1, that is kept and
                            // saved under "last", and that happens only when gameName is not "0".
                            switch (GameData.entryLengths[idx]) {
                                case 1:
                                    Utils.setTimeBase(0L);
                                    owner.pushValues(new String[]{"trigger", "0"}, false);
                                    if (!GameData.gameName.equals("0")) {
                                        owner.lastCount = 0;
                                        Utils.saveUTF("last", "0");
                                    }
                                    break;
                                case 2:
                                    // Save rows are 0-based, while timeStamps[0] and loadGame use
                                    // 1-based slot numbers, so the cursor is set to timeStamps[0]
                                    // - 1.
                                    menu.setSelected(1, (int)owner.timeStamps[0] - 1);
                                    break;
                                case 3:
                                    // Opens the volume list with the current level already
                                    // selected.
                                    menu.setSelected(3, GameCanvas.volumeLevel);
                                    break;
                                case 4:
                                    owner.pushValues(new String[]{"stage", String.valueOf(0), String.valueOf(7)}, false);
                                    break;
                                case 7:
                                    menu.setSelected(4, GameCanvas.soundOn ? 1 : 0);
                                    break;
                                case 8:
                                    Utils.setTimeBase(0L);
                                    owner.pushValues(new String[]{"trigger", "0"}, false);
                                    if (!GameData.gameName.equals("0")) {
                                        owner.lastCount = 1;
                                        Utils.saveUTF("last", "1");
                                    }
                                    break;
                                case 9:
                                    // Setting scrollFrames to 1 forces a full redraw of the text
                                    // panel on the next paintLevel.
                                    scrollFrames = 1;
                                    break;
                                case 10:
                                    // Saves the config only if openUrl returns true, after a
                                    // one-second pause. An interrupted sleep is ignored.
                                    if (owner.host.openUrl(GameData.authorName)) {
                                        try {
                                            Thread.sleep(1000L);
                                        } catch (Exception e) {
                                        }
                                        owner.host.saveConfig();
                                    }
                                    break;
                                case 11:
                                    owner.host.saveConfig();
                                    break;
                                case 12:
                                    // Opens list 5 with a full repaint on the next paintLevel, in
                                    // the same way code 9 does for list 2.
                                    subScrollFrames = 1;
                                    break;
                            }
                        }
                        break;
                    case 1:
                        if (action == 2) {
                            // Passes the 1-based slot number; a non-null result is error text and
                            // is shown as a message.
                            String err = owner.loadGame(idx + 1, null);
                            if (err != null) {
                                owner.showMessage(-1, err, null, true);
                            }
                        }
                        break;
                    case 2:
                        // Pressing a key starts scrollTicks at 3, so the first step scrolls at
                        // once (above 3 after the increment). Holding the key repeats the scroll
                        // only every few frames, since paintLevel sets it back to 1.
                        if (Input.isPressed(2) && scrollTicks == 0) {
                            scrollDir = 1;
                            scrollTicks = 3;
                        } else if (Input.isPressed(3) && scrollTicks == 0) {
                            scrollDir = -1;
                            scrollTicks = 3;
                        } else {
                            scrollDir = 0;
                        }
                        if (scrollDir != 0) {
                            scrollTicks++;
                            // A value of 2 keeps the panel drawn for two frames, so the paintLevel
                            // decrement reaches 1 and a full redraw happens.
                            scrollFrames = 2;
                        } else {
                            scrollTicks = 0;
                        }
                        if (action == 2) {
                            // Confirming inside the text panel sets pendingBack, the same step the
                            // volume and sound lists take after applying a choice.
                            menu.pendingBack = 1;
                        }
                        break;
                    case 3:
                        if (action == 2) {
                            // Stops and replays the music so the new volume is heard at once. For
                            // example, row 2 gives a volume of 66.
                            Audio.getInstance().setVolume(idx * 33);
                            Audio.getInstance().stop();
                            Audio.getInstance().play("0.mid", -1);
                            GameCanvas.volumeLevel = idx;
                            menu.pendingBack = 1;
                        }
                        break;
                    case 4:
                        if (action == 2) {
                            // Row 0 turns soundOn off and any other row turns it on.
                            GameCanvas.soundOn = idx != 0;
                            menu.pendingBack = 1;
                        }
                        break;
                    case 5:
                        // Copies list 2's key handling, but drives the sub* fields that paintLevel
                        // uses for the GameData.title panel.
                        if (Input.isPressed(2) && subScrollTicks == 0) {
                            subScrollDir = 1;
                            subScrollTicks = 3;
                        } else if (Input.isPressed(3) && subScrollTicks == 0) {
                            subScrollDir = -1;
                            subScrollTicks = 3;
                        } else {
                            subScrollDir = 0;
                        }
                        if (subScrollDir != 0) {
                            subScrollTicks++;
                            subScrollFrames = 2;
                        } else {
                            subScrollTicks = 0;
                        }
                        if (action == 2) {
                            menu.pendingBack = 1;
                        }
                        break;
                }
            }
        }
    }

    public final void paint(Graphics g) {
        // Resets the clip to the full screen first, since other drawing, such as
        // TileImage.drawFrame, narrows it.
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        if (!soundChosen) {
            g.setColor(0);
            g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
            soundMenu.paint(this, g);
            return;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        // Text panel 2 paints the whole screen, so the backdrop is skipped for it. It is still
        // drawn under list 5.
        if (menu.getStackList(menu.depth) != 2) {
            TileImage topClouds = Assets.getImage("tcloud");
            TileImage botClouds = Assets.getImage("bcloud");
            int cloudW = topClouds.getFrameWidth();
            int cloudY = Config.screenHeight - botClouds.getFrameHeight();
            // Halving cloudX moves the clouds one pixel every two updates. For example, with a
            // cloud width of 100, cloudX = -202 gives x = -101, and both wrap to 0.
            int x = cloudX / 2;
            if (-x > cloudW) {
                x = 0;
                cloudX = 0;
            }
            // Three copies side by side keep the strip filled while it slides left by up to one
            // width.
            for (int i = 0; i < 3; i++) {
                topClouds.draw(g, x, 0);
                botClouds.draw(g, x, cloudY);
                x += cloudW;
            }
            TileImage titleImg = Assets.getImage("title");
            titleImg.draw(g, (Config.screenWidth - titleImg.getFrameWidth()) / 2 + 2, 32);
            // With frameCount / 6 taken mod 3, the start image is hidden for 6 frames and shown
            // for 12: hidden on frames 0-5, shown on 6-17, hidden again on 18-23.
            if (!started && (frameCount / 6) % 3 != 0) {
                TileImage startImg = Assets.getImage("start");
                startImg.draw(g, (Config.screenWidth - startImg.getFrameWidth()) / 2, 240);
            }
        }
        if (started) {
            menu.paint(this, g);
        }
    }

    /**
     * Returns true when it has drawn level idx itself, as text panels 2 and 5, and false so the
     * list view draws normal rows. menu.itemY is moved before the list check, so every level is
     * affected.
     */
    public final boolean paintLevel(Graphics g, int idx) {
        menu.itemY += 84;
        int listId = menu.getStackList(idx);
        if (listId == 2) {
            // With padding 2 and a 240-pixel screen, the panel is 232 pixels wide at x = 4, and
            // the scrollbar sits at x = 233.
            int panelW = Config.screenWidth - 4 - (menu.padding << 1);
            int panelH = Config.screenHeight - 4 - (menu.padding << 1);
            int panelX = menu.padding + 2;
            int panelY = menu.padding + 2;
            int barX = panelX + panelW - 3;
            int visibleLines = panelH / Config.rowHeight;
            // The panel is built in Utils.graphicsCtx[0], and Utils.images[0] is then drawn onto g
            // at 0,0.
            Graphics dbg = Utils.graphicsCtx[0];
            int totalLines;
            // A full repaint clears the buffer and draws the frame, the text from line -scrollY,
            // and the border. Otherwise the call with 99 is still made, and its result supplies
            // totalLines.
            if (scrollFrames == 1) {
                dbg.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                dbg.setColor(0);
                dbg.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                ItemListView.drawFocusFrame(dbg, panelX, panelY, panelW, panelH, menu.padding);
                totalLines = Utils.drawWrappedText(label, panelW - 4, -scrollY, 0x11, dbg, panelX, panelY + 1);
                ItemListView.drawBorder(dbg, panelX, panelY, panelW, panelH, menu.padding);
            } else {
                totalLines = Utils.drawWrappedText(label, panelW - 4, 99, 0x11, dbg, panelX, panelY + 1);
            }
            // Moves one line per step and clamps the result. The upper clamp comes last, so text
            // shorter than the panel stays at 0. Example: 10 visible of 25 lines keeps scrollY in
            // -15..0, while 10 visible of 6 lines gives a lower bound of 4 that is then cut to 0.
            if (scrollTicks > 3) {
                scrollY += scrollDir;
                if (scrollY < visibleLines - totalLines) {
                    scrollY = visibleLines - totalLines;
                }
                if (scrollY > 0) {
                    scrollY = 0;
                }
                scrollTicks = 1;
            }
            if (scrollFrames == 1) {
                dbg.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                dbg.setColor(0x666666);
                dbg.fillRect(barX, panelY, 3, panelH);
                dbg.setColor(0xAAAAAA);
                // Thumb offset and height are in proportion to the lines. With panelH 300, 25
                // lines, 10 visible and scrollY -15: offset 180, height 120.
                int barH = (-scrollY) * panelH / totalLines;
                int barHt = visibleLines * panelH / totalLines;
                // When the thumb ends within 2 pixels of the bottom, it is stretched to panelH to
                // absorb rounding from the integer division.
                if (Math.abs(barH + barHt - panelH) < 2) {
                    barHt = panelH - barH;
                }
                dbg.fillRect(barX, panelY + barH, 3, barHt);
            }
            if (scrollFrames > 0) {
                scrollFrames--;
            }
            g.drawImage(Utils.images[0], 0, 0, 0);
            return true;
        }
        // Same layout and scroll logic as list 2, with GameData.title as the text and the sub*
        // fields as state.
        if (listId == 5) {
            int panelW = Config.screenWidth - 4 - (menu.padding << 1);
            int panelH = Config.screenHeight - 4 - (menu.padding << 1);
            int panelX = menu.padding + 2;
            int panelY = menu.padding + 2;
            int barX = panelX + panelW - 3;
            int visibleLines = panelH / Config.rowHeight;
            Graphics dbg = Utils.graphicsCtx[0];
            int totalLines;
            if (subScrollFrames == 1) {
                dbg.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                dbg.setColor(0);
                dbg.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                ItemListView.drawFocusFrame(dbg, panelX, panelY, panelW, panelH, menu.padding);
                totalLines = Utils.drawWrappedText(GameData.title, panelW - 4, -subScrollY, 0x11, dbg, panelX, panelY + 1);
                ItemListView.drawBorder(dbg, panelX, panelY, panelW, panelH, menu.padding);
            } else {
                totalLines = Utils.drawWrappedText(GameData.title, panelW - 4, 99, 0x11, dbg, panelX, panelY + 1);
            }
            if (subScrollTicks > 3) {
                subScrollY += subScrollDir;
                if (subScrollY < visibleLines - totalLines) {
                    subScrollY = visibleLines - totalLines;
                }
                if (subScrollY > 0) {
                    subScrollY = 0;
                }
                subScrollTicks = 1;
            }
            if (subScrollFrames == 1) {
                dbg.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                dbg.setColor(0x666666);
                dbg.fillRect(barX, panelY, 3, panelH);
                dbg.setColor(0xAAAAAA);
                int barH = (-subScrollY) * panelH / totalLines;
                int barHt = visibleLines * panelH / totalLines;
                if (Math.abs(barH + barHt - panelH) < 2) {
                    barHt = panelH - barH;
                }
                dbg.fillRect(barX, panelY + barH, 3, barHt);
            }
            if (subScrollFrames > 0) {
                subScrollFrames--;
            }
            g.drawImage(Utils.images[0], 0, 0, 0);
            return true;
        }
        return false;
    }

    /**
     * For save-slot rows only, draws the stored play time in milliseconds as hours, with frame 25
     * of the ascii sheet after them, then minutes. Example: 5,430,000 ms is 5430 s, which gives 1
     * hour and 30 minutes; hours are capped at 99.
     */
    public final void decorateRow(Graphics g, int level, Object item, int row, int x, int y) {
        int list = menu.getStackList(level);
        if (list == 1) {
            long seconds = owner.timeStamps[row + 1] / 1000L;
            int hours = (int)(seconds / 3600L);
            if (hours > 99) {
                hours = 99;
            }
            int mins = (int)((seconds % 3600L) / 60L);
            TileImage ascii = Assets.getImage("ascii");
            x += 3 * Config.fontHeight + 3 * Config.fontWidth;
            Utils.drawNumberAscii(hours, false, 2, g, x, y);
            ascii.drawFrame(g, 25, x, y + 1);
            Utils.drawNumberAscii(mins, false, 2, g, x + 3 * Config.fontWidth, y);
        }
    }

    /**
     * True only for the level at the top of the menu stack.
     */
    public final boolean accepts(int idx) {
        return idx == menu.depth;
    }
}
