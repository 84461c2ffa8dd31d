/*
 * Adjusts applet settings in place before use: it caps the upload limit and, when the applet is
 * not served from the expected host, adds redirect settings.
 */
package unnamed;

import java.net.URL;
import java.util.Properties;

import javax.swing.JApplet;

public final class AppletDefaults
{

	public static void applyDefaults(Properties settings, JApplet applet)
	{
	    String maxUpload= settings.getProperty("max_upload");
        try
        {
            if(maxUpload != null)
            {
                long limit;
                // A limit above 100000, or a limit of zero, is replaced by 100000. So "250000"
                // becomes "100000", while "5000" stays.
                if((limit = Integer.parseInt(maxUpload)) > 100000L || limit == 0L)
                    settings.put("max_upload", "100000");
            } else
            {
                settings.put("max_upload", "100000");
            }
            if(applet != null)
            {
                URL url = applet.getCodeBase();
                if(url == null || !url.getHost().equals("transfer.example"))
                {
                    settings.put("external_redir", "http://transfer.example/store/");
                    settings.put("redirect_delay", "9000");
                    settings.put("external_target", "_top");
                }
            }
        }
        catch(Exception exception)
        {
            // A value that is not an integer ends up here. The limit falls back to 100000, and the
            // host check above is skipped.
            settings.put("max_upload", "100000");
        }
		
	}

}
