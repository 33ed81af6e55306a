package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A battle actor, party member or enemy, built from the /property.bin record of its id
 * (Assets.getProperty). enemy is true for enemies.
 *
 * statTable has 19 rows of 5 columns: 0 base or current value, 1 bonus (equipment), 2 percent
 * (100), 3 effective value (c0+c1)*c2/100 for rows 2 and up, 4 scratch (row 1 experience gathered,
 * row 10 turn gauge). Rows: 0 level, 1 experience needed (heroes) or experience reward (enemies),
 * 2 max HP, 3 HP, 4 max MP, 5 MP, 6 physical attack, 7 magic attack, 8 physical defence, 9 magic
 * defence, 10 speed, 11 critical %, 12 dodge %, 13 flee %, 18 money reward.
 *
 * Formulas (effective values): an attack does patk - pdef/2, doubled for a critical hit; an
 * offensive skill does power + matk - mdef/2; both at least 1. A healing skill restores
 * power + matk/2. Goods add their stats[0] HP and stats[2] MP; above kind 3 they take the
 * absolute values instead. hpChange/mpChange record the change really made, after clamping.
 *
 * Animations (playAnim): 1 lunge, 2 shake, 3 hit, 4 heavy hit; larger numbers shake. They move
 * offsetX/offsetY one frame per isReady call, which BattleScene makes once per update while it
 * waits for its targets.
 */
public final class Hero {
	private static final int ROWS = 19;
	private static final int COLS = 5;
	/** (dx, dy) per frame of animations 1 to 4. */
	private static final byte[][] ANIMATIONS = {
		{ 0, -3, 0, -6, 0, -6, 0, -3, 0, 0 },
		{ -2, 0, 2, 0, -2, 0, 2, 0, 0, 0 },
		{ -2, 2, 2, 3, -1, 2, 1, 1, 0, 0 },
		{ -4, 3, 4, 5, -3, 5, 3, 3, -1, 1, 0, 0 }
	};

	public boolean enemy;
	public String name;
	/** Key of the /fighter.bin image ("fighter_N"); null for party members. */
	public String imageName;
	/** Face frame in the "charfaceb" and "charface" sheets. */
	public int portrait;
	/** Class, an index into GameData.stringTable, matched with equipment stats[1]. */
	public int typeIndex;
	public int id;
	public int[][] statTable;
	/** Party: learned skill ids, 0 = free slot. Enemy: the action sequence, 0 = plain attack. */
	public short[] skills;
	public int seqPos;
	/** Equipped item ids by item kind - 10, 0 = empty. */
	public short[] equipSlots;
	/** Pairs of (item id, percent chance), or null. */
	public short[] dropTable;
	public boolean dead;
	public boolean escaped;
	public boolean onStage;
	/** Whether draw shows the sprite. */
	public boolean active;
	public int index;
	public int slot;
	/** The list ItemListView opens when this hero is chosen, -1 for none. */
	public byte menuIndex;
	/** Signed HP and MP change of the last effect on this actor. */
	public int hpChange;
	public int mpChange;
	public int posX;
	public int posY;
	public int offsetX;
	public int offsetY;
	private byte[] animation;
	private int animFrame;

	/** Copies the property record of id; stats start with HP and MP full. */
	public Hero(int id, boolean enemy) {
		this.id = id;
		this.enemy = enemy;
		this.menuIndex = -1;
		// One slot for each equipment kind from 10 to 14.
		this.equipSlots = new short[5];
		this.statTable = new int[ROWS][COLS];
		int[] base = null;
		Object[] record = Assets.getProperty(id);
		if (record != null) {
			this.name = (String) record[0];
			this.imageName = (String) record[1];
			short[] faces = (short[]) record[2];
			this.portrait = faces[0];
			this.typeIndex = faces[1];
			base = (int[]) record[3];
			short[] skillIds = (short[]) record[4];
			if (skillIds != null) {
				this.skills = new short[skillIds.length];
				// The skills are copied because the property record is shared; the drop table is
				// kept shared.
				System.arraycopy(skillIds, 0, this.skills, 0, skillIds.length);
			}
			this.dropTable = (short[]) record[5];
		}
		if (this.name == null) this.name = "";
		// An enemy without skills gets one plain attack, so its action sequence is never empty.
		if (this.skills == null || enemy && this.skills.length == 0) {
			this.skills = enemy ? new short[] { 0 } : new short[0];
		}
		for (int row = 0; row < ROWS; row++) {
			// Rows beyond the length of base keep 0 in column 0.
			if (base != null && row < base.length) this.statTable[row][0] = base[row];
			this.statTable[row][2] = 100;
		}
		// HP and MP are filled from column 3, so recompute must run first. Example: max HP 120,
		// bonus 0, percent 100 gives (120+0)*100/100 = 120, and HP starts at 120.
		this.recompute();
		this.statTable[3][0] = this.statTable[2][3];
		this.statTable[5][0] = this.statTable[4][3];
		this.active = true;
	}

