/*
 * Sends a list of files and folders to an HTTP server in pieces, so an interrupted transfer can
 * pick up where the server says it stopped. upload builds one connection object and trades the
 * loaded hash for the server's session hash (cmd=0). writeParts then walks the tree and, for each
 * readable file, asks for the resume offset (cmd=1) before uploadFile posts the bytes chunk by
 * chunk through copyLimited. The inherited fields resumeOffset and bytesSent carry the position
 * and the progress between these methods. The frame's keepGoing flag is polled at every level to
 * cut the work short, and a closing cmd=2 or cmd=3 request ends the session.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Uploads files in chunks that can be resumed, keyed by a session hash the server issues. Every
 * request goes through the one shared connection, so requests run strictly one after another.
 */
public final class ChunkedUploader extends UploadSessionBase
{
    /**
     * Holds the server url, then '&' when hasQuery is set or '?' otherwise, then the encoded
     * parent folder and a trailing '&'. Every request only appends its own params to it. It is set
     * at the start of upload.
     */
    public String baseUrl = "";
    
    /** Uploads files in chunks, using the "offset", "bytecount" and "hash" params.
     * cmd=0 obtains the session hash, cmd=1 asks the server for the resume offset of each file.
     * At the end of the session, sends cmd=2 if the transfer is still active, cmd=3 otherwise.
     */
    public final void upload(List files)
    {
        // Nothing to send. finishUpload still runs so the timer stops and the progress frame is
        // marked inactive.
        if (frame.total == 0)
        {
            JOptionPane.showMessageDialog(parentComponent, Messages.get("err.generic2"));
            finishUpload();
            return;
        }
        // The timer pushes bytesSent to the progress frame every 250 ms until finishUpload stops
        // it.
        uploadThread.start();
        try
        {
            // parentDir is the folder that the fname values are measured from. It is sent UTF-8
            // encoded with every request.
            extraParams = "userfile_parent="+URLEncoder.encode(parentDir, "UTF-8");
            baseUrl = serverUrl + (hasQuery?"&":"?") + extraParams + "&";
            
            // The scheme picks the socket type: urls starting with https get HttpsConnection, and
            // everything else gets plain HttpConnection.
            connection = serverUrl.startsWith("https") ? new HttpsConnection(serverUrl) : new HttpConnection(serverUrl);
            // Copies sessionKey as the cookie and authToken as the authorization onto the
            // connection.
            configure(connection);
            // The cookie is only set when a session key was passed in.
            if (sessionKey != null) connection.cookie = sessionKey;
            
            // get an id for saving session info
            loadHash();
            // The hash loaded just before is sent with cmd=0; the server's reply replaces it
            // below.
            connection.requestUrl = new URL(baseUrl+"cmd=0&hash="+hash);
            // Every request here follows the same order: set the method, open a fresh socket,
            // queue the request line and standard headers, and end the header block. readResponse
            // then flushes the request and reads the reply.
            connection.method = "GET";
            connection.open();
            connection.startRequest();
            connection.finishHeaders();
            
            // readResponse throws IOException on a non-2xx status, so that case goes straight to
            // reportError and skips the checks below.
            hash = connection.readResponse().toString();
            if (hash != null) {
                hash = hash.trim();
                // A reply is accepted only if it starts with "0" and ends with "1", and only then
                // saved; anything else empties the hash and aborts with the IOException below.
                if (hash.startsWith("0") && hash.endsWith("1")) saveHash();
                else hash = "";
            } else hash = "";
            // fail if there is no appropriate response
            if (hash.equals("")) throw new IOException("Server returned an unrecognized response");
            
            // Passes a null output stream because each chunk opens its own request stream.
            writeParts(files.toArray(), null);

            // Still active means no part was canceled, so the saved hash is deleted; after a
            // cancel it is kept and cmd=3 is sent.
            if (frame.keepGoing)
            {
                connection.requestUrl = new URL(baseUrl+"cmd=2&hash="+hash);
                deleteHash();
            }
            else
                connection.requestUrl = new URL(baseUrl+"cmd=3&hash="+hash);
            connection.method = "GET";
            connection.open();
            connection.startRequest();
            connection.finishHeaders();

            // The result carries the body of the closing reply, and uploaded is set only after
            // that reply has arrived.
            UploadResult result = new UploadResult(this);
            result.response = (String) connection.readResponse();
            uploaded = true;
            
            // reportResult picks finished or canceled from keepGoing, so it must run before
            // finishUpload, which clears that flag. With autoClose, the progress window is
            // disposed first.
            if (frame.autoClose) reportResultAndClose(result);
            else reportResult(result);
            finishUpload();
        }
        catch (IOException e)
        {
            // An IOException anywhere above skips the closing request and the report to the owner,
            // and only shows an error dialog.
            reportError(e);
        }
    }

