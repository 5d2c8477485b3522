/*
 * Holds one menu entry: a normal and a rollover bitmap, a position in design space, a label, a
 * comment, a URL, a package name and a function code, plus per-frame animation state. getX adds a
 * slide-in offset that starts at 200 and decays in update_object, and for WAVE entries a looping
 * leftward offset.
 */
package com.solririo.bigdogupdater;

import android.graphics.Bitmap;

public class Object {
    private Bitmap bitmap, pressed_bitmap;
    /**
     * pressed is a countdown that press sets to 10 and update_object lowers by one per frame.
     */
    private int x, y, movement_x, movement_y, pressed = 0, moviment_wave = 0, function;
    private String text, url, package_name, comment;
    private boolean visible;

    public Object( Bitmap bitmap, Bitmap pressed_bitmap, int x, int y, String text, String comment,  String url, String package_name, int function ) {
        this.bitmap = bitmap;
        this.pressed_bitmap = pressed_bitmap;
        this.x = x;
        this.y = y;
        this.movement_x = 200;
        this.movement_y = 0;
        this.text = text;
        this.comment = comment;
        this.url = url;
        this.package_name = package_name;
        this.function = function;
        this.visible = true;
    }

    public Bitmap getBitmap( boolean pressed ) {

        if(pressed)
            return this.pressed_bitmap;

        return this.bitmap;
    }

    public int getX() {
        // On the first frame, x 1015 is drawn at 1215; after the slide-in it is 1015.
        return x + movement_x + moviment_wave;
    }

    public int getY() {
        return y;
    }

    public String getText(){ return text; }

    public void setText(String text){ this.text = text; }

    public String getUrl(){ return url; }

    public boolean isVisible(){ return visible; }

    public void setVisible( boolean visible){ this.visible = visible; }

    public String getPackage_name(){ return package_name; }

    public int getFunction(){ return function; }

    public void press(){ pressed = 10; }

    public String getComment() { return comment; }

    public void update_object(){

        //MOVEMENT X
        if (movement_x>0)
            movement_x = Math.round( ((float) x + movement_x - x)/50 );

        //WHEN PRESSED
        if (pressed>0)
            pressed--;

        //WAVE FOR DOWNLOADING
        if (function==FullscreenActivity.WAVE) {
            // The offset runs 0, -10, … -240; then -250 falls below -246 and resets to 0, a
            // 25-frame cycle.
            moviment_wave -= 10;
            if (moviment_wave<-246)
                moviment_wave = 0;
        }

    }
}
