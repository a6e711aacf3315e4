/*
 * Parses a list of content entries into parallel arrays, one slot per entry, and closes the stream
 * in every case. readFrom returns the entry count, or -1 when the list is absent or unreadable.
 */
package unity;

import java.io.DataInputStream;
import java.io.IOException;

public class ContentIndex
{
	public int capacity;
	public int revision;
	public String[] names;
	public String[] ids;
	public String[] descriptions;
	public int[] sizes;
	public long[] timestamps;
	public String[] urls;
	public int[] flags;	
	
	public int readFrom(DataInputStream stream)
	{
		int count = -1;
		
		try 
		{	
			revision = stream.readInt();
			count = stream.readInt();
			
			if (count != -1)
			{				
				// Arrays are reallocated only when they must grow: with capacity 5 and count 3 the
				// length-5 arrays are reused and capacity becomes 3, so a later count of 4
				// reallocates.
				if (count > capacity)
				{
					names = new String[count];
					ids = new String[count];
					descriptions = new String[count];
					sizes = new int[count];
					timestamps = new long[count];
					urls = new String[count];
					flags = new int[count];
				}
				
				capacity = count;
				
				for (int i = 0; i < count; i ++)
				{
					ids[i] = stream.readUTF();
					names[i] = stream.readUTF();
					descriptions[i] = stream.readUTF();
					sizes[i] = stream.readInt();
					timestamps[i] = stream.readLong();
					urls[i] = stream.readUTF();	
					flags[i] = stream.readInt();
				}
			}
		}
		catch (IOException exception)
		{
			count = -1;
		}
		finally
		{
			try { stream.close(); } catch (IOException exception) {}
		}
		
		return(count);
	}
}
