/*
 * Carries the path of the picked video; VideoPickerClickListener posts it when a cell is tapped.
 */
package com.velvoto.estel.bus.event.video;

/**
 * A video was picked in the gallery picker.
 */
public class VideoPickedEvent {
    private final String videoPath;

    public VideoPickedEvent(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }
}
