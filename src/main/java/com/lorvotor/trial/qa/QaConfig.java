/*
 * Singleton that turns on AnrWarner reports only when a QA configuration file exists in the
 * writable storage path and parses as XML. report forwards to an AnrWarner created on first use,
 * and only while enabled, so without the file each report costs one flag check.
 */
package com.lorvotor.trial.qa;

import android.util.Xml;

import com.solmevo.trial.util.Logger;
import com.lorvotor.trial.util.cache.StoragePaths;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;

public class QaConfig {

    private AnrWarner warner = null;
    private static QaConfig instance;
    private boolean enabled = false;

    private QaConfig() {
    }

    /**
     * The first call loads the file; later changes to the file are not seen by the existing
     * instance.
     */
    public static QaConfig getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new QaConfig();
        instance.load();
        return instance;
    }

    /**
     * Element content is ignored: every event is skipped until END_DOCUMENT, so enabled becomes
     * true for any file that parses to its end. A missing file, or any parse or I/O exception,
     * leaves it false.
     */
    private void load() {
        String path = StoragePaths.getWritablePath("/ConfigureForQA.xml");
        File file = new File(path);
        if (!file.exists()) {
            enabled = false;
            return;
        }
        try {
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis, 80960);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(bis, "UTF-8");
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                type = parser.next();
            }
            fis.close();
            bis.close();
            enabled = true;
        } catch (Exception e) {
            enabled = false;
            Logger.error(e);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void report(int type) {
        if (isEnabled()) {
            if (warner == null)
                warner = new AnrWarner();
            warner.report(type);
        }
    }

}
