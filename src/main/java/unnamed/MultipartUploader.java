/*
 * Sends each accepted file as a separate multipart request rather than one combined body, reusing
 * the inherited connection object for every request. upload sets up the connection and hands the
 * paths to writeParts, which calls writeFile for each one. writeFile expands directories back
 * through writeParts; for a file, it builds a single-file header, sends it with the file and
 * closes the connection.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.List;

import javax.swing.JOptionPane;

public final class MultipartUploader extends UploadSessionBase
{
	public final void upload(List tasks)
	{
		UploadResult result = new UploadResult(this);
		if(frame.total == 0L)
		{
			JOptionPane.showMessageDialog(parentComponent, Messages.get("err.generic2"));
		} else
		{
			uploadThread.start();
			try
			{
                connection = serverUrl.startsWith("https") ? new HttpsConnection(serverUrl) : new HttpConnection(serverUrl);
				configure(connection);
				if(proxy != null)
					connection.proxy = proxy;
				// The output is null because writeFile opens its own request stream for each file.
				writeParts(tasks.toArray(), null);
				// Per-file errors are reported inside writeParts and do not reach the catch, so
				// this text is set even when some files failed.
				result.response = "Completed";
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
		finish();
	}
    
	public final void writeParts(Object parts[], OutputStream output)
	{
		for(int i = 0; i < parts.length && frame.keepGoing; i++)
			try
			{
				File file = (File)parts[i];
				if(FileAcceptor.accept(file))
				{
					writeFile(file, output);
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

	public final void writeFile(File file, OutputStream out)
		throws IOException
	{
		if(!file.isDirectory())
		{
			frame.showUploadingFile(file, "");
			// Cleared first, so this file's header is at index 0 even after an earlier file failed.
			partBytes.clear();
			// Only this file's header is built. fileIndex is reset so that every request names its
			// field userfile[0].
			buildParts(new File[] {
				file
			});
			fileIndex = 0;
            FileInputStream fileInput = new FileInputStream(file);
            try
            {
                connection.open();
                connection.startRequest();
                connection.addHeader("Content-Type: multipart/form-data; boundary=" +  boundary);
				byte buffer[] = (byte[])partBytes.get(0);
                long length = file.length() + preamble.length() + 2L + ("--" + boundary + "--").getBytes().length + 2 + buffer.length + 4;
                connection.addHeader("Content-Length: " + length);
				if(extraHeader != null)
                    connection.addHeader(extraHeader);
                connection.finishHeaders();
                OutputStream outputstream = connection.outputStream;
                connection.finishHeaders();
                writeString(outputstream, preamble.toString());
                outputstream.write(buffer);
                outputstream.write(crlf);
                copy(fileInput, outputstream);
                outputstream.write(crlf);
                // Counts the header and its two CRLFs toward progress.
                bytesSent += buffer.length + 4;
                writeString(outputstream, "--" + boundary + "--");
                outputstream.flush();
                // With autoClose on, the request is never finished and no response is read before
                // the connection closes.
                if(!frame.autoClose)
				{
                    connection.finishRequest();
					connection.readResponse();
				}
            }
            finally
            {
                // released on every path, an error while sending included
                connection.close();
                fileInput.close();
            }
        } else
        {
            // A directory's entries go back through writeParts, so the accept check and the stop
            // flag apply to them too.
            writeParts(file.listFiles(), out);
        }
	}
}
