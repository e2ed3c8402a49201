/*
 * Holds the details of one audio file: its internet URL, local file name, size, sequence and
 * duration, with setters that ignore empty strings for the two names.
 */
package com.peldara.player;

public class AudioFile {
    private String mInternetUrl = null;
    private String mLocalFileName = null;
    private long mFileSize = 0;
    private int mSequence = 0;
    private int mDuration = 0;

    /**
     * Clears only the two strings; size, sequence and duration keep their values.
     */
    public void release() {
    	mInternetUrl = null;
    	mLocalFileName = null;
    }

    public String getInternetUrl() {
            return mInternetUrl;
    }
    public void setInternetUrl(String internetUrl) {
    	String updatedInternetUrl = internetUrl;
    	// An empty string leaves the previous URL in place; a null argument throws here, so
    	// callers must pass non-null.
    	if (!updatedInternetUrl.equals(""))
    		mInternetUrl = updatedInternetUrl;
    }

    public String getFileName() {
        return mLocalFileName;
    }

    public void setLocalFileName(String localFileName) {
    	String updatedLocalFileName = localFileName;
        // As with the URL, an empty name keeps the earlier value.
        if (!updatedLocalFileName.equals(""))
        	mLocalFileName = updatedLocalFileName;
    }

    public long getFileSize() {
        return mFileSize;
    }
    public void setFileSize(long fileSize) {
    	mFileSize = fileSize;
    }

    public int getSequence() {
        return mSequence;
    }
    public void setSequence(int sequence) {
    	mSequence = sequence;
    }

    public int getDuration() {
        return mDuration;
    }
    public void setDuration(int duration) {
    	mDuration = duration;
    }
}
