/*
 * Loads nations from a bundled XML resource by pull parsing. parse walks the events: an opening
 * dict starts a new Nation, each key tag remembers its text, and the string tag after it stores
 * its text in the matching field. A closing dict appends the Nation to the shared list. getList
 * returns that same list, so it stays empty until parse has run.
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
 * Eagerly created singleton holding nations read from R.xml.nation; each parse reads the list
 * afresh.
 */
public class NationParse {

	/**
	 * Shared by every caller of getInstance. parse clears and refills it in place, so a reference
	 * held from getList sees the new contents.
	 */
	public List<Nation> mNationList;

	private static NationParse self = new NationParse();

	private NationParse() {
		mNationList = new ArrayList<NationParse.Nation>();
	}

	public static NationParse getInstance() {
		return self;
	}

	public List<Nation> getList() {
		return mNationList;
	}

	public void parse(Context context) {
		Nation nationObject = null;
		// The list is cleared first, so repeated calls don't add duplicates.
		mNationList.clear();
		try {
			XmlResourceParser xrp = context.getResources().getXml(
					R.xml.nation);

			int event = xrp.getEventType();

			String keyName = null;
			String stringName = null;
			while (event != XmlResourceParser.END_DOCUMENT) {
				switch (event) {
				case XmlResourceParser.START_DOCUMENT:

					break;
				// A key/string pair is written as soon as its string is read.
				case XmlResourceParser.START_TAG:
					if ("dict".equals(xrp.getName())) {
						nationObject = new Nation();
					} else if ("key".equals(xrp.getName())) {
						keyName = xrp.nextText();
					} else if ("string".equals(xrp.getName())) {
						stringName = xrp.nextText();
						// A string is ignored, leaving its field null, when no key came before it,
						// when it lies outside a dict, when it is empty or when it is the text
						// "null".
						if (keyName != null && !"".equals(keyName)
								&& nationObject != null) {
							if (stringName != null && !"".equals(stringName)
									&& !stringName.equals("null")) {
								if (keyName.equals("code")) {
									nationObject.code = stringName;
								} else if (keyName.equals("country_name")) {
									nationObject.countryName = stringName;
								} else if (keyName.equals("two_code")) {
									nationObject.twoCode = stringName;
								} else if (keyName.equals("store_name")) {
									nationObject.twoCode = stringName;
								}
							}
						}
					}
					break;
				case XmlResourceParser.END_TAG:
					if ("dict".equals(xrp.getName())) {
						// keyName and stringName are reset so that a key from one dict cannot be
						// paired with a string in the next.
						mNationList.add(nationObject);
						keyName = null;
						stringName = null;
						nationObject = null;
					}

					break;
				case XmlResourceParser.TEXT:

					break;
				}

				event = xrp.next();
			}
		} catch (XmlPullParserException e) {
			// Parse errors are only printed. The list keeps whatever nations were completed before
			// the failure.
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Nation is a non-static inner class, so its instances are created from inside NationParse, as
	 * parse does.
	 */
	public class Nation {
		public String code;
		public String twoCode;
		public String countryName;
	}
}
