/*
 * Lets the user pick an image through the system content chooser, fits it to a square crop or a
 * bounded size, and shows it in a popup preview where it can be rotated, picked again, confirmed
 * or cancelled. Each instance is first wired to a view with addChangeButton or attachActionButton.
 * That call stores the label, callback and mode, and makes a click start the chooser under this
 * instance's requestCode. The host activity must then pass its activity results to onImageResult,
 * which ignores every request code but its own. Confirming with OK stores the image, sets changed
 * and runs the callback.
 */
package app.popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.obvibex.keyboard.Keyboard;
import org.obvibex.keyboardfree.R;

public class ActivityResultHandler {
    /**
     * Shared by all instances, so each one gets its own request code, counting up from 1, and can
     * tell its results apart.
     */
    private static int idCounter = 0;
    private String okText = "✔ OK";


    /**
     * Set true only by OK on a non-null image, in either mode; nothing here resets it.
     */
    public boolean changed = false;
    public Bitmap selectedImage;
    /**
     * The image last confirmed with OK; Cancel in the preview gives it back to selectedImage.
     */
    private Bitmap confirmedImage;

    /**
     * Values for mode: it stays 0 until attachActionButton sets actionMode or addChangeButton sets
     * changeMode, and the later of the two calls decides what OK does.
     */
    private int actionMode = 1;
    private int changeMode = 2;

    /**
     * True crops the picked image to a size by size square; false only shrinks it so its longer
     * side is at most size.
     */
    public boolean square = true;
    public int size = 650;
    private int mode = 0;
    public Runnable callback;
    public String label;

    public int requestCode;
    public ImageButton changeButton;

    public ActivityResultHandler(boolean square, int size) {

        this.requestCode = ++idCounter;
        this.square = square;
        this.size = size;


    }

