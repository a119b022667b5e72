/*
 * Wraps one private Android preferences file in static getters and setters for the recorder's
 * saved settings: a video counter, on/off toggles, the save folder, floating button and camera
 * window positions and gravity, display sizes and dpi, the chosen resolution and the last
 * orientation. Every method shares a single static handle, which is opened lazily by the
 * constructor, by initSharedPreferences, or by the three static methods that take a Context. Each
 * setter opens an editor, puts one key and calls apply. The new value is visible to getters at
 * once, while the disk write happens in the background. Each getter supplies its own fallback for
 * a key that was never written.
 */
package screen.recorder.facecam.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;

/**
 * Static holder for the app's preferences file. Every accessor except the three taking a Context
 * reads sPref directly, so it throws NullPointerException until the constructor or
 * initSharedPreferences has run once in the process.
 */
public class SharedPreferences {

    /**
     * The file name is the class's simple name, so values live in a file named SharedPreferences;
     * renaming the class would point every accessor at a new, empty file.
     */
    private static final String APP_SHARED_PREFS = SharedPreferences.class.getSimpleName(); //  Name of the file -.xml
    /**
     * Stays null until the first initializing call and is never reset afterwards, so every later
     * Context passed in is ignored.
     */
    private static  android.content.SharedPreferences sPref;

    /**
     * These strings are the stored key names; changing one leaves values saved under the old name
     * unread and the getter falls back to its default.
     */
    private static final String COUNT_RECORDED_VIDEOS = "COUNT_RECORDED_VIDEOS";
    private static final String IS_SOUNDS_ON = "IS_SOUNDS_ON";
    private static final String IS_BUTTON_ON = "IS_BUTTON_ON";
    private static final String CURRENT_SAVE_FOLDER = "CURRENT_SAVE_FOLDER";
    private static final String LAST_BUTTON_POSITION_X = "LAST_BUTTON_POSITION_X";
    private static final String LAST_BUTTON_POSITION_Y = "LAST_BUTTON_POSITION_Y";
    private static final String BUTTON_GRAVITY = "BUTTON_GRAVITY";
    private static final String DISPLAY_DPI = "DISPLAY_DPI";
    private static final String DISPLAY_HEIGHT = "DISPLAY_HEIGHT";
    private static final String DISPLAY_WIDTH = "DISPLAY_WIDTH";
    private static final String DISPLAY_SETTINGS_HEIGHT = "DISPLAY_SETTINGS_HEIGHT";
    private static final String DISPLAY_SETTINGS_WIDTH = "DISPLAY_SETTINGS_WIDTH";
    private static final String SELECTED_RESOLUTION = "SELECTED_RESOLUTION";
    private static final String VIEW_SIZE = "VIEW_SIZE";
    private static final String SHOW_TOUCHES = "SHOW_TOUCHES";
    private static final String SHOW_WINDOW = "SHOW_WINDOW";
    private static final String INSIDE_BUTTON_SHOW = "INSIDE_BUTTON_SHOW";
    private static final String IS_RATE_DIALOG_NO_SHOW = "IS_RATE_DIALOG_NO_SHOW";
    private static final String LAST_DESTROY = "LAST_DESTROY";
    private static final String LAST_CAMERA_POSITION_X = "LAST_CAMERA_POSITION_X";
    private static final String LAST_CAMERA_POSITION_Y = "LAST_CAMERA_POSITION_Y";
    private static final String CAMERA_GRAVITY = "CAMERA_GRAVITY";
    private static final String IS_CAMERA_ENABLED = "IS_CAMERA_ENABLED";
    private static final String IS_REC_RUNNING = "IS_REC_RUNNING";
    private static final String IS_SHOWED = "IS_SHOWED";
    private static final String IS_GETED = "IS_GETED";
    private static final String ORIENTATION = "ORIENTATION";

    /**
     * Only fills the shared static field. The instance carries no state, so creating one has the
     * same effect as calling initSharedPreferences.
     */
    public SharedPreferences(Context context) {
        // The null check keeps the first handle, so creating further instances costs only this
        // comparison.
        if (sPref == null){
            sPref = context.getSharedPreferences(APP_SHARED_PREFS , Context.MODE_PRIVATE);
        }
    }

    /**
     * Static form of the constructor, meant to run once early, before any accessor that takes no
     * Context.
     */
    public static void initSharedPreferences(Context context){
        if (sPref == null){
            sPref =  context.getSharedPreferences(APP_SHARED_PREFS,Context.MODE_PRIVATE);
        }
    }
    /**
     * Сохранить количество записанных видео
     */
    public static void setCountRecordedVideos(int mCountRecordedVideos){
        // apply updates the in-memory map immediately and writes to disk asynchronously, so a
        // crash right after may lose the value but later reads in the process see it.
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(COUNT_RECORDED_VIDEOS,mCountRecordedVideos);
        editor.apply();
    }

