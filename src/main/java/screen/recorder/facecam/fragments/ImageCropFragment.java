/*
 * Shows one image file full screen, with controls to share it, delete it, go back, or crop it into
 * a new JPEG beside the source. The caller must call setPATH, and isForCrop if needed, before the
 * view is created, because init reads the file and the crop flag only at that point. Tapping the
 * image toggles the top and bottom bars. The crop button swaps the bottom bar for the crop layout,
 * and the crop and cancel texts leave it again. Back and delete hand control to the host
 * activity's hideWindow.
 */
package screen.recorder.facecam.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import screen.recorder.facecam.R;

public class ImageCropFragment extends BaseFragment implements View.OnClickListener {

    private View imageLayout;

    private View topLayout, botLayout;
    private LinearLayout cropLayout;
    private CropImageView cropView;

    /**
     * isShowed tracks whether the top and bottom bars are visible; forCrop chooses whether the
     * crop layout opens at start.
     */
    private boolean isShowed, forCrop;
    /**
     * Path of the shown image; it must be set before onCreateView, since new File(null) throws
     * NullPointerException.
     */
    private String PATH;
    private File file;


    public static ImageCropFragment newInstance() {
        return new ImageCropFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public String getPATH() {
        return PATH;
    }

    public void setPATH(String mPATH) {
        PATH = mPATH;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_crop, container, false);
        init(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void init(View mView) {

        imageLayout = mView.findViewById(R.id.image_layout);

        imageLayout.setOnClickListener(this);

        topLayout = mView.findViewById(R.id.layout_top);

        botLayout = mView.findViewById(R.id.layout_bottom);

        ImageView crop = mView.findViewById(R.id.button_crop);

        ImageView back = mView.findViewById(R.id.icon_back);

        ImageView share = mView.findViewById(R.id.button_share);

        ImageView delete = mView.findViewById(R.id.button_del);

        cropLayout = mView.findViewById(R.id.crop_layout);

        cropView = mView.findViewById(R.id.cropImageView);

        mView.findViewById(R.id.crop_text).setOnClickListener(this);

        mView.findViewById(R.id.cancel_text).setOnClickListener(this);
        crop.setOnClickListener(this);
        back.setOnClickListener(this);
        share.setOnClickListener(this);
        delete.setOnClickListener(this);
        ImageView imageView = mView.findViewById(R.id.image_view);

        // Kept for share and delete, and as the base for the cropped file's name.
        file = new File(PATH);
        TextView textname = mView.findViewById(R.id.image_name);

        textname.setText(file.getName());

        // The bitmap is decoded once and given to both the plain view and the crop view;
        // decodeFile returns null when the file cannot be decoded.
        Bitmap bmp = BitmapFactory.decodeFile(PATH);
        imageView.setImageBitmap(bmp);
        cropView.setImageBitmap(bmp);
        // The bars start hidden; with forCrop the crop layout opens straight away, otherwise the
        // image shows alone until a tap.
        hide();

        if (forCrop) {

            cropLayout.setVisibility(View.VISIBLE);
            botLayout.setVisibility(View.GONE);

        } else {
            botLayout.setVisibility(View.GONE);
            cropLayout.setVisibility(View.GONE);
        }


    }

    private void hide() {
        topLayout.setVisibility(View.GONE);

        botLayout.setVisibility(View.GONE);
        isShowed = false;
    }

    private void show() {


        topLayout.setVisibility(View.VISIBLE);

        botLayout.setVisibility(View.VISIBLE);
        isShowed = true;
    }

    private void toggle() {
        if (isShowed) {

            hide();
        } else {
            show();
        }
    }

    @Override
    public void onClick(View v) {
        // The ids are those of the views given this listener in init; any other view falls back to
        // toggling the bars.
        switch (v.getId()) {

            case R.id.image_layout:
                toggle();
                break;

            case R.id.icon_back:
                mActivity.hideWindow();

                break;

            case R.id.button_crop:
                cropLayout.setVisibility(View.VISIBLE);
                botLayout.setVisibility(View.GONE);

                break;

            case R.id.button_share:

                // Shares the original file by its file URI through a chooser titled with
                // text_share.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");

                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.text_share)));
                break;

            case R.id.button_del:

                // The window closes whatever delete returns.
                file.delete();
                mActivity.hideWindow();
                break;

            case R.id.cancel_text:
                botLayout.setVisibility(View.VISIBLE);
                cropLayout.setVisibility(View.GONE);
                break;

            case R.id.crop_text:
                // getCroppedImage returns the region chosen in cropView; saveCropedImage closes
                // the crop layout only when no exception was thrown.
                Bitmap cropped = cropView.getCroppedImage();

                saveCropedImage(cropped);


                break;

            default:
                toggle();
                break;
        }
    }

    /**
     * Saves the crop as a JPEG at quality 100 next to the source. On failure the user is told and
     * the crop layout stays open.
     */
    private void saveCropedImage(Bitmap mBitmap) {

        FileOutputStream fOutputStream = null;

        try {

            // replace removes every ".jpg" in the path, not only the extension; a source such as
            // a.png keeps its extension, giving a.png_crop.jpg.
            int number = 1;
            String value = "";
            // Pick the first "_crop", "_crop1", "_crop2"... name that is not taken yet
            File fImage = new File(file.getAbsolutePath().replace(".jpg", "") + "_crop" + value + ".jpg");
            value = String.valueOf(number);

            while (fImage.exists()) {
                fImage = new File(file.getAbsolutePath().replace(".jpg", "") + "_crop" + value + ".jpg");
                value = String.valueOf(number++);


            }


            // Opening the stream throws FileNotFoundException when the target cannot be created,
            // and the catch below handles it.
            fOutputStream = new FileOutputStream(fImage);


            // Only an exception counts as failure here; if compress returns false, the crop layout
            // still closes.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);


        } catch (Exception e) {
            e.printStackTrace();
            // The crop layout stays open, so the crop is not taken for saved.
            Toast.makeText(mActivity, getResources().getString(R.string.text_not_saved), Toast.LENGTH_LONG).show();
            return;
        } finally {
            // The stream is closed on both paths; an error while closing is only logged and does
            // not stop the layout from closing.
            try {
                if (fOutputStream != null) {
                    fOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only when no exception was thrown above.
        cropLayout.setVisibility(View.GONE);

    }


    /**
     * Takes effect only if called before onCreateView, because init reads forCrop once.
     */
    public void isForCrop(boolean mForCrop) {

        forCrop = mForCrop;
    }
}
