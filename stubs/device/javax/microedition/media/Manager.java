// Stand-in for javax.microedition.media.Manager of the Mobile Media API (JSR 135). MicroEmulator's
// own Manager returns null from createPlayer(String) for every locator, so this one replaces it:
// the stubs jar must come BEFORE the MicroEmulator jars on the class path. It gives only what the
// project's CameraCapture calls: a player for "capture://" locators, backed by the camera stand-in.
package javax.microedition.media;

import java.io.IOException;

public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // Null: NullPointerException here, IllegalArgumentException in real Manager.
        if (!locator.startsWith("capture://")) {
            throw new MediaException("unsupported locator " + locator);
        }
        return new CapturePlayer();
    }
}
