/*
 * Bundles the byte total, mode and file count gathered before an upload. setStats uses only the
 * total.
 */
package unnamed;

/** What the panel knows of an upload before it starts; setStats reads it. */
public final class UploadStats
{
    public long total;
    public int mode;
    public int fileCount;

    public final void setTotal(long total) { this.total = total; }

    public final void setMode(int mode) { this.mode = mode; }
}
