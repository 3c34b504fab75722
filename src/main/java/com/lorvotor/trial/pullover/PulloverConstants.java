/*
 * Shared constants for the pullover package: cache limits, negative error codes and 2100-range
 * result codes for data pulls, the Handler message id that ImageLoader posts with each finished
 * load, and the directory and format used for cached image files.
 */
package com.lorvotor.trial.pullover;

/**
 * IMAGE_PATH_FORMAT takes the cache key as its only argument; for example, key k gives Images/k,
 * inside IMAGE_DIR. CACHE_EXPIRE_MS works out to 600000 ms.
 */
public interface PulloverConstants {
    /**
     * 缓存数据每次最大保持条目20条
     */
    int DEFAULT_MAX_COUNT = 20;
    /**
     * 缓存时长
     */
    long CACHE_EXPIRE_MS = 10 * 60 * 1000; // 十分钟

    /**
     * 参数错误
     */
    int ERROR_CODE_NEG_100 = -100;
    /**
     * 无效RequestBean
     */
    int ERROR_CODE_NEG_101 = -101;
    /**
     * 无效ResponseBean
     */
    int ERROR_CODE_NEG_102 = -102;
    /**
     * 拉取数据返回错误
     */
    int ERROR_CODE_NEG_103 = -103;
    /**
     * 未知错误
     */
    int ERROR_CODE_NEG_104 = -104;
    /**
     * 新旧数据比较失败
     */
    int ERROR_CODE_NEG_108 = -108;
    /**
     * 内部错误
     */
    int ERROR_CODE_NEG_109 = -109;
    /**
     * pullTwin时只返回缓存
     */
    int RESULT_CODE_2100 = 2100;
    /**
     * pullTwin时只返回网络
     */
    int RESULT_CODE_2101 = 2101;
    /**
     * pullTwin时失败
     */
    int RESULT_CODE_2102 = 2102;


    /**
     * 消息：数据加载完毕
     */
    int MSG_LOAD_DONE = 2220;
    /**
     * nickname
     */
    String NICKNAME_KEY = "nickname";
    /**
     * 数据缓存默认路径：Images/
     */
    String IMAGE_DIR = "Images/";
    /**
     * 使用String.format封装缓存路径
     */
    String IMAGE_PATH_FORMAT = "Images/%1$s";
}
