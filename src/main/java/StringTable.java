/*
 * Holds strings read from a stream as a short count followed by that many UTF entries, and
 * substitutes objects into them by position.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable
{
    private String[] strings;
    public int stringCount;
    
    public StringTable(InputStream is) throws IOException
    {
        DataInputStream dis = new DataInputStream(is);
        stringCount = dis.readShort();
        strings = new String[stringCount];
        
        for (int i = 0; i < stringCount; i++)
        {
            strings[i] = dis.readUTF();
        }
    }
    
    public final String get(int index)
    {
        return strings[index];
    }

    public final String getFormatted(int index, Object[] objects)
    {
        return format(strings[index], objects);
    }

    /**
     * Each single '%' is replaced by the next object in order, and the character after it is kept;
     * "%%" yields one '%'. For example, "Hi %, you" with {"Bob"} gives "Hi Bob, you". More
     * placeholders than objects throws ArrayIndexOutOfBoundsException.
     */
    public static String format(String toFormat, Object[] objects)
    {
        String result = "";
        int length = toFormat.length();
        
        int last = 0;
        int arg = 0;
        int i = 0;
        while (i < length)
        {
            if (toFormat.charAt(i++) == '%')
            {
                result += toFormat.substring(last, i - 1);
                last = i;
                
                if (i >= length || toFormat.charAt(i) != '%')
                {
                    result += objects[arg].toString();
                    arg++;
                }
                // the character after '%' is not checked again
                i++;
            }
        }
        
        result += toFormat.substring(last);
        
        return result;
    }
}
