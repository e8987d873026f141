/*
 * Empty navigation tab fragment that adds nothing to NavBaseFragment.
 */
package com.prinotia.view.nav;

public class TabFragmentThree extends NavBaseFragment {

}