	public int getStat(int row, int col) {
		return this.statTable[row][col];
	}

	/** The effective value, column 3. */
	public int getStat(int row) {
		return this.statTable[row][3];
	}

	/**
	 * Sets the cell (absolute) or adds to it. HP (3,0) stays in [0, (2,3)] and MP (5,0) in
	 * [0, (4,3)]; column 3 is not recomputed.
	 */
	public void setStat(int row, int col, int value, boolean absolute) {
		int[] cells = this.statTable[row];
		cells[col] = absolute ? value : cells[col] + value;
		if (col == 0) {
			if (row == 3) cells[0] = Utils.clamp(cells[0], this.statTable[2][3]);
			if (row == 5) cells[0] = Utils.clamp(cells[0], this.statTable[4][3]);
		}
	}

	private void recompute() {
		// Rows 0 and 1 (level and experience) are skipped, so their column 3 stays as it is.
		for (int row = 2; row < this.statTable.length; row++) {
			int[] cells = this.statTable[row];
			cells[3] = (cells[0] + cells[1]) * cells[2] / 100;
		}
	}

	/**
	 * Recomputes column 3. With full (entering a battle) also clears the battle state; the turn
	 * gauge (10,4) is left alone.
	 */
	public void refresh(boolean full) {
		this.recompute();
		if (full) {
			this.hpChange = 0;
			this.mpChange = 0;
			this.seqPos = 0;
			this.offsetX = 0;
			this.offsetY = 0;
			this.animation = null;
			this.animFrame = 0;
			this.active = !this.dead;
		}
	}

	/** Places the sprite's feet at (x, y), at rest. */
	public void setHome(int x, int y) {
		this.posX = x;
		this.posY = y;
		this.offsetX = 0;
		this.offsetY = 0;
	}

	/** Takes HP and MP changes, clamped, and records what really changed. */
	private void change(int hp, int mp) {
		int oldHp = this.statTable[3][0];
		int oldMp = this.statTable[5][0];
		this.setStat(3, 0, hp, false);
		this.setStat(5, 0, mp, false);
		// The recorded change is taken after clamping. Example: 5 HP left and a 20-point hit gives
		// hpChange -5.
		this.hpChange = this.statTable[3][0] - oldHp;
		this.mpChange = this.statTable[5][0] - oldMp;
	}

	/**
	 * A physical hit from attacker; hitType above 1 is critical. BattleScene marks the death
	 * afterwards.
	 */
	public void attack(Hero attacker, int hitType) {
		// Example: patk 30 against pdef 20 gives 30 - 10 = 20, or 40 when critical. patk 8 against
		// pdef 30 gives -7, which becomes 1; the floor is applied after doubling.
		int damage = attacker.getStat(6) - this.getStat(8) / 2;
		if (hitType > 1) damage *= 2;
		if (damage < 1) damage = 1;
		this.change(-damage, 0);
	}

	/** Effect of goods on this target (the caller takes the unit). */
	public void applyItem(IconItem goods) {
		int kind = goods.kind;
		int hp = 0;
		int mp = 0;
		if (goods.stats != null) {
			if (goods.stats.length > 0) hp = goods.stats[0];
			if (goods.stats.length > 2) mp = goods.stats[2];
		}
		// Above kind 3 both values are taken as losses, whatever their sign.
		if (kind > 3) {
			this.change(-Math.abs(hp), -Math.abs(mp));
		} else {
			this.restore(kind, hp, mp);
		}
	}

	/** Effect of caster's skill on this target (the caller takes the MP cost). */
	public void applyItem(Hero caster, IconItem skill) {
		// Skill kinds start at 20; a kind below 20 changes nothing but still resets hpChange and
		// mpChange to 0.
		int kind = skill.kind - 20;
		int power = skill.stats != null && skill.stats.length > 0 ? skill.stats[0] : 0;
		int magic = caster != null ? caster.getStat(7) : 0;
		if (kind > 3) {
			int damage = power + magic - this.getStat(9) / 2;
			// Example: power 10, matk 20 and mdef 16 give 10 + 20 - 8 = 22 damage.
			this.change(damage < 1 ? -1 : -damage, 0);
		} else if (kind >= 0) {
			// Example: power 30 and matk 15 heal 30 + 7 = 37.
			this.restore(kind, power + magic / 2, 0);
		} else {
			this.change(0, 0);
		}
	}

	/** Kinds 0/1 help the living, 2/3 also bring the dead back with the HP given. */
	private void restore(int kind, int hp, int mp) {
		boolean revive = kind == 2 || kind == 3;
		// A dead target is left dead, and its recorded changes become 0.
		if (this.dead && !revive) {
			this.change(0, 0);
			return;
		}
		this.change(hp, mp);
		// A revive that leaves HP at 0 keeps the target dead.
		if (revive && this.statTable[3][0] > 0) this.dead = false;
	}

