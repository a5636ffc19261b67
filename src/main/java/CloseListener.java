/*
 * Ends the whole program with System.exit(0) when the window's close button is pressed; iconify
 * and deiconify do nothing, and bindFrame keeps no reference to the frame.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class CloseListener extends WindowAdapter
{

    public CloseListener(AppletFrame frame)
    {
        bindFrame(frame);
    }

    public final void windowClosing(WindowEvent windowevent)
    {
        System.exit(0);
    }

    public final void windowDeiconified(WindowEvent windowevent)
    {
    }

    public final void windowIconified(WindowEvent windowevent)
    {
    }

    public final void bindFrame(AppletFrame frame)
    {
    }
}
