/* Stand-in of the head unit's surround camera, for runs and tests only: the camera table (one
 * surround camera, id 0 under the tag "pano_h", with four cameras at 1280×720). */
package android.hardware;

public final class BmmCameraInfo {
    public static String[] getValidCameraTag() { return new String[]{"pano_h"}; }

    public static int getCameraId(String tag) { return "pano_h".equals(tag) ? 0 : -1; }

    public static int getCameraNumbers() { return 4; }

    public static int getDefaultPreviewWidth(int index) { return index < 4 ? 1280 : -1; }

    public static int getDefaultPreviewHeight(int index) { return index < 4 ? 720 : -1; }
}
