/*
 * Builds a three-item menu that leads to a file browser, an effects screen and a language switch,
 * plus a playback canvas that also shows video. One listener, commandAction, serves the menu, the
 * file list and the canvas, and tells them apart by command and displayable. Browsing keeps the
 * current folder in path, which showFolder lists. Choosing a file calls play, which opens it,
 * builds a player and hands it to the shared PlayerHolder and MediaControls. stop runs before each
 * new player and on leaving playback, so at most one player and one source connection are open.
 */
package zalvaza.MPlayer;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import unnamed.MediaTypes;
import unnamed.LPlayerSettings;

/*
 * LPlayer's main menu: play a file chosen from the phone's folders, the sound effects, the language.
 */
public final class MainMenu extends List implements CommandListener {

	/**
	 * Receives the text of any exception thrown while building the screens or applying the
	 * settings, so the exception does not escape.
	 */
	public String loadError = null;
	public Display display;
	public Command rightCommand;
	Canvas canvas;	//播放界面，也是视频的画布
	private LPlayer midlet;
	private Command exitCommand, effectsCommand;
	private List files;
	private String path = "";	//"" 为根目录列表
	/**
	 * The file being played; it stays open while its stream feeds the player, and stop closes it.
	 */
	private FileConnection source;
	PlayerHolder holder;
	MediaControls controls;

	public MainMenu(LPlayer midlet) {
		super(LangStrings.lookup(1), List.IMPLICIT);
		this.midlet = midlet;
		display = midlet.display;
		try {
			append(LangStrings.lookup(2), null);
			append(LangStrings.lookup(3), null);
			append(LangStrings.lookup(4), null);
			rightCommand = new Command(LangStrings.lookup(8), Command.BACK, 1);
			exitCommand = new Command(LangStrings.lookup(7), Command.EXIT, 1);
			effectsCommand = new Command(LangStrings.lookup(3), Command.SCREEN, 2);
			addCommand(exitCommand);
			setCommandListener(this);
			files = new List(LangStrings.lookup(2), List.IMPLICIT);
			files.addCommand(rightCommand);
			files.setCommandListener(this);
			holder = new PlayerHolder(this);
			controls = new MediaControls(holder);
			canvas = new PlayScreen();
			canvas.addCommand(rightCommand);
			canvas.addCommand(effectsCommand);
			canvas.setCommandListener(this);
		} catch (Exception e) {
			loadError = e.toString();
		}
	}

	public void applySettings() {
		try {
			controls.applySettings();
		} catch (Exception e) {
			loadError = e.toString();
		}
	}

	/**
	 * The order of the tests matters. Exit and the effects command are checked before the screen,
	 * so a canvas command that reaches the canvas branch can only be back. On the menu, index 0
	 * browses, 1 opens the effects and any other index is the language. On the file list, any
	 * command other than back is a selection.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			stop();
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		} else if (c == effectsCommand || (d == this && getSelectedIndex() == 1)) {
			new EffectCanvas(LangStrings.lookup(3), this).show();
		} else if (d == this && getSelectedIndex() == 0) {
			path = "";
			showFolder();
		} else if (d == this) {	//语言：下次启动时生效
			// Stores the text with id 5 as setting 1; the alert then returns to the menu.
			LPlayerSettings.setSetting(1, LangStrings.lookup(5).getBytes());
			display.setCurrent(new Alert(null, LangStrings.lookup(6), null, AlertType.CONFIRMATION), this);
		} else if (d == canvas) {
			stop();
			display.setCurrent(files);
		} else if (c == rightCommand) {
			if (path.length() == 0) {
				display.setCurrent(this);
			} else {
				// Goes up one folder by cutting after the '/' before the last one. For
				// "root1/music/" (length 12) the search starts at 10 and finds index 5, giving
				// "root1/". For "root1/" it finds -1, so path becomes "" and the roots are listed.
				path = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
				showFolder();
			}
		} else {
			String name = files.getString(files.getSelectedIndex());
			// Folder names in a listing end with '/', so they extend path instead of being played.
			if (name.endsWith("/")) {
				path += name;
				showFolder();
			} else {
				play(name);
			}
		}
	}

	private void showFolder() {
		// Old entries are cleared first, so after an error the list is empty and the alert returns
		// to the menu.
		files.deleteAll();
		try {
			Enumeration e;
			if (path.length() == 0) {
				e = FileSystemRegistry.listRoots();
			} else {
				FileConnection fc = (FileConnection) Connector.open("file:///" + path, Connector.READ);
				try {
					e = fc.list();
				} finally {
					fc.close();
				}
			}
			while (e.hasMoreElements()) files.append((String) e.nextElement(), null);
			display.setCurrent(files);
		} catch (Exception ex) {
			display.setCurrent(new Alert(null, ex.toString(), null, AlertType.ERROR), this);
		}
	}

	private void play(String name) {
		stop();
		try {
			String type = MediaTypes.audioMimeType(name);
			if (type == null) type = MediaTypes.videoMimeType(name);
			// A name with neither an audio nor a video type fails here, and the error alert shows
			// the name as the message.
			if (type == null) throw new MediaException(name);
			source = (FileConnection) Connector.open("file:///" + path + name, Connector.READ);
			Player p = Manager.createPlayer(source.openInputStream(), type);
			if (p == null) throw new MediaException(type);
			holder.player = p;
			// Every player event repaints the canvas, which keeps the shown time current.
			p.addPlayerListener((PlayerListener) canvas);
			// realize and prefetch run before the canvas is shown and the controls are attached; a
			// failure in either goes to the catch, which closes everything and returns to the file
			// list.
			p.realize();
			p.prefetch();
			canvas.setTitle(name);
			display.setCurrent(canvas);
			controls.attachPlayer(p);
			controls.play();
		} catch (Exception e) {
			stop();
			display.setCurrent(new Alert(null, LangStrings.lookup(10) + " " + e.getMessage(), null, AlertType.ERROR), files);
		}
	}

	private void stop() {
		if (holder.player != null) holder.player.close();
		holder.player = null;
		try {
			// source is null before the first play; the empty catch covers that as well as a
			// failed close.
			source.close();
		} catch (Exception e) {
		}
	}

	/*
	 * The playback screen: 5 play/stop, Up/Down volume, Left/Right seek, 1/3 rate, 4/6 pitch, 0 full screen video.
	 */
	final class PlayScreen extends Canvas implements PlayerListener {

