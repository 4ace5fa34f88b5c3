/*
 * Plays a scripted cutscene read from the resource "d" plus the level number: a background type, a
 * step count, then for each step an opcode with an int argument or a UTF subtitle. play() blocks
 * its caller and loops over input, step() and a screen refresh until running is cleared. step()
 * works in two phases per script entry: the first call applies the entry's effect and sets
 * deadline, and later calls animate fades and advance once that time has passed. paint() draws
 * only from the fields that step() writes (subtitle, pictureId, barMode, fadeLevel), over either
 * the live game scene or a white screen.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cutscene {
    /**
     * Loop flag for play(); cleared by the pause key or when stepIndex passes the last step.
     */
    public boolean running;
    public int pictureId;
    public String subtitle;

    /**
     * 1 draws the game scene behind the cutscene; any other value fills the screen white. play()
     * sets it to 1 after reset(), replacing the value read from the script.
     */
    public int backgroundType;
    /**
     * 1 gives a 60 px top bar and a 20 px bottom bar with the subtitle at the top; 2 gives the
     * reverse, with the subtitle at the bottom.
     */
    public int barMode;

    public int levelIndex;

    public long startTime;

    /**
     * Percentage from 0 to 100 that scales the bar heights; the key hints appear only at exactly
     * 100.
     */
    public int fadeLevel;

    /**
     * Sets the deadline to now, so the step ends on the first later step() call that sees the
     * clock strictly past it.
     */
    public void startTimer() {
        deadline = System.currentTimeMillis();
    }

    /**
     * Absolute time in ms from System.currentTimeMillis() at which the current step may advance.
     */
    public long deadline;
    /**
     * False means the effect of the step at stepIndex has not been applied yet.
     */
    public boolean waiting;

    public int stepIndex;
    public int stepCount;
    /**
     * Parallel arrays indexed by step, each with a fixed capacity of 30 entries.
     */
    public int[] opcodes;
    public int[] opArgs;
    public String[] texts;

    /**
     * Reloads the script from levelIndex, so levelIndex must be set before play(), then rewinds to
     * the first step with no picture or subtitle.
     */
    public void reset() {
        loadScript(levelIndex);
        stepIndex = 0;
        pictureId = 0;
        subtitle = null;
        waiting = false;
        running = true;
        // Picks the caption for portrait 2 from the shared cyclic random table using a modulo
        // index.
        word = words[Shnyr.nextInt() % words.length];
    }

    public static String[] words = new String[] {
            "Какашкинд",
            "Чмырюк",
            "Срака",
            "Бобик",
            "Шмаль",
            "Мышь",
            "Гнида",
            "Тортилло",
            "Чобля",
            "Колотило",
            "Колитко",
            "Улитко",
            "Сивопляс",
            "Чебурахтин",
            "Конь",
            "Палтус",
            "Зачепило"};
    public String word;

    /**
     * Reads opcodes 2, 4, 5, 6, 7 and 8 with one int argument each and opcode 1 with a UTF string;
     * other opcodes have no payload. In step(), opcode 5 and any opcode without a case set no
     * deadline, so they only wait for the deadline left by the previous step.
     */
    public void loadScript(int level) {
        texts = new String[30];
        opArgs = new int[30];
        opcodes = new int[30];

        try {
            // For example, level 3 opens the resource "d3" relative to the package of the MIDlet
            // class.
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

                if (opcodes[i] == 1) texts[i] = dis.readUTF();	// SUBTITLE
            }
            dis.close();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * startTime and deadline are set before reset(), and backgroundType is forced to 1 after it,
     * so the script's value is overridden.
     */
    public void play(GameThread th) {
        startTime = System.currentTimeMillis();
        deadline = startTime;
        reset();
        backgroundType = 1;
        // The yields after each phase give other threads, such as the painting thread, time on the
        // CPU between steps.
        while (running) {
            processInput();
            Thread.yield();
            step();
            Thread.yield();
            th.refreshScreen();
            Thread.yield();
        }
    }

    /**
     * Edge detection: a key acts only when it is down in keyMask but was not down in the previous
     * snapshot, pendingKey, so a held key fires once. The pause key ends the cutscene, and the
     * other two keys skip ahead to the next subtitle.
     */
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

    /**
     * The first branch starts the step at stepIndex and the else branch waits for its deadline.
     */
    public void step() {
        if (!waiting) {
            waiting = true;

            // A subtitle stays on screen for 5000 ms unless it is skipped.
            if (opcodes[stepIndex] == 1) { // SUBTITLE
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
            // fadeLevel starts near 0 because now minus deadline is about minus the duration.
            if (opcodes[stepIndex] == 6) { // FADE_IN
                deadline = System.currentTimeMillis() + opArgs[stepIndex];
                fadeLevel = 100 + (int) ((System.currentTimeMillis() - deadline) * 100 / opArgs[stepIndex]);
            }
            if (opcodes[stepIndex] == 7) { // FADE_OUT
                // The fade-out clears the subtitle and portrait at once; the bars then shrink from
                // 100 to 0.
                fadeLevel = 0; subtitle = null; pictureId = 0;
                deadline = System.currentTimeMillis() + opArgs[stepIndex];
            }
            if (opcodes[stepIndex] == 2) { // PAUSE_MS
                deadline = System.currentTimeMillis() + opArgs[stepIndex];
            }
        } else {
            // Fade-in trace with a 1000 ms argument, 250 ms in: now minus deadline is -750, so 100
            // - 75 gives fadeLevel 25. Fade-out uses the negated ratio, which falls from 100 to 0.
            if (opcodes[stepIndex] == 6) { // FADE_IN
                fadeLevel = 100 + (int) ((System.currentTimeMillis() - deadline) * 100 / opArgs[stepIndex]);
            }
            if (opcodes[stepIndex] == 7) { // FADE_OUT
                fadeLevel = -(int) ((System.currentTimeMillis() - deadline) * 100 / opArgs[stepIndex]);
            }
            if (System.currentTimeMillis() > deadline) {
                // Snaps to the exact end value, since the integer ratio rarely lands on it on the
                // last frame.
                if (opcodes[stepIndex] == 6) fadeLevel = 100; // FADE_IN
                if (opcodes[stepIndex] == 7) fadeLevel = 0; // FADE_OUT
                waiting = false;
                stepIndex++;
            }
            // Ends playback once the index moves past the last loaded step.
            if (stepIndex == stepCount) {
                running = false;
            }
        }
    }

    /**
     * Uses a fixed 240x320 layout.
     */
    public void paint(Graphics g) {
        if (backgroundType == 1) {
            GameCanvas.game.paintAll(g);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 240, 320);
        }

        // With fadeLevel 50 in mode 2, the top bar is 10 px high and the bottom bar is 30 px high
        // starting at y 290.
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

        // The portrait sits near the bottom edge, or near the top when barMode 1 puts the subtitle
        // there. Images are bottom-anchored at y plus their height, so their top edge is at y, and
        // the name label goes 12 or 18 px above.
        if (pictureId != 0) {
            int y = 274;
            if (barMode == 1) y = 20;
            switch (pictureId) {
                case 1: {
                    Image image = GameThread.sprites[0];
                    g.drawImage(image, 5, y + image.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
                    Shnyr.drawStringImage(g, "Шнур", 5, y - 12, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 2: {
                    Image image = GameThread.sprites[17];
                    g.drawImage(image, 5, y + image.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
                    g.drawImage(GameThread.sprites[21], 5, y - 16 + image.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
                    // The random name label is drawn only when reset() has chosen one.
                    if (word != null && word != "") {
                        Shnyr.drawStringImage(g, word, 5, y - 18, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                }
                case 3:
                    GameThread.drawSpriteCentered(g, GameThread.sprites[199], 30, y + 20);
                    GameThread.drawSpriteCentered(g, GameThread.sprites[112], 27, y + 20-15);
                    Shnyr.drawStringImage(g, "Креведко", 5, y - 18, Graphics.LEFT | Graphics.TOP);
                    break;
            }
        }

        // The key hints show only while no fade is partway through.
        if (fadeLevel == 100) {
            Shnyr.drawStringImage(g, "*:Далее", 10, 310, Graphics.LEFT | Graphics.TOP);
            Shnyr.drawStringImage(g, "#:Пропустить", 230, 310, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * The text starts at x 60, to the right of the portrait, and wraps at width 170; its y places
     * it inside the larger bar for each mode.
     */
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
