/*
 * Decides which files the uploaders send, accepting only those the process can read.
 */
package unnamed;

import java.io.File;

/** Decides which files are sent: whatever can be read, folders included. */
public final class FileAcceptor
{
    public static boolean accept(File file)
    {
        return file.canRead();
    }
}
