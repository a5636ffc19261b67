import java.applet.Applet;
import java.awt.CheckboxMenuItem;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class AppletFrame extends Frame implements ItemListener
{

    public AppletFrame(String title, Applet applet, int width, int height)
    {
        super(title);
        this.applet = applet;
        MenuBar menubar = new MenuBar();
        Menu menu = new Menu("File", true);
        menubar.add(menu);
        // A CheckboxMenuItem fires the ItemEvent that itemStateChanged takes.
        CheckboxMenuItem quit = new CheckboxMenuItem("Quit");
        quit.addItemListener(this);
        menu.add(quit);
        setMenuBar(menubar);
        add("Center", applet);
        setSize(new Dimension(width, height));
        // Shown before init() so the applet is displayable; Component.createImage returns null on
        // a component that is not.
        show();
        applet.init();
        applet.start();
        // init() and start() add the panels after the frame is shown, so it is laid out again.
        validate();
        // Closing the window goes through CloseListener, which exits the JVM.
        addWindowListener(new CloseListener(this));
    }

    public final void itemStateChanged(ItemEvent itemevent)
    {
        String s = (String)itemevent.getItem();
        if(s == "Quit")
        {
            applet.stop();
            applet = null;
            System.exit(0);
        }
    }

    public Applet applet;
}
