/*
 * Checks the archive and sprite model readers on bytes built here. archive writes a three-entry
 * pack to target/paks, where PackedResources finds it by name. The tests read it back through
 * plain lookups, a load from a named pipe filled in two writes, keys matched after their first
 * byte, and an LZSS entry. Two sprite models differ only in the attack-box flag, and the last test
 * checks that everything after that flag reads alike.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The archive and sprite model formats, read without the emulator. */
public class FormatTest
{
  private static final byte[] LZSS = {10, 11, 12, 33, 3, 'a', 'b', (byte) 0xEE, (byte) 0xF3};
  private static final byte[] PLAIN = "plain".getBytes(StandardCharsets.US_ASCII);
  /**
   * Thirteen bytes long, so its length field ends in byte 13, the same value that ends each index
   * entry.
   */
  private static final byte[] THIRTEEN = "thirteen byte".getBytes(StandardCharsets.US_ASCII);

  /** Header, then the index with a CR after each entry and one empty segment at its end. */
  private static PackedResources archive() throws Exception
  {
    ByteArrayOutputStream index = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(index);
    byte[][] payloads = {LZSS, PLAIN, THIRTEEN};
    String[] names = {"z.bin", "p", "thirteen"};
    for (int i = 0; i < names.length; i++)
    {
      // Each entry is a 4-byte length, the name without its leading '/', then a CR.
      out.writeInt(payloads[i].length);
      out.writeBytes(names[i]);
      out.write(13);
    }
    // The extra CR leaves one empty segment after the last entry.
    out.write(13);
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    DataOutputStream head = new DataOutputStream(file);
    int size = LZSS.length + PLAIN.length + THIRTEEN.length;
    // Total file length: 12 header bytes, an index of 10 + 6 + 13 + 1 = 30 bytes and 9 + 5 + 13 =
    // 27 payload bytes, 69 in all.
    head.writeInt(12 + index.size() + size);
    head.writeInt(index.size());
    head.writeInt(names.length);
    index.writeTo(file);
    for (byte[] payload : payloads)
    {
      file.write(payload);
    }
    Files.createDirectories(Paths.get("target/paks"));
    Files.write(Paths.get("target/paks/test.pak"), file.toByteArray());
    PackedResources resources = new PackedResources("/test.pak", true);
    assertTrue(resources.loaded);
    return resources;
  }

  @Test
  public void theIndexGivesEachEntryItsLengthAndRunningOffset() throws Exception
  {
    PackedResources resources = archive();
    assertArrayEquals(PLAIN, resources.getBytes("/p"));
    assertArrayEquals(THIRTEEN, resources.getBytes("/thirteen"));
    // Entries follow in index order, each starting where the previous payload ends: 0, 9 and 14.
    assertEquals(2, resources.indexOf("/thirteen"));
  }

  /** Through a pipe the archive comes in two pieces, so a single read gets only the first. */
  @Test
  public void anArchiveThatArrivesInPiecesIsReadWhole() throws Exception
  {
    archive();
    byte[] whole = Files.readAllBytes(Paths.get("target/paks/test.pak"));
    Files.deleteIfExists(Paths.get("target/paks/piecewise.pak"));
    // Needs mkfifo, so a Unix-like host; opening the pipe blocks until both the reader and the
    // writer have it open.
    new ProcessBuilder("mkfifo", "target/paks/piecewise.pak").start().waitFor();
    Thread writer = new Thread(() -> {
      try (OutputStream out = new FileOutputStream("target/paks/piecewise.pak"))
      {
        // The last 8 bytes, all inside the thirteen-byte entry, arrive 300 ms later, so a reader
        // that stopped after its first read would miss them.
        out.write(whole, 0, whole.length - 8);
        out.flush();
        Thread.sleep(300);
        out.write(whole, whole.length - 8, 8);
      } catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    });
    writer.start();
    PackedResources resources = new PackedResources("/piecewise.pak", true);
    writer.join();
    assertTrue(resources.loaded);
    assertArrayEquals(THIRTEEN, resources.getBytes("/thirteen"));
  }

  @Test
  public void keysSkipTheirFirstByteAndMatchWholeNames() throws Exception
  {
    PackedResources resources = archive();
    assertEquals(1, resources.indexOf("/p"));
    // The key's first character is skipped, so any character before p finds the same entry.
    assertEquals(1, resources.indexOf("xp"));
    // Neither a prefix nor a longer name matches; only whole names do.
    assertEquals(-1, resources.indexOf("/thirtee"));
    assertEquals(-1, resources.indexOf("/pp"));
    assertEquals(-1, resources.indexOf("/missing"));
    assertNull(resources.getBytes("/missing"));
  }

  @Test
  public void lzssEntriesDecodeLiteralsAndOverlappingMatches() throws Exception
  {
    assertEquals("abababab", new String(archive().getBytes("/z.bin"), StandardCharsets.US_ASCII));
  }

  @Test
  public void utf8DecodingDropsTheFirstCharacter()
  {
    byte[] bytes = "..~é中x".getBytes(StandardCharsets.UTF_8);
    // From byte 2 the characters are '~', é, 中 and x, and the first of them is dropped.
    assertEquals("é中x", PackedResources.decodeUtf8(bytes, 2, bytes.length - 2));
  }

  private static byte[] model(boolean attackBox) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(1);
    out.writeShort(1);
    out.writeShort(2);
    out.writeShort(3);
    out.writeByte(16);
    out.writeByte(24);
    out.writeShort(1);
    out.writeByte(1);
    out.write(new byte[] {0, 0, 0, 2, -1, -22});
    // When the flag is true, four box bytes follow, and the test expects the third of them, 7, as
    // the width.
    out.writeBoolean(attackBox);
    if (attackBox)
    {
      out.write(new byte[] {5, 6, 7, 8});
    }
    out.write(new byte[] {-1, -22, 16, 24, 16, 24});
    out.writeShort(1);
    out.writeByte(2);
    out.writeShort(0);
    out.writeShort(0);
    out.writeByte(0);
    out.writeBoolean(false);
    return bytes.toByteArray();
  }

  @Test
  public void spriteModelsReadTheirAttackBoxOnlyWhenFlagged() throws Exception
  {
    SpriteDatabase with = new SpriteDatabase(model(true));
    SpriteDatabase without = new SpriteDatabase(model(false));
    assertTrue(with.frames[0].hasAttackBox);
    assertEquals(7, with.frames[0].attackBox.width);
    assertFalse(without.frames[0].hasAttackBox);
    // Without the box, the reader leaves a width of 15.
    assertEquals(15, without.frames[0].attackBox.width);
    // Everything after the optional box is written the same in both models, so these values must
    // match.
    for (SpriteDatabase model : new SpriteDatabase[] {with, without})
    {
      assertEquals(2, model.groups[0][0].x);
      assertEquals(24, model.groups[0][0].height);
      assertEquals(-22, model.frames[0].pieceY[0]);
      assertEquals(24, model.frames[0].bodyBox.height);
      assertEquals(16, model.originX);
      assertEquals(2, model.frameSets[0].size);
    }
  }
}
