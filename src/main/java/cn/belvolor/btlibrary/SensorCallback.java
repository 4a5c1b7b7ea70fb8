/*
 * Receives parsed ResultBean readings, or a Throwable when something fails.
 */
package cn.belvolor.btlibrary;

public interface SensorCallback {

    /**
     *  @param resultBean 解析后的数据和标签
     */
    void onDataReceive(ResultBean resultBean);

    /**
     * 发生错误
     */
    void onError(Throwable e);
}
