public class Command {
    /**
     * Arguments i, j, k fill type, x, y.
     */
    public Command(int i, int j, int k)
    {
        type = i;
        x = j;
        y = k;
    }

    public int type;
    public int x;
    public int y;
}
