/*
 * Checks that TypeUtils.typeForTypeid gives null for type id 03 in a fresh Robolectric application
 * where no refresh has run.
 */
package com.prinotia.nouse;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TypeUtilsTest {

    @Test
    public void typeLookupBeforeAnyRefreshFindsNoName() {
        assertNull(TypeUtils.typeForTypeid(RuntimeEnvironment.getApplication(), "03"));
    }
}
