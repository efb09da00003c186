/*
 * Runnable, started on a worker thread, that runs the set and get commands in one runShellCommand
 * call and stores the returned value under the fragment's selected key. If that value differs from
 * the value before the edit, it posts UpdateEntryTask to the list view's thread to refresh the
 * entry.
 */
package com.quametia.trickstermod.main;

import com.quametia.trickstermod.TricksterUtils;

class SysctlWriteTask implements Runnable {
    final SysctlEditorFragment fragment;
    final String setCommand;
    final String getCommand;
    final String previousValue;

    SysctlWriteTask(SysctlEditorFragment fragment,
                    String setCommand, String getCommand, String previousValue) {
        this.fragment = fragment;
        this.setCommand = setCommand;
        this.getCommand = getCommand;
        this.previousValue = previousValue;
    }

    @Override
    public void run() {
        String value = TricksterUtils.runShellCommand(null, null, setCommand, getCommand);

        fragment.editor.putString((String) fragment.selectedEntry.getKey(), value);
        fragment.editor.apply();

        // The preference is written either way, but the list is touched only when the read-back
        // value differs from the old one.
        if (!previousValue.equals(value))
            fragment.listView.post(new UpdateEntryTask(this, value));
    }
}
