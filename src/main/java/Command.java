/**
 * Carries an integer type code and an (x, y) pair as public fields.
 */
public class Command {
    public Command(int type, int x, int y)
    {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public int type;
    public int x;
    public int y;
}
