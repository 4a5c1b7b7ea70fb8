/*
 * Stand-in for the uni-app host's JS callback (the host is not part of this project): invoke answers
 * the JS page once, invokeAndKeepAlive answers and keeps the callback for more answers.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
