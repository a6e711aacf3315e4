/*
 * Sends content-service requests as one HTTP POST and returns the response stream for the caller
 * to parse and close. requestList and requestContent differ only in the type code and in which of
 * id, flags, channels and source they fill.
 */
package unity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

public class ContentRequest extends ContentClient
{
	public static DataInputStream requestList(int flags, int channels, String source)
	{	
		return(sendRequest(2, "", flags, channels, source));
	}
	
	public static DataInputStream requestContent(String id)
	{	
		return(sendRequest(1, id, 0, 0, ""));
	}
	
	private static DataInputStream sendRequest(int type, String id, int flags, int channels, String source)
	{
		DataInputStream stream = null;
		DataOutputStream output = null;
		HttpConnection connection = null;
		
		try 
		{
			connection = openConnection();
			
			// Service type 1 in the preamble, followed by the service name and the request fields
			// in a fixed order.
			output = openPostStream(connection, 1);
			output.writeUTF("ContentService");
			output.writeInt(type);	// 1=content request
			output.writeUTF(id);
			output.writeInt(flags);
			output.writeInt(channels);
			output.writeUTF(source);
			
			stream = openResponseStream(connection);
			
			// A non-OK HTTP status leaves stream null, so this read throws and the catch returns
			// null; a negative leading int also yields null.
			if (stream.readInt() < 0)
			{
				stream.close();
				stream = null;
			}
		}
		catch (Exception exception)
		{
			closeAll(stream, output, connection);
			
			stream = null;
			connection = null;
			output = null;
		}
		finally
		{
			// The connection stays open for the returned stream: closing it here would close the
			// stream too on hosts that end the HTTP exchange with the connection (MicroEmulator).
			closeAll(null, output, null);
			connection = null;
			output = null;
		}
		
		return(stream);
	}
	
	/**
	 * Each close is tried on its own, so one failure does not skip the others.
	 */
	protected static void closeAll(DataInputStream rs, DataOutputStream ds, HttpConnection hc)
	{
		if (ds != null) 
		{
			try { ds.close(); } 
			catch (IOException exception) {}
		}

		if (rs != null) 
		{
			try { rs.close(); } 
			catch (IOException exception) {}
		}

		if (hc != null) 
		{
			try { hc.close(); } 
			catch (IOException exception) {}
		}
	}
}