		protected void paint(Graphics g) {
			Font f = unnamed.LPlayerKit.fonts[1];
			int h = f.getHeight();
			// Text 11 gives three labels and text 9 up to five help lines, both comma separated;
			// splitLimit leaves any extra commas in the last part.
			String[] label = LangStrings.splitLimit(LangStrings.lookup(11), 3);
			String[] help = LangStrings.splitLimit(LangStrings.lookup(9), 5);
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			g.setFont(f);
			// Media time is in microseconds, so dividing by 1,000,000 gives whole seconds, drawn
			// as m:ss: 125 s becomes "2:05".
			long t = holder.player == null ? 0 : holder.player.getMediaTime() / 1000000;
			g.drawString(getTitle(), 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawString(t / 60 + ":" + (t % 60 < 10 ? "0" : "") + t % 60, 0, h, Graphics.TOP | Graphics.LEFT);
			g.drawString(label[0] + " " + (holder.volumeControl == null ? "-" : "" + controls.volume), 0, 2 * h, Graphics.TOP | Graphics.LEFT);
			g.drawString(label[1] + " " + (holder.rateControl == null ? "-" : controls.getRatePercent() + "%"), 0, 3 * h, Graphics.TOP | Graphics.LEFT);
			g.drawString(label[2] + " " + (holder.pitchControl == null ? "-" : "" + controls.getPitchSteps()), 0, 4 * h, Graphics.TOP | Graphics.LEFT);
			// Help lines start at row 6, one row below the five status rows, and are skipped once
			// the video is ready.
			for (int i = 0; i < help.length && !controls.videoReady; i++) {
				g.drawString(help[i], 0, (6 + i) * h, Graphics.TOP | Graphics.LEFT);
			}
		}

		protected void keyPressed(int key) {
			int a = getGameAction(key);
			// No key does anything without a player, although the game action is read first.
			if (holder.player == null) return;
			// Number keys are tested before game actions because number keys can also report game
			// actions (often 2, 4, 5, 6 and 8). In this order 4 and 6 change the pitch instead of
			// seeking.
			if (key == KEY_NUM1 || key == KEY_NUM3) {
				controls.adjustRate(key == KEY_NUM3 ? 10000 : -10000);
			} else if (key == KEY_NUM4 || key == KEY_NUM6) {
				controls.setPitch(key == KEY_NUM6 ? 1000 : -1000);
			} else if (key == KEY_NUM0) {
				if (holder.videoControl != null) {
					try {
						holder.videoControl.setDisplayFullScreen(!holder.fullScreen);
						// The flag flips only when the call succeeds, so it follows the real mode;
						// the layout is redone either way.
						holder.fullScreen = !holder.fullScreen;
					} catch (Exception e) {
					}
					PlayerHolder.updateVideoLayout(holder);
				}
			} else if (key == KEY_NUM5 || a == FIRE) {
				if (holder.player.getState() == Player.STARTED) {
					try {
						holder.player.stop();
					} catch (Exception e) {
					}
				} else {
					controls.play();
				}
			} else if (a == UP || a == DOWN) {
				int v = controls.adjustVolume(a == UP ? 10 : -10);
				// A negative result is not stored; any other volume is stored plus one as setting
				// 2, so 50 is stored as 51.
				if (v >= 0) LPlayerSettings.setSetting(2, new byte[] {(byte) (v + 1)});
			} else if (a == LEFT || a == RIGHT) {
				// Seeks 5 s (5,000,000 µs) either way; going back is clamped at 0, so 3 s becomes
				// 0.
				controls.seekTo(Math.max(0, holder.player.getMediaTime() + (a == RIGHT ? 5000000L : -5000000L)));
			}
			repaint();
		}

		public void playerUpdate(Player p, String event, Object data) {
			repaint();
		}
	}
}
