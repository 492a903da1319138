/*
 * Loads car brand data from two bundled XML resources and serves it from static lists through one
 * shared instance. car_brand_name groups brand names under index letters and is flattened into
 * mBrandArray as one letter-and-name pair per brand. car_brand_detail maps each brand to its list
 * of types and is stored as mBrandTree. init must run before any lookup, since both lists start
 * empty and are filled only by parseXml. Both parsers read the same layout: a key element followed
 * by an array of string elements, with a pair recorded when the array closes.
 */
package com.obvera.cxtx.unit;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.obvera.cxtx.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 车辆品牌信息
 */
public class CarBrand {
    /**
     * The shared instance is created eagerly and returned by getInstance. The private constructor
     * keeps other classes from creating more.
     */
    private static CarBrand self = new CarBrand();
    /**
     * Holds pairs of a brand name and its type list from car_brand_detail. Each parse replaces the
     * whole list.
     */
    private static List<KeyArray> mBrandTree = new ArrayList<KeyArray>();
    /**
     * Flat list of index letter and brand name pairs; parseXml only appends to it.
     */
    private static List<KeyValue> mBrandArray = new ArrayList<KeyValue>();

    /**
     * Pairs an index letter with one brand name; parseXml builds one of these per brand.
     */
    public class KeyValue {
        public String key;
        public String value;

        public KeyValue() {
        }

        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * A key with its list of strings: either an index letter with its brand names, or a brand with
     * its types.
     */
    public class KeyArray {
        public String key;
        public List<String> array;

        public KeyArray() {
        }

        public KeyArray(String key, List<String> array) {
            this.key = key;
            this.array = array;
        }
    }

    /**
     * Pairs a key with a list of KeyArray groups.
     */
    public class KeyKeyList {
        public String key;
        public List<KeyArray> KeyArray;

        public KeyKeyList() {
        }

        public KeyKeyList(String key, List<KeyArray> array) {
            this.key = key;
            this.KeyArray = array;
        }
    }

    private CarBrand() {
    }

    public static CarBrand getInstance() {
        return self;
    }

    /**
     * Parsing runs only while the tree is empty, so repeated calls are cheap. The brand array is
     * not cleared, so if the detail file yields nothing, each call appends the indexed brands
     * again.
     */
    public synchronized void init(Context context) {
        // Stores the receiver as the shared instance; called through getInstance, this is the same
        // object.
        self = this;
        // The tree is null or empty until a parse fills it, and after that later calls skip
        // parsing.
        if (mBrandTree == null || mBrandTree.size() == 0) {
            parseXml(context);
        }
    }

    public List<KeyValue> getBrandArray() {
        return mBrandArray;
    }

    /**
     * Scans in list order and stops at the first equal name.
     */
    public boolean containBrand(String brand) {
        boolean contain = false;
        for (int i = 0; i < mBrandArray.size(); i++) {
            // Matches against brand names (value), not index letters; brand must not be null.
            if (brand.equals(mBrandArray.get(i).value)) {
                contain = true;
                break;
            }
        }
        return contain;

    }

    /**
     * Returns the type list of the given brand, or null if the brand is not
     * found.
     */
    public List<String> getBrandTypeArray(String brand) {
        // Returns the tree's own list, not a copy, so changes made by the caller show in later
        // lookups. If a brand key repeats, the first match wins.
        List<String> list = null;
        for (int i = 0; i < mBrandTree.size(); i++) {
            if (brand.equals(mBrandTree.get(i).key)) {
                list = mBrandTree.get(i).array;
                break;
            }
        }
        return list;
    }

    private synchronized void parseXml(Context context) {
        // The letter list is flattened into one KeyValue per brand. For example, a letter with
        // two brands adds two entries with the same key.
        List<KeyArray> letterList = parseBrandNames(context);
        // The detail result replaces the tree outright, while the letter entries below are added
        // onto mBrandArray.
        mBrandTree = parseCarBrand(context);
        int j = 0;
        if (letterList != null) {
            for (int i = 0; i < letterList.size(); i++) {
                for (j = 0; j < letterList.get(i).array.size(); j++) {
                    mBrandArray.add(new KeyValue(letterList.get(i).key,
                            letterList.get(i).array.get(j)));
                }
            }
        }
    }

    private List<KeyArray> parseBrandNames(Context context) {
        List<KeyArray> letterList = null;
        String key = null;
        List<String> brandList = null;
        try {
            XmlResourceParser xrp = context.getResources().getXml(
                    R.xml.car_brand_name);
            // Walks pull-parser events until END_DOCUMENT, and xrp.next() at the end of each pass
            // moves to the next event.
            int eventCode = xrp.getEventType();
            while (eventCode != XmlResourceParser.END_DOCUMENT) {
                switch (eventCode) {
                case XmlResourceParser.START_DOCUMENT:
                    // The result list is created only on START_DOCUMENT, so the method returns
                    // null if parsing fails before the document starts.
                    letterList = new ArrayList<KeyArray>();
                    break;

                case XmlResourceParser.START_TAG:
                    if ("key".equals(xrp.getName())) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so that end tag is not handled as a separate event.
                        key = xrp.nextText();
                    } else if ("array".equals(xrp.getName())) {
                        brandList = new ArrayList<String>();
                    } else if ("string".equals(xrp.getName())) {
                        // Each string element is added to the most recently opened array.
                        brandList.add(xrp.nextText());
                    }
                    break;

                case XmlResourceParser.END_TAG:
                    // A group is stored only when both a key and an array have been seen, and both
                    // are reset for the next group. For example, key A followed by an array of X
                    // and Y yields KeyArray("A", [X, Y]).
                    if ("array".equals(xrp.getName()) && brandList != null
                            && key != null) {
                        letterList.add(new KeyArray(key, brandList));
                        brandList = null;
                        key = null;
                    }
                    break;

                default:
                    break;
                }

                eventCode = xrp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return letterList;
    }

    /**
     * Same key and array structure as parseBrandNames, read from the brand detail file.
     */
    private List<KeyArray> parseCarBrand(Context context) {
        List<KeyArray> brandInfoList = null;
        String key = null;
        List<String> typeList = null;
        try {
            XmlResourceParser xrp = context.getResources().getXml(
                    R.xml.car_brand_detail);
            int eventCode = xrp.getEventType();
            while (eventCode != XmlResourceParser.END_DOCUMENT) {
                switch (eventCode) {
                case XmlResourceParser.START_DOCUMENT:
                    // As above, the list exists only once START_DOCUMENT is reached, and null is
                    // returned otherwise.
                    brandInfoList = new ArrayList<KeyArray>();
                    break;

                case XmlResourceParser.START_TAG:
                    if ("key".equals(xrp.getName())) {
                        key = xrp.nextText();
                    } else if ("array".equals(xrp.getName())) {
                        typeList = new ArrayList<String>();
                    } else if ("string".equals(xrp.getName())) {
                        typeList.add(xrp.nextText());
                    }
                    break;

                case XmlResourceParser.END_TAG:
                    // Records a brand with its types when the array closes, then resets the key
                    // and the type list for the next brand.
                    if ("array".equals(xrp.getName()) && typeList != null
                            && key != null) {
                        brandInfoList.add(new KeyArray(key, typeList));
                        typeList = null;
                        key = null;
                    }
                    break;

                default:
                    break;
                }

                eventCode = xrp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return brandInfoList;
    }
}
