package com.quametia.trickstermod.main;

/**
 * Posted through listView so it runs on the UI thread; changes the selected entry in place and
 * records it in updatedEntries.
 */
class UpdateEntryTask implements Runnable {
    final SysctlWriteTask task;
    final String value;

    UpdateEntryTask(SysctlWriteTask task, String value) {
        this.task = task;
        this.value = value;
    }

    @Override
    public void run() {
        task.fragment.selectedEntry.setValue(value);
        // Add updated entry to map to keep value on screen rotation
        task.fragment.updatedEntries.put(
                task.fragment.selectedEntry.getKey(), task.fragment.selectedEntry.getValue()
        );
        // Update displayed value in list
        task.fragment.adapter.updateEntry(task.fragment.selectedEntry);
        // Called after updateEntry so the list redraws the new value.
        task.fragment.adapter.notifyDataSetChanged();
    }
}
