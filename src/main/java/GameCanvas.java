/*
 * Runs the game's front end on a Canvas: the constructor finds the soft key codes and centres a
 * 240x320 play area. It then loads or rebuilds the "Set" record store, loads images, and starts
 * both the intro loop thread and the GameThread. run() shows the intro for about eight seconds,
 * then opens the main or resume menu. paint() draws, in order of priority, a progress bar, the
 * running game, or the menu screen chosen by screenState (0 intro, 1 main, 2 resume, 3 records, 4
 * info, 5 controls). Key events either move through the menus or toggle bits in keyMask. All state
 * is static and shared by the event thread, the intro thread and the game thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable{
    public static Image introImage;
    public static Image fallbackImage;
    public static Image newIcon;
    public static Image tenImage;
    public static GameThread game;
    /**
     * Screen selector used by drawMenu, keyPressed and handleMenuKey: 0 intro, 1 main menu, 2
     * resume menu, 3 records, 4 info pages, 5 controls help.
     */
    public static int screenState;
    public static String[] currentMenu;
    public static int selectedIndex;
    /**
     * Info page selector: 1 draws Shnyr.Info, any other value draws Shnyr.Info1.
     */
    public static int infoMode;
    /**
     * Copied from GameThread.running when the resume menu opens; if true, resuming restores
     * game.previousMode instead of calling gotoStage.
     */
    public static boolean hasSavedGame;
    private static Thread loopThread;
    /**
     * Top-left corner of the 240x320 play area inside the real screen; applyOffset translates
     * every frame by it.
     */
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;
    public static RecordStore recordStore;
    /**
     * Set once the intro has handed off to the resume menu, so leaving records, controls or info
     * returns there rather than to the main menu.
     */
    public static boolean resumeReady;
    /**
     * Eight high scores, stored first in the settings record and drawn by drawRecords.
     */
    public static int[] records;
    public static boolean soundOn = true;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static boolean inMenu;
    /**
     * Bitset of held controls; each press and release XORs the same bit, so a matching pair sets
     * and then clears it.
     */
    public static int keyMask;
    public static int pendingKey;
    public static boolean needsClear;
    /**
     * Index into loadingMessages shown under the progress bar; -1 hides the message.
     */
    public static int loadingIndex;
    public static final String[] loadingMessages;
    /**
     * Time base for the intro slide and the bobbing new icon; reset whenever a menu opens.
     */
    public static long stateStartTime;
    public static int[] defaultRecords;
    public static int savedScore;
    public static Image[] pictureFrames;
    /**
     * Set by paint and polled by repaintAndWait to learn that a frame has actually been drawn.
     */
    public static boolean frameDrawn;
    static
    {
        loadingMessages = new String[] {"Пью водку, ждите...", "Люблю бабу, ждите...", "Дерусь в баре, ждите...", "Играю на гитаре, ждите...", "Вывез бабу в Геленджик, ждите...", "Бухаю с корешами, ждите...", "Мне бы в небо, ждите...", "Курю папиросы, ждите...", "Матерюсь в баре, ждите...", "Борюсь с похмельем, ждите..."};
        records = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
        // Default high scores in descending order, copied into records whenever settings are
        // reset.
        defaultRecords = new int[] {18500, 16800, 15400, 14000, 13450, 12560, 10000, 8900};
    }

    // Picks soft key codes by phone vendor, falling back to scanning key names
    public final void detectSoftKeys()
    {
        // Zero means not found yet; the error path of the scan below only fills slots that are
        // still zero.
        softKeyLeft = 0;
        softKeyRight = 0;
        try
        {
            // The presence of this vendor API class selects fixed codes -1 and -4 and skips every
            // other check.
            Class.forName("com.siemens.mp.game.Light");
            softKeyLeft = -1;
            softKeyRight = -4;
            return;
        }
        catch(ClassNotFoundException e)
        {
        }
        try
        {
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            // On this vendor, if key -21 is named as a soft key, negative codes -21/-22 are used,
            // otherwise the positive codes 21/22.
            if(getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0)
            {
                softKeyLeft = -21;
                softKeyRight = -22;
            } else
            {
                softKeyLeft = 21;
                softKeyRight = 22;
            }
            return;
        }
        catch(Exception e)
        {
        }
        try
        {
            // Both checks can match, and then the later -6/-7 pair wins.
            if(getKeyName(21).toUpperCase().indexOf("SOFT") >= 0)
            {
                softKeyLeft = 21;
                softKeyRight = 22;
            }
            if(getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0)
            {
                softKeyLeft = -6;
                softKeyRight = -7;
            }
        }
        catch(Exception e) { }
        // Scans every code from -127 to 126, and any match here overrides the earlier choices: a
        // name containing SOFT and "1" sets the left key, and one containing SOFT and "2" sets the
        // right key. getKeyName throws IllegalArgumentException for codes the device doesn't
        // define; the catch then falls back to -6/-7 for any slot still at zero.
        for(int i = -127; i < 127; i++)
        {
            try
            {
                if(getKeyName(i).toUpperCase().indexOf("SOFT") >= 0)
                {
                    if(getKeyName(i).indexOf("1") >= 0)
                        softKeyLeft = i;
                    if(getKeyName(i).indexOf("2") >= 0)
                        softKeyRight = i;
                }
            }
            catch(Exception e)
            {
                if(softKeyLeft == 0)
                    softKeyLeft = -6;
                if(softKeyRight == 0)
                    softKeyRight = -7;
            }
        }
    }

    public GameCanvas()
    {
        keyMask = 0;
        super.setFullScreenMode(true);
        screenState = 0;
        detectSoftKeys();
        screenWidth = super.getWidth();
        screenHeight = super.getHeight();
        // Centres the 240x320 area; on a 320x480 screen offsetX = 160-120 = 40 and offsetY =
        // 240-160 = 80. Screens narrower than 236 or shorter than 316 pin that axis to 0 instead.
        offsetX = screenWidth / 2 - 120;
        offsetY = screenHeight / 2 - 160;
        if(screenWidth + 4 < 240)
            offsetX = 0;
        if(screenHeight + 4 < 320)
            offsetY = 0;
        int numRecords = 0;
        try
        {
            recordStore = RecordStore.openRecordStore("Set", true);
            numRecords = recordStore.getNumRecords();
        }
        catch(Exception exception)
        {
        }

        // Settings are expected as exactly one record; an empty store, or one that failed to open
        // and left the count at 0, is rebuilt with defaults.
        if(numRecords != 1)
        {
            resetSettings();
        } else
        {
            loadSettings();
        }
        loadingIndex = -1;
        loadImages();
        // The intro thread starts before game exists; run() first touches game after eight
        // seconds.
        loopThread = new Thread(this);
        loopThread.start();
        inMenu = true;
        updateSoundLabel();
        game = new GameThread();
        game.start();
        // Cleared after start so that showResumeMenu copies false into hasSavedGame until a game
        // is actually running.
        GameThread.running = false;
        inMenu = true;
        stateStartTime = System.currentTimeMillis();
    }

    public final void paint(Graphics g)
    {
        // The one-shot black fill happens before the clip is set, so it can clear the whole
        // screen, borders included.
        if(needsClear)
        {
            g.setColor(0);
            g.fillRect(0, 0, 320, 480);
            needsClear = false;
        }
        // From here on, drawing uses play-area coordinates clipped to 240x320.
        applyOffset(g);
        drawMenu(g);
        // Releases a repaintAndWait that is spinning on this flag.
        frameDrawn = true;
    }

    public final void drawProgress(Graphics g)
    {
        // A zero maximum means no load is in progress, which also keeps the division below from
        // dividing by zero.
        if(GameThread.progressMax == 0)
        {
            return;
        } else
        {
            g.setColor(0);
            g.fillRect(60, 312, 120, 4);
            g.setColor(0xffab66);
            // The bar fills up to 118 px in proportion; for example, index 3 of max 6 gives 59 px.
            g.fillRect(61, 313, (118 * GameThread.progressIndex) / GameThread.progressMax, 2);
            if(loadingIndex >= 0 && screenState != 0)
                Shnyr.drawStringImage(g, loadingMessages[loadingIndex], 120, 304, Shnyr.HCENTERVCENTER);
            return;
        }
    }

    public final void drawMenu(Graphics g)
    {
        
    	// Loading takes precedence over the game screen, and the game takes precedence over the
    	// menu screens.
    	if(Shnyr.loading)
        {
            drawProgress(g);
        } else
        if(game != null && !inMenu) {
            game.paintScreen(g);
        } else{
        	if(inMenu)
        	{
	            switch(screenState)
	            {
	            case 0:
	                drawIntro(g);
	                return;
	
	            case 1:
	            case 2:
	                drawMenuItems(g);
	                return;
	
	            case 3:
	                drawRecords(g);
	                return;
	
	            case 4:
	                drawInfo(g);
	                break;
	
	            case 5:
	            	drawControlsHelp(g);
	                return;
	
	            }
        	}
		}
    }

    private void applyOffset(Graphics g)
    {
        g.setClip(offsetX, offsetY, 240, 320);
        g.translate(offsetX, offsetY);
    }

    public final boolean canResume()
    {
        // Only a stage number above 1, as read back from settings, counts as progress worth
        // resuming.
        if(GameThread.stage > 1)
        {
        	return true;
        }
		return false;

    }

    public final void run()
    {
        try
        {
            boolean continueLoop = true;
            long startTime = System.currentTimeMillis();
            needsClear = true;
         
            Shnyr.PlayMusic();
            while(continueLoop)
            {
                // From four seconds on, each pass drops the intro image, so drawIntro falls back
                // to fallbackImage.
                if(System.currentTimeMillis() - startTime > 4000L)
                {
                    needsClear = true;
                    introImage = null;
                    System.gc();
                    repaintAndWait();
                }
                // At eight seconds the splash image is freed, game and number images are reloaded,
                // and the loop ends after opening a menu.
                if(System.currentTimeMillis() - startTime > 8000L)
                {
                	
                    try
                    {
                        fallbackImage = null;
                        System.gc();
                        game.reloadAssets();
                        NumberDisplay.loadImages();
                        inMenu = true;
                    }
                    catch(Exception exception) { }
                    if(!canResume())
                    {
                        showMainMenu();
                    } else
                    {
                        // hasSavedGame is forced false here so the resume entry calls gotoStage
                        // with the loaded stage rather than restoring a live mode.
                        showResumeMenu();
                        hasSavedGame = false;
                        resumeReady = true;
                    }
                    needsClear = true;
                    stateStartTime = System.currentTimeMillis();
                    continueLoop = false;
                }
                // Each pass paces itself on a real frame, because in state 0 repaintAndWait spins
                // until paint runs.
                repaintAndWait();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static final void resetSettings()
    {
        try
        {
            for(int i = 0; i < records.length; i++)
            {
                // Only the scores are reset; saveSettings also writes the current sound flag and
                // stage.
                records[i] = defaultRecords[i];
            }

            saveSettings();
        }
        catch(Exception exception) { }
    }

    public static final void loadSettings()
    {
        try
        {
            // The record layout is eight score ints, a sound boolean, the stage int and the score
            // int, in the same order saveSettings writes them. Any read failure falls back to
            // resetSettings.
            int recordSize = recordStore.getRecordSize(1);
            if(recordSize > 0)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);

                for(int i = 0; i < records.length; i++)
                {
                    records[i] = dis.readInt();
                }

                	soundOn = dis.readBoolean();
                	GameThread.stage = dis.readInt();
                	GameCanvas.savedScore = dis.readInt();
                dis.close();
                bais.close();
            }
        }
        catch(Exception exception)
        {
            resetSettings();
        }
    }

    public final void showMainMenu()
    {
        stateStartTime = System.currentTimeMillis();
        hasSavedGame = false;
        introImage = null;
        System.gc();
        screenState = 1;
        setMenu(Shnyr.MenuMain);
    }

    public static final void saveSettings()
    {
        try
        {
            // Deleting and recreating the store keeps a single record; RMS numbers the first
            // record in a store as 1, which is the ID loadSettings reads.
            if(recordStore.getNumRecords() > 0)
            {
                recordStore.closeRecordStore();
               RecordStore.deleteRecordStore("Set");
              recordStore = RecordStore.openRecordStore("Set", true);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for(int i = 0; i < records.length; i++)
            {
                dos.writeInt(records[i]);
            }

                dos.writeBoolean(soundOn);
            // Before the game thread exists, stage 1 with score 0 is stored.
            if(GameCanvas.game == null)
            {
                dos.writeInt(1);
                dos.writeInt(0);
            } else
            {
                dos.writeInt(GameThread.stage);
                dos.writeInt(GameThread.player.score);
            }
            dos.flush();
            byte arr[] = baos.toByteArray();
            recordStore.addRecord(arr, 0, arr.length);
            dos.close();
            baos.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void setMenu(String menu[])
    {
        currentMenu = menu;
        if(menu.equals(Shnyr.MenuMain) != true)
        {
            menu.equals(Shnyr.MenuMainResume);
        }
        // Each menu switch puts the cursor on the first entry.
        selectedIndex = 0;
    }

    private void drawInfo(Graphics g)
    {
        game.paintTitle(g);
        
        
        if(infoMode == 1)
        {
        	for(int i = 0; i < Shnyr.Info.length; i++)
        	{
        		Shnyr.drawStringImage(g,  Shnyr.Info[i], 120, 160 - Shnyr.Info.length/2*20 + 10 + (i - 2) * 23, Shnyr.HCENTERVCENTER);
        	}
        }
        else
        for(int i = 0; i < Shnyr.Info1.length; i++)
    	{
    		Shnyr.drawStringImage(g,  Shnyr.Info1[i], 120, 160 - Shnyr.Info1.length/2*20 + 10 + (i - 2) * 23, Shnyr.HCENTERVCENTER);
    	}

    }

    private void drawMenuItems(Graphics g)
    {
        int i = 0;
        game.paintTitle(g);
         for(i = 0; i < currentMenu.length; i++)
         {
             if(i == selectedIndex)
             {	
            	 g.setColor(0xff);
                 // The selection marker sprite sits left of the text, rows are 20 px apart from y
                 // 55, and the marker is 4 px higher.
                 GameThread.drawSprite(g, GameThread.sprites[223], 70, 55 + i * 20 - 4,Shnyr.LEFTTOP);
             }
            
             Shnyr.drawStringImage(g, currentMenu[i], 90,55 + i * 20,Shnyr.LEFTTOP);
             // The entry equal to the second-to-last main menu string gets the bobbing newIcon.
             if(currentMenu[i].equals(Shnyr.MenuMain[Shnyr.MenuMain.length - 2]))
             {
                 int y = 4;
                 // The phase advances every 200 ms through 0,1,2,3, and 3 is folded to 1, so the
                 // icon shifts by -2, 0, 2, 0 px.
                 int offset = (int)((System.currentTimeMillis() - stateStartTime) / 200L);
                 offset %= y;
                 if(offset == 3)
                     offset = 1;
                 g.drawImage(newIcon, 180,55 + i * 20 + (offset * 2 - 2),Shnyr.LEFTTOP);
             }
         }

    }

    private void drawIntro(Graphics g)
    {   	
    	if(introImage == null)
        {
            if(fallbackImage != null)
            {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
               GameThread.drawSprite(g, fallbackImage, 120, 160, Shnyr.HCENTERVCENTER);
            }
        }
        else
        {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
           GameThread.drawSprite(g, introImage, 120, 160, Shnyr.HCENTERVCENTER);
            // k grows 150 px over 4000 ms; at 2000 ms it is 75, moving both the black 150x60 band
            // and the player miniature right.
            int k = (int)((System.currentTimeMillis() - stateStartTime) * 150L / 4000L);
                GameThread.player.action = 4;
            g.setColor(0);
            g.fillRect(40 + k, 130, 150, 60);
            GameThread.player.drawMiniature(g, 30 + k, 180);
        }  
    }
    	 
    private void drawRecords(Graphics g)
    {
        game.paintTitle(g);
        Shnyr.drawStringImage(g,"ТАБЛИЦА РЕКОРДОВ", 120, 30,Shnyr.HCENTERVCENTER);
        for(int i = 0; i < records.length; i++)
        {
        	// Rows are 22 px apart; with 8 records, row 0 is at 160-136-22+44 = 46 and row 7 is at
        	// 200.
        	Shnyr.drawStringImage(g, Integer.toString(records[i]), 120,  160 - records.length*17 + (i - 1) * 22  + 44,Shnyr.HCENTERVCENTER);
        }

    }
    public static final void loadImages()
    {
        try
        {

            // Allocated before the loads, so one failing image, which aborts the rest through the
            // single catch, still leaves a non-null array.
            pictureFrames = new Image[10];
            introImage = Image.createImage("/240/l");
            fallbackImage = Image.createImage("/240/s");
            newIcon = Image.createImage("/new.png");
            tenImage = Image.createImage("/ten.png");

            Shnyr.loadImageRes(pictureFrames, null, "/240/picsLoad", false);
        }
        catch(Exception exception) { }
    }
    public final void repaintAndWait()
    {
    	
        // On menu screens other than the intro, a single serviced repaint is enough; the intro and
        // in-game paths block until paint has set frameDrawn.
        if(inMenu && screenState != 0)
        {
            repaint();
            serviceRepaints();
            return;
        }
       frameDrawn = false;
        repaint();
        while(frameDrawn != true)
        {
            serviceRepaints();
            Thread.yield();
        }
    }   
    public final void keyPressed(int i)
    {
    	try
        {
            // The intro ignores keys; run() leaves it on its own timer.
            if(screenState == 0)
                return;
            if(inMenu)
            {
                switch(screenState)
                {
                case 1:
                case 2:
                case 4:
                    handleMenuKey(i);
                    return;

                case 3:
                case 5:
                    // On the records and controls screens, any key goes back to the resume or main
                    // menu.
                    if(hasSavedGame || resumeReady)
                    {
                        showResumeMenu();
                    } else
                    {
                        showMainMenu();
                    }
                    repaintAndWait();
                    return;
                }
                return;
            } else{
	            // In game, a soft key pauses when GameThread.mode is 1 and otherwise acts as key
	            // 5.
	            if(i == softKeyLeft || i == softKeyRight)
	            {
	                if(GameThread.mode == 1)
	                {
	                    if(GameThread.mode != 100)
	                    {
	                       game.pauseGame();
	                    } else
	                    {
	                        GameThread.mode = game.previousMode;
	                    }
	                    toggleKeyMask(i);
	                    return;
	                } else
	                {
	                    i = KEY_NUM5;
	                }
	            }
        	}
            toggleKeyMask(i);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void toggleKeyMask(int i)
    {
        try
        {
            // Game actions are checked first, so a device that maps, for example, key 2 to UP
            // reaches the UP case; number codes are matched only when no action applies.
            switch(getGameAction(i))
            {
            case UP:
                keyMask ^= GameThread.keyJump;
                return;

            case LEFT:
                keyMask ^= GameThread.keyLeft;
                return;

            case RIGHT:
                keyMask ^= GameThread.keyRight;
                return;

            case DOWN:
                keyMask ^= GameThread.keyDown;
                return;

            case FIRE:
                keyMask ^= GameThread.keyAction;
                return;
            }
            // Numeric keys and the star and pound keys map to GameThread control bits; XOR means
            // press and release must both arrive to leave the bit clear.
            switch(i)
            {
            case KEY_POUND:
                keyMask ^= GameThread.keyPause;
                return;

            case KEY_STAR:
                keyMask ^= GameThread.keyCycle;
                return;

            case KEY_NUM0:
                keyMask ^= GameThread.keyInteract;
                return;

            case KEY_NUM1:
                keyMask ^= GameThread.keyJumpLeft;
                return;

            case KEY_NUM2:
                keyMask ^= GameThread.keyJump;
                return;

            case KEY_NUM3:
                keyMask ^= GameThread.keyJumpRight;
                return;

            case KEY_NUM4:
                keyMask ^= GameThread.keyLeft;
                return;

            case KEY_NUM5:
                keyMask ^= GameThread.keyAction;
                return;

            case KEY_NUM6:
                keyMask ^= GameThread.keyRight;
                return;

            case KEY_NUM7:
                keyMask ^= GameThread.keySpare;
                return;

            case KEY_NUM8:
                keyMask ^= GameThread.keyDown;
                return;

            case KEY_NUM9:
                keyMask ^= 0x10;
                return;

            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void keyReleased(int i)
    {
       
        try
        {
           // Releases only count in game; a soft key release is turned into key 5 like its press.
           if(inMenu || screenState == 0)
                return;
           if(i == softKeyLeft || i == softKeyRight)
                i = KEY_NUM5;
           toggleKeyMask(i);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void handleMenuKey(int i)
    {
        if(!inMenu)
        {
            return;
        }
        int gameAction;
        // Key 5, 8 and 2 are forced to FIRE, DOWN and UP regardless of the device's game-action
        // mapping.
        if(i == KEY_NUM5)
        {
            gameAction = FIRE;
            if(i == softKeyLeft || i == softKeyRight)
                gameAction = FIRE;
        } else
        {
            gameAction = getGameAction(i);
        }
        if(i == KEY_NUM8)
        {
            gameAction = DOWN;
        }
        if(i == KEY_NUM2)
        {
            gameAction = UP;
        }
        switch(gameAction)
        {
        case DOWN:
            // On the info screen, DOWN turns to the second page instead of moving a cursor.
            if(screenState == 4)
            {
                infoMode = 2;
                repaintAndWait();
                return;
            }
            // Wraps around; with 5 entries, index 4 goes to 0, and UP from 0 gives (0+5-1)%5 = 4.
            selectedIndex = (selectedIndex + 1) % currentMenu.length;
            repaintAndWait();
            return;

        case UP:
            selectedIndex = (selectedIndex + currentMenu.length - 1) % currentMenu.length;
            repaintAndWait();
            return;

        case FIRE:
            // On the info screen FIRE first turns from page 1 to page 2, and a second FIRE leaves
            // it.
            if(screenState == 4 && infoMode == 1)
            {
                infoMode = 2;
                repaintAndWait();
                return;
            }
            if(screenState == 4)
            {
                if(hasSavedGame || resumeReady)
                {
                    showResumeMenu();
                } else
                {
                    showMainMenu();
                }
                selectedIndex = 0;
                repaintAndWait();
                return;
            }
            // Entries are compared with ==, so they must be the very String objects stored in the
            // Shnyr arrays; updateSoundLabel stores the STR_SOUND_ON/OFF references themselves,
            // which keeps the sound checks matching.
            if(currentMenu[selectedIndex] == Shnyr.MenuMain[0])
            {
                System.gc();
                inMenu = false;
                game.restartLevel();
                // Sets the fire bit now that inMenu is false, so the release of the same key
                // clears it again.
                toggleKeyMask(i);
                return;
            }
            if(currentMenu[selectedIndex] == Shnyr.STR_SOUND_ON)
            {
                disableSound();
                updateSoundLabel();
                repaintAndWait();
                return;
            }
            if(currentMenu[selectedIndex] == Shnyr.STR_SOUND_OFF)
            {
                enableSound();
                updateSoundLabel();
                repaintAndWait();
                return;
            }
            if(currentMenu[selectedIndex] == Shnyr.MenuMain[2])
            {
                screenState = 5;
                infoMode = 1;
                repaintAndWait();
            }
            if(currentMenu[selectedIndex] == Shnyr.MenuMain[3])
            {
                screenState = 3;
                needsClear = true;
                repaintAndWait();
            }
            if(currentMenu[selectedIndex] == Shnyr.MenuMain[4])
            {
                infoMode = 1;
                screenState = 4;
                needsClear = true;
                repaintAndWait();
            }
            if(currentMenu[selectedIndex] == Shnyr.MenuMainResume[0])
            {
                System.gc();
                inMenu = false;
                // A live game keeps its state and only gets its mode back; otherwise the stage
                // loaded from settings is started.
                if(hasSavedGame)
                {
                    GameThread.mode = game.previousMode;
                    hasSavedGame = false;
                } else
                {
                    game.gotoStage(GameThread.stage);
                }
                toggleKeyMask(i);
                return;
            }
            if(currentMenu[selectedIndex] == Shnyr.MenuMain[5])
            {
            	String url = "publisher.example/games";
            	openUrl(url);
            	return;
            }
            if(currentMenu[selectedIndex] == Shnyr.MenuMain[6])
            {
            	Shnyr.StopMusic();
            	Shnyr.Instance.destroyApp(false);
            	Shnyr.Instance.notifyDestroyed();
            }
            break;
        }
    }
    
    private void openUrl(String url)
    {
        try
        {
            if(url != null)
            {
                // A scheme is prepended to the given address; after the platform request, music
                // stops and the app exits.
                Shnyr.Instance.platformRequest("http://" + url);
                Shnyr.StopMusic();
                Shnyr.Instance.destroyApp(false);
                Shnyr.Instance.notifyDestroyed();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void showResumeMenu()
    {
        stateStartTime = System.currentTimeMillis();
        // Records whether a game thread is running, which decides how the resume entry restarts
        // play.
        hasSavedGame = GameThread.running;
        screenState = 2;
        setMenu(Shnyr.MenuMainResume);
    }

    public final void enableSound()
    {
        // Each sound change is written to storage at once, together with scores and stage.
        soundOn = true;
       
        Shnyr.ReplayMusic();
        saveSettings();
    }

    public final void disableSound()
    {
        Shnyr.StopMusic();
        soundOn = false;
        saveSettings();
    }

    public final void updateSoundLabel()
    {
        if(soundOn)
        {
            // The same label is written into both menus, at index 1 of the main menu and index 2
            // of the resume menu, so both stay in step.
            Shnyr.MenuMain[1] = Shnyr.MenuMainResume[2] = Shnyr.STR_SOUND_ON;
        } else
        {
            Shnyr.MenuMain[1] = Shnyr.MenuMainResume[2] = Shnyr.STR_SOUND_OFF;
        }
    }

    public final void drawControlsHelp(Graphics g)
    {
        game.paintTitle(g);
        String lines[] = {
            "Управление:", 
            "4, 6 - движение влево, вправо", "1, 2, 3 - прыжок", 
            "5 - удар, огонь", 
            "0 - действие, взять ящик, открыть дверь..."
        };
        int col = 101;
        // The lines sit at fixed y positions and are wrapped to 220 px starting at x 10.
        BitmapFont.drawWrapped(g, lines[0], 10, 30, 220, Shnyr.LEFTTOP, col);
        BitmapFont.drawWrapped(g, lines[1], 10, 50, 220, Shnyr.LEFTTOP, col);
        BitmapFont.drawWrapped(g, lines[2], 10, 70, 220, Shnyr.LEFTTOP, col);
        BitmapFont.drawWrapped(g, lines[3], 10, 94, 220, Shnyr.LEFTTOP, col);
        BitmapFont.drawWrapped(g, lines[4], 10, 110, 220, Shnyr.LEFTTOP, col);
    }
}
