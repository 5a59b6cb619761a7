package unnamed;

/**
 * The progress poll of a transcode: while its task is registered, sends the export's progress
 * (0.0 to 1.0) once it is available, then polls again.
 */
final class ProgressPoll implements Runnable {
    private static final long INTERVAL_MS = 100;
    private final VideoTranscodePlugin plugin;
    private final Task task;
    private final g83 transformer;

    ProgressPoll(VideoTranscodePlugin plugin, Task task, g83 transformer) {
        this.plugin = plugin;
        this.task = task;
        this.transformer = transformer;
    }

    @Override
    public void run() {
        if (plugin.tasks.get(task.taskId) != task) {
            return;
        }
        gb progress = new gb(0, 0);
        cf0 export = transformer.r;
        if (export != null && export.b(progress) == 2) {
            VideoTranscodePlugin.sendProgress(plugin, task, progress.a / 100.0);
        }
        plugin.mainHandler.postDelayed(this, INTERVAL_MS);
    }
}
