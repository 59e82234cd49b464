/*
 * Takes one photo from the device camera and passes it to the controller, keeping the raw bytes
 * and file type in public fields. createForm must run before capturePhoto, which appends the
 * camera viewfinder to that form.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture {
    private VCircleController controller;
    private Form form;
    public byte[] photoBytes;
    public String fileType;

    public CameraCapture(final VCircleController controller) {
        super();
        this.controller = controller;
    }

    public final Form createForm() {
        this.form = new Form("Capture Photo");
        this.form.append("Select Capture to take your photo.");
        return this.form;
    }

    public final void capturePhoto() throws IOException, MediaException {
        final Player player = Manager.createPlayer("capture://video");
        player.realize();
        final VideoControl videoControl = (VideoControl)player.getControl("VideoControl");
        // With USE_GUI_PRIMITIVE and a null argument, initDisplayMode returns the viewfinder as a
        // form Item.
        this.form.append((Item)videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
        player.start();
        // no encoding asked: the snapshot comes as PNG
        this.photoBytes = videoControl.getSnapshot(null);
        this.fileType = "png";
        player.close();
        // If the bytes cannot be decoded, image stays null and showPhoto receives null, while
        // photoBytes and fileType are still set.
        Image image = null;
        try {
            image = Image.createImage(this.photoBytes, 0, this.photoBytes.length);
        }
        catch (Exception ex) {
        }
        this.controller.showPhoto(image);
    }
}
