package app.watchface;

/**
 * Asks the host to request runtime permissions; the host answers through the callback.
 */
public interface PermissionRequester {
  interface Callback {
    /**
     * grantResults holds one PackageManager result per entry of permissions.
     */
    void onResult(String[] permissions, int[] grantResults);
  }

  void requestPermissions(String[] permissions, Callback callback);
}
