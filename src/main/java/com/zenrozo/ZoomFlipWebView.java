/*
 * A WebView that feeds touch events to a GestureDetector whose listeners are the hosting Context,
 * so that activity can react to gestures such as double taps.
 */
package com.zenrozo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class ZoomFlipWebView extends WebView {

    private final GestureDetector gestureDetector;

    public ZoomFlipWebView(Context context) {
        super(context);
        // The context must implement both OnGestureListener and OnDoubleTapListener, or these
        // casts throw ClassCastException. Only this constructor turns off the built-in zoom
        // controls.
        gestureDetector = new GestureDetector((GestureDetector.OnGestureListener) context);
        gestureDetector.setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) context);
        getSettings().setBuiltInZoomControls(false);
    }

    public ZoomFlipWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector((GestureDetector.OnGestureListener) context);
        gestureDetector.setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) context);
    }

    public ZoomFlipWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector((GestureDetector.OnGestureListener) context);
        gestureDetector.setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When the activity's listeners consume a gesture, the WebView's own handling of that
        // event is skipped.
        if (gestureDetector.onTouchEvent(ev))
            return true;
        return super.onTouchEvent(ev);
    }

}
