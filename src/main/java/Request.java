import java.util.Hashtable;

// A platform request: pending until a result arrives.
public class Request {
    public byte[] body;
    public Hashtable headers;
    /**
     * Stays null while the request is pending.
     */
    public byte[] result;
}
