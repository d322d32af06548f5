/*
 * A SAX handler that turns the text of each item element into a PlanScene and appends it to the
 * caller's list, in document order. startElement opens a buffer, characters fills it, and
 * endElement closes it. Text outside item elements is never collected.
 */
package com.fenromex.story.mobile.android.biz;

import com.fenromex.story.mobile.android.entity.PlanScene;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * SAX 解析计划场景 xml：每个 &lt;item&gt; 的文字是一个场景
 */
public class XmlParsingHandler extends DefaultHandler {
    private ArrayList<PlanScene> arrayList;
    /**
     * Non-null only while inside an item. A builder is needed because characters can deliver one
     * text in several chunks.
     */
    private StringBuilder text;

    public XmlParsingHandler(ArrayList<PlanScene> arrayList) {
        this.arrayList = arrayList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("item".equals(name(localName, qName))) {
            text = new StringBuilder();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (text != null) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("item".equals(name(localName, qName)) && text != null) {
            String item = text.toString().trim();
            // Whitespace-only items add no scene.
            if (item.length() != 0) {
                PlanScene planScene = new PlanScene();
                planScene.setItem(item);
                arrayList.add(planScene);
            }
            // Reset so that text between items is not collected.
            text = null;
        }
    }

    private static String name(String localName, String qName) {
        // A parser without namespace support may report an empty localName, so qName is used
        // instead.
        return localName == null || localName.length() == 0 ? qName : localName;
    }
}
