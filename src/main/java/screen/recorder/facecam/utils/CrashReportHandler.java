package screen.recorder.facecam.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Default uncaught-exception handler, installed once per process. It appends the crash's stack
 * trace to crash_report.txt in the files folder of the context attached last, then hands the
 * exception on to the handler that was installed before it.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    private static final String REPORT_FILE = "crash_report.txt";
    private static CrashReportHandler installed;

    private final Thread.UncaughtExceptionHandler previousHandler;
    private File filesDir;

    private CrashReportHandler(Thread.UncaughtExceptionHandler previous) {
        previousHandler = previous;
    }

    public static synchronized void attach(Context context) {
        if (installed == null) {
            installed = new CrashReportHandler(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
        installed.filesDir = context.getFilesDir();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(filesDir, REPORT_FILE), true))) {
            throwable.printStackTrace(writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