    /**
     * Получить количество записанных видео
     */
    public static int getCountRecordedVideos(){
        // Returns 0 until a count has been stored.
        return sPref.getInt(COUNT_RECORDED_VIDEOS, 0);
    }

    public static void setSoundsOn(boolean isSoundsOn) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(IS_SOUNDS_ON, isSoundsOn);
        ed.apply();
    }

    public static boolean isButtonOn() {
        // The button counts as on when nothing is stored, and sounds do too at isSoundsOn.
        return sPref.getBoolean(IS_BUTTON_ON, true);
    }

    public static void setButtonOn(boolean isButtonEnabled) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(IS_BUTTON_ON, isButtonEnabled);
        ed.apply();
    }

    public static boolean isSoundsOn() {
        return sPref.getBoolean(IS_SOUNDS_ON ,true);
    }

    public static String getCurrentSaveFolder() {
        // The default is rebuilt on every call from the external storage root plus "/recordapp/",
        // so with a root of /sdcard it is /sdcard/recordapp/ with a trailing slash; once a folder
        // is stored it is returned as is.
        return sPref.getString(CURRENT_SAVE_FOLDER, Environment.getExternalStorageDirectory() + "/recordapp/");
    }

    /**
     * The string is stored unchanged; passing null removes the key in Android preferences, so the
     * getter goes back to the default folder.
     */
    public static void setCurrentSaveFolder(String currentSaveFolder) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putString( CURRENT_SAVE_FOLDER,currentSaveFolder);
        ed.apply();
    }

    public static float getLastButtonPositionX() {
        // Both coordinates read 0 when unsaved, placing the button at the origin.
        return sPref.getFloat(LAST_BUTTON_POSITION_X,0);
    }

    public static float getLastButtonPositionY() {
        return sPref.getFloat(LAST_BUTTON_POSITION_Y,0);
    }

    /**
     * X and Y are saved by separate apply calls, so callers set both to record a full position.
     */
    public static void setLastButtonPositionX(float x) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putFloat(LAST_BUTTON_POSITION_X,x);
        ed.apply();
    }

    public static void setLastButtonPositionY(float y) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putFloat(LAST_BUTTON_POSITION_Y,y);
        ed.apply();
    }

    public static void setButtonGravity(int gravity) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(BUTTON_GRAVITY,gravity);
        ed.apply();
    }

    public static int getButtonGravity() {
        // 0 when no gravity was stored.
        return sPref.getInt(BUTTON_GRAVITY,0);
    }

    /**
     * @param dpi DPI дисплея устройства
     */
    public static void setDisplayDpi(int dpi) {
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(DISPLAY_DPI,dpi);
        editor.apply();
    }

    /**
     * @return DPI дисплея устройства
     */
    public static int getDisplayDpi() {
        // Fallback dpi of 320 until a real value is saved.
        return sPref.getInt(DISPLAY_DPI,320);
    }


    public static void setDisplayHeight(int height) {
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(DISPLAY_HEIGHT,height);
        editor.apply();
    }


    public static int getDisplayHeight() {
        // Height 1280 and width 720 are the fallbacks, which describe a portrait screen.
        return sPref.getInt(DISPLAY_HEIGHT,1280);
    }

    public static void setDisplayWidth(int width) {
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(DISPLAY_WIDTH,width);
        editor.apply();
    }

    public static int getDisplayWidth() {
        return sPref.getInt(DISPLAY_WIDTH,720);
    }


    /**
     * The settings height and width use their own keys with the same 1280 by 720 fallbacks,
     * independent of the display pair above.
     */
    public static void setDisplaySettingsHeight(int height) {
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(DISPLAY_SETTINGS_HEIGHT,height);
        editor.apply();
    }


    public static int getDisplaySettingsHeight() {
        return sPref.getInt(DISPLAY_SETTINGS_HEIGHT,1280);
    }

    public static void setDisplaySettingsWidth(int width) {
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(DISPLAY_SETTINGS_WIDTH,width);
        editor.apply();
    }

    public static int getDisplaySettingsWidth() {
        return sPref.getInt(DISPLAY_SETTINGS_WIDTH,720);
    }

    public static int getSelectedResolution() {

        // 0 when no resolution has been selected.
        return sPref.getInt(SELECTED_RESOLUTION,0);
    }

    /**
     * @param selectedResolution
     *                           Выбранное разрешение.
     */
    public static void setSelectedResolution(int selectedResolution) {
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(SELECTED_RESOLUTION,selectedResolution);
        editor.apply();
    }
    /**
     * Установить новый размер окошка с камерой
     */
    public static void setViewSize(int mNewSize) {
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(VIEW_SIZE, mNewSize);
        editor.apply();
    }

    /**
     * Получить значение: используется сейчас для камеры размер
     */
    public static int getViewSize() {

        // 0 when no camera window size has been stored.
        return sPref.getInt(VIEW_SIZE, 0);
    }


    /**
     * A setter despite its name: it stores whether touches are shown, and the flag defaults to
     * false when read.
     */
    public static void showTouches(boolean isShowing) {
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(SHOW_TOUCHES, isShowing);
        editor.apply();
    }
    public static boolean isShowingTouches() {
        return sPref.getBoolean(SHOW_TOUCHES,false);
    }


    public static boolean isShowingWindow() {
        // The window is treated as shown until false is stored.
        return sPref.getBoolean(SHOW_WINDOW, true);
    }
    public static void setShowWindow(boolean showWindow) {
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(SHOW_WINDOW,showWindow);
        editor.apply();
    }


    public static boolean isInsideButtonShow() {
        // Defaults to true, so the inside button shows unless turned off.
        return sPref.getBoolean(INSIDE_BUTTON_SHOW, true);
    }

    public static void showInsideButton(boolean showInsideButton) {
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(INSIDE_BUTTON_SHOW, showInsideButton);
        editor.apply();
    }


    public static boolean isRateDialogNoShow() {
        return sPref.getBoolean(IS_RATE_DIALOG_NO_SHOW, false);
    }
    /**
     * Only ever writes true; nothing in this class sets it back, so once stored the dialog stays
     * suppressed until the app data is cleared.
     */
    public static void setRateDialogNoShow() {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(IS_RATE_DIALOG_NO_SHOW, true);
        ed.apply();
    }

    public static String getLastDestroy() {
        // Returns an empty string when nothing was stored.
        return sPref.getString(LAST_DESTROY,"");
    }

    public static void setLastDestroy(String last) {
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putString(LAST_DESTROY, last);
        editor.apply();
    }

    public static float getLastCamPositionX() {
        // The camera window position works like the button's: 0 for an unsaved coordinate, with
        // each axis written separately.
        return sPref.getFloat(LAST_CAMERA_POSITION_X,0);
    }

    public static float getLastCamPositionY() {
        return sPref.getFloat(LAST_CAMERA_POSITION_Y,0);
    }

    public static void setLastCamPositionX(float x) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putFloat(LAST_CAMERA_POSITION_X,x);
        ed.apply();
    }

    public static void setLastCamPositionY(float y) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putFloat(LAST_CAMERA_POSITION_Y,y);
        ed.apply();
    }

    public static void setCamGravity(int gravity) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(CAMERA_GRAVITY,gravity);
        ed.apply();
    }

    public static int getCamGravity() {
         // 0 when no camera gravity was stored.
         return sPref.getInt(CAMERA_GRAVITY,0);
    }

    public static boolean isCamEnabled() {
        // The camera is off until enabled.
        return sPref.getBoolean(IS_CAMERA_ENABLED,false);
    }

    public static void setCameraEnabled(boolean isEnabled) {
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(IS_CAMERA_ENABLED, isEnabled);
        editor.apply();
    }
    /**
     * Opens the handle itself when needed, so it works even in a process where no initializing
     * call has run yet.
     */
    public static void setRecordRunning(boolean isRunning, Context mContext){
        if (sPref == null){
            sPref = mContext.getSharedPreferences(APP_SHARED_PREFS , Context.MODE_PRIVATE);
        }
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(IS_REC_RUNNING,isRunning);
        editor.apply();
    }
    /**
     * Also initializes lazily and reports false when no running state was saved.
     */
    public static boolean isRecordRunning(Context mContext){
        if (sPref == null){
            sPref = mContext.getSharedPreferences(APP_SHARED_PREFS , Context.MODE_PRIVATE);
        }
        return sPref.getBoolean(IS_REC_RUNNING,false);
    }

    /**
     * Initializes lazily on read, but setShowed below has no such check, so a process must pass
     * through an initializing call before setting it.
     */
    public static boolean isShowed(Context mContext){
        if (sPref == null){
            sPref = mContext.getSharedPreferences(APP_SHARED_PREFS , Context.MODE_PRIVATE);
        }
        return sPref.getBoolean(IS_SHOWED,false);
    }
    public static void setShowed(boolean mShowed){
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(IS_SHOWED,mShowed);
        editor.apply();
    }
    public static boolean isGeted(){
        // Defaults to false.
        return sPref.getBoolean(IS_GETED,false);
    }
    public static void setGeted(boolean mGeted){
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(IS_GETED,mGeted);
        editor.apply();
    }
    public static int getLastOrientation(){
        // Falls back to Configuration.ORIENTATION_PORTRAIT, so a fresh install assumes portrait.
        return sPref.getInt(ORIENTATION, Configuration.ORIENTATION_PORTRAIT);
    }
    public static void setLastOrientation(int orientation){
        // The value is stored as given, with no check that it is one of the Configuration
        // orientation constants.
        android.content.SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(ORIENTATION,orientation);
        editor.apply();
    }
}
