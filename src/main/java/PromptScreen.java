import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone's link service screen (mode 21): it shows the link that the menu's
 * item 39 opens. The left soft key or fire asks the phone to open it, the right soft key goes
 * back; either ends the prompt.
 */
final class PromptScreen {
    static String url;

    /** key: 5 left soft key or fire, 6 right soft key, 1-4 up, down, left, right, 0 none. */
    static boolean handleKey(int key) {
        if (key == 5) {
            // platformRequest may throw. Any failure is ignored, and the prompt still ends.
            try {
                GameMidlet.getInstance().platformRequest(url);
            } catch (Exception e) {
            }
            return true;
        }
        return key == 6;
    }

    static void draw(Graphics g) {
        // The prompt covers 208 by 208 pixels. x 104 centres the link, and 2 and 206 put the
        // soft-key labels in the bottom corners.
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (url != null) {
            g.drawString(url, 104, 100, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("OK", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Back", 206, 206, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
