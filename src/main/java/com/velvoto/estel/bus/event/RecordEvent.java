/*
 * Holds the side, topic and optional PK target of a recording, plus the directory where the draft
 * is kept. The directory is never set by a constructor, only through its setter afterwards.
 */
package com.velvoto.estel.bus.event;

import com.velvoto.estel.model.Topic;

/**
 * A request to record a post for a topic's side (1 blue, 2 red), optionally as a PK answer to
 * another post. It is also the draft record itself: it goes through fastjson (intent extras, the
 * draft's info file), so it has a no-arg constructor and setters.
 */
public class RecordEvent {
    /**
     * 1 means blue and 2 means red. It is 0 when built by the no-arg constructor and not yet
     * filled.
     */
    private int standPoint;
    private Topic topicBean;
    /**
     * Null for a plain post. It holds the answered post's uuid when the recording is a PK reply.
     */
    private String pkPostUuid;
    /**
     * Null until the draft's directory is assigned; neither constructor sets it.
     */
    private String dstDirPath;

    public RecordEvent() {
    }

    public RecordEvent(int standPoint, Topic topic, String pkPostUuid) {
        this.standPoint = standPoint;
        this.topicBean = topic;
        this.pkPostUuid = pkPostUuid;
    }

    public int getStandPoint() {
        return standPoint;
    }

    public void setStandPoint(int standPoint) {
        this.standPoint = standPoint;
    }

    public Topic getTopicBean() {
        return topicBean;
    }

    public void setTopicBean(Topic topicBean) {
        this.topicBean = topicBean;
    }

    public String getPkPostUuid() {
        return pkPostUuid;
    }

    public void setPkPostUuid(String pkPostUuid) {
        this.pkPostUuid = pkPostUuid;
    }

    public String getDstDirPath() {
        return dstDirPath;
    }

    public void setDstDirPath(String dstDirPath) {
        this.dstDirPath = dstDirPath;
    }
}
