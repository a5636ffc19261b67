public class Record {
    /**
     * Arguments i, j, k fill x, y, colorId; status starts at -1.
     */
    public Record(int i, int j, int k, long l)
    {
        x = i;
        y = j;
        colorId = k;
        expiry = l;
        status = -1;
    }

    public int colorId;
    public int y;
    public int x;
    public long expiry;
    public int status;
}
