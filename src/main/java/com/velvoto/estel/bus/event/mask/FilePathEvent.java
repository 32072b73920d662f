/*
 * Carries the tapped sticker's file path over the bus; applying the mask is left to the
 * subscriber.
 */
package com.velvoto.estel.bus.event.mask;

/**
 * A mask sticker was tapped; carries its file path.
 */
public class FilePathEvent {
    private final String filePath;

    public FilePathEvent(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
