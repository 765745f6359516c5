/*
 * Base for an entry listed in a playlist, identified by its address. Subclasses supply the type,
 * which names the local file and, through the concrete class, takes part in equality.
 */
package media.m3u8;

import android.text.TextUtils;

import util.Md5Util;

public abstract class M3u8Item {

    private String fileUri;

    private boolean downloaded;

    public M3u8Item(String fileUri) {
        this.fileUri = fileUri;
    }

    /**
     * The name is Md5Util.md5 of the address plus a dot and the type, so equal addresses of the
     * same type always map to the same file name.
     */
    public String getLocalFileName() {
        return Md5Util.md5(fileUri) + "." + getType();
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getFileUri() {
        return fileUri;
    }

    public abstract String getType();

    public boolean isDownloaded() {
        return downloaded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the same concrete class, so a key item and a segment item with the same address
        // stay distinct.
        if (o == null || getClass() != o.getClass()) return false;
        M3u8Item m3u8Item = (M3u8Item) o;
        return TextUtils.equals(fileUri, m3u8Item.fileUri);
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException when fileUri is null, whereas equals accepts null addresses.
        return fileUri.hashCode();
    }

    @Override
    public String toString() {
        return "M3U8Item{" +
                "fileUri='" + fileUri + '\'' +
                "type='" + getType() + '\'' +
                '}';
    }
}
