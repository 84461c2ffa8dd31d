/*
 * Uploads files with PUT requests so that an interrupted transfer can continue where the server
 * left off. upload asks the server to confirm a locally stored session hash (cmd=0). writeParts
 * then asks how much of each file the server already has (cmd=1), and writeFile sends only the
 * rest, with that offset. Afterwards cmd=2 ends the session and deletes the local hash, or cmd=3
 * is sent when the user stopped, leaving the hash stored for a later resume.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.swing.JOptionPane;

public final class ResumableUploader extends UploadSessionBase
{
	public String scriptName = "uploadd0cb79278dec67b49b804c4d96270ba2";
	public boolean includeQuery = true;
	public String baseUrl = "";
	public String queryString = "";
	public URL url;

	public final void upload(List tasks)
	{
		if(frame.total == 0L)
		{
			JOptionPane.showMessageDialog(parentComponent, Messages.get("err.generic2"));
		} else
		{
			uploadThread.start();
			try
			{
				// Every per-file request carries the parent directory as userfile_parent.
				extraParams = "userfile_parent=" + URLEncoder.encode(parentDir, "UTF-8");
                connection = serverUrl.startsWith("https") ? new HttpsConnection(serverUrl) : new HttpConnection(serverUrl);
				url = connection.requestUrl;
				// With includeQuery, the base keeps the path, and the original query is
				// re-appended after the script's own parameters, so "?x=1" becomes "&x=1". Without
				// it, only protocol, host and port are kept.
				if(includeQuery)
				{
					if(url.getQuery() != null && !url.getQuery().equals(""))
						queryString = "&" + url.getQuery();
					else
						queryString = "";
					baseUrl = url.getProtocol() + "://" + url.getAuthority() + url.getPath();
				} else
				{
					queryString = "";
					baseUrl = url.getProtocol() + "://" + url.getAuthority();
				}
				if(!baseUrl.endsWith("/"))
					scriptName = "/" + scriptName;
                
                configure(connection);
                
                if(proxy != null)
                    connection.proxy = proxy;
                    
                // Set once, so every later request of this session, the per-file ones included,
                // uses PUT.
                connection.method = "PUT";
                loadHash();
                // Sends the stored hash, or an empty one when none is saved, and adopts whatever
                // valid hash the server returns.
                connection.requestUrl = new URL(baseUrl + scriptName +"?cmd=0&hash=" + hash + queryString);
                connection.open();
                connection.startRequest();
                connection.addHeader("Content-length: 0");
                connection.finishHeaders();
                hash = (String)connection.readResponse();
                // A valid hash starts with "0" and ends with "1"
                if(hash != null)
                {
                    hash = hash.trim();
                    if(hash.startsWith("0") && hash.endsWith("1"))
                        saveHash();
                    else
                        hash = "";
                } else
                {
                    hash = "";
                }
                if(hash.equals(""))
                    throw new IOException("Server returned an unrecognized response");
				writeParts(tasks.toArray(), null);
				uploaded = true;
				if(!frame.keepGoing)
				{
                    connection.requestUrl = new URL(baseUrl + scriptName +"?cmd=3&hash=" + hash + queryString);
				} else
				{
                    connection.requestUrl = new URL(baseUrl + scriptName +"?cmd=2&hash=" + hash + queryString);
					deleteHash();
				}
				connection.open();
				connection.startRequest();
				connection.finishHeaders();
				connection.finishRequest();
				UploadResult result = new UploadResult(this);
				result.response = (String)connection.readResponse();
				if(frame.autoClose)
				  reportResultAndClose(result);
				else
				  reportResult(result);
			}
			catch(IOException ioexception)
			{   
				reportError(ioexception);
			}
		}
		finish();
	}

	public final void writeParts(Object parts[], OutputStream out)
	{
		for(int i = 0; i < parts.length && frame.keepGoing; i++)
			try
			{
				File file = (File)parts[i];
				if(file.isDirectory())
					writeParts(file.listFiles(), null);
				else
				if(FileAcceptor.accept(file))
				{
                    // Files are addressed by their relative path under the base URL.
                    connection.requestUrl = new URL(baseUrl + relativePath(file) +"?" + extraParams + "&cmd=1&hash=" + hash + queryString);
					connection.open();
					connection.startRequest();
					connection.addHeader("Content-length: 0");
					connection.finishHeaders();
					Object o = connection.readResponse();
					try
					{
						// The reply is how many bytes of this file the server already has.
						// Anything non-numeric becomes -1, which writeFile treats as starting from
						// zero.
						resumeOffset = Long.parseLong(o.toString().trim());
					}
					catch(NumberFormatException numberformatexception)
					{
						resumeOffset = -1L;
					}
					writeFile(file, out);
				}
			}
			catch(SocketException socketexception)
			{
				reportSocketError(socketexception);
			}
			catch(Exception exception)
			{
				reportError(exception);
			}

	}

	public final void writeFile(File file, OutputStream out)
		throws IOException
	{
		frame.showUploadingFile(file, "");
		FileInputStream fileInput = new FileInputStream(file);
		try
		{
			if(resumeOffset > -1L)
			{
				// The server already holds the whole file, so nothing is sent for it, and all of it
				// counts as sent.
				if(resumeOffset >= file.length())
				{
					bytesSent += file.length();
					return;
				}
				// For a 1000-byte file and an offset of 400, the first 400 bytes are skipped and
				// counted as sent, and the request declares 600 bytes with offset=400.
				fileInput.skip(resumeOffset);
				bytesSent += resumeOffset;
			} else
			{
				resumeOffset = 0L;
			}
	        connection.requestUrl = new URL(baseUrl + relativePath(file) + "?" + extraParams + "&offset="+ resumeOffset + "&hash=" + hash + queryString);
			connection.open();
			connection.startRequest();
			connection.addHeader("Content-length: " + (file.length() - resumeOffset));
			connection.finishHeaders();
			copy(fileInput, connection.outputStream);
			// When the user has stopped, the request is not finished and no response is read.
			if(frame.keepGoing)
			{
				connection.finishRequest();
				connection.readResponse();
			}
			connection.close();
		}
		finally
		{
			// closed on every path, an error while sending included
			fileInput.close();
		}
	}

	public final String relativePath(File file)
	{
		String path = super.relativePath(file);
		// Strip a drive letter such as "C:"
		if(path.length() > 1 && path.charAt(1) == ':')
			path = path.substring(2);
		// Spaces become "+", so "C:\docs\a b.txt" turns into "\docs\a+b.txt".
		return path.replaceAll(" ", "+");
	}
	
}
