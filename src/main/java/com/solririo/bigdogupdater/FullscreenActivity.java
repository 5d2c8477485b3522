/*
 * Draws a full-screen menu that the remote or touch can drive on a SurfaceView, installs or
 * uninstalls a fixed app package, and downloads and unpacks an archive into external storage. A
 * six-slot object array is shared by the UI thread and a render thread. The UI thread rebuilds it
 * in init_objects and moves SELECTED_OBJECT on key presses. The render thread redraws it every
 * frame. A button press goes through run_object to install_apk, unzip_kodi or uninstall_package.
 * The first two set DOWNLOADING, show the progress dialog slot, and rely on listener callbacks
 * from the download and unzip tasks to clear the flag and rebuild the buttons. A package broadcast
 * receiver also rebuilds the buttons after any install or removal, and log_text collects messages
 * for an optional on-screen overlay.
 */
package com.solririo.bigdogupdater;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;

public class FullscreenActivity extends Activity {

    MySurfaceView mySurfaceView;
    /**
     * MySurfaceView's constructor decodes these bitmaps, and init_objects passes them into every
     * Object, so they must be loaded before the first call to init_objects.
     */
    Bitmap background, button_install, button_install_rollover, download_wave, download_dialog;
    /**
     * Six entries are drawn in index order: slots 0 to 3 are buttons, slot 4 is the animated wave
     * and slot 5 the progress dialog, as init_objects fills them.
     */
    Object[] object = new Object[6];
    /**
     * When true, the render loop paints log_text over the menu; it starts false.
     */
    boolean show_log = false;
    /**
     * Message buffer that is only ever appended to and is split on newlines when drawn, so it
     * grows with each logged message and key press.
     */
    String log_text = "";
    /**
     * The render thread writes screen_width and screen_height each frame, and touch hit-testing
     * reads them. bg_width and bg_height are the 1920x1080 design space that object coordinates
     * use. SELECTED_OBJECT indexes object[].
     */
    int screen_width = 0, screen_height = 0, bg_width = 1920, bg_height = 1080, SELECTED_OBJECT = 0;
    /**
     * True while a download or unzip is running; init_objects then shows only the dialog slot.
     */
    boolean DOWNLOADING = false;
    /**
     * Function codes stored in each Object. Object.update_object compares against WAVE to animate
     * the wave slot.
     */
    static final int INSTALL_APP = 0;
    static final int UNINSTALL_APP = 1;
    static final int INSTALL_ADDIN = 2;
    static final int NOTHING = 3;
    static final int WAVE = 5;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The setting defaults to 0 when it is absent, so a missing value counts as disabled and
        // the user is sent to application settings; creation carries on either way.
        int result = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        if(result==0) {

            Toast toast = Toast.makeText(this, "Please enable 'Allow installation of apps from unknown sources", Toast.LENGTH_LONG);
            toast.show();

            log_text += "Please enable 'Allow installation of apps from unknown sources\n";
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
            startActivity(intent);
        }

        // Building the view decodes the bitmaps and calls init_objects, so object[] is filled from
        // this point on.
        mySurfaceView = new MySurfaceView(this);
        setContentView(mySurfaceView);

        // The connectivity check runs asynchronously, and its messages only go to the log buffer.
        CheckInternet checkInternet = new CheckInternet();
        checkInternet.setCustomObjectListener(new CheckInternet.CheckConnectionListener() {
            @Override
            public void log_message(String text) {
                log_text += text;
            }
        });
        checkInternet.execute();

