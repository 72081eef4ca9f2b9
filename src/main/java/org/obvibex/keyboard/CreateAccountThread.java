/*
 * Reruns LoginDialog.createAccount on its own thread with the inputs held by a
 * CreateAccountResponse, once lastId has moved forward.
 */
package org.obvibex.keyboard;

class CreateAccountThread extends Thread {
    final CreateAccountResponse owner;

    CreateAccountThread(CreateAccountResponse owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        LoginDialog.createAccount(owner.activity, owner.username, owner.npw, owner.onOk, owner.passwordHint, owner.dialog);
    }
}
