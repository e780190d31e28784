/*
 * Turns an XML document into lists of item objects by reflection, acting as a SAX content handler
 * driven by a small state machine. Parsing moves from Unknown to Document on the root tag, to Item
 * on a registered item tag whose object comes from the subclass's getNewItem, then to ItemValue
 * for a child tag naming a public field, or to SubParser when the item supplies a nested handler.
 * When a value element closes, its text is converted to the field's type or handed to the item's
 * setValue. When an item closes, it is appended to the list keyed by its class's simple name.
 * updateByURL fetches and parses a document, and startDocument first clears the lists unless
 * append mode is set.
 */
package com.raltavik.pixelad;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 一个通用的XML文档解析器。只要继承这个基类即可解析通用格式的XML文档
 * <p>
 * 只需要各自给出根类名，以及被List包含的对象类名即可
 * </p>
 */
abstract class GenericXMLHandler extends DefaultHandler implements Parcelable, Serializable {
    private static final long serialVersionUID = 4579087110485417937L;
    /** XML中被转换的根的节点名称 */
    protected final String documentTag;
    /** 存放从XML文档中解析出来的XMLObject的列表 */
    final Hashtable<String, ArrayList> itemListTable;
    /**
     * Maps an item tag, which is the class's simple name, to its class; startElement uses its keys
     * to recognise item tags.
     */
    final Hashtable<String, Class<GenericXMLHandlerItem>> classListTable;
    /**
     * Public fields of the item being parsed, keyed by field name; rebuilt each time an item tag
     * opens.
     */
    final Hashtable<String, Field> currentItemFields;
    /**
     * Attributes of the current value element, collected in startElement and cleared after a
     * successful assignment in endElement.
     */
    final Hashtable<String, String> currentAttributes;
    protected ParserStage currentStage = ParserStage.Unknown;
    /** 正在被解析的实体对象 */
    protected GenericXMLHandlerItem currentItem;
    protected volatile GenericXMLHandler currentSubParser = null;
    /**
     * Accumulated text of the current value element; it is "" while a value is open and null
     * otherwise, so text outside values is ignored.
     */
    protected volatile String itemBuffer = null;
    protected volatile Field currentField = null;
    private volatile boolean appendRecords = false;

    /**
     * 从注册列表中取得相应的列表，不存在时新建并登记
     */
    protected ArrayList<GenericXMLHandlerItem> getList(String itemTagName) {
        // Creates and registers a list for a tag with no list yet, so endElement can always add an
        // item even for an unregistered tag.
        ArrayList<GenericXMLHandlerItem> result = itemListTable.get(itemTagName);
        if (result == null) {
            result = new ArrayList<GenericXMLHandlerItem>();
            itemListTable.put(itemTagName, result);
        }
        return result;
    }

    /**
     * True for seven types; startElement uses this to keep such fields as plain values even when
     * the item has a sub-parser.
     */
    protected boolean IsSupportedType(Class cls) {
        return cls != null && (cls.equals(int.class) || cls.equals(short.class) || cls.equals(float.class) || cls.equals(double.class)
                || cls.equals(String.class) || cls.equals(boolean.class) || cls.equals(long.class));
    }

    protected GenericXMLHandler(Class documentClass) {
        // Uses the class's simple name as the root tag.
        this(documentClass.getSimpleName());
    }

    protected GenericXMLHandler(String documentTag) {
        if (documentTag == null) {
            throw new NullPointerException("documentTag");
        }
        this.documentTag = documentTag;
        itemListTable = new Hashtable<String, ArrayList>();
        classListTable = new Hashtable<String, Class<GenericXMLHandlerItem>>();
        currentItemFields = new Hashtable<String, Field>();
        currentAttributes = new Hashtable<String, String>();
    }

    /**
     * Both tables use the simple name as key, so the XML item tag must equal it; the caller's own
     * list object is stored and filled in place.
     */
    protected void registerItem(Class classItem, ArrayList list) {
        classListTable.put(classItem.getSimpleName(), classItem);
        itemListTable.put(classItem.getSimpleName(), list);
    }

