/*
 * Reads the header that precedes a downloaded item and returns the same stream positioned at the
 * item's data. If the stream starts with -1 or a read fails, it closes the stream and returns
 * null. The fields and the reused properties table hold the last header read.
 */
package unity;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ContentHeader
{
	public String title;
	public String author;
	public String category;
	public int size;
	public long timestamp;
	public int dataLength;
	public Hashtable properties = null;
	
	public DataInputStream readFrom(DataInputStream stream)
	{
		try 
		{
			if (stream.readInt() != -1)
			{
				title = stream.readUTF();
				author = stream.readUTF();
				category = stream.readUTF();
			
				size = stream.readInt();		
				timestamp = stream.readLong();

				int length = stream.readInt();
				
				if (properties == null)
					properties = new Hashtable(length);
				else
					properties.clear();
				
				for (int i = 0; i < length; i ++)
				{
					String name = stream.readUTF();
					String value = stream.readUTF();
					
					properties.put(name, value);
				}

				// Read last, so the caller takes the next dataLength bytes from the returned
				// stream as the item.
				dataLength = stream.readInt();
			}
			else 
			{
				stream.close();
				stream = null;
			}
		}
		catch (Exception exception)
		{
			try { stream.close(); } catch (IOException exception2) {}
			stream = null;
		}
		
		return(stream);		
	}
}