	/**
	 * Puts item on (into slot kind - 10, replacing what is there) or takes it off, moving its
	 * bonuses in column 1 of rows 6..10 and its reserved unit.
	 */
	public void equip(IconItem item, boolean on) {
		int at = item.kind - 10;
		if (at < 0 || at >= this.equipSlots.length) return;
		if (on) {
			// The old item is taken off first, so its bonuses and reserved unit are returned
			// before the new one's are added.
			if (this.equipSlots[at] != 0) this.unequip(at);
			this.equipSlots[at] = (short) item.id;
			this.addBonus(item, 1);
			item.reservedCount++;
		} else if (this.equipSlots[at] == item.id) {
			this.unequip(at);
		}
		// Column 1 changed, so column 3 must be recomputed before the HP and MP clamps read the
		// maxima.
		this.recompute();
		// Adding 0 applies the HP and MP clamps against the new maxima.
		this.setStat(3, 0, 0, false);
		this.setStat(5, 0, 0, false);
	}

	private void unequip(int at) {
		IconItem old = Assets.getItem(this.equipSlots[at]);
		this.addBonus(old, -1);
		// reservedCount never goes below 0.
		if (old.reservedCount > 0) old.reservedCount--;
		this.equipSlots[at] = 0;
	}

	private void addBonus(IconItem item, int sign) {
		short[] stats = item.stats;
		// Item stats 3 to 7 feed column 1 of rows 6 to 10 (physical attack to speed); stats beyond
		// 7 are ignored.
		for (int i = 3; stats != null && i < stats.length && i < 8; i++) {
			this.statTable[i + 3][1] += sign * stats[i];
		}
	}

	/** Starts animation n (1 lunge, 2 shake, 3 hit, 4 heavy hit, above 4 shake). */
	public void playAnim(int n) {
		if (n <= 0) return;
		// Numbers above 4 reuse the shake, ANIMATIONS[1].
		this.animation = ANIMATIONS[n > ANIMATIONS.length ? 1 : n - 1];
		this.animFrame = 0;
	}

	/** Advances the animation one frame; true once none is running. */
	public boolean isReady() {
		if (this.animation == null) return true;
		// Each frame takes two bytes. Example: animation 1 has 10 bytes, so five calls move the
		// sprite and the sixth resets the offsets and returns true.
		if (this.animFrame * 2 >= this.animation.length) {
			this.animation = null;
			this.offsetX = 0;
			this.offsetY = 0;
			return true;
		}
		this.offsetX = this.animation[this.animFrame * 2];
		this.offsetY = this.animation[this.animFrame * 2 + 1];
		this.animFrame++;
		return false;
	}

	/** Draws the sprite with its feet centred at (posX+offsetX, posY+offsetY) while active. */
	public void draw(Graphics g) {
		if (!this.active) return;
		TileImage img = Assets.getImage(this.imageName);
		if (img == null) return;
		// Centred horizontally and resting on its feet: x - frameWidth/2, y - frameHeight.
		img.draw(g, this.posX + this.offsetX - img.getFrameWidth() / 2, this.posY + this.offsetY - img.getFrameHeight());
	}

	/** Writes the mutable state; the caller writes the id. */
	public void writeTo(DataOutputStream out) throws IOException {
		// The row count is written so that readFrom can skip rows it has no room for.
		out.writeInt(this.statTable.length);
		for (int row = 0; row < this.statTable.length; row++) {
			Utils.writeIntArray(out, this.statTable[row]);
		}
		Utils.writeShortArray(out, this.skills);
		Utils.writeShortArray(out, this.equipSlots);
		out.writeBoolean(this.dead);
	}

	/** Reads what writeTo wrote, as stored: no bonus or reserved unit is applied again. */
	public void readFrom(DataInputStream in) throws IOException {
		int rows = in.readInt();
		for (int row = 0; row < rows; row++) {
			int[] cells = Utils.readIntArray(in);
			if (cells != null && row < this.statTable.length) {
				// Extra columns are dropped, and rows beyond 19 are still read, which keeps the
				// stream aligned.
				System.arraycopy(cells, 0, this.statTable[row], 0, Math.min(cells.length, COLS));
			}
		}
		short[] skillIds = Utils.readShortArray(in);
		this.skills = skillIds != null ? skillIds : new short[0];
		short[] slots = Utils.readShortArray(in);
		// Missing slots stay empty; slots beyond the fifth are dropped.
		this.equipSlots = new short[5];
		if (slots != null) {
			System.arraycopy(slots, 0, this.equipSlots, 0, Math.min(slots.length, this.equipSlots.length));
		}
		this.dead = in.readBoolean();
		// Column 3 is taken as stored, since no recompute follows.
		this.active = !this.dead;
	}
}
