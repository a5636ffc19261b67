public class Record {
    /**
     * Arguments i, j, k fill alpha, beta, gamma; slot starts at -1.
     */
    public Record(int i, int j, int k, long l)
    {
        alpha = i;
        beta = j;
        gamma = k;
        stamp = l;
        slot = -1;
    }

    public int gamma;
    public int beta;
    public int alpha;
    public long stamp;
    public int slot;
}
