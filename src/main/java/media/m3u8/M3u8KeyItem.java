/*
 * Playlist entry for an encryption key, stored locally with a .key suffix.
 */
package media.m3u8;

public class M3u8KeyItem extends M3u8Item {

    public M3u8KeyItem(String fileUri) {
        super(fileUri);
    }

    @Override
    public String getType() {
        return "key";
    }

}
