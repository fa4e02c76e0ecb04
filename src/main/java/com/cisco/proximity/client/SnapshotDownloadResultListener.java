/*
 * Success delivers the downloaded JpegImage, and failures arrive through the inherited error.
 */
package com.cisco.proximity.client;

import com.cisco.alto.client.presentation.JpegImage;

public interface SnapshotDownloadResultListener extends ResultErrorListener {

    void ok(JpegImage jpegImage);

}
