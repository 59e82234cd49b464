/*
 * Splash canvas that makes itself the current screen as soon as it is built. It also starts its
 * own thread, which waits about 1.5 seconds and then shows the next screen it was given. paint
 * draws the title and version from the AppController, one just above and one just below the
 * screen's middle line. Building an instance is therefore enough to show it and to schedule the
 * switch.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The start screen: shows the title and version, then the next screen.
 */
public class StartupLoader extends Canvas implements Runnable {
    private Display display;
    private Displayable next;
    private AppController controller;

    public StartupLoader(Display display, Displayable next, AppController controller) {
        this.display = display;
        this.next = next;
        this.controller = controller;
        // Shown before the thread starts, so the sleep times the splash itself.
        display.setCurrent(this);
        new Thread(this).start();
    }

    public void run() {
        try {
            // An interrupt only ends the wait early; the next screen is still shown.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
        }
        display.setCurrent(next);
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(0x006600);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        // Anchored at its bottom edge at h / 2, the title sits just above the centre line. The
        // version below is anchored at its top edge, so the two lines meet in the middle.
        g.drawString(String.valueOf(controller.getAppTitle()), w / 2, h / 2, Graphics.HCENTER | Graphics.BOTTOM);
        g.setFont(Font.getDefaultFont());
        g.drawString("Version " + controller.getVersion(), w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
    }
}
