package unnamed;

/**
 * Answers a transcodeToMp4 call when its export ends: on completion the task is unregistered, its
 * progress poll stopped, and the output file's path replied; a failure goes through abortTask.
 */
final class TranscodeListener implements Transformer.Listener {
    private final Task task;
    private final VideoTranscodePlugin plugin;

    TranscodeListener(Task task, VideoTranscodePlugin plugin) {
        this.task = task;
        this.plugin = plugin;
    }

    @Override
    public void onCompleted() {
        if (plugin.tasks.get(task.taskId) != task) {
            return;
        }
        plugin.tasks.remove(task.taskId);
        plugin.mainHandler.removeCallbacks(task.runnable);
        task.result.success(task.outputFile.getPath());
    }

    @Override
    public void onError(Exception exception) {
        plugin.abortTask(task, "transcode_failed", exception.getMessage());
    }
}
