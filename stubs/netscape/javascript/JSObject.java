/*
 * Stand-in for the browser's netscape.javascript.JSObject, which only a browser's Java plug-in
 * provides. It runs no JavaScript: each call is printed as "JavaScript: name(args)".
 * Run with --limit-modules java.se, or the JDK's own jdk.jsobject module hides this class.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject
{
    /** the window of the page that holds the applet */
    public static JSObject getWindow(Applet applet)
    {
        return new JSObject();
    }

    /** calls the page's JavaScript function of that name */
    public Object call(String methodName, Object... args)
    {
        String list = Arrays.toString(args);
        System.out.println("JavaScript: " + methodName + "(" + list.substring(1, list.length() - 1) + ")");
        return null;
    }
}
