/*
 * Checks NKeychain's round trip. Values are stored encrypted in the activity's private
 * preferences, read back decrypted, and replaced by update. A second keychain with the same alias
 * reads them too, which shows the key lives in the keystore and not in the instance.
 */
package com.brabevik.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NKeychainTest
{
    @Test
    public void keepsValuesEncryptedUnderTheAliasGivenAtConstruction()
    {
        // The provider is added before any keychain exists because NKeychain needs the
        // "AndroidKeyStore" provider to keep its key.
        Security.addProvider(new AndroidKeyStoreProvider());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        NKeychain keychain = new NKeychain(activity, "brabevik");

        assertTrue(keychain.insert("token", "plain value"));
        assertEquals("plain value", keychain.find("token"));
        // The preferences hold only the encrypted form under the same name, never the plain value.
        assertNotEquals("plain value", activity.getPreferences(Context.MODE_PRIVATE).getString("token", null));

        assertTrue(keychain.update("token", "new value"));
        assertEquals("new value", new NKeychain(activity, "brabevik").find("token"));

        assertTrue(keychain.remove("token"));
        // Removing a name that is already gone returns false.
        assertFalse(keychain.remove("token"));
        assertNull(keychain.find("token"));
    }
}
