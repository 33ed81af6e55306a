/*
 * Interprets the game's event script. Commands are String arrays held in a ring buffer; runScript
 * pops them and dispatches on the first word, either applying the command at once or setting up
 * something for later frames and returning. Around that loop sits the shared state that commands
 * and the five panels read: party lists, money, script variables, screen effects and temporary
 * script slots. loadScene rebuilds GameMap from resource files, switchSubsystem hands control
 * between panels, and saveGame/loadGame move that state through record storage. The constructor
 * only queues init, so runScript must run it before any scene, shape or behavior lookup.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Each panel, the dialog, the condition parser and the four behaviors registered by init are built
 * with this engine, and they reach the shared state through its fields.
 */
public final class ScriptEngine
{

	// 主画布
	public GameCanvas host;

    // 剧情管理
    boolean sceneLoaded;
    /**
     * Set by the delay command and by startFight (to 16). In both cases runScript stops right
     * after, leaving the rest of the queue for a later call.
     */
    public int delayTicks;
    /**
     * Raised by showMessage every time it opens the dialog.
     */
    boolean textShown;

    // 所有玩家
    public Vector players = new Vector();

    // 未出场玩家
    private Vector hiddenPlayers = new Vector();

    // 主角动画
    public String animationKey = "4*2*3";

    // 主角精灵
    public String currentSprite;

    /**
     * Written and read with the save data next to animationKey and currentSprite. loadScene passes
     * it into the new player sprite's constructor.
     */
    public byte playerSpeed = 2;

    // 游戏信息
    public int money;                 // 金钱
    /**
     * Holds Utils.randomInt of the random command's argument; if conditions read it under the name
     * random.
     */
    public int random;                // 随机数
    /**
     * Read by if conditions under the name choice.
     */
    public int choice;                // 选项
    /**
     * Read by if conditions under the name result.
     */
    public int result;                // 结果
    /**
     * Set from the fight command's first argument before the battle panel is activated.
     */
    public int fightTerrain;
    /**
     * Set from the fight command's second argument.
     */
    public int fightMode;
    /**
     * Index 0 holds the slot number of the last save, and indexes 1 to 3 hold each slot's elapsed
     * time. saveTimes writes all four to record time as absolute values, and loadTimes reads them
     * back.
     */
    public long[] timeStamps = new long[4]; // 存档时间，第一个为存档号

    // 执行状态
    public int blackCount;            // 黑场次数
    /**
     * Raised together with blackCount by every black command, while pcenter raises only
     * blackCount.
     */
    public int blackTotal;
    /**
     * Loaded from the stored int verify at start. saveCounters adds the paid amount to it when
     * auto renewal is on and stores it again. Conditions read it as verify.
     */
    public int verifyCount;
    /**
     * Loaded from the stored int last at start and read by conditions as last.
     */
    public int lastCount;
    /**
     * Set by runScript for every command that gets past the if/end checks, including an if whose
     * condition held.
     */
    boolean commandRan;

    // 脚本暂存
    private Object[] serialSlots = new Object[10];

    // 脚本队列
    RingBuffer commandQueue = new RingBuffer(256);
    boolean scriptRunning;
    /**
     * One-element wrapper that pushValues reuses so that a lone String[] is queued as a single
     * command. The queue stores the inner array reference, so reusing the wrapper does not disturb
     * earlier entries.
     */
    private Object[] tempSlot = new Object[1];

    /**
     * Loaded from the stored int limit. limitReached compares it against GameData.musicVolume, and
     * saveCounters(true) raises it.
     */
    private int limitCount;

    // 读档时暂存的场景信息
    private int savedMapId;
    /**
     * Scene fields read by loadGame. When it reads from a record slot, it passes them straight to
     * loadScene and to map.eventDelay.
     */
    private int savedX;
    private int savedY;
    private int savedDirection;
    private int savedEventDelay;

    // 五个子系统
    private SceneSwitcher titleSubsystem;
    private InventoryScreen itemSubsystem;
    private BattleScene battleSubsystem;
    private ShopScreen shopSubsystem;
    /**
     * Panel 4. It is also the target of the sprite, tile and camera commands in runScript.
     */
    public GameMap map;

    /* package */ int activeIndex = -1;
    /**
     * Fixed order: 0 title, 1 inventory, 2 shop, 3 battle, 4 map. The stage command, init (0),
     * startShop (2), startFight (3) and loadGame (4) all select panels by these indexes.
     */
    public Panel subsystems[];

    // 功能子系统
    public MessageBox dialog = new MessageBox(this);
    /**
     * Holds the expression state that the if handling in runScript drives directly: the text, the
     * read position and end, and the value and operator stacks.
     */
    private ConditionParser parser = new ConditionParser(this);

    // 画面静态效果参数
    int blackArg;
    /**
     * The black command's full array; blackArg holds its first argument parsed as an int.
     */
    String[] blackArgs;
    boolean filmActive;
    int frameCounter;
    boolean movieActive;
    /**
     * Duration and red, green and blue values, all set together by the flash command.
     */
    int flashDuration;
    int flashRed;
    int flashGreen;
    int flashBlue;
    /**
     * Turned on by the mask command with a nonzero value and off by mask 0. Every loadScene also
     * turns it off.
     */
    public boolean maskEnabled = false;
    public int maskValue = 6;
    /**
     * Name of the picture loaded by the image command, kept so that it can be unloaded when
     * replaced or cleared.
     */
    String imageName;
    int imageX;
    int imageY;
    /**
     * Last sound started by psound. After ssound it takes Audio's currentName instead of being
     * cleared.
     */
    public String soundName;

    /**
     * Reads the stored counters first, builds all five panels, and queues init without running it.
     * runScript executes init later.
     */
    public ScriptEngine(GameCanvas canvas)
    {
        // 系统初始化
        Utils.loadUTF("member");
        verifyCount = Utils.loadInt("verify");
        limitCount = Utils.loadInt("limit");
        lastCount = Utils.loadInt("last");
        host = canvas;

        PaymentHelper.setListener(this);

        // The canvas stays paused while the panels and the map are built, and is released at the
        // end.
        setCanvasPaused(true, 0);

        // 设置各子功能界面
        titleSubsystem = new SceneSwitcher(this);
        itemSubsystem = new InventoryScreen(this);
        shopSubsystem = new ShopScreen(this);
        battleSubsystem = new BattleScene(this);
        map = new GameMap(this);

        // 设置可用子功能数
        subsystems = new Panel[5];
        subsystems[0] = titleSubsystem;
        subsystems[1] = itemSubsystem;
        subsystems[2] = shopSubsystem;
        subsystems[3] = battleSubsystem;
        subsystems[4] = map;

        // 开始脚本
        commandQueue.clear();
        // The queue starts with only init. On the first runScript, init loads the tables and shows
        // panel 0.
        commandQueue.enqueue(new String[]
                {
                    "init"
                });

        // 读取存档时间
        loadTimes(0);
        setCanvasPaused(false, 0);
    }

    /**
     * Pauses or resumes the host canvas. Callers pair true and false around loads and panel
     * switches.
     */
    private void setCanvasPaused(boolean paused, int i)
    {
        host.setPaused(paused);
    }

    /**
     * Puts script commands on the queue. A bare String[] counts as one command. With inFront true,
     * the new commands run ahead of everything already queued, because the old entries are pulled
     * off and re-added after them. Returns false for null or empty input and queues nothing.
     */
    public final boolean pushValues(Object[] values, boolean inFront)
    {
        if (values == null || values.length < 1)
        {
            return false;
        }
        // A String[] is also an Object[]. Without this wrap, its words would be queued as separate
        // entries, and runScript's cast to String[] would fail on them.
        if (values instanceof String[])
        {
            tempSlot[0] = values;
            values = tempSlot;
        }
        Object[] objects = null;
        // Example: a queue of [A, B] and values [X, Y] with inFront true give [X, Y, A, B]. The
        // entries taken out here are cast to String[] when they are put back in.
        if (inFront && commandQueue.count > 0)
        {
            objects = new Object[commandQueue.count];
            for (int i = 0; i < objects.length; ++i)
            {
                objects[i] = commandQueue.dequeue();
            }
        }
        for (int i = 0; i < values.length; ++i)
        {
            commandQueue.enqueue(values[i]);
        }
        if (objects != null)
        {
            for (int i = 0; i < objects.length; ++i)
            {
                commandQueue.enqueue((String[]) objects[i]);
            }
        }
        return true;
    }

