/*
 * Draws a three-by-three icon menu and moves a selection box over it with the keypad, showing the
 * selected entry's label as the title. menuTitles, menuIcons and menuImages are all indexed
 * [vertical][horizontal]. selectedColumn picks the line and selectedRow the place across it, which
 * matches how paint positions the cells. startAnimation runs a java.util.Timer that repaints every
 * refreshDelay milliseconds while frameTick shrinks the box. stopAnimation only raises a flag,
 * which the timer task acts on during its next run.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas
extends Canvas {
    /**
     * Timer period in milliseconds. Since frameTick cycles through six values, one full pulse of
     * the box lasts 6 × 160 = 960 ms.
     */
    private short refreshDelay = 160;
    /**
     * Pixel inset of the selection box. The timer cycles it 1, 2, 3, 4, 5, 0, and every key press
     * sets it back to 0.
     */
    private int frameTick = 0;
    private Timer timer;
    private boolean stopRequested = false;
    private int screenWidth;
    private int screenHeight;
    private int cellWidth;
    private int cellHeight;
    private int iconWidth;
    private int iconHeight;
    private int iconOffsetX;
    private int iconOffsetY;
    private int marginX;
    private int marginY;
    /**
     * Horizontal index, 0 to 2; paint multiplies it by cellWidth to get the x position.
     */
    public int selectedRow;
    /**
     * Vertical index, 0 to 2; paint multiplies it by cellHeight, and it is the first index into
     * each table.
     */
    public int selectedColumn;
    private static final String[][] menuTitles = new String[][]{{"Summary", "Food", "Activity"}, {"Analysis", "Charts", "Profile"}, {"Help", "V-Circles", "Exit"}};
    private static final String[][] menuIcons;
    private Image[][] menuImages;
    private AppController midlet;

    public MenuCanvas(AppController midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(false);
        this.setTitle("Wirefile");
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // Size is read only here. For a 176 × 208 canvas, cells are 58 × 69 and the box is 50 ×
        // 61, with margins of 4; the margins are always 4, since the box is 8 smaller. Icons start
        // 19 and 24 pixels into their cell.
        this.cellWidth = this.screenWidth / 3;
        this.cellHeight = this.screenHeight / 3;
        this.iconWidth = this.cellWidth - 8;
        this.iconHeight = this.cellHeight - 8;
        this.iconOffsetX = (this.cellWidth - 20) / 2;
        this.iconOffsetY = (this.cellHeight - 20) / 2;
        this.marginX = (this.cellWidth - this.iconWidth) / 2;
        this.marginY = (this.cellHeight - this.iconHeight) / 2;
        this.menuImages = new Image[3][3];
        // A failed load ends the loop at that image; the error is printed and any slots not yet
        // reached stay null.
        try {
            for (byte i = 0; i < 3; ++i) {
                for (byte j = 0; j < 3; ++j) {
                    this.menuImages[i][j] = Image.createImage("/images/" + menuIcons[i][j]);
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Starts on the second cell of the top line, so the title becomes menuTitles[0][1],
        // "Food".
        this.selectedRow = 1;
        this.selectedColumn = 0;
        this.setTitle(menuTitles[this.selectedColumn][this.selectedRow]);
    }

    public final void startAnimation() {
        this.frameTick = 0;
        // A timer still running, or still to act on a stop request, gives way to the new one.
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.stopRequested = false;
        TimerTask task = new TimerTask(){
            private final MenuCanvas canvas;
            {
                this.canvas = MenuCanvas.this;
            }
            @Override
            public final void run() {
                // A pending stop is honoured first by cancelling both the task and the timer and
                // clearing the flag. That same run still advances the tick and repaints once more.
                if (MenuCanvas.isStopRequested(this.canvas)) {
                    this.cancel();
                    MenuCanvas.getTimer(this.canvas).cancel();
                    MenuCanvas.setTimer(this.canvas, null);
                    MenuCanvas.setStopRequested(this.canvas, false);
                }
                // With 6 reset to 0, the tick goes 1 to 5 and then 0, so the inset ranges from 0
                // to 5 pixels.
                MenuCanvas.incrementTick(this.canvas);
                if (MenuCanvas.getTick(this.canvas) > 5) {
                    MenuCanvas.setTick(this.canvas, 0);
                }
                this.canvas.repaint();
            }
        };
        this.timer = new Timer();
        this.timer.schedule(task, 0L, this.refreshDelay);
    }

    /**
     * Does nothing when no timer exists. Otherwise the stop takes effect on the timer's next run,
     * up to one period later.
     */
    public final void stopAnimation() {
        if (this.timer != null) {
            this.stopRequested = true;
        }
    }

    @Override
    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        for (byte row = 0; row < 3; ++row) {
            for (byte col = 0; col < 3; ++col) {
                if (row == this.selectedRow && col == this.selectedColumn) {
                    g.setColor(0xFF0000);
                    // Two rectangles one pixel apart form a two-pixel red border, and each tick
                    // pulls both in by one pixel per side. For example, tick 3 on a 50-wide box
                    // gives widths 44 and 42.
                    g.drawRect(row * this.cellWidth + this.marginX + this.frameTick, col * this.cellHeight + this.marginY + this.frameTick, this.iconWidth - this.frameTick * 2, this.iconHeight - this.frameTick * 2);
                    g.drawRect(row * this.cellWidth + this.marginX + this.frameTick + 1, col * this.cellHeight + this.marginY + this.frameTick + 1, this.iconWidth - this.frameTick * 2 - 2, this.iconHeight - this.frameTick * 2 - 2);
                }
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the offsets place the image's
                // top-left corner. The icon is drawn after the box, so it paints over the box
                // where they overlap.
                g.drawImage(this.menuImages[col][row], row * this.cellWidth + this.iconOffsetX, col * this.cellHeight + this.iconOffsetY, 20);
            }
        }
    }

    @Override
    public final void keyPressed(int keyCode) {
        // These are the MIDP game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. UP and DOWN
        // stop at the edges. LEFT and RIGHT step through all nine cells in reading order and wrap,
        // so RIGHT on the bottom-right cell returns to the top-left.
        switch (this.getGameAction(keyCode)) {
            case 1: {
                if (this.selectedColumn <= 0) break;
                --this.selectedColumn;
                break;
            }
            case 5: {
                if (this.selectedRow < 2) {
                    ++this.selectedRow;
                    break;
                }
                this.selectedRow = 0;
                if (this.selectedColumn < 2) {
                    ++this.selectedColumn;
                    break;
                }
                this.selectedColumn = 0;
                break;
            }
            case 2: {
                if (this.selectedRow > 0) {
                    --this.selectedRow;
                    break;
                }
                this.selectedRow = 2;
                if (this.selectedColumn > 0) {
                    --this.selectedColumn;
                    break;
                }
                this.selectedColumn = 2;
                break;
            }
            case 6: {
                if (this.selectedColumn < 2) {
                    ++this.selectedColumn;
                }
                break;
            }
            // FIRE leaves the selection as it is and hands control to the controller; as the last
            // case, it needs no break.
            case 8: {
                this.midlet.handleMenuSelection();
            }
        }
        // Runs for every key, including ones with no matching action, so the pulse always restarts
        // from an inset of 0.
        this.setTitle(menuTitles[this.selectedColumn][this.selectedRow]);
        this.frameTick = 0;
        this.repaint();
    }

    /**
     * These static accessors let the anonymous TimerTask read and change the canvas's private
     * animation fields; each setter returns the value it stored.
     */
    public static boolean isStopRequested(MenuCanvas canvas) {
        return canvas.stopRequested;
    }

    public static Timer getTimer(MenuCanvas canvas) {
        return canvas.timer;
    }

    public static Timer setTimer(MenuCanvas canvas, Timer timer) {
        canvas.timer = timer;
        return timer;
    }

    public static boolean setStopRequested(MenuCanvas canvas, boolean stopRequested) {
        canvas.stopRequested = stopRequested;
        return stopRequested;
    }

    /**
     * Post-increment, so it returns the tick as it was before the increase.
     */
    public static int incrementTick(MenuCanvas canvas) {
        return canvas.frameTick++;
    }

    public static int getTick(MenuCanvas canvas) {
        return canvas.frameTick;
    }

    public static int setTick(MenuCanvas canvas, int frameTick) {
        canvas.frameTick = frameTick;
        return frameTick;
    }

    static {
        String[] arrstring = new String[3];
        arrstring[0] = "binoc.png";
        arrstring[1] = "knifefork.png";
        arrstring[2] = "ball.png";
        String[] arrstring2 = new String[3];
        arrstring2[0] = "analysis.png";
        arrstring2[1] = "chart.png";
        arrstring2[2] = "personal.png";
        String[] arrstring3 = new String[3];
        arrstring3[0] = "help.png";
        arrstring3[1] = "circle.png";
        arrstring3[2] = "exit.png";
        menuIcons = new String[][]{arrstring, arrstring2, arrstring3};
    }
}
