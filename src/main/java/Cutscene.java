import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cutscene {
    public boolean running;
    public int pictureId;
    public String subtitle;

    public int backgroundType;
    public int barMode;

    public int levelIndex;

    public long startTime;

    public int fadeLevel;

    public void startTimer() {
        deadline = System.currentTimeMillis();
    }

    public long deadline;
    public boolean waiting;

    public int stepIndex;
    public int stepCount;
    public int[] opcodes;
    public int[] opArgs;
    public String[] texts;

    public void reset() {
        loadScript(levelIndex);
        stepIndex = 0;
        pictureId = 0;
        subtitle = null;
        waiting = false;
        running = true;
        word = words[Shnyr.nextInt() % words.length];
    }

    public static String[] words = new String[] {
            "\u041a\u0430\u043a\u0430\u0448\u043a\u0438\u043d\u0434",
            "\u0427\u043c\u044b\u0440\u044e\u043a",
            "\u0421\u0440\u0430\u043a\u0430",
            "\u0411\u043e\u0431\u0438\u043a",
            "\u0428\u043c\u0430\u043b\u044c",
            "\u041c\u044b\u0448\u044c",
            "\u0413\u043d\u0438\u0434\u0430",
            "\u0422\u043e\u0440\u0442\u0438\u043b\u043b\u043e",
            "\u0427\u043e\u0431\u043b\u044f",
            "\u041a\u043e\u043b\u043e\u0442\u0438\u043b\u043e",
            "\u041a\u043e\u043b\u0438\u0442\u043a\u043e",
            "\u0423\u043b\u0438\u0442\u043a\u043e",
            "\u0421\u0438\u0432\u043e\u043f\u043b\u044f\u0441",
            "\u0427\u0435\u0431\u0443\u0440\u0430\u0445\u0442\u0438\u043d",
            "\u041a\u043e\u043d\u044c",
            "\u041f\u0430\u043b\u0442\u0443\u0441",
            "\u0417\u0430\u0447\u0435\u043f\u0438\u043b\u043e"};
    public String word;

    public void loadScript(int level) {
        texts = new String[30];
        opArgs = new int[30];
        opcodes = new int[30];

        try {
            DataInputStream dis = new DataInputStream(Shnyr.Instance.getClass().getResourceAsStream("d" + level));
            backgroundType = dis.readInt();
            stepCount = dis.readInt();
            for (int i = 0; i < stepCount; ++i) {
                opcodes[i] = dis.readInt();
                if (opcodes[i] == 2) opArgs[i] = dis.readInt(); // PAUSE_MS
                if (opcodes[i] == 4) opArgs[i] = dis.readInt(); // SHOW_PHOTO
                if (opcodes[i] == 5) opArgs[i] = dis.readInt();

                if (opcodes[i] == 6) opArgs[i] = dis.readInt(); // FADE_IN
                if (opcodes[i] == 7) opArgs[i] = dis.readInt(); // FADE_OUT
                if (opcodes[i] == 8) opArgs[i] = dis.readInt(); // BLACK_BARS

                if (opcodes[i] == 1) texts[i] = dis.readUTF();	// COMMENT
            }
            dis.close();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    public void play(GameThread th) {
        startTime = System.currentTimeMillis();
        deadline = startTime;
        reset();
        backgroundType = 1;
        while (running) {
            processInput();
            Thread.yield();
            step();
            Thread.yield();
            th.refreshScreen();
            Thread.yield();
        }
    }

    public void processInput() {
        if ((GameCanvas.keyMask & GameThread.keyPause) != 0) {
            if ((GameCanvas.pendingKey & GameThread.keyPause) == 0) running = false;
        }

        if ((GameCanvas.keyMask & GameThread.keyCycle) != 0) {
            if ((GameCanvas.pendingKey & GameThread.keyCycle) == 0) runUntilText();
        }
        if ((GameCanvas.keyMask & GameThread.keyAction) != 0) {
            if ((GameCanvas.pendingKey & GameThread.keyAction) == 0) runUntilText();
        }

        GameCanvas.pendingKey = GameCanvas.keyMask;
    }

    public void runUntilText() {
        do {
            waiting = true;
            deadline = 0;
            step();
            step();
        } while (opcodes[stepIndex] != 1 && running);
    }

    public void step() {
        if (!waiting) {
            waiting = true;

            if (opcodes[stepIndex] == 1) { // COMMENT
                subtitle = texts[stepIndex];
                deadline = System.currentTimeMillis() + 5000;
            }
            if (opcodes[stepIndex] == 3) { // CLEAR_SUBTITLE
                subtitle = null; startTimer();
            }
            if (opcodes[stepIndex] == 4) { // SHOW_PHOTO
                pictureId = opArgs[stepIndex]; startTimer();
            }
            if (opcodes[stepIndex] == 8) { // BLACK_BARS
                barMode = opArgs[stepIndex]; startTimer();
            }
            if (opcodes[stepIndex] == 6) { // FADE_IN
                deadline = System.currentTimeMillis() + opArgs[stepIndex];
                fadeLevel = 100 + (int) ((System.currentTimeMillis() - deadline) * 100 / opArgs[stepIndex]);
            }
            if (opcodes[stepIndex] == 7) { // FADE_OUT
                fadeLevel = 0; subtitle = null; pictureId = 0;
                deadline = System.currentTimeMillis() + opArgs[stepIndex];
            }
            if (opcodes[stepIndex] == 2) { // PAUSE_MS
                deadline = System.currentTimeMillis() + opArgs[stepIndex];
            }
        } else {
            if (opcodes[stepIndex] == 6) { // FADE_IN
                fadeLevel = 100 + (int) ((System.currentTimeMillis() - deadline) * 100 / opArgs[stepIndex]);
            }
            if (opcodes[stepIndex] == 7) { // FADE_OUT
                fadeLevel = -(int) ((System.currentTimeMillis() - deadline) * 100 / opArgs[stepIndex]);
            }
            if (System.currentTimeMillis() > deadline) {
                if (opcodes[stepIndex] == 6) fadeLevel = 100; // FADE_IN
                if (opcodes[stepIndex] == 7) fadeLevel = 0; // FADE_OUT
                waiting = false;
                stepIndex++;
            }
            if (stepIndex == stepCount) {
                running = false;
            }
        }
    }

    public void paint(Graphics g) {
        if (backgroundType == 1) {
            GameCanvas.game.paintAll(g);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 240, 320);
        }

        if (barMode == 2) {
            g.setColor(0x0);
            g.fillRect(0, 0, 240, 20 * fadeLevel / 100);
            g.fillRect(0, Shnyr.SCREEN_H - 60 * fadeLevel / 100, 240, 60 * fadeLevel / 100);
        }

        if (barMode == 1) {
            g.setColor(0x0);
            g.fillRect(0, 0, 240, 60 * fadeLevel / 100);
            g.fillRect(0, Shnyr.SCREEN_H - 20 * fadeLevel / 100, 240, 20 * fadeLevel / 100);
        }

        paintSubtitle(g);

        if (pictureId != 0) {
            int y = 274;
            if (barMode == 1) y = 20;
            switch (pictureId) {
                case 1: {
                    Image image = GameThread.sprites[0];
                    g.drawImage(image, 5, y + image.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
                    Shnyr.drawStringImage(g, "\u0428\u043d\u0443\u0440", 5, y - 12, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 2: {
                    Image image = GameThread.sprites[17];
                    g.drawImage(image, 5, y + image.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
                    g.drawImage(GameThread.sprites[21], 5, y - 16 + image.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
                    if (word != null && word != "") {
                        Shnyr.drawStringImage(g, word, 5, y - 18, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                }
                case 3:
                    GameThread.drawSpriteCentered(g, GameThread.sprites[199], 30, y + 20);
                    GameThread.drawSpriteCentered(g, GameThread.sprites[112], 27, y + 20-15);
                    Shnyr.drawStringImage(g, "\u041a\u0440\u0435\u0432\u0435\u0434\u043a\u043e", 5, y - 18, Graphics.LEFT | Graphics.TOP);
                    break;
            }
        }

        if (fadeLevel == 100) {
            Shnyr.drawStringImage(g, "*:\u0414\u0430\u043b\u0435\u0435", 10, 310, Graphics.LEFT | Graphics.TOP);
            Shnyr.drawStringImage(g, "#:\u041f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c", 230, 310, Graphics.RIGHT | Graphics.TOP);
        }
    }

    public void paintSubtitle(Graphics g) {
        if (subtitle != null) {
            if (barMode == 2) {
                BitmapFont.drawWrapped(g, subtitle, 60, 270, 170, Graphics.LEFT | Graphics.TOP, 101);
            }
            if (barMode == 1) {
                BitmapFont.drawWrapped(g, subtitle, 60, 10, 170, Graphics.LEFT | Graphics.TOP, 101);
            }
        }

    }
}
