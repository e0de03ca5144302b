/*
 * Entry point of the program: on first start it builds the GameCanvas, shows it and starts its
 * thread. The static instance gives other code a handle to the running MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet
  extends MIDlet
{
  public GameCanvas canvas = null;
  public static MainMIDlet instance = null;

  public MainMIDlet()
  {
    instance = this;
  }

  public void pauseApp() {
  }

  public void startApp() throws MIDletStateChangeException {
    Displayable current = Display.getDisplay(this).getCurrent();
    // A null screen means a first launch. On a later resume, a screen other than the canvas is set
    // current again.
    if (current == null)
    {
      this.canvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(this.canvas);

      this.canvas.startThread();
    }
    else if (current != this.canvas) {
      Display.getDisplay(this).setCurrent(current);
    }
  }

  public void destroyApp(boolean unconditional)
    throws MIDletStateChangeException
  {
    this.canvas = null;
  }
}
