package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.FtpStandIn;

public class FtpUploadTest extends UploadTestBase
{
    FtpServer server;
    int port;

    @Before
    public void startServer() throws Exception
    {
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        server = FtpStandIn.start(port, stored, "user", "password");
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    @Test
    public void filesAndFolderArriveInTheUrlsFolder() throws Exception
    {
        File a = file(source, "a.txt", 3000);
        file(source, "docs/sub/c.bin", 70000);
        DropUploadPanel panel = panel("ftp://user:password@localhost:" + port + "/dir/", 0);
        upload(panel, a, new File(source, "docs"));
        assertStored("a.txt", new File(stored, "dir"));
        assertStored("docs/sub/c.bin", new File(stored, "dir"));
        assertEquals(1, panel.resultCode);
        assertTrue(panel.editor.getText(), panel.editor.getText().contains("226"));
    }

    @Test
    public void wrongPasswordStoresNothing() throws Exception
    {
        DropUploadPanel panel = panel("ftp://user:wrong@localhost:" + port + "/dir/", 0);
        panel.startUpload(java.util.Arrays.asList(file(source, "a.txt", 3000)));
        assertTrue(closeDialog().contains("530"));
        awaitEnd();
        assertEquals(-1, panel.resultCode);
        assertEquals(0, stored.list().length);
    }
}
