// Stand-in for the phone's camera (MicroEmulator has none): the player Manager gives for
// "capture://video", which is also its own VideoControl. The viewfinder item and every snapshot
// are the same blank light grey 120x90 PNG, built here.
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

class CapturePlayer implements Player, VideoControl {
    private int state = UNREALIZED;

    public void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        if (state < PREFETCHED) {
            state = PREFETCHED;
        }
    }

    /**
     * Unlike a JSR 135 Player, which throws IllegalStateException once closed, this stub goes to
     * STARTED from any state, even CLOSED, and tells no listener.
     */
    public void start() {
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        if (state > REALIZED) {
            state = REALIZED;
        }
    }

    public void close() {
        state = CLOSED;
    }

    /**
     * The time is ignored and 0 returned, whereas a JSR 135 player seeks and returns the media
     * time it actually set.
     */
    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-camera";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        if (type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl")) {
            return this;
        }
        return null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        byte[] png = blankPng();
        return new ImageItem(null, Image.createImage(png, 0, png.length), ImageItem.LAYOUT_CENTER, "viewfinder");
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed");
        }
        if (imageType != null && !imageType.equals("encoding=png")) {
            throw new MediaException("unsupported image type " + imageType);
        }
        return blankPng();
    }

    private static byte[] blankPng() {
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(0xDDDDDD));
        g.fillRect(0, 0, 120, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }
}
