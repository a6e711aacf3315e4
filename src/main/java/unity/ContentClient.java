/*
 * Holds the MIDlet and language shared by Unity requests and builds the HTTP exchange. init or
 * initWithLanguage must be called first. openConnection opens the entry point named in the
 * application properties, and openPostStream writes the common request preamble.
 * openResponseStream checks the HTTP status and skips the response preamble, so the caller reads
 * the service-specific reply.
 */
package unity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;

public class ContentClient
{
	public static MIDlet midlet;
	protected static String language = "";
	
	
	public static void init(MIDlet midlet)
	{
		ContentClient.midlet = midlet;
		
		// A missing UNITYLANGUAGE property becomes an empty string, so openPostStream writes an
		// empty language rather than null.
		language = ContentClient.midlet.getAppProperty("UNITYLANGUAGE");
		
		if (language != null)
			language = language.trim();
		else
			language = "";
	}

	public static void initWithLanguage(MIDlet midlet, String language)
	{
		ContentClient.midlet = midlet;
		ContentClient.language = language;
	}
	
	public static HttpConnection openConnection()
		throws IOException
	{
		return( (HttpConnection)Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim()));
	}
	
	public static DataOutputStream openPostStream(HttpConnection c, int serviceType)
		throws IOException
	{
		c.setRequestMethod("POST");
		
		String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
		
		if (contentType == null)
			contentType = "*/*";
		else
		{
			contentType = contentType.trim();
			
			if ("NONE".equals(contentType))
				contentType = null;
		}
		
		if (contentType != null)
			c.setRequestProperty("content-type", contentType);	

		c.setRequestProperty("accept", "*/*");
		
		DataOutputStream os = new DataOutputStream(((OutputConnection)c).openOutputStream());
		
		String propertyName = null;

		if (midlet.getAppProperty("UNITYUSERTAG") != null)
			propertyName = midlet.getAppProperty("UNITYUSERTAG").trim();
		else 
			propertyName = "UNITYUSERID";
		
		// The preamble order is a fixed marker, the user id from the property named by
		// UNITYUSERTAG (or else UNITYUSERID), the numeric device id, the game id, the language and
		// the service type.
		os.writeInt(0xEA67);
		os.writeUTF(midlet.getAppProperty(propertyName).trim());
		os.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
		os.writeInt(getGameId());
		os.writeUTF(language);	
		os.writeInt(serviceType);
				
		return(os);
	}
	
	public static DataInputStream openResponseStream(HttpConnection c)
		throws IOException
	{
		DataInputStream response = null;
		int code = HttpConnection.HTTP_OK;	
		int reason = 0;
		
		try
		{
			code = c.getResponseCode();
		}
		catch (IOException exception)
		{
			// A failed status read counts as not OK, so the method returns null instead of
			// throwing.
			code = 0;
		}
		
		if (code == HttpConnection.HTTP_OK)
		{
			response = ((InputConnection)c).openDataInputStream();
			// Skips an int, a string and an int so the returned stream starts at the service
			// reply.
			reason = response.readInt();
			response.readUTF();		
			response.readInt();
		}
	
		return(response);
	}
	
	public static int getGameId()
	{
		// Stays -1 when UNITYGAMEID is missing or not a number.
		int gameId = -1;
		
		try 
		{ 
			String property = midlet.getAppProperty("UNITYGAMEID");
		
			if (property != null)
				gameId = Integer.parseInt(property.trim()); 
		}
		catch (Exception exception) { gameId = -1; }
		
		return(gameId);
	}
}
