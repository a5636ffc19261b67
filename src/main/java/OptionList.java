/*
 * Keeps an AWT Choice and two parallel arrays in step, so a name shown in the list can be turned
 * into its int value, and a value back into its name. Both lookups scan linearly, and with
 * duplicates the first added entry wins.
 */
import java.awt.Choice;
import java.awt.event.ItemListener;

public class OptionList {

    /**
     * Capacity is fixed; adding more than capacity entries throws ArrayIndexOutOfBoundsException.
     */
    public OptionList(int capacity, ItemListener itemlistener)
    {
        choice = new Choice();
        choice.addItemListener(itemlistener);
        names = new String[capacity];
        values = new int[capacity];
        count = 0;
    }

    public final void add(String name, int value)
    {
        choice.addItem(name);
        names[count] = name;
        values[count++] = value;
    }

    // Returns -99 when no entry has the given name
    public final int lookupValue(String name)
    {
        for(int i = 0; i < count; i++)
            if(names[i].equals(name))
                return values[i];

        return -99;
    }

    public final String lookupName(int value)
    {
        for(int i = 0; i < count; i++)
            if(values[i] == value)
                return names[i];

        // An empty string means no entry holds the value.
        return "";
    }

    public String names[];
    public int values[];
    public int count;
    public Choice choice;
}
