/*
 * Loads a packed archive resource fully into memory. The archive is a 12-byte header of three
 * big-endian ints (total size, index size, entry count), then a CR-separated index of
 * length-and-name records, then one payload block holding every entry back to back. The
 * constructor turns the index into parallel name, offset and length arrays. indexOf matches a key
 * against those names, and getBytes, getImage, getString and openStream slice the payload at that
 * entry's offset. getBytes also checks a four-byte entry header and LZSS-decompresses entries
 * carrying the compressed marker; release drops the arrays, so lookups must not follow it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PackedResources {
    private byte[][] entryNames;
    private short[] entryLengths;
    private int[] entryOffsets;
    private byte[] data;
    private int indexSize;
    private int entryCount;
    private int fileSize;
    /**
     * Set true only after the whole payload has been read; any exception in the constructor leaves
     * it false.
     */
    public boolean loaded = false;
    /**
     * getBytes compares each entry's first four bytes against these markers, and only a full match
     * with compressedMarker triggers decompression.
     */
    private static byte[] compressedMarker = new byte[]{10, 11, 12, 33};
    private static byte[] plainMarker = new byte[]{10, 11, 12, 46};

    static {
        byte[] tagBytes = new byte[]{80, 76, 84, 69};
    }

    public final void release() {
        this.entryNames = null;
        this.entryLengths = null;
        this.entryOffsets = null;
        this.data = null;
    }

    public final InputStream openStream(String key) {
        try {
            return new ByteArrayInputStream(this.getBytes(key));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public PackedResources(String resourceName, boolean preload) {
        try {
            DataInputStream stream = new DataInputStream("o".getClass().getResourceAsStream(resourceName));
            // One 4-byte buffer is reused for the three header ints, which are read in order: file
            // size, index size, entry count.
            byte[] fileSizeBytes = new byte[4];
            stream.readFully(fileSizeBytes);
            this.fileSize = readInt(fileSizeBytes);
            stream.readFully(fileSizeBytes);
            this.indexSize = readInt(fileSizeBytes);
            stream.readFully(fileSizeBytes);
            this.entryCount = readInt(fileSizeBytes);
            byte[] indexBytes = new byte[this.indexSize];
            stream.readFully(indexBytes);
            this.entryNames = new byte[this.entryCount][];
            this.entryOffsets = new int[this.entryCount];
            this.entryLengths = new short[this.entryCount];
            new String(indexBytes);
            int i = 0;
            int segStart = 0;
            int offset = 0;
            int entryIndex = 0;

            // Index entries are separated by CR: a 4-byte length followed by the name
            while (i < indexBytes.length) {
                if ((indexBytes[i] == 13 || i == indexBytes.length - 1) && i - segStart - 4 > 0) {
                    // The length is assembled big-endian from the first four bytes of the segment,
                    // but the cast to short keeps only its low 16 bits.
                    this.entryLengths[entryIndex] = (short) (indexBytes[segStart] << 24 | indexBytes[segStart + 1] << 16 | indexBytes[segStart + 2] << 8 | indexBytes[segStart + 3] & 255);
                    // Offsets are a running total of the lengths, so lengths 100 and 40 give
                    // offsets 0 and 100.
                    this.entryOffsets[entryIndex] = offset;
                    offset += this.entryLengths[entryIndex];
                    // Example: four length bytes plus "abc", ending at a CR at i = 7 with segStart
                    // 0, give nameLen 3.
                    int nameLen = i - segStart - 4;
                    this.entryNames[entryIndex] = new byte[nameLen];

                    for (int j = 0; j < nameLen; ++j) {
                        this.entryNames[entryIndex][j] = indexBytes[segStart + 4 + j];
                    }

                    ++entryIndex;
                    segStart = i + 1;
                }

                ++i;
            }

            // The payload excludes the 12 header bytes and the index, so fileSize 1000 with
            // indexSize 88 leaves 900 bytes.
            this.data = new byte[this.fileSize - this.indexSize - 12];
            // Reads until the payload is full; a stream that ends early leaves loaded false.
            stream.readFully(this.data);
            stream.close();
            System.gc();
            this.loaded = true;
        } catch (Exception e) {
            this.loaded = false;
        }

    }

    /**
     * Combines the bytes big-endian, masking each one to unsigned; bytes 0, 0, 1, 2 give 258.
     */
    private static int readInt(byte[] bytes) {
        return (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
    }

    public final Image getImage(String key) {
        Image image = null;

        int i;
        if ((i = this.indexOf(key)) == -1) {
            return null;
        } else {
            // A decode failure is printed and also yields null, the same result as an unknown key.
            try {
                image = Image.createImage(this.data, this.entryOffsets[i], this.entryLengths[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return image;
        }
    }

    public final String getString(String key) {
        int i = this.indexOf(key);
        int offset = this.entryOffsets[i];
        short length = this.entryLengths[i];
        // The bytes are decoded straight from the payload, without the marker check and
        // decompression that getBytes applies.
        return decodeUtf8(this.data, offset, length);
    }

    public static String decodeUtf8(byte[] bytes, int startIndex, int length) {
        // Each input byte yields at most one char, so twice the length leaves ample room.
        char[] chars = new char[length << 1];
        int byteIdx = 0;
        int charIdx = 0;

        while (byteIdx < length) {
            try {
                char ch;
                // A lead byte with its top bit clear is a single byte. With bit 0x20 also set it
                // starts a three-byte sequence; otherwise it starts a two-byte one.
                if ((bytes[byteIdx + startIndex] & 128) != 0) {
                    if ((bytes[byteIdx + startIndex] & 32) != 0) {
                        char c1 = (char) ((bytes[byteIdx + startIndex] & 15) << 12);
                        char c2 = (char) ((char) (bytes[byteIdx + 1 + startIndex] & 63) << 6);
                        char c3 = (char) (bytes[byteIdx + 2 + startIndex] & 63);
                        // Example: E4 B8 AD gives 0x4000 + 0xE00 + 0x2D = 0x4E2D.
                        ch = (char) (c1 + c2 + c3);
                        byteIdx += 3;
                    } else {
                        char high = (char) ((bytes[byteIdx + startIndex] & 31) << 6);
                        char low = (char) (bytes[byteIdx + 1 + startIndex] & 63);
                        // Example: C3 A9 gives 0xC0 + 0x29 = 0xE9.
                        ch = (char) (high + low);
                        byteIdx += 2;
                    }
                } else {
                    ch = (char) bytes[byteIdx + startIndex];
                    ++byteIdx;
                }

                chars[charIdx++] = ch;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The first decoded character is skipped, so one character fewer is taken
        return new String(chars, 1, charIdx - 1);
    }

    public final byte[] getBytes(String key) {
        int i;
        if ((i = this.indexOf(key)) >= 0 && i < this.entryLengths.length) {
            byte[] result = new byte[this.entryLengths[i]];
            // The entry is copied into its own array, so later changes to the result do not touch
            // the payload.
            System.arraycopy(this.data, this.entryOffsets[i], result, 0, result.length);
            ByteArrayInputStream input = new ByteArrayInputStream(result);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int mode = 0;

            try {
                byte[] header = new byte[4];
                // Reading the header advances input, so decompress starts right after the four
                // marker bytes.
                input.read(header);

                int j;
                // Any mismatch among the first three bytes selects mode 1, which means the data is
                // returned raw.
                for (j = 2; j >= 0; --j) {
                    if (header[j] != compressedMarker[j]) {
                        mode = 1;
                    }
                }

                // When the first three bytes match, the fourth decides the mode: the compressed
                // marker keeps mode 0, the plain marker gives mode 2, and anything else gives mode
                // 1.
                if (mode == 0 && header[3] != compressedMarker[3]) {
                    if (header[3] == plainMarker[3]) {
                        mode = 2;
                    } else {
                        mode = 1;
                    }
                }

                // Only entries with the compressed marker are compressed
                if (mode == 0) {
                    decompress(input, output, 0);
                    result = output.toByteArray();
                }

                // In modes 1 and 2, result is still the raw copy, including its four header bytes.
                output.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        } else {
            return null;
        }
    }

    public final int indexOf(String key) {
        if (key == null) {
            return -1;
        } else {
            // The key is encoded with the platform default charset and compared byte for byte with
            // the stored names.
            byte[] nameBytes = key.getBytes();

            // The first byte of the key is not part of the stored name
            for (int i = 0; i < this.entryOffsets.length; ++i) {
                boolean match = false;
                // A stored name must be exactly one byte shorter than the key. Key byte k is
                // compared with name byte k-1, and the first mismatch leaves match false, so key
                // "/a.png" matches the name "a.png".
                if (this.entryNames[i].length == nameBytes.length - 1) {
                    match = true;

                    for (int k = 1; k < nameBytes.length && (match = this.entryNames[i][k - 1] == nameBytes[k]); ++k) {
                    }
                }

                if (match) {
                    // The first match wins, so duplicate names resolve to the lowest index.
                    return i;
                }
            }

            return -1;
        }
    }

    // LZSS decoder with a 4 KB ring buffer; returns the number of bytes written or -1 if none
    public static int decompress(ByteArrayInputStream input, ByteArrayOutputStream output, int initialFlags) {
        int state = 0;
        int matchOffset = 0;
        int matchLength = 0;
        int copied = 0;
        int written = 0;
        // Positions are always masked with 4095, so only indices 0 to 4095 form the ring. The ring
        // starts zero-filled, so early references read zeros.
        byte[] window = new byte[4113];
        int windowPos = 4078;
        int flags = 0;

        while (true) {
            // Each flag byte is ORed with 0xFF00, so bit 256 stays set for eight shifts; once it
            // clears, the next flag byte must be read.
            flags >>>= 1;
            if ((flags & 256) == 0) {
                int nextByte;
                if ((nextByte = input.read()) == -1) {
                    // Input running out at any read ends decoding, and a reference cut short at
                    // the end is dropped.
                    break;
                }

                flags = nextByte | 65280;
            }

            int rawByte;
            // A flag bit of 1 means one literal byte, which is written to both the output and the
            // window.
            if ((flags & 1) == 1) {
                if ((rawByte = input.read()) == -1) {
                    break;
                }

                window[windowPos++] = (byte) rawByte;
                windowPos &= 4095;
                output.write((byte) rawByte);
                ++written;
                state = 1;
            } else {
                if ((rawByte = input.read()) == -1) {
                    break;
                }

                int nextByte;
                if ((nextByte = input.read()) == -1) {
                    break;
                }

                // A flag bit of 0 means a two-byte reference. The offset is the first byte plus
                // the high nibble of the second shifted into bits 8-11, and the length is the low
                // nibble plus 2. Example: 0x34, 0x52 give offset 0x534 and length 4.
                matchOffset = rawByte | (nextByte & 240) << 4;
                matchLength = (nextByte & 15) + 2;
                copied = 0;
                state = 2;
            }

            if (state == 2) {
                // The loop runs while copied <= matchLength, so it emits matchLength + 1 bytes,
                // five in the example. Writing each byte back into the window lets a reference
                // overlap the bytes it is producing.
                while (copied <= matchLength) {
                    rawByte = window[matchOffset + copied & 4095];
                    window[windowPos++] = (byte) rawByte;
                    output.write((byte) rawByte);
                    windowPos &= 4095;
                    ++written;
                    ++copied;
                }

                state = 0;
            }
        }

        // An empty result is reported as -1 rather than 0.
        if (written == 0) {
            return -1;
        } else {
            return written;
        }
    }
}
