/*
 * MIDlet entry point: creates the GameCanvas on the first startApp, then forwards start, pause and
 * destroy calls to it.
 */
import javax.microedition.midlet.MIDlet;

public final class New_Legends extends MIDlet {
    public GameCanvas canvas;
    public New_Legends() {
    }

    public final void pauseApp() {
        canvas.pause();
    }

    public final void destroyApp(boolean flag) {
        canvas.requestExit(flag);
    }

    public final void startApp() {
        if(canvas == null) {
            canvas = new GameCanvas(this);
        }
        canvas.resume();
    }

}
