package app.startup;

/** Thrown when an initializer can't be found or created. */
public final class StartupException extends RuntimeException {

  public StartupException(String message) {
    super(message);
  }

  public StartupException(Throwable throwable) {
    super(throwable);
  }
}
