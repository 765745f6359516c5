/*
 * Collects what the parser reads from one playlist: its address, raw text and a list of entries
 * without duplicates. getBaseUrl resolves relative entries against the address, which must be set
 * before it is called.
 */
package media.m3u8;

import java.util.ArrayList;
import java.util.List;

public class M3u8Playlist {

    private String fileUri;

    private String content;

    private List<M3u8Item> itemList = new ArrayList<>();

    private long duration;

    public String getBaseUrl() {
        // Keeps everything up to and including the last slash, so a/b/index.m3u8 gives a/b/; with
        // no slash the index is 0 and nothing is kept.
        int index = fileUri.lastIndexOf("/") + 1;
        return fileUri.substring(0, index);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void addItem(M3u8Item item) {
        // contains relies on M3u8Item.equals, so an address seen twice with the same type is kept
        // once, in first-seen order.
        if (!itemList.contains(item)) {
            itemList.add(item);
        }
    }

    public String getContent() {
        return content;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Returns the field itself, so changes made by callers show up in the playlist.
     */
    public List<M3u8Item> getItemList() {
        return itemList;
    }

    @Override
    public String toString() {
        return "M3U8{" +
                "fileUri='" + fileUri + '\'' +
                ", content='" + content + '\'' +
                ", itemList=" + itemList +
                '}';
    }
}
