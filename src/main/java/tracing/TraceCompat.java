package tracing;

import android.os.Trace;

/** Tells whether system tracing is on, so sections are only marked when someone records them. */
public final class TraceCompat {

  private TraceCompat() {}

  public static boolean isEnabled() {
    return Trace.isEnabled();
  }
}
