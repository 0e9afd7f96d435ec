/**
 * Holds a name paired with an integer index and a byte kind.
 */
public final class NamedValue {
   public String name;
   public int index;
   public byte kind;
}
