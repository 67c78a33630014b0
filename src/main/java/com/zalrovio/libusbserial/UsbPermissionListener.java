/*
 * Receives the outcome of UsbHelper.requestPermission: granted or denied.
 */
package com.zalrovio.libusbserial;

/**
 * USB 授权回调
 */

public interface UsbPermissionListener {
    void onPermissionsGranted();

    void onPermissionDenied();
}
