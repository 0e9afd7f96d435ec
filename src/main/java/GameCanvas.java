/*
 * Holds shared screen, font, random-source and device settings, filled once by the static block
 * and the constructor. The constructor reads the screen size, takes a two-character device code
 * from the end of the MIDlet-Description property, snaps the height to a few fixed values and
 * flags some devices as special. It also creates a back buffer when Game.useBuffer is set.
 * mapKeyCode turns raw key codes into game codes, using a separate mapping on platform type 2.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas
{

  static byte platformType;
  static int screenWidth;
  static int screenHeight;
  static final Font smallFont;
  static final int fontCharWidth;
  static final int fontHeight;
  static int lastKeyCode = -1;
  static Random random;
  static MusicPlayer musicPlayer;
  static boolean specialDevice;
  static String deviceCode;
  static Graphics bufferGraphics;
  static Image backBuffer;
  static boolean enabled;
  static String labels[];

  public GameCanvas()
  {
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    ((MIDlet) (Main.instance)).getAppProperty("MIDlet-Version");
    String ds = ((MIDlet) (Main.instance)).getAppProperty("MIDlet-Description");
    // The description must be at least two characters long, or substring throws.
    deviceCode = ds.substring(ds.length() - 2, ds.length());
    if (deviceCode.equals("E2") || deviceCode.equals("73") || deviceCode.equals("L6") || deviceCode.equals("08"))
    {
      specialDevice = true;
    }
    // Height snapping: 176x144 becomes 208, 179 becomes 205, 161 to 207 becomes 204, 129 to 150
    // becomes 149, 127 becomes 128, and anything below 127 becomes 116.
    if (screenWidth == 176 && screenHeight == 144)
    {
      screenHeight = 208;
    }
    if (screenHeight == 179)
    {
      screenHeight = 205;
    } else
    {
      if (screenHeight > 160 && screenHeight < 208)
      {
        screenHeight = 204;
      }
    }
    if (screenHeight > 128 && screenHeight <= 150)
    {
      screenHeight = 149;
    }
    if (screenHeight == 127)
    {
      screenHeight = 128;
    }
    if (screenHeight < 127)
    {
      screenHeight = 116;
    }
    // Any snapped height sets platform type 2, which changes key mapping.
    if (screenHeight == 204 || screenHeight == 205 || screenHeight == 149 || screenHeight == 116)
    {
      platformType = 2;
      specialDevice = true;
    }
    System.out.println((new StringBuffer()).append("motoDevice=").append(specialDevice).toString());
    if (Game.useBuffer)
    {
      backBuffer = Image.createImage(screenWidth, screenHeight);
      bufferGraphics = backBuffer.getGraphics();
    }
  }

  public void paint(Graphics gg)
  {
  }

  public static int mapKeyCode(int keyCode)
  {
    // Negative codes map like their positive value; on platform type 2, codes 1, 6, 2 and 5 return
    // 1 to 4 directly.
    int code = Math.abs(keyCode);
    if (platformType == 2)
    {
      switch (code)
      {
      case 1: // '\001'
        return 1;

      case 6: // '\006'
        return 2;

      case 2: // '\002'
        return 3;

      case 5: // '\005'
        return 4;
      }
    }
    switch (code)
    {

    case 20: // '\024'
      code = 5;
      break;

    case 11: // '\013'
      code = 7;
      break;

    // Codes 21 and 22 map to 6 and 7 on device E2, and to 7 and 6 on all others.
    case 21: // '\025'
      code = deviceCode.equals("E2") ? 6 : 7;
      break;

    case 22: // '\026'
      code = deviceCode.equals("E2") ? 7 : 6;
      break;
    }
    return code;
  }

  static 
  {
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    fontCharWidth = smallFont.charWidth('\u5BBD');
    fontHeight = smallFont.getHeight();
    random = new Random();
    specialDevice = false;
    enabled = true;
  }
}
