package com.alipay.alipaysecuritysdk.common.legacy.encode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Utility class for converting hex data to bytes.
 */
public class HexEncode
{
    /**
     * Stateless apart from its read-only tables, so one shared instance serves all calls.
     */
    private static final HexCodec encoder = new HexCodec();

    /**
     * encode the input data producing a HexEncode encoded byte array.
     *
     * @return a byte array containing the HexEncode encoded data.
     */
    public static byte[] encode(
            byte[]    data)
    {
        // A null array throws NullPointerException here.
        return encode(data, 0, data.length);
    }

    /**
     * encode the input data producing a HexEncode encoded byte array.
     *
     * @return a byte array containing the HexEncode encoded data.
     */
    public static byte[] encode(
            byte[]  data,
            int     off,
            int     length)
    {
        ByteArrayOutputStream  bOut = new ByteArrayOutputStream();

        try
        {
            encoder.encodeBytes(data, off, length, bOut);
        }
        catch (IOException e)
        {
            throw new RuntimeException("exception encoding HexEncode string: " + e);
        }

        return bOut.toByteArray();
    }

    /**
     * Hex encode the byte data writing it to the given output stream.
     *
     * @return the number of bytes produced.
     */
    public static int encode(
            byte[]          data,
            OutputStream    out)
            throws IOException
    {
        return encoder.encodeBytes(data, 0, data.length, out);
    }

    /**
     * Hex encode the byte data writing it to the given output stream.
     *
     * @return the number of bytes produced.
     */
    public static int encode(
            byte[]          data,
            int             off,
            int             length,
            OutputStream    out)
            throws IOException
    {
        return encoder.encodeBytes(data, off, length, out);
    }

    /**
     * decode the HexEncode encoded byte data,
     * whitespace characters will be ignored.
     *
     * @return a byte array containing the decoded data.
     */
    public static byte[] decode(
            byte[] data)
    {
        ByteArrayOutputStream  bOut = new ByteArrayOutputStream();

        try
        {
            encoder.decodeBytes(data,data.length, bOut);
        }
        catch (IOException e)
        {
            throw new RuntimeException("exception decoding HexEncode string: " + e);
        }

        return bOut.toByteArray();
    }

    /**
     * decode the HexEncode encoded String data,
     * whitespace characters will be ignored.
     *
     * @return a byte array containing the decoded data.
     */
    public static byte[] decode(
            String data)
    {
        ByteArrayOutputStream  bOut = new ByteArrayOutputStream();

        try
        {
            encoder.decodeString(data, bOut);
        }
        catch (IOException e)
        {
            throw new RuntimeException("exception decoding HexEncode string: " + e);
        }

        return bOut.toByteArray();
    }

    /**
     * decode the HexEncode encoded String data writing it to the given output stream,
     * whitespace characters will be ignored.
     *
     * @return the number of bytes produced.
     */
    public static int decode(
            String          data,
            OutputStream    out)
            throws IOException
    {
        return encoder.decodeString(data, out);
    }
    /**
     * Converts with the platform default charset, so the same text can give different hex on
     * different devices.
     */
    public static String toHex(String s) {
        return toHex(s.getBytes());
    }
    /**
     * Produces upper-case digits, while encode() produces lower-case. decode() accepts both. Null
     * gives "".
     */
    public static String toHex(byte[] data) {
        if (data == null) return "";
        StringBuffer sb = new StringBuffer(2 * data.length);
        for (int j = 0; j < data.length; j++) {
            appendHex(sb, data[j]);
        }
        return sb.toString();
    }
    /**
     * The mask makes a negative byte work, e.g. -1 gives (-1 >> 4) & 15 = 15 and -1 & 15 = 15, so
     * "FF".
     */
    private static void appendHex(StringBuffer sb, byte data) {
        sb.append("0123456789ABCDEF".charAt((data >> 4) & 15))
                .append("0123456789ABCDEF".charAt(data & 15));
    }

