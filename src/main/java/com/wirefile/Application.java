package com.wirefile;

import javax.microedition.midlet.MIDlet;

import unnamed.AppController;

/**
 * The MIDlet the host starts; it hands its life cycle to the AppController.
 */
public class Application extends MIDlet {
    private AppController controller;

    /**
     * The controller is created here, before startApp, and is given this MIDlet.
     */
    public Application() {
        controller = new AppController(this);
    }

    protected void startApp() {
        controller.startApp();
    }

    protected void pauseApp() {
        controller.pauseApp();
    }

    protected void destroyApp(boolean unconditional) {
        AppController.logDestroyed();
    }
}
