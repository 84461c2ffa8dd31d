/*
 * Stand-in for the FTP server the applet uploads to: Apache FtpServer on localhost with one user,
 * who may write, and whose home is the folder given.
 *
 * java -cp ... standin.FtpStandIn PORT FOLDER USER PASSWORD
 */
package standin;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpStandIn
{
    public static void main(String[] args) throws Exception
    {
        start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("FTP server at ftp://" + args[2] + ":" + args[3] + "@localhost:" + args[0] + "/ with its home in " + args[1]);
    }

    public static FtpServer start(int port, File home, String name, String password) throws Exception
    {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("localhost");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(password);
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }
}
