/*
 * Renders through SylarixRenderer on an OpenGL ES 2.0 surface and forwards touch input to native
 * code on the GL thread. Each touch event becomes one or more Sylarix.nativeTouch calls, each with
 * a pointer id, the masked action and integer coordinates.
 */
package com.sylarix.lib;

import android.content.Context;
import android.view.MotionEvent;

import com.sylarix.android.opengl.GLSurfaceView_v16;

class SylarixGLSurfaceView extends GLSurfaceView_v16
{
    private SylarixRenderer mRenderer;
        
	public SylarixGLSurfaceView( Context context ) 
	{
	super( context );	
		
    setFocusable(true);
    setFocusableInTouchMode(true);

    // Ask for a GLES2.0 context
	setEGLContextClientVersion(2);
    
    // Asks to keep the EGL context across pause; the config requests 8-bit RGBA with no depth or
    // stencil buffer.
    setPreserveEGLContextOnPause(true);
    setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        
        mRenderer = new SylarixRenderer();        
        setRenderer(mRenderer);
    }
 @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
      super.onLayout(changed, l, t, r, b);
  }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int pointerNum = event.getPointerCount();
        
        /*
         * при движении нескольких точек передаём все точки,
         * иначе только точку, вызвавшую событие
         * */
        if( (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE && pointerNum > 1 )
        {
            // Each pointer is sent with its own id and the shared ACTION_MOVE action, so a
            // two-finger move yields two nativeTouch calls.
            for( int idx = 0; idx < pointerNum; ++idx )
            {
                final int fingerid = event.getPointerId( idx );
                final float x = event.getX( idx );
                final float y = event.getY( idx );
                final int action = (event.getAction() & MotionEvent.ACTION_MASK);

                // The values are copied into finals because the runnable runs later on the GL
                // thread, after the MotionEvent may have been recycled.
                Sylarix.runOnGLThread( new Runnable() {
        	        @Override
        	        public void run() {
                        Sylarix.nativeTouch( fingerid, action, (int)x, (int)y );
                    }
        	      });
            }
        }
        else 
        {
            // Gives the index of the pointer that caused the event. A second finger landing gives
            // ACTION_POINTER_DOWN with index 1, and that pointer's id is sent; single-pointer
            // events decode to index 0. The (int) casts truncate coordinates, so 12.9 becomes 12.
            final int actionpointerindex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            final int actionpointer = event.getPointerId( actionpointerindex );
            final float x = event.getX( actionpointerindex );
            final float y = event.getY( actionpointerindex );
            final int action = (event.getAction() & MotionEvent.ACTION_MASK);
            Sylarix.runOnGLThread( new Runnable() {
    	        @Override
    	        public void run() {
                    Sylarix.nativeTouch( actionpointer, action, (int)x, (int)y );
                }
    	      });

        }

        // Every event is consumed, so touches never pass on to parent views.
        return true;
    }


	}
