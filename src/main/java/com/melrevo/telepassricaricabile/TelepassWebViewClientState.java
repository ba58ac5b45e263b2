/*
 * Steps of the web flow that the web client stores and returns from GetState.
 */
package com.melrevo.telepassricaricabile;

public enum TelepassWebViewClientState {
    LoginLoading,
    LoginLoaded,
    ChargeContractLoading,
    ChargeContractLoaded,
    SecureCodeLoading,
    SecureCodeLoaded,
    ChargeContractResultLoading,
    ChargeContractResultLoaded,
    Unknown;
}
