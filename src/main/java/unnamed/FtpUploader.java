/*
 * Uploads the chosen files and folders to an FTP server with Apache Commons Net. upload parses the
 * url, logs in, switches to binary passive transfers, moves into the target folder, and then hands
 * the list to writeParts. writeParts recreates each folder on the server and streams each readable
 * file through the inherited writeFile. Progress, canceling and the final report use the shared
 * fields and methods of UploadTaskBase.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URI;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Uploads to ftp:// urls: logs in with the url's user and password (anonymous without), goes to
 * the url's path and stores each file under its relative path, making the folders on the way.
 */
public class FtpUploader extends UploadTaskBase
{
    public FTPClient client = new FTPClient();

    public void upload(List files)
    {
        UploadResult result = new UploadResult(this);
        if (frame.total == 0L)
        {
            JOptionPane.showMessageDialog(parentComponent, Messages.get("err.generic2"));
        } else
        {
            uploadThread.start();
            try
            {
                URI url = new URI(serverUrl);
                // User info "bob:secret" splits into a name and a password. "bob" alone gives one
                // part, which leads to an empty password below.
                String[] login = url.getUserInfo() == null ? new String[] {"anonymous", "anonymous@"} : url.getUserInfo().split(":", 2);
                // getPort returns -1 when the url has no port, so the standard FTP port 21 is
                // used.
                client.connect(url.getHost(), url.getPort() == -1 ? 21 : url.getPort());
                if (!client.login(login[0], login.length > 1 ? login[1] : ""))
                    throw new IOException(client.getReplyString().trim());
                // Binary type keeps the file bytes unchanged in transit.
                client.setFileType(FTP.BINARY_FILE_TYPE);
                // In passive mode the client opens the data connections to the server.
                client.enterLocalPassiveMode();
                String path = url.getPath();
                if (path != null && !path.equals("") && !path.equals("/"))
                {
                    // The result of makeDirectory is ignored, so an existing folder does no harm.
                    // Only a failed change of directory aborts the upload.
                    client.makeDirectory(path);
                    if (!client.changeWorkingDirectory(path))
                        throw new IOException(client.getReplyString().trim());
                }
                writeParts(files.toArray(), null);
                uploaded = true;
                // Keeps the text of the last reply, which comes from the final transfer.
                result.response = client.getReplyString();
                client.logout();
            }
            catch (Exception e)
            {
                result.response = null;
                reportError(e);
            }
            // Runs on success and on failure alike; an error while disconnecting is dropped.
            try { client.disconnect(); } catch (IOException e) {}
            // The owner is told even after an error, with a null response in that case.
            if (frame.autoClose)
                reportResultAndClose(result);
            else
                reportResult(result);
        }
        // Stops the progress timer and shows the last count on every path, the empty one included.
        finish();
    }

    public void writeParts(Object[] parts, OutputStream out)
    {
        for (int i = 0; i < parts.length && frame.keepGoing; i++)
        {
            try
            {
                File file = (File)parts[i];
                if (file.isDirectory())
                {
                    // Makes the folder before its contents, relative to the working directory set
                    // in upload.
                    client.makeDirectory(relativePath(file));
                    writeParts(file.listFiles(), out);
                }
                else if (FileAcceptor.accept(file))
                {
                    OutputStream remote = client.storeFileStream(relativePath(file));
                    // A null stream means the server refused the transfer, so its reply becomes
                    // the error message.
                    if (remote == null) throw new IOException(client.getReplyString().trim());
                    writeFile(file, remote);
                    // The data stream must be closed before completePendingCommand can read the
                    // server's final reply for this transfer.
                    remote.close();
                    if (!client.completePendingCommand()) throw new IOException(client.getReplyString().trim());
                }
            }
            catch (SocketException e)
            {
                reportSocketError(e);
            }
            catch (IOException e)
            {
                reportError(e);
            }
        }
    }
}
