package com.prinotia.view.nav;

/**
 * A page that can reload its data on request (NavUtil.reload).
 */
public interface IRefreshPage {
    void refreshData();
}
