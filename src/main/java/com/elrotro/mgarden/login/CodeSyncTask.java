/*
 * When run, copies the panel's phone input text into its codeField through setPhone.
 */
package com.elrotro.mgarden.login;

class CodeSyncTask implements Runnable {
    final CodeLoginPanel panel;

    CodeSyncTask(CodeLoginPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.codeField.setPhone(panel.phoneField.passwordField.getText());
    }
}
