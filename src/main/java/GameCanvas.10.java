import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Camera, Runnable, Updatable, GameConstants
{
    public static int currentState;

    private static boolean started;

    private static int[] redChannelBuffer;

    private static int[] indices;

    private static int[][][] frameData;

    private static boolean loading;

    private static boolean loaded;

    private static boolean refreshNeeded;

    private static short[] glyphWidths;

    public static String text;

    static Sprite[] actors;

    static long elapsedMillis;

    private static long[] timers;

    public static GameState gameState;

    public static Graphics screenGraphics = null;

    private static int bytesRead;

    private static int stringCount;

    private static String encoding;

    private static byte[] stringData;

    private static int[] stringOffsets;

    private static String[] strings;

    private static RecordStore recordStore;

    private static int fillValue;

    private static int[] paletteBuffer;

    private static boolean lowMemory;

    static int effectFlags;

    private static int dirtyFlags;

    // Reads a packed array: the high nibble of the header selects the element width
    // (or the nesting depth), bit 3 selects a 16-bit count and the low bits the element type
    private static Object readObject(InputStream stream)
    {
        Object result = null;

        try
        {
            int header = readByte( stream );
            int subtype = header >> 4;
            int type = header & 7;
            int count;

            if( (header & 8) != 0 )
                count = readShort( stream );
            else
                count = readByte( stream );

            switch( type )
            {
                case 0:
                {
                    byte[] bytes = new byte[count];
                    for( int k = 0; k < count; k++ )
                        bytes[k] = (byte) readByte( stream );
                    result = bytes;
                    break;
                }
                case 1:
                {
                    short[] shorts = new short[count];
                    // Subtype 0 stores each byte sign-extended, so 0xFF becomes -1 rather than
                    // 255.
                    if( subtype == 0 )
                    {
                        for( int k = 0; k < count; k++ )
                            shorts[k] = (byte) readByte( stream );
                    }
                    else
                    {
                        for( int k = 0; k < count; k++ )
                            shorts[k] = (short) readShort( stream );
                    }
                    result = shorts;
                    break;
                }
                case 2:
                {
                    int[] ints = new int[count];
                    if( subtype == 0 )
                    {
                        // Subtypes 0 and 1 sign-extend 8- and 16-bit values; any other subtype
                        // reads full little-endian 32-bit ints.
                        for( int k = 0; k < count; k++ )
                            ints[k] = (byte) readByte( stream );
                    }
                    else if( subtype == 1 )
                    {
                        for( int k = 0; k < count; k++ )
                            ints[k] = (short) readShort( stream );
                    }
                    else
                    {
                        for( int k = 0; k < count; k++ )
                            ints[k] = readInt( stream );
                    }
                    result = ints;
                    break;
                }
                default:
                {
                    // Types 3 to 7 are nested arrays, and their low two bits pick byte, short or
                    // int elements. Subtype 2 means one more array level; any other subtype means
                    // two more. Each element is read by recursion, so the stream must hold count
                    // complete sub-headers in order.
                    Object[] elements;
                    switch( type & 3 )
                    {
                        case 0:
                            if( subtype == 2 )
                                elements = new byte[count][];
                            else
                                elements = new byte[count][][];
                            break;
                        case 1:
                            if( subtype == 2 )
                                elements = new short[count][];
                            else
                                elements = new short[count][][];
                            break;
                        default:
                            if( subtype == 2 )
                                elements = new int[count][];
                            else
                                elements = new int[count][][];
                            break;
                    }

                    for( int k = 0; k < count; k++ )
                        elements[k] = readObject( stream );

                    result = elements;
                    break;
                }
            }
        }
        catch (Exception e)
        {
        }

        return result;
    }

    private static int readByte(InputStream stream) throws IOException
    {
        int read;
        // Only bytes actually returned are counted; at end of stream -1 is passed back uncounted.
        if( (read = stream.read()) >= 0 )
            bytesRead++;

        return read;
    }

    // Little-endian 16-bit value
    private static int readShort(InputStream stream) throws IOException
    {
        // The result is unsigned, 0..65535, with bytes 0x34 then 0x12 giving 0x1234. Callers cast
        // to short when they need a signed value.
        return readByte( stream ) & 0xff | (readByte( stream ) & 0xff) << 8;
    }

    // Little-endian 32-bit value
    private static int readInt(InputStream stream) throws IOException
    {
        return readByte( stream ) & 0xff | (readByte( stream ) & 0xff) << 8
                | ((readByte( stream ) & 0xff) << 16 | (readByte( stream ) & 0xff) << 24);
    }

    /**
     * The counter advances by the requested length and that length is returned, whatever the
     * stream delivered.
     */
    private static int readFully(InputStream stream, byte[] buffer, int offset, int length)
    {
        int position = 0;
        int remaining = length;

        try
        {
            while( remaining > 0 )
            {
                int read = stream.read( buffer, position, remaining );
                remaining -= read;
                position += read;
            }
        }
        catch (Exception e)
        {
        }

        bytesRead += length;
        return length;
    }

    private static int loadStrings(InputStream stream)
    {
        try
        {
            // The offset table has stringCount + 1 entries. Entry 0 stays 0 and entry k is the end
            // of string k-1, so the last entry is the total byte size of the string data.
            stringOffsets = new int[(stringCount = readInt( stream )) + 1];
            for( int k = 1; k < stringCount + 1; k++ )
                stringOffsets[k] = readInt( stream );

            stringData = new byte[stringOffsets[stringCount]];
            readFully( stream, stringData, 0, stringData.length );
        }
        catch (Exception e)
        {
        }

        // This returns the bytes held: the data plus 4 per offset entry. For example, 10 strings
        // totalling 200 bytes give 200 + 44 = 244.
        return stringData.length + (stringCount + 1 << 2);
    }

    static String getString(int index)
    {
        // Once cacheStrings has run, lookups come from the decoded array and the raw tables are
        // gone.
        if( strings != null )
            return strings[index];

        try
        {
            int length;
            // A zero-length entry yields null, not an empty string.
            if( (length = stringOffsets[index + 1] - stringOffsets[index]) == 0 )
                return null;

            return new String( stringData, stringOffsets[index], length, encoding );
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // Decodes all strings once and drops the raw data
    private static void cacheStrings()
    {
        // Decoding goes into a local array first. getString checks the strings field before the
        // raw tables, so assigning it early would make every lookup read the unfilled array.
        String[] decoded = new String[stringCount];
        for( int k = 0; k < stringCount; k++ )
            decoded[k] = getString( k );

        strings = decoded;
        stringOffsets = null;
        stringData = null;
        System.gc();
    }

    private static void unloadStrings()
    {
        if( strings != null )
        {
            for( int k = 0; k < stringCount; k++ )
                strings[k] = null;
            strings = null;
        }

        stringOffsets = null;
        stringData = null;
        stringCount = 0;
    }

    // Groups the digits in thousands with the separator used by the given locale index
    private static String formatNumber(int value, int localeIndex)
    {
        // Values under 1000, including every negative value, are returned without grouping.
        if( value < 1000 )
            return new StringBuffer().append("").append(value).toString();

        String separator = "";
        switch( localeIndex )
        {
            case 0:
            case 7:
            case 8:
            case 9:
                separator = ",";
                break;
            case 1:
            case 5:
                separator = ".";
                break;
            // These locales group only from 10000 up, so 5000 prints as "5000".
            case 2:
            case 4:
            case 6:
            case 10:
                if( value >= 10000 )
                    separator = " ";
                break;
            case 3:
            case 12:
            case 13:
                separator = " ";
                break;
            case 11:
            case 14:
                if( value >= 10000 )
                    separator = ".";
                break;
            // Unknown locale indexes fall back to plain digits.
            default:
                return new StringBuffer().append("").append(value).toString();
        }

        // Groups are built right to left and each is padded to three digits. For example, 1234567
        // with locale 0 builds "567", then "234,567", and the last group without padding gives
        // "1,234,567". An exact 1000 gives "1,000".
        String result = "";
        int group = value % 1000 < 0 ? -(value % 1000) : value % 1000;
        int rest = value / 1000;

        while( group != 0 || rest != 0 )
        {
            if( group < 10 )
                result = new StringBuffer().append("00").append(group < 0 ? -group : group).append(result).toString();
            else if( group < 100 )
                result = new StringBuffer().append("0").append(group < 0 ? -group : group).append(result).toString();
            else
                result = new StringBuffer().append(group < 0 ? -group : group).append(result).toString();

            group = rest % 1000;
            if( (rest /= 1000) != 0 )
            {
                result = new StringBuffer().append(separator).append(result).toString();
                continue;
            }

            // The leading group is added unpadded, and setting group to 0 ends the loop.
            if( group != 0 )
            {
                result = new StringBuffer().append(group).append(separator).append(result).toString();
                group = 0;
            }
        }

        return result;
    }

    private static void closeStore()
    {
        if( recordStore == null )
            return;
        
        try 
        {
            recordStore.closeRecordStore();
        }
        catch ( RecordStoreException rse ) 
        {
        }
        
        recordStore = null;
    }
    
    /**
     * The second argument creates the store if it does not exist yet.
     */
    private static void openStore(String recordName) throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore(recordName, true);
    }
    
    private static byte[] readRecord(String recordName)
    {
        byte[] data = null;

        try 
        {
            openStore(recordName);
            // Only record id 1 is used. An empty store yields null.
            if( recordStore.getNumRecords() > 0 )
                data = recordStore.getRecord( 1 );
        }
        catch (RecordStoreException rse)
        {
            new StringBuffer().append("ERROR! Failed reading from RMS: ").append( rse );
            data = null;
        }

        // The store is closed after failures too, so the next open starts fresh.
        closeStore();
        
        return data;
    }
    
    private static void writeRecord(String recordName, byte[] data, int offset, int size)
    {
        try 
        {
            openStore(recordName);
            
            // This overwrites record 1 if it exists, else adds it. The offset parameter is not
            // used, so data is always written from index 0.
            if( recordStore.getNumRecords() > 0 )
                recordStore.setRecord( 1, data, 0, size );
            else
                recordStore.addRecord( data, 0, size );
        }
        catch (RecordStoreException rse) 
        {
        }
        
        closeStore();
    }
    
    /**
     * The 256-entry buffer is one 16x16 tile of a single colour. It is refilled only when the
     * value changes or on first use.
     */
    public static void setFillValue( int fill )
    {
        if (fill != fillValue || paletteBuffer == null)
        {
            fillValue = fill;
            if( paletteBuffer == null )
                paletteBuffer = new int[256];
            
            for ( int i = 256; i > 0; )
                paletteBuffer[--i] = fillValue;
        }
    }

    public static void drawTiled(  Graphics g, int x, int y, int width, int height )
    {
        // The target area is clipped against screenGraphics' clip, which is restored at the end.
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();

        int minX = x > clipX ? x : clipX;
        int minY = y > clipY ? y : clipY;

        int clippedWidth = ((x + width) < (clipX + clipWidth) ? (x + width) : (clipX + clipWidth)) - minX;
        int clippedHeight = ((y + height) < (clipY + clipHeight) ? (y + height) : (clipY + clipHeight)) - minY;

        if( clippedWidth <= 0 || clippedHeight <= 0 )
            return;

        setClip( minX, minY, clippedWidth, clippedHeight );

        // Areas under 256 pixels fit in the 256-entry buffer with a scan length equal to their
        // width, so they take one call. Larger areas are covered by 16x16 tiles, and the clip set
        // above trims the overhang at the right and bottom edges.
        if( clippedWidth * clippedHeight < 256 )
            drawPixels2( g, paletteBuffer, 0, clippedWidth, minX, minY, clippedWidth, clippedHeight, true, true, 0 );
        else
            for ( int offX = minX, maxX = minX + clippedWidth; offX < maxX; offX += 16 )
                for( int offY = minY, maxY = minY + clippedHeight; offY < maxY; offY += 16 )
                    drawPixels2( g, paletteBuffer, 0, 16, offX, offY, 16, 16, true, true, 0 );
        
        setClip( clipX, clipY, clipWidth, clipHeight );
    }

    static void drawBorder(Graphics g, int x, int y, int width, int height, int color)
    {
        // The top byte of color is the alpha and the lower 24 bits are the RGB.
        final int alpha = color >>> 24;
        color &= 0xffffff;

        drawGradientLine(g, x + 1, y, x + width, y, color, alpha, alpha);
        drawGradientLine( g, x, y, x, y + height, color, alpha, alpha);

        drawGradientLine( g, x + width, y + height, x + width, y, color, alpha, alpha);
        drawGradientLine( g, x + width + 1, y + height, x, y + height, color, alpha, alpha);
    }
    
    // Additive blend of src into dst, saturating each channel
    private static final void blendAdd(int[] src, int srcOff, int srcIx, int srcScanLength,
            int[] dst, int y1, int yfunc, int y2, int dex, int floatY)
    {
        int temp;
        int srcIy;
        int dstIx = 0;
        int srcC;
        int srcR;
        int srcG;
        int srcB;
        int dstC;
        int dstR;
        int dstG;
        int dstB;

        // Rows advance by yfunc until y1 reaches y2, so y2 - y1 must be a multiple of yfunc or the
        // loop will not stop. Each row writes dex + 1 pixels. The source steps floatY per pixel,
        // while dst is written contiguously from index 0.
        while ( y1 != y2 )
        {
            srcIy = srcOff + srcIx;
            for( int dm = dex; dm >= 0; --dm )
            {
                srcC = src[srcIy];
                dstC = dst[dstIx];

                // Channels stay in their bit positions. The largest sum, 0x1FE0000, still fits in
                // an int, so clamping to 0xFF0000 stops a carry into the next channel. Alpha is
                // dropped from the result.
                srcR = srcC & 0xff0000;
                srcG = srcC & 0xff00;
                srcB = srcC & 0xff;

                dstR = dstC & 0xff0000;
                dstG = dstC & 0xff00;
                dstB = dstC & 0xff;

                temp = ( srcR + dstR );
                if( temp > 16711680 )
                    temp = 16711680;
                srcR = temp;

                temp = ( srcG + dstG );
                if( temp > 65280 )
                    temp = 65280;
                srcG = temp;

                temp = ( srcB + dstB );
                if( temp > 255 )
                    temp = 255;
                srcB = temp;

                dst[dstIx] = srcR | srcG | srcB;

                srcIy += floatY;
                ++dstIx;
            }
            y1 += yfunc;
            srcIx += srcScanLength;
        }
    }

    // Brightens dst by src: each channel becomes dst + src * dst / 64, saturated
    private static final void blendMultiply( int[] src, int srcOff, int srcIx, int srcScanLength,
            int[] dst, int y1, int yfunc, int y2, int dex, int floatY)
    {
        int temp;
        int srcRgb;
        int dstRgb;
        int srcR;
        int srcG;
        int srcB;
        int dstR;
        int dstG;
        int dstB;
        int srcIy;
        int dstIx = 0;

        while ( y1 != y2 )
        {
            srcIy = srcOff + srcIx;
            for( int dm = dex; dm >= 0; --dm )
            {
                srcRgb = src[srcIy];
                dstRgb = dst[dstIx];

                srcR = srcRgb >> 16 & 0xff;
                srcG = srcRgb >> 8 & 0xff;
                srcB = srcRgb & 0xff;

                dstR = dstRgb >> 16 & 0xff;
                dstG = dstRgb >> 8 & 0xff;
                dstB = dstRgb & 0xff;

                // The source channel is a gain in 64ths. For example, src 32 and dst 100 give 50 +
                // 100 = 150, while src 64 and dst 128 give 256, clamped to 255. Alpha is dropped.
                temp = (srcR * dstR >> 6) + dstR;
                if( temp > 255 )
                    temp = 255;
                srcR = temp;

                temp = (srcG * dstG >> 6) + dstG;
                if( temp > 255 )
                    temp = 255;
                srcG = temp;

                temp = (srcB * dstB >> 6) + dstB;
                if( temp > 255 )
                    temp = 255;
                srcB = temp;

                dst[dstIx] = srcR << 16 | srcG << 8 | srcB;

                srcIy += floatY;
                ++dstIx;
            }
            y1 += yfunc;
            srcIx += srcScanLength;
        }
    }

    // Copies the red channel into the green and blue channels
    static final int spreadRedChannel(int rgb)
    {
        // Alpha and red are kept, and green and blue are replaced by red, so 0x80FF1020 becomes
        // 0x80FFFFFF.
        int red = ( (rgb >> 16) & 0xff) & 0xFF;

        rgb = rgb & 0xFFFF0000;
        rgb = rgb | (red << 8) | red;

        return rgb;
    }

    private static final void drawPixels3( Graphics g, int[] pixels, int offset,
            int scanlength, int x, int y, int width, int height, boolean processAlpha )
    {
        // In low-memory mode drawing goes through drawPixels2. Otherwise Nokia DirectGraphics
        // takes the data as 8888 ARGB.
        if( lowMemory )
        {
            drawPixels2( g, pixels, 0, scanlength, x, y, width, height, processAlpha, true, 0);
        }
        else
        {
            DirectGraphics dg = DirectUtils.getDirectGraphics( g );
            dg.drawPixels(pixels, processAlpha, 0, scanlength, x, y, width, height,
                    0, DirectGraphics.TYPE_INT_8888_ARGB);
        }
    }

    static final void setFlag(int flag, boolean enable)
    {
        // flag must be 0..31. Only flags 0..4 also set the dirty mask, and nothing here ever
        // clears a bit.
        final int bit = 1 << flag;
        effectFlags |= bit;

        if((bit & 0x1F) != 0)
            dirtyFlags |= bit;
    }

    static final boolean isFlagSet( int flag )
    {
        return (effectFlags & 1 << flag) != 0;
    }

    // 1 forces false, 2 forces true, anything else keeps the default
    private static final boolean resolveTriState(boolean defaultVal, int flag)
    {
        if(flag == 1)
            defaultVal = false;
        else if(flag == 2)
            defaultVal = true;

        return defaultVal;
    }

    static final int[] grabImagePixels( Graphics g, Image img, int flag, int argb,
            int width, int height, int mode, boolean mask, boolean inverse )
    {
        // The pixels land in a buffer obtained from Font2, which must hold at least width * height
        // ints.
        int[] array = Font2.getBuffer( (int[])null );

        getPixels(img, array, 0, width, 0, 0, width, height);

        return applyEffects( g, array, flag, argb, width, height, mode, mask, inverse);
    }
}
