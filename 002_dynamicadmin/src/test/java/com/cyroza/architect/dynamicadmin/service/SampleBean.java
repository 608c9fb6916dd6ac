/*
 * Fixture bean whose fields cover the cases the admin field view tells apart: changeable int and
 * String fields, a Date of unsupported type, a final field, a bean reference set through a setter,
 * and an optional autowired Runnable; repeat offers a method with a primitive parameter.
 */
package com.cyroza.architect.dynamicadmin.service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SampleBean {

    private int count = 1;

    private String name = "sample";

    private Date created = new Date();

    private final String fixed = "fixed";

    private SampleBean other;

    @Autowired(required = false)
    private Runnable task;

    public void setOther(SampleBean other) {
        this.other = other;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public List<String> repeat(String word, int times) {
        String[] words = new String[times];
        Arrays.fill(words, word);
        return Arrays.asList(words);
    }
}
