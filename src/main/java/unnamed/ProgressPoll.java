package unnamed;

/**
 * The progress poll of a transcode: while its task is registered, sends the export's progress
 * (0.0 to 1.0) once it is available, then polls again.
 */
final class ProgressPoll implements Runnable {
    private static final long INTERVAL_MS = 100;
    private final VideoTranscodePlugin plugin;
    private final Task task;
    private final Transformer transformer;

    ProgressPoll(VideoTranscodePlugin plugin, Task task, Transformer transformer) {
        this.plugin = plugin;
        this.task = task;
        this.transformer = transformer;
    }

    @Override
    public void run() {
        if (plugin.tasks.get(task.taskId) != task) {
            return;
        }
        ProgressHolder progress = new ProgressHolder();
        TransformerInternal export = transformer.transformerInternal;
        if (export != null && export.getProgress(progress) == 2) {
            VideoTranscodePlugin.sendProgress(plugin, task, progress.progress / 100.0);
        }
        plugin.mainHandler.postDelayed(this, INTERVAL_MS);
    }
}
