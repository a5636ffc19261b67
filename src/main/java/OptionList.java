import java.awt.Choice;
import java.awt.event.ItemListener;

public class OptionList {

    /**
     * Capacity is fixed at i; adding more than i entries throws ArrayIndexOutOfBoundsException.
     */
    public OptionList(int i, ItemListener itemlistener)
    {
        choice = new Choice();
        choice.addItemListener(itemlistener);
        names = new String[i];
        values = new int[i];
        count = 0;
    }

    public final void add(String s, int i)
    {
        choice.addItem(s);
        // Index k of names and values always matches item k of choice.
        names[count] = s;
        values[count++] = i;
    }

    // Returns -99 when no entry has the given name
    public final int lookupValue(String s)
    {
        for(int i = 0; i < count; i++)
            if(names[i].equals(s))
                return values[i];

        return -99;
    }

    public final String lookupName(int i)
    {
        // First match wins; returns "" when no entry has that value.
        for(int j = 0; j < count; j++)
            if(values[j] == i)
                return names[j];

        return "";
    }

    public String names[];
    public int values[];
    public int count;
    public Choice choice;
}
