/*
 * Wraps the platform DOM parser and Android's XmlSerializer. Documents are parsed from a file,
 * path or stream, elements are found by slash-separated tag paths, text is read from an element's
 * direct text children, and documents are written back to a string or a file. Lookups walk
 * getChildNodes level by level and follow the first matching child at each intermediate step.
 * Parse and file-write failures are logged and yield null or no output, while toXmlString throws a
 * RuntimeException instead. unescapeXml decodes predefined entities in a StringBuffer in place.
 */
package com.solmevo.trial.util;

import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xmlpull.v1.XmlSerializer;

/**
 * Utility class for processing XML data.
 */
public class XmlUtil {

    /**
     * 获得节点的文本
     */
    public static String getText(Element eleme) {
        // Only direct Text children count, CDATA sections included since they are Text nodes,
        // while text inside nested elements is skipped. For example, <a> x <b>y</b> z </a> gives
        // "x  z". Other child nodes are only logged by class name.
        if (eleme == null) {
            return null;
        }
        StringBuffer txt = new StringBuffer();
        NodeList nodes = eleme.getChildNodes();
        int nodeCount = nodes.getLength();
        for (int i = 0; i < nodeCount; i++) {
            Node node = nodes.item(i);
            if (node instanceof Text) {
                txt.append(((Text) node).getNodeValue());
            } else {
                Logger.verbose(node.getClass().getName());
            }
        }
        return txt.toString().trim();
    }

    /**
     * 解析Element(可以是/services这样形式)的子节点eleme
     *
     * @param nodes eleme路径(以'/'分开)
     */
    public static List<Element> getElements(Element root, String nodes) {
        // An empty list, not null, signals a missing root or an unmatched path.
        ArrayList<Element> temps = new ArrayList<Element>();
        if (root == null) {
            return temps;
        }
        Node temp = root;
        Element child = null;
        String[] names = nodes.split("/");

        // Each intermediate segment follows the first child with that tag, and the last segment
        // collects every matching child. For example, "a/b" returns all <b> children of the first
        // <a> under root, not those of later <a> siblings.
        for (int j = 0; j < names.length; j++) {
            String name = names[j];
            NodeList tempChilds = temp.getChildNodes();
            int tempChildCount = tempChilds.getLength();
            child = null;
            for (int i = 0; i < tempChildCount; i++) {
                Node n = tempChilds.item(i);
                if (n instanceof Element) {
                    Element e = (Element) n;
                    if (e.getTagName().equals(name)) {
                        child = e;
                        if (j == names.length - 1) {
                            temps.add(child);
                        } else {
                            break;
                        }
                    }
                }
            }
            if (child == null) {
                return temps;
            } else {
                temp = child;
            }
        }
        return temps;
    }

    /**
     * Same walk as getElements, but returns only the first match of the last segment, or null when
     * any segment finds no match.
     */
    public static Element getElement(Element root, String node) {
        if (root == null) {
            return null;
        }
        Node temp = root;
        Element child = null;
        String[] names = node.split("/");

        for (int j = 0; j < names.length; j++) {
            String name = names[j];
            NodeList tempChilds = temp.getChildNodes();
            int tempChildCount = tempChilds.getLength();
            child = null;
            for (int i = 0; i < tempChildCount; i++) {
                Node n = tempChilds.item(i);
                if (n instanceof Element) {
                    Element e = (Element) n;
                    if (e.getTagName().equals(name)) {
                        child = e;
                        if (j == names.length - 1) {
                            return child;
                        }
                        break;
                    }
                }
            }
            if (child == null) {
                return null;
            } else {
                temp = child;
            }
        }
        // Reached only when the path splits into no segments, as "/" does.
        return null;
    }

    public static String getTextByPath(Element root,String path){
        // Null when the path is not found, because getText returns null for a null element.
        Element ele=getElement(root,path);
        return getText(ele);
    }

