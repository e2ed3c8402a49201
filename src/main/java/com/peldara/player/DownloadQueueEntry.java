/*
 * Pairs a book id, set once by the constructor, with a reload flag that can be read and later
 * changed through its setter; nothing else reads or changes the two values.
 */
package com.peldara.player;

public class DownloadQueueEntry {
        private long mBookId;
        private boolean mReloadBook;
        
        public DownloadQueueEntry(long bookId, boolean reloadBook) {
                mBookId = bookId;
                mReloadBook = reloadBook;
        }
        
        public long getBookId() {
                return mBookId;
        }
        
        public boolean getReloadBook() {
                return mReloadBook;
        }
        
        public void setReloadBook(boolean reloadBook) {
                mReloadBook = reloadBook;
        }
}
