/*
 * Keeps the resume hash for an upload session in a file named hash inside a hidden folder in the
 * user's home directory, and reads the chunk size and URL settings. loadHash or saveHash must run
 * before deleteHash, since those two set hashFile.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

public class UploadSessionBase extends MultipartFormBase
{
    public String appDirName = "thinupload";
    public String hash;
    public File hashFile;
    public int chunkSize = 1048576;
    public boolean hasQuery;
    public String extraParams = "";
    
    public final void loadHash()
    {
        hashFile = new File(hashFilePath());
        String s = "";
        if(hashFile.exists())
            try
            {
                BufferedReader bufferedreader = new BufferedReader(new FileReader(hashFile));
                s = bufferedreader.readLine();
                bufferedreader.close();
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        // A missing file, an empty file or a read error all leave the hash empty. So does any line
        // that does not start with "0" and end with "1".
        if(s == null || !s.startsWith("0") || !s.endsWith("1"))
            hash = "";
        else
            hash = s;
    }
    
    public final void deleteHash()
    {
        hashFile.delete();
    }
    
    public final String hashFilePath()
    {
        // Creates the folder on every call if it is absent; mkdir makes only that last level.
        String s = System.getProperty("user.home") + File.separator + "." + appDirName + File.separator;
        File file = new File(s);
        if(!file.exists())
            file.mkdir();
        return s + "hash";
    }
    
    public final void saveHash()
    {
        try
        {
            hashFile = new File(hashFilePath());
            PrintWriter printwriter = new PrintWriter(new FileWriter(hashFile));
            printwriter.println(hash);
            printwriter.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }
    
    public final void applyProperties(Properties properties)
    {
        super.applyProperties(properties);
        String s = properties.getProperty("chunk_size");
        try
        {
            // The setting is in kilobytes, so "512" gives 524288 bytes. A missing or non-numeric
            // value falls back to 1 MiB, the same as the field's default.
            chunkSize = Integer.parseInt(s)*1024;
        }
        catch(Exception exception)
        {
            chunkSize = 0x100000;
        }
    }
    
    public final void setUrl(String url)
    {
        // whether the URL already carries a query string
        hasQuery = url.indexOf('?') != -1;
        serverUrl = url;
    }
}