    /* recursive upload of files and directories */
    public final void writeParts(Object[] parts, OutputStream output)
    {
        // The keepGoing flag is checked before every part, including parts inside subdirectories, so
        // a cancel stops the whole tree.
        for (int i=0; i<parts.length && frame.keepGoing; i++)
        {
            // A failure on one part is reported and the loop moves on to the next part; a
            // SocketException goes to reportSocketError instead.
            try
            {
                // Parts must be File objects. Anything else fails the cast, and the general catch
                // below reports it.
                File f = (File)parts[i];
                // Folders recurse into their own entries, so relativePath keeps the subfolder in
                // each fname.
                if (f.isDirectory()) writeParts(f.listFiles(), null);
                else if (FileAcceptor.accept(f))
                {
                    // obtain resumeOffset, then upload
                    connection.requestUrl = new URL(baseUrl+"bytecount="+f.length()+"&fname="+URLEncoder.encode(relativePath(f), "UTF-8")+
                        "&cmd=1&hash="+this.hash);
                    connection.method = "GET";
                    connection.open();
                    connection.startRequest();
                    connection.finishHeaders();
                    // finishRequest only flushes the stream. A GET has no body, so the request is
                    // complete once its headers are out.
                    connection.finishRequest();
                    // The cmd=1 reply is the number of bytes the server already holds; a
                    // non-numeric reply gives -1, which means start from the beginning.
                    Object response = connection.readResponse();
                    // For example, a reply of " 4096" gives resumeOffset 4096, while an empty
                    // reply throws NumberFormatException and gives -1.
                    try { resumeOffset = Long.parseLong(response.toString().trim()); }
                    catch (NumberFormatException nfe) { resumeOffset = -1; }
                    // The null output is passed along; uploadFile writes each chunk to the request
                    // stream of that chunk's connection.
                    uploadFile(f, output);
                }
            }
            catch (SocketException e) { reportSocketError(e); }
            catch (Exception e) { reportError(e); }
        }
    }
    
    /* chunked upload here is done in the sense of sending by chunks */
    public final void uploadFile(File f, OutputStream out) throws IOException
    {
        // Shows the file in the progress frame before any bytes are sent.
        frame.showUploadingFile(f, "");

        // The stream is opened before the try, so a file that cannot be opened throws straight to
        // writeParts.
        FileInputStream fin = new FileInputStream(f);
        try
        {
            // resume from the resumeOffset reported by the server
            if (resumeOffset > -1) // file already started?
            {
                // A resumeOffset equal to the file length skips nothing and the loop below never runs.
                // bytesSent still counts the earlier bytes so progress includes them.
                if (resumeOffset < f.length()) fin.skip(resumeOffset);
                bytesSent += resumeOffset;
            }
            else resumeOffset = 0;

            // fname stays the same for every chunk of this file; only the offset changes between
            // requests.
            String chunkParams = "fname="+URLEncoder.encode(relativePath(f), "UTF-8");
        
            // resumeOffset is the position in the file of the next byte to send. Both copy paths
            // advance it, which eventually ends this loop.
            while (resumeOffset < f.length())
            {
                // For example, offset 8192 for docs/a.txt adds
                // "fname=docs%2Fa.txt&offset=8192&hash=" plus the hash to baseUrl, because
                // URLEncoder also encodes '/'.
                connection.requestUrl = new URL(baseUrl+chunkParams+"&offset="+resumeOffset+"&hash="+hash);
                connection.method = "POST";
                // open closes the previous socket and connects again, so each chunk travels as its
                // own HTTP/1.0 request.
                connection.open();
                connection.startRequest();
            
                // chunkSize 0 sends the rest of the file at once
                long length;
                // Example: a 10000-byte file, chunkSize 4096, resumeOffset 8192 gives min(4096, 1808) =
                // 1808.
                length = (chunkSize == 0) ? f.length() - resumeOffset : Math.min(chunkSize, f.length() - resumeOffset);
            
                connection.addHeader("Content-type: application/octet-stream");
                // This must equal the number of bytes copyLimited writes for this request.
                connection.addHeader("Content-length: "+length);
                // Ends the header block before the body is written. A second call for the same
                // request would write nothing.
                connection.finishHeaders();

                // Advances resumeOffset by the bytes sent, which is what ends the while loop.
                copyLimited(fin, connection.outputStream);
            
                // After a cancel the request is closed without reading a response.
                if (!frame.keepGoing)
                {
                    // Closing the socket drops the half-sent request.
                    connection.close();
                    break;
                }
                else
                {
                    // Flushes any body bytes still held in the buffered stream.
                    connection.finishRequest();
                    // The response is read before the next chunk is sent, so chunks arrive in order.
                    connection.readResponse();
                    connection.close();
                }
            }
        }
        finally
        {
            // closed on every path, an error while sending included
            fin.close();
        }
    }
        
    private void copyLimited(InputStream in, OutputStream out) throws IOException
    {
        // The buffer size matters: the loop condition compares each read against buf.length.
        byte buf[] = new byte[2048];
        int len;
        
        // With chunkSize 0 the rest of the stream goes in one copy, and resumeOffset and bytesSent
        // are not updated here.
        if (chunkSize == 0)
        {
            super.copy(in, out);
            return;
        }
        // total counts the bytes still allowed in this chunk.
        int total = chunkSize;

        // The loop continues only after a full 2048-byte read. Example: chunkSize 5000 reads 2048,
        // 2048, then 904 and stops; end of file (-1) also stops it.
        do
        {
            // Never reads past the chunk end. For example, with 904 bytes left in the chunk, only
            // 904 bytes are requested.
            int readSize = Math.min(buf.length, total);
            if ((len = in.read(buf, 0, readSize)) != -1)
            {
                out.write(buf, 0, len);
                // bytesSent feeds the progress timer, and resumeOffset becomes the offset of the
                // next chunk request.
                bytesSent += len;
                resumeOffset += len;
                total -= len;
            }
            
            // Checked after every read so a cancel takes effect within one buffer.
            if (!frame.keepGoing)
            {
                // restore cursor
                if (parentComponent != null) parentComponent.setCursor(null);
                // controlled cancellation of upload
                break;
            }
        } while (len >= buf.length);
    }
    
    /**
     * Called on both the empty and the completed path so the timer and flags are always reset
     * there.
     */
    public final void finishUpload()
    {
        uploadThread.stop();
        // With keepGoing false, any later writeParts loop ends before its first part.
        frame.keepGoing = false;
        uploaded = false;
    }
    
}
