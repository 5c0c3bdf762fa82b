/*
 * Host launcher: does the device's part so the app runs here, under Robolectric. It starts the
 * tracking service stand-in (TrackingServer) with stubs/sample-data.json, launches MainActivity,
 * waits for the first sync, prints the status line, the action bar subtitle and each row's texts,
 * and writes a PNG of the screen to target/screen.png. The README's start command runs it; the
 * tests don't.
 */
package tracking;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lorveto.rastreamento.MainActivity;
import br.com.lorveto.rastreamento.R;
import br.com.lorveto.rastreamento.data.RastreamentoContract.LastUpdateColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        File data = new File("target/sample-data.json");
        Files.copy(new File("stubs/sample-data.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        TrackingServer server = new TrackingServer(data, Integer.getInteger("port", 0));
        HttpsToStub.use(server);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.text_view_last_update);
        RecyclerView list = activity.findViewById(R.id.vehicle_recycler_view);
        idleUntil(() -> !status.getText().toString().equals(activity.getString(R.string.syncing)), 30000);
        idleUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount()
                && list.getChildCount() == rowCount(activity), 5000);

        System.out.println("Status:   " + status.getText());
        System.out.println("Subtitle: " + activity.getSupportActionBar().getSubtitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            System.out.println("Row " + (i + 1) + ":" + row);
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:   target/screen.png");
        server.stop();
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static void idleUntil(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        looper.idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            looper.poll(100);
            looper.idle();
        }
    }

    private static int rowCount(MainActivity activity) {
        try (Cursor cursor = activity.getContentResolver().query(LastUpdateColumns.contentUri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append("  ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
