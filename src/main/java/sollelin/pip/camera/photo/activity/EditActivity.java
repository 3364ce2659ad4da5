/*
 * Builds a picture-in-picture edit screen. It takes a bitmap from BitmapProvider and stores it in
 * AppConstants.sourceBitmap. For a chosen frame index it then layers a blurred copy, a sharp copy
 * and a frame cut out by its mask. Gallery clicks and the initial load both run ApplyFrameTask,
 * which calls applyFrame on the UI thread, while onTouch lets the user drag, pinch-scale and
 * rotate the sharp copy through one shared matrix. The Done button renders mainLayout into
 * AppConstants.cachedBitmap before opening NextSaveActivity, and ad views load only when the
 * isAdVisible resource is true.
 */
package sollelin.pip.camera.photo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import stand.image.lib.imagetasklib.bitmaputils.BitmapProvider;
import stand.image.lib.imagetasklib.bitmaputils.ToastUtils;

import sollelin.pip.camera.photo.R;
import sollelin.pip.camera.photo.gallery.GalleryAdapter;
import sollelin.pip.camera.photo.utils.AppConstants;

public class EditActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    ImageView doneImage;
    LinearLayout backLayout;
    TextView titleView;

    Gallery gallery;
    GalleryAdapter galleryAdapter;

    ImageView mainImage;
    ImageView blurBackground;
    ImageView frameLayer;
    ImageView maskLayer;
    ImageView frameNewImage;
    ImageView maskNewImage;
    ImageView moveNewImage;
    ImageView blurNewImage;
    RelativeLayout tempLayout;
    RelativeLayout mainLayout;

    private ProgressDialog progressDialog;
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Snapshot of matrix taken when a gesture starts; each move rebuilds matrix from it, so
     * transforms are measured from the gesture's start rather than piling up per event.
     */
    private Matrix savedMatrix = new Matrix();
    private Matrix matrix = new Matrix();
    private PointF startPoint = new PointF();
    private static final int STATE_NONE = 0;
    private static final int STATE_DRAG = 1;
    private static final int STATE_ZOOM = 2;
    private int touchMode = STATE_NONE;
    private float oldDistance = 1f;
    private PointF midPoint = new PointF();
    /**
     * Set to a new array on each second-pointer down; onTouch only checks it for null, to decide
     * whether rotation applies during a zoom.
     */
    private float[] oldPoints = null;

    private float oldRotation = 0f;
    private float rotation = 0f;
    /**
     * Set true in onPause, onStop and onDestroy and never cleared here, so once the screen has
     * paused a later interstitial load is not shown.
     */
    private boolean isPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        // bindViews must run first: layoutMainView, setClickListeners and the frame task triggered
        // by setSourceBitmap all use the fields it fills.
        bindViews();
        layoutMainView();
        setClickListeners();

        // Runs after bindViews because setSourceBitmap starts ApplyFrameTask(0), whose applyFrame
        // writes into the bound image views.
        setSourceBitmap(new BitmapProvider().getBitmap(this));

        gallery = (Gallery) findViewById(R.id.GalleryBG);
        galleryAdapter = new GalleryAdapter(this, AppConstants.frameResIds);
        gallery.setAdapter(galleryAdapter);
        gallery.setSelection(0);
        gallery.setUnselectedAlpha(0.5f);
        gallery.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v,
                                            int index, long idx) {
                        try {
                            // The gallery position is used directly as the index into both
                            // AppConstants.frameResIds and AppConstants.maskResIds.
                            new ApplyFrameTask(index).execute();
                        } catch (Exception e) {
                            try {
                                e.printStackTrace();
                            } catch (Exception ex) {
                                ToastUtils.showToast(getApplicationContext(), "Background select not applied,try other option.");
                            }
                        }
                    }
                }
        );

        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                adView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(adRequest);

                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
                interstitialAd.loadAd(adRequest);
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The listener fires after loading finishes, which may be after the user
                        // has left; the isPaused check stops it showing over a paused or stopped
                        // screen.
                        if (interstitialAd.isLoaded() && !isPaused) {
                            interstitialAd.show();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void layoutMainView() {
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int screenHeight = size.y;
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            param.width = screenWidth;
            // The edit area spans the full screen width and 1/1.6 of its height, e.g. a 1080x1920
            // display gives a 1080x1200 area centred in the parent.
            param.height = (int) (screenHeight / 1.6);
            param.addRule(RelativeLayout.CENTER_IN_PARENT);
            mainLayout.setLayoutParams(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        doneImage = (ImageView) findViewById(R.id.imgDone);
        backLayout = (LinearLayout) findViewById(R.id.llBack);
        titleView = (TextView) findViewById(R.id.edtTitle);

        frameNewImage = (ImageView) findViewById(R.id.img_frame_new);
        maskNewImage = (ImageView) findViewById(R.id.img_mask_new);
        moveNewImage = (ImageView) findViewById(R.id.img_move_new);
        blurNewImage = (ImageView) findViewById(R.id.img_blur_new);

        mainImage = (ImageView) findViewById(R.id.img_main);
        blurBackground = (ImageView) findViewById(R.id.img_bg_blur);
        frameLayer = (ImageView) findViewById(R.id.img_layer_frame);
        maskLayer = (ImageView) findViewById(R.id.img_layer_mask);

        mainLayout = (RelativeLayout) findViewById(R.id.rel_MainLayer);
        tempLayout = (RelativeLayout) findViewById(R.id.rel_img_temp);

    }

    private void setClickListeners() {
        try {
            backLayout.setOnClickListener(this);
            doneImage.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
            case R.id.imgDone:
                // captureMainLayout can return null if rendering fails; the next screen reads
                // whatever ends up in the shared field.
                AppConstants.cachedBitmap = captureMainLayout();
                startActivity(new Intent(getApplicationContext(), NextSaveActivity.class));
                break;
        }
    }

    private void setSourceBitmap(Bitmap mainBitmap) {
        try {
            // On a null bitmap only a toast is shown, so sourceBitmap keeps its earlier value and
            // no frame is applied.
            if (mainBitmap != null) {
                AppConstants.sourceBitmap = mainBitmap;
                try {
                    new ApplyFrameTask(0).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, "Not have bitmap", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Distance between the first two pointers, e.g. (0,0) and (30,40) give 50; the event must hold
     * at least two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the average of the first two pointer positions into the given point rather than
     * allocating a new one.
     */
    private void computeMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Angle of the line from pointer 1 to pointer 0 in degrees, from atan2, so it lies between
     * -180 and 180.
     */
    private float angle(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The cast assumes the listener is only attached to ImageViews; applyFrame attaches it to
        // moveNewImage alone.
        ImageView view = (ImageView) v;
        // MATRIX scale type is required, otherwise setImageMatrix at the end has no visible
        // effect.
        view.setScaleType(ImageView.ScaleType.MATRIX);
        float scale;

        // Masking drops the pointer index bits so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // whichever finger caused them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = STATE_DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = spacing(event);
                // Zoom only starts when the fingers are more than 10 px apart, which keeps the
                // later scale division away from a near-zero distance.
                if (oldDistance > 10f) {
                    savedMatrix.set(matrix);
                    computeMidpoint(midPoint, event);
                    touchMode = STATE_ZOOM;
                }
                oldPoints = new float[4];
                oldPoints[0] = event.getX(0);
                oldPoints[1] = event.getX(1);
                oldPoints[2] = event.getY(0);
                oldPoints[3] = event.getY(1);
                // Baseline angle; moves compare against it, so rotation is the total turn since
                // the second finger touched down.
                oldRotation = angle(event);
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Lifting either finger ends the gesture; a finger still down does nothing until a
                // new ACTION_DOWN resets the start point.
                touchMode = STATE_NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == STATE_DRAG) {
                    matrix.set(savedMatrix);
                    // translate by the finger's movement since the touch started
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);

                } else if (touchMode == STATE_ZOOM && event.getPointerCount() == 2) {
                    //Handle pinch-zoom
                    float difference = spacing(event);
                    matrix.set(savedMatrix);
                    if (difference > 10f) {
                        // Scale is measured against the distance at pointer-down, e.g. 100 px
                        // growing to 150 px gives 1.5, applied about the finger midpoint.
                        scale = difference / oldDistance;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                    if (oldPoints != null) {
                        rotation = angle(event);
                        float rotationDiff = (rotation - oldRotation);
                        // Rotation pivots on the view's centre, not the finger midpoint; turning
                        // the finger pair from 30 to 45 degrees rotates by 15.
                        matrix.postRotate(rotationDiff, view.getMeasuredWidth() / 2, view.getMeasuredHeight() / 2);
                    }
                }
                break;
        }
        // The matrix is applied on every event, including down and up, which just reapply the
        // current transform.
        view.setImageMatrix(matrix);
        // Returning true consumes the whole gesture so move and pointer events keep arriving.
        return true;
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        isPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStop() {
        isPaused = true;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        isPaused = true;
        super.onDestroy();
    }

    /**
     * index must be valid for both frameResIds and maskResIds. Both arrays are indexed in parallel.
     */
    private void applyFrame(int index) {
        // Clearing mainImage and maskLayer first keeps bitmaps from the previous frame out of the
        // drawing caches built below.
        mainImage.setImageBitmap(null);
        maskLayer.setImageBitmap(null);

        // Radius 20 gives a strong blur; blurBitmap works on a copy, so sourceBitmap itself stays
        // sharp for moveNewImage.
        Bitmap backgroundBlur = blurBitmap(AppConstants.sourceBitmap, 20);
        blurBackground.setImageBitmap(backgroundBlur);

        frameLayer.setImageResource(AppConstants.frameResIds[index]);
        // The frame comes from tempLayout's drawing cache, so the bitmap is whatever tempLayout
        // currently renders at its current size.
        tempLayout.buildDrawingCache();
        Bitmap frameImage = tempLayout.getDrawingCache();

        mainImage.setImageResource(AppConstants.maskResIds[index]);
        mainImage.buildDrawingCache();
        // The mask resource is drawn through mainImage and read back from its drawing cache,
        // giving a bitmap of mainImage's rendered size.
        Bitmap frameMask = mainImage.getDrawingCache();

        // The result takes the frame bitmap's size; the mask is drawn at the origin without
        // scaling, so matching sizes keep them aligned.
        Bitmap temp = Bitmap.createBitmap(frameImage.getWidth(), frameImage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(temp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the already drawn frame only where the mask is opaque, scaling frame alpha
        // by mask alpha; the frame must be drawn first for this to work.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        c.drawBitmap(frameImage, 0f, 0f, null);
        c.drawBitmap(frameMask, 0f, 0f, paint);
        paint.setXfermode(null);

        // The masked frame is shown on maskLayer and its drawing cache is built so it can be
        // reused below as maskSmall.
        maskLayer.setImageBitmap(temp);
        maskLayer.buildDrawingCache();

        blurNewImage.setImageBitmap(backgroundBlur);
        moveNewImage.setImageBitmap(AppConstants.sourceBitmap);
        Bitmap maskSmall = maskLayer.getDrawingCache();
        maskNewImage.setImageBitmap(maskSmall);
        // Only the sharp copy receives touches, so only it is dragged, zoomed and rotated; blur
        // and mask layers stay fixed.
        moveNewImage.setOnTouchListener(EditActivity.this);
    }

    // Stack blur: a horizontal pass into separate channel arrays, then a vertical pass back into the pixels
    private static Bitmap blurBitmap(Bitmap sentBitmap, int radius) {

        // Work is done on a mutable copy; the caller's bitmap is not modified.
        Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);

        // A radius below 1 returns null after the copy has already been made.
        if (radius < 1) {
            return (null);
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // With the three channel arrays below, this pass holds four ints per pixel at once.
        int[] pix = new int[w * h];
        Log.e("pix", w + " " + h + " " + pix.length);
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);

        int wm = w - 1;
        int hm = h - 1;
        int widthMulHeight = w * h;
        // ((2r+1)+1)>>1 equals r+1, squared to (r+1)^2, the total of the triangle weights
        // 1..r+1..1; for r=20 that is 441.
        int divsum = (radius + radius + 1) + 1 >> 1;
        divsum *= divsum;

        int inputPixel;
        int yPixel = 0;

        int[] redChannel = new int[widthMulHeight];
        int[] greenChannel = new int[widthMulHeight];
        int[] blueChannel = new int[widthMulHeight];
        int[] vmin = new int[Math.max(w, h)];

        int windowSize = radius + radius + 1;
        // The table turns a weighted sum into an average by lookup instead of division; sums never
        // exceed 255*divsum, so 256*divsum entries cover them all. A flat value of 100 with r=20
        // sums to 44100, which maps back to 100.
        int[] divisionTable = new int[256 * divsum];

        for (inputPixel = 0; inputPixel < 256 * divsum; ++inputPixel) {
            divisionTable[inputPixel] = inputPixel / divsum;
        }

        // Circular stack of the 2r+1 pixels in the current window, one RGB triple per slot.
        int[][] pile = new int[windowSize][3];
        int i;
        int radiusPlusOne = radius + 1;
        int weight;
        int sumInPixelRed;
        int sumInPixelGreen;
        int sumInPixelBlue;
        int sumOutPixelRed = 0;
        int sumOutPixelGreen = 0;
        int sumOutPixelBlue = 0;
        int sumTotalPixelRed = 0;
        int sumTotalPixelGreen = 0;
        int sumTotalPixelBlue = 0;
        int line;
        int[] pileBit;
        int pixelIndex = 0;

        for (line = 0; line < h; ++line) {
            sumInPixelRed = 0;
            sumInPixelGreen = 0;
            sumInPixelBlue = 0;
            sumOutPixelRed = 0;
            sumOutPixelGreen = 0;
            sumOutPixelBlue = 0;
            sumTotalPixelRed = 0;
            sumTotalPixelGreen = 0;
            sumTotalPixelBlue = 0;

            // Primes the window for the row's first pixel: offsets left of the edge clamp to
            // column 0, right offsets clamp to the last column.
            for (i = -radius; i <= radius; ++i) {
                inputPixel = pix[pixelIndex + Math.min(wm, Math.max(i, 0))];
                pileBit = pile[(i + radius)];
                pileBit[0] = (inputPixel & 0x00FF0000) >> 16;
                pileBit[1] = (inputPixel & 0x0000FF00) >> 8;
                pileBit[2] = (inputPixel & 0x000000FF);
                // Triangle weight: the centre pixel counts r+1 times, the window's ends once.
                weight = radiusPlusOne - Math.abs(i);
                sumTotalPixelRed += (pileBit[0] * weight);
                sumTotalPixelGreen += (pileBit[1] * weight);
                sumTotalPixelBlue += (pileBit[2] * weight);

                // sumOut collects the centre and the left half, sumIn the right half; their
                // difference per step is how the weighted total slides.
                if (i > 0) {
                    sumInPixelRed += pileBit[0];
                    sumInPixelGreen += pileBit[1];
                    sumInPixelBlue += pileBit[2];
                } else {
                    sumOutPixelRed += pileBit[0];
                    sumOutPixelGreen += pileBit[1];
                    sumOutPixelBlue += pileBit[2];
                }
            }

            // From here on weight holds the stack pointer, starting at the window's centre.
            weight = radius;

            for (i = 0; i < w; ++i) {
                // The row result goes to per-channel arrays rather than back to pix, so the
                // vertical pass reads blurred rows while pix keeps the original alpha.
                redChannel[pixelIndex] = divisionTable[sumTotalPixelRed];
                greenChannel[pixelIndex] = divisionTable[sumTotalPixelGreen];
                blueChannel[pixelIndex] = divisionTable[sumTotalPixelBlue];
                // Subtracting the left-half sum lowers every left pixel's weight by one as the
                // window moves right.
                sumTotalPixelRed -= sumOutPixelRed;
                sumTotalPixelGreen -= sumOutPixelGreen;
                sumTotalPixelBlue -= sumOutPixelBlue;
                // (pointer - r + windowSize) % windowSize is the oldest slot in the circular stack.
                // Its value is removed from the outgoing sum before the slot is reused for the new
                // pixel.
                pileBit = pile[((weight - radius + windowSize) % windowSize)];
                sumOutPixelRed -= pileBit[0];
                sumOutPixelGreen -= pileBit[1];
                sumOutPixelBlue -= pileBit[2];

                // The entering column depends only on x, so it is computed on the first row and
                // reused for the others; near the right edge it clamps to wm.
                if (line == 0) {
                    vmin[i] = Math.min(i + radius + 1, wm);
                }

                inputPixel = pix[yPixel + vmin[i]];
                pileBit[0] = (inputPixel & 0x00FF0000) >> 16;
                pileBit[1] = (inputPixel & 0x0000FF00) >> 8;
                pileBit[2] = (inputPixel & 0x000000FF);
                sumInPixelRed += pileBit[0];
                sumInPixelGreen += pileBit[1];
                sumInPixelBlue += pileBit[2];
                sumTotalPixelRed += sumInPixelRed;
                sumTotalPixelGreen += sumInPixelGreen;
                sumTotalPixelBlue += sumInPixelBlue;
                // Advancing the pointer makes the next pixel the centre; it moves from the
                // incoming sum to the outgoing one.
                weight = (weight + 1) % windowSize;
                pileBit = pile[weight % windowSize];
                sumOutPixelRed += pileBit[0];
                sumOutPixelGreen += pileBit[1];
                sumOutPixelBlue += pileBit[2];
                sumInPixelRed -= pileBit[0];
                sumInPixelGreen -= pileBit[1];
                sumInPixelBlue -= pileBit[2];
                ++pixelIndex;
            }
            yPixel += w;
        }
        for (line = 0; line < w; ++line) {
            sumInPixelRed = 0;
            sumInPixelGreen = 0;
            sumInPixelBlue = 0;
            sumOutPixelRed = 0;
            sumOutPixelGreen = 0;
            sumOutPixelBlue = 0;
            sumTotalPixelRed = 0;
            sumTotalPixelGreen = 0;
            sumTotalPixelBlue = 0;
            // Starts r rows above the top; Math.max(0, yPixel) clamps those offsets to row 0.
            yPixel = -radius * w;
            for (i = -radius; i <= radius; ++i) {
                pixelIndex = Math.max(0, yPixel) + line;
                pileBit = pile[i + radius];
                pileBit[0] = redChannel[pixelIndex];
                pileBit[1] = greenChannel[pixelIndex];
                pileBit[2] = blueChannel[pixelIndex];
                weight = radiusPlusOne - Math.abs(i);
                sumTotalPixelRed += redChannel[pixelIndex] * weight;
                sumTotalPixelGreen += greenChannel[pixelIndex] * weight;
                sumTotalPixelBlue += blueChannel[pixelIndex] * weight;

                if (i > 0) {
                    sumInPixelRed += pileBit[0];
                    sumInPixelGreen += pileBit[1];
                    sumInPixelBlue += pileBit[2];
                } else {
                    sumOutPixelRed += pileBit[0];
                    sumOutPixelGreen += pileBit[1];
                    sumOutPixelBlue += pileBit[2];
                }

                // The offset only advances while i is below hm, so on images shorter than the
                // window the rows past that point repeat the last row reached.
                if (i < hm) {
                    yPixel += w;
                }
            }
            yPixel = line;
            // inputPixel is reused here as the stack pointer for the vertical pass.
            inputPixel = radius;

            for (i = 0; i < h; ++i) {
                // Alpha is kept from the original pixel and only RGB is replaced with the averaged
                // values.
                pix[yPixel] = (0xFF000000 & pix[yPixel]) | (divisionTable[sumTotalPixelRed] << 16) | (divisionTable[sumTotalPixelGreen] << 8) | divisionTable[sumTotalPixelBlue];
                sumTotalPixelRed -= sumOutPixelRed;
                sumTotalPixelGreen -= sumOutPixelGreen;
                sumTotalPixelBlue -= sumOutPixelBlue;
                pileBit = pile[((inputPixel - radius + windowSize) % windowSize)];
                sumOutPixelRed -= pileBit[0];
                sumOutPixelGreen -= pileBit[1];
                sumOutPixelBlue -= pileBit[2];

                if (line == 0) {
                    // vmin is reused for the vertical pass, now holding row start offsets for the
                    // entering row clamped to the last row; it is sized max(w,h) to fit both uses.
                    vmin[i] = Math.min(i + radiusPlusOne, hm) * w;
                }

                pixelIndex = line + vmin[i];
                pileBit[0] = redChannel[pixelIndex];
                pileBit[1] = greenChannel[pixelIndex];
                pileBit[2] = blueChannel[pixelIndex];
                sumInPixelRed += pileBit[0];
                sumInPixelGreen += pileBit[1];
                sumInPixelBlue += pileBit[2];
                sumTotalPixelRed += sumInPixelRed;
                sumTotalPixelGreen += sumInPixelGreen;
                sumTotalPixelBlue += sumInPixelBlue;
                ++inputPixel;
                inputPixel %= windowSize;
                pileBit = pile[inputPixel];
                sumOutPixelRed += pileBit[0];
                sumOutPixelGreen += pileBit[1];
                sumOutPixelBlue += pileBit[2];
                sumInPixelRed -= pileBit[0];
                sumInPixelGreen -= pileBit[1];
                sumInPixelBlue -= pileBit[2];
                yPixel += w;
            }
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return (bitmap);
    }

    /**
     * doInBackground does no work, so everything happens in onPostExecute on the UI thread; the
     * progress dialog is closed before applyFrame runs.
     */
    public class ApplyFrameTask extends AsyncTask<String, Void, Boolean> {

        private int frameIndex = 0;

        public ApplyFrameTask(int index) {
            frameIndex = index;
        }

        protected void onPreExecute() {
            // before execute
            progressDialog = new ProgressDialog(EditActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        protected Boolean doInBackground(String... urls) {
            return true;
        }

        protected void onPostExecute(Boolean result) {
            // post execute
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // frameIndex must be valid for both resource arrays used by applyFrame.
            applyFrame(frameIndex);
        }
    }

    private Bitmap captureMainLayout() {
        Bitmap mainBitmap = null;
        try {
            // RGB_565 has no alpha channel, so transparent areas of the layout become opaque; a
            // zero width or height makes createBitmap throw, and null is then returned.
            mainBitmap = Bitmap.createBitmap(mainLayout.getWidth(), mainLayout.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mainBitmap);
            // Draws the layout's current view tree, including the user's move/zoom/rotate matrix
            // on moveNewImage.
            mainLayout.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mainBitmap;
    }
}