    /**
     * Linear search by Hero.id that returns -1 when the id is absent. Used on both players and
     * hiddenPlayers.
     */
    private static int indexOfPlayer(Vector players, int id)
    {
        for (int i = 0; i < players.size(); ++i)
        {
            if (((Hero) players.elementAt(i)).id == id)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drains the queue until it is empty or a command needs frames to play out. A command that
     * ends in continue takes effect at once, and the next one is read in the same call. halt, say,
     * choose, info, fight, backward, saction, sserial, pcenter, black, shop, delay, levelup,
     * payment, reset and init end in break, which returns and leaves the rest queued for a later
     * call.
     */
    public final void runScript()
    {
        scriptLoop:
        while (commandQueue.count >= 1)
        {
            String[] command = (String[]) this.commandQueue.dequeue();
            if (command[0].equals("if"))
            {
                // depth counts open if blocks, so that a false condition can skip over nested
                // blocks to its own end.
                int depth = 1;
                ConditionParser parser = this.parser;
                // The parser is reset in place: the whole string becomes the input, both stacks
                // are emptied, and '#' is pushed as the bottom marker that the end of input is
                // matched against.
                String expression = command[1];
                parser.expression = expression;
                parser.pos = 0;
                parser.last = expression.length() - 1;
                (parser.valStack).top = 0;
                (parser.opStack).top = 0;
                parser.opStack.push('#');
                // 用运算符优先级表求条件表达式的值
                while (true)
                {
                    int outcome;
                    // Finished when the input is used up and only '#' is left. The one remaining
                    // value decides, and any value above 0 counts as true.
                    if (parser.pos > parser.last && parser.opStack.peek() == '#')
                    {
                        outcome = parser.valStack.pop() > 0 ? 1 : 0;
                    }
                    else
                    {
                        char current;
                        if (parser.pos <= parser.last)
                        {
                            current = parser.expression.charAt(parser.pos);
                        }
                        else
                        {
                            // Past the end of the input, '#' is fed as the current character, so
                            // the pending operators reduce against the bottom marker.
                            current = '#';
                        }
                        int opIndex;
                        // Any character not in opChars starts an operand.
                        if ((opIndex = parser.opChars.indexOf(current)) < 0)
                        {
                            // 读取一个操作数
                            IntStack operandStack = parser.valStack;
                            int start = parser.pos;
                            // Advances pos over letters, digits, '[', ']' and ','. It stops on the
                            // first other character or one past the last. Example: in money>5, the
                            // scan from 0 stops at 5 on '>', and the 5 at index 6 ends with pos 7.
                            for (char ch = parser.expression.charAt(parser.pos); parser.pos <= parser.last && (ch >= 'a' && ch <= 'z'
                                    || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9'
                                    || ch == '[' || ch == ']' || ch == ',') && ++parser.pos <= parser.last; ch = parser.expression.charAt(parser.pos))
                            {
                            }
                            String text = parser.expression;
                            int end = parser.pos;
                            int at = start;
                            int operand;
                            // Operands are matched by their prefix at the start position. A digit
                            // means a literal; otherwise the text must be one of the fixed names,
                            // some with bracketed arguments. An unknown name throws
                            // RuntimeException, which runScript does not catch.
                            if (text.charAt(at) <= '9' && text.charAt(at) >= '0')
                            {
                                operand = Utils.parseIntRange(text, at, end);
                            }
                            else if (text.indexOf("event[", at) == at)
                            {
                                // Skips past event[ and parses the number up to the next ']'
                                // (character 93).
                                at += 6;
                                operand = Assets.isEventOn(Utils.parseIntRange(text, at, text.indexOf(93, at))) ? 1 : 0;
                            }
                            else if (text.indexOf("item[", at) == at)
                            {
                                // item[a,b] is 1 when Assets.hasItem(a, b) holds. a ends at the
                                // comma and b at the ']'.
                                at += 5;
                                int close = text.indexOf(93, at);
                                int comma = text.indexOf(",", at);
                                operand = Assets.hasItem(Utils.parseIntRange(text, at, comma), Utils.parseIntRange(text, comma + 1, close)) ? 1 : 0;
                            }
                            else if (text.indexOf("choice", at) == at)
                            {
                                operand = parser.engine.choice;
                            }
                            else if (text.indexOf("result", at) == at)
                            {
                                operand = parser.engine.result;
                            }
                            else if (text.indexOf("money", at) == at)
                            {
                                operand = parser.engine.money;
                            }
                            else if (text.indexOf("random", at) == at)
                            {
                                operand = parser.engine.random;
                            }
                            else if (text.indexOf("x[", at) == at)
                            {
                                at += 2;
                                int spriteId = Utils.parseIntRange(text, at, text.indexOf(93, at));
                                // x[id] and y[id] give a map sprite's position, so findSprite has
                                // to find that id.
                                operand = parser.engine.map.findSprite(spriteId).posX;
                            }
                            else if (text.indexOf("y[", at) == at)
                            {
                                at += 2;
                                int spriteId = Utils.parseIntRange(text, at, text.indexOf(93, at));
                                operand = parser.engine.map.findSprite(spriteId).posY;
                            }
                            else if (text.indexOf("verify", at) == at)
                            {
                                operand = parser.engine.verifyCount;
                            }
                            else if (text.indexOf("pay", at) == at)
                            {
                                // pay is 1 once PaymentHelper reports that payment is done.
                                operand = PaymentHelper.isPayDone() ? 1 : 0;
                            }
                            else if (text.indexOf("last", at) == at)
                            {
                                operand = parser.engine.lastCount;
                            }
                            else if (text.indexOf("part", at) == at)
                            {
                                // part is GameData.gameName read as a number; the load command
                                // uses the same value minus one.
                                operand = Integer.parseInt(GameData.gameName);
                            }
                            else
                            {
                                if (text.indexOf("trade", at) != at)
                                {
                                    throw new RuntimeException();
                                }
                                // trade reads GameData.debugMode as 1 or 0.
                                operand = GameData.debugMode ? 1 : 0;
                            }
                            // The operand is pushed and the loop repeats without using the
                            // precedence table; pos already sits after the operand.
                            operandStack.push(operand);
                            continue;
                        }
                        // The row is the operator on top of the stack and the column is the
                        // current one. The cells hold the characters '<', '=', '>' or 'E'.
                        switch (parser.precedence[parser.opChars.indexOf(parser.opStack.peek())][opIndex])
                        {
                            // '<': the current operator binds tighter, so it is pushed and the
                            // input advances.
                            case 60:
                            {
                                parser.opStack.push(current);
                                ++parser.pos;
                                continue;
                            }
                            // '=': the top and current characters close a pair, so the top is
                            // popped and the input advances without producing a value.
                            case 61:
                            {
                                parser.opStack.pop();
                                ++parser.pos;
                                continue;
                            }
                            // '>': the top operator is applied now. The current character stays
                            // for the next pass, so one input character can reduce several
                            // operators in turn.
                            case 62:
                            {
                                int op = parser.opStack.pop();
                                int right = 0;
                                // '!' (33) is unary and pops one value. The others pop the right
                                // operand first, then the left. Example: 3<5 leaves 1, and !1
                                // leaves 0.
                                if (op != 33)
                                {
                                    right = parser.valStack.pop();
                                }
                                int left = parser.valStack.pop();
                                // Every result is 1 or 0. '&' and '|' treat any value above 0 as
                                // true, so 2&3 gives 1 and 0|0 gives 0.
                                switch (op)
                                {
                                    case 33:
                                    {
                                        left = left > 0 ? 0 : 1;
                                        break;
                                    }
                                    case 38:
                                    {
                                        left = left > 0 && right > 0 ? 1 : 0;
                                        break;
                                    }
                                    case 60:
                                    {
                                        left = left < right ? 1 : 0;
                                        break;
                                    }
                                    case 61:
                                    {
                                        left = left == right ? 1 : 0;
                                        break;
                                    }
                                    case 62:
                                    {
                                        left = left > right ? 1 : 0;
                                        break;
                                    }
                                    case 124:
                                    {
                                        left = left <= 0 && right <= 0 ? 0 : 1;
                                        break;
                                    }
                                    default:
                                    {
                                        break;
                                    }
                                }
                                parser.valStack.push(left);
                                continue;
                            }
                            // An 'E' cell makes the whole condition false.
                            case 69:
                            {
                                outcome = 0;
                                break;
                            }
                            default:
                            {
                                continue;
                            }
                        }
                    }
                    // False: commands are pulled and dropped up to the matching end. Example: for
                    // if A, if B, end, end with A false, depth goes 1, 2, 1, 0 and stops on the
                    // second end.
                    if (outcome == 0)
                    {
                        // 条件不成立，跳过到匹配的 end
                        String[] skipped;
                        do
                        {
                            if ((skipped = (String[]) this.commandQueue.dequeue())[0].equals("if"))
                            {
                                ++depth;
                            }
                            if (skipped[0].equals("end"))
                            {
                                --depth;
                            }
                        }
                        while (skipped != null && depth != 0);
                        // Resumes the outer loop with the command after the matching end.
                        continue scriptLoop;
                    }
                    // True: leaves the condition loop. The if command then runs on through the
                    // chain below, where no name matches it, sets commandRan, and reaches the
                    // final init test, which continues. Its end is later dequeued as a no-op.
                    break;
                }
            }
            // An end reached in normal flow closes a taken if and does nothing.
            if (command[0].equals("end"))
            {
                continue;
            }
            // Set for every command other than if/end, so WalkController sees that a map event
            // ran. The callers clear it before runScript.
            commandRan = true;
            if (command[0].equals("halt"))
            {
                // halt drops the whole remaining queue before stopping.
                this.commandQueue.clear();
                break;
            }
            if (command[0].equals("say"))
            {
                // say id text names the speaker from sprite id. choose adds a third field, which
                // is passed as showMessage's title argument.
                showMessage(Integer.parseInt(command[1]), command[2], null, false);
                break;
            }
            if (command[0].equals("choose"))
            {
                showMessage(Integer.parseInt(command[1]), command[2], command[3], false);
                break;
            }
            if (command[0].equals("info"))
            {
                // info shows the text with no speaker (-1) and with modal set.
                showMessage(-1, command[1], null, true);
                break;
            }
            if (command[0].equals("fight"))
            {
                startFight(command);
                break;
            }
            if (command[0].equals("trigger"))
            {
                // Appends the event's script after everything already queued, unlike a scene start
                // script, which loadScene puts in front.
                pushValues(Assets.getEventScript(Integer.parseInt(command[1])), false);
                continue;
            }
            if (command[0].equals("item"))
            {
                int itemId = Integer.parseInt(command[1]);
                int amount = Integer.parseInt(command[2]);
                IconItem item;
                // The stack is capped at 9. Example: a count of 7 plus 5 becomes plus 2 and shows
                // the limit notice, and at a count of 9 the amount becomes 0. Only the upper bound
                // is checked, so negative amounts pass unchanged.
                if ((item = Assets.getItem(itemId)).count + amount > 9)
                {
                    amount = 9 - item.count;
                    showMessage(-1, "该物品已达上限", null, true);
                }
                Assets.addItem(itemId, amount);
                continue;
            }
            if (command[0].equals("money"))
            {
                // Money never goes below 0; a larger debit only empties it.
                money += Integer.parseInt(command[1]);
                if (money < 0)
                {
                    money = 0;
                }
                continue;
            }
            if (command[0].equals("backward"))
            {
                (map.findSprite(0)).backward = true;
                break;
            }
            if (command[0].equals("map"))
            {
                // The map command takes layer, column, row and tile. Layer 0 is tiles, 1 is
                // overlayTiles, and any other value is baseTiles.
                int layerIndex = Integer.parseInt(command[1]);
                int column = Integer.parseInt(command[2]);
                int row = Integer.parseInt(command[3]);
                int tile = Integer.parseInt(command[4]);
                byte[] layer;
                switch (layerIndex)
                {
                    case 0:
                    {
                        layer = map.tiles;
                        if (tile > 0)
                        {
                            // A nonzero tile on layer 0 is also drawn at once into the current
                            // back buffer. Cells are 16 pixels and the +1 shifts by one cell, so
                            // column 2 lands at offsetX + 48.
                            int drawX = map.offsetX + (column + 1 << 4);
                            int drawY = map.offsetY + (row + 1 << 4);
                            Assets.getImage(map.mapName).drawFrame(Utils.graphicsCtx[map.bufferIndex], tile, drawX, drawY);
                        }
                        break;
                    }
                    case 1:
                    {
                        layer = map.overlayTiles;
                        break;
                    }
                    default:
                    {
                        layer = map.baseTiles;
                    }
                }
                // Row-major index with width columns per row. Example: row 3, column 4 on a
                // 20-wide map is 64. dirty is set after every write.
                layer[row * map.width + column] = (byte) tile;
                map.dirty = true;
                continue;
            }
            if (command[0].equals("random"))
            {
                // random n stores Utils.randomInt(n) for later if tests.
                random = Utils.randomInt(Integer.parseInt(command[1]));
                continue;
            }
            if (command[0].equals("caction"))
            {
                // serialSlots has ten entries, indexed by the command's first argument. caction
                // stores a parsed Object[] for saction and csprite, and cserial wraps the parsed
                // records in a RingBuffer for sserial and csprite. Slot 0 is cleared by every
                // loadScene and switchSubsystem, and dserial clears all ten.
                serialSlots[Integer.parseInt(command[1])] = Utils.splitRecords(command[2], '/', ',');
                continue;
            }
            if (command[0].equals("saction"))
            {
                // The stored array is assigned by reference, so the sprite and the slot share the
                // same object.
                map.findSprite(Integer.parseInt(command[1])).params = (Object[]) serialSlots[Integer.parseInt(command[2])];
                break;
            }
            if (command[0].equals("cserial"))
            {
                serialSlots[Integer.parseInt(command[1])] = new RingBuffer(Utils.splitRecords(command[2], '/', ','));
                continue;
            }
            if (command[0].equals("sserial"))
            {
                map.findSprite(Integer.parseInt(command[1])).setScript((RingBuffer) serialSlots[Integer.parseInt(command[2])]);
                break;
            }
            if (command[0].equals("dserial"))
            {
                for (int slotIndex = 0; slotIndex < serialSlots.length; ++slotIndex)
                {
                    serialSlots[slotIndex] = null;
                }
                System.gc();
                continue;
            }
            if (command[0].equals("scenter"))
            {
                // Sets the map's focus sprite to sprite id; pcenter below sets it back to null.
                map.focusSprite = map.findSprite(Integer.parseInt(command[1]));
                continue;
            }
            if (command[0].equals("pcenter"))
            {
                int column = Integer.parseInt(command[1]);
                int row = Integer.parseInt(command[2]);
                int limit = Integer.parseInt(command[3]);
                // pcenter column row limit turns the cell into a pixel target: x = column*16+8 and
                // y = row*16+12, so column 3, row 2 gives (56, 44). A request made while the map
                // is already scrolling is dropped, but the command still stops the script.
                int targetY = (row << 4) + 12;
                int targetX = (column << 4) + 8;
                if (!map.scrolling)
                {
                    map.targetX = targetX;
                    map.targetY = targetY;
                    map.scrollLimit = limit;
                    map.focusSprite = null;
                    map.scrolling = true;
                    // Raises blackCount through the map's owner, the same counter that the black
                    // command raises.
                    map.owner.blackCount++;
                }
                break;
            }
            if (command[0].equals("csprite"))
            {
                // csprite takes 16 arguments: id, name, x, y, direction, action, flags, speed,
                // shape key, image suffix, behavior key, queue slot, mode, params slot, frame
                // width and frame height.
                int spriteId = Integer.parseInt(command[1]);
                String spriteTitle = command[2];
                int posX = Integer.parseInt(command[3]);
                int posY = Integer.parseInt(command[4]);
                byte direction = (byte) Integer.parseInt(command[5]);
                byte action = (byte) Integer.parseInt(command[6]);
                byte flags = (byte) Integer.parseInt(command[7]);
                byte speed = (byte) Integer.parseInt(command[8]);
                ShapeTable shape = Assets.getShape(command[9]);
                String spriteName = "sprite_" + command[10];
                Mover behavior = Assets.getBehavior(command[11]);
                RingBuffer queue = (RingBuffer) serialSlots[Integer.parseInt(command[12])];
                byte mode = (byte) Integer.parseInt(command[13]);
                Object[] params = (Object[]) serialSlots[Integer.parseInt(command[14])];
                map.sprites.addElement(spriteName);
                // Frames are cut from sprite.bin at the width and height given in the command.
                Assets.loadFrames("/sprite.bin", spriteName, Integer.parseInt(command[15]), Integer.parseInt(command[16]));
                GameSprite controller;
                (controller = new GameSprite(spriteId, spriteTitle, posX, posY, direction, action, flags, speed, shape, spriteName, behavior, queue, mode, params)).setCell(map.width, map.height, map.baseTiles);
                if (map.activeSprites.indexOf(controller) < 0)
                {
                    map.activeSprites.addElement(controller);
                }
                continue;
            }
            if (command[0].equals("dsprite"))
            {
                GameSprite controller;
                if ((controller = map.findSprite(Integer.parseInt(command[1]))) != null)
                {
                    // The sprite's writeCell runs before it leaves activeSprites. An unknown id
                    // does nothing.
                    controller.writeCell();
                    map.activeSprites.removeElementAt(map.activeSprites.indexOf(controller));
                }
                continue;
            }
            if (command[0].equals("control"))
            {
                map.findSprite(Integer.parseInt(command[1])).setBehavior(Assets.getBehavior(command[2]));
                // Only the "manual" behavior marks the sprite as player-controlled. Every other
                // behavior clears it.
                if (command[2].equals("manual"))
                {
                    map.findSprite(Integer.parseInt(command[1])).playerControlled = true;
                    continue;
                }
                map.findSprite(Integer.parseInt(command[1])).playerControlled = false;
                continue;
            }
            if (command[0].equals("msprite"))
            {
                int spriteId = Integer.parseInt(command[1]);
                int targetX = Integer.parseInt(command[2]);
                int targetY = Integer.parseInt(command[3]);
                byte shapeType = (byte) Integer.parseInt(command[4]);
                // msprite id x y shape starts the move, and the script continues without waiting
                // for it.
                map.findSprite(spriteId).moveTo(targetX, targetY, shapeType);
                continue;
            }
            if (command[0].equals("aplayer"))
            {
                int playerId = Integer.parseInt(command[1]);
                // aplayer ignores an id that is already in either list, so a hero parked by
                // fplayer can only come back through jplayer.
                if (indexOfPlayer(players, playerId) < 0 && indexOfPlayer(hiddenPlayers, playerId) < 0)
                {
                    players.addElement(new Hero(playerId, false));
                }
                continue;
            }
            if (command[0].equals("dplayer"))
            {
                int playerId = Integer.parseInt(command[1]);
                int playerIndex;
                if ((playerIndex = indexOfPlayer(players, playerId)) >= 0)
                {
                    // dplayer removes a hero only from the active list; a parked hero stays
                    // parked.
                    players.removeElementAt(playerIndex);
                }
                continue;
            }
            if (command[0].equals("fplayer"))
            {
                int playerId = Integer.parseInt(command[1]);
                int playerIndex;
                if ((playerIndex = indexOfPlayer(players, playerId)) >= 0)
                {
                    // fplayer moves the same Hero object, stats included, to hiddenPlayers.
                    // jplayer below moves it back to the end of players.
                    hiddenPlayers.addElement(players.elementAt(playerIndex));
                    players.removeElementAt(playerIndex);
                }
                continue;
            }
            if (command[0].equals("jplayer"))
            {
                int playerId = Integer.parseInt(command[1]);
                int playerIndex;
                if ((playerIndex = indexOfPlayer(hiddenPlayers, playerId)) >= 0)
                {
                    players.addElement(hiddenPlayers.elementAt(playerIndex));
                    hiddenPlayers.removeElementAt(playerIndex);
                }
                continue;
            }
            if (command[0].equals("sanimation"))
            {
                ShapeTable animation;
                if ((animation = Assets.getShape(command[1])) != null)
                {
                    // Only a shape key that Assets knows is applied. It is then kept in
                    // animationKey for the next scene and for the save.
                    map.findSprite(0).setShape(animation);
                    animationKey = command[1];
                }
                continue;
            }
            if (command[0].equals("splayer"))
            {
                // currentSprite changes even when sprite 0 is absent, and loadScene uses it for
                // the next player sprite. The image is loaded at 16x24 only the first time it
                // appears in map.sprites.
                currentSprite = "sprite_" + command[1];
                GameSprite controller;
                if ((controller = map.findSprite(0)) != null)
                {
                    controller.shapeKey = currentSprite;
                    if (map.sprites.indexOf(currentSprite) == -1)
                    {
                        Assets.loadFrames("/sprite.bin", currentSprite, 16, 24);
                        map.sprites.addElement(currentSprite);
                    }
                }
                continue;
            }
            if (command[0].equals("state"))
            {
                // state v m applies to every active hero; the save command calls applyState with
                // -1, -1.
                applyState(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                continue;
            }
            if (command[0].equals("stage"))
            {
                // stage index state switches panels and continues in the same call.
                switchSubsystem(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                continue;
            }
            if (command[0].equals("scene"))
            {
                // scene id x y direction rebuilds the map. Its start script is pushed ahead of
                // whatever remains, so the loop continues with it next.
                loadScene(Integer.parseInt(command[1]), Integer.parseInt(command[2]), Integer.parseInt(command[3]), Integer.parseInt(command[4]));
                continue;
            }
            if (command[0].equals("black"))
            {
                // black n stores n and the full command, raises both counters, and stops the
                // script.
                blackArg = Integer.parseInt(command[1]);
                blackArgs = command;
                ++blackCount;
                ++blackTotal;
                break;
            }
            if (command[0].equals("shop"))
            {
                startShop(command);
                break;
            }
            if (command[0].equals("magic"))
            {
                // magic flag player skill: the arguments come in a different order than
                // setPlayerSkill takes them, which is player first. A flag of 1 adds and any other
                // value removes.
                setPlayerSkill(Integer.parseInt(command[2]), command[1].equals("1"), Integer.parseInt(command[3]));
                continue;
            }
            if (command[0].equals("equip"))
            {
                int playerIndex;
                if ((playerIndex = indexOfPlayer(players, Integer.parseInt(command[1]))) != -1)
                {
                    Hero hero = (Hero) players.elementAt(playerIndex);
                    IconItem item = Assets.getItem(Integer.parseInt(command[2]));
                    // equip player item [flag]: with no fourth field or with 1, the item is
                    // equipped. Any other flag unequips it, but only if it sits in slot item.kind
                    // - 10, so kind 12 checks slot 2.
                    if (command.length >= 4 && !command[3].equals("1"))
                    {
                        if (hero.equipSlots[item.kind - 10] == item.id)
                        {
                            hero.equip(item, false);
                        }
                        continue;
                    }
                    hero.equip(item, true);
                }
                continue;
            }
            if (command[0].equals("psound"))
            {
                soundName = command[1];
                Audio.getInstance().play(command[1], Integer.parseInt(command[2]));
                continue;
            }
            if (command[0].equals("ssound"))
            {
                Audio.getInstance().stop();
                // After the stop, soundName takes Audio's currentName rather than being cleared.
                soundName = Audio.getInstance().currentName;
                continue;
            }
            if (command[0].equals("csound"))
            {
                Audio.getInstance().setVolume(Integer.parseInt(command[1]));
                continue;
            }
            if (command[0].equals("delay"))
            {
                delayTicks = Integer.parseInt(command[1]);
                break;
            }
            if (command[0].equals("show"))
            {
                // show id flag: 1 sets the sprite alive, and any other value clears it.
                map.findSprite(Integer.parseInt(command[1])).alive = command[2].equals("1");
                continue;
            }
            if (command[0].equals("flash"))
            {
                // flash duration r g b only stores the values and continues.
                flashDuration = Integer.parseInt(command[1]);
                flashRed = Integer.parseInt(command[2]);
                flashGreen = Integer.parseInt(command[3]);
                flashBlue = Integer.parseInt(command[4]);
                continue;
            }
            if (command[0].equals("film"))
            {
                filmActive = command[1].equals("1");
                continue;
            }
            if (command[0].equals("movie"))
            {
                movieActive = command[1].equals("1");
                continue;
            }
            // Matched by suffix, so any word ending in levelup runs it; push below is matched the
            // same way.
            if (command[0].endsWith("levelup"))
            {
                levelUp(Integer.parseInt(command[1]));
                break;
            }
            if (command[0].endsWith("push"))
            {
                // The target moves one cell straight away from sprite 0, with the horizontal
                // difference checked first. Example: player at (3,5) and target at (4,5) gives
                // (5,5). If both positions are equal nothing changes, and the move happens only
                // when Utils.canMove allows it.
                GameSprite pusher = map.findSprite(0);
                GameSprite target = map.findSprite(Integer.parseInt(command[1]));
                int targetX = target.posX;
                int targetY = target.posY;
                if (pusher.posX < targetX)
                {
                    ++targetX;
                }
                else if (pusher.posX > targetX)
                {
                    --targetX;
                }
                else if (pusher.posY < targetY)
                {
                    ++targetY;
                }
                else if (pusher.posY > targetY)
                {
                    --targetY;
                }
                if (Utils.canMove(target, targetX, targetY))
                {
                    target.moveTo(targetX, targetY, target.shapeType);
                }
                continue;
            }
            if (command[0].equals("mask"))
            {
                maskValue = Integer.parseInt(command[1]);
                // mask 0 turns the mask off. Any other value turns it on and is kept as maskValue.
                maskEnabled = maskValue != 0;
                continue;
            }
            if (command[0].equals("image"))
            {
                // A bare image command unloads the current picture. With name x y, any previous
                // picture is unloaded first, so only one is held at a time.
                if (command.length == 1)
                {
                    if (imageName != null)
                    {
                        Assets.unloadImage(imageName);
                        imageName = null;
                    }
                }
                else
                {
                    if (imageName != null)
                    {
                        Assets.unloadImage(imageName);
                    }
                    Assets.loadImage(command[1], command[1]);
                    imageName = command[1];
                    imageX = Integer.parseInt(command[2]);
                    imageY = Integer.parseInt(command[3]);
                }
                continue;
            }
            if (command[0].equals("payment"))
            {
                // payment flag a b: a flag of 1 is passed as true. The script stops here.
                tryDisplay(Integer.parseInt(command[1]) == 1, Integer.parseInt(command[2]), Integer.parseInt(command[3]));
                break;
            }
            if (command[0].equals("prepay"))
            {
                // prepay has no continue, so it runs on through the remaining name tests and ends
                // at the final init test.
                PaymentHelper.startPrePay(Integer.parseInt(command[1]), 0, false);
            }
            if (command[0].equals("save"))
            {
                // Before saving, every active hero is refilled to full vitality and mana, and that
                // change stays in the live state.
                applyState(-1, -1);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
                DataOutputStream out = new DataOutputStream(buffer);
                try
                {
                    // A fixed header string goes first, and the load command skips it with
                    // readUTF. saveGame with slot -1 then adds only the party lists, inventory and
                    // money.
                    out.writeUTF("彩虹城堡3延续存档");
                    if (saveGame(-1, out) != null)
                    {
                        throw new RuntimeException();
                    }
                    byte[] data = buffer.toByteArray();
                    // Any failure, including a non-null message from saveGame, is thrown and
                    // caught below, so the command fails silently and the script continues.
                    if (!Utils.overwriteRecord("save", data, data.length, true))
                    {
                        throw new RuntimeException();
                    }
                }
                catch (Exception e)
                {
                }
                continue;
            }
            if (command[0].equals("load"))
            {
                try
                {
                    // Reads the shared save record under a name ending in gameName minus one,
                    // skips the header, and restores the party, inventory and money. Errors are
                    // swallowed.
                    byte[] data = Utils.loadSharedRecord("save", "简乐互动", "彩虹城堡3-命运的征程" + (Integer.parseInt(GameData.gameName) - 1));
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    in.readUTF();
                    if (loadGame(-1, in) != null)
                    {
                        throw new RuntimeException();
                    }
                }
                catch (Exception e)
                {
                }
                continue;
            }
            if (command[0].equals("reset"))
            {
                // reset unloads the host canvas and stops the script.
                host.unload();
                break;
            }
            // Any name not matched above, and any taken if, ends here and is skipped; only init
            // goes on.
            if (!command[0].equals("init"))
            {
                continue;
            }
            setCanvasPaused(true, 0);
            // The five shape keys include the default animationKey 4*2*3. The four behavior keys
            // are the ones that csprite, control and loadScene look up.
            Assets.putShape("1*1*1", new ShapeTable("1*1*1"));
            Assets.putShape("1*1*2", new ShapeTable("1*1*2"));
            Assets.putShape("4*1*1", new ShapeTable("4*1*1"));
            Assets.putShape("4*2*2", new ShapeTable("4*2*2"));
            Assets.putShape("4*2*3", new ShapeTable("4*2*3"));
            Assets.putBehavior("still", new Mover(this));
            Assets.putBehavior("manual", new WalkController(this));
            Assets.putBehavior("auto", new WanderBehavior(this));
            Assets.putBehavior("serial", new ScriptRunner(this));
            // The tables share Utils.dataStream, so each one is closed before the next is opened.
            Utils.openResource("/event.bin", -1);
            Assets.loadEvents(Utils.dataStream);
            Utils.closeStream();
            System.gc();
            Utils.openResource("/property.bin", -1);
            Assets.loadProperties(Utils.dataStream);
            Utils.closeStream();
            System.gc();
            Utils.openResource("/item.bin", -1);
            Assets.loadItems(Utils.dataStream);
            Utils.closeStream();
            System.gc();
            Assets.loadFrames("/other/52.png", "charfaceb", 54, 60);
            Assets.loadFrames("/other/50.png", "charface", 40, 44);
            System.gc();
            Assets.loadFrames("/other/20.png", "itemicon", 16, 16);
            Assets.loadFrames("/other/21.png", "flag", 9, 9);
            Assets.loadFrames("/other/22.png", "star", 11, 12);
            Assets.loadFrames("/other/40.png", "ascii", 8, 16);
            Assets.loadFrames("/other/41.png", "statenum", 5, 7);
            Assets.loadFrames("/other/42.png", "goodsnum", 8, 11);
            Assets.loadFrames("/other/27.png", "border", 14, 14);
            Assets.loadStrip("/other/11.png", "menuicon", 2);
            Assets.loadFrames("/other/60.png", "mask", 16, 16);
            System.gc();
            setCanvasPaused(false, 0);
            // The first init shows panel 0 in state 0 and sets GameCanvas.initialized; any later
            // init uses state 1.
            if (GameCanvas.initialized)
            {
                switchSubsystem(0, 1);
            }
            else
            {
                switchSubsystem(0, 0);
                GameCanvas.initialized = true;
            }
            break;
        }
    }

    /**
     * When limitReached holds, payment is marked as done and saveCounters(false) runs instead of
     * PaymentHelper.pay. Otherwise the request goes to PaymentHelper.pay with flag, i and j.
     */
    public final void tryDisplay(boolean flag, int i, int j)
    {
        if (limitReached())
        {
            PaymentHelper.markPaid(true);
            saveCounters(false);
            return;
        }
        PaymentHelper.pay(flag, i, j, false);
    }

    /**
     * Acts only after payment is done. paidAmount is added to verifyCount when autoRenew is set,
     * and to limitCount when flag is true, and each total is written back under its own key.
     */
    public final void saveCounters(boolean flag)
    {
        if (PaymentHelper.isPayDone())
        {
            if (PaymentHelper.autoRenew)
            {
                verifyCount += PaymentHelper.paidAmount;
                Utils.saveInt("verify", verifyCount);
            }
            if (flag)
            {
                limitCount += PaymentHelper.paidAmount;
                Utils.saveInt("limit", limitCount);
            }
        }
    }

    /**
     * The player bumped sprite spriteId: arm its action so that GameMap.update queues its script,
     * with facing the direction that looks back toward the player.
     */
    public final void notifyAttacked(int spriteId, byte facing)
    {
        GameSprite sprite = map.findSprite(spriteId);
        if (sprite != null)
        {
            sprite.setOverride(facing);
        }
    }

    public final boolean limitReached()
    {
        // True only when GameData.loopMusic is set and limitCount has reached
        // GameData.musicVolume.
        return GameData.loopMusic && limitCount >= GameData.musicVolume;
    }

    /**
     * flag true adds skill skillId to the first 0 (free) slot. It does nothing if the skill is
     * already there or there is no room. flag false clears it. An unknown player is ignored.
     */
    public final void setPlayerSkill(int playerId, boolean flag, int skillId)
    {
        int index;
        if ((index = indexOfPlayer(players, playerId)) == -1)
        {
            return;
        }
        Hero targetPlayer = (Hero) players.elementAt(index);
        if (flag)
        {
            // Adding a skill that is already known returns at once, so this method never puts one
            // skill in two slots. 0 marks a free slot: skills {5, 0, 0} plus 9 give {5, 9, 0}.
            if (indexOfShort(targetPlayer.skills, skillId) >= 0)
            {
                return;
            }
            int freeIndex;
            if ((freeIndex = indexOfShort(targetPlayer.skills, 0)) >= 0)
            {
                targetPlayer.skills[freeIndex] = (short) skillId;
            }
            return;
        }
        // Removing writes 0 back, which frees the slot for a later add.
        if ((index = indexOfShort(targetPlayer.skills, skillId)) >= 0)
        {
            targetPlayer.skills[index] = 0;
        }
    }

    /**
     * Returns the first index holding value, or -1.
     */
    private static int indexOfShort(short[] values, int value)
    {
        for (int i = 0; i < values.length; ++i)
        {
            if (values[i] == value)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Command layout: fight terrain mode effect n id1..idn [extra]. The party is added first, then
     * n new enemy Heroes. Example: fight 2 0 a 2 7 8 X adds enemies 7 and 8 and reads X at index
     * 7.
     */
    private void startFight(String[] script)
    {
        fightTerrain = Integer.parseInt(script[1]);
        fightMode = Integer.parseInt(script[2]);
        battleSubsystem.effectFile = "effect_" + script[3];
        for (int i = 0; i < players.size(); ++i)
        {
            battleSubsystem.addActor((Hero) players.elementAt(i));
        }
        int count = Integer.parseInt(script[4]);
        for (int i = 0; i < count; ++i)
        {
            battleSubsystem.addActor(new Hero(Integer.parseInt(script[i + 5]), true));
        }
        // The optional extra field is split into lists. The first goes into the battle's
        // enemyQueue, and a second one, if present, goes into waitingMessages.
        if (script.length > count + 5)
        {
            Object[] slots = Utils.splitRecords(script[count + 5], '&', '@');
            String[] enemyIds = (String[]) slots[0];
            for (int i = 0; i < enemyIds.length; ++i)
            {
                battleSubsystem.enemyQueue.enqueue(enemyIds[i]);
            }
            if (slots.length > 1)
            {
                String[] events = (String[]) slots[1];
                for (int i = 0; i < events.length; ++i)
                {
                    battleSubsystem.waitingMessages.enqueue(events[i]);
                }
            }
        }
        // The delay is set before the battle panel (3) takes over, and runScript stops after
        // fight.
        delayTicks = 16;
        switchSubsystem(3, 0);
    }

    private void startShop(String[] script)
    {
        // shop 0 id... opens buying with those goods ids, so shop 0 4 7 gives {4, 7}. Any other
        // first argument opens selling, and goodsIds is left as it was.
        if (Integer.parseInt(script[1]) == 0)
        {
            shopSubsystem.buying = true;
            int[] goodsIds = new int[script.length - 2];
            for (int i = 2; i < script.length; ++i)
            {
                goodsIds[i - 2] = Integer.parseInt(script[i]);
            }
            shopSubsystem.goodsIds = goodsIds;
        }
        else
        {
            shopSubsystem.buying = false;
        }
        switchSubsystem(2, 0);
    }

    /**
     * A value of 0 or more sets it directly, and -1 refills to the maximum from stat row 2 or 4,
     * column 3. Other negative values leave it unchanged. A vitality of 0 marks the hero dead, a
     * positive one brings it back.
     */
    private void applyState(int vitality, int mana)
    {
        // Applies to every hero in players; hidden heroes are untouched. Example: (-1, 0) refills
        // vitality and empties mana, and (-2, -2) changes nothing.
        for (int i = 0; i < players.size(); ++i)
        {
            Hero hero = (Hero) players.elementAt(i);
            if (vitality >= 0)
            {
                hero.setStat(3, 0, vitality, true);
                if (vitality > 0)
                {
                    hero.dead = false;
                }
                else
                {
                    hero.dead = true;
                }
            }
            if (vitality == -1)
            {
                hero.setStat(3, 0, hero.getStat(2, 3), true);
                hero.dead = false;
            }
            if (mana >= 0)
            {
                hero.setStat(5, 0, mana, true);
            }
            if (mana == -1)
            {
                hero.setStat(5, 0, hero.getStat(4, 3), true);
            }
        }
    }

    /**
     * Order matters here. Old map data is dropped before the new record is read, images the new
     * scene does not use are unloaded before the new ones load, and the start script is queued
     * last.
     */
    private void loadScene(int sceneId, int playerX, int playerY, int playerDirection)
    {
        setCanvasPaused(true, 0);
        // Temporary slot 0 is cleared on every scene change.
        serialSlots[0] = null;

        Utils.openResource("/scene.bin", sceneId);
        GameMap map = this.map;
        DataInputStream stream = Utils.dataStream;
        // Old sprites, animations, scripts and tile layers are released before reading, so that
        // System.gc can reclaim them.
        map.activeSprites.removeAllElements();
        map.tileAnimations.removeAllElements();
        map.startScript = null;
        map.cellEvents = null;
        map.baseTiles = null;
        map.overlayTiles = null;
        map.tiles = null;
        System.gc();
        map.mapId = sceneId;
        Vector resources = new Vector();

        try
        {
            // The record starts with two unsigned bytes: the tile image number, giving mappic_N,
            // and the mapdata.bin entry that readMap parses. stream keeps its own reference to the
            // scene data, because opening mapdata.bin replaces Utils.dataStream.
            map.mapName = "mappic_" + stream.readUnsignedByte();
            resources.addElement(map.mapName);
            Utils.openResource("/mapdata.bin", stream.readUnsignedByte());
            map.readMap(Utils.dataStream);
            Utils.closeStream();
            System.gc();

            // tileCodes may be null. Otherwise tileData gets one column for each group of four
            // codes after the first element, taking the last three codes of each group. With 9
            // codes, it reads entries 2, 3, 4 and 6, 7, 8.
            map.tileCodes = Utils.readShortArrayText(stream);
            if (map.tileCodes != null)
            {
                map.tileData = new byte[3][(map.tileCodes.length - 1) / 4];
                for (int i = 0; i < map.tileData[0].length; ++i)
                {
                    map.tileData[0][i] = (byte) map.tileCodes[(i << 2) + 2];
                    map.tileData[1][i] = (byte) map.tileCodes[(i << 2) + 3];
                    map.tileData[2][i] = (byte) map.tileCodes[(i << 2) + 4];
                }
            }

            // saveAllowed controls whether saveGame may store to a record slot on this map.
            map.saveAllowed = stream.readBoolean();
            map.cellEvents = GameMap.readCellEvents(stream);
            map.startScript = Utils.readStringArray(stream);

            // 场景精灵，同时记下各精灵的坐标
            int spriteCount = stream.readInt();
            // spriteStarts keeps the x,y start cell of every scene sprite as pairs, and saveGame
            // refuses to save when the player stands on one of them.
            map.spriteStarts = new short[spriteCount << 1];
            for (int i = 0; i < spriteCount; ++i)
            {
                byte spriteId = stream.readByte();
                String spriteTitle = Utils.readString(stream);
                short posX1 = stream.readShort();
                map.spriteStarts[i << 1] = posX1;
                short posY1 = stream.readShort();
                map.spriteStarts[(i << 1) + 1] = posY1;
                byte spriteDirection = stream.readByte();
                byte action = stream.readByte();
                byte flags = stream.readByte();
                byte speed = stream.readByte();
                ShapeTable shape = Assets.getShape(Utils.readString(stream));
                String spriteName = "sprite_" + Utils.readString(stream);
                // Each sprite image name is collected so that it is kept, and loaded, below.
                resources.addElement(spriteName);
                Mover behavior = Assets.getBehavior(Utils.readString(stream));
                RingBuffer queue = Utils.readQueue(stream);
                byte mode = stream.readByte();
                Object[] slots = Utils.readStringArray(stream);
                GameSprite gameSprite = new GameSprite(spriteId, spriteTitle, posX1, posY1, spriteDirection, action, flags, speed, shape, spriteName, behavior, queue, mode, slots);
                gameSprite.setCell(map.width, map.height, map.baseTiles);
                map.activeSprites.addElement(gameSprite);
            }


            // The player sprite is id 0, named after the first hero in players, with the manual
            // behavior and the animationKey shape. players must not be empty, or elementAt throws
            // and the catch below ends the read early.
            resources.addElement(map.owner.currentSprite);
            GameSprite playerSprite; // 玩家主角精灵
            (playerSprite = new GameSprite
             (0, ((Hero)map.owner.players.elementAt(0)).name, playerX, playerY, (byte)playerDirection, (byte)0, map.owner.playerSpeed, (byte)2, Assets.getShape(map.owner.animationKey), map.owner.currentSprite, Assets.getBehavior("manual"), null, (byte)0, null)).setCell(map.width, map.height, map.baseTiles);
            playerSprite.playerControlled = true;
            map.activeSprites.addElement(playerSprite);
            map.focusSprite = playerSprite;
            map.centerOnPlayer();
            stream.close();
        }
        catch (Exception e)
        {
        }


        System.gc();

        // Images listed in map.sprites that this scene does not need are unloaded. j-- keeps the
        // index on the element that slid into the removed place.
        for (int j = 0; j < map.sprites.size(); ++j)
        {
            if (resources.indexOf(map.sprites.elementAt(j)) == -1)
            {
                Assets.unloadImage((String) map.sprites.elementAt(j));
                map.sprites.removeElementAt(j--);
            }
        }

        System.gc();
        // The effect data and the cursor, spark, shadow and number strips are loaded only for
        // scenes with tileCodes, and unloaded otherwise.
        if (map.tileCodes != null)
        {
            Utils.openResource("/effect.bin", -1);
            Assets.loadEffects(Utils.dataStream);
            Utils.closeStream();
            Assets.loadStrip("/other/23.png", "cursor", 2);
            Assets.loadImage("/other/24.png", "spark");
            Assets.loadImage("/other/25.png", "shadow");
            Assets.loadStrip("/other/43.png", "subnum", 10);
            Assets.loadStrip("/other/44.png", "addnum", 10);
        }
        else
        {
            Assets.unloadEffects();
            Assets.unloadImage("cursor");
            Assets.unloadImage("spark");
            Assets.unloadImage("shadow");
            Assets.unloadImage("subnum");
            Assets.unloadImage("addnum");
        }

        System.gc();
        // Each needed resource is loaded, names containing mappic as 16x16 tiles and all others as
        // 16x24 sprite frames, and it is added to map.sprites if new.
        for (int k = 0; k < resources.size(); ++k)
        {
            String resourceName;
            if ((resourceName = (String) resources.elementAt(k)).indexOf("mappic") > -1)
            {
                Assets.loadFrames("/mappic.bin", resourceName, 16, 16);
            }
            else
            {
                Assets.loadFrames("/sprite.bin", resourceName, 16, 24);
            }
            if (map.sprites.indexOf(resourceName) == -1)
            {
                map.sprites.addElement(resourceName);
            }
        }
        System.gc();

        map.resetTimer();
        map.bufferIndex = 0;
        map.animTick = 0;
        map.dirty = true;

        // A new scene always starts with the mask off and sceneLoaded false.
        map.owner.maskEnabled = false;
        sceneLoaded = false;
        // The scene's start script runs before commands already queued.
        if (this.map.startScript != null)
        {
            pushValues(this.map.startScript, true);
        }

        Utils.closeStream();
        System.gc();
        Input.clear();
        setCanvasPaused(false, 0);
    }

    /**
     * The old panel is deactivated with the same state value that is given to the new one. Input
     * is cleared after the switch.
     */
    public final void switchSubsystem(int index, int state)
    {
        // The canvas is paused when the target panel is enabled and resumed at the end.
        setCanvasPaused(subsystems[index].enabled, 0);

        serialSlots[0] = null;

        // On the first call, activeIndex is -1 and no panel is deactivated.
        if (activeIndex != -1)
        {
            subsystems[activeIndex].setState(false, state);
        }

        subsystems[index].state = state;
        subsystems[index].setState(true, state);
        activeIndex = index;
        Input.clear();
        setCanvasPaused(false, 0);
    }

    public final void showMessage(int targetId, String text, String title, boolean modal)
    {
        // A targetId of 0 or more takes the speaker from that sprite, which must exist. -1 has no
        // speaker. -2 also has none and treats text as an index into GameData.mapNames, so text 3
        // shows mapNames[3].
        String speaker = targetId >= 0 ? (this.map.findSprite(targetId)).name : null;
        if (targetId == -2)
        {
            text = GameData.mapNames[Integer.parseInt(text)];
        }
        int index;
        // Only the first [$] marker is replaced with PaymentHelper's hint.
        if ((index = text.indexOf("[$]")) != -1)
        {
            String left = text.substring(0, index);
            String right = text.substring(index + 3);
            text = left + PaymentHelper.getPayHint() + right;
        }
        dialog.show(speaker, text, title, modal);
        textShown = true;
    }

    /**
     * Returns null on success, or an error message. With out given, it writes into out without
     * storing. With out null, it saves to record slot "recordN", but only on saveAllowed maps and off
     * sprite start cells. Slot -1 writes only the party, inventory and money.
     */
    public final String saveGame(int slot, DataOutputStream out)
    {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(10240);
        if (out == null)
        {
            new DataOutputStream(byteBuffer);
        }

        // Sprite 0, the player, supplies the position and direction that are saved.
        GameSprite sprite = map.findSprite(0);
        DataOutputStream targetStream;
        // With out given, the saveAllowed and start cell checks are skipped.
        if (out != null)
        {
            targetStream = out;
        }
        else
        {
            if (!map.saveAllowed)
            {
                return "此场景不能";
            }

            // Checked against spriteStarts pair by pair; standing exactly on any sprite's start
            // cell blocks the save.
            for (int i = 0; i < map.spriteStarts.length / 2; ++i)
            {
                if (sprite.posX == map.spriteStarts[i << 1] && sprite.posY == map.spriteStarts[(i << 1) + 1])
                {
                    return "此位置不能";
                }
            }

            byteBuffer = new ByteArrayOutputStream(10240);
            targetStream = new DataOutputStream(byteBuffer);
        }

        try
        {
            // Layout, read back by loadGame in the same order: a count and then Heroes (id, then
            // writeTo) for players, and the same for hiddenPlayers. Then come flags, inventory,
            // money, animationKey, currentSprite, playerSpeed, map id, player x, y and direction,
            // and eventDelay. Slot -1 stops after inventory and money, with no flags.
            Vector partyLists[] = new Vector[]
                    {
                        players, hiddenPlayers
                    };
            for (int listIndex = 0; listIndex < partyLists.length; ++listIndex)
            {
                targetStream.writeInt(partyLists[listIndex].size());
                for (int playerIndex = 0; playerIndex < partyLists[listIndex].size(); ++playerIndex)
                {
                    Hero hero = (Hero) partyLists[listIndex].elementAt(playerIndex);
                    targetStream.writeInt(hero.id);
                    hero.writeTo(targetStream);
                }
            }

            if (slot == -1)
            {
                Assets.writeInventory(targetStream);
                targetStream.writeInt(money);
                return null;
            }

            Assets.writeFlags(targetStream, out != null);
            Assets.writeInventory(targetStream);
            targetStream.writeInt(money);
            targetStream.writeUTF(animationKey);
            targetStream.writeUTF(currentSprite);
            targetStream.writeByte(playerSpeed);
            targetStream.writeInt(map.mapId);
            targetStream.writeInt(sprite.posX);
            targetStream.writeInt(sprite.posY);
            targetStream.writeInt(sprite.direction);
            targetStream.writeInt(map.eventDelay);
            if (out != null)
            {
                return null;
            }

            // The times and Assets.onSaved are updated even when saveRecord reports failure; in
            // that case the file error string is returned.
            byte[] buffer = byteBuffer.toByteArray();
            boolean saved = Utils.saveRecord("record" + slot, buffer, buffer.length);
            saveTimes(slot);
            Assets.onSaved();
            if (saved)
            {
                return null;
            }

            return "文件错误";
        }
        catch (Exception e)
        {
            return "存档失败";
        }
    }

    /**
     * Reads exactly what saveGame writes, field by field. With in null, it loads record recordN
     * and also rebuilds the scene. With in given, it only restores state, and it passes that
     * difference on to readFlags and readInventory.
     */
    public final String loadGame(int slot, DataInputStream in)
    {
        try
        {
            DataInputStream byteBuffer;
            if (in != null)
            {
                byteBuffer = in;
            }
            else
            {
                byte buffer[];
                if ((buffer = Utils.loadRecord("record" + slot)) == null || buffer.length < 1)
                {
                    return "无效存档";
                }

                byteBuffer = new DataInputStream(new ByteArrayInputStream(buffer));
            }

            Vector partyLists[] = new Vector[]
                    {
                        players, hiddenPlayers
                    };
            for (int listIndex = 0; listIndex < partyLists.length; ++listIndex)
            {
                int playerCount = byteBuffer.readInt();
                // Each list is emptied before its heroes are read, so a failure partway leaves the
                // party partly replaced and returns the failure message.
                partyLists[listIndex].removeAllElements();
                for (int playerIndex = 0; playerIndex < playerCount; ++playerIndex)
                {
                    Hero hero = new Hero(byteBuffer.readInt(), false);
                    hero.readFrom(byteBuffer);
                    partyLists[listIndex].addElement(hero);
                }
            }

            if (slot != -1)
            {
                Assets.readFlags(byteBuffer, in != null);
                Assets.readInventory(byteBuffer, in != null);
                money = byteBuffer.readInt();
                animationKey = byteBuffer.readUTF();
                currentSprite = byteBuffer.readUTF();
                playerSpeed = byteBuffer.readByte();
                savedMapId = byteBuffer.readInt();
                savedX = byteBuffer.readInt();
                savedY = byteBuffer.readInt();
                savedDirection = byteBuffer.readInt();
                savedEventDelay = byteBuffer.readInt();
                // From a record, the map panel is selected first and then the saved scene is
                // loaded. The saved eventDelay is assigned after loadScene has rebuilt the map,
                // and the clock base is set from that slot's stored time.
                if (in == null)
                {
                    switchSubsystem(4, 0);
                    loadScene(savedMapId, savedX, savedY, savedDirection);
                    map.eventDelay = savedEventDelay;
                    loadTimes(slot);
                }
                GameSprite sprite;
                // Sprite 0 is marked player-controlled again after either load path.
                if ((sprite = map.findSprite(0)) != null)
                {
                    sprite.playerControlled = true;
                }
            }
            else
            {
                Assets.readInventory(byteBuffer, in != null);
                money = byteBuffer.readInt();
            }

            return null;
        }
        catch (Exception e)
        {
            return "读档失败";
        }
    }

    /**
     * timeStamps[slot] gets the elapsed time and index 0 gets the slot number, so slot has to be 1
     * to 3. The whole array is rewritten to record time. Example: saving slot 2 leaves {2, t1,
     * now, t3}.
     */
    private void saveTimes(int slot)
    {
        timeStamps[slot] = Utils.getElapsedTime();
        timeStamps[0] = slot;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(out);

        try
        {
            for (int index = 0; index < timeStamps.length; ++index)
            {
                timeStamps[index] = Math.abs(timeStamps[index]);
                dataOut.writeLong(timeStamps[index]);
            }
        }
        catch (Exception e)
        {
        }

        byte data[] = out.toByteArray();
        Utils.saveRecord("time", data, data.length);
    }

    /**
     * Fills timeStamps from record time when that record exists, and a short record sets the time
     * base to 0. With a slot above 0, the base is set to that slot's stored time; the
     * constructor's call with 0 only fills the array.
     */
    private void loadTimes(int slot)
    {
        byte[] buffer;
        if ((buffer = Utils.loadRecord("time")) != null)
        {
            ByteArrayInputStream in = new ByteArrayInputStream(buffer);
            DataInputStream dataIn = new DataInputStream(in);

            try
            {
                for (int index = 0; index < timeStamps.length; ++index)
                {
                    timeStamps[index] = dataIn.readLong();
                }
            }
            catch (Exception e)
            {
                Utils.setTimeBase(0L);
            }
            if (slot > 0)
            {
                Utils.setTimeBase(timeStamps[slot]);
            }
        }
    }

    /**
     * Adds experience to party members (enemy false) below level 70. Only one level is gained per
     * call. Surplus carries over by modulo, so extra levels are lost.
     */
    private void levelUp(int expAmount)
    {
        Vector messages = new Vector();
        for (int i = 0; i < players.size(); ++i)
        {
            Hero hero;
            if ((hero = (Hero) players.elementAt(i)).enemy)
            {
                continue;
            }
            // Heroes at level 70 or more gain no experience, but they still level if their stored
            // experience already meets the requirement.
            if (hero.getStat(0, 0) < 70)
            {
                // Experience is added here with the false form, the same form used below to raise
                // the level by 1, while the true form replaces a value.
                hero.setStat(1, 4, expAmount, false);
            }
            if (hero.getStat(1, 4) >= hero.getStat(1, 0))
            {
                hero.setStat(0, 0, 1, false);
                // Example: needing 100 with 250 stored gives one level and carries 50 over. The
                // next requirement comes from Utils.expToNextLevel of the new level.
                hero.setStat(1, 4, hero.getStat(1, 4) % hero.getStat(1, 0), true);
                hero.setStat(1, 0, Utils.expToNextLevel(hero.getStat(0, 0)), true);
                int level = hero.getStat(0, 0);
                int current = hero.getStat(2, 0);
                // The maximum values grow with the new level L: c + c*(L+1)/(L*30) + 1 for row 2,
                // and /(L*28) for row 4. Example, with L=2 and c=100: 100 + 300/60 + 1 = 106, and
                // 100 + 300/56 + 1 = 106.
                hero.setStat(2, 0, current + current * (level + 1) / (level * 30) + 1, true);
                current = hero.getStat(4, 0);
                hero.setStat(4, 0, current + current * (level + 1) / (level * 28) + 1, true);
                // Rows 6 to 10 grow by 3 percent plus 1 or 2, except row 9, which grows by 2
                // percent. Example: 50 in row 6 becomes 50*103/100 + 2 = 53.
                hero.setStat(6, 0, hero.getStat(6, 0) * 103 / 100 + 2, true);
                hero.setStat(7, 0, hero.getStat(7, 0) * 103 / 100 + 1, true);
                hero.setStat(8, 0, hero.getStat(8, 0) * 103 / 100 + 1, true);
                hero.setStat(9, 0, hero.getStat(9, 0) * 102 / 100 + 1, true);
                hero.setStat(10, 0, hero.getStat(10, 0) * 103 / 100 + 1, true);
                // Column 3 of each row from 2 on is recomputed as (col0 + col1) * col2 / 100, so
                // (106 + 10) * 100 / 100 gives 116. The refills below then use these column 3
                // values.
                for (int index = 2; index < hero.statTable.length; ++index)
                {
                    int[] row;
                    (row = hero.statTable[index])[3] = (row[0] + row[1]) * row[2] / 100;
                }

                hero.setStat(3, 0, hero.getStat(2, 3), true);
                hero.setStat(5, 0, hero.getStat(4, 3), true);
                hero.dead = false;
                messages.addElement(new String[]
                        {
                            "info", hero.name + "(等级提升"
                        });

                // 等级与习得技能成对排列
                short[] skillPairs = GameData.spriteFrames[hero.id];
                // GameData.spriteFrames[hero.id] is read as (level, item id) pairs. Each pair that
                // matches the new level teaches that item's id as a skill through setPlayerSkill
                // and adds a notice.
                int level2 = hero.getStat(0, 0);
                for (int pair = 0; pair < skillPairs.length; pair += 2)
                {
                    if (skillPairs[pair] == level2)
                    {
                        IconItem item = Assets.getItem(skillPairs[pair + 1]);
                        setPlayerSkill(hero.id, true, item.id);
                        messages.addElement(new String[]
                                {
                                    "info", "习得(" + item.name
                                });
                    }
                }
            }
        }
        // The notices are pushed in front from last to first, so they run before the rest of the
        // queue in the order they were collected: [a, b] ends up as a, b, then the old queue.
        for (int messageIndex = messages.size() - 1; messageIndex >= 0; --messageIndex)
        {
            pushValues((String[]) messages.elementAt(messageIndex), true);
        }
    }
}
