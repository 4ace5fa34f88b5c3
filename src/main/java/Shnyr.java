/*
 * A MIDlet entry point that also holds static helpers used across the game. The constructor fills
 * a fixed table of 100 random values and builds the menu and credits string arrays. startApp
 * creates the one GameCanvas and shows it, while pauseApp and ExitToMenu stop or pause the game,
 * show a menu, restart the music and block until it is painted. The remaining helpers read images
 * from a packed resource, cycle through the random table, and play MIDI music and effects.
 * Instance must be set by startApp before any resource loading or sound, because both open streams
 * through Instance.getClass().
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Shnyr extends MIDlet {
	/**
	 * The only canvas; a non-null value also tells startApp that setup has already run.
	 */
	public static GameCanvas Menu;

	public static Shnyr Instance;

	public static Random Rnd;

	/**
	 * Cursor into MasRnd; nextInt wraps it to 0 when it reaches the table length.
	 */
	public static int CurRnd;

	public static int MasRnd[] = null;

    /**
     * The Random is used only to fill MasRnd and is then dropped, so nextInt repeats the same 100
     * values in the same order every 100 calls.
     */
    public Shnyr()
    {
        Rnd = new Random();
        MasRnd = new int[100];
        for (int i = 0; i < MasRnd.length; i++) {
            MasRnd[i] = abs(Rnd.nextInt());
        }
        Rnd = null;

        // Index 1 holds the sound-toggle label, which starts as STR_SOUND_ON.
        MenuMain = new String[7];
        MenuMain[0] = "Играть";
        MenuMain[1] = STR_SOUND_ON;
        MenuMain[2] = "Помощь";
        MenuMain[3] = "Рекорды";
        MenuMain[4] = "Об авторах";
        MenuMain[5] = "Бесплатный чат";
        MenuMain[6] = "Выход";
        
        // Same items shifted down by one, with a resume entry first; the element references are
        // copied, so a later change to a MenuMain slot does not carry over here.
        MenuMainResume = new String[8];
        MenuMainResume[0] = "Продолжить";
        MenuMainResume[1] = MenuMain[0];
        MenuMainResume[2] = MenuMain[1];
        MenuMainResume[3] = MenuMain[2];
        MenuMainResume[4] = MenuMain[3];
        MenuMainResume[5] = MenuMain[4];
        MenuMainResume[6] = MenuMain[5];
        MenuMainResume[7] = MenuMain[6];
        MenuRecords = new String[1];
        MenuRecords[0] = "Назад";
        Info = new String[4];
        Info[0] = "Разработка:";
        Info[1] = "PIXELFORGE";
        Info[2] = "WWW.PIXELFORGE.EXAMPLE";
        Info[3] = "(C) 2006";
        Info1 = new String[6];
        Info1[0] = "Главный разработчик:";
        Info1[1] = "Петров Иван";
        Info1[2] = "Геймдизайн:";
        Info1[3] = "Сидоров Олег";
        Info1[4] = "Графика:";
        Info1[5] = "Кузнецов Павел";
        // This second array, with blank separator lines, replaces the six-entry one built just
        // above.
        Info1 = new String[8];
        Info1[0] = "Главный разработчик:";
        Info1[1] = "Петров Иван";
        Info1[2] = "";
        Info1[3] = "Геймдизайн:";
        Info1[4] = "Сидоров Олег";
        Info1[5] = "";
        Info1[6] = "Графика:";
        Info1[7] = "Кузнецов Павел";
    }

    public static final long SHOW_LOGO_TIME = 4000;
            
    public static Image ImgFont;

    public static String MenuMain[];
    public static String MenuMainResume[];
    public static String MenuOption[];
    public static String MenuHelp[];
    public static String MenuRecords[];
    public static String Info[];
    public static String Info1[];
    public static String Help[];
    public static final int LEFTTOP = Graphics.LEFT | Graphics.TOP;
    public static final int HCENTERVCENTER = Graphics.VCENTER | Graphics.HCENTER;
    public static final int RIGHTTOP = Graphics.RIGHT | Graphics.TOP;

	/**
	 * Draws with the bitmap font, wrapping at the full screen width.
	 */
	public static void drawStringImage(Graphics g, String s, int x, int y, int anchor)
	{
        BitmapFont.drawWrapped(g, s, x, y, SCREEN_W, anchor, 101);
	}

    public static final String STR_SOUND_ON = "Звук включен";
    public static final String STR_SOUND_OFF = "Звук выключен";

	public static final String StrImageFolder = "/240/";
	public static final int SCREEN_W = 240;
	public static final int SCREEN_H = 320;
	public static final int PICT_W = 240;
	public static final int PICT_H = 320;
	public static final int D = 10;

	/**
	 * The MIDP runtime calls startApp again after each pause; the null check keeps the first
	 * canvas and game state.
	 */
	public void startApp() {
		if (Menu != null)
			return;
		Instance = this;
		Menu = new GameCanvas();
        Display.getDisplay(this).setCurrent(Menu);
	}

	/**
	 * Does nothing unless the game thread is running. It clears the running flag first, then
	 * switches the canvas to the main menu, restarts the music and blocks until that frame is
	 * painted.
	 */
	public void ExitToMenu() {
		if (GameThread.running) {
			GameThread.running = false;

			System.gc();

			Menu.showMainMenu();		
			GameCanvas.needsClear = true;
			GameCanvas.inMenu = true;

            ReplayMusic();

			Menu.repaintAndWait();
		}
	}

	/**
	 * Memory is collected even when no game is running. Otherwise the game is paused, unless
	 * GameThread.mode is 100, and the resume menu is shown.
	 */
	public void pauseApp() {
		System.gc();

		if (!GameThread.running)
			return;
		if (GameThread.mode != 100)
			GameCanvas.game.pauseGame();
		Menu.showResumeMenu();
		GameCanvas.needsClear = true;
		GameCanvas.inMenu = true;

        ReplayMusic();

		Menu.repaintAndWait();
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Negating Integer.MIN_VALUE overflows back to itself, so that one input comes back negative.
	 */
	public static int abs(int p) {
        if (p < 0)
            return -p;
        return p;
	}

	/**
	 * Returns the squared length without a square root, so callers compare it against a squared
	 * distance; for example, (3, 4) gives 25.
	 */
	public static int len(int a, int b) {
		return a * a + b * b;
	}

	public static int nextInt() {
		if (CurRnd == MasRnd.length)
			CurRnd = 0;
		return MasRnd[CurRnd++];
	}

	public static boolean loading = false;

	/**
	 * Reads a count, then that many blob sizes, then the image blobs in order. With draw null,
	 * every slot is loaded. Otherwise slots already loaded stay as they are, wanted empty slots
	 * are decoded, and unwanted slots are skipped and nulled. With prog set, the progress bar is
	 * repainted and waited on after each image.
	 */
	public static void loadImageRes(Image[] imgs, boolean[] draw, String name,boolean prog) {
		loading = true;
		
		DataInputStream dos = new DataInputStream(Instance.getClass().getResourceAsStream(name));

		try {
			int cnt = dos.readInt();

			if (prog)
				GameThread.progressMax = cnt-1;

			int[] sizes = new int[cnt];

			for (int i = 0; i < cnt; ++i)
				sizes[i] = dos.readInt();
				
			// Unwanted images are released and collected before decoding begins, so their memory
			// is free for the new ones.
			if (draw != null)
				for (int i = 0; i < cnt; ++i)
					if (draw[i] == false && imgs[i] != null)
						imgs[i] = null;

			System.gc();
				
			for (int i = 0; i < cnt; ++i) {
				if (draw == null) {
					imgs[i] = readImage(dos, sizes[i]);
				} else {
					if (draw[i]) {
						// A slot that is already loaded still has its bytes skipped, which keeps
						// the stream aligned with the next size entry.
						if (imgs[i] != null)
							dos.skipBytes(sizes[i]);
						else					
							imgs[i] = readImage(dos, sizes[i]);
					} else {
						dos.skipBytes(sizes[i]);
						imgs[i] = null;
					}					
				}
				if (prog) {
					GameThread.progressIndex = i;
					Menu.repaintAndWait();
				}
			}

			dos.close();

			int size = 0;
			for (int i = 0; i < cnt; ++i) {
				if (imgs[i] != null) {
					size = size + imgs[i].getHeight()*imgs[i].getWidth();
				}
			}
			
		} catch (Exception e) {
			// On failure the flag is cleared, and the slots filled so far keep their images.
			loading = false;
			e.printStackTrace();
		}

		System.gc();
		
		loading = false;
	}

	/**
	 * Blobs of 10 bytes or fewer give a null image, which leaves that slot empty. If the read
	 * fails, the trace is printed and decoding is still attempted on the buffer.
	 */
	private static Image readImage(DataInputStream dos, int size) {
		Image image = null;

		byte[] data = new byte[size];
		
		try {
			dos.readFully(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (size > 10)
			image = Image.createImage(data, 0, size);

		return image;
	}

	/**
	 * Effect players are created once and reused; the music player is created anew on every
	 * PlayMusic call.
	 */
	private static Player musicPlayer = null;
	private static Player bonusPlayer = null;
	private static Player bombPlayer = null;
	private static Player secretRoomPlayer = null;
	private static Player shootPlayer = null;
	private static Player dubinkaPlayer = null;

	public static final int SOUND_BONUS = 1;
	public static final int SOUND_BOMB = 2;
	public static final int SOUND_SECRET_ROOM = 3;
	public static final int SOUND_SHOOT = 4;
	public static final int SOUND_SHOOT_DUBINKA = 5;

	/**
	 * Does nothing while sound is off, and any media error is silently ignored. Call StopMusic
	 * first, as ReplayMusic does, so that the old player is released before a new one replaces it.
	 */
	public static void PlayMusic() {
		if (!GameCanvas.soundOn)
			return;

		try {
			musicPlayer = Manager.createPlayer(
						Instance.getClass().getResourceAsStream("/midi/x.mid"), 
						"audio/midi");
			if (musicPlayer.getState() != Player.STARTED)
				musicPlayer.start();
		} catch (Exception e) {

		}
	}

	public static long LastTimeSoundPlay = 0;
	
	/**
	 * Effects share one 2000 ms throttle: after one plays at t=1000, a call at t=2500 is dropped
	 * and a call at t=3000 plays. A sound that passes the throttle stops and closes the background
	 * music first, which is not restarted here.
	 */
	public static void PlaySound(int sound) {
		if (!GameCanvas.soundOn)
			return;

		if (System.currentTimeMillis() < LastTimeSoundPlay + 2000)
			return;
		LastTimeSoundPlay = System.currentTimeMillis();

        try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
			}

			switch (sound) {
			case SOUND_BONUS:
				if (bonusPlayer == null)
					bonusPlayer = Manager.createPlayer(
							Instance.getClass().getResourceAsStream("/midi/1.mid"), 
							"audio/midi");

				// An effect that is still playing is not restarted.
				if (bonusPlayer.getState() != Player.STARTED)
					bonusPlayer.start();
				break;

			case SOUND_BOMB:
				if (bombPlayer == null)
					bombPlayer = Manager.createPlayer(
							Instance.getClass().getResourceAsStream("/midi/2.mid"), 
							"audio/midi");

				if (bombPlayer.getState() != Player.STARTED)
					bombPlayer.start();
				break;

			case SOUND_SECRET_ROOM:
				if (secretRoomPlayer == null)
					secretRoomPlayer = Manager.createPlayer(
							Instance.getClass().getResourceAsStream("/midi/3.mid"), 
							"audio/midi");

				if (secretRoomPlayer.getState() != Player.STARTED)
					secretRoomPlayer.start();
				break;

			case SOUND_SHOOT:
				if (shootPlayer == null)
					shootPlayer = Manager.createPlayer(
							Instance.getClass().getResourceAsStream("/midi/4.mid"), 
							"audio/midi");

				if (shootPlayer.getState() != Player.STARTED)
					shootPlayer.start();
				break;

			case SOUND_SHOOT_DUBINKA:
				if (dubinkaPlayer == null)
					dubinkaPlayer = Manager.createPlayer(
							Instance.getClass().getResourceAsStream("/midi/5.mid"), 
							"audio/midi");

				if (dubinkaPlayer.getState() != Player.STARTED)
					dubinkaPlayer.start();
				break;
			}
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}

	/**
	 * Does nothing when no music player exists; errors during release are ignored.
	 */
	public static void StopMusic() {
        try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
			}
        } catch (Exception e) {

        }
	}

	/**
	 * Called when returning to a menu, so the music starts over from the beginning after any
	 * effect has stopped it.
	 */
	public static void ReplayMusic() {
        StopMusic();
        PlayMusic();
    }
}
