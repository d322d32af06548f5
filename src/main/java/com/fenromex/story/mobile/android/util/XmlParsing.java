/*
 * Reads plan scenes from XML into PlanScene lists and inserts entries into a local XML file. Both
 * parse methods run a SAX reader whose XmlParsingHandler appends to the arrayList field, and that
 * field is also what they return. modifyLocalXml loads a file with DOM into the static document
 * field, adds an item element and writes the tree back over the same file.
 */
package com.fenromex.story.mobile.android.util;

import android.content.Context;

import com.fenromex.story.mobile.android.biz.XmlParsingHandler;
import com.fenromex.story.mobile.android.entity.PlanScene;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** -------------------------解析XML文件-------------------- */
public class XmlParsing {
	/**
	 * Being static, this is shared by every instance and holds the last document loaded by
	 * modifyLocalXml.
	 */
	static Document document;
	/**
	 * Replaced by each parse method just before reading, so a failure before that point returns
	 * the previous list, or null on a new instance.
	 */
	private ArrayList<PlanScene> arrayList;

	/**
	 * 解析XML使用的是SAX方式
	 * @param context:需要传activiyy的上下文
	 */
	public  ArrayList<PlanScene> parsingXMLBySax(Context context) {
		try {
			// The asset name is fixed, so this method reads only the scenario file shipped in the
			// app's assets.
			InputStream is = context.getAssets().open("planScenario.xml");
			InputSource inputSource = new InputSource(is);
			//创建SAX工厂
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			//<p>创建解析器<p/>
			SAXParser saxParser = saxParserFactory .newSAXParser();
			//<p>创建读取操作类<p/>
			XMLReader xmlReader = saxParser.getXMLReader();
			//<p>创建Handler<p/>
			arrayList = new ArrayList<PlanScene>();
			XmlParsingHandler xmlParsingHandler = new XmlParsingHandler(arrayList);
			//<p>为读取操作类设置Handler<p/>
			xmlReader.setContentHandler(xmlParsingHandler);
			//<p>开始解析<p/>
			xmlReader.parse(inputSource);

			/**
			 * 直到这里解析完毕集合也已经封装好了需要的数据可以直接使用
			 */
		} catch (Exception e) {
			// Errors are only printed; a failure partway through returns the scenes collected so
			// far.
			e.printStackTrace();
		}
		return arrayList;
	}

	/**
	 * 解析XML使用的是SAX方式
	 * @param planUri:路径
	 */
	public  ArrayList<PlanScene> parsingXMLBySaxForUri(Context context, File planUri) {
		try {
			FileInputStream is = new FileInputStream(planUri);
			InputSource inputSource = new InputSource(is);
			//创建SAX工厂
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			//<p>创建解析器<p/>
			SAXParser saxParser = saxParserFactory .newSAXParser();
			//<p>创建读取操作类<p/>
			XMLReader xmlReader = saxParser.getXMLReader();
			// 不加载外部实体(解析器不支持时忽略)
			try {
				// A reader that rejects a feature throws, the catch ignores it, and parsing
				// continues with that reader's defaults.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			//<p>创建Handler<p/>
			arrayList = new ArrayList<PlanScene>();
			XmlParsingHandler xmlParsingHandler = new XmlParsingHandler(arrayList);
			//<p>为读取操作类设置Handler<p/>
			xmlReader.setContentHandler(xmlParsingHandler);
			//<p>开始解析<p/>
			xmlReader.parse(inputSource);

			/**
			 * 直到这里解析完毕集合也已经封装好了需要的数据可以直接使用
			 */
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayList;
	}

	/**
	 * 修改本地xml种的数据
	 * @param modifycontext 修改xml节点需要操作的哪个机构的数据
	 * @param file 需要操作的哪个xml
	 */
	public void modifyLocalXml(String modifycontext, File file) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE声明(解析器不支持时忽略)
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception ignored) {
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			document = db.parse(file);
			Node nodeRoot = document.getDocumentElement();// 取出根节点
			NodeList childArgAuto = nodeRoot.getChildNodes();// 取出子节点
			//新传入的账号添加
			Element newnode1 = document.createElement("item");
			newnode1.appendChild(document.createTextNode(modifycontext));
			// item(1) is the second child node of any kind, often the first element after leading
			// whitespace text. With fewer than two children it is null, and insertBefore then
			// appends the new item at the end.
			Node newsode1 = childArgAuto.item(1);// 在第二个子节点前加上当前新增的节点
			nodeRoot.insertBefore(newnode1, newsode1);
			//写入本地
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(file);
			// The transform rewrites the whole file from the modified tree; any error along the
			// way is only printed.
			transformer.transform(source, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
