package sollelin.pip.camera.photo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs the ad server stand-in of stubs/adserver on a free port and collects the counts it prints. */
class AdServer implements AutoCloseable {

    final String url;
    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    AdServer(String... adsFile) throws IOException {
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/adserver/adserver.py", "0");
        builder.command().addAll(java.util.Arrays.asList(adsFile));
        process = builder.redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        url = reader.readLine().replaceAll(".* ", "");
        Thread thread = new Thread(() -> reader.lines().forEach(lines::add));
        thread.setDaemon(true);
        thread.start();
    }

    /** The next count line that the server prints, or null when none comes within that time. */
    String nextCount(int seconds) throws InterruptedException {
        return lines.poll(seconds, TimeUnit.SECONDS);
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
