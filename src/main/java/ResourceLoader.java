import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the game's resources from the JAR.
 */
public final class ResourceLoader
{
	/**
	 * A resource of the game's JAR by its absolute name, read into memory so that its readers may
	 * mark and reset it; the resources are looked up beside the game's own classes whatever the
	 * owner class is.
	 */
	public static InputStream openResource(Class owner, String name) throws IOException
	{
		return new ByteArrayInputStream(readResource(name));
	}

	/**
	 * The whole content of a resource, for readers that need its length first.
	 */
	public static byte[] readResource(String name) throws IOException
	{
		InputStream in = ResourceLoader.class.getResourceAsStream(name);
		if(in == null)
		{
			throw new IOException(name);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while((count = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
		}

		in.close();
		return out.toByteArray();
	}
}
