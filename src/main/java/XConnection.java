import javax.microedition.io.Connection;

/**
 * The connection BbsPageView takes for addresses starting with "sms"; the forum's http base URL
 * never does, so it only has to be a Connection.
 */
public final class XConnection implements Connection {
   /**
    * Holds nothing, so closing has nothing to release.
    */
   public void close() {
   }
}
