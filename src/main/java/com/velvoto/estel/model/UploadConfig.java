/*
 * Describes an upload target: a URL, header and post-field maps, a second map of success post
 * fields, and the form key name for the file. Every field starts null, and accessor names such as
 * getFile_keyname use snake_case like the other JSON-bound models.
 */
package com.velvoto.estel.model;

import java.util.Map;

public final class UploadConfig {
    private String url;
    private Map<String, String> headers;
    /**
     * postFields and successPostFields are separate maps, and nothing in this class merges them.
     */
    private Map<String, String> postFields;
    private Map<String, String> successPostFields;
    private String fileKeyname;

    public final String getFile_keyname() {
        return fileKeyname;
    }

    public final void setFile_keyname(String fileKeyname) {
        this.fileKeyname = fileKeyname;
    }

    public final Map<String, String> getHeaders() {
        return headers;
    }

    public final void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public final Map<String, String> getPost_fields() {
        return postFields;
    }

    public final void setPost_fields(Map<String, String> postFields) {
        this.postFields = postFields;
    }

    public final Map<String, String> getSuccess_post_fields() {
        return successPostFields;
    }

    public final void setSuccess_post_fields(Map<String, String> successPostFields) {
        this.successPostFields = successPostFields;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }
}
