/*
 * H.264 encoding in the native library: encode takes a raw frame plus flags for writing headers
 * and dropping, and getExtradata returns codec configuration bytes. CppProxy passes each call
 * through with its native handle and tracks destruction with an atomic flag.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class H264EncoderIntf
{

  public abstract byte[] getExtradata();

  public abstract byte[] encode(byte[] frame, boolean writeHeaders, boolean drop);

  public static final class CppProxy extends H264EncoderIntf
  {
    private final long nativeRef;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    private CppProxy(long nativeRef)
    {
      if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
      this.nativeRef = nativeRef;
    }

    private native void nativeDestroy(long nativeRef);

    public void destroy()
    {
      // getAndSet makes the check and the flag change one atomic step, so destroy and the
      // finalizer together free the native object only once.
      boolean destroyed = this.destroyed.getAndSet(true);
      if (!destroyed) nativeDestroy(this.nativeRef);
    }

    protected void finalize() throws java.lang.Throwable
    {
      destroy();
      super.finalize();
    }

    @Override
    public byte[] getExtradata()
    {
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_getExtradata(this.nativeRef);
    }

    private native byte[] native_getExtradata(long _nativeRef);

    @Override
    public byte[] encode(byte[] frame, boolean writeHeaders, boolean drop)
    {
      // The check runs only with assertions enabled; callers must not use the proxy after destroy.
      assert !this.destroyed.get() : "trying to use a destroyed object";
      return native_encode(this.nativeRef, frame, writeHeaders, drop);
    }

    private native byte[] native_encode(long _nativeRef, byte[] frame, boolean writeHeaders, boolean drop);
  }
}
