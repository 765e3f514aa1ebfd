/*
 * Calls the activity's checkSession() on a separate thread, which LoginSuccessRunnable starts
 * after a successful login callback.
 */
package com.solvevia.kingidsdk;

public class CheckSessionRunnable implements Runnable {
    public final LoginSuccessRunnable loginSuccessRunnable;

    public CheckSessionRunnable(LoginSuccessRunnable loginSuccessRunnable) {
        this.loginSuccessRunnable = loginSuccessRunnable;
    }

    @Override
    public void run() {
        loginSuccessRunnable.loginTokenTask.activity.checkSession();
    }
}
