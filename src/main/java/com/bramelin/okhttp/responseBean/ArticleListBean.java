package com.bramelin.okhttp.responseBean;

import java.util.List;

/**
 * 首页文章列表
 */
public class ArticleListBean extends BaseResponseBean {

    /**
     * 文章列表, null until set.
     */
    public List<DataBean> object;

    public class DataBean {
        /** 文章Id */
        public String id;
        /** 标题 */
        public String title;
        /** 摘要 */
        public String summary;
        /** 缩略图地址 */
        public String thumbUrl;
    }
}
