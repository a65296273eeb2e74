/*
 * Callback that receives an NFC tag's uid string.
 */
package cz.velverio.tg.listener;

public interface NfcListener {

    void nfcTagListener(String uid);

}
