/*
 * Pairs a request status with raw image bytes; the array is stored and returned as is, so writes
 * to it are shared.
 */
package com.cisco.proximity.client.protocol2.response;

/**
 * A <code>StatusResponse</code> which also added the <code>imageData</code>
 */
public class ImageResponse extends StatusResponse {

    private final byte[] imageData;

    public ImageResponse(Status status, byte[] imageData) {
        super(status);
        this.imageData = imageData;
    }

    public byte[] getImageData() {
        return imageData;
    }
}
