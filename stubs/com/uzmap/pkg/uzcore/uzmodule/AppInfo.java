// Plain stand-in for the app engine's app description: the features of the widget's config.xml,
// e.g. <feature name="umAnalytics"><param name="android_appkey" value="..."/></feature>.
package com.uzmap.pkg.uzcore.uzmodule;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class AppInfo {
    public final File widgetDir;
    private final NodeList features;

    public AppInfo(File widgetDir) throws Exception {
        this.widgetDir = widgetDir;
        features = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(widgetDir, "config.xml")).getElementsByTagName("feature");
    }

    public String getFeatureValue(String feature, String param) {
        for (int i = 0; i < features.getLength(); i++) {
            Element f = (Element) features.item(i);
            NodeList params = f.getElementsByTagName("param");
            for (int j = 0; f.getAttribute("name").equals(feature) && j < params.getLength(); j++) {
                Element p = (Element) params.item(j);
                if (p.getAttribute("name").equals(param)) {
                    return p.getAttribute("value");
                }
            }
        }
        return null;
    }
}
