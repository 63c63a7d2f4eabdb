// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.core.request;

/** Paging of a list request: page is 1-based; the default is page 1 of 10. */
public class QBPagedRequestBuilder {
    private int page = 1, perPage = 10;

    public void setPage(int page) { this.page = page; }
    public void setPerPage(int perPage) { this.perPage = perPage; }
    public int getPage() { return page; }
    public int getPerPage() { return perPage; }
}
