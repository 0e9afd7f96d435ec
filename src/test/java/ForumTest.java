import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ForumTest
{
  private static Process server;
  private static int port;

  private static int freePort() throws IOException
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  /** Starts the stand-in from stubs/ and the MIDlet with the JAD's forum URL pointed at it. */
  @BeforeClass
  public static void start() throws Exception
  {
    port = freePort();
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ForumServer.java", "" + port)
        .redirectErrorStream(true).redirectOutput(new File("target/forum.log")).start();
    MidletRunner.waitFor(() -> {
      try (Socket socket = new Socket("127.0.0.1", port))
      {
        return true;
      } catch (IOException e)
      {
        return false;
      }
    });
    String jad = new String(Files.readAllBytes(Paths.get("game.jad")), StandardCharsets.UTF_8);
    Files.write(Paths.get("target/forum.jad"), jad.replace("127.0.0.1:8088", "127.0.0.1:" + port).getBytes(StandardCharsets.UTF_8));
    MidletRunner.start("target/forum.jad");
  }

  @AfterClass
  public static void stop()
  {
    server.destroy();
  }

  private static String[][] rows(BbsPageView view) throws Exception
  {
    return (String[][]) MidletRunner.field(view, "rows");
  }

  private static String[] links(BbsPageView view) throws Exception
  {
    return (String[]) MidletRunner.field(view, "links");
  }

  /** A view of its own whose forum is on this port. */
  private static BbsPageView viewOn(int port) throws Exception
  {
    BbsPageView view = new BbsPageView(GameCanvas.smallFont, 0, 0, 120, 160, "player", 0);
    MidletRunner.member(view, "baseUrl").set(view, "http://127.0.0.1:" + port + "/");
    return view;
  }

  /** Answers every request with status 200 and the body, counting requests; length 0 sends chunks. */
  private static HttpServer serve(byte[] body, long length, int[] requests) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests[0]++;
      exchange.sendResponseHeaders(200, length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  private static void waitForPage(BbsPageView view, String start) throws Exception
  {
    MidletRunner.waitFor(() -> view.loadState == 1 && rows(view)[0][0].startsWith(start));
  }

  private static boolean lists(BbsPageView view, String text) throws Exception
  {
    for (String[] row : rows(view))
    {
      if (String.join("", row).equals(text))
      {
        return true;
      }
    }
    return false;
  }

  /** Moves the selection with the arrow keys to the row holding this link, then fires. */
  private static void follow(String link) throws Exception
  {
    BbsPageView view = Main.game.forum;
    int row = Arrays.asList(links(view)).indexOf(link);
    assertTrue(link, row >= 0);
    while ((Integer) MidletRunner.field(view, "selectedRow") != row)
    {
      Main.game.keyPressed((Integer) MidletRunner.field(view, "selectedRow") < row ? -2 : -1);
    }
    Main.game.keyPressed(-5);
  }

  @Test
  public void browsePostClaimAndReturnToTheGame() throws Exception
  {
    Main.game.keyPressed(-6);
    BbsPageView view = Main.game.forum;
    waitForPage(view, "欢迎");
    follow("board?b=1");
    waitForPage(view, "留言板 (0)");
    follow("1#board?b=1");
    MidletRunner.waitFor(() -> Main.display.getCurrent() instanceof TextBox);
    TextBox box = (TextBox) Main.display.getCurrent();
    assertEquals("player:", box.getString());
    String text = "player:a b&c=d+e%f#g?h 你好";
    box.setString(text);
    view.commandAction(new Command("提交", Command.OK, 1), box);
    waitForPage(view, "留言板 (1)");
    assertTrue(lists(view, "1001: " + text));
    assertTrue(Main.display.getCurrent() == Main.game);
    follow("8#");
    assertEquals("留言板 (0)", rows(view)[0][0]);
    follow("index");
    waitForPage(view, "欢迎");
    assertEquals(0, Game.kindLevels[8]);
    follow("6#8");
    assertEquals(1, Game.kindLevels[8]);
    assertNull(links(view)[3]);
    follow("9#");
    assertNull(Main.game.forum);
    assertEquals(11, Game.state);
  }

  @Test
  public void rowsWrapToTheViewAndCarryTheirLinks() throws Exception
  {
    BbsPageView view = new BbsPageView(GameCanvas.smallFont, 0, 0, 120, 160, "player", 0);
    view.loadUrl("index");
    waitForPage(view, "欢迎");
    String[] welcome = rows(view)[0];
    assertTrue(welcome.length > 1);
    for (String line : welcome)
    {
      assertTrue(GameCanvas.smallFont.stringWidth(line) <= 100);
    }
    assertTrue(String.join("", welcome).endsWith("领取新的技能。"));
    assertNull(links(view)[0]);
    assertArrayEquals(new String[] {"[留言板]"}, rows(view)[1]);
    assertEquals("board?b=1", links(view)[1]);
    assertEquals("7#http://127.0.0.1:" + port + "/index", links(view)[4]);
  }

  /** A page sent in chunks, with no length, longer than the first buffer. */
  @Test
  public void aPageWithoutALengthIsReadWhole() throws Exception
  {
    StringBuilder page = new StringBuilder("~200#");
    for (int i = 0; i < 200; i++)
    {
      page.append("第").append(i).append("行\u0007");
    }
    byte[] body = page.toString().getBytes(StandardCharsets.UTF_8);
    HttpServer chunked = serve(body, 0, new int[1]);
    try
    {
      BbsPageView view = viewOn(chunked.getAddress().getPort());
      view.loadUrl("index");
      MidletRunner.waitFor(() -> view.loadState == 1 && !"正在加载...".equals(rows(view)[0][0]));
      assertEquals(200, rows(view).length);
      assertEquals("第199行", rows(view)[199][0]);
    } finally
    {
      chunked.stop(0);
    }
  }

  @Test
  public void aFailedLoadRetriesOnceThenOffersReload() throws Exception
  {
    BbsPageView view = viewOn(freePort());
    view.loadUrl("index");
    MidletRunner.waitFor(() -> rows(view) != null && "加载失败！".equals(rows(view)[0][0]));
    assertEquals(2, MidletRunner.field(view, "retryCount"));
    assertEquals("0#", links(view)[1]);
    assertEquals(1, MidletRunner.field(view, "selectedRow"));

    byte[] body = "9#only one row\u0007".getBytes(StandardCharsets.UTF_8);
    int[] requests = new int[1];
    HttpServer broken = serve(body, body.length, requests);
    try
    {
      BbsPageView unparsable = viewOn(broken.getAddress().getPort());
      unparsable.loadUrl("index");
      MidletRunner.waitFor(() -> rows(unparsable) != null && "加载失败！".equals(rows(unparsable)[0][0]));
      assertEquals(2, requests[0]);
    } finally
    {
      broken.stop(0);
    }
  }
}
