/**
 * A cell position, colour id and long expiry, kept in public mutable fields with no methods.
 */
public class Record {
    /**
     * status starts at -1.
     */
    public Record(int x, int y, int colorId, long expiry)
    {
        this.x = x;
        this.y = y;
        this.colorId = colorId;
        this.expiry = expiry;
        status = -1;
    }

    public int colorId;
    public int y;
    public int x;
    public long expiry;
    public int status;
}
