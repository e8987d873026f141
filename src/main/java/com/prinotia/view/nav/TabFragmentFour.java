/*
 * Fourth navigation tab, created by NavFragmentManager, with no behaviour beyond NavBaseFragment.
 */
package com.prinotia.view.nav;

public class TabFragmentFour extends NavBaseFragment {
}
