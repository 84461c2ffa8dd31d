/*
 * Builds and sends one multipart/form-data body holding text fields and every accepted file found
 * under the chosen paths. buildParts first walks the paths and stores one part header per file in
 * partBytes, and writeTextFields fills formFields. upload then sizes the body from both, sends the
 * request headers and streams the preamble, the fields and the files. writeParts pairs each file
 * with its stored header through partIndex, so it relies on meeting files in the order buildParts
 * stored them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JOptionPane;

public class MultipartFormBase extends UploadTaskBase
{
    public HttpConnection connection;
	/**
	 * Numbers the userfile[N] fields and keeps counting across recursive buildParts calls.
	 */
	public int fileIndex = 0;
	/**
	 * Holds one header per accepted file, as byte arrays, in the order the files were found.
	 */
	public List partBytes = new ArrayList();
	public int partIndex = 0;
	public StringBuffer formFields = new StringBuffer();

	public final void buildParts(Object parts[])
	{
		try
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			// Directories are expanded depth-first where they occur.
			for(int i = 0; i < parts.length; i++)
			{
				File file = (File)parts[i];
				if(file.isDirectory())
				{
					buildParts(file.listFiles());
				} else
				if(FileAcceptor.accept(file))
				{
					String filePath = relativePath(file);
                	if(encodeNames)
                    	filePath = URLEncoder.encode(filePath, "UTF-8");
					filePath = "name=\"userfile[" + fileIndex + "]\"; filename=\"" + filePath + "\"";
					bytearrayoutputstream.write(("--" + boundary).getBytes());
					bytearrayoutputstream.write(crlf);
					bytearrayoutputstream.write("Content-Disposition: form-data; ".getBytes());
					bytearrayoutputstream.write(filePath.getBytes());
					bytearrayoutputstream.write(crlf);
					bytearrayoutputstream.write("Content-Type: ".getBytes());
					String contentType = null;
					if((contentType = contentTypes.getContentTypeFor(file.getName())) != null)
						bytearrayoutputstream.write(contentType.getBytes());
					else
						bytearrayoutputstream.write("application/octet-stream".getBytes());
					bytearrayoutputstream.write(crlf);
					bytearrayoutputstream.write(("Content-Length: " + file.length()).getBytes());
					
					// The header ends with a single CRLF, and writeParts adds the second one that
					// closes the header block. The stream is reset after each file, so each entry
					// holds exactly one header.
					bytearrayoutputstream.write(crlf);
					partBytes.add(bytearrayoutputstream.toByteArray());
					bytearrayoutputstream.reset();
					fileIndex++;
				}
			}
		}
		catch(IOException ioexception) { }
	}

	public final int contentLength()
	{
		int i = 0;
		// Each part adds its header plus 4 bytes, for the CRLF after the header and the CRLF after
		// the file data. With headers of 150 and 160 bytes and a 20-character boundary: 154 + 164
		// + 24 + 2 = 344.
		for(int j = 0; j < partBytes.size(); j++)
			i += ((byte[])partBytes.get(j)).length + 4;

		return i + ("--" + boundary + "--").getBytes().length + 2;
	}


	public void upload(List tasks)
	{
		UploadResult result = new UploadResult(this);
		if(frame.total == 0L)
		{
			JOptionPane.showMessageDialog(parentComponent, Messages.get("err.generic2"));
		} else
		{
			uploadThread.start();
			// The headers and text fields must exist before the length below is computed from
			// them.
			buildParts(tasks.toArray());
			writeTextFields();
			try
			{
                connection = serverUrl.startsWith("https") ? new HttpsConnection(serverUrl) : new HttpConnection(serverUrl);
                configure(connection);
				connection.proxy = proxy;
                connection.open();
                connection.startRequest();
				connection.addHeader("Content-Type: multipart/form-data; boundary=" + boundary);
				// Declared length is file bytes (frame.total) + part overhead + preamble + the text
				// fields' bytes and their CRLF + 4 for the CRLFs after the preamble and the closing
				// boundary. The displayed total is replaced by it so progress covers the whole body.
				long length = frame.total + contentLength() + preamble.length() + (formFields.length() == 0 ? 0L : formFields.toString().getBytes().length + 2L) + 4L;
				frame.setTotal(length);
                connection.addHeader("Content-Length: " + length);
				if(extraHeader != null)
					connection.addHeader(extraHeader);
                connection.finishHeaders();
                OutputStream outputstream = connection.outputStream;
				writeString(outputstream, preamble.toString());
				if(formFields != null && formFields.length() != 0)
					writeString(outputstream, formFields.toString());
				writeParts(tasks.toArray(), outputstream);
                // The closing boundary and the response read happen only when autoClose is off.
                if(!frame.autoClose)
				{
					writeString(outputstream, "--" + boundary + "--");
					outputstream.write(crlf);
					outputstream.flush();
                    connection.finishRequest();
					uploaded = true;
					result.response = (String)connection.readResponse();
				}
				
			}
			catch(IOException ioexception)
			{
				result.response = null;
				reportError(ioexception);
			}
			if(frame.autoClose)
			  reportResultAndClose(result);
			else
			  reportResult(result);
		}
		// Runs on every path, including when there was nothing to send.
		finish();
	}
    
	public void writeParts(Object parts[], OutputStream output)
	{
		for(int i = 0; i < parts.length && frame.keepGoing; i++)
		{
			try
			{
				File file = (File)parts[i];
				if(!file.isDirectory())
					if(FileAcceptor.accept(file))
					{
						output.write((byte[])partBytes.get(partIndex));
						output.write(crlf);
					} else
					{
						continue;
					}
                writeFile(file, output);
				if(!file.isDirectory())
				{
					output.write(crlf);
					// Counts the header and its two CRLFs toward progress, then moves the cursor
					// to the next stored header.
					bytesSent += ((byte[])partBytes.get(partIndex++)).length + 4;
				}
			}
			catch(SocketException socketexception)
			{
				reportSocketError(socketexception);
			}
			catch(IOException ioexception)
			{
				reportError(ioexception);
			}
		}
    }
	public final void writeTextFields()
	{
		Hashtable hashtable;
		// A missing or empty textFields table leaves formFields empty, and upload then leaves it
		// out of both the length and the body.
		if((hashtable = (Hashtable)params.get("textFields")) != null && !hashtable.isEmpty())
		{
			Enumeration enumeration = hashtable.keys();
			String key;
			do
			{
				key = (String)enumeration.nextElement();
				formFields.append("--" + boundary + new String(crlf));
				formFields.append("Content-Disposition: form-data; name=\"" + key + "\"");
				formFields.append(new String(crlf));
				formFields.append(new String(crlf));
				formFields.append((String)hashtable.get(key));
				// No CRLF follows the last value. Field order follows the Hashtable's enumeration.
				if(!enumeration.hasMoreElements())
					break;
				formFields.append(new String(crlf));
			} while(true);
		}
	}
}
