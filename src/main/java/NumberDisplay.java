/*
 * A short-lived number or text label drawn at a map position plus the camera offset. Types 5, 6
 * and 7 draw their text through Shnyr, and the other types build it from digit images. Types 2 and
 * 6 drift upward and finish after a fixed number of frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumberDisplay {

    public int type;
    public String text;
    public int posX; 
    public int posY; 
    public boolean finished;
    public int frames;
    public static Image[] digitImages;

    /**
     * Loads the 11 digit images once, and all instances share them. Any failure during loading is
     * swallowed.
     */
    public static final void loadImages() {
        try {
            if(digitImages == null) {
                digitImages = new Image[11];
                Shnyr.loadImageRes(digitImages, null, "/240/picsNum", false);
            }
        } catch (Exception ex) {}
    }

    public final boolean init(int type, int posX, int posY, String text) {
        this.type = type;
        this.posX = posX;
        this.posY = posY;
        this.text = text;
        this.frames = 0;
        this.finished = false;
        return true;
    }

    public final void render(Graphics g, int offsetX, int offsetY) {
        if(this.type == 6 || this.type == 7 || this.type == 5) {
            Shnyr.drawStringImage(g, text, this.posX + offsetX, this.posY + offsetY, Shnyr.HCENTERVCENTER);
            return;
        }
        try {
            int i = 0;
            int projectedX = 0;
            // Characters are placed 8 px apart, and '+' uses image 10. Any other non-digit makes
            // parseInt throw, which stops the drawing at that character.
            while(i < text.length()) {
                projectedX = i;
                projectedX *= 8;
                int digitIndex;
                if(text.charAt(i) == '+') {
                    digitIndex = 10;
                } else {
                    digitIndex = Integer.parseInt("" + text.charAt(i));
                }
                drawDigit(g, this.posX + offsetX + projectedX, this.posY + offsetY, digitIndex);
                i++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void drawDigit(Graphics g, int x, int y, int digit) {
        GameThread.drawSprite(g, digitImages[digit], x, y, Shnyr.LEFTTOP);
    }

    public final void update() {
        switch(this.type) {
        // Rises 1 px per frame and finishes on the 41st update.
        case 2:
        case 6:
            this.posY--; this.frames++;
            if(this.frames > 40) {
                this.finished = true;
            }
            break;
        }
    }
}
