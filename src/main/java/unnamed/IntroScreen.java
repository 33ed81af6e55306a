/*
 * Shows three splash images in turn, each centred on a white screen, then hands control to the
 * script engine with stage values. onActiveChanged loads the images when the panel becomes active
 * and unloads them when it leaves, so update and paint depend on an activation having come first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IntroScreen extends Panel {
  private int timer;
  private int index;
  private String[] resourceNames;

  public IntroScreen(ScriptEngine engine) {
    super(engine);
    resourceNames = new String[]{"other_0", "other_1", "other_2"};
  }

  public final void onActiveChanged(boolean active) {
    if (active) {
      for (int i = 0; i < resourceNames.length; i++) {
        Assets.loadImage("/other.bin", resourceNames[i]);
      }
      index = 0;
      timer = 0;
    } else {
      for (int i = 0; i < resourceNames.length; i++) {
        Assets.unloadImage(resourceNames[i]);
      }
    }
  }

  public final void update() {
    // The last image holds for more than 64 updates and the others for more than 32. After
    // advancing, timer restarts at 0 and is bumped to 1 in the same call.
    int duration = index == 2 ? 4 : 2;
    if (timer > duration * 16) {
      if (index < resourceNames.length - 1) {
        index++;
        timer = 0;
      } else {
        // After the last image has had its time, the owner receives the "stage" command values.
        owner.pushValues(new String[]{"stage", "0", "1"}, false);
      }
    }
    timer++;
  }

  public final void paint(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
    TileImage img = Assets.getImage(resourceNames[index]);
    img.draw(g, (Config.screenWidth - img.getFrameWidth()) / 2, (Config.screenHeight - img.getFrameHeight()) / 2);
  }
}
