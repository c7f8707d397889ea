package com.bramelin.okhttp.responseBean;

/**
 * 文章分享信息
 */
public class ArticleShareInfoBean extends BaseResponseBean {

    /**
     * 分享信息, null until set.
     */
    public DataBean object;

    public class DataBean {
        /** 标题 */
        public String title;
        /** 摘要 */
        public String summary;
        /** 分享地址 */
        public String shareUrl;
        /** 缩略图地址 */
        public String thumbUrl;
    }
}
