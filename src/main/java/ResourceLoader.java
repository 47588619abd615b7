/*
 * Reads a resource from the application JAR entirely into memory, returning null when it is absent
 * or reading fails; loadResource simply calls findResource.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceLoader
{
  // 读出JAR中的资源 "/" + name，没有时返回null
  public static byte[] findResource(String name)
  {
    try
    {
      InputStream in = ResourceLoader.class.getResourceAsStream("/" + name);
      if (in == null)
        return null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[512];
      // read returns -1 at the end of the stream, which ends the loop.
      for (int n; (n = in.read(buffer)) > 0;)
        bytes.write(buffer, 0, n);
      in.close();
      return bytes.toByteArray();
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  public static byte[] loadResource(String name)
  {
    return findResource(name);
  }
}
