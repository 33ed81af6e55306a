/*
 * Runs a turn-based battle screen on the owner's canvas. addActor registers fighters, and
 * onActiveChanged loads images, places enemies and starts music on entry, then unloads and clears
 * everything on exit. Each update call moves one step forward: it drains log, popup and enemy
 * messages, picks who acts next from a per-actor turn value, lets the player pick through a
 * four-level ItemListView or runs an enemy's skill sequence, plays effect steps, applies results
 * and finally settles rewards in finishBattle. activeActor, action, actionItemId, selectedTargets,
 * hitResults and stepIndex carry one chosen action from selection through animation to resolution,
 * while phase and frame, set through setState, drive the screen effects that paint draws.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends Panel {
    // screen effect currently played by paint() (shake, flash, ...)
    private int phase;
    /**
     * Counts paint calls since the last setState; paint raises it as its last step, and phases 1
     * and 2 read their offset pairs by it.
     */
    private int frame;
    /**
     * Kinds passed to Assets.collectItems when the goods list is opened from the command menu.
     */
    private static final short[] goodsKinds = new short[]{0, 1, 2, 3, 4, 5};
    /**
     * Image name loaded from /effect.bin on entry and unloaded on exit; paint draws it as the
     * battlefield background just below the status bar strip.
     */
    public String effectFile;
    /**
     * Strings shown one per update through owner.showMessage, only after the popups are gone;
     * while it is non-empty, the mode keys are ignored, and on entry it selects "4.mid" instead of
     * "1.mid".
     */
    public RingBuffer enemyQueue = new RingBuffer(20);
    /**
     * Shown one per update through owner.showMessage after one side has run out of fighters,
     * before finishBattle runs.
     */
    public RingBuffer waitingMessages = new RingBuffer(20);
    /**
     * Every fighter in the order added; addActor sets each actor's index to its position here,
     * which selectTargets and findActorIndex rely on when they match by index.
     */
    private RingBuffer actors = new RingBuffer(10);
    /**
     * Living, present party members; addActor raises it, the turn-start sweep in update keeps it
     * current, and a successful flee sets it to zero to end the battle.
     */
    private int partyCount;
    /**
     * Living, present enemies, kept in the same way as partyCount; it also selects the enemy
     * layout row in onActiveChanged.
     */
    private int enemyCount;
    /**
     * The four vectors are menu levels 0 to 3 in the order handed to ItemListView, and these
     * positions are the listId values tested in runCommandStep, decorateRow and accepts.
     */
    private Vector commands = new Vector();
    private Vector skills = new Vector();
    private Vector goods = new Vector();
    private Vector targets = new Vector();
    /**
     * Top of the menu and popup box, four text lines plus a margin above the bottom edge; with a
     * screen height of 320 and a line height of 16 it is 320 - 64 - 4 = 252.
     */
    private final short panelY = (short)(Config.screenHeight - 4 * Config.lineHeight - 4);
    /**
     * Each short row configures the vector at the same position; the command row differs from the
     * other three, which share one layout and all end at panelY.
     */
    private ItemListView menu = new ItemListView(new Vector[]{this.commands, this.skills, this.goods, this.targets}, new short[][]{{40, 4, 0, 1, 1, 4, this.panelY}, {185, 3, 1, 1, 0, 51, this.panelY}, {185, 3, 1, 1, 0, 51, this.panelY}, {185, 3, 1, 1, 0, 51, this.panelY}});
    /**
     * Pixel height of the top strip holding portraits; the background is drawn from this y, and
     * flashes and slides split the screen here.
     */
    private int statusBarHeight = 122;
    /**
     * x,y pairs for enemy homes, grouped by enemy count: n enemies start at n*n - n, so one enemy
     * uses pair 0, two use pairs 1 and 2, and three use pairs 3 to 5, covering up to three
     * enemies.
     */
    private short[] slotPositions = new short[]{120, 260, 152, 272, 82, 264, 162, 272, 70, 266, 120, 246};
    /**
     * Whose turn it is; while it is non-null with action 0 the menu is painted and input is read,
     * and resetSelection clears it once an action is chosen.
     */
    private Hero activeActor;
    /**
     * The actor picked for the current turn; it is outlined in the status bar, chooses the effect
     * side, and is passed to attack and applyItem as the acting side.
     */
    private Hero targetActor;
    private boolean escaped;
    private boolean battleOver;
    /**
     * 0 while choosing, 1 attack, 2 skill, 3 goods, 4 waiting for target animations after the
     * result has been applied.
     */
    private int action;
    /**
     * Item or skill id for action 2 or 3, and the enemy's sequence id even when an enemy falls
     * back to a plain attack.
     */
    private int actionItemId;
    /**
     * Shown one at a time as bannerText, each for 10 updates.
     */
    private RingBuffer logMessages = new RingBuffer(30);
    /**
     * Up to four lines are shown together; key 6 removes up to four at once, and no turn advances
     * while any remain.
     */
    private RingBuffer popupMessages = new RingBuffer(20);
    private String bannerText;
    /**
     * Targets chosen by selectTargets; the first entry also anchors effect records and supplies
     * the defender for attacks.
     */
    private Vector selectedTargets = new Vector(4);
    /**
     * Per selectedTargets slot: 0 dodged, 1 normal, 2 critical by an enemy, 3 critical by a party
     * member; the four slots cap how many targets are recorded.
     */
    private int[] hitResults = new int[4];
    private String bgmName;
    /**
     * Remembered cursor per party member row and per list, rebuilt on each entry; the 4x4 size
     * allows four members and four lists.
     */
    private int[][] lastChoices;
    /**
     * x,y pairs for phase 1, one pair per frame, seven frames in all.
     */
    private static byte[] slideOffsets = new byte[]{-3, 2, 2, -2, -2, 0, 2, 1, -1, -1, 1, 1, 0, 0};
    /**
     * x,y pairs for phase 2, five frames in all.
     */
    private static byte[] shakeOffsets = new byte[]{-2, -2, 2, -2, -2, 2, 2, -2, 0, 0};
    /**
     * Records of the current effect step, five bytes each, read by paint.
     */
    private byte[] effectData;
    private int effectSide;
    private int effectAnchor;
    /**
     * Updates left before the current banner disappears; while it is above zero, update does
     * nothing else.
     */
    private int bannerTimer;
    /**
     * Update counter used to bob the popup flag and blink the target cursor; resetSelection sets
     * it back to zero.
     */
    private int tick;
    /**
     * Next step of the current effect; it returns to zero when an update finds no effect to play.
     */
    private int stepIndex;
    /**
     * Set on entry outside fightMode 1 so that "1.mid" starts once enemyQueue has been drained.
     */
    private boolean bgmPending;
    private boolean hideScene;
    private boolean invertScreen;
    /**
     * 0 menu input, 1 automatic attack on the first enemy, 2 a flee attempt each turn; keys 8 and
     * 10 toggle it and each entry resets it to 0.
     */
    private int commandMode;
    /**
     * Step of the revive flow in update; 0 means not started.
     */
    private int revivePhase;

    /**
     * Fills the command list with four labels; the int array lines up with them in the order of
     * the cursor cases 0 to 3 that runCommandStep handles.
     */
    public BattleScene(ScriptEngine engine) {
        super(engine);
        Utils.fillItems(this.commands, new String[]{"\u653b\u51fb", "\u9b54\u6cd5", "\u7269\u54c1", "\u9003\u8dd1"}, null, new int[]{3, 1, 2, -1});
        // The battle starts in state 2, and the canvas pauses while it is switched in.
        this.state = 2;
        this.enabled = true;
    }

    /**
     * Switches the battle in or out. Entering saves the current track, loads enemy and background
     * images, places enemies, queues an arrival popup for each enemy, resets turn values and
     * starts battle music. Leaving unloads the same images, clears every queue and counter, and
     * resumes the saved track or stops audio.
     */
    public final void onActiveChanged(boolean entering) {
        int slot;
        Hero actor;
        if(entering) {
            // Remembered so the track can be restored when the battle is left.
            this.bgmName = Audio.getInstance().currentName;
            Audio.getInstance().stop();
        }

        // Enemies' images are loaded from the bundle on entering and unloaded on leaving.
        for(int index = 0; index < this.actors.count; ++index) {
            if((actor = (Hero)this.actors.peekAt(index)).enemy) {
                if(entering) {
                    Assets.loadImage("/fighter.bin", actor.imageName);
                } else {
                    Assets.unloadImage(actor.imageName);
                }
            }

            // Runs after every actor, so memory is collected between image loads and unloads.
            System.gc();
        }

        if(entering) {
            Assets.loadImage("/effect.bin", this.effectFile);
        } else {
            Assets.unloadImage(this.effectFile);
            System.gc();
        }

        System.gc();
        if(entering) {
            // Matched by the decrement in update once the battle is over and all popups are gone.
            ++owner.blackCount;
            this.lastChoices = new int[4][4];
            this.resetSelection(0, 0);
            this.logMessages.clear();
            this.popupMessages.clear();
            // Enemies receive slots 0, 1, 2 in the order they were added; paint draws by slot to
            // layer them.
            slot = 0;

            for(int index = 0; index < this.actors.count; ++index) {
                if((actor = (Hero)this.actors.peekAt(index)).enemy) {
                    // the row in slotPositions depends on how many such actors there are
                    int position = this.enemyCount * this.enemyCount - this.enemyCount + slot * 2;
                    // With three enemies the second one gets position 9 - 3 + 2 = 8 and home (70,
                    // 266).
                    actor.slot = slot++;
                    actor.setHome(this.slotPositions[position], this.slotPositions[position + 1]);
                    this.popupMessages.enqueue((new StringBuffer()).append(actor.name).append("\u51fa\u73b0\u4e86").toString());
                }

                // Every actor, party or enemy, is refreshed and has column 4 of stat 10 filled
                // from getStat(10), the value that update compares to choose who acts.
                actor.refresh(true);
                actor.setStat(10, 4, actor.getStat(10), true);
            }

            this.popupMessages.enqueue("\u8fdb\u5165\u6218\u6597");
            this.hideScene = false;
            this.invertScreen = false;
            this.drawStatusBar();
            // Each battle starts in menu mode, whatever mode the previous battle ended in.
            this.commandMode = 0;
        } else {
            // The actor list and both counters are emptied, so the next battle must register its
            // fighters again through addActor.
            this.enemyQueue.clear();
            this.waitingMessages.clear();
            this.actors.clear();
            this.enemyCount = 0;
            this.partyCount = 0;
            this.escaped = false;
            this.battleOver = false;
        }

        System.gc();
        if(entering) {
            // fightMode 1 plays "2.mid" directly; otherwise a track is chosen by whether enemy
            // messages are queued, and bgmPending switches to "1.mid" once they are read.
            if(owner.fightMode == 1) {
                Audio.getInstance().play("2.mid", -1);
                this.bgmPending = false;
            } else {
                if(this.enemyQueue.count > 0) {
                    Audio.getInstance().play("4.mid", -1);
                } else {
                    Audio.getInstance().play("1.mid", -1);
                }

                this.bgmPending = true;
            }
        } else if(this.bgmName != null) {
            Audio.getInstance().play(this.bgmName, -1);
        } else {
            Audio.getInstance().stop();
        }

    }

    /**
     * Sets the action and item, clears activeActor so the menu closes, and restarts tick; calling
     * it with 0 ends the turn so the next update picks a new actor.
     */
    private void resetSelection(int action, int itemId) {
        this.action = action;
        this.actionItemId = itemId;
        this.activeActor = null;
        this.tick = 0;
    }

    /**
     * Starts a screen phase and restarts its frame count from zero; phase 0 means no effect.
     */
    private void setState(int newPhase) {
        this.phase = newPhase;
        this.frame = 0;
    }

    /**
     * The index is taken from the count before enqueue, so it equals the actor's position; a new
     * actor is counted as living and present on its side.
     */
    public final void addActor(Hero actor) {
        RingBuffer actorList;
        actor.index = (actorList = this.actors).count;
        if(actor.enemy) {
            ++this.enemyCount;
        } else {
            ++this.partyCount;
        }

        actor.onStage = true;
        actor.escaped = false;
        this.actors.enqueue(actor);
    }

    /**
     * Fills list with actors of one side and the given dead flag, skipping any that fled;
     * menuIndex is reset to 0 so picking a target leads back to the command list.
     */
    private void collectActors(Vector list, boolean enemy, boolean dead) {
        list.removeAllElements();

        RingBuffer actorList;
        for(int index = 0; index < (actorList = this.actors).count; ++index) {
            Hero actor;
            if((actor = (Hero)this.actors.peekAt(index)).enemy == enemy && actor.dead == dead && !actor.escaped) {
                actor.menuIndex = 0;
                list.addElement(actor);
            }
        }

    }

    // picks a random living actor of the given side and returns its index
    private int findActorIndex(boolean enemy) {
        // The random pick counts only actors that are living and not escaped. It assumes enemyCount
        // or partyCount matches that number exactly. If the count is zero or too high, no actor
        // matches and the method throws.
        int count = enemy?this.enemyCount:this.partyCount;
        // Worked example: with three matching living enemies and a roll of 1, the loop skips the
        // first match and returns the index of the second.
        int remaining = Utils.randomInt(count);

        RingBuffer actorList;
        for(int index = 0; index < (actorList = this.actors).count; ++index) {
            Hero actor;
            if((actor = (Hero)this.actors.peekAt(index)).enemy == enemy && !actor.escaped && !actor.dead) {
                if(remaining == 0) {
                    return actor.index;
                }

                --remaining;
            }
        }

        throw new RuntimeException();
    }

    /**
     * Writes the stage values, sets owner.result to 0 for a flee or a loss and 1 for a win, and on
     * a win hands out experience, money, level-ups, learned skills and drops, each announced as a
     * popup.
     */
    private void finishBattle() {
        // The stage save with value 4 runs when the party escaped, when enemies remain, or when
        // progress is 0. The second save runs only when nobody escaped and partyCount is zero.
        if(this.escaped || this.partyCount > 0 || owner.fightTerrain == 0) {
            // Runs when the party fled, when partyCount is above zero, or when fightTerrain is 0.
            owner.pushValues(new String[]{"stage", String.valueOf(4), "0"}, true);
        }

        if(!this.escaped && this.partyCount == 0) {
            owner.pushValues(new String[]{"stage", String.valueOf(0), String.valueOf(2)}, true);
        }

        RingBuffer actorList;
        int index;
        // The branches are checked in this order, so a flee, which also zeroes partyCount, is
        // never reported as a loss.
        if(this.escaped) {
            owner.result = 0;
            this.popupMessages.enqueue("\u9003\u79bb\u6218\u6597");
        } else if(this.partyCount > 0) {
            owner.result = 1;
            this.popupMessages.enqueue("\u654c\u4eba\u5168\u706d\uff0c\u6218\u6597\u80dc\u5229");
            Audio.getInstance().play("3.mid", 1);
            int experience = 0;
            int money = 0;
            IntStack drops;
            drops = new IntStack(20);

            int value;
            for(index = 0; index < (actorList = this.actors).count; ++index) {
                Hero defeated;
                if((defeated = (Hero)this.actors.peekAt(index)).enemy && !defeated.escaped) {
                    // Only enemies that did not flee count; stat 1 column 0 is summed as
                    // experience and stat 18 column 0 as money.
                    experience += defeated.getStat(1, 0);
                    money += defeated.getStat(18, 0);

                    // dropTable holds id, percent pairs; an entry {7, 30} pushes item 7 when the
                    // 0..99 roll is below 30.
                    for(value = 0; defeated.dropTable != null && value < defeated.dropTable.length; value += 2) {
                        if(Utils.randomInt(100) < defeated.dropTable[value + 1]) {
                            drops.push(defeated.dropTable[value]);
                        }
                    }
                }
            }

            this.popupMessages.enqueue((new StringBuffer()).append("\u83b7\u5f97\u7ecf\u9a8c").append(experience).append("\u70b9").toString());

            for(index = 0; index < (actorList = this.actors).count; ++index) {
                Hero member;
                if(!(member = (Hero)this.actors.peekAt(index)).enemy) {
                    // Experience is added only while stat 0 is below 70; calls passing false are
                    // used throughout as deltas, as the level-up passing 1 and the skill cost
                    // passing a negative amount show.
                    if(member.getStat(0, 0) < 70) {
                        member.setStat(1, 4, experience, false);
                    }

                    // At most one level per battle, since the test runs once; the remainder keeps
                    // only experience modulo the old threshold, so needing 100 and holding 250
                    // leaves 50 before the threshold is recomputed for the new level.
                    if(member.getStat(1, 4) >= member.getStat(1, 0)) {
                        member.setStat(0, 0, 1, false);
                        member.setStat(1, 4, member.getStat(1, 4) % member.getStat(1, 0), true);
                        member.setStat(1, 0, Utils.expToNextLevel(member.getStat(0, 0)), true);
                        value = member.getStat(0, 0);
                        int hpMax = member.getStat(2, 0);
                        // value is the new level; with max 100 at level 5 the gain is 100 * 6 /
                        // 150 = 4 plus 1, giving 105.
                        member.setStat(2, 0, hpMax + hpMax * (value + 1) / (value * 30) + 1, true);
                        int mpMax = member.getStat(4, 0);
                        // Same pattern with divisor 28; max 50 at level 5 gains 50 * 6 / 140 = 2
                        // plus 1, giving 53.
                        member.setStat(4, 0, mpMax + mpMax * (value + 1) / (value * 28) + 1, true);
                        // Each of stats 6 to 10 grows by a percent plus a constant; 200 becomes
                        // 200 * 103 / 100 + 2 = 208.
                        member.setStat(6, 0, member.getStat(6, 0) * 103 / 100 + 2, true);
                        member.setStat(7, 0, member.getStat(7, 0) * 103 / 100 + 1, true);
                        member.setStat(8, 0, member.getStat(8, 0) * 103 / 100 + 1, true);
                        member.setStat(9, 0, member.getStat(9, 0) * 102 / 100 + 1, true);
                        member.setStat(10, 0, member.getStat(10, 0) * 103 / 100 + 1, true);

                        int row;
                        int[] stats;
                        // Column 3 of each row from 2 on is recomputed as (column 0 + column 1) *
                        // column 2 / 100; 100, 20 and 100 give 120.
                        for(row = 2; row < member.statTable.length; ++row) {
                            (stats = member.statTable[row])[3] = (stats[0] + stats[1]) * stats[2] / 100;
                        }

                        // Stats 3 and 5 are refilled from the recomputed column 3 of stats 2 and
                        // 4, and the member is marked living again.
                        member.setStat(3, 0, member.getStat(2, 3), true);
                        member.setStat(5, 0, member.getStat(4, 3), true);
                        member.dead = false;
                        this.popupMessages.enqueue((new StringBuffer()).append(member.name).append("(\u7b49\u7ea7\u63d0\u5347").toString());
                        // Pairs of level and item id for this member; every pair matching the new
                        // level is learned and announced.
                        short[] learnTable = GameData.spriteFrames[member.id];

                        value = member.getStat(0, 0);

                        IconItem learned;
                        for(row = 0; row < learnTable.length; row += 2) {
                            if(learnTable[row] == value) {
                                learned = Assets.getItem(learnTable[row + 1]);
                                owner.setPlayerSkill(member.id, true, learned.id);
                                this.popupMessages.enqueue((new StringBuffer()).append("\u4e60\u5f97(").append(learned.name).toString());
                            }
                        }
                    }
                }
            }

            owner.money += money;
            this.popupMessages.enqueue((new StringBuffer()).append("\u83b7\u5f97\u94f6\u5e01").append(money).append("\u679a").toString());

            // Each drop is announced first; when the held count is above 8, an extra popup is
            // shown and nothing is added.
            for(index = 0; index < drops.top; ++index) {
                IconItem drop = Assets.getItem(drops.get(index));
                this.popupMessages.enqueue((new StringBuffer()).append("\u83b7\u5f97(").append(drop.name).toString());
                if(drop.count > 8) {
                    this.popupMessages.enqueue("\u5df2\u8fbe\u8be5\u7269\u54c1\u4e0a\u9650");
                } else {
                    Assets.addItem(drop.id, 1);
                }
            }

            this.drawStatusBar();
        } else {
            owner.result = 0;
            this.popupMessages.enqueue("\u6211\u65b9\u5168\u706d\uff0c\u6218\u6597\u5931\u8d25");
        }

    }

    /**
     * Identity search through owner.players, giving the row used in lastChoices; -1 when the actor
     * is not a player.
     */
    private int indexOfActor(Hero actor) {
        for(int index = 0; index < owner.players.size(); ++index) {
            if(owner.players.elementAt(index) == actor) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Handles the current party member's turn, but only while the owner's dialog is closed. Mode 0
     * reads the menu, mode 1 attacks the first living enemy, and mode 2 tries to flee in fightMode
     * 1. Choosing an action ends in selectTargets, which clears activeActor.
     */
    private void runCommandStep() {
        if(owner.dialog.isClosed()) {
            if(this.commandMode == 0) {
                // 0 means no menu event; 2 opens the next level and fills its list below; 3 only
                // records the cursor in lastChoices.
                int selectKind = this.menu.handleKeys();
                int depth = this.menu.depth;
                int listId = this.menu.getStackList(depth);
                int cursor = this.menu.getStackCursor(depth);
                Object item = this.menu.getStackItem(depth);
                Hero actor = this.activeActor;
                switch (listId) {
                    case 0:
                        if (selectKind == 2) {
                            switch (cursor) {
                                case 0:
                                    // Attack targets are the living enemies that have not fled.
                                    this.collectActors(this.targets, true, false);
                                    break;
                                case 1:
                                    // With an empty skill list the menu steps back at once instead
                                    // of opening an empty list.
                                    if (this.activeActor.skills.length < 1) {
                                        this.menu.pendingBack = 1;
                                        break;
                                    }
                                    Assets.fillList(this.activeActor.skills, this.skills, 3);

                                    // drop entries whose cost exceeds the actor's current points
                                    for (int index = 0; index < this.skills.size(); ++index) {
                                        // The index-- keeps the loop on the entry that slides into
                                        // the removed slot, so two expensive skills in a row are
                                        // both dropped.
                                        if ((Assets.getItem(((ItemRef) this.skills.elementAt(index)).id)).stats[2] > this.activeActor.getStat(5, 0)) {
                                            this.skills.removeElementAt(index--);
                                        }
                                    }
                                    break;
                                case 2:
                                    Assets.collectItems(goodsKinds, this.goods, 3);
                                    break;
                                case 3:
                                    // Fleeing works only in fightMode 1; the check compares stat
                                    // 13 with a 0..99 roll, and zeroing partyCount makes the next
                                    // turn sweep skip turn selection and reach finishBattle with
                                    // escaped set.
                                    if (owner.fightMode == 1) {
                                        if (Utils.randomInt(100) < this.activeActor.getStat(13)) {
                                            this.escaped = true;
                                            this.partyCount = 0;
                                        } else {
                                            this.logMessages.enqueue("\u9003\u8dd1\u5931\u8d25");
                                        }

                                        // Clearing activeActor with action still 0 ends the turn,
                                        // whether or not the flee succeeded.
                                        this.activeActor = null;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 1:
                    case 2:
                        if (selectKind == 2) {
                            IconItem chosen = (IconItem) item;
                            // Kinds in list 1 are offset by 20, so subtracting 20 puts both lists
                            // in the same 0..n range. Kinds 2 and 3 target the dead, and kinds
                            // above 3 target enemies.
                            int kind = listId == 1 ? chosen.kind - 20 : chosen.kind;
                            // A skill of kind 25 gives 5: living enemies as targets, and whole
                            // side because 25 is odd.
                            this.collectActors(this.targets, kind > 3, kind == 2 || kind == 3);
                            int nextDepth = this.menu.depth + 1;
                            // The raw kind is used here, but subtracting 20 leaves the parity
                            // unchanged, so both lists agree.
                            boolean wholeSide = chosen.kind % 2 > 0;
                            // Marks the target level as whole-side, which makes paintLevel put a
                            // cursor on every target.
                            this.menu.highlighted[nextDepth] = wholeSide;
                        }
                        break;
                    case 3:
                        if (selectKind == 2) {
                            int command;
                            // The level-0 cursor gives the command: 0 attack, 1 skill, 2 goods;
                            // selectTargets receives command + 1 as the action.
                            if ((command = this.menu.getStackCursor(0)) == 0) {
                                this.selectTargets(1, ((Hero) item).index, false, 0);
                            }

                            if (command > 0) {
                                IconItem chosen = (IconItem) this.menu.getStackItem(depth - 1);
                                int kind = command == 1 ? chosen.kind - 20 : chosen.kind;
                                int target = ((Hero) item).index;
                                // An odd kind targets a whole side: kinds above 3 give -2 for the
                                // opposing side, others give -1 for the acting side, so kind 5
                                // gives -2 and kind 1 gives -1.
                                if (kind % 2 == 1) {
                                    target = kind > 3 ? -2 : -1;
                                }

                                this.selectTargets(command + 1, target, kind == 2 || kind == 3, chosen.id);
                            }
                        }
                        break;
                    default:
                        break;
                }

                if (selectKind != 0) {
                    int member = this.indexOfActor(actor);
                    if (selectKind == 2) {
                        byte nextList;
                        // The chosen entry's menuIndex names the list to open next; a negative
                        // value falls back to the command list.
                        if ((nextList = item instanceof IconItem ? ((IconItem) item).menuIndex : ((Hero) item).menuIndex) < 0) {
                            nextList = 0;
                        }

                        // remember the last cursor position per party member and list
                        if (this.lastChoices[member][listId] != cursor) {
                            this.lastChoices[member][listId] = cursor;
                            this.menu.setSelected(nextList, 0);
                        } else {
                            this.menu.setSelected(nextList, this.lastChoices[member][nextList]);
                        }
                    }

                    if (selectKind == 3) {
                        this.lastChoices[member][listId] = cursor;
                    }
                }

                return;
            } else if (this.commandMode == 1) {
                RingBuffer actorList;
                // In auto mode the first living, present enemy found is attacked. The throw is
                // reached only if there is none.
                for (int index = 0; index < (actorList = this.actors).count; ++index) {
                    Hero target;
                    if ((target = (Hero) this.actors.peekAt(index)).enemy && !target.escaped && !target.dead) {
                        this.selectTargets(1, target.index, false, 0);
                        return;
                    }
                }

                throw new RuntimeException();
            } else if (owner.fightMode == 1) {
                if (Utils.randomInt(100) < this.activeActor.getStat(13)) {
                    this.escaped = true;
                    this.partyCount = 0;
                } else {
                    this.logMessages.enqueue("\u9003\u8dd1\u5931\u8d25");
                }

                this.activeActor = null;
            }
        }

    }

    /**
     * Logs the action, collects matching targets into selectedTargets with a hit result each, then
     * stores action and item through resetSelection. An attack that is dodged ends the turn at
     * once with action 0.
     */
    private void selectTargets(int action, int target, boolean dead, int itemId) {
        this.selectedTargets.removeAllElements();
        // Looked up even for a plain attack; the item is read only by the skill and goods
        // messages.
        IconItem item = Assets.getItem(itemId);
        switch (action) {
            case 1:
                this.logMessages.enqueue((new StringBuffer()).append(this.activeActor.name).append("\u653b\u51fb").toString());
                break;
            case 2:
                this.logMessages.enqueue((new StringBuffer()).append(this.activeActor.name).append("\u65bd\u5c55").append(item.name).toString());
                break;
            case 3:
                this.logMessages.enqueue((new StringBuffer()).append(this.activeActor.name).append("\u4f7f\u7528").append(item.name).toString());
                break;
            default:
                break;
        }

        RingBuffer actorList;
        for (int index = 0; index < (actorList = this.actors).count; ++index) {
            Hero candidate = (Hero) this.actors.peekAt(index);
            // -1: the acting side, -2: the opposing side, otherwise a single actor index
            if ((target == -1 && this.activeActor.enemy == candidate.enemy || target == -2 && this.activeActor.enemy != candidate.enemy || target == candidate.index) && candidate.dead == dead && !candidate.escaped) {
                this.selectedTargets.addElement(candidate);
                int slot = this.selectedTargets.size() - 1;
                if (action == 1) {
                    // A dodge by the target's stat 12 against a 0..99 roll skips the effect
                    // entirely, because resetSelection(0, 0) ends the turn before the action is
                    // stored.
                    if (Utils.randomInt(100) < candidate.getStat(12)) {
                        this.hitResults[slot] = 0;
                        this.logMessages.enqueue((new StringBuffer()).append(candidate.name).append("\u8eb2\u8fc7\u653b\u51fb").toString());
                        this.resetSelection(0, 0);
                        return;
                    }

                    // Critical hits use the attacker's stat 11; update plays the critical effect
                    // for results 2 and 3 and the stronger hit animation for any result above 1.
                    if (Utils.randomInt(100) < this.activeActor.getStat(11)) {
                        this.hitResults[slot] = this.activeActor.enemy ? 2 : 3;
                        this.logMessages.enqueue("\u81f4\u547d\u4e00\u51fb");
                    } else {
                        this.hitResults[slot] = 1;
                    }
                } else {
                    this.hitResults[slot] = 1;
                }
            }
        }

        this.resetSelection(action, itemId);
    }

    /**
     * Advances the battle by one step per call. Messages come first: mode keys, banners, enemy
     * queue messages, the music switch and popups. With nothing pending it either starts a new
     * turn, runs the revive flow, shows waiting messages or settles the battle, or moves the
     * current action through menu input, effect steps and resolution.
     */
    public final void update() {
        ++this.tick;
        if (this.popupMessages.count == 0 && this.enemyQueue.count == 0) {
            if (Input.isPressed(8)) {
                Input.clear();
                // Key 8 switches between menu and auto attack, and from flee mode it returns to
                // menu; key 10 does the same for flee mode.
                this.commandMode = this.commandMode == 0 ? 1 : 0;
            }

            if (Input.isPressed(10)) {
                Input.clear();
                this.commandMode = this.commandMode == 0 ? 2 : 0;
            }
        }

        // A new banner is taken only after the previous one has expired, so log lines appear one
        // every 10 updates.
        if (this.logMessages.count > 0 && this.bannerTimer == 0) {
            this.bannerTimer = 10;
            this.bannerText = (String) this.logMessages.dequeue();
            this.drawStatusBar();
        }

        if (this.bannerTimer > 0) {
            --this.bannerTimer;
            if (this.bannerTimer == 0) {
                this.bannerText = null;
            }

        } else if (owner.dialog.isClosed()) {
            // Enemy queue messages wait for all popups to be dismissed.
            if (this.popupMessages.count == 0 && this.enemyQueue.count > 0) {
                owner.showMessage(-1, (String) this.enemyQueue.dequeue(), null, false);
            } else {
                if (this.bgmPending && this.enemyQueue.count == 0) {
                    this.bgmPending = false;
                    Audio.getInstance().play("1.mid", -1);
                }

                if (this.popupMessages.count > 0) {
                    // Key 6 drops the four popups that paint shows.
                    if (Input.isPressed(6)) {
                        Input.clear();

                        for (int index = 0; index < 4 && this.popupMessages.count > 0; ++index) {
                            this.popupMessages.dequeue();
                        }
                    }

                } else {
                    Hero actor;
                    // Runs on every update in this state, matching the increment made on entry.
                    if (this.battleOver && this.popupMessages.count == 0) {
                        --owner.blackCount;
                    } else {
                        // A new turn starts only when nobody is choosing and no action is in
                        // progress.
                        if (this.activeActor == null && this.action == 0) {
                            int index;
                            for (index = 0; index < this.actors.count; ++index) {
                                Hero member;
                                // Updates the side counters with turn-to-turn changes. Actors that
                                // died or fled leave the stage, and revived actors come back on
                                // it. This keeps enemyCount and partyCount equal to the living,
                                // present actors, which findActorIndex depends on.
                                if ((member = (Hero) this.actors.peekAt(index)).onStage && (member.dead || member.escaped)) {
                                    member.onStage = false;
                                    if (member.enemy) {
                                        member.active = false;
                                        --this.enemyCount;
                                    } else {
                                        --this.partyCount;
                                    }
                                }

                                if (!member.dead && !member.onStage && !member.escaped) {
                                    member.onStage = true;
                                    if (member.enemy) {
                                        member.active = true;
                                        ++this.enemyCount;
                                    } else {
                                        ++this.partyCount;
                                    }
                                }
                            }

                            if (this.partyCount > 0 && this.enemyCount > 0) {
                                Hero next;
                                // pick the living actor with the fullest action gauge
                                while (true) {
                                    next = (Hero) this.actors.peekAt(0);

                                    for (index = 1; index < this.actors.count; ++index) {
                                        Hero other;
                                        if (!(other = (Hero) this.actors.peekAt(index)).dead && !other.escaped && (other.getStat(10, 4) > next.getStat(10, 4) || next.dead || next.escaped)) {
                                            next = other;
                                        }
                                    }

                                    if (next.getStat(10, 4) != 0) {
                                        break;
                                    }

                                    for (index = 0; index < this.actors.count; ++index) {
                                        Hero other;
                                        (other = (Hero) this.actors.peekAt(index)).setStat(10, 4, other.getStat(10), true);
                                        other.refresh(false);
                                    }
                                }

                                // The chosen actor's turn value drops to zero, so the others move
                                // ahead of it next time.
                                next.setStat(10, 4, 0, true);
                                if (next.enemy) {
                                    Hero enemy = next;
                                    // In fightMode 1 an enemy may flee by its stat 13 before
                                    // acting; clearing nothing else, the turn then resolves with
                                    // no target.
                                    if (owner.fightMode == 1 && Utils.randomInt(100) < enemy.getStat(13)) {
                                        enemy.escaped = true;
                                        this.logMessages.enqueue((new StringBuffer()).append(enemy.name).append("\u9003\u8d70\u4e86").toString());
                                    } else {
                                        short skillId;
                                        // skills works as a looping script with seqPos as its
                                        // cursor: 0 attacks, a positive id casts, -1 flees.
                                        // Example: {0, -2, 31, 33, 0} at position 1 picks entry 2
                                        // or 3, moves seqPos to 3, and the increment below leaves
                                        // it at 4.
                                        if ((skillId = enemy.skills[enemy.seqPos]) < 0) {
                                            if (skillId == -1) {
                                                enemy.escaped = true;
                                                this.logMessages.enqueue((new StringBuffer()).append(enemy.name).append("\u9003\u8d70\u4e86").toString());
                                                this.targetActor = next;
                                                this.drawStatusBar();
                                                return;
                                            }

                                            // a negative entry picks randomly among the following entries
                                            int span = -skillId;
                                            int pick = enemy.seqPos + Utils.randomInt(span) + 1;
                                            enemy.seqPos += span;
                                            skillId = enemy.skills[pick];
                                        }

                                        int action = skillId == 0 ? 1 : 2;
                                        // The default target is a random living party member.
                                        int target = this.findActorIndex(false);
                                        if (action == 2) {
                                            IconItem skill;
                                            // The skill is used only if its cost stats[2] fits
                                            // stat 5; kinds below 22 aim at the enemy side, even
                                            // kinds one random enemy and odd kinds the whole side;
                                            // from 22 on, even kinds hit one random party member
                                            // and odd kinds all of them. Otherwise the enemy
                                            // attacks.
                                            if ((skill = Assets.getItem(skillId)).stats[2] <= enemy.getStat(5, 0)) {
                                                if (skill.kind < 22) {
                                                    target = skill.kind % 2 == 0 ? this.findActorIndex(true) : -1;
                                                } else {
                                                    target = skill.kind % 2 == 0 ? this.findActorIndex(false) : -2;
                                                }
                                            } else {
                                                action = 1;
                                            }
                                        }

                                        // The wrap lets the sequence restart after its last entry.
                                        ++enemy.seqPos;
                                        enemy.seqPos %= enemy.skills.length;
                                        this.activeActor = enemy;
                                        this.selectTargets(action, target, false, skillId);
                                    }
                                } else {
                                    // A party member's turn reopens the menu at the command list
                                    // with its remembered cursor.
                                    this.activeActor = next;
                                    this.menu.reset();
                                    this.menu.setSelected(0, this.lastChoices[this.indexOfActor(this.activeActor)][0]);
                                }

                                this.targetActor = next;
                                this.drawStatusBar();
                                return;
                            }

                            // Revive flow: a state machine advanced once per call through
                            // revivePhase 0 to 3. It shows a message, asks whether to revive,
                            // and on 复活 opens the dialog and then checks payment; 取消 skips the
                            // check. It returns to 0 whether or not payment succeeded.
                            if (GameData.debugMode && this.partyCount == 0 && !this.escaped && owner.fightTerrain == 1) {
                                if (this.revivePhase == 0) {
                                    this.revivePhase = 1;
                                    // Each step returns after showing a dialog, and update does
                                    // nothing until that dialog closes, so every phase takes at
                                    // least one closed-dialog pass.
                                    if (owner.limitReached()) {
                                        owner.showMessage(-1, GameData.messageTexts[1], null, false);
                                        return;
                                    }

                                    PaymentHelper.startPrePay(GameData.sfxTrack, 0, false);
                                    owner.showMessage(-1, GameData.messageTexts[0], null, false);
                                    return;
                                }

                                if (this.revivePhase == 1) {
                                    this.revivePhase = 2;
                                    owner.showMessage(-1, "是否复活？", "复活|取消", false);
                                    return;
                                }

                                if (this.revivePhase == 2) {
                                    this.revivePhase = 3;
                                    if (owner.choice == 0) {
                                        owner.tryDisplay(false, GameData.sfxTrack, 2);
                                        return;
                                    }
                                    this.revivePhase = 0;
                                }

                                if (this.revivePhase == 3) {
                                    this.revivePhase = 0;
                                    if (PaymentHelper.isPayDone()) {
                                        this.activeActor = (Hero) owner.players.elementAt(0);
                                        this.commandMode = 0;
                                        // Runs a goods action with item GameData.musicTrack on
                                        // every dead member of the first player's side, as if that
                                        // player had used it.
                                        this.selectTargets(3, -1, true, GameData.musicTrack);
                                        return;
                                    }
                                }
                            }

                            // Waiting messages are shown first, one per update; then battleOver is
                            // set so finishBattle runs only once.
                            if (!this.battleOver) {
                                if (this.waitingMessages.count > 0) {
                                    owner.showMessage(-1, (String) this.waitingMessages.dequeue(), null, false);
                                    return;
                                }

                                this.battleOver = true;
                                this.finishBattle();
                                this.targetActor = null;
                                this.drawStatusBar();
                                return;
                            }
                        } else {
                            // finished stays true only when no effect step is left and every enemy
                            // target has finished its animation.
                            boolean finished = true;
                            short effectId = 0;
                            switch (this.action) {
                                case 0:
                                    if (this.activeActor != null) {
                                        this.runCommandStep();
                                    }
                                    break;
                                case 1:
                                    // Attacks use effect 2 or 3 when the acting actor is an enemy
                                    // and 5 or 6 otherwise, the second of each pair for a critical
                                    // hit.
                                    boolean normalHit = this.hitResults[0] < 2;
                                    if (this.targetActor.enemy) {
                                        effectId = (short) (normalHit ? 2 : 3);
                                    } else {
                                        effectId = (short) (normalHit ? 5 : 6);
                                    }
                                    break;
                                case 2:
                                    // A skill on an enemy plays its own effect from stats[1]; on a
                                    // party member it plays 4 or 7 by the acting side. Action 4
                                    // leaves effectId at 0.
                                    short skillEffect = Assets.getItem(this.actionItemId).stats[1];
                                    Hero firstTarget = (Hero) this.selectedTargets.elementAt(0);
                                    if (this.targetActor.enemy) {
                                        effectId = firstTarget.enemy ? skillEffect : 4;
                                    } else {
                                        effectId = firstTarget.enemy ? skillEffect : 7;
                                    }
                                    break;
                                case 3:
                                    effectId = 1;
                                    break;
                                default:
                                    break;
                            }

                            int index;
                            if (effectId != 0) {
                                // The effect steps play one per update through stepIndex. Once all
                                // steps have played, the outcome is applied and action becomes 4,
                                // which waits for animations to finish.
                                if (this.stepIndex >= Assets.getEffectCount(effectId)) {
                                    switch (this.action) {
                                        case 1:
                                            Hero defender;
                                            (defender = (Hero) this.selectedTargets.elementAt(0)).attack(this.targetActor, this.hitResults[0]);
                                            if (this.hitResults[0] > 1) {
                                                defender.playAnim(4);
                                            } else {
                                                defender.playAnim(3);
                                            }
                                            break;
                                        case 2:
                                            this.useItemOnTargets();
                                            break;
                                        case 3:
                                            this.consumeGoods();
                                            break;
                                        default:
                                            break;
                                    }

                                    this.resetSelection(4, 0);
                                } else {
                                    this.effectSide = Assets.getEffectSide(effectId);
                                    this.effectAnchor = Assets.getEffectAnchor(effectId);
                                    this.effectData = Assets.getEffectData(effectId, this.stepIndex);
                                    int stepValue;
                                    // A positive step value starts a screen phase in paint. A
                                    // negative one plays animation -value on the enemy targets.
                                    if ((stepValue = Assets.getEffectValue(effectId, this.stepIndex)) > 0) {
                                        this.setState(stepValue);
                                    }

                                    if (stepValue < 0) {
                                        for (index = 0; index < this.selectedTargets.size(); ++index) {
                                            if ((actor = (Hero) this.selectedTargets.elementAt(index)).enemy) {
                                                actor.playAnim(-stepValue);
                                            }
                                        }
                                    }
                                }

                                finished = false;
                                ++this.stepIndex;
                            } else {
                                this.stepIndex = 0;
                            }

                            // Party targets are not waited on; only enemy targets that are still
                            // animating delay the end of the turn.
                            for (index = 0; index < this.selectedTargets.size(); ++index) {
                                if ((actor = (Hero) this.selectedTargets.elementAt(index)).enemy && !actor.isReady()) {
                                    finished = false;
                                }
                            }

                            // In state 4, once all enemy targets are ready, hp and mp changes are
                            // logged and cleared. Actors whose stat 3 has reached zero are then
                            // marked dead before the next turn.
                            if (this.action == 4 && finished) {
                                for (index = 0; index < this.selectedTargets.size(); ++index) {
                                    if (!(actor = (Hero) this.selectedTargets.elementAt(index)).enemy) {
                                        if (actor.hpChange > 0) {
                                            this.logMessages.enqueue((new StringBuffer()).append(actor.name).append("\u751f\u547d+").append(Math.abs(actor.hpChange)).toString());
                                        }

                                        if (actor.hpChange < 0) {
                                            this.logMessages.enqueue((new StringBuffer()).append(actor.name).append("\u751f\u547d-").append(Math.abs(actor.hpChange)).toString());
                                        }

                                        if (actor.mpChange > 0) {
                                            this.logMessages.enqueue((new StringBuffer()).append(actor.name).append("\u9b54\u6cd5+").append(Math.abs(actor.mpChange)).toString());
                                        }

                                        if (actor.mpChange < 0) {
                                            this.logMessages.enqueue((new StringBuffer()).append(actor.name).append("\u9b54\u6cd5-").append(Math.abs(actor.mpChange)).toString());
                                        }
                                    }

                                    // Changes are cleared for every target, enemies included; a
                                    // target whose stat 3 column 0 is zero becomes dead and
                                    // inactive.
                                    actor.mpChange = 0;
                                    actor.hpChange = 0;
                                    if (actor.getStat(3, 0) == 0) {
                                        actor.dead = true;
                                        actor.active = false;
                                        if (actor.enemy) {
                                            this.logMessages.enqueue((new StringBuffer()).append(actor.name).append("\u88ab\u6d88\u706d\u4e86").toString());
                                        } else {
                                            this.logMessages.enqueue((new StringBuffer()).append(actor.name).append("\u65e0\u6cd5\u6218\u6597").toString());
                                        }
                                    }
                                }

                                // Clears the screen phase and returns to action 0, so the next
                                // update sweeps the counters and picks a new actor.
                                this.setState(0);
                                this.resetSelection(0, 0);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the skill to every selected target, plays animation 3 on each, and then charges the
     * cost stats[2] once to the acting actor's stat 5 as a negative delta.
     */
    private void useItemOnTargets() {
        IconItem item = Assets.getItem(this.actionItemId);

        for (int index = 0; index < this.selectedTargets.size(); ++index) {
            Hero target;
            (target = (Hero) this.selectedTargets.elementAt(index)).applyItem(this.targetActor, item);
            target.playAnim(3);
        }

        this.targetActor.setStat(5, 0, -item.stats[2], false);
    }

    /**
     * Applies the goods item to each target but removes only one from stock, however many targets
     * it reached.
     */
    private void consumeGoods() {
        IconItem item = Assets.getItem(this.actionItemId);

        Hero target;
        for (int index = 0; index < this.selectedTargets.size(); ++index) {
            (target = (Hero) this.selectedTargets.elementAt(index)).applyItem(item);
        }

        Assets.addItem(item.id, -1);
    }

    /**
     * Redraws the portrait strip into Utils.graphicsCtx[0]: a framed panel, one column per player
     * with a box around targetActor, an outlined name and two stat bars. Portraits step by the
     * frame width plus 5, so 48-pixel faces start at x 5, 58 and 111.
     */
    private void drawStatusBar() {
        Graphics graphics;
        (graphics = Utils.graphicsCtx[0]).setClip(0, 0, Config.screenWidth, Config.screenHeight);
        ItemListView.drawFocusFrame(graphics, 2, 2, Config.screenWidth - 4, this.statusBarHeight - 4, 0);
        TileImage faces;
        int faceWidth = (faces = Assets.getImage("charfaceb")).getFrameWidth();
        int faceHeight = faces.getFrameHeight();

        for (int index = 0; index < owner.players.size(); ++index) {
            int x = 5 + index * (faceWidth + 5);
            Hero member;
            if ((member = (Hero) owner.players.elementAt(index)) == this.targetActor) {
                graphics.setColor(10053188);
                Utils.drawBox(graphics, x, 6, faceWidth - 1, faceHeight - 1);
            }

            faces.drawFrame(graphics, member.portrait, x, 7);
            // drawFrame may leave a narrower clip, so the full screen is restored before the name
            // is written.
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            // outlined name
            graphics.setColor(13176101);
            // The name is drawn four times at one-pixel offsets in a darker colour, then once in
            // the middle in another, giving the outline.
            graphics.drawString(member.name, x + 1, faceHeight + 6 + 2, 0);
            graphics.drawString(member.name, x + 3, faceHeight + 6 + 2, 0);
            graphics.drawString(member.name, x + 2, faceHeight + 6 + 3, 0);
            graphics.drawString(member.name, x + 2, faceHeight + 6 + 1, 0);
            graphics.setColor(16777215);
            graphics.drawString(member.name, x + 2, faceHeight + 6 + 2, 0);
            Utils.drawStatBars(member, true, true, false, graphics, x + 1, faceHeight + 6 + 26, 52, 2);
            Utils.drawStatBars(member, false, true, false, graphics, x + 1, faceHeight + 6 + 37, 52, 2);
        }

        ItemListView.drawBorder(graphics, 2, 2, Config.screenWidth - 4, this.statusBarHeight - 4, 0);
    }

    /**
     * Draws one frame: background or toggled fills, enemy shadows, enemies and effect records by
     * layer, the status strip, banner, popups, the menu and any one-frame flash. Phases with a
     * fixed length end themselves through setState(0), and frame advances at the end.
     */
    public final void paint(Graphics graphics) {
        int layer;
        // Phases 8 and 9 only toggle a flag and finish at once; the flag lasts until the same
        // phase runs again.
        if (this.phase == 8) {
            this.hideScene = !this.hideScene;
            this.setState(0);
        }

        if (this.phase == 9) {
            this.invertScreen = !this.invertScreen;
            this.setState(0);
        }

        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        if (this.invertScreen) {
            graphics.setColor(5921535);
        } else {
            graphics.setColor(0);
        }

        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        // When either flag is set, only the solid fill remains behind the fighters.
        if (!this.hideScene && !this.invertScreen) {
            if (this.phase == 2) {
                // frame << 1 indexes pairs, so the ten-byte table gives five frames; at frame 5
                // the index 10 ends the shake.
                if (this.frame << 1 >= shakeOffsets.length) {
                    this.setState(0);
                } else {
                    byte offsetX = shakeOffsets[this.frame << 1];
                    byte offsetY = shakeOffsets[(this.frame << 1) + 1];
                    Assets.getImage(this.effectFile).draw(graphics, offsetX, this.statusBarHeight + offsetY);
                }
            }

            // Because ending a shake resets phase to 0 above, that frame still draws the
            // background at rest here.
            if (this.phase != 2) {
                Assets.getImage(this.effectFile).draw(graphics, 0, this.statusBarHeight);
            }
        }

        // Only living enemies that have not fled get a shadow, centred by the -17, -9 offsets.
        TileImage shadow = Assets.getImage("shadow");

        int index;
        RingBuffer actorList;
        for (layer = 0; layer < (actorList = this.actors).count; ++layer) {
            Hero actor;
            if ((actor = (Hero) this.actors.peekAt(layer)).enemy && !actor.dead && !actor.escaped) {
                shadow.draw(graphics, actor.posX + actor.offsetX - 17, actor.posY + actor.offsetY - 9);
            }
        }

        // Enemies are drawn from slot 4 down to slot 0, each followed by the effect records in the
        // same layer, so lower slots appear in front.
        for(layer = 4; layer >= 0; --layer) {
            for(index = 0; index < (actorList = this.actors).count; ++index) {
                Hero actor;
                if((actor = (Hero)this.actors.peekAt(index)).enemy && actor.slot == layer) {
                    actor.draw(graphics);
                    break;
                }
            }

            // effect records are 5 bytes: image, frame, x, y, layer
            for(index = 0; this.effectData != null && index * 5 < this.effectData.length; ++index) {
                if(this.effectData[index * 5 + 4] == layer) {
                    Hero target = (Hero)this.selectedTargets.elementAt(0);
                    int offset = index * 5;
                    byte effectX = this.effectData[offset + 2];
                    int y = this.effectData[offset + 3];
                    int x;
                    if(this.effectAnchor == 0) {
                        TileImage sprite = Assets.getImage(target.imageName);
                        if(this.effectSide == 0) {
                            x = effectX + target.posX;
                            y += target.posY - sprite.getFrameHeight() / 2;
                        } else {
                            x = effectX + Config.screenWidth / 2;
                            // With a screen height of 320 and a strip of 122, the middle is 122 +
                            // 99 = 221.
                            y += this.statusBarHeight + (Config.screenHeight - this.statusBarHeight) / 2;
                        }
                    } else if(this.effectSide == 0) {
                        x = effectX + target.posX;
                        y += target.posY;
                    } else {
                        x = effectX + Config.screenWidth / 2;
                        y += 262;
                    }

                    Assets.getEffectImage(this.effectData[offset]).drawFrame(graphics, this.effectData[offset + 1], x, y);
                }
            }
        }

        int top;
        if (this.phase == 1) {
            // The table holds 14 bytes, so the slide lasts seven frames before the strip returns
            // to its fixed place.
            if (this.frame >= slideOffsets.length / 2) {
                this.setState(0);
            } else {
                index = slideOffsets[this.frame << 1];
                top = slideOffsets[(this.frame << 1) + 1];
                graphics.setClip(index, 0, Config.screenWidth, Utils.clamp(this.statusBarHeight, top + this.statusBarHeight));
                graphics.drawImage(Utils.images[0], index, top, 0);
            }
        }

        // Outside phase 1 the strip image is drawn unmoved, clipped to its own height.
        if (this.phase != 1) {
            graphics.setClip(0, 0, Config.screenWidth, this.statusBarHeight);
            graphics.drawImage(Utils.images[0], 0, 0, 0);
        }

        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        if (this.bannerText != null) {
            index = Config.screenHeight - Config.bannerHeight - 4;
            ItemListView.drawFocusFrame(graphics, 4, index, Config.screenWidth - 8, Config.bannerHeight, 2);
            graphics.setColor(16777215);
            // The text is centred by subtracting its width from the screen width and halving.
            Utils.drawWrappedText(this.bannerText, Config.screenWidth - 8, 0, 1, graphics, (Config.screenWidth - Utils.getStringWidth(this.bannerText)) / 2, index - 1);
            ItemListView.drawBorder(graphics, 4, index, Config.screenWidth - 8, Config.bannerHeight, 2);
        }

        if ((actorList = this.popupMessages).count > 0) {
            index = Config.screenWidth - 8;
            top = Config.screenHeight - 4 * Config.lineHeight - 4;
            ItemListView.drawFocusFrame(graphics, 4, top, index, 4 * Config.lineHeight, 2);
            graphics.setColor(16777215);

            for (int line = 0; line < 4 && line < (actorList = this.popupMessages).count; ++line) {
                Utils.drawWrappedText((String) this.popupMessages.peekAt(line), index, 0, 1, graphics, 4, top + line * Config.lineHeight);
            }

            // tick % 4 moves the flag down and back by up to three pixels as updates pass.
            Assets.getImage("flag").drawFrame(graphics, 11, Config.screenWidth - 12, Config.screenHeight - 12 + this.tick % 4);
            ItemListView.drawBorder(graphics, 4, top, index, 4 * Config.lineHeight, 2);
        }

        if (this.activeActor != null) {
            this.menu.paint(this, graphics);
        }

        layer = 0;
        boolean upperHalf = false;
        index = 0;
        // Phases 3 and 4 flash the lower area, and phases 5 to 7 the status bar. Each lasts a
        // single frame because the state is reset right after.
        switch (this.phase) {
            case 3:
                layer = 1;
                index = 16711680;
                break;
            case 4:
                layer = 1;
                index = 16777215;
                break;
            case 5:
                layer = 1;
                upperHalf = true;
                index = 16711680;
                break;
            case 6:
                layer = 1;
                upperHalf = true;
                index = 15774750;
                break;
            case 7:
                layer = 1;
                upperHalf = true;
                index = 16777215;
                break;
            default:
                break;
        }

        // one-frame colour flash over half of the screen
        if (layer != 0) {
            graphics.setColor(index);
            if (upperHalf) {
                graphics.setClip(0, 0, Config.screenWidth, this.statusBarHeight);
            } else {
                graphics.setClip(0, this.statusBarHeight, Config.screenWidth, Config.screenHeight - this.statusBarHeight);
            }

            // The whole screen is filled, but the clip set above limits the colour to the chosen
            // half.
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            this.setState(0);
        }

        ++this.frame;
    }

    /**
     * Draws the target cursor and a label over the battlefield when an enemy target list is
     * showing. The cursor frame flips every two updates through tick / 2 % 2, and the label shows
     * either the whole-side text or the selected name in a box at the bottom right.
     */
    public final boolean paintLevel(Graphics graphics, int level) {
        int depth = this.menu.depth;
        int listId;
        Hero selected;
        // The target cursor is drawn only while the target list is open on the enemy side. The
        // returned true tells the caller that custom drawing was done.
        if ((listId = this.menu.getStackList(depth)) == 3 && (selected = (Hero)this.menu.getStackItem(depth)) != null && selected.enemy) {
            TileImage cursor = Assets.getImage("cursor");
            int cursorIndex = this.menu.getStackCursor(depth);

            for(int index = 0; index < this.targets.size(); ++index) {
                Hero target = (Hero)this.targets.elementAt(index);
                if(this.menu.highlighted[depth] || index == cursorIndex) {
                    TileImage sprite = Assets.getImage(target.imageName);
                    int x = target.posX - cursor.getFrameWidth() / 2;
                    int y = target.posY - (sprite.getFrameHeight() + cursor.getFrameHeight()) / 2;
                    cursor.drawFrame(graphics, this.tick / 2 % 2, x, y);
                }
            }

            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            String label;
            // The label is placed at the right edge: x is the screen width minus the label width
            // minus 8.
            int labelWidth = Utils.getStringWidth(label = this.menu.highlighted[level]?"\u5168\u4f53\u653b\u51fb":selected.name);
            int x = Config.screenWidth - labelWidth - 8;
            int y = Config.screenHeight - Config.lineHeight - 4;
            ItemListView.drawFocusFrame(graphics, x, y, labelWidth + 4, Config.lineHeight, 2);
            Utils.drawWrappedText(label, 0, 0, 0, graphics, x + 2, y);
            ItemListView.drawBorder(graphics, x, y, labelWidth + 4, Config.lineHeight, 2);
            return true;
        }

        return false;
    }

    /**
     * Adds extras to a menu row: the skill list shows each cost right-aligned inside the item
     * width minus the scroll bar, and the goods list shows a stock number when more than one is
     * held, using frame count - 1, so 3 held draws frame 2.
     */
    public final void decorateRow(Graphics graphics, int level, Object item, int index, int x, int y) {
        int listId = this.menu.getStackList(level);
        int costX = this.menu.itemWidth - this.menu.scrollBarWidth - 6;
        IconItem entry;
        if (listId == 1) {
            Utils.drawNumberAscii((entry = (IconItem)item).stats[2], false, 2, graphics, x + costX, y);
            return;
        }

        if (listId == 2) {
            byte stock;
            if ((stock = (entry = (IconItem)item).count) > 1) {
                Assets.getImage("goodsnum").drawFrame(graphics, stock - 1, x + 8, y + 6);
                graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            }
        }
    }

    /**
     * Tells the menu whether a level may take input or be drawn, returning false for a deeper
     * level that is not the open one and for level 0 while an enemy target list is open.
     */
    public final boolean accepts(int level) {
        int listId = this.menu.getStackList(this.menu.depth);
        // Deeper levels are accepted only at the current depth. Level 0 is refused while the
        // enemy target list is open.
        if (level > 0 && this.menu.depth != level) {
            return false;
        } else if (level == 0 && listId == 3 && this.targets.size() > 0 && ((Hero)this.targets.elementAt(0)).enemy) {
            return false;
        } else {
            return true;
        }
    }
}
