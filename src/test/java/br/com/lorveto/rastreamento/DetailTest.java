/*
 * Robolectric tests for the vehicle detail screen, each reaching it the way a user does: a list
 * synced from a StandIn server, a tap on the first row, then DetailActivity built from the intent
 * that tap produced. They check how each vehicle field is formatted and colored, the geocode
 * lookup with and without an answer, the block command read back from the StandIn file, and the
 * map menu items. The @After hook stops the server that open creates, so every test must call open
 * first.
 */
package br.com.lorveto.rastreamento;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import tracking.AppLauncher;

/**
 * open relies on the row tap starting DetailActivity, which MainActivity does only when the layout
 * has no detail container; this 360dp width is used for that.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class DetailTest {

    /**
     * Taken once so every time field a test builds is offset from the same instant.
     */
    private final long now = System.currentTimeMillis();
    private static final long MINUTE = 60000;
    private StandIn standIn;
    private DetailActivity activity;

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    /** Syncs the list, taps the first row and starts the detail with the intent that the tap sent. */
    private void open(JSONObject vehicle) throws Exception {
        // Created here rather than in a @Before because each test supplies its own vehicle.
        standIn = new StandIn(vehicle);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = StandIn.synced(main, 1);
        // The tap reaches MainActivity.onVehicleSelected, which at this width puts the row id in
        // the position extra of the started intent.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // The fields fill in after an asynchronous load; the identifier reading V1 marks that the
        // vehicle's data has arrived.
        AppLauncher.idleUntil(() -> text(R.id.text_view_identifier).equals("V1"), 5000);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int color(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void fieldsShowTheVehicle() throws Exception {
        long utc = now - 90 * MINUTE;
        // Each put overrides a default from StandIn.vehicle; the expected texts and colors below
        // follow from these values.
        open(StandIn.vehicle("1", utc).put("ignition", true).put("movement", 1).put("gps_state", 3)
                .put("gsm_state", 2).put("signal", 23).put("supply", 3.9).put("pwr_state", 0x81).put("percent", 40)
                .put("speed", 55).put("rpm", 0).put("reference", "Porto").put("ref_color", 4).put("ref_elapse", 62 * MINUTE)
                .put("driver", "Ana").put("drv_elapse", now - 25 * MINUTE).put("drv_reference", "Base").put("drv_color", 2)
                .put("daily_max_spd", 80).put("daily_avg_spd", 42).put("daily_odo", 120).put("daily_hour", 3725)
                .put("brand", "Volvo").put("model", "FH").put("block", 1).put("block_status", 5));

        assertEquals("V1 (L1)", ((Toolbar) activity.findViewById(R.id.detail_toolbar)).getTitle());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(utc)), text(R.id.text_view_utc));
        // 90 minutes split into hours and minutes, with a minus sign because the time lies in the
        // past.
        assertEquals("(-1h 30m)", text(R.id.text_view_utc_elapse));
        assertEquals(MapTheme.colorOrange, color(R.id.text_view_utc));
        assertEquals("Ligada", text(R.id.text_view_ignition));
        assertEquals(MapTheme.colorGreen, color(R.id.text_view_ignition));
        assertEquals("Em movimento", text(R.id.text_view_movement));
        assertEquals("Falha", text(R.id.text_view_gps));
        assertEquals(MapTheme.colorRed, color(R.id.text_view_gps));
        // The signal, 23, is added in parentheses in the connected state; with gsm_state 0 the
        // next test expects plain Desconectado.
        assertEquals("Conectado (23)", text(R.id.text_view_gsm));
        assertEquals("3.9 v", text(R.id.text_view_power));
        // A supply of 3.9 with pwr_state 0x81 is expected in red, while the bar shows the percent
        // field, 40.
        assertEquals(MapTheme.colorRed, color(R.id.text_view_power));
        ProgressBar battery = activity.findViewById(R.id.progress_power);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(40, battery.getProgress());
        assertEquals("55", text(R.id.text_view_speed));
        assertEquals(MapTheme.colorGreen, color(R.id.text_view_speed_tag));
        assertEquals(MapTheme.colorGrey, color(R.id.text_view_rpm));
        assertEquals("Porto", text(R.id.text_view_reference));
        assertEquals(MapTheme.colorOrange, color(R.id.text_view_reference));
        // ref_elapse is a length rather than a time: 62 minutes prints as (1h 2m) with no minus.
        // drv_elapse is a time 25 minutes back, giving (-25m).
        assertEquals("(1h 2m)", text(R.id.text_view_reference_elapse));
        assertEquals("Ana", text(R.id.text_view_driver));
        assertEquals("(-25m)", text(R.id.text_view_driver_elapse));
        assertEquals("Base", text(R.id.text_view_driver_reference));
        assertEquals(MapTheme.colorPink, color(R.id.text_view_driver_reference));
        assertEquals("80 km/h", text(R.id.text_view_max_spd));
        assertEquals("42 km/h", text(R.id.text_view_avg_spd));
        assertEquals("120 km", text(R.id.text_view_km));
        // daily_hour 3725 read as seconds is 1 h 2 min 5 s; the expected 01:02 keeps hours and
        // minutes and drops the seconds.
        assertEquals("01:02", text(R.id.text_view_hour));
        assertEquals("Volvo", text(R.id.text_view_brand));
        assertEquals("FH", text(R.id.text_view_model));
        // block 1 shows the block controls; block_status 5 gives the Bloqueado status and an
        // unblock button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_block).getVisibility());
        assertEquals("Desbloquear", text(R.id.button_block));
        assertEquals("Bloqueado", text(R.id.text_view_block_status));
    }

    @Test
    public void fieldsOfAVehicleWithoutDriverReferenceOrBlock() throws Exception {
        // Five days back, with every other field at its default: ignition off, no driver, no
        // reference, block 0.
        open(StandIn.vehicle("1", now - 5 * 24 * 60 * MINUTE).put("gps_state", 0).put("gsm_state", 0));

        // Days appear once the age reaches them, and zero hours and minutes are still printed.
        assertEquals("(-5d 0h 0m)", text(R.id.text_view_utc_elapse));
        assertEquals(MapTheme.colorBlack, color(R.id.text_view_utc));
        assertEquals("Desligada", text(R.id.text_view_ignition));
        assertEquals("Parado", text(R.id.text_view_movement));
        assertEquals("Sem sinal", text(R.id.text_view_gps));
        assertEquals("Desconectado", text(R.id.text_view_gsm));
        // The default pwr_state 0 hides the battery bar entirely.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_power).getVisibility());
        assertEquals("Sem referência", text(R.id.text_view_reference));
        assertEquals("", text(R.id.text_view_reference_elapse));
        assertEquals("Sem motorista", text(R.id.text_view_driver));
        assertEquals("", text(R.id.text_view_driver_reference));
        // block 0 hides the whole block section, including the button, the status, the header and
        // the divider.
        for (int id : new int[]{R.id.button_block, R.id.text_view_block_status, R.id.text_view_header_block, R.id.divider_block}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void geocodeShowsTheAddressOrClearsTheLineWithoutAnAnswer() throws Exception {
        open(StandIn.vehicle("1", now).put("latitude", -23.5610).put("longitude", -46.6560));
        // The places go into data after open, so write must run before the tap for the server to
        // see them.
        standIn.data.getJSONArray("places")
                .put(new JSONObject().put("lat", -23.55).put("lng", -46.63).put("address", "Praça da Sé"))
                .put(new JSONObject().put("lat", -23.56).put("lng", -46.65).put("address", "Avenida Paulista"));
        standIn.write();

        activity.findViewById(R.id.button_geocode).performClick();
        // The vehicle at -23.5610, -46.6560 is 0.001 and 0.006 degrees from the second place,
        // against 0.011 and 0.026 from the first. The test expects the nearer address.
        AppLauncher.idleUntil(() -> text(R.id.text_view_lat_lng).equals("Avenida Paulista"), 10000);
        assertEquals("Avenida Paulista", text(R.id.text_view_lat_lng));

        // With the server stopped the lookup gets no answer, and the line is expected to go blank
        // rather than keep the previous address.
        standIn.stop();
        activity.findViewById(R.id.button_geocode).performClick();
        AppLauncher.idleUntil(() -> text(R.id.text_view_lat_lng).isEmpty(), 10000);
        assertEquals("", text(R.id.text_view_lat_lng));
    }

    /** Confirms the block dialog and returns the status text once the command's answer arrives. */
    private String confirmBlock() {
        // The button opens a confirmation dialog; only its positive button sends the command.
        activity.findViewById(R.id.button_block).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the status leaves the loading text, so the returned text is the command's
        // outcome.
        AppLauncher.idleUntil(() -> !text(R.id.text_view_block_status).equals(activity.getString(R.string.loading)), 10000);
        return text(R.id.text_view_block_status);
    }

    @Test
    public void blockSendsFiveForAnUnblockedVehicle() throws Exception {
        // block_status 0 counts as unblocked, so the command sent is 5. read then finds it stored
        // in the file.
        open(StandIn.vehicle("1", now).put("block", 1).put("block_status", 0));

        assertEquals("Comando enviado", confirmBlock());
        assertEquals(5, standIn.read().getJSONArray("vehicles").getJSONObject(0).getInt("block_status"));
    }

    @Test
    public void blockSendsTwoForABlockedVehicleAndShowsNotSentOnFalse() throws Exception {
        // block_status 1 counts as blocked, so the command sent is 2.
        open(StandIn.vehicle("1", now).put("block", 1).put("block_status", 1));
        assertEquals("Comando enviado", confirmBlock());
        assertEquals(2, standIn.read().getJSONArray("vehicles").getJSONObject(0).getInt("block_status"));

        // With block 0 written to the file, the test expects the next command to come back as not
        // sent, shown in red.
        standIn.data.getJSONArray("vehicles").getJSONObject(0).put("block", 0);
        standIn.write();
        assertEquals("Comando não enviado", confirmBlock());
        assertEquals(MapTheme.colorRed, color(R.id.text_view_block_status));
    }

    @Test
    public void mapTypeItemTogglesThePreferenceAndTheTiles() throws Exception {
        open(StandIn.vehicle("1", now));

        // Relies on the detail layout holding a full_map view and the same map_change_type item as
        // MapActivity.
        StandIn.assertMapTypeToggles(activity);
    }

    @Test
    public void mapItemOpensTheRouteMapWithThePositionIdAndTitle() throws Exception {
        open(StandIn.vehicle("1", now).put("latitude", -23.25).put("longitude", -46.5));

        shadowOf(activity).clickMenuItem(R.id.detail_action_map);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        // Coordinates travel as floats. -23.25 and -46.5 are held exactly as floats, so a zero
        // tolerance works.
        assertEquals(-23.25f, intent.getFloatExtra("latitude", 0), 0);
        assertEquals(-46.5f, intent.getFloatExtra("longitude", 0), 0);
        // The vehicle travels as its string id. The identifier extra is the toolbar title:
        // identifier plus license in parentheses.
        assertEquals("1", intent.getStringExtra("vehicle"));
        assertEquals("V1 (L1)", intent.getStringExtra("identifier"));
    }
}
