/*
 * Base class for hotkey bars that turns drawable resources into ImageView buttons and their
 * backgrounds. makeDrawable decodes a resource as a nine-patch and caches it per resource id in
 * this instance, so invalidate can swap a button between its normal and pressed images repeatedly
 * without decoding again. Both invalidate and makeHotkeyViewFor9Drawable fall back to a plain
 * BitmapDrawable when building the nine-patch throws. The remaining helpers build uncached
 * nine-patch or scaled drawables.
 */
package com.galsario.remote.softkeyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Hotkey
{
    private Context mContext;
    /**
     * Cache from resource id to built nine-patch drawable; it is filled only by makeDrawable and
     * lives as long as this bar object.
     */
    private Map<Integer, Drawable> mHotkeyDrawableMap;
    
    public Hotkey(Context context)
    {
        mContext = context;
        mHotkeyDrawableMap = new HashMap<Integer, Drawable>();
    }
    
    /**
     * Method <code>invalidate</code> changes the button background.
     */
    protected void invalidate(View view, int rid)
    {
        try {
            view.setBackgroundDrawable(makeDrawable(rid)); 
        } catch (Exception e) {
            // Reached when any step of makeDrawable throws; the resource is then shown as an
            // ordinary unstretched bitmap and nothing is cached.
            view.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), rid)));
        }
        
    }
    
    /**
     * Prepare a nine-patch drawable from resource, cached by resource id
     */
    protected Drawable makeDrawable(int rid)
    {
        // Cache hit returns the same Drawable instance shared by every view using that resource.
        Drawable d = mHotkeyDrawableMap.get(rid);
        if (d == null) {
            InputStream is = mContext.getResources().openRawResource(rid);
            Bitmap bm = BitmapFactory.decodeStream(is);
            try {
                // The bitmap is already decoded, so a failure while closing is ignored.
                is.close();
            } catch (IOException e) {
            }
            NinePatch np = new NinePatch(bm, bm.getNinePatchChunk(), null);
            d = new NinePatchDrawable(mContext.getResources(), np);
            // Only drawables built without an exception are stored.
            mHotkeyDrawableMap.put(rid, d);
        } 
        
        return d;
    }
    
    /**
     * Prepare a nine-patch drawable from resource
     */
    protected Drawable makeHotkey9Drawable(int rid)
    {
        Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), rid);
        NinePatch np = new NinePatch(bm, bm.getNinePatchChunk(), null);
        
        return new NinePatchDrawable(mContext.getResources(), np);
    }
    
    /**
     * Prepare a scaled drawable from resource
     */
    protected Drawable makeHotkeyDrawable(int rid, float scalex)
    {
        Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), rid);
        int bw = bm.getWidth();
        int bh = bm.getHeight();
        Matrix m = new Matrix();
        // Width is scaled by the caller's factor, height always by 1.7; a 100x40 bitmap with
        // scalex 2.8 becomes 280x68.
        m.postScale(scalex, 1.7f);
        Bitmap ret = Bitmap.createBitmap(bm, 0, 0, bw, bh, m, true);
        
        return new BitmapDrawable(mContext.getResources(), ret);
    }
    
    /**
     * Prepare a view showing the given drawable
     */
    protected View makeHotkeyView(int resid, Drawable background)
    {
        ImageView v = new ImageView(mContext);
        // The caller's value becomes the view id, so callers can recover which key was touched.
        v.setId(resid);
        v.setImageDrawable(background);
        
        return v;
    }
    
    /**
     * Method <code>makeHotkeyViewFor9Drawable</code> creates a view that represents a hotkey or a button.
     */
    protected View makeHotkeyViewFor9Drawable(int resid, int drawableID, float scalex)
    {
        ImageView v = new ImageView(mContext);
        v.setId(resid);
        try {
            // Shared with invalidate through the cache, so a later swap back to this resource
            // reuses the drawable.
            v.setBackgroundDrawable(makeDrawable(drawableID));
        } catch (Exception e) {
            v.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), drawableID)));
        }
        
        return v;
    }

}
