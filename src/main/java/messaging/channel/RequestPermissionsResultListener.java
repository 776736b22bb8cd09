/*
 * Callback that receives a request code, the requested permissions and their grant results.
 */
package messaging.channel;

public interface RequestPermissionsResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
