/*
 * Stores string values encrypted in the calling activity's private SharedPreferences, using a
 * symmetric key held in a keystore under the current alias. The constructor and setAlias make sure
 * a key exists for a non-empty alias, and insert, update and find fetch that key on each call to
 * encrypt or decrypt. The preferences are per activity, so only values written through the same
 * activity are visible.
 */
package com.brabevik.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.yakivmospan.scytale.Crypto;
import com.yakivmospan.scytale.Options;
import com.yakivmospan.scytale.Store;

import javax.crypto.SecretKey;

class NKeychain {

    private String m_alias;
    private Store m_store;
    private SharedPreferences m_preference;

    /**
     * The context must be an Activity, because it is cast to one to reach its own preferences; any
     * other Context throws ClassCastException here.
     */
    NKeychain(Context context, String alias) {
        m_store = new Store(context);
        m_preference = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
        m_alias = alias;

        // A null or empty alias creates no key, so later calls that need the key have nothing to
        // fetch under it.
        if (m_alias != null && !m_alias.isEmpty()) {
            if (!m_store.hasKey(m_alias))
                m_store.generateSymmetricKey(m_alias, null);
        }
    }

    public String alias() { return m_alias; }

    /**
     * Existing entries stay encrypted with the key of the alias they were written under, so they
     * decrypt only while that alias is current.
     */
    public void setAlias(String alias) {
        m_alias = alias;

        if (m_alias != null && !m_alias.isEmpty()) {
            if (!m_store.hasKey(m_alias))
                m_store.generateSymmetricKey(m_alias, null);
        }
    }

    /**
     * Encrypts the value and writes it synchronously; an existing entry under the same key is
     * overwritten, which makes this the same as update.
     */
    public boolean insert(String key, String value) {
        SecretKey secret = m_store.getSymmetricKey(m_alias, null);

        String encryptedString = new Crypto(Options.TRANSFORMATION_SYMMETRIC).encrypt(value, secret);

        SharedPreferences.Editor editor = m_preference.edit();
        editor.putString(key, encryptedString);
        // commit writes to disk before returning and reports whether the write succeeded.
        return editor.commit();
    }

    public boolean update(String key, String value) {
        SecretKey secret = m_store.getSymmetricKey(m_alias, null);

        String encryptedString = new Crypto(Options.TRANSFORMATION_SYMMETRIC).encrypt(value, secret);

        SharedPreferences.Editor editor = m_preference.edit();
        editor.putString(key, encryptedString);
        return editor.commit();
    }

    /**
     * Returns false for a key that is not stored, so the result also tells whether anything was
     * removed.
     */
    public boolean remove(String key) {
        if (!m_preference.contains(key))
            return false;

        SharedPreferences.Editor editor = m_preference.edit();
        editor.remove(key);
        return editor.commit();
    }

    /**
     * Returns null when the key is absent or holds an empty string; otherwise decrypts with the
     * current alias's key.
     */
    public String find(String key) {
        if (!m_preference.contains(key))
            return null;

        String encrypted = m_preference.getString(key, "");
        if (encrypted.isEmpty())
            return null;

        SecretKey secret = m_store.getSymmetricKey(m_alias, null);

        return new Crypto(Options.TRANSFORMATION_SYMMETRIC).decrypt(encrypted, secret);
    }

}
