/*
 * Mutable holder of one list's paging state: a loading flag, a cursor string for the next page and
 * a more-pages flag, each with a plain getter and setter.
 */
package com.velvoto.estel.adapter2;

public final class PagingState {

    private boolean listLoading;
    private String cursorId;
    private boolean hasMore;

    public final boolean isListLoading() {
        return listLoading;
    }

    public final void setListLoading(boolean listLoading) {
        this.listLoading = listLoading;
    }

    public final String getCursorId() {
        return cursorId;
    }

    public final void setCursorId(String cursorId) {
        this.cursorId = cursorId;
    }

    public final boolean isHasMore() {
        return hasMore;
    }

    public final void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Fields start false and null, so this stays false until setHasMore(true) is called.
     */
    public final boolean canLoadMore() {
        return !isListLoading() && isHasMore();
    }
}
