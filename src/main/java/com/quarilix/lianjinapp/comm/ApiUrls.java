/*
 * Builds each endpoint by concatenating a path onto AppConfig.baseUrl, read at call time. A
 * changed base URL therefore applies on the next call. The base must end with a slash for paths
 * such as app/home to join correctly.
 */
package com.quarilix.lianjinapp.comm;

/**
 * The app's server addresses, all under the one base URL of AppConfig.baseUrl. Web pages are
 * "app/..." routes, the rest are the server's API paths.
 */
public class ApiUrls {

    public static String getBaseUrl() {
        return AppConfig.baseUrl;
    }

    /**
     * Login posts to a route under app/, not to an api/ path.
     */
    public static String getLoginAjaxUrl() {
        return AppConfig.baseUrl + "app/loginAjax";
    }

    public static String getHomeUrl() {
        return AppConfig.baseUrl + "app/home";
    }

    public static String getFinanceUrl() {
        return AppConfig.baseUrl + "app/finance";
    }

    public static String getOwnUrl() {
        return AppConfig.baseUrl + "app/own";
    }

    public static String getMerchantUrl() {
        return AppConfig.baseUrl + "app/merchant";
    }

    /**
     * Resolves to app/wechatResult, a route under app/ like the other web-page getters.
     */
    public static String getWechatResultUrl() {
        return AppConfig.baseUrl + "app/wechatResult";
    }

    public static String getShortVideoShareUrl() {
        return AppConfig.baseUrl + "app/shortVideoShare";
    }

    /**
     * The short-video list, channel, detail, count, like, relation, share and play endpoints all
     * share the api/shortVideo prefix.
     */
    public static String getShortVideoListUrl() {
        return AppConfig.baseUrl + "api/shortVideo/list";
    }

    public static String getShortVideoListByChannelUrl() {
        return AppConfig.baseUrl + "api/shortVideo/channel";
    }

    public static String getShortVideoDetailUrl() {
        return AppConfig.baseUrl + "api/shortVideo/detail";
    }

    public static String getShortVideoAllCountUrl() {
        return AppConfig.baseUrl + "api/shortVideo/allCount";
    }

    public static String getOperateLikeUrl() {
        return AppConfig.baseUrl + "api/shortVideo/like";
    }

    public static String getOperateRelationUrl() {
        return AppConfig.baseUrl + "api/shortVideo/relation";
    }

    public static String getUpdateShareCountUrl() {
        return AppConfig.baseUrl + "api/shortVideo/share";
    }

    public static String getShortVideoUserPlayUrl() {
        return AppConfig.baseUrl + "api/shortVideo/userPlay";
    }

    /**
     * Resolves to api/search/groups, the search group listing, not a path under api/shortVideo.
     */
    public static String getShortVideoListByProductAndStoreUrl() {
        return AppConfig.baseUrl + "api/search/groups";
    }

    /**
     * Resolves to api/search/groupVideos, alongside the group listing above.
     */
    public static String getVideoQueryBySingleGroupUrl() {
        return AppConfig.baseUrl + "api/search/groupVideos";
    }

    /**
     * The head image goes to api/user/headImage, which is separate from the api/upload/auth path
     * returned by getAliAuthUrl.
     */
    public static String getUploadHeadImageUrl() {
        return AppConfig.baseUrl + "api/user/headImage";
    }

    public static String getAliAuthUrl() {
        return AppConfig.baseUrl + "api/upload/auth";
    }

    public static String getMusicListUrl() {
        return AppConfig.baseUrl + "api/music/list";
    }

    /**
     * The face-check endpoints sit under api/face as sign, bizToken and verify.
     */
    public static String getFacePpSignUrl() {
        return AppConfig.baseUrl + "api/face/sign";
    }

    public static String getBizTokenUrl() {
        return AppConfig.baseUrl + "api/face/bizToken";
    }

    /**
     * Resolves to api/face/verify, with no version in the path.
     */
    public static String getVerifyV3Url() {
        return AppConfig.baseUrl + "api/face/verify";
    }
}
