/*
 * Carries one parsed card service answer unchanged from ServiceClient to the screens. The fields
 * are final and set only in the constructor, with the lists kept exactly as given.
 */
package com.zenrozo.android.service.entity;

import java.util.List;

/**
 * A card service answer. Any status but "OK" is a refusal; a list the answer lacks is null.
 */
public class Response {

    private final String status;
    /**
     * CardViewManager.update loops over this list without checking it, so a choice answer it gets
     * must carry one.
     */
    private final List<ResponseItem> responseList;
    private final List<ResponseItem> urlList;

    public Response(String status, List<ResponseItem> responseList, List<ResponseItem> urlList) {
        this.status = status;
        this.responseList = responseList;
        this.urlList = urlList;
    }

    public String getStatus() {
        return status;
    }

    public List<ResponseItem> getResponseList() {
        return responseList;
    }

    public List<ResponseItem> getUrlList() {
        return urlList;
    }
}
