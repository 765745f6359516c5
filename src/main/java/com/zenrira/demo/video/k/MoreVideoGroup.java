/*
 * Holds the data behind the grouped video list shown by MoreVideoPopup: each group carries a
 * title, lock status and child items, plus an expanded flag that only the popup changes. Groups
 * expose no setters for their content; items are filled through setters when the popup parses
 * loaded JSON.
 */
package com.zenrira.demo.video.k;

import java.util.List;

public class MoreVideoGroup {
	private String groupId;
	private String title;
	/**
	 * MoreVideoPopup treats 1 as locked: the group cannot expand and shows a lock icon.
	 */
	private int lockStatus;
	private List<MoreVideoItem> children;
	private boolean expanded = false;

	public String getGroupId() {
		return groupId;
	}
	
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the live list, which the popup clears and refills in place when it loads children.
	 */
	public List<MoreVideoItem> getChildren() {
		return children;
	}
	
	public int getLockStatus() {
		return lockStatus;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}


	public static class MoreVideoItem {
		String mediaId;
		String mediaTitle;
		int  lockStatus;
		public int getLockStatus(){
			return lockStatus;
		}
		public String getMediaId(){
			return mediaId;
		}
		public String getMediaTitle(){
			return mediaTitle;
		}

		/**
		 * The value is discarded, since the item keeps no playing field.
		 */
		public void setPlaying(boolean playing) {
		}

		public void setMediaId(String mediaId) {
			this.mediaId = mediaId;
		}

		public void setMediaTitle(String mediaTitle) {
			this.mediaTitle = mediaTitle;
		}

		public void setLockStatus(int lockStatus) {
			this.lockStatus = lockStatus;
		}
	}
}
