package com.bradara.dzilstudi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric (`mvn -B test -Dtest=PlayerStart`): serves two short
 * audio files and their share texts from the content-server stand-in, points the setting at it,
 * starts the launcher Activity with the services it starts, prints the titles that its list shows
 * and writes a picture of the screen to target/player.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerStart {
    /** A second of 8 kHz 16-bit mono silence as a WAV file. */
    private static byte[] wav() {
        // 8000 samples a second at 2 bytes each is 16000 data bytes; the header is 44 bytes, and
        // the RIFF size counts all but its first 8, so 36 + 16000.
        final int bytes = 16000;
        return ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytes).array();
    }

    @Test
    public void start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final File www = Files.createTempDirectory("content").toFile();
        for (int i = 1; i <= 2; i++) {
            Files.write(new File(www, "track" + i + ".wav").toPath(), wav());
            Files.write(new File(www, "track" + i + ".txt").toPath(), ("The share text of track " + i).getBytes());
        }
        // Serves the files of www; the app puts getBaseUrl before each track's file name.
        final ContentServer server = new ContentServer(www);
        app.getSharedPreferences(Audioplayer_1581217120_cbde22928b.PREFS_NAME, 0).edit()
                .putString(Audioplayer_1581217120_cbde22928b.KEY_CONTENT_SERVER, server.getBaseUrl()).commit();
        // Temporary files made through the JVM's temp directory now land in the app's cache
        // directory.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // A bind to AudioCacheService receives the binder of this instance, created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        final Audioplayer_1581217120_cbde22928b player =
                Robolectric.buildActivity(Audioplayer_1581217120_cbde22928b.class).setup().get();
        shadowOf(app).getNextStartedService(); // the bind, which Robolectric lists with the started services
        final ListView list = player.findViewById(R.id.tracks);
        final ServiceRunner services = new ServiceRunner();
        // Runs the main looper and the services the app starts until the list shows a title; fails
        // after about 10 s.
        services.await(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("track: " + list.getItemAtPosition(i));
        }
        final View screen = player.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/player.png")) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        services.destroy();
        server.stop();
    }
}
