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
public final class F extends UploadSessionBase
{
    public String baseUrl = "";
    
    /** Uploads files in chunks, using the "offset", "bytecount" and "hash" params.
     * cmd=0 obtains the session hash, cmd=1 asks the server for the resume offset of each file.
     * At the end of the session, sends cmd=2 if the transfer is still active, cmd=3 otherwise.
     */
    public final void upload(List files)
    {
        // Nothing to send. finishUpload still runs so the timer stops and the progress frame is
        // marked inactive.
        if (progressFrame.total == 0)
        {
            JOptionPane.showMessageDialog(parentComponent, Messages.getMessage("err.generic2"));
            finishUpload();
            return;
        }
        timer.start();
        try
        {
            extraParams = "userfile_parent="+URLEncoder.encode(parentPath, "UTF-8");
            baseUrl = url + (hasQuery?"&":"?") + extraParams + "&";
            
            connection = url.startsWith("https") ? new HttpsConnection(url) : new HttpConnection(url);
            initConnection(connection);
            // The cookie is only set when a session key was passed in.
            if (sessionKey != null) connection.cookie = sessionKey;
            
            // get an id for saving session info
            loadHash();
            // The hash loaded just before is sent with cmd=0; the server's reply replaces it
            // below.
            connection.url = new URL(baseUrl+"cmd=0&hash="+hash);
            connection.method = "GET";
            connection.open();
            connection.connect();
            connection.finish();
            
            hash = connection.getResponse().toString();
            if (hash != null) {
                hash = hash.trim();
                // A reply is accepted only if it starts with "0" and ends with "1", and only then
                // saved; anything else empties the hash and aborts with the IOException below.
                if (hash.startsWith("0") && hash.endsWith("1")) saveHash();
                else hash = "";
            } else hash = "";
            // fail if there is no appropriate response
            if (hash.equals("")) throw new IOException("Server returned an unrecognized response");
            
            writeParts(files.toArray(), null);

            // Still active means no part was canceled, so the saved hash is deleted; after a
            // cancel it is kept and cmd=3 is sent.
            if (progressFrame.active)
            {
                connection.url = new URL(baseUrl+"cmd=2&hash="+hash);
                deleteHash();
            }
            else
                connection.url = new URL(baseUrl+"cmd=3&hash="+hash);
            connection.method = "GET";
            connection.open();
            connection.connect();
            connection.finish();

            UploadResult result = new UploadResult(this);
            result.message = (String) connection.getResponse();
            uploading = true;
            
            if (progressFrame.dialogMode) onUploadCanceled(result);
            else onUploadFinished(result);
            finishUpload();
        }
        catch (IOException e)
        {
            reportError(e);
        }
    }

    /* recursive upload of files and directories */
    public final void writeParts(Object[] parts, OutputStream output)
    {
        // The active flag is checked before every part, including parts inside subdirectories, so
        // a cancel stops the whole tree.
        for (int i=0; i<parts.length && progressFrame.active; i++)
        {
            // A failure on one part is reported and the loop moves on to the next part; a
            // SocketException goes to onConnectionLost instead.
            try
            {
                File f = (File)parts[i];
                if (f.isDirectory()) writeParts(f.listFiles(), null);
                else if (FileAcceptor.accepts(f))
                {
                    // obtain offset, then upload
                    connection.url = new URL(baseUrl+"bytecount="+f.length()+"&fname="+URLEncoder.encode(relativePath(f), "UTF-8")+
                        "&cmd=1&hash="+this.hash);
                    connection.method = "GET";
                    connection.open();
                    connection.connect();
                    connection.finish();
                    connection.flush();
                    // The cmd=1 reply is the number of bytes the server already holds; a
                    // non-numeric reply gives -1, which means start from the beginning.
                    Object response = connection.getResponse();
                    try { offset = Long.parseLong(response.toString().trim()); }
                    catch (NumberFormatException nfe) { offset = -1; }
                    uploadFile(f, output);
                }
            }
            catch (SocketException e) { onConnectionLost(e); }
            catch (Exception e) { reportError(e); }
        }
    }
    
    /* chunked upload here is done in the sense of sending by chunks */
    public final void uploadFile(File f, OutputStream out) throws IOException
    {
        progressFrame.showUploadingFile(f, "");

        FileInputStream fin = new FileInputStream(f);
        // resume from the offset reported by the server
        if (offset > -1) // file already started?
        {
            // An offset equal to the file length skips nothing and the loop below never runs.
            // uploadedBytes still counts the earlier bytes so progress includes them.
            if (offset < f.length()) fin.skip(offset);
            uploadedBytes += offset;
        }

        String chunkParams = "fname="+URLEncoder.encode(relativePath(f), "UTF-8");
        
        while (offset < f.length())
        {
            connection.url = new URL(baseUrl+chunkParams+"&offset="+offset+"&hash="+hash);
            connection.method = "POST";
            connection.open();
            connection.connect();
            
            // chunkSize 0 sends the rest of the file at once
            long length;
            // Example: a 10000-byte file, chunkSize 4096, offset 8192 gives min(4096, 1808) =
            // 1808.
            if (offset != -1)
                length = (chunkSize == 0) ? f.length() - offset : Math.min(chunkSize, f.length() - offset);
            else
                length = (chunkSize == 0) ? f.length() : Math.min(chunkSize, f.length());
            
            connection.addHeader("Content-type: application/octet-stream");
            // This must equal the number of bytes copyLimited writes for this request.
            connection.addHeader("Content-length: "+length);
            connection.finish();

            // Advances offset by the bytes sent, which is what ends the while loop.
            copyLimited(fin, connection.outputStream);
            
            // After a cancel the request is closed without reading a response.
            if (!progressFrame.active)
            {
                connection.finishRequest();
                break;
            }
            else
            {
                connection.flush();
                // The response is read before the next chunk is sent, so chunks arrive in order.
                connection.getResponse();
                connection.finishRequest();
            }
        }
        fin.close();
    }
        
    private void copyLimited(InputStream in, OutputStream out) throws IOException
    {
        byte buf[] = new byte[2048];
        int len;
        
        // With chunkSize 0 the rest of the stream goes in one copy, and offset and uploadedBytes
        // are not updated here.
        if (chunkSize == 0)
        {
            super.copy(in, out);
            return;
        }
        int total = chunkSize;

        // The loop continues only after a full 2048-byte read. Example: chunkSize 5000 reads 2048,
        // 2048, then 904 and stops; end of file (-1) also stops it.
        do
        {
            int readSize = Math.min(2048, total);
            if ((len = in.read(buf, 0, readSize)) != -1)
            {
                out.write(buf, 0, len);
                uploadedBytes += len;
                offset += len;
                total -= len;
            }
            
            // Checked after every read so a cancel takes effect within one buffer.
            if (!progressFrame.active)
            {
                // restore cursor
                if (parentComponent != null) parentComponent.setCursor(null);
                // controlled cancellation of upload
                break;
            }
        } while (len >= 2048);
    }
    
    /**
     * Called on both the empty and the completed path so the timer and flags are always reset
     * there.
     */
    public final void finishUpload()
    {
        timer.stop();
        progressFrame.setActive(false);
        uploading = false;
    }
    
}
