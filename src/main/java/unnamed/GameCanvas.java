/*
 * Hosts the game loop and all drawing on a full-screen MIDP Canvas. The constructor decodes the
 * packed game data, restores the saved volume and sound settings and sets the loop running. run()
 * then creates the ScriptEngine on its first tick and ticks its script queue, active subsystems
 * and message box at a target frame rate. paint() draws subsystems, screen effects, the dialog and
 * black-screen captions into either the canvas or a back buffer that is pixel-doubled onto the
 * screen. saveConfig() stops the loop, after which run() destroys the MIDlet.
 */
package unnamed;

import engine.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private GameMIDlet midlet;
	private ScriptEngine world;
	public static boolean initialized;
	public static int volumeLevel = 2;
	public static boolean soundOn = true;
	private boolean running;
	private boolean hidden;
	private boolean paused;
	private int frameCounter;
	/**
	 * Target frames per second: run() budgets 1000 / frameRate ms per frame (62 ms at 16), and
	 * paint() multiplies it by Config.gcInterval to space forced collections.
	 */
	private int frameRate = 0x10;
	/**
	 * Back buffer used only when Config.doubleScale is set; paint() creates it, its pixel arrays
	 * and its Graphics on first use.
	 */
	private Image buffer;
	private int[] bufferPixels;
	/**
	 * Holds the doubled image, twice as wide and twice as tall as bufferPixels, so four entries
	 * per source pixel.
	 */
	private int[] scaledPixels;
	private Graphics bufferGraphics;
	/**
	 * The real canvas Graphics, captured on each paint so the doubled pixels can be written to it
	 * after drawing into the buffer.
	 */
	private Graphics screenGraphics;

	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		Config.init();
		Utils.initGraphics();
		try {
			byte[] key = "RainbowCastle3".getBytes();
			// The resource is length-prefixed: an int byte count, then that many XOR-encoded
			// bytes, decoded in place before the tables and then the header are parsed.
			Utils.openResource("/cfg.bin", -1);
			byte[] data = new byte[Utils.dataStream.readInt()];
			Utils.dataStream.readFully(data);
			Utils.dataStream.close();
			GameData.xorBytes(data, key);
			DataInputStream stream;
			GameData.readTables(stream = new DataInputStream(new ByteArrayInputStream(data)));
			GameData.readHeader(stream);
			GameData.load();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
		PaymentHelper.init(midlet);
		// Must be true before run() starts, otherwise the loop exits at once and destroys the
		// MIDlet.
		running = true;
		byte[] data;
		// Record layout is byte 0 volume level, byte 1 sound flag; an absent or empty record keeps
		// the defaults.
		if ((data = Utils.loadRecord("config")) != null && data.length > 0) {
			volumeLevel = data[0];
			soundOn = data[1] != 0;
		}
		// Scales the stored step into the audio volume range: step 2 becomes 66, step 3 becomes
		// 99.
		Audio.getInstance().setVolume(volumeLevel * 0x21);
	}

	protected final void pointerPressed(int x, int y) {
		Input.onPointer(x, y, true);
	}

	protected final void pointerReleased(int x, int y) {
		Input.onPointer(x, y, false);
	}

	public final void keyPressed(int key) {
		Input.onKey(true, key);
	}

	public final void keyReleased(int key) {
		Input.onKey(false, key);
	}

	protected final void hideNotify() {
		// While hidden, run() only sleeps in 100 ms steps; input is cleared so nothing pressed
		// before hiding carries over.
		hidden = true;
		Input.clear();
		Audio.getInstance().pause();
	}

	protected final void showNotify() {
		// Audio is not resumed here; only ticking and painting restart.
		hidden = false;
		Input.clear();
	}

	/**
	 * Each visible frame runs the payment hook or one game tick, then repaints synchronously and
	 * sleeps out the frame budget; any exit from the loop, via running turning false or an
	 * exception, destroys the MIDlet.
	 */
	public final void run() {
		try {
			while (running) {
				if (!hidden) {
					long currentTimeMillis = System.currentTimeMillis();
					// When updatePay returns true the game tick is skipped, but the frame is still
					// painted.
					if (!PaymentHelper.updatePay()) {
						if (world == null) {
							world = new ScriptEngine(this);
						}
						ScriptEngine world;
						(world = this.world).textShown = world.blackCount > 0;
						if (world.delayTicks > 0) {
							world.delayTicks--;
						}
						if (!world.textShown && world.delayTicks == 0 && world.commandQueue.count > 0) {
							world.commandRan = false;
							world.runScript();
						}
						// sceneLoaded makes these edge-triggered: map sprites are deactivated once
						// when black screens appear and reactivated once when blackTotal returns
						// to zero.
						if (world.blackTotal > 0 && !world.sceneLoaded) {
							world.map.setSpritesActive(false);
							world.sceneLoaded = true;
						}
						if (world.blackTotal == 0 && world.sceneLoaded) {
							world.map.setSpritesActive(true);
							world.sceneLoaded = false;
						}
						for (int i = 0; i < world.subsystems.length; i++) {
							if (world.subsystems[i] != null && world.subsystems[i].active) {
								world.subsystems[i].update();
							}
						}
						MessageBox dialog;
						if ((dialog = world.dialog).open) {
							int action = 0;
							// Centered boxes need no input and close on their 26th tick.
							if (dialog.centered) {
								if (++dialog.autoCloseTicks > 0x19) {
									action = 1;
								}
							} else if (!dialog.revealing) {
								// Key 6 while a page waits starts the next page, drawn from
								// scrollIndex; when every character is already revealed it closes
								// the box instead.
								if (Input.isPressed(6)) {
									dialog.revealing = true;
									dialog.scrollIndex = dialog.charCount - 1;
									if (dialog.charCount == dialog.text.length()) {
										action = 1;
									}
									Input.clear();
								}
								if (dialog.optionsText != null) {
									// Keys 4 and 5 step to the previous or next option, clamped to
									// the list; clearing input makes each press count once.
									if (Input.isPressed(4)) {
										if (--dialog.selected < 0) {
											dialog.selected = 0;
										}
										Input.clear();
									}
									if (Input.isPressed(5)) {
										if (++dialog.selected >= dialog.options.size()) {
											dialog.selected = dialog.options.size() - 1;
										}
										Input.clear();
									}
								}
							}
							// Closing stores the selected option on the owning screen and releases
							// the box's hold on both black counters, letting scripts resume.
							if (action != 0) {
								if (dialog.optionsText != null) {
									dialog.screen.choice = dialog.selected;
								}
								dialog.open = false;
								dialog.screen.blackCount--;
								dialog.screen.blackTotal--;
							}
							dialog.ticks++;
						}
					}
					repaint();
					serviceRepaints();
					long delay;
					// Sleeps the rest of the budget minus 7 ms slack: at 16 fps with 20 ms spent,
					// delay is 42 and the thread sleeps 35 ms.
					if ((delay = 0x3e8 / frameRate - System.currentTimeMillis() + currentTimeMillis) - 7L > 0L) {
						try {
							Thread.sleep(delay - 7L);
						} catch (Exception e) {
						}
					}
					continue;
				}
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		midlet.notifyDestroyed();
		midlet.destroyApp(true);
	}

	/**
	 * Draws to the back buffer when Config.doubleScale is set, otherwise straight to the canvas
	 * shifted by the scaled margin; the result is then doubled if needed, letterboxed and overlaid
	 * by Input.
	 */
	protected final void paint(Graphics canvasGraphics) {
		GameCanvas self = this;
		canvasGraphics.setFont(Config.font);
		Graphics target;
		if (Config.doubleScale) {
			if (Config.doubleScale && self.buffer == null) {
				self.buffer = Image.createImage(Config.screenWidth, Config.screenHeight);
				self.bufferPixels = new int[Config.screenWidth * Config.screenHeight];
				self.scaledPixels = new int[(Config.screenWidth << 1) * Config.screenHeight << 1];
				self.bufferGraphics = self.buffer.getGraphics();
			}
			self.bufferGraphics.setFont(Config.font);
			self.screenGraphics = canvasGraphics;
			target = self.bufferGraphics;
		} else {
			canvasGraphics.translate(Config.offsetX * Config.scale, Config.offsetY * Config.scale);
			target = canvasGraphics;
		}
		Graphics drawing = target;
		Graphics dest = drawing;
		GameCanvas canvas = this;
		// While paused or before the engine exists, a placeholder is drawn: black fill and a
		// three-character caption at bottom right.
		if (!paused && canvas.world != null) {
			if (!PaymentHelper.paintPay(dest)) {
				ScriptEngine engine = canvas.world;
				Graphics layer = dest;
				for (int i = 0; i < engine.subsystems.length; i++) {
					if (engine.subsystems[i] != null && engine.subsystems[i].active) {
						engine.subsystems[i].paint(layer);
					}
				}
				// Resets the clip, since subsystems and image draws may leave it narrowed.
				layer.setClip(0, 0, Config.screenWidth, Config.screenHeight);
				// The flash lasts flashDuration painted frames; the count is consumed here, not in
				// run().
				if (engine.flashDuration > 0) {
					engine.flashDuration--;
					layer.setColor(engine.flashRed, engine.flashGreen, engine.flashBlue);
					layer.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
				}
				// Film bars grow or shrink one step per frame; at step 7 they are 56 px tall on a
				// 240-pixel screen and 21 px otherwise.
				if (engine.filmActive) {
					engine.frameCounter++;
				} else {
					engine.frameCounter--;
				}
				engine.frameCounter = Utils.clamp(engine.frameCounter, 7);
				if (engine.frameCounter > 0 && engine.activeIndex == 4) {
					int barHeight = Config.screenHeight == 0xf0 ? engine.frameCounter << 3 : engine.frameCounter * 3;
					layer.setColor(0);
					layer.fillRect(0, 0, Config.screenWidth, barHeight);
					layer.fillRect(0, Config.screenHeight - barHeight, Config.screenWidth, barHeight);
				}
				if (engine.movieActive && engine.activeIndex == 4) {
					// Leaves a 96-pixel strip open in the middle: at height 240 each bar is 72 px.
					int barHeight = (Config.screenHeight - 0x60) / 2;
					layer.setColor(0);
					layer.fillRect(0, 0, Config.screenWidth, barHeight);
					layer.fillRect(0, Config.screenHeight - barHeight, Config.screenWidth, barHeight);
				}
				if (engine.maskEnabled && engine.activeIndex == 4) {
					// darken everything outside a square window around the first sprite
					layer.setColor(0);
					GameSprite sprite;
					int centerX = (sprite = engine.map.findSprite(0)).pixelX + engine.map.offsetX + 8;
					int centerY = sprite.pixelY + engine.map.offsetY + 8;
					// Window half-size is maskValue times 16: with maskValue 3 and centre
					// (120,160) the open square spans x 72..168 and y 112..208.
					int radius = engine.maskValue << 4;
					int top = centerY - radius;
					int fillTop = Math.min(0, top);
					int left = centerX - radius;
					int fillLeft = Math.min(0, left);
					int right = centerX + radius;
					int fillRight = Math.max(Config.screenWidth, right);
					int bottom = centerY + radius;
					int fillBottom = Math.max(Config.screenHeight, bottom);
					layer.fillRect(fillLeft, fillTop, left - fillLeft, 0x140);
					layer.fillRect(right, fillTop, fillRight - right, 0x140);
					layer.fillRect(0, fillTop, 0xf0, top);
					layer.fillRect(0, bottom, 0xf0, fillBottom);
					TileImage maskImage;
					(maskImage = Assets.getImage("mask")).drawFrame(layer, 0, left, top);
					maskImage.drawFrame(layer, 1, right - 16, top);
					maskImage.drawFrame(layer, 2, left, bottom - 16);
					maskImage.drawFrame(layer, 3, right - 16, bottom - 16);
					layer.setClip(0, 0, Config.screenWidth, Config.screenHeight);
				}
				MessageBox box = engine.dialog;
				Graphics textLayer = layer;
				if (box.open) {
					ItemListView.drawFocusFrame(textLayer, box.posX, box.posY, box.width, box.height, 2);
					int lineCount = 0;
					int posX = box.posX;
					int posY = box.posY;
					textLayer.setColor(0xffffff);
					if (!box.centered) {
						TileImage asciiImage = Assets.getImage("ascii");
						posX += 3;
						for (int index = 0; index < box.charCount; index++) {
							char charAt;
							// Parentheses switch to and from the highlight colour and are never
							// drawn, even before scrollIndex, so a colour carried from an earlier
							// page still applies; '|' adds a full box width, forcing a wrap;
							// quotes are skipped.
							if ((charAt = box.text.charAt(index)) == '(') {
								textLayer.setColor(0xfff082);
							} else if (charAt == ')') {
								textLayer.setColor(0xffffff);
							} else if (charAt == '|' && index >= box.scrollIndex) {
								posX += box.width;
							} else if (charAt != '"' && index >= box.scrollIndex) {
								if (posX - box.posX > box.width - Config.charWidth - 3) {
									// A third line ends the page: charCount is cut to this
									// character and reveal stops, so the box waits for key 6.
									if (++lineCount >= 2) {
										box.charCount = index + 1;
										box.revealing = false;
										break;
									}
									posX = box.posX + 3;
									posY += Config.lineHeight;
								}
								// Characters above 255 come from the font; others come from the
								// ascii strip, whose frame 0 is code 33, so 'A' (65) is frame 32.
								if (charAt > 255) {
									textLayer.drawChar(charAt, posX, posY, 0);
									posX += Config.charWidth;
								} else {
									asciiImage.drawFrame(textLayer, charAt - 33, posX, posY + 1);
									textLayer.setClip(0, 0, Config.screenWidth, Config.screenHeight);
									posX += Config.asciiWidth;
								}
							}
						}
						// With the page fully shown, plain text gets a marker bobbing 0 to 3 px
						// with ticks; choices are laid out in a row below the last line, the
						// selected one on a filled background.
						if (!box.revealing) {
							if (box.optionsText == null) {
								Assets.getImage("flag").drawFrame(textLayer, 11, Config.screenWidth / 2 - 5, Config.screenHeight - 9 + box.ticks % 4);
							} else {
								int optionY = posY + Config.lineHeight;
								int optionX = box.posX + 3;
								for (int optionIndex = 0; optionIndex < box.options.size(); optionIndex++) {
									String label = (String) box.options.elementAt(optionIndex);
									int labelWidth = Utils.getStringWidth(label);
									if (optionIndex == box.selected) {
										textLayer.setColor(0x916c48);
										textLayer.fillRect(optionX, optionY, labelWidth + 8, Config.lineHeight);
									}
									textLayer.setColor(0xffffff);
									textLayer.drawString(label, optionX + 4, optionY, 0);
									optionX += labelWidth + 8;
								}
							}
						} else {
							// reveal two more characters per frame
							int length = box.text.length();
							if (box.charCount < length) {
								box.charCount += 2;
								if (box.charCount >= length) {
									box.charCount = length;
								}
							} else {
								box.revealing = false;
							}
						}
					} else {
						Utils.drawWrappedText(box.text, 0, 0, 0, textLayer, posX + 2, posY + 1);
					}
					ItemListView.drawBorder(textLayer, box.posX, box.posY, box.width, box.height, 2);
				}
				// A black screen lasts blackArg painted frames, showing an optional centred image
				// and the caption lines from blackArgs index 2 on; on expiry it releases its hold
				// on both counters.
				if (engine.blackArg > 0) {
					layer.setColor(0);
					layer.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
					if (engine.imageName != null) {
						TileImage imageTile = Assets.getImage(engine.imageName);
						int left = (Config.screenWidth - imageTile.getFrameWidth()) / 2;
						int top = (Config.screenHeight - imageTile.getFrameHeight()) / 2;
						imageTile.draw(layer, left + engine.imageX, top + engine.imageY);
					}
					layer.setColor(0xffffff);
					int textHeight = Config.lineHeight * (engine.blackArgs.length - 2);
					for (int index = 2; index < engine.blackArgs.length; index++) {
						Utils.drawWrappedText(engine.blackArgs[index], 999, 0, 0, layer, (Config.screenWidth - Utils.getStringWidth(
								engine.blackArgs[index])) / 2, (Config.screenHeight - textHeight) / 2 + (index - 2) * (Config.fontHeight + 5) - 3);
					}
					if (--engine.blackArg <= 0) {
						engine.blackCount--;
						engine.blackTotal--;
						engine.blackArgs = null;
					}
				}
			}
		} else {
			dest.setColor(0);
			dest.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
			dest.setColor(0xffffff);
			dest.drawString("\u8bfb\u53d6\u4e2d", Config.screenWidth - Config.charWidth * 3 - 3, Config.screenHeight - Config.lineHeight - 3, 0);
		}
		Graphics output = drawing;
		GameCanvas canvas2 = this;
		// Each source row fills two destination rows one scaled width apart: with width 240 and
		// scale 2, pixel (x,y) lands at 960y+2x and 960y+2x+1, and again 480 further on.
		if (Config.doubleScale) {
			// copy the back buffer to the screen with every pixel doubled
			canvas2.buffer.getRGB(canvas2.bufferPixels, 0, Config.screenWidth, 0, 0, Config.screenWidth, Config.screenHeight);
			int rowStart = 0;
			int srcRow = 0;
			for (int y = 0; y < Config.screenHeight; y++) {
				int upper = rowStart;
				int lower = rowStart + Config.screenWidth * Config.scale;
				for (int x = 0; x < Config.screenWidth; x++) {
					int pixel = canvas2.bufferPixels[srcRow + x];
					canvas2.scaledPixels[upper++] = pixel;
					canvas2.scaledPixels[upper++] = pixel;
					canvas2.scaledPixels[lower++] = pixel;
					canvas2.scaledPixels[lower++] = pixel;
				}
				rowStart += Config.screenWidth * Config.scale << 1;
				srcRow += Config.screenWidth;
			}
			canvas2.screenGraphics.translate(Config.offsetX, Config.offsetY);
			canvas2.screenGraphics.drawRGB(canvas2.scaledPixels, 0, Config.screenWidth * Config.scale, 0, 0, Config.screenWidth * Config.scale, Config.screenHeight
					* Config.scale, false);
			output = canvas2.screenGraphics;
		}
		// Undoes the offset, then paints black margins around the game area in full canvas
		// coordinates.
		if (Config.letterbox) {
			output.translate(-Config.offsetX, -Config.offsetY);
			output.setClip(0, 0, Config.canvasWidth, Config.canvasHeight);
			output.setColor(0);
			output.fillRect(0, 0, Config.offsetX, Config.canvasHeight);
			output.fillRect(Config.rightEdge, 0, Config.canvasWidth, Config.canvasHeight);
			output.fillRect(0, 0, Config.canvasWidth, Config.offsetY);
			output.fillRect(0, Config.bottomEdge, Config.canvasWidth, Config.canvasHeight);
		}
		Input.paint(output);
		// Forces garbage collection every frameRate * gcInterval painted frames, about every
		// gcInterval seconds at the target rate.
		if (++canvas2.frameCounter == canvas2.frameRate * Config.gcInterval) {
			canvas2.frameCounter = 0;
			System.gc();
		}
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
		// Pausing repaints at once so the placeholder replaces the game frame; unpausing waits for
		// the loop's next repaint.
		if (paused) {
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * run() builds a fresh ScriptEngine on its next tick after the engine is dropped here.
	 */
	public final void unload() {
		Assets.clear();
		world = null;
		System.gc();
	}

	public final void saveConfig() {
		// Clearing running ends the main loop, so run() then destroys the MIDlet.
		running = false;
		byte[] data;
		Utils.saveRecord("config", data = new byte[] { (byte) volumeLevel, (byte) (soundOn ? 1 : 0) }, data.length);
	}

	public final boolean openUrl(String s) {
		try {
			// Returns the platform's answer, or false if the request throws.
			return midlet.platformRequest(s);
		} catch (Exception e) {
			return false;
		}
	}

}
