package unnamed;

/**
 * Reads the game's data resources (FS, T_EN, C, L?C, track maps) from their bytes: signed bytes,
 * big-endian shorts and strings stored as an unsigned 16-bit length followed by one byte a
 * character.
 */
public class ByteReader
{
    private byte[] data;
    private int pos;

    public ByteReader(byte[] data)
    {
        this.data = data;
    }

    public byte readByte()
    {
        return data[pos++];
    }

    public short readShort()
    {
        // The high byte keeps its sign and the low byte is masked, so bytes 0xFF 0x10 give -240.
        int high = readByte();
        return (short)(high << 8 | readByte() & 255);
    }

    public String readString()
    {
        // Masked so that a length of 32768 or more does not read as negative.
        int length = readShort() & 65535;
        char[] chars = new char[length];
        for(int i = 0; i < length; i++)
            chars[i] = (char)(readByte() & 255);

        return new String(chars);
    }

    public void seek(int position)
    {
        pos = position;
    }

    public int position()
    {
        return pos;
    }
}
