/*
 * Fires onLoggedIn when AccountManager reports a login that was absent at the previous check. The
 * baseline is taken at construction, and a logout only resets it.
 */
package com.velvoto.estel.helper;

import com.velvoto.estel.instances.AccountManager;

/**
 * 监听登录状态变化
 */
public final class LoginStateMonitor {
    private final LoginStateListener listener;
    private boolean wasLoggedIn = AccountManager.getInstance().isLoggedIn();

    public LoginStateMonitor(LoginStateListener listener) {
        this.listener = listener;
    }

    public interface LoginStateListener {
        void onLoggedIn();
    }

    public final void checkLoginStateChange() {
        boolean isLoggedIn = AccountManager.getInstance().isLoggedIn();
        if (!wasLoggedIn && isLoggedIn) {
            listener.onLoggedIn();
        }
        wasLoggedIn = isLoggedIn;
    }
}
