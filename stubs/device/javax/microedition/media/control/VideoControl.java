// Stand-in for javax.microedition.media.control.VideoControl of the Mobile Media API (JSR 135),
// which no registry serves and MicroEmulator lacks. Only what the project's CameraCapture calls
// (in the API, USE_GUI_PRIMITIVE and initDisplayMode come from GUIControl).
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);

    byte[] getSnapshot(String imageType) throws MediaException;
}