    /**
     * A streaming HexEncode encoder.
     */
    static final class HexCodec
    {
        protected final byte[] digits = {
                (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4', (byte)'5', (byte)'6', (byte)'7',
                (byte)'8', (byte)'9', (byte)'a', (byte)'b', (byte)'c', (byte)'d', (byte)'e', (byte)'f' };

        /**
         * Indexed by character code, so an input character at or above 128 throws
         * ArrayIndexOutOfBoundsException.
         */
        protected final byte[] decodeTable = new byte[128];

        public HexCodec()
        {
            initialiseDecodingTable();
        }

        private void initialiseDecodingTable()
        {
            for (int i = 0; i < digits.length; i++)
            {
                decodeTable[digits[i]] = (byte)i;
            }

            // Upper-case letters decode to the same values as lower-case, e.g. 'A' and 'a' both
            // give 10.
            decodeTable['A'] = decodeTable['a'];
            decodeTable['B'] = decodeTable['b'];
            decodeTable['C'] = decodeTable['c'];
            decodeTable['D'] = decodeTable['d'];
            decodeTable['E'] = decodeTable['e'];
            decodeTable['F'] = decodeTable['f'];
        }

        /**
         * Hex encode the byte data writing it to the given output stream.
         *
         * @return the number of bytes produced.
         */
        public final int encodeBytes(
                byte[]          data,
                int             off,
                int             length,
                OutputStream    out)
                throws IOException
        {
            // Two output bytes per input byte, e.g. {0x1F} writes '1','f' and returns 2.
            for (int i = off; i < off + length; ++i)
            {
                int    v = data[i] & 0xff;

                out.write(digits[(v >>> 4)]);
                out.write(digits[(v & 0xf)]);
            }

            return length * 2;
        }

        /**
         * decode the HexEncode encoded byte data writing it to the given output stream,
         * whitespace characters will be ignored.
         *
         * @return the number of bytes produced.
         */
        public final int decodeBytes(
                byte[]          data,
                int end,
                OutputStream    out)
                throws IOException
        {
            int i = 0;
            // Trailing whitespace is trimmed first so the pair loop never starts a pair on
            // whitespace at the end.
            while (end > i && isWhitespace((char)data[end - 1]))
            {
                end--;
            }

            int outLen = 0;
            while (i < end)
            {
                while (i < end && isWhitespace((char)data[i]))
                {
                    i++;
                }

                // Assumes pairs. An odd number of digits reads past the end and throws
                // ArrayIndexOutOfBoundsException.
                byte    b1 = decodeTable[data[i++]];

                while (i < end && isWhitespace((char)data[i]))
                {
                    i++;
                }

                byte    b2 = decodeTable[data[i++]];

                // High nibble first, e.g. "1f" gives b1 = 1, b2 = 15, byte 0x1F.
                out.write((b1 << 4) | b2);

                outLen++;
            }

            return outLen;
        }

        /**
         * decode the HexEncode encoded String data writing it to the given output stream,
         * whitespace characters will be ignored.
         *
         * @return the number of bytes produced.
         */
        public final int decodeString(
                String          data,
                OutputStream    out)
                throws IOException
        {
            int length = 0;
            int end = data.length();
            // Same trimming and pair rules as decodeBytes, applied to chars.
            while (end > 0 && isWhitespace(data.charAt(end - 1)))
            {
                end--;
            }

            int i = 0;
            while (i < end)
            {
                while (i < end && isWhitespace(data.charAt(i)))
                {
                    i++;
                }

                byte    b1 = decodeTable[data.charAt(i++)];

                while (i < end && isWhitespace(data.charAt(i)))
                {
                    i++;
                }

                byte    b2 = decodeTable[data.charAt(i++)];

                out.write((b1 << 4) | b2);

                length++;
            }

            return length;
        }

        /**
         * Only these four characters are skipped, and only between digits or at the ends.
         */
        private static boolean isWhitespace(char c)
        {
            return c == '\n' || c == '\r' || c == '\t' || c == ' ';
        }
    }
}
