/*
 * Ends a run by showing a black screen with one centred message chosen from the first player's
 * state, then resets the game through the script engine. Activation stops audio and picks the
 * outcome. update counts frames and pushes a reset command at the 32nd. paint draws the message
 * for the current outcome.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ResultScreen extends Panel {
    private int outcome;
    private int timer;
    public ResultScreen(ScriptEngine scriptEngine) {
        super(scriptEngine);
    }

    public final void onActiveChanged(boolean active) {
        // Audio stops on deactivation as well as activation.
        Audio.getInstance().stop();
        if (active) {
            Hero hero = (Hero) owner.players.elementAt(0);
            if (hero.dead) {
                outcome = 0;
            }
            if (!hero.dead) {
                outcome = 1;
            }
        }
    }

    public final void update() {
        // Both outcomes push the same reset once the timer reaches exactly 32.
        if (outcome == 0 && timer == 32) {
            owner.pushValues(new String[]{"reset"}, true);
        }
        if (outcome == 1 && timer == 32) {
            owner.pushValues(new String[]{"reset"}, true);
        }
        timer++;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        // Outcome 0, a dead hero, draws the game-over message, and outcome 1 the game-cleared one.
        if (outcome == 0) {
            g.setColor(0xffffff);
            String text = "游戏结束";
            // Centring example: on a screen 176 wide, text 48 wide starts at x=64, and y centres
            // one font-height line.
            g.drawString(text,
                    (Config.screenWidth - Utils.getStringWidth(text)) / 2,
                    (Config.screenHeight - Config.fontSize) / 2, 0);
        }
        if (outcome == 1) {
            g.setColor(0xffffff);
            String text = "游戏通关";
            g.drawString(text,
                    (Config.screenWidth - Utils.getStringWidth(text)) / 2,
                    (Config.screenHeight - Config.fontSize) / 2, 0);
        }
    }
}
