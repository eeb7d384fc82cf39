/*
 * Drives AddIconActivity under Robolectric with native graphics, so its IconView preview is really
 * drawn and its pixels can be read. Each test calls start to build a fresh activity, then works
 * its widgets through clicks, typed text or seek bar progress. It then checks the preview bitmap,
 * the swatches, the activities it starts or the broadcasts it sends. Helpers compare the preview
 * with an IconView drawn from known settings, search view trees, drain the main looper and fill in
 * the colour-picker dialog. The app-picker test installs its packages before start.
 */
package cn.talderel.appfont.icon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.talderel.appfont.GuideActivity;
import cn.talderel.appfont.R;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddIconActivityTest {
    /**
     * The preview's starting background, checked on the background swatch and at the preview's
     * corner pixel. The FF alpha byte makes it fully opaque.
     */
    private static final int BLUE = 0xFF2474C0;

    private AddIconActivity activity;
    private IconView preview;

    /**
     * setup takes the activity through create, start and resume and makes it visible, so views
     * exist and the preview is drawn before any assertion. preview is fetched again for each new
     * activity.
     */
    private void start() {
        activity = Robolectric.buildActivity(AddIconActivity.class).setup().get();
        preview = activity.findViewById(R.id.icon);
    }

    /**
     * Reads the preview's own bitmap, not the screen. The tests treat it as 192 pixels wide, so
     * 96,96 is the centre and 0,0 a corner.
     */
    private int pixel(int x, int y) {
        return preview.getBitmap().getPixel(x, y);
    }

    /** Whether the preview is what IconView draws from this text, size and colour. */
    private boolean previewShows(String text, int size, int color) {
        // A fresh IconView gets only these three settings and renders itself. sameAs compares
        // size, config and every pixel, so the preview's other settings must match an IconView's
        // defaults for this to be true.
        IconView expected = new IconView(activity);
        expected.setIconText(text);
        expected.setIconTextSize(size);
        expected.setIconTextColor(color);
        expected.render();
        return expected.getBitmap().sameAs(preview.getBitmap());
    }

    /** The first view under root of that type, with that text unless text is null. */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // Depth-first and pre-order: a node that matches is returned before its children are
        // visited, so the first match in tree order wins. A non-null text is read through a
        // TextView cast, so it only suits TextView types. Returns null when nothing matches.
        if (type.isInstance(root)
                && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted work has taken effect before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the swatch, types the entry into the picker and presses its OK button. */
    private AlertDialog pickColour(int swatch, String entry) {
        // The click makes the activity show its picker. getLatestDialog returns the most recently
        // shown dialog, and the cast expects it to be an AlertDialog. The entry goes into the
        // dialog's first EditText before OK is pressed.
        activity.findViewById(swatch).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        find(picker.getWindow().getDecorView(), EditText.class, null).setText(entry);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return picker;
    }

    @Test
    public void opensTheScreen() {
        start();
        View toolbar = activity.findViewById(R.id.toolbar);
        TextView title = find(toolbar, TextView.class, activity.getString(R.string.add_icon));
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.text_color)).getCurrentTextColor());
        assertEquals(BLUE, ((ColorDrawable) activity.findViewById(R.id.bg_color).getBackground()).getColor());
        assertEquals(BLUE, pixel(0, 0));
        // The activity asks for the shortcut permission as it opens. Index 0 is the first
        // permission of the last request.
        assertEquals("com.android.launcher.permission.INSTALL_SHORTCUT",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The first ImageButton in the toolbar is the back arrow. It is found by type because it
        // has no text, and clicking it must finish the activity.
        find(toolbar, ImageButton.class, null).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void typedTextIsDrawn() {
        start();
        ((EditText) activity.findViewById(R.id.text)).setText("Hi");
        // 16 and black are the preview's starting text size and colour.
        assertTrue(previewShows("Hi", 16, Color.BLACK));
    }

    @Test
    public void textColourIsPicked() {
        start();
        ((EditText) activity.findViewById(R.id.text)).setText("Hi");
        TextView swatch = activity.findViewById(R.id.text_color);
        // Text that is not a colour picks nothing. The dialog still has OK and Cancel, and the
        // swatch stays black.
        AlertDialog picker = pickColour(R.id.text_color, "not a colour");
        assertEquals(activity.getString(R.string.ok), picker.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(activity.getString(R.string.cancel), picker.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals(Color.BLACK, swatch.getCurrentTextColor());

        // Reopening fills the field with the current colour as #AARRGGBB: black is 0xFF000000,
        // printed by %08X as #FF000000. The check reads the earlier picker reference, so it holds
        // only if the same dialog is shown again.
        swatch.performClick();
        assertEquals("#FF000000", find(picker.getWindow().getDecorView(), EditText.class, null).getText().toString());
        picker.dismiss();
        // Six hex digits imply an FF alpha, so #FF0000 parses to opaque Color.RED.
        pickColour(R.id.text_color, "#FF0000");
        assertEquals(Color.RED, swatch.getCurrentTextColor());
        assertTrue(previewShows("Hi", 16, Color.RED));
    }

    @Test
    public void fontSizeIsProgressPlus16() {
        start();
        ((EditText) activity.findViewById(R.id.text)).setText("Hi");
        ((SeekBar) activity.findViewById(R.id.font_size)).setProgress(24);
        // Progress 24 gives a text size of 24 + 16 = 40.
        assertTrue(previewShows("Hi", 40, Color.BLACK));
    }

    @Test
    public void backgroundColourIsPicked() {
        start();
        pickColour(R.id.bg_color, "#00FF00");
        assertEquals(Color.GREEN, ((ColorDrawable) activity.findViewById(R.id.bg_color).getBackground()).getColor());
        // With the square shape the corner pixel is plain background, so it shows the picked
        // green.
        assertEquals(Color.GREEN, pixel(0, 0));
    }

    @Test
    public void backgroundImageIsPickedCroppedAndScaled() throws Exception {
        start();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.bg_image).performClick();
        // The image button asks for any image through ACTION_GET_CONTENT with request code 1.
        // receiveResult hands the chosen URI straight to the activity's result handler.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(1, pick.requestCode);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/1")));

        // The picked image goes to the crop library's CropImageActivity with Crop.REQUEST_CROP. No
        // crop screen runs, so the test writes the crop itself to the file path the activity put
        // in EXTRA_OUTPUT.
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        File output = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // A 600 by 600 solid red PNG serves as the cropped image.
        Bitmap cropped = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(output)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        // After the result the same file holds an image 192 pixels wide. The activity has written
        // the 600-pixel crop back scaled down to 192.
        assertEquals(192, BitmapFactory.decodeFile(output.getPath()).getWidth());
        assertNotNull(((ImageView) activity.findViewById(R.id.bg_image)).getDrawable());
        assertEquals(Color.RED, pixel(0, 0));

        // A second pick whose crop is cancelled keeps the first image; an undecodable crop
        // leaves the background empty.
        activity.findViewById(R.id.bg_image).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/2")));
        // A cancelled crop with no data must leave the earlier image. Typing text then forces a
        // redraw, and the corner must still be red.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ((EditText) activity.findViewById(R.id.text)).setText("Hi");
        assertEquals(Color.RED, pixel(0, 0));
        activity.findViewById(R.id.bg_image).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/3")));
        crop = shadow.getNextStartedActivityForResult();
        // A single byte is no image any decoder accepts. Such a crop clears the old red image and
        // leaves the background transparent.
        try (FileOutputStream out = new FileOutputStream(
                ((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            out.write(1);
        }
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Color.TRANSPARENT, pixel(0, 0));
    }

    @Test
    public void opacitySetsThePreviewAlpha() {
        start();
        ((SeekBar) activity.findViewById(R.id.opacity)).setProgress(128);
        // Progress maps straight onto alpha on the 0 to 255 scale, so 128 gives a corner alpha of
        // 128.
        assertEquals(128, Color.alpha(pixel(0, 0)));
    }

    @Test
    public void roundMasksToACircleAndSquareDoesNot() {
        start();
        // Round clips the preview: corner 0,0 falls outside the round shape and becomes clear,
        // while the centre 96,96 keeps the blue. Square brings the corner back.
        activity.findViewById(R.id.round).performClick();
        assertEquals(Color.TRANSPARENT, pixel(0, 0));
        assertEquals(BLUE, pixel(96, 96));
        activity.findViewById(R.id.square).performClick();
        assertEquals(BLUE, pixel(0, 0));
    }

    /**
     * Registers a package under a fixed label. Only a launchable one gets a Main activity with a
     * MAIN and LAUNCHER filter, and that filter is what the app picker looks for.
     */
    private static void install(String pkg, String label, boolean launchable) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            packages.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void targetAppIsPickedFromLaunchableApps() throws Exception {
        install("com.example.notes", "Notes", true);
        install("com.example.sync", "Sync", false);
        start();
        TextView operation = activity.findViewById(R.id.operation);
        // The app list is not ready at once. The loop sleeps, drains the looper and taps again
        // until a dialog appears, giving up after 200 rounds of 10 ms, about two seconds.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            idle();
            operation.performClick();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class, null);
        List<String> labels = new ArrayList<>();
        int notes = -1;
        // getView builds each row. Every listed app needs a label and a non-null icon, and the
        // Notes row index is kept for the click.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            labels.add(((TextView) row.findViewById(R.id.option_text)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.option_icon)).getDrawable());
            if (labels.get(i).equals("Notes")) {
                notes = i;
            }
        }
        // Sync has no launcher activity, so it must not be offered.
        assertFalse(labels.contains("Sync"));
        // Picking Notes closes the dialog and fills open_an_app with the label.
        list.performItemClick(null, notes, notes);
        assertFalse(dialog.isShowing());
        assertEquals(String.format(activity.getString(R.string.open_an_app), "Notes"), operation.getText());

        // Once an app is picked, the shortcut's launch intent points at that app's package and no
        // longer at this activity.
        activity.findViewById(R.id.add_icon).performClick();
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.example.notes", target.getComponent().getPackageName());
    }

    @Test
    public void addIconBroadcastsTheShortcut() {
        start();
        ((EditText) activity.findViewById(R.id.icon_name)).setText("Mail");
        activity.findViewById(R.id.add_icon).performClick();
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // The shortcut goes out as the launcher's install broadcast. It carries the typed name, a
        // bitmap equal to the preview, and an intent back to AddIconActivity tagged with an id
        // that starts with APP_FONT_.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Mail", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(preview.getBitmap().sameAs((Bitmap) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)));
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(AddIconActivity.class.getName(), target.getComponent().getClassName());
        assertTrue(target.getStringExtra("APP_FONT_RANDOM_ID").startsWith("APP_FONT_"));
        // Draining the looper first lets any posted work show the success text before the window
        // is searched.
        idle();
        assertNotNull(find(activity.getWindow().getDecorView(), TextView.class,
                activity.getString(R.string.add_icon_success)));
    }

    @Test
    public void helpOpensTheGuide() {
        start();
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction runs the help item as if it were tapped. The started intent then
        // builds a real GuideActivity, which must show the guide text.
        toolbar.getMenu().performIdentifierAction(R.id.action_help, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        assertNotNull(find(guide.getWindow().getDecorView(), TextView.class,
                guide.getString(R.string.guide_text)));
    }
}
