/*
 * Carries the outcome of an upload from the uploader to the owning panel: the uploader itself and
 * the server's reply text.
 */
package unnamed;

/** The outcome of an upload: the server's response, null when the upload failed. */
public final class UploadResult
{
    public UploadTaskBase uploader;
    public String response;

    public UploadResult(UploadTaskBase uploader) { this.uploader = uploader; }
}
