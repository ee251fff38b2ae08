package waterway;

/**
 * Helper class that joins two bytes into one 16-bit value and splits such a value into two bytes
 *
 */
public class SplitInt
{

    public byte lowByte;
    public byte highByte;
    int value;

    /**
     * Split an integer into two bytes.
     */
    SplitInt(int bearing)
    {
        lowByte = (byte) ((bearing >> 0) & 0xff);
        highByte = (byte) ((bearing >> 8) & 0xff);
        value = bearing;
    }

    void setValue(int bearing)
    {
        value = bearing;
        lowByte = (byte) ((bearing >> 0) & 0xff);
        highByte = (byte) ((bearing >> 8) & 0xff);
    }

    SplitInt(int highByte, int lowByte)
    {
        this.lowByte = (byte) lowByte;
        this.highByte = (byte) highByte;
        this.value = (this.highByte << 8) | (this.lowByte & 0xff);
    }

}
