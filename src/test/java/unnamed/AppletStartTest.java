package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AppletStartTest extends UploadTestBase
{
    @Test
    public void parametersReachThePanelThroughAppletDefaults() throws Exception
    {
        DropUploadPanel panel = startApplet("http://pages.example/upload.html",
            "max_upload=500000", "url=http://localhost:9/up", "resumable=yes");
        assertEquals("100000", panel.getSetting("max_upload"));
        assertEquals("http://localhost:9/up", panel.uploadUrl);
        assertEquals("yes", panel.getSetting("resumable"));
        assertEquals("http://transfer.example/store/", panel.getSetting("external_redir"));
        assertEquals("9000", panel.getSetting("redirect_delay"));
        assertEquals("_top", panel.getSetting("external_target"));

        panel = startApplet("http://transfer.example/upload.html", "max_upload=2048");
        assertEquals("2048", panel.getSetting("max_upload"));
        assertEquals("http://transfer.example/upload.html", panel.uploadUrl);
        assertNull(panel.getSetting("external_redir"));
    }

    @Test
    public void maxUploadRules()
    {
        String[][] cases = {{"0", "100000"}, {"abc", "100000"}, {"99999999999", "100000"}, {"-5", "-5"}, {"100000", "100000"}};
        for (String[] c : cases)
        {
            java.util.Properties settings = new java.util.Properties();
            settings.put("max_upload", c[0]);
            AppletDefaults.applyDefaults(settings, null);
            assertEquals(c[0], c[1], settings.getProperty("max_upload"));
        }
    }

    @Test
    public void uploaderPickedByUrlModeAndSettings()
    {
        Object[][] cases = {
            {"http://h/", 0, "", MultipartFormBase.class}, {"http://h/", 0, "resumable", ChunkedUploader.class},
            {"http://h/", 106, "resumable", MultipartUploader.class}, {"http://h/", 1, "resumable singles", MultipartUploader.class},
            {"http://h/", 103, "method", ResumableUploader.class}, {"http://h/", 2, "method", MultipartFormBase.class},
            {"http://h/", 101, "", FtpUploader.class}, {"ftp://h/", 110, "", FtpUploader.class}, {"ftp://h/", 2, "", null}};
        for (Object[] c : cases)
        {
            DropUploadPanel panel = panel((String)c[0], (Integer)c[1], "resumable", c[2].toString().contains("resumable") ? "yes" : "no",
                "singles", c[2].toString().contains("singles") ? "1" : "no", "method", c[2].equals("method") ? "PUT" : "POST");
            UploadTaskBase uploader = panel.createUploader();
            assertEquals(java.util.Arrays.toString(c), c[3], uploader == null ? null : uploader.getClass());
        }
    }
}
