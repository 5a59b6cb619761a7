package unnamed;

import io.flutter.plugin.common.MethodChannel;
import java.io.File;

/**
 * One transcodeToMp4 call while it is registered: its reply, its progress poll, its transformer,
 * and whether the export may have written the output file.
 */
public final class Task {
    public final String taskId;
    public final File outputFile;
    public final MethodChannel.Result result;
    public ProgressPoll runnable;
    public Transformer transformer;
    public boolean outputStarted;

    public Task(String taskId, File outputFile, MethodChannel.Result result) {
        this.taskId = taskId;
        this.outputFile = outputFile;
        this.result = result;
    }
}
