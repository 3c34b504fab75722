package com.lorvotor.trial.pullover;

/**
 * 数据拉取回调
 *
 */
public interface DataCallback<T> {
    /**
     * 成功回调
     * @param data 数据内容
     * @param pullOptions 拉取条件
     */
    void onResult(T data, DataPullover.PullOptions pullOptions);
    /**
     * 失败回调
     * @param errorCode 错误信息
     * @param pullOptions 拉取条件
     */
    void onResult(int errorCode, DataPullover.PullOptions pullOptions);
}
