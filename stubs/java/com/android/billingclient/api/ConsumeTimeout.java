// Stand-in for the Play Billing library's consume timeout (the game has no consume answer to give).
package com.android.billingclient.api;

public final class ConsumeTimeout implements Runnable {
    public ConsumeTimeout(ConsumeParams params, ConsumeResponseListener listener) {
    }

    @Override
    public void run() {
    }
}
