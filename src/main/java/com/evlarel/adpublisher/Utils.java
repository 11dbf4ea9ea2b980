/*
 * Static, stateless helpers. They read the text of the first element in a DOM NodeList, parse an
 * XML string into a Document with DOCTYPE declarations rejected, check whether a package name is
 * installed, hex-encode the SHA-256 digest of a string, and test whether a service class is among
 * the running services. Each works on its own and keeps nothing between calls.
 */
package com.evlarel.adpublisher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 各种常用函数.
 */
public final class Utils {

  public Utils() {
    super();
  }
  
  public static String getElementText(NodeList nodeList) { 
    // Only the first node is read, and the cast expects an Element; an empty list yields null.
    Element element = (Element)nodeList.item(0); 
    if (element != null) {
      NodeList nodes = element.getChildNodes(); 
    
    	int len = nodes.getLength();   
	      String text = ""; 
		    // Joins the values of every child node, for example a text node followed by a CDATA
		    // section, before trimming.
		    for (int i=0; i<len; i++) {   
		        Node node = nodes.item(i);   
		        if(node != null) text += node.getNodeValue(); 
		    } 
		    // The emptiness check runs before trim(), so whitespace-only content returns an empty
		    // string rather than null.
		    if(text == null || text.equals("")) {
		    	return null;
		    }   
		  
		    return text.trim(); 
    }
  
    return null;
  }

	public static Document parseXml(String xml) {
  	DocumentBuilderFactory df;  
    DocumentBuilder db;
    Document doc = null;
    try {  
      df = DocumentBuilderFactory.newInstance();     
      // 禁止 DOCTYPE 与实体展开，防止外部实体注入
      try {
        // With this feature set, any DOCTYPE becomes a parse error; a parser that does not know
        // the feature throws, and its defaults stay in place.
        df.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException unsupported) {
        // 解析器不支持该特性时沿用默认配置
      }
      df.setExpandEntityReferences(false);
      // The string is encoded as UTF-8 bytes for the parser; any failure is logged and null is
      // returned.
      ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));  
      db = df.newDocumentBuilder(); 
      doc = db.parse(is);
    } catch (Exception e) {
      Logger.error("DTN.AdPublisher", "Building xml document exceptioni:" + e.getMessage());  
    }
    
    return doc;
  }
  
  /**
   * Scans every installed package and matches the name case-insensitively.
   */
  public static boolean isPackageInstalled(Context context, String appId) {
    PackageManager manager = context.getPackageManager();
    List<PackageInfo> packageInfoList = manager.getInstalledPackages(0);
    
    for (PackageInfo info : packageInfoList) {
      if (info.packageName.equalsIgnoreCase(appId)) {
        return true;
      }
    }

    return false;
  } 
  
  public static String sha256Hex(String url) {
    String hex = null;
    try{
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Digests the string's bytes in the platform default charset.
        byte [] b = md.digest(url.getBytes());
        hex = "";
        for(int i=0;i<b.length;i++){
           // Masking to 0..255 and padding single digits keeps two hex characters per byte: 0x0A
           // becomes "0a". The upper-cased result has 64 characters.
           String s=Integer.toHexString(b[i]&0xFF);
           if(s.length()==1) {
             hex += "0";
           }
           hex += s;
        }
    }catch(NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return hex.toUpperCase();
  }
  
  public static boolean isServiceRunning(Context mContext, String className) {
    boolean isRunning = false;
    ActivityManager activityManager = (ActivityManager)
    mContext.getSystemService(Context.ACTIVITY_SERVICE);
    // Only the first 100 running services are examined, and the class name must match exactly.
    List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(100);
    for (int i = 0; i < serviceList.size(); ++i) {
      if (className.equals(serviceList.get(i).service.getClassName())) {
        isRunning = true;
        break;
      }
    }
    return isRunning;
  } 
}