        //Se inicia el receptor
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                init_objects();
            }
        };

        //Se añaden los filtros para instalación y desinstalación
        IntentFilter filter = new IntentFilter ();
        filter.addAction (Intent.ACTION_PACKAGE_ADDED);
        filter.addAction (Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, and a filter without this scheme would
        // match none of them.
        filter.addDataScheme ("package");
        registerReceiver (mReceiver, filter);
    }

    /**
     * D-pad up or left steps back and down or right steps forward, wrapping at both ends, then
     * keeps stepping until it reaches an install, uninstall or add-in entry. Example: from 0, up
     * gives -1, which wraps to 5 (NOTHING), then 4 (WAVE), then 3. Only the function is checked,
     * not visibility. Enter, select and center press the selected entry. Every key is logged and
     * then passed to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //MOVEMENT
        if ( (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_DPAD_UP) ||
                (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_DPAD_LEFT) ) {
            SELECTED_OBJECT--;
            if (SELECTED_OBJECT<0)
                SELECTED_OBJECT = object.length - 1;
            // The loop always ends, because init_objects gives slots 0 to 3 a selectable function.
            while ( object[SELECTED_OBJECT].getFunction() != INSTALL_APP &&
                    object[SELECTED_OBJECT].getFunction() != INSTALL_ADDIN &&
                    object[SELECTED_OBJECT].getFunction() != UNINSTALL_APP ) {
                SELECTED_OBJECT--;
                if (SELECTED_OBJECT<0)
                    SELECTED_OBJECT = object.length - 1;
            }
        }

        if ( (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_DPAD_DOWN) ||
                (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) ) {
            SELECTED_OBJECT++;
            if (SELECTED_OBJECT>object.length-1)
                SELECTED_OBJECT = 0;
            while ( object[SELECTED_OBJECT].getFunction() != INSTALL_APP &&
                    object[SELECTED_OBJECT].getFunction() != INSTALL_ADDIN &&
                    object[SELECTED_OBJECT].getFunction() != UNINSTALL_APP ) {
                SELECTED_OBJECT++;
                if (SELECTED_OBJECT>object.length-1)
                    SELECTED_OBJECT = 0;
            }
        }

        //ACCEPT
        if ( (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_ENTER) ||
                (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BUTTON_SELECT) ||
                (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_DPAD_CENTER) ) {
            // press_button runs the entry only if it is currently visible.
            mySurfaceView.press_button(SELECTED_OBJECT);
        }

        log_text += "KEY PRESSED : " + keyCode + " SLECTED OBJECT " + SELECTED_OBJECT + "\n" ;
        Log.d("KEYS", keyCode + "");

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a fresh render thread; onPause joins it, so only one thread draws at a time.
        mySurfaceView.onResumeMySurfaceView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mySurfaceView.onPauseMySurfaceView();
    }

    @Override
    protected void onDestroy() {
        // Balances registerReceiver from onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Rebuilds all six Object instances from scratch. This also resets slot 5's text to
     * "Downloading" and restarts the slide-in and wave animations. If the package is installed,
     * slot 0 is a hidden off-screen placeholder and slot 1 uninstalls; otherwise slots 0 and 1
     * both install APKs from fixed URLs. It is called from the UI path and from task callbacks
     * while the render thread may be iterating object[].
     */
    private void init_objects(){
        log_text += "Updating buttons\n";

        CheckPackage checkPackage = new CheckPackage(this);
        boolean kodi_installed = checkPackage.isPackageExisted("org.xbmc.kodi");

        if (kodi_installed) {
            object[0] = new Object(button_install,button_install_rollover, -500, -500, "Uninstall Kodi", "", "org.xbmc.kodi", "", UNINSTALL_APP );
            object[0].setVisible(false);
            object[1] = new Object(button_install,button_install_rollover, 1015, 410, "Uninstall Kodi", "", "org.xbmc.kodi", "org.xbmc.kodi", UNINSTALL_APP );
        }
        else {
            object[1] = new Object(button_install,button_install_rollover, 1015, 410, "***INSTALL KODI***", "", "http://downloads-one.example/server/KODI%2018/kodi.apk", "org.xbmc.kodi", INSTALL_APP );
            object[0] = new Object(button_install,button_install_rollover, 1015, 290, "*** PREMIUM BUILD ***", "", "http://updates-two.example/AutoUpdate/update.apk", "org.xbmc.kodi", INSTALL_APP );
        }

        // The add-in slots carry no label, URL or package here.
        object[2] = new Object(button_install,button_install_rollover, 1015, 530, "", "", "", "", INSTALL_ADDIN );
        object[3] = new Object(button_install,button_install_rollover, 1015, 650, "", "", "", "", INSTALL_ADDIN );
        // The wave's drawn x also shifts by the looping offset that Object.update_object advances.
        object[4] = new Object(download_wave, download_wave, 1200, 460, "","", "", "",  WAVE);
        // The dialog sits at the origin of the 1920x1080 design space.
        object[5] = new Object(download_dialog, download_dialog, 0, 0, "Downloading","", "", "",  NOTHING);

        if (DOWNLOADING==false) {
            // Slot 0 shows only while the package is absent, and slot 4 is never made visible
            // here.
            object[0].setVisible(!kodi_installed);
            object[1].setVisible(true);
            object[2].setVisible(true);
            object[3].setVisible(true);
            object[4].setVisible(false);
            object[5].setVisible(false);
        }
        else{
            object[0].setVisible(false);
            object[1].setVisible(false);
            object[2].setVisible(false);
            object[3].setVisible(false);
            object[4].setVisible(false);
            object[5].setVisible(true);
        }
    }

    /**
     * Downloads the archive to the external storage root, then extracts it under Android/data.
     * DOWNLOADING is set before init_objects so the dialog replaces the buttons before the task
     * starts. Every ending path that clears the flag calls init_objects again to restore the
     * buttons.
     */
    protected void unzip_kodi(String url) {

        DOWNLOADING = true;

        init_objects();

        String temp_dir = Environment.getExternalStorageDirectory().getAbsolutePath();

        log_text += "Creating async task\n";
        FileDownload downloadFile = new FileDownload(url, temp_dir);

        downloadFile.setCustomObjectListener(new FileDownload.FileDownloadListener() {

            @Override
            public void showMessage(String text) {
                log_text += text + "\n";
            }

            @Override
            public void onDownloadProgress(Double progress) {
                Log.d("FILEDOWNLOAD", "DOWNLOADING " + progress);
                // Progress is treated as a byte count: 5,242,880 / 1024 = 5120 KB, and 5120 / 1024
                // = 5.00 MB, shown as "5.00".
                double size_KB = progress/1024, size_MB = size_KB/1024;

                String str = String.format("%.2f", size_MB);
                // The render thread picks up the new dialog text on its next frame.
                object[5].setText("Please wait, ( Downloaded " + str + " MB )");
            }

            @Override
            public void onFinishedDownloading(String path) {
                Log.d("FILEDOWNLOAD", "FINISHED");
                log_text += "Finished downloading, file path " + path + "\n";

                File file = new File(path);
                if(file.exists()){
                    long zipFileSize = file.length();

                    log_text += "Installing...\n";
                    object[5].setText("Please wait, ( Unzipping )");

                    File zippedFile = new File(path);
                    File unzippedDir = Environment.getExternalStorageDirectory();
                    // Entries are extracted relative to Android/data under external storage.
                    File targetDirector = new File(unzippedDir, "/Android/data/");

                    log_text += "Unzipping file to destination folder " + unzippedDir + "/Android/data/org.xbmc.kodi/\n";

                    // The archive's byte length is passed along with the source and target.
                    UnzipFile unzipFile = new UnzipFile (zippedFile, targetDirector, zipFileSize);

                    unzipFile.setCustomObjectListener(new UnzipFile.UnzipListener() {
                        @Override
                        public void showMessage(String text) {
                            log_text += text + "\n";
                        }

                        @Override
                        public void onUnzipProgress(String text) {
                            object[5].setText(text);
                        }

                        @Override
                        public void onFinishedUnzip(String text) {
                            // The flag is cleared before init_objects so the rebuild shows the
                            // buttons instead of the dialog.
                            DOWNLOADING = false;
                            init_objects();
                            log_text += "Finished!\n";
                        }

                        @Override
                        public void onErrorUnzipping(String error) {
                            log_text += "Error unzipping file " + error + "\n";
                            DOWNLOADING = false;
                            init_objects();
                        }
                    });

                    unzipFile.execute();
                }
            }

            @Override
            public void onErrorDownloading(String error) {
                log_text += "Error unzipping file " + error + "\n";
                DOWNLOADING = false;
                init_objects();
            }
        });
        log_text += "Executing async task\n";
        // Execution is asynchronous: this returns at once while the dialog is already showing.
        downloadFile.execute();
    }

    /**
     * Downloads an APK to external storage and hands it to the system installer through an
     * ACTION_VIEW intent with the package-archive MIME type.
     */
    protected void install_apk(String apk_uri){
        DOWNLOADING = true;

        init_objects();

        String temp_dir = Environment.getExternalStorageDirectory().getAbsolutePath();

        log_text += "Creating async task\n";
        FileDownload downloadFile = new FileDownload(apk_uri, temp_dir);

        downloadFile.setCustomObjectListener(new FileDownload.FileDownloadListener() {
            @Override
            public void showMessage(String text) {
                log_text += text + "\n";
            }

            @Override
            public void onDownloadProgress(Double progress) {
                Log.d("FILEDOWNLOAD", "DOWNLOADING " + progress);
                double size_KB = progress/1024, size_MB = size_KB/1024;

                String str = String.format("%.2f", size_MB);
                object[5].setText("Please wait, ( Downloaded " + str + " MB )");
            }

            @Override
            public void onFinishedDownloading(String path) {
                Log.d("FILEDOWNLOAD", "FINISHED");
                log_text += "Finished downloading, file path " + path + "\n";
                // Hides all six entries until init_objects below restores them once the installer
                // has been launched.
                object[0].setVisible(false);
                object[1].setVisible(false);
                object[2].setVisible(false);
                object[3].setVisible(false);
                object[4].setVisible(false);
                object[5].setVisible(false);

                File file = new File(path);
                if(file.exists()){
                    log_text += "Starting installation\n";
                    // Builds a file: URI from the path the download reported.
                    Uri apk_uri = Uri.parse("file://" + path);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(apk_uri,"application/vnd.android.package-archive");

                    // NEW_TASK starts the installer in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    // The flag is cleared as soon as the installer starts, not when installation
                    // finishes; the package receiver refreshes the buttons once the package is
                    // added.
                    DOWNLOADING = false;

                    init_objects();
                }
            }

            @Override
            public void onErrorDownloading(String error) {
                // Clearing the flag and rebuilding brings the buttons back after a failed
                // download.
                DOWNLOADING = false;
                init_objects();
            }
        });
        log_text += "Executing async task\n";
        downloadFile.execute();
    }

    private void uninstall_package( String package_name) {

        log_text += "Uninstalling package " + package_name + "\n";
        // ACTION_DELETE with a package: URI asks the system to confirm and remove the package.
        // Completion is seen only through the package receiver.
        Uri packageURI = Uri.parse ("package:" + package_name);
        Intent uninstallIntent = new Intent (Intent.ACTION_DELETE, packageURI);
        startActivity (uninstallIntent);
    }

    //Libera memoria de la cache
    public static void deleteCache(Context context) {
        // Any exception is caught and ignored, so the caller gets no sign of success or failure.
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) { }
    }

    //Elimina los ficheros y directorios
    public static boolean deleteDir(File dir) {
        // Deletes depth-first, because File.delete fails on a non-empty directory. The first child
        // that fails stops the walk and returns false, leaving the rest. A null or nonexistent
        // path returns false.
        if (dir!=null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!=null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Render surface and input handler. run() draws on its own thread between
     * onResumeMySurfaceView and onPauseMySurfaceView.
     */
    class MySurfaceView extends SurfaceView implements Runnable {
        SurfaceHolder surfaceHolder;
        /**
         * volatile so the render thread sees the false written on the UI thread and leaves its
         * loop.
         */
        volatile boolean running = false;
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Thread thread = null;

        public MySurfaceView(Context context){
            super(context);

            // Decoded before init_objects, which copies these references into each Object.
            background = BitmapFactory.decodeResource(getResources(), R.drawable.background);
            button_install = BitmapFactory.decodeResource(getResources(), R.drawable.button);
            button_install_rollover = BitmapFactory.decodeResource(getResources(), R.drawable.button_rollover);
            download_dialog = BitmapFactory.decodeResource(getResources(), R.drawable.download_dialog_3);
            download_wave = BitmapFactory.decodeResource(getResources(), R.drawable.download);

            init_objects();

            surfaceHolder = getHolder();

            // The view fills the screen, so it must take focus for D-pad key events to arrive.
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
        }

        public void press_button(int id){
            run_object(id);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // Every visible entry whose scaled rectangle contains the touch point runs. The
            // selected entry is measured with its rollover bitmap, because that is what gets drawn
            // for it.
            int x = Math.round(event.getX());
            int y = Math.round(event.getY());

            for (int id=0; id<object.length; id++) {
                if (object[id].isVisible()) {
                    boolean pressed = false;
                    if (SELECTED_OBJECT == id)
                        pressed = true;

                    if (collide(x, y, object[id].getX(), object[id].getY(), object[id].getBitmap(pressed), background, screen_width, screen_height)) {
                        run_object(id);
                    }
                }
            }
            return super.onTouchEvent(event);
        }

        /**
         * Dispatches on the entry's function. Hidden entries ignore the call, and the WAVE and
         * NOTHING codes match no branch.
         */
        private void run_object( int id ){

            if (object[id].isVisible()) {

                // Here toString() is the surface view's own.
                log_text += object[id].getFunction() + toString() + "\n";
                Log.d("CANVAS", "button " + id);

                if (object[id].getUrl() != "" && object[id].getFunction() == INSTALL_APP) {
                    install_apk(object[id].getUrl());
                }

                if (object[id].getUrl() != "" && object[id].getFunction() == UNINSTALL_APP) {
                    uninstall_package(object[id].getPackage_name());
                }

                if (object[id].getUrl() != "" && object[id].getFunction() == INSTALL_ADDIN) {
                    unzip_kodi(object[id].getUrl());
                }

            }
        }

        @Override
        public void run() {
            // Redraws as fast as lockCanvas allows, with no frame delay, so animation speed in
            // update_object depends on the frame rate.
            while (running){
                // After a resume the surface may not exist yet, so frames are skipped until it is
                // valid.
                if (surfaceHolder.getSurface().isValid()){
                    Canvas canvas = surfaceHolder.lockCanvas();

                    // Stored so touch hit-testing on the UI thread can scale against the last
                    // drawn size.
                    screen_width = canvas.getWidth();
                    screen_height = canvas.getHeight();

                    //Se dibuja el background
                    Rect rs = new Rect(), rd = new Rect();
                    rs.top = 0;
                    rs.left = 0;
                    rs.right = background.getWidth();
                    rs.bottom = background.getHeight();
                    rd.top = 0;
                    rd.left = 0;
                    rd.right = canvas.getWidth();
                    rd.bottom = canvas.getHeight();
                    canvas.drawBitmap(background, rs, rd, null);

                    for (int id=0; id<object.length; id++){
                        if (object[id].isVisible()) {
                            boolean pressed = false;
                            if (SELECTED_OBJECT == id)
                                pressed = true;
                            draw_scaled_bitmap(object[id].getBitmap(pressed), background, canvas, object[id].getX(), object[id].getY(), object[id].getText(), object[id].getComment());
                            // Animation state advances once per drawn frame, and only for visible
                            // entries.
                            object[id].update_object();
                        }
                    }

                    if(show_log){
                        // Log lines are drawn 18 px apart starting at (100,100), with no clipping.
                        String[] log = log_text.split("\n");
                        for (int x=0; x<log.length; x++) {
                            paint.setColor(Color.YELLOW);
                            paint.setTextSize(15);
                            canvas.drawText(log[x], 100, 100+(x*18), paint);
                        }
                    }
                    // Must pair with lockCanvas, or the surface stays locked.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }

        /**
         * The inequalities are strict, so a touch exactly on an edge misses.
         */
        private boolean collide(int checking_x, int checking_y, int hotspot_x, int hotspot_y, Bitmap bitmap, Bitmap background, int screen_width, int screen_height) {

            boolean collide = false;

            Rect hotspot= get_bitmap_hotspot(bitmap, background, screen_width, screen_height, hotspot_x, hotspot_y);

            if (checking_x > hotspot.left && checking_x < hotspot.right && checking_y > hotspot.top && checking_y < hotspot.bottom)
                collide =  true;

            return collide;
        }

        /**
         * Position is scaled by canvas size over the 1920x1080 design space, while size is scaled
         * by canvas size over the background bitmap. The two agree only when the background is
         * 1920x1080. Example: on 1280x720, x 1015 becomes 676.67 and rounds to 677, and y 410
         * becomes 273.33 and rounds to 273.
         */
        private Rect get_bitmap_hotspot(Bitmap bitmap, Bitmap background, int screen_width, int screen_height, int posicio_x, int posicio_y) {

            Rect rect = new Rect();

            float ratio_width = (float) screen_width / bg_width;
            float ratio_x = posicio_x * ratio_width;

            int px = Math.round(ratio_x);

            ratio_width = (float) screen_width / background.getWidth();
            int rw = Math.round(bitmap.getWidth() * ratio_width);

            float ratio_height = (float) screen_height / bg_height;
            float ratio_y = posicio_y * ratio_height;

            int py = Math.round(ratio_y);

            ratio_height = (float) screen_height / background.getHeight();
            int rh = Math.round(bitmap.getHeight() * ratio_height);

            rect.top = py;
            rect.left = px;
            rect.right = px + rw;
            rect.bottom = py + rh;

            return rect;
        }

        /**
         * Uses the same scaling as get_bitmap_hotspot, so the drawn and touchable rectangles
         * match; change both together.
         */
        private void draw_scaled_bitmap(Bitmap bitmap, Bitmap background, Canvas canvas, int posicio_x, int posicio_y, String text, String comment) {
            float ratio_width = (float) canvas.getWidth() / bg_width;
            float ratio_x = posicio_x * ratio_width;

            int px = Math.round(ratio_x);

            ratio_width = (float) canvas.getWidth() / background.getWidth();
            int rw = Math.round(bitmap.getWidth() * ratio_width);

            float ratio_height = (float) canvas.getHeight() / bg_height;
            float ratio_y = posicio_y * ratio_height;

            int py = Math.round(ratio_y);

            ratio_height = (float) canvas.getHeight() / background.getHeight();
            int rh = Math.round(bitmap.getHeight() * ratio_height);

            // A new scaled bitmap is made every frame for each entry; filter false means
            // nearest-neighbour scaling.
            Bitmap tmp = Bitmap.createScaledBitmap(bitmap, rw, rh, false);

            canvas.drawBitmap(tmp, px, py, null);

            paint.setColor(Color.RED);
            paint.setTextSize(20);

            float text_widht = paint.measureText(text);

            // The label is centred horizontally, and +10 roughly centres 20 px text vertically.
            canvas.drawText(text, px + (rw / 2) - (text_widht / 2), py + (rh / 2) + 10, paint);

            if(comment!="") {
                paint.setColor(Color.BLACK);
                paint.setTextSize(15);

                float comment_width = paint.measureText(comment);

                // The comment baseline sits 35 px below the label's.
                canvas.drawText(comment, px + (rw / 2) - (comment_width / 2), py + (rh / 2) + 40 + 5, paint);
            }
        }

        /**
         * Restores focus and starts a new render thread on each resume; onPauseMySurfaceView
         * joined the previous one.
         */
        public void onResumeMySurfaceView(){
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
            running = true;
            thread = new Thread(this);
            thread.start();
        }

        /**
         * Setting running false lets the loop exit, and join is retried after interrupts. Once
         * this returns, nothing draws on the surface.
         */
        public void onPauseMySurfaceView(){
            boolean retry = true;
            running = false;
            while(retry){
                try {
                    thread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
