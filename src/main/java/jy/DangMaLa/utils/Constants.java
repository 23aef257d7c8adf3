/*
 * Holds app-wide constants: a share descriptor, the backend base address and the request codes for
 * picking from gallery or camera.
 */
package jy.DangMaLa.utils;

public class Constants {
    public static final String DESCRIPTOR = "com.umeng.share";
    public static final String BASE_URL = "http://backend.example/NewApi";
    
    public static final int REQUEST_CODE_GALLERY = 1;
    public static final int REQUEST_CODE_CAMERA = 2;
}
