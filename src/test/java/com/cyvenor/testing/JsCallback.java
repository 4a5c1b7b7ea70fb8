package com.cyvenor.testing;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** A JS page's callback as the host hands it in: it records each answer, and prints it when asked to. */
public class JsCallback implements UniJSCallback {
    public final List<Object> answers = new ArrayList<>();
    public boolean finished;
    private final String name;

    public JsCallback() {
        this(null);
    }

    /** A callback that prints each answer as JSON under the given name. */
    public JsCallback(String name) {
        this.name = name;
    }

    @Override
    public void invoke(Object data) {
        record("invoke", data);
        finished = true;
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        record("invokeAndKeepAlive", data);
    }

    private void record(String how, Object data) {
        answers.add(data);
        if (name != null) {
            System.out.println(name + " " + how + ": " + JSON.toJSONString(data));
        }
    }

    public Object last() {
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }
}