    /**
     * Synchronized because the whole parse shares this handler's mutable state fields.
     */
    protected synchronized void updateByURL(String httpURL) throws Exception {
        URL url = new URL(httpURL);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Every tag comparison in this handler uses localName, which needs a namespace-aware
        // parser.
        spf.setNamespaceAware(true); // localName filled, as Android's parser does
        SAXParser sp = spf.newSAXParser();

        XMLReader xr = sp.getXMLReader();
        // 不解析外部实体
        try {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // 解析器不支持这些特性
        }

        // The parser calls back into this object, which first runs startDocument and so clears the
        // lists before new items arrive.
        xr.setContentHandler(this);
        URLConnection conn = url.openConnection();
        conn.setRequestProperty("Connection", "keep-alive");
        // Waits up to 15 s to connect and 30 s between reads.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        xr.parse(new InputSource(conn.getInputStream()));
    }

    public abstract void update() throws Exception;

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // SAX may split one text node into several calls, so chunks are concatenated rather than
        // replaced.
        if (currentStage == ParserStage.ItemValue && itemBuffer != null) {
            itemBuffer = itemBuffer + String.copyValueOf(ch, start, length);
        } else if (currentStage == ParserStage.SubParser && currentItem != null && currentSubParser != null) {
            // While inside nested content, text goes to the sub-parser, which buffers it only if
            // its own stage is ItemValue.
            currentSubParser.characters(ch, start, length);
        }
    }

    protected enum ParserStage {
        Unknown, Document, Item, ItemValue, SubParser
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Converts the buffered text by the field's declared type; for example "42" into an int
        // field calls setInt with 42, and "TRUE" into a boolean gives true while any other text
        // gives false.
        if (currentStage == ParserStage.ItemValue && currentItemFields.containsKey(localName)) {
            try {
                Field field = currentItemFields.get(localName);
                if (field.getType() == String.class) {
                    field.set(currentItem, itemBuffer);
                } else if (field.getType() == int.class) {
                    int val = Integer.parseInt(itemBuffer);
                    field.setInt(currentItem, val);
                } else if (field.getType() == long.class) {
                    long val = Long.parseLong(itemBuffer);
                    field.setLong(currentItem, val);
                } else if (field.getType() == float.class) {
                    float val = Float.parseFloat(itemBuffer);
                    field.setFloat(currentItem, val);
                } else if (field.getType() == double.class) {
                    double val = Double.parseDouble(itemBuffer);
                    field.setDouble(currentItem, val);
                } else if (field.getType() == boolean.class) {
                    boolean val = Boolean.parseBoolean(itemBuffer);
                    field.setBoolean(currentItem, val);

                } else {
                    // Types without a direct conversion, short included, are left to the item,
                    // which gets the field, itself as target, the text and the attributes.
                    currentItem.setValue(field, currentItem, itemBuffer, currentAttributes);
                }
                currentAttributes.clear();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // A NumberFormatException from a parse such as "4x" for an int is an
                // IllegalArgumentException, so it is printed and the field keeps its old value.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // Whether or not the assignment worked, the parser returns to the item so its next
            // field can be read.
            currentStage = ParserStage.Item;
            currentField = null;
            itemBuffer = null;

        } else if (currentStage == ParserStage.ItemValue) {
            // An end tag that names no field still closes the value, dropping the buffered text.
            currentStage = ParserStage.Item;
            currentField = null;
            itemBuffer = null;
        } else if (currentStage == ParserStage.Item && currentItem != null && currentItem.getClass().getSimpleName().equals(localName))
        {
            // 如果是当前的正在解析的Item的结束标记，状态转回到Document开始下一个
            currentStage = ParserStage.Document;
            // Ends the nested document and resets its stage so the sub-parser no longer claims
            // events, then detaches it from this item.
            if (currentSubParser != null) {
                currentSubParser.endDocument();
                currentSubParser.currentStage = ParserStage.Unknown;
                currentSubParser = null;
            }

            Log.d("getList", String.format("%s list:%s item:%s", localName, this.getList(localName) == null ? "Null" : "Not Null",
                    this.currentItem == null ? "Null" : "Not Null"));
            // The closing tag's localName equals the item's class name here, so the item lands in
            // the list registered by registerItem.
            this.getList(localName).add(currentItem);
            currentItem = null;
        } else if (currentStage == ParserStage.SubParser && currentItem != null && currentSubParser != null) {

            // Forwards the end tag; once the sub-parser is back at Document, its nested item has
            // closed and this handler resumes reading fields.
            currentSubParser.endElement(uri, localName, qName);
            if (currentSubParser.currentStage == ParserStage.Document) {
                currentStage = ParserStage.Item;
            }
        } else if (currentStage == ParserStage.Document && this.documentTag.equals(localName)) {
            // 如果文件已处理完毕则回到Unknown状态
            currentStage = ParserStage.Unknown;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        try {
            // The root tag is only recognised from Unknown, so a second root in the same parse is
            // ignored.
            if (currentStage == ParserStage.Unknown && this.documentTag.equals(localName)) {
                currentStage = ParserStage.Document;
                currentItem = null;
            } else if (currentStage == ParserStage.Document && this.classListTable.containsKey(localName)) {
                Class<GenericXMLHandlerItem> c = this.classListTable.get(localName);
                currentStage = ParserStage.Item;
                // The subclass builds the item; its class simple name must match localName or its
                // closing tag will not be recognised.
                currentItem = getNewItem(localName, attributes);

                // getFields lists public fields only, inherited ones included, so non-public
                // fields can never be filled from XML.
                Field[] fields = currentItem.getClass().getFields();
                // 将当前实体中的属性设置更新
                currentItemFields.clear();
                for (int n = 0; n < fields.length; n++) {
                    Field field = fields[n];
                    currentItemFields.put(field.getName(), field);
                }
                itemBuffer = null;
                currentField = null;
                // The sub-parser is put straight into Document stage, so nested item tags are
                // matched without a wrapping root tag.
                if (currentItem.haveSubParser()) {
                    currentSubParser = currentItem.getSubParser();
                    currentSubParser.startDocument();
                    currentSubParser.currentStage = ParserStage.Document;
                }
            } else if (currentStage == ParserStage.Item && currentItemFields.containsKey(localName)
                    && (IsSupportedType(currentItemFields.get(localName).getType()) || currentSubParser == null)) {
                // 不需要处理下层的XML文档

                currentStage = ParserStage.ItemValue;
                // With a sub-parser present, only fields of the seven supported types are read
                // here; other matching tags fall through to the sub-parser.
                currentField = currentItemFields.get(localName);
                int attribCount = attributes.getLength();
                for (int n = 0; n < attribCount; n++) {
                    // Attributes are stored under their qualified names and may overwrite earlier
                    // ones with the same name.
                    currentAttributes.put(attributes.getQName(n), attributes.getValue(n));
                }
                // An empty buffer is what lets characters start collecting text for this field.
                itemBuffer = "";

            } else if (currentItem != null && currentSubParser != null) {
                // Any other element inside an item with a sub-parser is delegated, and the stage
                // stays SubParser until the sub-parser returns to Document.
                currentStage = ParserStage.SubParser;
                currentSubParser.startElement(uri, localName, qName, attributes);
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // All failures are printed and swallowed, so one bad element does not stop the rest of
            // the parse.
            e.printStackTrace();
        }
    }

    /**
     * Called at each registered item tag; the returned object's public fields are then filled from
     * child elements.
     */
    public abstract GenericXMLHandlerItem getNewItem(String localName, Attributes attributes);

    /**
     * Clears all registered item lists unless records are to be appended.
     */
    @Override
    public void startDocument() throws SAXException {
        // Clear All Records
        super.startDocument();
        // Clears every registered list, including lists callers passed to registerItem, so they
        // see only the new document's items.
        if (!this.getAppendRecrods()) {
            for (ArrayList list : itemListTable.values()) {
                list.clear();
            }
        }
    }

    /**
     * Below we implement Serializable and Parcelable, to ensure the inheritor,
     * if implement the meta class's requirement, then the inheritor could make
     * all fields Serializable.
     */
    // implement interface Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // Writes the whole handler through Java serialization, so item lists, items and subclass
        // fields need to be serializable.
        dest.writeSerializable(this);
    }

    public interface GenericXMLHandlerItem extends Serializable {
        /**
         * Called for field types endElement does not convert itself; value receives the item being
         * filled.
         */
        public void setValue(Field field, Object value, String itemBuffer, Hashtable<String, String> currentAttributes);

        /**
         * 对于某些更为复杂的具有更多层次的节点的对象，返回true并在getSubParser中返回代表子级document的解析器。
         * 
         * @return 是否存在子级解析器
         */
        public boolean haveSubParser();

        /**
         * Called once per item start when haveSubParser returns true; that handler then receives
         * the nested events.
         */
        public GenericXMLHandler getSubParser();
    }

    /**
     * When set, startDocument keeps existing items so a new parse adds to them.
     */
    public final void setAppendRecords(boolean isSameDocument) {
        this.appendRecords = isSameDocument;
    }

    public final boolean getAppendRecrods() {
        return appendRecords;
    }

}
