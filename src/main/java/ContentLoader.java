/*
 * Runs a background thread that fetches a league list and downloadable content from the Unity
 * content service, and keeps the download in a record store. The screen calls requestLeagues or
 * requestDownload, which only set a request code. run polls that code, does the work with the
 * ContentRequest, ContentIndex and ContentHeader helpers, reports through GameScreen callbacks and
 * then clears the code. loadContent later returns either the bundled resource or the stored
 * record.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unity.ContentClient;
import unity.ContentHeader;
import unity.ContentIndex;
import unity.ContentRequest;

class ContentLoader implements Runnable	
{
	/**
	 * Static so the static loadResource can reach the MIDlet; only the constructor sets it, so a
	 * loader must exist before loadResource is called.
	 */
	private static MIDlet midlet;
	private int status;
	private int version = 0;	
	
	private ContentIndex index;
	private ContentHeader header;	
	private DataInputStream stream;
	private byte[] buffer;
	
	private Thread thread;
	private GameScreen listener;
	private int request;
	private int requestIndex;
	private int startTime;
	private boolean cancelled;
	
	public ContentLoader(MIDlet cMidlet, GameScreen cListener, String language)
	{
		midlet = cMidlet;
		listener = cListener;
		
		// Failures in creating the helpers or starting the client are swallowed, and the thread
		// starts anyway.
		try
		{
			index = new ContentIndex();
			header = new ContentHeader();
			
			if (language != null)
				ContentClient.initWithLanguage(midlet, language);
			else
				ContentClient.init(midlet);	
		}
		catch (Exception exception) { }
		
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Mode 0 reads a fixed byte count from the bundled /International resource; any other mode
	 * returns the stored download, or null if no record can be read.
	 */
	public byte[] loadContent(int localMode)
	{
		byte[] contentData = null;
		System.gc();
		
		if (localMode == 0)
			contentData = loadResource("/International", 13175);
		else
			contentData = loadRecord();
			
		return(contentData);
	}
	
	public String[] getNames()
	{
		return(index.names);
	}
	
	public String[] getDescriptions()
	{
		return(index.descriptions);
	}
	
	public int getStatus()
	{
		return(status);
	}
	
	public void resetStatus()
	{
		status = 0;
	}
	
	public void requestLeagues()
	{	
		// Truncating to int still gives the right difference in getElapsed, because int
		// subtraction wraps the same way the full long difference does.
		startTime = (int)System.currentTimeMillis();
		request = 1;
	}
	
	public void requestDownload(int index)
	{
		startTime = (int)System.currentTimeMillis();
		requestIndex = index;
		request = 2;
	}
	
	public int getElapsed()
	{
		if (request == 0)
			return(0);
		
		return((int)System.currentTimeMillis() - startTime);
	}
	
	public void cancel()
	{
		cancelled = true;
	}

	/**
	 * Clearing thread ends run after its current sleep, and loadLeagues and downloadItem give up
	 * at their next thread check.
	 */
	public void stop()
	{
		cancelled = true;
		thread = null;
	}
	
	public int getVersion()
	{
		return(version);
	}
	
	/// The loadLeagues method requests from the Unity server the list of available leagues.
	private boolean loadLeagues()
	{
		// Request the list of available leagues.
		stream = ContentRequest.requestList(0, 0, "LEAGUES");
		
		// Status 1 covers both a failed request and a stop that arrived while the request was
		// running.
		if ((stream == null) || (thread == null))
		{
			status = 1;
			listener.onError(status);
			return(false);			
		}
		
		// Read the response.
		if ((index.readFrom(stream) > 0) && (thread != null))
		{
			listener.onItemsReceived();
			return(true);
		}
		
		status = 1;
		listener.onError(status);
		return(false);
	}
	
	/// The downloadItem method requests the specified item data from the Unity server.
	private void downloadItem(int index)
	{
		// Request the contents.
		stream = ContentRequest.requestContent(this.index.ids[index]);
		
		// Status is 4 when no stream came back or the loader was stopped, 3 when the header or
		// body could not be read or saved, and 2 when the header announces no data.
		if ((stream != null) && (thread != null)) 
		{
			try 
			{
				stream = header.readFrom(stream);
				
				if ((stream == null) || (thread == null))
					throw new Exception();
				
				if ((header.dataLength > 0) && (thread != null))
				{
					buffer = new byte[header.dataLength];
					
					int count = 0;
					int bytes = 0;
					int nLeft = header.dataLength;
					boolean read = true;
				
					// Reads in chunks of at most 1024 bytes so progress is reported often; a
					// 2500-byte item whose reads each fill their chunk reports 40, 81 and then 100
					// percent.
					while ((nLeft > 0) && (cancelled == false) && read)
					{
						if (nLeft > 1024)
						{
							if ((bytes = stream.read(buffer, count, 1024)) < 0)
								read = false;
						}
						else if ( (bytes = stream.read(buffer, count, nLeft)) < 0 )
							read = false;
						
						if (read)
						{
							count += bytes;
							nLeft -= bytes;
							
							listener.setDownloadProgress((count * 100) / header.dataLength);
						}
					}

					// A stream that ends before the announced size is an error, not content.
					if (read == false)
						throw new Exception();

					// A cancelled or stopped transfer is dropped: nothing is saved and no error is
					// reported.
					if ((thread != null) && (cancelled == false)) 
					{
						// Set before saving so the stored record carries version 1; a failed save
						// throws into the catch below and reports status 3.
						version = 1;
						saveRecord(buffer);
						listener.onDownloadComplete();
					}
					
					buffer = null;
					System.gc();
					
				}
				else
				{
					status = 2;
					listener.onError(status);
				}
			}
			catch (Exception exception) 
			{
				status = 3;
				listener.onError(status);
			}
		}
		else 
		{
			status = 4;
			listener.onError(status);
		}
		
		// Reset here so a cancel affects only the transfer that was running.
		cancelled = false;
	}
	
	/// The loadResource method loads the specified byte array bundled with the application.
	public static byte[] loadResource(String filename, int size)
	{
		int count = 0;
		
		try
		{
			// A missing resource gives a null stream, so the read throws and null is returned; a
			// stream shorter than size leaves the rest of the buffer zero.
			InputStream rs = midlet.getClass().getResourceAsStream(filename);
			byte[] buffer = new byte[size];
			
			int bytes = 0;
			int nLeft = size;
			
			while ((nLeft > 0) && (bytes = rs.read(buffer, count, nLeft)) >= 0)
			{
				count += bytes;
				nLeft -= bytes;
			}
			
			rs.close();
			rs = null;			
			return(buffer);
		}
		catch (Exception exception) {}
		
		return(null);
	}
	
	/// The saveRecord method saves to RMS using the specified byte array as content.
	public void saveRecord(byte[] contentData) throws Exception
	{
		RecordStore rs = null;
		Exception error = null;
		int count = 0;
		Runtime.getRuntime().gc();
		
		// The record holds a 4-byte big-endian version, a 4-byte length, then the content; 3
		// content bytes with version 1 make an 11-byte record starting 00 00 00 01 00 00 00 03.
		byte[] recordData = new byte[contentData.length + 8];

		writeInt(recordData, count, version);
		count += 4;

		writeInt(recordData, count, contentData.length);
		count += 4;
		
		for (int z = 0; z < contentData.length; z ++)
			recordData[count + z] = contentData[z];
		
		// Deleting the store first leaves exactly one record in it, and loadRecord reads that
		// record.
		try	{ RecordStore.deleteRecordStore("FIFA2006Content"); } 
		catch (Exception exception) {}
		
		try	
		{
			rs = RecordStore.openRecordStore("FIFA2006Content", true);
			rs.addRecord(recordData, 0, recordData.length);
		} 
		catch (Exception exception) { error = exception; }
		
		if (rs != null)
		{
			try { rs.closeRecordStore(); } catch (Exception exception) {}
		}
		
		// The caller reports a store that could not be written.
		if (error != null)
			throw error;
	}

	/// The loadRecord method loads from RMS and returns the byte[] contents
	public byte[] loadRecord()
	{
		byte[] recordData = null;
		RecordStore rs = null;
		int count = 0;
		int length = 0;
		byte[] contentData = null;
		
		try 
		{
			rs =  RecordStore.openRecordStore("FIFA2006Content", false);	
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			// Only the first record the enumeration yields is read, and version is updated from
			// it.
			int recordId = re.nextRecordId();
			recordData = new byte[rs.getRecordSize(recordId)];	
			rs.getRecord(recordId, recordData, 0);

			version = readInt(recordData, count);
			count += 4;

			length = readInt(recordData, count);
			count += 4;

			contentData = new byte[length];
			for (int z = 0; z < contentData.length; z++)
				contentData[z] = recordData[count + z];
		} 
		catch (Exception exception) { contentData = null; }

		recordData = null;			
		
		if (rs != null) 
		{
			try { rs.closeRecordStore(); } 
			catch (Exception exception) {}
		}
		
		return(contentData);
	}

	private int readInt(byte[] data, int startIndex)
	{
		// Rebuilds a big-endian int in the layout writeInt produces; bytes 00 00 01 02 give 258.
		return( ( (data[startIndex + 0] & 0xFF) << 24 ) | ((data[startIndex + 1] & 0xFF) << 16 ) | 
				( (data[startIndex + 2] & 0xFF) << 8  ) | ((data[startIndex + 3] << 0) & 0xFF) );
	}

	private void writeInt(byte[] data, int startIndex, int value)
	{
		data[startIndex + 0] = (byte)((value >> 24) & 0xFF);
		data[startIndex + 1] = (byte)((value >> 16) & 0xFF);
		data[startIndex + 2] = (byte)((value >> 8 ) & 0xFF);
		data[startIndex + 3] = (byte)((value >> 0 ) & 0xFF);
	}	
	
	/// The run method monitors a simple state machine for downloadable requests.
	public void run()
	{
		int action;
		
		// Polls once a second, so a request can wait up to a second before work starts; the work
		// runs on this thread, so no new request is taken until it finishes.
		while (thread != null)
		{
			try 
			{ 
				Thread.sleep(1000);
			}
			catch (Exception exception) {}
			
			if (request == 0)
				continue;
			
			action = request;
			
			if (action == 1)
				loadLeagues();
			else if (action == 2)
				downloadItem(requestIndex);
			
			// Cleared once done, so getElapsed runs through the transfer.
			request = 0;
		}
	}
}