    public static Document parseXml(File file) {
        Document doc = null;
        // A missing file gives null without logging. Open or parse errors are logged and also give
        // null.
        if (file != null && file.exists()) {
            try {
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                doc = parseXml(in);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return doc;
    }

    public static Document parseXml(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            return parseXml(new File(filePath));
        } else {
            return null;
        }
    }

    public static Document parseXml(InputStream is) {
        Document doc = null;
        if (is != null) {
            try {
                // 生成DocumentBuilder对象
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                // A fresh factory with default settings is built for each call, so parsing is not
                // namespace-aware. Parse errors are logged and null is returned.
                doc = builder.parse(is);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return doc;
    }

    /**
     * Serializes from the root element only, so anything outside it, such as a doctype or a
     * comment before the root, is not written. The header declares UTF-8 and standalone.
     */
    public static String toXmlString(Document doc) {
        XmlSerializer serializer = null;
        String result = "";
        serializer = Xml.newSerializer();
        StringWriter buffStr = new StringWriter();
        try {
            serializer.setOutput(buffStr);
            serializer.startDocument("UTF-8", true);
            writeNode(doc.getDocumentElement(), serializer);
            serializer.endDocument();
            result = buffStr.toString();
        } catch (Exception e) {
            // Failures outside writeNode, including a null doc, surface as RuntimeException
            // instead of being logged.
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Errors opening the file are logged here and errors while writing are logged in
     * writeDocument, so callers get no signal of failure.
     */
    public static void saveXml(Document doc, File file) {
        try {
            writeDocument(doc, new BufferedWriter(new FileWriter(file)));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public static void saveXml(Document doc, String filepath) {
        try {
            writeDocument(doc, new BufferedWriter(new FileWriter(filepath)));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Decodes &amp;, &apos;, &lt;, &gt; and &quot; in place, while numeric references such as
     * &#38; and unknown names stay unchanged. For example, "a &lt;b&gt;" becomes "a <b>".
     */
    public static void unescapeXml(StringBuffer sbRtn) {
        //&amp;
        //&apos;
        //&lt;
        //&gt;
        //&quot;
        int i = -1;
        do {
            // The search starts at i + 1 and i begins at -1, so an '&' at index 0 is decoded too.
            i = sbRtn.indexOf("&", i + 1);
            int temp = sbRtn.indexOf(";", i);
            // An entity is at most 6 characters from '&' to ';', as in "&quot;" (temp - i = 5), so
            // a ';' farther away is not treated as the end of an entity.
            if (i != -1 && temp != -1 && (temp - i) <= 6) {
                // The letter after '&' chooses which entity to test, and each case checks the
                // remaining letters before replacing.
                switch (sbRtn.charAt(i + 1)) {
                    case 'a':
                        if (sbRtn.charAt(i + 2) == 'm' && sbRtn.charAt(i + 3) == 'p' && sbRtn.charAt(i + 4) == ';') {
                            // temp is made exclusive so that replace removes the ';' as well;
                            // "&amp;" (i..i+4) becomes "&".
                            temp += 1;
                            // The replacement is shorter than the entity, so the next search from
                            // i + 1 begins right after the decoded character and an "&amp;lt;"
                            // does not turn into '<'.
                            sbRtn.replace(i, temp, "&");
                        } else if (sbRtn.charAt(i + 2) == 'p' && sbRtn.charAt(i + 3) == 'o' && sbRtn.charAt(i + 4) == 's') {
                            temp += 1;
                            sbRtn.replace(i, temp, "'");
                        }
                        break;
                    case 'l':
                        if (sbRtn.charAt(i + 2) == 't' && sbRtn.charAt(i + 3) == ';') {
                            temp += 1;
                            sbRtn.replace(i, temp, "<");
                        }
                        break;
                    case 'g':
                        if (sbRtn.charAt(i + 2) == 't' && sbRtn.charAt(i + 3) == ';') {
                            temp += 1;
                            sbRtn.replace(i, temp, ">");
                        }
                        break;
                    case 'q':
                        if (sbRtn.charAt(i + 2) == 'u' && sbRtn.charAt(i + 3) == 'o' && sbRtn.charAt(i + 4) == 't') {
                            temp += 1;
                            sbRtn.replace(i, temp, "\"");
                        }
                        break;
                    default:
                        break;
                }
            }

        } while (i != -1);
    }

    /**
     * 将document对象转换成xml.
     *
     * @param doc document.
     * @param fw  写入的目标.
     */
    private static void writeDocument(Document doc, Writer fw) {
        // Closing bw in finally also closes the writer passed in, so callers cannot reuse it
        // afterwards.
        XmlSerializer serializer = null;
        Writer bw = fw;
        try {
            serializer = Xml.newSerializer();
            bw = new BufferedWriter(fw);
            serializer.setOutput(bw);
            serializer.startDocument("UTF-8", true);
            writeNode(doc.getDocumentElement(), serializer);
            serializer.endDocument();

            bw.flush();
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception e) {
                    Logger.verbose(e);
                }
            }
        }
    }

    /**
     * 将节点写入xml序列化器.
     *
     * @param ele 需要转的element
     */
    private static void writeNode(Node ele, XmlSerializer serializer) {
        // Recursively writes an element with its attributes and children. Text, CDATA, comment and
        // processing instruction nodes are written as such; other node types are written as tags
        // named by getNodeName().
        try {
            int type = ele.getNodeType();
            if (type == Node.TEXT_NODE) {
                serializer.text(ele.getNodeValue());
                return;
            }
            if (type == Node.CDATA_SECTION_NODE) {
                serializer.cdsect(ele.getNodeValue());
                return;
            }
            if (type == Node.COMMENT_NODE) {
                serializer.comment(ele.getNodeValue());
                return;
            }
            if (type == Node.PROCESSING_INSTRUCTION_NODE) {
                // The serializer takes target and data as one string, joined here by a space.
                serializer.processingInstruction(ele.getNodeName() + " " + ele.getNodeValue());
                return;
            }

            // For element nodes, DOM gives a null node value, so the text branch below writes
            // nothing for them.
            serializer.startTag("", ele.getNodeName());
            String text = ele.getNodeValue();
            if (text != null) {
                serializer.text(text);
            }
            // Attributes are written before any child, because XmlSerializer accepts attribute()
            // only right after startTag.
            NamedNodeMap attributes = ele.getAttributes();
            int attributeCount = attributes.getLength();
            for (int i = 0; i < attributeCount; i++) {
                Node att = attributes.item(i);
                serializer.attribute("", att.getNodeName(), att.getNodeValue());
            }

            NodeList childs = ele.getChildNodes();
            int count = childs.getLength();
            // Children recurse in document order. An exception inside a child is logged in that
            // child's call, and the parent goes on with the next sibling.
            for (int i = 0; i < count; i++) {
                Node temp = childs.item(i);
                writeNode(temp, serializer);
            }
            serializer.endTag("", ele.getNodeName());
        } catch (Exception e) {
            Logger.error(e);
        }

    }
}
