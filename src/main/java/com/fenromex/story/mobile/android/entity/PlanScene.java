/*
 * Wraps a single item string in a bean; item is null until set.
 */
package com.fenromex.story.mobile.android.entity;

/**
 * 计划场景，planScenario.xml 中的一个 item
 */
public class PlanScene {
    private String item;

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

}
