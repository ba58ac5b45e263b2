/*
 * Receives page events from the web client; for the first three callbacks, an empty string means
 * no error.
 */
package com.melrevo.telepassricaricabile;

public interface TelepassWebViewClientListener {
    void onLoginLoaded(String error);
    void onChargeContractLoaded(String loadError);
    void onSecureCodeLoaded(String error);
    void onChargeContractResultLoaded(String error);
}
