/*
 * Binds the benchmark's native instance to Java: a native factory builds it from a resource
 * reader, a callback and app info, and two private native methods take the instance pointer. The
 * public sendCommand and setInfo wrap these by queuing a task on the GL view's event queue, where
 * the native call runs while holding nativeLock. Callers on any thread therefore never invoke
 * native code directly. view must be assigned before either wrapper is used.
 */
package se.valranor.nenamark2;

import android.content.Context;

import se.valranor.jni.NativeGlView;
import se.valranor.jni.NativeLib;
import se.valranor.jni.ResourceReader;

public class NenaMarkLib extends NativeLib
{
	NativeGlView view;
    
    public NenaMarkLib(int nativeInstancePointer)
    {
        super(nativeInstancePointer);
    }

    public static native NenaMarkLib create(final Context context, final ResourceReader resourceReader, Callback callback, String[] appInfo);
    private native void sendCommand(long nativeInstancePointer, String command);
    private native void setInfo(long nativeInstancePointer, float lastFps, float bestFps);

    /**
     * NenaMark2 passes an implementation of this to create, and reports about states, actions and
     * the final score and trace arrays arrive through it.
     */
    public interface Callback
    {
    	public void onState(String state);
        public void onAction(String action);
        public void onFinished(final float score, final String[] extraInfoList, 
            final int[] frames, final long[] walltimes,
            final long[] rendertimes, final long[] cputimes,
            final int[] cube, final int[] reflection, final int[] shadow,
            final int[] normal, final int[] meta);
    }
    
    public void sendCommand(final String command)
    {
    	view.queueEvent(1, new Runnable()
        {
            @Override
            public void run()
            {
    			synchronized(nativeLock)
    			{
    				// Inside the task, the two-argument call resolves to the private native
    				// overload, not back to this method.
    				sendCommand(getNativeInstancePointer(), command);
            	}
            }
        });
    }
    
    public void setInfo(final float lastFps, final float bestFps)
    {
    	view.queueEvent(1, new Runnable()
        {
            @Override
            public void run()
            {
            	synchronized(nativeLock)
            	{
            		setInfo(getNativeInstancePointer(), lastFps, bestFps);
            	}
            }
        });
    }    
}