    /**
     * Each click builds a new GET_CONTENT intent for any image type, wraps it in a chooser and
     * starts it with this instance's requestCode, so onImageResult can match the result.
     */
    private View.OnClickListener createPickerClickListener(final Activity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
            }
        };
    }

    /**
     * Sends the same request as the picker listener but dismisses the preview popup first; the new
     * result comes back through onImageResult and opens a fresh popup.
     */
    private void openPicker(PopupDialog popup, Activity activity, View v) {

        popup.dismiss(activity, true);

        Intent intent = new Intent();

        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
    }

    /**
     * Turns the current image a quarter turn clockwise and shows it on the preview button. Only
     * selectedImage changes, so the confirmed image stays as it was until OK, and Cancel undoes
     * the turn.
     */
    private void rotateImage(ImageButton button, View vi) {

        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotatedBitmap = Bitmap.createBitmap(selectedImage , 0, 0, selectedImage.getWidth(), selectedImage.getHeight(), matrix, true);


        button.setImageBitmap(rotatedBitmap);
        selectedImage = rotatedBitmap;
    }

    /**
     * Adds a small ImageButton, sized by toPixels(20), to parent; it opens the picker, and in
     * change mode OK puts the chosen image on it.
     */
    public void addChangeButton(Activity activity, ViewGroup parent, String label, Runnable callback) {

        AppUtils.log("ImageSelector: Creating Change Button with id " + requestCode);

        this.callback = callback;
        mode = changeMode;
        this.label = label;

        changeButton = new ImageButton(activity);
        changeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams lpChange = new LinearLayout.LayoutParams(Keyboard.instance.toPixels(20.0), Keyboard.instance.toPixels(20.0));

        parent.addView(changeButton, lpChange);

        // In a grid the button gets FILL gravity so it fills its cell.
        if(changeButton.getLayoutParams() instanceof GridLayout.LayoutParams) {
            ((GridLayout.LayoutParams)changeButton.getLayoutParams()).setGravity(Gravity.FILL);
        }

        changeButton.setOnClickListener(this.createPickerClickListener(activity));
    }

    /**
     * Uses an existing view as the picker trigger; the view's context must be an Activity because
     * of the cast. In this mode OK only sets changed and runs the callback.
     */
    public void attachActionButton(View view, String label, String okText, Runnable callback) {
        AppUtils.log("ImageSelector: Creating Action Button with id " + requestCode);

        this.okText = okText;
        mode = actionMode;
        this.callback = callback;
        this.label = label;
        view.setOnClickListener(this.createPickerClickListener((Activity)view.getContext()));
    }

    public void onImageResult(final Activity activity, int requestCode, int resultCode, Intent data, final ArrayList<Runnable> onFinished) {

        // Runs only for this instance's request code with RESULT_OK and a content Uri; anything
        // else leaves all state untouched.
        if(requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {

                AppUtils.log("Image Selector: Found ID" + requestCode );
                android.net.Uri uri = data.getData();
                try {

                    // Load the picked image and bring it to the wanted size
                    Bitmap loaded = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                    Bitmap s = null;

                    int Want = size;

                    // Square case: scale the shorter side to Want, then crop the middle. A
                    // 1000x2000 image with Want 650 becomes 650x1300 and is cut from y = 325 into
                    // a 650x650 square; a 2000x1000 image is cut the same way from x = 325.
                    if(square) {
                        if(loaded.getWidth() < loaded.getHeight()) {
                            s =  Bitmap.createScaledBitmap(loaded, Want, loaded.getHeight() * Want / loaded.getWidth(), true);

                            if(s != null)selectedImage = Bitmap.createBitmap(s, 0, (s.getHeight()-Want)/2, Want, Want);
                        }else {
                            s = Bitmap.createScaledBitmap(loaded, loaded.getWidth() * Want / loaded.getHeight(), Want, true);

                            if(s != null)selectedImage = Bitmap.createBitmap(s, (s.getWidth()-Want)/2, 0, Want, Want);
                        }
                    }else {
                        // Only images with a side larger than Want shrink, keeping their ratio so
                        // the longer side becomes Want: 1300x800 becomes 650x400, and 800x1300
                        // becomes 400x650.
                        if(loaded.getWidth() > Want || loaded.getHeight() > Want) {
                            AppUtils.log("ImageSelector: Scale");
                            if (loaded.getWidth() < loaded.getHeight()) {
                                selectedImage = Bitmap.createScaledBitmap(loaded, (int) ((float) loaded.getWidth() * Want / loaded.getHeight()), Want, true);
                            } else {
                                selectedImage = Bitmap.createScaledBitmap(loaded, Want, (int) ((float) loaded.getHeight() * Want / loaded.getWidth()), true);

                            }
                        }else {
                            AppUtils.log("ImageSelector: Don't scale, because Width is " + loaded.getWidth() + " and height is " + loaded.getHeight());
                            // A smaller image is copied as a mutable bitmap, so loaded can be
                            // recycled below.
                            selectedImage = loaded.copy(loaded.getConfig(), true);
                        }
                    }

                    // Scaling or cropping to the size the bitmap already has returns the bitmap
                    // itself, which is then the chosen image and is not recycled.
                    if(loaded != null && loaded != selectedImage)loaded.recycle();
                    if(s != null && s != selectedImage)s.recycle();

                    // Without an image no popup is shown.
                    if(selectedImage == null) {

                        return;
                    }

                    if(label == null) label = "";

                    Keyboard.KeyboardSettings settings = Keyboard.instance;
                    // Cancel leaves changed as it was and gives selectedImage back the image
                    // confirmed before.
                    PopupDialog pd = new PopupDialog(activity, onFinished, label, settings.getResourceString(R.string.Cancel), new Runnable() {
                        @Override
                        public void run() {
                            selectedImage = confirmedImage;
                        }
                    }, okText, new Runnable() {
                        @Override
                        public void run() {
                            // The confirmed image becomes what Cancel falls back to on later
                            // picks. The callback runs after changed is updated, so it can read
                            // both changed and selectedImage.
                            confirmedImage = selectedImage;
                            if(changeButton != null) {
                                if(selectedImage != null) {
                                    if(mode == changeMode) {
                                        changeButton.setImageBitmap(selectedImage);
                                        changed = true;
                                    }
                                }

                            }


                            if(selectedImage != null) {
                                if(mode == actionMode) {
                                    AppUtils.log("ImageSelector: Going to run runnable!");

                                    changed = true;

                                }

                            }

                            if(callback != null)callback.run();
                        }
                    });
                    AppUtils.log("ImageSelector: Made Popup");
                    // The preview column is centred inside the popup's text area.
                    pd.textLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                    LinearLayout layout = new LinearLayout(activity);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    pd.textLayout.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

                    // The preview is a button so that clicking it can open the picker again.
                    final ImageButton view = new ImageButton(activity);
                    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(settings.toPixels(130.0F), settings.toPixels(130.0F));

                    layout.addView(view, lpImage);

                    // A recycled chosen image gets no preview.
                    if(selectedImage.isRecycled()) {
                        AppUtils.log("ImageSelector: Trying to set a recycled image to Preview!");
                        return;
                    }

                    view.setImageBitmap(selectedImage);

                    // Open a new picker if you click the image
                    view.setOnClickListener((V) -> openPicker(pd, activity, V));

                    // Add a button to rotate your image.
                    Button rotateBtn = new Button(activity);
                    rotateBtn.setText(R.string.rotate);
                    rotateBtn.setTextSize(16);

                    layout.addView(rotateBtn);

                    // Rotate by 90 on press
                    rotateBtn.setOnClickListener((V) -> rotateImage(view, V));


                } catch (Exception e) {

                    // A failure while loading or scaling shows no popup; it is reported through
                    // sendAsync and also logged.
                    Keyboard.instance.sendAsync("e", "Error creating user image: " + e.getMessage());

                    AppUtils.log("ImageSelector: Got error " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }
}
